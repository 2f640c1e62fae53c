/*
 * Runs the app's main screen: five tabs in a ViewPager2 linked to a TabLayout, a floating button
 * for posting, and a hidden WebView that replaces the whole screen when the server rejects
 * start-up data. Launch intents, push payloads, custom-scheme and web deep links, and app links
 * are each reduced to a category number and an item number. startActivity(int, int) then routes
 * that pair to a detail, list, web, ebook or note screen. CMcDataManager is the shared hub: it
 * receives language, distance, push token and location, and calls back into updateInitData,
 * exceptInitData and updateCategoryList. Location starts from last-known readings, then network
 * updates with a 20-second timer that falls back to GPS. Local broadcasts about login changes and
 * foreground or background moves keep the tabs refreshed and request location again after long
 * absences.
 */
package au.com.cydaro.mycityko;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CServer;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;

import bolts.AppLinks;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.FacebookSdk;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.PushwooshNotificationSettings;
import com.pushwoosh.notification.SoundType;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCityServerInterfaceActivity extends BaseFragmentActivity implements LocationListener, CMcDataManager.updateInitDataListener {
    /**
     * Shown or hidden by tabClicked according to the selected tab's MainPagerItem flag. Tapping it
     * opens the login dialog when logged out, otherwise writeBoard.
     */
    FloatingActionButton mFab;
    private Context mContext;
    private CMcDataManager mDataManager;
    private Menu mMenu;
    private Location mCurrentLocation;
    private String mCurrentLang;
    private LocationManager mLocationManager;
    /**
     * Holds only the most recently scheduled timer. startNetworkLocation and startGPSLocation each
     * overwrite it, and onLocationChanged cancels it once a reading arrives so the fallback chain
     * stops.
     */
    private Timer mLocTimer = null;
    /**
     * Created on the thread that constructs the activity, the main thread for an activity. Timer
     * callbacks post through it so that location requests run on a thread with a Looper.
     */
    private final Handler handler = new Handler();
    /**
     * Set to true by onLocationChanged. Both timer tasks check it, and once it is true they skip
     * their GPS or error step.
     */
    private boolean mIsLocationUpdated = false;
    /**
     * Time of the last background broadcast. The foreground receiver measures the gap from it to
     * decide whether to fetch location again.
     */
    private Date mStartDate;
    /**
     * Search scope handed to MyCitySearchActivity. It follows the tab the pager settles on, so the
     * directory tab searches the directory.
     */
    private int mSearchType;
    private ViewPager2 mViewPager;
    private MainFragmentPagerAdapter mPagerAdapter;
    /**
     * Index in this list equals tab position. updateFragments and getFragment rely on positions 0
     * to 4 holding fragment types 1 to 5 in the order setupViewPager adds them.
     */
    private List<MainPagerItem> mTabs = new ArrayList<>();
    /**
     * Main-looper handler given to the data manager with each location update. A message with arg1
     * == 1 refreshes the category tab.
     */
    private Handler mUpdateCategoryThreadHandler;
    /**
     * Starts at 0, which equals Configuration.UI_MODE_NIGHT_UNDEFINED. On the first onResume in
     * day mode (UI_MODE_NIGHT_NO, 0x10) the values differ, so category images are updated once
     * even without a mode change.
     */
    private int mCurrentScreenMode;
    private boolean mbNotification = true;
    private boolean mbSound = true;
    private boolean mbVibration = true;

    /**
     * Receives the result of the options screen. On RESULT_OK the "catelist" extra is saved as the
     * user's category selection and the home tab reloads; a null result intent throws inside the
     * try and is only logged.
     */
    ActivityResultLauncher<Intent> actionActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        try {
            if (result.getResultCode() == Activity.RESULT_OK) {
                ArrayList<String> categoryList = result.getData().getStringArrayListExtra("catelist");
                if (categoryList != null) {
                    mDataManager.saveUserCategoryList(categoryList);
                    mPagerAdapter.refreshHomeFragment();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    );

    /**
     * After a post screen returns RESULT_OK the home tab reloads to show the new content. The null
     * check covers a result arriving before setupViewPager created the adapter.
     */
    ActivityResultLauncher<Intent> writeActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        try {
            if ((result.getResultCode() == Activity.RESULT_OK) && (mPagerAdapter != null)) {
                Log.d(CMcConstant.TAG, "writeActivityResultLauncher");
                mPagerAdapter.refreshHomeFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    );

    /**
     * Opened from the login dialog. A successful login goes straight on to writeBoard, so the post
     * screen appears without a second tap on the button.
     */
    ActivityResultLauncher<Intent> loginActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        try {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Log.d(CMcConstant.TAG, "loginActivityResultLauncher");
                writeBoard();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    );

    /**
     * Every login or logout broadcast repaints the notification tab icon. All fragments are marked
     * for refresh except when the message is "unreadnotecount-update-event", so a count-only
     * update does not force the lists to reload.
     */
    private BroadcastReceiver mLogoutMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String msg = intent.getStringExtra("message");
                if (mPagerAdapter != null) {
                    mPagerAdapter.updateNotificationCount();
                    if ((msg == null) || ((msg != null) && !msg.equalsIgnoreCase("unreadnotecount-update-event"))) {
                        mPagerAdapter.setRefreshStatus(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * On return to the foreground this restores the normal layout and, once the pager exists,
     * clears the parameter data and asks the data manager for fresh start-up data. Location is
     * fetched again only after more than 1800 seconds in the background. Example: background at
     * 10:00:00 and foreground at 10:31:00 gives 1860 seconds, which passes the test.
     */
    private BroadcastReceiver mForegroundMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                initLayout();
                if (mPagerAdapter != null) {
                    mDataManager.setParamData(null);
                    mDataManager.updateInitData();
                }
                boolean bUpdated = false;
                Calendar calCurrent = Calendar.getInstance();
                Calendar calThen = Calendar.getInstance();

                Date currentDate = new Date();
                calCurrent.setTime(currentDate);
                // With no background time recorded, the start is set to now. The duration is then
                // 0 and location is not fetched.
                if (mStartDate == null) {
                    mStartDate = new Date();
                }
                calThen.setTime(mStartDate);
                // Difference in whole seconds, by integer division of the millisecond gap.
                long duration = (calCurrent.getTimeInMillis() - calThen.getTimeInMillis()) / 1000L;

                if (duration > 1800)
                    bUpdated = true;
                if (bUpdated) {
                    // Fetches location only when permission is already granted. This path never
                    // prompts; prompting happens only in initCurrentLocation.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        startCurrentLocation();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Records when the app went to the background so the foreground receiver can measure the gap.
     */
    private BroadcastReceiver mBackgroundMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                mStartDate = new Date();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A push payload extra and an ACTION_VIEW deep link are checked separately, so one intent
     * carrying both triggers two navigations. Any parse failure in the deep-link part is caught
     * and ends handling without navigation.
     */
    private void checkMessage(Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
            String message = intent.getExtras().getString("PUSH_RECEIVE_EVENT");
            doOnMessageReceive(message);
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            try {
                // Clears shared parameter data so a destination screen cannot pick up a shop left
                // from an earlier navigation.
                mDataManager.setParamData(null);
                Uri uri = intent.getData();
                String[] group = null;
                if (uri != null) {
                    boolean bFound = false;
                    String pDeepLink = uri.toString();
                    // Custom-scheme links carry the target as cate_no and item_no query
                    // parameters. Anything else is treated as a web board URL and parsed by path.
                    if (pDeepLink.startsWith("cydaro") || pDeepLink.startsWith("itap") ||
                            pDeepLink.startsWith(getString(R.string.kakao_scheme)) || pDeepLink.startsWith("kakao")) {
                        bFound = true;
                    }

                    if (bFound) {
                        String cateNo = uri.getQueryParameter("cate_no");
                        String itemNo = uri.getQueryParameter("item_no");

                        int actionType = 0;
                        int contentId = 0;
                        if ((cateNo != null) && (cateNo.length() > 0))
                            actionType = Integer.parseInt(cateNo);
                        if ((itemNo != null) && (itemNo.length() > 0))
                            contentId = Integer.parseInt(itemNo);

                        startActivity(actionType, contentId);
                    } else {
                        // Web links are cut after the board path. Example:
                        // ".../index.php/board/view/12/345" splits to a tail "12/345", then to
                        // ["12","345"], giving category 12 and item 345. A "listb" link such as
                        // ".../listb/12" gives category 12 and item 0, because bListView stays
                        // false and the second segment is never read.
                        boolean bListView = false;
                        if (pDeepLink.contains("/index.php/board/listb/")) {
                            group = pDeepLink.split("/index.php/board/listb/");
                            if ((group != null) && (group[1] != null) && (group[1].length() > 0))
                                group = group[1].split("/");
                        } else if (pDeepLink.contains("/index.php/board/view/")) {
                            group = pDeepLink.split("/index.php/board/view/");
                            if ((group != null) && (group[1] != null) && (group[1].length() > 0))
                                group = group[1].split("/");
                            bListView = true;
                        }
                        int actionType = 0;
                        int contentId = 0;
                        if (group != null) {
                            if ((group[0] != null) && (group[0].length() > 0))
                                actionType = Integer.parseInt(group[0]);
                            if (bListView && (group[1] != null) && (group[1].length() > 0))
                                contentId = Integer.parseInt(group[1]);
                        }
                        // When neither board path matches, group stays null and the call gets (0,
                        // 0), which startActivity ignores.
                        startActivity(actionType, contentId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles an intent delivered while the activity is running (push message or deep link).
     */
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        checkMessage(intent);
        setIntent(new Intent());
    }

    /**
     * The push message must be JSON whose "u" field is a string that itself holds JSON. Example:
     * {"u":"{\"cate_no\":5,\"item_no\":9}"} opens category 5, item 9. Missing keys default to 0,
     * and a missing "u" throws JSONException, which is logged with no navigation.
     */
    public void doOnMessageReceive(String message) {
        try {
            mDataManager.setParamData(null);

            JSONObject jsonObject = new JSONObject(message);
            JSONObject pushData = new JSONObject(jsonObject.getString("u"));
            int actionType = pushData.has("cate_no") ? pushData.getInt("cate_no") : 0;
            int contentId = pushData.has("item_no") ? pushData.getInt("item_no") : 0;
            startActivity(actionType, contentId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a category and item pair. Positive numbers look up the category, and an unknown
     * category does nothing. Category type 270 or action type 10 opens the ebook screen when an
     * item is given, else the publisher screen. Type 210 or action type 1 opens the web view.
     * Other categories open the detail screen for an item or the list screen without one. The
     * value -1 opens received notes, and 0 or other negatives do nothing.
     */
    private void startActivity(int actionType, int contentId) {
        if (actionType > 0) {
            CCategory category = mDataManager.getCategory(actionType);

            if (category != null) {
                if ((category.getCategoryType() == 270) || (category.getActionType() == 10)) {
                    if (contentId > 0) {
                        Intent intent = new Intent(mContext, MyCityEbookActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("categoryId", actionType);
                        intent.putExtra("seqno", contentId);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, MyCityPublisherActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("categoryId", actionType);
                        startActivity(intent);
                    }
                } else if ((category.getCategoryType() == 210) || (category.getActionType() == 1)) {
                    // The web view screen gets its target through the data manager's parameter
                    // slot, not through extras. A CShop is therefore filled from the category's
                    // names, id, action type and website and stored before launch.
                    CShop shop = new CShop();
                    shop.setNameKo(category.getNameKo());
                    shop.setNameLocal(category.getNameLocal());
                    shop.setCategoryId(category.getCategoryId());
                    shop.setActionType(category.getActionType());
                    shop.setWebSite(category.getWebsite());
                    mDataManager.setParamData(shop);
                    Intent intent = new Intent(mContext, MyCityWebViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    if (contentId > 0) {
                        Intent intent = new Intent(mContext, DetailViewActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("categoryId", actionType);
                        intent.putExtra("itemId", contentId);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, MyCityListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("categoryId", actionType);
                        startActivity(intent);
                    }
                }
            }
        } else if (actionType == -1) {
            try {
                Intent intent = new Intent(mContext, MyCityMyNoteActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("note_type", "recv");
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Defines the five tabs in display order. The first argument is the fragment type that
     * createFragment switches on, and the last says whether the floating button shows on that tab.
     * Only the directory tab uses the directory search type.
     */
    private void setupViewPager(ViewPager2 viewPager) {
        mPagerAdapter = new MainFragmentPagerAdapter(this);

        MainPagerItem item = new MainPagerItem(1,
                getString(R.string.home),
                R.drawable.main_home_default,
                R.drawable.main_home_selected,
                CMcConstant.SEARCH_TYPE_MAIN,
                true);
        mTabs.add(item);

        item = new MainPagerItem(2,
                getString(R.string.category),
                R.drawable.main_category_default,
                R.drawable.main_category_selected,
                CMcConstant.SEARCH_TYPE_MAIN,
                true);
        mTabs.add(item);

        item = new MainPagerItem(3,
                getString(R.string.directory),
                R.drawable.main_directory_default,
                R.drawable.main_directory_selected,
                CMcConstant.SEARCH_TYPE_DIRECTORY_MAIN,
                true);
        mTabs.add(item);

        item = new MainPagerItem(4,
                getString(R.string.notification_title),
                R.drawable.main_action_default,
                R.drawable.main_action_selected,
                CMcConstant.SEARCH_TYPE_MAIN,
                false);
        mTabs.add(item);

        item = new MainPagerItem(5,
                getString(R.string.my_profile),
                R.drawable.main_profile_default,
                R.drawable.main_profile_selected,
                CMcConstant.SEARCH_TYPE_MAIN,
                false);
        mTabs.add(item);

        // onPageScrolled ignores callbacks while the user drags. During settling or programmatic
        // moves it expands the app bar and takes the search type from the page under the given
        // position. mState keeps the last scroll state reported by onPageScrollStateChanged.
        ViewPager2.OnPageChangeCallback pageChangeCallBack = new ViewPager2.OnPageChangeCallback() {
            private int mState;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                if (mState != ViewPager2.SCROLL_STATE_DRAGGING) {
                    resetToolbarLayout();

                    MainPagerItem item = mTabs.get(position);
                    mSearchType = item.getSearchType();
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Selecting a page updates the title, swaps every tab icon to its default or
                // selected image, and then lets the adapter notify the fragment and set the
                // floating button.
                MainPagerItem item = mTabs.get(position);
                setCustomTitle(item.getTitle());
                mPagerAdapter.updateTabImage(position);
                mPagerAdapter.tabClicked(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                mState = state;
            }
        };

        viewPager.registerOnPageChangeCallback(pageChangeCallBack);
        // The limit equals the tab count, so all five pages stay created once built. The fragment
        // references stored in MainPagerItem and looked up by getFragment then stay in use while
        // switching tabs.
        viewPager.setOffscreenPageLimit(mTabs.size());

        // After recreation, FragmentStateAdapter restores fragments from saved state without
        // calling createFragment. This step re-links those restored fragments to their
        // MainPagerItem before the adapter is attached.
        mPagerAdapter.updateFragments();
        viewPager.setAdapter(mPagerAdapter);
    }

    /**
     * Must run after setupViewPager, because TabLayoutMediator.attach needs the pager's adapter.
     * The empty configure callback leaves text and icon to the custom views set below.
     */
    private void setupTabLayout(TabLayout tabLayout) {
        if (tabLayout == null) {
            return;
        }
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, mViewPager, (tab, pos) -> {
        });
        tabLayoutMediator.attach();

        // Each custom view is where MainPagerItem gets its icon reference. Until this runs, all
        // the tab icon methods do nothing because mTabIcon is null.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // attach the custom tab view
            View customTab = mPagerAdapter.getTabView(i);
            tab.setCustomView(customTab);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Tapping the tab that is already selected expands the app bar and asks that tab's
            // fragment to scroll to the top.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                try {
                    resetToolbarLayout();
                    mPagerAdapter.scrollToTop(tab.getPosition());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        tabLayout.requestFocus();
    }

    /**
     * Expands the collapsing app bar with animation. It is called on page changes and on reselect
     * so the toolbar is never left collapsed on a new page.
     */
    private void resetToolbarLayout() {
        AppBarLayout abLayout = findViewById(R.id.appbar);
        if (abLayout != null) {
            abLayout.setExpanded(true, true);
        }
    }

    /**
     * Static description of one tab plus live references to its fragment and its icon view.
     * mCurrentImageId stays -1 until the icon is first set to its default or selected image. Until
     * then updateNotificationImage does nothing.
     */
    class MainPagerItem {
        private final int mSearchType;
        private final int mFragmentType;
        private final int mImageId;
        private final int mSelectedImageId;
        private ImageView mTabIcon;
        private int mCurrentImageId;

        private CharSequence mTitle;
        private BaseFragment mFragment;
        private boolean mShowFloatButton;

        MainPagerItem(int fragmentType, CharSequence title, int imageId, int selectedImageId, int searchType, boolean showFloatButton) {
            mFragmentType = fragmentType;
            mTitle = title;
            mImageId = imageId;
            mSelectedImageId = selectedImageId;
            mCurrentImageId = -1;
            mSearchType = searchType;
            mShowFloatButton = showFloatButton;
            mTabIcon = null;
        }

        void setFragment(BaseFragment fragment) {
            mFragment = fragment;
        }

        BaseFragment getFragment() {
            return mFragment;
        }

        CharSequence getTitle() {
            return mTitle;
        }

        int getSearchType() {
            return mSearchType;
        }

        boolean isVisibleFloatButton() {
            return mShowFloatButton;
        }

        int getImageId() {
            return mImageId;
        }

        /**
         * Shows the plain icon. For the notification tab (type 4) it shows a badged icon instead
         * when unread notes exist or, with none, when the notification total is above 0. Example:
         * 0 unread notes and a total of 3 gives the badge.
         */
        void setDefaultTabIcon() {
            if (mTabIcon != null) {
                mCurrentImageId = mImageId;
                mTabIcon.setImageResource(mCurrentImageId);

                if (mFragmentType == 4) {
                    int unReadCount = mDataManager.getUserManager().getUnReadNoteCount();
                    if (unReadCount <= 0) {
                        unReadCount = mDataManager.getNotificationTotalCount();
                    }
                    if (unReadCount > 0) {
                        mTabIcon.setImageResource(R.drawable.main_action_notification_default);
                    }
                }
            }
        }

        /**
         * Besides the highlighted icon, this shows or hides the options menu item, which is
         * visible only when the home tab (type 1) is selected.
         */
        void setSelectedTabIcon() {
            if (mTabIcon != null) {
                mCurrentImageId = mSelectedImageId;
                mTabIcon.setImageResource(mCurrentImageId);

                updateCategorySelectButton(mFragmentType);

                if (mFragmentType == 4) {
                    int unReadCount = mDataManager.getUserManager().getUnReadNoteCount();
                    if (unReadCount <= 0) {
                        unReadCount = mDataManager.getNotificationTotalCount();
                    }
                    if (unReadCount > 0) {
                        mTabIcon.setImageResource(R.drawable.main_action_notification_selected);
                    }
                }
            }
        }


        /**
         * Keeps the view's tab_image ImageView and shows the default image. mCurrentImageId is
         * left at -1, so the icon counts as unset until a default or selected call.
         */
        void setTabView(View tabView) {
            ImageView tabIcon = tabView.findViewById(R.id.tab_image);
            if (tabIcon != null) {
                tabIcon.setImageResource(mImageId);
                mTabIcon = tabIcon;
            }
        }

        /**
         * Repaints the notification icon for its current selected or default state, with the badge
         * when counts are above 0. It also sets the title to the inbox title when logged in. The
         * new title reaches the toolbar only when onPageSelected next calls setCustomTitle.
         */
        void updateNotificationImage() {
            if (mTabIcon != null) {
                if (mCurrentImageId != -1) {
                    mTabIcon.setImageResource(mCurrentImageId);

                    try {
                        CMcUserManager userManager = mDataManager.getUserManager();

                        int unReadCount = userManager.getUnReadNoteCount();
                        if (unReadCount <= 0) {
                            unReadCount = mDataManager.getNotificationTotalCount();
                        }

                        if (unReadCount > 0) {
                            if (mCurrentImageId == mSelectedImageId) {
                                mTabIcon.setImageResource(R.drawable.main_action_notification_selected);
                            } else {
                                mTabIcon.setImageResource(R.drawable.main_action_notification_default);
                            }
                        }

                        String title = getString(R.string.notification_title);
                        if (userManager.isLoggedIn()) {
                            title = getString(R.string.notification_inbox_title);
                        }
                        mTitle = title;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * mSelectedFragmentType starts at 1, meaning home, until a tab is clicked. mCheckCount and
     * mVisiableLimit limit how long updateInitDataForMain polls for the home fragment.
     */
    private class MainFragmentPagerAdapter extends FragmentStateAdapter {
        private int mSelectedFragmentType;
        private int mVisiableLimit;
        private int mCheckCount;

        public MainFragmentPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
            mSelectedFragmentType = 1;
            mVisiableLimit = 50;
            mCheckCount = 0;
        }

        /**
         * Builds the fragment for the tab's type and stores it in the MainPagerItem. getFragment
         * then returns it without searching the FragmentManager.
         */
        @Override
        public Fragment createFragment(int position) {
            BaseFragment fragment = null;
            try {
                MainPagerItem item = mTabs.get(position);

                switch (item.mFragmentType) {
                    case 1:
                        fragment = MainHomeFragment.newInstance();
                        break;
                    case 2:
                        fragment = MainCategoryFragment.newInstance();
                        break;
                    case 3:
                        fragment = MainDirectoryFragment.newInstance();
                        break;
                    case 4:
                        fragment = MainNotificationFragment.newInstance();
                        break;
                    case 5:
                        fragment = MainProfileFragment.newInstance();
                        break;
                }
                item.setFragment(fragment);
                Log.d(CMcConstant.TAG, String.format("createFragment - %d", position));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return fragment;
        }

        @Override
        public int getItemCount() {
            return mTabs.size();
        }

        /**
         * Runs only when the FragmentManager holds exactly as many fragments as there are tabs.
         * Each fragment is matched by class to its list index, and any class not tested falls into
         * index 4, the profile tab.
         */
        public void updateFragments() {
            try {
                FragmentManager manager = getSupportFragmentManager();
                if (manager != null) {
                    List<Fragment> fragmentList = manager.getFragments();
                    if (fragmentList.size() == mTabs.size()) {
                        for (Fragment eachFragment : fragmentList) {
                            if (eachFragment instanceof MainHomeFragment) {
                                MainPagerItem item = mTabs.get(0);
                                item.setFragment((BaseFragment) eachFragment);
                            } else if (eachFragment instanceof MainCategoryFragment) {
                                MainPagerItem item = mTabs.get(1);
                                item.setFragment((BaseFragment) eachFragment);
                            } else if (eachFragment instanceof MainDirectoryFragment) {
                                MainPagerItem item = mTabs.get(2);
                                item.setFragment((BaseFragment) eachFragment);
                            } else if (eachFragment instanceof MainNotificationFragment) {
                                MainPagerItem item = mTabs.get(3);
                                item.setFragment((BaseFragment) eachFragment);
                            } else {
                                MainPagerItem item = mTabs.get(4);
                                item.setFragment((BaseFragment) eachFragment);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Prefers the reference stored by createFragment or updateFragments. Failing that, it
         * takes the FragmentManager entry at the same index, which only matches when fragments
         * were added in tab order.
         */
        public Fragment getFragment(int position) {
            Fragment fragment = null;
            try {
                MainPagerItem item = mTabs.get(position);
                fragment = item.getFragment();
                if (fragment == null) {
                    FragmentManager manager = getSupportFragmentManager();
                    if (manager != null) {
                        List<Fragment> fragmentList = manager.getFragments();
                        if (fragmentList != null && position < fragmentList.size()) {
                            fragment = fragmentList.get(position);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

        /**
         * Inflates with no parent because TabLayout adds the view itself. Only the first tab
         * starts marked selected, matching the pager's initial page.
         */
        public View getTabView(int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View tabView = inflater.inflate(R.layout.main_tab, null);
            try {
                MainPagerItem item = mTabs.get(position);
                item.setTabView(tabView);
                if (position == 0) {
                    tabView.setSelected(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tabView;
        }

        /**
         * Tells the tab's fragment to scroll to the top. A tab with no fragment yet is skipped.
         */
        public void scrollToTop(int position) {
            try {
                BaseFragment fragment = (BaseFragment) getFragment(position);
                if (fragment != null && fragment instanceof BaseFragment) {
                    fragment.scrollToTop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets the refresh flag on every existing tab fragment; each fragment decides what to do
         * with it.
         */
        public void setRefreshStatus(boolean bStatus) {
            try {
                for (int i = 0; i < mTabs.size(); i++) {
                    BaseFragment fragment = (BaseFragment) getFragment(i);
                    if (fragment != null) {
                        fragment.setRequireRefresh(bStatus);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only the first tab of type 4 is updated, then the loop stops.
         */
        public void updateNotificationCount() {
            try {
                for (int i = 0; i < mTabs.size(); i++) {
                    MainPagerItem item = mTabs.get(i);
                    if (item != null) {
                        if (item.mFragmentType == 4) {
                            item.updateNotificationImage();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Resets every icon to its default before highlighting the selected one, so exactly one
         * tab shows the selected image.
         */
        public void updateTabImage(int position) {
            for (int i = 0; i < mTabs.size(); i++) {
                MainPagerItem item = mTabs.get(i);
                if (item != null) {
                    item.setDefaultTabIcon();
                }
            }

            MainPagerItem item = mTabs.get(position);
            if (item != null) {
                item.setSelectedTabIcon();
            }
        }

        /**
         * Notifies the fragment, records its type for writeBoard, and shows or hides the floating
         * button from the tab's flag.
         */
        public void tabClicked(int position) {
            try {
                MainPagerItem item = mTabs.get(position);
                if (item != null) {
                    BaseFragment fragment = (BaseFragment) getFragment(position);
                    if (fragment != null && fragment instanceof BaseFragment) {
                        fragment.fragmentClicked();
                    }

                    mSelectedFragmentType = item.mFragmentType;
                    if (mFab != null) {
                        if (item.isVisibleFloatButton()) {
                            mFab.show();
                        } else {
                            mFab.hide();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getSelectedFragmentType() {
            return mSelectedFragmentType;
        }

        /**
         * Here "visible" means the home fragment instance exists. After more than mVisiableLimit
         * calls the counter resets and true is returned anyway. From a fresh counter that happens
         * on the 52nd call, about 1 second of 20 ms polling. The counter is not reset when the
         * fragment is found, so it carries over between polls.
         */
        public boolean isVisibleHomeFragment() {
            boolean bVisibled = false;
            for (int i = 0; i < mTabs.size(); i++) {
                MainPagerItem item = mTabs.get(i);
                if (item.mFragmentType != 1)
                    continue;

                MainHomeFragment fragment = (MainHomeFragment) getFragment(i);
                if (fragment != null && fragment instanceof MainHomeFragment) {
                    bVisibled = true;
                }
                break;
            }
            if (mCheckCount > mVisiableLimit) {
                mCheckCount = 0;
                bVisibled = true;
            }
            mCheckCount++;
            return bVisibled;
        }

        public void refreshHomeFragment() {
            for (int i = 0; i < mTabs.size(); i++) {
                MainPagerItem item = mTabs.get(i);
                if (item.mFragmentType != 1)
                    continue;

                MainHomeFragment fragment = (MainHomeFragment) getFragment(i);
                if (fragment != null && fragment instanceof MainHomeFragment) {
                    fragment.refreshList();
                }
                break;
            }
        }

        /**
         * Unlike the home check, this has no call limit, so updateCategoryList keeps polling until
         * the category fragment exists.
         */
        public boolean isVisibleCategoryFragment() {
            boolean bVisibled = false;
            for (int i = 0; i < mTabs.size(); i++) {
                MainPagerItem item = mTabs.get(i);
                if (item.mFragmentType != 2)
                    continue;

                MainCategoryFragment fragment = (MainCategoryFragment) getFragment(i);
                if (fragment != null && fragment instanceof MainCategoryFragment) {
                    bVisibled = true;
                }
                break;
            }
            return bVisibled;
        }

        public void updateCategoryList() {
            for (int i = 0; i < mTabs.size(); i++) {
                MainPagerItem item = mTabs.get(i);
                if (item.mFragmentType != 2)
                    continue;

                MainCategoryFragment fragment = (MainCategoryFragment) getFragment(i);
                if (fragment != null && fragment instanceof MainCategoryFragment) {
                    fragment.updateCategoryList();
                }
                break;
            }
        }

        /**
         * Only the home, category and profile fragments (types 1, 2, 5) get results forwarded from
         * the activity.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                for (int i = 0; i < mTabs.size(); i++) {
                    MainPagerItem item = mTabs.get(i);
                    if (item != null) {
                        if ((item.mFragmentType == 5) || (item.mFragmentType == 2) || (item.mFragmentType == 1)) {
                            Fragment fragment = getFragment(i);
                            if (fragment != null) {
                                fragment.onActivityResult(requestCode, resultCode, data);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Undoes exceptInitData: it hides the status WebView and shows the floating button and the
     * main container.
     */
    private void initLayout() {
        WebView infoView = findViewById(R.id.info_webview);
        if (infoView != null) {
            infoView.setVisibility(View.GONE);
        }

        if (mFab != null) {
            if ((mViewPager == null) || mTabs.get(mViewPager.getCurrentItem()).isVisibleFloatButton()) {
                mFab.show();
            }
        }

        View layoutView = findViewById(R.id.container);
        if (layoutView != null) {
            layoutView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the data manager when start-up data arrives. If the server says the app needs an
     * update, a dialog offers the store page from market_url. Cancel dismisses it, and the home
     * refresh runs either way.
     */
    @Override
    public void updateInitData() {
        try {
            initLayout();

            int appState = mDataManager.getAppState();
            if (appState == CMcConstant.APP_STATE_NEED_UPDATE) {
                String msg = mDataManager.getServerMessage();

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setIcon(R.drawable.icon_alert).setTitle(R.string.app_name).setMessage(msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Uri uri = Uri.parse(getString(R.string.market_url));
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
                // Buttons exist only after show(), so the positive button colour is set
                // afterwards, and the null check covers a missing button.
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
           updateInitDataForMain();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the server rejects start-up data. The main content is hidden and the server's
     * HTML status content fills the screen. While this WebView is visible, the back key ends the
     * process in onKeyDown.
     */
    @Override
    public void exceptInitData(CServer server) {
        try {
            if (mFab != null) {
                mFab.hide();
            }
            View layoutView = findViewById(R.id.container);
            if (layoutView != null) {
                layoutView.setVisibility(View.GONE);
            }

            WebView infoView = findViewById(R.id.info_webview);
            if (infoView != null) {
                infoView.setVisibility(View.VISIBLE);
                infoView.setVerticalScrollBarEnabled(false);
                infoView.setHorizontalScrollBarEnabled(false);
                infoView.getSettings().setPluginState(WebSettings.PluginState.ON);
                infoView.getSettings().setJavaScriptEnabled(true);
                infoView.getSettings().setBuiltInZoomControls(false);
                infoView.getSettings().setLoadWithOverviewMode(true);
                infoView.getSettings().setUseWideViewPort(true);

                String baseurl = getString(R.string.baseURL);
                // The baseURL resource is the base, so relative links and images in the status
                // HTML resolve against it.
                infoView.loadDataWithBaseURL(baseurl, server.getStatusContent(), "text/html", "utf-8", null);
                updateWebViewNightMode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the data manager when categories change. It tries every 20 ms until the category
     * fragment exists and then has it rebuild its list. A null adapter ends the retries.
     */
    @Override
    public void updateCategoryList() {
        int delayMillis = 20;
        new Handler().postDelayed
                (
                        () -> {
                            if (mPagerAdapter != null) {
                                if (mPagerAdapter.isVisibleCategoryFragment()) {
                                    mPagerAdapter.updateCategoryList();
                                } else {
                                    updateCategoryList();
                                    Log.d(CMcConstant.TAG, "updateCategoryList");
                                }
                            }
                        }, delayMillis);
    }

    /**
     * Polls every 20 ms until isVisibleHomeFragment reports true. It then reloads the home list
     * and the notification icon. Polling stops when the adapter is null.
     */
    private void updateInitDataForMain() {
        int delayMillis = 20;
        new Handler().postDelayed
                (
                        () -> {
                            if (mPagerAdapter != null) {
                                if (mPagerAdapter.isVisibleHomeFragment()) {
                                    mPagerAdapter.refreshHomeFragment();
                                    mPagerAdapter.updateNotificationCount();
                                } else {
                                    updateInitDataForMain();
                                }
                            }
                        }, delayMillis);
    }

    /**
     * Matches the status WebView to the system night mode, but only where WebView supports forced
     * dark. In night mode the background is made transparent and dark rendering is forced on; in
     * day or undefined mode forced dark is turned off.
     */
    private void updateWebViewNightMode() {
        WebView infoView = findViewById(R.id.info_webview);
        if (infoView != null) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                int nightModeFlags = getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                switch (nightModeFlags) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        infoView.setBackgroundColor(Color.TRANSPARENT);
                        WebSettingsCompat.setForceDark(infoView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                        infoView.setBackgroundColor(Color.WHITE);
                        WebSettingsCompat.setForceDark(infoView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                        break;
                }
            }
        }
    }

    /**
     * Public so other code holding this activity can have the notification tab icon repainted.
     */
    public void updateNotificationCount() {
        if (mPagerAdapter != null) {
            mPagerAdapter.updateNotificationCount();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // The splash screen must be installed before super.onCreate for the splash theme to be
        // replaced correctly.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            ActionBar aBar = getSupportActionBar();
            if (aBar != null) {
                aBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }
            setCustomImageButton(R.drawable.main_logo, false);
            setCustomTitle(getResources().getString(R.string.home));

            mContext = getApplicationContext();
            mSearchType = CMcConstant.SEARCH_TYPE_MAIN;

            // Get Resource String
            MyCityApplication.INIT_URL = getString(R.string.default_server_address);

            // Settings come from the "setting_option" preferences. The language falls back to the
            // lang resource and the distance to 20. Notification, sound and vibration default to
            // on.
            SharedPreferences setting = getSharedPreferences("setting_option", 0);
            mCurrentLang = setting.getString("setting_option_lang", getString(R.string.lang));

            int distance = setting.getInt("setting_option_distance", 20);
            mbNotification = setting.getBoolean("setting_option_notification", true);
            mbSound = setting.getBoolean("setting_option_sound", true);
            mbVibration = setting.getBoolean("setting_option_vibration", true);

            // The pager is built before the tabs, because the tab mediator needs the pager's
            // adapter.
            mViewPager = findViewById(R.id.categoryViewPager);
            if (mViewPager != null) {
                setupViewPager(mViewPager);
                TabLayout tabLayout = findViewById(R.id.main_tabs);
                setupTabLayout(tabLayout);
            }

            mFab = findViewById(R.id.fab);
            if (mFab != null) {
                // Logged-out users get a dialog whose login button starts the login screen. A
                // successful login then continues to writeBoard through
                // loginActivityResultLauncher.
                ColorStateList fabTint = getResources().getColorStateList(R.color.fab_color);
                mFab.setBackgroundTintList(fabTint);
                mFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CMcUserManager userManager = mDataManager.getUserManager();
                        if (!userManager.isLoggedIn()) {
                            DialogSimple(getString(R.string.app_name), getString(R.string.alert_add));
                        } else {
                            writeBoard();
                        }
                    }
                });
                mFab.show();
            }

            // The data manager is set up after the pager and button exist. Listeners that use it
            // run later, on user action or callbacks, and by then it is assigned.
            mDataManager = CMcDataManager.getInstance(mContext);
            if (mDataManager != null) {
                mDataManager.initDataManager();
                mDataManager.setCurrentLang(mCurrentLang);
                // Stored distances below 20 are raised to 20 and written back. Example: a saved 10
                // becomes 20 in both preferences and the data manager.
                if (distance < 20) {
                    SharedPreferences.Editor editor = setting.edit();
                    distance = 20;
                    editor.putInt("setting_option_distance", distance);
                    editor.apply();
                }
                mDataManager.setDistance(distance);
                // From here on the data manager calls back into updateInitData, exceptInitData and
                // updateCategoryList on this activity.
                mDataManager.setUpdateInitDataListener(this);
                if (mDataManager.isAvailableTutorial())
                    startActivity(new Intent(this, MainTutorialActivity.class));
            }

            // Bound to the main looper, so the data manager can signal from any thread and the
            // category tab still updates on the UI thread.
            mUpdateCategoryThreadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    int nUpdated = inputMessage.arg1;
                    if (nUpdated == 1) {
                        try {
                            if (mPagerAdapter != null) {
                                mPagerAdapter.updateCategoryList();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // With notifications on, the app registers for push messages. A returned token longer
            // than 1 character is saved, and the sound setting picks between always and silent.
            // With notifications off, the app unregisters and, on success, records push status 2.
            if (mbNotification) {
                Pushwoosh.getInstance().registerForPushNotifications(agent -> {
                    if (agent.isSuccess()) {
                        String pushToken = agent.getData();
                        if (pushToken != null && pushToken.length() > 1) {
                            mDataManager.setPushToken(pushToken);
                        }
                        PushwooshNotificationSettings.setSoundNotificationType(mbSound ? SoundType.ALWAYS : SoundType.NO_SOUND);
                    } else {
                        agent.getException();
                    }
                });
            } else {
                Pushwoosh.getInstance().unregisterForPushNotifications(agent -> {
                    if (agent.isSuccess()) {
                        // Successfully unregistered from pushes
                        mDataManager.setPushStatus(2);
                    } else {
                        // Could not unregister from pushes
                        agent.getException();
                    }
                });
            }

            // Handles the intent that launched the activity, after the data manager and pager
            // exist, which routing needs.
            checkMessage(getIntent());

            // Store the utm parameters of the install referrer.
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            // Reads the Play install referrer string as a query string. utm_content and
            // utm_campaign are saved to "referral_code_key" only when utm_content is longer than 1
            // character. Example: "utm_content=abc&utm_campaign=x" stores abc and x.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                // Connection established.
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                String referralCode = response.getInstallReferrer();
                                if (referralCode != null && referralCode.length() > 0) {
                                    Map<String, String> queryParam = CMcHelper.getHashMapFromQuery(referralCode);
                                    String utmContent = queryParam.get("utm_content");
                                    String utmCampaign = queryParam.get("utm_campaign");
                                    if (utmContent != null && utmContent.length() > 1) {
                                        SharedPreferences referalPreferences = getSharedPreferences("referral_code_key", 0);
                                        SharedPreferences.Editor referalEditor = referalPreferences.edit();
                                        referalEditor.putString("utm_content", utmContent);
                                        referalEditor.putString("utm_campaign", utmCampaign);
                                        referalEditor.apply();
                                    }
                                }
                                // The connection is closed only after a successful read; the other
                                // response codes and the exception path leave it open.
                                referrerClient.endConnection();
                                break;
                            } catch (RemoteException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });

            // Location setup runs after the data manager exists, because readings are passed
            // straight to it.
            initCurrentLocation();

            FacebookSdk.sdkInitialize(getApplicationContext());
            // An app link's target URL is URL-decoded before parsing, so an encoded query still
            // gives cate_no and item_no. It is then routed like a custom-scheme link, and a
            // non-numeric value throws into the outer catch.
            Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
            if (targetUrl != null) {
                mDataManager.setParamData(null);
                Uri uri = Uri.parse(URLDecoder.decode(targetUrl.toString(), "UTF-8"));
                String cateNo = uri.getQueryParameter("cate_no");
                String itemNo = uri.getQueryParameter("item_no");

                int actionType = 0;
                int contentId = 0;
                if ((cateNo != null) && (cateNo.length() > 0)) {
                    actionType = Integer.parseInt(cateNo);
                }

                if ((itemNo != null) && (itemNo.length() > 0))
                    contentId = Integer.parseInt(itemNo);

                startActivity(actionType, contentId);
            }

            // Initialize Twitter SDK
            TwitterConfig config = new TwitterConfig.Builder(this)
                    .logger(new DefaultLogger(Log.DEBUG))
                    .twitterAuthConfig(new TwitterAuthConfig(getString(R.string.tw_app_key), getString(R.string.tw_app_secret)))
                    .debug(true)
                    .build();
            Twitter.initialize(config);

            // register EventReceiver
            LocalBroadcastManager.getInstance(this).registerReceiver(mLogoutMessageReceiver, new IntentFilter("login_logout_message_action"));
            // Registered last, so an exception earlier in onCreate skips registration. The
            // receivers are removed in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(mForegroundMessageReceiver, new IntentFilter("app_foreground_action"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mBackgroundMessageReceiver, new IntentFilter("app_background_action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true, so the options menu is always displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        // Kept for updateCategorySelectButton. Before the menu is created, the option item's
        // visibility cannot be changed and the toggle does nothing.
        mMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The options screen returns its category list through actionActivityResultLauncher.
        // Search opens directly with the current tab's search type.
        if (id == R.id.action_option) {
            Intent intent = new Intent(getApplicationContext(), MainShowOptionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            actionActivityResultLauncher.launch(intent);
            return true;
        } else if (id == R.id.action_search) {
            Intent intent = new Intent(getApplicationContext(), MyCitySearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("search_type", mSearchType);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onDestroy() {
        // Removes the three receivers registered at the end of onCreate.
        super.onDestroy();
        // unregister EventReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mForegroundMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBackgroundMessageReceiver);
        if (mLocTimer != null) {
            mLocTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(this);
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Category images are updated only when the night-mode bits differ from the last value
            // seen. The WebView dark setting and the notification icon are refreshed on every
            // resume.
            int nightModeFlags = getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            if (mCurrentScreenMode != nightModeFlags) {
                mDataManager.updateCategoryImages(nightModeFlags);
                mCurrentScreenMode = nightModeFlags;
            }

            updateWebViewNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mPagerAdapter != null) {
            mPagerAdapter.updateNotificationCount();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The first reading cancels the pending timer and removes all location updates, so each
     * request yields a single reading. The location is then stored and sent to the data manager,
     * which reports category changes through mUpdateCategoryThreadHandler.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            mIsLocationUpdated = true;

            if (mLocTimer != null) {
                mLocTimer.cancel();
            }
            try {
                mLocationManager.removeUpdates(this);
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }

            mCurrentLocation = location;
            mDataManager.setCurrentLocation(location);
            mDataManager.updateWithNewLocation(mUpdateCategoryThreadHandler, location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("onProviderDisabled", provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("onProviderEnabled", provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with request codes 2, 3 and 31 are not forwarded. All others go to the home,
        // category and profile fragments.
        if ((requestCode != 2) && (requestCode != 3) && (requestCode != 31)) {
            try {
                mPagerAdapter.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selecting the tab moves the pager through the mediator, which then runs onPageSelected. An
     * index with no tab is ignored.
     */
    public void selectMainTab(int tabIndex) {
        try {
            TabLayout tabLayout = findViewById(R.id.main_tabs);
            TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
            if (tab != null) {
                tab.select();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The post target depends on the last clicked tab. The directory tab (type 3) opens the
     * add-shop screen with CATEGORY_STORES, and every other tab opens the content screen with
     * CATEGORY_HOME. The result returns through writeActivityResultLauncher.
     */
    private void writeBoard() {
        try {
            Intent intent;

            int cateNo = CMcConstant.CATEGORY_HOME;
            mDataManager.setParamData(null);

            if (mPagerAdapter.getSelectedFragmentType() == 3) {
                cateNo = CMcConstant.CATEGORY_STORES;
                intent = new Intent(getApplicationContext(), MyCityAddShopActivity.class);
            } else {
                intent = new Intent(getApplicationContext(), RegisterContentActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("categoryId", cateNo);
            writeActivityResultLauncher.launch(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Login prompt with a login button and a cancel button. The login screen is asked to log in
     * through "request_login" = 1, and its result comes back through loginActivityResultLauncher.
     */
    private void DialogSimple(String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("request_login", 1);
                        loginActivityResultLauncher.launch(intent);
                    }
                })
                .setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = dialog.create();
        alert.setTitle(title);
        alert.setIcon(R.drawable.icon_alert);
        alert.show();
        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(getResources().getColor(R.color.positive_button_color));
        }
    }

    /**
     * Only the home tab (type 1) shows the options item, which opens the category selection
     * screen.
     */
    private void updateCategorySelectButton(int fType) {
        boolean bVisible = (fType == 1);
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_option);
            if (item != null) {
                item.setVisible(bVisible);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Code 5000 is the location permission request made in initCurrentLocation. Granting
            // starts location lookup, and denial shows a toast.
            case CMcConstant.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCurrentLocation();
                } else {
                    // Permission denied -> Display a warning message:
                    // Permission not granted if the user denied this or previous requests with
                    // 'Don't ask again' checked.
                    Toast.makeText(mContext, getString(R.string.location_permission_disabled), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * With permission granted, lookup starts at once. Otherwise a rationale dialog appears first
     * when Android says one should be shown, and its OK button makes the request. Without a
     * rationale the request is made directly, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void initCurrentLocation() {
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                String msg = getString(R.string.location_permission_info);

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setIcon(R.drawable.icon_alert).setTitle(R.string.app_name).setMessage(msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MyCityServerInterfaceActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        CMcConstant.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        CMcConstant.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {
            startCurrentLocation();
        }
    }

    /**
     * Picks the best last-known reading from all providers and sends it to the data manager at
     * once. Network updates then always start, so a current reading follows. A toast appears only
     * when no provider has any last-known reading.
     */
    private void startCurrentLocation() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            return;
        }

        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;
        boolean bFound = false;
        Location bestLocation = null;

        List<String> matchingProviders = mLocationManager.getAllProviders();
        if (matchingProviders == null) {
            return;
        }
        long minTime = System.currentTimeMillis() - 3600000L;
        for (String provider : matchingProviders) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();

                    // Readings less than an hour old win on lowest accuracy value. Example: A
                    // (30 minutes old, accuracy 30) then B (10 minutes old, accuracy 10) selects B.
                    // Older readings are taken only while no recent one has
                    // been chosen, and then the newest wins. A reading exactly
                    // an hour old matches neither branch.
                    if (time > minTime && accuracy < bestAccuracy) {
                        bestLocation = location;
                        bestAccuracy = accuracy;
                        bestTime = time;
                    } else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                        bestLocation = location;
                        bestTime = time;
                    }
                    bFound = true;
                }
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
        if (bestLocation != null) {
            mCurrentLocation = bestLocation;
            try {
                mDataManager.updateWithNewLocation(mUpdateCategoryThreadHandler, bestLocation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (!bFound) {
                // No last known location from any provider -> Display a warning message.
                Toast.makeText(mContext, getString(R.string.location_permission_disabled), Toast.LENGTH_LONG).show();
            }
        }
        mIsLocationUpdated = false;
        startNetworkLocation();
    }

    /**
     * Drops any current registration, usually the network one, and asks GPS for updates every 1000
     * ms with no minimum distance. A 30-second timer then removes updates if still nothing has
     * arrived. It replaces mLocTimer, so the network timer reference is lost.
     */
    private void startGPSLocation() {
        if (mLocationManager == null)
            return;

        try {
            mLocationManager.removeUpdates(this);
            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            }
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (!mIsLocationUpdated) {
                        try {
                            mLocationManager.removeUpdates(MyCityServerInterfaceActivity.this);
                            locationErrorRunnable();
                        } catch (SecurityException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };
            mLocTimer = new Timer();
            mLocTimer.schedule(task, 30000);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the network provider for updates at least 1000 ms and 100 metres apart. If no reading
     * arrives within 20 seconds, GPS is tried. The switch goes through the main-thread handler
     * because requestLocationUpdates with a listener needs a thread with a Looper, and Timer
     * threads have none.
     */
    private void startNetworkLocation() {
        if (mLocationManager == null)
            return;

        try {
            if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, this);
            }
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (!mIsLocationUpdated) {
                        startGpsRunnable();
                    }
                }
            };
            mLocTimer = new Timer();
            mLocTimer.schedule(task, 20000);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hands the GPS start from the timer thread to the main-thread handler.
     */
    protected void startGpsRunnable() {
        final Runnable r = new Runnable() {
            public void run() {
                startGPSLocation();
            }
        };
        handler.post(r);
    }

    protected void locationErrorRunnable() {
        final Runnable r = new Runnable() {
            public void run() {
            }
        };
        handler.post(r);
    }

    /**
     * The back key quits the process when the server status WebView is showing. Otherwise it
     * returns to the first tab, or moves the task to the background from the first tab. Other keys
     * go to super.onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                try {
                    WebView infoView = findViewById(R.id.info_webview);
                    if ((infoView != null) && (infoView.getVisibility() == View.VISIBLE)) {
                        finish();
                        System.exit(0);
                    } else {
                        if (mViewPager.getCurrentItem() != 0) {
                            mViewPager.setCurrentItem(0, true);
                        } else {
                            moveTaskToBack(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            default:
        }
        return super.onKeyDown(keyCode, event);
    }
}
