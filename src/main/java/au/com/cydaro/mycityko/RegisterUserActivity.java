/*
 * Runs the sign-up screen, where the user registers through the app's own register screen,
 * Facebook or Twitter, and can enter a referral code. Every sign-up button first calls
 * validateReferralCode, which saves the typed code and campaign id in the "referral_code_key"
 * preferences. Facebook results come back through onActivityResult to the callback manager.
 * updateUI then builds a CUser from the current profile and those preferences. Twitter builds its
 * CUser from two chained API calls, and both paths end in snsLogin. snsLogin hands the user to
 * CMcUserManager with mThreadLoginHandler, whose messages 1, 3 and -1 drive the progress
 * indicator, success exit and error alert.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;

import java.util.Arrays;
import java.util.UUID;

import retrofit2.http.GET;
import retrofit2.http.Query;

public class RegisterUserActivity extends BaseFragmentActivity {
	private boolean bError = false;
	private String errorMsg;
	private Handler mThreadLoginHandler;
	private CMcUserManager mUserManager;
	/**
	 * Set after snsLogin hands off a request and cleared when the handler receives 3 or -1. This
	 * blocks a second request while one is in flight, for example when onResume and the Facebook
	 * success callback both reach updateUI.
	 */
	private boolean mSnsLoginRunning = false;
	// For Facebook
	private CallbackManager mFBCallbackManager;
	private static final String PERMISSION = "public_profile, email";
	/**
	 * The cancel and error callbacks show the permission alert only while this is not NONE.
	 * handlePendingAction resets it to NONE.
	 */
	private PendingAction mPendingAction = PendingAction.NONE;
	enum PendingAction {
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}
	private ProfileTracker mProfileTracker;
	
	/**
	 * Shared by the login link and the register button. A RESULT_OK from either child screen
	 * closes this screen with RESULT_OK as well; any other result leaves it open.
	 */
	private ActivityResultLauncher<Intent> loginActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		if(result.getResultCode() == RESULT_OK){
			RegisterUserActivity.this.setResult(RESULT_OK,null);
			RegisterUserActivity.this.finish();
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is printed and swallowed, so setup simply stops at the
		// failing step.
		try {
			mUserManager = CMcUserManager.getInstance(this.getApplicationContext());
			setContentView(R.layout.user_sns_register);
			
	        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
	        if (toolbar != null) {
	            setSupportActionBar(toolbar);
	        } 
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
	        	// Only the custom view is shown, so the title comes from setCustomTitle rather
	        	// than the standard action bar title.
	        	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);				
			}
			setCustomTitle(R.string.register_user);
			
			ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
			if (btnBack != null) {
				btnBack.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						RegisterUserActivity.this.finish();
					}
				});
			}			

			// Get Referral Code.
			SharedPreferences refSettings = getSharedPreferences("referral_code_key", 0);
			// Pre-fills the field from the stored utm_content value; the empty default leaves the
			// field blank.
			String utm_content = refSettings.getString("utm_content", "");
			if (utm_content != null && utm_content.length() > 0) {
				EditText edtRefferalCode = (EditText)findViewById(R.id.referralcode_edittext_id);
				if (edtRefferalCode != null) {
					edtRefferalCode.setText(utm_content);
				}
			} 
			
			// Register Button.
			Button btnRegister = (Button)findViewById(R.id.btn_itap);
			btnRegister.setOnClickListener(onBtnItap);
			
			// SNS
			Button btnFacebook = (Button)findViewById(R.id.btn_facebook);
			btnFacebook.setOnClickListener(onBtnFacebook);
			
			Button btnTwitter = (Button)findViewById(R.id.btn_twitter);
			btnTwitter.setOnClickListener(onBtnTwitter);
			
			// Term Button.
			TextView txtTerm = (TextView)findViewById(R.id.terms_textview_id);
			txtTerm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					CMcDataManager dataManager = CMcDataManager.getInstance(getApplicationContext());
					// The terms page URL is built from BASE_URL, the current language and the
					// country code. It reaches the web view through a CShop stored with
					// setParamData, not through intent extras.
					String sURL = String.format("%s/getterms.php?lang=%s&conutry_code=%s", MyCityApplication.BASE_URL, dataManager.getCurrentLang(), dataManager.getCountryCode());
					CShop shop = new CShop();
					shop.setName(getString(R.string.rules), dataManager.getCurrentLang());
					shop.setCategoryId(-1);
					shop.setWebSite(sURL);
					dataManager.setParamData(shop);

					Intent termsIntent= new Intent(RegisterUserActivity.this.getApplicationContext(), MyCityWebViewActivity.class);
					termsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(termsIntent);				
				}
			});
			
			// Login link.
			TextView txtLogin = (TextView)findViewById(R.id.login_textview_id);
			txtLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent loginIntent= new Intent(RegisterUserActivity.this.getApplicationContext(), MyCityLoginActivity.class);
					loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Goes through the launcher so that a successful login here also finishes this
					// screen.
					loginActivityResultLauncher.launch(loginIntent);
			}
			});
			
			//FB
			FacebookSdk.sdkInitialize(this.getApplicationContext());
			mFBCallbackManager = CallbackManager.Factory.create();

			LoginManager.getInstance().registerCallback(mFBCallbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Log.d("Facebook", "onSuccess");
					// A successful login sets the current access token; updateUI then reads it
					// with the profile to start the app login.
					handlePendingAction();
					updateUI();
				}

				@Override
				public void onCancel() {
					if (RegisterUserActivity.this.mPendingAction != PendingAction.NONE) {
						showAlert();
						RegisterUserActivity.this.mPendingAction = PendingAction.NONE;
					}
					Log.d("Facebook", "onCancel");
					updateUI();
				}

				@Override
				public void onError(FacebookException e) {
					Log.d("Facebook", "onError" + e.toString());
					if (RegisterUserActivity.this.mPendingAction != PendingAction.NONE
							&& e instanceof FacebookAuthorizationException) {
						showAlert();
						RegisterUserActivity.this.mPendingAction = PendingAction.NONE;
					}
				}

				private void showAlert() {
					AlertDialog.Builder builder = new AlertDialog.Builder(RegisterUserActivity.this);
					builder.setTitle(R.string.cancelled)
						   .setMessage(R.string.permission_not_granted)
					       .setPositiveButton(R.string.ok, null);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();

					Button btnOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (btnOK != null) {
						btnOK.setTextColor(  getResources().getColor( R.color.positive_button_color ) );
					}
				}
			});
			
			// updateUI skips the login while Profile.getCurrentProfile is still null. This tracker
			// calls it again when the profile changes, so the login proceeds once the profile is
			// available.
			mProfileTracker = new ProfileTracker() {
				@Override
				protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
					RegisterUserActivity.this.updateUI();
					RegisterUserActivity.this.handlePendingAction();
				}
			};

			// Bound to the main looper, so the dialog and finish calls in handleMessage run on the
			// UI thread whichever thread posts the message.
			mThreadLoginHandler = new Handler(Looper.getMainLooper()) {
	    		ProgressHUD mProgressHUD;

	    		public void handleMessage(final Message inputMessage) {
	    			// The running flag is cleared before handling the end messages, so a later tap
	    			// can start a new attempt.
	    			if (inputMessage.what == 3 || inputMessage.what == -1)
	    				mSnsLoginRunning = false;
	    			switch (inputMessage.what) {
	    			case 1:
	    				mProgressHUD = ProgressHUD.show(RegisterUserActivity.this, getString(R.string.login), true, true, null);
						break;
	    			case -1:
	    			case 3:
	    				// Relies on message 1 having arrived earlier to create mProgressHUD; a 3
	    				// or -1 without a prior 1 finds it null.
	    				mProgressHUD.dismiss();
	    				break;
	    			default:
	    				break;
	    			}

	    			if(inputMessage.what == -1){
	    				// The error text travels in obj; when it is null, the generic login error
	    				// string is shown instead.
	    				String msg = (String)inputMessage.obj;
	    				if (msg == null)
	    					msg = getResources().getString(R.string.login_error);

	    				if (msg != null) {
	    					// Passing true keeps the screen open after OK so the user can retry.
	    					showErrorAlert(getString(R.string.app_name), msg, true);
	    				}
	    			} else if(inputMessage.what == 3){
	    				 // Message 3 is success: the caller receives RESULT_OK and this screen
	    				 // closes.
	    				 setResult(RESULT_OK, null);
	    	        	 finish();
	    			}
	    		}
	    	};

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Stops the profile tracker so it no longer calls back into this finished activity.
		mProfileTracker.stopTracking();
	}

	public void onResume() {
		super.onResume();
		// If a Facebook token and profile already exist, a login is attempted on each resume;
		// mSnsLoginRunning prevents overlapping requests.
		updateUI();
	}

	View.OnClickListener onBtnFacebook = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The referral code is saved first, so updateUI can read it from preferences when the
			// Facebook result arrives.
			validateReferralCode();
			LoginManager.getInstance().logInWithReadPermissions(RegisterUserActivity.this,
					Arrays.asList(PERMISSION));
		}
	};

	View.OnClickListener onBtnTwitter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			validateReferralCode();
			twitterLogin();
		}
	};
	
	View.OnClickListener onBtnItap = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			validateReferralCode();
			Intent registerIntent= new Intent(RegisterUserActivity.this.getApplicationContext(), MyCityRegisterActivity.class);
			registerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			loginActivityResultLauncher.launch(registerIntent);
		}
	};

	View.OnClickListener onBtnLogout = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mUserManager.userLogout();
		}
	};

	/**
	 * Saves a typed referral code only when it has six or more characters and differs, ignoring
	 * case, from utm_content. For example, "XYZ789" is saved when utm_content is "abc123", but
	 * "ABC123" is not. After the first saved code, a random UUID is stored as utm_campaign; later
	 * calls keep that UUID.
	 */
	private void validateReferralCode() {
		try {
			EditText edtRefferalCode = (EditText)findViewById(R.id.referralcode_edittext_id);
			String referralCode = "";
			if (edtRefferalCode != null) {
				referralCode = edtRefferalCode.getText().toString();
			}
			
			boolean bEnter = false;
			SharedPreferences settings = getSharedPreferences("referral_code_key", 0);
			String utm_content = settings.getString("utm_content", "");
			if (referralCode != null && referralCode.length() > 5 && !referralCode.equalsIgnoreCase(utm_content)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("referralcode_enter", referralCode);
				editor.apply();
				bEnter = true;
			} 
			
			String utm_campaign = settings.getString("utm_campaign", "");
			// The campaign id is created only when a code was saved in this call and none exists
			// yet, so it is never overwritten.
			if (bEnter && utm_campaign.length() == 0) {
				UUID uuid = UUID.randomUUID();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("utm_campaign", uuid.toString());
				editor.apply();
				
				Log.d(CMcConstant.TAG, uuid.toString());
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both SDKs return their login results through activity results, so the results are
        // forwarded to each client that has been created.
        super.onActivityResult(requestCode, resultCode, data);
        if (mFBCallbackManager != null) {
        	mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (mTwitterClient != null) {
        	mTwitterClient.onActivityResult(requestCode, resultCode, data);
        }
    }

	/**
	 * bError selects what OK does: true only dismisses the dialog, while false also returns
	 * RESULT_OK and finishes the screen.
	 */
	private void showErrorAlert(String title, String sMsg, final boolean bError) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_alert)
			   .setTitle(title)
		       .setMessage(sMsg)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		        	   if (!bError) {
		        		   setResult(RESULT_OK, null);
		        		   finish();
		        	   }
		           }
		       });
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		Button btnOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (btnOK != null) {
			btnOK.setTextColor(  getResources().getColor( R.color.positive_button_color ) );
		}
	}
	
	/**
	 * Reads the pending action, then clears it; every branch currently does nothing beyond that
	 * reset.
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

	/**
	 * Proceeds only when both a Facebook access token and a profile exist. Profile id 12345 gives
	 * user id "fb_12345" and a large Graph picture URL carrying the token.
	 */
	private void updateUI() {
		try {
			boolean enableButtons = AccessToken.getCurrentAccessToken() != null;
			Profile profile = Profile.getCurrentProfile();
			if (enableButtons && profile != null) {
				CUser user = new CUser();
				user.setUserId(String.format("fb_%s", profile.getId()));
				user.setUserName(profile.getName());
				user.setFname(profile.getFirstName());
				user.setLname(profile.getLastName());

				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				String token = accessToken.getToken();
				if (token != null) {
					String sIconURL = String.format("https://graph.facebook.com/%s/picture?type=large&access_token=%s", profile.getId(), token);
					user.setUserPicture(sIconURL);
				}
				
				SharedPreferences settings = getSharedPreferences("referral_code_key", 0);
				String referralCode = settings.getString("utm_content", "");
				// A stored utm_content takes precedence over the code the user typed
				// (referralcode_enter); the typed code is used only when utm_content is empty.
				if (referralCode != null && referralCode.length() > 0) {
					user.setReferralCode(referralCode);
				} else {
					referralCode = settings.getString("referralcode_enter", "");
					if (referralCode != null && referralCode.length() > 0) {
						user.setReferralCode(referralCode);
					}
				}
				
				// The campaign UUID made by validateReferralCode is sent as the validate code.
				referralCode = settings.getString("utm_campaign", "");
				if (referralCode != null && referralCode.length() > 0) {
					user.setValidateCode(referralCode);
				}				

				// SNS Login.
				user.setType(2);
				snsLogin(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void snsLogin(CUser user) {
		try {
			// A null user, or a login already running, is ignored.
			if (user != null && !mSnsLoginRunning) {
				CMcDataManager dataManager = CMcDataManager.getInstance(this.getApplicationContext());
				String sPushToken = dataManager.getPushToken();
				// The push token is attached only when it is longer than one character.
				if (sPushToken.length() > 1) {
					user.setPushToken(sPushToken);
				}
				mUserManager.userSNSLogin(mThreadLoginHandler, user);
				// The flag is set after userSNSLogin returns, so if that call throws, the flag
				// stays false and a retry remains possible.
				mSnsLoginRunning = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}    

	////////////////////////////////////////////////////////////////////////////////////////////
	// [Twitter Login]
	////////////////////////////////////////////////////////////////////////////////////////////
	private TwitterAuthClient mTwitterClient;
	private void twitterLogin() {
		// Created lazily and then kept, because onActivityResult needs the same client to deliver
		// the authorisation result.
		if (mTwitterClient == null) {
			mTwitterClient = new TwitterAuthClient();
		}

		mTwitterClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
			@Override
			public void success(Result<TwitterSession> result) {
				final CUser mycityUser = new CUser();
				// Twitter ids get a "tw_" prefix to keep them apart from Facebook "fb_" ids.
				mycityUser.setUserId(String.format("tw_%s", result.data.getUserId()));
				mycityUser.setUserName(result.data.getUserName());
				
				Boolean includeEntities = false;
				Boolean skipStatus = false;
				Boolean includeEmail = true;

				TwitterSession session =
				        TwitterCore.getInstance().getSessionManager().getActiveSession();
				// Email is requested from verifyCredentials. snsLogin runs only if this second
				// call succeeds; if it fails, the Twitter login stops and the login error is shown.
				TwitterCore.getInstance().getApiClient(session).getAccountService().verifyCredentials(includeEntities, skipStatus, includeEmail).enqueue(
						new com.twitter.sdk.android.core.Callback<User>() {
							@Override
							public void success(Result<User> result) {
								mycityUser.setEmail(result.data.email);
								mycityUser.setFname(result.data.name);
								mycityUser.setLocation(result.data.location);
								mycityUser.setUserPicture(result.data.profileImageUrlHttps);
								mycityUser.setType(3);
								snsLogin(mycityUser);
							}

							@Override
							public void failure(TwitterException exception) {
								Log.d( "twittercommunity" , "exception is " + exception);
								showErrorAlert(getString(R.string.app_name), getString(R.string.login_error), true);
							}

						});
			}

			@Override
			public void failure(TwitterException e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Retrofit description of the users/show endpoint, with the user id, screen name and entities
	 * flag as query parameters.
	 */
	interface UsersService {
		@GET("/1.1/users/show.json")
		public void show(@Query("user_id") Long id, @Query("screen_name") String screenName, @Query("include_entities") Boolean includeEntities, com.twitter.sdk.android.core.Callback<User> cb);
	}

	class MyTwitterApiClient extends TwitterApiClient
	{
		public MyTwitterApiClient(TwitterSession session) {
			super(session);
		}
		
		/**
		 * getService builds an implementation of UsersService for this client's session.
		 */
		public UsersService getUsersService() { return (UsersService)getService(UsersService.class); }
	}
}
