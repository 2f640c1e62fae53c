/*
 * Shows one board tab as a paged list of shops in a RecyclerView inside a ViewFlipper, with
 * pull-to-refresh and an error text line. Pages are requested through the data manager with a
 * main-looper Handler. Its handleMessage appends each returned page to the adapter and sets the
 * adapter's hidden flag and the error text. A scroll listener asks for the next page near the end
 * of the list, guarded by mLoadingMore and by the position and count saved at the last request.
 * refreshList resets that state before loading again from the first page.
 */
package au.com.cydaro.mycityko;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.CustomSwipeToRefresh;

import java.util.ArrayList;

public final class MyBoardFragment extends BaseFragment {

	/**
	 * Both ids come from the arguments set by newInstance; only mTabId is passed on, to requests
	 * and to the adapter.
	 */
	private int mCategoryId;
	private int mTabId;
	private String mCurrentLang;
	private CMcDataManager mDataManager;

	private LinearLayoutManager mLinearLayoutManager;
	private ViewFlipper mViewFlipper;
	private CustomSwipeToRefresh mSwipeRefreshLayout;

	private RecyclerView mRecyclerView;
	private BoxListAdapter mAdapter;
	private Handler mThreadHandler;

	/**
	 * Scroll position and adapter count at the last page request; -1 marks no request since
	 * creation or the last refresh.
	 */
	private int mLastSavedFirstVisibleItem=-1;
	private int mLastSavedCount=-1;
	/**
	 * While true the scroll listener sends no request; it stays true once the adapter holds at
	 * least the server's total count.
	 */
	private boolean mLoadingMore = false;

	/**
	 * Last values read by the scroll listener, overwritten on every scroll event.
	 */
	int mVisibleItemCount;
	int mTotalItemCount;
	int mFirstVisibleItem;

	/**
	 * The category and tab ids go into the arguments, so a fragment that the system recreates
	 * after process death keeps them.
	 */
	public static MyBoardFragment newInstance(CTab tab) {
		MyBoardFragment fragment = new MyBoardFragment();
		Bundle args = new Bundle();
		args.putInt("category_id", tab.getCategoryId());
		args.putInt("tab_id", tab.getTabId());
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Requires the arguments bundle that newInstance sets.
	    mCategoryId = getArguments().getInt("category_id");
	    mTabId = getArguments().getInt("tab_id");
	    
	    // Any failure here is printed and dropped, leaving mDataManager and mCurrentLang null.
	    try {
		    mDataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
			mCurrentLang = mDataManager.getCurrentLang();

	    } catch (Exception e) {
	    	e.printStackTrace();
        }

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// After recreation, the language and the static base and secure URLs are put back before
		// the first request below. The data manager also reloads its own saved state. The keys
		// match onSaveInstanceState, and the language falls back to "ko".
		if(savedInstanceState != null) {
		    mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
		    MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
			MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");
			
			CMcDataManager dm = CMcDataManager.getInstance(getActivity().getApplicationContext());
			if(dm != null) {
					dm.loadInstanceState();
			}
		}

		mViewFlipper = (ViewFlipper) inflater.inflate(R.layout.listview_pager, container, false);

		mSwipeRefreshLayout = mViewFlipper.findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.fab_color,
			      android.R.color.holo_green_light, android.R.color.holo_orange_light,
			      android.R.color.holo_red_light);
		// A refresh drops all loaded rows and starts again at the first page.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshList();
			}

		});

		
		mRecyclerView =   mViewFlipper.findViewById(R.id.id_shoplist);

		mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());

		mRecyclerView.setLayoutManager(mLinearLayoutManager);

	    // Only tab id 1, the first tab in MyBoardPagerAdapter, passes true as the adapter's last
	    // argument.
	    Boolean isMyBoardTab = false;
	    if(mTabId == 1) isMyBoardTab = true;
	    mAdapter = new BoxListAdapter(getActivity(), new ArrayList<CShop>(), isMyBoardTab);

	    mRecyclerView.setAdapter(mAdapter);
	    mAdapter.setOnClickListen(mClickListen);

	    try {
			// Bound to the main looper, so adapter and view changes from a request result run on
			// the UI thread. A what of -1 means the connection failed, 3 carries a CShopListRet in
			// obj, and 1 only clears the hidden flag.
			mThreadHandler = new Handler(Looper.getMainLooper()) {

		    	@Override
		    	public void handleMessage(Message inputMessage) {
		    		// A result can arrive after the fragment has left its activity; getString
		    		// below would then fail, so the message is dropped.
		    		if(getActivity() == null) {
		    			return;
		    		}
		    		boolean bHidden = false;

		    		switch(inputMessage.what){
		    		case -1:
		    		case 3:
		    			if(mAdapter != null) mAdapter.setHidden(true);
		    			break;
		    			
		    		case 1:
		    			if(mAdapter != null) mAdapter.setHidden(false);
		    			break;

		    		default:
		    			break;
		    		}

					// Any earlier error text is hidden first, so each message leaves at most the
					// one set below.
					showError(null, false);

		    		if(inputMessage.what == -1) {

		    			showError(getActivity().getString(R.string.error_connect_fail), true);

		    		} else if(inputMessage.what == 3) {

		    			CShopListRet shopListRet = (CShopListRet) inputMessage.obj;
		    			ArrayList<CShop> ret = shopListRet.getShopList();
		    			int totalCnt = shopListRet.getCount();

		    			// An empty page sets the hidden flag. The no-data message appears only
		    			// when the adapter has no rows at all, so a later empty page keeps the
		    			// rows already shown.
		    			if(ret == null || (ret != null && ret.size() == 0)) {
							mAdapter.setHidden(true);

							if(mAdapter.getCount() == 0) {
		    					showError(getActivity().getString(R.string.no_item_data), true);
		    				}

		    			} else {
			    			for(CShop item : ret) {
			    				mAdapter.add(item);
			    			}

			    			int nCurrentSize = mAdapter.getCount();

			    			// Paging stays blocked unless the adapter still holds fewer rows than
			    			// the server's total. For example, with total 25 and 20 loaded, the
			    			// flag is cleared. After the last 5 arrive, 25 is not below 25, so the
			    			// flag stays true and bHidden is set.
			    			mLoadingMore = true;

							if(nCurrentSize < totalCnt){
								//disable footer but reset loading flag false
								mLoadingMore = false;

								//hide footer when no more data
								if(ret.size() == 0 && nCurrentSize > 0) {
									bHidden = true;
								}
							} else {
								bHidden = true;
							}

							mAdapter.setHidden(bHidden);


		    				mAdapter.notifyDataSetChanged();
		    			}
					}

		    	}
		    };

		    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    mVisibleItemCount = mRecyclerView.getChildCount();
                    mTotalItemCount = mLinearLayoutManager.getItemCount();
                    mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                    // The next page is requested once the last visible row reaches three rows
                    // before the end or beyond. For example, with first 10, visible 7 and total 20,
                    // 10 + 7 >= 17. A fast fling that skips past that position still loads.
                    if ( (mFirstVisibleItem + mVisibleItemCount >= (mTotalItemCount-3))  &&
                    	  (mVisibleItemCount < mTotalItemCount) &&
                    	  !mLoadingMore)
                    {
                        // Both the first visible position and the row count must differ from the
                        // last request. Repeated scroll events at the same spot, or scrolls before
                        // the previous page has added rows, therefore send no duplicate request.
                        int currentSize = mAdapter.getCount();
                        //if data is not completed, make it dirty and fetch next data block from server
                        if( mFirstVisibleItem != mLastSavedFirstVisibleItem && currentSize != mLastSavedCount) {
                            mLastSavedFirstVisibleItem=mFirstVisibleItem;
                            mLastSavedCount=currentSize;

                            // The start offset of the next page comes from the adapter, not from
                            // the row count.
                            int startNumber = mAdapter.getStartNumber();
                            getItemList(startNumber);
                        }

                    }
                }

            });

			// First page at offset 0; the handler must already exist, since getItemList does
			// nothing while it is null.
			getItemList(0);

	    } catch (Exception e) {
    		e.printStackTrace();
	    }

		return mViewFlipper;
	}


	@Override
	public void onResume() {
	    super.onResume();
	    // Rebinds the visible rows when the fragment returns to the screen.
	    if(null != mAdapter) mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Drops pending result messages so none reaches handleMessage after the fragment is
		// destroyed.
		if(mThreadHandler != null) {
			mThreadHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	    // Saved under the keys that onCreateView reads back; the URLs are static fields of
	    // MyCityApplication.
	    outState.putString("state_currentlanguage", mCurrentLang);
	    outState.putString("state_baseurl", MyCityApplication.BASE_URL);
		outState.putString("state_secureurl", MyCityApplication.SECURE_URL);

		CMcDataManager dm = CMcDataManager.getInstance(getActivity().getApplicationContext());
		if(dm != null) {
				dm.saveInstanceState();
		}

	    super.onSaveInstanceState(outState);
	}
	

	/////////////////////////
	//  Methods for loading data
	/////////////////////////


	private void getItemList(int startNo) {
	    // Nothing is requested until the handler exists; any exception is printed and dropped, so
	    // the list stays as it was.
	    try {
	        if(mThreadHandler != null) {

				mDataManager.getMyBoardListInThread(mThreadHandler, mTabId, startNo);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes the view only when it is a direct child of the flipper.
	 */
	private void removeMapView(View view) {
		if(view != null) {
			boolean isFound = findChildView(view);
			if(isFound) {
				mViewFlipper.removeView(view);
			}
		}
	}

	private boolean findChildView(View view) {

		int childCount = mViewFlipper.getChildCount();
		boolean isFound = false;

		for(int i=0; i < childCount; i++)
		{
			// Compares by reference, not with equals.
			if(mViewFlipper.getChildAt(i) == view)
			{
				isFound = true;
				break;
			}
		}

		return isFound;
	}

	 /**
	  * Rows and flags are cleared before page 0 is requested, so the new page is not appended to
	  * old rows. Resetting the saved markers to -1 lets the next near-end scroll request again.
	  * The swipe spinner stops at once rather than when data arrives.
	  */
	 private void refreshList() {
			
  		showError(null, false);

  		mLoadingMore = false;

  		if(null != mAdapter) {
				mAdapter.setHidden(false);
  			mAdapter.clear();
  			mAdapter.notifyDataSetChanged();
        }
  		
  		mLastSavedFirstVisibleItem=-1;
        mLastSavedCount=-1;

  		getItemList(0);

  		if(mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
	  }

  private void showError(String errorMsg, boolean bShow) {
      if(mViewFlipper != null) {
        // The text view is looked up on each call; with no flipper or no such view, nothing
        // changes.
        TextView textView = (TextView) mViewFlipper.findViewById(R.id.id_txtErrorMsg);

        if(textView != null) {
          if(bShow) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(errorMsg);
          } else {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }

	////////////////////////////////////////
	/// Event Click
	////////////////////////////////////////

	public View.OnClickListener mClickListen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Each row carries its CShop as the view tag; a view without one is ignored.
			CShop itemClicked = (CShop) v.getTag();
			if(itemClicked == null) return;

			 mDataManager.setDefaultClickListener(getActivity(), (CShop)itemClicked, null);
		}
	};

	

}
