/*
 * Builds the app's settings screen as a list of rows separated by two blank header rows. Each tap,
 * chosen by list position, opens a dialog or starts another activity. Language, distance,
 * notification and cell-view dialogs save the choice to the "setting_option" SharedPreferences on
 * OK and pass it on to the shared CMcDataManager. A new location arrives through an
 * activity-result launcher. The manager later returns a resolved CAddress through a main-looper
 * Handler, which writes it into the location row's subtitle. Rows are Item objects drawn by
 * PreferenceAdapter using two view types, one for setting rows and one for headers.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CAddress;
import au.com.cydaro.mycity.serverapi.CMcDataManager;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.PushwooshNotificationSettings;
import com.pushwoosh.notification.SoundType;
import com.pushwoosh.notification.VibrateType;

import java.util.ArrayList;
import java.util.List;


/**
 * Settings screen; the list of rows and its click handler are set up in onCreate, and each dialog
 * reads and writes the fields below.
 */
public class MyCitySettingsActivity extends BaseFragmentActivity
{
	/**
	 * Index of the chosen language in the language dialog, where 0 is "ko" and 1 is "en"; reset to
	 * the current language each time the dialog opens.
	 */
	private int nSelectedLang = 0;
	/**
	 * Distance picked on the seek bar; onProgressChanged never stores less than 1, but a stored
	 * value copied in directly can be lower.
	 */
	private int selectedDistance = 0;
	/**
	 * The cell-view choice now in effect; the single-choice dialog updates it at once, before OK
	 * is pressed.
	 */
	private boolean mIsBoxLayout = false;
	/**
	 * The cell-view value loaded in onCreate; OK compares against it to decide whether the data
	 * manager must refresh.
	 */
	private boolean mIsOBoxLayout = false;
	/**
	 * The three notification flags start from preferences, defaulting to true; bVibration is only
	 * ever read here, never toggled.
	 */
	private boolean bNotification = true;
	private boolean bSound = true;
	private boolean bVibration = true;
	
	/**
	 * Shared manager that holds distance, language, country code and address, and resolves new
	 * locations.
	 */
	private CMcDataManager mDataManager;

	/**
	 * Bound to the main looper so the address it receives can update the adapter on the UI thread.
	 */
	private Handler mThreadHandler;
	private PreferenceAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
		setCustomTitle(R.string.settings);
		ImageButton imageButton = setCustomImageButton(R.drawable.btnback, false);
		if (imageButton != null) {
			imageButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});	
		}
			
		// All setup sits in one try; if anything throws, the trace is printed and the list may be
		// left without adapter or click listener.
		try 
		{
			mDataManager = CMcDataManager.getInstance(this);
			// Mode 0 is MODE_PRIVATE; every dialog in this class reads and writes this same file.
			SharedPreferences pref = getSharedPreferences( "setting_option", 0 );

			bNotification = pref.getBoolean("setting_option_notification", true);
			bSound = pref.getBoolean("setting_option_sound", true);
			bVibration = pref.getBoolean("setting_option_vibration", true);
			
			mIsBoxLayout = pref.getBoolean("setting_option_view_type", false);
			mIsOBoxLayout = mIsBoxLayout;
			
			// Messages whose obj is not a CAddress are ignored; a valid one has its location
			// string copied into the location row.
			mThreadHandler = new Handler(Looper.getMainLooper()) 
			{
					@Override
					public void handleMessage(Message inputMessage) 
					{
						// Gets the resolved address from the incoming Message object.
						CAddress address = (CAddress)inputMessage.obj;
						if (address == null || (address instanceof CAddress) == false) {
							return;
						}

						setCurrentLocation(address.getLocationString());
				}
			};
				
			// The order of this list defines the positions used by onItemClick: 0 location, 1
			// header, 2 language, 3 distance, 4 notification, 5 cell view, 6 header, 7 about, 8
			// share, 9 review. Inserting a row shifts every case below it.
			List<Item> items = new ArrayList<Item>();
			items.add(new ListItem(R.drawable.settings_mylocation, getString(R.string.my_location)));
				
			items.add(new Header(""));
			items.add(new ListItem(R.drawable.settings_language, getString(R.string.config_lang)));
			items.add(new ListItem(R.drawable.settings_distance, getString(R.string.config_distance)));
			
			items.add(new ListItem(R.drawable.settings_notices, getString(R.string.config_notification)));
			items.add(new ListItem(R.drawable.settings_cell_view, getString(R.string.config_cell_view)));
	
			items.add(new Header(""));
			items.add(new ListItem(R.drawable.settings_about, getString(R.string.config_about)));
			
			items.add(new ListItem(R.drawable.settings_suggestion, getString(R.string.config_tellafriend)));
			items.add(new ListItem(R.drawable.settings_writereview, getString(R.string.config_writereview)));
			
			// The application context is used only to obtain the adapter's LayoutInflater.
			adapter =  new PreferenceAdapter(getApplicationContext(), items);
        
			ListView preferencesView = (ListView) findViewById(R.id.id_config_list);
			preferencesView.setAdapter(adapter);
    
			preferencesView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick (AdapterView<?> parent, View view, int position, long id)
				{
					// The header positions 1 and 6 fall through to default and do nothing.
					switch(position) {
					case 0:
						changeLocation();
						break;
					case 2:
						selectLanguage();
						break;
					case 3:
						selectDistance();
						break;
					case 4:
						selectNotification();
						break;					
					case 5:
						changeCellViewType();
						break;
					case 7:	{
						Intent aboutIntent = new Intent(getApplicationContext(), MyCityAboutActivity.class);
						// With these flags an About activity already on the back stack is brought
						// forward and reused instead of a new one being stacked.
						aboutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(aboutIntent);
						break;}
					case 8:
					{
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check iTAP!");
						// Html.fromHtml turns the link markup into a Spanned, so the shared text
						// carries a clickable link where the target app supports it.
						intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("Hi, Check out <a href=\"" + getString(R.string.market_full_url)  + "\">myCity</a> in App Store."));
						startActivity(Intent.createChooser(intent, ""));
						break;
					}
					case 9:
					{
						// startActivity is guarded because it throws when no installed app can
						// handle the market URI; the trace is printed and the tap is otherwise
						// ignored.
						try { 
							Uri marketUri = Uri.parse(getString(R.string.market_url));
							Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);

							startActivity(marketIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					default:
						break;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	//
	// get the current location information and set to the subtitle Item
	//
	//
	public void setCurrentLocation (String loc)
	{
		// Null or empty text is ignored, so the row keeps its previous subtitle.
		if (loc == null || loc.length() == 0)
			return;
		
		ListItem curListItem = null;
		
		boolean bFind = false;
		// The row is found by its icon rather than its position; it sits at index 0, so the scan
		// stops on the first pass.
		for (int i=0; i<adapter.getCount(); i++) {
			curListItem = (ListItem)adapter.getItem(i);
			if (curListItem != null && curListItem.getImageId() == R.drawable.settings_mylocation) {
				bFind = true;
				break;
			}
		}
		
		// The length test repeats the guard above; only the found flag matters here.
		if (bFind == true && loc.length() > 0) {
			curListItem.setSubTitle(loc);
			// Redrawing makes ListItem.getView show the new subtitle in the location row.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Opens a seek-bar dialog for the search distance; OK saves it and hands it to the data
	 * manager, Cancel leaves both untouched.
	 */
	private void selectDistance() 
	{
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layoutRoot = inflater.inflate(R.layout.distance, (ViewGroup)this.findViewById(R.id.layout_root));    
	
		final TextView txtDistance = (TextView)layoutRoot.findViewById(R.id.txtDistance);
		
		SeekBar seekBarDistance = (SeekBar)layoutRoot.findViewById(R.id.seekBarDistance);
		seekBarDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override 
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			}
			
			@Override 
			public void onProgressChanged(SeekBar seekBar, int progress, boolean touched)
			{
				// Progress 0 is treated as 1; for example, dragging to 0 shows and stores 1, and
				// onStopTrackingTouch then moves the thumb to 1.
				if (progress <= 1)
					progress = 1;
						
				String text = null;

				text = String.format(getString(R.string.distance_selected), progress);
				txtDistance.setText(text);
				selectedDistance = progress;
			}
			
			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				if (seekBar.getProgress() <= 1) {
					seekBar.setProgress(1);
				}
			}
		});

		// The listener is attached first so that this setProgress call fills the label when the
		// value changes from the bar's initial position.
		int distance = mDataManager.getDistance();
		seekBarDistance.setProgress(distance);
		selectedDistance = distance;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.config_distance));
		builder.setView(layoutRoot);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// The value is written to preferences and to the data manager, so the setting
				// survives restarts and takes effect at once.
				SharedPreferences pref = getSharedPreferences("setting_option", 0);
				SharedPreferences.Editor editor = pref.edit();
		        editor.putInt("setting_option_distance", selectedDistance);
		        editor.apply();
		        
		        mDataManager.setDistance(selectedDistance);				
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		// getButton returns a button only after show() has built the dialog, so the colour is
		// applied after showing.
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (positiveButton != null) {
			positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
		}
	}

	/**
	 * Opens the notification dialog; only OK stores the switches and registers or unregisters push
	 * through Pushwoosh.
	 */
	private void selectNotification() 
	{
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layoutRoot = inflater.inflate(R.layout.notification, (ViewGroup)this.findViewById(R.id.layout_root));
		
		CompoundButton notiButton = (CompoundButton)layoutRoot.findViewById(R.id.notification_id);
		notiButton.setChecked(bNotification);

		CompoundButton soundButton = (CompoundButton)layoutRoot.findViewById(R.id.sound_id);
		// The sound switch is usable only while notifications are on.
		soundButton.setEnabled( bNotification); 
		// Toggling notifications sets the sound switch to the same state, both enabled and
		// checked; for example, turning notifications off also clears sound.
		notiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				CompoundButton soundButton = (CompoundButton)layoutRoot.findViewById(R.id.sound_id);
				soundButton.setEnabled(isChecked); 
				soundButton.setChecked(isChecked); 
			}
		});

		soundButton.setChecked(bSound);
		// Nothing happens here on change; the sound state is read from the view when OK is
		// pressed.
		soundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.config_notification));
		builder.setView(layoutRoot);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				CompoundButton button = (CompoundButton)layoutRoot.findViewById(R.id.notification_id);
				bNotification = button.isChecked();

				button = (CompoundButton)layoutRoot.findViewById(R.id.sound_id);
				bSound = button.isChecked();
				
				SharedPreferences pref = getSharedPreferences("setting_option", 0);
				SharedPreferences.Editor editor = pref.edit();
		        editor.putBoolean("setting_option_notification", bNotification);
		        editor.putBoolean("setting_option_sound", bSound);
		        // Vibration is written back unchanged, because this dialog has no control for it.
		        editor.putBoolean("setting_option_vibration", bVibration);
		        editor.apply();
		        
		        Pushwoosh pushwoosh = Pushwoosh.getInstance();
		       
		        // When notifications are on, the device registers for push and the sound and
		        // vibration types follow the flags. When they are off, it only unregisters and
		        // leaves the sound settings as they were.
		        if(bNotification == true)
		        {
		        	pushwoosh.registerForPushNotifications();
		        	PushwooshNotificationSettings.setSoundNotificationType( (bSound == true) ? SoundType.ALWAYS : SoundType.NO_SOUND);
		    		PushwooshNotificationSettings.setVibrateNotificationType(( bVibration== true) ? VibrateType.ALWAYS : VibrateType.NO_VIBRATE);
		        		
		        }
		        else { 
		        	pushwoosh.unregisterForPushNotifications();
		        } 
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (positiveButton != null) {
			positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
		}
	}
	
	/**
	 * Registered as a field initializer so it exists before the activity starts, which
	 * registerForActivityResult requires.
	 */
	private ActivityResultLauncher<Intent> placeActivityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getResultCode() == Activity.RESULT_OK) {
					Intent data = result.getData();
					MyCityApplication application = (MyCityApplication) getApplication();
					if (application != null) {
						// The "manuel-mode" extra, which defaults to false, sets the application's
						// manual-location status.
						application.setManualStatus(data.getBooleanExtra("manuel-mode", false));
					}
					// Update Location
					Location location = new Location(LocationManager.GPS_PROVIDER);
					location.setLatitude(data.getDoubleExtra("latitude", 0));
					location.setLongitude(data.getDoubleExtra("longitude", 0));
					String address = data.getStringExtra("name");
					String country = data.getStringExtra("countryCode");
					// The returned name is shown at once; the handler may overwrite it later with
					// the resolved address.
					if (address != null) {
						setCurrentLocation(address);
					}

					// The country code is only pushed when it differs from the one the manager
					// already holds.
					if (country != null && !country.equals(mDataManager.getCountryCode())) {
						mDataManager.setCountryCode(country);
					}
					try {
						// mThreadHandler is passed along; its handleMessage expects a CAddress in
						// the message object and feeds it to setCurrentLocation.
						mDataManager.updateWithNewLocation(mThreadHandler, location);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

/**
 * Opens the place picker; its result is handled by placeActivityResultLauncher above.
 */
private void changeLocation()
	{
		Intent intent = new Intent(this, MyCityPlaceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		placeActivityResultLauncher.launch(intent);
	}
	
	private void changeCellViewType()
	{
		// Index 0 is the list layout and 1 is the box layout, matching the switch below.
		String[] localItems2 = new String[2];
		
		localItems2[0] = getString(R.string.show_list_type);
		localItems2[1] = getString(R.string.show_box_type);

		int selIndex = 0;
		if(mIsBoxLayout == true) {
			selIndex = 1;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.config_cell_view));
		builder.setSingleChoiceItems(localItems2, selIndex, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which)
				{
					case 0:				
					{
						mIsBoxLayout = false;
						break;
					}
					
					case 1:
					{
						mIsBoxLayout = true;
						break;
					}
				}
			}		
		});
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				SharedPreferences pref = getSharedPreferences("setting_option", 0);
				SharedPreferences.Editor editor = pref.edit();
		        editor.putBoolean("setting_option_view_type", mIsBoxLayout);
		        editor.apply();

		        // A refresh is requested only when the choice differs from the value loaded in
		        // onCreate; for example, loaded false and chosen true gives true.
		        boolean isChangedType = true;
		        if(mIsBoxLayout == mIsOBoxLayout) {
		        	isChangedType = false;
		        }

		        mDataManager.setRequiredRefresh(isChangedType);
		        // Redraws the list so the cell-view row shows its new short label.
		        adapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (positiveButton != null) {
			positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
		}
	}

	private void selectLanguage()
	{
		String[] localItems2 = new String[2];
		
		localItems2[0] = getString(R.string.ko);
		localItems2[1] = getString(R.string.en);

		int selIndex = 0;
		// Any language other than "en" preselects index 0; for example, "zh_hans" shows Korean as
		// selected.
		String curLang = mDataManager.getCurrentLang();
		if(!curLang.equals("ko")) {
			if(curLang.equals("en")) {
				selIndex = 1;
			} 
		}
		// Start from the current language so OK without a new choice keeps it
		nSelectedLang = selIndex;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.config_lang));
		builder.setSingleChoiceItems(localItems2, selIndex, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				nSelectedLang = which;
			}
		});
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Starts from "ko"; the switch covers both indices the dialog can produce.
				String lang = "ko";
				switch (nSelectedLang)
				{
					case 0:
					{
						lang = "ko";
						break;
					}
					case 1:
					{
						lang = "en";
						break;
					}
				}
				
				SharedPreferences pref = getSharedPreferences("setting_option", 0);
				SharedPreferences.Editor editor = pref.edit();
		        editor.putString("setting_option_lang", lang);
		        editor.apply();
				
		        // The adapter is redrawn after the manager changes so the language row shows the
		        // new language.
		        mDataManager.setCurrentLang(lang);		        
		        adapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (positiveButton != null) {
			positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
		}
	}

	/**
	 * Adapter over the Item rows; returning each row's view type lets the ListView hand back a
	 * recycled view of the matching kind.
	 */
	private class PreferenceAdapter extends ArrayAdapter<Item> 
	{
	    private LayoutInflater vi;

	    public PreferenceAdapter(Context context, List<Item> items) 
	    {
	        super(context, 0, items);
	        
			vi = LayoutInflater.from(context);
	    }

	    @Override
	    public int getViewTypeCount() 
	    {
	        // One view type per RowType constant; adding a constant raises this count.
	        return RowType.values().length;
	    }

	    @Override
	    public int getItemViewType(int position)
	    {
	        return getItem(position).getViewType();
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        Item i = getItem(position);
	        // Each Item inflates or reuses its own layout.
	        return i.getView(vi, convertView);
	    }

	}

	/**
	 * A setting row with an icon and title; its icon id also decides what extra text, if any, the
	 * row shows.
	 */
	public class ListItem implements Item
	{
		private final int imageId;
	    private final String title;
	    /**
	     * Set only on the location row, from setCurrentLocation.
	     */
	    private String subTitle;
	    
	    public ListItem(int imageId, String title) 
	    {
	        this.imageId = imageId;
	        this.title = title;
	        subTitle = null;
	    }
	    
	    public String getTitle() 
	    {
	    	return title;
	    }

	    public int getImageId()
	    {
	    	return imageId;
	    }
	    
	    public void setSubTitle(String subTitle)
	    {
	    	this.subTitle = subTitle;
	    }
	    
	    public int getViewType() 
	    {
	        return RowType.LIST_ITEM.ordinal();
	    }

	    public View getView(LayoutInflater inflater, View convertView)
	    {
	        View view;
	        
	        // A recycled view is reused as is; getItemViewType makes sure it was inflated from
	        // this same layout.
	        if (convertView == null) {
	            view = (View) inflater.inflate(R.layout.cell_config_list, null);
	        }
	        else {
	            view = convertView;
	        }
	        
	        TextView configName = (TextView) view.findViewById(R.id.configName);
	        configName.setText(title);
	        
	        ImageView configImage = (ImageView) view.findViewById(R.id.configImage);
	        
	        // The right-hand arrow is always shown on setting rows.
	        ImageView subView = (ImageView)view.findViewById(R.id.configlist_subright);
	        subView.setVisibility(View.VISIBLE);
	        
	        TextView currentLang = (TextView) view.findViewById(R.id.currentLang);
	        // Hidden first because a recycled view may have been showing it; only the location,
	        // language and cell-view rows turn it back on.
	        currentLang.setVisibility(View.GONE);
	        configImage.setImageResource(imageId);
	        if (imageId == R.drawable.settings_mylocation)
	        {
	        	try {
		        	String loc = "";

		        	// The subtitle takes precedence; otherwise the manager's address is used, and
		        	// an empty string is shown when neither has text.
		        	if (subTitle != null && subTitle.length() > 0) { 
		        		loc = subTitle;
		        	} else { 	
		        		CAddress addr = mDataManager.getAddress();
			        	if (addr != null) {	
				        	loc = addr.getLocationString();
				        	if (loc == null || loc.length() <= 0) {
				        		loc = "";
				        	}
			        	} 
		        	}

					currentLang.setVisibility(View.VISIBLE);
					currentLang.setText(loc);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        } else if (imageId == R.drawable.settings_language) {
	        	currentLang.setVisibility(View.VISIBLE);
	        	// Only the four known codes change the text shown.
	        	String curLang = mDataManager.getCurrentLang();
	        	if (curLang.equals("zh_hans")) {
	        		currentLang.setText(getString(R.string.zh_hans));
	        	} else if (curLang.equals("zh_hant")) {
	        		currentLang.setText(getString(R.string.zh_hant));
	        	} else if (curLang.equals("ko")) {
	        		currentLang.setText(getString(R.string.ko));
	        	} else if (curLang.equals("en")) { 
	        		currentLang.setText(getString(R.string.en));
	        	}
	        } else if (imageId == R.drawable.settings_cell_view)
	        {
				currentLang.setVisibility(View.VISIBLE);
				if (mIsBoxLayout == true)
				{
					currentLang.setText(getString(R.string.show_short_box_type));
				}
				else
				{
					currentLang.setText(getString(R.string.show_short_list_type));
				}
	        }
	        
	        return view;
	    }	  
	}
	
	/**
	 * Separator row; both headers are created with an empty name, so they show as blank gaps.
	 */
	private class Header implements Item 
	{
	    private final String name;

	    public Header(String name) 
	    {
	        this.name = name;
	    }

	    public int getViewType() 
	    {
	        return RowType.HEADER_ITEM.ordinal();
	    }

	    public View getView(LayoutInflater inflater, View convertView)
	    {
	        View view;
	        if (convertView == null) {
	            view = (View) inflater.inflate(R.layout.cell_profile_header, null);
	        }
	        else {
	            view = convertView;
	        }
	        TextView text = (TextView) view.findViewById(R.id.separator);
	        text.setText(name);

	        return view;
	    }
	}

	/**
	 * Contract for list rows: a view type index for recycling and a method that builds or reuses
	 * the row's view.
	 */
	private interface Item 
	{
	    public int getViewType();
	    public View getView(LayoutInflater inflater, View convertView);
	}

	/**
	 * Ordinals serve as adapter view types, so LIST_ITEM is 0 and HEADER_ITEM is 1.
	 */
	private enum RowType 
	{
	    LIST_ITEM, HEADER_ITEM
	}
}
