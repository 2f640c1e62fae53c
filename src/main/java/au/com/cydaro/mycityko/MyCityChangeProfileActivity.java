/*
 * Lets the signed-in user edit their profile and send it to the server. onCreate fills the form
 * from CMcUserManager's current user and wires the picture, back and submit controls. A new
 * picture comes from the camera or a document picker through two result launchers and is kept in
 * mProfileBitmap. saveProfile writes that bitmap into the cache directory, builds a fresh CUser
 * from the form, and hands it to updateUserProfile together with mThreadHandler. Handler messages
 * 1, 3 and -1 then show progress, finish with a result, or show an error. mCurrentPhotoPath is set
 * just before the camera starts and survives activity recreation through the saved state.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.PhotoView;
import au.com.cydaro.mycity.widget.ProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyCityChangeProfileActivity extends BaseFragmentActivity {
	private CMcUserManager mUserManager;
	private Handler mThreadHandler;
	private ProgressHUD mProgressHUD = null;

	private Bitmap mProfileBitmap;
	private String mCurrentPhotoPath;

	/**
	 * Registered as a field initializer because registerForActivityResult must be called before
	 * the activity is started. On RESULT_OK the chosen Uri is decoded and shrunk to
	 * CUser.mMaxProfileImageSize. If decoding throws or returns null, mProfileBitmap keeps its
	 * earlier value, and updateImage then shows that value again or ignores a null.
	 */
	private ActivityResultLauncher<Intent> selectImageActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		if (result.getResultCode() == Activity.RESULT_OK) {
			try {
				Intent data = result.getData();
				Uri selectedImage = data.getData();
				Bitmap bitmap = CMcHelper.getBitmapFromUri(getApplicationContext(), selectedImage);

				if (bitmap != null) {
					mProfileBitmap = CMcHelper.resizeBitmapImage(bitmap, CUser.mMaxProfileImageSize);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateImage(mProfileBitmap);
		}
	});

	/**
	 * The camera writes into the file given as EXTRA_OUTPUT, so the result Intent is not read. The
	 * image is decoded from mCurrentPhotoPath instead, which must have been set by createImageFile
	 * before launch.
	 */
	private ActivityResultLauncher<Intent> takeCameraActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		if (result.getResultCode() == Activity.RESULT_OK) {
			if (mCurrentPhotoPath != null && mCurrentPhotoPath.length() > 0) {
				try {
					mProfileBitmap = CMcHelper.safeDecodeBitmapFile(mCurrentPhotoPath, CUser.mMaxProfileImageSize);
					updateImage(mProfileBitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the pending camera file path, so a camera result that arrives after the
		// activity was recreated can still find the photo.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}

		mUserManager = CMcUserManager.getInstance(getApplicationContext());

		// initialize
		setContentView(R.layout.user_change_profile);

		// Setup the new Toolbar.
		Toolbar tb = findViewById(R.id.toolbar);
		if (tb != null) {
			setSupportActionBar(tb);
		}

		// Setup the action bar to show a custom layout with a TextView.
		final ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}

		try {
			setCustomTitle(R.string.EditProfile);

			// Bound to the main looper, so messages posted from any thread run on the UI thread.
			// The isDestroyed check stops dialogs or finish calls on an activity that is already
			// gone.
			mThreadHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message inputMessage) {
					if (isDestroyed()) {
						return;
					}
					switch (inputMessage.what) {
					// request started
					case 1:
						mProgressHUD = ProgressHUD.show(MyCityChangeProfileActivity.this,
								getString(R.string.progress), true, true,
								null);
						break;

					// request succeeded
					case 3:
						if(mProgressHUD != null) mProgressHUD.dismiss();

						// Tells local receivers registered for this action that the profile
						// changed, so they can refresh.
						Intent I = new Intent("update_user_profile_action");
						I.putExtra("message", "profile-update-event");
						LocalBroadcastManager.getInstance(MyCityChangeProfileActivity.this.getApplicationContext()).sendBroadcast(I);

						// On success obj is expected to be a CUser; its name and location go back
						// to the caller in the result Intent.
						CUser user = (CUser)inputMessage.obj;
						Intent resultIntent = new Intent();
						if (user != null) {
							resultIntent.putExtra("username", user.getUserName());
							resultIntent.putExtra("location", user.getLocation());
						}
						setResult(RESULT_OK, resultIntent);
						finish();
						break;

					// request failed
					case -1:
						if(mProgressHUD != null) mProgressHUD.dismiss();

						// On failure obj is expected to be a String; a null message only dismisses
						// the progress view, with no alert.
						String errorMsg = (String) inputMessage.obj;
						if (errorMsg != null) {
							showAlert(errorMsg);
						}
						break;
					}
				}
			};

			PhotoView userImageView = (PhotoView)findViewById(R.id.profile_image);
			if (userImageView != null) {
				userImageView.setRoundedCorner(true);
				userImageView.setErrorImageResourceID(R.drawable.profile_icon);
				userImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final String[] items = {getString(R.string.image_source_camera),
								getString(R.string.image_source_album)};
						AlertDialog.Builder builder = new AlertDialog.Builder(MyCityChangeProfileActivity.this);
						builder.setTitle(getString(R.string.EditProfileImage));
						builder.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int position) {
								// Positions 0 and 1 match the order of the items array: camera
								// first, then album.
								if (position == 0) {
									selectImageAtCamera();
								} else if (position == 1) {
									selectImageAtAlbum();
								}
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								//  Action for 'NO' Button
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();

						Button nbutton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
						if (nbutton != null) {
							nbutton.setTextColor(getResources().getColor(R.color.positive_button_color));
						}
					}
				});
			}

			// set user information at UI
			CUser user = mUserManager.getCurrentUser();
			if (user != null) {
				RadioGroup genderGroup = (RadioGroup) findViewById(R.id.radioGender);

				// gender
				genderGroup.clearCheck();

				String gender = user.getGender();
				if (gender != null && gender.length() > 0) {
					RadioButton male = (RadioButton) findViewById(R.id.radioMale);
					RadioButton female = (RadioButton) findViewById(R.id.radioFemale);
					if (gender.equalsIgnoreCase("m")) {
						male.setChecked(true);
					} else if (gender.equalsIgnoreCase("f")) {
						female.setChecked(true);
					}
				}

				String regDate = user.getRegisterDate();
				if (regDate != null && regDate.length() > 0) {
					try {
						// The stored date is parsed as year-month-day and shown in the Korean long
						// date style. A parse failure is caught and leaves the field blank.
						SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
						Date date = simpleFormat.parse(regDate);
						DateFormat localDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.KOREAN);
						EditText dateValueText = (EditText)findViewById(R.id.profileRegisterDateValue);
						if (dateValueText != null) {
							dateValueText.setText(localDateFormat.format(date));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				String userName = user.getFullUserName();
				if (userName != null && userName.length() > 0) {
					EditText userNameValueText = (EditText)findViewById(R.id.profileNameValue);
					userNameValueText.setText(userName);
				}

				String location = user.getLocation();
				if (location != null && location.length() > 0) {
					EditText displayName = (EditText)findViewById(R.id.profileLocationValue);
					displayName.setText(location);
				}

				String userEmail = user.getEmail();
				if (userEmail != null && userEmail.length() > 0) {
					EditText userEmailValueText = (EditText)findViewById(R.id.profileEmailValue);
					userEmailValueText.setText(userEmail);
				}

				String phone = user.getPhone();
				if (phone != null && phone.length() > 0) {
					EditText phoneNumberValueText = (EditText)findViewById(R.id.profilePhoneValue);
					phoneNumberValueText.setText(phone);
				}

				try {
					// user picture
					String imagePath = user.getUserPicture();
					if (imagePath != null && imagePath.length() > 0) {
						URL imageURL = new URL(imagePath);
						// The file name is the text after the last '/'. For ".../a/b.png" that is
						// "b.png". A URL ending in '/' gives an empty name, so no image is loaded;
						// a malformed URL throws and is caught below.
						String imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
						if (imageName != null && imageName.length() > 0) {
							userImageView.setImageURL(imageURL, imageName, true, getResources().getDrawable(R.drawable.profile_icon));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// back button
			ImageButton leftIcon = setCustomImageButton(R.drawable.btnback, false);
			if (leftIcon != null) {
				leftIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
			}

			Button submitButton = (Button)findViewById(R.id.btn_submit);
			submitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveProfile();
				}
			});

			// do not show keyboard at start
			MyCityChangeProfileActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if (mThreadHandler != null) {
			// Drops pending messages so that none is handled after the activity is destroyed.
			mThreadHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the camera target path so the camera result can still be decoded if the activity
		// is recreated meanwhile.
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}

	private void saveProfile () {
		CUser currentUser = mUserManager.getCurrentUser();
		// The cache file is named by user id, so each save overwrites the previous one. This path
		// is set as the local picture even when mProfileBitmap is null, in which case nothing is
		// written here.
		String tempFileName = getCacheDir() + "/" + currentUser.getUserId();

		if (mProfileBitmap != null) {
			File localFile = null;
			try {
				// store a local image file for later use
				localFile = new File(tempFileName);
				FileOutputStream out = new FileOutputStream(localFile);
				try {
					// PNG is lossless, so the quality value has no effect. The finally block
					// closes the stream even if compress throws; any exception is only logged and
					// the update still goes ahead.
					mProfileBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A fresh CUser is built instead of editing the current one. Id, password and the remote
		// picture are copied so the request carries them unchanged.
		CUser user = new CUser();
		user.setUserId(currentUser.getUserId());
		user.setPasswd(currentUser.getPasswd());
		user.setUserPicture(currentUser.getUserPicture());
		user.setUserPictureLocal(tempFileName);
		user.setType(1);

		EditText name = (EditText)findViewById(R.id.profileNameValue);
		if(name != null) user.setUserName(name.getText().toString());

		RadioGroup genderGroup = (RadioGroup) findViewById(R.id.radioGender);
		if (genderGroup != null) {
			// With no radio button checked the id is -1, matching neither branch, so gender stays
			// unset.
			int genderId = genderGroup.getCheckedRadioButtonId();
			if (genderId == R.id.radioMale) {
				user.setGender("m");
			} else if (genderId == R.id.radioFemale) {
				user.setGender("f");
			}
		}

		EditText location = (EditText)findViewById(R.id.profileLocationValue);
		if(location != null) user.setLocation(location.getText().toString());

		EditText emailAddress = (EditText)findViewById(R.id.profileEmailValue);
		if(emailAddress != null) user.setEmail(emailAddress.getText().toString());

		EditText pNumValue = (EditText)findViewById(R.id.profilePhoneValue);
		if(pNumValue != null) user.setPhone(pNumValue.getText().toString());

		// The handler is passed so the manager can report start, success and failure through the
		// messages handled in onCreate.
		mUserManager.updateUserProfile(mThreadHandler, user);
	}

	// update user image
	public void updateImage(Bitmap image) {
		// A null bitmap is ignored, so a failed decode keeps the picture already shown.
		if (image == null) return;
		PhotoView userImageView = (PhotoView)findViewById(R.id.profile_image);
		if (userImageView != null) {
			userImageView.setImageBitmap(image);
		}
	}

	private void selectImageAtAlbum () {
		Intent I = null;
		// Below API 19 the generic ACTION_GET_CONTENT is used. From 19 on, ACTION_OPEN_DOCUMENT
		// with CATEGORY_OPENABLE offers only files that can be opened as a stream, one at a time.
		if (Build.VERSION.SDK_INT < 19) {
			I = new Intent();
			I.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			I = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			I.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			I.addCategory(Intent.CATEGORY_OPENABLE);
		}
		I.setType("image/*");
		Intent chooser = Intent.createChooser(I, getResources().getString(R.string.title_imageselect));
		selectImageActivityResultLauncher.launch(chooser);
	}

	private File createImageFile() throws IOException {
		File image = null;
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		// Side effect relied on by the camera launcher and by onSaveInstanceState: the path is
		// recorded before the camera starts.
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	private void selectImageAtCamera () {
		Intent I = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (I.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			// Continue only if the File was successfully created
			if (photoFile != null) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Uri photoURI = FileProvider.getUriForFile(this,
								"au.com.cydaro.mycityko.fileProvider",
								photoFile);
						I.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					} else {
						File photoFile2 = new File(mCurrentPhotoPath);
						I.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile2));
					}

					takeCameraActivityResultLauncher.launch(I);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// show warning dialog
	private void showAlert(String msg) {
		// Shows an error message in a dialog titled EditMyProfile with a single OK button that
		// only dismisses it.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MyCityChangeProfileActivity.this);
		alertDialog
		.setTitle(R.string.EditMyProfile)
		.setMessage(msg)
		.setIcon(R.drawable.icon_alert)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = alertDialog.create();
		alert.show();

		// The OK button is looked up after show() so its text color can be set.
		Button nbutton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		if (nbutton != null) {
			nbutton.setTextColor(getResources().getColor(R.color.positive_button_color));
		}
	}
}
