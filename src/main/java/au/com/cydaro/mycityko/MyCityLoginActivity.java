/*
 * Signs a user in to the app by one of three routes: an id and password typed into the form, a
 * Facebook login, or a Twitter login. Each route builds a CUser, attaches the stored push token
 * when it is longer than one character, and passes the user with mThreadLoginHandler to
 * CMcUserManager. The handler reads message codes 1, 3 and -1: it shows a progress HUD on 1,
 * returns RESULT_OK and finishes on 3, and shows an error alert on -1. mSnsLoginRunning keeps a
 * social login from starting again while one is in flight, and codes 3 and -1 clear it. A terms
 * link opens a web view, and a reset link starts ResetUserActivity, whose returned user id is
 * written into the id field.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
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
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class MyCityLoginActivity extends BaseFragmentActivity {
    private static final String PERMISSION = "public_profile, email";

    enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }

    private CallbackManager mFBCallbackManager;
    private ProfileTracker mProfileTracker;
    /**
     * The Facebook cancel and error callbacks and handlePendingAction read this field and reset it
     * to NONE. While it is not NONE, a cancelled login or an authorization failure shows the
     * permission alert.
     */
    private PendingAction mPendingAction = PendingAction.NONE;

    /**
     * Created on the first Twitter login tap. Until then onActivityResult does not forward results
     * to it.
     */
    private TwitterAuthClient mTwitterClient;

    private CMcUserManager mUserManager;
    /**
     * Set once an SNS login has been handed to the user manager, and cleared by the login handler
     * on message 3 or -1. While it is true, snsLogin ignores new requests. Without it, the
     * repeated updateUI calls from onResume, the profile tracker and the Facebook callback could
     * each start a duplicate login.
     */
    private boolean mSnsLoginRunning = false;
    private boolean bError = false;
    private String errorMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs inside one try block. An exception at any step is printed, and the
        // listeners and handlers after that step are not set.
        try {
            mUserManager = CMcUserManager.getInstance(getApplicationContext());
           setContentView(R.layout.user_login);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if(toolbar != null){
                setSupportActionBar(toolbar);
            }

            ActionBar actionBar = getSupportActionBar();
            // setDisplayOptions with only DISPLAY_SHOW_CUSTOM turns off the other display flags,
            // so only the custom view is shown in the bar.
            if(actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }

            setCustomTitle(R.string.login_title);

            ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
            if(btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            Button btnFacebook = (Button) findViewById(R.id.btn_facebook);
            btnFacebook.setOnClickListener(onBtnFbLogin);

            Button btnTwitter = (Button) findViewById(R.id.btn_twitter);
            btnTwitter.setOnClickListener(onBtnTwLogin);

            Button btnLogin = (Button) findViewById(R.id.btn_login);
            btnLogin.setOnClickListener(onBtnLogin);

            TextView termsTextView = (TextView) findViewById(R.id.terms_textview_id);
            termsTextView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The terms page is handed over as a CShop stored with setParamData,
                            // not as an intent extra. Its category id is -1 and its web site is
                            // the terms URL built from BASE_URL, the current language and the
                            // country code. setParamData is called before startActivity.
                            CMcDataManager dataMgr = CMcDataManager.getInstance(getApplicationContext());
                            String url = String.format("%s/getterms.php?lang=%s&conutry_code=%s",
                                    MyCityApplication.BASE_URL, dataMgr.getCurrentLang(),dataMgr.getCountryCode());

                            CShop shop = new CShop();
                            shop.setName(getString(R.string.rules),dataMgr.getCurrentLang());
                            shop.setCategoryId(-1);
                            shop.setWebSite(url);
                            dataMgr.setParamData(shop);

                            Intent intent = new Intent(getApplicationContext(), MyCityWebViewActivity.class);
                            // SINGLE_TOP with CLEAR_TOP reuses an instance of the target already
                            // on the back stack and removes the activities above it, instead of
                            // stacking a second copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
            );

            TextView findTextView = (TextView) findViewById(R.id.find_textview_id);
            findTextView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getApplicationContext(), ResetUserActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Started through the result launcher so that a successful reset can
                            // return the user id to this screen.
                            resetUserActivityResultLauncher.launch(intent);
                        }
                    }
            );

            //Facebook setup
            FacebookSdk.sdkInitialize(getApplicationContext());

            // Facebook login results reach this manager through onActivityResult, and that is what
            // triggers the callback registered below.
            mFBCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mFBCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // Success does not log in directly. updateUI reads the now-current
                            // access token and profile and starts the SNS login only if both
                            // exist.
                            Log.d("Facebook", "onSuccess");
                            handlePendingAction();
                            updateUI();
                        }

                        @Override
                        public void onCancel() {
                            // A cancel shows the alert only when an action was pending. In every
                            // case updateUI still runs, and it logs in only if a token and profile
                            // already exist.
                            if (mPendingAction != PendingAction.NONE) {
                                showAlert();
                                mPendingAction = PendingAction.NONE;
                            }
                            Log.d("Facebook", "onCancel");
                            updateUI();
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.d("Facebook", "onError" + exception.toString());
                            // Only an authorization failure while an action is pending raises the
                            // alert; any other error is just logged.
                            if (mPendingAction != PendingAction.NONE
                                    && exception instanceof FacebookAuthorizationException) {
                                showAlert();
                                mPendingAction = PendingAction.NONE;
                            }
                        }

                        // The button colour is set after show() because getButton returns the
                        // button only once the dialog has been created.
                        private void showAlert() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyCityLoginActivity.this);
                            builder.setTitle(R.string.cancelled)
                                    .setMessage(R.string.permission_not_granted)
                                    .setPositiveButton(R.string.ok, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if(okButton != null) {
                                okButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                            }
                        }
                    });

            // The profile can arrive after the access token. Watching profile changes gives
            // updateUI a second chance to start the login once a current profile exists. Tracking
            // starts when the tracker is built and is stopped in onDestroy.
            mProfileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(
                        Profile oldProfile,
                        Profile currentProfile) {
                    updateUI();
                    handlePendingAction();
                }
            };

            // Bound to the main looper, so handleMessage runs on the UI thread whatever thread
            // posts the message, and it may touch views and dialogs.
            mThreadLoginHandler = new Handler(Looper.getMainLooper()) {
                // Kept between messages: code 1 creates it, and code 3 or -1 dismisses it.
                private ProgressHUD mProgressHUD;
                @Override
                public void handleMessage(Message inputMessage) {
                    // 1: work started, 3: work finished, -1: error
                    if (inputMessage.what == 3 || inputMessage.what == -1)
                        mSnsLoginRunning = false;
                    switch (inputMessage.what) {
                        case 1:
                            mProgressHUD = ProgressHUD.show(MyCityLoginActivity.this,
                                    getString(R.string.login), true, true, null);
                            break;
                        case 3:
                            mProgressHUD.dismiss();
                            break;
                    }
                    if(inputMessage.what == -1) {
                        mProgressHUD.dismiss();
                        // On -1 the message's obj is used as the error text, and a null obj falls
                        // back to the generic login error string. The alert is shown with bError
                        // true, so its OK button leaves the screen open for another try.
                        String errMsg = (String) inputMessage.obj;
                        if(errMsg == null)
                        errMsg = getResources().getString(R.string.login_error);
                        if(errMsg != null)
                            showErrorAlert(getString(R.string.app_name), errMsg, true);
                    } else if(inputMessage.what == 3) {
                        setResult(Activity.RESULT_OK, null);
                        finish();
                    }
                }
            };
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the profile tracker so that later profile changes no longer call updateUI on this
        // destroyed activity.
        mProfileTracker.stopTracking();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks Facebook state on every resume. If a token and profile already exist, this starts
        // an SNS login, subject to the mSnsLoginRunning guard.
        updateUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the activity result to each SDK client that exists, so the Facebook and Twitter
        // login flows started here can deliver their callbacks.
        if (mFBCallbackManager != null)
            mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (mTwitterClient != null)
            mTwitterClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The bError parameter shadows the field of the same name. When it is true, OK only closes the
     * dialog; when it is false, OK also sets RESULT_OK and finishes the activity.
     */
    private void showErrorAlert(String title, String msg, final boolean bError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_alert)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if(!bError) {
                            setResult(Activity.RESULT_OK, null);
                            finish();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(okButton != null) {
            okButton.setTextColor(getResources().getColor(R.color.positive_button_color));
        }
    }

    View.OnClickListener onBtnFbLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The outcome comes back through onActivityResult to the callback registered in
            // onCreate, not as a return value here.
            LoginManager.getInstance().logInWithReadPermissions(MyCityLoginActivity.this, Arrays.asList(PERMISSION));
        }
    };

    /**
     * Copies the pending action and clears it before the switch, so each action is handled at most
     * once even though both the login callback and the profile tracker call this method. No case
     * does any further work.
     */
    private void handlePendingAction() {
        PendingAction previouslyPendingAction = mPendingAction;
        mPendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case NONE:
                break;
            case POST_PHOTO:
                break;
            case POST_STATUS_UPDATE:
                break;
        }
    }

    private void updateUI() {
        // Builds a Facebook CUser only when both an access token and a current profile exist. For
        // example, profile id 123 gives user id fb_123, plus a large-picture Graph URL for id 123
        // with the token added as a query parameter.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean enableButtons = (accessToken != null);

        Profile profile = Profile.getCurrentProfile();
        if (enableButtons && profile != null) {
            CUser user = new CUser();
            user.setUserId(String.format("fb_%s", profile.getId()));
            user.setUserName(profile.getName());
            user.setFname(profile.getFirstName());
            user.setLname(profile.getLastName());
            String access_token = accessToken.getToken();
            if (access_token != null) {
                String url1 = String.format("https://graph.facebook.com/%s/picture?type=large&access_token=%s", profile.getId(), access_token);
                Log.d(CMcConstant.TAG, url1);
                user.setUserPicture(url1);
            }
            // Facebook user
            user.setType(2);

            snsLogin(user);
        }
    }

    private Handler mThreadLoginHandler;
    public void snsLogin(CUser user) {
        // Returns at once for a null user or while a login is running. The running flag is set
        // only after userSNSLogin returns without throwing, so a failed hand-off leaves it false
        // and a later call can try again.
        if(user == null || mSnsLoginRunning) return;
        try {
            CMcDataManager dataMgr = CMcDataManager.getInstance(getApplicationContext());
            String push_token = dataMgr.getPushToken();
            // Only tokens longer than one character are attached; an empty or one-character token
            // leaves the user's push token unset.
            if(push_token.length() > 1)
                user.setPushToken(push_token);
            mUserManager.userSNSLogin(mThreadLoginHandler, user);
            mSnsLoginRunning = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener onBtnTwLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            twitterLogin();
        }
    };


    private void twitterLogin() {
        // Kept in a field so that onActivityResult can pass the Twitter login result back to it.
        if (mTwitterClient == null) {
            mTwitterClient = new TwitterAuthClient();
        }
        //authenticate them using authorize method
        mTwitterClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                // Declared final so the nested credentials callback can fill it in. For example,
                // Twitter user id 42 gives user id tw_42.
                final CUser mycityUser = new CUser();
                mycityUser.setUserId(String.format("tw_%s", twitterSessionResult.data.getUserId()));
                mycityUser.setUserName(twitterSessionResult.data.getUserName());

                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                // After authorization, the active session's account service is asked for the
                // signed-in account, with the last argument requesting the email. Its result fills
                // email, name, location and picture before the SNS login starts.
                Call<User> user = TwitterCore.getInstance().getApiClient(session).getAccountService().verifyCredentials(false, false, true);
                user.enqueue(new Callback<User>() {
                    @Override
                    public void success(Result<User> result) {

                        mycityUser.setEmail(result.data.email);
                        mycityUser.setFname(result.data.name);
                        mycityUser.setLocation(result.data.location);
                        mycityUser.setUserPicture(result.data.profileImageUrlHttps);
                        // Twitter user
                        mycityUser.setType(3);
                        snsLogin(mycityUser);
                    }

                    // A failure here logs and shows the login error, so no login is attempted and
                    // no progress dialog is shown.
                    public void failure(TwitterException exception) {
                        Log.d("twittercommunity", "exception is "+exception);
                        showErrorAlert(getString(R.string.app_name), getString(R.string.login_error), true);
                    }
                });

            }

            @Override
            public void failure(TwitterException e) {
                // A failed authorization is only printed; no alert is shown and no login starts.
                e.printStackTrace();
            }
        });


    }

    interface UsersService {
        @GET("/1.1/users/show.json")
        void show(@Query("user_id") Long userId,
                  @Query("screen_name") String screenName,
                  @Query("include_entities") Boolean includeEntities,
                  Callback<User> cb);
    }

    /**
     * A TwitterApiClient subclass whose getUsersService builds a UsersService through getService.
     */
    class MyTwitterApiClient extends TwitterApiClient {
        public MyTwitterApiClient(TwitterSession session) {
            super(session);
        }

        public UsersService getUsersService() {
            return getService(UsersService.class);
        }
    }

    View.OnClickListener onBtnLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Password login sends the id and password as typed. The result comes back through
                // the same handler as the SNS logins, so success finishes the activity and failure
                // shows the error alert.
                EditText editId = (EditText) findViewById(R.id.edit_id);
                EditText editPass = (EditText) findViewById(R.id.edit_pass);
                String loginId = editId.getText().toString();
                String loginPass = editPass.getText().toString();

                CUser user = new CUser();
                user.setUserId(loginId);
                user.setPasswd(loginPass);
                CMcDataManager dataMgr = CMcDataManager.getInstance(getApplicationContext());
                String push_token = dataMgr.getPushToken();
                if(push_token.length() > 1)
                    user.setPushToken(push_token);

                // Hide Keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the soft keyboard opened by the password field before the login request
                // is sent.
                imm.hideSoftInputFromWindow(editPass.getWindowToken(), 0);

                mUserManager.userLogin(mThreadLoginHandler, user);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener onBtnLogout = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mUserManager.userLogout();
        }
    };

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires.
     */
    private ActivityResultLauncher<Intent> resetUserActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if(result.getResultCode() == Activity.RESULT_OK) {
                    // Only RESULT_OK with a non-empty userid extra fills the id field and moves
                    // focus to the password field, so the user can type the password next.
                    String rec_id = result.getData().getStringExtra("userid");
                    if(rec_id.length() > 0) {
                        EditText idEdit = (EditText) findViewById(R.id.edit_id);
                        if(idEdit != null) {
                            idEdit.setText(rec_id);
                        }

                        EditText passEdit = (EditText) findViewById(R.id.edit_pass);
                        if(passEdit != null) {
                            passEdit.requestFocus();
                        }
                    }
                }
            });
}
