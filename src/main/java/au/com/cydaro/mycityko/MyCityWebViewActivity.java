/*
 * Shows the website of the shop that the data manager holds as its parameter data, in a
 * scroll-observing WebView with back, forward, refresh and close buttons and an optional favourite
 * toggle. onCreate reads the shop, sets up the custom action bar and the WebView, then loads the
 * site. The page callbacks keep the progress bar and the navigation buttons in step with the
 * WebView history. Toggling the favourite needs a logged-in user; otherwise a dialog opens the
 * profile screen, and the toggle runs only when that screen returns RESULT_OK. Full-screen video
 * from the page replaces the whole content view until it is hidden by the page, the back key or
 * onStop.
 */
package au.com.cydaro.mycityko;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.ObservableScrollViewCallbacks;
import au.com.cydaro.mycity.widget.ObservableWebView;
import au.com.cydaro.mycity.widget.ScrollState;

public class MyCityWebViewActivity extends BaseFragmentActivity implements ObservableScrollViewCallbacks {

    /**
     * Any navigation whose URL contains this string anywhere is intercepted and ends the activity;
     * unless the URL also contains "denied", it is handed back to the caller in the "url" extra.
     */
    public static  final String CALLBACK_URL = "cydaro://twitter";

    // video view
    private View mCustomView;
    /**
     * Black holder that becomes the content view while the page shows a full-screen custom view;
     * it is created anew in each onShowCustomView.
     */
    private FrameLayout mCustomViewContainer;
    /**
     * Supplied by the WebView with the custom view and told through onCustomViewHidden when that
     * view goes away.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * The normal layout (video_content), hidden while a custom view is shown and set back as the
     * content view afterwards.
     */
    private RelativeLayout mContentView;

    private ObservableWebView mWebView;
    private String url;
    private String myTitle;
    private boolean isFavorite = false;
    /**
     * Comes from the "toolbarhide" extra, defaulting to true; when false, the bottom toolbar is
     * removed in onCreate and scrolling no longer hides or shows the bars.
     */
    private boolean mToolbarHide = true;
    private CMcDataManager mDataManager;
    private CShop mCurrentShop;
    private int categoryId;
    /**
     * Night-mode bits seen at the last onResume; because it starts at 0, the first onResume sees a
     * change whenever the mode is defined.
     */
    private int mCurrentScreenMode;
    private boolean mIsCollected = false;
    /**
     * Set only when a favourite is removed and never cleared; closing the screen then reports
     * RESULT_OK so the caller can refresh its list.
     */
    private boolean mIsChangedCollectStatus = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        // All setup runs inside one try, so an exception partway only prints a stack trace and
        // leaves every later step undone.
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mCustomeView = inflater.inflate(R.layout.titlebar_common_fav, null);
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.show();
                actionBar.setDisplayShowCustomEnabled(true);
                // A display-options value of 0 under this mask clears home, up and title, so only
                // the inflated custom title bar is shown.
                actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
                actionBar.setCustomView(mCustomeView);
            }

            mDataManager = CMcDataManager.getInstance(this);
            // The shop comes from the data manager rather than the intent; its localised name,
            // website and category drive the rest of the screen.
            mCurrentShop = mDataManager.getParamData();

            Intent i = getIntent();
            myTitle = mCurrentShop.getName(mDataManager.getCurrentLang());
            url = mCurrentShop.getWebSite();
            categoryId = mCurrentShop.getCategoryId();
            mToolbarHide = i.getBooleanExtra("toolbarhide", true);
            if(!mToolbarHide) {
                // hide bottom toolbar
                View bottom_frame = this.findViewById(R.id.webview_bottom);
                if (bottom_frame != null) {
                    bottom_frame.setVisibility(View.GONE);
                }
            }

            // Ad type 5 or the online-content category starts with the bottom toolbar hidden,
            // using the hide animation.
            if (mCurrentShop.getAdType() == 5 || mCurrentShop.getCategoryId() == CMcConstant.CATEGORY_WEB_CNT_ONLINE) {
                moveStatusBar(false);
            }

            // Decides whether the collect area takes clicks or is made invisible; it stays in the
            // layout either way.
            boolean bFavorite = i.getBooleanExtra("favorite", false);

            TextView tV = (TextView) this.findViewById(R.id.titleText);
            if (tV != null) {
                tV.setText(myTitle);
            }

            ImageButton back_button = (ImageButton) this.findViewById(R.id.btn_back);
            // Back and forward start disabled; onPageFinished enables each according to the
            // WebView history.
            back_button.setEnabled(false);
            back_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mWebView.goBack();
                }
            });
            ImageButton forward_button = (ImageButton) this.findViewById(R.id.btn_forward);
            forward_button.setEnabled(false);
            forward_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mWebView.goForward();
                }
            });

            ImageButton refresh_button = (ImageButton) this.findViewById(R.id.btn_refresh);
            refresh_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mWebView.reload();
                }
            });

            // close button action
            ImageButton close_button = (ImageButton) this.findViewById(R.id.btnBack);
            if (close_button != null) {
                close_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mWebView.loadUrl("about:blank");
                        // The result carries no data; the caller only learns that a favourite was
                        // removed while this screen was open.
                        if(mIsChangedCollectStatus) {
                            setResult(RESULT_OK, null);
                        }
                        finish();
                    }
                });
            }

            LinearLayout collect_layout = (LinearLayout) this.findViewById(R.id.collectlayout);
            if (collect_layout != null) {
                if (bFavorite) {
                    collect_layout.setOnClickListener(mCollectClickListen);
                    ToggleButton collect_toggle_button = (ToggleButton) this.findViewById(R.id.collectbutton);
                    if (collect_toggle_button != null) {
                        collect_toggle_button.setOnClickListener(mCollectClickListen);
                        // The toggle starts from the collect status stored on the shop object.
                        mIsCollected = mCurrentShop.getCollectStatus();
                        updateCollectStatus(mIsCollected);
                    }
                } else {
                    collect_layout.setVisibility(View.INVISIBLE);
                }
            }

            mWebView = (ObservableWebView) findViewById(R.id.id_webview);
            mWebView.setScrollViewCallbacks(this);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setBuiltInZoomControls(false);
            // Cached copies are used even when stale, and the network is used only when nothing is
            // cached.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // Declared final so the anonymous WebViewClient below can change its visibility.
            final ProgressBar mProgressHorizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
            mProgressHorizontal.setVisibility(View.VISIBLE);
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean bIntercept = false;
                    if(url.contains(CALLBACK_URL))  {
                        bIntercept = true;
                        if(!url.contains("denied")) {
                            Intent intent = new Intent();
                            intent.putExtra("url", url);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    }
                    return bIntercept;
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    mProgressHorizontal.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Buttons are looked up again on each finished page and enabled to match
                    // canGoBack and canGoForward at that moment.
                    mProgressHorizontal.setVisibility(View.INVISIBLE);

                    ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
                    if (btn_back != null) {
                        if (mWebView.canGoBack())
                            btn_back.setEnabled(true);
                        else
                            btn_back.setEnabled(false);
                    }
                    ImageButton btn_forward = (ImageButton) findViewById(R.id.btn_forward);
                    if (btn_forward != null) {
                        if (mWebView.canGoForward())
                            btn_forward.setEnabled(true);
                        else
                            btn_forward.setEnabled(false);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    // Errors are only reported as a short toast; the WebView keeps whatever it
                    // shows and no retry happens.
                    Toast.makeText(getApplicationContext(), "Loading error : " + description, Toast.LENGTH_SHORT).show();
                }
            });
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);

            // Kept in a field so onStop and the back key can call onHideCustomView directly.
            mWebChromeClient = new MyWebChromeClient();
            mWebView.setWebChromeClient(mWebChromeClient);
            mWebView.loadUrl(url);

            Log.d(CMcConstant.TAG, url);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        try{
            // Only the night-mode bits of uiMode are compared, so other configuration changes do
            // not trigger a reload.
            int t_current_role = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if(mCurrentScreenMode != t_current_role) {
                // Only when the current URL is one of the two how-to pages is it swapped for the
                // variant matching the new mode and reloaded; for other pages the new mode is just
                // recorded.
                if(url.contains(getString(R.string.tappoint_howto_url)) || url.contains(getString(R.string.tappoint_howto_dark_url))) {
                    if(t_current_role == Configuration.UI_MODE_NIGHT_YES) {
                        url = getString(R.string.tappoint_howto_dark_url);
                    } else {
                        url = getString(R.string.tappoint_howto_url);
                    }
                    mWebView.loadUrl(url);
                }
                mCurrentScreenMode = t_current_role;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Flips the favourite, then updates the UI, the in-memory shop and the stored status through
     * the data manager, in that order. Only a removal marks the status as changed; adding a
     * favourite does not.
     */
    private void writeCollect() {
        mIsCollected = !mIsCollected;
        updateCollectStatus(mIsCollected);
        mCurrentShop.setCollectStatus(mIsCollected);

        mDataManager.updateCollectStatus(mCurrentShop.getStoreId(), mCurrentShop.getStoreType(), mIsCollected);

        if (!mIsCollected) {
            mIsChangedCollectStatus = true;
        }
    }

    /**
     * The checked state follows the argument, while the text colour follows mIsCollected; every
     * caller passes mIsCollected, so both agree.
     */
    private void updateCollectStatus(boolean bStatus) {
        ToggleButton collect_toggle_button = (ToggleButton) this.findViewById(R.id.collectbutton);
        if (collect_toggle_button != null) {
            collect_toggle_button.setChecked(bStatus);
        }
        TextView collectText = (TextView) this.findViewById(R.id.collect_text);
        if(collectText != null) {
            int rm_color = getResources().getColor(R.color.detail_dark_gray_text_color);
            collectText.setTextColor(mIsCollected ? getResources().getColor(R.color.fab_color) : rm_color);
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires. A successful login performs the toggle the user asked
     * for; any other result leaves the favourite unchanged.
     */
    private ActivityResultLauncher<Intent> loginActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                writeCollect();
            }
        }
    );

    /**
     * Shared by the collect layout and the toggle button, so a click on either does the same
     * thing.
     */
    public View.OnClickListener mCollectClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View btn) {
            if (mDataManager.getUserManager().isLoggedIn()) {
                writeCollect();
            } else {
                // keep the toggle at the current state until the user logs in
                updateCollectStatus(mIsCollected);
                AlertDialog.Builder builder = new AlertDialog.Builder(MyCityWebViewActivity.this);
                builder.setMessage(getString(R.string.UserRequireLoginForCollect))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intentToLaunchProfile = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intentToLaunchProfile.putExtra("request_login", 1);
                                loginActivityResultLauncher.launch(intentToLaunchProfile);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                // Dialog buttons exist only after show(), hence the lookup after it and the null
                // check.
                Button buttonbackground = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (buttonbackground != null) {
                    buttonbackground.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    };
    /**
     * Puts the page's full-screen view into a black container that replaces the activity content,
     * and restores the normal layout when the view is hidden.
     */
    class MyWebChromeClient extends WebChromeClient {

        /**
         * Match-parent parameters shared by the container and the custom view so the video fills
         * the screen.
         */
        FrameLayout.LayoutParams lps;

        public MyWebChromeClient() {
            lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The normal layout is kept in a field so onHideCustomView can reinstall it with
            // setContentView.
            mContentView = (RelativeLayout) findViewById(R.id.video_content);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(MyCityWebViewActivity.this);
            mCustomViewContainer.setLayoutParams(lps);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(lps);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            setContentView(mCustomViewContainer);
        }

        @Override
        public void onHideCustomView() {
            // Returning early makes repeated calls from the page, the back key and onStop do
            // nothing when no custom view is showing.
            if (mCustomView == null) {
                return;
            }
            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // The WebView is told the view is gone before the saved layout is made visible and set
            // back as the content view.
            mCustomViewCallback.onCustomViewHidden();
            mContentView.setVisibility(View.VISIBLE);
            setContentView(mContentView);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the activity stops with a video full screen, the WebView is released from it and
        // the original layout is restored.
        if(mCustomView != null){
            mWebChromeClient.onHideCustomView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        try{
            // The back key first closes a full-screen video, then walks back through the web
            // history, and leaves the screen only at the start of that history. It returns true to
            // consume the key; other keys, or an exception, fall through to the default handling.
            if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)){
                if(mCustomView != null){
                    mWebChromeClient.onHideCustomView();
                } else {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        // Leaving follows the same rule as the close button: RESULT_OK only if a
                        // favourite was removed.
                        mWebView.loadUrl("");

                        if(mIsChangedCollectStatus) {
                            setResult(RESULT_OK, null);
                        }
                        finish();
                    }
                }
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Null until onCreate sets it; onStop and the back key reach it only after a custom view was
     * shown, which needs this client.
     */
    private MyWebChromeClient mWebChromeClient = null;

    /**
     * Animates the bottom toolbar (webview_bottom) in or out; visibility is set right after the
     * animation starts, so a hidden bar stops taking touches at once.
     */
    private void moveStatusBar(boolean bShow) {
        View bottom_frame = this.findViewById(R.id.webview_bottom);
        if(bShow) {
            bottom_frame.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_show));
            bottom_frame.setVisibility(View.VISIBLE);
        } else {
            bottom_frame.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_hide));
            bottom_frame.setVisibility(View.GONE);
        }
    }

    /**
     * Unused callbacks required by ObservableScrollViewCallbacks; only the lift of the finger is
     * acted on.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {}

    @Override
    public void onDownMotionEvent() {}

    /**
     * When the finger lifts, an UP scroll hides the action bar and the bottom toolbar together,
     * and a DOWN scroll shows them. The isShowing checks stop the animations from replaying when
     * the bars are already in the wanted state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        ActionBar ab = getSupportActionBar();

        if (ab == null) {
            return;
        }

        // When false, the bottom toolbar was already removed in onCreate, so both bars stay where
        // they are.
        if (!mToolbarHide) {
            return;
        }

        if(scrollState == ScrollState.UP) {
            if (ab.isShowing()) {
                moveStatusBar(false);
                ab.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!ab.isShowing()) {
                moveStatusBar(true);
                ab.show();
            }
        }
    }
}
