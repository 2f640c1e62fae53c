/*
 * Shows a paged list of ebooks for one category in a RecyclerView, laid out as rows of two cells,
 * or three when the list view is tagged for extra-large screens. EbookListTask fetches each batch
 * in the background from CMcDataManager, passing the number of ebooks already loaded, and its
 * onPostExecute hands the results to VerticalAdapter. The adapter packs them into rows and adds a
 * loading footer until the server's total is reached. Scrolling near the end starts the next
 * batch, and swipe-to-refresh clears the rows and starts again from zero. Each cell either opens
 * its cached PDF in MuPDFActivity or starts a download through CMcDownloadManager, which reports
 * back through the main-thread Handler so the adapter can flip each ebook's downloading flag.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.cydaro.mycity.datamodel.CEbook;
import au.com.cydaro.mycity.datamodel.CEbookListRet;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcDownloadManager;
import au.com.cydaro.mycity.serverapi.CMcEbookManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.widget.Connectivity;
import au.com.cydaro.mycity.widget.CustomSwipeToRefresh;
import au.com.cydaro.mycity.widget.EbookItem;
import au.com.cydaro.mycity.widget.ProgressWheel;

import com.artifex.mupdf.MuPDFActivity;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * All list state lives in fields of the activity and is shared by the scroll listener, the loading
 * task, the handler and the adapter; only doInBackground runs off the main thread, and it reads
 * mCategoryId, mSeqno and dataManager and writes bError and errorMsg.
 */
public class MyCityEbookActivity extends BaseFragmentActivity {
    /**
     * Language handed to the download manager and written to saved state; restoring falls back to
     * "ko" when the bundle has no value.
     */
    private String mCurrentLang;
    /**
     * When true, getItemCount leaves out the footer row, so the loading indicator disappears.
     */
    private boolean mFooterHidden = false;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listview_ebook_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        try {
            View lstView = findViewById(R.id.ebook_list_view);
            // The layout variant is chosen by the view's tag; a missing tag throws here, and the
            // catch below then finishes the activity.
            boolean bLarge = lstView.getTag().equals("ebook_layout_xlarge");
            if (bLarge) {
                // Rows hold three cells instead of the default two, and VerticalAdapter.add and
                // getEBookCount both depend on this value.
                maxColoume = 3;
            }
            Intent intent = getIntent();
            String title = intent.getStringExtra("title");
            intent.getStringExtra("url");


            dataManager = CMcDataManager.getInstance(getApplicationContext());

            mCurrentLang = dataManager.getCurrentLang();
            // The handler is bound to the main looper, so download callbacks can touch the adapter
            // and show toasts even when they are posted from another thread.
            mHandler = new Handler(Looper.getMainLooper()) {
                /*
                 * handleMessage() defines the operations to perform when
                 * the Handler receives a new Message to process.
                 */
                @Override
                public void handleMessage(Message inputMessage) {
                    // Messages that arrive before the adapter exists are dropped.
                    if (mAdapter == null) {
                        return;
                    }

                    int what = inputMessage.what;
                    switch(what) {
                        // Code 3 clears the downloading flag without a message.
                        case 3:
                            mAdapter.setDownloading(inputMessage.arg1, false);
                        break;
                        // Code 1 marks the ebook as downloading, so the next bind shows its
                        // progress wheel.
                        case 1:
                            mAdapter.setDownloading(inputMessage.arg1, true);
                        break;
                        // Both negative codes clear the flag; they differ only in which toast is
                        // shown.
                        case -1:
                        case -2:
                            mAdapter.setDownloading(inputMessage.arg1, false);
                            if( inputMessage.what == -1)
                                Toast.makeText(getApplicationContext(), R.string.download_error, Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), R.string.download_space_error, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            };

            mDownloadManager = CMcDownloadManager.getInstance(getApplicationContext());
            // The download manager gets this handler, which is how the what/arg1 messages above
            // reach the activity; arg1 carries the ebook seqno matched in setDownloading.
            mDownloadManager.initDownloadManager(mHandler, mCurrentLang);

            // A missing extra gives 0, which the saved-state branch below treats as "not
            // supplied".
            mCategoryId = intent.getIntExtra("categoryId", 0);
            mSeqno = intent.getIntExtra("seqno", 0);
            // title setting
            if( title != null ) {
                setCustomTitle(title);
            } else {
                setCustomTitle(R.string.titleMagazine);
            }

            ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
            if(btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            if( savedInstanceState != null ) {
                // Intent extras win; a saved value is used only when the extra was absent or 0.
                if(mCategoryId == 0) {
                    mCategoryId = savedInstanceState.getInt("state_categoryid");
                }
                if(mSeqno == 0) {
                    mSeqno = savedInstanceState.getInt("state_seqno");
                }
                mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
                // The server URLs are static fields, which are lost when the process is recreated,
                // so they are put back from the bundle before any list request.
                MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
                MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");
                CMcDataManager dataManager = CMcDataManager.getInstance(getApplicationContext());
                // Pairs with saveInstanceState in onSaveInstanceState so the data manager can
                // restore its own state.
                if(dataManager != null)
                    dataManager.loadInstanceState();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }

        mSwipeRefreshLayout = (CustomSwipeToRefresh) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.fab_color,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // A pull-to-refresh gesture rebuilds the list from the first batch.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.id_ebooklist);
        mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        ArrayList< ArrayList<CEbook> > list = new ArrayList<ArrayList<CEbook>>();
        // The adapter starts with no rows, so its only row is the footer, which shows the loading
        // view until the first batch arrives.
        mAdapter = new VerticalAdapter(this, list);
        mRecyclerView.setAdapter(mAdapter);


        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mLinearLayoutManager.getItemCount();
                mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Paging triggers once the last visible row reaches three rows before the end or
                // goes beyond it. Example: 20 rows, first visible 10, 7 visible gives 17 >= 20-3.
                // A fast fling that skips past that row still loads.
                if ((mFirstVisibleItem + mVisibleItemCount) >= mTotalItemCount-3) {
                    // Paging is skipped while every row already fits on screen.
                    if (mVisibleItemCount < mTotalItemCount) {
                        // mLoadingMore is set true in onPostExecute once the server total has been
                        // loaded, so it blocks any further request here.
                        if( mLoadingMore == true ) {
                            return ;
                        }
                        int count = mAdapter.getItemCount();
                        // Scroll events fire many times at the same spot; a new task starts only
                        // when both the first visible row and the adapter size differ from the
                        // last request, which keeps the same batch from being asked for twice.
                        if (mFirstVisibleItem != mLastSavedFirstVisibleItem
                                && count != mLastSavedCount) {
                            mLastSavedFirstVisibleItem = mFirstVisibleItem;
                            mLastSavedCount = count;

                            ebookListTask = new EbookListTask();
                            // The offset sent is the number of real ebooks already loaded, not a
                            // page index; placeholders are not counted.
                            ebookListTask.execute(mAdapter.getEBookCount());
                        }
                    }
                }
            }
        });
        // The first batch is requested with offset 0 as soon as the list is set up.
        ebookListTask = new EbookListTask();
        ebookListTask.execute(0);
    }

    /* Saves the category, language and server URLs so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {

        outState.putInt("state_categoryid", mCategoryId);
        outState.putString("state_currentlanguage", mCurrentLang);
        outState.putInt("state_seqno", mSeqno);
        outState.putString("state_baseurl", MyCityApplication.BASE_URL);
        outState.putString("state_secureurl", MyCityApplication.SECURE_URL);

        // Lets the data manager save its own state; onCreate calls loadInstanceState to match.
        CMcDataManager dataManager = CMcDataManager.getInstance(getApplicationContext());
        if(dataManager != null)
            dataManager.saveInstanceState();
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onPause () {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (ebookListTask != null) {
            // Cancelling makes onPostExecute return early, so a late result does not touch the
            // views of a destroyed activity.
            ebookListTask.cancel(true);
        }
        super.onDestroy();
    }

    public void refreshList()
    {
        // Both flags go back to their starting values so the footer shows again and scroll paging
        // is allowed.
        mFooterHidden = false;
        mLoadingMore = false;
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }

        // Any task still running is cancelled; its onPostExecute sees isCancelled and its rows are
        // never added to the cleared adapter.
        if( ebookListTask != null )
            ebookListTask.cancel(true);
        // Resetting the markers to -1 lets the next scroll-triggered load pass the duplicate check
        // even when the positions match the old ones.
        mLastSavedFirstVisibleItem = -1;
        mLastSavedCount = -1;

        ebookListTask = new EbookListTask();
        ebookListTask.execute(0);

        // The swipe spinner stops at once; progress is shown by the footer row instead.
        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    /**
     * The Integer parameter is the number of ebooks already loaded; a null result means the
     * request failed and errorMsg holds the text to show.
     */
    class EbookListTask extends AsyncTask<Integer , Void, CEbookListRet> implements DialogInterface.OnCancelListener {
        @Override
        protected CEbookListRet doInBackground(Integer ... params) {

            // Only the first argument is used; each call site passes exactly one value.
            int page = params[0];

            try {
                // Any exception leaves bError set and returns null; onPostExecute reads ret only
                // when it is not null.
                CEbookListRet ret = dataManager.getEbookList(mCategoryId, mSeqno,  0, page);
                // The requested offset is stored on the result; if getEbookList returned null,
                // this call throws and is handled by the generic catch below.
                ret.setPage(page);
                return ret;
            } catch (CMcEbookManager.McEbookManagerException e) {
                bError = true;
                errorMsg = e.getLocalizedMessage();
            } catch (UnknownHostException e) {
                // Host lookup and URL errors both show the same connection-failure text instead of
                // the exception's own message.
                bError = true;
                errorMsg = getString(R.string.error_connect_fail);
            } catch (MalformedURLException e) {
                bError = true;
                errorMsg = getString(R.string.error_connect_fail);
            } catch (Exception e) {

                bError = true;
                errorMsg = e.getLocalizedMessage();
            }
            return null;
        }

        /**
         * Runs on the main thread before doInBackground, clearing the previous error so a retry
         * starts with the message hidden.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            bError = false;
            showError(false);
        }

        /**
         * Finishes the activity when a dialog this task listens to is cancelled.
         */
        public void onCancel(DialogInterface dialog) {
            finish();
        }

        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(CEbookListRet ret) {
            // A task cancelled by refreshList or onDestroy leaves the adapter untouched.
            if( isCancelled()) {
                return;
            }
            // A null result means this task failed; the shared bError flag is not read here, so
            // another task's failure does not hide this task's success.
            if (ret == null) {
                showError(true);
            } else {
                ArrayList<CEbook> ebooklist = ret.getEbookList();
                int totalCount = ret.getCount();

                // An empty result shows the no-data message in the same text view used for errors,
                // and the footer is hidden.
                if( totalCount == 0 )
                {
                    TextView tvMessage = (TextView) findViewById(R.id.id_txtErrorMsg);
                    tvMessage.setText(getString(R.string.no_item_data));
                    tvMessage.setVisibility(View.VISIBLE);
                    setHidden(true);
                } else {
                    for (CEbook item : ebooklist) {
                        // Ebooks that the download manager is still fetching keep their
                        // downloading flag, so the progress wheel comes back after a refresh.
                        if(mDownloadManager.isDownloading(item.getEbookSeqno()))
                            item.setIsDownloading(true);
                        mAdapter.add(item);
                    }
                    // Example with total 10: after 6 loaded, mLoadingMore is false and the footer
                    // stays; after 10 loaded, mLoadingMore is true and the footer hides; an empty
                    // batch with 6 loaded hides the footer but leaves paging enabled.
                    int totalLoaded = mAdapter.getEBookCount();
                    mLoadingMore = true;
                    boolean finished = true;
                    if (totalCount > totalLoaded) {
                        mLoadingMore = false;
                        finished = ebooklist.size() == 0 && totalLoaded > 0;
                    }
                    setHidden(finished);
                    // Rows may have been added to or replaced in place, so the whole list is
                    // redrawn.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Shows or hides the shared message view; when shown it displays errorMsg, the text
         * written by the last failing doInBackground.
         */
        protected void showError(boolean bShow) {
            TextView tvMessage = (TextView) findViewById(R.id.id_txtErrorMsg);
            if (tvMessage != null) {
                if( bShow ) {
                    tvMessage.setText(errorMsg);
                    tvMessage.setVisibility(View.VISIBLE);
                } else {
                    tvMessage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The ebook is expected in the app cache directory under its file name, the same place
     * CMcHelper.isFileExist is asked about during binding.
     */
    private void openEbookFile(CEbook eb)
    {
        Uri uri = Uri.parse(this.getCacheDir().getAbsolutePath() + "/" + eb.getEbookFile());
        Intent muPDFintent = new Intent(getApplicationContext(), MuPDFActivity.class);

        muPDFintent.putExtra("title", eb.getTitle());
        muPDFintent.setAction(Intent.ACTION_VIEW);
        muPDFintent.setData(uri);
        startActivity(muPDFintent);

        // After launching the viewer, the open is recorded as a check-in, using the ebook seqno as
        // the store id and the current category.
        CShop shop = new CShop();
        shop.setCategoryId(mCategoryId);
        shop.setStoreId(eb.getEbookSeqno());
        dataManager.checkedInShop(shop);
    }

    /**
     * The wheel is passed on so the download manager can update this cell's progress while it
     * downloads.
     */
    private void downloadEbook(CEbook eb, ProgressWheel wheel)
    {
        mDownloadManager.downloadEbook(eb, wheel);
    }

    /**
     * Category and seqno sent with every list request; both come from the intent or saved state.
     */
    private int mCategoryId;
    private int mSeqno;
    private EbookListTask ebookListTask;
    /**
     * Set true by doInBackground on any failure and cleared in onPreExecute; onPostExecute decides
     * by the null result instead.
     */
    private boolean bError;
    private String errorMsg;
    private CMcDataManager dataManager;
    private CMcDownloadManager mDownloadManager;

    private Handler mHandler;
    /**
     * Cells per row: 2 by default, 3 for the extra-large layout.
     */
    private int maxColoume = 2;
    /**
     * True once everything the server reports has been loaded; while true the scroll listener
     * starts no new task.
     */
    private boolean mLoadingMore = false;

    /**
     * Written by the scroll listener on each scroll event and read only there.
     */
    int mFirstVisibleItem, mVisibleItemCount, mTotalItemCount;

    /**
     * Position and adapter size at the last scroll-triggered request, used to skip repeated
     * requests; -1 means none yet.
     */
    private int mLastSavedFirstVisibleItem = -1;
    private int mLastSavedCount = -1;

    private RecyclerView mRecyclerView;
    private VerticalAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    private CustomSwipeToRefresh mSwipeRefreshLayout;

    /**
     * Hiding the footer changes the item count, so the adapter must be told the data changed.
     */
    public void setHidden(boolean hidden) {
        mFooterHidden = hidden;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Gives access to the main-thread handler that turns download messages into adapter updates.
     */
    public Handler getHandler() {
        return mHandler;
    }
    /**
     * The footer type sits at the position just after the last row of ebooks.
     */
    private final static int TYPE_FOOTER = -1;
    private final static int TYPE_ITEM = 1;

    /**
     * Holds one row; its view is a LinearLayout whose children are EbookItem cells, created on
     * first bind and reused after that.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    /**
     * Holds the loading row inflated from listview_loading.
     */
    public class FooterHolder extends RecyclerView.ViewHolder {
        public View mView;

        public FooterHolder(View view) {
            super(view);
            mView = view;
        }

        /**
         * GONE collapses the row, so a hidden footer takes no space.
         */
        public void setHidden(boolean hidden) {
            if (hidden) {
                mView.setVisibility(View.GONE);
            } else {
                mView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each position is one row, a list of up to maxColoume ebooks; short rows are padded with
     * placeholder ebooks whose seqno is -1, and one extra position holds the footer.
     */
    private class VerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context mContext;
        private ArrayList<ArrayList<CEbook>> mEbookGroup;
        private int mBackground;
        private final TypedValue mTypedValue = new TypedValue();

        public VerticalAdapter(Context _context, ArrayList<ArrayList<CEbook>> _items) {
            // The theme's selectable background is resolved once here and given to every cell as
            // its card background.
            _context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mContext = _context;
            mEbookGroup = _items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view;

            // getItemViewType produces only these two types.
            if(viewType == TYPE_ITEM) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_ebook_list, parent, false);
                holder = new ViewHolder(view);
            } else if (viewType == TYPE_FOOTER) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_loading, parent, false);
                holder = new FooterHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if( holder instanceof FooterHolder ){
                ((FooterHolder) holder).setHidden(mFooterHidden);
            } else if( holder instanceof ViewHolder ){
                LinearLayout layout = (LinearLayout)((ViewHolder) holder).mView;
                // This is the adapter's own row list, so the padding below stays in it, and add
                // later fills those placeholder slots.
                final ArrayList<CEbook> item = (ArrayList<CEbook>) getItem(position);
                EbookItem view;
                int count = item.size();
                // pad the row with placeholder entries so every row has maxColoume cells
                if( count < maxColoume ) {
                    for (int i = 0; i < (maxColoume - count); i++) {
                        CEbook eb = new CEbook();
                        eb.setEbookSeqno(-1);
                        item.add(eb);
                    }
                }
                layout.setWeightSum(maxColoume);
                int index = 0;
                for (final CEbook eb : item) {
                    // Cells are created only when the row layout lacks a child at this index; a
                    // recycled row reuses its existing cells, and the loop below resets their
                    // state.
                    view = (EbookItem) layout.getChildAt(index);
                    if (view == null) {
                        view = new EbookItem(mContext, 2, eb.getEbookSeqno(), maxColoume);

                        if( eb.getEbookSeqno() == -1 )
                            view.setVisibility(View.INVISIBLE);

                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        view.setLayoutParams(param);
                        view.setCardViewBackgroundResource(mBackground);

                        layout.addView(view);
                    }
                    final EbookItem current = view;
                    if( current != null ) {
                        // Placeholder slots keep their width, because the cell is INVISIBLE rather
                        // than GONE, but both buttons are removed.
                        if (eb.getEbookSeqno() == -1) {
                            if (current != null) {
                                current.setVisibility(View.INVISIBLE);
                                current.mViewButton.setVisibility(View.GONE);
                                current.mDnButton.setVisibility(View.GONE);
                            }
                            index++;
                            continue;
                        }
                        current.setVisibility(View.VISIBLE);
                        final ProgressWheel progressWheel = current.mProgressWheel;
                        if( progressWheel != null ) {
                            // The wheel is hidden by default, and a recycled cell shows it only
                            // when this ebook is downloading.
                            progressWheel.setVisibility(View.INVISIBLE);
                            if(eb.getIsDownloading() == true) {
                                // A recycled cell that was tracking another download first drops
                                // that ebook's wheel from the download manager, so progress for it
                                // stops moving this cell's wheel.
                                if(current.mbDownloading == true) {
                                    mDownloadManager.removeProgressWheel(current.mSeqno);
                                }
                                progressWheel.setVisibility(View.VISIBLE);
                                // The download manager now updates this wheel for this ebook, and
                                // the cell records which seqno it tracks for the next rebind.
                                mDownloadManager.setProgressWheel(eb.getEbookSeqno(), progressWheel);
                                current.mSeqno = eb.getEbookSeqno();
                                current.mbDownloading = eb.getIsDownloading();
                            }
                        }
                        String coverImageFile = eb.getCoverImageFile();
                        current.setCoverImage(eb.getEbookPathServer() + coverImageFile, coverImageFile);
                        current.mTitleText.setText(eb.getTitle());
                        // Presence of the file is checked once per bind; the click listeners below
                        // capture this value, so they reflect the state at bind time.
                        final boolean bExist = CMcHelper.isFileExist(mContext, eb.getEbookFile());
                        if( current.mViewButton != null && current.mDnButton != null) {
                            // The download button shows when the file is missing or a download is
                            // in progress; otherwise the view button shows.
                            if (!bExist || (bExist && eb.getIsDownloading() == true)) {
                                current.showDnButton();
                            } else {
                                current.showViewButton();
                            }
                            current.mViewButton.setEnabled(bExist);
                            current.mViewButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openEbookFile(eb);
                                }
                            });
                            current.mDnButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Off Wi-Fi the user must confirm before downloading; on Wi-Fi
                                    // the download starts at once.
                                    if (!Connectivity.isConnectedWifi(getApplicationContext())) {
                                        String title = getString(R.string.download_ebook);
                                        String msg = getString(R.string.confirm_download);
                                        String ok = getString(R.string.ok);
                                        String cancel = getString(R.string.cancel);

                                        AlertDialog.Builder alertDlg = new AlertDialog.Builder(MyCityEbookActivity.this);
                                        alertDlg.setTitle(title).setMessage(msg)
                                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        downloadEbook(eb, progressWheel);
                                                    }
                                                })
                                                .setNegativeButton(cancel, null);
                                        AlertDialog dlg = alertDlg.create();
                                        dlg.show();
                                        // Dialog buttons exist only after show, so the color is
                                        // set after it.
                                        Button positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                                        if( positiveButton != null )
                                            positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));

                                    } else {
                                        downloadEbook(eb, progressWheel);
                                    }
                                }
                            });
                        }
                        // A tap on the cell opens the ebook only if the file existed when the row
                        // was bound.
                        current.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (bExist) {
                                    openEbookFile(eb);
                                }
                            }
                        });
                    }
                    index++;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Example: 4 rows give 5 positions with the footer, or 4 when the footer is hidden.
            int itemCount = mEbookGroup.size();
            itemCount+=1; // Footer Count

            if(mFooterHidden == true)
                return mEbookGroup.size();
            return itemCount;
        }

        public int getItemViewType(int position) {
            int type = TYPE_ITEM;

            // Only the position just after the last row is the footer; with the footer hidden that
            // position is never requested.
            if( position == mEbookGroup.size() ) {
                type = TYPE_FOOTER;
            }

            return type;
        }

        public ArrayList<CEbook> getItem(int position) {
            return mEbookGroup.get(position);
        }

        public void clear() {
            mEbookGroup.clear();
        }

        /**
         * Puts an ebook into the first row that already holds the same seqno or a placeholder,
         * replacing that slot; otherwise into the first row with room; otherwise into a new row.
         * Example with 2 columns: rows [[A,B],[C,placeholder]] plus D gives [[A,B],[C,D]].
         */
        public void add(CEbook eb) {
            boolean result = false;
            if (mEbookGroup.size() != 0) {
                for( ArrayList<CEbook> item : mEbookGroup ) {
                    int index = 0;
                    boolean delete =false;
                    // replace an entry with the same seqno or a placeholder slot
                    for( CEbook ebook : item ) {
                        // Matching on seqno means a repeated ebook replaces its earlier copy
                        // instead of taking a second cell.
                        if( ebook.getEbookSeqno() == eb.getEbookSeqno() || ebook.getEbookSeqno() == -1 ) {
                            delete = true;
                            break;
                        }
                        index++;
                    }

                    if( delete )
                        item.set(index, eb);

                    // A row with neither a match nor room is skipped, and the scan moves on to the
                    // next row.
                    if( delete == false && item.size() < maxColoume ) {
                        item.add(eb);
                        result=true;
                        break;
                    } else if( delete) {
                        result=true;
                        break;
                    }
                }
                // No row accepted the ebook, so it starts a new row of one.
                if( result == false ) {
                    ArrayList<CEbook> list = new ArrayList<CEbook>();
                    list.add(eb);
                    mEbookGroup.add(list);
                }
            } else  {
                ArrayList<CEbook> list = new ArrayList<CEbook>();
                list.add(eb);
                mEbookGroup.add(list);
            }
        }

        /**
         * Sets the downloading flag on every entry with this seqno and redraws; the break leaves
         * only the current row, so the other rows are still scanned.
         */
        public void setDownloading(int eid, boolean bSet) {
            for( ArrayList<CEbook> item : mEbookGroup ) {
                for( CEbook ebook : item ) {
                    if(ebook.getEbookSeqno() == eid ) {
                        ebook.setIsDownloading(bSet);
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        public int getEBookCount() {
            // Counts real ebooks, skipping placeholders. Example: [[A,B],[C,placeholder]] gives 3;
            // with no rows the fallback rows times maxColoume is 0.
            int total = mEbookGroup .size() * maxColoume;
            int count = 0;
            for( ArrayList<CEbook> item : mEbookGroup ) {
                for( CEbook ebook : item ) {
                    if (ebook.getEbookSeqno() != -1)
                        count++;
                }
            }
            if( count>0 )
                total = count;

            return total;
        }
    }

}
