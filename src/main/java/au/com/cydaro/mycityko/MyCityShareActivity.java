/*
 * Shows a sharing screen for the shop that the singleton data manager holds, with buttons for
 * KakaoTalk, Facebook, Twitter, SMS and email. onCreate initialises the Facebook and Kakao SDKs,
 * reads the current shop and language, and wires one click listener per button; every listener
 * builds its message from mCurrentShop and mCurrentLang. The Facebook path runs performPublish,
 * then handlePendingAction, then postStatusUpdate, and the login callback and the profile tracker
 * re-run a pending post. onActivityResult passes results to the Facebook callback manager and the
 * Twitter auth client, and their flows need it to finish. Several share paths report the action
 * through the data manager.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.widget.ProgressHUD;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.share.ShareClient;
import com.kakao.sdk.share.model.SharingResult;
import com.kakao.sdk.template.model.Content;
import com.kakao.sdk.template.model.FeedTemplate;
import com.kakao.sdk.template.model.Link;
import com.kakao.sdk.template.model.Social;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;

public class MyCityShareActivity extends BaseFragmentActivity {
    /**
     * Static so that the static TwitterReceiver, which has no activity instance, can reach it. It
     * stays null until onCreate assigns it, which is why every use checks for null first.
     */
    private static CMcDataManager mDataManager = null;

    private CShop mCurrentShop = null;
    private String mCurrentLang = null;

    // facebook
    private CallbackManager mFBCallbackManager;
    // Facebook SNS , share

    private ProfileTracker mProfileTracker;
    private ShareDialog mShareDialog;
    /**
     * Holds a Facebook post that is waiting for login or a profile change. handlePendingAction
     * resets it to NONE, and postStatusUpdate sets it again when it cannot post yet.
     */
    private PendingAction mPendingAction = PendingAction.NONE;
    /**
     * Set in initFacebook. performPublish also receives it as its allowNoToken flag, so a usable
     * share dialog lets a post go ahead without an access token.
     */
    private boolean canPresentShareDialog;
    private boolean canPresentShareDialogWithPhotos;
    /**
     * hasPublishPermission looks for this name in the current token's granted permissions.
     */
    private static final String PERMISSION = "public_profile";

    private enum PendingAction {
        NONE,
        POST_STATUS_UPDATE
    }

    /**
     * Builds the plain share text from the shop title. Type 1 (Twitter) gets a budget of 140 minus
     * the URL length, and other types get 400. Three characters are then held back for the "..."
     * suffix. For example, a 40-character URL gives 140-40-3 = 97, so a 120-character title
     * becomes its first 97 characters plus "...". An empty or null title, or any exception,
     * returns "".
     */
    private String getSNSText(int shareType) {
        String sRet = "";
        int maxLength = 400;

        try
        {
            // The web URL resource is a format string that takes the category id and the store id.
            String shopUrl = String.format(getResources().getString(R.string.itap365_weburl), mCurrentShop.getCategoryId(), mCurrentShop.getStoreId());
            if(shareType == 1)
                maxLength = 140 - shopUrl.length();
            maxLength -= 3;

            String msgText = mCurrentShop.getTitle(mCurrentLang);
            if(msgText != null && msgText.length() > 0) {
                String htmlText = msgText;
                // Titles that contain markup are parsed with jsoup, and only their visible text is
                // kept.
                if(CMcHelper.hasHTMLTags(msgText)) // check html tag
                {
                    org.jsoup.nodes.Document doc = Jsoup.parse(htmlText);
                    msgText = doc.text();
                }
                // Line breaks become spaces so the title stays on one line before the URL is
                // appended on the next.
                msgText = msgText.replace("\n", " ").replace("\r", " ");
                if (msgText.length() > maxLength)
                    msgText = msgText.substring(0, maxLength) + "...";

                // KakaoTalk (type 4) gets only the text, because the shop link travels in the feed
                // template's Link objects. Every other type appends the URL after a CRLF.
                switch (shareType) {
                    case 4: // kakaotalk
                    sRet = msgText;
                    break;

                    default:
                    sRet +=  String.format("%s \r\n %s", msgText, shopUrl);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sRet;
    }

    /**
     * Shared by the ShareDialog and by direct ShareApi posts. Success and cancel are ignored, and
     * only an error is shown to the user, as a toast.
     */
    private FacebookCallback<Sharer.Result> mShareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            Toast.makeText(MyCityShareActivity.this, getString(R.string.failed_send_sns), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Shares a Kakao feed card that carries the shop name, the getSNSText(4) description, an
     * image, like and review counts, and one app-link button. A progress HUD stays up until the
     * asynchronous share callback or the catch block dismisses it.
     */
    View.OnClickListener onBtnKakao = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                mProgressHUD = ProgressHUD.show(MyCityShareActivity.this, getString(R.string.preparing), true, true,null);

                String title = mCurrentShop.getName(mCurrentLang);
                String description = getSNSText(4);
                String ImageUrl = "";
                ArrayList<CShopImage> images = mCurrentShop.getImages();
                // Picks the first image whose type is 0. If none is found, or its path is null,
                // the large image is used instead. If that is missing too, the URL stays "".
                if(images.size() > 0) {
                    for (int n = 0; n < images.size(); n++) {
                        CShopImage image = images.get(n);
                        if (image.getImageType() == 0) {
                            ImageUrl = image.getImageDownloadPath();
                            if (ImageUrl == null) ImageUrl = "";
                            break;
                        }
                    }
                }
                if(ImageUrl.length() == 0)
                {
                    CShopImage image = mCurrentShop.getLargeImage();
                    if(image != null) {
                        ImageUrl = image.getImageDownloadPath();
                        if(ImageUrl == null) ImageUrl = "";
                    }
                }

                // The category and store ids are given to each Link as the same map in both
                // parameter slots, so the card body and the button carry identical ids.
                Map<String, String> buttonMap = new HashMap<>();
                buttonMap.put("cate_no", String.format("%d", mCurrentShop.getCategoryId()));
                buttonMap.put("item_no", String.format("%d", mCurrentShop.getStoreId()));

                FeedTemplate params = new FeedTemplate(
                    new Content(
                        title,
                        ImageUrl,
                        new Link(null, null, buttonMap, buttonMap),
                        description
                        ),
                    null,
                    new Social(mCurrentShop.getLikeCount(), mCurrentShop.getReviewCount()),
                    Arrays.asList(
                            new com.kakao.sdk.template.model.Button(getString(R.string.kakaolink_applink), new Link(null, null, buttonMap, buttonMap))
                    )
                );

                // shareDefault runs asynchronously. On success, the intent inside the
                // SharingResult is started to open KakaoTalk with the card. The Kotlin callback
                // type needs a return value, so null is returned.
                ShareClient.getInstance().shareDefault(getApplicationContext(), params, null, (sharingResult, error) -> {
                   if(mProgressHUD != null)
                       mProgressHUD.dismiss();
                    if(error != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.kakao_start_error), Toast.LENGTH_LONG).show();
                        Log.d(CMcConstant.TAG, error.getMessage());
                    }else {
                        SharingResult kakaoLinkResult = sharingResult;
                        Intent intent = new Intent(kakaoLinkResult.getIntent());
                        startActivity(intent);
                    }
                    return null;
                });
                // Runs right after the request is sent, without waiting for the callback, so the
                // action is recorded even if the share later fails.
                if (mDataManager != null) mDataManager.updateUserAction(mCurrentShop);
            } catch (Exception e) {
                // Dismisses the HUD here because an exception before shareDefault means the
                // callback that would dismiss it never runs.
                if(mProgressHUD != null)
                    mProgressHUD.dismiss();

                e.printStackTrace();
            }
        }
    };

    /**
     * Passes canPresentShareDialog as allowNoToken. When the native dialog is available, the post
     * goes ahead without a logged-in token; otherwise performPublish does nothing unless a token
     * already exists.
     */
    View.OnClickListener onBtnFacebook = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener onBtnTwitter = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If a session already exists, the composer opens at once. If not, authorization runs
            // first, and its result arrives through onActivityResult, which forwards it to
            // mTwitterClient.
            final TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
            if (twitterSession != null) {
                composeTwitter(twitterSession);
            }
            else {
                // The auth client is created lazily and kept in a field so onActivityResult can
                // forward results to the same instance.
                if(mTwitterClient == null)
                    mTwitterClient = new TwitterAuthClient();
                mTwitterClient.authorize(MyCityShareActivity.this, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        // Reads the session back from the session manager, which now holds the
                        // newly authorized session, instead of using the result object.
                        final TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
                        composeTwitter(twitterSession);
                    }

                    @Override
                    public void failure(TwitterException e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    };

    /**
     * Opens the messaging app with a pre-filled body of "[name]", the title, a phone number and an
     * address, each on its own line and each only when present. onCreate hides btn_sms, so this
     * listener is reached only when that button is visible.
     */
    View.OnClickListener onBtnSms = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);

                String msgText = "";

                String toPhone = mCurrentShop.getPhone();
                // A phone value of null or fewer than two characters falls back to the mobile
                // number.
                if(toPhone == null || toPhone.length() < 2)
                    toPhone = mCurrentShop.getMobile();

                String address = mCurrentShop.getLocality();
                // The administrative area is appended after the locality only when a locality
                // exists, giving "locality,  area".
                if(address != null && address.length() > 0) {
                    String period = mCurrentShop.getAdministrativeArea();
                    if (period != null && period.length() > 0)
                        address = address + String.format(",  %s", period);
                }

                String title = mCurrentShop.getName(mCurrentLang);
                if(title != null && title.length() > 0)
                            msgText = String.format("[%s]", title);

                title = mCurrentShop.getTitle(mCurrentLang);
                if(title != null && title.length() > 0) {
                    // Titles longer than 100 characters are cut to 100 and get "..." appended, so
                    // at most 103 title characters are sent.
                    if(title.length() > 100)
                                msgText = msgText + String.format("\r\n%s",  title.substring(0, 100) + "...");
                    else
                                msgText = msgText + String.format("\r\n%s",  title);
                }
                if(toPhone != null && toPhone.length() > 0)
                            msgText = msgText + String.format("\r\n%s",  toPhone);
                if(address != null && address.length() > 0)
                            msgText = msgText + String.format("\r\n%s",  address);
                sendIntent.putExtra("sms_body", msgText);

                // ACTION_VIEW with this MIME type and the sms_body extra asks the messaging app to
                // open a draft. Failure to start it is caught separately, so the user action is
                // still recorded.
                sendIntent.setType("vnd.android-dir/mms-sms");
                try {
                    startActivity(sendIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mDataManager != null) mDataManager.updateUserAction(mCurrentShop);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends an HTML email through a chooser. The subject is the shop name, and the body holds the
     * title, phone, address, an optional map link and a footer link to the market page.
     */
    View.OnClickListener onBtnEmail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/html");
                String title = mCurrentShop.getName(mCurrentLang);
			    email.putExtra(Intent.EXTRA_SUBJECT, (title != null && title.length() > 0) ? String.format("%s", title) : "");

                String emailBody = "";
                title = mCurrentShop.getTitle(mCurrentLang);
                if(title != null && title.length() > 0) {
                    // Titles longer than 300 characters are cut to 300 and get "...".
                    if(title.length() > 300)
                        title = title.substring(0, 300) + "...";
                    emailBody += String.format("<br />%s <br />",  title);
                }

                String tphone = mCurrentShop.getPhone();
                if(tphone == null || tphone.length() < 2)
                    tphone = mCurrentShop.getMobile();

                // The phone line is added only for values of at least two characters, after the
                // same fallback to the mobile number used in the SMS path.
                if(tphone != null && tphone.length() > 1)
                    emailBody += String.format("<br />%s: %s", getString(R.string.telephone), tphone);

                String addr = mCurrentShop.getLocality();
                if(addr != null && addr.length() > 0) {
                    String city = mCurrentShop.getAdministrativeArea();
                    if (city != null && city.length() > 0)
                        addr = addr + String.format(",  %s", city);
                }
                // Address lines of one character or fewer are left out.
                if(addr != null && addr.length() > 1)
                    emailBody += String.format("<br />%s: %s", getString(R.string.address), addr);

                // The map link is added only when both coordinates are non-zero. Locale.US makes
                // %f use a dot as the decimal separator in the URL whatever the device locale is.
                if(mCurrentShop.getLatitude() != 0 && mCurrentShop.getLongitude() != 0)
                    emailBody += String.format(Locale.US, "<br />%s: <a href=\"http://maps.google.com/maps?ll=%f,%f&q=%f,%f(%s)\">%s</a>", getString(R.string.ShareContent_Map), mCurrentShop.getLatitude(), mCurrentShop.getLongitude(), mCurrentShop.getLatitude(), mCurrentShop.getLongitude(), getString(R.string.mycity_title), getString(R.string.GoogleMap));

                emailBody += String.format("<br /><br />%s - <a href=\"%s\">%s</a>", getString(R.string.mycity_tag), getString(R.string.market_full_url), getString(R.string.mycity_title));

                // Html.fromHtml turns the markup into styled text, so clients that read EXTRA_TEXT
                // get formatting and links instead of raw tags.
                email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
                startActivity(Intent.createChooser(email, ""));

                if (mDataManager != null) mDataManager.updateUserAction(mCurrentShop);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // check whether installed app or not
    private boolean appInstalledOrNot(String uri) {
        // getPackageInfo throws NameNotFoundException when the package is absent, and that
        // exception is the only signal for returning false.
        PackageManager pm = getPackageManager();
        boolean appInstalled = false;
        try{
            pm.getPackageInfo(uri,PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }catch(PackageManager.NameNotFoundException e)
        {
            appInstalled = false;
        }

        return appInstalled;
    }

    /**
     * Shared between the Kakao click handler and its asynchronous callback so either can dismiss
     * the same HUD.
     */
    private ProgressHUD mProgressHUD = null;

    // Twitter
    private TwitterAuthClient mTwitterClient;

    /**
     * Opens the Twitter composer with the given session and the 140-character-budget text from
     * getSNSText(1). Any failure is only logged.
     */
    private void composeTwitter(TwitterSession twitterSession) {
        try {
            final Intent intent = new ComposerActivity.Builder(MyCityShareActivity.this).session(twitterSession).text(getSNSText(1)).createIntent();
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the tweet composer's upload-success broadcast by recording a Twitter action through
     * the static data manager. Other actions are ignored, and nothing happens before onCreate has
     * assigned the manager.
     */
    public static class TwitterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
                if(mDataManager != null)
                    mDataManager.updateUserActionTwitter();
            }
        }
    }

    /**
     * Facebook and Kakao are initialised before any button is wired so that the click handlers
     * find their SDKs ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharing);
        // facebook
        initFacebook();
        // kakao
        KakaoSdk.init(this, getString(R.string.kakao_app_key));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null)
            setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        setCustomTitle(R.string.sharing);
        ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
        if(btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Every listener reads mCurrentShop and mCurrentLang, so these must be set before any
        // click can arrive.
        mDataManager = CMcDataManager.getInstance(getApplicationContext());
        mCurrentShop = mDataManager.getParamData();
        mCurrentLang = mDataManager.getCurrentLang();

        Button btn_kakaotalk = (Button) findViewById(R.id.btn_kakaotalk);
        Button btn_facebook = (Button) findViewById(R.id.btn_facebook);
        Button btn_twitter = (Button) findViewById(R.id.btn_twitter);
        Button btn_sms = (Button) findViewById(R.id.btn_sms);
        Button btn_email = (Button) findViewById(R.id.btn_email);

        // The KakaoTalk button is hidden when the package com.kakao.talk is not installed.
        btn_kakaotalk.setOnClickListener(onBtnKakao);
        btn_facebook.setOnClickListener(onBtnFacebook);
        btn_twitter.setOnClickListener(onBtnTwitter);
        btn_sms.setOnClickListener(onBtnSms);
        btn_email.setOnClickListener(onBtnEmail);

        // install kakaotalk
        if(!appInstalledOrNot("com.kakao.talk")) {
            btn_kakaotalk.setVisibility(View.GONE);
        }

        // The SMS button is hidden in every case, and the null check is the only condition.
        if(btn_sms != null)
            btn_sms.setVisibility(View.GONE);
    }

    /**
     * Shows an alert with an OK button, and when bCloseWindow is true, OK also finishes the
     * activity.
     */
    private void showErrorAlert(String title, String message, final Boolean bCloseWindow) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MyCityShareActivity.this);
        builder.setTitle(title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(bCloseWindow)
                    finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns null until the dialog has been shown, so the colour is applied after
        // show().
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(MyCityShareActivity.this.getResources().getColor(R.color.positive_button_color));
        }
    }

    /**
     * Facebook login and share dialogs and Twitter authorization all return here. Each result is
     * forwarded to whichever handlers exist so their callbacks fire.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mFBCallbackManager != null)
            mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
        if(mTwitterClient != null)
            mTwitterClient.onActivityResult(requestCode, resultCode, data);

    }

    // Facebook
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tracker starts tracking when it is constructed in initFacebook, which onCreate runs,
        // and stopping it here ends its profile callbacks with the activity.
        mProfileTracker.stopTracking();
    }

    /**
     * The null guards mean repeated calls create the callback manager, share dialog and profile
     * tracker only once. The canShow flags are refreshed on every call.
     */
    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());

        if(mFBCallbackManager == null) {
            mFBCallbackManager = CallbackManager.Factory.create();

            // A successful login runs any pending post and records the user action.
            LoginManager.getInstance().registerCallback(mFBCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handlePendingAction();
                        if (mDataManager != null)
                            mDataManager.updateUserAction(mCurrentShop);
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login shows the permission alert and clears the pending
                        // post, but only when a post was waiting.
                        if (mPendingAction != PendingAction.NONE) {
                            showAlert();
                            mPendingAction = PendingAction.NONE;
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Only authorization errors trigger the alert and clear the pending post.
                        // Other errors leave mPendingAction unchanged.
                        if (mPendingAction != PendingAction.NONE
                        && exception instanceof FacebookAuthorizationException) {
                            showAlert();
                            mPendingAction = PendingAction.NONE;
                        }
                    }

                    private void showAlert() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyCityShareActivity.this);
                        builder
                            .setTitle(R.string.cancelled)
                            .setMessage(R.string.permission_not_granted)
                            .setPositiveButton(R.string.ok, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (button != null) {
                            button.setTextColor(MyCityShareActivity.this.getResources().getColor(R.color.positive_button_color));
                        }
                    }
                });
        }


        if(mShareDialog == null) {
            mShareDialog = new ShareDialog(this);
            // Registered with the same callback manager, so the forwarding in onActivityResult
            // also delivers share-dialog results to mShareCallback.
            mShareDialog.registerCallback(mFBCallbackManager, mShareCallback);
        }

        if(mProfileTracker == null) {
            // Re-runs a pending post when the profile changes, for example once a login completes.
            mProfileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                    handlePendingAction();
                }
            };
        }

        // The link check decides between the dialog path and the API path in postStatusUpdate.
        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        canPresentShareDialogWithPhotos = ShareDialog.canShow(SharePhotoContent.class);
    }

    private void handlePendingAction() {
        // The action is copied and then reset before it runs. A repeat call therefore cannot post
        // twice, and postStatusUpdate can set it again if it still cannot post.
        PendingAction previouslyPendingAction = mPendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        mPendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case POST_STATUS_UPDATE:
                postStatusUpdate();
                break;
          default:
            break;
        }
    }

    /**
     * Shares the shop's web URL in one of three ways: through the dialog when it can show,
     * directly through ShareApi when a profile and the public_profile permission exist, or
     * otherwise by saving the post as pending for the login callback or the profile tracker to
     * retry.
     */
    private void postStatusUpdate() {
        String shopWebUrl = String.format(getResources().getString(R.string.itap365_weburl), mCurrentShop.getCategoryId(), mCurrentShop.getStoreId());
        Profile profile = Profile.getCurrentProfile();
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(shopWebUrl))
                .build();
        if (canPresentShareDialog) {
            mShareDialog.show(linkContent);
        } else if (profile != null && hasPublishPermission()) {
            ShareApi.share(linkContent, mShareCallback);
        } else {
            mPendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    private boolean hasPublishPermission() {
        // A missing token counts as no permission.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return ((accessToken != null) && accessToken.getPermissions().contains(PERMISSION));
    }

    private void performPublish(PendingAction action, boolean allowNoToken) {
        // With no token and allowNoToken false, nothing happens and the pending action is left
        // unchanged. Otherwise the action is stored and run at once.
        if (AccessToken.getCurrentAccessToken() != null || allowNoToken) {
            mPendingAction = action;
            handlePendingAction();
        }
    }
}
