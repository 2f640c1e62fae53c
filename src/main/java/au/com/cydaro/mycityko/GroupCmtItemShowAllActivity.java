/*
 * Shows a paged list of recent comment items for the category id taken from the intent.
 * getCmtItemList asks the data manager for items from an offset, and the answers come back as
 * messages on mThreadHandler: code 1 shows the loading footer, -1 shows a connection error, and 3
 * carries a CShopListRet whose shops are appended to CmtListAdapter. Scrolling near the end asks
 * for the next page at the number of items held, guarded by mLoadingMore and by the last saved
 * position and count. refreshList empties the adapter, resets those guards and restarts
 * mStaleAnswers before asking for offset 0 again.
 */
package au.com.cydaro.mycityko;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class GroupCmtItemShowAllActivity extends BaseFragmentActivity {

	private int mCategoryId;
	private int mSeqno;
	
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

	private CmtListAdapter mAdapter;
	
    private Handler mThreadHandler;
	/**
	 * True when scrolling should not ask for another page; it is set after each page arrives and
	 * cleared again while fewer items are held than the server's total count.
	 */
	private boolean mLoadingMore  = false;

    // Drops the answers to requests made before a refresh.
    private final StaleAnswers mStaleAnswers = new StaleAnswers();

    /**
     * Position and item count at the last scroll-triggered request, -1 when there is none yet; a
     * new request needs both to differ, so repeated scroll events at one spot send a single
     * request.
     */
    private int mLastSavedFirstVisibleItem = -1;
    private int mLastSavedCount = -1;
    int mVisibleItemCount, mTotalItemCount, mFirstVisibleItem;

	/**
	 * View types returned by getItemViewType; TYPE_FOOTER marks the loading row after the last
	 * item.
	 */
	private static final int TYPE_NORMAL = 1;
	private static final int TYPE_FOOTER = -1;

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
			
	        // Missing extras default to 0.
	        mCategoryId = intent.getIntExtra("categoryId", 0);
	        mSeqno = intent.getIntExtra("seqno", 0);

            setCustomTitle(R.string.list_viewrecent_comment);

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

			mAdapter = new CmtListAdapter();
			// The footer starts hidden, so an empty list shows no rows until a page or a code 1
			// message arrives.
			mAdapter.setHidden(true);
			mRecyclerView.setAdapter(mAdapter);
			
			mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// Worked case: with 5 rows visible from position 10 of 17, 10 + 5 = 15 reaches
					// 17 - 3 = 14, so a page is asked for unless the whole list fits on screen or
					// mLoadingMore is set.
					mVisibleItemCount = mRecyclerView.getChildCount();
					mTotalItemCount = mLinearLayoutManager.getItemCount();
					mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
					// Request the next page once the list nears its end
					if ((mFirstVisibleItem + mVisibleItemCount >= mTotalItemCount-3) && (mVisibleItemCount < mTotalItemCount) && !mLoadingMore) {
						int itemCount = mAdapter.getItemCount();
						// Both values must differ from the last request, otherwise further scroll
						// events before the page arrives would ask for the same offset again.
						if (mFirstVisibleItem != mLastSavedFirstVisibleItem && itemCount != mLastSavedCount) {
							mLastSavedFirstVisibleItem = mFirstVisibleItem;
							mLastSavedCount = itemCount;
							
							// The next page starts after the items held; the footer row is not one.
							getCmtItemList(mAdapter.mItems.size());
						}
					}
				}
			});
			
			
	        // Bound to the main looper so the adapter and views can be changed here;
	        // getCmtItemList hands it to the data manager, whose answers arrive as messages.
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
	            		int resultCount = shopListRet.getCount();
	            		
	            		// With the footer hidden, getItemCount equals the number of items held,
	            		// which the checks below rely on.
	            		mAdapter.setHidden(true);
	            		// An empty page shows the no-data text only when nothing is held yet.
	            		if (mAdapter.getItemCount() == 0 
	            				&& ((newItemLists == null || (newItemLists != null && newItemLists.size() == 0)))) {
	            			showError(getResources().getString(R.string.no_item_data), true);
	            		} else {
	                		for (CShop shopItem : newItemLists) {
	                			mAdapter.add(shopItem);
	                		}
	                		
	                        // Worked case: with resultCount 45 and 20 items held, mLoadingMore
	                        // ends false and scrolling fetches from offset 20; once 45 are held it
	                        // stays true and no more pages are asked for.
	                        mLoadingMore = true;
	                        if (mAdapter.getItemCount() < resultCount) {
	                        	mLoadingMore = false;
	                        }
            				mAdapter.notifyDataSetChanged();
	            		}
            		}
            	} // end of handleMessage()
	        };		
			
			// The first page starts at offset 0.
			getCmtItemList(0);
			
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	
	
	/**
	 * Holds the CShop items in mItems and adds one footer row after them while the footer is
	 * shown.
	 */
	private class CmtListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<CShop> mItems;
		private boolean mFooterHidden = false;

	    public CmtListAdapter() {
	        super();
	        mItems = new ArrayList<CShop>();
	    }

	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder;
			if (viewType == TYPE_FOOTER) {
				View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_loading, parent, false);
				holder = new FooterHolder(footerView);
			} else {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_cmt_list, parent, false);
				holder = new ViewHolder(view);
			}
			return holder;
	    }

	    @Override
	    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The footer row only has its visibility set; item rows get their text and a click
            // listener.
            if (holder instanceof BoxListAdapter.FooterHolder) {
				FooterHolder ft = (FooterHolder) holder;
		        ft.setHidden(mFooterHidden);
                return;
            } else if (holder instanceof ViewHolder) {
            	final ViewHolder viewHolder = (ViewHolder) holder;
            	CShop shopItem = mItems.get(position);
                
                if (shopItem != null) {
                    int textColor = GroupCmtItemShowAllActivity.this.getResources().getColor(R.color.black);
                    // The title is set once in black, then set again below when the text is not
                    // empty.
                    String name = shopItem.getNameCmt(mDataManager);
                    viewHolder.mTitleTextView.setTextColor(textColor);
                    viewHolder.mTitleTextView.setText(name);
                    if (name != null && name.length() > 0) {
                        // Blocked or reported reviews are drawn in gray
                        if (name.equalsIgnoreCase(GroupCmtItemShowAllActivity.this.getResources().getString(R.string.ugc_review_blocked_status)) ||
	                    		name.equalsIgnoreCase(GroupCmtItemShowAllActivity.this.getResources().getString(R.string.ugc_review_reported_status))) {
                            textColor = GroupCmtItemShowAllActivity.this.getResources().getColor(R.color.detail_gray_text_color);
                        }
                        // Line breaks are replaced with spaces before the title is set again.
                        name = name.replace("\n", " ");
                        name = name.replace("\r", " ");
	
	                    viewHolder.mTitleTextView.setTextColor(textColor);
	                    viewHolder.mTitleTextView.setText(name);
                    }
                    
                    // The item is kept as the view's tag so mClickListen can read it back.
                    viewHolder.mView.setTag(shopItem);
                    viewHolder.mView.setOnClickListener(mClickListen);
				}
			}
	    }

	    @Override
	    public int getItemViewType(int position) {
	        // Worked case: with 20 items, positions 0 to 19 are items and position 20 is the
	        // footer, which exists only while getItemCount counts it.
	        if (position == mItems.size()) {
	            return TYPE_FOOTER;
	        }
	        return TYPE_NORMAL;
	    }
	
	    @Override
	    public int getItemCount() {
	        // The footer row is counted only while it is shown.
	        int count = mItems.size() + 1;
	        return mFooterHidden ? mItems.size() : count;
	    }

	    /**
	     * add and clear change only the list; callers redraw with notifyDataSetChanged themselves.
	     */
	    public void add(CShop obj) {
	        mItems.add(obj);
	    }
	
	    public void clear() {
	        mItems.clear();
	    }
	
	    /**
	     * Every change redraws the whole list.
	     */
	    public void setHidden(boolean hidden) {
	        mFooterHidden = hidden;
	        notifyDataSetChanged();
	    }

        public class ViewHolder extends RecyclerView.ViewHolder {
           final public View mView;
           private TextView mTitleTextView;

           public ViewHolder(View view) {
               super(view);
               mView = view;
				mTitleTextView = (TextView) view.findViewById(R.id.cmt_review_textview);
           }
       }

	} // End CmtListAdapter
	
	
    public class FooterHolder extends RecyclerView.ViewHolder {
        public View mView;

        public FooterHolder(View view) {
            super(view);
            mView = view;
        }

        /**
         * Shows or hides the loading row by switching its view between VISIBLE and GONE.
         */
        public void setHidden(boolean bHide) {
            if (bHide) {
                mView.setVisibility(View.GONE);
            } else {
                mView.setVisibility(View.VISIBLE);
            }
        }
    }	
	
    
    public void refreshList() {
		showError(null, false);
		
    	mStartedYoutube = false;
    	
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}
		
		// Reset so the scroll check can ask for pages again once the list has been emptied.
		mLastSavedFirstVisibleItem = -1;
		mLastSavedCount = -1;
		// Restarted before the new request, because getCmtItemList records each request with
		// sent().
		mStaleAnswers.restart();
		getCmtItemList(0);
		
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebinds every row when another screen returns a result.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * startNumber is the offset of the first item to fetch; sent() runs only when the request call
     * returns without throwing, and a throw shows the connection error instead.
     */
    private void getCmtItemList(int startNumber) {
        try {
        	mDataManager.getCmtListInThread(mThreadHandler, mCategoryId, startNumber);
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
	 * Reads the CShop stored as the row's tag and hands it to the data manager's default click
	 * handling; a view without a tag does nothing.
	 */
	public View.OnClickListener mClickListen = new View.OnClickListener() {
		@Override 
		public void onClick(View v) {
			CShop cShopItemTmp = (CShop) v.getTag();
			
			if (cShopItemTmp != null) {
				mDataManager.setDefaultClickListener(GroupCmtItemShowAllActivity.this, cShopItemTmp, null);
			}
		}
	};    

}
