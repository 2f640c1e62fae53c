/*
 * Lets the user edit an existing shop or personal ad, taken from the data manager's parameter
 * slot, and sends the changes to the server. onCreate reads the shop and works out its category
 * type, which a matching tab can override. That type picks store mode or default mode, which sets
 * the visible fields and whether updateShop or updatePersonalAd is called. initView copies the
 * shop into the form and four image slots, and the address, camera, album and file launchers write
 * their results into shared fields. On register, updateShop copies the form into the shop,
 * validates it, merges image changes and runs UpdateShopTask in the background.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Edit screen for one shop; all state lives in the fields below and is shared between the UI
 * handlers and UpdateShopTask.
 */
public class MyCityUpdateShopActivity extends BaseFragmentActivity {

	/**
	 * Shop received through getParamData in onCreate; deletions of server photos are sent against
	 * this object.
	 */
	private CShop  mCurrentShop;		
	private CMcDataManager mDataManager;
	/**
	 * Starts as the shop's category id; in store mode the category spinner can replace it.
	 */
	private int mCategoryId;
	/**
	 * Resolved in onCreate: the shop's store type first, then the category's type if the category
	 * exists, then the type of a matching tab, each overriding the one before.
	 */
	private int mCateType;
	private String currentLang;
	/**
	 * Written by UpdateShopTask on its background thread and read back in onPostExecute and in the
	 * result dialog.
	 */
	private boolean bError = false;
	private String errorMsg;
	/**
	 * Built from the shop in initView, replaced by the address screen's result, and copied back
	 * into the shop on register.
	 */
	private CAddress currentAddress;

	/**
	 * The four photo slots in order imageView1 to imageView4, rebuilt by initImageView.
	 */
	private ArrayList<CImageView> mImages;
	
	/**
	 * Slot the user last tapped; addImage and RemoveImage act on it, so onImage must set it before
	 * the camera, album or delete flow starts.
	 */
	private int currentImageIndex;
	
	/**
	 * INSERT_STORE sends through updateShop and deletes photos with type "s"; INSERT_DEFAULT uses
	 * updatePersonalAd and type "p".
	 */
	private int insertType = 0;
	private int INSERT_DEFAULT = 0;
	private int INSERT_STORE = 1;

	/**
	 * Uri.EMPTY means no new attachment was picked; updateShop compares against that constant by
	 * reference.
	 */
	private Uri mArchiveFileUri;

	/**
	 * Names of server photos the user removed; they are deleted on the server when the task runs,
	 * and only initView clears this list.
	 */
	private ArrayList<String> mDeletedImages = new ArrayList<String>();

	/**
	 * Image entries appended to the shop on the last register; the next register removes these
	 * same instances first so they are not inserted twice.
	 */
	private ArrayList<CShopImage> mAddedImages = new ArrayList<CShopImage>();
	
	/**
	 * File the camera writes into; kept in the saved instance state so the camera result can still
	 * find it after the activity is recreated.
	 */
	private String mCurrentPhotoPath;
	
	/**
	 * Set to the same object as mCurrentShop in initView, so edits made through it change the shop
	 * held as parameter data.
	 */
	private CShop mNewShop;
	/**
	 * On RESULT_OK the returned "address" parcelable replaces currentAddress and the address field
	 * shows its address line; a cancelled result leaves both unchanged.
	 */
	public ActivityResultLauncher<Intent> addressActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		try {
			if (result.getResultCode() == Activity.RESULT_OK) {
				final CAddress address = result.getData().getParcelableExtra("address");
				if(address != null) {
					currentAddress = address;
					((EditText)findViewById(R.id.edit_address)).setText(currentAddress.getAddressLine());
				}
			}
		} catch (Exception e) {
			// Any failure while reading the result is only printed, so the previous address stays.
			e.printStackTrace();
		}
	});

	/**
	 * Kept so onDestroy can cancel a running update.
	 */
	private UpdateShopTask updateShopTask;

	/**
	 * Two-item picker: index 0 starts the camera, index 1 the album; the chosen image later goes
	 * to the slot in currentImageIndex.
	 */
	private void selectImageSource() {
		final String items[] = new String[] {
				getString(R.string.image_source_camera),
				getString(R.string.image_source_album),
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MyCityUpdateShopActivity.this);
		builder.setTitle(getString(R.string.image_source))
		.setItems(items,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				switch (which) {
				case 0:
					selectImageAtCamera();
					break;
				case 1:
					selectImageAtAlbum();
					break;
				}
				// Dismissed after either choice so the dialog is gone before the launched activity
				// returns.
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		// The colour is applied only when getButton returns a button.
		Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		if(positiveButton != null)
			positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
	}

	/**
	 * Picks one image: ACTION_GET_CONTENT below KitKat, otherwise ACTION_OPEN_DOCUMENT limited to
	 * a single openable item.
	 */
	private void selectImageAtAlbum( ) {
		Intent intent;
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		}
		
		Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.title_imageselect));
		intent.setType("image/*");
		selectImageActivityResultLauncher.launch(intent);
	}
	
	/**
	 * Decodes the picked URI into a bitmap, passes it through CMcHelper.resizeBitmapImage with
	 * 2048, and stores the result in the current slot; a null bitmap adds nothing.
	 */
	private ActivityResultLauncher<Intent> selectImageActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		if (result.getResultCode() == Activity.RESULT_OK) {
			try {
				Uri selectedImageUri = result.getData().getData();
				Bitmap bitmap;
				bitmap = CMcHelper.getBitmapFromUri(MyCityUpdateShopActivity.this.getApplicationContext(), selectedImageUri);
				if (bitmap != null)
					addImage(CMcHelper.resizeBitmapImage(bitmap, 2048));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});

	/**
	 * Lets the user pick one attachment among eight document MIME types (Word, PowerPoint, Excel,
	 * plain text and PDF).
	 */
	private void selectFile( ) {
		try {
			String[] mimeTypes =
					{"application/msword",
							"application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
							"application/vnd.ms-powerpoint",
							"application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
							"application/vnd.ms-excel",
							"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
							"text/plain",
							"application/pdf"};
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// From KitKat on, a wildcard type plus EXTRA_MIME_TYPES narrows the choice to the
			// listed types.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
			} else {
				String type = "";
				// Joins the eight types with "|", for example "text/plain|application/pdf|", and
				// the substring below drops the last "|".
				for (int i = 0; i < 8; i++)
					type += mimeTypes[i] + "|";
				
				type = type.substring(0, type.length() - 1);
				intent.setType(type);
			}
			
			Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.hint_attachedfile));
			// Launches through a chooser titled with the attachment hint; the result goes to
			// fileActivityResultLauncher.
			fileActivityResultLauncher.launch(chooser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates an empty .jpg in the app's external Pictures directory; createTempFile adds a unique
	 * part between the timestamp prefix and the suffix.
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

		// Stored before returning because the camera result reads this path, not the returned
		// File.
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}
	
	/**
	 * Runs only when some activity can take a picture and the target file could be created; the
	 * camera writes full-size output into that file.
	 */
	private void selectImageAtCamera( ) {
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
					Uri photoURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N?
							FileProvider.getUriForFile(this, "au.com.cydaro.mycityko.fileProvider", photoFile):
							Uri.fromFile(new File(mCurrentPhotoPath));
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					takeCameraActivityResultLauncher.launch(takePictureIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Keeps the camera target path across recreation while the camera app is in front.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}

	/**
	 * Sets up the form from the parameter shop; any exception is printed and setup stops, so later
	 * listeners may not be attached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restored first so a camera result delivered after recreation finds its file.
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}

		setContentView(R.layout.shop_update);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if(toolbar != null)
			setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}

		try {
			mDataManager = CMcDataManager.getInstance(getApplicationContext());
			currentLang = mDataManager.getCurrentLang();
			// The parameter data must be a CShop; anything else throws into the catch below.
			mCurrentShop = (CShop)mDataManager.getParamData();

			mCategoryId  = mCurrentShop.getCategoryId();
			mCateType  = mCurrentShop.getStoreType();

			CCategory category = mDataManager.getCategory(mCategoryId);
			if (category != null) {
				mCateType = category.getCategoryType();
			}
			// Tabs only matter when the category exists and has at least one tab.
			ArrayList<CTab> tabList = category != null ? category.getTabList() : null;
			if(tabList != null && tabList.size() > 0) {
				for(CTab tab:tabList) {
					// Skips tabs with getAll or getOCategoryId nonzero or getOCCanAdd not
					// positive; the first remaining tab whose id equals the shop's tab id supplies
					// the type.
					if(tab.getAll()!=0 || tab.getOCategoryId() != 0 || tab.getOCCanAdd() <= 0) continue;
					if(tab.getTabId() == mCurrentShop.getTabId()) {
						mCateType = tab.getTabType();
						break;
					}
				}
			}

			String menuTitle = "";
			menuTitle = getString(R.string.request_update_info);
			// Store mode when the shop is in the stores category or the resolved type is 1; price
			// and date fields are hidden and a phone or mobile becomes required.
			if (mCategoryId == CMcConstant.CATEGORY_STORES || mCateType == 1) {
				menuTitle = getString(R.string.request_require_update_info);
				insertType = INSERT_STORE;
				findViewById(R.id.text_price_list_title).setVisibility(View.GONE);
				findViewById(R.id.text_price_sale_title).setVisibility(View.GONE);
				findViewById(R.id.edit_price_list).setVisibility(View.GONE);
				findViewById(R.id.edit_price_sale).setVisibility(View.GONE);
				findViewById(R.id.text_starday_title).setVisibility(View.GONE);
				findViewById(R.id.text_endday_title).setVisibility(View.GONE);
				findViewById(R.id.btn_startdate).setVisibility(View.GONE);
				findViewById(R.id.btn_enddate).setVisibility(View.GONE);
				// The category spinner stays visible only when the category exists and is a
				// directory category.
				if(category == null || (category != null && !category.isDirectoryCategory()))
					findViewById(R.id.spinner_category).setVisibility(View.GONE);
				((EditText)findViewById(R.id.edit_title)).setHint(getString(R.string.hint_storename));
				// Fills the spinner with the store subcategories and selects the current one.
				createCagegory(mCategoryId);
			}
			else{
				// Default mode hides the local name and the category spinner.
				insertType = INSERT_DEFAULT;
				findViewById(R.id.edit_Local_title).setVisibility(View.GONE);
				findViewById(R.id.spinner_category).setVisibility(View.GONE);
				// Type 101 keeps the price and date fields; every other type hides them.
				if(mCateType != 101) {
					findViewById(R.id.text_price_list_title).setVisibility(View.GONE);
					findViewById(R.id.text_price_sale_title).setVisibility(View.GONE);
					findViewById(R.id.edit_price_list).setVisibility(View.GONE);
					findViewById(R.id.edit_price_sale).setVisibility(View.GONE);
					findViewById(R.id.text_starday_title).setVisibility(View.GONE);
					findViewById(R.id.text_endday_title).setVisibility(View.GONE);
					findViewById(R.id.btn_startdate).setVisibility(View.GONE);
					findViewById(R.id.btn_enddate).setVisibility(View.GONE);
				}
			}

			setCustomTitle(menuTitle);

			// The back button finishes without saving.
			ImageButton menuButton = setCustomImageButton(R.drawable.btnback, false);
			if (menuButton != null) {
				menuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyCityUpdateShopActivity.this.finish();
					}
				});
			}

			((android.widget.Button)findViewById(R.id.btn_register)).setOnClickListener(onBtnRegister);
			((android.widget.Button)findViewById(R.id.btn_reset)).setOnClickListener(onBtnReset);
			((EditText)findViewById(R.id.edit_address)).setOnClickListener(onAddress);
			((ImageView)findViewById(R.id.imageView1)).setOnClickListener(onImage);
			((ImageView)findViewById(R.id.imageView2)).setOnClickListener(onImage);
			((ImageView)findViewById(R.id.imageView3)).setOnClickListener(onImage);
			((ImageView)findViewById(R.id.imageView4)).setOnClickListener(onImage);
			// Runs last because it reads mCategoryId and mCateType, which the code above resolves.
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Loads the form from the shop; also used by reset, which discards unsaved form input and
	 * pending photo deletions.
	 */
	private void initView() {
		
		mArchiveFileUri = Uri.EMPTY;
		mDeletedImages.clear();
		// This may blank phone, mobile and website and fill the email from the user, but the lines
		// below then overwrite those fields with the shop's values.
		updateContactAddrArchiveInfo(mCategoryId, mCateType);
		
		mNewShop = mCurrentShop;
		
		((EditText)this.findViewById(R.id.edit_title)).setText(mNewShop.getName(currentLang));
		((EditText)this.findViewById(R.id.edit_Local_title)).setText(mNewShop.getNameLocal());
		EditText editDetail = ((EditText)this.findViewById(R.id.edit_detail));
		editDetail.setText(mNewShop.getTitle(currentLang));
		// When the detail text has more than five lines the parent is told not to intercept
		// touches so the field can scroll itself; "a\nb\nc\nd\ne\nf" splits into 6 parts and
		// qualifies.
		editDetail.setOnTouchListener(new View.OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				
				String text = ((EditText)v).getText().toString();
				if(v.getId() == R.id.edit_detail && text != null && text.length() > 1)
				{
				    if (text.split("\\n").length > 5)
				    	v.getParent().requestDisallowInterceptTouchEvent(true);
				    
				    // Gives touch handling back to the parent when the finger lifts.
				    if((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				        v.getParent().requestDisallowInterceptTouchEvent(false);
				    }
				}
		        // Returning false lets the EditText still handle the event.
		        return false;
		    }
		  });
		((EditText)this.findViewById(R.id.edit_phone)).setText(mNewShop.getPhone());
		((EditText)this.findViewById(R.id.edit_mobile)).setText(mNewShop.getMobile());
		((EditText)this.findViewById(R.id.edit_email)).setText(mNewShop.getEmail());
		((EditText)this.findViewById(R.id.edit_website)).setText(mNewShop.getWebSite());
		
		currentAddress = null;
		// A fresh address in the current locale, filled from the shop's address parts.
		currentAddress = new CAddress(mDataManager.getCurrentLocale());
		currentAddress.setCountry(mNewShop.getCountry());
		currentAddress.setCountryCode(mNewShop.getCountryCode());
		currentAddress.setPost(mNewShop.getPostalCode());
		currentAddress.setShop_no(mNewShop.getSubThoroughfare());
		currentAddress.setState(mNewShop.getAdministrativeArea());
		currentAddress.setStreet(mNewShop.getStreetName());
		currentAddress.setStreet_no(mNewShop.getStreetNumber());
		currentAddress.setSuburb(mNewShop.getLocality());
		((EditText)findViewById(R.id.edit_address)).setText(currentAddress.getAddressLine());
				
		initImageView();
	}
	
	/**
	 * Opens the address screen, passing the current address for editing when there is one.
	 */
	View.OnClickListener onAddress = new View.OnClickListener() {
		public void onClick(View view){
			Intent addressIntent = new Intent(getApplicationContext(), MyCityAddressActivity.class);
			if(currentAddress != null) {
				addressIntent.putExtra("address", currentAddress);
			}
			addressActivityResultLauncher.launch(addressIntent);
		}
	};
	
	/**
	 * Hides the contact, address and attachment sections, then shows the ones this category id and
	 * type need; other types show none of them.
	 */
	private void updateContactAddrArchiveInfo(int cateId, int cateType) {
		LinearLayout layoutContact = ((LinearLayout)findViewById(R.id.contact_layout));
		LinearLayout layoutAddress= ((LinearLayout)findViewById(R.id.address_layout));
		LinearLayout layoutFile = ((LinearLayout)findViewById(R.id.attached_file_layout));
		layoutContact.setVisibility(View.GONE);
		layoutAddress.setVisibility(View.GONE);
		layoutFile.setVisibility(View.GONE);
		
		//Properties MyStores Request General Update Common view
		if(cateType == 1 || cateType == 100 || cateId == CMcConstant.CATEGORY_REALESTATE
				|| cateId == CMcConstant.CATEGORY_SHARERENT){

			// Types 1 and 100 and the real-estate and share-rent categories show contact and
			// address.
			layoutContact.setVisibility(View.VISIBLE);
			layoutAddress.setVisibility(View.VISIBLE);

			((EditText)findViewById(R.id.edit_phone)).setText("");
			((EditText)findViewById(R.id.edit_mobile)).setText("");

			// The email field is prefilled from the signed-in user when one exists.
			CUser user = mDataManager.getUserManager().getCurrentUser();
			if(user != null) {
				String email = user.getEmail();
				((EditText)findViewById(R.id.edit_email)).setText(email);
			}

			((EditText)findViewById(R.id.edit_website)).setText("");

			updateAddressText();
		}
		else if(cateType == 6) { //Properties Archive Upload view
			layoutFile.setVisibility(View.VISIBLE);
			EditText archiveText = ((EditText)findViewById(R.id.edit_attached_file));
			archiveText.setText("");
			mArchiveFileUri = Uri.EMPTY;
			// The attachment field shows the file title, falling back to the file name when the
			// title is null or empty.
			String archiveName = mCurrentShop.getAttachedFileTitle();
			if(archiveName == null || (archiveName != null && archiveName.length() == 0))
				archiveName = mCurrentShop.getAttachedFileName();
			if(archiveName != null && archiveName.length() > 0)
				archiveText.setText(archiveName);
			// The picker listener is attached only in this branch, so other types cannot choose a
			// file.
			archiveText.setOnClickListener(onArchive);
		}
	}

	/**
	 * Resets the address label to plain black text, then type 220 hides the address completely and
	 * real-estate or share-rent marks it required in red.
	 */
	private void updateAddressText() {
		TextView textAddress =  ((TextView)findViewById(R.id.text_address));
		textAddress.setText(R.string.address);
		textAddress.setTextColor(getResources().getColor(R.color.black));
		if (mCateType == 220) {
			textAddress.setVisibility(View.GONE);
			findViewById(R.id.edit_address).setVisibility(View.GONE);
		}
		else if(mCategoryId == CMcConstant.CATEGORY_REALESTATE || mCategoryId == CMcConstant.CATEGORY_SHARERENT){
			textAddress.setText(R.string.address_required);
			textAddress.setTextColor(getResources().getColor(R.color.red));
		}
	}
	
	/**
	 * pos indexes the stores category's children in the same order createCagegory listed them, so
	 * a spinner position maps straight to a subcategory.
	 */
	private class CategoryOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	      @Override
	      public void onItemSelected(AdapterView<?> parent, View view, int pos,
	            long id) {
	    	  try {
	    		  CCategory categoryTree = mDataManager.getCategory(CMcConstant.CATEGORY_STORES);
	    		  if(categoryTree != null) {
			    	  CCategory category = (CCategory)categoryTree.getChildren().get(pos);
			    	  if(category != null) {
			    		  // Changes both the screen's category and the shop's, then refreshes the
			    		  // address label for it.
			    		  mCategoryId = category.getCategoryId();
			    		  mNewShop.setCategoryId(mCategoryId);
			    		  updateAddressText();
			    	  }
	    		  }
			      
			  } catch (Exception e) {
				  e.printStackTrace();
			  }
	      }

	      @Override
	      public void onNothingSelected(AdapterView<?> arg0) {
	      }
	}
	
	/**
	 * Lists the names of the stores category's children in the current language; initPosition is
	 * the index of the child whose id equals cateId, or -1 if none matches.
	 */
	private void createCagegory(int cateId) {
		CCategory categoryTree = mDataManager.getCategory(CMcConstant.CATEGORY_STORES);
		ArrayList<String> list = new ArrayList<String>();
		int initPosition = -1;
		for (int i = 0; i < categoryTree.getChildren().size(); i++) {
			CCategory category = (CCategory)categoryTree.getChildren().get(i);
			list.add(category.getName(currentLang));
			if(category.getCategoryId() == cateId) initPosition = i;
		}
		
		Spinner spinner = (Spinner) findViewById(R.id.spinner_category);
		if(spinner != null)
		{
	        ArrayAdapter<String> spinnerClothSetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
	        spinnerClothSetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(spinnerClothSetAdapter);
	        spinner.setOnItemSelectedListener(new CategoryOnItemSelectedListener());
	        spinner.setSelection(initPosition);
		}
	}

	/**
	 * Shows a toast and returns false on the first failing rule: name and detail in the current
	 * language must be non-null and non-empty, and in store mode phone or mobile must be
	 * non-empty.
	 */
	private boolean validateShopData() {
		if(mNewShop.getName(currentLang) == null) {
    		Toast toast = Toast.makeText(getBaseContext(), R.string.must_input_title, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}

		if(mNewShop.getName(currentLang).length() < 1) {
    		Toast toast = Toast.makeText(getBaseContext(), R.string.must_input_title, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
		
		if(mNewShop.getTitle(currentLang) == null) {
    		Toast toast = Toast.makeText(getBaseContext(), R.string.must_input_detail, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}

		if(mNewShop.getTitle(currentLang).length() < 1) {
    		Toast toast = Toast.makeText(getBaseContext(), R.string.must_input_detail, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
		
		String phone = mNewShop.getPhone();
		String mobile = mNewShop.getMobile();
		String email = mNewShop.getEmail();
		// Null phone or mobile counts as empty, so in store mode a phone of "" and a null mobile
		// fail the rule below.
		if(phone == null) phone = "";
		if(mobile == null) mobile = "";
		
		if(insertType != INSERT_DEFAULT && phone.length() == 0 && mobile.length() == 0) {
    		Toast toast = Toast.makeText(getBaseContext(), R.string.must_input_phone_mobile, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
		
		return true;
	}

	/**
	 * Copies the form into mNewShop, validates it, merges image changes and starts the upload;
	 * exceptions are printed and nothing is sent.
	 */
	private void updateShop () {
		try {
			EditText editTitle = ((EditText)findViewById(R.id.edit_title));
			EditText editLocalTitle = ((EditText)findViewById(R.id.edit_Local_title));
			EditText editDetail = ((EditText)findViewById(R.id.edit_detail));
			EditText editPhone = ((EditText)findViewById(R.id.edit_phone));
			EditText editMobile = ((EditText)findViewById(R.id.edit_mobile));
			EditText editEmail = ((EditText)findViewById(R.id.edit_email));
			EditText editWebSite = ((EditText)findViewById(R.id.edit_website));
			
			String title, localTitle, detail, phone, mobile, email, website;
			// Every value starts null so a field without text stores null in the shop.
			title = localTitle = detail = phone = mobile = email = website = null;
			if(editTitle.getText() != null) title = editTitle.getText().toString();
			if(editLocalTitle.getText() != null) localTitle = editLocalTitle.getText().toString();
			if(editDetail.getText() != null) detail = editDetail.getText().toString();
			if(editPhone.getText() != null) phone = editPhone.getText().toString();
			if(editMobile.getText() != null) mobile = editMobile.getText().toString();
			if(editEmail.getText() != null) email = editEmail.getText().toString();
			if(editWebSite.getText() != null) website = editWebSite.getText().toString();

			mNewShop.setName(title, currentLang);
			mNewShop.setNameLocal(localTitle);
			mNewShop.setTitle(detail, currentLang);
			mNewShop.setPhone(phone);
			mNewShop.setMobile(mobile);
			mNewShop.setEmail(email);
			mNewShop.setWebSite(website);
			
			// Address parts are copied only when an address exists.
			if(currentAddress != null)
			{
				mNewShop.setCountry(currentAddress.getCountry());
				mNewShop.setCountryCode(currentAddress.getCountryCode());
				mNewShop.setPostalCode(currentAddress.getPost());
				mNewShop.setSubThoroughfare(currentAddress.getShop_no());
				mNewShop.setAdministrativeArea(currentAddress.getState());
				mNewShop.setStreetName(currentAddress.getStreet());
				mNewShop.setStreetNumber(currentAddress.getStreet_no());
				mNewShop.setLocality(currentAddress.getSuburb());
	
			}
			
			// A new attachment is recorded only when a file was picked since the last initView;
			// its shown name becomes both title and file name.
			if(mArchiveFileUri != null && mArchiveFileUri != Uri.EMPTY) {
				mNewShop.setAttachedFileUri(mArchiveFileUri);
	
				EditText editArchive = ((EditText)findViewById(R.id.edit_attached_file));
				if(editArchive.getText() != null) {
					String strArchiveTitle = editArchive.getText().toString();
					mNewShop.setAttachedFileTitle(strArchiveTitle);
					mNewShop.setAttachedFileName(strArchiveTitle);
				}
			}
			
			// Validation runs after the copy, so a failed check still leaves the form values in
			// the shop.
			if(!validateShopData())return;
			// For each deleted name, the scan from the end removes one matching entry at most, the
			// last one.
			for(String image : mDeletedImages) {
				for(int i = mNewShop.getImages().size() - 1; i >= 0 ; --i) {
					if(mNewShop.getImages().get(i).getImageName().equals(image)) {
						mNewShop.getImages().remove(i);
						break;
					}
				}
			}
			// Drops images added by an earlier register so they are not inserted again.
			if(mNewShop.getImages() != null)
				mNewShop.getImages().removeAll(mAddedImages);
			mAddedImages.clear();
			// Each slot holding a local photo becomes a new type-0 image entry with flag 1.
			for (CImageView imageView : mImages) {
				
				if (imageView.hasImage() && !imageView.isServerImage()) {
					CShopImage newImage = new CShopImage();
					newImage.setImageType(0);
					newImage.setImageFullPath(imageView.getImagePath());
					newImage.setImageName(imageView.getImageName());
					newImage.setFlag(1);
					mAddedImages.add(newImage);
					
					ArrayList<CShopImage> images = mNewShop.getImages();
					if(images == null) {
						images = new ArrayList<>();
						images.add(newImage);
						mNewShop.setImages(images);
					}
					else {
						// Inserts after the last type-0 image, but at index 0 when that would be
						// the end: types [0,0,1] insert at 2, while [0,0] or [1,1] insert at 0.
						int nIndex = images.size();
						int i = 0;
						for(CShopImage image : images) {
							if(image.getImageType() == 0)
								nIndex = i+1;
							++i;
						}
						
						if(nIndex == images.size()) nIndex = 0;
						images.add(nIndex, newImage);
					}
				}
			}

			// With no images left, the shop's main image name is cleared.
			ArrayList<CShopImage> newImages =  mNewShop.getImages();
	        if(newImages == null || (newImages != null && newImages.size() == 0))
	        	mNewShop.setImageName("");

	        Log.d("getImages", "" + mCurrentShop.getImages().size());
			// Runs the upload with the current mode as its only parameter.
			updateShopTask = new UpdateShopTask();
			updateShopTask.execute(insertType);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After confirmation, initView reloads the form from the shop object, which already holds
	 * anything an earlier register copied into it.
	 */
	View.OnClickListener onBtnReset = new View.OnClickListener() {
	    public void onClick (View view) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(MyCityUpdateShopActivity.this);
	        builder.setMessage(MyCityUpdateShopActivity.this.getString(R.string.confirm_reset))
	               .setPositiveButton(MyCityUpdateShopActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   initView();
	                       dialog.dismiss();
	                   }
	               })
	               .setNegativeButton(MyCityUpdateShopActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       dialog.cancel();
	                   }
	               });
	        AlertDialog dialog = builder.create();
	        dialog.show();
	        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			if(positiveButton != null)
				positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
		}
	};

	/**
	 * Asks before replacing an attachment when the field has a text object; otherwise opens the
	 * file picker at once.
	 */
	View.OnClickListener onArchive = new View.OnClickListener() {
	    public void onClick (View view) {
	    	EditText archiveText = ((EditText)findViewById(R.id.edit_attached_file));
			if(archiveText.getText() != null) {
		    	//Properties Archive Upload view
		        AlertDialog.Builder builder = new AlertDialog.Builder(MyCityUpdateShopActivity.this);
		        builder.setMessage(MyCityUpdateShopActivity.this.getString(R.string.confirm_change_attachedfile))
		               .setPositiveButton(MyCityUpdateShopActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   selectFile();
		                       dialog.dismiss();
		                   }
		               })
		               .setNegativeButton(MyCityUpdateShopActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                       dialog.cancel();
		                   }
		               });
		        
		        AlertDialog dialog = builder.create();
		        dialog.show();
		        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
				if(positiveButton != null)
					positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
			}
	    	else
	    		selectFile();
		}
	};

	/**
	 * Starts the save flow.
	 */
	View.OnClickListener onBtnRegister = new View.OnClickListener() {
	    public void onClick (View view) {
	    	updateShop();
		}
	};
	
	/**
	 * Maps the tapped view to slot 0 to 3; a filled slot asks to delete its photo, an empty one
	 * opens the source picker.
	 */
	View.OnClickListener onImage = new View.OnClickListener() {
	    public void onClick (View view) {
	    	if (view.getId() == R.id.imageView1) {
				currentImageIndex = 0;
			} else if (view.getId() == R.id.imageView2) {
				currentImageIndex = 1;
			} else if (view.getId() == R.id.imageView3) {
				currentImageIndex = 2;
			} else if (view.getId() == R.id.imageView4) {
				currentImageIndex = 3;
			}
	    	
			CImageView imageView = mImages.get(currentImageIndex);
			if (imageView.hasImage()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MyCityUpdateShopActivity.this);
		        builder.setMessage(MyCityUpdateShopActivity.this.getString(R.string.confirm_delete_photo))
		               .setPositiveButton(MyCityUpdateShopActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   RemoveImage();
		                       dialog.dismiss();
		                   }
		               })
		               .setNegativeButton(MyCityUpdateShopActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                       dialog.cancel();
		                   }
		               });
		        
		        AlertDialog dialog = builder.create();
		        dialog.show();
		        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
				if(positiveButton != null)
					positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
			} else {
				selectImageSource();
			}	
		}
	};

	/**
	 * Shows both failure and success; after OK on success, the edited shop is put back as
	 * parameter data and the screen returns RESULT_OK and finishes. Nothing is shown while
	 * finishing.
	 */
	private void showErrorAlert(String title, String strError) {
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MyCityUpdateShopActivity.this);
			builder.setTitle(title)
			       .setMessage(strError)
				   .setIcon(R.drawable.icon_alert)
			       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.dismiss();
				        	   if(!bError) {
				        		   if(mDataManager != null) {
				        			   mDataManager.setParamData(mNewShop);
				        		   }
				        		   MyCityUpdateShopActivity.this.setResult(Activity.RESULT_OK, null);
				        		   MyCityUpdateShopActivity.this.finish();
				        	   }
				           }
				       });
			
			AlertDialog dialog = builder.create();
			dialog.show();
			Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positiveButton != null){
				positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
			}
		}
	}
	
	/**
	 * Builds four slots chained through setNext with the first switched on, then fills them in
	 * order with the shop's type-0 images, up to four.
	 */
	private void initImageView() {
		try {
			Drawable drawable = getResources().getDrawable(R.drawable.photo_placeholder);
			mImages = null;
			mImages = new ArrayList<>();
			PhotoView ivImage1 = ((PhotoView)findViewById(R.id.imageView1));
			PhotoView ivImage2 = ((PhotoView)findViewById(R.id.imageView2));
			PhotoView ivImage3 = ((PhotoView)findViewById(R.id.imageView3));
			PhotoView ivImage4 = ((PhotoView)findViewById(R.id.imageView4));
			
			CImageView imageHold1 = new CImageView(ivImage1);
			CImageView imageHold2 = new CImageView(ivImage2);
			CImageView imageHold3 = new CImageView(ivImage3);
			CImageView imageHold4 = new CImageView(ivImage4);
			imageHold1.setNext(imageHold2);
			imageHold2.setNext(imageHold3);
			imageHold3.setNext(imageHold4);
			imageHold1.on();
			
			mImages.add(imageHold1);
			mImages.add(imageHold2);
			mImages.add(imageHold3);
			mImages.add(imageHold4);
			
			int i = 0;
			for (int j = 0; j < mNewShop.getImages().size(); j++)
			{
				CShopImage image = mNewShop.getImages().get(j);
				if(image.getImageType() == 0)
				{
					String imageName = image.getImageName();
					// The slot's path is the cache directory plus the image name, e.g.
					// "<cache>/a.jpg" for "a.jpg".
					String imagePath = String.format("%s/%s", this.getCacheDir().getAbsolutePath(), imageName);
					if(i < mImages.size())
					{
						CImageView imageView = mImages.get(i);
						PhotoView apiImageView = imageView.getImageView();
						String downloadPath = image.getImageDownloadPath();
						// Loads the server image from its download URL when one exists, using the
						// placeholder drawable.
						if (apiImageView != null && downloadPath != null && downloadPath.length() > 0)
							apiImageView.setImageURL(new URL(downloadPath), imageName, true, drawable);
						imageView.setImage(imagePath);
						imageView.setImageName(image.getImageName());
						// Marked as a server image so deleting it is queued for the server instead
						// of only clearing the slot.
						imageView.setServerImage(true);
						++i;
					}
				}
			}
        
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queues server photos for deletion on the next register; local ones are only cleared from the
	 * slot.
	 */
	private void RemoveImage() {
		CImageView imageView = mImages.get(currentImageIndex);
		if (imageView.isServerImage())
			mDeletedImages.add(imageView.getImageName());
		imageView.removeImage();
	}

	/**
	 * Saves the bitmap as a PNG in the cache directory and points the current slot at that file;
	 * the quality of 100 has no effect on PNG.
	 */
	private void addImage(Bitmap bitmap) {

		if (bitmap == null) return;

		CImageView imageView = mImages.get(currentImageIndex);

		File cacheDir = getCacheDir();
		// Fallback path, used only when the unique temp file cannot be created.
		String strTempPath = cacheDir + "/temp_img";
		try {
			File tempFile = File.createTempFile("img", "png", cacheDir);
			strTempPath = tempFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		File file = new File(strTempPath);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} finally {
				out.close();
			}

			// Recycled only after the file is written, since compress still reads the pixels.
			bitmap.recycle();
			imageView.setImage(strTempPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes the photo written to mCurrentPhotoPath through CMcHelper.safeDecodeBitmapFile with
	 * 2048 and stores it in the current slot.
	 */
	private ActivityResultLauncher<Intent> takeCameraActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		if (result.getResultCode() == Activity.RESULT_OK) {
			if (mCurrentPhotoPath != null && mCurrentPhotoPath.length() > 0) {
				try {
					addImage(CMcHelper.safeDecodeBitmapFile(mCurrentPhotoPath, 2048));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	});
	
	/**
	 * A returned file name of at least two characters is shown and its URI kept for upload;
	 * otherwise the previous choice remains.
	 */
	private ActivityResultLauncher<Intent> fileActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		try {
			if (result.getResultCode() == Activity.RESULT_OK) {
				Uri selectedFileUri = result.getData().getData();
				String filename = CMcHelper.getFileName(getApplicationContext(), selectedFileUri);
				if(filename != null && filename.length() > 1) {
					((EditText)findViewById(R.id.edit_attached_file)).setText(filename);
					mArchiveFileUri = selectedFileUri;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	});
	
	/**
	 * Sends deletions and the update off the UI thread, showing a cancelable progress dialog.
	 */
	class UpdateShopTask extends AsyncTask<Integer,Void,Integer> implements DialogInterface.OnCancelListener {
		ProgressHUD mProgressHUD;

		@Override
		protected void onPreExecute() {
			// This task is the progress dialog's cancel listener, so cancelling the dialog reaches
			// onCancel.
			mProgressHUD = ProgressHUD.show(MyCityUpdateShopActivity.this, getString(R.string.on_updating), true, true, this);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer ... parms) {
			// Reset so a failure from an earlier run does not carry over.
			bError = false;

			int ret = 0;
			int insert = parms[0];

			try {
				if(mDeletedImages.size() > 0) {
					// Photo deletions run before the update, one server call per deleted name.
					String type = insert == INSERT_DEFAULT? "p" : "s";
					for (String deleteImage : mDeletedImages) {
						mDataManager.deletePhoto(mCurrentShop, deleteImage, type);
					}
				}

				if(insert == INSERT_DEFAULT) {
					ret = mDataManager.updatePersonalAd(mNewShop);
				}

				else {
					ret = mDataManager.updateShop(mNewShop);
				}
			} catch (CMcShopManager.McShopManagerException e) {
				// Both exception kinds store the message for the alert in onPostExecute.
				bError = true;
				errorMsg = e.getMessage();
			} catch (Exception e) {
				bError = true;
				errorMsg = e.getMessage();
				e.printStackTrace();
			}
			// Stays 0 when the call threw.
			return ret;
		}

		@Override
		protected void onProgressUpdate(Void ... parms) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismissed first so the alert does not appear behind it.
			mProgressHUD.dismiss();
			if(isCancelled()) return;


			// Failures and success both go through showErrorAlert; only success closes the screen
			// afterwards.
			if (bError == true) {
				showErrorAlert(getString(R.string.app_name), errorMsg);
			} else  {
				String msg = getString(R.string.update_shop_ok);

				showErrorAlert(getString(R.string.app_name), msg);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			this.cancel(true);
			mProgressHUD.dismiss();
			MyCityUpdateShopActivity.this.finish();
		}

	};
	
	/**
	 * Cancels a running update so its result is not delivered to a destroyed screen; a cancelled
	 * AsyncTask skips onPostExecute.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(updateShopTask != null && !updateShopTask.isCancelled())
			updateShopTask.cancel(true);
	}
}
