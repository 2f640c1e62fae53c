/*
 * Shows a paged list of shops in a RecyclerView inside a ViewFlipper and, for tabs that support a
 * map, a Google MapView layout that is pushed onto the same flipper when the map is selected. Both
 * views fetch through CMcDataManager background requests, and the replies arrive as Messages on
 * two main-looper handlers. The list handler appends pages and decides whether scrolling may
 * request more. The map handler pins stores not yet marked and, once a map centre is known,
 * replaces the list contents with the map's results. Scrolling records the middle list item's
 * coordinate, the next map load centres on it, and later list pages are requested around the last
 * map centre.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.cydaro.mycity.datamodel.CAddress;
import au.com.cydaro.mycity.datamodel.CBusinessHour;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.widget.CustomSwipeToRefresh;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment registers itself as every one of these map listeners in onMapReady, so the
 * callbacks below fire only once a map exists, which happens only when onCreate built the map
 * layout.
 */
public final class MyCityFragment extends BaseFragment implements
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener,
        OnMapReadyCallback {

    private BoxListAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;
    private ViewFlipper mViewFlipper;
    private CustomSwipeToRefresh mSwipeRefreshLayout;

    /**
     * These four counters are recomputed from the layout manager on every scroll event and are
     * read only inside the scroll listener.
     */
    int mVisibleItemCount;
    int mTotalItemCount;
    int mFirstVisibleItem;
    int mMiddleVisibleItem;

    /**
     * -1 means nothing has been requested yet. refreshList and the map handler reset these to -1
     * so that the next scroll past the threshold is allowed to request a page again.
     */
    private int mLastSavedFirstVisibleItem = -1, mLastSavedCount = -1;
    private int mLastSavedMiddleVisibleItem = -1;

    /**
     * While true, the scroll listener requests no further pages. It is set true once the adapter
     * holds as many items as the server reported, and set false whenever more remain or the list
     * has been cleared for a reload.
     */
    private boolean mLoadingMore = false;

    /**
     * Application-wide data manager, fetched in onCreate. Every network request and the current
     * device location go through it.
     */
    private CMcDataManager mDataManager;

    /**
     * Inflated in onCreate without a parent and attached to mViewFlipper only while the map is
     * shown. It stays null for tabs that have no map.
     */
    private RelativeLayout mMapLayout;
    private GoogleMap mMap;

    private Handler mListThreadHandler;
    private Handler mMapThreadHandler;

    /**
     * Maps each marker on the map to the shop it was created for, including the my-location
     * marker, which maps to a CShop with store id 0. It is null when the tab has no map, and
     * updateView uses that to fall back to the list.
     */
    private HashMap<Marker, CShop> mHashMap;

    private int mCategoryId;
    private int mSubCategoryId;
    /**
     * When above zero, this tab-supplied type replaces the category's own type in onCreate's
     * choice of whether to build the map.
     */
    private int mOriginalCateType;
    private int mTabId;
    private int mDispType;
    /**
     * Server-side total passed in with the first page. The scroll listener compares the last
     * visible position against it.
     */
    private int mTotalCount = 0;

    private boolean mIsAll;
    /**
     * First page handed over by the caller. It is saved through the data manager in
     * onSaveInstanceState and reloaded in onCreateView.
     */
    private ArrayList<CShop> mInitList;

    /**
     * Centre of the last map load, seeded with the device location. A coordinate with a zero
     * latitude or longitude is treated throughout as unset.
     */
    private LatLng mLastMapCoordinate;
    /**
     * Coordinate of the list item last seen in the middle of the screen. The next getMapItemList
     * uses it once as the map centre and then clears it.
     */
    private LatLng mLastListCoordinate;

    /**
     * True only between onResume and onPause. The foreground broadcast reloads the list only while
     * this is true.
     */
    private boolean mVisible = false;

    private String mCurrentLang;
    private MapView mMapView;

    /**
     * Set only by a gesture-driven camera move and cleared at every camera idle, so programmatic
     * camera animations never trigger a map reload.
     */
    private boolean mUserGestured = false;

    public MyCityFragment() {
    }

    /**
     * Builds a tab page without preloaded data, so the first page comes from scrolling or an
     * explicit refresh. A positive category id on the tab overrides iCategory. mIsAll becomes true
     * only when the tab's all flag is 1 and iSize is positive; for example, all == 1 with iSize 0
     * leaves it false.
     */
    public static MyCityFragment newInstance(int iCategory, CTab tab, int iSize) {
        MyCityFragment fragment = new MyCityFragment();

        fragment.mCategoryId = iCategory;
        if (tab.getCategoryId() > 0) {
            fragment.mCategoryId = tab.getCategoryId();
        }
        fragment.mSubCategoryId = tab.getSubCategoryId();
        fragment.mOriginalCateType = tab.getOCType();
        fragment.mTabId = tab.getTabId();
        fragment.mDispType = tab.getDt();

        fragment.mInitList = null;
        fragment.mTotalCount = 0;

        fragment.mIsAll = false;
        if (tab.getAll() == 1) {
            if (iSize > 0) {
                fragment.mIsAll = true;
            }
        }
        return fragment;
    }

    /**
     * Same as the other factory, but it also takes a first page of shops and the server total.
     * onCreateView uses these to fill the adapter immediately and to decide whether paging is
     * already complete.
     */
    public static MyCityFragment newInstance(ArrayList<CShop> initData, int iCategory, CTab tab, int totalCounnt, int iSize) {
        MyCityFragment fragment = new MyCityFragment();

        fragment.mCategoryId = iCategory;
        if (tab.getCategoryId() > 0) {
            fragment.mCategoryId = tab.getCategoryId();
        }
        fragment.mSubCategoryId = tab.getSubCategoryId();

        fragment.mOriginalCateType = tab.getOCType();
        fragment.mTabId = tab.getTabId();
        fragment.mDispType = tab.getDt();

        fragment.mInitList = initData;
        fragment.mTotalCount = totalCounnt;

        fragment.mIsAll = false;
        if (tab.getAll() == 1) {
            if (iSize > 0) {
                fragment.mIsAll = true;
            }
        }

        return fragment;
    }

    /**
     * Registered as a field initialiser, which runs while the fragment is constructed, as AndroidX
     * requires. A RESULT_OK from the launched screen reloads the list from its first page, and any
     * exception is only logged.
     */
    private ActivityResultLauncher<Intent> refreshActivityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        try {
                            if(result.getResultCode() == Activity.RESULT_OK) {
                                refreshList();
                            }
                        } catch (Exception e){
                        e.printStackTrace();
                        }
                    }
            );

    /**
     * Handles the local "app_foreground_action" broadcast. If the data manager holds a shop as
     * param data, that shop is merged into the adapter and the param data is cleared, so it is
     * applied once. The list is then conditionally reloaded.
     */
    private BroadcastReceiver mUpdateMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mDataManager != null) {
                    if (mAdapter != null) {
                        CShop object = mDataManager.getParamData();
                        if (object != null) {
                            mAdapter.updateCurrentData(object);
                            mDataManager.setParamData(null);
                        }
                    }
                }

                refreshListInForground();

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each list row carries its CShop as its view tag. The data manager decides what a click opens
     * and is given the launcher, so a RESULT_OK return from that screen refreshes the list.
     */
    public View.OnClickListener mClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object obj = view.getTag( );
            if ( obj != null ) {
                CShop shopObj = (CShop)obj;
                mDataManager.setDefaultClickListener(getActivity( ), shopObj, refreshActivityResultLauncher);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Everything in onCreate runs inside one try block, so an exception here, such as a
            // missing activity, leaves the map unbuilt and the receiver unregistered.
            mDataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
            mCurrentLang = mDataManager.getCurrentLang();
            // Default type 1 is used when the category is unknown, and type 1 is one of the cases
            // that builds the map.
            int iCateType = 1;

            CCategory category = mDataManager.getCategory(mCategoryId);
            if (category != null) {
                iCateType = category.getCategoryType();
            }
            if (mOriginalCateType > 0) {
                iCateType = mOriginalCateType;
            }

            if (mDataManager != null) {
                // Clears the shared last coordinate so that requests from this page start without
                // a stale centre from another page.
                mDataManager.setLastCoordinate(null);
            }

            // The map is built for category type 1 and for the two display types that combine map
            // and list. In every other case mMapLayout and mHashMap stay null and the page is
            // list-only.
            if (iCateType == 1 || mDispType == CMcConstant.TAB_DISPLAY_MAP_LIST || mDispType == CMcConstant.TAB_DISPLAY_LIST_MAP) {
                mHashMap = new HashMap<Marker, CShop>();

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Inflated with a null parent, so the layout is not attached anywhere until
                // showMap adds it to the flipper.
                mMapLayout = (RelativeLayout)inflater.inflate(R.layout.mapview_list, null);

                if (mMapLayout != null) {
                    mMapView = (MapView) mMapLayout.findViewById(R.id.mapview);
                    if (mMapView != null) {
                        // MapView needs the host lifecycle forwarded to it. The matching onResume,
                        // onPause and onDestroy calls are made in this fragment's own lifecycle
                        // methods.
                        mMapView.onCreate(savedInstanceState);
                        mMapView.getMapAsync(this);

                        Location currentLocation = mDataManager.getCurrentLocation();
                        // Seeds the map centre with the device location, so the first list and map
                        // requests are made around the user.
                        mLastMapCoordinate = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                        if (mDispType == CMcConstant.TAB_DISPLAY_MAP_LIST) {
                            // Pin data is preloaded only for the map-then-list display type.
                            mDataManager.loadPinInfo();
                        }
                    }

                    // The back-to-location button animates the camera to the device location. That
                    // move is programmatic, so onCameraMoveStarted does not set mUserGestured and
                    // no reload follows.
                    ImageButton btnBackCurrentLoc = (ImageButton) mMapLayout.findViewById(R.id.btn_back_loc);
                    if (btnBackCurrentLoc != null) {
                        btnBackCurrentLoc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mMap != null) {
                                    Location currentLocation = mDataManager.getCurrentLocation();
                                    LatLng myLoc = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                                    mMap.animateCamera(CameraUpdateFactory.newLatLng(myLoc));
                                }
                            }
                        });
                    }
                }
            }

            // Registered in onCreate and unregistered in onDestroy, so the two calls stay paired
            // even if the view is recreated while the fragment lives on.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateMessageReceiver, new IntentFilter("app_foreground_action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CMcDataManager dataManager;
        ArrayList<CShop> tempData;

        // On recreation the fragment is rebuilt through the no-argument constructor, so the fields
        // newInstance set are zero. Only fields that are still zero are filled back from the
        // bundle.
        if (savedInstanceState != null) {
            if (mCategoryId == 0) {
                mCategoryId = savedInstanceState.getInt("state_categoryid");
            }
            if (mSubCategoryId == 0) {
                mSubCategoryId = savedInstanceState.getInt("state_subcategoryid");
            }
            if (mTabId == 0) {
                mTabId = savedInstanceState.getInt("state_tabid");
            }
            if (mDispType == 0) {
                mDispType = savedInstanceState.getInt("state_display_type");
            }
            if (mTotalCount == 0) {
                mTotalCount = savedInstanceState.getInt("state_totalcount");
            }
            // The language is always restored and falls back to "ko" when the bundle has no entry.
            mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
            // These static server URLs live in the application class and are written back from the
            // bundle whenever there is saved state.
            MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
            MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");

            if (mDataManager != null) {
                // Lets the data manager rebuild its own saved state before this fragment asks it
                // for the saved first page.
                mDataManager.loadInstanceState();
            }

            try {
                dataManager = mDataManager;
                if (dataManager != null ) {
                    // The first page saved under this key in onSaveInstanceState is reused only
                    // when it is non-empty; otherwise whatever mInitList already held stays.
                    tempData = dataManager.loadInitListData("InitItemListForFragment");
                    if (tempData != null ) {
                        if (tempData.size( ) > 0) {
                            mInitList = tempData;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // attachToRoot is false because the flipper is returned to the framework, which attaches
        // it itself.
        mViewFlipper = (ViewFlipper) inflater.inflate(R.layout.listview_pager, container, false);

        mSwipeRefreshLayout = (CustomSwipeToRefresh) mViewFlipper.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.fab_color, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // A pull-to-refresh discards everything and reloads page one through refreshList.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                refreshList();

            }
        });

        mRecyclerView = (RecyclerView) mViewFlipper.findViewById(R.id.id_shoplist);

        mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Without a first page the adapter starts empty and fills from the first list request.
        if (mInitList == null) {
            mAdapter = new BoxListAdapter(getActivity(), new ArrayList<CShop>(), mIsAll);
       } else {
            mAdapter = new BoxListAdapter(getActivity(), mInitList, mIsAll);
            // The first page already covers the server total, so paging is blocked and the
            // progress row is hidden. For example, a total of 20 with 20 initial shops sets
            // mLoadingMore to true.
            if (mTotalCount <= mInitList.size()) {
                mAdapter.setHidden(true);
                mLoadingMore = true;
                // Only an empty first page with a zero total shows the no-data message.
                if (mTotalCount == 0 && mInitList.size() == 0) {
                    showError(getString(R.string.no_item_data), true);
                }
            }
        }
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnClickListen(mClickListen);

        // Runs on the main looper so that replies from the data manager's worker thread can touch
        // views. what -1 means the connection failed, 1 means show progress, and 3 carries a
        // CShopListRet page.
        mListThreadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                try {
                    switch (inputMessage.what) {
                        // Both failure and a finished page hide the progress row before the reply
                        // is handled.
                        case -1:
                        case 3:
                            // hide progress...
                            if (mAdapter != null) {
                                mAdapter.setHidden(true);
                            }
                            break;
                        case 1:
                            // show progress...
                            if (mAdapter != null) {
                                mAdapter.setHidden(false);
                            }

                            break;
                        default:
                            break;
                    }

                    // Any earlier error text is cleared on every reply, then set again below if
                    // this reply is a failure or an empty list.
                    showError(null, false);

                    if (inputMessage.what == -1) {

                        showError(getActivity().getResources().getString(R.string.error_connect_fail), true);

                    } else if (inputMessage.what == 3) {
                        CShopListRet ret = (CShopListRet) inputMessage.obj;
                        ArrayList<CShop> list = ret.getShopList();
                        int iCnt = ret.getCount();
                        // An empty page ends paging visually. The no-data message appears only
                        // when the adapter also has nothing, so an empty later page leaves earlier
                        // results on screen.
                        if (list == null || (list != null && list.size() == 0)) {
                            mAdapter.setHidden(true);

                            if (mAdapter.getCount() == 0) {
                                showError(getActivity().getResources().getString(R.string.no_item_data), true);
                            }

                        } else {
                            for (CShop temp : list) {
                                mAdapter.add(temp);
                            }

                            // iCnt is the server total reported with this page. For example, with
                            // iCnt 45 and 40 shops in the adapter after this page, more remain, so
                            // mLoadingMore is cleared and the progress row is shown. With 45 of
                            // 45, paging stays blocked and the row is hidden.
                            int iSize = mAdapter.getCount();

                            mLoadingMore = true;
                            boolean bHidden = true;

                            if (iSize < iCnt) {
                                mLoadingMore = false; // trigger to get below list...
                                if (list.size() == 0 && iSize > 0)
                                    bHidden = true;
                                else
                                    bHidden = false;
                            } else {
                                bHidden = true;
                            }

                            mAdapter.setHidden(bHidden);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Handles map replies on the main thread. what -1 is ignored, so a failed map load leaves
        // existing markers and the list untouched.
        mMapThreadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case -1:
                        break;
                    case 3:
                        CShopListRet ret = (CShopListRet) inputMessage.obj;
                        ArrayList<CShop> list = ret.getShopList();
                        ArrayList<CShop> tempList = new ArrayList<CShop>();

                        boolean bAddMarker = false;

                        // When the map centre is known, the list is emptied and refilled from this
                        // map reply, and its paging state is reset, so the list shows the same
                        // area as the map.
                        if (mLastMapCoordinate != null && mLastMapCoordinate.latitude != 0 && mLastMapCoordinate.longitude != 0) {
                            if (mAdapter != null) {
                                mAdapter.setHidden(false); //temp show list
                                mAdapter.clear();
                                mAdapter.notifyDataSetChanged();
                                mLoadingMore = false;
                                mLastSavedFirstVisibleItem = mLastSavedMiddleVisibleItem = -1;
                                mLastSavedCount = -1;
                            }
                            bAddMarker = true;
                        }

                        for (CShop temp : list) {
                            boolean bFound = false;
                            ArrayList<CShop> subShopList = temp.getShopList();
                            // For entries whose ad type is not 9 and which carry a non-empty
                            // sub-shop list, the first sub-shop is pinned and listed in place of
                            // the entry.
                            if (temp.getAdType() != 9) {
                                if (subShopList != null && subShopList.size() > 0) {
                                    temp = subShopList.get(0);
                                }
                            }
                            // A linear scan over all existing markers looks for the same store id,
                            // so a shop that is already pinned is not pinned twice. The cost grows
                            // with markers times results.
                            if (mHashMap != null) {
                                for (Marker marker : mHashMap.keySet()) {
                                    if (marker == null)
                                        continue;
                                    CShop shop = mHashMap.get(marker);
                                    if (shop == null)
                                        continue;

                                    if (temp.getStoreId() == shop.getStoreId()) {
                                        bFound = true;
                                        break;
                                    }
                                }
                            }

                            // Only shops that are not yet pinned get new markers, but every shop
                            // in the reply goes to the list when the list is being refilled.
                            if (!bFound) {
                                tempList.add(temp);
                            }
                            if (bAddMarker) {
                                if (mAdapter != null) {
                                    mAdapter.add(temp);
                                }
                            }
                        }

                        // Markers are added even when nothing was new, because addMarkersToMap
                        // also places the my-location marker and may fit the camera.
                        addMarkersToMap(tempList);
                        if (bAddMarker) {
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                }
            }
        };

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                try {
                    // The host's control bar is shown when scrolling up or not moving vertically
                    // (dy <= 0) and hidden when scrolling down. Hosts other than
                    // MyCityListActivity are skipped.
                    if (getActivity() != null &&
                            getActivity() instanceof MyCityListActivity) {
                        MyCityListActivity mcActivity = (MyCityListActivity)getActivity();
                        if (mcActivity != null && mcActivity instanceof MyCityListActivity) {
                            mcActivity.showControlBar(dy <= 0);
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mLinearLayoutManager.getItemCount();
                mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                // The item roughly at the screen's centre is first plus half the child count. For
                // example, first 10 with 6 children gives item 13.
                mMiddleVisibleItem = mFirstVisibleItem + (mVisibleItemCount / 2);

                // The adapter is asked for a coordinate only when the middle item changes, not on
                // every pixel scrolled.
                if (mMiddleVisibleItem != mLastSavedMiddleVisibleItem) {
                    mLastSavedMiddleVisibleItem = mMiddleVisibleItem;

                    try {
                        LatLng coordinate = mAdapter.getItemCoordinate(mMiddleVisibleItem);
                        if (coordinate != null) {
                            // Items without a usable location (zero latitude or longitude) keep
                            // the previously recorded list coordinate.
                            if (coordinate.latitude != 0 && coordinate.longitude != 0) {
                                mLastListCoordinate = coordinate;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The next page is requested once the last visible position reaches 3 short of
                // the adapter's item count, or exactly equals the server total. The first check is
                // a threshold, so a fast fling that skips past that position still triggers
                // loading.
                int iEndPos = mFirstVisibleItem + mVisibleItemCount;
                if (iEndPos >= (mTotalItemCount - 3) || iEndPos == mTotalCount) {
                    // Paging needs a list longer than the screen and must not be blocked. For
                    // example, first 12 with 8 visible gives end 20; with 22 items, 20 >= 19
                    // triggers a request.
                    if ((mVisibleItemCount < mTotalItemCount) && !mLoadingMore) {
                        int iStart = mAdapter.getCount();
                        // request the next page only once per scroll position and item count
                        if ((mFirstVisibleItem != mLastSavedFirstVisibleItem) && (iStart != mLastSavedCount)) {
                            mLastSavedFirstVisibleItem = mFirstVisibleItem;
                            mLastSavedCount = iStart;

                            // The request offset comes from the adapter's own start number rather
                            // than its item count.
                            iStart = mAdapter.getStartNumber();

                            getItemList(iStart);
                        }
                    }
                }
            }
        });
        // A page made while its list screen is in map mode (a display type 6 tab opens so) starts
        // on its map.
        if (getActivity() instanceof MyCityListActivity
                && ((MyCityListActivity) getActivity()).getViewMode() == MyCityListActivity.VIEW_MODE_MAP) {
            showMap();
        }
        return mViewFlipper;
    }

    /**
     * One inflated view is reused for every marker, and render rewrites it each time an info
     * window opens. Fields that one branch hides are shown again by the other branch.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mContents;

        CustomInfoWindowAdapter() {
            // The view is inflated once, when onMapReady installs this adapter, so it needs the
            // activity to be attached at that point.
            mContents = getActivity().getLayoutInflater().inflate(R.layout.map_custom_info_contents, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            //  Return null here, so that getInfoContents() is called next.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Fill the info window contents for this marker.
            render(marker, mContents);
            return mContents;
        }

        /**
         * If the marker has no shop in the map, render returns early and the window shows whatever
         * the shared view last held.
         */
        private void render(Marker marker, View view) {
            try {
                String title = marker.getTitle();
                TextView titleUi;
                CShop shop = mHashMap.get(marker);
                if (shop == null) {
                    return;
                }

                // The my-location marker (store id 0 and the my-location title) and any store
                // whose type is not 1 get the simple window: title and snippet, with rating and
                // distance hidden. Because && binds tighter than ||, any store whose type is not 1
                // takes this branch regardless of its id.
                if (Integer.valueOf(shop.getStoreId()) == 0 && title.equalsIgnoreCase(getString(R.string.my_location)) ||
                        shop.getStoreType() != 1) {
                    titleUi = ((TextView) view.findViewById(R.id.title));
                    if (titleUi != null) {
                        titleUi.setText(title);
                    }

                    RatingBar ratingbar = (RatingBar) view.findViewById(R.id.ratingBar);
                    if (ratingbar != null)
                        ratingbar.setVisibility(RatingBar.GONE);

                    TextView ratingcount = (TextView) view.findViewById(R.id.ratingcount);
                    if (ratingcount != null)
                        ratingcount.setVisibility(TextView.GONE);

                    TextView distance = (TextView) view.findViewById(R.id.distance);
                    if (distance != null)
                        distance.setVisibility(TextView.GONE);

                    TextView tcontent = (TextView) view.findViewById(R.id.snippet);
                    if (tcontent != null) {
                        tcontent.setVisibility(TextView.VISIBLE);
                        tcontent.setText(marker.getSnippet());
                    }

            } else {
                    titleUi = ((TextView) view.findViewById(R.id.title));
                    if (titleUi != null) {
                        titleUi.setVisibility(TextView.VISIBLE);
                        // Store type 1 shows the shop's name in the current language rather than
                        // the marker title.
                        titleUi.setText(shop.getName(mCurrentLang));
                    }

                    if (shop.getStoreType() == 1) {
                        RatingBar ratingbar = (RatingBar) view.findViewById(R.id.ratingBar);
                        if (ratingbar != null) {
                            ratingbar.setVisibility(RatingBar.VISIBLE);
                            ratingbar.setRating(shop.getRating());
                        }

                        TextView ratingcount = (TextView) view.findViewById(R.id.ratingcount);
                        if (ratingcount != null) {
                            ratingcount.setVisibility(TextView.VISIBLE);
                            // A count above 1 uses the plural string and 0 or 1 uses the singular;
                            // for example, 3 gives "3 " followed by the plural string.
                            int iCount = shop.getReviewCount();


                            String strReview = (iCount > 1) ? getString(R.string.ReviewsText_En) :
                                    getString(R.string.ReviewText_En);
                            String strCount = iCount + " " + strReview;

                            ratingcount.setText(strCount);
                        }

                        TextView distance = (TextView) view.findViewById(R.id.distance);
                        if (distance != null) {
                            distance.setVisibility(TextView.VISIBLE);

                            // distanceBetween writes the metres from the device to the shop into
                            // diff[0].
                            float[] diff = new float[2];

                            Location currentLocation = mDataManager.getCurrentLocation();
                            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                    shop.getLatitude(), shop.getLongitude(), diff);

                            String strLocale = mDataManager.getCurrentLocale();
                            // Metres become kilometres, and miles divide those by 1.60934. "%,.0f"
                            // rounds to a whole number with grouping; for example, 1,500 m gives
                            // "2 km" or, for a mile locale, 0.93 rounds to "1 mile".
                            float f = (diff[0]) / 1000;
                            double d = (f / 1.60934);

                            String text;

                            if (CMcHelper.isMile(strLocale))
                                text = String.format("%,.0f", (d)) + " mile";
                            else
                                text = String.format("%,.0f", (f)) + " km";

                            distance.setText(text);
                        }

                        TextView tcontent = (TextView) view.findViewById(R.id.snippet);
                        if (tcontent != null) {
                            tcontent.setVisibility(TextView.VISIBLE);

                            CBusinessHour businessHour = shop.getBusinessHour();

                            String strText = null;
                            if (businessHour != null) {
                                // Today's hours come from the map returned by getTodayBH(0).
                                // Without a bh_string entry, strText stays null and the snippet is
                                // hidden below.
                                Map<String, String> today = businessHour.getTodayBH(0);
                                if (today != null && today.get("bh_string") != null) {
                                    String bh_string = today.get("bh_string");
                                    String bh_open = today.get("bh_open");
                                    String bh_day = today.get("bh_day");

                                    // An hours string longer than one character gives the long
                                    // form, an open or closed label with today and the hours.
                                    // Otherwise only today and an open or closed word are shown.
                                    if (bh_string.length() > 1) {
                                        if (bh_open.equalsIgnoreCase("yes")) {
                                            strText = String.format("%s %s %s", getString(R.string.BH_Open), getString(R.string.BH_today), bh_string);

                                        } else {
                                            strText = String.format("%s %s %s", getString(R.string.BH_Closed), getString(R.string.BH_today), bh_string);
                                        }
                                    } else {
                                        if (bh_open.equalsIgnoreCase("yes")) {
                                            strText = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_open));

                                        } else {
                                            strText = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_closed));
                                        }
                                    }
                                    tcontent.setVisibility(TextView.VISIBLE);
                                    SpannableString styledText = new SpannableString(strText);
                                    // The whole business-hours sentence is coloured blue.
                                    styledText.setSpan(new ForegroundColorSpan(Color.BLUE), 0, strText.length(), 0);;
                                    tcontent.setText(styledText);
                                }
                            }

                            // Hides the snippet when there is no business-hour data, so a previous
                            // marker's text is not left showing.
                            if (strText == null) {
                                tcontent.setVisibility(TextView.GONE);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returning false lets the map apply its default marker behaviour, which moves the camera to
     * the marker and opens its info window.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Any marker with a mapped shop opens the detail screen. The shop is recorded as checked
        // in and left in the data manager as param data, the same slot the foreground receiver
        // later reads back into the adapter.
        CShop shop = mHashMap.get(marker);
        if (shop != null) {
            mDataManager.checkedInShop(shop);

            mDataManager.setParamData(shop);

            Intent intent = new Intent(getActivity(), DetailViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only a user gesture marks the move. API animations and developer moves leave the flag
        // false, so onCameraIdle will not reload.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            mUserGestured = true;
        }
    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraMoveCanceled() {

    }

    @Override
    public void onCameraIdle() {
        try {
            // The map reloads only after a user gesture moves the centre at least 700 m from the
            // last loaded point. mUserGestured is cleared at every idle, so programmatic moves
            // after a gesture do not trigger a reload.
            CameraPosition cameraPosition = mMap.getCameraPosition();

            float[] result = new float[2];
            // Measures in metres from the new camera target to the centre of the last map load.
            Location.distanceBetween(
                    cameraPosition.target.latitude,
                    cameraPosition.target.longitude,
                    mLastMapCoordinate.latitude,
                    mLastMapCoordinate.longitude,
                    result);

            // For example, a 500 m drag does not reload and the flag is cleared. A second 500 m
            // drag in the same direction is measured from the same stored point, totals about 1
            // km, and triggers the reload.
            if (result[0] >= 700) {
                if (mUserGestured) {
                    mLastMapCoordinate = cameraPosition.target;
                    getMapItemList();
                }
            }
            mUserGestured = false;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every map listener is wired to this fragment and the info window adapter is installed here,
     * so none of them fire before the map is ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraMoveCanceledListener(this);
        mMap.setOnCameraIdleListener(this);

        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);

        Location currentLocation = mDataManager.getCurrentLocation();

        LatLng myLoc = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        // The initial zoom-10 animation to the device location is programmatic, so it does not
        // trigger a reload through onCameraIdle.
        googleMap.animateCamera( CameraUpdateFactory.newLatLngZoom(myLoc, 10));
    }


    @Override
    public void onResume() {
        super.onResume();

        try {
            if (mMapView != null) {
                // Forwards resume to the MapView, which requires this to draw and update.
                mMapView.onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set after the MapView resumes and cleared in onPause, which gates the
        // foreground-broadcast reload.
        mVisible = true;

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        try {
            if (mMapView != null) {
                // Forwards pause to the MapView to match the onResume call.
                mMapView.onPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mVisible = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map layout outlives the view hierarchy, so it is detached from the old flipper here.
        // A View can have only one parent, and showMap later adds it to the new flipper.
        removeMapView(mMapLayout);
    }

    @Override
    public void onDestroy( ) {
        super.onDestroy( );

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateMessageReceiver);

        try {
            if (mMapView != null) {
                // Forwards destroy to the MapView, completing the lifecycle started in onCreate.
                mMapView.onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreateView, but only into fields that are still zero
        // there, except the language and the URLs.
        outState.putInt("state_categoryid", mCategoryId);
        outState.putInt("state_subcategoryid", mSubCategoryId);
        outState.putInt("state_tabid", mTabId);
        outState.putInt("state_display_type", mDispType);
        outState.putInt("state_totalcount", mTotalCount);
        outState.putString("state_currentlanguage", mCurrentLang);
        outState.putString("state_baseurl", MyCityApplication.BASE_URL);
        outState.putString("state_secureurl", MyCityApplication.SECURE_URL);

        // Looks the data manager up again instead of using mDataManager, which may be null if
        // onCreate failed.
        CMcDataManager dataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
        if (dataManager != null) {
            dataManager.saveInstanceState();
        }

        if (mInitList != null) {
            if (mInitList.size( ) > 0) {
                // The first page is persisted only when it is non-empty, under the same key
                // onCreateView loads from.
                dataManager.saveInitListData(mInitList, "InitItemListForFragment");

            }
        }

        super.onSaveInstanceState(outState);
    }

    /* UI */

    public void updateView(int iType) {
        // Type 1 asks for the map and any other value for the list. A page built without a map
        // layout falls back to the list.
        int iRealType = iType;
        if (iType == 1) {
            if (mMapLayout == null || mHashMap == null) {
                iRealType = 0;
            }
        }
        try {
            if (iRealType == 0) {
                showList();

                // Switching to the list always reloads it from page one, around the device
                // location set by refreshList.
                refreshList();

            } else {
                showMap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one map request from offset 0 with the host's filter parameters copied, so the host's
     * map is not changed. The handler exists only after onCreateView, and a host that is not
     * MyCityListActivity makes the cast throw, which is logged and sends nothing.
     */
    private void getMapItemList() {
        try {
            if (mMapThreadHandler != null) {
                MyCityListActivity activity = (MyCityListActivity)getActivity();

                HashMap<String, String> param = new HashMap<String, String>(activity.mFilterHashMap);

                // A coordinate recorded from list scrolling wins once: it becomes the new map
                // centre and is then cleared. mLastSavedMiddleVisibleItem is reset so the next
                // scroll records a fresh one.
                if (mLastListCoordinate != null && mLastListCoordinate.latitude != 0 && mLastListCoordinate.longitude != 0) {
                    param.put("lat", String.valueOf(mLastListCoordinate.latitude));
                    param.put("lng", String.valueOf(mLastListCoordinate.longitude));

                    mLastMapCoordinate = mLastListCoordinate;
                    mLastListCoordinate = null;
                    mLastSavedMiddleVisibleItem = -1;

                } else {
                    // Otherwise the last map centre is used. When that is unset too, no lat or lng
                    // parameters are sent.
                    if (mLastMapCoordinate != null && mLastMapCoordinate.latitude != 0 && mLastMapCoordinate.longitude != 0) {
                        param.put("lat", String.valueOf(mLastMapCoordinate.latitude));
                        param.put("lng", String.valueOf(mLastMapCoordinate.longitude));
                    }
                }

                if (mDataManager != null) {
                    // The data manager is told the centre this request used.
                    mDataManager.setLastCoordinate(mLastMapCoordinate);
                }

                mDataManager.getFilterShopListWithLocInThread(mMapThreadHandler, param, mSubCategoryId, mTabId, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requests one list page starting at iStart with the host's filter parameters, centred on the
     * last map centre when it is set. As with the map request, nothing is sent before onCreateView
     * creates the handler.
     */
    private void getItemList(int iStart) {
        try {
            if (mListThreadHandler != null ) {
                MyCityListActivity activity = (MyCityListActivity)getActivity();

                HashMap<String, String> param = new HashMap<String, String>(activity.mFilterHashMap);

                if (mLastMapCoordinate != null && mLastMapCoordinate.latitude != 0 && mLastMapCoordinate.longitude != 0) {
                    param.put("lat", String.valueOf(mLastMapCoordinate.latitude));
                    param.put("lng", String.valueOf(mLastMapCoordinate.longitude));
                    if (mDataManager != null) {
                        mDataManager.setLastCoordinate(mLastMapCoordinate);
                    }
                }

                mDataManager.getFilterShopListInThread(mListThreadHandler, param, mSubCategoryId, mTabId, iStart);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns true only when the view was a direct child of the flipper and was removed; showList
     * uses the result to decide whether to flip back.
     */
    private boolean removeMapView(View view) {
        boolean bRet = true;
        if (view != null) {
            if (findChildView(view)) {
                mViewFlipper.removeView(view);
            } else {
                bRet = false;
            }
        } else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Matches by reference identity over the flipper's direct children only.
     */
    private boolean findChildView(View view) {
        boolean bRet = false;
        int count = mViewFlipper.getChildCount();
        View v = null;
        for (int i = 0; i < count; i++) {
            v = mViewFlipper.getChildAt(i);
            if (v == view) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    /**
     * Reload triggered by the foreground broadcast. It is skipped for category type 260 and while
     * the page is not visible.
     */
    private void refreshListInForground() {
        try {
            boolean bRefresh = true;
            if (mDataManager != null) {
                CCategory category = mDataManager.getCategory(mCategoryId);
                // notice categories are not refreshed when returning to the foreground
                if (category != null)
                    if (category.getCategoryType() == 260) {
                        bRefresh = false;
                    }
            }
            if (bRefresh) {
                if ((mVisible) && (mDataManager != null)) {
                    boolean bAction = true;
                    ArrayList<CShop> list = mInitList;

                    if (list != null) {
                        if (list.size() > 0) {
                            // If any shop in the first page has action type 4, the reload is
                            // skipped so that the first page stays as given.
                            for (CShop movie : list) {
                                if (movie.getActionType() == 4) {
                                    bAction = false;
                                    break;
                                }
                            }
                        }
                    }

                    if (bAction)
                        refreshList();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Full reset and reload. It clears the shared coordinates, recentres on the device location,
     * removes all markers, empties the list and its paging sentinels, and requests page one.
     */
    public void refreshList() {
        try {

            if (mDataManager != null) {
                mDataManager.setLastCoordinate(null);
            }

            mLastListCoordinate = null;
            Location currentLocation = mDataManager.getCurrentLocation();

            // Reads the device location without a null check, so a missing location throws and the
            // catch below logs it, leaving the list cleared and nothing requested.
            mLastMapCoordinate = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());


            if (mHashMap != null) {
                // Markers and their shops are cleared together so that no map entry points at a
                // removed marker.
                mHashMap.clear();
            }
            if (mMap != null) {
                mMap.clear();
            }

            showError(null, false);

            mLoadingMore = false;
            if (mAdapter != null) {
                mAdapter.setHidden(false); //temp show list
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }

            mLastSavedMiddleVisibleItem = mLastSavedFirstVisibleItem = -1;
            mLastSavedCount = -1;

            // Requests page 0 around the new map centre, which was just set to the device
            // location.
            getItemList(0);

            if (mSwipeRefreshLayout != null) {
                // The pull-to-refresh spinner is stopped as soon as the request is sent; progress
                // until the reply comes is shown through the adapter.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every marker, including my-location, then asks for the current area again. The reply
     * re-pins everything and refits the camera because the marker map is empty.
     */
    public void refreshMap() {
        try {
            if (mHashMap != null) {
                mHashMap.clear();
            }

            if (mMap != null) {
                mMap.clear();
            }

            getMapItemList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateStatus(boolean bRunning) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(!bRunning);
        }
    }

    public boolean showMap() {
        boolean bRet = false;
        try {
            if (mMapLayout != null) {
                // The map layout is added as the flipper's last child and shown, so showList's
                // showPrevious flips back to the list once it is removed.
                mViewFlipper.addView(mMapLayout);
                mViewFlipper.showNext();
                mMapLayout.bringToFront();
                bRet = true;
            }
            // Reloads the map even when there is no map layout.
            refreshMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;

    }

    public void showList() {
        try {
            // The flipper goes back a page only if the map layout was actually attached and has
            // just been removed.
            if (removeMapView(mMapLayout)) {
                mViewFlipper.showPrevious();
            }

            if (mAdapter != null && mRecyclerView != null) {
                mAdapter.notifyDataSetChanged();

                if (mLastMapCoordinate != null &&
                        mLastMapCoordinate.latitude != 0 && mLastMapCoordinate.longitude != 0) {
                    // When a map centre is set, the list was refilled from the map reply, so it
                    // jumps back to the top.
                    mRecyclerView.scrollToPosition(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the flipper's error text. With bShow false the text is left unchanged and
     * only hidden.
     */
    private void showError(String text, boolean bShow) {
        if (mViewFlipper != null) {
            TextView responseView = (TextView) mViewFlipper.findViewById(R.id.id_txtErrorMsg);
            if (responseView != null) {
                if (bShow == true) {
                    responseView.setVisibility(View.VISIBLE);
                    responseView.setText(text);
                } else {
                    responseView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void addMarkersToMap(ArrayList<CShop> shopList) {
        try {
            // The 500 km default is replaced by the data manager's distance before use.
            int iDist = 500;
            int iCount = 0;

            boolean bFound = false;

            Location currentLocation = mDataManager.getCurrentLocation();

            iDist = mDataManager.getDistance();

            // An empty marker map means this is the first batch after a clear, so the camera is
            // fitted to the markers at the end.
            if (mHashMap.size( ) < 1) {
                iCount = 1;
            }

            for (CShop temp : shopList) {
                // Shops without a valid location are neither pinned nor entered in the marker map.
                if (temp.isValidLocation()) {

                    LatLng latlngloc = new LatLng(temp.getLatitude(), temp.getLongitude());

                    // Ad type 1 is red, ad types 2 and 3 are rose, and any other type is azure.
                    float color = BitmapDescriptorFactory.HUE_AZURE; //default on
                    if (temp.getAdType() == 1 ) {
                        color = BitmapDescriptorFactory.HUE_RED;
                    } else if (temp.getAdType() == 2 || temp.getAdType() == 3) {
                        color = BitmapDescriptorFactory.HUE_ROSE;
                    }

                    BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(color);

                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(latlngloc)
                            .title(temp.getName(mCurrentLang))
                            .snippet(temp.getAddressLine(mCurrentLang))
                            .icon(icon));

                    mHashMap.put(marker, temp);
                }
            }

            bFound = false;

            // look for an existing "my location" marker
            for (Marker marker : mHashMap.keySet()) {
                if (marker == null)
                    continue;
                CShop shopItem = mHashMap.get(marker);
                String title = marker.getTitle();
                if (shopItem != null && shopItem.getStoreId() == 0 && title != null
                        && title.equalsIgnoreCase(getString(R.string.my_location))) {
                    bFound = true;
                    break;
                }
            }

            if (bFound == false) {
                LatLng latlngloc = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                CShop shopItem = null;
                String addressNm = "";
                CAddress addr = mDataManager.getAddress();
                if (addr != null) {
                    addressNm = addr.getAddressLine();
                    // A null or empty address line becomes an empty snippet.
                    if (addressNm == null || (addressNm != null && addressNm.length() <= 0)) {
                        addressNm = "";
                    }
                }
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(latlngloc)
                        .title(getString(R.string.my_location))
                        .snippet(addressNm)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mylocation_flag)));

                // The placeholder shop gives the my-location marker an entry in the marker map,
                // with store id 0 and the my-location name, which render and the bounds loop below
                // recognise.
                shopItem = new CShop();
                shopItem.setStoreId(0);
                shopItem.setName(getString(R.string.my_location), mCurrentLang);

                mHashMap.put(marker, shopItem);
            }

            if (iCount == 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                for (Marker marker : mHashMap.keySet()) {
                    if (marker != null) {
                        LatLng location = marker.getPosition();

                        float[] diff = new float[2];
                        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                                location.latitude, location.longitude, diff);

                        // Whole kilometres from the device to the marker, truncated; for example,
                        // 12,700 m gives 12.
                        int iDisplay = (int) (diff[0] / 1000);
                        bFound = true;

                        CShop shopItem = mHashMap.get(marker);

                        // stores of type 9 beyond the configured distance are left out of the bounds
                        if (iDisplay >= iDist)
                        {
                            if (shopItem.getStoreType() == 9) {
                                bFound = false;
                            }
                        }

                        // The my-location marker is matched by name and never included, so the fit
                        // covers only shops.
                        if (getString(R.string.my_location).equalsIgnoreCase(shopItem.getName(mCurrentLang))) {
                            bFound = false;
                        }

                        if (bFound == true) {
                            builder.include(location);
                        }
                    }
                }

                // If no marker was included, build throws and the catch leaves the camera where it
                // was; otherwise the camera fits all included markers with 100 px of padding.
                LatLngBounds bounds = builder.build();
                mMap.animateCamera( CameraUpdateFactory.newLatLngBounds(bounds, 100));

            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
