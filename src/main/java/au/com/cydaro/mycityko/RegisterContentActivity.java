/*
 * Shows a web-based editor page for a shop entry and relays what the page reports back into the
 * app's shared shop data. onCreate takes category, tab and item numbers from the data manager's
 * parameter shop, or from the intent extras when there is none. It builds the editor address from
 * those numbers, the user, theme, screen size and address, and POSTs the user's password to it.
 * The page then calls back into WebAppInterface under the name android_messageHandlers to hide the
 * progress bar, confirm closing, show alerts and report submit progress. File inputs go through
 * onShowFileChooser, mFilePathCallback and selectImageActivityResultLauncher, and mIsHttpError
 * decides how the back button and page-finished handling behave.
 */
package au.com.cydaro.mycityko;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CAddress;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.ProgressHUD;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RegisterContentActivity extends BaseFragmentActivity {
    private CShop mCurrentShop;
    private ProgressBar mProgressHorizontal;
    private int mCategoryId;
    private int mTabNo;
    private int mItemNo;
    private WebView mWebView;
    private CAddress mCurrentAddress;
    private String mCurrentLang;
    /**
     * Cleared just before the page loads and set by onReceivedHttpError; nothing in this class
     * clears it again, so once an HTTP error arrives the back button finishes at once and the
     * resize script is no longer injected.
     */
    private boolean mIsHttpError;
    private CMcDataManager mDataManager;
    private CMcUserManager mUserManager;
    private ProgressHUD mProgressHUD;
    private String mUrl;
    private int mCurrentScreenMode;
    /**
     * Pending answer for the web page's file input; it is held from onShowFileChooser until the
     * picker result arrives, then answered once and nulled so a stale callback is never reused.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_content);

        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }
            mDataManager = CMcDataManager.getInstance(this);
            mCurrentLang = mDataManager.getCurrentLang();
            mCurrentAddress = mDataManager.getAddress();
            mUserManager = CMcUserManager.getInstance(getApplicationContext());

            // get param values
            Intent intent = getIntent();
            // These extras are only defaults: when the data manager holds a parameter shop, its
            // category, tab and store ids replace all three values.
            mCategoryId = intent.getIntExtra("categoryId", CMcConstant.CATEGORY_HOME);
            mTabNo = intent.getIntExtra("tabId", 0);
            mItemNo = intent.getIntExtra("itemId", 0);

            mCurrentShop = mDataManager.getParamData();
            if (mCurrentShop != null) {
                mCategoryId = mCurrentShop.getCategoryId();
                mTabNo = mCurrentShop.getTabId();
                mItemNo = mCurrentShop.getStoreId();
            }
            else {
                // With no parameter shop, a fresh CShop is built from the extras so that
                // postMessage always has a shop to update on submit success.
                mCurrentShop = new CShop();
                mCurrentShop.setCategoryId(mCategoryId);
                mCurrentShop.setAdType(9);
                mCurrentShop.setTabId(mTabNo);
                mCurrentShop.setStoreId(mItemNo);
            }

            String title = getString(R.string.register);
            // A positive item number means an existing entry is being edited, so the title changes
            // from register to update; for example itemId 0 keeps the register title.
            if (mItemNo > 0) {
                title = getString(R.string.request_update_info);
            }

            setCustomTitle(title);
            ImageButton button = setCustomImageButton(R.drawable.btnback, false);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // While the page is healthy, the page itself reports whether the
                        // htmlcontent field holds text, and closeView decides between a
                        // confirmation dialog and closing; after an HTTP error the script may not
                        // exist, so the activity just finishes.
                        if (!mIsHttpError) {
                            // let the page decide whether unsaved content needs a confirmation
                            mWebView.loadUrl("javascript:android_messageHandlers.closeView(document.getElementById(\"htmlcontent\").value!=\'\')");
                        } else {
                            // go Back
                            finish();
                        }
                    }
                });
            }
            CUser user = mUserManager.getCurrentUser();

            String theme = "royal";

            // Only the night bits of uiMode are compared, so other mode flags do not affect the
            // choice between the royal and dark editor themes.
            if(( getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES) {
                theme = "dark";
            }

            // Editor icon height passed as eht, chosen by the screen diagonal in inches: 5.5 gives
            // 100, 6.5 gives 180, and 7.0 or more gives 250.
            int iconHeight = 100;
            double deviceSize = CMcHelper.getScreenInchSize(getApplicationContext());
            if (deviceSize >= 6 && deviceSize < 7) {
                iconHeight = 180;
            }
            else if (deviceSize >= 7) {
                iconHeight = 250;
            }
            // Empty strings stand in for a missing address or field, because formatting a null
            // with %s would put the text null into the query.
            String suburb = "";
            if (mCurrentAddress != null && mCurrentAddress.getSuburb() != null) {
                suburb = mCurrentAddress.getSuburb();
            }
            String state = "";
            if (mCurrentAddress != null && mCurrentAddress.getState() != null) {
                state = mCurrentAddress.getState();
            }

            // The user id and all query parameters go in the address, while the password is sent
            // separately as the POST body below.
            mUrl = String.format("%s/mycityko/wuser/meditor.php?userid=%s&cate_no=%d&tab_no=%d&item_no=%d&etheme=%s&eht=%d&suburb=%s&state=%s&cc=%s",
                    getString(R.string.baseURL), user.getUserId(), mCategoryId, mTabNo, mItemNo, theme, iconHeight, suburb, state, mDataManager.getCountryCode());

            mProgressHorizontal = findViewById(R.id.progress_horizontal);
            mProgressHorizontal.setVisibility(View.VISIBLE);

            mIsHttpError = false;
            mWebView = findViewById(R.id.id_webview);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.addJavascriptInterface(new WebAppInterface(this), "android_messageHandlers");
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // The base call's result is ignored; this override always manages the callback
                    // itself.
                    super.onShowFileChooser(webView, filePathCallback, fileChooserParams);

                    mFilePathCallback = filePathCallback;
                    try {
                        Intent selectImageIntent = new Intent(Intent.ACTION_PICK);
                        selectImageIntent.setType("vnd.android.cursor.dir/image");
                        Intent chooser = Intent.createChooser(selectImageIntent, getResources().getString(R.string.title_imageselect));
                        // Returning true tells the WebView that this class now owns
                        // filePathCallback and will answer it from the launcher result.
                        selectImageActivityResultLauncher.launch(chooser);
                        return true;
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        // If the picker cannot be launched, the page is answered with an empty
                        // selection right away and false is returned, so the file input is not
                        // left waiting.
                        mFilePathCallback.onReceiveValue(new Uri[0]);
                        mFilePathCallback = null;
                        return false;
                    }
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon){
                    super.onPageStarted(view, url, favicon);

                    mProgressHorizontal.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (!mIsHttpError) {
                        // Asks the page for its body height; resize hides the progress bar only
                        // when that height is positive, so an empty page keeps the bar visible.
                        view.loadUrl("javascript:android_messageHandlers.resize(document.body.scrollHeight)");
                    }
                }

                @Override
                @SuppressWarnings("deprecation")
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // A network-level failure only shows a toast; it does not set mIsHttpError, so
                    // the back button still goes through the page script.
                    Toast.makeText(getApplicationContext(), getString(R.string.error_connect_fail), Toast.LENGTH_SHORT).show();
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);

                    // Hides the progress bar here because onPageFinished skips the resize call,
                    // which would otherwise hide it, once this flag is set.
                    mIsHttpError = true;
                    mProgressHorizontal.setVisibility(View.INVISIBLE);
                }
            });
            // The password goes in the POST body, so it stays out of the address, its logs and caches.
            mWebView.postUrl(mUrl, ("passwd=" + URLEncoder.encode(user.getPasswd(), "UTF-8")).getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
            // Any failure during setup, such as a missing view or a null user, is only logged; the
            // activity stays open with whatever was set up before the failure.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Records only the night-mode bits of the current configuration each time the activity
            // resumes.
            int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if( mCurrentScreenMode != mode) {
                mCurrentScreenMode = mode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered as a field initializer so registration happens while the activity is being
     * constructed, before it starts, as AndroidX result launchers require.
     */
    private ActivityResultLauncher<Intent> selectImageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                int resultCode = result.getResultCode();
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Intent data = result.getData();
                        // A picker that returns OK with no data intent would throw here; a present
                        // intent with no URI is answered with an empty array instead.
                        Uri singleUri = data.getData();
                        if (singleUri != null){
                            // The WebView expects an array, so a single chosen image is wrapped in
                            // a one-element array.
                            mFilePathCallback.onReceiveValue(new Uri[]{ singleUri });
                        }
                        else {
                            mFilePathCallback.onReceiveValue(new Uri[0]);
                        }
                        mFilePathCallback = null;
                        break;
                    case Activity.RESULT_CANCELED:
                        mFilePathCallback.onReceiveValue(new Uri[0]);
                        mFilePathCallback = null;
                        // Handle cancel
                        break;
                    // Other result codes leave mFilePathCallback unanswered and still set.
                    default:
                }
            });

    /**
     * Exposed to page scripts as android_messageHandlers; WebView calls these methods on a
     * background thread, so each one moves its work onto the UI thread before touching views or
     * dialogs.
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void resize(float height) {
            runOnUiThread(() -> {
                // A height of zero or less leaves the horizontal progress bar visible.
                if (height > 0) {
                    mProgressHorizontal.setVisibility(View.INVISIBLE);
                }
            });
        }

        //functions for JS to call
        @JavascriptInterface
        public void closeView(boolean showCheck) {
            runOnUiThread(() -> {
                // showCheck comes from the back-button script and is true when the page's
                // htmlcontent field is not empty, so only unsaved text triggers the yes/no
                // confirmation.
                if (showCheck) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(getString(R.string.content_register_cancel))
                            .setIcon(R.drawable.icon_alert)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // quit a view
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // The positive button exists only after show(), which is why it is recolored
                    // after the dialog is displayed and null-checked.
                    Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (button != null) {
                        button.setTextColor(getResources().getColor(R.color.positive_button_color));
                    }            }
                else {
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void showAlert(String message) {
            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // The dialog cannot be dismissed with the back key or an outside tap, only with
                // OK.
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();

                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            });
        }

        @JavascriptInterface
        public void postMessage(String events) {
            runOnUiThread(() -> {
                try {
                    // The page sends a JSON object whose code field selects the action; a missing
                    // code leaves cmd empty and an unknown code is ignored, and invalid JSON is
                    // only logged.
                    JSONObject eventsJSON = new JSONObject(events);
                    String cmd = "";
                    if (eventsJSON.has("code")) {
                        cmd = eventsJSON.getString("code");
                    }
                    if (cmd.equalsIgnoreCase("submit_start")) {
                        // The HUD reference is kept so the later success or error message can
                        // dismiss it; the null check there covers a result that arrives without a
                        // prior submit_start.
                        mProgressHUD = ProgressHUD.show(mContext,getString(R.string.on_saving), true, true, null);
                    }
                    else if (cmd.equalsIgnoreCase("submit_success")) {
                        if (mProgressHUD != null)
                            mProgressHUD.dismiss();
                        if (eventsJSON.has("cateno")) {
                            String cateno = eventsJSON.getString("cateno");
                            if (cateno.length() > 0) {
                                // An empty cateno keeps the current category; a non-numeric one
                                // throws into the outer catch, which skips the remaining updates
                                // and leaves the activity open.
                                mCurrentShop.setCategoryId(Integer.parseInt(cateno));
                            }
                        }
                        if (eventsJSON.has("tabno")) {
                            String tabid = eventsJSON.getString("tabno");
                            // Unlike the category, a tab number that does not parse falls back to
                            // 0, so "abc" or "" both store tab 0.
                            int tabno = 0;
                            try {
                                tabno = Integer.parseInt(tabid);
                            }
                            catch (NumberFormatException ignored){
                            }
                            mCurrentShop.setTabId(tabno);
                        }
                        if (eventsJSON.has("title")) {
                            String title = eventsJSON.getString("title");
                            if (title.length() > 0) {
                                mCurrentShop.setName(title, mCurrentLang);
                            }
                        }
                        if (eventsJSON.has("icon")) {
                            String icon = eventsJSON.getString("icon");
                            // The icon name is stored even when it is empty, replacing any
                            // previous image name.
                            mCurrentShop.setImageName(icon);
                        }
                        String content = "";
                        if (eventsJSON.has("content")) {
                            content = eventsJSON.getString("content");
                        }
                        // The HTML content is reduced to plain text before being stored as the
                        // shop's title in the current language; an exception here is logged and
                        // skips only that step.
                        if (content.length() > 0) {
                            try {
                                String note;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    note = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY).toString();
                                } else {
                                    note = Html.fromHtml(content).toString();
                                }
                                mCurrentShop.setTitle(note, mCurrentLang);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The updated shop goes back through the data manager rather than the
                        // result intent, which is null, so the caller must read it from there
                        // after RESULT_OK.
                        mDataManager.setParamData(mCurrentShop);
                        setResult(Activity.RESULT_OK, null);
                        finish();
                    }
                    else if (cmd.equalsIgnoreCase("submit_error")) {
                        if (mProgressHUD != null)
                            mProgressHUD.dismiss();
                        // This calls the interface's own showAlert, which posts a second task to
                        // the UI thread to build the dialog.
                        showAlert(getString(R.string.content_register_error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }
}
