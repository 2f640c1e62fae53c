/*
 * Keeps the state of a detail screen for one CShop: its ids and language, managers for data and
 * ads, a gallery pager, review and contact lists, ranking and text-ad recycler views, a map view,
 * like and collect flags, and result launchers and click listeners for its actions. The class is
 * itself the map-ready callback and the like-button and animation-end listener, so those events
 * come back to it. ContactAdapter hands each row's view type and view building to the Item at
 * that position.
 *
 * Shows the details of one shop (a CShop held in mCurrentShop) and wires every control on the
 * screen: call, email, website, route, location, share, like, collect, attached file, calendar,
 * note, shop events, reviews and the per-day business hours. mDataManager is the shared source of
 * login state and reloaded shop data, and each guarded action checks its user manager before
 * running. When the user is not logged in, the action opens MyCityProfileActivity with
 * request_login through its own ActivityResultLauncher, and that launcher's callback reruns the
 * same action only on RESULT_OK. Results from edit screens and a broadcast receiver change
 * mCurrentShop or the review state, then redraw through UpdateView and report through
 * updateListInfo.
 *
 * Shows the detail screen for one shop. The shop comes either from the data manager's parameter
 * data or, when that is absent, from category and item ids in the launching intent, which start
 * ShopItemTask. Background work reports back through four main-thread Handlers that share one set
 * of message codes: 1 means started, 3 means success with a payload in obj, and -1 or -2 mean
 * failure. A successful review load fills the review adapter, updates the footer and title counts,
 * then requests detail ads. The ad handler then sorts ad groups into image, text and news slots.
 * Saved state restores the category, the language, the static server URLs and the data manager
 * before onCreate reads any of them.
 *
 * Fills the shop detail screen from mCurrentShop in one pass of UpdateView. That pass covers the
 * back button and title, names and dates, distance, the description (a WebView for HTML, linkified
 * text otherwise), the comment or review list, an auto-scrolling image pager with a page
 * indicator, a contact list whose rows launch actions, the map and the business-hour block.
 * Adapters, the footer and the day-button list live in fields. They are created on the first call
 * and emptied or refilled on later calls, so UpdateView can run again on the same views.
 * mDataManager, mAdManager, mButtonList, mCurrentLang and the two listener fields must be set
 * before UpdateView runs, because it dereferences them.
 *
 * Shows the detail screen for one shop or item held in mCurrentShop, fills its sections and wires
 * its action buttons. Server requests for the detail ads, the first reviews and the attached file
 * go through CMcDataManager, and each passes one of the handler fields so its result comes back to
 * that handler. The update methods then show or hide the related layouts. Like and collect state
 * is kept three ways at once: in the activity fields, on the CShop and on the server. The listener
 * fields must be assigned before setToolbarButtonAction runs, because it hands their current
 * values to the views.
 *
 * Shows the details of one shop: ShopItemTask loads the item for mCategoryId and mItemId off the
 * main thread, keeps the first returned shop in mCurrentShop, hands it to the data manager, and
 * only then builds the view and resumes the map. Actions that need an account check the login
 * state first. When the user is logged out, a dialog opens the profile screen through the result
 * launcher that belongs to that action. An image gallery advances on a Timer whose ticks are
 * passed to the main thread through mHandler, and reviews are drawn by ReviewAdapter. mCurrentShop
 * is null until the load task succeeds, and most methods assume it is set.
 *
 * Shows one shop's details with a swipeable photo gallery. Four nested background tasks check an
 * owner's auth code for the current shop, then open an editor, open an event screen or delete the
 * listing. Each task shows a cancelable progress HUD from onPreExecute, runs the server check in
 * doInBackground and handles the result on the UI thread in onPostExecute. The tasks and the
 * gallery adapter share the activity's mDataManager, mCurrentShop and mCurrentLang, so those must
 * be set before any task runs or any page is bound. Tapping a gallery page opens a video player or
 * a full-screen photo viewer, depending on the image's type.
 *
 * Shows a shop's detail screen and supplies the list rows and JavaScript bridge it uses. Two
 * RecyclerView adapters turn lists of CShop into rows: news cards with tag, title, date and
 * optional image, or title-only text rows. Tapping any row passes its shop to
 * mDataManager.setDefaultClickListener. Header and ListItem are simple rows that share the Item
 * contract. The adapters and WebAppInterface read the activity's mCurrentShop, mCurrentLang and
 * mDataManager, so these must be set before rows are bound or a page image is tapped.
 */
package au.com.cydaro.mycityko;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;
import au.com.cydaro.mycity.datamodel.CBusinessHour;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CNote;
import au.com.cydaro.mycity.datamodel.CReview;
import au.com.cydaro.mycity.datamodel.CReviewListRet;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.datamodel.CUGCRestrictedData;
import au.com.cydaro.mycity.likebutton.LikeButton;
import au.com.cydaro.mycity.likebutton.OnAnimationEndListener;
import au.com.cydaro.mycity.likebutton.OnLikeListener;
import au.com.cydaro.mycity.serverapi.CMcAdvertiseManager;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.MyCityListView;
import au.com.cydaro.mycity.widget.PageControl;
import au.com.cydaro.mycity.widget.PhotoView;
import au.com.cydaro.mycity.widget.ProgressHUD;
import au.com.cydaro.mycity.widget.TopCropImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity itself implements the map-ready, like and animation-end callback interfaces, so
 * this instance can be handed directly to the map and to the like button as their listener.
 *
 * Acts as the map-ready callback for the shop map and as the like and animation-end listener. Its
 * fields are filled in onCreate, and initView is called only when the shop is already known.
 *
 * Acts as its own map callback, like listener and animation-end listener, so both like-button
 * events arrive here and go through likeAction.
 */
public class DetailViewActivity extends BaseFragmentActivity implements OnMapReadyCallback, OnLikeListener,
        OnAnimationEndListener {
    private int mItemId;

    /**
     * Every listener below reads this without a null check, so it must be set before any control
     * can be clicked. storeUpdateResultLauncher replaces it with a whole new object, while the
     * event launchers change it in place.
     *
     * The item being shown. Almost every method dereferences it without a null check, so it must
     * be set before any of them run.
     *
	 * Stays null until ShopItemTask.onPostExecute receives a non-empty shop list.
     *
     * The shop on screen. Every task reads its store id, and the gallery click handler indexes
     * into its image list.
     *
	 * Shop whose title text WebAppInterface scans for images; if it is null when openImage runs,
	 * the exception is caught and nothing opens.
     */
    private CShop mCurrentShop;

	/**
	 * Non-null only while auto-scroll runs; resumeScroll and pauseScroll use null as the running
	 * flag, so a second resume does not start a second timer.
	 */
    private Timer mTimer;

    /**
     * Looked up and made visible each time updateReviewComment starts a review request.
     */
    private ProgressBar mProgress;
    private MyCityListView mReviewListView;

    /**
     * Receives the results of getBoardReviewList. updateReviewComment sends no request while this
     * is null.
     */
    private Handler mThreadReviewHandler;

	/**
	 * Each handler field is assigned in onCreate before any background task is started.
	 *
     * Receives the results of downloadFile. Unlike the other two handlers, it is not null-checked
     * before use.
	 */
    private Handler mThreadAttachedFileHandler;
    private ProgressHUD mUGCProgressHUD;

    /**
     * Held weakly, so this field does not keep the pager from being garbage-collected; any read
     * must check get() for null before using it.
     *
     * Set to the gallery pager each time the gallery is shown; the weak reference does not keep
     * the pager alive once its views are released.
     *
	 * Held weakly so the timer's repeated posts do not keep the pager alive.
     *
     * Held weakly, so this field alone does not keep the pager alive. When it is null, a photo tap
     * always uses index 0.
     */
    private WeakReference<ViewPager2> mGalleryReference;

    /**
     * Day buttons of the business-hour block in Monday-to-Sunday order; cleared and refilled on
     * every UpdateView so repeated calls never duplicate entries.
     */
    private ArrayList<Button> mButtonList;
    private ReviewAdapter mReviewAdapter;

    /**
     * Created on the first UpdateView that shows contacts; later calls clear it and add the new
     * rows instead of replacing it.
     */
    private ContactAdapter mContactAdapter;

    /**
     * Language key passed to the CShop getters and setters, so names and event texts are read and
     * written in the matching language.
     *
     * Language key passed to getName and getTitle when a calendar event is built.
     *
	 * Language code passed to every getName and getTitle call, so all labels follow it.
     */
    private String mCurrentLang;

    /**
     * Gives the tasks the user manager for auth checks, carries the shop to the store editor
     * through setParamData, and performs the personal-ad deletion.
     *
	 * Formats row dates and handles row taps for both adapters.
     */
    private CMcDataManager mDataManager;

    /**
     * Receives one impression per advertising image shown in the gallery, keyed by the image
     * sequence number and the tag "D".
     *
     * onDestroy calls sendResult on it before the views are torn down.
     */
    private CMcAdvertiseManager mAdManager;
    private Handler mThreadUGCHandler;

    /**
     * Receives the results of detailAdvInfo. getDetailAdvInfo sends no request while this is null.
     */
    private Handler mThreadDetailAdvHandler;

    /**
     * Copied from the shop on every UpdateView and read later by the review footer's click handler
     * when it opens the review board.
     *
	 * Together with mItemId, this is the key that ShopItemTask passes to getShopItem.
     */
    private int mCategoryId;

    /**
     * Non-null only while the map is shown; cleared when the shop has no usable location.
     *
     * Its lifecycle calls are passed on in onResume, onPause and onDestroy. Each call is
     * null-checked, so the activity also works when no map view is set.
     */
    private MapView mMapView;

	/**
	 * Absolute cache directory path with a trailing slash, set in onCreate.
	 */
    private String PATH;

    /**
     * Handed to MapView.onCreate so the map can restore its own state.
     */
    private Bundle mSavedInstanceState;

    /**
     * Read only by the review button's login prompt: 0 and 2 choose the comment-login message, and
     * any other value chooses the review message.
     *
	 * Values 0 and 2 keep the comment labels in the review section. Any other value switches the
	 * title to review text and the button to the request-review label.
     *
     * Cached result of getCmtReviewType(): 0 or 2 keeps the comment labels, any other value
     * switches to review labels, and 1 or 10 also sets a list offset height of 10.
     *
     * ReviewAdapter shows a star rating only when this is neither 0 nor 2.
     */
    private int mCmtReviewType;

    /**
     * Page indicator sized to the image count and moved to the selected page by the pager
     * callback.
     */
    private PageControl mPageCtrl;
    private ViewPager2.OnPageChangeCallback mPageChangeCallback;

    /**
     * Footer row inflated together with the review adapter and hidden at first; a click on it
     * reaches the list listener with id -1.
     */
    private View mFooter;

    private RecyclerView mRankingNewsRecyclerView;
    private RecyclerView mTextAdvRecyclerView;
    private LinearLayoutManager  mRankingLinearLayoutManager;
    private LinearLayoutManager  mTextAdvLinearLayoutManager;

    private RankingNewsAdapter mRankingNewsAdapter;
    private TextAdvAdapter mTextAdvAdapter;

    private int mSelectedReportType;
    WebView mWebView;

	/**
	 * A new HUD is created on attached-file message 1 and dismissed on 3, -1 or -2.
	 */
    ProgressHUD mDownloadProgress = null;

    /**
     * The activity's own copy of the like count. setToolbarButtonAction seeds it from the shop,
     * and writeLike changes it without letting it go below zero. updateLikeStatus shows this field
     * rather than a value passed to it.
     */
    private int mLikeCount = 0;

    // Like Status
	/**
	 * Last known like state; when the user is not logged in, likeAction passes it back to
	 * updateLikeStatus to undo the toggle the button already drew.
	 */
    private boolean mIsLiked = false;

    // Collect Status
    private boolean mIsCollected = false;

    /**
     * When true, the back button finishes with RESULT_OK; otherwise the result is left as it was.
     *
     * Set to true only in writeCollect, when an item is uncollected, and nothing here sets it back
     * to false. Collecting the item again afterwards still leaves it true.
     */
    private boolean mIsChangedCollectStatus = false;

    /**
     * Built at field initialisation with the no-argument constructor, so it is bound to the looper
     * of the thread creating the activity, normally the main thread, and work posted to it runs
     * there.
     */
    private final Handler mHandler = new Handler();

    /**
     * When true, the event button updates the existing event through UpdateEventTask instead of
     * adding one through AddEventTask, and the login prompt passes 10 instead of 9 to
     * DialogSimple.
     *
     * Set to true when the shop has an event title, after the event button has been relabelled for
     * editing.
     */
    private boolean bEventEditMode = false;

    /**
     * Decides whether the note/calendar action is shown at all. When false, the note layout is
     * GONE and gets no listener.
     *
     * Set as a side effect of getCmtReviewType.
     */
    private boolean mCanNote = false;

    /**
     * Day last chosen on a business-hour button, from 1 to 7. If a button's text matches no day
     * name, it keeps its previous value.
     *
	 * One-based day number. updateDayButton subtracts 1 to index mButtonList.
     */
    private int nSelectedDay;

    /**
     * Today's weekday in the same Monday = 1 to Sunday = 7 numbering the business-hour buttons
     * use; comparing it with nSelectedDay picks the "today" wording.
     *
     * Day number taken from the business hours for today; nSelectedDay starts at the same value
     * before updateDayButton runs.
     */
    private int nCurrentDay;

    private final long MORE_CODE = -1;

    /**
     * Each login launcher is tied to one action, so the result callback knows which action to
     * resume after sign-in; like all ActivityResultLauncher objects they must be registered before
     * the activity reaches STARTED.
     *
     * Declared without an initializer and assigned in the constructor. Java runs field
     * initializers before the constructor body, so this launcher is registered after all the
     * initialized launchers below.
     *
	 * One launcher per action that needs a login; likeAction uses the like launcher, and
	 * DialogSimple picks one of the others by request code.
     */
    private ActivityResultLauncher<Intent> loginForLikeResultLauncher;

    /**
     * Launched by mShareClickListen's login prompt; once login succeeds it resumes the share that
     * was deferred.
     */
    private ActivityResultLauncher<Intent> loginForShareResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                doSharing();
            }
        });

    /**
     * Launched by mNoteClickListen's login prompt; it sends the note only if login succeeded.
     */
    private ActivityResultLauncher<Intent> loginForNoteResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                sendNote();
            }
        });

    /**
     * Launched by mAddCalendarClickListen's login prompt; it adds the calendar entry after a
     * successful login.
     */
    private ActivityResultLauncher<Intent> loginForCalendarResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                addCalendar();
            }
        });

    /**
     * Launched by mCollectClickListen's login prompt; it retries writeCollect after a successful
     * login.
     */
    private ActivityResultLauncher<Intent> loginForCollectResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                writeCollect();
            }
        });

    /**
     * After a successful login, it reruns the store change with the "s" argument.
     */
    private ActivityResultLauncher<Intent> loginForStoreUpdateResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                new ChangeStoreTask().execute("s");
            }
        });
    private ActivityResultLauncher<Intent> loginForReviewResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                writeCmtReview();
            }
        });

    /**
     * After a successful login, it reopens the delete confirmation, not the deletion itself.
     */
    private ActivityResultLauncher<Intent> loginForBoardDeleteLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                DialogDeleteShop();
            }
        });

    /**
     * After a successful login, it reruns the store change, this time with the "p" argument.
     */
    private ActivityResultLauncher<Intent> loginForBoardUpdateLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                new ChangeStoreTask().execute("p");
            }
        });

    /**
     * After a successful login, it starts adding an event; onBtnAddEvent starts the same task when
     * the user is already logged in.
     */
    private ActivityResultLauncher<Intent> loginForShopEventAddLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                new AddEventTask().execute("s");
            }
        });

    /**
     * After a successful login, it starts updating the event; this is the logged-in counterpart of
     * onBtnAddEvent in edit mode.
     */
    private ActivityResultLauncher<Intent> loginForShopEventUpdateLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                new UpdateEventTask().execute("s");
            }
        });

    /**
     * Wraps the retried download in try/catch so a failure is only printed and never escapes the
     * result callback.
     */
    private ActivityResultLauncher<Intent> loginForFileResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                try {
                    downloadAttachedFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    /**
     * These launchers start screens that edit or add content (store update, review, event add and
     * update) or ask for a refresh, as opposed to the login launchers above.
     *
     * Result of the store editing screen: the edited shop is fetched from mDataManager rather than
     * from the result Intent.
     *
     * Each launcher is used by exactly one task below, and only after that task's auth check
     * returns true.
     */
    private ActivityResultLauncher<Intent> storeUpdateResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            int resultCode = result.getResultCode();
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The reload must come before UpdateView, because UpdateView draws from
                    // mCurrentShop.
                    mCurrentShop = mDataManager.getParamData();
                    UpdateView();
                    updateListInfo(resultCode);
                    // Sets this activity's own result, with no data, so the screen that opened it
                    // also sees RESULT_OK and can refresh.
                    setResult(Activity.RESULT_OK, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    /**
     * Used to open both the review board and a single review, so their results come back to this
     * activity.
     */
    private ActivityResultLauncher<Intent> refreshResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                // The adapter is created elsewhere and may not exist yet when this result arrives,
                // so it is checked for null.
                if (mReviewAdapter != null) {
                    mReviewAdapter.notifyDataSetChanged();
                }
            }
        });
    private ActivityResultLauncher<Intent> writeReviewResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                // Only a result that carries data is passed on; an OK result without an Intent is
                // ignored.
                Intent data = result.getData();
                if (data != null) {
                    updateReviewStatus(data);
                }
            }
        });

    /**
     * Result of the event add screen: it copies the new title and detail under mCurrentLang, plus
     * the event number, into the current shop.
     */
    private ActivityResultLauncher<Intent> eventAddResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            int resultCode = result.getResultCode();
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Intent data = result.getData();
                    // If the result has no data, getStringExtra throws here before any field
                    // changes, and the catch below leaves the shop untouched.
                    mCurrentShop.setEventTitle(data.getStringExtra("event_title"), mCurrentLang);
                    mCurrentShop.setEventDetail(data.getStringExtra("event_detail"), mCurrentLang);
                    // Falls back to 0 when the event_no extra is missing.
                    mCurrentShop.setEventNo(data.getIntExtra("event_no", 0));
                    UpdateView();
                    updateListInfo(resultCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    /**
     * Same as the add result, except the event number is kept as it was, because an update does
     * not change which event it is.
     */
    private ActivityResultLauncher<Intent> eventUpdateResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            int resultCode = result.getResultCode();
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Intent data = result.getData();
                    mCurrentShop.setEventTitle(data.getStringExtra("event_title"), mCurrentLang);
                    mCurrentShop.setEventDetail(data.getStringExtra("event_detail"), mCurrentLang);
                    UpdateView();
                    updateListInfo(resultCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    /**
     * Sends broadcast intents through updateReviewStatus, the same method
     * writeReviewResultLauncher uses, so review updates from either source are handled one way.
     *
     * Unregistered from LocalBroadcastManager in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateReviewStatus(intent);
        }
    };

    /**
     * Opens the dialer for the shop. The landline number wins, and the mobile number is used only
     * when the landline is empty.
     */
    OnClickListener onBtnCall = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String szPhone = null;
            try {
                // A null phone or mobile throws at length(); the catch below only prints it, so
                // the tap does nothing.
                if (mCurrentShop.getPhone().length() > 0) {
                    szPhone = mCurrentShop.getPhone();
                }
                else if (mCurrentShop.getMobile().length() > 0) {
                    szPhone = mCurrentShop.getMobile();
                }

                // When both numbers are empty, szPhone stays null and no dialer opens.
                if (szPhone != null) {
                    Uri callUri = Uri.parse("tel:" + szPhone);
                    // ACTION_DIAL only fills in the number in the dialer and places no call, so no
                    // call permission is needed.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
                    startActivity(callIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    OnClickListener onBtnEmail = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds a send Intent addressed to the shop email; the subject is the shop name in
            // the current language, wrapped in brackets.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{mCurrentShop.getEmail()});
            email.putExtra(Intent.EXTRA_SUBJECT, "[" + mCurrentShop.getName(mCurrentLang) + "]");
            email.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_title));
            // Wrapping the Intent in a chooser lets the user pick the mail app each time; the
            // chooser has an empty title.
            startActivity(Intent.createChooser(email, ""));
        }
    };
    OnClickListener onBtnWeb = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The website string is parsed exactly as stored, with no scheme added or checked.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mCurrentShop.getWebSite()));
            startActivity(intent);
        }
    };

    /**
     * setToolbarButtonAction reads these listener fields when it runs. A field that is still null
     * at that moment leaves its view with no listener, even if it is assigned later.
     */
    OnClickListener onBtnAddEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A logged-out user gets a DialogSimple prompt instead of the task; the code passed to
            // it depends on bEventEditMode, and the return stops the task from running.
            if (!mDataManager.getUserManager().isLoggedIn()) {
                if (bEventEditMode)
                    DialogSimple(getString(R.string.app_name), getString(R.string.alert_add), CMcConstant.REQUEST_LOGIN_FOR_STORE_EVENT_UPDATE);
                else
                    DialogSimple(getString(R.string.app_name), getString(R.string.alert_add), CMcConstant.REQUEST_LOGIN_FOR_STORE_EVENT_ADD);
                return;
            }

            // The same edit-mode flag chooses between updating and adding, with the same "s"
            // argument the login launchers use.
            if (bEventEditMode)
                new UpdateEventTask().execute("s");
            else
                new AddEventTask().execute("s");
        }
    };

	/**
	 * Shared by the add-review button and the tappable empty-review text.
	 *
     * Attached to the comment/review add button each time the section is shown.
	 */
    OnClickListener onBtnCmtReviewEvent = new OnClickListener() {
        public void onClick(View v) {
            // Logged-in users either see the restriction notice or go straight to writeCmtReview;
            // logged-out users get a DialogSimple prompt instead.
            if (mDataManager.getUserManager().isLoggedIn()) {
                if (isRestrictedReview()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                    // The notice cannot be cancelled with back and has only an OK button, so it
                    // never leads on to writing a review.
                    builder.setMessage(getString(R.string.restricted_review))
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.app_name));
                    alert.setIcon(R.drawable.icon_alert);
                    alert.show();

                    // Dialog buttons exist only after show(), so the colour is set after showing,
                    // and the null check covers a dialog without that button.
                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                    }
                } else {
                    writeCmtReview();
                }
            } else {
                // Both branches pass code 5; only the message differs with mCmtReviewType.
                if (mCmtReviewType == 0 || mCmtReviewType == 2) {
                    DialogSimple(getString(R.string.app_name), getString(R.string.UserRequireLoginForComment), CMcConstant.REQUEST_LOGIN_FOR_REVIEW);
                } else {
                    DialogSimple(getString(R.string.app_name), getString(R.string.alert_review), CMcConstant.REQUEST_LOGIN_FOR_REVIEW);
                }
            }
        }
    };

    /**
     * Shows the hours for the weekday whose button was tapped. Each day's button text is compared
     * with the day-name strings to get a 1–7 number, and that number looks up the day's hours.
     *
     * Attached as the touch listener of every day button collected into mButtonList.
     */
    OnTouchListener onBtnTouchBusinessHour = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consuming ACTION_DOWN is needed for the view to receive the matching ACTION_UP,
            // where the work is done.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Casts without a check, so this listener must only be attached to Buttons whose
                // text is one of the BH_ day names.
                Button button = (Button) v;

                String szWeek = (String) button.getText();

                // Days are numbered from Monday (1) to Sunday (7)
                if (szWeek.equalsIgnoreCase(getString(R.string.BH_Mon)))
                    nSelectedDay = 1;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Tue)))
                    nSelectedDay = 2;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Wed)))
                    nSelectedDay = 3;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Thu)))
                    nSelectedDay = 4;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Fri)))
                    nSelectedDay = 5;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Sat)))
                    nSelectedDay = 6;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Sun)))
                    nSelectedDay = 7;

                // The default message stays when the shop has no business hours, the day has no
                // map, or the map has no bh_open entry.
                String result = getString(R.string.BH_NotProvided);
                String open;
                String szTime;

                CBusinessHour bizHour = mCurrentShop.getBusinessHour();
                if (bizHour != null) {
                    // The map's bh_string holds the hours text and bh_open holds "yes" for an open
                    // day; both may be missing.
                    Map<String, String> bhMap = bizHour.getTodayBH(nSelectedDay);
                    if (bhMap != null) {
                        szTime = bhMap.get("bh_string");
                        open = bhMap.get("bh_open");
                        // Example: the Wednesday button gives nSelectedDay 3; if today is also 3,
                        // bh_open is "yes" and bh_string holds a time range, the text becomes
                        // BH_Open, BH_today and the range joined by spaces.
                        if (nSelectedDay == nCurrentDay) {
                            // A time string must be longer than one character to count, so an
                            // empty or one-character value falls through to the plain open/closed
                            // wording for today.
                            if (szTime != null && szTime.length() > 1) {
                                if(open != null) {
                                    if (open.equalsIgnoreCase("yes"))
                                        result = String.format("%s %s %s", getString(R.string.BH_Open), getString(R.string.BH_today), szTime);
                                    else
                                        result = String.format("%s %s %s", getString(R.string.BH_Closed), getString(R.string.BH_today), szTime);
                                }
                            } else {
                                if(open != null) {
                                    if (open.equalsIgnoreCase("yes"))
                                        result = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_open));
                                    else
                                        result = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_closed));
                                }
                            }
                        } else {
                            // For other days, the time is shown only when the day is open and has
                            // a time; any other day with a bh_open value shows just BH_Closed,
                            // even if it is open but has no time.
                            if (open != null && open.equalsIgnoreCase("yes") && szTime != null && szTime.length() > 1)
                                result = String.format("%s %s", getString(R.string.BH_Open), szTime);
                            else {
                                if(open != null) {
                                    result = String.format("%s", getString(R.string.BH_Closed));
                                }
                            }
                        }
                    }
                }

                // The text view sits inside the businesshour layout; either lookup may fail, and
                // then the computed text is simply not shown.
                View view = findViewById(R.id.businesshour);
                if (view != null) {
                    TextView text = view.findViewById(R.id.businesshour_info);
                    if (text != null)
                        text.setText(result);
                }

                // Refreshes the day buttons after the text, so they match the nSelectedDay just
                // chosen.
                updateDayButton();
                return true;
            } else {
                // Other actions, such as ACTION_MOVE or ACTION_CANCEL, are not consumed.
                return false;
            }
        }
    };
    OnClickListener mNavClickListen = new OnClickListener() {
        public void onClick(View arg0) {
            findWay();
        }
    };
    OnClickListener mLocClickListen = new OnClickListener() {
        public void onClick(View arg0) {
            mDataManager.setParamData(mCurrentShop);
            Intent intent = new Intent(getApplicationContext(), MyCityMylocActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings back an existing MyCityMylocActivity on the back
            // stack and removes the activities above it, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };
    OnClickListener mShareClickListen = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sharing requires login; otherwise a dialog offers login, and the share resumes in
            // loginForShareResultLauncher.
            if (mDataManager.getUserManager().isLoggedIn()) {
                doSharing();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(getString(R.string.UserRequireLoginForSharing))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The request_login extra, set to 1, is passed to the profile
                                // screen, whose result then decides whether the deferred action
                                // runs.
                                intent.putExtra("request_login", 1);
                                loginForShareResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();
                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    };

    /**
     * Public so code outside this activity can attach it; the login check, if any, happens inside
     * likeAction.
     */
    public OnClickListener mLikeClickListen = new OnClickListener() {
        @Override
        public void onClick(View v) {
            likeAction();
        }
    };
    public OnClickListener mCollectClickListen = new OnClickListener() {
        @Override
        public void onClick(View btn) {
            // Logged-in users collect at once. Otherwise the unchanged mIsCollected is passed to
            // updateCollectStatus before the login dialog, and collecting is retried only through
            // loginForCollectResultLauncher.
            if (mDataManager.getUserManager().isLoggedIn()) {
                writeCollect();
            } else {
                updateCollectStatus(mIsCollected);
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(getString(R.string.UserRequireLoginForCollect))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("request_login", 1);
                                loginForCollectResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    };

    /**
     * Attached to the attachment row by updateAttachedFileInfo, and only when the shop has a file.
     */
    private View.OnClickListener mAttachedFileClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A logged-in user downloads at once. Otherwise the login dialog follows, and a
            // successful login retries the download through loginForFileResultLauncher.
            if (mDataManager.getUserManager().isLoggedIn()) {
                downloadAttachedFile();
            } else {
                // Passes the unchanged mIsCollected to updateCollectStatus, just as the collect
                // listener does before its login dialog.
                updateCollectStatus(mIsCollected);
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(getString(R.string.UserRequireLoginForAttachedFile))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("request_login", 1);
                                loginForFileResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    };

    /**
     * Used in place of mNoteClickListen on the note button for dated items.
     */
    private View.OnClickListener mAddCalendarClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Adding to the calendar requires login; a successful login from the dialog reruns
            // addCalendar through loginForCalendarResultLauncher.
            if (mDataManager.getUserManager().isLoggedIn()) {
                addCalendar();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                // Cancelling uses the NoAddEvent label, and the dialog can also be dismissed with
                // back, which leaves nothing pending.
                builder.setMessage(getString(R.string.UserRequireLoginForEvent))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("request_login", 1);
                                loginForCalendarResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.NoAddEvent, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    };
    public View.OnClickListener mNoteClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sending a note requires login; a successful login from the dialog reruns sendNote
            // through loginForNoteResultLauncher.
            if(mDataManager.getUserManager().isLoggedIn()) {
                sendNote();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(getString(R.string.UserRequireLoginForNote))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("request_login", 1);
                                loginForNoteResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    };

    /**
     * androidx requires launchers to be registered before the activity reaches STARTED; the
     * constructor and field initializers meet that rule, and they register in the same order on
     * every creation.
     */
    public DetailViewActivity() {
        loginForLikeResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Any other result, such as the user backing out of login, drops the pending like
                // without retrying.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    writeLike();
                }
            });
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Fields start at 0 in a new instance, so the category check always passes here. A missing
		// language key falls back to "ko". A missing URL key sets the static URL to null.
		if (savedInstanceState != null) {
			if (mCategoryId == 0) {
				mCategoryId = savedInstanceState.getInt("state_categoryid");
			}

			mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
			MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
			MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");

			CMcDataManager dataManager = CMcDataManager.getInstance(getApplicationContext());
			if (dataManager != null) {
				dataManager.loadInstanceState();
			}
		}

		mSavedInstanceState = savedInstanceState;
		PATH = getCacheDir().getAbsolutePath() + "/";
		// Handlers are built before ShopItemTask or initView can start work that posts to them.
		mThreadReviewHandler = initReviewHandler();
		mThreadDetailAdvHandler = initDetailAdvHandler();
		mThreadAttachedFileHandler = initAttachedFileHandler();
		mThreadUGCHandler = initUGCHandler();

		mButtonList = new ArrayList<Button>();
		mAdManager = CMcAdvertiseManager.getInstance(getApplicationContext());
		mDataManager = CMcDataManager.getInstance(getApplicationContext());
		mCurrentLang = mDataManager.getCurrentLang();

		// The intent path needs both ids to be positive. Otherwise the activity finishes without
		// showing anything.
		mCurrentShop = mDataManager.getParamData();
		if (mCurrentShop == null) {
			Intent intent = getIntent();
			mCategoryId = intent.getIntExtra("categoryId", 0);
			mItemId = intent.getIntExtra("itemId", 0);

			if ((mCategoryId > 0) && (mItemId > 0)) {
				new ShopItemTask().execute();
			} else {
				finish();
			}
		} else {
			mCategoryId = mCurrentShop.getCategoryId();
			CCategory category = mDataManager.getCategory(mCategoryId);
			// If the shop's category is not known to the data manager, a nonzero root category id
			// is used in its place.
			if (category == null) {
				int root_cid = mCurrentShop.getRootCategoryId();
				if (root_cid != 0)
					mCategoryId = root_cid;
			}

			initView();
		}

		// Listens for notifications to refresh the user review list
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter("update_user_review_action"));
	}

	/** save and restore code start */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putInt("state_categoryid", mCategoryId);
		outState.putString("state_currentlanguage", mCurrentLang);
		outState.putString("state_baseurl", MyCityApplication.BASE_URL);
		outState.putString("state_secureurl", MyCityApplication.SECURE_URL);

		CMcDataManager dataManager = CMcDataManager.getInstance(this.getApplicationContext());
		if (dataManager != null) {
			dataManager.saveInstanceState();
		}

		// The WebView writes its history into the same bundle. onRestoreInstanceState reads it
		// back.
		if (mWebView != null) {
			mWebView.saveState(outState);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onStart. History is restored only if mWebView has been assigned by then;
		// otherwise nothing is restored.
		if (mWebView != null) {
			mWebView.restoreState(savedInstanceState);
		}
	}

	/** save and restore code end */

    
    @Override
    public void onResume() {
        // The map and the day button are refreshed each time the activity returns to the
        // foreground. The WebView night mode is updated at the same time.
        super.onResume();
        if( mMapView != null ){ mMapView.onResume(); }
        updateWebViewNightMode();
        updateDayButton();
        // Restarts gallery auto-advance stopped in onPause.
        if (mGalleryReference != null && mCurrentShop != null && mCurrentShop.getImages() != null
                && mCurrentShop.getImages().size() > 1) {
            resumeScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if( mMapView != null ){ mMapView.onPause(); }
        pauseScroll();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
            
        updateDayButton();

        MyCityListView Contact = (MyCityListView)findViewById(R.id.detail_contact);
        if( Contact != null )
            Contact.updateHeight(0);
    }

    @Override
    public void onDestroy() {
        // All the teardown steps share one try block, so an exception in an early step skips the
        // later ones, including unregistering the receiver.
        super.onDestroy();
        if( mMapView != null ){ mMapView.onDestroy(); }
        
        try{
            mAdManager.sendResult();
            pauseScroll();
            unbindDrawables(findViewById(R.id.ShopView));
            // Runs after unbindDrawables, so the collection request comes once the view tree's
            // drawables have been released.
            System.gc();

            // Unregister since the activity is about to be closed.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
            
        }  catch(Exception e){
            e.printStackTrace();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.more_activity_actions, menu);
			MenuItem menuItemUpdate = menu.findItem(R.id.action_update);
			if(menuItemUpdate != null)
				menuItemUpdate.setVisible(false);
			MenuItem menuItemDelete = menu.findItem(R.id.action_delete);
			if(menuItemDelete != null)
				menuItemDelete.setVisible(false);

			MenuItem menuItemBlock = menu.findItem(R.id.action_user_block);
			MenuItem menuItemUnBlock = menu.findItem(R.id.action_user_unblock);
			MenuItem menuItemReport = menu.findItem(R.id.action_ugc_report);
			MenuItem menuItemUnReport = menu.findItem(R.id.action_ugc_un_report);
			if(menuItemBlock != null)
				menuItemBlock.setVisible(false);
			if(menuItemUnBlock != null)
				menuItemUnBlock.setVisible(false);
			if(menuItemReport != null)
				menuItemReport.setVisible(false);
			if(menuItemUnReport != null)
				menuItemUnReport.setVisible(false);

			MenuItem menuItemInquire = menu.findItem(R.id.action_ad_inquire);
			if(menuItemInquire != null)
				menuItemInquire.setVisible(false);

			boolean isModifyEnabled = false;
			if(menuItemUpdate != null && menuItemDelete != null)
			{
				String userId = mCurrentShop.getUserid();
				CMcUserManager userManager = mDataManager.getUserManager();
				if(userManager.isLoggedIn() && userId != null && userId.length() > 0 && userId.equalsIgnoreCase(userManager.getCurrentUserId()))
				{
					isModifyEnabled = true;
					menuItemDelete.setVisible(true);
					menuItemUpdate.setVisible(true);
					menuItemUpdate.setTitle(getString(R.string.request_update_info));
					menuItemDelete.setTitle(getString(R.string.request_delete_info));
				}
			}

			if(mCurrentShop.getStoreType() == 1)
			{
				if(menuItemUpdate != null)
					menuItemUpdate.setVisible(true);
			}
			if(mCurrentShop.getAdType() < 9)
			{
				// 광고 인경우
				if(menuItemInquire != null)
				{
					menuItemInquire.setVisible(true);
					SpannableString s = new SpannableString(getString(R.string.adv_inquiry));
					s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 0, s.length(), 0);
					menuItemInquire.setTitle(s);
				}
			}
			else
			{
				if(isModifyEnabled == false)
				{
					if(menuItemBlock != null)
						menuItemBlock.setVisible(true);
					if(menuItemUnBlock != null)
						menuItemUnBlock.setVisible(true);
					if(menuItemReport != null)
						menuItemReport.setVisible(true);

					CUGCRestrictedData rdata = new CUGCRestrictedData();
					rdata.setBoardSeqno(mCurrentShop.getStoreId());
					String userId = mDataManager.getUserManager().getCurrentUserId();
					if(userId != null && userId.length() > 0)
						rdata.setUserId(userId);
					boolean isBlocked = mDataManager.isBlockedBoardIdUGC(rdata);
					menuItemBlock.setVisible(!isBlocked);
					menuItemUnBlock.setVisible(isBlocked);
					boolean isReported = mDataManager.isReportedUGC(rdata);
					if(isReported)
					{
						menuItemBlock.setEnabled(false);
						SpannableString s = new SpannableString(menuItemBlock.getTitle());
						s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.detail_gray_text_color)), 0, s.length(), 0);
						menuItemBlock.setTitle(s);
					}
					else
					{
						menuItemBlock.setEnabled(true);
						menuItemBlock.setTitle(getString(R.string.ugc_board_block));
					}
					menuItemReport.setVisible(!isReported);
					menuItemUnReport.setVisible(isReported);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			CMcUserManager userManager = mDataManager.getUserManager();

			// Handle item selection
			int id = item.getItemId();
			// Block or unblock this board item
			if(id == R.id.action_user_block || id == R.id.action_user_unblock)
			{
				CUGCRestrictedData rdata = new CUGCRestrictedData();
				rdata.setBoardSeqno(mCurrentShop.getStoreId());
				String userId = userManager.getCurrentUserId();
				if(userId != null && userId.length() > 0)
					rdata.setUserId(userId);

				if(id == R.id.action_user_block)
				{
					String promptTemp = getString(R.string.ugc_block_info);
					String prompt = String.format(promptTemp, getString(R.string.ugc_report_board));
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.ugc_block_title))
							.setMessage(prompt)
							.setCancelable(true)
							.setPositiveButton(R.string.ugc_do_block, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									mDataManager.blockBoardIdUGC(rdata);
									UpdateView();
									invalidateOptionsMenu();
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					final AlertDialog dialog = builder.create();


					dialog.show();
					Button yesBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					if(yesBtn != null)
						yesBtn.setTextColor(getResources().getColor(R.color.positive_button_color));
				}
				else
				{
					mDataManager.unBlockBoardIdUGC(rdata);
					UpdateView();
					invalidateOptionsMenu();
				}
			}
			else if(id == R.id.action_ugc_report)
			{
				selectReportType();
			}
			else if(id == R.id.action_ugc_un_report)
			{
				CUGCRestrictedData rdata = new CUGCRestrictedData();
				rdata.setBoardSeqno(mCurrentShop.getStoreId());
				String userId = userManager.getCurrentUserId();
				if(userId != null && userId.length() > 0)
					rdata.setUserId(userId);
				rdata.setReported(true);
				mDataManager.unReportUGC(rdata);
				UpdateView();
				invalidateOptionsMenu();
			}
			else if(id == R.id.action_update)
			{
				String storeType = "p";
				int requestCode = CMcConstant.REQUEST_LOGIN_FOR_PERSONAL_AD_UPDATE;
				if(mCurrentShop.getStoreType() == 1)
				{
					storeType = "s";
					requestCode = CMcConstant.REQUEST_LOGIN_FOR_STORE_UPDATE;
				}
				if(userManager.isLoggedIn() == false)
				{
					DialogSimple(getString(R.string.app_name), getString(R.string.alert_add), requestCode);
				}
				else
				{
					new ChangeStoreTask().execute(storeType);
				}
			}
			else if(id == R.id.action_delete)
			{
				if(userManager.isLoggedIn() == false)
					DialogSimple(getString(R.string.app_name), getString(R.string.alert_delete), CMcConstant.REQUEST_LOGIN_FOR_PERSONAD_DELETE);
				else
					DialogDeleteShop();
			}
			else if(id == R.id.action_ad_inquire)
			{
				String subject = getString(R.string.adv_inquiry);
				String body = getString(R.string.adv_inquiry_email_body);
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.ad_email) });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
				startActivity(Intent.createChooser(emailIntent, ""));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode==KeyEvent.KEYCODE_BACK)
	    {
	    	if(mIsChangedCollectStatus)
	    	{
	    		setResult(RESULT_OK, null);
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles only message 3, whose obj must be a CShopListRet. All other codes are ignored.
	 */
	private Handler initDetailAdvHandler() {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message inputMessage) {
				if (inputMessage.what == 3) {
					CShopListRet result = (CShopListRet) inputMessage.obj;
					ArrayList<CShop> list = result.getShopList();
					result.getCount();

					if (list != null && list.size() != 0) {
						String txtTitle = "";
						String newsTitle = "";
						int cate_no = 0;
						int item_no = 0;

						// Each entry is an ad group whose children come from getShopList. Titles
						// are overwritten on every qualifying group, so the last group wins. For
						// example, with text groups A (2 items) and then B (0 items), the adapter
						// count is already 2 when B is seen, so the text title becomes B's name.
						for (final CShop shop : list) {
							int adType = shop.getAdType();
							ArrayList<CShop> shopList = shop.getShopList();

							if (adType == 1) {//image ad
								// An image group with no children is skipped. Only the first child
								// is shown.
								if (shopList.size() > 0) {
									final CShop firstShop = shopList.get(0);
									updateDetailAdvImage(firstShop);
								}
							} else if (adType == 2 && mTextAdvAdapter != null) {//text ad
								for (final CShop item : shopList) {
									mTextAdvAdapter.add(item);
								}

								if (mTextAdvAdapter.getItemCount() > 0) {
									txtTitle = shop.getName(mCurrentLang);
								}
							} else {//news
								if (mRankingNewsAdapter != null) {
									for (final CShop item : shopList) {
										mRankingNewsAdapter.add(item);
									}

									// The news title, category id and store id all come from the
									// same group, so the three always match.
									if (mRankingNewsAdapter.getItemCount() > 0) {
										newsTitle = shop.getName(mCurrentLang);
										cate_no = shop.getCategoryId();
										item_no = shop.getStoreId();
									}
								}
							}
						}

						// Called once after every group is processed. If no text or news group
						// added items, it receives empty titles and zero ids.
						updateDetailAdvAdapters(txtTitle, newsTitle, cate_no, item_no);
					}
				}
			}
		};
	}

	/**
	 * Clears every day button first, so at most one button stays pressed.
	 */
	private void updateDayButton() {
		for (Button btn : mButtonList) {
			btn.setPressed(false);
		}

		// With nSelectedDay 3, index 2 is pressed. A value of 0, or one greater than the list
		// size, leaves every button unpressed.
		int idx = nSelectedDay - 1;
		if ((idx >= 0) && (idx < mButtonList.size())) {
			Button btn = mButtonList.get(idx);
			if (btn != null) {
				btn.setPressed(true);
			}
		}
	}

	/**
	 * Looks only at the first loaded review. The result is true when that review has a nonzero
	 * status and a positive restricted total. A null or empty adapter gives false.
	 */
	private boolean isRestrictedReview() {
		boolean bResult = false;

		if ((mReviewAdapter != null) && (mReviewAdapter.getCount() > 0)) {
			CReview review = (CReview) mReviewAdapter.items.get(0);

			if (review.getReviewStatus() != 0) {
				if (review.getRestrictedTotalCount() > 0) {
					bResult = true; //restricted review
				}
			}
		}

		return bResult;
	}

	/**
	 * Message 1 shows the inline progress bar, and both -1 and 3 hide it, so every load that
	 * starts also ends with the bar hidden.
	 */
	private Handler initReviewHandler() {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message inputMessage) {

				switch (inputMessage.what) {
				case 1: {
					if (mProgress != null)
						mProgress.setVisibility(ProgressBar.VISIBLE);
				}
				break;
				case -1:
				case 3: {
					if (mProgress != null)
						mProgress.setVisibility(ProgressBar.INVISIBLE);
				}
				break;

				}

				// On failure the empty-review text view is reused to show the connection error.
				if (inputMessage.what == -1) {
					TextView txtNoReview = (TextView) findViewById(R.id.comment_review_empty_txt);
					if (txtNoReview != null) {
						txtNoReview.setText(getString(R.string.error_connect_fail));
						txtNoReview.setVisibility(View.VISIBLE);
					}
				} else if (inputMessage.what == 3) {
					// On success obj must be a CReviewListRet. Detail ads are requested after both
					// the empty branch and the filled branch.
					CReviewListRet result = (CReviewListRet) inputMessage.obj;

					ArrayList<CReview> list = result.getReviewList();
					int totalCount = result.getCount();

					// With no reviews the footer is hidden, and the empty text becomes a tap
					// target for the shared review listener. Its wording is replaced only for
					// store type 1. Other types keep the layout's text.
					if (list == null || (list != null && list.size() == 0)) {

						if (mFooter != null) {
							mFooter.setVisibility(View.GONE);
						}

						TextView txtNoReview = (TextView) findViewById(R.id.comment_review_empty_txt);
						if (txtNoReview != null) {
							if (mCurrentShop.getStoreType() == 1) {
								txtNoReview.setText(getString(R.string.review_write_first));
							}

							txtNoReview.setVisibility(View.VISIBLE);
							txtNoReview.setClickable(true);
							txtNoReview.setOnClickListener(onBtnCmtReviewEvent);
						}
					} else {
						/**
						 * Set review list
						 */
						TextView txtNoReview = (TextView) findViewById(R.id.comment_review_empty_txt);
						if (txtNoReview != null) {
							txtNoReview.setVisibility(View.GONE);
						}

						for (final CReview item : list) {
							mReviewAdapter.add(item);
						}

						// Pagination rule: with 20 reviews loaded out of a total of 35 the footer
						// stays visible to load more. At 35 of 35 it is hidden.
						if (mReviewAdapter.getCount() >= totalCount) {
							hideFooterView();
						} else {
							showFooterView();
						}

						// Titles are rebuilt only when the server total differs from the count
						// cached on the shop. The count is stored first, so reviewCount below
						// starts equal to totalCount.
						if (totalCount != mCurrentShop.getReviewCount()) {
							mCurrentShop.setReviewCount(totalCount);
							CCategory category = mDataManager.getCategory(mCategoryId);
							if (category != null) {
								if (category.isRateCommentAvailable()) {
									String CoomentTitle = getString(R.string.CommentsText_Ko);
									int reviewCount = mCurrentShop.getReviewCount();

									CReview firstReview = list.get(0);
									if (firstReview != null) {
										// A positive restricted total from the first review
										// replaces the count in the title. The comment_count view
										// still shows the stored total. For example, a total of 12
										// with 4 restricted shows 4 in the title and 12 in the
										// count view.
										if (firstReview.getRestrictedTotalCount() > 0) {
											reviewCount = firstReview.getRestrictedTotalCount();
										}
									}

									if (reviewCount > 0) {
										CoomentTitle = String.format("%d%s", reviewCount, getString(R.string.comment_number_text));
									}

									String ButtonTitle = getString(R.string.CommentButtonTitle);
									if ((mCmtReviewType != 0) && (mCmtReviewType != 2)) {
										CoomentTitle = getString(R.string.ReviewText_Ko);
										if (reviewCount > 0) {
											CoomentTitle = String.format("%d%s", reviewCount, getString(R.string.review_number_text));
										}
										ButtonTitle = getString(R.string.request_review);
									}

									TextView txtComments = (TextView) findViewById(R.id.comment_review_txt);
									if (txtComments != null) {
										txtComments.setText(CoomentTitle);
									}

									Button btnAddComment = (Button) findViewById(R.id.btn_comment_review_add);
									if (btnAddComment != null) {
										btnAddComment.setOnClickListener(onBtnCmtReviewEvent);
										btnAddComment.setText(ButtonTitle);
									}

									TextView tv = (TextView) findViewById(R.id.comment_count);
									if (tv != null) {
										tv.setText(String.format("%d", mCurrentShop.getReviewCount()));
									}
								}
							}
						}
					}

					//get detail ads
					getDetailAdvInfo();
				}
			}
		};
	}

	/**
	 * Message 1 opens the download HUD. Code -1 shows a general download error and -2 an
	 * out-of-space error. Code 3 carries the downloaded file path in obj.
	 */
	private Handler initAttachedFileHandler() {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message inputMessage) {

				switch (inputMessage.what) {
				case 1: {
					mDownloadProgress = ProgressHUD.show(DetailViewActivity.this, getString(R.string.ebook_downloading), true, true, null);
				}
				break;
				case -2:
				case -1:
				case 3: {
					if (mDownloadProgress != null)
						mDownloadProgress.dismiss();
				}
				break;

				}

				if (inputMessage.what == -1 || inputMessage.what == -2) {
					String errMsg = getResources().getString(R.string.download_error);
					if (inputMessage.what == -2) {
						errMsg = getResources().getString(R.string.download_space_error);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
					builder.setIcon(R.drawable.icon_alert).setMessage(errMsg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();

					// AlertDialog creates its buttons when shown, so the positive button is looked
					// up and tinted only after show().
					Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (btnPositive != null) {
						btnPositive.setTextColor(getResources().getColor(R.color.positive_button_color));
					}
				} else if (inputMessage.what == 3) {
					try {
						String filePath = (String) inputMessage.obj;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						if (Build.VERSION.SDK_INT >= 24) {
							File file = new File(filePath);
							intent.setData(FileProvider.getUriForFile(getApplicationContext(), "au.com.cydaro.mycityko.fileProvider", file));
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} else {
							intent.setDataAndType(Uri.parse(filePath), "application/pdf");
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						}
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), getString(R.string.no_activity_found_openfile), Toast.LENGTH_LONG).show();
					}
				}
			}
		};
	}

	/**
	 * Both -1 and 3 close the report HUD. Only 3 refreshes the view, rebuilds the options menu and
	 * confirms the report.
	 */
	private Handler initUGCHandler() {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message inputMessage) {
				int what = inputMessage.what;
				if ((what == -1 || what == 3) && mUGCProgressHUD != null) {
					mUGCProgressHUD.dismiss();
				}

				if (inputMessage.what == 3) {
					UpdateView();
					invalidateOptionsMenu();

					// The comment label is substituted into the generic report-result format
					// string.
					String resultMsg = String.format(getString(R.string.ugc_report_result), getString(R.string.ugc_report_comment));

					AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
					builder.setTitle(getString(R.string.app_name)).setMessage(resultMsg).setIcon(R.drawable.icon_alert).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();

					Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (btnPositive != null) {
						btnPositive.setTextColor(getResources().getColor(R.color.positive_button_color));
					}
				}
			}
		};
	}

	/**
	 * Builds a directions request from the device location to the shop. The start is
	 * reverse-geocoded from the current location. The destination is the shop's address line in
	 * the current locale, or the geocoded shop coordinates when that address is null or empty. The
	 * map language follows the UI locale.
	 */
	private void findWay() {
		Location myLocation = mDataManager.getCurrentLocation();
		// Copying myLocation keeps its other fields. Only latitude and longitude are replaced with
		// the shop's.
		Location clickLocation = new Location(myLocation);
		clickLocation.setLatitude(mCurrentShop.getLatitude());
		clickLocation.setLongitude(mCurrentShop.getLongitude());

		String currentLocalShort = mDataManager.getCurrentLocale();
		String saddr = CMcHelper.getAddressLinebyLocationForNavigation(myLocation, getApplicationContext());
		String daddr = mCurrentShop.getAddressLine(currentLocalShort);
		if (daddr == null || (daddr != null && daddr.length() == 0)) {
			daddr = CMcHelper.getAddressLinebyLocationForNavigation(clickLocation, getApplicationContext());
		}

		String uriString = "http://maps.google.com/maps?f=d&saddr=" + Uri.encode(saddr) + "&daddr=" + Uri.encode(daddr) + "&hl=" + getResources().getConfiguration().locale.getLanguage();
		Uri gmmIntentUri = Uri.parse(uriString);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

		startActivity(mapIntent);
	}

	/**
	 * Defaults to zoom 16 with the bundled flag pin. Categories of type 610 zoom out to 13 and use
	 * an asset pin chosen from the shop's English name. If no pin name is found, the flag is used.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		LatLng shopLoc = new LatLng(mCurrentShop.getLatitude(), mCurrentShop.getLongitude());
		BitmapDescriptor pin = null;
		float mapzoom = 16;
		CCategory category = mDataManager.getCategory(mCategoryId);
		if (category != null) {
			int parentCateId = category.getCategoryType();
			if (parentCateId == 610) {
				mapzoom = 13;
				String strName = mDataManager.getPinName(mCurrentShop.getName(CMcConstant.APP_LANG_EN));
				if ((strName != null) && (strName.length() > 0)) {
					pin = BitmapDescriptorFactory.fromAsset(strName);
				}
			}
		}

		if (pin == null) {
			pin = BitmapDescriptorFactory.fromResource(R.drawable.mylocation_flag);
		}

		// Scrolling is disabled, so the map stays centred on the shop marker placed below.
		googleMap.getUiSettings().setScrollGesturesEnabled(false);
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(shopLoc, mapzoom));
		googleMap.addMarker(new MarkerOptions().position(shopLoc).icon(pin));
	}

	private void selectReportType()
	{
		String list[] = 
			{
				getString(R.string.ugc_report_type1),
				getString(R.string.ugc_report_type2),
				getString(R.string.ugc_report_type3),
				getString(R.string.ugc_report_type4),
				getString(R.string.ugc_report_type5),
				getString(R.string.ugc_report_type6),
				getString(R.string.ugc_report_type7),
				getString(R.string.ugc_report_type8),
				getString(R.string.ugc_report_type9)
			};
		String title = getString(R.string.ugc_report_title);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	 // whichButton 클릭한 item의 position을 가져옵니다.
            	 mSelectedReportType = whichButton;
             }
        });
        
        builder.setPositiveButton(getString(R.string.ugc_do_report), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	doReportContent();
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button yesBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if(yesBtn != null)
			yesBtn.setTextColor(getResources().getColor(R.color.positive_button_color));
	}

	private void doReportContent()
	{
		try {
			if (mThreadUGCHandler != null) {
				mUGCProgressHUD = ProgressHUD.show(this, getString(R.string.progress), true, true, null);
				mDataManager.doReportContent(mThreadUGCHandler, mCurrentShop.getUserid(),
						mCurrentShop.getCategoryId(), mCurrentShop.getStoreId(), 0, mSelectedReportType);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(mUGCProgressHUD != null)
				mUGCProgressHUD.dismiss();
		}
	}

	private void initView()
	{
		try {
			int storeType = mCurrentShop.getStoreType();
			if(storeType == 1)
				setContentView(R.layout.detail_shop_store);
			else if(storeType == 5)
				setContentView(R.layout.detail_realestate);
			else if(storeType == 100)
				setContentView(R.layout.detail_shop_common);
			else
				setContentView(R.layout.detail_shop_news_board);

			// set toolbar, scrollview listener
			final Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}
			NestedScrollView scrollView = findViewById(R.id.detail_scrollview);
			if (scrollView != null) {
				final View galleryViewLayout = findViewById(R.id.detail_image_gallery);
				scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
					@Override
					public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
						int toolbarHeight = toolbar != null ? toolbar.getHeight() : 0;
						int galleryHeight = galleryViewLayout != null && galleryViewLayout.isShown() ? galleryViewLayout.getHeight() : 0;
						if (galleryHeight > 0) {
							if (scrollY > (galleryHeight + toolbarHeight)) {
								pauseScroll();
							}
							else {
								resumeScroll();
							}
						}
					}
				});
			}

			// text adv
			mTextAdvRecyclerView = findViewById(R.id.detail_text_adv_recyclerview);
			if (mTextAdvRecyclerView != null) {
				mTextAdvRecyclerView.setVisibility(View.GONE);
				mTextAdvLinearLayoutManager = new LinearLayoutManager(mTextAdvRecyclerView.getContext());
				mTextAdvRecyclerView.setLayoutManager(mTextAdvLinearLayoutManager);
				mTextAdvAdapter = new TextAdvAdapter(getApplicationContext(), new ArrayList<>());
				mTextAdvRecyclerView.setAdapter(mTextAdvAdapter);
			}

			// ranking news
			mRankingNewsRecyclerView = findViewById(R.id.ranking_news_recyclerview);
			if (mRankingNewsRecyclerView != null) {
				mRankingNewsRecyclerView.setVisibility(View.GONE);
				mRankingLinearLayoutManager = new LinearLayoutManager(mRankingNewsRecyclerView.getContext());
				mRankingNewsRecyclerView.setLayoutManager(mRankingLinearLayoutManager);
				mRankingNewsAdapter = new RankingNewsAdapter(getApplicationContext(), new ArrayList<>());
				mRankingNewsRecyclerView.setAdapter(mRankingNewsAdapter);
			}

			// web view
			mWebView = findViewById(R.id.detail_webview);
			if (mWebView != null) {
				mWebView.setVerticalScrollBarEnabled(false);
				mWebView.setHorizontalScrollBarEnabled(false);
				mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setBuiltInZoomControls(false);
				mWebView.getSettings().setLoadWithOverviewMode(true);
				mWebView.getSettings().setUseWideViewPort(true);
				mWebView.addJavascriptInterface(new WebAppInterface(this), "imagelistner");
				mWebView.getSettings().setDomStorageEnabled(true);
				mWebView.setWebChromeClient(new WebChromeClient() {
					private View mCustomView;
					private WebChromeClient.CustomViewCallback mCustomViewCallback;
					private int mOriginalOrientation;
					private int mOriginalSystemUiVisibility;

					@Override
					public Bitmap getDefaultVideoPoster() {
						if (DetailViewActivity.this == null) {
							return null;
						}
						return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon);
					}

					@Override
					public void onHideCustomView() {
						((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
						this.mCustomView = null;
						getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
						setRequestedOrientation(this.mOriginalOrientation);
						this.mCustomViewCallback.onCustomViewHidden();
						this.mCustomViewCallback = null;
					}

					@Override
					public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
						if (this.mCustomView != null) {
							onHideCustomView();
							return;
						}
						this.mCustomView = paramView;
						this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
						this.mOriginalOrientation = getRequestedOrientation();
						this.mCustomViewCallback = paramCustomViewCallback;
						FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						View decorView = getWindow().getDecorView();
						((FrameLayout)decorView).addView(this.mCustomView, layoutParameters);
						decorView.setSystemUiVisibility(3846);
						setRequestedOrientation(4);
					}
				});
				mWebView.setWebViewClient(new WebViewClient() {
					boolean mIsHttpError = false;
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return handleUri(Uri.parse(url));
					}
					@TargetApi(Build.VERSION_CODES.N)
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
						return handleUri(request.getUrl());
					}
					private boolean handleUri(final Uri uri) {
						String host = uri.getHost();
						String scheme = uri.getScheme();
						String baseURL = getString(R.string.baseURL);

						if(baseURL != null)
							baseURL = baseURL.replace("https://", "");
						else
							baseURL = "";

						if(host != null && host.equals(baseURL))
						{ // Own site: let the WebView load the page
							return false;
						}
						else
						{ // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
						return true;
					}
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
						return super.shouldInterceptRequest(view, request);
					}
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
					}
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						if (mIsHttpError == false) {
							String javascript = "javascript:(function(){var objs = document.getElementsByTagName(\"img\"); for(var i=0;i<objs.length;i++)  {    objs[i].onclick=function()      {          window.imagelistner.openImage(this.src);      }  }})()";
							view.loadUrl(javascript);
						}
					}
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
						super.onReceivedHttpError(view, request, errorResponse);
						mIsHttpError = true;
					}
				});
				updateWebViewNightMode();
				mWebView.setVisibility(View.GONE);
			}

			UpdateView();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			finish();
		}
	}

	private void updateWebViewNightMode() {
		if (mWebView != null && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
			int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			switch (nightModeFlags) {
				case Configuration.UI_MODE_NIGHT_UNDEFINED:
				case Configuration.UI_MODE_NIGHT_NO:
					mWebView.setBackgroundColor(0x00FFFFFF);
					WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
					break;
				case Configuration.UI_MODE_NIGHT_YES:
					mWebView.setBackgroundColor(Color.TRANSPARENT);
					WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
					break;
				default:
					break;
			}
		}
	}

	private String getBoardTitleText()
	{
		String boardTitle = null;
		CCategory category = mDataManager.getCategory(mCategoryId);
		if(category == null)
		{
			boardTitle = mCurrentShop.getName(mCurrentLang);
		}
		else
		{
			String boardSubcategoryName = mCurrentShop.getSubCategoryName();
			if(boardSubcategoryName == null || (boardSubcategoryName != null && boardSubcategoryName.length() == 0))
				boardSubcategoryName = category.getName(mCurrentLang);

			if(category.getCategoryType() == 5 || mCurrentShop.getStoreType() == 5) // 부동산 이면
			{
				ArrayList<CTab> tabArray = category.getTabList();
				if(tabArray != null && tabArray.size() > 0)
				{
					for(int i = 0; i < tabArray.size(); i++)
					{
						CTab tabItem = tabArray.get(i);
						if(tabItem != null)
						{
							if(mCurrentShop.getTabId() == tabItem.getTabId())
							{
								// 부동산 탭타이틀이 있으면
								boardSubcategoryName = tabItem.getTabTitle(mCurrentLang);
								break;
							}
						}
					}
				}
			}
			else
			{
				String v = mCurrentShop.getNameTitle();
				if(v != null && v.length() > 0)
					boardSubcategoryName = v;
			}

			if(boardSubcategoryName == null || (boardSubcategoryName != null && boardSubcategoryName.length() == 0))
			{
				CCategory cat = mDataManager.getCategory(category.getParentCategoryId());
				boardSubcategoryName = cat.getName(mCurrentLang);
			}
			boardTitle = boardSubcategoryName;
		}
		return boardTitle;
	}

    private void UpdateView() {
        // With no shop loaded, every section is skipped and only the toolbar actions are set.
        if (mCurrentShop != null) {

            // A blocked store hides the image gallery and the whole contact block further down.
            boolean isBlockedUGC = mDataManager.isBlockedUGC(mCurrentShop.getStoreId());

            int categoryId = mCurrentShop.getCategoryId();
            mCategoryId = categoryId;
            int type = getCmtReviewType();
            mCmtReviewType = type;

            // The listener is set again on every call, so the latest mIsChangedCollectStatus is
            // read when the button is pressed.
            ImageButton imgBtn1 = setCustomImageButton(R.drawable.btnback, false);
            if (imgBtn1 != null) {
                imgBtn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mIsChangedCollectStatus == true) {
                            setResult(RESULT_OK, null);
                        }
                        finish();
                    }
                });
            }

            String boardTitle = getBoardTitleText();
            setCustomTitle(boardTitle);


            CCategory category = mDataManager.getCategory(categoryId);

            //Display Full Address (for RealEstate only)
            String strFullAddress = CMcHelper.getShopAddressString(mCurrentShop);

            TextView txtView = (TextView) findViewById(R.id.detail_text_shopname);
            if (txtView != null) {
                // Selecting the view lets a marquee ellipsis scroll, if the layout sets one, since
                // marquee only runs on selected views.
                txtView.setSelected(true);
                txtView.setText(mCurrentShop.getName(mCurrentLang));
            }
            // Store type 5 shows administrator, address, room counts, property type and available
            // date; every other type shows a sub name and a creation date instead.
            if (mCurrentShop.getStoreType() == 5) {
                //Admin Name
                TextView txtAdminName = findViewById(R.id.detail_admin_name);
                if (txtAdminName != null) {
                    txtAdminName.setText(mCurrentShop.getAdminName());
                }

                //Address
                txtView = findViewById(R.id.detail_text_address);
                if (txtView != null && strFullAddress != null) {
                    txtView.setText(strFullAddress);
                }

                //Rooms
                int nCount = mCurrentShop.getRoomCnt();
                txtView = findViewById(R.id.room_cnt_id);
                if (txtView != null)
                    txtView.setText(String.valueOf(nCount));
                //Bathrooms
                nCount = mCurrentShop.getBathCnt();
                txtView = findViewById(R.id.bath_cnt_id);
                if (txtView != null)
                    txtView.setText(String.valueOf(nCount));
                //Garage
                nCount = mCurrentShop.getGarageCnt();
                // A negative garage count is clamped, so a value of -1 displays as 0 rather than
                // as a negative number.
                if (nCount < 0)
                    nCount = 0;     //For bad case
                txtView = findViewById(R.id.garage_cnt_id);
                if (txtView != null)
                    txtView.setText(String.valueOf(nCount));
                //Property Type
                String strProperty = mCurrentShop.getPropertyType();
                txtView = findViewById(R.id.property_type_id);
                if (strProperty != null && txtView != null)
                    txtView.setText(strProperty);

                //Available Date
                RelativeLayout availableLayout = findViewById(R.id.detail_available_date_layout);
                if (availableLayout != null) {
                    String strAvailableDate = mCurrentShop.getAvailableDate();
                    // A value of one character or less hides the whole row, as does a null one.
                    if (strAvailableDate != null && strAvailableDate.length() > 1) {
                        availableLayout.setVisibility(View.VISIBLE);
                        TextView availableDate = findViewById(R.id.detail_available_date);
                        if (availableDate != null) {
                            Date dt = null;
                            try {
                                // Parsed as year-month-day and shown in the long Korean date style
                                // inside the format string; on a parse failure the row stays
                                // visible with whatever text it had.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                dt = sdf.parse(strAvailableDate);
                                DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.KOREAN);
                                final String displayTime = df.format(dt);
                                availableDate.setText(String.format(getString(R.string.realestate_available_date), displayTime));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        availableLayout.setVisibility(View.GONE);
                    }
                }

            } else {
                TextView txtViewSubName = (TextView) findViewById(R.id.detail_text_subName);
                if (txtViewSubName != null) {
                    String subName;
                    // The sub name is the other-language name: with the language "ko" it shows the
                    // local name, otherwise the Korean one; an empty result hides the view.
                    if (mCurrentLang.equals("ko")) {
                        subName = mCurrentShop.getNameLocal();
                    } else {
                        subName = mCurrentShop.getNameKo();
                    }

                    if (subName != null && subName.length() > 0) {
                        txtViewSubName.setVisibility(View.VISIBLE);
                        txtViewSubName.setText(subName);
                    } else {
                        txtViewSubName.setVisibility(View.GONE);
                    }
                }

                txtView = (TextView) findViewById(R.id.detail_text_date);
                if (txtView != null) {
                    String date = mCurrentShop.getCreationDate();
                    String strDate = null;
                    if (date != null) {
                        // Only the part before the first space is kept, so a value such as
                        // "yyyy-MM-dd hh:mm:ss" yields its date; a value without a space gives no
                        // date part.
                        String[] temp = date.split(" ", 2);
                        if (temp.length == 2) {
                            strDate = temp[0].toString();
                        }
                    }

                    if (strDate != null) {
                        Date dt = null;
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            dt = sdf.parse(strDate);
                            // Shown in the FULL date style of the locale chosen from the data
                            // manager's country code.
                            Locale curLocale = CMcHelper.getLocaleByCountryCode(mDataManager.getCountryCode());
                            DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.FULL, curLocale);
                            final String displayTime = df.format(dt);

                            txtView.setText(displayTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            txtView = (TextView) findViewById(R.id.detail_text_distance);
            if (txtView != null) {
                // distanceBetween writes the distance in metres to index 0 and, with an array of
                // two, the initial bearing to index 1; only index 0 is used.
                float[] results = new float[2];
                String text = "";

                LatLng latLng = mDataManager.getLastCoordinate();
                // Without a last known coordinate the distance text is set to an empty string.
                if (latLng != null) {
                    Location.distanceBetween(latLng.latitude, latLng.longitude,
                            mCurrentShop.getLatitude(), mCurrentShop.getLongitude(), results);

                    String unit = "km";
                    String distanceBy = mDataManager.getCurrentLocale();
                    // Metres become kilometres and print with no decimals and grouping: 12,345 m
                    // gives 12.345, shown as "12 km"; in miles 12.345 / 1.60934 ≈ 7.67, shown as
                    // "8 mile".
                    float distance = results[0] / 1000;

                    double convertedDistance = 0.0;
                    if (CMcHelper.isMile(distanceBy)) {
                        convertedDistance = distance / 1.60934;
                        unit = "mile";
                        text = String.format("%,.0f", convertedDistance) + " " + unit;
                    } else {
                        text = String.format("%,.0f", distance) + " " + unit;
                    }
                }

                txtView.setText(text);
            }

            // Any failure while filling the description is caught and printed, so the remaining
            // sections are still filled in.
            try {
                TextView txtInfoView = (TextView) findViewById(R.id.shop_detail_info_txt);
                String title = mCurrentShop.getTitle(mCurrentLang);
                if (title != null && title.length() > 0) {
                    // Text with HTML tags goes to the WebView and hides the TextView; plain text
                    // does the reverse, and an empty or null description hides both.
                    if (CMcHelper.hasHTMLTags(title) == true) {
                        if (txtInfoView != null) {
                            txtInfoView.setVisibility(View.GONE);
                        }
                        if (mWebView != null) {
                            mWebView.setVisibility(View.VISIBLE);

                            String strBaseURL = getString(R.string.baseURL);
                            // The base URL resource lets relative links and images inside the HTML
                            // resolve against it.
                            mWebView.loadDataWithBaseURL(strBaseURL, title, "text/html", "utf-8", null);
                        }
                    } else {
                        if (txtInfoView != null) {
                            txtInfoView.setVisibility(View.VISIBLE);
                            txtInfoView.setText(mCurrentShop.getTitle(mCurrentLang));

                            // Turns detected web addresses, e-mail addresses and phone numbers in
                            // the plain text into tappable links.
                            Linkify.addLinks(txtInfoView, Linkify.ALL);
                        }
                        if (mWebView != null) {
                            mWebView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (txtInfoView != null) {
                        txtInfoView.setVisibility(View.GONE);
                    }
                    if (mWebView != null) {
                        mWebView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateAttachedFileInfo();

            // Store type 1 also gets a rating bar, a review count and the event title and detail.
            if (mCurrentShop.getStoreType() == 1) {
                txtView = (TextView) findViewById(R.id.detail_ratingcount);
                if (txtView != null) {
                    // Only counts above 1 use the plural label, so both 0 and 1 are shown with the
                    // singular one.
                    String commentText = getString(mCurrentShop.getReviewCount() > 1 ? R.string.ReviewsText_En : R.string.ReviewText_En);
                    txtView.setText(mCurrentShop.getReviewCount() + " " + commentText);
                }

                RatingBar ratingBar = (RatingBar) findViewById(R.id.detail_ratingBar);
                if (ratingBar != null) {
                    ratingBar.setRating(mCurrentShop.getRating());
                }

                /*****************************************
                 *      Event Title                     *
                 *****************************************/
                TextView txtTitleView = (TextView) findViewById(R.id.shop_detail_event_title_txt);
                if (txtTitleView != null) {
                    String title = mCurrentShop.getEventTitle(mCurrentLang);
                    // A present event title relabels the event button for editing and sets edit
                    // mode; a null title only hides the title view.
                    if (title != null) {
                        txtTitleView.setVisibility(View.VISIBLE);
                        txtTitleView.setText(title);

                        Button btnEventAddButton = (Button) findViewById(R.id.btn_event_add);
                        btnEventAddButton.setText(getString(R.string.edit_event));
                        bEventEditMode = true;
                    } else {
                        txtTitleView.setVisibility(View.GONE);
                    }
                }

                /*****************************************
                 *      Event Detail                    *
                 *****************************************/
                TextView eventTextView = (TextView) findViewById(R.id.shop_detail_event_detail_txt);
                if (eventTextView != null) {
                    String eventDetail = mCurrentShop.getEventDetail(mCurrentLang);
                    // A null event detail leaves the view's existing text in place.
                    if (eventDetail != null) {
                        eventTextView.setText(eventDetail);
                    }
                }
            }

            View commentReviewView = findViewById(R.id.comment_review_id);
            // The whole comment/review section depends on the category allowing ratings or
            // comments; a missing category hides it.
            if (category != null && category.isRateCommentAvailable()) {
                if (commentReviewView != null) commentReviewView.setVisibility(View.VISIBLE);

                String title = getString(R.string.CommentsText_Ko);
                int reviewCount = mCurrentShop.getReviewCount();
                // This reads the adapter before it is cleared further down, so on a refresh the
                // first review of the previous load supplies the count. For example, a shop count
                // of 12 with a restricted total of 9 shows 9; a restricted total of 0 keeps 12.
                if (mReviewAdapter != null && mReviewAdapter.getCount() > 0) {
                    CReview review = (CReview) mReviewAdapter.items.get(0);
                    if (review != null) {
                        int restrictedCount = review.getRestrictedTotalCount();
                        if (restrictedCount > 0) {
                            reviewCount = restrictedCount;
                        }
                    }
                }
                // A count of zero keeps the plain section label instead of a number plus suffix.
                if (reviewCount > 0) {
                    title = String.format("%d%s", reviewCount, getString(R.string.comment_number_text));
                }
                String buttonTitle = getString(R.string.CommentButtonTitle);
                if (mCmtReviewType == 0 ||
                        mCmtReviewType == 2) {
                    // 댓글
                } else {
                    title = getString(R.string.ReviewText_Ko);
                    buttonTitle = getString(R.string.request_review);
                    if (reviewCount > 0) {
                        title = String.format("%d%s", reviewCount, getString(R.string.review_number_text));
                    }
                }

                TextView txtCmtReviewView = (TextView) findViewById(R.id.comment_review_txt);
                if (txtCmtReviewView != null) {
                    txtCmtReviewView.setText(title);
                }

                Button cmtReviewBtnView = (Button) findViewById(R.id.btn_comment_review_add);
                if (cmtReviewBtnView != null) {
                    cmtReviewBtnView.setOnClickListener(onBtnCmtReviewEvent);
                    cmtReviewBtnView.setText(buttonTitle);
                }

                MyCityListView reviewCmtListView = (MyCityListView) findViewById(R.id.comment_review_listview);
                mReviewListView = reviewCmtListView;
                if (reviewCmtListView != null) {
                    reviewCmtListView.setScrollingEnabled(false);

                    if (mCmtReviewType == 10 ||
                            mCmtReviewType == 1) {
                        mReviewListView.setOffsetHeight(10);
                    }

                    // The adapter and footer are created only once per list. The footer is added
                    // before setAdapter, which older ListView versions require. Later calls only
                    // empty the existing adapter.
                    if (mReviewListView.getAdapter() == null) {
                        mReviewAdapter = new ReviewAdapter(getApplicationContext(), R.layout.cell_note_list, new ArrayList<CReview>());
                        mFooter = this.getLayoutInflater().inflate(R.layout.listview_more, null);
                        mReviewListView.addFooterView(mFooter);
                        mFooter.setVisibility(View.GONE);
                        mReviewListView.setAdapter(mReviewAdapter);
                    } else {
                        mReviewAdapter.clear();
                        mReviewAdapter.notifyDataSetChanged();
                    }

                    // Registered on every call; each registration replaces the previous listener.
                    mReviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                            // Footer rows report id -1 through the ListView's header/footer
                            // wrapping, so a tap on the footer opens the full review board while a
                            // tap on a row opens that review.
                            if (id == -1) {
                                Intent i = new Intent(getApplicationContext(), MyCityBoardReviewActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                i.putExtra("categoryId", mCategoryId);
                                i.putExtra("seqno", mCurrentShop.getStoreId());
                                i.putExtra("type", mCurrentShop.getStoreType());
                                i.putExtra("title", mCurrentShop.getName(mCurrentLang));
                                i.putExtra("authorId", mCurrentShop.getUserid());
                                CCategory category = mDataManager.getCategory(mCategoryId);
                                if (category != null) {
                                    i.putExtra("reviewType", category.getRateCommentType());
                                }
                                refreshResultLauncher.launch(i);
                            } else {
                                CReview review = mReviewAdapter.getItem(position);
                                // Only reviews with status 0 open a detail screen; taps on other
                                // rows do nothing.
                                if (review != null && review.getReviewStatus() == 0) {
                                    Intent i = new Intent(getApplicationContext(), MyCityReviewDetailActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                    i.putExtra("review", review);
                                    i.putExtra("title", mCurrentShop.getName(mCurrentLang));
                                    refreshResultLauncher.launch(i);
                                }
                            }
                        }
                    });
                }

                // Runs after the list has an adapter, or after the existing one was emptied, so
                // the reviews it puts there start from an empty list.
                updateReviewComment();
            } else {
                if (commentReviewView != null) commentReviewView.setVisibility(View.GONE);
            }


            View galleryView = findViewById(R.id.detail_image_gallery);
            ArrayList<CShopImage> images = mCurrentShop.getImages();
            // The gallery appears only with at least one image and a store that is not blocked;
            // otherwise the container is hidden.
            if (images != null && images.size() > 0 && !isBlockedUGC) {
                if (galleryView != null) galleryView.setVisibility(View.VISIBLE);
                ViewPager2 mGallery = findViewById(R.id.shopdetail_gallery);

                if (mGallery != null) {
                    // Unclipped children and two offscreen pages keep neighbouring pages built and
                    // drawn next to the current one.
                    mGallery.setClipChildren(false);
                    mGallery.setClipToPadding(false);
                    mGallery.setOffscreenPageLimit(2);
                }

                TextView txtNoPhoto = (TextView) findViewById(R.id.shopdetail_no_photo_txt);
                if (txtNoPhoto != null) {
                    txtNoPhoto.setVisibility(View.GONE);
                }

                mPageCtrl = findViewById(R.id.page_control);
                if (mPageCtrl != null) {
                    // The indicator is sized to the image list before the adapter is set, and
                    // starts at the first page.
                    mPageCtrl.setPageSize(images.size());
                    mPageCtrl.setPageIndex(0);
                }

                mGalleryReference = new WeakReference<>(mGallery);

                final RecyclerView.Adapter adapter = new PhotoPagerAdapter(images);
                mGallery.setAdapter(adapter);
                // The callback registered by an earlier call is removed before a new one is added.
                if (mPageChangeCallback != null) {
                    mGallery.unregisterOnPageChangeCallback(mPageChangeCallback);
                }
                mGallery.registerOnPageChangeCallback(mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);

                        mPageCtrl.setPageIndex(position);

                        // The image is read again from the shop's list by position, so it matches
                        // the adapter only while both use the same list.
                        CShopImage imgItem = (CShopImage) mCurrentShop.getImages().get(position);
                        // Only advertising images are counted
                        if (imgItem != null && imgItem.getImageType() != 0) {
                            mAdManager.addItem(imgItem.getImageSeqNo(), "D");
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                    }
                });

                // Any touch pauses the automatic scrolling. Returning false still lets the pager
                // handle the swipe itself.
                mGallery.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        pauseScroll();
                        // Keep the parent from intercepting the swipe.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });

                adapter.notifyDataSetChanged();
                // Automatic scrolling starts only with two or more images, since one image has
                // nowhere to scroll.
                if (images.size() > 1) {
                    resumeScroll();
                }
            } else {
                if (galleryView != null) galleryView.setVisibility(View.GONE);
            }

            MyCityListView contactView = (MyCityListView) findViewById(R.id.detail_contact);
            // Rows are appended in a fixed order: phone, mobile, e-mail, website, video link, then
            // address.
            if (contactView != null && mCurrentShop != null && !isBlockedUGC) {

                contactView.setVisibility(View.VISIBLE);
                contactView.setScrollingEnabled(false);


                List<Item> items = new ArrayList<Item>();
                // Records whether any contact row exists, so a separator header goes before the
                // address only when something precedes it.
                boolean hasContact = false;

                String phone = mCurrentShop.getPhone();
                if (phone != null && phone.length() > 0) {
                    items.add(new ListItem(R.drawable.detail_phone, phone));
                    hasContact = true;
                }


                String mobile = mCurrentShop.getMobile();
                if (mobile != null && mobile.length() > 0) {
                    items.add(new ListItem(R.drawable.detail_mobile, mobile));
                    hasContact = true;
                }


                String email = mCurrentShop.getEmail();
                if (email != null && email.length() > 0) {
                    items.add(new ListItem(R.drawable.detail_email, email));
                    hasContact = true;
                }

                String url = mCurrentShop.getWebSite();
                if (url != null && url.length() > 0) {
                    {
                        // A website that is a valid video link gets the video icon; both icons
                        // open the URL the same way when tapped.
                        if (CMcHelper.isValidVideoLink(url) == true) {
                            items.add(new ListItem(R.drawable.detail_video, url));
                        } else {
                            items.add(new ListItem(R.drawable.detail_web, url));
                        }
                    }
                    hasContact = true;
                }

                url = mCurrentShop.getVideoLink();
                if (url != null && url.length() > 0) {
                    items.add(new ListItem(R.drawable.detail_video, url));
                    hasContact = true;
                }

                // Store types 260, 200 and 220 never show a location; for other types, a latitude
                // or longitude of exactly 0, or an invalid full address, also counts as no
                // location.
                boolean hasLocation = true;
                if (mCurrentShop.getStoreType() == 260
                        || mCurrentShop.getStoreType() == 200
                        || mCurrentShop.getStoreType() == 220) {
                    hasLocation = false;
                }

                if (hasLocation == true) {
                    if ((mCurrentShop.getLatitude() == 0 || mCurrentShop.getLongitude() == 0) || mCurrentShop.isValidFullAddress() == false) {
                        hasLocation = false;
                    }
                }

                // Check if address is available
                if (hasLocation == true) {
                    // Types 200 and 220 already have no location at this point, so in practice
                    // this excludes type 800 from the address row while it can still show the map.
                    if (mCurrentShop.getStoreType() != 200
                            && mCurrentShop.getStoreType() != 220
                            && mCurrentShop.getStoreType() != 800) {
                        String address = mCurrentShop.getAddressLine(mCurrentLang);
                        if (address != null && address.length() > 0) {
                            if (hasContact == true) {
                                items.add(new Header(""));
                            }

                            items.add(new ListItem(R.drawable.detail_address, address));
                        }
                    }
                }


                mMapView = (MapView) findViewById(R.id.mapview);
                // With a location, the map receives the saved state before getMapAsync, which
                // later calls back onMapReady on this activity; without one it is hidden and the
                // field is cleared.
                if (mMapView != null && hasLocation != false) {
                    mMapView.onCreate(mSavedInstanceState);
                    mMapView.getMapAsync(this);
                } else if (mMapView != null && hasLocation == false) {
                    mMapView.setVisibility(View.GONE);
                    mMapView = null;
                }

                // Cleared even when the business-hour block ends up hidden, so a shop without
                // hours leaves no stale buttons behind.
                mButtonList.clear();


                View businessHourContainer = findViewById(R.id.businesshour);
                if (mCurrentShop.isBusinessHourAvailable() && businessHourContainer != null) {
                    businessHourContainer.setVisibility(View.VISIBLE);
                    View businessHourView = businessHourContainer;
                    if (businessHourView != null) {
                        // Buttons are added Monday to Sunday, so list positions follow that order
                        // only while every button exists in the layout.
                        Button btn = (Button) businessHourView.findViewById(R.id.btn_mon);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_tue);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_wed);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_thu);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_fri);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_sat);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }
                        btn = (Button) businessHourView.findViewById(R.id.btn_sun);
                        if (btn != null) {
                            btn.setOnTouchListener(onBtnTouchBusinessHour);
                            mButtonList.add(btn);
                        }

                        // Defaults apply when there are no business hours: day 0 and the "not
                        // provided" text.
                        int currentDay = 0;
                        String bhInfo = getString(R.string.BH_NotProvided);

                        CBusinessHour businessHour = mCurrentShop.getBusinessHour();
                        if (businessHour != null) {
                            // Today's entry is a map with the keys bh_string, bh_open and bh_day;
                            // when there is no entry, the day number comes from getNumberForDay
                            // instead.
                            Map<String, String> todayMap = businessHour.getTodayBH(0);
                            if (todayMap != null) {
                                String bh_string = todayMap.get("bh_string");
                                String bh_open = todayMap.get("bh_open");
                                String bh_day = todayMap.get("bh_day");
                                if (bh_day != null && bh_day.length() > 0) {
                                    currentDay = Integer.parseInt(bh_day);
                                }

                                // Hours text of one character or less gives "today open/closed";
                                // longer text gives "open/closed today" followed by the hours. A
                                // missing bh_open keeps the "not provided" default.
                                if (bh_string == null || bh_string.length() <= 1) {
                                    if (bh_open != null) {
                                        // Only "yes", in any letter case, counts as open; any
                                        // other non-null value counts as closed.
                                        if (bh_open.equalsIgnoreCase("yes")) {
                                            bhInfo = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_open));
                                        } else {
                                            bhInfo = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_closed));
                                        }
                                    }
                                } else {
                                    if (bh_open != null) {
                                        if (bh_open.equalsIgnoreCase("yes")) {
                                            bhInfo = String.format("%s %s %s", getString(R.string.BH_Open), getString(R.string.BH_today), bh_string);
                                        } else {
                                            bhInfo = String.format("%s %s %s", getString(R.string.BH_Closed), getString(R.string.BH_today), bh_string);
                                        }
                                    }
                                }
                            } else {
                                currentDay = businessHour.getNumberForDay();
                            }
                        }

                        TextView txtView2 = (TextView) businessHourView.findViewById(R.id.businesshour_info);
                        if (txtView2 != null) {
                            txtView2.setText(bhInfo);
                        }

                        nCurrentDay = currentDay;
                        // The selected day starts at today before updateDayButton runs.
                        nSelectedDay = nCurrentDay;

                        // Public-holiday type 9 hides the divider and holiday line; type 1 shows
                        // holidays as open and any other type as closed.
                        if (businessHour.getPhType() == 9) {
                            View viewDivider = businessHourView.findViewById(R.id.businesshour_divider);
                            if (viewDivider != null) viewDivider.setVisibility(View.GONE);
                            View viewPublicHoliday = businessHourView.findViewById(R.id.publicholiday_info);
                            if (viewPublicHoliday != null) viewPublicHoliday.setVisibility(View.GONE);
                        } else {
                            TextView txtView3 = (TextView) businessHourView.findViewById(R.id.publicholiday_info);
                            if (txtView3 != null) {
                                String localPH = businessHour.getPhType() == 1 ? String.format("%s: %s", getString(R.string.BH_PublicHoliday), getString(R.string.BH_Open))
                                        : String.format("%s: %s", getString(R.string.BH_PublicHoliday), getString(R.string.BH_Closed));
                                txtView3.setText(localPH);
                            }
                        }

                        updateDayButton();
                    }
                } else {
                    if (businessHourContainer != null) businessHourContainer.setVisibility(View.GONE);
                }


                // Add to contact list view
                if (mContactAdapter == null) {
                    mContactAdapter = new ContactAdapter(getApplicationContext(), items);
                    contactView.setAdapter(mContactAdapter);
                    contactView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                            Item item = mContactAdapter.getItem(position);
                            // Header rows are not ListItems and so ignore taps; each ListItem's
                            // drawable id picks the action.
                            if (item != null && item instanceof ListItem) {
                                ListItem listItem = (ListItem) item;
                                try {
                                    switch (listItem.imageId) {
                                        case R.drawable.detail_email:
                                            // The e-mail is sent through a chooser, with the shop
                                            // name in square brackets as the subject and a fixed
                                            // body string.
                                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                            emailIntent.setType("text/plain");
                                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{listItem.title});
                                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[" + mCurrentShop.getName(mCurrentLang) + "]");
                                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_title));
                                            startActivity(Intent.createChooser(emailIntent, ""));
                                            break;
                                        case R.drawable.detail_address:
                                            findWay();
                                            break;
                                        case R.drawable.detail_phone:
                                        case R.drawable.detail_mobile:
                                            // ACTION_DIAL only fills in the dialler with the
                                            // number and does not place the call.
                                            Uri uri = Uri.parse("tel:" + listItem.title);
                                            Intent phoneIntent = new Intent(Intent.ACTION_DIAL, uri);
                                            startActivity(phoneIntent);
                                            break;
                                        case R.drawable.detail_web:
                                        case R.drawable.detail_video:
                                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(listItem.title));
                                            startActivity(webIntent);
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    mContactAdapter.clear();
                    for (Item item : items) {
                        mContactAdapter.add(item);
                    }
                }
                // Called on both paths, so the list redraws with the new rows on the first call
                // and on refreshes.
                mContactAdapter.notifyDataSetChanged();
            } else {
                if (contactView != null) contactView.setVisibility(View.GONE);
            }
        }

        // Runs on every call, including when no shop is loaded.
        setToolbarButtonAction();
    }

    /**
     * Asks the server for the ads linked to the current item's category and store id. The call is
     * skipped entirely when the handler is missing, and any exception is only printed.
     */
    private void getDetailAdvInfo() {
        try{
            if( mThreadDetailAdvHandler != null ){
            	// Both adapters are emptied before the request, so the results that arrive are not
            	// added on top of the previous item's entries.
            	if (null != mTextAdvAdapter) {
            		if ( mTextAdvAdapter.getItemCount() > 0)
            			mTextAdvAdapter.clear();
            	}
            	if (null != mRankingNewsAdapter) {
            		mRankingNewsAdapter.clear();
            	}
                // The request runs asynchronously. Its result arrives on mThreadDetailAdvHandler,
                // where the adapters are expected to be refilled before updateDetailAdvAdapters
                // shows them.
                mDataManager.detailAdvInfo(mThreadDetailAdvHandler, mCurrentShop.getCategoryId(), mCurrentShop.getStoreId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the image ad section from moreShop. The section is visible only when a photo view
     * exists and moreShop has a large image with a non-empty download path; in every other case it
     * is GONE.
     */
    private void updateDetailAdvImage(CShop moreShop) {
        try{
        	RelativeLayout detailAdvLayout = (RelativeLayout)findViewById(R.id.image_adv_id);
            if( detailAdvLayout != null ){
                
            	// An ad pointing at the item already on screen is hidden rather than shown.
            	if (mCurrentShop.getStoreId() == moreShop.getStoreId()){
            		detailAdvLayout.setVisibility(View.GONE);
            		return;
            	}
            	
            	boolean bAppliedImage = false;
            	
        		TopCropImageView detail_photo = (TopCropImageView)findViewById(R.id.detail_photo_adv_id);
        		
            	CShopImage largeImg = moreShop.getLargeImage();
            	if ( largeImg != null ){
            	
            		String downloadPath = largeImg.getImageDownloadPath();
            		
            		if( detail_photo != null && downloadPath != null && downloadPath.length() > 0 ){
                        URL downloadURL = new URL(downloadPath);
                        // The placeholder drawable is shown while the image loads from its URL.
                        detail_photo.setImageURL(downloadURL, largeImg.getImageName(), true, getResources().getDrawable(R.drawable.photo_placeholder));

                        // darken the image while pressed and open the advertised item on release
                        detail_photo.setOnTouchListener(new View.OnTouchListener() {
                            // mbCheck is set once the touch has ended or been cancelled, which
                            // stops the delayed highlight from being applied after the finger is
                            // up. mbFired records that the highlight has already been applied.
                            private boolean mbCheck;
                            private boolean mbFired;

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Quick tap trace: DOWN at 0 ms posts the highlight for 200 ms. UP
                                // at 100 ms finds mbFired false, applies the highlight itself,
                                // sets mbCheck and opens the ad. The runnable at 200 ms then sees
                                // mbCheck true and does nothing.
                                if( event.getAction() ==  MotionEvent.ACTION_DOWN ){
                                    mbCheck = false;
                                    mbFired = false;

                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable(){
                                        @Override
                                        public void run() {
                                            if( v != null && v instanceof ImageView && mbCheck == false ){
                                                ((ImageView)v).setColorFilter(0x64000000, PorterDuff.Mode.SRC_ATOP);
                                                v.invalidate();
                                                mbFired = true;
                                            }
                                        }
                                    }, 200);
                                }
                                else{
                                    // MOVE events are ignored, so the highlight stays while the
                                    // finger drags. CANCEL clears the highlight and sets mbCheck
                                    // but does not open anything.
                                    if (event.getAction() != MotionEvent.ACTION_MOVE){
                                        if( v != null && v instanceof ImageView){
                                            ((ImageView)v).clearColorFilter();
                                            v.invalidate();
                                        }
                                        // On a long press the delayed highlight has already fired,
                                        // so nothing is reapplied here. The filter cleared just
                                        // above stays off from release onward.
                                        if( event.getAction() == MotionEvent.ACTION_UP && v != null && v instanceof ImageView && mbFired == false ){
                                            ((ImageView)v).setColorFilter(0x64000000, PorterDuff.Mode.SRC_ATOP);
                                            v.invalidate();
                                            mbFired = true;
                                        }
                                        mbCheck = true;
                                    }
                                    if( event.getAction() == MotionEvent.ACTION_UP ){
                                        // Runs on every UP, including one that follows a drag, and
                                        // opens moreShop through the data manager's default click
                                        // handling.
                                        mDataManager.setDefaultClickListener(DetailViewActivity.this, moreShop, null);
                                        Handler handler = new Handler();
                                        // After a quick tap, this removes the highlight applied on
                                        // UP 200 ms later.
                                        handler.postDelayed(new Runnable(){
                                            @Override
                                            public void run() {
                                                if( v != null && v instanceof ImageView ){
                                                    ((ImageView)v).clearColorFilter();
                                                    v.invalidate();
                                                }
                                            }
                                        }, 200);
                                    }
                                }
                                // Every event is consumed, so no other touch or click handling on
                                // this view receives it.
                                return true;
                            }
                        });

                        bAppliedImage = true;
		            }
            	}
            	if( bAppliedImage == true ){
                    
            		// numOfVideos is always 0 or 1, and the bit test below reads it. The count
            		// icon appears only for more than one image: 3 images makes it VISIBLE, 1
            		// image makes it GONE.
            		int numOfImages = moreShop.getImageCount();
            		int numOfVideos = moreShop.isVideoAvailable()?1:0;
                    
            		ImageView countIcon = (ImageView)findViewById(R.id.count_icon);
                    
            		if( countIcon != null ){
            			if (numOfImages > 1){
            				countIcon.setVisibility(View.VISIBLE);
            			} else {
            				countIcon.setVisibility(View.GONE);
            		    }
            		}
                    
            		ImageView thumb = (ImageView)findViewById(R.id.videopreview_playbutton);
                    
            		if( thumb != null ){
            			if( (numOfVideos & 1) == 0 ){
            				// INVISIBLE rather than GONE keeps the play button's space in the
            				// layout.
            				thumb.setVisibility(View.INVISIBLE);
            			}
            			else{
            				thumb.setVisibility(View.VISIBLE);
            				// Brought to the front so the play button is drawn over the photo.
            				thumb.bringToFront();
            			}
            		}
                        
                    detailAdvLayout.setVisibility(View.VISIBLE);
            	}
            	else{
            		detailAdvLayout.setVisibility(View.GONE);
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Shows the text ad list and the ranking news list, each only when its adapter has items. An
     * empty adapter leaves that section's visibility as it already was.
     */
    private void updateDetailAdvAdapters(String curTitle, String newsTitle, int cate_no, int item_no) {
    	try {	
    		if( mTextAdvAdapter != null && mTextAdvAdapter.getItemCount() > 0 ){
                mTextAdvRecyclerView.setVisibility(View.VISIBLE);

                RelativeLayout detailTextAdvLayout = (RelativeLayout)findViewById(R.id.detail_text_adv_id);
    			if( detailTextAdvLayout != null ){
                    detailTextAdvLayout.setVisibility(View.VISIBLE);
                    
                    TextView title = (TextView)findViewById(R.id.title_txt_id);
                    if(null != title) {
                    	title.setText(curTitle);
                    }
                }
    			// Called after the section is shown so the list draws the adapter's current items.
    			mTextAdvAdapter.notifyDataSetChanged();
            }
    		
    		if( mRankingNewsAdapter != null && mRankingNewsAdapter.getItemCount() > 0 ){
    			mRankingNewsRecyclerView.setVisibility(View.VISIBLE);

                RelativeLayout rankingNewsLayout = (RelativeLayout)findViewById(R.id.ranking_news_id);
    			if( rankingNewsLayout != null ){
    				rankingNewsLayout.setVisibility(View.VISIBLE);
                    
                    TextView title = (TextView)findViewById(R.id.ranking_news_txt_id);
                    if(null != title) {
                    	title.setText(newsTitle);
                    }
    				
    				Button showAll = (Button)findViewById(R.id.btn_show_all);
    				if(null != showAll) {
    				
    					// The listener is replaced on every call. It captures this call's
    					// newsTitle, cate_no and item_no, but reads the current store id only when
    					// clicked.
    					showAll.setOnClickListener(new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							
    							Intent intent = new Intent(DetailViewActivity.this, GroupItemShowAllActivity.class);
    			                // CLEAR_TOP together with SINGLE_TOP reuses an existing
    			                // GroupItemShowAllActivity on the back stack instead of stacking a
    			                // new one.
    			                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			                intent.putExtra("title", newsTitle);
    			                intent.putExtra("categoryId", cate_no);
    			                intent.putExtra("seqno", item_no);
    			                intent.putExtra("b_seqno", mCurrentShop.getStoreId());
    			                intent.putExtra("type", "d");
    			                startActivity(intent);
    						}
    					});
    				}
				}
    			
    			mRankingNewsAdapter.notifyDataSetChanged();
    		}
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Shows the attachment row only when the current item has a file. The row is always hidden
     * first, so an item without a file never keeps a row left visible from an earlier state.
     */
    private void updateAttachedFileInfo()
    {
        try{
        	LinearLayout attached_file_layout = (LinearLayout)findViewById(R.id.detail_attached_file_layout);
        	if( attached_file_layout != null ){
        		attached_file_layout.setVisibility(View.GONE);
        	}

        	if( mCurrentShop.isAvailableAttachedFile() == false )
        	{
        		return;
        	}
        	
        	if( attached_file_layout != null ){
        		attached_file_layout.setVisibility(View.VISIBLE);
        	}
        	
        	String filename = mCurrentShop.getAttachedFileName();
        	
    		TextView attached_file_text_view = (TextView)findViewById(R.id.attachedfile_textview);
    		if( attached_file_text_view != null ) {

            	String title = mCurrentShop.getAttachedFileTitle();
                String fileNameToShow;
                
                // A title is used only when it is longer than one character. For example, a title
                // of "A" falls back to the file name.
                if( title != null && title.length() > 1 ){
                    fileNameToShow = title;
                }
                else{
                    fileNameToShow = filename;
                }
                // Shown as the localized attachment label, a dash, then the chosen name.
                attached_file_text_view.setText(String.format("%s - %s", getResources().getString(R.string.attachedfile), fileNameToShow));
    		}
    		LinearLayout attachedfile_layout = (LinearLayout)findViewById(R.id.attachedfile_layout);
    		if( attachedfile_layout != null ) {
    			attachedfile_layout.setOnClickListener(mAttachedFileClickListen);
    		}
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading spinner, hides the footer, then asks for the current item's reviews with
     * the arguments 0 and 5. The results arrive on mThreadReviewHandler.
     */
    private void updateReviewComment(){
    	mProgress = (ProgressBar)findViewById(R.id.loading_spinner);
    	// Brought to the front so the spinner draws above the content while the request runs.
    	mProgress.bringToFront();
    	mProgress.setVisibility(View.VISIBLE);
    	
		hideFooterView();

        try{
    		if( mThreadReviewHandler != null ){
                mDataManager.getBoardReviewList(mThreadReviewHandler, mCurrentShop.getStoreId(), mCurrentShop.getStoreType(), 0, 5);
    		}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Wires both sets of action controls, the detail row and the main toolbar, to the shared
     * listener fields, and seeds the like and collect state from the current shop.
     */
    private void setToolbarButtonAction() {
    	LinearLayout btnLike;
    	LikeButton like_button;
    	
    	btnLike = (LinearLayout)findViewById(R.id.likelayout);
    	if( btnLike != null ){
            	btnLike.setOnClickListener(mLikeClickListen);
        }
    	like_button = (LikeButton)findViewById(R.id.likebutton);
    	if( like_button != null ){
    		// This activity listens for like toggles and animation ends on both like buttons.
    		like_button.setOnAnimationEndListener(this);   
    		like_button.setOnLikeListener(this); 
    	}

    	// for main toolbar
    	btnLike = (LinearLayout)findViewById(R.id.user_action_likelayout);
    	if( btnLike != null ){
        	btnLike.setOnClickListener(mLikeClickListen);
    	}
    	
		like_button = (LikeButton)findViewById(R.id.user_action_likebutton);
    	if( like_button != null ){
    		like_button.setOnAnimationEndListener(this);   
    		like_button.setOnLikeListener(this); 

    	}

            // The fields are seeded before updateLikeStatus runs because it reads mLikeCount
            // rather than a parameter.
            mIsLiked = mCurrentShop.getLikeStatus();
            mLikeCount = mCurrentShop.getLikeCount();
            updateLikeStatus(mIsLiked);
            
            LinearLayout btnCollect = (LinearLayout)findViewById(R.id.collectlayout);
            if( btnCollect != null ){
        		btnCollect.setOnClickListener(mCollectClickListen);
        	}
            
            ToggleButton collect_button = (ToggleButton)findViewById(R.id.collectbutton);
            if( collect_button != null ){
            	
            	collect_button.setOnClickListener(mCollectClickListen);

                // Collect state is loaded only when the collect button exists. Otherwise
                // mIsCollected keeps its earlier value.
                mIsCollected = mCurrentShop.getCollectStatus();
                updateCollectStatus(mIsCollected);
            }
            
            LinearLayout comment_layout = (LinearLayout)findViewById(R.id.commentlayout);
            if( comment_layout != null ){
                comment_layout.setOnClickListener(onBtnCmtReviewEvent);
            }

            ImageButton comment_button = (ImageButton)findViewById(R.id.commentbutton);
            if( comment_button != null ){
                comment_button.setOnClickListener(onBtnCmtReviewEvent);
            }
            
            TextView comment_count = (TextView)findViewById(R.id.comment_count);
            if( comment_count != null ){

                int commentCount = mCurrentShop.getReviewCount();
            	
            	// Shows the review count stored on the shop. Nothing here refreshes it after
            	// reviews are loaded.
            	comment_count.setText(String.format("%d", commentCount));
            }
            
            // for user action buttons
            LinearLayout sharelayout = (LinearLayout)findViewById(R.id.user_action_sharelayout);
            if( sharelayout != null ){
        		sharelayout.setOnClickListener(mShareClickListen);
        	}

            ImageButton sharebutton = (ImageButton)findViewById(R.id.user_action_sharebutton);
            if( sharebutton != null ){
            	sharebutton.setOnClickListener(mShareClickListen);
        	}

            LinearLayout notelayout = (LinearLayout)findViewById(R.id.user_action_notelayout);
            if( notelayout != null ){
                // The note action is hidden entirely when mCanNote is false. Otherwise one slot
                // shows either "add to calendar" or "write note".
                notelayout.setVisibility( !mCanNote ? View.GONE : View.VISIBLE );

                if( mCanNote ){
                    ImageButton notebutton = (ImageButton)findViewById(R.id.user_action_notebutton);
                    TextView notetext = (TextView)findViewById(R.id.user_action_notebutton_text);
                    // dated items (store type 800) offer adding to the calendar instead of a note
                    if( mCurrentShop.getStoreType() == 800 && mCurrentShop.getCreationDate() != null) {
                        if( notebutton != null ){
                            notebutton.setBackgroundResource(R.drawable.btn_add_calendar);
                        }
                        if( notetext != null ){
                            notetext.setText(R.string.add_calendar);
                        }
                        
                        notelayout.setOnClickListener(mAddCalendarClickListen);
                        notebutton = (ImageButton)findViewById(R.id.user_action_notebutton);
                        if( notebutton != null ){
                            notebutton.setOnClickListener(mAddCalendarClickListen);
                        }
                    }
                    else{
                        if( notebutton != null ){
                            notebutton.setBackgroundResource(R.drawable.btn_sendnote);
                        }
                        if( notetext != null ){
                            notetext.setText(R.string.WriteNote);
                        }
                        
                        notelayout.setOnClickListener(mNoteClickListen);
                        
                        notebutton = (ImageButton)findViewById(R.id.user_action_notebutton);
                        if( notebutton != null ){
                        	notebutton.setOnClickListener(mNoteClickListen);
                        }
                    }
                }
            }

            // for navigation
            LinearLayout navlayout = (LinearLayout)findViewById(R.id.navlayout);
            // The navigation button gets its listener only when its parent layout exists. The
            // location block below follows the same rule.
            if( navlayout != null ){
                navlayout.setOnClickListener(mNavClickListen);
            
                ImageButton btn_navi  = (ImageButton)findViewById(R.id.btn_guide);
                if( btn_navi != null ){
                    btn_navi.setOnClickListener(mNavClickListen);
                }
            }
            
            // for location
            LinearLayout loclayout = (LinearLayout)findViewById(R.id.loclayout);
            if( loclayout != null ){
            	loclayout.setOnClickListener(mLocClickListen);
            	
                ImageButton btn_loc  = (ImageButton)findViewById(R.id.btn_mylocation);
                if( btn_loc != null ){
                    btn_loc.setOnClickListener(mLocClickListen);
                }
            }
            
            // for season event
            Button btn_event_add  = (Button)findViewById(R.id.btn_event_add);
            if ( btn_event_add != null ){
            	
            	// The event button, when present, uses onBtnAddEvent, which is separate from the
            	// calendar action.
            	btn_event_add.setOnClickListener(onBtnAddEvent);
            }
            
    }

    
    /**
     * Opens the share screen with no extras, so that screen has to get what it shares some other
     * way.
     */
    private void doSharing()
    {
    	Intent intent = new Intent(getApplicationContext(), MyCityShareActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	startActivity(intent);
    	
    }

    /**
     * Toggles the like state and keeps the count from going below zero. For example, unliking at
     * count 0 leaves 0, while liking at 4 gives 5. The UI is updated first, then the CShop, then
     * the server.
     */
    private void writeLike()
    {
		mIsLiked = !mIsLiked;
		
		if( mIsLiked ){
			mLikeCount++;
		}
		else if( mLikeCount > 0 ){
			mLikeCount--;
		}

		updateLikeStatus(mIsLiked);
		
		mCurrentShop.setLikeStatus(mIsLiked);
		mCurrentShop.setLikeCount(mLikeCount);

        // The server is sent only the new state, not the count. The count is kept locally.
        mDataManager.updateLikeStatus(mCurrentShop.getStoreId(), mCurrentShop.getStoreType(), mIsLiked);
    }

  
    /**
     * Toggles the collect state. The field is flipped before updateCollectStatus because that
     * method colors the text from mIsCollected.
     */
    private void writeCollect()
    {
        mIsCollected = !mIsCollected;
        updateCollectStatus(mIsCollected);
        
        mCurrentShop.setCollectStatus(mIsCollected);
        
        mDataManager.updateCollectStatus(mCurrentShop.getStoreId(), mCurrentShop.getStoreType(), mIsCollected);

        if (mIsCollected == false) {
            mIsChangedCollectStatus = true;
        }
    }

    private void downloadAttachedFile()
    {
        try{
            String attachedFileTitle = mCurrentShop.getAttachedFileTitle();
            String attachedFileName  = mCurrentShop.getAttachedFileName();
            
            // The file is saved in the app's cache directory, and progress and results go to
            // mThreadAttachedFileHandler.
            String savePath = getCacheDir().getAbsolutePath();
            String fileURL = mCurrentShop.getAttachedFilePath();
            mDataManager.downloadFile(mThreadAttachedFileHandler, fileURL, savePath, attachedFileName, attachedFileTitle);
        }  catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the note screen with a new CNote that carries only the user id taken from the current
     * item.
     */
    private void sendNote()
    {
        CNote note = new CNote();
        note.setUserId(mCurrentShop.getUserid());

        Intent intent = new Intent(getApplicationContext(), MyCitySendNoteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("note", note);
        startActivity(intent);    	
    }

    /**
     * Opens the system calendar's insert screen for an all-day event on the item's creation date.
     * If the date is missing or does not match the pattern, the exception is caught and no screen
     * opens.
     */
    private void addCalendar()
    {
        try{
            String tempString;
            String title;
            
            title = mCurrentShop.getName(mCurrentLang);

            tempString = mCurrentShop.getCreationDate();

            // Creation dates must match "yyyy-MM-dd HH:mm:ss". parse reads the value in the
            // device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date testDate = sdf.parse(tempString);

            Calendar date = Calendar.getInstance();
            date.setTime(testDate);

            // Custom app link built from the category and store id, so a calendar entry can refer
            // back to this item.
            String uri = String.format("itap://?cate_no=%d&item_no=%d", mCurrentShop.getCategoryId(), mCurrentShop.getStoreId());
            
            Intent event;
            // Both branches build the same event. Only this one adds the app package and the
            // custom link.
            if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
                event = new Intent(Intent.ACTION_INSERT);
                event.setData(CalendarContract.Events.CONTENT_URI);
                // Begin and end are the same instant. With ALL_DAY set, the event covers that
                // whole day.
                event.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.getTimeInMillis())
                .putExtra(CalendarContract.Events.ALL_DAY, true)
                .putExtra(CalendarContract.Events.CUSTOM_APP_PACKAGE, getPackageName())
                .putExtra(CalendarContract.Events.CUSTOM_APP_URI, uri)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, mCurrentShop.getTitle(mCurrentLang))
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            }
            else{
                event = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, date.getTimeInMillis())
                .putExtra(CalendarContract.Events.ALL_DAY, true)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, mCurrentShop.getTitle(mCurrentLang))
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            }
            // An ActivityNotFoundException, thrown when no app handles the insert, is caught below
            // like any other failure.
            startActivity(event);
            
        } catch( Exception e ){
            e.printStackTrace();
        }
    }

    
    /**
     * Applies the like state to both like buttons and both count labels. The count comes from
     * mLikeCount, so callers must update that field before calling.
     */
    private void updateLikeStatus(boolean bStatue)
    {
    	
    	LikeButton like_button = (LikeButton)findViewById(R.id.likebutton);
      	if( like_button != null ){
      		like_button.setLiked(bStatue); 
        }
        
        TextView like_count = (TextView)findViewById(R.id.like_count);
        if( like_count != null ){
            int likeCountTextColor = getResources().getColor(R.color.detail_dark_gray_text_color);
            if( bStatue ){
            	// When liked, the count text uses the highlight color; otherwise it uses dark
            	// gray.
            	likeCountTextColor = getResources().getColor(R.color.fab_color);
            }
            like_count.setTextColor(likeCountTextColor);

            int likeCount = mLikeCount;
            
            like_count.setText(String.format("%d", likeCount));
        }
        
        /////////////////////////////////
        // for user action button
        like_button = (LikeButton)findViewById(R.id.user_action_likebutton);
      	if( like_button != null ){
      		like_button.setLiked(bStatue); 
        }
        
        like_count = (TextView)findViewById(R.id.user_action_like_count);
        if( like_count != null ){
            int likeCountTextColor = getResources().getColor(R.color.detail_dark_gray_text_color);
            if( bStatue ){
            	likeCountTextColor = getResources().getColor(R.color.fab_color);
            }
            like_count.setTextColor(likeCountTextColor);
            like_count.setText(String.format("%d", mLikeCount));
        }
        
    }

    
    /**
     * The button follows the parameter but the text color follows mIsCollected, so callers pass
     * that same field to keep the two in agreement.
     */
    private void updateCollectStatus(boolean bStatus)
    {
        ToggleButton collect_button = (ToggleButton)findViewById(R.id.collectbutton);
        if( collect_button != null ){
        	collect_button.setChecked(bStatus);
        }
       
        TextView collect_Text = (TextView)findViewById(R.id.collect_text);
        if( collect_Text != null ){
            int collectTextColor = getResources().getColor(R.color.detail_dark_gray_text_color);
            if( mIsCollected ){
            	collectTextColor = getResources().getColor(R.color.fab_color);
            }
            collect_Text.setTextColor(collectTextColor);
        }
    }

    
	/**
	 * Walks the tree depth-first and clears each background's callback, so drawables stop holding
	 * references to their views. Children are visited before removeAllViews, because after removal
	 * getChildCount would return 0. Exceptions from removeAllViews are swallowed because
	 * AdapterView subclasses throw UnsupportedOperationException there.
	 */
	private void unbindDrawables(View view) {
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
            } catch (Exception e) {}
        }
    }

	/**
	 * Runs for both like and unlike events, so whether it is a like or an unlike is left to
	 * writeLike. A logged-out user first sees the button restored, then gets a dialog offering the
	 * login screen.
	 */
	private void likeAction() {
		if( mDataManager.getUserManager().isLoggedIn() ) {
			writeLike();
		} else {
			// restore the button state until the user has logged in
			updateLikeStatus(mIsLiked);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.UserRequireLoginForLike))
					.setCancelable(true)
					.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("request_login", 1);
							// The result comes back to the like launcher, which keeps it apart
							// from logins started for other actions.
							loginForLikeResultLauncher.launch(intent);
						}
					})
					.setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.setTitle(getString(R.string.app_name));
			alert.setIcon(R.drawable.icon_alert);
			alert.show();
			// The button is read only after show(), when the dialog's buttons exist; the null
			// check guards against a dialog that has none.
			Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			if (button != null)
				button.setTextColor(getResources().getColor(R.color.positive_button_color));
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

    private void resumeScroll()
    {
    	if( mTimer == null ) {
			TimerTask doAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					runnableOnNext();
				}
			};
			// The refresh rate is in seconds and is used both as the first delay and as the
			// period; for example, a rate of 5 gives a tick every 5000 ms. Timer.schedule rejects
			// a non-positive period, so the rate must be at least 1.
			int ms = mCurrentShop.getAdRefreshRate() * 1000;
			mTimer = new Timer();
			mTimer.schedule(doAsynchronousTask, ms, ms);
		}
	}

	private void pauseScroll()
    {
		if( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
	}

    /**
     * Called on the Timer's background thread; the page change is posted to mHandler, which is
     * bound to the main looper because it was created during activity construction. ViewPager2 may
     * only be changed on that thread.
     */
    protected void runnableOnNext() {
            final Runnable Update = new Runnable() {
                public void run() {
                    try {
            			if( mGalleryReference != null ) {
							ViewPager2 gallery = mGalleryReference.get();
							if( gallery == null )
								return;

							// advance to the next image, wrapping around to the first one
							int currPos = gallery.getCurrentItem();
							int cntImages = mCurrentShop.getImages().size();
							// With 3 images, position 1 moves to 2, and position 2 moves to (2 +
							// 1) == 3, which wraps to 0.
							gallery.setCurrentItem((currPos + 1) == cntImages ? 0 : (currPos + 1));
                        }
                    } catch (Exception ex) {
                    }
                }
            };
            mHandler.post(Update);
        }

	
    /**
     * requestCode picks the login launcher (4, 5, 7, 8, 9 or 10). Any other code opens no screen,
     * and the dialog simply closes.
     */
    private void DialogSimple(String title, String message, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra( "request_login", 1);
                switch (requestCode) {
                    case CMcConstant.REQUEST_LOGIN_FOR_STORE_UPDATE:
                        loginForStoreUpdateResultLauncher.launch(intent);
                        break;
                    case CMcConstant.REQUEST_LOGIN_FOR_REVIEW:
                        loginForReviewResultLauncher.launch(intent);
                        break;
                    case CMcConstant.REQUEST_LOGIN_FOR_PERSONAD_DELETE:
                        loginForBoardDeleteLauncher.launch(intent);
                        break;
                    case CMcConstant.REQUEST_LOGIN_FOR_PERSONAL_AD_UPDATE:
                        loginForBoardUpdateLauncher.launch(intent);
                        break;
                    case CMcConstant.REQUEST_LOGIN_FOR_STORE_EVENT_ADD:
                        loginForShopEventAddLauncher.launch(intent);
                        break;
                    case CMcConstant.REQUEST_LOGIN_FOR_STORE_EVENT_UPDATE:
                        loginForShopEventUpdateLauncher.launch(intent);
                        break;
                }
            }
        }).setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setTitle(title);
        alert.setIcon(R.drawable.icon_alert);
        alert.show();
        Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null)
            button.setTextColor(getResources().getColor(R.color.positive_button_color));
    }

    
    /**
     * Asks for confirmation; only OK starts DeletePersonalAdTask with the argument "p", and Cancel
     * only dismisses the dialog.
     */
    private void DialogDeleteShop() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_shop_delete)).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	new DeletePersonalAdTask().execute("p");
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.app_name));
        alert.setIcon(R.drawable.icon_alert);
        alert.show();
        Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null)
            button.setTextColor(getResources().getColor(R.color.positive_button_color));
    }

        
    /**
     * Returns the category's rate/comment type, or 0 when the category is unknown. As a side
     * effect it sets mCanNote from the category, and a shop of store type 800 with a creation date
     * forces mCanNote to true whatever the category says. mCurrentShop must already be loaded.
     */
    private int getCmtReviewType() {
    	int reviewType = 0;
    	
    	CCategory cat = mDataManager.getCategory( mCategoryId );
    	if( cat != null ) {
    		reviewType = cat.getRateCommentType();
    		mCanNote = cat.getCanNote();
    	}
    	if( mCurrentShop.getStoreType() == 800 && mCurrentShop.getCreationDate() != null )
    		mCanNote = true;
    	
    	return reviewType;
    }

    
    /**
     * Sends the shop's id, type, title in the current language and owner to the review screen.
     * reviewType is left out when the category cannot be found, so the review screen must cope
     * with it missing.
     */
    private void writeCmtReview() {
    	Intent intent = new Intent(this, MyCityBoardReviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	intent.putExtra("categoryId", mCategoryId);
    	intent.putExtra("seqno", mCurrentShop.getStoreId());
    	intent.putExtra("type", mCurrentShop.getStoreType());
    	intent.putExtra("title", mCurrentShop.getName(mCurrentLang));
    	intent.putExtra("authorId", mCurrentShop.getUserid());

        CCategory cat = mDataManager.getCategory( mCategoryId );
        if( cat != null) {
            intent.putExtra("reviewType", cat.getRateCommentType() );
        }

    	writeReviewResultLauncher.launch(intent);
    }

	/**
	 * Reads the new average in "star" and the count in "r_cnt" from the review screen's result,
	 * each defaulting to 0 when absent, and stores them on the shop before UpdateView redraws. A
	 * null intent lands in the catch and leaves the shop unchanged.
	 */
	private void updateReviewStatus(Intent data) {
		try {
			float star = data.getFloatExtra("star", 0);
			int count = data.getIntExtra("r_cnt", 0);
			
			mCurrentShop.setRating( star );
			mCurrentShop.setReviewCount( count );
			
			UpdateView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    
    /**
     * Republishes the current shop to the data manager and sends a local "app_foreground_action"
     * broadcast so receivers in the same process can refresh; it does nothing while either the
     * manager or the shop is null.
     */
    private void updateListInfo(int status) {
    	if( mDataManager != null && mCurrentShop != null ) {
    		mDataManager.setParamData(mCurrentShop);
    		Intent intent = new Intent("app_foreground_action");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    	}
    }

	/**
	 * Store type 1 uses the shop edit-request templates, and any other type uses the second set,
	 * which also puts the shop name in the subject. Both read the current user's id, so a user
	 * must be logged in.
	 */
	private void sendRequestMail() {
		String emailTitle = String.format(getString(R.string.request_shop_edit_info_emailtitle), CMcHelper.getVersion(this));
		String emailTxt = String.format(getString(R.string.request_shop_edit_info_email), mCurrentShop.getName(mCurrentLang), mCurrentShop.getStoreId(), CMcUserManager.getInstance(getApplicationContext()).getCurrentUser().getUserId());

		if( mCurrentShop.getStoreType() != 1 ) {
			emailTitle = String.format( getString( R.string.request_pad_edit_info_emailtitle ), mCurrentShop.getName(mCurrentLang));
			emailTxt = String.format(getString(R.string.request_pad_edit_info_email), mCurrentShop.getName(mCurrentLang),
					mCurrentShop.getStoreId(), CMcUserManager.getInstance(getApplicationContext()).getCurrentUser().getUserId());
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, emailTxt);
		startActivity(Intent.createChooser(intent, ""));
	}

    
	/**
	 * Keeps only the part before the first space, so a "date time" value is reduced to its date,
	 * and a value without a space is passed on whole. getBetweenDates then formats it. A null
	 * input gives an empty string, which getView skips.
	 */
	private String getReviewDate( String dtTime ) {
    	String shortDate = "";
    	if( dtTime != null )
    	{
    		String dateOnly = dtTime;
    		String tArray[] = dtTime.split(" ", 2);
    		if( tArray.length == 2 ) {
    			dateOnly = tArray[0].toString();
    		}
    		shortDate = mDataManager.getBetweenDates(dateOnly, false);
    	}
    	
    	return shortDate;
    }

	
	/**
	 * Removes the footer only when it is attached and remembers its height, so updateHeight can
	 * shrink the list by that amount. With no adapter the footer is left alone and the height
	 * passed is 0.
	 */
	private void hideFooterView() {
		ListAdapter adapter = mReviewListView.getAdapter();
		int height = 0;
		if (adapter != null) {
			if( mReviewListView.getFooterViewsCount() > 0 ) {
				height = mFooter.getHeight();
				mReviewListView.removeFooterView( mFooter );
			}
			mFooter.setVisibility( View.GONE );
		}
		if( mReviewListView != null )
			mReviewListView.updateHeight(height);
	}

	
	/**
	 * Adds the footer only when none is attached, so repeated calls do not stack footers. It is
	 * added with id -1 and as selectable, and the list is then told the footer's height.
	 */
	private void showFooterView() {
		ListAdapter adapter = mReviewListView.getAdapter();
		if (adapter != null) {
			if( mReviewListView.getFooterViewsCount() == 0 )
				mReviewListView.addFooterView( mFooter, -1L, true );
			
			mFooter.setVisibility( View.VISIBLE );
		}
		if( mReviewListView != null )
			mReviewListView.updateHeight(mFooter.getHeight());
	}

    // List adapter that lets each Item build its own row view.
    private class ContactAdapter extends ArrayAdapter<Item> {
        private LayoutInflater vi;
        /**
         * The resource id passed up is 0 because getView is overridden and never asks ArrayAdapter
         * to inflate a layout; the inflater is fetched once here and shared by every row.
         */
        public ContactAdapter(Context context, List<Item> items) {
            super(context, 0, items);
            vi = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // ListView sizes its recycle pools from this count, so each Item's getViewType must
            // return a value from 0 up to one less than the number of RowType constants, or view
            // recycling fails.
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The recycled convertView goes straight to the Item, which may reuse it; ListView
            // only offers a view of the same type, as reported by getItemViewType above.
            return getItem(position).getView(vi, convertView);
        }
    }

    /**
     * Separator row; UpdateView adds it with an empty name only between the contact rows and the
     * address row.
     */
    private class Header implements Item {
        private final String name;

        public Header(String name) {
            this.name = name;
        }

        @Override
        public int getViewType() {
            return RowType.HEADER_ITEM.ordinal();
        }

        /**
         * Reuses convertView when given; the ListView only passes one of the same view type, so it
         * already holds R.id.separator.
         */
        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View view;
            if (convertView == null) {
                // Inflated with no parent, so layout parameters from the row's root element are
                // not applied.
                view = (View) inflater.inflate(R.layout.cell_contact_header, null);
            } else {
                view = convertView;
            }
            TextView text = (TextView) view.findViewById(R.id.separator);
            text.setText(name);
            return view;
        }
    }

	/**
	 * Row pairing an icon resource with a title; missing views in a recycled layout are skipped
	 * rather than failing.
	 */
	public class ListItem implements Item {
		private final String title;
		private final int imageId;

		public ListItem(int imageId, String title) {
			this.imageId = imageId;
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		@Override
		public int getViewType() {
			return RowType.LIST_ITEM.ordinal();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.cell_contact_list, null);
			} else {
				view = convertView;
			}

			TextView text = (TextView) view.findViewById(R.id.contactName);
			if (text != null) {
				text.setText(title);
			}
			
			ImageView iv = (ImageView)view.findViewById(R.id.contactImage);
			if(iv != null){
				iv.setImageResource(imageId);
			}

			return view;
		}
	}

    /**
     * Common row contract: getViewType must return a RowType ordinal below getViewTypeCount, or
     * the ListView's recycling breaks.
     */
    private interface Item {
        public int getViewType();

        public View getView(LayoutInflater inflater, View convertView);
    }

	/**
     * Indicator of Rows used in ListView items.
     */
    private static enum RowType {
        LIST_ITEM,
        HEADER_ITEM
    }

	/**
	 * The String arguments are not read; the ids come from the activity's fields. bError records
	 * whether loading threw.
	 */
	class ShopItemTask extends AsyncTask<String, String, CShopListRet> {
        Boolean bError  = false;
        @Override
        protected void onPreExecute() {
        }

		@Override
		protected CShopListRet doInBackground(String... itemId) {
            CShopListRet shopListResult = null;
            try {
                shopListResult = mDataManager.getShopItem(mCategoryId, mItemId);
            } catch (Exception e)
            {
                e.printStackTrace();
                bError = true;
                // On failure the activity is finished and null is returned, which onPostExecute
                // ignores.
                finish();
            }
            return shopListResult;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}
		
		@Override
		protected void onPostExecute(CShopListRet result) {
			if( result == null )
				return;

			ArrayList<CShop> shopList = result.getShopList();
			// Only the first shop is used; an empty or missing list closes the activity.
			if( shopList != null && shopList.size() > 0 ) {
				mCurrentShop = shopList.get(0);
				// Shares the loaded shop with the data manager before initView, which may read it
				// from there.
				mDataManager.setParamData(mCurrentShop);
				
				initView();
				if( mMapView != null )
					mMapView.onResume();
				
				MyCityListView contLV = (MyCityListView) findViewById(R.id.detail_contact);
				if( contLV != null )
					contLV.updateHeight(0);
			} else
				finish();
		}
	}

	/**
	 * Keeps its own reference to the list passed in; add, clear and getCount work on that list
	 * directly and do not notify observers, so callers must call notifyDataSetChanged after
	 * changing it.
	 */
	public class ReviewAdapter extends ArrayAdapter {
    	private Context 				mContext;
    	private int 					resourceId;
    	private ArrayList<CReview>		items;
    	private Bitmap 					mDefaultProfileBm;
    	private Drawable 				mDefaultProfileDrawable;
    	
    	public ReviewAdapter(Context context, int resourceId, ArrayList<CReview> objects) {
			super(context, resourceId, objects);
			mContext = context;
			this.resourceId = resourceId;
			this.items = objects;

	        // The default profile image is decoded once here and reused for every row that has no
	        // picture.
	        mDefaultProfileBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_icon);
			mDefaultProfileDrawable = mContext.getResources().getDrawable( R.drawable.profile_icon );
		}

    	public void add(CReview object) {
    		items.add( object );
    	}
    	
    	@Override
    	public void clear() {
    		items.clear();
    	}
    	
    	@Override
		public CReview getItem(int position) {
    		// Returns null for an out-of-range position instead of throwing.
    		if( items.size() > 0 && position < items.size() )
    			return items.get(position);
    		
			return null;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			View row;
			
			// The unread marker is hidden only when a row is first inflated; recycled rows keep
			// that state.
			if( view == null ) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(resourceId, parent, false);
				
				View v = row.findViewById(R.id.notelist_unread_image);
				if( v != null )
					v.setVisibility( View.GONE );
			} else
				row = view;

			CReview note = items.get(position);
			if( note != null ) {
				try {
					String comment = note.getComment( mDataManager );
					
					boolean bSetPicture = false;
					boolean bIsBlockedOrReported = false;
					// A comment equal, ignoring case, to either the blocked or the reported status
					// text hides the author's picture and greys the text.
					if( comment != null && comment.length() > 0 ) {
				    	if(	comment.equalsIgnoreCase(getString(R.string.ugc_review_blocked_status)) || 
				    		comment.equalsIgnoreCase(getString(R.string.ugc_review_reported_status)) )
				    		bIsBlockedOrReported = true;
					}
					
				    PhotoView mPhotoView = (PhotoView) row.findViewById( R.id.notelist_image );
				    
				    mPhotoView.setRoundedCorner(true);
				    mPhotoView.setErrorImageResourceID( R.drawable.profile_icon);
		        	String imageServer = note.getPictureServer();
					if( imageServer != null && imageServer.length() > 0 ) {
				        URL imageUrl = new URL(imageServer);
			        	String fileName = note.getUserPictureName();
			        	// A profile picture is loaded only when there is a server, a file name and
			        	// the review is not blocked or reported; every other case falls back to
			        	// the default bitmap below.
			        	if( fileName != null && fileName.length() > 0 && !bIsBlockedOrReported ) {
			        		mPhotoView.setImageURL(imageUrl, fileName, true, mDefaultProfileDrawable );
			        		bSetPicture = true;
			        	}
					}
				    
					if( !bSetPicture )
						mPhotoView.setImageBitmap( mDefaultProfileBm );
					
					// status 2 marks a hidden review, shown in grey
					boolean bSetGrey = note.getReviewStatus() == 2 ? true : false;
					
					// The author badge is hidden first because a recycled row may still show it.
					// It is shown again only when the review's user id matches the shop owner's,
					// ignoring case.
					TextView v = (TextView) row.findViewById(R.id.note_author);
					if( v != null )
						v.setVisibility( View.GONE );
					
					String userId = note.getUserName();
					if( userId != null && userId.length() > 0 ) {
						v =  (TextView) row.findViewById(R.id.note_userid);
			        	v.setText( userId );
			            if( bSetGrey )
			            	v.setTextColor( getResources().getColor( R.color.detail_gray_text_color ) );
			            else
			            	v.setTextColor( getResources().getColor( R.color.black ) );

			        	String storeUserId = mCurrentShop.getUserid();
			        	String reviewUserId = note.getUserId();
			        	if( storeUserId != null && reviewUserId != null ) {
			        		if( storeUserId.compareToIgnoreCase( reviewUserId ) == 0 ) {
			        			v = (TextView) row.findViewById(R.id.note_author);
			        			v.setVisibility( View.VISIBLE );
			        			v.setText( getString( R.string.board_author ) );
			        		}
			        	}
					} else {
						v = (TextView) row.findViewById(R.id.note_userid);
						v.setText( "" );
					}
					
					String dtTm = getReviewDate( note.getReviewDate() );
					if( dtTm != null && dtTm.length() > 0 ) {
						v =  (TextView) row.findViewById(R.id.note_date);
		            	v.setText( dtTm );
		            	if( bSetGrey )
		            		v.setTextColor( getResources().getColor( R.color.detail_dark_gray_text_color ) );
		            	else
		            		v.setTextColor( getResources().getColor( R.color.detail_gray_text_color ) );
					} else {
						v = (TextView) row.findViewById(R.id.note_date);
						v.setText( "" );
					}
			    	
			    	RatingBar ratingBar = (RatingBar) row.findViewById( R.id.ratingBar);
			    	ratingBar.setVisibility( View.GONE );
					// Stars appear only for a visible review whose type is neither 0 nor 2; for
					// example, type 1 shows the rating and type 2 hides it.
					if( !bSetGrey && mCmtReviewType != 0 && mCmtReviewType != 2 ) {
			        	float rating = note.getRate();
			        	ratingBar.setVisibility( View.VISIBLE );
			        	ratingBar.setRating(rating);
					}
					
					if( comment != null && comment.length() > 0 ) {
				        // Line breaks are stripped so the comment is shown as a single run of
				        // text.
				        comment = comment.replace("\n", "");
				        comment = comment.replace("\r", "");
				        v =  (TextView) row.findViewById(R.id.note_text);
				        v.setText( comment );
				        if( bSetGrey || bIsBlockedOrReported )
				        	v.setTextColor( getResources().getColor( R.color.detail_gray_text_color ) );
				        else
				        	v.setTextColor( getResources().getColor( R.color.gray ) );
					} else {
						v = (TextView) row.findViewById(R.id.note_text);
						v.setText( "" );
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return row;
		}
    }

    /**
     * Checks the auth code passed to execute() for the current shop. On success it opens a store
     * editor. A plain refusal leads to sendRequestMail(), and an unexpected failure is shown in an
     * alert.
     */
    class ChangeStoreTask extends AsyncTask<String, Void, Boolean> implements DialogInterface.OnCancelListener {
        /**
         * Set only by the generic Exception branch. It is how onPostExecute tells a crash apart
         * from a refused code.
         */
        boolean bError = false;
        ProgressHUD mProgressHUD;
        String errMsg = null;

        @Override
        protected Boolean doInBackground(String... arg0) {
            boolean ret = false;
            String authCode = arg0[0];
            CMcUserManager   mUserManager = mDataManager.getUserManager();
            try {
                // A McUserManagerException is caught on its own and leaves bError false. Such a
                // server-side rejection is therefore handled like a refused code, not like a
                // crash.
                ret = mUserManager.checkAuthShop(mCurrentShop.getStoreId(), authCode);
            } catch (CMcUserManager.McUserManagerException e) {
                ret = false;
                errMsg = e.getMessage();
            } catch (Exception e) {
                bError = true;
                errMsg = e.getMessage();
                e.printStackTrace();
            }

            return  ret;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the HUD stops the task, removes the HUD and also closes this whole
            // activity, not just the dialog.
            cancel(true);
            mProgressHUD.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.checking);
            // The HUD is shown with this task as its cancel listener, which is how a user cancel
            // reaches onCancel above.
            mProgressHUD = ProgressHUD.show(DetailViewActivity.this, msg, true, true, this);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            // The HUD is dismissed before the cancel check, so it closes on every path.
            mProgressHUD.dismiss();
            // If this task was cancelled, we should get out of here..
            if (isCancelled()) return;
            if (ret) {
                pauseScroll();
                // The title in the current language picks which editor to open. For example, a
                // title containing HTML tags goes to RegisterContentActivity, while a plain or
                // empty title goes to MyCityUpdateShopActivity.
                boolean bContentFilter = false;
                String storeName = mCurrentShop.getTitle(mCurrentLang);
                if (storeName !=null && storeName.length() > 0) {
                    bContentFilter = CMcHelper.hasHTMLTags(storeName);
                }
                Intent intent;
                if (bContentFilter) {
                    intent = new Intent(getApplicationContext(), RegisterContentActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), MyCityUpdateShopActivity.class);
                }
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity
                // instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The shop reaches the editor through the data manager, not as an intent extra. It
                // is stored before launch so the value is in place when the editor starts.
                mDataManager.setParamData(mCurrentShop);

                storeUpdateResultLauncher.launch(intent);
            } else if (!ret && !bError) {
                sendRequestMail();
            } else {
                // Generic failure: show the exception message in a non-cancelable alert that only
                // closes through its OK button.
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(errMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();
                // The button exists only after show(), which is why it is looked up and recolored
                // here rather than on the builder.
                Button posButton = ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    }

    /**
     * Same auth check as ChangeStoreTask. On success it opens the add-event screen for this shop.
     * Unlike ChangeStoreTask, every false result, including a refused code, ends in the error
     * alert.
     */
    class AddEventTask extends AsyncTask<String, Void, Boolean> implements DialogInterface.OnCancelListener {
        boolean bError = false;
        ProgressHUD mProgressHUD;
        String errMsg = null;

        @Override
        protected Boolean doInBackground(String... arg0) {
            boolean ret = false;
            String authCode = arg0[0];
            CMcUserManager   mUserManager = mDataManager.getUserManager();
            try {
                // Only the auth check runs in the background. The event itself is created by the
                // launched screen.
                ret = mUserManager.checkAuthShop(mCurrentShop.getStoreId(), authCode);
            } catch (CMcUserManager.McUserManagerException e) {
                ret = false;
                errMsg = e.getMessage();
            } catch (Exception e) {
                bError = true;
                errMsg = e.getMessage();
                e.printStackTrace();
            }

            return  ret;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // As in the other tasks, cancelling also finishes the activity.
            cancel(true);
            mProgressHUD.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.checking);
            mProgressHUD = ProgressHUD.show(DetailViewActivity.this, msg, true, true, this);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            mProgressHUD.dismiss();
            // If this task was cancelled, we should get out of here..
            if (isCancelled()) return;
            if (ret) {
                Intent intent = new Intent(getApplicationContext(), MyCityAddEventActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The add-event screen gets only the store id. The event fields start empty there.
                intent.putExtra("shopId", mCurrentShop.getStoreId());
                eventAddResultLauncher.launch(intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(errMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();
                Button posButton = ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    }

    /**
     * Same auth flow as AddEventTask, but it opens the update-event screen prefilled with the
     * shop's current event.
     */
    class UpdateEventTask extends AsyncTask<String, Void, Boolean> implements DialogInterface.OnCancelListener {
        boolean bError = false;
        ProgressHUD mProgressHUD;
        String errMsg = null;

        @Override
        protected Boolean doInBackground(String... arg0) {
            boolean ret = false;
            String authCode = arg0[0];
            CMcUserManager   mUserManager = mDataManager.getUserManager();
            try {
                // The code passed to execute() is checked against the store id of mCurrentShop as
                // it is when the background thread runs.
                ret = mUserManager.checkAuthShop(mCurrentShop.getStoreId(), authCode);
            } catch (CMcUserManager.McUserManagerException e) {
                ret = false;
                errMsg = e.getMessage();
            } catch (Exception e) {
                bError = true;
                errMsg = e.getMessage();
                e.printStackTrace();
            }

            return  ret;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling stops the task, dismisses the HUD and finishes the activity.
            cancel(true);
            mProgressHUD.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.checking);
            mProgressHUD = ProgressHUD.show(DetailViewActivity.this, msg, true, true, this);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            // Dismissal comes first, so the HUD never outlives the task, whatever the result.
            mProgressHUD.dismiss();
            // If this task was cancelled, we should get out of here..
            if (isCancelled()) return;
            if (ret) {
                Intent intent = new Intent(getApplicationContext(), MyCityUpdateEventActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Event number, title and detail are read on the UI thread after the check, the
                // text ones in the current language, so the editor opens with the existing values.
                intent.putExtra("shopId", mCurrentShop.getStoreId());
                intent.putExtra("event_no", mCurrentShop.getEventNo());
                intent.putExtra("event_title", mCurrentShop.getEventTitle(mCurrentLang));
                intent.putExtra("event_detail", mCurrentShop.getEventDetail(mCurrentLang));

                eventUpdateResultLauncher.launch(intent);
            } else {
                // Any false result, whether a refused code or an exception, shows errMsg.
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(errMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();
                Button posButton = ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    }

    /**
     * Checks the auth code and, only if it passes, deletes the shop's personal ad in the same
     * background run. On success a confirmation dialog returns the shop id to the caller and
     * closes this screen.
     */
    class DeletePersonalAdTask extends AsyncTask<String, Void, Boolean> implements DialogInterface.OnCancelListener {
        boolean bError = false;
        ProgressHUD mProgressHUD;
        String errMsg = null;

        @Override
        protected Boolean doInBackground(String... arg0) {
            boolean ret = false;
            String authCode = arg0[0];
            CMcUserManager   mUserManager = mDataManager.getUserManager();
            try {
                // The short-circuit matters: when the code is refused, deletePersonalAd is never
                // called and ret stays false.
                ret = mUserManager.checkAuthShop(mCurrentShop.getStoreId(), authCode);
                if (ret) {
                    // ret now reflects the deletion's own result, so a valid code whose deletion
                    // returns false still reaches the error branch.
                    ret = mDataManager.deletePersonalAd(mCurrentShop);
                }
            } catch (CMcUserManager.McUserManagerException e) {
                ret = false;
                errMsg = e.getMessage();
            } catch (Exception e) {
                bError = true;
                errMsg = e.getMessage();
                e.printStackTrace();
            }

            return  ret;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling stops the task, removes the HUD and closes the screen, as in the other
            // tasks.
            cancel(true);
            mProgressHUD.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.checking);
            mProgressHUD = ProgressHUD.show(DetailViewActivity.this, msg, true, true, this);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            // The HUD closes before the cancel check, so it never stays on screen.
            mProgressHUD.dismiss();
            // If this task was cancelled, we should get out of here..
            if (isCancelled()) return;
            if (ret) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setTitle(R.string.app_name)
                        .setMessage(R.string.complete_delete)
                        .setIcon(R.drawable.icon_alert)
                        .setPositiveButton(getString(R.string.ok),(d, id) -> {
                            Intent intent = new Intent();
                            intent.putExtra("shop_seq_no", mCurrentShop.getStoreId());
                            setResult(RESULT_OK, intent);
                            finish();
                        });
                AlertDialog alert = builder.create();
                alert.show();
                Button posButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }

            } else {
                // Refused codes and failures alike end here, with a non-cancelable alert closed
                // through OK.
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(errMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (d, id) -> d.dismiss());

                AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();
                Button posButton = ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    }

    // ======== Adapter Class ========
    private class PhotoPagerAdapter extends RecyclerView.Adapter {
        private ArrayList<CShopImage>           mShopImages;
        private Drawable                        mEmptyDrawable = null;

        public PhotoPagerAdapter(ArrayList<CShopImage> fragments) {
            mShopImages = fragments;
            // One placeholder is loaded up front and shared by every page while its remote image
            // is still loading.
            mEmptyDrawable = getResources().getDrawable(R.drawable.photo_placeholder);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.photo_item, parent, false);
            // Each page is inflated from photo_item. The holder looks up the PhotoView and
            // attaches the tap handler once, at creation.
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Any failure while binding, such as a malformed URL, is caught and printed. The page
            // then keeps whatever it showed before.
            try {
                CShopImage  shopImage = mShopImages.get(position);
                PhotoViewHolder phOldHolder = (PhotoViewHolder)holder;
                if (shopImage != null) {
                    String downloadLink = shopImage.getImageDownloadPath();
                    // A link must be longer than one character to count as remote. For example, ""
                    // or a single character falls through to the local-path branch.
                    if (downloadLink != null && downloadLink.length() > 1) {
                        URL image_url = new URL(downloadLink);
                        String imageName = shopImage.getImageName();
                        phOldHolder.mPhotoView.setImageURL(image_url, imageName,
                                                true, mEmptyDrawable );
                    } else {
                        String localPath = shopImage.getImageFullPath();
                        if (localPath != null) {
                            // Local images are decoded through CMcHelper.resizeBitmap with 2048 as
                            // its bound. An image with neither a link nor a local path leaves the
                            // page unchanged.
                            Bitmap srcBitmap = CMcHelper.resizeBitmap(localPath, 2048);
                            phOldHolder.mPhotoView.setImageBitmap(srcBitmap);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // The page count is the size of the list given to the constructor.
            return mShopImages.size();
        }

        @Override
        public long getItemId(int position) {
            // Each page's id is the image's sequence number rather than its position.
            return (mShopImages.get(position)).getImageSeqNo();
        }


        /**
         * Holds a page's PhotoView. Its click handler decides, from the image type at the pager's
         * current position, whether a tap plays a video or opens the full-screen viewer.
         */
        private class PhotoViewHolder extends RecyclerView.ViewHolder {
            PhotoView mPhotoView;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                mPhotoView = itemView.findViewById(R.id.photoview);
                mPhotoView.setOnClickListener(v -> {
                    // Gallery scrolling is paused before any screen is opened or any handling
                    // starts.
                    pauseScroll();
                    int itemPos = 0;
                    if (mGalleryReference != null) {
                        ViewPager2 viewPager2 = mGalleryReference.get();
                        // The tapped image is taken from the pager's current item rather than from
                        // this holder's adapter position.
                        itemPos = viewPager2.getCurrentItem();
                    }
                    CShopImage shopImage = mCurrentShop.getImages().get(itemPos);
                    // Type 10 images are recorded with the ad manager under their sequence number
                    // before the normal tap handling continues. The type 100 check below still
                    // runs independently.
                    if (shopImage.getImageType() == 10) {
                        mAdManager.addItem(shopImage.getImageSeqNo(), "C");
                    }
                    // Type 100 pages open the video player. Every other type opens the full-screen
                    // photo viewer.
                    if (shopImage.getImageType() == 100) {
                        String videoID = "";
                        String videoLink = mCurrentShop.getVideoLink();
                        // An empty video link falls back to the shop website, kept only when
                        // CMcHelper accepts it as a video link. For example, an empty link and an
                        // invalid website leave "" and the tap does nothing.
                        if (videoLink.length() < 1) {
                            videoLink = mCurrentShop.getWebSite();
                            if (!CMcHelper.isValidVideoLink(videoLink)) videoLink = "";
                        }
                        if (videoLink.length() > 1) {
                            Intent intent = new Intent(getApplicationContext(), MyCityYoutubePlayerActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Only the video id pulled from the link is passed to the player, not
                            // the full URL.
                            videoID = CMcHelper.extractVideoIdFromUrl(videoLink);
                            intent.putExtra("video_id", videoID);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getApplicationContext(), MyCityPhotoFullActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Collects the names of images that have one, skipping null or empty
                        // names. The list can therefore be shorter than the image list passed
                        // alongside it.
                        ArrayList<String> fileList = new ArrayList<String>();
                        for (CShopImage shopImage_ : mCurrentShop.getImages()) {
                            String local_image = shopImage_.getImageName();
                            if (local_image != null && local_image.length() > 0)
                                fileList.add(local_image);
                        }
                        String store_name = mCurrentShop.getName(mCurrentLang);
                        intent.putExtra("title", store_name);
                        intent.putExtra("shopimages", mCurrentShop.getImages());
                        intent.putExtra("imageArray", fileList);
                        // The tapped index lets the viewer open on the same image that was shown
                        // in the gallery.
                        intent.putExtra("position_image", itemPos);
                        startActivity(intent);
                    }
                });
            }
        }
    }

	/**
	 * News-card adapter that keeps the caller's list object as is, so later changes to that list
	 * show up in the rows.
	 */
	public class RankingNewsAdapter
			extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
			private ArrayList<CShop> mItems;

		public RankingNewsAdapter(Context context, ArrayList<CShop> items) {
			this.mItems = items;
			// Stable ids here are the positions returned by getItemId.
			setHasStableIds(true);
		}

		/**
		 * Only appends; unlike clear, it sends no change notification.
		 */
		public void add(CShop mItem) {
			mItems.add(mItem);
		}

		public void clear() {
			mItems.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Keeps the text before the first space of the creation stamp and passes it to
		 * getBetweenDates; for a stamp "D T" only "D" is used. A null stamp or one without a space
		 * gives an empty string.
		 */
		private String getShopDate(CShop nowShop){
			String displayTime = "";
			String createStamp = nowShop.getCreationDate();
			
			if(createStamp != null){
				
				String[] tmpArray = createStamp.split(" ", 2);
				// With a limit of 2, everything after the first space stays in the second element,
				// so any number of later spaces still gives length 2.
				if(tmpArray.length == 2){
					String fullDate = tmpArray[0].toString();					
					displayTime = mDataManager.getBetweenDates(fullDate, false);
				}
			}
			
			return displayTime;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_list_rank_news, viewGroup, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public View mView;
			public TextView mTitleText; 
			public TextView mDateText;
			public ImageView mCountIcon;
			public ImageView mPlayImage;
			public PhotoView mImageView;
			private Drawable mEmptyDrawable;

			public ViewHolder(View v) {
				super(v);
				mView = v;
				mTitleText = (TextView)v.findViewById(R.id.title_id);
				mDateText = (TextView)v.findViewById(R.id.date_text_id);				
				mImageView = (PhotoView)v.findViewById(R.id.cardview_image);
				// Rounded corners are set once per holder, not on every bind.
				mImageView.setRoundedCorner(true);
				mCountIcon = (ImageView)v.findViewById(R.id.count_icon);
				mPlayImage = (ImageView)v.findViewById(R.id.videopreview_playbutton);
				
				// Placeholder handed to setImageURL for every image this holder loads.
				mEmptyDrawable = getResources().getDrawable(R.drawable.photo_placeholder);
			}
			
			/**
			 * Hides the tag block when the shop has no news type and returns early, so the line
			 * colour and right label are not updated for such rows.
			 */
			private void setNewsTypeInfo(CShop nShop){
				boolean isNewsTypeValid = nShop.isNewsTypeAvailable() ;				
				LinearLayout newsTypeLayout = (LinearLayout)itemView.findViewById(R.id.news_type_id);
				if(newsTypeLayout != null){
					if(isNewsTypeValid == false){
						newsTypeLayout.setVisibility(View.GONE);
						return;
					}else{
						newsTypeLayout.setVisibility(View.VISIBLE);
						String bgColor = nShop.getNewsTypeBGColor();
						// Needs at least two characters and adds a missing '#', so "FF0000"
						// becomes "#FF0000"; an unparsable value is ignored and the previous
						// background stays.
						if(bgColor != null && bgColor.length() > 1){
							String tmpBGColor = bgColor;
							if(bgColor.charAt(0) != '#'){
								tmpBGColor = String.format("#%s", bgColor);
							}
							
							try{
								newsTypeLayout.setBackgroundColor(Color.parseColor(tmpBGColor));
							}catch(IllegalArgumentException e){
								
							}
						}
					}
				}
				
				
				// The left line colour follows the same '#' and parse rules as the background.
				View lineView = (View)itemView.findViewById(R.id.left_vertical_line_id);
				if(lineView != null){
					String lineColor = nShop.getNewsTypeLeftColor();
					if(lineColor != null && lineColor.length() > 1){
						String tmpColor = lineColor;
						if(lineColor.charAt(0) != '#'){
							tmpColor = String.format("#%s", lineColor);
						}
						
						try{
							lineView.setBackgroundColor(Color.parseColor(tmpColor));
						}catch(IllegalArgumentException e){
						}
					}
				}
				
				TextView rightTextView = (TextView)itemView.findViewById(R.id.right_text_id);
				if(rightTextView != null){
					rightTextView.setText(nShop.getNewsTypeName());
				}
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			final ViewHolder viewHolder= (ViewHolder) holder;
			try{
				final CShop shop = mItems.get(position);

				if(shop != null) {
					viewHolder.setNewsTypeInfo(shop);
					
					viewHolder.mTitleText.setText(shop.getName(mCurrentLang));
					viewHolder.mDateText.setText(getShopDate(shop));
					
					try {
						boolean isImageShown = false;
						
						CShopImage shopImage = shop.getLargeImage();
						LinearLayout contentLayout = (LinearLayout)viewHolder.itemView.findViewById(R.id.cell_content_layout);
						RelativeLayout imageLayout = (RelativeLayout)viewHolder.itemView.findViewById(R.id.cardview_photo);
						
						// An image is shown only for a large image with a non-empty download path;
						// its name falls back to the shop's own image name, and the content column
						// then takes weight 7.2 of the row width.
						if(shopImage != null){
							String downloadedPath = shopImage.getImageDownloadPath();
							
						 	if(downloadedPath != null && downloadedPath.length()>0){
						 		URL imageUrl = new URL(downloadedPath);
						 		String imageName = shopImage.getImageName();
						 		if(imageName == null){
						 			imageName = shop.getImageName();
						 		}
								viewHolder.mImageView.setImageURL(imageUrl, imageName, true, viewHolder.mEmptyDrawable);
						
								
								if(contentLayout != null){
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 7.2f);
									contentLayout.setLayoutParams(params);

								}
								
								if(imageLayout != null){
									imageLayout.setVisibility(View.VISIBLE);
								}
								
								isImageShown = true;
						 	}
						 }
						
						// With no image shown, the content spans the full width and the image area
						// is hidden, except for store type 600, whose layout is left as it was.
						if(isImageShown == false && shop.getStoreType() != 600){
							
							if(contentLayout != null){
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								contentLayout.setLayoutParams(params);
							}
							
							if(imageLayout != null){
								imageLayout.setVisibility(View.GONE);
							}
						}				
						
						// The count icon appears only when the shop has more than one image.
						if(shop.getImageCount()> 1){
							viewHolder.mCountIcon.setVisibility(View.VISIBLE);
						}else{
							viewHolder.mCountIcon.setVisibility(View.GONE);
						}
						
						if(shop.isVideoAvailable()){
							viewHolder.mPlayImage.setVisibility(View.VISIBLE);
							viewHolder.mPlayImage.bringToFront();
						}else{
							// INVISIBLE keeps the button's space in the layout, unlike GONE used
							// for the count icon.
							viewHolder.mPlayImage.setVisibility(View.INVISIBLE);
						}
						
						// The listener is replaced on each bind, so a tap always uses the shop
						// bound most recently.
						viewHolder.mView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view){
								
								mDataManager.setDefaultClickListener(DetailViewActivity.this, shop, null);
							}
						});
						
					} catch (MalformedURLException e1) {
						// A malformed download path ends this block early, so the count icon, play
						// button and click listener are not updated for that row.
						e1.printStackTrace();
					}
				}
			}catch (Exception e){
				// Any other failure, such as an index outside the list, is logged and leaves the
				// row partly bound.
				e.printStackTrace();
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}
	}

	/**
	 * Title-only adapter over the caller's list; a tap goes to the same default click handler as
	 * the news cards.
	 */
	public class TextAdvAdapter
			extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<CShop> mItems;
		public TextAdvAdapter(Context context, ArrayList<CShop> items) {
			this.mItems = items;
			setHasStableIds(true);
		}
		public void add(CShop mItem) {
			// Appends without notifying the adapter.
			mItems.add(mItem);

		}
		public void clear() {
			mItems.clear();
			notifyDataSetChanged();
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_list_text_adv, viewGroup, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}
		public class ViewHolder extends RecyclerView.ViewHolder {
			public View mView;
			public TextView mTitleText; 
			
			public ViewHolder(View v) {
				super(v);
				mView = v;
				mTitleText = (TextView)v.findViewById(R.id.titleText);
				
			}
		}
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			ViewHolder viewHolder= (ViewHolder) holder;
			try{
				final CShop shop = mItems.get(position);

				if(shop != null) {
					
					viewHolder.mTitleText.setText(shop.getName(mCurrentLang));
					
					viewHolder.mView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
							
							mDataManager.setDefaultClickListener(DetailViewActivity.this, shop, null);
						}
					});
					
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getItemCount() {
			return mItems.size();
		}
	}

	
	public class WebAppInterface {
		Context mContext;
	 
		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}
	 
		/** Opens the current shop's page images in the full-screen photo viewer, starting at the tapped one */
		@JavascriptInterface
		public void openImage(String imgPath) {
			// Collects image sources from the current shop's title text, drops names containing
			// "gif", and opens the viewer at the tapped image. For x.jpg, y.gif, z.png with z.png
			// tapped, the list is x, z and the position is 1, because skipped images do not
			// advance currentIndex. If nothing matches, the viewer starts at 0.
			try{
				int currentIndex = 0;
				int imagePos = 0;
				ArrayList<CShopImage> shopImageList = new ArrayList<>();
				
				ArrayList<String> htmlImageList = CMcHelper.getHtmlImageList(mCurrentShop.getTitle(mCurrentLang));
				for(String imageSrc : htmlImageList){
					// Without a '/', lastIndexOf gives -1 and the whole source becomes the file
					// name.
					int sIdx = imageSrc.lastIndexOf('/');
					
					String fileName = imageSrc.substring(sIdx + 1, imageSrc.length());
					// Matches "gif" anywhere in the name, so a name such as "gifts.jpg" is skipped
					// too.
					if(fileName.contains("gif")){
						continue;
					}
					
					CShopImage tImage = new CShopImage();
					tImage.setImageDownloadPath(imageSrc);
					tImage.setImageName(fileName);
					// Only the first kept image gets flag 0; every later one gets 1.
					if (currentIndex > 0) {
						tImage.setFlag(1);
						
					}else{
						tImage.setFlag(0);
					}
				
					shopImageList.add(tImage);
					
					if(imageSrc.equalsIgnoreCase(imgPath)){
						imagePos = currentIndex;
					}
					
					currentIndex ++;
				}
				
				
				// If every source was skipped or none was found, no viewer is started.
				if (shopImageList.size() > 0) {
					Intent newActivity = new Intent(getApplicationContext(), MyCityPhotoFullActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses a viewer instance already in the task
					// instead of stacking a new one.
					newActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					newActivity.putExtra("title", mCurrentShop.getName(mCurrentLang));					
					// An ArrayList goes through the Serializable putExtra overload, so CShopImage
					// must be serializable for the extra to be delivered.
					newActivity.putExtra("shopimages", shopImageList);
					newActivity.putExtra("position_image", imagePos);
					startActivity(newActivity);
				}
	
			}catch (Exception e){
				e.printStackTrace();
			}
			
		}
	 
	}
}
