/*
 * Builds the screen for registering a new listing and submits it in the background. onCreate reads
 * category, tab and type extras from the launching Intent and picks store or default insert mode,
 * which decides the visible fields and how the category and tab spinners are built. Photos come
 * from the camera or a document picker through activity result launchers and are stored as cached
 * PNG files in one of four slots. The register button copies every field into mNewShop,
 * validateShopData checks it, and AddShopTask posts it. The task passes its outcome back to the UI
 * thread through the shared bError and errorMsg fields.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import au.com.cydaro.mycity.datamodel.CAddress;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CDate;
import au.com.cydaro.mycity.datamodel.CImageView;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcShopManager;
import au.com.cydaro.mycity.widget.PhotoView;
import au.com.cydaro.mycity.widget.ProgressHUD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * mNewShop, mCategoryId, mCateType and mTabId are shared by the spinner listeners, initView,
 * addShop and the background task, so a change in one place shows up in the others.
 */
public class MyCityAddShopActivity extends BaseFragmentActivity {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; each value must stay
	 * distinct.
	 */
	private static final int DIALOG_END_DATE = 1;
	private static final int DIALOG_START_DATE = 0;
	private static final int DIALOG_LOADING = 2;
	/**
	 * Kept so onDestroy can cancel a submission that is still running.
	 */
	private AddShopTask addShopTask;
	/**
	 * Replaced with a new CShop on every initView call, so listeners always write to the instance
	 * created by the latest reset.
	 */
	private CShop mNewShop;
	/**
	 * Set from the launching Intent's extras. mCateType may later be overwritten by the type
	 * stored on the resolved category or by a spinner selection.
	 */
	private int mCategoryId;
	private int mSubCategoryId;
	private int mCateType;
	/**
	 * Written by doInBackground on the worker thread and read in onPostExecute and in the OK
	 * handler of showErrorAlert; doInBackground resets bError to false at the start of each run.
	 */
	private boolean bError = false;
	private String errorMsg;
	private CMcDataManager mDataManager;
	private CategoryArrayAdapter mCategorySpinnerAdapter;
	private TabArrayAdapter mTabSpinnerAdapter;
	private String currentLang;
	/**
	 * Holds INSERT_DEFAULT or INSERT_STORE and is passed to AddShopTask, where it chooses
	 * addPersonalAd or addShop.
	 */
	private int insertType = 0;
	private int INSERT_DEFAULT = 0;
	private int INSERT_STORE = 1;
	private int mTabId;
	/**
	 * Loaded from the data manager in getAddress and replaced by the address screen's result; may
	 * stay null, which addShop and validateShopData both allow for.
	 */
	private CAddress currentAddress;
	/**
	 * initView sets today. startDate and endDate stay null until a date dialog accepts a value,
	 * and initView clears them again.
	 */
	private CDate today, startDate, endDate;
	private Button btnStartDate, btnEndDate;
	/**
	 * Starts at 0, which matches neither the night nor the day flag value, so the first onResume
	 * normally reloads the category images.
	 */
	private int mCurrentScreenMode;
	/**
	 * Four slots, in the order imageView1 to imageView4, indexed by currentImageIndex (0 to 3).
	 */
	private ArrayList<CImageView> mImages;
	private int currentImageIndex;
	/**
	 * Uri.EMPTY means no attached file; addShop compares against that same Uri.EMPTY instance by
	 * reference.
	 */
	private Uri mArchiveFileUri;

	/**
	 * Uses the focused view's window token to close the soft keyboard; does nothing when no view
	 * has focus.
	 */
	private void hideKeyboard() {
		try {
			View view = this.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The item order in the array must match the switch: index 0 opens the camera and index 1
	 * opens the album.
	 */
	private void selectImageSource() {
		final CharSequence[] items = { getString(R.string.image_source_camera),
				getString(R.string.image_source_album) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.image_source));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					selectImageAtCamera();
					break;
				case 1:
					selectImageAtAlbum();
					break;
				}
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

		// The dialog defines only a negative button, so the colour change runs only when a
		// positive button view is returned; the null check guards the other case.
		Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		if (nbutton != null)
			nbutton.setTextColor(getResources().getColor(
					R.color.positive_button_color));
	}

	/**
	 * Below API 19 this uses ACTION_GET_CONTENT. From API 19 it uses ACTION_OPEN_DOCUMENT, limited
	 * to one openable item. The picked image arrives in selectImageActivityResultLauncher.
	 */
	private void selectImageAtAlbum() {

		Intent intent;
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		}
		Intent chooser = Intent.createChooser(intent, getResources().getString(
				R.string.title_imageselect));
		intent.setType("image/*");
		selectImageActivityResultLauncher.launch(intent);
	}

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started. A returned image is decoded from its content URI, resized by the
     * helper with a limit argument of 2048, and placed in the current slot.
     */
    private ActivityResultLauncher<Intent> selectImageActivityResultLauncher  = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    try {
                        // If the result carries no Intent, the resulting exception is caught below
                        // and no image is added.
                        Uri uri = result .getData() .getData();

                        Bitmap bitmap = CMcHelper.getBitmapFromUri(getApplicationContext(),  uri);
                        if( bitmap != null ) {
                        	Bitmap resized = CMcHelper.resizeBitmapImage(bitmap, 2048);
                        	// The image goes into the slot chosen by the tap that opened the
                        	// picker, because currentImageIndex is not changed while the picker is
                        	// open.
                        	addImage(resized);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

	private void selectFile() {
		try {
			String[] mimeTypes = { "application/msword", // .doc
					"application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .docx
					"application/vnd.ms-powerpoint", // .ppt
					"application/vnd.openxmlformats-officedocument.presentationml.presentation", // .pptx file
					"application/vnd.ms-excel", // .xls
					"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xlsx
					// various text files
					"text/plain", // .txt
					"application/pdf", // .pdf
			};
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
			} else {
				// Each type is followed by '|' and the last one is then cut off, so ["a","b"]
				// becomes "a|b|" and then "a|b".
				String mimeTypesStr = "";
				for (int i = 0; i < mimeTypes.length; i++) {
					mimeTypesStr += mimeTypes[i] + "|";
				}
				intent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
			}
			Intent chooser = Intent.createChooser(intent,
					getResources().getString(R.string.hint_attachedfile));
			fileActivityResultLauncher.launch(chooser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Shows the picked document's display name in the attachment field and keeps its URI for
     * addShop.
     */
    private ActivityResultLauncher<Intent> fileActivityResultLauncher  = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    try {
                        Uri uri = result .getData() .getData();
                        String sFileName = CMcHelper.getFileName(getApplicationContext(), uri);
						// A null name, or one of zero or one characters, is ignored, so the field
						// and the previous URI stay as they were.
						if( sFileName != null && sFileName.length() > 1 ) {
							EditText editText = (EditText)findViewById(R.id.edit_attached_file);
							editText.setText(sFileName);
							mArchiveFileUri = uri;
						}                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    
    /**
     * Saved in onSaveInstanceState, so the path survives if the activity is recreated while the
     * camera app is in front.
     */
    private String mCurrentPhotoPath;
    
    /**
     * Creates the empty target file for the camera in the app's external pictures directory.
     * createTempFile adds a unique number between the timestamp prefix and the .jpg suffix, so two
     * shots within the same second still get different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );

        // Remember the path so the camera result can load the photo
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

	/**
	 * Goes on only when some activity can handle ACTION_IMAGE_CAPTURE and the target file could be
	 * created. The camera writes straight to that file through EXTRA_OUTPUT.
	 */
	private void selectImageAtCamera() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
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
				Uri photoURI;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					photoURI = FileProvider.getUriForFile(this, "au.com.cydaro.mycityko.fileProvider", photoFile);
				} else {
					photoURI = Uri.fromFile(new File(mCurrentPhotoPath));
				}
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            takeCameraActivityResultLauncher.launch(takePictureIntent);
			} catch ( Exception e ) {
            e.printStackTrace();
            }
        }
    }
	}

    /**
     * Because the photo was written to EXTRA_OUTPUT, the result Intent is not read. The bitmap is
     * decoded from mCurrentPhotoPath by the helper with 2048 as its size argument.
     */
    private ActivityResultLauncher<Intent> takeCameraActivityResultLauncher  = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    try {
                    	// A null or empty path means no file was prepared, for example after a
                    	// failed createImageFile, so nothing is decoded.
                    	if( mCurrentPhotoPath != null && mCurrentPhotoPath.length() > 0) {
	                        Bitmap bitmap = CMcHelper.safeDecodeBitmapFile(mCurrentPhotoPath, 2048);
	                        if( bitmap != null ) {
	                        	addImage(bitmap);
	                        }
                    	}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This key must match the one read back in onCreate.
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The photo path is restored first, so a camera result delivered after recreation still
		// finds its file.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}

		setContentView(R.layout.shop_add);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			// Only the custom display option is kept, so the bar shows the custom title and back
			// button set up below.
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}

		setCustomTitle(R.string.request_register);
		ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		try {
			Intent intent = getIntent();

			// Missing extras default to 0; a category id of 0 fails the category check in
			// validateShopData unless a spinner selection changes it.
			mCategoryId = intent.getIntExtra("categoryId", 0);
			mSubCategoryId = intent.getIntExtra("subCategoryId", 0);
			mDataManager = CMcDataManager.getInstance(this.getApplicationContext());
			currentLang = mDataManager.getCurrentLang();

			// A positive o_categoryId replaces categoryId. A positive categoryType is used at
			// first, but the stored category's own type overrides it when the category exists.
			int ocatid = intent.getIntExtra("o_categoryId", 0);
			if (ocatid > 0)
				mCategoryId = ocatid;
			int cateType = intent.getIntExtra("categoryType", 0);
			if (cateType > 0)
				mCateType = cateType;
			mTabId = intent.getIntExtra("tabId", 0);

			CCategory category = mDataManager.getCategory(mCategoryId);
			if (category != null) {
				mCateType = category.getCategoryType();
			}
			// Store mode applies to the stores category or any category of type 1. Prices and
			// dates are hidden, the title hint asks for a store name, and the category spinner
			// stays visible only for a directory category.
			if ((mCategoryId == CMcConstant.CATEGORY_STORES) || (mCateType == 1)) {
				insertType = INSERT_STORE;
				// 8 is the value of View.GONE.
				findViewById(R.id.text_price_list_title).setVisibility(8);
				findViewById(R.id.text_price_sale_title).setVisibility(8);
				findViewById(R.id.edit_price_list).setVisibility(8);
				findViewById(R.id.edit_price_sale).setVisibility(8);
				findViewById(R.id.text_starday_title).setVisibility(8);
				findViewById(R.id.text_endday_title).setVisibility(8);
				findViewById(R.id.btn_startdate).setVisibility(8);
				findViewById(R.id.btn_enddate).setVisibility(8);

				boolean bShowSpinner = false;
				if( category != null ) {
					if(category.isDirectoryCategory()) {
						bShowSpinner = true;
					}
				}
				if( bShowSpinner == false ) {
					findViewById(R.id.spinner_category).setVisibility(8);
				}
				setCustomTitle(R.string.store_name);
				EditText editText = (EditText) findViewById(R.id.edit_title);
				editText.setHint(getString(R.string.hint_storename));
				createCagegory(mCategoryId);
			} else if (mCateType == 101) {
				insertType = INSERT_DEFAULT;
				findViewById(R.id.spinner_category).setVisibility(8);
				findViewById(R.id.edit_Local_title).setVisibility(8);
			} else {
				insertType = INSERT_DEFAULT;
				findViewById(R.id.edit_Local_title).setVisibility(8);
				findViewById(R.id.spinner_category).setVisibility(8);
				findViewById(R.id.text_price_list_title).setVisibility(8);
				findViewById(R.id.text_price_sale_title).setVisibility(8);
				findViewById(R.id.edit_price_list).setVisibility(8);
				findViewById(R.id.edit_price_sale).setVisibility(8);
				findViewById(R.id.text_starday_title).setVisibility(8);
				findViewById(R.id.text_endday_title).setVisibility(8);
				findViewById(R.id.btn_startdate).setVisibility(8);
				findViewById(R.id.btn_enddate).setVisibility(8);
				if( mCategoryId == -1 ) {
					findViewById(R.id.spinner_category).setVisibility(View.VISIBLE);
					createCagegory(mCategoryId);
				} else {
					createTabs(mCategoryId);
				}
			}

			// Runs after the mode is chosen, because getAddress checks mCategoryId and mCateType.
			getAddress();

			// The date buttons are fetched even when hidden, because initView sets their text in
			// every mode.
			btnStartDate = (Button) findViewById(R.id.btn_startdate);
			btnEndDate = (Button) findViewById(R.id.btn_enddate);
			btnStartDate.setOnClickListener(pickDate1);
			btnEndDate.setOnClickListener(pickDate2);

			Button btnRegister = (Button) findViewById(R.id.btn_register);
			btnRegister.setOnClickListener(onBtnRegister);
			Button btnReset = (Button) findViewById(R.id.btn_reset);
			btnReset.setOnClickListener(onBtnReset);
			EditText editTextAddress = (EditText) findViewById(R.id.edit_address);
			editTextAddress.setOnClickListener(onAddress);
			ImageView iv1 = (ImageView) findViewById(R.id.imageView1);
			iv1.setOnClickListener(onImage);
			ImageView iv2 = (ImageView) findViewById(R.id.imageView2);
			iv2.setOnClickListener(onImage);
			ImageView iv3 = (ImageView) findViewById(R.id.imageView3);
			iv3.setOnClickListener(onImage);
			ImageView iv4 = (ImageView) findViewById(R.id.imageView4);
			iv4.setOnClickListener(onImage);
			
			// Must run last: it calls setText on btnStartDate and btnEndDate and reads the ids and
			// type chosen above.
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Compares the night-mode bits of the current configuration with the last value seen. On a
	 * change it reloads category images for the new mode and redraws the category spinner if one
	 * exists.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Reload category icons when the day/night mode has changed
			int screenMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			if (mCurrentScreenMode != screenMode) {
				mDataManager.updateCategoryImages(screenMode);
				if (mCategorySpinnerAdapter != null)
					mCategorySpinnerAdapter.notifyDataSetChanged();
				mCurrentScreenMode = screenMode;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After confirmation it moves the category spinner back to position 0, the hint entry, then
	 * calls initView to rebuild mNewShop and clear the fields, dates, attachment and photo slots.
	 */
	View.OnClickListener onBtnReset = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideKeyboard();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MyCityAddShopActivity.this);
			builder.setMessage(getString(R.string.confirm_reset))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Spinner mSpinner = (Spinner) findViewById(R.id.spinner_category);
									if( mSpinner != null ) {
										mSpinner.setSelection(0, true);
									}
									initView();
									dialog.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();
			alert.show();

			Button nbutton = alert
					.getButton(DialogInterface.BUTTON_POSITIVE);
			if (nbutton != null)
				nbutton.setTextColor(getResources().getColor(
						R.color.positive_button_color));
		}
	};

	/**
	 * addShop does both the reading of the fields and the validation; a failed check leaves
	 * everything typed in place.
	 */
	View.OnClickListener onBtnRegister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideKeyboard();
			addShop();
		}
	};

	/**
	 * Sends the current address, if any, as the "address" extra so the address screen can start
	 * from it; the reply is handled by addressActivityResultLauncher.
	 */
	View.OnClickListener onAddress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),
					MyCityAddressActivity.class);
			if (currentAddress != null) {
				intent.putExtra("address", currentAddress);
			}
			addressActivityResultLauncher.launch(intent);
		}
	};

	/**
	 * Attached to the attachment field only when updateContactAddrArchiveInfo shows that section.
	 */
	View.OnClickListener onArchive = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			selectFile();
		}
	};

	/**
	 * Open the managed date dialogs; their listeners check the picked dates before storing them.
	 */
	View.OnClickListener pickDate1 = new View.OnClickListener() {

		public void onClick(View v) {
			showDialog(DIALOG_START_DATE);
		}
	};
	View.OnClickListener pickDate2 = new View.OnClickListener() {

		public void onClick(View v) {
			showDialog(DIALOG_END_DATE);
		}
	};

	/**
	 * Maps the tapped view to slot 0 to 3. A filled slot asks whether to delete its photo and an
	 * empty slot opens the source picker. The index stays set so the later result lands in the
	 * same slot.
	 */
	View.OnClickListener onImage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imageView1) {
				currentImageIndex = 0;
			} else if (v.getId() == R.id.imageView2) {
				currentImageIndex = 1;
			} else if (v.getId() == R.id.imageView3) {
				currentImageIndex = 2;
			} else if (v.getId() == R.id.imageView4) {
				currentImageIndex = 3;
			}
			// Relies on initView having built mImages in the same order as the four view ids.
			if (mImages.get(currentImageIndex).hasImage()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MyCityAddShopActivity.this);
				builder.setMessage(getString(R.string.confirm_delete_photo))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										RemoveImage();
										dialog.dismiss();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();

				Button nbutton = alert
						.getButton(DialogInterface.BUTTON_POSITIVE);
				if (nbutton != null)
					nbutton.setTextColor(getResources().getColor(
							R.color.positive_button_color));
			} else {
				selectImageSource();
			}
		}
	};
	
    /**
     * Each selection clears the tab list and tab id and hides the tab spinner before looking at
     * the new category. This way a tab from the previous category is never sent with the new one.
     */
    private class CategoryOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent,
            View view, int pos, long id) {
        	try {
        		mTabSpinnerAdapter.clear();
    			mTabId = 0;
    			mNewShop.setTabId(mTabId);
    			Spinner mSpinner = (Spinner)findViewById(R.id.spinner_tab);
    			if( mSpinner != null ) {
    				mSpinner.setVisibility(View.GONE);
    			}
        		
	        	// A real category updates the ids, the type and the contact/attachment sections,
	        	// then refills the tabs. The hint entry (id -1) sets the shop's category to -1,
	        	// which validateShopData rejects because it is not above 0.
	        	CCategory category = (CCategory)mCategorySpinnerAdapter.getItem(pos);
	        	if( category != null && category.getCategoryId() != -1 ) {
	        		mCategoryId = category.getCategoryId();
	        		mCateType = category.getCategoryType();
	        		mNewShop.setCategoryId(mCategoryId);
	        		updateContactAddrArchiveInfo(category.getCategoryId(), category.getCategoryType());
	        		ArrayList<CTab> tabs = category.getTabList();
	        		if( tabs != null && tabs.size() > 0 ) {
	        			if( mSpinner != null ) {
	        				// A placeholder tab with id -1 is added first, so the spinner starts
	        				// on the hint and no tab is chosen until the user picks one.
	        				CTab tab = new CTab();
	        				tab.setTabId(-1);
	        				tab.setKo(getString(R.string.hint_tab_category));
	            			mTabSpinnerAdapter.add(tab);
	            			// Check 하위 탭 생성 권한 제한: All_tab 은 제한 대상
	            			// 허가된 탭으로만 표시
	            			for( CTab t : tabs ) {
	            				// A tab is listed only when getAll() is 0, getOCategoryId() is 0
	            				// and getOCCanAdd() is positive; tabs failing any of the three are
	            				// left out.
	            				if( (  t.getAll() == 0 ) && ( t.getOCategoryId() == 0 ) && t.getOCCanAdd() > 0 ) {
	            					mTabSpinnerAdapter.add(t);
	            				}
	            			}
	            			mSpinner.setVisibility(View.VISIBLE);
	            	        mSpinner.setSelection(0, true);
	        			}
	        		}
	        	} else {
	        		mNewShop.setCategoryId(-1);
	        	}
	        	mTabSpinnerAdapter.notifyDataSetChanged();
        	} catch (Exception e) {
        		e.printStackTrace();
			}
        }

		@Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
	}

    /**
     * Picking the placeholder (id -1) leaves mTabId at 0. For a real tab, a tab type of 0 falls
     * back to the category type when deciding which contact or attachment sections to show.
     */
    private class TabOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent,
            View view, int pos, long id) {
        	try {
	        	mTabId = 0;
	        	CTab tab = (CTab)mTabSpinnerAdapter.getItem(pos);
	        	if( tab != null && tab.getTabId() != -1 ) {
	        		mTabId = tab.getTabId();
	        		int type = tab.getTabType();
	        		if( type == 0 ) {
	        			type = mCateType;
	        		}
	        		updateContactAddrArchiveInfo(mCategoryId, type);
	        	}
	        	mNewShop.setTabId(mTabId);
        	} catch (Exception e) {
            	e.printStackTrace();
    		}
        }

		@Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
	    
    /**
     * Passes layout resource 0 to the superclass because both getView and getDropDownView are
     * overridden to inflate spinner_row. A new row is inflated on each call instead of reusing
     * convertView.
     */
    private class CategoryArrayAdapter extends ArrayAdapter<CCategory> {

        public CategoryArrayAdapter(Context context, ArrayList<CCategory> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {

            CCategory currentItem = getItem(position);
            View row = getLayoutInflater().inflate(
                R.layout.spinner_row, parent, false);

            TextView tv = (TextView) row.findViewById(R.id.category_text_id);
            String name = currentItem.getName(currentLang);
            // The placeholder row is spotted by comparing its name, ignoring case, with the hint
            // string, and it gets the accent colour.
            if( name.equalsIgnoreCase( getString(R.string.hint_category) ) ) {
            	tv.setTextColor( getResources().getColor(R.color.fab_color) );
            }
            tv.setText(name);

            ImageView imageView = (ImageView) row.findViewById(
                R.id.category_icon_id);
            Bitmap bitmap = currentItem.getThumbnail();
            if( bitmap != null ) {
                imageView.setImageBitmap(bitmap);
            } else {
            	// Rows without a thumbnail hide the icon view, so the text is not preceded by an
            	// empty gap.
            	imageView.setVisibility(View.GONE);
            }

            return row;
        }
    }

    /**
     * Same row layout as the category adapter. Real tabs (id above 0) show the thumbnail of the
     * current category, read again on every call, while the placeholder shows no icon.
     */
    private class TabArrayAdapter extends ArrayAdapter<CTab> {

        public TabArrayAdapter(Context context, ArrayList<CTab> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {

            CTab currentItem = getItem(position);
            View row = getLayoutInflater().inflate(
                R.layout.spinner_row, parent, false);

            TextView tv = (TextView) row.findViewById(R.id.category_text_id);
            String name = currentItem.getTabTitle(currentLang);
            if( name.equalsIgnoreCase( getString(R.string.hint_tab_category) ) ) {
            	tv.setTextColor( getResources().getColor(R.color.fab_color) );
            }
            tv.setText(name);

            ImageView imageView = (ImageView) row.findViewById(
                R.id.category_icon_id);
            if( imageView != null ) {
	            Bitmap bitmap = null;
	            if( currentItem.getTabId() > 0) {
		            CCategory category = mDataManager.getCategory(mCategoryId);
		            if( category != null ) {
		            	bitmap = category.getThumbnail();
		            }
	            }
	            if( bitmap != null ) {
	                imageView.setImageBitmap(bitmap);
	            } else {
	            	imageView.setVisibility(View.GONE);
	            }
            }

            return row;
        }
    }

	/**
	 * For any id other than -1 the list is the stores category's children for the current country
	 * code and language; for -1 it is the home category list. A hint entry with id -1 is put in
	 * front, and the spinner moves to the entry whose id matches.
	 */
	private void createCagegory(int id) {
		int cate_id = id;
		ArrayList<CCategory> categories = null;
		if( cate_id != -1 ) {
			CCategory category = mDataManager.getCategory(CMcConstant.CATEGORY_STORES);
			categories = category.getChildren(mDataManager.getCountryCode(), currentLang);
		} else {
			categories = mDataManager.getReadOnlyHomeCateList();
		}
		CCategory all = new CCategory();
		all.setCategoryId(-1);
		all.setNameKo(getString(R.string.hint_category));
		categories.add(0, all);
		
		// For example, with [hint, A(5), B(7)] and id 7 the index becomes 2. With id -1 no entry
		// matches, because the hint is skipped, so the spinner stays on the hint.
		int mSecIndex = -1;
		for (int i = 0; i < categories.size(); i++) {
			CCategory ca = categories.get(i);

			int cid = ca.getCategoryId();
			if( cid != -1 ) {
				if( cid == cate_id) {
					mSecIndex = i;
				}
			}
		}
		Spinner mSpinner = (Spinner)findViewById(R.id.spinner_category);
		if( mSpinner != null ) {
			mCategorySpinnerAdapter = new CategoryArrayAdapter(this, categories);
	        mSpinner.setAdapter(mCategorySpinnerAdapter);
	        mSpinner.setOnItemSelectedListener(new CategoryOnItemSelectedListener());
	        if( mSecIndex != -1 ) {
	        	mSpinner.setSelection(mSecIndex, true);
	        }
		}
        
        // With id -1 createTabs only sets up an empty tab adapter, because it fills tabs for
        // positive ids only.
        createTabs(cate_id);
    }

	/**
	 * Always installs a new, empty tab adapter and listener when the spinner exists. Tabs are
	 * filled only for a positive category id that resolves to a category with tabs.
	 */
	private void createTabs(int cate_id) {
		Spinner mSpinner = (Spinner)findViewById(R.id.spinner_tab);
		if( mSpinner != null ) {
			mTabSpinnerAdapter = new TabArrayAdapter(this, new ArrayList<CTab>());
	        mSpinner.setAdapter(mTabSpinnerAdapter);
	        mSpinner.setOnItemSelectedListener(new TabOnItemSelectedListener());
		}
		if( cate_id > 0 ) {
			CCategory category = mDataManager.getCategory(cate_id);
			if( category != null ) {
				ArrayList<CTab> tabs = category.getTabList();
				if( tabs != null && tabs.size() > 0 ) {
					if( mSpinner != null ) {
						CTab tab = new CTab();
						tab.setTabId(-1);
						tab.setKo(getString(R.string.hint_tab_category));
						mTabSpinnerAdapter.add(tab);
						// Check 하위 탭 생성 권한 제한: All_tab 은 제한 대상
						// 허가된 탭으로만 표시						
						for( CTab t : tabs ) {
	    					if( ( t.getAll() == 0 ) && ( t.getOCategoryId() == 0 ) && t.getOCCanAdd() > 0) {
								mTabSpinnerAdapter.add(t);
	    					}
						}
    	        		mSpinner.setVisibility(View.VISIBLE);
    	    	        mSpinner.setSelection(0, true);
			        }
		        }
			}
		}
    }
	
	/**
	 * Resets in a fixed order: clears the attachment, sets the contact and attachment sections for
	 * the current category, creates a new CShop with the current ids, clears the text fields,
	 * dates and photo slots.
	 */
	private void initView() {
		mArchiveFileUri = Uri.EMPTY;
		updateContactAddrArchiveInfo(mCategoryId, mCateType);

		mNewShop = null;
		mNewShop = new CShop();
		mNewShop.setCategoryId(mCategoryId);
		mNewShop.setSubCategoryId(mSubCategoryId);
		mNewShop.setTabId(mTabId);
		mNewShop.setAdType(9);
		// Store type 1 marks store mode and 101 marks category type 101; other categories keep
		// CShop's default, so the price and date checks in validateShopData are skipped for them.
		if ((mCategoryId == CMcConstant.CATEGORY_STORES) || (mCateType == 1)) {
			mNewShop.setStoreType(1);
		} else if (mCateType == 101) {
			mNewShop.setStoreType(101);
		}

        ((EditText) findViewById(R.id.edit_title)).setText("");
        
        ((EditText) findViewById(R.id.edit_Local_title)).setText("");
        ((EditText) findViewById(R.id.edit_price_list)).setText("");
        ((EditText) findViewById(R.id.edit_price_sale)).setText("");
        
        EditText editTextDetail = (EditText) findViewById(R.id.edit_detail);
        editTextDetail.setText("");
        // Lets a long description scroll inside the surrounding ScrollView. Returning false means
        // the EditText still handles the touch itself.
        editTextDetail.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// Disallow the touch request for parent scroll on touch of child view
            	String s = ((EditText) v).getText().toString();
				// Text of zero or one character never blocks the parent. With six or more lines
				// the parent is told not to take the touch, and ACTION_UP releases that again.
				if( v.getId() == R.id.edit_detail && s != null && s.length() > 1 ) {
	            	String[] lines = s.split("\\n");
	            	if(lines.length > 5 ) {
	            		v.getParent().requestDisallowInterceptTouchEvent(true);
	            	}
	                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
	                	v.getParent().requestDisallowInterceptTouchEvent(false);
	                }
				}
            	return false;
            }
        });
        
		// Calendar.MONTH counts from 0, the same as DatePicker's monthOfYear, so today can be
		// compared with picked dates directly.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		today = new CDate(year, month, day);
		btnStartDate.setText(R.string.startday);
		btnEndDate.setText(R.string.endday);
		startDate = null;
		endDate = null;

		initImageView();
	}
	
	/**
	 * Hides the contact, address and attachment sections and clears the attachment URI, then shows
	 * what the category or type needs. Contact and address appear for type 1, type 100, real
	 * estate and share-rent. The attachment field appears for type 6.
	 */
	private void updateContactAddrArchiveInfo(int c_id, int cateType) {
		LinearLayout contact_layout = (LinearLayout) findViewById(R.id.contact_layout);
		LinearLayout address_layout = (LinearLayout) findViewById(R.id.address_layout);
		LinearLayout attachedfile_layout = (LinearLayout) findViewById(R.id.attached_file_layout);
		contact_layout.setVisibility(View.GONE);
		address_layout.setVisibility(View.GONE);
		attachedfile_layout.setVisibility(View.GONE);
		mArchiveFileUri = Uri.EMPTY;

		if ((cateType == 1) || (cateType == 100) || (c_id == CMcConstant.CATEGORY_REALESTATE) || (c_id == CMcConstant.CATEGORY_SHARERENT) ) {
			EditText editText;
			contact_layout.setVisibility(View.VISIBLE);
			address_layout.setVisibility(View.VISIBLE);
			editText = (EditText) findViewById(R.id.edit_phone);
			editText.setText("");
			editText = (EditText) findViewById(R.id.edit_mobile);
			editText.setText("");
			// The email field is filled with the signed-in user's email; phone, mobile and website
			// start empty.
			CUser user = mDataManager.getUserManager().getCurrentUser();
			if (user != null) {
				String email = user.getEmail();
				editText = (EditText) findViewById(R.id.edit_email);
				editText.setText(email);
			}
			editText = (EditText) findViewById(R.id.edit_website);
			editText.setText("");
			
			updateAddressText();
		} else if( cateType == 6 ) {
			attachedfile_layout.setVisibility(View.VISIBLE);
			EditText editText = (EditText) findViewById(R.id.edit_attached_file);
			editText.setText("");
			mArchiveFileUri = Uri.EMPTY;
			editText.setOnClickListener(onArchive);
		}
	}

	/**
	 * Reads mCategoryId rather than an argument. The label turns red with the required text only
	 * for the real-estate and share-rent categories, matching the suburb check in
	 * validateShopData.
	 */
	private void updateAddressText() {
		TextView tv = (TextView) findViewById(R.id.text_address);
		tv.setText(R.string.address);
		tv.setTextColor( getResources().getColor(R.color.black) );
		if( mCategoryId == CMcConstant.CATEGORY_REALESTATE || mCategoryId == CMcConstant.CATEGORY_SHARERENT ) {
			tv.setText(R.string.address_required);
			tv.setTextColor( getResources().getColor(R.color.red) );
		}
		return;
	}
	
	/**
	 * Checks mNewShop field by field and stops at the first failure, showing its message as a
	 * toast. It relies on addShop having copied the current form values into mNewShop just before.
	 */
	private boolean validateShopData() {
    	if (mNewShop.getCategoryId() <= 0) {
			Toast.makeText(getBaseContext(), R.string.must_input_category,
					Toast.LENGTH_SHORT).show();
			return false;
		}
    	CCategory category = mDataManager.getCategory(mNewShop.getCategoryId());
    	// An unknown category gives no tab list, so the tab requirement below is skipped.
    	ArrayList<CTab> tabs = category != null ? category.getTabList() : null;
    	
    	// For example, a category with three tabs, tab id 0 and sub-category 0 is rejected. A
    	// non-zero sub-category id from the Intent removes the need for a tab.
    	if( tabs != null && tabs.size() > 0 && mNewShop.getTabId() <= 0 && mSubCategoryId == 0) {
			Toast.makeText(getBaseContext(), R.string.must_input_category,
					Toast.LENGTH_SHORT).show();
			return false;
    	}

		if (mNewShop.getName(currentLang) == null) {
			Toast.makeText(getBaseContext(), R.string.must_input_title,
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (mNewShop.getName(currentLang).length() < 1) {
			Toast.makeText(getBaseContext(), R.string.must_input_title,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// Only store type 101 needs both prices and both dates. The date strings come from
		// startDate and endDate in addShop, so both objects are non-null when compareDate runs.
		if (mNewShop.getStoreType() == 101) {
			if (mNewShop.getRetailPrice() == null) {
				Toast.makeText(getBaseContext(), R.string.must_input_retailprice,
						Toast.LENGTH_SHORT).show();
				return false;
			} else if (mNewShop.getRetailPrice().length() < 1) {
				Toast.makeText(getBaseContext(), R.string.must_input_retailprice,
						Toast.LENGTH_SHORT).show();
				return false;
			}

			if (mNewShop.getSalePrice() == null) {
				Toast.makeText(getBaseContext(), R.string.must_input_saleprice,
						Toast.LENGTH_SHORT).show();
				return false;
			} else if (mNewShop.getSalePrice().length() < 1) {
				Toast.makeText(getBaseContext(), R.string.must_input_saleprice,
						Toast.LENGTH_SHORT).show();
				return false;
			}

			if (mNewShop.getStartDate() == null) {
				Toast.makeText(getBaseContext(), R.string.must_input_startdate,
						Toast.LENGTH_SHORT).show();
				return false;
			} else if (mNewShop.getStartDate().length() < 1) {
				Toast.makeText(getBaseContext(), R.string.must_input_startdate,
						Toast.LENGTH_SHORT).show();
				return false;
			}

			if (mNewShop.getEndDate() == null) {
				Toast.makeText(getBaseContext(), R.string.must_input_enddate,
						Toast.LENGTH_SHORT).show();
				return false;
			} else if (mNewShop.getEndDate().length() < 1) {
				Toast.makeText(getBaseContext(), R.string.must_input_enddate,
						Toast.LENGTH_SHORT).show();
				return false;
			}

			// A result of 0 or -1 means the end date is the same day as the start or earlier; the
			// end must be at least one day later.
			if (compareDate(startDate, endDate) <= 0) {
				Toast.makeText(getBaseContext(),
						R.string.must_input_invalidate_enddate,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		if (mNewShop.getTitle(currentLang) == null) {
			Toast.makeText(getBaseContext(), R.string.must_input_detail,
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (mNewShop.getTitle(currentLang).length() < 1) {
			Toast.makeText(getBaseContext(), R.string.must_input_detail,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// The attachment is needed only while its section is visible, and the check uses the shown
		// file name, not the URI.
		LinearLayout ll = (LinearLayout)findViewById(R.id.attached_file_layout);
		if( ll != null && ll.getVisibility() == View.VISIBLE ) {
			EditText editText = (EditText) findViewById(R.id.edit_attached_file);
			String attachedfile = editText.getText().toString();
			if( attachedfile == null  || ( attachedfile != null && attachedfile.length() < 1 ) ) {
				Toast.makeText(getBaseContext(), R.string.must_add_file,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		String phone = mNewShop.getPhone();
		String mobile = mNewShop.getMobile();
		mNewShop.getEmail();
		
		// Null contact values become empty strings so the length checks below cannot throw.
		if( phone == null ) phone = "";
		if( mobile == null ) mobile = "";
		
		// Default mode needs a suburb for real estate and share-rent, and a missing address counts
		// as an empty suburb. Store mode needs a phone or a mobile number.
		if( insertType == INSERT_DEFAULT ) {
			if( mCategoryId == CMcConstant.CATEGORY_REALESTATE || mCategoryId == CMcConstant.CATEGORY_SHARERENT ) {
				String sub = currentAddress!=null?currentAddress.getSuburb():"";
				if( sub.length() < 1 ) {
					Toast.makeText(getBaseContext(), R.string.must_input_address,
							Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		} else {
			if ((phone.length() == 0) && (mobile.length() == 0)) {
				Toast.makeText(getBaseContext(), R.string.must_input_phone_mobile,
					Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies every field into mNewShop before validating, so validateShopData sees what is on
	 * screen now. On success a new AddShopTask runs with insertType as its argument.
	 */
	private void addShop() {

		EditText editText = (EditText) findViewById(R.id.edit_title);
        EditText editTextLocal = (EditText) findViewById(R.id.edit_Local_title);
        EditText editTextPriceList = (EditText) findViewById(R.id.edit_price_list);
        EditText editTextPriceSale = (EditText) findViewById(R.id.edit_price_sale);		
		EditText editTextDetail = (EditText) findViewById(R.id.edit_detail);
		LinearLayout contact_layout = (LinearLayout) findViewById(R.id.contact_layout);
		EditText editTextPhone = (EditText) findViewById(R.id.edit_phone);
		EditText editTextMobile = (EditText) findViewById(R.id.edit_mobile);
		EditText editTextEmail = (EditText) findViewById(R.id.edit_email);
		EditText editTextWebsite = (EditText) findViewById(R.id.edit_website);

		String title = editText.getText() != null ? editText.getText()
				.toString() : null;
		String titleLocal = editTextLocal.getText() != null ? editTextLocal.getText()
				.toString() : null;
		String priceList = editTextPriceList.getText() != null ? editTextPriceList.getText()
				.toString() : null;
		String priceSale = editTextPriceSale.getText() != null ? editTextPriceSale.getText()
				.toString() : null;
		String startDay = startDate != null ? startDate
				.getDateServerFormat() : null;
		String endDay = endDate != null ? endDate.getDateServerFormat()
				: null;
		String detail = editTextDetail.getText() != null ? editTextDetail.getText()
				.toString() : null;

		String phone = null;
		String mobile = null;
		String email = null;
		String website = null;
		// While the contact section is hidden, phone, mobile, email and website are set to null,
		// so text left from an earlier category is not sent.
		if (contact_layout.getVisibility() == View.VISIBLE) {
			phone = editTextPhone.getText() != null ? editTextPhone.getText()
					.toString() : null;
			mobile = editTextMobile.getText() != null ? editTextMobile.getText()
					.toString() : null;
			email = editTextEmail.getText() != null ? editTextEmail
					.getText().toString() : null;
			website = editTextWebsite.getText() != null ? editTextWebsite
					.getText().toString() : null;
		}

		mNewShop.setName(title, currentLang);
		mNewShop.setNameLocal(titleLocal);
		mNewShop.setRetailPrice(priceList);
		mNewShop.setSalePrice(priceSale);
		mNewShop.setStartDate(startDay);
		mNewShop.setEndDate(endDay);
		mNewShop.setTitle(detail, currentLang);
		mNewShop.setPhone(phone);
		mNewShop.setMobile(mobile);
		mNewShop.setEmail(email);
		mNewShop.setWebSite(website);

		// Without an address the shop's address fields keep whatever the new CShop holds.
		if (currentAddress != null) {
			mNewShop.setCountry(currentAddress.getCountry());
			mNewShop.setCountryCode(currentAddress.getCountryCode());
			mNewShop.setPostalCode(currentAddress.getPost());
			mNewShop.setSubThoroughfare(currentAddress.getShop_no());
			mNewShop.setAdministrativeArea(currentAddress.getState());
			mNewShop.setStreetName(currentAddress.getStreet());
			mNewShop.setStreetNumber(currentAddress.getStreet_no());
			mNewShop.setLocality(currentAddress.getSuburb());
		}

		// The reference check works because this class only ever assigns the Uri.EMPTY constant to
		// mean no file.
		if( mArchiveFileUri != null && mArchiveFileUri != Uri.EMPTY ) {
			mNewShop.setAttachedFileUri(mArchiveFileUri);
			EditText edittext = (EditText) findViewById(R.id.edit_attached_file);
			if (edittext.getText() != null) {
				String attachedfilename = edittext.getText().toString();
				mNewShop.setAttachedFileName(attachedfilename);
			}
		}

		// The image list is rebuilt on each attempt, so tapping register again after a failed
		// check does not add photos twice; only filled slots are added, each with flag 1.
		mNewShop.setImages(new ArrayList<CShopImage>());
		for (CImageView imageView : mImages) {
			if( imageView.hasImage() ) {
				CShopImage image = new CShopImage();
				image.setImageFullPath(imageView.getImagePath());
				image.setImageName(imageView.getImageName());
				image.setFlag(1);
	            mNewShop.getImages().add(image);
			}
		}
		
		if( !validateShopData() ) {
			return;
		}
		
		// A new task is created on each attempt, because an AsyncTask instance can be executed
		// only once.
		addShopTask = new AddShopTask();
		addShopTask.execute(insertType);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling stops onPostExecute from running on a destroyed activity, because AsyncTask
		// calls onCancelled instead.
		if (addShopTask != null && !addShopTask.isCancelled()) {
			addShopTask.cancel(true);
		}
	}

	/**
	 * Used for both failures and the store-mode success message. OK finishes with RESULT_OK only
	 * when bError is false, so after an error the form stays open for another try.
	 */
	private void showErrorAlert(String title, String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert;
		builder.setTitle(title)
				.setMessage(msg)
				.setIcon(R.drawable.icon_alert)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (!bError) {
									setResult(RESULT_OK, null);
									finish();
								}
							}
						});
		alert = builder.create();
		alert.show();

		Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		if (button != null)
			button.setTextColor(getResources().getColor(
					R.color.positive_button_color));
	}

	/**
	 * Wraps the four PhotoViews in CImageView slots linked from first to fourth with setNext; only
	 * the first slot gets on().
	 */
	private void initImageView() {
		mImages = null;
		mImages = new ArrayList<CImageView>();
		
		PhotoView iv1 = (PhotoView)findViewById(R.id.imageView1);
		PhotoView iv2 = (PhotoView)findViewById(R.id.imageView2);
		PhotoView iv3 = (PhotoView)findViewById(R.id.imageView3);
		PhotoView iv4 = (PhotoView)findViewById(R.id.imageView4);
		
		CImageView CIv1 = new CImageView(iv1);
		CImageView CIv2 = new CImageView(iv2);
		CImageView CIv3 = new CImageView(iv3);
		CImageView CIv4 = new CImageView(iv4);

		CIv1.setNext(CIv2);
		CIv2.setNext(CIv3);
		CIv3.setNext(CIv4);

		CIv1.on();
		mImages.add(CIv1);
		mImages.add(CIv2);
		mImages.add(CIv3);
		mImages.add(CIv4);		
	}
	
	/**
	 * Acts on the slot chosen by the last tap in onImage.
	 */
	private void RemoveImage() {
		CImageView iv = mImages.get(currentImageIndex);
		if( iv != null ) {
			iv.removeImage();
		}
	}
	
	/**
	 * Writes the bitmap as a PNG into a new temp file in the cache directory and gives the slot
	 * that file's path. If the temp file cannot be created, the fixed path cacheDir/temp_img is
	 * used.
	 */
	private void addImage(Bitmap bitmap) {
		if( bitmap == null ) return;
		
		CImageView iv = mImages.get(currentImageIndex);

		File cacheDir = getCacheDir();
		String path = cacheDir + "/temp_img";
		File outputFile = null;
		try {
			outputFile = File.createTempFile("img", "png", cacheDir);
			path = outputFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		outputFile = new File(path);

		try {
		    FileOutputStream fos = new FileOutputStream(outputFile);
		    try {
		        // PNG is lossless, so the quality value of 100 has no effect.
		        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		        fos.flush();
		    } finally {
		        fos.close();
		    }
		    
		    // The bitmap is recycled once written, so callers must not use it after addImage
		    // returns; the slot keeps only the file path.
		    bitmap.recycle();
		    iv.setImage(path);
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		} catch (NullPointerException e) {
		    e.printStackTrace();
		}		
		
	}

	/**
	 * Start dates before today are rejected with a toast and the previous value is kept; today
	 * itself is accepted. A stored date is updated in place rather than replaced.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener1 = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			CDate time = new CDate(year, monthOfYear, dayOfMonth);
			if (compareDate(today, time) < 0) {
				Toast.makeText(getBaseContext(),
						R.string.must_input_invalidate_startdate,
						Toast.LENGTH_SHORT).show();
			} else {
				if (startDate == null)
					startDate = new CDate(year, monthOfYear, dayOfMonth);
				else
					startDate.setDate(year, monthOfYear, dayOfMonth);
				updateDisplay(btnStartDate, startDate);
			}
		}
	};
	/**
	 * The end date must be strictly after today and, if a start date is set, strictly after it.
	 * For example, with start on the 10th, picking the 10th returns early and leaves endDate as it
	 * was.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener2 = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			CDate time = new CDate(year, monthOfYear, dayOfMonth);
			if (compareDate(today, time) <= 0) {
				Toast.makeText(getBaseContext(),
						R.string.must_input_invalidate_enddate,
						Toast.LENGTH_SHORT).show();
			} else {
				if (startDate != null) {
					if (compareDate(startDate, time) <= 0) {
						Toast.makeText(getBaseContext(),
								R.string.must_input_invalidate_enddate,
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (endDate == null)
					endDate = new CDate(year, monthOfYear, dayOfMonth);
				else
					endDate.setDate(year, monthOfYear, dayOfMonth);
				updateDisplay(btnEndDate, endDate);
			}
		}
	};

	private void updateDisplay(Button v, CDate date) {
		v.setText(date.getDateString());
	}

	// 0: same day, 1: xdate is later than src, -1: xdate is earlier than src
	private int compareDate(CDate src, CDate xdate) {
		Date dt = src.getDate();
		Calendar c = Calendar.getInstance();
		c.setTime(dt);

		Calendar c1 = Calendar.getInstance();
		dt = xdate.getDate();
		c1.setTime(dt);

		// This is the millisecond gap from src to xdate, so it is negative when xdate is later.
		// Dividing by the length of a day rounds to the nearest whole day, so a gap of 23 or 25
		// hours across a daylight-saving change still counts as one day. For example,
		// -86,400,000 ms becomes -1, which returns 1, while -3,600,000 ms becomes 0.
		long result = c.getTimeInMillis() - c1.getTimeInMillis();
		result = Math.round(result / (1000.0 * 60 * 60 * 24));
		// A positive day count means xdate is earlier than src, so the method returns -1.
		if (result == 0)
			return 0;
		else if (result < 0)
			return 1;
		else
			return -1;
	}

	/**
	 * Managed dialogs are created once and then reused by showDialog, so both date pickers open on
	 * the today value that held when each was first shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_START_DATE:
			DatePickerDialog startDialog = new DatePickerDialog(this,
					mDateSetListener1, today.getYear(), today.getMonth(),
					today.getDay());
			startDialog.setTitle(getString(R.string.startday));
			return startDialog;

		case DIALOG_END_DATE:
			DatePickerDialog endDialog = new DatePickerDialog(this,
					mDateSetListener2, today.getYear(), today.getMonth(),
					today.getDay());
			endDialog.setTitle(getString(R.string.endday));
			return endDialog;

		// An indeterminate saving dialog that the back key cannot dismiss.
		case DIALOG_LOADING:
			ProgressDialog dialog2 = new ProgressDialog(this);
			dialog2.setMessage(getString(R.string.on_saving));
			dialog2.setIndeterminate(true);
			dialog2.setCancelable(false);
			return dialog2;
		}
		return null;
	}

	/**
	 * Takes the insert type as its one parameter. Success is decided by bError, not by the
	 * returned integer.
	 */
	class AddShopTask extends AsyncTask<Integer, Void, Integer> implements DialogInterface.OnCancelListener {

		ProgressHUD mProgressHUD;

		/**
		 * Called when the progress HUD is cancelled: stops the task, drops the HUD and closes the
		 * screen without setting a result.
		 */
		public void onCancel(DialogInterface dialog) {
			this.cancel(true);
			try {
				mProgressHUD.dismiss();
			} catch (Exception e) {
			} finally {
				mProgressHUD = null;
			}
			MyCityAddShopActivity.this.finish();
		}

		@Override
		protected void onPreExecute() {
			mProgressHUD = ProgressHUD.show(MyCityAddShopActivity.this,
					getString(R.string.on_saving), true, true, this);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int ret = 0;
			// Reset on each run, so an error from an earlier attempt does not carry over.
			bError = false;
			int type = (Integer) params[0];

			try {
				if( type == INSERT_DEFAULT ) {
					ret = mDataManager.addPersonalAd(mNewShop);
				} else {
					ret = mDataManager.addShop(mNewShop);
				}
			} catch (CMcShopManager.McShopManagerException e) {
				bError = true;
				errorMsg = e.getMessage();
			} catch (Exception e) {
				bError = true;
				errorMsg = e.getMessage();
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Integer ret) {
			try {
				// Dismissing may fail if the HUD is already gone, so errors are ignored and the
				// reference is cleared either way.
				mProgressHUD.dismiss();
			} catch (Exception e) {
			} finally {
				mProgressHUD = null;
			}

			if( isCancelled() ) return;
			
			// On error an alert is shown and the screen stays open. In store mode a success
			// message is shown and OK finishes. Otherwise the screen finishes at once with
			// RESULT_OK.
			if( bError ) {
				showErrorAlert(getString(R.string.app_name), errorMsg);
			} else if ((mCategoryId == CMcConstant.CATEGORY_STORES) || (mCateType == 1)) {
				String title = getString(R.string.app_name);
				String msg = getString(R.string.add_shop_ok);
				showErrorAlert(title, msg);
			} else {
				setResult(RESULT_OK, null);
				finish();
			}
			
			return;
		}
	}

	/**
	 * Loads the saved address and shows its address line. Outside store mode and category type 101
	 * it first calls getAddress(true) on it.
	 */
	private void getAddress() {
		currentAddress = mDataManager.getAddress();
		if( currentAddress != null ) {
			if( mCategoryId == CMcConstant.CATEGORY_STORES || mCateType == 1 || mCateType == 101 ) {
				
			} else {
				currentAddress.getAddress(true);
			}
			
			EditText editText = (EditText) findViewById(R.id.edit_address);
			if( editText != null ) {
				editText.setText(currentAddress.getAddressLine());
			}
		}
	}

    /**
     * Replaces currentAddress only when the address screen returns RESULT_OK with a non-null
     * "address" extra; otherwise the earlier address and text stay.
     */
    public ActivityResultLauncher<Intent> addressActivityResultLauncher  = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                try {
                    if (result.getResultCode() == RESULT_OK) {
						CAddress address = result.getData().getParcelableExtra("address");
						if (address != null) {
							currentAddress = address;

							EditText editText = (EditText) findViewById(R.id.edit_address);
							if( editText != null ) {
								editText.setText(currentAddress.getAddressLine());
							}
						}
                    }
				} catch (Exception e) {
                    e.printStackTrace();
                }
            });

	/**
	 * Decodes the file at a quarter of its width and height, so a 4000x3000 image becomes a
	 * 1000x750 drawable.
	 */
	Drawable resize(String path) {
	    BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		options.inPurgeable = true;
	    Bitmap mBitmap = BitmapFactory.decodeFile(path, options);
	    Drawable image = new BitmapDrawable(mBitmap);
	    return image;
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 70 to the given path. If a non-empty file results,
	 * the view's background is set to a downsampled copy read back through resize.
	 */
	public void setCameraImageBackground(Bitmap bitmap, ImageView imageView, String temp_pictue_path) {
	    BitmapDrawable bd = new BitmapDrawable(bitmap);
	    File f = new File(temp_pictue_path);
	    try{
	        f.createNewFile();
	        OutputStream fos = new FileOutputStream(f);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
	        fos.close();

	        if(f.exists() && f.length() > 0) {
	        	imageView.setBackgroundDrawable(resize(temp_pictue_path));
	        }
	    }catch (Exception e) {
	    	e.printStackTrace();
		}
	}
	/**
	 * Same as setCameraImageBackground, but the downsampled copy becomes the view's image drawable
	 * instead of its background.
	 */
	public void setCameraImageDrawable(Bitmap bitmap, ImageView imageView, String temp_pictue_path) {
	    BitmapDrawable bd = new BitmapDrawable(bitmap);
	    File f = new File(temp_pictue_path);
	    try{
	        f.createNewFile();
	        OutputStream fos = new FileOutputStream(f);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
	        fos.close();

	        if(f.exists() && f.length() > 0) {
	        	imageView.setImageDrawable(resize(temp_pictue_path));
	        }
	    }catch (Exception e) {
	    	e.printStackTrace();
		}
	}	

	/**
	 * First reads only the image bounds to find the longer side. Images above 800 pixels are
	 * decoded with a sample size of longer side divided by 800, rounded down. For example, 2000
	 * gives 2 and a 1000-pixel result, while 2500 gives 3, which the decoder lowers to a power of
	 * two.
	 */
	public void setAlbumImageBackground(String picturePath, ImageView imageView) {
		final int IMAGE_MAX_SIZE = 800;
        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inJustDecodeBounds = true;
        o.inPurgeable = true;
        BitmapFactory.decodeFile(picturePath, o);

        int nMaxSize = o.outHeight>o.outWidth? o.outHeight: o.outWidth;
        Bitmap bm;
        if (IMAGE_MAX_SIZE < nMaxSize)
        {
            int scale = nMaxSize / IMAGE_MAX_SIZE;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            o2.inPurgeable = true;
            bm = BitmapFactory.decodeFile(picturePath, o2);
        } else {
            bm = BitmapFactory.decodeFile(picturePath);
        }

        BitmapDrawable bd = new BitmapDrawable(bm);
		imageView.setBackgroundDrawable(bd);
    }


}
