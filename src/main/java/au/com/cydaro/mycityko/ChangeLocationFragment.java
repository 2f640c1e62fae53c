/*
 * Shows a list of places either as a ListView (mType 1) or as a map (any other type), using the
 * list given to newInstance. In map mode, onCreateView creates the MapView and requests the map
 * asynchronously. onMapReady then wires the listeners, centres on the first place, builds mHashMap
 * and adds a current-location marker, and fits the camera to all places once the view has laid
 * out. Every camera change is reported to the host through OnSetMapLocation, and list row clicks
 * go to the listener passed to setOnListItemClickListener. A place with id -1 stands for the
 * current location, both in the list rows and when the camera is chosen.
 */
package au.com.cydaro.mycityko;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.cydaro.mycity.datamodel.CAddress;
import au.com.cydaro.mycity.datamodel.CPlace;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Use the {@link ChangeLocationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChangeLocationFragment extends BaseFragment implements
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener,
        GoogleMap.OnCameraChangeListener, OnMapReadyCallback {
    /**
     * Set only by newInstance and not saved in arguments. A fragment recreated through the empty
     * constructor therefore has a null list and mType 0, which means map mode.
     */
    ArrayList<CPlace> mPlaceList;
    private PlaceAdapter mAdapter;
    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * 1 selects the list layout; any other value selects the map layout.
     */
    private int mType;

    private CMcDataManager mDataManager;
    /**
     * Host callback that receives the map centre on each camera change; while it is null, changes
     * are not reported.
     */
    private OnSetMapLocation mOnSetMapLocation;
    /**
     * Applied to the ListView only inside onCreateView, so it has to be set before the view is
     * created.
     */
    private AdapterView.OnItemClickListener mListClickListener;

    public ChangeLocationFragment() {
        // Required empty public constructor
    }

    /**
     * Links each marker to an index. Only the current-location marker is put in, with index 0,
     * which is what render checks for. The map is created in onMapReady, before any marker is
     * added.
     */
    private HashMap<Marker, Integer> mHashMap;

    public interface OnSetMapLocation {
        void onSetMapLocation(LatLng latlng);
    }

    public void setOnMapLocation(OnSetMapLocation setMapLocation) {

        mOnSetMapLocation = setMapLocation;

    }

    public void setOnListItemClickListener(AdapterView.OnItemClickListener listener) {

        mListClickListener = listener;

    }

    /**
     * The fragment keeps the caller's list object itself, and in list mode the PlaceAdapter wraps
     * that same list.
     */
    public static ChangeLocationFragment newInstance(ArrayList<CPlace> placeList, int type) {
        ChangeLocationFragment fragment = new ChangeLocationFragment();
        fragment.mPlaceList = placeList;
        fragment.mType = type;
        return fragment;
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {

        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        Integer nIndex = mHashMap.get(marker);

    }

    @Override
    public void onCameraChange(CameraPosition position) {

        if (mOnSetMapLocation != null) {

            mOnSetMapLocation.onSetMapLocation(position.target);
        }

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(final Marker marker) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Listeners are registered before the markers are added, so camera moves made while
        // placing markers already reach OnSetMapLocation.
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);

        mMap.setOnMarkerDragListener(this);
        mMap.setOnCameraChangeListener(this);

        // Center on the first place unless it stands for the current location.
        if (mPlaceList != null && mPlaceList.size() > 0) {

            CPlace defalutPlace = mPlaceList.get(0);
            if (defalutPlace.getPlaceId() != -1) {
                CameraUpdate camera_update = CameraUpdateFactory.newLatLng(new LatLng(defalutPlace.getLatitude(), defalutPlace.getLongitude()));
                mMap.moveCamera(camera_update);
            }
        }

        // Created before addMarkersToMap, which stores the current-location marker in it.
        mHashMap = new HashMap<Marker, Integer>();
        // Now that the map is ready, we can add the POIs to it.
        addMarkersToMap(mPlaceList);

    }

    // Binds data to the map's info windows.

    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * One inflated view is reused for every info window; render updates it in place each time
         * a window opens.
         */
        private final View mContents;

        CustomInfoWindowAdapter() {

            mContents = getActivity().getLayoutInflater().inflate(
                    R.layout.map_custom_info_contents, null);
        }

        /**
         * Returning null keeps the default window frame and makes the map ask getInfoContents for
         * the body.
         */
        @Override
        public View getInfoWindow(Marker marker) {

            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            render(marker, mContents);
            return mContents;

        }

        /**
         * Fills the view only for the index-0 marker titled my_location; for any other marker the
         * reused view keeps whatever it showed before. Every marker on this map is added through
         * addMarkersToMap, which puts it in mHashMap, so the lookup finds it.
         */
        private void render(Marker marker, View view) {

            String title = marker.getTitle();

            int nIndex = mHashMap.get(marker);

            TextView textView = null;

            if (nIndex == 0 && title.equalsIgnoreCase(getString(R.string.my_location))) {

                textView = view.findViewById(R.id.title);
                if (textView != null) {
                    textView.setText(title);
                }

                // For the current-location window, rating count and distance are hidden and the
                // snippet shows the address line.
                textView = view.findViewById(R.id.ratingcount);
                if (textView != null) {
                    textView.setVisibility(View.GONE);

                }

                textView = view.findViewById(R.id.distance);
                if (textView != null) {

                    textView.setVisibility(View.GONE);
                }

                textView = view.findViewById(R.id.snippet);
                if (textView != null) {

                    textView.setVisibility(View.VISIBLE);
                    textView.setText(marker.getSnippet());
                }

            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // If this fails, the exception is printed and mDataManager stays null.
        try {
            mDataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // List mode needs no map, so mMapView stays null and the lifecycle forwarding below is
        // skipped.
        if (mType == 1) {

            view = inflater.inflate(R.layout.changelocation_list_fragment, container, false);
            // The adapter is built from the application context, and its getView inflates
            // cell_place_list itself, so the layout id passed here only serves the ArrayAdapter
            // constructor.
            mAdapter = new PlaceAdapter(getActivity().getApplicationContext(), R.layout.cell_place_list, mPlaceList);

            ListView listView = view.findViewById(R.id.id_placelist);
            listView.setAdapter(mAdapter);

            if (mListClickListener != null) {

                listView.setOnItemClickListener(mListClickListener);
            }

        } else {

            view = inflater.inflate(R.layout.changelocation_map_fragment, container, false);

            // Gets the MapView from the XML layout and creates it
            mMapView = view.findViewById(R.id.id_placeMap);
            if (mMapView != null) {

                // MapView must receive onCreate with the saved state before getMapAsync is called;
                // onResume, onPause and onDestroy are forwarded to it below.
                mMapView.onCreate(savedInstanceState);
                mMapView.getMapAsync(this);

            }

            ImageButton btnRequest = view.findViewById(R.id.btn_back_loc);
            if (btnRequest != null) {

                btnRequest.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // The button recentres on the current location only once the map is ready.
                        // It animates the camera without changing the zoom.
                        if (mMap != null) {
                            Location location = mDataManager.getCurrentLocation();

                            LatLng currentPosition = new LatLng(location.getLatitude(), location.getLongitude());

                            mMap.animateCamera(CameraUpdateFactory.newLatLng(currentPosition));

                        }

                    }
                });
            }

        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {

        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();

        }

    }

    @Override
    public void onPause() {

        super.onPause();
        if (mMapView != null) {

            mMapView.onPause();
        }

    }

    // In onDestroy() we call the Mapview's onDestroy() method
    @Override
    public void onDestroy() {

        super.onDestroy();
        if (mMapView != null) {

            mMapView.onDestroy();

        }
    }

    /**
     * Row rules: the id -1 entry gets the current-location background. "country" rows show
     * id_subright and hide the distance. "city" rows hide id_subright and show the distance from
     * the current location. Each row's title is the place name in the current language.
     */
    private class PlaceAdapter extends ArrayAdapter {
        private ArrayList<CPlace> items;
        private LayoutInflater vi;

        public PlaceAdapter(Context context, int textViewResourceId,
                            ArrayList<CPlace> placelist) {
            super(context, textViewResourceId, placelist);
            items = placelist;
            vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = vi.inflate(R.layout.cell_place_list, null);
            }
            CPlace item = items.get(position);
            if (item != null) {

                // The row's tag holds its CPlace, so an item-click listener can read the place
                // back from the clicked view.
                v.setTag(item);
                if (item.getPlaceId() == -1) {

                    RelativeLayout layout = v.findViewById(R.id.id_placeCellLayout);
                    layout.setBackgroundResource(R.drawable.item_selector_currentloc);
                } else {

                    RelativeLayout layout = v.findViewById(R.id.id_placeCellLayout);
                    String stype = item.getType();

                    if (stype.equalsIgnoreCase("country")) {

                        ImageView iv = v.findViewById(R.id.id_subright);
                        iv.setVisibility(View.VISIBLE);

                        TextView distanceView = v.findViewById(R.id.placeDistance);
                        distanceView.setVisibility(View.INVISIBLE);

                    } else if (stype.equalsIgnoreCase("city")) {

                        ImageView iv = v.findViewById(R.id.id_subright);
                        iv.setVisibility(View.INVISIBLE);
                        TextView distanceView = v.findViewById(R.id.placeDistance);
                        distanceView.setVisibility(View.VISIBLE);

                        Location currentLocation = mDataManager.getCurrentLocation();
                        float[] distance = new float[2];
                        // With no current location, the distance text is left empty.
                        String sDistance = "";
                        if (currentLocation != null) {

                            // distanceBetween writes the distance in metres into distance[0].
                            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                    item.getLatitude(), item.getLongitude(),
                                    distance);
                            String slocale = mDataManager.getCurrentLocale();
                            // Example: 12,500 m gives 12.5 km, which "%,.0f" rounds to "13 km". In
                            // mile locales, 12.5 / 1.60934 ≈ 7.77 gives "8 mile". The comma flag
                            // adds grouping, for example "1,234 km".
                            float kilometer = distance[0] / (float) 1000.0;
                            if (CMcHelper.isMile(slocale)) {
                                double mile = kilometer / (1.60934);

                                sDistance = String.format("%,.0f", mile) + " mile";
                            } else {

                                sDistance = String.format("%,.0f", kilometer) + " km";
                            }
                        }
                        distanceView.setText(sDistance);

                    }

                }
                try {

                    TextView titleView = v.findViewById(R.id.placeTitle);
                    if (titleView != null) {
                        String slang = mDataManager.getCurrentLang();
                        String name = item.getName(slang);
                        titleView.setText(name);
                        titleView.setTextColor(getResources().getColor(R.color.black));
                        // The current-location row is recognised by its name matching the
                        // currentLocation string and is drawn in only_black instead of black.
                        if (name.equalsIgnoreCase(getString(R.string.currentLocation))) {

                            titleView.setTextColor(getResources().getColor(R.color.only_black));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return v;
        }
    }

    // Add markers to map.
    private void addMarkersToMap(final ArrayList<CPlace> placeList) {

        // The current-location marker uses the data manager's location, and its snippet is the
        // address line when one exists.
        Location cLocation = mDataManager.getCurrentLocation();

        LatLng currentPosition = new LatLng(cLocation.getLatitude(), cLocation.getLongitude());
        CAddress address = mDataManager.getAddress();

        String snippet = "";
        if (address != null) {
            snippet = address.getAddressLine();
            // A null or empty address line becomes "", so the snippet is never null.
            if (snippet != null && snippet.length() > 0) {
            } else {

                snippet = "";
            }
        }

        // The marker is draggable, but the drag callbacks above do nothing with it.
        Marker marker = mMap
                .addMarker(new MarkerOptions()
                        .position(currentPosition)
                        .title(getString(R.string.my_location))
                        .snippet(snippet)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.mycurrentlocation_flag))
                        .draggable(true));

        mHashMap.put(marker, 0); // Set first position

        if (placeList != null && placeList.size() > 0) {

            CPlace defalutPlace = placeList.get(0);
            // When the first place is the current-location entry, the camera zooms to level 10 on
            // the current position and the bounds fitting is skipped.
            if (defalutPlace.getPlaceId() == -1) {
                mMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(currentPosition, 10));
                return;
            }
        }

        // Pan to see all markers in view; with no place there are no bounds to fit.
        // Cannot zoom to bounds until the map has a size.

        if (placeList != null && placeList.size() > 0 && mMapView.getViewTreeObserver().isAlive()) {
            mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            // The bounds cover every place in the list, but not the
                            // current-location marker.
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();

                            // The listener is only added for a list with at least one place.
                            for (CPlace place : placeList) {
                                builder.include(new LatLng(place.getLatitude(), place.getLongitude()));
                            }

                            final LatLngBounds bounds = builder.build();

                            // The listener removes itself on the first layout so the bounds are
                            // fitted only once. Before JELLY_BEAN the older method name has to be
                            // used.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                mMapView.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);

                            } else {
                                mMapView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }

                            // The camera move waits until the map has loaded; 100 is the padding
                            // in pixels kept around the bounds.
                            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                                @Override
                                public void onMapLoaded() {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                                            bounds, 100));

                                }
                            });

                        }
                    });
        }

    }
}
