/*
 * Shows the detail screen of one poll item and lets the user vote, read and write reviews, like,
 * collect, send a note, share or report it. The item comes from CMcDataManager's param data, or is
 * loaded by ShopItemTask from the categoryId and itemId extras. After that, initView builds the
 * layout and UpdateView fills in the title, poll, description, review list, photo gallery and
 * toolbar actions. Every user action checks login through the user manager; when logged out, a
 * dialog opens the profile screen through one of the launchers registered in the constructor, and
 * an OK result replays the same action. Vote results and review pages arrive as Messages on two
 * main-looper handlers, and a Timer advances the gallery until it is paused.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CNote;
import au.com.cydaro.mycity.datamodel.CPoll;
import au.com.cydaro.mycity.datamodel.CPollAnswer;
import au.com.cydaro.mycity.datamodel.CReview;
import au.com.cydaro.mycity.datamodel.CReviewListRet;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.likebutton.LikeButton;
import au.com.cydaro.mycity.likebutton.OnAnimationEndListener;
import au.com.cydaro.mycity.likebutton.OnLikeListener;
import au.com.cydaro.mycity.serverapi.CMcAdvertiseManager;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.serverapi.McHttpApi;
import au.com.cydaro.mycity.widget.MyCityListView;
import au.com.cydaro.mycity.widget.PageControl;
import au.com.cydaro.mycity.widget.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DetailPollViewActivity extends BaseFragmentActivity implements OnLikeListener, OnAnimationEndListener {

    /**
     * Language code read once from the data manager in onCreate and passed to every localized name
     * and title lookup.
     */
    private String mCurrentLang;
    /**
     * Gallery auto-advance timer. Null means not running: resumeScroll only creates one when this
     * is null, and pauseScroll cancels it and clears the field, so at most one timer thread exists
     * at a time.
     */
    private Timer mTimer;
    /**
     * Either read from the intent, when no param data exists, or taken from the shop. It may be
     * swapped for the shop's root category id when the local category table does not know it.
     */
    private int mCategoryId;
    private int mItemId;
    public ToggleButton mLikeButton;
    /**
     * Local copy of the shop's collect flag. writeCollect toggles it, and the logged-out click
     * path uses it to put the toggle back to its real state.
     */
    private boolean mIsCollected = false;
    /**
     * Set to true by writeCollect only when an item is removed from the collection, never when it
     * is added.
     */
    private boolean mIsChangedCollectStatus = false;
    /**
     * Filled by getCmtReviewType from the category; setToolbarButtonAction shows and wires the
     * note action only when it is true.
     */
    private boolean mCanNote = false;
    /**
     * Review loading spinner, looked up in updateReviewComment; mThreadReviewHandler shows or
     * hides it per message code, and skips it while it is still null.
     */
    private ProgressBar mProgress;
    private ReviewAdapter mReviewAdapter;
    private MyCityListView mReviewListView;
    private CMcAdvertiseManager mAdManager;

    private String mOriginalTitle;
    /**
     * "More" row added below the first page of reviews; tapping it opens the full review board
     * instead of a single review.
     */
    private View mFooter;
    /**
     * Passed as the footer's data object. The item-click listener compares a row's id against it,
     * since ListView's wrapping adapter reports -1 as the id of header and footer rows.
     */
    private final long MORE_CODE = -1;
    private boolean mScrolled = false;
    /**
     * Resource id of the theme's selectableItemBackground, resolved in onCreate. It is applied to
     * clickable answer rows while voting and replaced with 0 in the result view.
     */
    private int mBackground;
    private CMcDataManager mDataManager;
    private CShop mCurrentShop;
    /**
     * Handler bound to the main looper at construction; runnableOnNext posts through it so the
     * Timer thread never touches the ViewPager2 directly.
     */
    private final Handler mHandler = new Handler();
    /**
     * Local like state and count, seeded from the shop in setToolbarButtonAction and changed
     * optimistically by writeLike before the server call.
     */
    private boolean mIsLiked = false;
    private int mLikeCount = 0;
    private String mItemTitle;

    /**
     * Page dots under the gallery, sized to the image count and moved in onPageSelected.
     */
    private PageControl mPageCtrl;
    /**
     * Weak reference to the gallery pager, read by the timer runnable and by photo clicks; the
     * runnable stops when the reference has been cleared.
     */
    private WeakReference<ViewPager2> mGalleryReference;
    /**
     * Cache directory path with a trailing slash, used as the folder for DownloadFromUrl.
     */
    private String PATH;
    /**
     * Shows the item title when it contains HTML tags; it starts hidden in initView and UpdateView
     * shows it only in that case.
     */
    WebView mWebView;

    /**
     * Copied from the poll in UpdateView. A value of 1 uses the general layout with up to five
     * answers; any other value uses the two-answer VS layout.
     */
    private int mPollType = 1;
    /**
     * For VS polls, 1 selects the image layout. Other values select the text layout, and the
     * answer wiring checks for 2 to treat answers as text.
     */
    private int mVSType = 1;
    /**
     * Both copied from the poll; if either is true, UpdateView shows results instead of the voting
     * view. getRemainDates can also set the expired flag when the end date has passed.
     */
    private boolean mIsVoted = false;
    private boolean mIsExpired = false;

    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Category rate/comment type. 0 or 2 means comment mode, with comment labels and no stars. Any
     * other value means review mode, with the request_review button, review labels and star
     * ratings. 1 and 10 also set an offset height on the review list.
     */
    private int mCmtReviewType;
    private Handler mThreadPollHandler;
    private Handler mThreadReviewHandler;
    /**
     * Answer tapped while logged out. The poll login launcher reads it to reopen the joining
     * dialog, and choosing not to join clears it.
     */
    private CPollAnswer mTempPollAnswer = null;

    /**
     * All launchers are registered in the constructor, because registerForActivityResult must run
     * before the activity reaches STARTED; registering them later in a click handler would throw.
     */
    private ActivityResultLauncher<Intent> reviewResultLauncher;
    private ActivityResultLauncher<Intent> loginForPollResultLauncher;
    private ActivityResultLauncher<Intent> loginForReviewResultLauncher;
    private ActivityResultLauncher<Intent> loginForNoteResultLauncher;
    private ActivityResultLauncher<Intent> loginForLikeResultLauncher;
    private ActivityResultLauncher<Intent> loginForCollectResultLauncher;
    private ActivityResultLauncher<Intent> loginForShareResultLauncher;


    /**
     * Registers one launcher for the review screen and one login launcher per action. Each login
     * launcher only reacts to RESULT_OK and then replays the action that asked for login, so a
     * cancelled login leaves the screen unchanged.
     */
    public DetailPollViewActivity() {
        super();

        // Initialize the ActivityResultLauncher for the review activity
        reviewResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Runs when the review board returns. It copies the new average rating and
                    // review count into the shop, redraws through UpdateView (which also clears
                    // and reloads the review list), and marks this activity's own result as OK so
                    // its caller can refresh.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent returnData = result.getData();
                        // Handle data returned from MyCityBoardReviewActivity
                        if (returnData != null) {
                            // Missing extras default to 0, so a return without data resets the
                            // rating and count to 0.
                            float b = returnData.getFloatExtra("star", 0);
                            int c = returnData.getIntExtra("r_cnt", 0);

                            mCurrentShop.setRating(b);
                            mCurrentShop.setReviewCount(c);

                            try {
                                UpdateView();
                                setResult(RESULT_OK, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );

        loginForPollResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // User has logged in, proceed to joining poll
                        showJoiningDialog(mTempPollAnswer);
                    }
                }
        );

        // ActivityResultLauncher to handle login result for writing a review
        loginForReviewResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // User has logged in, proceed to write the review
                        writeCmtReview();
                    }
                }
        );

        loginForNoteResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // User has logged in, proceed to write the note
                        sendNote();
                    }
                }
        );

        loginForLikeResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // User has logged in, proceed to write the like
                        writeLike();
                    }
                }
        );

        loginForCollectResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // User has logged in, proceed to write the collect
                        writeCollect();
                    }
                }
        );

        loginForShareResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // User has logged in, proceed to sharing
                        doSharing();
                    }
                }
        );

    }

    /**
     * Setup order matters. The background attribute, cache path and both handlers are created
     * before the shop is resolved, because initView, through UpdateView and updateReviewComment,
     * sends requests that reply to mThreadReviewHandler. Any exception is only logged, which can
     * leave the activity without a layout.
     */
    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);

        try {
            // Passing true resolves theme references, so resourceId holds a drawable id that
            // setBackgroundResource can use.
            this.getTheme().resolveAttribute(R.attr.selectableItemBackground,
                    this.mTypedValue, true);
            this.mBackground = this.mTypedValue.resourceId;

            PATH = this.getCacheDir().getAbsolutePath();
            PATH += "/";
            // Receives the server reply to joiningPoll on the main thread. Code 3 means the vote
            // was recorded and arg1 holds the chosen answer's seqno. Code -1 hides the spinner and
            // switches to results only when arg1 is positive and obj carries a message.
            this.mThreadPollHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case -1:
                            ProgressBar pb1 = findViewById(R.id.poll_join_loading_spinner);
                            if (pb1 != null) {
                                pb1.setVisibility(View.GONE);
                            }

                            // When arg1 is 0 or obj is null, only the spinner is hidden and the
                            // voting view stays, so the user can try again.
                            if (msg.arg1 > 0 && msg.obj != null) {
                                final CPoll poll = mCurrentShop.getPoll();
                                if (poll != null) {
                                    poll.setVoted(true);
                                    showResultView(poll.getAnswerList());

                                    String errorMessage = (String) msg.obj;

                                    // An empty message still switches to the results view; the
                                    // alert only appears when there is text to show.
                                    if (errorMessage != null && errorMessage.length() > 0) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(DetailPollViewActivity.this);
                                        builder.setMessage(errorMessage).setCancelable(false)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                        AlertDialog alert = builder.create();
                                        alert.setTitle(getString(R.string.app_name));
                                        alert.setIcon(R.drawable.icon_alert);
                                        alert.show();

                                        Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                        if (button != null) {
                                            button.setTextColor(getResources().getColor(
                                                    R.color.positive_button_color));
                                        }
                                    }

                                }
                            }
                            break;
                        case 3:
                            ProgressBar pb = findViewById(R.id.poll_join_loading_spinner);
                            if (pb != null) {
                                pb.setVisibility(View.GONE);
                            }

                            final CPoll poll = mCurrentShop.getPoll();
                            if (poll != null) {
                                ArrayList<CPollAnswer> answerList = poll.getAnswerList();
                                // Counts the vote locally instead of reloading. For example, with
                                // answers at 4 and 6 votes (total 10), a vote for the first gives
                                // 5 and 11. The loop stops at the first matching seqno; if none
                                // matches, the counts stay the same but the poll is still marked
                                // voted.
                                for (CPollAnswer ans : answerList) {
                                    if (ans.getSeqno() == msg.arg1) {
                                        ans.setUserCount(ans.getUserCount() + 1);
                                        poll.setTotalUserCount(poll.getTotalUserCount() + 1);
                                        break;
                                    }
                                }

                                // Builds "<total label> <n><joined suffix>", the same format
                                // UpdateView uses, so the header reads the same before and after a
                                // vote.
                                String strTotal = String.format("%s %d%s", getResources().getString(R.string.poll_total),
                                        poll.getTotalUserCount(),
                                        getResources().getString(R.string.poll_joined_user_count));

                                TextView detailtotalUserCntTextView = (TextView) findViewById(R.id.detail_total_user_count);
                                if (detailtotalUserCntTextView != null)
                                    detailtotalUserCntTextView.setText(strTotal);

                                poll.setVoted(true);
                                showResultView(answerList);
                            }

                            break;
                    }
                }
            };

            // Message 1 shows the review spinner, 3 delivers a page of reviews, and -1 reports a
            // connection failure. 3 and -1 both hide the spinner before their own handling.
            this.mThreadReviewHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                        case 3:
                        case -1:
                            if (mProgress != null) {
                                if (msg.what == 1) {
                                    mProgress.setVisibility(View.VISIBLE);
                                } else {
                                    mProgress.setVisibility(View.INVISIBLE);
                                }
                            }
                            break;
                    }
                    if (msg.what == -1) {

                        TextView v = findViewById(R.id.comment_review_empty_txt);
                        if (v != null) {
                            v.setText(getString(R.string.error_connect_fail));
                            v.setVisibility(View.VISIBLE);
                        }
                    } else if (msg.what == 3) {
                        // For code 3, obj must be a CReviewListRet. getCount is the server's
                        // total, which can be larger than the page in the list.
                        CReviewListRet reviewData = (CReviewListRet) msg.obj;
                        ArrayList<CReview> reviewlist = reviewData.getReviewList();
                        int reviewCount = reviewData.getCount();

                        // With no reviews, the footer is hidden and the empty label becomes a tap
                        // target for writing one. The "write the first review" text is set only
                        // for store type 1; other types keep the label's existing text.
                        if (reviewlist == null || (reviewlist != null && reviewlist.size() == 0)) {
                            if (mFooter != null)
                                mFooter.setVisibility(View.GONE);

                            TextView v = findViewById(R.id.comment_review_empty_txt);
                            if (v != null) {
                                if (mCurrentShop.getStoreType() == 1)
                                    v.setText(getString(R.string.review_write_first));

                                v.setVisibility(View.VISIBLE);
                                v.setClickable(true);
                                v.setOnClickListener(onBtnCmtReviewEvent);
                            }
                        } else {
                            TextView v = findViewById(R.id.comment_review_empty_txt);
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }

                            // ReviewAdapter.add appends to the backing list without notifying, so
                            // the notifyDataSetChanged call at the end of this branch is what
                            // refreshes the list.
                            for (CReview r : reviewlist) {
                                mReviewAdapter.add(r);
                            }

                            // The footer appears only while fewer reviews are loaded than the
                            // server total. For example, 5 loaded of 12 shows "more"; 5 of 5 hides
                            // it.
                            if (mReviewAdapter.getCount() >= reviewCount) {
                                hideFooterView();
                            } else {
                                showFooterView();
                            }

                            String btntext;
                            // Labels are rebuilt only when the server count differs from the
                            // shop's cached count. When they match, the labels UpdateView already
                            // drew stay in place.
                            if (reviewCount != mCurrentShop.getReviewCount()) {
                                mCurrentShop.setReviewCount(reviewCount);

                                CCategory category = mDataManager.getCategory(mCategoryId);
                                if (category != null && category.isRateCommentAvailable()) {
                                    String tCommentCount = getString(R.string.CommentsText_Ko);
                                    int cmtCount = mCurrentShop.getReviewCount();

                                    // A positive restricted total on the first review replaces the
                                    // plain review count in the label.
                                    CReview r = reviewlist.get(0);
                                    if (r != null && r.getRestrictedTotalCount() > 0) {
                                        cmtCount = r.getRestrictedTotalCount();
                                    }

                                    if (cmtCount > 0) {
                                        tCommentCount = String.format("%d%s", cmtCount, getString(R.string.comment_number_text));
                                    }

                                    btntext = getString(R.string.CommentButtonTitle);
                                    // Comment types (0 and 2) keep the comment button text and
                                    // comment count label built above.
                                    if (mCmtReviewType == 0 || mCmtReviewType == 2) {

                                    } else {
                                        btntext = getString(R.string.request_review);
                                        tCommentCount = getString(R.string.ReviewText_Ko);
                                        if (cmtCount > 0)
                                            tCommentCount = String.format("%d%s", cmtCount, getString(R.string.review_number_text));
                                    }

                                    TextView commentCountView = (TextView) findViewById(R.id.comment_review_txt);
                                    if (commentCountView != null) {
                                        commentCountView.setText(tCommentCount);
                                    }

                                    Button b = (Button) findViewById(R.id.btn_comment_review_add);
                                    if (b != null) {
                                        b.setOnClickListener(onBtnCmtReviewEvent);
                                        b.setText(btntext);
                                    }

                                    TextView cmtCountView = (TextView) findViewById(R.id.comment_count);
                                    if (cmtCountView != null) {
                                        cmtCountView.setText(String.format("%d", mCurrentShop.getReviewCount()));
                                    }
                                }
                            }
                        }
                        // Runs for every code-3 message, including the empty case, so a cleared
                        // adapter is also redrawn.
                        mReviewAdapter.notifyDataSetChanged();
                    }
                }
            };
            // Both managers are singletons built from the application context, so they do not hold
            // a reference to this activity.
            this.mAdManager = CMcAdvertiseManager.getInstance(getApplicationContext());
            this.mDataManager = CMcDataManager.getInstance(getApplicationContext());
            this.mCurrentLang = mDataManager.getCurrentLang();

            // The previous screen hands the item over through param data. Without it, both intent
            // ids must be positive to load the item in the background; otherwise the activity
            // closes at once.
            this.mCurrentShop = mDataManager.getParamData();
            if (mCurrentShop == null) {
                Intent intent = this.getIntent();
                mCategoryId = intent.getIntExtra("categoryId", 0);
                mItemId = intent.getIntExtra("itemId", 0);
                if ((this.mCategoryId > 0) && (this.mItemId > 0)) {
                    new ShopItemTask().execute();
                } else {
                    finish();
                }
            } else {
                mCategoryId = mCurrentShop.getCategoryId();
                // If the shop's category is not known locally, a non-zero root category id
                // replaces it, so later category lookups for titles, review type and notes can
                // succeed.
                CCategory category = mDataManager.getCategory(mCategoryId);
                if (category == null) {
                    int pCategoryId = mCurrentShop.getRootCategoryId();
                    if (pCategoryId != 0)
                        mCategoryId = pCategoryId;
                }

                // Only this branch builds the view synchronously; in the other branch ShopItemTask
                // calls initView after loading.
                this.initView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the item on a worker thread when no param data was handed over. The first shop in
     * the result becomes the current shop and is stored back as param data before initView. An
     * empty list closes the activity.
     */
    class ShopItemTask extends AsyncTask<String, String, CShopListRet> {

        Boolean bError = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected CShopListRet doInBackground(String... arg0) {
            CShopListRet data = null;
            try {
                data = mDataManager.getShopItem(mCategoryId, mItemId);
            } catch (Exception e) {
                e.printStackTrace();
                bError = true;
                finish();
            }
            return data;
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(CShopListRet result) {
            // A null result means the fetch threw; doInBackground has already called finish, so
            // nothing is built.
            if (result == null)
                return;

            ArrayList<CShop> shopList = result.getShopList();
            if (shopList != null && shopList.size() > 0) {
                mCurrentShop = shopList.get(0);
                // Storing the loaded shop as param data lets other screens that read param data
                // see the same object.
                mDataManager.setParamData(mCurrentShop);

                initView();
            } else {
                finish();
            }
        }

    }

    /**
     * Adds the report action to the toolbar; it is handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.poll_report_activity_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Opens a mail chooser addressed to the configured report address. The subject is "[
            // <report label> - <storeId> ]", and the body lists the item name, its id, the device
            // platform and a comment prompt, each on its own CRLF line.
            case R.id.action_report:
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.poll_report_email)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("[ %s - %d ]", getString(R.string.poll_report), mCurrentShop.getStoreId()));
                String message = String.format("%s: %s\r\n%s: %d\r\n%s: Android\r\n%s", getString(R.string.poll_report_title),
                        mCurrentShop.getName(mCurrentLang),
                        getString(R.string.poll_report_id), mCurrentShop.getStoreId(),
                        getString(R.string.poll_report_device),
                        getString(R.string.poll_report_comment));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                // The chooser lets the user pick any app that accepts the send intent; its title
                // is left empty.
                startActivity(Intent.createChooser(emailIntent, ""));

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reapplies the web view theme each time the screen returns, because the system night mode may
     * have changed while it was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateWebViewNightMode();
        // Restarts gallery auto-advance stopped in onPause.
        if (mGalleryReference != null && mCurrentShop != null && mCurrentShop.getImages() != null
                && mCurrentShop.getImages().size() > 1) {
            resumeScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseScroll();
    }

    /**
     * Inflates the detail layout, sets up the toolbar, scroll handling and web view, then fills
     * everything in through UpdateView. Any exception here closes the activity.
     */
    private void initView() {
        this.setContentView(R.layout.detail_poll);

        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Only custom views show in the action bar; the back button and title are set
                // later in UpdateView.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }

            NestedScrollView scrollview = (NestedScrollView) findViewById(R.id.detail_scrollview);
            if (scrollview != null) {
                final View galleryViewLayout = findViewById(R.id.detail_image_gallery);
                // Stops the gallery timer once the gallery has scrolled past the toolbar and
                // starts it again when it comes back. For example, with a 56 px toolbar and a 300
                // px gallery, scrollY 357 pauses and 356 resumes. Nothing changes while the
                // gallery is hidden or has no height yet.
                scrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
                                               int oldScrollX, int oldScrollY) {
                        // pause the gallery auto-scroll once it has scrolled out of view,
                        // resume it when it comes back
                        int headerHeight = 0;
                        if (toolbar != null)
                            headerHeight = toolbar.getHeight();

                        int galleryHeight = 0;
                        if (galleryViewLayout != null && galleryViewLayout.isShown()) {
                            galleryHeight = galleryViewLayout.getHeight();
                        }

                        if (galleryHeight > 0) {
                            if (scrollY > galleryHeight + headerHeight) {
                                pauseScroll();
                            } else {
                                resumeScroll();
                            }
                        }
                    }

                });

                // Sets mScrolled on any touch, then passes the event to the scroll view's own
                // onTouchEvent and returns true, so scrolling keeps working even though the event
                // is consumed here.
                scrollview.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_MOVE:
                                mScrolled = true;
                                break;
                        }

                        v.onTouchEvent(event);
                        return true;
                    }
                });
            }
            // JavaScript and DOM storage are enabled for HTML titles, and the wide viewport with
            // overview mode fits the page to the view's width.
            mWebView = (WebView) findViewById(R.id.detail_webview);
            if (mWebView != null) {
                mWebView.setVerticalScrollBarEnabled(false);
                mWebView.setHorizontalScrollBarEnabled(false);
                mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setBuiltInZoomControls(false);
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.getSettings().setUseWideViewPort(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                // Handles full-screen HTML video. onShowCustomView lays the video view over the
                // window's decor view and saves the current system UI flags and requested
                // orientation; onHideCustomView removes the view, restores both and tells the
                // callback. A show request while a view is already up hides the current one
                // instead.
                mWebView.setWebChromeClient(new WebChromeClient() {
                    private View mCustomView;
                    private WebChromeClient.CustomViewCallback mCustomViewCallback;
                    private int mOriginalOrientation;
                    private int mOriginalSystemUiVisibility;

                    // Supplies the poster shown before a video plays, decoded from a fixed
                    // resource id.
                    public Bitmap getDefaultVideoPoster() {
                        if (DetailPollViewActivity.this == null) {
                            return null;
                        }
                        return BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573);
                    }

                    public void onHideCustomView() {
                        ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
                        this.mCustomView = null;
                        getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
                        setRequestedOrientation(this.mOriginalOrientation);
                        this.mCustomViewCallback.onCustomViewHidden();
                        this.mCustomViewCallback = null;
                    }

                    public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
                        if (this.mCustomView != null) {
                            onHideCustomView();
                            return;
                        }
                        this.mCustomView = paramView;
                        this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                        this.mOriginalOrientation = getRequestedOrientation();
                        this.mCustomViewCallback = paramCustomViewCallback;
                        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(-1, -1);
                        ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, l);
                        getWindow().getDecorView().setSystemUiVisibility(3846);
                        setRequestedOrientation(4);
                    }
                });

                // Both shouldOverrideUrlLoading overloads go through handleUri, so old and new
                // WebView versions behave the same.
                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri uri = Uri.parse(url);
                        return handleUri(uri);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Uri uri = request.getUrl();
                        return handleUri(uri);
                    }

                    // Links whose host equals the app's base domain stay in the web view (false).
                    // Any other host is handed to an external app through ACTION_VIEW, and the web
                    // view does not load it (true).
                    private boolean handleUri(final Uri uri) {
                        String baseURL = uri.getHost();

                        String baseDomain = getString(R.string.baseURL);
                        if (baseDomain != null) {
                            // Only the https scheme prefix is stripped and the result is compared
                            // for exact equality, so the base URL resource must be just scheme
                            // plus host for in-app links to match.
                            baseDomain = baseDomain.replace("https://", "");
                        } else {
                            baseDomain = "";
                        }

                        if (baseDomain.equals(baseURL)) {
                            return false;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true; // return false if u want the link to open
                        // up in webview else return true
                    }
                });
                // The theme is applied before the first load. The view then stays hidden unless
                // UpdateView finds HTML in the title.
                updateWebViewNightMode();
                mWebView.setVisibility(View.GONE);
            }
            this.UpdateView();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Does nothing without a web view or when the WebView build lacks FORCE_DARK. In night mode it
     * makes the background transparent and forces dark rendering on. For light or undefined modes
     * it uses a fully transparent white (alpha 0) and turns forcing off.
     */
    private void updateWebViewNightMode() {
        if (this.mWebView == null) {
            return;
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            return;
        }

        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                // Dark theme
                mWebView.setBackgroundColor(Color.TRANSPARENT);
                WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            case Configuration.UI_MODE_NIGHT_NO:
                // Light theme
                mWebView.setBackgroundColor(0x00FFFFFF);
                WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                break;
        }
    }

    /**
     * Opens a mail chooser addressed to the shop's own email, with the shop name in square
     * brackets as the subject.
     */
    OnClickListener onBtnEmail = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mCurrentShop.getEmail()});
            intent.putExtra(Intent.EXTRA_SUBJECT, "[" + mCurrentShop.getName(mCurrentLang) + "]");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_title));
            startActivity(Intent.createChooser(intent, ""));
        }
    };

    /**
     * True only when at least one review is loaded and the first one has a non-zero status
     * together with a positive restricted count. An empty list returns false, so writing is
     * allowed.
     */
    private boolean isRestrictedReview() {
        boolean bRet = false;
        if (mReviewAdapter.getCount() > 0) {
            CReview r = mReviewAdapter.getItem(0);
            if (r.getReviewStatus() != 0 && r.getRestrictedTotalCount() > 0) {
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Logged-in users either get the restricted-review alert or go to the review screen.
     * Logged-out users get a login prompt whose wording depends on comment or review mode, and
     * which returns through loginForReviewResultLauncher.
     */
    OnClickListener onBtnCmtReviewEvent = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mDataManager.getUserManager().isLoggedIn()) {
                if (isRestrictedReview()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(DetailPollViewActivity.this);
                    builder.setMessage(getString(R.string.restricted_review))
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.app_name));
                    alert.setIcon(R.drawable.icon_alert);
                    alert.show();

                    Button pButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (pButton != null) {
                        pButton.setTextColor(getResources().getColor(
                                R.color.positive_button_color));
                    }
                } else {
                    writeCmtReview();
                }
            } else {
                if (mCmtReviewType == 0 || mCmtReviewType == 2) {
                    DialogSimple(getString(R.string.app_name), getString(R.string.UserRequireLoginForComment));
                } else {
                    DialogSimple(getString(R.string.app_name), getString(R.string.alert_review));
                }

            }
        }
    };


    /**
     * Redraws the whole detail screen from mCurrentShop, and can run more than once: from
     * initView, and again after the review screen returns. It recomputes the review type, title,
     * poll block, description, review section and gallery, then wires the toolbar actions. Toolbar
     * wiring runs even when there is no shop.
     */
    private void UpdateView() {
        TextView cmtEmpty = (TextView) findViewById(R.id.comment_review_empty_txt);
        if (cmtEmpty != null) {
            cmtEmpty.setVisibility(View.GONE);
        }

        if (mCurrentShop != null) {
            // Also refreshes mCanNote as a side effect, which setToolbarButtonAction reads at the
            // end.
            this.mCmtReviewType = getCmtReviewType();

            ImageButton leftBackBtn = this.setCustomImageButton(R.drawable.btnback, false);
            if (leftBackBtn != null) {
                leftBackBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailPollViewActivity.this.finish();
                    }
                });
            }

            // Title fallback chain: the shop's sub-category name, then the category's name, then
            // the parent category's name. Without a category, the shop's own name is used.
            CCategory category = mDataManager.getCategory(mCategoryId);

            if (category == null) {
                mOriginalTitle = mCurrentShop
                        .getName(mCurrentLang);
            } else {
                mOriginalTitle = mCurrentShop.getSubCategoryName();
                if (mOriginalTitle == null || (mOriginalTitle != null && mOriginalTitle.length() == 0)) {
                    mOriginalTitle = category.getName(this.mCurrentLang);
                }

                if (mOriginalTitle == null || (mOriginalTitle != null && mOriginalTitle.length() == 0)) {
                    int pCategoryId = category.getParentCategoryId();
                    category = mDataManager.getCategory(pCategoryId);

                    mOriginalTitle = category
                            .getName(this.mCurrentLang);
                }
            }

            this.setCustomTitle(mOriginalTitle);

            mItemTitle = mCurrentShop.getName(this.mCurrentLang);

            // name of item (shop, ....)
            TextView detailText_shopname = (TextView) findViewById(R.id.detail_text_shopname);
            if (detailText_shopname != null) {
                detailText_shopname.setSelected(true);
                detailText_shopname.setText(mItemTitle);
            }

            TextView detailText_userid = (TextView) findViewById(R.id.detail_register_user);
            if (detailText_userid != null) {
                String userId = mCurrentShop.getUserid();
                if (userId != null && userId.length() > 0) {
                    detailText_userid.setText(String.format("%s%s", userId, getString(R.string.poll_detail_user_make)));
                } else {
                    detailText_userid.setVisibility(View.GONE);
                }
            }

            String strStartDate = mCurrentShop.getStartDate();
            String strEndDate = mCurrentShop.getEndDate();

            // The shop's dates are copied onto the poll before its type, voted and expired flags
            // are read.
            final CPoll poll = mCurrentShop.getPoll();
            if (poll != null) {
                poll.setStartDate(strStartDate);
                poll.setEndDate(strEndDate);

                this.mPollType = poll.getPollType();
                this.mVSType = poll.getVsType();
                this.mIsVoted = poll.isVoted();
                this.mIsExpired = poll.isExpired();

                // A user who has voted, or a poll that has ended, sees counts and bars; everyone
                // else gets tappable answers.
                if (this.mIsVoted || this.mIsExpired) {
                    showResultView(poll.getAnswerList());
                } else {
                    showJoiningView(poll);
                }

                String strTotal = String.format("%s %d%s", getResources().getString(R.string.poll_total),
                        poll.getTotalUserCount(),
                        getResources().getString(R.string.poll_joined_user_count));

                TextView totalCntView = (TextView) findViewById(R.id.detail_total_user_count);
                if (totalCntView != null)
                    totalCntView.setText(strTotal);

                // getRemainDates may set mIsExpired when the end date has passed, and the color is
                // chosen after that call. So a past end date shows red even if the poll object
                // reported the poll as open.
                TextView detailText_Date = (TextView) findViewById(R.id.detail_text_date);
                if (detailText_Date != null) {
                    String strPrefix = "";
                    detailText_Date.setText(String.format("%s%s", strPrefix,
                            getRemainDates(strEndDate)));

                    int baseColor = getResources().getColor(R.color.blue);
                    if (this.mIsExpired) {
                        detailText_Date.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        detailText_Date.setTextColor(baseColor);
                    }
                }
            }

            // info
            TextView shopDetailInfoText = (TextView) findViewById(R.id.shop_detail_info_txt);

            String title = mCurrentShop.getTitle(this.mCurrentLang);
            if (title != null && title.length() > 0) {
                // Titles with HTML go to the web view and hide the plain text view. Plain titles
                // stay in the TextView, with phone numbers, email addresses, web links and map
                // addresses made tappable.
                if (CMcHelper.hasHTMLTags(title)) {
                    if (shopDetailInfoText != null)
                        shopDetailInfoText.setVisibility(View.GONE);

                    if (this.mWebView != null) {
                        this.mWebView.setVisibility(View.VISIBLE);
                        // The HTML is Base64-encoded because loadData with plain data needs
                        // characters like '#' and '%' escaped. Base64 avoids that, and the
                        // declared UTF-8 charset decodes the bytes.
                        String data = Base64.encodeToString(title.getBytes(), Base64.DEFAULT);
                        this.mWebView.loadData(data, "text/html; charset=UTF-8", "base64");
                    }
                } else {
                    if (shopDetailInfoText != null) {
                        shopDetailInfoText.setVisibility(View.VISIBLE);
                        shopDetailInfoText.setText(mCurrentShop.getTitle(this.mCurrentLang));
                        Linkify.addLinks(shopDetailInfoText, Linkify.PHONE_NUMBERS
                                | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);
                    }
                }
            } else {
                if (shopDetailInfoText != null) {
                    shopDetailInfoText.setVisibility(View.GONE);
                }
            }

            View reviewsLayout = findViewById(R.id.comment_review_id);
            // The review section is shown and loaded only when the category allows rating or
            // comments; otherwise it is hidden and no review request is sent.
            if (category != null && category.isRateCommentAvailable()) {
                if (reviewsLayout != null) {

                    reviewsLayout.setVisibility(View.VISIBLE);
                }

                String tCommentCount = getString(R.string.CommentsText_Ko);
                int cmtCount = this.mCurrentShop.getReviewCount();

                // The adapter may be null on the first pass; later passes let a positive
                // restricted total on the first review replace the count, as the handler does.
                if (this.mReviewAdapter != null && this.mReviewAdapter.getCount() > 0) {
                    CReview r = mReviewAdapter.getItem(0);
                    if (r != null && r.getRestrictedTotalCount() > 0) {
                        cmtCount = r.getRestrictedTotalCount();
                    }
                }

                if (cmtCount > 0) {
                    tCommentCount = String.format("%d%s", cmtCount, getString(R.string.comment_number_text));
                }

                String btntext = getString(R.string.CommentButtonTitle);
                if (mCmtReviewType == 0 || mCmtReviewType == 2) {
                } else {
                    btntext = getString(R.string.request_review);
                    tCommentCount = getString(R.string.ReviewText_Ko);
                    if (cmtCount > 0)
                        tCommentCount = String.format("%d%s", cmtCount, getString(R.string.review_number_text));
                }

                TextView commentCountView = (TextView) findViewById(R.id.comment_review_txt);
                if (commentCountView != null) {
                    commentCountView.setText(tCommentCount);
                }

                Button b = (Button) findViewById(R.id.btn_comment_review_add);
                if (b != null) {
                    b.setOnClickListener(onBtnCmtReviewEvent);
                    b.setText(btntext);
                }

                mReviewListView = (MyCityListView) findViewById(R.id.comment_review_listview);
                if (mReviewListView != null) {
                    mReviewListView.setScrollingEnabled(false);
                    if (mCmtReviewType == 10 || mCmtReviewType == 1) {
                        mReviewListView.setOffsetHeight(10);
                    }
                    // The first pass creates the adapter and the hidden "more" footer. Later
                    // passes reuse them and only clear the items, so the footer is not added
                    // twice.
                    if (mReviewListView.getAdapter() == null) {
                        mReviewAdapter = new ReviewAdapter(getApplicationContext(),
                                R.layout.cell_note_list, new ArrayList<CReview>());

                        mFooter = getLayoutInflater().inflate(R.layout.listview_more, null);
                        mReviewListView.addFooterView(mFooter, MORE_CODE, true);
                        mFooter.setVisibility(View.GONE);
                        mReviewListView.setAdapter(mReviewAdapter);
                    } else {
                        mReviewAdapter.clear();
                    }

                    // The footer opens the full review board with the same extras writeCmtReview
                    // sends, but without waiting for a result. A review row opens its detail
                    // screen only when its status is 0; other rows do nothing.
                    mReviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view,
                                                int position, final long id) {
                            if (id == MORE_CODE) {
                                Intent listIntent = new Intent(getApplicationContext(),
                                        MyCityBoardReviewActivity.class);
                                listIntent.putExtra("categoryId", mCategoryId);
                                listIntent.putExtra("seqno", mCurrentShop.getStoreId());
                                listIntent.putExtra("type", mCurrentShop.getStoreType());
                                listIntent.putExtra("title", mCurrentShop.getName(mCurrentLang));
                                listIntent.putExtra("authorId", mCurrentShop.getUserid());

                                CCategory cat = mDataManager.getCategory(mCategoryId);
                                if (cat != null) {
                                    int rType = cat.getRateCommentType();
                                    listIntent.putExtra("reviewType", rType);
                                }
                                startActivity(listIntent);
                            } else {
                                CReview val = mReviewAdapter.getItem(position);

                                if (val != null && val.getReviewStatus() == 0) {
                                    Intent listIntent = new Intent(getApplicationContext(),
                                            MyCityReviewDetailActivity.class);
                                    listIntent.putExtra("review", val);
                                    listIntent.putExtra("title", mCurrentShop.getName(mCurrentLang));
                                    startActivity(listIntent);
                                }
                            }
                        }
                    });
                }
                // Starts loading the first page of reviews, whose results arrive on
                // mThreadReviewHandler.
                this.updateReviewComment();
            } else {
                if (reviewsLayout != null) {

                    reviewsLayout.setVisibility(View.GONE);
                }
            }

            // photo gallery
            View gallery = findViewById(R.id.detail_image_gallery);
            ArrayList<CShopImage> shopImages = this.mCurrentShop.getImages();
            if (shopImages != null && shopImages.size() > 0) {
                if (gallery != null)
                    gallery.setVisibility(View.VISIBLE);

                // Turning off child and padding clipping, with two pages kept off screen, keeps
                // neighbouring pages bound and drawn beside the current one.
                ViewPager2 pager = (ViewPager2) findViewById(R.id.shopdetail_gallery);
                if (pager != null) {
                    pager.setClipChildren(false);
                    pager.setClipToPadding(false);
                    pager.setOffscreenPageLimit(2);
                }

                TextView noPhotoText = (TextView) findViewById(R.id.shopdetail_no_photo_txt);
                if (noPhotoText != null)
                    noPhotoText.setVisibility(View.GONE);

                mPageCtrl = (PageControl) findViewById(R.id.page_control);
                if (mPageCtrl != null) {
                    mPageCtrl.setPageSize(shopImages.size());
                    mPageCtrl.setPageIndex(0);
                }

                // The pager is held weakly, so the timer runnable and photo clicks do not keep a
                // destroyed view tree alive.
                mGalleryReference = new WeakReference<ViewPager2>(pager);

                // The page callback is registered only on the first pass, since later passes reuse
                // the same pager.
                boolean firstBind = pager.getAdapter() == null;
                PhotoPagerAdapter adapter = new PhotoPagerAdapter(shopImages);
                pager.setAdapter(adapter);
                if (firstBind)
                pager.registerOnPageChangeCallback(
                        new ViewPager2.OnPageChangeCallback() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                            }

                            @Override
                            public void onPageSelected(int position) {
                                super.onPageSelected(position);
                                // Moves the page dots and records an ad view, marked "D", for
                                // every selected image whose type is not 0.
                                mPageCtrl.setPageIndex(position);

                                // record an ad view for images that are not plain photos
                                CShopImage shopimage = mCurrentShop.getImages().get(position);
                                if (shopimage != null) {
                                    int itemType = shopimage.getImageType();
                                    if (itemType != 0) {
                                        mAdManager.addItem(shopimage.getImageSeqNo(), "D");
                                    }
                                }

                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                                super.onPageScrollStateChanged(state);
                            }
                        });

                // A touch cancels the running timer but leaves the field set, so resumeScroll does
                // not start a new one until pauseScroll clears it. Disallowing intercept stops the
                // scroll view from taking horizontal swipes, and returning false lets the pager
                // still handle the touch.
                pager.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {
                        if (mTimer != null)
                            mTimer.cancel();

                        arg0.getParent().requestDisallowInterceptTouchEvent(true);

                        return false;
                    }
                });

                adapter.notifyDataSetChanged();

                // Auto-advance starts only when there is more than one image to cycle through.
                if (shopImages.size() > 1) {
                    resumeScroll();
                }
            } else {
                if (gallery != null)
                    gallery.setVisibility(View.GONE);
            }
        }
        this.setToolbarButtonAction();
    }

    /**
     * Fills the voting view. General polls map answers in order onto five fixed slots
     * (answer_layout1 to answer_layout5); VS polls map them onto two. Each tappable view is tagged
     * with its CPollAnswer, so mJoiningClickListen knows which answer was picked. Any exception
     * stops filling and is only logged.
     */
    private void showJoiningView(final CPoll poll) {
        try {
            Drawable drawEmpty = getResources().getDrawable(R.drawable.photo_placeholder);
            TextView txtTitle = null;
            LinearLayout viewLayout = null;

            viewLayout = (LinearLayout) findViewById(R.id.poll_joining_result);
            txtTitle = (TextView) findViewById(R.id.poll_title);
            txtTitle.setText(getString(R.string.poll_joining));

            ArrayList<CPollAnswer> answerlist = poll.getAnswerList();

            switch (mPollType) {
                case 1: {
                    LinearLayout generalLayout = (LinearLayout) findViewById(R.id.poll_general);
                    if (generalLayout != null)
                        generalLayout.setVisibility(View.VISIBLE);
                    LinearLayout vsLayout = (LinearLayout) findViewById(R.id.poll_vs);
                    if (vsLayout != null)
                        vsLayout.setVisibility(View.GONE);

                    int idx = 0;
                    for (CPollAnswer answer : answerlist) {
                        LinearLayout layout = null;
                        PhotoView image = null;
                        TextView txtView = null;
                        View progressView = null;

                        // Slots are chosen by position, so the layout limits a general poll to
                        // five answers. A sixth leaves the view variables null, and the resulting
                        // exception ends the loop in the catch block.
                        switch (idx++) {
                            case 0:
                                layout = (LinearLayout) findViewById(R.id.answer_layout1);
                                image = (PhotoView) findViewById(R.id.answer_imageView1);
                                txtView = (TextView) findViewById(R.id.poll_answer_title1);
                                progressView = findViewById(R.id.poll_answer_bg_title1);
                                break;
                            case 1:
                                layout = (LinearLayout) findViewById(R.id.answer_layout2);
                                image = (PhotoView) findViewById(R.id.answer_imageView2);
                                txtView = (TextView) findViewById(R.id.poll_answer_title2);
                                progressView = findViewById(R.id.poll_answer_bg_title2);
                                break;
                            case 2:
                                layout = (LinearLayout) findViewById(R.id.answer_layout3);
                                image = (PhotoView) findViewById(R.id.answer_imageView3);
                                txtView = (TextView) findViewById(R.id.poll_answer_title3);
                                progressView = findViewById(R.id.poll_answer_bg_title3);
                                break;
                            case 3:
                                layout = (LinearLayout) findViewById(R.id.answer_layout4);
                                image = (PhotoView) findViewById(R.id.answer_imageView4);
                                txtView = (TextView) findViewById(R.id.poll_answer_title4);
                                progressView = findViewById(R.id.poll_answer_bg_title4);
                                break;
                            case 4:
                                layout = (LinearLayout) findViewById(R.id.answer_layout5);
                                image = (PhotoView) findViewById(R.id.answer_imageView5);
                                txtView = (TextView) findViewById(R.id.poll_answer_title5);
                                progressView = findViewById(R.id.poll_answer_bg_title5);
                                break;
                        }

                        // The result bars stay hidden until showResultView turns them on.
                        progressView.setVisibility(View.GONE);
                        layout.setBackgroundResource(mBackground);
                        layout.setVisibility(View.VISIBLE);
                        layout.setTag(answer);
                        layout.setOnClickListener(mJoiningClickListen);

                        String imageurl = answer.getImageDownloadPath();
                        if (imageurl != null && imageurl.length() > 0) {
                            String imageName = answer.getAnswerImageName();

                            // PhotoView downloads the answer image by URL under the answer's image
                            // name, showing the placeholder until it arrives.
                            URL downloadurl = new URL(imageurl);
                            image.setImageURL(downloadurl, imageName, true,
                                    drawEmpty);
                        }

                        String anwserText = answer.getAnswerText();
                        txtView.setText(anwserText);
                        txtView.setSelected(true);
                    }
                }
                break;
                default: {
                    LinearLayout vsLayout = (LinearLayout) findViewById(R.id.poll_vs);
                    vsLayout.setVisibility(View.VISIBLE);
                    LinearLayout generalLayout = (LinearLayout) findViewById(R.id.poll_general);
                    generalLayout.setVisibility(View.GONE);

                    // Image VS polls show the picture pair; any other VS type shows the text pair.
                    if (mVSType == 1) {
                        LinearLayout imageTypeLayout = (LinearLayout) findViewById(R.id.type_image_layout);
                        imageTypeLayout.setVisibility(View.VISIBLE);
                        LinearLayout textTypeLayout = (LinearLayout) findViewById(R.id.type_text_layout);
                        textTypeLayout.setVisibility(View.GONE);
                    } else {
                        LinearLayout textTypeLayout = (LinearLayout) findViewById(R.id.type_text_layout);
                        textTypeLayout.setVisibility(View.VISIBLE);

                        LinearLayout imageTypeLayout = (LinearLayout) findViewById(R.id.type_image_layout);
                        imageTypeLayout.setVisibility(View.GONE);

                    }

                    int idx = 0;
                    for (CPollAnswer answer : answerlist) {
                        LinearLayout layout = null;
                        PhotoView image = null;
                        TextView txtView = null;

                        if (idx > 1) break;
                        switch (idx++) {
                            case 0:
                                layout = (LinearLayout) findViewById(R.id.poll_vs_text_layout1);
                                image = (PhotoView) findViewById(R.id.vs_answer_imageView1);
                                txtView = (TextView) findViewById(R.id.poll_vs_text1);
                                break;
                            case 1:
                                layout = (LinearLayout) findViewById(R.id.poll_vs_text_layout2);
                                image = (PhotoView) findViewById(R.id.vs_answer_imageView2);
                                txtView = (TextView) findViewById(R.id.poll_vs_text2);
                                break;
                        }

                        // Text VS answers make the whole row tappable; image VS answers make only
                        // the picture tappable.
                        if (this.mVSType == 2) {
                            String text = answer.getAnswerText();
                            txtView.setText(text);
                            layout.setBackgroundResource(mBackground);

                            layout.setTag(answer);
                            layout.setOnClickListener(mJoiningClickListen);
                        } else {
                            image.setTag(answer);
                            image.setOnClickListener(mJoiningClickListen);

                            String imageurl = answer.getImageDownloadPath();
                            if (imageurl != null && imageurl.length() > 0) {
                                String imageName = answer.getAnswerImageName();

                                URL downloadurl = new URL(imageurl);
                                image.setImageURL(downloadurl, imageName, true, drawEmpty);
                            }
                        }
                    }

                }
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the poll block to results in the same slots showJoiningView uses. It shows a
     * percentage bar and a vote count per answer, and removes click listeners and ripple
     * backgrounds so a finished poll cannot be voted on again.
     */
    private void showResultView(ArrayList<CPollAnswer> answerlist) {
        try {
            Drawable drawEmpty = getResources().getDrawable(R.drawable.photo_placeholder);

            TextView txtTitle = null;
            LinearLayout viewLayout = null;

            viewLayout = (LinearLayout) findViewById(R.id.poll_joining_result);
            txtTitle = (TextView) findViewById(R.id.poll_title);
            txtTitle.setText(getString(R.string.poll_result));

            switch (mPollType) {
                case 1: {
                    LinearLayout generalLayout = (LinearLayout) findViewById(R.id.poll_general);
                    if (generalLayout != null)
                        generalLayout.setVisibility(View.VISIBLE);
                    LinearLayout vsLayout = (LinearLayout) findViewById(R.id.poll_vs);
                    if (vsLayout != null)
                        vsLayout.setVisibility(View.GONE);

                    int idx = 0;
                    for (CPollAnswer answer : answerlist) {
                        LinearLayout layout = null;
                        PhotoView image = null;
                        TextView txtView = null;
                        TextView txtCountView = null;
                        ProgressBar progress = null;

                        switch (idx++) {
                            case 0:
                                layout = (LinearLayout) findViewById(R.id.answer_layout1);
                                image = (PhotoView) findViewById(R.id.answer_imageView1);
                                txtView = (TextView) findViewById(R.id.poll_answer_title1);
                                txtCountView = (TextView) findViewById(R.id.poll_answer_count1);
                                progress = (ProgressBar) findViewById(R.id.poll_answer_bg_title1);
                                break;
                            case 1:
                                layout = (LinearLayout) findViewById(R.id.answer_layout2);
                                image = (PhotoView) findViewById(R.id.answer_imageView2);
                                txtView = (TextView) findViewById(R.id.poll_answer_title2);
                                txtCountView = (TextView) findViewById(R.id.poll_answer_count2);
                                progress = (ProgressBar) findViewById(R.id.poll_answer_bg_title2);
                                break;
                            case 2:
                                layout = (LinearLayout) findViewById(R.id.answer_layout3);
                                image = (PhotoView) findViewById(R.id.answer_imageView3);
                                txtView = (TextView) findViewById(R.id.poll_answer_title3);
                                txtCountView = (TextView) findViewById(R.id.poll_answer_count3);
                                progress = (ProgressBar) findViewById(R.id.poll_answer_bg_title3);
                                break;
                            case 3:
                                layout = (LinearLayout) findViewById(R.id.answer_layout4);
                                image = (PhotoView) findViewById(R.id.answer_imageView4);
                                txtView = (TextView) findViewById(R.id.poll_answer_title4);
                                txtCountView = (TextView) findViewById(R.id.poll_answer_count4);
                                progress = (ProgressBar) findViewById(R.id.poll_answer_bg_title4);
                                break;
                            case 4:
                                layout = (LinearLayout) findViewById(R.id.answer_layout5);
                                image = (PhotoView) findViewById(R.id.answer_imageView5);
                                txtView = (TextView) findViewById(R.id.poll_answer_title5);
                                txtCountView = (TextView) findViewById(R.id.poll_answer_count5);
                                progress = (ProgressBar) findViewById(R.id.poll_answer_bg_title5);
                                break;
                        }

                        // The bars that were hidden during voting are shown here for every answer.
                        progress.setVisibility(View.VISIBLE);

                        CPoll poll = mCurrentShop.getPoll();
                        if (poll != null) {
                            int total = poll.getTotalUserCount();
                            int curUser = answer.getUserCount();
                            int fullWidth = txtView.getLayoutParams().width;
                            if (curUser < 1) {
                                progress.setProgress(0);
                            } else {
                                // Integer percentage of the poll total. For example, 3 of 7 votes
                                // gives 300 / 7 = 42. Answers with no votes are set to 0 without
                                // dividing.
                                int percent = 100 * curUser / total;
                                int progressWidth = fullWidth * percent / 100;
                                progress.setProgress(percent);
                            }
                        }

                        layout.setVisibility(View.VISIBLE);
                        // Clearing the background and listener turns each answer row back into a
                        // plain, non-tappable display.
                        layout.setBackgroundResource(0);
                        layout.setOnClickListener(null);

                        String imageurl = answer.getImageDownloadPath();
                        if (imageurl != null && imageurl.length() > 0) {
                            String imageName = answer.getAnswerImageName();

                            URL downloadurl = new URL(imageurl);
                            image.setImageURL(downloadurl, imageName, true, drawEmpty);
                        }

                        String strAnswer = answer.getAnswerText();
                        txtView.setText(strAnswer);
                        txtView.setSelected(true);

                        String strCount = String.format("%d %s", answer.getUserCount(),
                                getString(R.string.poll_user_count));
                        txtCountView.setText(strCount);
                    }
                }
                break;
                default: {
                    LinearLayout vsLayout = (LinearLayout) findViewById(R.id.poll_vs);
                    vsLayout.setVisibility(View.VISIBLE);
                    LinearLayout generalLayout = (LinearLayout) findViewById(R.id.poll_general);
                    generalLayout.setVisibility(View.GONE);

                    if (mVSType == 1) {
                        LinearLayout imageTypeLayout = (LinearLayout) findViewById(R.id.type_image_layout);
                        imageTypeLayout.setVisibility(View.VISIBLE);
                        LinearLayout textTypeLayout = (LinearLayout) findViewById(R.id.type_text_layout);
                        textTypeLayout.setVisibility(View.GONE);
                    } else {
                        LinearLayout textTypeLayout = (LinearLayout) findViewById(R.id.type_text_layout);
                        textTypeLayout.setVisibility(View.VISIBLE);

                        LinearLayout imageTypeLayout = (LinearLayout) findViewById(R.id.type_image_layout);
                        imageTypeLayout.setVisibility(View.GONE);

                    }

                    int idx = 0;
                    for (CPollAnswer answer : answerlist) {
                        LinearLayout layout = null;
                        PhotoView image = null;
                        TextView txtView = null;
                        TextView txtCountView = null;

                        if (idx > 1) break;
                        switch (idx++) {
                            case 0:
                                layout = (LinearLayout) findViewById(R.id.poll_vs_text_layout1);
                                image = (PhotoView) findViewById(R.id.vs_answer_imageView1);
                                txtView = (TextView) findViewById(R.id.poll_vs_text1);
                                // Text and image VS layouts each have their own count labels, so
                                // the label is chosen by VS type.
                                if (this.mVSType == 2) {
                                    txtCountView = (TextView) findViewById(R.id.poll_vs_text_count1);
                                } else {
                                    txtCountView = (TextView) findViewById(R.id.poll_vs_image_count1);
                                }
                                break;
                            case 1:
                                layout = (LinearLayout) findViewById(R.id.poll_vs_text_layout2);
                                image = (PhotoView) findViewById(R.id.vs_answer_imageView2);
                                txtView = (TextView) findViewById(R.id.poll_vs_text2);
                                if (this.mVSType == 2) {
                                    txtCountView = (TextView) findViewById(R.id.poll_vs_text_count2);
                                } else {
                                    txtCountView = (TextView) findViewById(R.id.poll_vs_image_count2);
                                }
                                break;
                        }

                        // Both the row and the picture lose their listeners, since either one may
                        // have been wired in the voting view.
                        layout.setOnClickListener(null);
                        layout.setBackgroundResource(0);
                        image.setOnClickListener(null);

                        if (this.mVSType == 2) {
                            String strAnswer = answer.getAnswerText();
                            txtView.setText(strAnswer);
                        } else {
                            String imageurl = answer.getImageDownloadPath();
                            if (imageurl != null && imageurl.length() > 0) {
                                String imageName = answer.getAnswerImageName();

                                URL downloadurl = new URL(imageurl);
                                image.setImageURL(downloadurl, imageName, true, drawEmpty);
                            }
                        }
                        String strCount = String.format("%d %s", answer.getUserCount(),
                                getString(R.string.poll_user_count));
                        txtCountView.setVisibility(View.VISIBLE);
                        txtCountView.setText(strCount);
                    }
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up and shows the spinner, then asks the data manager for reviews of this store id and
     * type, passing 0 and 5 as paging arguments. Replies arrive on mThreadReviewHandler. An
     * exception is only logged and leaves the spinner showing.
     */
    private void updateReviewComment() {
        mProgress = (ProgressBar) findViewById(R.id.loading_spinner);
        mProgress.bringToFront();
        mProgress.setVisibility(View.VISIBLE);

        try {
            if (mThreadReviewHandler != null)
                mDataManager.getBoardReviewList(mThreadReviewHandler, mCurrentShop.getStoreId(),
                        mCurrentShop.getStoreType(), 0, 5);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wires the toolbar and the user-action bar. Each has its own like button, and both share
     * mLikeClickListen and this activity as the LikeButton listener, so updateLikeStatus keeps
     * them in step. The collect state is seeded only when the collect toggle exists, and the note
     * action is shown only when mCanNote is true.
     */
    private void setToolbarButtonAction() {
        LinearLayout likeLayout = (LinearLayout) findViewById(R.id.likelayout);
        if (likeLayout != null) {
            likeLayout.setOnClickListener(mLikeClickListen);
        }

        LikeButton likeButton = (LikeButton) findViewById(R.id.likebutton);
        if (likeButton != null) {
            likeButton.setOnAnimationEndListener(this);
            likeButton.setOnLikeListener(this);
        }

        // User Action
        LinearLayout userLikeLayout = (LinearLayout) findViewById(R.id.user_action_likelayout);
        if (userLikeLayout != null) {
            userLikeLayout.setOnClickListener(mLikeClickListen);
        }

        LikeButton userLikeButton = (LikeButton) findViewById(R.id.user_action_likebutton);
        if (userLikeButton != null) {
            userLikeButton.setOnAnimationEndListener(this);
            userLikeButton.setOnLikeListener(this);
        }

        // Like state is taken from the shop on every redraw, which drops any local toggle not yet
        // stored on the shop.
        mIsLiked = this.mCurrentShop.getLikeStatus();
        mLikeCount = this.mCurrentShop.getLikeCount();
        updateLikeStatus(mIsLiked);

        LinearLayout collectLayout = (LinearLayout) findViewById(R.id.collectlayout);
        if (collectLayout != null) {
            collectLayout.setOnClickListener(mCollectClickListen);
        }

        ToggleButton collectButton = (ToggleButton) findViewById(R.id.collectbutton);
        if (collectButton != null) {
            collectButton.setOnClickListener(mCollectClickListen);
            mIsCollected = this.mCurrentShop.getCollectStatus();
            updateCollectStatus(mIsCollected);
        }

        LinearLayout commentLayout = (LinearLayout) findViewById(R.id.commentlayout);
        if (commentLayout != null) {
            commentLayout.setOnClickListener(onBtnCmtReviewEvent);
        }

        ImageButton commentButton = (ImageButton) findViewById(R.id.commentbutton);
        if (commentButton != null) {
            commentButton.setOnClickListener(onBtnCmtReviewEvent);
        }

        TextView cmtCountView = (TextView) findViewById(R.id.comment_count);
        if (cmtCountView != null) {
            cmtCountView.setText(String.format("%d", this.mCurrentShop.getReviewCount()));
        }

        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.user_action_sharelayout);
        if (shareLayout != null) {
            shareLayout.setOnClickListener(mShareClickListen);
        }

        ImageButton shareButton = (ImageButton) findViewById(R.id.user_action_sharebutton);
        if (shareButton != null) {
            shareButton.setOnClickListener(mShareClickListen);
        }

        LinearLayout noteLayout = (LinearLayout) findViewById(R.id.user_action_notelayout);
        if (noteLayout != null) {
            noteLayout.setVisibility(mCanNote ? View.VISIBLE : View.GONE);
            if (mCanNote) {
                noteLayout.setOnClickListener(mNoteClickListen);

                ImageButton noteButton = (ImageButton) findViewById(R.id.user_action_notebutton);
                if (noteButton != null) {
                    noteButton.setOnClickListener(mNoteClickListen);
                }
            }
        }
    }

    /**
     * Adapter for the gallery pager. Images with a download path longer than one character are
     * loaded by URL under their image name; the rest are decoded from their local full path, with
     * 2048 passed to CMcHelper.resizeBitmap. Item ids are the images' sequence numbers.
     */
    private class PhotoPagerAdapter extends RecyclerView.Adapter {
        private ArrayList<CShopImage> mShopImages;
        private Drawable mEmptyDrawable;

        public PhotoPagerAdapter(ArrayList<CShopImage> items) {
            this.mShopImages = items;
            mEmptyDrawable = getResources().getDrawable(R.drawable.photo_placeholder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                CShopImage item = mShopImages.get(position);
                PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
                if (item != null) {
                    String imageurl = item.getImageDownloadPath();
                    if (imageurl != null && imageurl.length() > 1) {
                        URL downloadurl = new URL(imageurl);
                        String imageName = item.getImageName();

                        photoViewHolder.mPhotoView.setImageURL(downloadurl, imageName, true, mEmptyDrawable);
                    } else {
                        imageurl = item.getImageFullPath();
                        if (imageurl != null) {
                            Bitmap bitmap = CMcHelper.resizeBitmap(imageurl, 2048);
                            photoViewHolder.mPhotoView.setImageBitmap(bitmap);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mShopImages.size();
        }

        @Override
        public long getItemId(int position) {
            return mShopImages.get(position).getImageSeqNo();
        }

        /**
         * A tap stops auto-advance and reads the pager's current item, not the holder position, to
         * pick the image. Type 10 records an ad click. Type 100 opens the video player when a
         * video id can be found. Every other type opens the full-screen photo viewer at that
         * index.
         */
        private class PhotoViewHolder extends RecyclerView.ViewHolder {
            PhotoView mPhotoView;

            public PhotoViewHolder(View itemView) {
                super(itemView);

                mPhotoView = (PhotoView) itemView.findViewById(R.id.photoview);
                mPhotoView.setOnClickListener((view) -> {
                    pauseScroll();

                    int index = 0;
                    if (mGalleryReference != null) {
                        index = mGalleryReference.get().getCurrentItem();
                    }

                    CShopImage item = mCurrentShop.getImages().get(index);
                    if (item.getImageType() == 10) {
                        mAdManager.addItem(item.getImageSeqNo(), "C"); //Click
                    }

                    if (item.getImageType() == 100) {
                        String videoId = mCurrentShop.getVideoLink();

                        // An empty video link falls back to the website, which is used only if
                        // CMcHelper accepts it as a video link; otherwise nothing is launched.
                        if (videoId.length() < 1) {
                            videoId = mCurrentShop.getWebSite();
                            if (!CMcHelper.isValidVideoLink(videoId)) {
                                videoId = "";
                            }
                        }

                        if (videoId.length() > 1) {
                            // Launch Youtube
                            Intent intent = new Intent(getApplicationContext(),
                                    MyCityYoutubePlayerActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("video_id", CMcHelper.extractVideoIdFromUrl(videoId));
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getApplicationContext(),
                                MyCityPhotoFullActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Only non-empty image names go into imageArray, while shopimages carries
                        // the full list and position_image the pager index.
                        ArrayList<String> imageNames = new ArrayList<String>();

                        for (CShopImage image : mCurrentShop.getImages()) {
                            String imageName = image.getImageName();
                            if (imageName != null && imageName.length() > 0) {
                                imageNames.add(imageName);
                            }
                        }

                        intent.putExtra("title", mCurrentShop.getName(mCurrentLang));
                        intent.putExtra("shopimages", mCurrentShop.getImages());
                        intent.putExtra("imageArray", imageNames);
                        intent.putExtra("position_image", index);
                        startActivity(intent);
                    }
                });
            }

        }

    }

    /**
     * Logged-in users go straight to the share screen; others get a login prompt that resumes
     * sharing through loginForShareResultLauncher.
     */
    OnClickListener mShareClickListen = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDataManager.getUserManager().isLoggedIn()) {
                doSharing();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailPollViewActivity.this);
                builder.setMessage(DetailPollViewActivity.this.getString(R.string.UserRequireLoginForSharing))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent intent = new Intent(getApplicationContext(),
                                        MyCityProfileActivity.class);
                                intent.putExtra("request_login", 1);
                                loginForShareResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(
                            R.color.positive_button_color));
                }
            }
        }
    };

    public View.OnClickListener mLikeClickListen = new OnClickListener() {
        @Override
        public void onClick(View v) {
            likeAction();
        }
    };

    /**
     * When logged out, the toggle has already flipped its checked state on the tap, so it is put
     * back to mIsCollected before the login prompt. A successful login then runs writeCollect.
     */
    public View.OnClickListener mCollectClickListen = new OnClickListener() {
        @Override
        public void onClick(View btn) {
            if (mDataManager.getUserManager().isLoggedIn()) {
                writeCollect();
            } else {
                // restore the toggle state until the user logs in
                updateCollectStatus(mIsCollected);

                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailPollViewActivity.this);
                builder.setMessage(DetailPollViewActivity.this.getString(R.string.UserRequireLoginForCollect))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.putExtra("request_login", 1);
                                loginForCollectResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(
                            R.color.positive_button_color));
                }
            }
        }
    };

    /**
     * Logged-in users open the note screen; others get a login prompt that resumes through
     * loginForNoteResultLauncher.
     */
    public View.OnClickListener mNoteClickListen = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDataManager.getUserManager().isLoggedIn()) {
                sendNote();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailPollViewActivity.this);
                builder.setMessage(DetailPollViewActivity.this.getString(R.string.UserRequireLoginForNote))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.putExtra("request_login", 1);
                                loginForNoteResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(
                            R.color.positive_button_color));
                }
            }
        }
    };

    /**
     * The tapped view's tag holds the chosen CPollAnswer; untagged views are ignored. The answer
     * is stored in mTempPollAnswer before the login check, so a login started from the prompt can
     * reopen the vote dialog. Logged-out taps on an answer with a null seqno do nothing.
     */
    public View.OnClickListener mJoiningClickListen = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final CMcUserManager umgr = mDataManager.getUserManager();

            final CPollAnswer tag = (CPollAnswer) v.getTag();
            if (tag == null)
                return;

            mTempPollAnswer = tag; // Temporarily store the poll answer
            final Integer seqno = tag.getSeqno();
            if (umgr.isLoggedIn()) {
                showJoiningDialog(tag);
            } else {
                if (seqno != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(DetailPollViewActivity.this);
                    builder.setMessage(DetailPollViewActivity.this.getString(R.string.UserRequireLoginForPoll))
                            .setCancelable(true)
                            .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                    intent.putExtra("request_login", 1);
                                    loginForPollResultLauncher.launch(intent);
                                }
                            })
                            .setNegativeButton(R.string.poll_nojoining, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    mTempPollAnswer = null;
                                    dialog.cancel();
                                }
                            });

                    final AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.app_name));
                    alert.setIcon(R.drawable.icon_alert);
                    alert.show();

                    final Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (button != null) {
                        button.setTextColor(getResources().getColor(
                                R.color.positive_button_color));
                    }
                }
            }
        }
    };

    /**
     * Asks for confirmation with "<answer text><selected text><require text>". Only the positive
     * button sends the vote; cancelling leaves the voting view as it was.
     */
    private void showJoiningDialog(final CPollAnswer tag) {
        final Integer seqno = tag.getSeqno();
        String message = String.format("%s%s%s", tag.getAnswerText(), getString(R.string.poll_answer_selected), getString(R.string.UserRequirePoll));

        AlertDialog.Builder builder = new AlertDialog.Builder(DetailPollViewActivity.this);
        builder.setMessage(message).setCancelable(true)
                .setPositiveButton(R.string.poll_joining, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        joiningPoll(seqno);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.poll_nojoining, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.app_name));
        alert.setIcon(R.drawable.icon_alert);
        alert.show();

        Button pButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (pButton != null) {
            pButton.setTextColor(getResources().getColor(
                    R.color.positive_button_color));
        }
    }

    /**
     * Shows the poll spinner above other views and sends the vote. The reply comes back to
     * mThreadPollHandler as code 3 or -1, and that handler hides the spinner.
     */
    private void joiningPoll(final int seqno) {
        try {
            ProgressBar pb = (ProgressBar) findViewById(R.id.poll_join_loading_spinner);
            if (pb != null) {
                pb.bringToFront();
                pb.setVisibility(View.VISIBLE);
            }
            mDataManager.resultPoll(mThreadPollHandler, seqno);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the share screen without extras.
     */
    private void doSharing() {
        Intent shareIntent = new Intent(getApplicationContext(), MyCityShareActivity.class);
        startActivity(shareIntent);
    }

    /**
     * Toggles like state locally before the server call, never letting the count drop below zero.
     * For example, liked with 5 becomes unliked with 4, and unliking at 0 stays at 0. The shop
     * object is updated too, so UpdateView redraws the same state.
     */
    private void writeLike() {
        mIsLiked = !mIsLiked;
        if (mIsLiked) {
            ++mLikeCount;
        } else {
            if (mLikeCount > 0)
                --mLikeCount;
        }

        updateLikeStatus(mIsLiked);

        this.mCurrentShop.setLikeStatus(mIsLiked);
        this.mCurrentShop.setLikeCount(mLikeCount);

        mDataManager.updateLikeStatus(this.mCurrentShop.getStoreId(), this.mCurrentShop.getStoreType(), mIsLiked);
    }

    /**
     * Flips the collect flag, updates the toggle, the shop and the server, and sets
     * mIsChangedCollectStatus when the item was removed.
     */
    private void writeCollect() {
        mIsCollected = !mIsCollected;

        updateCollectStatus(mIsCollected);

        this.mCurrentShop.setCollectStatus(mIsCollected);
        mDataManager.updateCollectStatus(this.mCurrentShop.getStoreId(), this.mCurrentShop.getStoreType(), mIsCollected);

        if (!mIsCollected) {
            mIsChangedCollectStatus = true;
        }
    }

    /**
     * Opens the note composer with a CNote addressed to the shop's registering user.
     */
    private void sendNote() {
        CNote data = new CNote();
        data.setUserId(this.mCurrentShop.getUserid());

        Intent intent = new Intent(getApplicationContext(),
                MyCitySendNoteActivity.class);
        intent.putExtra("note", data);
        startActivity(intent);
    }

    /**
     * Applies the like state to both the toolbar and the user-action views: the button's liked
     * flag, and the count text in the highlight color when liked or dark gray when not.
     */
    private void updateLikeStatus(boolean bStatue) {
        LikeButton likeButton = (LikeButton) findViewById(R.id.likebutton);
        if (likeButton != null) {
            likeButton.setLiked(bStatue);
        }

        TextView tmptxt = (TextView) findViewById(R.id.like_count);
        if (tmptxt != null) {
            final int colorBlack = getResources().getColor(R.color.detail_dark_gray_text_color);
            tmptxt.setTextColor(bStatue ? getResources().getColor(R.color.fab_color) : colorBlack);
            tmptxt.setText(String.format("%d", mLikeCount));
        }

        // User Action
        likeButton = (LikeButton) findViewById(R.id.user_action_likebutton);
        if (likeButton != null) {
            likeButton.setLiked(bStatue);
        }

        tmptxt = (TextView) findViewById(R.id.user_action_like_count);
        if (tmptxt != null) {
            final int colorBlack = getResources().getColor(R.color.detail_dark_gray_text_color);
            tmptxt.setTextColor(bStatue ? getResources().getColor(R.color.fab_color) : colorBlack);
            tmptxt.setText(String.format("%d", mLikeCount));
        }
    }

    /**
     * The text color comes from mIsCollected rather than the parameter; every caller passes
     * mIsCollected, so the two agree.
     */
    private void updateCollectStatus(boolean bStatus) {
        ToggleButton collectButton = (ToggleButton) findViewById(R.id.collectbutton);
        if (collectButton != null) {
            collectButton.setChecked(bStatus);
        }
        TextView tmptxt = (TextView) findViewById(R.id.collect_text);

        if (tmptxt != null) {
            final int colorBlack = getResources().getColor(R.color.detail_dark_gray_text_color);
            tmptxt.setTextColor(mIsCollected ? getResources().getColor(R.color.fab_color) : colorBlack);
        }
    }

    /**
     * Sends the recorded ad views and clicks, stops the gallery timer, and detaches drawables
     * under the root ShopView so their bitmaps can be freed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            mAdManager.sendResult();
            pauseScroll();
            unbindDrawables(findViewById(R.id.ShopView));
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the tree depth-first, clearing each background's callback before the children are
     * removed. AdapterView subclasses throw UnsupportedOperationException from removeAllViews, so
     * that exception is swallowed.
     */
    private void unbindDrawables(View view) {
        // Release drawable callbacks and child views so their bitmaps can be freed
        if (view == null) {
            return;
        }

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Parses the end date as yyyy-MM-dd and counts to the start of the following day, so the end
     * date itself is still open. For example, at 20:00 the evening before, 28 hours remain, shown
     * as 1 day; at 10:00 on the end date, 14 hours. Zero or fewer hours shows the date with the
     * finished text and sets mIsExpired. A date that cannot be parsed returns an empty string.
     */
    public String getRemainDates(String strEndDate) {
        String strRemain = "";
        try {
            SimpleDateFormat s1 = new SimpleDateFormat("yyyy-MM-dd");

            Date enddate = s1.parse(strEndDate);

            Calendar todayCal = Calendar.getInstance();
            Date nowdate = new Date();
            todayCal.setTime(nowdate);

            Calendar endCal = Calendar.getInstance();
            endCal.setTime(enddate);
            endCal.add(Calendar.DATE, 1);

            long diff = endCal.getTimeInMillis() - todayCal.getTimeInMillis();
            long hour = diff / 1000 / 60 / 60;
            if (hour <= 0) {
                strRemain = String.format("%s %s", strEndDate, getResources().getString(R.string.poll_finished));
                this.mIsExpired = true;
            } else if (hour < 24)
                strRemain = String.format("%d%s %s", hour, getResources().getString(R.string.poll_time), getResources()
                        .getString(R.string.poll_remain_times));
            else {
                long day = hour / 24;
                strRemain = String.format("%d%s %s", day, getResources().getString(R.string.poll_day), getResources()
                        .getString(R.string.poll_remain_times));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return strRemain;
    }

    /**
     * When logged out, the like button has already animated to its new state, so it is reset to
     * mIsLiked before the login prompt; login then runs writeLike. Liked and unliked both call
     * this because writeLike toggles from mIsLiked, not from the button.
     */
    private void likeAction() {
        if (mDataManager.getUserManager().isLoggedIn()) {
            writeLike();
        } else {
            updateLikeStatus(mIsLiked);

            final AlertDialog.Builder builder = new AlertDialog.Builder(DetailPollViewActivity.this);
            builder.setMessage(DetailPollViewActivity.this.getString(R.string.UserRequireLoginForLike))
                    .setCancelable(true)
                    .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                            intent.putExtra("request_login", 1);
                            loginForLikeResultLauncher.launch(intent);
                        }
                    })
                    .setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });

            final AlertDialog alert = builder.create();
            alert.setTitle(getString(R.string.app_name));
            alert.setIcon(R.drawable.icon_alert);
            alert.show();

            Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(getResources().getColor(R.color.positive_button_color));
            }
        }
    }

    @Override
    public void liked(LikeButton likeButton) {
        likeAction();
    }

    @Override
    public void unLiked(LikeButton likeButton) {
        likeAction();
    }

    @Override
    public void onAnimationEnd(LikeButton likeButton) {
    }

    /**
     * Runs on the Timer thread and posts the page change to the main handler. It moves one page
     * ahead and wraps at the end: with 3 images, page 2 goes to 0.
     */
    protected void runnableOnNext() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mGalleryReference != null) {
                    final ViewPager2 pager = mGalleryReference.get();
                    if (pager == null) {
                        return;
                    }

                    int itemCount = mCurrentShop.getImages().size();
                    int index = pager.getCurrentItem() + 1;

                    if (index == itemCount) {
                        index = 0;
                    }

                    pager.setCurrentItem(index);
                }
            }
        };

        mHandler.post(runnable);
    }

    /**
     * The shop's ad refresh rate is in seconds and is used for both the first delay and the
     * period. For example, 5 gives a page change every 5000 ms. Timer.schedule rejects a period of
     * zero or less with IllegalArgumentException, so the rate must be positive.
     */
    private void resumeScroll() {
        if (mTimer == null) {
            int refreshInterval = this.mCurrentShop.getAdRefreshRate();
            refreshInterval *= 1000;    // Millisecond

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runnableOnNext();
                }
            };

            mTimer = new Timer();
            mTimer.schedule(task, refreshInterval, refreshInterval);
        }
    }

    /**
     * A cancelled java.util.Timer cannot be rescheduled, so the field is cleared and resumeScroll
     * has to build a new one.
     */
    private void pauseScroll() {
        if (mTimer != null) {
            mTimer.cancel(); // Terminates the timer thread
            mTimer = null;
        }
    }

    /**
     * Writes the download to "<name>.tmp" in the cache folder first, then deletes any existing
     * file and renames the temp file into place, so a download that fails partway never replaces
     * an existing copy.
     */
    private void DownloadFromUrl(String urlPath, String filename)
    {
        final String tempfile = PATH + filename + ".tmp";
        File tmp = new File(tempfile);
        if(tmp.exists())
            tmp.delete();

        McHttpApi httpApi = new McHttpApi(mCurrentLang);
        try {
            InputStream in = httpApi.downloadData(urlPath);

            // Output stream
            FileOutputStream output = new FileOutputStream(tmp);

            byte data[] = new byte[1024];

            int count;
            while ((count = in.read(data)) != -1) {
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();

            final String mediafile = PATH + filename;
            File file = new File(mediafile);
            if (file.exists()) {
                file.delete();
            }

            tmp.renameTo(file);

        } catch (McHttpApi.McHttpApiException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Login prompt with a caller-supplied title and message. Its login button returns through
     * loginForReviewResultLauncher, so a successful login opens the review screen.
     */
    private void DialogSimple(final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DetailPollViewActivity.this);
        builder.setMessage(message).setCancelable(true)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                        intent.putExtra("request_login", 1);
                        loginForReviewResultLauncher.launch(intent);
                    }
                })
                .setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.setTitle(title);
        alert.setIcon(R.drawable.icon_alert);
        alert.show();

        Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(getResources().getColor(
                    R.color.positive_button_color));
        }
    }

    /**
     * Returns the category's rate/comment type and, as a side effect, refreshes mCanNote. An
     * unknown category returns 0 (comment mode) and leaves mCanNote as it was.
     */
    private int getCmtReviewType() {
        int type = 0;
        CCategory category = mDataManager.getCategory(mCategoryId);
        if (category != null) {
            type = category.getRateCommentType();
            mCanNote = category.getCanNote();
        }
        return type;
    }

    /**
     * Sends the same extras as the "more" footer, but is launched for a result, so the new rating
     * and review count return through reviewResultLauncher.
     */
    private void writeCmtReview() {
        Intent intent = new Intent(this, MyCityBoardReviewActivity.class);
        intent.putExtra("categoryId", mCategoryId);
        intent.putExtra("seqno", this.mCurrentShop.getStoreId());
        intent.putExtra("type", this.mCurrentShop.getStoreType());
        intent.putExtra("title", this.mCurrentShop.getName(this.mCurrentLang));
        intent.putExtra("authorId", this.mCurrentShop.getUserid());

        CCategory cat = mDataManager.getCategory(mCategoryId);
        if (cat != null) {
            int rType = cat.getRateCommentType();
            intent.putExtra("reviewType", rType);
        }
        reviewResultLauncher.launch(intent);
    }

    /**
     * Keeps only the text before the first space, which drops the time part of a "<date> <time>"
     * value, and lets the data manager turn the rest into a relative date. A null date gives an
     * empty string.
     */
    private String getReviewDate(String strDate) {
        String strTime = "";

        if (strDate != null) {
            String[] parts = strDate.split(" ", 2);

            if (parts.length == 2)
                strDate = parts[0].toString();

            strTime = mDataManager.getBetweenDates(strDate, false);
        }

        return strTime;
    }

    /**
     * List adapter for review rows in the cell_note_list layout. add and clear work on its own
     * list without notifying, so callers must call notifyDataSetChanged, as the review handler
     * does. getItem returns null for positions past the end instead of throwing.
     */
    public class ReviewAdapter extends ArrayAdapter {
        private int resourceId;
        private ArrayList<CReview> items;
        private LayoutInflater vi = null;
        private Context mContext;

        public ReviewAdapter(Context c, int reviewid, ArrayList<CReview> items) {
            super(c, reviewid, items);

            mContext = c;
            this.vi = (LayoutInflater) c
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resourceId = reviewid;
            this.items = items;
        }

        public void add(CReview item) {
            items.add(item);
        }

        @Override
        public void clear() {
            items.clear();
        }

        @Override
        public CReview getItem(int position) {
            if (items.size() > 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            // Inflates a row only when none is recycled, hides the unread marker this layout
            // carries, and caches the child views in a ViewHolder tag for reuse.
            if (view == null) {
                view = vi.inflate(resourceId, null);
                // unread image viewer
                View unreadImg = (View) view.findViewById(R.id.notelist_unread_image);
                if (unreadImg != null)
                    unreadImg.setVisibility(View.GONE);

                holder = new ViewHolder();
                holder.userPictureImageView = (PhotoView) view.findViewById(R.id.notelist_image);
                holder.userPictureImageView.setRoundedCorner(true);
                holder.userPictureImageView.setErrorImageResourceID(R.drawable.profile_icon);
                holder.cellView = view.findViewById(R.id.notelist_cell);
                holder.userId = (TextView) view.findViewById(R.id.note_userid);
                holder.date = (TextView) view.findViewById(R.id.note_date);
                holder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
                holder.text = (TextView) view.findViewById(R.id.note_text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final CReview myItem = items.get(position);

            if (myItem != null) {
                try {
                    // get review text
                    String commentText = myItem.getComment(mDataManager);
                    boolean hasComment = false;
                    // hasComment is true when the comment text is the blocked or reported status
                    // string. In that case the default profile icon replaces the user's picture,
                    // and the text is drawn in gray.
                    if (commentText != null && commentText.length() > 0) {
                        if (commentText.equalsIgnoreCase(getString(R.string.ugc_review_blocked_status)) || commentText.equalsIgnoreCase(getString(R.string.ugc_review_reported_status))) {
                            hasComment = true;
                        }
                    }

                    // The rounded default icon is prepared first, so every path below that skips
                    // the user picture still sets an image.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.profile_icon);
                    if (bitmap != null) {
                        bitmap = CMcHelper.getRoundedBitmap(bitmap);
                    }
                    // user picture
                    String strPictureName = myItem.getUserPictureName();
                    if (strPictureName != null && strPictureName.length() > 0) {
                        if (!hasComment) {
                            // The cached bitmap is preferred; only on a cache miss is the picture
                            // downloaded from the user's picture server under its name.
                            bitmap = CMcHelper.getCachedBitmap(mContext, strPictureName);
                            if (bitmap == null) {
                                URL downloadurl = new URL(myItem.getPictureServer());
                                holder.userPictureImageView.setImageURL(downloadurl, strPictureName, true,
                                        getResources().getDrawable(R.drawable.profile_icon));
                            } else {
                                holder.userPictureImageView.setImageBitmap(bitmap);
                            }
                        } else {
                            holder.userPictureImageView.setImageBitmap(bitmap);
                        }
                    } else {
                        holder.userPictureImageView.setImageBitmap(bitmap);
                    }

                    boolean bReported = false;
                    // Status 2 marks a reported review: its name and date are grayed and its star
                    // rating is hidden.
                    if (myItem.getReviewStatus() == 2) // reported review
                    {
                        bReported = true;
                    }

                    // user
                    String strUserId = myItem.getUserName();
                    if (strUserId != null && strUserId.length() > 0) {
                        holder.userId.setText(strUserId);
                        if (bReported) {
                            holder.userId.setTextColor(getResources().getColor(R.color.detail_gray_text_color));
                        } else {
                            holder.userId.setTextColor(getResources().getColor(R.color.black));
                        }
                    } else {
                        holder.userId.setText("");
                    }

                    // date
                    String strTime = getReviewDate(myItem.getReviewDate());

                    if (strTime != null && strTime.length() > 0) {
                        holder.date.setText(strTime);

                        if (bReported) {
                            holder.date.setTextColor(getResources().getColor(R.color.detail_dark_gray_text_color));
                        } else {
                            holder.date.setTextColor(getResources().getColor(R.color.detail_gray_text_color));
                        }
                    } else {
                        holder.date.setText("");
                    }

                    // rating
                    holder.ratingBar.setVisibility(View.GONE);
                    // Stars show only in review mode, that is for types other than 0 and 2, and
                    // never for a reported review.
                    if (!bReported && mCmtReviewType != 0 && mCmtReviewType != 2) {
                        holder.ratingBar.setVisibility(View.VISIBLE);
                        holder.ratingBar.setRating((float) myItem.getRate());
                    }

                    // comment
                    String strText = "";
                    if (commentText != null && commentText.length() > 0) {
                        // Line breaks are removed so the comment shows as one continuous line in
                        // the cell.
                        strText = commentText.replace("\n", "").replace("\r", "");
                        holder.text.setText(strText);
                        if (!bReported  && !hasComment) {
                            holder.text.setTextColor(getResources().getColor(R.color.gray));
                        } else {
                            holder.text.setTextColor(getResources().getColor(R.color.detail_gray_text_color));
                        }
                    } else {
                        holder.text.setText("");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return view;
        }

        class ViewHolder {

            public PhotoView userPictureImageView;
            public TextView userId;
            public TextView date;
            public TextView text;
            public RatingBar ratingBar;
            public View cellView;
        }
    }

    /**
     * Removes the footer when it is attached, passing its height (0 if nothing was removed) to the
     * list's updateHeight, and hides it either way.
     */
    private void hideFooterView() {
        int h = 0;
        if (mReviewListView.getAdapter() != null) {
            if (mReviewListView.getFooterViewsCount() > 0) {
                h = mFooter.getHeight();
                mReviewListView.removeFooterView(mFooter);
            }
            mFooter.setVisibility(View.GONE);
        }
        if (mReviewListView != null) {
            mReviewListView.updateHeight(h);
        }
    }

    /**
     * Re-adds the footer when it was removed. ListView still reports a footer row's id as -1, so
     * the MORE_CODE check keeps matching. The footer's height is then passed to updateHeight.
     */
    private void showFooterView() {
        if (mReviewListView.getAdapter() != null) {
            if (mReviewListView.getFooterViewsCount() == 0) {
                mReviewListView.addFooterView(mFooter);
            }
            mFooter.setVisibility(View.VISIBLE);
        }
        if (mReviewListView != null) {
            mReviewListView.updateHeight(mFooter.getHeight());
        }
    }
}
