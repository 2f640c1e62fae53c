/*
 * Shows the user's collection of shops as a paged list that loads more rows as the user scrolls
 * near the end. Each request goes through CMcDataManager with mThreadHandler. That handler runs on
 * the main looper and receives status messages: -1 for an error, 1 while in progress, and 3 when
 * done with a CShopListRet. On 3 it appends the returned shops to BoxListAdapter. The scroll
 * listener and the handler share mLoadingMore and the last-saved position and count to decide when
 * another page may be requested. Pull-to-refresh and an OK result from a screen opened by a row
 * click both clear the list and reload from the start.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.CustomSwipeToRefresh;

import java.util.ArrayList;

public class CollectionActivity extends BaseFragmentActivity {

	private String		mCurrentLang;

	private CMcDataManager mDataManager;

	private BoxListAdapter mAdapter;
	private CustomSwipeToRefresh mSwipeRefreshLayout;

	private Handler		mThreadHandler;

    // for RecyclerView
    private RecyclerView		 mRecyclerView;
    private LinearLayoutManager	   mLinearLayoutManager;

	/**
	 * Snapshot values that each onScrolled call writes and then reads for its paging check.
	 */
	int		mVisibleItemCount;
	int		mTotalItemCount;
	int		mFirstVisibleItem;
	/**
	 * Position and adapter count at the last page request; -1 means no request since creation or
	 * the last refresh.
	 */
	private int		mLastSavedFirstVisibleItem = -1;
	private int		mLastSavedCount = -1;
    /**
     * True blocks scroll-triggered paging. The handler sets it true once the adapter holds at
     * least the returned total count, and false while rows remain; refreshList clears it.
     */
    private boolean mLoadingMore = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_notifitem_list);
        // When the activity is recreated from saved state, restores the language and the static
        // server URLs that onSaveInstanceState stored. The data manager then reloads its own saved
        // state before it is used below.
        if (savedInstanceState != null){
            mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
            MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
            MyCityApplication.SECURE_URL = savedInstanceState.getString ("state_secureurl");
            CMcDataManager dataManager = CMcDataManager.getInstance(this.getApplicationContext());
            if (dataManager != null) {
                dataManager.loadInstanceState();
            }
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        if(myToolbar != null) {
            setSupportActionBar(myToolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }



		// Any exception while wiring the views or starting the first request finishes the
		// activity.
		try {
			mDataManager = CMcDataManager.getInstance(this.getApplicationContext());
			mCurrentLang = mDataManager.getCurrentLang();

            setCustomTitle(R.string.Mycollection);
            ImageButton backButton = setCustomImageButton(R.drawable.btnback, false);
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            mSwipeRefreshLayout = (CustomSwipeToRefresh) findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setColorSchemeResources( R.color.fab_color,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshList();
                }
            });

            mRecyclerView = (RecyclerView) findViewById(R.id.notif_view);
            mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
            mRecyclerView.setLayoutManager(mLinearLayoutManager);

            // Starts with an empty list; rows arrive only through the handler below.
            mAdapter = new BoxListAdapter(this, new ArrayList<>(), true);
            mRecyclerView.setAdapter(mAdapter);
            // Row clicks go to mClickListen, which reads the CShop from the clicked view's tag.
            mAdapter.setOnClickListen(mClickListen);

            // ==============================================
            // set handler
            // ==============================================
            mThreadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                @SuppressWarnings("unchecked")
                public void handleMessage(Message inputMessage) {

                    switch (inputMessage.what) {
                        // error or done
                        case -1:
                        case 3:
                            if (mAdapter != null) {
                                mAdapter.setHidden(true);
                            }
                            break;
                        // in progress
                        case 1:
                            if (mAdapter != null) {
                                mAdapter.setHidden(false);
                            }
                            break;
                    }
                    // Clears any earlier error text before each message is handled, so a later
                    // success hides a previous failure.
                    showError(null, false);
                    if( inputMessage.what == -1 ){
                        showError(getResources().getString(R.string.error_connect_fail), true);
                    }else if( inputMessage.what == 3 ) {
                        // For message 3, obj is a CShopListRet carrying this page's shops and a
                        // total count that the adapter's size is compared against.
                        CShopListRet retValue = (CShopListRet) inputMessage.obj;
                        ArrayList<CShop> list = retValue.getShopList();
                        int count = retValue.getCount();
                        // An empty page while the adapter is still empty means there is nothing to
                        // show, so the no-data message is shown and the method returns. An empty
                        // later page falls through to the paging logic.
                        if (mAdapter.getCount() == 0 && ((list == null) || (list != null && list.size() == 0))) {
                            mAdapter.setHidden(true);
                            showError(getResources().getString(R.string.no_item_data), true);
                            return;
                        }
                        for (CShop item : list) {
                            mAdapter.add(item);
                        }
                        // Example: count is 25 and the adapter holds 20 after appending a page of
                        // 10, so mLoadingMore goes false and setHidden(false) is passed. Once the
                        // adapter holds 25, mLoadingMore stays true and setHidden(true) is passed,
                        // so scrolling requests nothing more.
                        int currentCount = mAdapter.getCount();
                        boolean bHidden = true;
                        mLoadingMore = true;
                        if (currentCount < count) {
                            mLoadingMore = false;
                            // A page that added nothing while rows already exist passes hidden
                            // true, even though mLoadingMore is left false.
                            if (0 == list.size() && currentCount > 0){
                                bHidden = true;
                            } else {
                                bHidden = false;
                            }
                        } else {
                            bHidden = true;
                        }
                        mAdapter.setHidden(bHidden);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };

            // attach listener
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // The child count is the number of rows laid out now, used as the visible
                    // count. The check below also requires it to be below the total, so no paging
                    // happens when every row fits on screen.
                    mVisibleItemCount = mRecyclerView.getChildCount();
                    mTotalItemCount = mLinearLayoutManager.getItemCount();
                    mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                    // Paging fires once the last visible row reaches three rows above the end
                    // or beyond, e.g. first 10 + visible 7 >= total 20 - 3, so a fast fling that
                    // skips past that sum still triggers a load.
                    if ((mFirstVisibleItem + mVisibleItemCount >= mTotalItemCount-3)
                            && mVisibleItemCount < mTotalItemCount
                            && !mLoadingMore ) {
                        int currentTotalCount = mAdapter.getCount();
                        // onScrolled fires many times before a page arrives. A request is made
                        // only when both the first visible row and the adapter size differ from
                        // the last request, which keeps the same page from being requested twice.
                        // Example: a request made at first row 12 with 20 rows blocks further
                        // requests until the size changes from 20.
                        if ((mFirstVisibleItem != mLastSavedFirstVisibleItem)
                                && (currentTotalCount != mLastSavedCount)) {
                            mLastSavedFirstVisibleItem = mFirstVisibleItem;
                            mLastSavedCount = currentTotalCount;

                            // The adapter supplies the next start offset; the first request uses
                            // 0.
                            int start = mAdapter.getStartNumber();
                            getCollectionList(start);
                        }
                    }
                }
            });

            // First page; its result arrives later through mThreadHandler.
            getCollectionList(0);

        } catch(Exception ex){
            ex.printStackTrace();
            finish();
            return;
        }

	}


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores what onCreate reads back when the activity is recreated, including the static
        // URLs.
        savedInstanceState.putString("state_currentlanguage", mCurrentLang);
        savedInstanceState.putString("state_baseurl", MyCityApplication.BASE_URL);
        savedInstanceState.putString("state_secureurl", MyCityApplication.SECURE_URL);
        CMcDataManager dataManager = CMcDataManager.getInstance(this.getApplicationContext());
        if (dataManager != null) {
            dataManager.saveInstanceState();
        }
        super.onSaveInstanceState(savedInstanceState);
    }

	@Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
		// Detaches drawable callbacks from the whole view tree so the drawables hold no reference
		// to the destroyed views; a null from findViewById is handled inside.
		unbindDrawables(findViewById(R.id.shoplistView));
        System.gc();
    }

    /**
     * Works depth-first: children are unbound before their parent's views are removed.
     * removeAllViews throws for some ViewGroup types, such as an AdapterView, and that failure is
     * ignored.
     */
    private void unbindDrawables(View view){

        if (view!=null && view.getBackground()!=null) {
        	view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
        	for (int i=0; i<((ViewGroup)view).getChildCount(); i++) {
        		unbindDrawables(((ViewGroup) view).getChildAt(i));
        	}
        	try{
        		((ViewGroup) view).removeAllViews();
        	} catch (Exception ex) { ; }
        }
    }

    /**
     * Only exceptions thrown while starting the request are caught here; a -1 message delivered to
     * the handler shows the same connection error text.
     */
    private void getCollectionList(int startNo) {
        try {
            mDataManager.getCollectionListInThread(mThreadHandler, startNo);
        } catch(Exception ex){
            showError(CollectionActivity.this.getString(R.string.error_connect_fail), true);
            ex.printStackTrace();
        }

    }


    /**
     * Resets paging to its initial state before requesting page 0, so old rows and the saved
     * scroll guard don't block the reload. The refresh spinner is stopped right away rather than
     * when the data arrives.
     */
    private void refreshList() {

        mLoadingMore = false;
        if (mAdapter != null) {
            mAdapter.setHidden(false);
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
        mLastSavedFirstVisibleItem = -1;
        mLastSavedCount = -1;

        getCollectionList(0);

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }


    }

    /**
     * Passes the launcher so a screen opened for the shop reports back to
     * refreshActivityResultLauncher.
     */
    public View.OnClickListener mClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CShop shopData = (CShop) v.getTag();
            if( shopData != null ) {
                mDataManager.setDefaultClickListener(CollectionActivity.this, shopData, refreshActivityResultLauncher);
            }
        }
    };

    /**
     * Registered as a field initializer, which meets the rule that registerForActivityResult be
     * called before the activity starts. RESULT_OK reloads the list from the start; any other
     * result only rebinds the current rows.
     */
    private ActivityResultLauncher<Intent> refreshActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                try {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        refreshList();
                    } else {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

    /**
     * When bShow is false the view is hidden and errMessage is ignored, so null is accepted then.
     */
    private void showError(final String errMessage, boolean bShow) {
        TextView txtErr = (TextView) findViewById(R.id.id_txtErrorMsg);
        if( txtErr != null ) {
            if (bShow == true) {
                txtErr.setVisibility(View.VISIBLE);
                txtErr.setText(errMessage);
            } else {
                txtErr.setVisibility(View.GONE);
            }
        }
    }

}
