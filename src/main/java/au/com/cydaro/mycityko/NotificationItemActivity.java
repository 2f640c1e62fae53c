/*
 * Shows the items for one notification date in a paged RecyclerView. onCreate reads the date and
 * title from the launching intent, then sets up the swipe-to-refresh, the list and a main-looper
 * Handler, and asks the data manager for the first page. The manager answers through the Handler,
 * which appends each page to the adapter and decides whether more can be loaded. A scroll listener
 * asks for the next page, from the adapter's start number, as the user nears the end. refreshList
 * empties the list and starts again from zero. The Handler, the scroll listener and refreshList
 * share the mLoadingMore and last-saved fields, so each position makes only one page request.
 */
package au.com.cydaro.mycityko;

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

public class NotificationItemActivity extends BaseFragmentActivity { 
	
	// ------- Data
    private BoxListAdapter mAdapter;
    private CMcDataManager mDataManager;
    private String mNotifDate;
    private String mCurrentLang;
    
    // ------- UI
    private LinearLayoutManager mLinearLayoutManager;
	private RecyclerView mRecyclerView;
    private CustomSwipeToRefresh mSwipeRefreshLayout;
    int mVisibleItemCount, mTotalItemCount, mFirstVisibleItem;
    
	// ------- Threading
	private Handler mThreadHandler;

	/**
	 * Position and item count at the last page request, so one scroll position asks for the next
	 * page only once; -1 means no request since creation or the last refresh.
	 */
	private int mLastSavedFirstVisibleItem = -1;
	private int mLastSavedCount = -1;
	/**
	 * True blocks scroll-triggered loads; the Handler leaves it true once the adapter holds the
	 * total count the server reported.
	 */
	private boolean mLoadingMore = false;

	// Drops the answers to requests made before a refresh.
	private final StaleAnswers mStaleAnswers = new StaleAnswers();

    /**
     * When an activity opened from an item tap returns, this redraws the list so changes made
     * there show up; nothing is reloaded.
     */
    private ActivityResultLauncher<Intent> refreshActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            });

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.listview_notifitem_list);
		
		// Restores the date, language and the static server URLs after the process was killed, and
		// lets the data manager reload its own saved state before it is used below.
		if(savedInstanceState != null) {
			this.mNotifDate = savedInstanceState.getString("state_notifdate");
			mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
            MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
            MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");
            CMcDataManager dm = CMcDataManager.getInstance(this.getApplicationContext());
            if (dm != null) 
            	dm.loadInstanceState();        
		}		

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        if( toolbar != null ) {
            setSupportActionBar( toolbar );
        }
        final ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }


        // The intent's date and the manager's language overwrite any values restored above. Any
        // exception during setup ends the activity instead of leaving a half-built screen.
        try {
			Intent i = getIntent();
			this.mNotifDate = i.getStringExtra("date");
			mDataManager = CMcDataManager.getInstance(this.getApplicationContext());
            mCurrentLang = mDataManager.getCurrentLang();
            setCustomTitle(i.getStringExtra("title"));

            ImageButton imgBtn = setCustomImageButton(R.drawable.btnback, false);
            if(imgBtn != null) {
	            imgBtn.setOnClickListener(new View.OnClickListener() {
	            
	                @Override
	                public void onClick(View v) {
	                	NotificationItemActivity.this.finish();
	                }
	            });
		    }
            
            // ---------  Swipe-to-Refresh Layout ----------
            this.mSwipeRefreshLayout = (CustomSwipeToRefresh) findViewById(R.id.swipeRefreshLayout);
            this.mSwipeRefreshLayout.setColorSchemeResources(R.color.fab_color, 
            		android.R.color.holo_green_light, 
                    android.R.color.holo_orange_light, 
                    android.R.color.holo_red_light);        
            this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {        
                @Override
                public void onRefresh() {
                	NotificationItemActivity.this.refreshList();
                }
            });
        
            
            // -------  RecyclerView for notification item list
		    mRecyclerView = (RecyclerView) findViewById(R.id.notif_view);
		    mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
	        mRecyclerView.setLayoutManager(mLinearLayoutManager);
	        
	        
	        // The adapter starts empty; the Handler appends each page as it arrives.
	        this.mAdapter = new BoxListAdapter(this, new ArrayList<CShop>(), true);
	        mRecyclerView.setAdapter(mAdapter);
	        (this.mAdapter).setOnClickListen(mClickListen);
	        
	        //  Threading
	        mThreadHandler = new Handler(Looper.getMainLooper()) {
	            @Override
	            public void handleMessage(Message inputMessage) {
	            
	            	// -1: failure, 1: started, 3: list loaded
	            	if ((inputMessage.what == -1 || inputMessage.what == 3) && mStaleAnswers.isStale()) {
	            		return;
	            	}
	            	// A started request calls setHidden(false), while a failure or a loaded page
	            	// calls setHidden(true); after that the error text is cleared, and it is set
	            	// again below if needed.
	            	switch(inputMessage.what) {
	            		case -1:
	            		case 3:
	               			 if (NotificationItemActivity.this.mAdapter != null) 
	           					 NotificationItemActivity.this.mAdapter.setHidden(true);           					 
	            			 break;
	            			 
	            		 case 1:
	            			 if (NotificationItemActivity.this.mAdapter != null) 
	           					 NotificationItemActivity.this.mAdapter.setHidden(false);
	            			 break;	            		 
	            	}
	            
	            	NotificationItemActivity.this.showError(null, false);	 
		            if(inputMessage.what == -1) {
		            	NotificationItemActivity.this.showError(
		            			NotificationItemActivity.this.getResources().getString(R.string.error_connect_fail), true);
		            }
		            else if(inputMessage.what == 3) {
		            	
		            	
		            	CShopListRet ret = (CShopListRet)inputMessage.obj;
		            	ArrayList<CShop> shoplist = ret.getShopList();
		            	int nTotal = ret.getCount();
		            	
		            	// The no-data message appears only when both the adapter and this page are
		            	// empty, so an empty later page keeps the items already shown.
		            	if((NotificationItemActivity.this.mAdapter.getCount() == 0) &&
		            	   (shoplist == null || (shoplist != null && shoplist.size() == 0))){ //No Data
		            		    NotificationItemActivity.this.mAdapter.setHidden(true);
	            		    	NotificationItemActivity.this.showError(NotificationItemActivity.this.getResources().getString(R.string.no_item_data), true);
		            	}
		            	else {
		            	    for (CShop box : shoplist)
		            	        NotificationItemActivity.this.mAdapter.add(box);
		            	        
		            	    int nCnt = NotificationItemActivity.this.mAdapter.getCount();
		            	    // Assume the list is complete; only a count still below the server's
		            	    // total reopens loading. Example: total 50 and 20 items held after the
		            	    // first page gives 20 < 50, which clears mLoadingMore and calls
		            	    // setHidden(false); at 50 of 50 the flag stays true and
		            	    // setHidden(true) is used.
		            	    NotificationItemActivity.this.mLoadingMore = true;
		            	    boolean bHidden = true;
		            	    if ( nCnt < nTotal) {
		            	    	NotificationItemActivity.this.mLoadingMore = false;
		            	    	// An empty page while still below the total calls setHidden(true)
		            	    	// if items already exist, but loading stays enabled.
		            	    	if(shoplist.size() == 0) {
		            	    		if(nCnt > 0) {
		            	    			bHidden = true;		            	    			
		            	    		}
		            	    		else
		            	    			bHidden = false;
		            	    	}
		            	    	else
		            	    		bHidden = false;
		            	    }
		            		
		            	    NotificationItemActivity.this.mAdapter.setHidden(bHidden);
		            	    NotificationItemActivity.this.mAdapter.notifyDataSetChanged();
		            	}
		            }
	            }
	        };
	                	
		    // The trigger fires at or past the point three rows from the end, so a fling that skips
		    // it still requests the next page.
		    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
		        @Override
		        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		            super.onScrolled(recyclerView, dx, dy);
		            
		            // Current scroll position
		            NotificationItemActivity.this.mVisibleItemCount = NotificationItemActivity.this.mRecyclerView.getChildCount();
		            NotificationItemActivity.this.mTotalItemCount = NotificationItemActivity.this.mLinearLayoutManager.getItemCount();
		            NotificationItemActivity.this.mFirstVisibleItem = NotificationItemActivity.this.mLinearLayoutManager.findFirstVisibleItemPosition();
			
		            // load more when the last visible item is 3 items before the bottom
		            if ( (NotificationItemActivity.this.mFirstVisibleItem + NotificationItemActivity.this.mVisibleItemCount)  
		            	 >= (NotificationItemActivity.this.mTotalItemCount - 3) && 
		            	 NotificationItemActivity.this.mVisibleItemCount < NotificationItemActivity.this.mTotalItemCount &&
		            	 NotificationItemActivity.this.mLoadingMore == false) {
		            	 
		            	// Example: first visible 15, 3 visible, 20 in total gives 15 + 3 = 18 >=
		            	// 17, so this branch runs.
		            	int count = NotificationItemActivity.this.mAdapter.getCount();
		            	// Both the first visible position and the item count must differ from the
		            	// last request. This way, repeated scroll events at the same spot, or
		            	// before the previous page arrives, don't ask twice.
		            	if( (NotificationItemActivity.this.mFirstVisibleItem != NotificationItemActivity.this.mLastSavedFirstVisibleItem )
		            		&& (count != NotificationItemActivity.this.mLastSavedCount )) {
		            		NotificationItemActivity.this.mLastSavedFirstVisibleItem = NotificationItemActivity.this.mFirstVisibleItem;
		            		NotificationItemActivity.this.mLastSavedCount = count;
		            		
		            		// The next request starts at the number the adapter reports, not at
		            		// the scroll position.
		            		int nStartNumber = NotificationItemActivity.this.mAdapter.getStartNumber();
		            		NotificationItemActivity.this.getNotifItemList(nStartNumber);
		            	}	        
		            }
		            
	            } 
	        }); 
	        
            getNotifItemList(0);            		        
			
		}
		catch(Exception ex){
			ex.printStackTrace();
			finish();
		}
	}

    /**
     * Each item view carries its CShop as the tag, and taps on views without one are ignored. The
     * data manager decides what to open and uses the launcher, so the list is redrawn on return.
     */
    public View.OnClickListener mClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	CShop shop = (CShop)v.getTag();
        	if(shop != null) {
        		mDataManager.setDefaultClickListener(NotificationItemActivity.this, shop, refreshActivityResultLauncher);
        	}
        }
    };    	
    	
    @Override
	public void onSaveInstanceState(Bundle outState) {
				
		// These keys must match the ones read back in onCreate.
		outState.putString("state_notifdate", this.mNotifDate);		
		outState.putString("state_currentlanguage", this.mCurrentLang);		
        outState.putString("state_baseurl", MyCityApplication.BASE_URL);
        outState.putString("state_secureurl", MyCityApplication.SECURE_URL);
        CMcDataManager dm = CMcDataManager.getInstance(this.getApplicationContext());
        if (dm != null) 
        	dm.saveInstanceState();                
		super.onSaveInstanceState(outState);
	}
	

	@Override
	public void onStop(){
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
	public void onDestroy(){
				
		super.onDestroy();
        // Walks the view with this id and releases its drawables as the activity is destroyed.
        unbindDrawables(findViewById(R.id.shoplistView));
        
        System.gc();
	}
	
    /**
     * Works depth first: it detaches each background's callback so the drawable no longer points
     * at its view, then empties each group. Some groups, such as AdapterView, throw from
     * removeAllViews; that failure is ignored so the walk still finishes.
     */
    private void unbindDrawables(View view) {
       
        if (view != null) {
	    	if (view.getBackground() != null) {
	            view.getBackground().setCallback(null);
	        }
	        if (view instanceof ViewGroup) {
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            try {
		            ((ViewGroup) view).removeAllViews();
	            }
	            catch( Exception e ){
	            	
	            }
	        }
        }
    }
    
	private void getNotifItemList(int startNo){
		
		try{
			// The answer arrives later on mThreadHandler, and sent() is recorded only if this call
			// returns without throwing.
			mDataManager.getNotifItemListInThread(mThreadHandler, this.mNotifDate, startNo);
			mStaleAnswers.sent();
		}
		catch(Exception ex){
			showError(getString(R.string.error_connect_fail), true);
			ex.printStackTrace();
		}
	}
		
	
    private void refreshList(){
    	
    	// Order matters here. The stale tracker is restarted before the new request so answers to
    	// older requests are dropped, and the saved scroll markers go back to -1 so scrolling the
    	// first page can trigger the next one.
    	this.mLoadingMore = false;
    	if(mAdapter != null){
    		mAdapter.setHidden(false);
    		mAdapter.clear();
    		mAdapter.notifyDataSetChanged();
    	}
    	
    	this.mLastSavedFirstVisibleItem = -1;
    	this.mLastSavedCount = -1;
    	mStaleAnswers.restart();
    	
    	getNotifItemList(0);
    	
    	// The spinner stops right away; the new request's own messages reach the Handler later.
    	if(mSwipeRefreshLayout != null)
    		mSwipeRefreshLayout.setRefreshing(false);
    }
    
	private void showError(String errorMsg, boolean bShow) {
		
		// A call with bShow false hides the text view whatever the message is, and a missing view
		// is ignored.
		TextView txt = (TextView)findViewById(R.id.id_txtErrorMsg);				
		if(txt != null) {
			if(bShow == true) {
				txt.setVisibility(View.VISIBLE);
				txt.setText(errorMsg);
			}
			else
		    	txt.setVisibility(View.GONE);
		}
	}
}
