/*
 * Lets the user pick a location and hands it back to the caller as an activity result holding
 * latitude, longitude and a "manuel-mode" flag. Two tabs share one place list: a list page and a
 * map page, both built by ChangeLocationAdapter. Opened without PLACE_POS, it lists the top-level
 * server places under a synthetic current-location row. Choosing a country opens another instance
 * of this activity for that place's children, and a result from that child is passed back up with
 * manuel-mode forced to true. The map page writes its chosen point into mLatLng, which
 * closeActivity offers to return when it lies more than 1000 m from the data manager's current
 * location.
 */
package au.com.cydaro.mycityko;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycity.datamodel.CPlace;
import au.com.cydaro.mycity.serverapi.CMcDataManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class MyCityPlaceActivity extends BaseFragmentActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code falls through the switch untouched.
     */
    private static final int REQUEST_CODE_LOCATION = 5000;
    /**
     * One hour in milliseconds (60 × 60 × 1000), used by getBestLocation to split recent fixes
     * from stale ones.
     */
    private static final long ONE_HOUR = 3600000L;

    private ViewPager2 mViewPager;
    private ChangeLocationAdapter mPageAdapter;
    private CMcDataManager mDataManager;
    /**
     * Set only when the activity is opened for a country (PLACE_POS given); at the top level it
     * stays null, so onSelectLocation then sends a null countryCode.
     */
    private String mCountryCode;
    /**
     * Seeded in onCreate from the data manager's current location and overwritten by the map page
     * through mSetMapLocation; closeActivity compares it with the current location to decide
     * whether to offer it as the result.
     */
    private LatLng mLatLng;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires. Only RESULT_OK from the child is acted on; a cancelled
     * child leaves this screen open for another choice.
     */
    private ActivityResultLauncher<Intent> placeActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                int resultCode = result.getResultCode();
                if (resultCode == RESULT_OK) {
                    Intent data = result.getData();
                    // Whatever the child returned, this instance marks it as a manual choice
                    // before passing the same intent up and closing.
                    data.putExtra("manuel-mode", true);
                    setResult(resultCode, data);
                    finish();
                }
            } );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_place_list);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        if( myToolbar != null ) {
            setSupportActionBar(myToolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        try {

            mDataManager = CMcDataManager.getInstance(getApplicationContext());

            String lang = mDataManager.getCurrentLang();
            // -1 means top level; any other value is the position a parent list reported for a
            // country row.
            int position = getIntent().getIntExtra("PLACE_POS", -1);
            ArrayList<CPlace> children = new ArrayList<CPlace>();
            if (position != -1) {
                CPlace component = mDataManager.getServer(position);
                if (component != null) {
                    setCustomTitle(component.getNameForTitle(lang));
                    children = component.getChildren();
                    // Kept so onSelectLocation can attach the country's short name to a city
                    // result.
                    mCountryCode = component.getShortName();
                }
            }
            else {
                setCustomTitle(R.string.change_location_title);
                children = mDataManager.getServerList();

                // Synthetic row with place id -1, named in each language the title lookup may ask
                // for; the list click handler treats id -1 as "use the device location" rather
                // than as a real place.
                CPlace cloc = new CPlace();
                cloc.setPlaceId(-1);
                cloc.setNameEn(getString(R.string.currentLocation));
                cloc.setNameKo(getString(R.string.currentLocation));
                cloc.setNameZhHans(getString(R.string.currentLocation));
                cloc.setNameZhHant(getString(R.string.currentLocation));
                // Inserted at index 0 so it is the first row, which shifts every server place down
                // by one position.
                children.add(0, cloc);
            }

            // If the data manager has no location, mLatLng stays null and closeActivity shows no
            // confirmation until the map sets a point.
            Location cloc = mDataManager.getCurrentLocation();
            if (cloc != null) {
                mLatLng = new LatLng( cloc.getLatitude(), cloc.getLongitude() );
            }

            // The back button goes through closeActivity so a point chosen on the map can still be
            // confirmed instead of being dropped.
            ImageButton backBtn = setCustomImageButton(R.drawable.btnback, false);
            if (backBtn != null) {
                backBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        closeActivity();
                    }
                });
            }

            // Both pages receive the same list; the adapter decides which page shows it as a list
            // and which as a map.
            mPageAdapter = new ChangeLocationAdapter(MyCityPlaceActivity.this, children);
            mViewPager = (ViewPager2) findViewById(R.id.pager);
            if (mViewPager != null) {
                mViewPager.setAdapter(mPageAdapter);

                TabLayout tabLayout = (TabLayout) findViewById(R.id.list_tabs);
                if (tabLayout != null) {
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

                    // Tab labels follow the adapter's two pages: 0 is the by-name list and 1 is
                    // the map.
                    TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, mViewPager,
                            (tab, position1) -> {
                                if (position1 == 0) {
                                    tab.setText(getString(R.string.bycountryname));
                                }
                                else if (position1 == 1) {
                                    tab.setText(getString(R.string.bymap));
                                }
                            });
                    tabLayoutMediator.attach();


                    tabLayout.requestFocus();
                }
            }

        }catch(Exception e) {
            // Any failure while loading places or building the pages closes the screen with no
            // result set, so the caller sees a cancellation.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        // Field initializers have already run when this is called, so both listeners are non-null
        // even when fragments are restored during super.onCreate.
        super.onAttachFragment(fragment);
        // Fragments restored by the pager are not built through createFragment.
        if (fragment instanceof ChangeLocationFragment) {
            ((ChangeLocationFragment) fragment).setOnListItemClickListener(mListClickListener);
            ((ChangeLocationFragment) fragment).setOnMapLocation(mSetMapLocation);
        }
    }

    private void closeActivity()
    {
        // Only the map page (item 1) can have produced a point to confirm; leaving from the list
        // page simply cancels.
        if (mViewPager.getCurrentItem() == 1) {
            Location cloc = mDataManager.getCurrentLocation();
            // The dialog is offered only when both points exist, the map point has no zero
            // latitude or longitude, and both coordinates differ from the current location; an
            // exact match on either coordinate falls through to a plain finish.
            if (mLatLng != null && cloc != null
                    && mLatLng.latitude != 0 && mLatLng.longitude != 0 && cloc.getLatitude() != mLatLng.latitude
                    && cloc.getLongitude() != mLatLng.longitude) {

                float[] results = new float[2];
                Location.distanceBetween( mLatLng.latitude, mLatLng.longitude, cloc.getLatitude(),
                        cloc.getLongitude(), results );
                // results[0] is the distance in metres. For example, a map point 1500 m from the
                // current location opens the dialog, while one 800 m away just finishes without a
                // result.
                if (results[0] > 1000) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name)
                            .setMessage(R.string.confirm_change_location)
                            .setIcon(R.drawable.icon_alert)
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining closes with no result set, which the caller
                                    // receives as RESULT_CANCELED.
                                    MyCityPlaceActivity.this.finish();
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting returns the map point, flagged as manual, with no
                                    // place name or country code.
                                    Intent intent = new Intent();
                                    intent.putExtra("latitude", mLatLng.latitude);
                                    intent.putExtra("longitude", mLatLng.longitude);
                                    intent.putExtra("manuel-mode", true);
                                    setResult(RESULT_OK, intent);
                                    MyCityPlaceActivity.this.finish();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // getButton is called after show() so the dialog's buttons have been built;
                    // the null check still guards the colour change.
                    Button okBtn = dialog.getButton( AlertDialog.BUTTON_POSITIVE );
                    if( okBtn != null ) {
                        okBtn.setTextColor(getResources().getColor( R.color.positive_button_color ) );
                    }
                }
                else {
                    finish();
                }
            }
            else {
                finish();
            }

        }
        else {
            finish();
        }
    }

    /**
     * Each row's CPlace is read from the row view's tag. Id -1 is the current-location row added
     * in onCreate; otherwise the place type decides: a country opens a nested picker for its
     * children, a city is returned at once, and any other type is ignored.
     */
    private AdapterView.OnItemClickListener mListClickListener = (adapterView, view, position, l) -> {
        // 여기서 view는 adapterView중 position위치에 해당하는 자식 view임
        CPlace place = (CPlace) view.getTag();
        if (place != null) {
            if (place.getPlaceId() == -1) {
                // getBestLocation returns null while permission is missing, so nothing is returned
                // here; the result comes later from onRequestPermissionsResult.
                Location cloc = getBestLocation();

                if (cloc != null) {
                    Intent locIntent = new Intent();
                    locIntent.putExtra("latitude", cloc.getLatitude() );
                    locIntent.putExtra("longitude", cloc.getLongitude() );
                    // manuel-mode false marks a position taken from the device, unlike picked
                    // places and map points.
                    locIntent.putExtra("manuel-mode", false);
                    setResult(RESULT_OK, locIntent);
                    finish();
                }
            }
            else {
                String type = place.getType();
                if (type.equalsIgnoreCase("country")) {
                    Intent cityIntent = new Intent(getApplicationContext(), MyCityPlaceActivity.class);
                    // The row's adapter position is what the nested instance reads back as
                    // PLACE_POS and passes to getServer.
                    cityIntent.putExtra("PLACE_POS", position );
                    placeActivityResultLauncher.launch(cityIntent);
                }
                else if (type.equalsIgnoreCase("city")) {
                    onSelectLocation(place);
                }
            }
        }
    };

    /**
     * Returns a picked city with its English name and the country code recorded in onCreate, then
     * closes; for a nested instance the parent receives this through placeActivityResultLauncher.
     */
    private void onSelectLocation(CPlace place)
    {
        Intent locIntent = new Intent();
        locIntent.putExtra("latitude", place.getLatitude() );
        locIntent.putExtra("longitude", place.getLongitude() );
        locIntent.putExtra("name", place.getNameEn() );
        locIntent.putExtra("countryCode", mCountryCode );
        locIntent.putExtra("manuel-mode", true);
        setResult(RESULT_OK, locIntent);
        finish();
    }

    /**
     * Handed to the map page so each chosen point replaces mLatLng; nothing is returned until
     * closeActivity confirms it.
     */
    private ChangeLocationFragment.OnSetMapLocation mSetMapLocation = new ChangeLocationFragment.OnSetMapLocation() {
        @Override
        public void onSetMapLocation(LatLng cloc) {
            mLatLng = cloc;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is now granted, so this call reads the providers instead of
                    // asking again; if no provider has a fix, the screen stays open with no
                    // result.
                    Location cloc = getBestLocation();

                    if( cloc != null ) {
                        Intent locIntent = new Intent();
                        locIntent.putExtra("latitude", cloc.getLatitude() );
                        locIntent.putExtra("longitude", cloc.getLongitude() );
                        locIntent.putExtra("manuel-mode", false);
                        setResult(RESULT_OK, locIntent );
                        finish();
                    }
                }
                else {
                    // permission denied.
                    String msg = getString( R.string.location_permission_disabled );
                    Toast.makeText( getApplicationContext(), msg, Toast.LENGTH_LONG ).show();
                }
                return;
        } // end switch
    }

    /**
     * Returns the best last-known fix when fine location permission is held. Without it, the
     * method returns null after either explaining the need in a dialog whose OK button requests
     * permission, or requesting it directly; the answer then arrives in
     * onRequestPermissionsResult.
     */
    private Location getBestLocation()
    {
        Location cloc = null;
        int permissionCheck = ContextCompat.checkSelfPermission(MyCityPlaceActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.ACCESS_FINE_LOCATION ) ) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String msg = getString(R.string.location_permission_info);

                AlertDialog.Builder builder = new AlertDialog.Builder(MyCityPlaceActivity.this);
                builder.setIcon(R.drawable.icon_alert)
                        .setTitle(R.string.app_name)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request the permission
                                ActivityCompat.requestPermissions( MyCityPlaceActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_CODE_LOCATION );
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling leaves permission ungranted and returns nothing to
                                // the caller.
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();

                dialog.show();

                Button okBtn = dialog.getButton( AlertDialog.BUTTON_POSITIVE );
                if( okBtn != null ) {
                    okBtn.setTextColor( getResources().getColor( R.color.positive_button_color ) );
                }
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_LOCATION );
            }
        }
        else {
            long best_time = Long.MIN_VALUE;
            float best_accuracy = Float.MAX_VALUE;
            // Fixes newer than this cut-off count as recent; a fix stamped exactly at the cut-off
            // matches neither branch below and is skipped.
            long minTime = System.currentTimeMillis() - ONE_HOUR;

            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            // Every known provider is queried; providers with no cached fix give null and are
            // skipped.
            List<String> matchingProviders = locationManager.getAllProviders();
            for (String provider: matchingProviders) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();

                    // A fix is only picked for its accuracy when it is less than ONE_HOUR old.
                    // Among those, the smallest accuracy radius wins; for example, 12 m beats 40
                    // m.
                    if ((time > minTime && accuracy < best_accuracy)) {
                        // The comparison is strict, so on equal accuracy the provider seen first
                        // is kept.
                        cloc = location;
                        best_accuracy = accuracy;
                        best_time = time;
                    }
                    else if (time < minTime && best_accuracy == Float.MAX_VALUE && time > best_time) {
                        cloc = location;
                        best_time = time;
                    }
                }
            }
        }

        return cloc;
    }

    /**
     * Pager adapter with two fixed pages over the same place list; it builds the list page with
     * mode 1 and the map page with mode 2.
     */
    private class ChangeLocationAdapter extends FragmentStateAdapter {
        ArrayList<CPlace> mPlaceList;

        ChangeLocationAdapter(FragmentActivity fa, ArrayList<CPlace> placelist) {
            super(fa);
            mPlaceList = placelist;
        }

        @Override
        public int getItemCount() {
            // Always two, matching the two tab labels set in onCreate.
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {
            // Stays null if building a page throws, and that null is returned to the pager.
            Fragment fragment = null;
            try {
                if (position == 0) {
                    ChangeLocationFragment listFrag = ChangeLocationFragment.newInstance(mPlaceList, 1);
                    // Each new page gets only the listener it uses, the list its click handler and
                    // the map its location callback; onAttachFragment sets both on restored pages.
                    listFrag.setOnListItemClickListener(mListClickListener);
                    fragment = listFrag;
                }
                else {
                    ChangeLocationFragment mapFrag = ChangeLocationFragment.newInstance(mPlaceList, 2);
                    mapFrag.setOnMapLocation(mSetMapLocation);
                    fragment = mapFrag;
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

    }
}
