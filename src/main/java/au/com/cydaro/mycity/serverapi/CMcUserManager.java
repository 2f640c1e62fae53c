/*
 * Keeps the app's signed-in user and wraps the account-related server calls: registration,
 * password and social login, logout, profile and password changes, counters, tap points, reviews,
 * notes, referrals and shop authorisation. Each call fills a list of McHttpParam, hands it to a
 * fresh McHttpApi built with the current language, and reads the XML reply, where an r_code of "0"
 * means success and any other code yields the server's text from CMcXMLHelper.getResultMessage.
 * Synchronous methods return the parsed result or throw McUserManagerException. Threaded methods
 * post what=1 before the request, then what=3 with the result or -1 with an optional message, to a
 * Handler held weakly. Login state lives in mbLogin and mCurrentUser and is mirrored to the
 * "login_option" SharedPreferences so loadLoginInfo can restore it; the language, country code and
 * app version are read every time a request is built.
 */
package au.com.cydaro.mycity.serverapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.cydaro.mycity.datamodel.CNote;
import au.com.cydaro.mycity.datamodel.CNoteListRet;
import au.com.cydaro.mycity.datamodel.CReferralInfo;
import au.com.cydaro.mycity.datamodel.CReview;
import au.com.cydaro.mycity.datamodel.CReviewListRet;
import au.com.cydaro.mycity.datamodel.CReviewResult;
import au.com.cydaro.mycity.datamodel.CTapPoint;
import au.com.cydaro.mycity.datamodel.CTapPointAvail;
import au.com.cydaro.mycity.datamodel.CTapPointExpire;
import au.com.cydaro.mycity.datamodel.CTapPointInfo;
import au.com.cydaro.mycity.datamodel.CTapPointUse;
import au.com.cydaro.mycity.datamodel.CTapPointUseInfo;
import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycity.datamodel.CUserCount;

import com.facebook.login.LoginManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CMcUserManager {
	
	/**
	 * Thrown with the server's result message when a reply's r_code is not "0". Because it is a
	 * non-static inner class, each instance is created through, and keeps a reference to, the
	 * manager that threw it.
	 */
	public class McUserManagerException extends Exception{

		private static final long serialVersionUID = -986023788127401752L;
		public McUserManagerException(String message){
			super(message);
		}
		/**
		 * The no-argument form falls back to a fixed default message instead of a server text.
		 */
		public McUserManagerException(){
			this("McShopManagerException Error.");
		}
		
	}

	
	// define member object
	private boolean mbLogin;
	/**
	 * The signed-in user, or null. It is set by registerUser, both login paths and loadLoginInfo,
	 * replaced by updateUserProfile, and cleared by userLogout or by an exception during password
	 * login. Many request methods read its id and password without checking for null, so they rely
	 * on a user being present.
	 */
	private CUser mCurrentUser;
	/**
	 * Context from the first getInstance call only; later calls with other contexts do not replace
	 * it. It is used for SharedPreferences, the cache directory and local broadcasts.
	 */
	private Context mContext;
	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * object to other threads.
	 */
	private volatile static CMcUserManager instance = null;
	/**
	 * Sent as the "cc" parameter by registration, social login and the logout task.
	 */
	private String mCountryCode;
	/**
	 * Passed to every McHttpApi and used to pick the language of server error messages; it stays
	 * null until setCurrentLang runs.
	 */
	private String mCurrentLang;
	/**
	 * Sent as "app_ver", and used as os_ver whenever the device's release string is null.
	 */
	private String mAppVersion;
	/**
	 * Cached count of unread notes, mirrored in preferences under "login_user_unreadnotecount" and
	 * exposed through getUnReadNoteCount.
	 */
	private int unReadNoteCount;
	
	// define handler 
	private WeakReference<Handler> mLoginHandler;
	/**
	 * Like mLoginHandler above, each handler is held weakly so that a pending worker does not keep
	 * the caller's Handler alive, and every worker calls get() when it starts running.
	 * mLoginHandler is shared by both login methods, mProfileHandler by picture upload and profile
	 * update, and mReferralHandler by both referral methods, so a worker uses whichever handler
	 * was stored last.
	 */
	private WeakReference<Handler> mAccountDeleteHandler;
	private WeakReference<Handler> mCountHandler;
	private WeakReference<Handler> mResetHandler;
	private WeakReference<Handler> mTapPointHandler;
	private WeakReference<Handler> mProfileHandler;
	private WeakReference<Handler> mReferralHandler;
	
	/**
	 * Private so that instances come only from getInstance; the manager starts logged out until
	 * loadLoginInfo or a login succeeds.
	 */
	private CMcUserManager(Context context){
		mbLogin = false;
		mContext = context;
	}
	
	/**
	 * Lazily creates the single manager with double-checked locking. The unsynchronised null check
	 * keeps later calls cheap, and the second check inside the lock stops two threads that both
	 * saw null from each creating an instance.
	 */
	public static CMcUserManager getInstance(Context context) {
		if (instance == null) {
			 synchronized (CMcUserManager.class) {
				 if (instance == null) {
					 instance = new CMcUserManager(context);
				 }
			 }
		}
	    return instance;
	 }

	/**
	 * Asks the server to reset the account matching userid and email on a worker thread; type is
	 * sent as its decimal string. On success the text of r_data, or null if that node is absent,
	 * becomes the obj of a what=3 message. A non-zero r_code posts -1 with the server message, and
	 * an exception posts -1 with no obj. If the reply has no r_code node, nothing is posted after
	 * what=1.
	 */
	public void resetUserInThread(Handler handler, final String userid, final String email, final int type)
			throws Exception {
		mResetHandler = new WeakReference<Handler>(handler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Handler uiHandler = mResetHandler.get();
				
				Document xmlDoc = null;
				McHttpApi api = new McHttpApi(mCurrentLang);
				final ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("d_type", "android"));
				params.add(new McHttpParam("userid", userid));
				params.add(new McHttpParam("email", email));
				params.add(new McHttpParam("type", String.valueOf(type)));
				params.add(new McHttpParam("lang", mCurrentLang));

				try {
					// Posted before the network call, so the receiver hears about the start of the
					// request before any result arrives.
					uiHandler.obtainMessage(1).sendToTarget();
					xmlDoc = api.resetUser(params);
					Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
					if (nr_code != null) {
						String r_code = nr_code.getNodeValue();
						if (r_code.equalsIgnoreCase("0")) {
							String r_data = null;
							Node nr_data = CMcXMLHelper.getSingleNode(xmlDoc, "r_data");
							if (nr_data != null) {
								r_data = nr_data.getNodeValue();
							}									
							Message uiMsg = uiHandler.obtainMessage(3);
							uiMsg.obj = r_data;
							uiMsg.sendToTarget();
						}
						else {				
							String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);	
							Message uiMsg = uiHandler.obtainMessage(-1);
							uiMsg.obj = r_msg;
							uiMsg.sendToTarget();
						}
					}
				} catch (Exception e) {
					uiHandler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Registers a new password account synchronously. On r_code "0" the given user becomes the
	 * current one and the manager is marked logged in; unlike userLogin, nothing is written to
	 * preferences here. A non-zero code throws McUserManagerException with the server message, and
	 * false comes back only when the reply has no r_code node.
	 */
	public boolean registerUser(CUser user) throws Exception {
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("app_ver", mAppVersion));
		params.add(new McHttpParam("d_type", "android"));
		params.add(new McHttpParam("os_type", "android"));
		// os_ver is the device's Android release string, with the app version used in its place
		// when that is null.
		String os_ver = android.os.Build.VERSION.RELEASE;
		if (os_ver == null)
			os_ver = mAppVersion;
		params.add(new McHttpParam("os_ver", os_ver));
		params.add(new McHttpParam("userid", user.getUserId()));
		params.add(new McHttpParam("passwd", user.getPasswd()));
		params.add(new McHttpParam("email", user.getEmail()));
		String strPushToken = user.getPushToken();
		// The token is sent only when non-empty. Unlike the referral and validation codes it is
		// not null-checked, so callers supply a non-null token, which may be empty.
		if (strPushToken.length() > 0) {	
			params.add(new McHttpParam("token", strPushToken));
		}
		String strReferralCode = user.getReferralCode();
		// Referral and validation codes are optional: a null or empty value leaves the parameter
		// out of the request entirely.
		if (strReferralCode != null && strReferralCode.length() > 0) {
			params.add(new McHttpParam("ref_code", strReferralCode));	
		}
		String strValidateCode = user.getValidateCode();
		if (strValidateCode != null && strValidateCode.length() > 0) {
			params.add(new McHttpParam("vt_code", strValidateCode));	
		}
		params.add(new McHttpParam("cc",mCountryCode));
		params.add(new McHttpParam("lang", mCurrentLang));
		McHttpApi api = new McHttpApi(mCurrentLang);
		Document xmlDoc = null;
		try {			
			xmlDoc = api.userRegisterUser(params);
			Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (nr_code != null) {
				String r_code = nr_code.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {
					Log.d("requestGet", "r_code = 0");
					// The caller's object itself becomes the current user, so later changes to it
					// are visible through getCurrentUser.
					mCurrentUser = user;
					mbLogin = true;
					return true;
				}
				else {
					Log.d("requestGet", "r_code =" + r_code);
					String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);						
					throw new McUserManagerException(r_msg);
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return false;
	}
	
	/**
	 * Asks the server whether the id is acceptable; a null or empty id returns false without any
	 * request. r_code "0" gives true, and any other code throws with the server message, so
	 * callers catch the exception to learn why an id was rejected.
	 */
	public boolean checkUserId(String userid) throws Exception {
		if (userid == null)
			return false;
		if (userid.length() < 1)
			return false;
		
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("userid", userid));
		
		McHttpApi api = new McHttpApi(mCurrentLang);
		Document xmlDoc = null;
		try {			
			xmlDoc = api.userCheckUserId(params);
			Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (nr_code != null) {
				String r_code = nr_code.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {
					Log.d("requestGet", "r_code = 0");
					return true;
				}
				else {
					Log.d("requestGet", "r_code =" + r_code);
					String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);						
					throw new McUserManagerException(r_msg);
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return false;
	}

	/**
	 * Sends the logout request off the UI thread for the user passed to execute. Failures are only
	 * printed, so the local logout in userLogout neither waits for nor depends on the server. The
	 * empty overrides add nothing to the base class.
	 */
	class userLogoutTask extends AsyncTask<CUser, Void, Void> {
		@Override
		protected Void doInBackground(CUser... params) {
			CUser user = params[0];
			try {
				ArrayList<McHttpParam> paramsHttp = new ArrayList<McHttpParam>();
				paramsHttp.add(new McHttpParam("d_type", "android"));
				paramsHttp.add(new McHttpParam("userid", user.getUserId()));
				paramsHttp.add(new McHttpParam("passwd", user.getPasswd()));
				String strPushToken = user.getPushToken();
				// Same rule as at registration: the token goes out only when non-empty, and a null
				// token is not guarded against.
				if (strPushToken.length() > 0) {	
					paramsHttp.add(new McHttpParam("token", strPushToken));
				}
				paramsHttp.add(new McHttpParam("cc",mCountryCode));		
				McHttpApi api = new McHttpApi(mCurrentLang);
				api.userLogoutUser(paramsHttp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * Logs out locally without waiting for the server. The background task is started first so
	 * that it receives the current user before mCurrentUser is cleared below; then the Facebook
	 * session is ended. Writing null strings through the editor removes those keys and the type
	 * becomes 0, so a later loadLoginInfo finds no user id and leaves the manager logged out.
	 */
	public void userLogout() {
		
		new userLogoutTask().execute(mCurrentUser);
		
		LoginManager loginManager = LoginManager.getInstance();
		if (loginManager != null)
			loginManager.logOut();
		
		mCurrentUser = null;
		mbLogin = false;
		// The unread count is zeroed in memory and that zero is then persisted together with the
		// other login keys.
		unReadNoteCount = 0;
		
		SharedPreferences sp = mContext.getSharedPreferences("login_option", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("login_option_register_date", null);
		editor.putString("login_option_userid", null);
		editor.putString("login_option_passwd", null);
		editor.putString("login_option_username", null);
		editor.putString("login_option_fname", null);
		editor.putString("login_option_lname", null);
		editor.putString("login_option_gender", null);
		editor.putString("login_option_picture", null);
		editor.putString("login_option_email", null);
		editor.putString("login_option_phone", null);
		editor.putString("login_option_location", null);
		editor.putInt("login_option_type", 0);
		editor.putInt("login_user_unreadnotecount", unReadNoteCount);
		// apply() updates the in-memory preferences at once and writes them to disk in the
		// background.
		editor.apply();
	}
	

	/**
	 * Restores a saved session at start-up. Only when both the stored user id and password are
	 * non-empty does it rebuild mCurrentUser from the saved fields and set mbLogin; otherwise it
	 * changes nothing. The saved register date is not read back here.
	 */
	public void loadLoginInfo() {
		SharedPreferences sp = mContext.getSharedPreferences("login_option", Context.MODE_PRIVATE);
		String userid = sp.getString("login_option_userid", null);
		String passwd = sp.getString("login_option_passwd", null);
		if (userid != null && passwd != null && userid.length() > 0 && passwd.length() > 0) {
			mbLogin = true;
			mCurrentUser = new CUser();
			mCurrentUser.setUserId(userid);
			mCurrentUser.setPasswd(passwd);
			mCurrentUser.setEmail(sp.getString("login_option_email", null));
			mCurrentUser.setUserName(sp.getString("login_option_username", null));
			mCurrentUser.setFname(sp.getString("login_option_fname", null));
			mCurrentUser.setLname(sp.getString("login_option_lname", null));
			mCurrentUser.setGender(sp.getString("login_option_gender", null));
			mCurrentUser.setUserPicture(sp.getString("login_option_picture", null));
			mCurrentUser.setPhone(sp.getString("login_option_phone", null));
			mCurrentUser.setLocation(sp.getString("login_option_location", null));	
			// A missing type key defaults to 1, the same value userLogin stores for password
			// accounts.
			mCurrentUser.setType(sp.getInt("login_option_type", 1));	
			
			unReadNoteCount = sp.getInt("login_user_unreadnotecount", 0);
		}
	}	
	
	/**
	 * Updates the cached unread-note count and persists it asynchronously. userGetMyCount calls
	 * this with the server's value, or with 0 after a failure.
	 */
	public void saveUnReadNoteCount(int unCount) {
		unReadNoteCount = unCount;
		SharedPreferences sp = mContext.getSharedPreferences("login_option", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("login_user_unreadnotecount", unCount);
		editor.apply();
	}
	

	/**
	 * Password login on a worker thread. On r_code "0" the passed user becomes mCurrentUser, each
	 * non-empty profile field in the reply overwrites the local one, the type is forced to 1, and
	 * the whole profile, including the password, is saved to preferences before what=3 is posted.
	 * A non-zero code posts -1 with the server message and leaves any previous login state as it
	 * was. An exception clears mbLogin and mCurrentUser before posting -1.
	 */
	public void userLogin(Handler handler, final CUser user) throws Exception {
		mLoginHandler = new WeakReference<Handler>(handler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get handler
				final Handler uiHandler = mLoginHandler.get();
				
				Document xmlDoc = null;
				// defined parameters
				McHttpApi api = new McHttpApi(mCurrentLang);
				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("userid", user.getUserId()));
				params.add(new McHttpParam("passwd", user.getPasswd()));
				String strPushToken = user.getPushToken();
				if (strPushToken.length() > 0) {	
					params.add(new McHttpParam("token", strPushToken));
				}
				try {
					uiHandler.obtainMessage(1).sendToTarget();
					xmlDoc = api.userLoginUser(params);
					Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
					if (nr_code != null) {
						String r_code = nr_code.getNodeValue();
						if (r_code.equalsIgnoreCase("0")) {
							
							Log.d("requestGet", "r_code = 0");
							mbLogin = true;
							mCurrentUser = user;
							String r_val = null;
							
							// Reply fields are applied only when non-empty, so an absent or blank
							// element keeps the value the caller supplied; for example, a reply
							// without "phone" leaves the user's own phone in place.
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "rdate");
							if (r_val != null && r_val.length() > 0)
								mCurrentUser.setRegisterDate(r_val);
							
							// update information
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "email");
							if (r_val != null && r_val.length() > 0)
								mCurrentUser.setEmail(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "picture");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setUserPicture(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "gender");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setGender(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "uname");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setUserName(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "fname");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setFname(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "lname");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setLname(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "loc");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setLocation(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "phone");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setPhone(r_val);	
							// Type 1 is also what loadLoginInfo assumes when no type was saved,
							// and what userSNSLogin checks before deriving a social type.
							mCurrentUser.setType(1);
							
							// save user information
							SharedPreferences sp = mContext.getSharedPreferences("login_option", Context.MODE_PRIVATE);
							// The keys written here are the ones userLogout clears and
							// loadLoginInfo reads back, so all three places change together.
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("login_option_register_date", mCurrentUser.getRegisterDate());
							editor.putString("login_option_userid", mCurrentUser.getUserId());
							editor.putString("login_option_passwd", mCurrentUser.getPasswd());
							editor.putString("login_option_username", mCurrentUser.getUserName());
							editor.putString("login_option_fname", mCurrentUser.getFname());
							editor.putString("login_option_lname", mCurrentUser.getLname());
							editor.putString("login_option_gender", mCurrentUser.getGender());
							editor.putString("login_option_picture", mCurrentUser.getUserPicture());
							editor.putString("login_option_email", mCurrentUser.getEmail());
							editor.putString("login_option_phone", mCurrentUser.getPhone());
							editor.putString("login_option_location", mCurrentUser.getLocation());
							editor.putInt("login_option_type", mCurrentUser.getType());
							editor.apply();
							
							// This what=3 carries no obj; the merged user is available through
							// getCurrentUser.
							uiHandler.obtainMessage(3).sendToTarget();
						}
						else {				
							
							String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);				
							Message uiMsg = uiHandler.obtainMessage(-1);
							uiMsg.obj = r_msg;
							uiMsg.sendToTarget();
						}
					}
				} catch (Exception e) {		
					mbLogin = false;
					mCurrentUser = null;
					uiHandler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Social login on a worker thread. The social id, name, first and last names, location, locale
	 * and picture URL are sent, and the server answers with its own uid and spwd, which replace
	 * the local id and password so that later requests authenticate with them. Success saves the
	 * merged profile and posts what=3. A non-zero code posts -1 with the server message, and an
	 * exception posts -1 without touching the login state.
	 */
	public void userSNSLogin(Handler handler, final CUser user) throws Exception {
		mLoginHandler = new WeakReference<Handler>(handler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get handler
				final Handler uiHandler = mLoginHandler.get();
				
				// The current language is stored on the user object itself before any request is
				// made.
				user.setLanguage(mCurrentLang);
				// defined parameters
				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("app_ver", mAppVersion));
				params.add(new McHttpParam("d_type", "android"));
				params.add(new McHttpParam("os_type", "android"));
				String os_ver = android.os.Build.VERSION.RELEASE;
				if (os_ver == null)
					os_ver = mAppVersion;
				params.add(new McHttpParam("os_ver", os_ver));
				
				params.add(new McHttpParam("suid", user.getUserId()));
				params.add(new McHttpParam("suname", user.getUserName()));
				params.add(new McHttpParam("fn", user.getFname()));			
				params.add(new McHttpParam("ln", user.getLname()));
				params.add(new McHttpParam("loc", user.getLocation()));			
				params.add(new McHttpParam("locale", user.getLocale()));
				params.add(new McHttpParam("pic_url", user.getUserPicture()));
				
				String strPushToken = user.getPushToken();
				if (strPushToken.length() > 0) {	
					params.add(new McHttpParam("token", strPushToken));
				}
				
				String strReferralCode = user.getReferralCode();
				if (strReferralCode != null && strReferralCode.length() > 0) {
					params.add(new McHttpParam("ref_code", strReferralCode));	
				}
				
				String strValidateCode = user.getValidateCode();
				if (strValidateCode != null && strValidateCode.length() > 0) {
					params.add(new McHttpParam("vt_code", strValidateCode));	
				}
				
				params.add(new McHttpParam("cc",mCountryCode));
				McHttpApi api = new McHttpApi(mCurrentLang);
				Document xmlDoc = null;
				try {
					uiHandler.obtainMessage(1).sendToTarget();
					xmlDoc = api.userSNSLoginUser(params);
					Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
					if (nr_code != null) {
						String r_code = nr_code.getNodeValue();
						if (r_code.equalsIgnoreCase("0")) {	
							String r_val = null;
							
							// update information
							mbLogin = true;
							mCurrentUser = user;
							
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "rdate");
							if (r_val != null && r_val.length() > 0)
								mCurrentUser.setRegisterDate(r_val);
							
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "uid");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setUserId(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "spwd");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setPasswd(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "picture");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setUserPicture(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "gender");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setGender(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "uname");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setUserName(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "fname");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setFname(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "lname");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setLname(r_val);	
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "phone");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setPhone(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "email");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setEmail(r_val);
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "loc");
							if (r_val != null && r_val.length() > 0 )
								mCurrentUser.setLocation(r_val);	
							// derive the login type from the SNS user id prefix
							if (mCurrentUser.getType() == 1) {
								// A type other than 1 is kept as it is. For type 1 the id is
								// checked after the server's uid has replaced it, and contains()
								// matches anywhere in the id: "tw_123" gives 3, "wb_9" gives 4,
								// and any other id such as "fb_5" gives 2.
								String uId = mCurrentUser.getUserId();
								if (uId.contains("tw_"))
									mCurrentUser.setType(3);
								else if (uId.contains("wb_"))
									mCurrentUser.setType(4);
								else
									mCurrentUser.setType(2);
							}
							
							// save user information
							SharedPreferences sp = mContext.getSharedPreferences("login_option", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("login_option_register_date", mCurrentUser.getRegisterDate());
							editor.putString("login_option_userid", mCurrentUser.getUserId());
							editor.putString("login_option_passwd", mCurrentUser.getPasswd());
							editor.putString("login_option_username", mCurrentUser.getUserName());
							editor.putString("login_option_fname", mCurrentUser.getFname());
							editor.putString("login_option_lname", mCurrentUser.getLname());
							editor.putString("login_option_gender", mCurrentUser.getGender());
							editor.putString("login_option_picture", mCurrentUser.getUserPicture());
							editor.putString("login_option_email", mCurrentUser.getEmail());
							editor.putString("login_option_phone", mCurrentUser.getPhone());
							editor.putString("login_option_location", mCurrentUser.getLocation());
							editor.putInt("login_option_type", mCurrentUser.getType());
							editor.apply();
	
							uiHandler.obtainMessage(3).sendToTarget();
						}
						else {				
							String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);	
							Message uiMsg = uiHandler.obtainMessage(-1);
							uiMsg.obj = r_msg;
							uiMsg.sendToTarget();
						}
					}
				} catch (Exception e) {
					uiHandler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Deletes the signed-in account on a worker thread using mCurrentUser's credentials. Success
	 * posts what=3 and failure -1, with no server message attached in either case. mbLogin,
	 * mCurrentUser and the saved preferences are left untouched here.
	 */
	public void userAccountDelete(Handler handler) throws Exception {
		mAccountDeleteHandler = new WeakReference<Handler>(handler);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get handler
				final Handler uiHandler = mAccountDeleteHandler.get();
				
				try {
					Document xmlDoc = null;

					uiHandler.obtainMessage(1).sendToTarget();
					McHttpApi api = new McHttpApi(mCurrentLang);
					ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
					params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
					params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
					xmlDoc = api.userDeleteUser(params);

					Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
					if (nr_code != null) {						
						String r_code = nr_code.getNodeValue();
						if (r_code.equalsIgnoreCase("0")) {						
							Log.d(CMcConstant.TAG, "r_code =" + r_code);
							uiHandler.obtainMessage(3).sendToTarget();
						}
						else {						
							Log.d(CMcConstant.TAG, "r_code =" + r_code);
							uiHandler.obtainMessage(-1).sendToTarget();
						}
					}
				} catch (Exception e) {
					uiHandler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Fetches the user's activity counters on a worker thread and posts them as a CUserCount with
	 * what=3. The credentials come from the passed user. The unread-note count also updates the
	 * cache and preferences and triggers a local broadcast. A non-zero code or any exception
	 * resets the persisted unread count to 0.
	 */
	public void userGetMyCount(Handler handler, final CUser user) {
		mCountHandler = new WeakReference<Handler>(handler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get handler
				final Handler uiHandler = mCountHandler.get();
						
				try {
					uiHandler.obtainMessage(1).sendToTarget();
					
					ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
					params.add(new McHttpParam("userid", user.getUserId()));
					params.add(new McHttpParam("passwd", user.getPasswd()));

					McHttpApi api = new McHttpApi(mCurrentLang);
					Document xmlDoc = api.userGetMycount(params);
					Node n = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
					if (n != null) {
						CUserCount userCount = new CUserCount();
						String r_code = n.getNodeValue();
						if (r_code.equalsIgnoreCase("0")) {
				
							String r_val = null;
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "b_cnt");
							if (r_val != null && r_val.length() > 0 ) {
								// Removing every run of non-digits keeps only the digits: "1,204"
								// becomes "1204" and "12 boards" becomes "12". A sign is dropped
								// as well, so "-3" becomes 3. A value with no digits at all leaves
								// an empty string; parseInt then throws, and the catch posts -1.
								r_val = r_val.replaceAll("\\D+","");	
								int bcnt = Integer.parseInt(r_val);						
								userCount.setBoardCount(bcnt);
							}						
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "r_cnt");
							if (r_val != null && r_val.length() > 0 ) {
								r_val = r_val.replaceAll("\\D+","");
								int rcnt = Integer.parseInt(r_val);						
								userCount.setReviewCount(rcnt);
							}
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "urnote_cnt");
							if (r_val != null && r_val.length() > 0 ) {
								r_val = r_val.replaceAll("\\D+","");
								unReadNoteCount = Integer.parseInt(r_val);						
								userCount.setRecvUnReadNoteCount(unReadNoteCount);
								
								saveUnReadNoteCount(unReadNoteCount);	
								
								// Receivers registered with LocalBroadcastManager for this action
								// get "profile-update-event" once the new unread count has been
								// stored, so they read the updated value.
								Intent intent = new Intent("login_logout_message_action");
								intent.putExtra("message", "profile-update-event");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
							}
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "c_cnt");
							if (r_val != null && r_val.length() > 0 ) {
								r_val = r_val.replaceAll("\\D+","");
								int ccnt = Integer.parseInt(r_val);						
								userCount.setCollectionCount(ccnt);
							}
							
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "t_pt");
							if (r_val != null && r_val.length() > 0 ) {
								r_val = r_val.replaceAll("\\D+","");
								int cnt = Integer.parseInt(r_val);						
								userCount.setTapPoint(cnt);
							}
							
							String regdate = null;
							regdate = CMcXMLHelper.getSingleNodeValue(xmlDoc, "rdate");
							if (regdate != null && regdate.length() > 0 ) {
								// The register date goes onto mCurrentUser, not onto the user
								// passed in, as well as into the result.
								mCurrentUser.setRegisterDate(regdate);
								userCount.setRegisterDate(regdate);
							}
							
							Message uiMsg = uiHandler.obtainMessage(3);
							uiMsg.obj = userCount;
							uiMsg.sendToTarget();
						}
						else {
							// A rejected request zeroes the stored unread count, so
							// getUnReadNoteCount returns 0 until a later fetch succeeds.
							saveUnReadNoteCount(0);	
							String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);		
							Message uiMsg = uiHandler.obtainMessage(-1);
							uiMsg.obj = r_msg;
							uiMsg.sendToTarget();
							Log.d("requestGet", "r_code =" + r_code);
						}
					}
				} catch (Exception e) {
					saveUnReadNoteCount(0);
					uiHandler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Synchronously fetches the points earned per category into a CTapPoint, reading the e_NN
	 * elements onto the setters shown, with non-digits removed before each parse. Missing or empty
	 * elements leave that field at CTapPoint's starting value. An r_code other than "0" throws
	 * with the server message, and null is returned only when the reply has no r_code. Unlike
	 * parseTapPoint, it reads from anywhere in the document and skips e_use.
	 */
	public CTapPoint userGetMyTapPoint(CUser user) throws Exception {
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("userid", user.getUserId()));
		params.add(new McHttpParam("passwd", user.getPasswd()));

		McHttpApi api = new McHttpApi(mCurrentLang);
		
		Document xmlDoc = null;
		try {
			xmlDoc = api.userGetMyTapPoint(params);		
		
			Node n = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (n != null) {
				String r_code = n.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {
					String r_val = null;
					CTapPoint tappoint = new CTapPoint();
					r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "e_10");
					if (r_val != null && r_val.length() > 0 ) {
						r_val = r_val.replaceAll("\\D+","");
						tappoint.setProfilePoint(Integer.parseInt(r_val));
					}
					
					r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "e_20");
					if (r_val != null && r_val.length() > 0 ) {
						r_val = r_val.replaceAll("\\D+","");
						tappoint.setAttendPoint(Integer.parseInt(r_val));
					}
					
					r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "e_30");
					if (r_val != null && r_val.length() > 0 ) {
						r_val = r_val.replaceAll("\\D+","");
						tappoint.setCommentPoint(Integer.parseInt(r_val));
					}
					
					r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "e_40");
					if (r_val != null && r_val.length() > 0 ) {
						r_val = r_val.replaceAll("\\D+","");
						tappoint.setLikePoint(Integer.parseInt(r_val));
					}						
					r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "e_50");
					if (r_val != null && r_val.length() > 0 ) {
						r_val = r_val.replaceAll("\\D+","");
						tappoint.setWritePoint(Integer.parseInt(r_val));
					}
					
					r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "e_90");
					if (r_val != null && r_val.length() > 0 ) {
						r_val = r_val.replaceAll("\\D+","");
						tappoint.setPollPoint(Integer.parseInt(r_val));
					}
					
					r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "e_60");
					if (r_val != null && r_val.length() > 0 ) {
						r_val = r_val.replaceAll("\\D+","");
						tappoint.setSharePoint(Integer.parseInt(r_val));
					}
					
					r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "e_70");
					if (r_val != null && r_val.length() > 0 ) {
						r_val = r_val.replaceAll("\\D+","");
						tappoint.setAdvPoint(Integer.parseInt(r_val));
					}
					
					r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "e_80");
					if (r_val != null && r_val.length() > 0 ) {
						r_val = r_val.replaceAll("\\D+","");
						tappoint.setBonusPoint(Integer.parseInt(r_val));
					}
					
					r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "e_100");
					if (r_val != null && r_val.length() > 0 ) {
						r_val = r_val.replaceAll("\\D+","");
						tappoint.setReferralPoint(Integer.parseInt(r_val));
					}
					return tappoint;
				}
				else {
					Log.d("requestGet", "r_code =" + r_code);
					String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);	
					throw new McUserManagerException(r_msg);
				}
			}
		}catch (Exception e) {
			throw e;
		}
		return null;
	}
	
	/**
	 * Loads one tap-point view on a worker thread, chosen by cmd_type ("tp_info", "tp_earn",
	 * "tp_use", "tp_exp" or "tp_avail", compared ignoring case), with start_no and a limit of 8
	 * sent for paging. On r_code "0" the parsed object becomes the obj of what=3. An unknown
	 * cmd_type, or a reply without the expected element, still posts what=3 but with a null obj. A
	 * non-zero code or an exception posts -1 without a message.
	 */
	public void userTapPoint(Handler handler, final String cmd_type, final int startNo) throws Exception {
		mTapPointHandler = new WeakReference<Handler>(handler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get handler
				final Handler uiHandler = mTapPointHandler.get();
				
				McHttpApi api = new McHttpApi(mCurrentLang);
				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("cmd_type", cmd_type));
				params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
				params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
				params.add(new McHttpParam("key", "YOUR_TAP_POINT_KEY"));
				params.add(new McHttpParam("start_no", String.valueOf(startNo)));
				params.add(new McHttpParam("limit", String.valueOf(8)));
				
				try {
					uiHandler.obtainMessage(1).sendToTarget();
					
					Document xmlDoc = api.userTapPoint(params);
					Node n = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
					if (n != null) {
						String r_code = n.getNodeValue();
						if (r_code.equalsIgnoreCase("0")) {
							Message uiMsg = uiHandler.obtainMessage(3);
							
							// tp_info carries four totals (earned, used, expired and about to
							// expire), read from the first tp_info element with non-digits
							// removed.
							if (cmd_type.equalsIgnoreCase("tp_info")) {
								CTapPointInfo tapInfo = new CTapPointInfo();
								
								NodeList nodes = xmlDoc.getElementsByTagName("tp_info");
								if (nodes.getLength() > 0) {
									Node node = nodes.item(0);
									String strValue = CMcXMLHelper.getSingleNodeValue((Element)node, "i_earn");	
									if (strValue != null && strValue.length() > 0 )
										tapInfo.setEarnPoint(Integer.parseInt(strValue.replaceAll("\\D+","")));
	
									strValue = CMcXMLHelper.getSingleNodeValue((Element)node, "i_use");
									if (strValue != null && strValue.length() > 0 )
										tapInfo.setUsePoint(Integer.parseInt(strValue.replaceAll("\\D+","")));
									
									strValue = CMcXMLHelper.getSingleNodeValue((Element)node, "i_expd");
									if (strValue != null && strValue.length() > 0 )
										tapInfo.setExpiredPoint(Integer.parseInt(strValue.replaceAll("\\D+","")));
									
									strValue = CMcXMLHelper.getSingleNodeValue((Element)node, "i_exp");
									if (strValue != null && strValue.length() > 0 )
										tapInfo.setExpirePoint(Integer.parseInt(strValue.replaceAll("\\D+","")));
									uiMsg.obj = tapInfo;
								}
							}
							else if(cmd_type.equalsIgnoreCase("tp_earn")) {
								NodeList nodes = xmlDoc.getElementsByTagName("tp_earn");
								if (nodes.getLength() > 0) {
									CTapPoint earnTap = null;

									// xml get under node
									Node node = nodes.item(0);
									if (node != null)
										earnTap = parseTapPoint(node);
									uiMsg.obj = earnTap;
							    }
							}
							else if(cmd_type.equalsIgnoreCase("tp_use")) {
								NodeList nodes = xmlDoc.getElementsByTagName("tp_use");
								if (nodes.getLength() > 0) {
									// Each of count, total_count and total_sum must be present and
									// a plain integer. A missing attribute makes getNamedItem
									// return null, and the resulting exception posts -1 instead of
									// a partial result.
									CTapPointUse useTaps = new CTapPointUse();
									
									Node nodeUse = nodes.item(0);
									NamedNodeMap nameMap = nodeUse.getAttributes();
									
									//Get count
									Node node = nameMap.getNamedItem("count");
									int count = Integer.parseInt(node.getNodeValue());
									
									//Get total count
									node = nameMap.getNamedItem("total_count");
									int totalCount = Integer.parseInt(node.getNodeValue());
									
									//Get total sum
									node = nameMap.getNamedItem("total_sum");
									int totalSum = Integer.parseInt(node.getNodeValue());
																		
									useTaps.setUseTotalCountPoint(totalCount);
									useTaps.setUseTotalSumPoint(totalSum);
									
									// tp_ui entries are gathered from the whole document, not only
									// from inside tp_use, and added in document order.
									NodeList nodesUI = xmlDoc.getElementsByTagName("tp_ui");
									for (int i = 0; i < nodesUI.getLength(); i++) {
										Node nodeUI = nodesUI.item(i);
										CTapPointUseInfo useInfo = parseTapPointUse(nodeUI);
										useTaps.addTapPointUseInfo(useInfo);
									}
									uiMsg.obj = useTaps;
								}
							}							
							else if(cmd_type.equalsIgnoreCase("tp_exp")) {
								// tp_exp supplies the expired and expiring totals, the expiry
								// duration and two dates. The e_expd_l and e_exp_l elements, found
								// at any depth below it, are each turned by parseTapPoint into a
								// per-category breakdown.
								NodeList nodes = xmlDoc.getElementsByTagName("tp_exp");
								if (nodes.getLength() > 0) {									
									CTapPointExpire expireInfo = new CTapPointExpire();
									
									// xml get under node
									Node node = nodes.item(0);
									if (node != null) {
										Element ele = (Element)node;
																		
										String strValue = CMcXMLHelper.getSingleNodeValue(ele, "i_expd");
										if (strValue != null && strValue.length() > 0 )
											expireInfo.setExpiredPoint(Integer.parseInt(strValue.replaceAll("\\D+","")));
										
										strValue = CMcXMLHelper.getSingleNodeValue(ele, "i_exp");
										if (strValue != null && strValue.length() > 0 )
											expireInfo.setExpirePoint(Integer.parseInt(strValue.replaceAll("\\D+","")));
										
										strValue = CMcXMLHelper.getSingleNodeValue(ele, "i_exp_d");
										if (strValue != null && strValue.length() > 0 )
											expireInfo.setExpireDuration(Integer.parseInt(strValue.replaceAll("\\D+","")));
										
										strValue = CMcXMLHelper.getSingleNodeValue(ele, "e_expd_d");
										if (strValue != null && strValue.length() > 0 )
											expireInfo.setExpiredDate(strValue);
										
										strValue = CMcXMLHelper.getSingleNodeValue(ele, "e_exp_d");
										if (strValue != null && strValue.length() > 0 )
											expireInfo.setExpireDate(strValue);
										
										NodeList nodesUI = ele.getElementsByTagName("e_expd_l");
										if (nodesUI.getLength() > 0)
										{
											Node nodeUI = nodesUI.item(0);
											if (nodeUI != null) {
												CTapPoint earnTap = parseTapPoint(nodeUI);
												expireInfo.setExpiredTapPoint(earnTap);
											}
										}
										
										nodesUI = ele.getElementsByTagName("e_exp_l");
										if (nodesUI.getLength() > 0)
										{
											Node nodeUI = nodesUI.item(0);
											if (nodeUI != null) {
												CTapPoint earnTap = parseTapPoint(nodeUI);
												expireInfo.setExpireTapPoint(earnTap);
											}
										}	
									}
									uiMsg.obj = expireInfo;
								}
							}
							else if(cmd_type.equalsIgnoreCase("tp_avail")) {
								// tp_avail reads the available total and date, then parses the
								// same tp_avail element with parseTapPoint, so its own e_NN
								// children supply the per-category breakdown.
								NodeList nodes = xmlDoc.getElementsByTagName("tp_avail");
								if (nodes.getLength() > 0) {														
									CTapPointAvail availInfo = new CTapPointAvail();
									
									// xml get under node
									Node node = nodes.item(0);
									if (node != null) {
										Element ele = (Element)node;
									
										String eargValue = CMcXMLHelper.getSingleNodeValue(ele, "i_avail");
										if (eargValue != null && eargValue.length() > 0 )
											availInfo.setAvailPoint(Integer.parseInt(eargValue.replaceAll("\\D+","")));
									
										eargValue = CMcXMLHelper.getSingleNodeValue(ele, "a_dt");
										if (eargValue != null && eargValue.length() > 0 )
											availInfo.setAvailDate(eargValue);
										
										CTapPoint tap = parseTapPoint(node);
										availInfo.setAvailTapPoint(tap);
									}										
									uiMsg.obj = availInfo;
								}
							}							
							// Sent for every r_code "0" reply, including cmd_types with no branch
							// above, in which case obj is still null.
							uiMsg.sendToTarget();
						}
						else {
							uiHandler.obtainMessage(-1).sendToTarget();
						}
					}
				} catch (Exception e) {
					uiHandler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Builds one usage record from a tp_ui element. The sequence number and value have non-digits
	 * removed before parsing, while title, name and date are copied as text. Missing or empty
	 * elements leave the record's defaults.
	 */
	private CTapPointUseInfo parseTapPointUse(Node nodeUI) {
		CTapPointUseInfo useInfo = new CTapPointUseInfo();
		
		Element ele = (Element)nodeUI;
		String strValue = CMcXMLHelper.getSingleNodeValue(ele, "u_seqno");
		if (strValue != null && strValue.length() > 0 )
			useInfo.setUseSeqno(Integer.parseInt(strValue.replaceAll("\\D+","")));
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "u_title");
		if (strValue != null && strValue.length() > 0 )
			useInfo.setUseTitle(strValue);
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "u_name");
		if (strValue != null && strValue.length() > 0 )
			useInfo.setUseName(strValue);
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "u_date");
		if (strValue != null && strValue.length() > 0 )
			useInfo.setUseDate(strValue);
				
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "u_value");
		if (strValue != null && strValue.length() > 0 )
			useInfo.setUseValue(Integer.parseInt(strValue.replaceAll("\\D+","")));
		return useInfo;
	}
	
	/**
	 * Reads a per-category point breakdown from the descendants of the given element; it is used
	 * by the tp_earn, tp_exp and tp_avail branches of userTapPoint. Each e_NN element is optional,
	 * and when present every non-digit is removed before parsing, so "1,500" gives 1500.
	 */
	private CTapPoint parseTapPoint(Node nodeEarn) {
		CTapPoint out = new CTapPoint();
		Element ele = (Element)nodeEarn;
				
		String eargValue = CMcXMLHelper.getSingleNodeValue(ele, "e_10");
		if (eargValue != null && eargValue.length() > 0 )
			out.setProfilePoint(Integer.parseInt(eargValue.replaceAll("\\D+","")));
		
		eargValue = CMcXMLHelper.getSingleNodeValue(ele, "e_20");
		if (eargValue != null && eargValue.length() > 0 )
			out.setAttendPoint(Integer.parseInt(eargValue.replaceAll("\\D+","")));	
		eargValue = CMcXMLHelper.getSingleNodeValue(ele, "e_30");
		if (eargValue != null && eargValue.length() > 0 )
			out.setCommentPoint(Integer.parseInt(eargValue.replaceAll("\\D+","")));
		eargValue = CMcXMLHelper.getSingleNodeValue(ele, "e_40");
		if (eargValue != null && eargValue.length() > 0 )
			out.setLikePoint(Integer.parseInt(eargValue.replaceAll("\\D+","")));
		eargValue = CMcXMLHelper.getSingleNodeValue(ele, "e_50");
		if (eargValue != null && eargValue.length() > 0 )
			out.setWritePoint(Integer.parseInt(eargValue.replaceAll("\\D+","")));	
		eargValue = CMcXMLHelper.getSingleNodeValue(ele, "e_90");
		if (eargValue != null && eargValue.length() > 0 )
			out.setPollPoint(Integer.parseInt(eargValue.replaceAll("\\D+","")));
		
		eargValue = CMcXMLHelper.getSingleNodeValue(ele, "e_60");
		if (eargValue != null && eargValue.length() > 0 )
			out.setSharePoint(Integer.parseInt(eargValue.replaceAll("\\D+","")));
		
		eargValue = CMcXMLHelper.getSingleNodeValue(ele, "e_70");
		if (eargValue != null && eargValue.length() > 0 )
			out.setAdvPoint(Integer.parseInt(eargValue.replaceAll("\\D+","")));	
		eargValue = CMcXMLHelper.getSingleNodeValue(ele, "e_80");
		if (eargValue != null && eargValue.length() > 0 )
			out.setBonusPoint(Integer.parseInt(eargValue.replaceAll("\\D+","")));
		eargValue = CMcXMLHelper.getSingleNodeValue(ele, "e_100");
		if (eargValue != null && eargValue.length() > 0 )
			out.setReferralPoint(Integer.parseInt(eargValue.replaceAll("\\D+","")));
		
		// e_use uses a different pattern that removes only a trailing run of non-digits, so a
		// leading minus survives: "-30pt" becomes "-30" and parses to -30, and "45" stays 45. A
		// lone "-" is removed completely, and parseInt then throws.
		eargValue = CMcXMLHelper.getSingleNodeValue(ele, "e_use");
		if (eargValue != null && eargValue.length() > 0 )
			out.setUsedPoint(Integer.parseInt(eargValue.replaceAll("-?\\D+$","")));

		return out;
	}
	
	
	/**
	 * Maps one ireview element to a CReview. Text fields are assigned even when their element is
	 * absent, so they may be null, while numeric fields are set only when non-empty. Only r_cnt
	 * has non-digits removed; the other integers and the float rate are parsed as given, so a
	 * stray character there throws NumberFormatException up through getReviewList.
	 */
	private CReview parseReview(Node nodeReview) {
		CReview review = new CReview();
		Element ele = (Element)nodeReview;
		
		String strValue = null;
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "u_id");
		review.setUserId(strValue);
	
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "u_name");
		review.setUserName(strValue);
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "picture");
		review.setPictureServer(strValue);
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "r_seqno");
		if (strValue != null && strValue.length() > 0 )
			review.setReviewSeqno(Integer.parseInt(strValue));
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "r_type");
		if (strValue != null && strValue.length() > 0 )
			review.setReviewType(Integer.parseInt(strValue));
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "r_cnt");
		if (strValue != null && strValue.length() > 0 ) {
			strValue = strValue.replaceAll("\\D+","");
			review.setReviewCount(Integer.parseInt(strValue));
		}	
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "r_status");
		if (strValue != null && strValue.length() > 0 )
			review.setReviewStatus(Integer.parseInt(strValue));
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "r_total");
		if (strValue != null && strValue.length() > 0 )
			review.setRestrictedTotalCount(Integer.parseInt(strValue));
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "cate_no");
		if (strValue != null && strValue.length() > 0 )
			review.setCategoryId(Integer.parseInt(strValue));
				
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "b_seqno");
		if (strValue != null && strValue.length() > 0 )
			review.setBoardSeqno(Integer.parseInt(strValue));
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "b_title");
		review.setBoardTitle(strValue);
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "idate");
		review.setReviewDate(strValue);
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "rate");
		if (strValue != null && strValue.length() > 0 )
			review.setRate(Float.parseFloat(strValue));

		strValue = CMcXMLHelper.getSingleNodeValue(ele, "comment");
		review.setComment(strValue);
		
		return review;
	}
	
	/**
	 * Maps one inote element to a CNote. Only n_seqno is parsed as a number; every other field,
	 * including the rread flag, is stored as raw text and may be null.
	 */
	private CNote parseNote(Node nodeNote) {
		CNote note = new CNote();
		
		Element ele = (Element)nodeNote;
		
		String strValue = null;
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "u_id");
		note.setUserId(strValue);
	
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "n_seqno");
		if (strValue != null && strValue.length() > 0 )
			note.setNoteSeqno(Integer.parseInt(strValue));
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "u_name");
		note.setUserName(strValue);
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "picture");
		note.setPictureServer(strValue);
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "title");
		note.setNoteTitle(strValue);
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "note");
		note.setNoteText(strValue);
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "idate");
		note.setNoteDate(strValue);
		
		strValue = CMcXMLHelper.getSingleNodeValue(ele, "rread");
		note.setRecvRead(strValue);
	
		return note;
	}
	
	/**
	 * Returns one page of up to 30 of the user's reviews, or null when nobody is signed in. The
	 * total comes from the count attribute of the first ireviews element, and is kept separately
	 * from the list of parsed items. A missing ireviews element or count attribute raises an
	 * exception to the caller, as does a non-zero r_code, which carries the server message.
	 */
	public CReviewListRet getReviewList(int startNo) throws Exception {
		if (mCurrentUser == null)
			return null;

		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("cmd_type", "gm"));
		params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
		params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
		params.add(new McHttpParam("lang", mCurrentLang));
		params.add(new McHttpParam("start_no", String.valueOf(startNo)));
		params.add(new McHttpParam("limit", String.valueOf(30)));

		McHttpApi api = new McHttpApi(mCurrentLang);
		
		try {
			Document xmlDoc = api.userGetMyReview(params);
	
			Node n = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (n != null) {
				String r_code = n.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {
					CReviewListRet retItem = new CReviewListRet();
					ArrayList<CReview> reviewResultList = new ArrayList<CReview>();

					NodeList nodes = xmlDoc.getElementsByTagName("ireviews");
					Node inode = nodes.item(0);
					NamedNodeMap nodeMap = inode.getAttributes();
					n = nodeMap.getNamedItem("count");
					String strCount = n.getNodeValue();
					int countResult = Integer.parseInt(strCount);
					
					// getElementsByTagName searches the whole document, so every ireview element
					// at any depth is parsed, in document order.
					nodes = xmlDoc.getElementsByTagName("ireview");
					for (int i = 0; i < nodes.getLength(); i++) {
						
						Node nodeReview = nodes.item(i);
						CReview review = parseReview(nodeReview);
						reviewResultList.add(review);
					}
					retItem.setReviewList(reviewResultList);
					retItem.setCount(countResult);
					return retItem;
				}
				else {
					Log.d("requestGet", "r_code =" + r_code);
					String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);	
					throw new McUserManagerException(r_msg);
				}
			}
		}catch (Exception e) {
			throw e;
		}
		return null;
	}
	
	/**
	 * Updates a review's rating and comment and returns the review count and value that the server
	 * reports afterwards. It returns null for a null review or when the reply has no r_code, and
	 * throws with the server message for a non-zero code.
	 */
	public CReviewResult updateReviewItem(CReview review) throws Exception {
		if (review == null)
			return null;
		
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("cmd_type", "u"));
		params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
		params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
		params.add(new McHttpParam("r_seqno", String.valueOf(review.getReviewSeqno())));
		params.add(new McHttpParam("b_seqno", String.valueOf(review.getBoardSeqno())));
		params.add(new McHttpParam("rating", String.valueOf(review.getRate())));
		String tmpString = review.getComment();
		// The comment is URL-encoded as UTF-8 before it is handed to the request, so "great view!"
		// becomes "great+view%21"; a null comment makes encode throw.
		tmpString = URLEncoder.encode(tmpString, "UTF-8");
		params.add(new McHttpParam("cmt", tmpString));		
		String type = null;
		// Review type 1 is sent as "s", and every other type, including 0, as "p".
		if (review.getReviewType() == 1)
			type = "s";
		else
			type = "p";
		params.add(new McHttpParam("type", type));
		
		McHttpApi api = new McHttpApi(mCurrentLang);
		CReviewResult retItem = null;
		try {
			
			Document xmlDoc = api.userUpdateReviewItem(params);
	
			Node n = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (n != null) {
				String r_code = n.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {
					retItem = new CReviewResult();

					// r_cnt and value are parsed here without removing non-digits, unlike the
					// counters in userGetMyCount.
					String strCount = CMcXMLHelper.getSingleNodeValue(xmlDoc, "r_cnt");
					if (strCount != null && strCount.length() > 0 )
						retItem.setReviewCount((Integer.parseInt(strCount)));
					
					strCount = CMcXMLHelper.getSingleNodeValue(xmlDoc, "value");
					if (strCount != null && strCount.length() > 0 )
						retItem.setValue((Float.parseFloat(strCount)));
					
					return retItem;
				}
				else {
					Log.d("requestGet", "r_code =" + r_code);
					String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);	
					throw new McUserManagerException(r_msg);
				}
			}
		}catch (Exception e) {
			throw e;
		}
		return retItem;
	}
	
	/**
	 * Deletes a review using the same identifying parameters as updateReviewItem, without rating
	 * and comment, and returns the review count and value reported afterwards. A null review gives
	 * null, and a non-zero r_code throws.
	 */
	public CReviewResult deleteReviewItem(CReview review) throws Exception {
		if (review == null)
			return null;
		
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("cmd_type", "d"));
		params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
		params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
		params.add(new McHttpParam("r_seqno", String.valueOf(review.getReviewSeqno())));
		params.add(new McHttpParam("b_seqno", String.valueOf(review.getBoardSeqno())));
		String type = null;
		if (review.getReviewType() == 1)
			type = "s";
		else
			type = "p";
		params.add(new McHttpParam("type", type));
		
		McHttpApi api = new McHttpApi(mCurrentLang);
		CReviewResult retItem = null;
		try {
			
			Document xmlDoc = api.userDeleteReviewItem(params);
	
			Node n = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (n != null) {
				String r_code = n.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {
					retItem = new CReviewResult();

					String strCount = CMcXMLHelper.getSingleNodeValue(xmlDoc, "r_cnt");
					if (strCount != null && strCount.length() > 0 )
						retItem.setReviewCount((Integer.parseInt(strCount)));
					
					strCount = CMcXMLHelper.getSingleNodeValue(xmlDoc, "value");
					if (strCount != null && strCount.length() > 0 )
						retItem.setValue((Float.parseFloat(strCount)));
					
					return retItem;
				}
				else {
					Log.d("requestGet", "r_code =" + r_code);
					String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);	
					throw new McUserManagerException(r_msg);
				}
			}
		}catch (Exception e) {
			throw e;
		}
		return retItem;
	}

	/**
	 * Sends a note to another user; an empty recipient or text returns false without a request.
	 * Unlike most calls here, a non-zero r_code also returns false instead of throwing, so the
	 * server's message is not passed on. Only errors from the request or parsing reach the caller
	 * as exceptions.
	 */
	public boolean sendNote(String r_userid, String noteTxt) throws Exception {
				
		if (r_userid == null || r_userid.length() <= 0 || noteTxt == null || noteTxt.length() <= 0)
			return false;
		
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
		params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
		params.add(new McHttpParam("r_userid", r_userid));
		params.add(new McHttpParam("note", noteTxt));
		
		McHttpApi api = new McHttpApi(mCurrentLang);
		try {
			
			Document xmlDoc = api.userSendNote(params);
	
			Node n = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (n != null) {
				String r_code = n.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {
					return true;
				}
			}
		}catch (Exception e) {
			throw e;
		}
		return false;
	}
	
	/**
	 * Tells the server that a note was read. It returns true only for r_code "0" and false for any
	 * other reply, and rethrows exceptions. The cached unread count is not changed here;
	 * userGetMyCount refreshes it.
	 */
	public boolean readNote(int noteSeqno) throws Exception {				
	
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
		params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
		params.add(new McHttpParam("seqno", String.valueOf(noteSeqno)));
		McHttpApi api = new McHttpApi(mCurrentLang);
		try {
			
			Document xmlDoc = api.userReadNote(params);
	
			Node n = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (n != null) {
				String r_code = n.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {
					return true;
				}
			}
		}catch (Exception e) {
			throw e;
		}
		return false;
	}
	
	/**
	 * Returns one page of up to 30 notes of the given type, with the total from the inotes count
	 * attribute, or null when nobody is signed in. It follows the same parsing path as
	 * getReviewList, with parseNote applied to every inote element.
	 */
	public CNoteListRet getNoteList(int startNo, int noteType) throws Exception {
		if (mCurrentUser == null)
			return null;

		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
		params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
		params.add(new McHttpParam("type", String.valueOf(noteType)));
		params.add(new McHttpParam("start_no", String.valueOf(startNo)));
		params.add(new McHttpParam("limit", String.valueOf(30)));

		McHttpApi api = new McHttpApi(mCurrentLang);
		
		try {
			Document xmlDoc = api.userGetMyNote(params);
	
			Node n = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (n != null) {
				String r_code = n.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {
					CNoteListRet retItem = new CNoteListRet();
					ArrayList<CNote> noteResultList = new ArrayList<CNote>();

					NodeList nodes = xmlDoc.getElementsByTagName("inotes");
					Node inode = nodes.item(0);
					NamedNodeMap nodeMap = inode.getAttributes();
					n = nodeMap.getNamedItem("count");
					String strCount = n.getNodeValue();
					int countResult = Integer.parseInt(strCount);
					
					nodes = xmlDoc.getElementsByTagName("inote");
					for (int i = 0; i < nodes.getLength(); i++) {
						
						Node nodeReview = nodes.item(i);
						CNote note = parseNote(nodeReview);
						noteResultList.add(note);
					}
					retItem.setNoteList(noteResultList);
					retItem.setCount(countResult);
					return retItem;
				}
				else {
					Log.d("requestGet", "r_code =" + r_code);
					String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);	
					throw new McUserManagerException(r_msg);
				}
			}
		}catch (Exception e) {
			throw e;
		}
		return null;
	}
	
	/**
	 * Deletes a note identified by its sequence number and the note's own type. A null note
	 * returns false, and a non-zero r_code throws with the server message.
	 */
	public boolean deleteNoteItem(CNote note) throws Exception {
		if (note == null)
			return false;
		
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
		params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
		params.add(new McHttpParam("seqno", String.valueOf(note.getNoteSeqno())));
		String type = String.valueOf(note.getNoteType());
		params.add(new McHttpParam("type", type));
		
		McHttpApi api = new McHttpApi(mCurrentLang);
		try {
			
			Document xmlDoc = api.userDeleteNoteItem(params);
	
			Node n = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (n != null) {
				String r_code = n.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {
					return true;						
				}
				else {
					Log.d("requestGet", "r_code =" + r_code);
					String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);	
					throw new McUserManagerException(r_msg);
				}
			}
		}catch (Exception e) {
			throw e;
		}
		return false;
	}
	
	/**
	 * Uploads the image at strFile as the profile picture on a worker thread. On success the
	 * server returns the new file name in r_data, which replaces the last path segment of the
	 * current picture URL, and the resulting URL is posted with what=3. A failure posts -1, with
	 * the server message when there was one. Only the in-memory user is updated; the saved
	 * "login_option_picture" stays unchanged.
	 */
	public void registerUserProfilePicture(Handler handler, final String strFile) {
		mProfileHandler = new WeakReference<Handler>(handler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get handler
				final Handler uiHandler = mProfileHandler.get();
				
				try {
					uiHandler.obtainMessage(1).sendToTarget();
					
					File file = new File(strFile);
					McHttpApi api = new McHttpApi(mCurrentLang);
					Document xmlDoc = api.registerProfilePicture(file, mCurrentUser.getUserId(), mCurrentUser.getPasswd());
										
					Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
					if (nr_code != null) {						
						String r_code = nr_code.getNodeValue();
						if (r_code.equalsIgnoreCase("0")) {						
							// replace the file name of the current picture with the uploaded one
							Node nr_data = CMcXMLHelper.getSingleNode(xmlDoc, "r_data");
							if (nr_data != null) {
								String r_data = nr_data.getNodeValue();
								String strPicture = mCurrentUser.getUserPicture();
								// Example: with picture "pics/7/old.jpg" and r_data "new.jpg", the
								// part after the last "/" is "old.jpg", and the result is
								// "pics/7/new.jpg". With no "/" at all, idx is -1 and the whole
								// string is replaced. String.replace changes every occurrence of
								// the old name, not only the last segment.
								int idx = strPicture.lastIndexOf("/");
								String strOldPick = strPicture.substring(idx + 1);
								if (r_data != null && r_data.length() > 0 && strOldPick != null && strOldPick.length() > 0)
								{
									strPicture = strPicture.replace(strOldPick, r_data);
									mCurrentUser.setUserPicture(strPicture);
								}
							}							
								
							Message uiMsg = uiHandler.obtainMessage(3);
							uiMsg.obj = mCurrentUser.getUserPicture();
							uiMsg.sendToTarget();
							Log.d("requestGet", "r_code = 0");
						}
						else {						
							Log.d("requestGet", "r_code =" + r_code);
							String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);					
							Message uiMsg = uiHandler.obtainMessage(-1);
							uiMsg.obj = r_msg;
							uiMsg.sendToTarget();
						}
					}
				} catch (Exception e) {
					uiHandler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Sends the edited user to the server on a worker thread. On success the edited object
	 * replaces mCurrentUser, its picture URL is rebuilt as in registerUserProfilePicture when
	 * r_data is present, and the profile fields and type are saved to preferences. The user id,
	 * password and register date are not rewritten. The updated user is posted with what=3, and a
	 * failure posts -1 with the server message if one was returned.
	 */
	public void updateUserProfile(Handler handler, final CUser user) {
		mProfileHandler = new WeakReference<Handler>(handler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get handler
				final Handler uiHandler = mProfileHandler.get();
				
				try {
					uiHandler.obtainMessage(1).sendToTarget();
					
					McHttpApi api = new McHttpApi(mCurrentLang);
					Document xmlDoc = api.userUpdateProfile(user);
										
					Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
					if (nr_code != null) {						
						String r_code = nr_code.getNodeValue();
						if (r_code.equalsIgnoreCase("0")) {						
							Log.d(CMcConstant.TAG, "r_code =" + r_code);
							Node nr_data = CMcXMLHelper.getSingleNode(xmlDoc, "r_data");
							if (nr_data != null) {
								String r_data = nr_data.getNodeValue();
								// The old file name is taken from mCurrentUser, while the new URL
								// is stored on the edited user, which becomes mCurrentUser just
								// below.
								String strPicture = mCurrentUser.getUserPicture();
								int idx = strPicture.lastIndexOf("/");
								String strOldPick = strPicture.substring(idx + 1);
								if (r_data != null && r_data.length() > 0 && strOldPick != null && strOldPick.length() > 0)
								{
									strPicture = strPicture.replace(strOldPick, r_data);
									user.setUserPicture(strPicture);
								}
							}							
							
							mCurrentUser = user;
							
							// save user information
							SharedPreferences sp = mContext.getSharedPreferences("login_option", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("login_option_username", mCurrentUser.getUserName());
							editor.putString("login_option_fname", mCurrentUser.getFname());
							editor.putString("login_option_lname", mCurrentUser.getLname());
							editor.putString("login_option_gender", mCurrentUser.getGender());
							editor.putString("login_option_picture", mCurrentUser.getUserPicture());
							editor.putString("login_option_email", mCurrentUser.getEmail());
							editor.putString("login_option_phone", mCurrentUser.getPhone());
							editor.putString("login_option_location", mCurrentUser.getLocation());
							editor.putInt("login_option_type", mCurrentUser.getType());
							editor.apply();
								
							Message uiMsg = uiHandler.obtainMessage(3);
							uiMsg.obj = user;
							uiMsg.sendToTarget();
						}
						else {						
							Log.d(CMcConstant.TAG, "r_code =" + r_code);
							String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);					
							Message uiMsg = uiHandler.obtainMessage(-1);
							uiMsg.obj = r_msg;
							uiMsg.sendToTarget();
						}
					}
				} catch (Exception e) {
					uiHandler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
			
	}
	
	/**
	 * Changes the password and email synchronously. On r_code "0" the new password becomes the
	 * user's password, and both it and the email are copied to mCurrentUser and saved, so later
	 * requests and the next loadLoginInfo use the new credentials. A non-zero code throws with the
	 * server message, and false comes back only when the reply has no r_code.
	 */
	public boolean updateUser(CUser user) throws Exception {
		
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("d_type", "android"));
		params.add(new McHttpParam("userid", user.getUserId()));
		params.add(new McHttpParam("passwd", user.getPasswd()));
		params.add(new McHttpParam("new_passwd", user.getNewPasswd()));
		params.add(new McHttpParam("email", user.getEmail()));
		
		McHttpApi api = new McHttpApi(mCurrentLang);
		
		try {
			Document xmlDoc = api.userUpdateUser(params);
			Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (nr_code != null) {
				String r_code = nr_code.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {	
					Log.d("requestGet", "r_code = 0");
					// This replacement happens only after the server has accepted the change,
					// because the request authenticated with the old password in passwd.
					user.setPasswd(user.getNewPasswd());
					mCurrentUser.setPasswd(user.getPasswd());
					mCurrentUser.setEmail(user.getEmail());
					
					SharedPreferences sp = mContext.getSharedPreferences("login_option", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("login_option_passwd", user.getPasswd());
					editor.putString("login_option_email", user.getEmail());
					editor.apply();
					return true;
				}
				else {						
					Log.d("requestGet", "r_code =" + r_code);
					String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);				
					throw new McUserManagerException(r_msg);
				}
			}
		}catch (Exception e) {
			throw e;
		}
		return false;
		
	}
	
	/**
	 * Fetches the user's referral details on a worker thread and posts a CReferralInfo with
	 * what=3; elements missing from the reply leave their fields unset. ref_pt is parsed as given
	 * without removing non-digits, so a non-numeric value throws and -1 is posted.
	 */
	public void getMyReferral(Handler handler) throws Exception {
		mReferralHandler = new WeakReference<Handler>(handler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get handler
				final Handler uiHandler = mReferralHandler.get();
				
				try {
					uiHandler.obtainMessage(1).sendToTarget();
					
					ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
					params.add(new McHttpParam("cmd_type", "g"));
					params.add(new McHttpParam("d_type", "android"));
					params.add(new McHttpParam("os_type", "android"));
					String os_ver = android.os.Build.VERSION.RELEASE;
					if (os_ver == null)
						os_ver = mAppVersion;
					params.add(new McHttpParam("os_ver", os_ver));
					params.add(new McHttpParam("app_ver", mAppVersion));
					params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
					params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
					
					McHttpApi api = new McHttpApi(mCurrentLang);
					Document xmlDoc = api.userGetMyReferral(params);
					
					Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
					if (nr_code != null) {						
						String r_code = nr_code.getNodeValue();
						if (r_code.equalsIgnoreCase("0")) {						
							Log.d(CMcConstant.TAG, "r_code =" + r_code);
							CReferralInfo info = new CReferralInfo();
							String r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "ref_code");
							if (r_val != null && r_val.length() > 0) {
								info.setReferralCode(r_val);
							}
							
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "ref_link");						
								if (r_val != null && r_val.length() > 0) {
								info.setReferralLink(r_val);
							}
							
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "ref_pt");
								if (r_val != null && r_val.length() > 0) {
								int rcnt = Integer.parseInt(r_val);
								info.setReferralPoint(rcnt);
							}
							
							r_val = CMcXMLHelper.getSingleNodeValue(xmlDoc, "ref_rcode");
								if (r_val != null && r_val.length() > 0) {
								info.setReferralRecvCode(r_val);
							}
							Message uiMsg = uiHandler.obtainMessage(3);
							uiMsg.obj = info;
							uiMsg.sendToTarget();
						}
						else {						
							Log.d(CMcConstant.TAG, "r_code =" + r_code);
							String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);					
							Message uiMsg = uiHandler.obtainMessage(-1);
							uiMsg.obj = r_msg;
							uiMsg.sendToTarget();
						}
					}
				} catch (Exception e) {
					uiHandler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	
	}
	
	/**
	 * Registers a referral code received from someone else, with an optional validation code,
	 * through the same api call as getMyReferral but with cmd_type "r" instead of "g". Success
	 * posts what=3 with no obj, and a non-zero code posts -1 with the server message.
	 */
	public void registerReferralCode(Handler handler, final String strCode, final String vCode) throws Exception {
		mReferralHandler = new WeakReference<Handler>(handler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get handler
				final Handler uiHandler = mReferralHandler.get();
				
				try {
					uiHandler.obtainMessage(1).sendToTarget();
					
					ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
					params.add(new McHttpParam("cmd_type", "r"));
					params.add(new McHttpParam("d_type", "android"));
					params.add(new McHttpParam("os_type", "android"));
					String os_ver = android.os.Build.VERSION.RELEASE;
					if (os_ver == null)
						os_ver = mAppVersion;
					params.add(new McHttpParam("os_ver", os_ver));
					params.add(new McHttpParam("app_ver", mAppVersion));
					params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
					params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
					params.add(new McHttpParam("ref_rcode", strCode));

					
					if (vCode != null && vCode.length() > 0) {
						params.add(new McHttpParam("vt_code", vCode));
					}
			
					McHttpApi api = new McHttpApi(mCurrentLang);
					Document xmlDoc = api.userGetMyReferral(params);
					
					Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
					if (nr_code != null) {						
						String r_code = nr_code.getNodeValue();
						if (r_code.equalsIgnoreCase("0")) {						
							Log.d(CMcConstant.TAG, "r_code =" + r_code);						
							Message uiMsg = uiHandler.obtainMessage(3);
							uiMsg.sendToTarget();
						}
						else {						
							Log.d(CMcConstant.TAG, "r_code =" + r_code);
							String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);					
							Message uiMsg = uiHandler.obtainMessage(-1);
							uiMsg.obj = r_msg;
							uiMsg.sendToTarget();
						}
					}
				} catch (Exception e) {
					uiHandler.obtainMessage(-1).sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Asks whether the signed-in user may act on the shop with this id for the given type. It
	 * returns true for r_code "0", throws McUserManagerException with the server message
	 * otherwise, and returns false only when the reply has no r_code.
	 */
	public boolean checkAuthShop(int shop_id, String type) throws McUserManagerException, Exception {
		McHttpApi api = new McHttpApi(mCurrentLang);
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
		params.add(new McHttpParam("userid", mCurrentUser.getUserId()));
		params.add(new McHttpParam("passwd", mCurrentUser.getPasswd()));
		params.add(new McHttpParam("shop_seq_no", String.valueOf(shop_id)));
		params.add(new McHttpParam("type", type));
		
		try{
			Document xmlDoc = api.checkAuthShop(params);
			Node nr_code = CMcXMLHelper.getSingleNode(xmlDoc, "r_code");
			if (nr_code != null) {
				String r_code = nr_code.getNodeValue();
				if (r_code.equalsIgnoreCase("0")) {
					Log.d("requestGet", "r_code = 0");
					return true;
				}
				else {				
					Log.d("requestGet", "r_code =" + r_code);
					String r_msg = CMcXMLHelper.getResultMessage(xmlDoc, mCurrentLang);	
					throw new McUserManagerException(r_msg);
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return false;
	}
	
	//get/set methods
	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String mCountryCode) {
		this.mCountryCode = mCountryCode;
	}

	public String getCurrentLang() {
		return mCurrentLang;
	}

	/**
	 * The language is read each time a request or an error message is built, so a change affects
	 * only requests made afterwards.
	 */
	public void setCurrentLang(String mCurrentLang) {
		this.mCurrentLang = mCurrentLang;
	}
	
	public void setAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}
	
	public String getAppVersion() {
		return mAppVersion;
	}
	
	/**
	 * Reflects only local state; no check is made with the server that the stored credentials are
	 * still valid.
	 */
	public boolean isLoggedIn() {
		return mbLogin;
	}
	
	/**
	 * Loads the image cached under the user id in the app's cache directory and scales it through
	 * CMcHelper.resizeBitmap to CUser.mMaxProfileImageSize. It returns null when no user is set or
	 * no cached file exists. This class only reads that file and never writes it.
	 */
	public Bitmap getProfilePicture() {
		Bitmap bitmap = null;
		if (mCurrentUser == null)
			return null;
		
		String strFile = mContext.getCacheDir() + "/" + mCurrentUser.getUserId();
	
		File cacheFile = new File(strFile);
		if (cacheFile.exists()) {
			bitmap = CMcHelper.resizeBitmap(cacheFile.getAbsolutePath(), CUser.mMaxProfileImageSize);
		}
		return bitmap;
	}
	
	/**
	 * Returns the cached count only while logged in and when it is positive; a stale count after
	 * logout and a negative value both come back as 0.
	 */
	public int getUnReadNoteCount() {
		if (isLoggedIn() && unReadNoteCount > 0)
			return unReadNoteCount;
		return 0;
	}
	
	
	public CUser getCurrentUser() {
		return mCurrentUser;
	}
	
	/**
	 * Never returns null: with no user, or with a user whose id is null, it returns an empty
	 * string.
	 */
	public String getCurrentUserId() {
		String strUserId = "";
		if (mCurrentUser != null)
			strUserId = mCurrentUser.getUserId();		
		
		if (strUserId != null)
			return strUserId;
		
		return "";
	 }
}
