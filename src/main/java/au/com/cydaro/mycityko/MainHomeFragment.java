/*
 * Shows a scrolling list of shops that is fetched in pages through a shared data manager and
 * filled in as answers reach a main-thread handler. The list reloads from start 0 on a swipe, on a
 * tab click when the manager flags a refresh, or when a detail screen returns OK with a shop
 * number. The scroll listener asks for further pages using the adapter's start number. Each
 * refresh restarts mStaleAnswers, and every request sent is recorded there, so the handler can
 * drop error and list answers to older requests. The category id and the server URLs are saved to
 * and restored from the instance-state bundle.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.CustomSwipeToRefresh;

import java.util.ArrayList;

public class MainHomeFragment extends BaseFragment {
    /**
     * Read from the host activity's intent in onCreate; a restored bundle value replaces it only
     * while it is still 0.
     */
    private int mCategoryId = 0;
    private BoxListAdapter mAdapter;

    /**
     * While true, the scroll listener asks for no more pages. It is set true once the adapter
     * holds at least the server's total, and cleared on refresh or when more rows remain.
     */
    private boolean mLoadingMore = false;
    int mVisibleItemCount, mTotalItemCount, mFirstVisibleItem;
    /**
     * Together with mLastSavedCount, this remembers the first visible position and the adapter
     * count at the last scroll-triggered request. A value of -1 means no request yet, so the next
     * trigger always passes the guard.
     */
    private int mLastSavedFirstVisibleItem = -1;
    private int mLastSavedCount = -1;
    private TextView mTextMessage;

    private CustomSwipeToRefresh mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private CMcDataManager mDataManager;

    /**
     * Created on the main looper in onCreate, so list answers from the data manager's worker are
     * handled on the UI thread.
     */
    private Handler mThreadHandler;

    // Drops the answers to requests made before a refresh.
    private final StaleAnswers mStaleAnswers = new StaleAnswers();

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. An OK result whose data carries a shop_seq_no above 0 reloads the
     * list from the start; any other result only redraws the current rows.
     */
    private ActivityResultLauncher<Intent> refreshActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                try {
                    if (result.getResultCode() == Activity.RESULT_OK
                            && result.getData().getIntExtra("shop_seq_no", 0) > 0) {
                        refreshList();
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

    public static MainHomeFragment newInstance() {
        MainHomeFragment fragment = new MainHomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The same manager instance serves the requests and the saved-state calls.
            mDataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
            Intent intent = getActivity().getIntent();
            mCategoryId = intent.getIntExtra("categoryId", 0);

            // Created here rather than with the view, so the handler and each recreated view share
            // one list.
            mAdapter = new BoxListAdapter(getActivity(), new ArrayList<CShop>(), true);
            mAdapter.setOnClickListen(mClickListen);

            // receives the results of the home list requests
            mThreadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    boolean bLoadingEvent = false;
                    // Error and list answers to requests sent before the latest refresh are
                    // dropped here, before they can clear or extend the new list. Code 1 is never
                    // dropped.
                    if ((inputMessage.what == -1 || inputMessage.what == 3) && mStaleAnswers.isStale()) {
                        return;
                    }
                    // Codes -1 and 3 call setHidden(true) and code 1 calls setHidden(false). A
                    // list answer below may set it again.
                    switch (inputMessage.what) {
                        case -1:
                        case 3:
                            if (mAdapter != null)
                                mAdapter.setHidden(true);
                            break;
                        case 1:
                            if (mAdapter != null)
                                mAdapter.setHidden(false);
                            break;
                    }

                    // Any earlier message is cleared before each answer, so an error stays visible
                    // only until the next answer arrives.
                    showError(null, false);

                    if (inputMessage.what == -1) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            // A failed request empties the list, so only the connect-fail message
                            // shows.
                            mAdapter.clear();
                            mAdapter.setHidden(true);
                            String msg = activity.getResources().getString(R.string.error_connect_fail);
                            showError(msg, true);
                        }

                    } else if (inputMessage.what == 3) {
                        CShopListRet productListRet = (CShopListRet) inputMessage.obj;
                        ArrayList<CShop> products = productListRet.getShopList();
                        int totalCount = productListRet.getCount();

                        // A null or empty page ends loading. The no-items text shows only when the
                        // adapter is also empty, that is, when the first page came back empty.
                        if (products == null || (products != null && products.size() == 0))//end of list
                        {
                            mAdapter.setHidden(true);

                            Activity activity = getActivity();
                            if (activity != null) {
                                int count = mAdapter.getCount();
                                if (count == 0) {
                                    String msg = activity.getResources().getString(R.string.no_item_data);
                                    showError(msg, true);
                                }
                            }
                        } else {
                            // Rows are appended, so pages accumulate until refreshList clears the
                            // adapter.
                            for (CShop item : products) {
                                mAdapter.add(item);
                            }
                            int adapterCount = mAdapter.getCount();
                            // Example: with a total of 50, holding 20 rows after this page gives
                            // mLoadingMore false and setHidden(false), so scrolling may request
                            // more. Holding 50 rows gives mLoadingMore true and setHidden(true),
                            // ending further requests.
                            mLoadingMore = true;
                            if (adapterCount < totalCount) {
                                mLoadingMore = false;
                                if (products.size() == 0) {
                                    if (adapterCount > 0) {
                                        bLoadingEvent = true;
                                    }
                                }
                            } else {
                                bLoadingEvent = true;
                            }
                            mAdapter.setHidden(bLoadingEvent);
                        }

                    }
                }
            };

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restores what onSaveInstanceState wrote, under the same keys. The URLs are static fields
        // of MyCityApplication, so restoring them here changes them for all code that reads those
        // fields.
        if (savedInstanceState != null) {
            if (mCategoryId == 0) {
                mCategoryId = savedInstanceState.getInt("state_categoryid");
            }
            MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
            MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");


            mDataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
            if (mDataManager != null)
                mDataManager.loadInstanceState();
        }

        View rootView = inflater.inflate(R.layout.main_home, container, false);

        mSwipeRefreshLayout = (CustomSwipeToRefresh) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.fab_color, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // A swipe reloads from the first page.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            refreshList();
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.main_home);
        mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Any drag or fling pauses the adapter; onScrolled below resumes it only near the
                // top.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING
                        || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    if (mAdapter != null) {
                        mAdapter.pauseScroll();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mLinearLayoutManager.getItemCount();
                mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Positions beyond 1 keep the adapter paused; at position 0 or 1 it resumes.
                if (mFirstVisibleItem > 1) {
                    if (mAdapter != null) {
                        mAdapter.pauseScroll();
                    }
                } else {
                    if (mAdapter != null) {
                        mAdapter.resumeScroll();
                    }
                }

                // Pagination trigger: fires once the last visible position is within three rows
                // of the end, e.g. first=7, visible=10, total=20, so a fast fling that jumps past
                // that point still requests the next page.
                if ((mFirstVisibleItem + mVisibleItemCount) >= (mTotalItemCount - 3) && (mVisibleItemCount < mTotalItemCount) && (!mLoadingMore)) {
                    int count = mAdapter.getCount();
                    // Both the first visible position and the adapter count must differ from the
                    // last request, so repeated scroll events before the next page lands do not
                    // send it again. For example, a count still at 20 after asking once blocks
                    // until new rows arrive.
                    if ((mFirstVisibleItem != mLastSavedFirstVisibleItem) && (count != mLastSavedCount)) {
                        mLastSavedFirstVisibleItem = mFirstVisibleItem;
                        mLastSavedCount = count;

                        // The start number comes from the adapter and is passed unchanged to the
                        // request.
                        int start_no = mAdapter.getStartNumber();
                        getHomeList(start_no);
                    }
                }
            }
        });

        mTextMessage = (TextView) rootView.findViewById(R.id.id_txtErrorMsg);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void fragmentClicked() {
        // Reloads only when the data manager flags a needed refresh, then clears both the
        // fragment's flag and the manager's flag, so the next click does nothing.
        if (mDataManager.isRequiredRefresh()) {
            Log.d(CMcConstant.TAG, "fragmentClicked-refreshList");
            refreshList();
            setRequireRefresh(false);
            mDataManager.setRequiredRefresh(false);
        }
    }

    @Override
    public void scrollToTop() {
        try {
            if (mRecyclerView != null) {
                // Does nothing before onCreateView has set the recycler view.
                mRecyclerView.smoothScrollToPosition(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {

            // Resumes when the fragment is shown and pauses when it is hidden, pairing with the
            // scroll listener's calls.
            mAdapter.resumeScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.pauseScroll();
        }
    }

    public void refreshList() {
        Log.d(CMcConstant.TAG, "refreshHomeFragment");
        try {
            showError(null, false);

            // Reset before the new request so paging is allowed again. The saved markers below go
            // back to -1 so the first scroll trigger after a refresh passes the guard.
            mLoadingMore = false;

            if (mAdapter != null) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }

            mLastSavedCount = -1;
            mLastSavedFirstVisibleItem = -1;
            // Must come before getHomeList(0) so that request counts as current and earlier ones
            // as stale.
            mStaleAnswers.restart();
            getHomeList(0);

            // The spinner is stopped at once, not when the answer arrives.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // These keys must match those read in onCreateView.
        state.putInt("state_categoryid", mCategoryId);
        state.putString("state_baseurl", MyCityApplication.BASE_URL);
        state.putString("state_secureurl", MyCityApplication.SECURE_URL);

        CMcDataManager dataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
        if (dataManager != null)
            dataManager.saveInstanceState();
        super.onSaveInstanceState(state);
    }

    @Override
    public void onDestroy() {
        if (mThreadHandler != null) {
            // Removes queued answers so none reach the adapter after the fragment is destroyed.
            mThreadHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void getHomeList(int startNo) {
        try {
            if (mDataManager != null && mThreadHandler != null) {
                Log.d(CMcConstant.TAG, "MainHomeFragment - getHomeList");
                mDataManager.getHomeListInThread(mThreadHandler, startNo);
                // Recorded only after the request call returns without throwing; a throw shows the
                // connect-fail message instead.
                mStaleAnswers.sent();
            }
        } catch (Exception e) {
            Activity activity = getActivity();
            if (activity != null) {
                String msg = activity.getResources().getString(R.string.error_connect_fail);
                showError(msg, true);
            }
            e.printStackTrace();
        }
    }

    /**
     * With bShow false the text is only hidden and errMsg is ignored. Nothing happens before
     * onCreateView has found the text view.
     */
    public void showError(String errMsg, boolean bShow) {
        if (mTextMessage != null) {
            if (bShow) {
                mTextMessage.setText(errMsg);
                mTextMessage.setVisibility(View.VISIBLE);
            } else {
                mTextMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each row's view carries its CShop as its tag. The launcher is passed on so a result from the
     * opened screen comes back to the callback registered above.
     */
    public View.OnClickListener mClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CShop product = (CShop) v.getTag();
                if (product != null) {
                    mDataManager.setDefaultClickListener(getActivity(), product, refreshActivityResultLauncher);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
