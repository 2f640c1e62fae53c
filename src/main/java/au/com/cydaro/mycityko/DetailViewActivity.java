/*
 * Keeps the state of a detail screen for one CShop: its ids and language, managers for data and
 * ads, a gallery pager, review and contact lists, ranking and text-ad recycler views, a map view,
 * like and collect flags, and result launchers and click listeners for its actions. The class is
 * itself the map-ready callback and the like-button and animation-end listener, so those events
 * come back to it. Only ContactAdapter has behaviour here: it hands each row's view type and view
 * building to the Item at that position.
 */
package au.com.cydaro.mycityko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.likebutton.OnAnimationEndListener;
import au.com.cydaro.mycity.likebutton.OnLikeListener;
import au.com.cydaro.mycity.serverapi.CMcAdvertiseManager;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.MyCityListView;
import au.com.cydaro.mycity.widget.PageControl;
import au.com.cydaro.mycity.widget.ProgressHUD;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class DetailViewActivity extends BaseFragmentActivity implements OnMapReadyCallback, OnLikeListener,
        OnAnimationEndListener {
    private int mItemId;

    private CShop mCurrentShop;
    private Timer mTimer;
    private ProgressBar mProgress;
    private MyCityListView mReviewListView;
    private Handler mThreadReviewHandler;
    private Handler mThreadAttachedFileHandler;
    private ProgressHUD mUGCProgressHUD;

    /**
     * Held weakly, so this field does not keep the pager from being garbage-collected; any read
     * must check get() for null before using it.
     */
    private WeakReference<ViewPager2> mGalleryReference;
    private ArrayList<Button> mButtonList;
    private ReviewAdapter mReviewAdapter;
    private ContactAdapter mContactAdapter;

    private String mCurrentLang;
    private CMcDataManager mDataManager;
    private CMcAdvertiseManager mAdManager;
    private Handler mThreadUGCHandler;
    private Handler mThreadDetailAdvHandler;
    private int mCategoryId;
    private MapView mMapView;
    private String PATH;
    private Bundle mSavedInstanceState;
    private int mCmtReviewType;
    private PageControl mPageCtrl;
    private View mFooter;

    private RecyclerView mRankingNewsRecyclerView;
    private RecyclerView mTextAdvRecyclerView;
    private LinearLayoutManager  mRankingLinearLayoutManager;
    private LinearLayoutManager  mTextAdvLinearLayoutManager;

    private RankingNewsAdapter mRankingNewsAdapter;
    private TextAdvAdapter mTextAdvAdapter;

    private int mSelectedReportType;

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
    WebView mWebView;
    ProgressHUD mDownloadProgress;
    private int mLikeCount;
    private boolean mIsLiked;
    private boolean mIsCollected;
    private boolean mIsChangedCollectStatus;
    /**
     * Built at field initialisation with the no-argument constructor, so it is bound to the looper
     * of the thread creating the activity, normally the main thread, and work posted to it runs
     * there.
     */
    private final Handler mHandler = new Handler();
    private boolean bEventEditMode = false;
    private boolean mCanNote = false;
    private int nSelectedDay;
    private int nCurrentDay;

    /**
     * A blank final, so every constructor must assign it exactly once before finishing.
     */
    private final long MORE_CODE;

    /**
     * Each login launcher is tied to one action, so the result callback knows which action to
     * resume after sign-in; like all ActivityResultLauncher objects they must be registered before
     * the activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> loginForLikeResultLauncher;
    private ActivityResultLauncher<Intent> loginForShareResultLauncher;
    private ActivityResultLauncher<Intent> loginForNoteResultLauncher;
    private ActivityResultLauncher<Intent> loginForCalendarResultLauncher;
    private ActivityResultLauncher<Intent> loginForCollectResultLauncher;
    private ActivityResultLauncher<Intent> loginForStoreUpdateResultLauncher;
    private ActivityResultLauncher<Intent> loginForReviewResultLauncher;
    private ActivityResultLauncher<Intent> loginForBoardDeleteLauncher;
    private ActivityResultLauncher<Intent> loginForBoardUpdateLauncher;
    private ActivityResultLauncher<Intent> loginForShopEventAddLauncher;
    private ActivityResultLauncher<Intent> loginForShopEventUpdateLauncher;
    private ActivityResultLauncher<Intent> loginForFileResultLauncher;

    /**
     * These launchers start screens that edit or add content (store update, review, event add and
     * update) or ask for a refresh, as opposed to the login launchers above.
     */
    private ActivityResultLauncher<Intent> storeUpdateResultLauncher;
    private ActivityResultLauncher<Intent> refreshResultLauncher;
    private ActivityResultLauncher<Intent> writeReviewResultLauncher;
    private ActivityResultLauncher<Intent> eventAddResultLauncher;
    private ActivityResultLauncher<Intent> eventUpdateResultLauncher;
    private BroadcastReceiver mMessageReceiver;

    View.OnClickListener onBtnCall;
    View.OnClickListener onBtnEmail;
    View.OnClickListener onBtnWeb;
    View.OnClickListener onBtnAddEvent;
    View.OnClickListener onBtnCmtReviewEvent;
    View.OnTouchListener onBtnTouchBusinessHour;
    View.OnClickListener mNavClickListen;
    View.OnClickListener mLocClickListen;
    View.OnClickListener mShareClickListen;
    public View.OnClickListener mLikeClickListen;
    public View.OnClickListener mCollectClickListen;
    private View.OnClickListener mAttachedFileClickListen;
    private View.OnClickListener mAddCalendarClickListen;
    public View.OnClickListener mNoteClickListen;
}
