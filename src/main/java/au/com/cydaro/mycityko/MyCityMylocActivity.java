/*
 * Shows one shop and the device's current position as two markers on a map, then frames the camera
 * so both are visible. onCreate reads the data manager, the shop and the language into fields and
 * asks for the map asynchronously. onMapReady then reads those fields to add the markers, install
 * the info window adapter and wait for the map view's first layout before moving the camera. The
 * inner adapter fills one reused view in one way for the my-location marker and in another for the
 * shop marker. Tapping the info window of any marker whose title is not the my-location text
 * closes the screen.
 */
package au.com.cydaro.mycityko;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CBusinessHour;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Map;

public class MyCityMylocActivity extends BaseFragmentActivity implements
		GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
	private String 				mCurrentLang;
	/**
	 * Read once in onCreate from the data manager's parameter data; onMapReady adds no markers
	 * while it is null.
	 */
	private CShop				mCurrentShop;
	private CMcDataManager 		mDataManager;
	/**
	 * Assigned only in onMapReady, and the one-shot layout listener below also reads it.
	 */
	private GoogleMap 			mMap;
	
	// Information window click listener
	@Override
	public void onInfoWindowClick(final Marker marker) {
		String title = marker.getTitle();
		// The comparison ignores case and uses the localized my-location string, so the
		// my-location marker and a marker with no title do nothing when tapped.
		if (title != null && !title.equalsIgnoreCase(getString(R.string.my_location))) {			
			finish();			
		}
	}

	// Google Map Ready  -- Add Marker  -- My Location, Shop Location 
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(false);
	
		// The adapter inflates its view once here, so every info window the map shows reuses that
		// single view.
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnInfoWindowClickListener(this);

		// With no shop, no markers are added and the camera is never moved, though the adapter and
		// click listener stay installed.
		if (mCurrentShop == null)
			return;
		
		// Place shop marker		
		LatLng shopLocation = new LatLng(mCurrentShop.getLatitude(), mCurrentShop.getLongitude());
		BitmapDescriptor icon;
		// Ad type 9 gets an azure pin, all others a rose pin
		if (mCurrentShop.getAdType() != 9)
			icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE);
		else
			icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);

		CCategory category = mDataManager.getCategory(mCurrentShop.getCategoryId());
		// For category type 610, an asset pin named by the data manager for the shop's English
		// name replaces the hue pin; a null or empty pin name keeps the hue pin.
		if (category !=  null && category.getCategoryType() == 610) {
			final String engName = mCurrentShop.getName(CMcConstant.APP_LANG_EN);
			String pinName = mDataManager.getPinName(engName);
			if (pinName !=null && pinName.length() > 0) {
				icon = BitmapDescriptorFactory.fromAsset(pinName);
			}
		}

		mMap.addMarker(new MarkerOptions()
		   	.position(shopLocation)
				.title(mCurrentShop.getName(mCurrentLang))
				.snippet(mCurrentShop.getAddressLine(mCurrentLang))
				.icon(icon));

		// Current Location
		Location curLoc = mDataManager.getCurrentLocation();
		final LatLng myLocation = new LatLng(curLoc.getLatitude(), curLoc.getLongitude());
		// The snippet is the reverse-geocoded address line from showNowHere, which can be an empty
		// string.
		mMap.addMarker(new MarkerOptions().position(myLocation)
				.title(getString(R.string.my_location))				
				.snippet(showNowHere(myLocation))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.mylocation_flag)));

		// Set bounds
        SupportMapFragment mapView = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView_myloc);
        final View view = mapView.getView();		
             
        // The camera is moved only after the map view's layout, because newLatLngBounds with
        // padding needs the view's size to fit the bounds.
        ViewTreeObserver vto = view.getViewTreeObserver();
        // If the observer is no longer alive, no listener is added and the camera keeps its
        // default position.
        if (vto.isAlive()) {
        		vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            		LatLng targetLatLng = new LatLng(mCurrentShop.getLatitude(), mCurrentShop.getLongitude());        
            
            		// Bounds covering the shop and the current location
            		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            		boundsBuilder.include(targetLatLng);
            		// The shop is always included, but the current location only when one exists,
            		// so without it the bounds shrink to the single shop point.
            		Location cloc = mDataManager.getCurrentLocation();
            		if (cloc != null) {
            			boundsBuilder.include(new LatLng(cloc.getLatitude(), cloc.getLongitude()));
            		}
            		
            		LatLngBounds bounds = boundsBuilder.build();

            		// Only needed once, after the first layout pass
            		if (Build.VERSION.SDK_INT < 16) {
            			// removeOnGlobalLayoutListener only exists from API 16, so older versions
            			// use the earlier name.
            			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            		} else {
            			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            		}

            		// 100 pixels of padding keep both markers clear of the map edges.
            		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            	}
        	});
        }
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview_myloc);

		try {
       	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
       	if (toolbar != null) {
       		setSupportActionBar(toolbar);
       	}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {		
				// Showing only the custom display option hides the standard title and home
				// elements of the action bar.
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}

			mDataManager = CMcDataManager.getInstance(getApplicationContext());
			mCurrentShop = mDataManager.getParamData();		
			mCurrentLang = mDataManager.getCurrentLang();
				
			setCustomTitle(mCurrentShop.getName(mCurrentLang));
			
			ImageButton buttonBack = setCustomImageButton(R.drawable.btnback,	false);
			if (buttonBack != null) {
				buttonBack.setOnClickListener(new View.OnClickListener() {
					@Override	
					public void onClick(View v) {
						finish();
					}
				});
			}
	    
			// Init Map			
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					              .findFragmentById(R.id.mapView_myloc);
			
			// onMapReady runs later with the fields set above; an exception anywhere earlier in
			// this block is only printed and can leave the map unrequested.
			mapFragment.getMapAsync(this);	

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks Geocoder for at most one address at the given position and joins the thoroughfare, the
	 * locality after ", " and the admin area after a space, skipping null parts; e.g. "A St", "B",
	 * "C" gives "A St, B C", while a null thoroughfare gives ", B C". Any exception returns what
	 * was appended so far, usually an empty string.
	 */
	private String showNowHere(LatLng location) {	
	  	StringBuilder result = new StringBuilder();
		try {		
			Geocoder gcd = new Geocoder(getApplicationContext());
			List<Address> addresses;

			addresses = gcd.getFromLocation(location.latitude, location.longitude, 1);
			Address address;
	    	 
			if (addresses.isEmpty()) 
				address = null;
		    else
		    	address = addresses.get(0);
		    
			if(address != null) {

				if (address.getThoroughfare() != null) 
					result.append(address.getThoroughfare());
				
				if (address.getLocality() != null) {
					result.append(", ");
					result.append(address.getLocality());					
				}
				
				if (address.getAdminArea() != null) {
					result.append(" ");
					result.append(address.getAdminArea());				
				}
			} 
		} catch (Exception e) {
			// do nothing
		}

		return result.toString();
	}
	
	// My InfoWindow adapter class inner class
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter 
    {
        /**
         * Because this one view is reused for every marker, render sets the visibility of each
         * field on every call, not only its text.
         */
        private final View mContents;

        CustomInfoWindowAdapter() 
        {
            mContents = getLayoutInflater().inflate(R.layout.map_custom_info_contents, null);
        }

        @Override
        public View getInfoWindow(Marker marker) 
        {
            // Returning null keeps the default window frame and makes the map call getInfoContents
            // for the inner content.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) 
        {
			render(marker, mContents);
        		return mContents;
        }

        private void render(Marker marker, View view) 
        {
			String title = marker.getTitle();
			
			// The my-location marker shows only its title and address snippet; rating, review
			// count and distance are hidden.
			if (title != null && title.equalsIgnoreCase(getString(R.string.my_location))) {
				TextView titleUi = ((TextView) view.findViewById(R.id.title));
				if (titleUi != null) {
					titleUi.setText(title);   					
				}
				
				RatingBar ratingBar = ((RatingBar) view.findViewById(R.id.ratingBar));        
				if (ratingBar != null) {
					ratingBar.setVisibility(View.GONE);    					
				}
				
				TextView reviewUi = ((TextView) view.findViewById(R.id.ratingcount));        
				if (reviewUi != null) {
					reviewUi.setVisibility(View.GONE);
				}
				
				TextView distanceUi = ((TextView) view.findViewById(R.id.distance));   
				if (distanceUi != null) {
					distanceUi.setVisibility(View.GONE);
				}
				
				TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));	            
				if (snippetUi != null) {
					snippetUi.setVisibility(View.VISIBLE);
					String snippet = marker.getSnippet(); 
					snippetUi.setText(snippet);        					
				}	
			} else {
				
				// With no shop, this returns early and leaves whatever the previous render put
				// into the shared view.
				if (mCurrentShop == null)
					return;	
				
				TextView titleUi = ((TextView) view.findViewById(R.id.title));
				if (titleUi != null) {
					titleUi.setText(mCurrentShop.getName(mCurrentLang));   					
				}
				
				RatingBar ratingBar = ((RatingBar) view.findViewById(R.id.ratingBar));        
				if (ratingBar != null) {
					ratingBar.setVisibility(View.VISIBLE);
					ratingBar.setRating(mCurrentShop.getRating());  					
				}
				
				TextView reviewUi = ((TextView) view.findViewById(R.id.ratingcount));        
				if (reviewUi != null) {
					reviewUi.setVisibility(View.VISIBLE);
					// The plural string is used only for counts above 1, so 0 and 1 both take the
					// singular text.
					int strId = mCurrentShop.getReviewCount() > 1 ? R.string.ReviewsText_En : R.string.ReviewText_En;							
					String txtReview = getString(strId);

					reviewUi.setText(mCurrentShop.getReviewCount() + " " + txtReview);
				}
				
				TextView distanceUi = ((TextView) view.findViewById(R.id.distance));   
				if (distanceUi != null) {
					distanceUi.setVisibility(View.VISIBLE);
					
					// variable for distance calculation
					float[] results = new float[2];

					// location of current position
					Location curLocation = mDataManager.getCurrentLocation();

					// get distance between current position and markers
					Location.distanceBetween(curLocation.getLatitude(), curLocation.getLongitude(), 
										mCurrentShop.getLatitude(), mCurrentShop.getLongitude(), results);
					String locale = mDataManager.getCurrentLocale(); 
					
					// distanceBetween writes meters to results[0]; e.g. 12500 m becomes 12.5 km
					// and shows as "13 km", or 12.5 / 1.60934 ≈ 7.77 shown as "8 mile"; anything
					// under 500 m shows as "0 km".
					float distance = results[0] / 1000;  // km
					String strDistance;
					if (CMcHelper.isMile(locale))
					{
						// mile
						double distanceMile = distance / 1.60934;				
						strDistance = String.format("%,.0f", distanceMile) + " mile";
					}
					else
					{					
						strDistance = String.format("%,.0f", distance) + " km";
					}
									
					distanceUi.setText(strDistance);					
				}
				
				TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));	            
				if (snippetUi != null) {

					snippetUi.setVisibility(View.VISIBLE);	        			
					String businessHours = null;
					
					/* 
					 * Show today's business hours
					 */								
					CBusinessHour busyBh = mCurrentShop.getBusinessHour();
					if (busyBh != null) {
						Map<String, String> mapTodayBH = busyBh.getTodayBH(0);
						// Nothing is shown unless today's map has a bh_string entry, and then
						// bh_open is read as "yes" (ignoring case) for open and anything else for
						// closed.
						if (mapTodayBH != null && mapTodayBH.get("bh_string") != null) {
							businessHours = mapTodayBH.get("bh_string");
							String bh_open = mapTodayBH.get("bh_open");
		
							// A bh_string of length 0 or 1 counts as having no hours text, so only
							// the open or closed state is shown.
							if (businessHours.length() > 1) {
								if (bh_open.equalsIgnoreCase("yes")) {  /* bh_open == yes */
									// With hours text, the open or closed word comes first, then
									// the today label, then the hours, each separated by one
									// space.
									businessHours = String.format("%s %s %s", getString(R.string.BH_Open), getString(R.string.BH_today), businessHours);							
								} else { /* bh_open == no */
									businessHours = String.format("%s %s %s", getString(R.string.BH_Closed), getString(R.string.BH_today), businessHours);														
								}
							} else {
								if (bh_open.equalsIgnoreCase("yes")) {  /* bh_open == yes */
									// Without hours text, the today label comes first and is
									// followed only by the open or closed word.
									businessHours = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_open));															
								} else {
									businessHours = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_closed));																				
								}
							}
	
							snippetUi.setVisibility(View.VISIBLE);										
							SpannableString content = new SpannableString(businessHours);
							// The whole business-hours string is colored blue.
							content.setSpan(new ForegroundColorSpan(Color.BLUE), 0, businessHours.length(), 0);	        			
							snippetUi.setText(content);
						}
					}		

					// Hiding the snippet when no hours were found keeps earlier text in the shared
					// view from showing.
					if (businessHours == null) {
						snippetUi.setVisibility(View.GONE);										
					}					
				}									
			}
        }
    }	
}
