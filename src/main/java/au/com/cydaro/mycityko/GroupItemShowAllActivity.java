/*
 * Shows the CShop items for one category, filtered by the seqno, b_seqno and type extras from the
 * intent; the numbers default to 0 and type defaults to "g". getGroupItemList asks the data
 * manager for items from an offset, and the code here asks only for offset 0, from onCreate and
 * from refreshList. Answers arrive on mThreadHandler: 1 shows the loading footer of
 * BoxListAdapter, -1 shows a connection error, and 3 appends the returned shops. refreshList
 * empties the adapter and restarts mStaleAnswers before asking again.
 */
package au.com.cydaro.mycityko;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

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

public class GroupItemShowAllActivity extends BaseFragmentActivity {

	private int mCategoryId;
	private String mType;
	private int mSeqno;
	private int mBSeqno;
	
    /**
     * While set, a pull to refresh is ignored; refreshList sets it back to false.
     */
    private boolean mStartedYoutube = false;

	private CMcDataManager mDataManager;
	private String mCurrentLang;

	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLinearLayoutManager;
	private TextView mTextMessage;
	private CustomSwipeToRefresh mSwipeRefreshLayout;

	private BoxListAdapter mAdapter;
	
    private Handler mThreadHandler;

    // Drops the answers to requests made before a refresh.
    private final StaleAnswers mStaleAnswers = new StaleAnswers();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_showall_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
        	setSupportActionBar(toolbar);
        }

		ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
	    	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    }
		try {
			Intent intent = getIntent();
			
	        String strEvent = intent.getStringExtra("title");
	        mCategoryId = intent.getIntExtra("categoryId", 0);
	        mSeqno = intent.getIntExtra("seqno", 0);
	        mBSeqno = intent.getIntExtra("b_seqno", 0);
	        mType = intent.getStringExtra("type");
	        if (mType == null) mType = "g";

            setCustomTitle(strEvent);

			mDataManager = CMcDataManager.getInstance(getApplicationContext());
			
			mCurrentLang = mDataManager.getCurrentLang();

			ImageButton backImageButton = setCustomImageButton(R.drawable.btnback, false);
	        if (backImageButton != null) {
	        	backImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	        }

			mTextMessage = (TextView) findViewById(R.id.id_txtErrorMsg);

			mSwipeRefreshLayout = (CustomSwipeToRefresh) findViewById(R.id.swipeRefreshLayout);
			mSwipeRefreshLayout.setColorSchemeResources(R.color.fab_color, android.R.color.holo_green_light, 
			        android.R.color.holo_orange_light, android.R.color.holo_red_light);
			
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			    @Override
			    public void onRefresh() {
				    if (mStartedYoutube) return;
			        refreshList();
			    }
			});			
			
			mRecyclerView = (RecyclerView) findViewById(R.id.id_groupitemlist);
			mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
			mRecyclerView.setLayoutManager(mLinearLayoutManager);

			mAdapter = new BoxListAdapter(this, new ArrayList<CShop>(), false);
			// The footer starts hidden until a code 1 message arrives.
			mAdapter.setHidden(true);
			mRecyclerView.setAdapter(mAdapter);
			// Row taps go to mClickListen.
			mAdapter.setOnClickListen(mClickListen);
			
	        // Bound to the main looper so the adapter and views can be changed here.
	        mThreadHandler = new Handler(Looper.getMainLooper()) {
	            @Override
	            public void handleMessage(Message inputMessage) {
	            	// 1 shows the loading footer, -1 and 3 hide it
	            	if ((inputMessage.what == -1 || inputMessage.what == 3) && mStaleAnswers.isStale()) {
	            		return;
	            	}
                	switch(inputMessage.what) {
                	case 1:
                		if (mAdapter != null) mAdapter.setHidden(false);
                		break;
                	case -1:
                	case 3:
                		if (mAdapter != null) mAdapter.setHidden(true);
                		break;
                	}

            		// Every message that gets this far first hides the error text; -1 then shows
            		// the connection failure.
            		showError(null, false);
            		if (inputMessage.what == -1) {
            			showError(getResources().getString(R.string.error_connect_fail), true);
            		} else if (inputMessage.what == 3) {
        				Object object = inputMessage.obj;
        				CShopListRet shopListRet = (CShopListRet) object;
	            		ArrayList<CShop> newItemLists = shopListRet.getShopList();
	            		
	            		mAdapter.setHidden(true);
	            		// The no-data text shows only when the adapter holds nothing and the page
	            		// is empty; otherwise the shops are appended and the whole list is
	            		// redrawn.
	            		if (mAdapter.getCount() == 0 
	            				&& ((newItemLists == null || (newItemLists != null && newItemLists.size() == 0)))) {
	            			showError(getResources().getString(R.string.no_item_data), true);
	            		} else {
	                		for (CShop shopItem : newItemLists) {
	                			mAdapter.add(shopItem);
	                		}
	                		
            				mAdapter.notifyDataSetChanged();
	            		}
            		}
            	} // end of handleMessage()
	        };		
			
			getGroupItemList(0);
			
        } catch (Exception e) {
        	
        }
    }
	
	
    public void refreshList() {
		showError(null, false);
		
    	mStartedYoutube = false;
    	
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}
		
		// Restarted before the new request, because getGroupItemList records each request with
		// sent().
		mStaleAnswers.restart();
		getGroupItemList(0);
		
		// The spinner stops right away rather than waiting for the answer.
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
		// Saves the category id and the base URLs, and lets the data manager save its own state.
		outState.putInt("state_categoryid", mCategoryId);
        outState.putString("state_baseurl", MyCityApplication.BASE_URL);
        outState.putString("state_secureurl", MyCityApplication.SECURE_URL);
        
        CMcDataManager dataManager = CMcDataManager.getInstance(getApplicationContext());
		if (dataManager != null) {
			dataManager.saveInstanceState();
		}
        super.onSaveInstanceState(outState);
    }
    
    /**
     * startNumber is the offset of the first item to fetch; sent() runs only when the request call
     * returns without throwing, and a throw shows the connection error instead.
     */
    private void getGroupItemList(int startNumber) {
        try {
        	mDataManager.getGroupListInThread(mThreadHandler, mCategoryId, mBSeqno, mSeqno, mType, startNumber);
        	mStaleAnswers.sent();
        } catch (Exception e) {
        	showError(getString(R.string.error_connect_fail), true);
        	
        	e.printStackTrace();
        }
    }
	
	/**
	 * A false bShow hides the text and ignores msg.
	 */
	private void showError(String msg, boolean bShow) {
		if (mTextMessage != null) {
			if (bShow == true) {
				mTextMessage.setText(msg);
			
				mTextMessage.setVisibility(View.VISIBLE);
			} else {
				mTextMessage.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Reads the CShop stored as the tapped view's tag and hands it to the data manager's default
	 * click handling; a view without a tag does nothing.
	 */
	public View.OnClickListener mClickListen = new View.OnClickListener() {
		@Override 
		public void onClick(View v) {
			CShop cShopItemTmp = (CShop) v.getTag();
			
			if (cShopItemTmp != null) {
				mDataManager.setDefaultClickListener(GroupItemShowAllActivity.this, cShopItemTmp, null);
			}
		}
	};    

}
