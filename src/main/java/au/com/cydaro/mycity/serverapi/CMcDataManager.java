package au.com.cydaro.mycity.serverapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import au.com.cydaro.mycity.datamodel.CAddress;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CDevice;
import au.com.cydaro.mycity.datamodel.CEbook;
import au.com.cydaro.mycity.datamodel.CEbookListRet;
import au.com.cydaro.mycity.datamodel.CEvent;
import au.com.cydaro.mycity.datamodel.CPlace;
import au.com.cydaro.mycity.datamodel.CPoll;
import au.com.cydaro.mycity.datamodel.CPublisherListRet;
import au.com.cydaro.mycity.datamodel.CReview;
import au.com.cydaro.mycity.datamodel.CReviewListRet;
import au.com.cydaro.mycity.datamodel.CReviewResult;
import au.com.cydaro.mycity.datamodel.CServer;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.datamodel.CUGCRestrictedData;
import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycityko.DetailPollViewActivity;
import au.com.cydaro.mycityko.DetailViewActivity;
import au.com.cydaro.mycityko.MyCityApplication;
import au.com.cydaro.mycityko.MyCityEbookActivity;
import au.com.cydaro.mycityko.MyCityListActivity;
import au.com.cydaro.mycityko.MyCityPublisherActivity;
import au.com.cydaro.mycityko.MyCityServerInterfaceActivity;
import au.com.cydaro.mycityko.MyCityWebViewActivity;
import au.com.cydaro.mycityko.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.youtube.player.YouTubeIntents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Built only through getInstance, since the constructor is private; every caller shares the one
 * instance and its fields.
 */
public class CMcDataManager {
	/**
	 * Sent as Message.what to caller handlers. DOWNLOAD_FAILED and THREAD_FAILED share -1, the
	 * COMPLETE pair shares 3 and the STARTED pair shares 1, so a handler cannot tell the two
	 * families apart by value. downloadFile also sends 2 and -2, which have no constant here.
	 */
	public static final int DOWNLOAD_FAILED = -1;
	public static final int DOWNLOAD_COMPLETE = 3;
	/**
	 * getInitData sends this instead of DOWNLOAD_COMPLETE when the chosen server reports a nonzero
	 * status code. In that case the category update is skipped.
	 */
	public static final int DOWNLOAD_COMPLETE_INFO = 9;
	public static final int DOWNLOAD_STARTED = 1;

	public static final int THREAD_FAILED = -1;
	public static final int THREAD_COMPLETE = 3;
	public static final int THREAD_STARTED = 1;

	private Context mContext = null;

	/**
	 * Treated as never null by most callers, because getCurrentLocation and setCurrentLocation
	 * both fill in fixed default coordinates when it is missing.
	 */
	private Location mCurrentLocation;
	private CAddress mAddress;
	private String mCurrentLang;
	private String mCurrentLocale;
	private String mAppVersion;
	private String mCountryCode;
	private String mPlaceVersion;
	private String mCategoryVersion;
	/**
	 * Single hand-off slot for one CShop. setDefaultClickListener stores the clicked item here
	 * before it starts a detail, poll or web-view screen, and updateUserActionTwitter reads it
	 * back. It holds only the most recent item.
	 */
	private CShop mParamData;
	private CDevice mDeviceInfo;

	/**
	 * These managers are created with the language as it stands at construction time.
	 * setCurrentLang later passes changes to the shop, category, place and user managers, but not
	 * to the ebook manager.
	 */
	private CMcCategoryManager mCategoryManager;
	private CMcShopManager mShopManager;
	private CMcPlaceManager mPlaceManager;
	private CMcUserManager mUserManager;
	private CMcEbookManager mEbookManager;
	/**
	 * Filled by parseContentComponent and emptied by getInitData at the start of each request.
	 * getInitData, the init handler and getServerList lock on this list while they use it.
	 */
	private ArrayList<CServer> mServerList;

	/**
	 * Set by getInitData from the response's r_code, to either the latest-version state or the
	 * needs-update state.
	 */
	private int mAppState;

	// distance to search data
	private int distance;

	/**
	 * Built in initDataManager from the country's locale. getBetweenDates and getRemainTimes
	 * format through them, so initDataManager must run first. Otherwise the format call throws,
	 * and the catch leaves the result null.
	 */
	private DateFormat dispLongFormat;
	private DateFormat dispShortFormat;

	private String lastErrorMsg;
	/**
	 * Seqno of the server that setServerInfo picked. It is sent to the category manager and
	 * matched against mServerList when the init handler looks for a status message.
	 */
	private int mServerNo;
	/**
	 * Copied from the chosen server. Any nonzero value makes getInitData send
	 * DOWNLOAD_COMPLETE_INFO instead of DOWNLOAD_COMPLETE.
	 */
	private int mServerStatusCode;
	private int mInitInterval = 0;
	private int mWeatherInterval = 0;
	/**
	 * A value of -1 means no server count has arrived yet, and getNotificationTotalCount then
	 * reports 0. loadNotifState replaces the initial -1 of the last count with the stored value,
	 * or 0 when nothing is stored.
	 */
	private int mNotificationCount = -1;
	private int mNotificationLastCount = -1;
	private String serverMessage;

	private boolean mPreviousManualStatus = false;
	private boolean mRequiredRefresh = false;

	/**
	 * All of these keys live in the one SharedPreferences file named by STATE_KEY. The
	 * tutorial-version check uses a separate file.
	 */
	private static final String STATE_APPVERSION = "appVer";
	private static final String STATE_KEY = "dtmgr_state_key";
	private static final String STATE_COUNTRYCODE = "countryCode";
	private static final String STATE_LANGUAGE = "currentLang";
	private static final String STATE_LOCALE = "currentLocale";
	private static final String STATE_LOCATION_LAT = "currentLatitude";
	private static final String STATE_LOCATION_LNG = "currentLongitude";
	private static final String STATE_SERVERNO = "serverNumber";
	private static final String STATE_CATEVERSION = "categoryVersion";
	private static final String STATE_INITINTERVAL = "initInterval";
	private static final String STATE_WEATHERINTERVAL = "weatherInterval";
	private static final String STATE_NOTIFICATIONLASTCOUNT = "notificationLastCount";
	private static final String STATE_TUTORIALVIEW = "tutorialviewstatus";

	/**
	 * A latitude or longitude of exactly 0 marks this as unset. getLastCoordinate then rebuilds it
	 * from the current location.
	 */
	private LatLng mLastCoordinate;
	
	/**
	 * Set only by the init handler after a DOWNLOAD_COMPLETE has been handled, and never reset in
	 * this class.
	 */
	private boolean mInitFired = false;

	/**
	 * Plain names inside the app-private "data" directory. The ebook list name also gets the
	 * language prefix from getPrefix, so each language keeps its own ebook file.
	 */
	private static final String MAIN_LIST_FILE_NAME = "main_list.dat";
	private static final String FAVORITE_FILE_NAME = "favorite_list.dat";
	private static final String UGC_LIST_FILE_NAME = "ugc_list.dat";
	private static final String SEARCHED_LIST_FILE_NAME = "searched_list.dat";
	private static final String USER_CATEGORY_LIST_FILE_NAME = "user_category_list.dat";
	private static final String EBOOK_LIST_FILE_NAME = "ebook_list.dat";
	
	/**
	 * Callbacks run on the main looper through the handler that updateInitData builds.
	 * updateCategoryList follows updateInitData only when the category manager reported a change.
	 * exceptInitData receives the chosen server when its status code is positive.
	 */
	public interface updateInitDataListener {
		void updateInitData();
		void exceptInitData(CServer server);
		void updateCategoryList();
	}

	/**
	 * Holds only one listener; each call to setUpdateInitDataListener replaces the previous one.
	 */
	private updateInitDataListener mUpdateInitListener;

	public void setUpdateInitDataListener(updateInitDataListener listener) {
		this.mUpdateInitListener = listener;
	}

	/******************Singleton block*******************/
	private static volatile CMcDataManager instance = null;

	/**
	 * Double-checked locking: the volatile field plus the synchronized re-check make sure only one
	 * instance is ever built. The Context is used only on the first call and is kept for the life
	 * of the process; later calls ignore their argument.
	 */
	public static CMcDataManager getInstance(Context context) {
		if (instance == null) {
			synchronized (CMcDataManager.class) {
				if (instance == null) {
					instance = new CMcDataManager(context);
				}
			}
		}
		return (instance);
	}
	
	/**
	 * mCurrentLang has not been assigned yet at this point, so every manager starts with a null
	 * language until setCurrentLang passes a value on. getVersion runs first so the user manager
	 * gets the installed version name.
	 */
	private CMcDataManager(Context context) {
		mContext = context;
		getVersion();
		mCategoryManager = new CMcCategoryManager(context, mCurrentLang);
		mShopManager = new CMcShopManager(context, mCurrentLang);
		mPlaceManager = new CMcPlaceManager(mCurrentLang);
		mUserManager = CMcUserManager.getInstance(context);
		mUserManager.setCurrentLang(mCurrentLang);
		mUserManager.setAppVersion(mAppVersion);
		mEbookManager = new CMcEbookManager(context, mCurrentLang);
		mDeviceInfo = new CDevice();
		mServerList = new ArrayList<CServer>();
		// Starts at 0,0 so that the first getLastCoordinate call replaces it with the current
		// location.
		mLastCoordinate = new LatLng( 0.0, 0.0);
	}

	/**
	 * Declared as an inner, non-static class, so it can only be created through an existing
	 * CMcDataManager instance.
	 */
	public class McDataManagerException extends Exception{
		private static final long serialVersionUID = -7870413988297769220L;

		public McDataManagerException(String body) {
			super(body);
		}
		public McDataManagerException() {
			this("McDataManager Error.");
		}
	}
	
	/******************Public methods*******************/
	public void initDataManager() {
		// The order matters. loadDefaultLocation sets the country code to "au", and setServerInfo
		// inside loadDefaultInitData and the locale lookup below both read that code. Login info
		// is loaded before updateInitData so the init request can include the user id.
		loadDefaultLocation();
		if( mUserManager != null )	mUserManager.loadLoginInfo();
		//Load XML API File
		loadDefaultInitData();

		// The date formats follow the country code, not the language. For example, "au" gives the
		// locale that CMcHelper maps it to, for both the short and the full format.
		Locale currLocale = CMcHelper.getLocaleByCountryCode(mCountryCode);
		this.dispShortFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, currLocale);
		this.dispLongFormat = SimpleDateFormat.getDateInstance(DateFormat.FULL, currLocale);

		// Reads the stored last-seen notification count before the init response brings a new
		// total, so getNotificationTotalCount can compare the two.
		loadNotifState();
		// Only starts the request. Results arrive later on the main thread through the listener,
		// so callers must not expect server data when this returns.
		updateInitData();
	}

	/**
	 * Writes through apply(), so the disk write happens asynchronously. The location comes from
	 * getCurrentLocation and is therefore never null.
	 */
	public void saveInstanceState(){

		try {
			final SharedPreferences prefs = mContext.getSharedPreferences( STATE_KEY, Context.MODE_PRIVATE );
			if ( prefs != null ) {
				final SharedPreferences.Editor edit = prefs.edit();
				edit.putString(STATE_APPVERSION, mAppVersion);
				edit.putString(STATE_COUNTRYCODE, mCountryCode);
				edit.putString(STATE_LANGUAGE, mCurrentLang);
				edit.putString(STATE_LOCALE, mCurrentLocale);
				Location currentLocation = getCurrentLocation();
				// SharedPreferences has no double type, so each coordinate is stored as its raw
				// IEEE bits in a long, and loadInstanceState reverses this with longBitsToDouble.
				// For example, 151.2070914 goes in and comes out bit-for-bit equal.
				edit.putLong(STATE_LOCATION_LAT, Double.doubleToLongBits(currentLocation.getLatitude()));
				edit.putLong(STATE_LOCATION_LNG, Double.doubleToLongBits(currentLocation.getLongitude()));
				edit.putInt(STATE_SERVERNO, mServerNo);
				edit.putString(STATE_CATEVERSION, mCategoryVersion);
				edit.putInt(STATE_INITINTERVAL, mInitInterval);
				edit.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Defaults when keys are absent: country "au", language and locale "ko", server 1, category
	 * version "2.0", and both intervals 1000. It sets fields only; the managers do not get the
	 * restored language.
	 */
	public void loadInstanceState(){
		try {
			final SharedPreferences prefs = mContext.getSharedPreferences( STATE_KEY, Context.MODE_PRIVATE );
			if ( prefs != null ) {
				getVersion();
				// An empty installed version name falls back to the stored version.
				if( mAppVersion == null || mAppVersion.length() == 0 )	mAppVersion = prefs.getString(STATE_APPVERSION, "");
				mCountryCode = prefs.getString(STATE_COUNTRYCODE, "au");
				mCurrentLang = prefs.getString(STATE_LANGUAGE, "ko");
				mCurrentLocale = prefs.getString(STATE_LOCALE, "ko");
				double latitude = Double.longBitsToDouble(prefs.getLong(STATE_LOCATION_LAT, 0));
				double longitude = Double.longBitsToDouble(prefs.getLong(STATE_LOCATION_LNG, 0));
				// A coordinate that is exactly 0 is treated as missing, and missing keys decode to
				// 0.0. So a saved point on the equator or the prime meridian is dropped in favour
				// of getCurrentLocation.
				if ( latitude != 0 && longitude != 0 ) {
					mCurrentLocation = new Location("gps");
					mCurrentLocation.setLatitude(latitude);
					mCurrentLocation.setLongitude(longitude);
				}
				else
					mCurrentLocation = getCurrentLocation();
				mServerNo = prefs.getInt(STATE_SERVERNO, 1);
				mCategoryVersion = prefs.getString(STATE_CATEVERSION, "2.0");
				mInitInterval = prefs.getInt(STATE_INITINTERVAL, 1000);
				mWeatherInterval = prefs.getInt(STATE_WEATHERINTERVAL, 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getInitInterval()	{	return mInitInterval;	}
	/**
	 * Persists only the last-seen notification count; the server total is not stored.
	 */
	public void saveNotifState() {
		try {
			final SharedPreferences prefs = mContext.getSharedPreferences( STATE_KEY, Context.MODE_PRIVATE );
			if ( prefs != null ) {
				final SharedPreferences.Editor edit = prefs.edit();
				edit.putInt(STATE_NOTIFICATIONLASTCOUNT, mNotificationLastCount);
				edit.apply();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to 0 when nothing is stored. With 0, getNotificationTotalCount skips the
	 * subtraction and reports the server total as is.
	 */
	public void loadNotifState() {
		try {
			final SharedPreferences prefs = mContext.getSharedPreferences(STATE_KEY, Context.MODE_PRIVATE);
			if ( prefs != null ) {
				mNotificationLastCount = prefs.getInt(STATE_NOTIFICATIONLASTCOUNT, 0);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each push accessor creates CDevice on demand, so mDeviceInfo is never null when read through
	 * them.
	 */
	public void setPushToken(String pushToken){
		if( mDeviceInfo == null ){
			mDeviceInfo = new CDevice();
		}
		mDeviceInfo.setPushToken(pushToken);
	}

	public String getPushToken(){
		if( mDeviceInfo == null ){
			mDeviceInfo = new CDevice();
		}
		return mDeviceInfo.getPushToken();
	}

	public void setPushStatus( int status ){
		if( mDeviceInfo == null ){
			mDeviceInfo = new CDevice();
		}
		mDeviceInfo.setPushStatus(status);
	}

	public int getPushStatus(){
		if( mDeviceInfo == null ){
			mDeviceInfo = new CDevice();
		}
		return mDeviceInfo.getPushStatus();
	}

	private Handler mInitDataHandler;
	/**
	 * Each call replaces the stored handler. It is bound to the main looper, so the listener runs
	 * on the UI thread even though getInitData posts from a worker thread. DOWNLOAD_STARTED and
	 * DOWNLOAD_FAILED get no handling here.
	 */
	public void updateInitData() {
		mInitDataHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				// On completion, updateDevice runs first (it only starts a request when a push
				// token exists), then the listener. arg1 is 1 only when getInitData's category
				// update returned true.
				if (inputMessage.what == DOWNLOAD_COMPLETE) {
					try  {
						updateDevice();
					}catch (Exception e) { e.printStackTrace(); }
					if( mUpdateInitListener != null ){
						mUpdateInitListener.updateInitData();
						if( inputMessage.arg1 == 1 ){
							mUpdateInitListener.updateCategoryList();
						}
					}
					mInitFired = true;
				} else  if (inputMessage.what == DOWNLOAD_COMPLETE_INFO) {
					if( mUpdateInitListener != null ){
						synchronized (mServerList) {
						for( CServer server : mServerList ){
							if( server.getSeqno() == mServerNo ){
								if( server.getStatusCode() > 0 ){
									if( mUpdateInitListener != null )
										mUpdateInitListener.exceptInitData(server);
									break;
								}
							}
						}
						}
					}
				}					
			}
		};
		
		try {
			// A failure to start the thread is printed and swallowed; request failures reach the
			// handler as DOWNLOAD_FAILED instead.
			getInitData(mInitDataHandler);
		}catch (Exception e) { e.printStackTrace();	}
	}

	@SuppressWarnings("unchecked")
	private List<?> loadList(String fileName) {
		List<?> list = new ArrayList();
		String path = mContext.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
		if (new File(path + "/" + fileName).exists()) {
			FileInputStream fin = null;
			ObjectInputStream ois = null;
			try {
				fin = new FileInputStream(new File(path + "/" + fileName));
				ois = new ObjectInputStream(fin);

				list = (List<?>)ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fin != null) {
						fin.close();
						fin = null;
					}
					if (ois != null) {
						ois.close();
						ois = null;
					}
				} catch (IOException e) {
				}

			}
		}

		return list;
	}

	/**
	 * A null list returns early and leaves any existing file untouched. Otherwise the whole file
	 * is rewritten with the new list, and write errors are printed and swallowed, so callers get
	 * no failure signal.
	 */
	private void saveList(List<?> obj, String fileName) {
		if (obj == null)
			return;
		String path = mContext.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(new File(path + "/" + fileName));
			oos = new ObjectOutputStream(fos);
			// Java serialization needs every element to be Serializable. A
			// NotSerializableException lands in the catch and is only printed.
			oos.writeObject(obj);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
				if (oos != null) {
					oos.close();
					oos = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	public ArrayList<CShop> loadMainListData() {
		return loadMainListData(MAIN_LIST_FILE_NAME);
	}

	public void saveMainListData(ArrayList<CShop> newList){
		saveMainListData(newList, MAIN_LIST_FILE_NAME);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<CShop> loadMainListData(String fileName) {
		ArrayList<CShop> reArray = null;
		try {
			reArray = (ArrayList<CShop>) loadList(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return reArray;
	}

	private void saveMainListData(ArrayList<CShop> newList, String fileName) {
		try {
			saveList(newList, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
					
	@SuppressWarnings("unchecked")
	public ArrayList<CShop> loadInitListData(String fileName) {

		ArrayList<CShop> data = null;
		try {
			data = (ArrayList<CShop>) loadList(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}
	
	public void saveInitListData(ArrayList<CShop> newList, String fileName) {
		try {
			saveList( newList, fileName );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	@SuppressWarnings("unchecked")
	private ArrayList<CUGCRestrictedData> loadUGCRestrictedList() {
		ArrayList<CUGCRestrictedData> data = null;
		try {
			data = (ArrayList<CUGCRestrictedData>) loadList(UGC_LIST_FILE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	private void saveUGCRestrictedList(ArrayList<CUGCRestrictedData> data) {
		try {
			saveList(data, UGC_LIST_FILE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs both checks even when the first already found a block, so the restriction file is read
	 * twice. The probe record carries only the board seqno.
	 */
	public boolean isBlockedUGC(int bSeqno) {
		boolean isBlocked = false;
		
		if (isBlockedBoardIdUGC(bSeqno))  isBlocked = true;
		
		CUGCRestrictedData data = new CUGCRestrictedData();
		data.setBoardSeqno(bSeqno);
		if (isReportedUGC(data)) isBlocked = true;
		
		return isBlocked;
	}
	
	/**
	 * A board block takes precedence: the reported text is used only when no board block matches.
	 * Returns an empty string when neither applies.
	 */
	public String getBlockedUGCString(int bSeqno) {
		String blockedString = "";
		if(isBlockedBoardIdUGC(bSeqno)) {
			blockedString = getString(R.string.ugc_board_blocked_status);
		} else {
			CUGCRestrictedData data = new CUGCRestrictedData();
			data.setBoardSeqno(bSeqno);
			if (isReportedUGC(data)) blockedString = getString(R.string.ugc_board_reported_status);
		}		
		return blockedString;
	}
	
	/**
	 * Loads the list and stops at the first record whose isBlockedBoardId accepts the seqno. Any
	 * failure is printed and counts as not blocked.
	 */
	public boolean isBlockedBoardIdUGC(int bSeqno) {
		boolean isBlocked = false;
		
		try {
			ArrayList<CUGCRestrictedData> data = null;			
			data = loadUGCRestrictedList();
			
			for (CUGCRestrictedData item : data) {
				if (item.isBlockedBoardId(bSeqno)) {
					isBlocked = true;
					break;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isBlocked;
	}
	
	/**
	 * A null argument returns false without reading the file.
	 */
	public boolean isBlockedBoardIdUGC(CUGCRestrictedData data) {
		boolean isBlocked = false;
		
		if(data != null) {
			try {
				ArrayList<CUGCRestrictedData> list = null;			
				list = loadUGCRestrictedList();
				
				for (CUGCRestrictedData item : list) {
					if (item.isBlockedBoardId(data)) {
						isBlocked = true;
						break;
					}
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return isBlocked;
	}
	
	/**
	 * Adds the record only when no stored record already matches it by board id, so repeated
	 * blocks do not create duplicates. The file is rewritten only when something was added.
	 */
	public void blockBoardIdUGC(CUGCRestrictedData data) {
		try {
			ArrayList<CUGCRestrictedData> list = null;
			boolean isBlocked = false;
			
			list = loadUGCRestrictedList();
			
			for (CUGCRestrictedData item : list) {
				if (item.isBlockedBoardId(data)) {
					isBlocked = true;
					break;
				}
			}
			
			if (isBlocked == false) {
				list.add(data);
				saveUGCRestrictedList(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * i counts the records passed before the first match, so it is that match's index. For
	 * example, a match in the third record leaves i at 2, and only that first match is removed.
	 * When nothing matches, the file is left as is.
	 */
	public void unBlockBoardIdUGC(CUGCRestrictedData data) {
		try {
			ArrayList<CUGCRestrictedData> list = null;
			int i=0;
			boolean isBlocked = false;
			
			list = loadUGCRestrictedList();
			
			for (CUGCRestrictedData item : list) {
				if (item.isBlockedBoardId(data)) {
					isBlocked = true;
					break;
				}
				i++;
			}
			
			if (isBlocked == true) {
				// Calls remove(int), which removes by index, not by object.
				list.remove(i);
				saveUGCRestrictedList(list);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	
	/**
	 * Same scan as the board check, but matching through isBlockedUserId.
	 */
	public boolean isBlockedUserIdUGC(CUGCRestrictedData data) {
		boolean isBlocked = false;
		
		if(data != null) {
			try {
				ArrayList<CUGCRestrictedData> list = null;			
				list = loadUGCRestrictedList();
				
				for (CUGCRestrictedData item : list) {
					if (item.isBlockedUserId(data)) {
						isBlocked = true;
						break;
					}
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return isBlocked;
	}
	
	/**
	 * Appends only when no stored record matches by user id, then saves.
	 */
	public void blockUserIdUGC(CUGCRestrictedData data) {
		try {
			ArrayList<CUGCRestrictedData> list = null;
			boolean isBlocked = false;
			
			list = loadUGCRestrictedList();
			
			for (CUGCRestrictedData item : list) {
				if (item.isBlockedUserId(data)) {
					isBlocked = true;
					break;
				}
			}
			
			if (isBlocked == false) {
				list.add(data);
				saveUGCRestrictedList(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Removes only the first record that matches by user id, found by the same index count as
	 * unBlockBoardIdUGC.
	 */
	public void unBlockUserIdUGC(CUGCRestrictedData data) {
		try {
			ArrayList<CUGCRestrictedData> list = null;
			int i=0;
			boolean isBlocked = false;
			
			list = loadUGCRestrictedList();
			
			for (CUGCRestrictedData item : list) {
				if (item.isBlockedUserId(data)) {
					isBlocked = true;
					break;
				}
				i++;
			}
			
			if (isBlocked == true) {
				list.remove(i);
				saveUGCRestrictedList(list);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Despite the local name, true here means a stored record reports the given record as
	 * reported.
	 */
	public boolean isReportedUGC(CUGCRestrictedData data) {
		boolean isBlocked = false;
		
		if(data != null) {
			try {
				ArrayList<CUGCRestrictedData> list = null;	
				list = loadUGCRestrictedList();
				
				for (CUGCRestrictedData item : list) {
					if (item.isReported(data)) {
						isBlocked = true;
						break;
					}
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return isBlocked;
	}
	
	/**
	 * Matches by isEqual rather than isReported and removes that whole record from the file.
	 */
	public void unReportUGC(CUGCRestrictedData data) {
		try {
			ArrayList<CUGCRestrictedData> list = null;
			int i=0;
			boolean isBlocked = false;
			
			list = loadUGCRestrictedList();
			
			for (CUGCRestrictedData item : list) {				
				if (item.isEqual(data)) {
					isBlocked = true;
					break;
				}
				i++;
			}
			
			if (isBlocked == true) {
				list.remove(i);
				saveUGCRestrictedList(list);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * If an equal record exists, it is marked reported in place; otherwise the new record is
	 * appended. The list is saved in both cases. For example, reporting board 5 twice leaves one
	 * record, marked reported.
	 */
	private void reportUGC(CUGCRestrictedData data) {
		try {
			ArrayList<CUGCRestrictedData> list = null;
			boolean isBlocked = false;
			
			list = loadUGCRestrictedList();
			
			for (CUGCRestrictedData item : list) {
				if (item.isEqual(data)) {
					item.setReported(true);
					isBlocked = true;
					break;
				}
			}
			
			if (isBlocked == false) { 
				list.add(data);
			}
			
			saveUGCRestrictedList(list);
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * Returns an empty string instead of throwing when the resource lookup fails.
	 */
	public String getString(int resourceID)
	{
		String str = "";
		try {
			str = mContext.getString( resourceID );
		}catch (Exception e){
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * Language-to-file prefix: the four Chinese variants share "zh", "en" shares "ko", and any
	 * other language is used as is. For example, "zh-hant" reads "zh_ebook_list.dat". mCurrentLang
	 * must be set, because equals is called on it.
	 */
	private String getPrefix() {
		String prefix = mCurrentLang;
		
		if( prefix.equals("zh-hans") || prefix.equals("zh-hant") || prefix.equals("zh_hans") || prefix.equals("zh_hant") )
			prefix = "zh";
		else if(prefix.equals("en"))
			prefix = "ko";
			
		return prefix;
	}

	public void setAddress(CAddress address) {	this.mAddress = address;	}

	public CAddress getAddress() {	return mAddress;	}
	
	// Functions for eBook
	@SuppressWarnings("unchecked")
	private ArrayList<CEbook> loadEList(String fileName) {
		ArrayList<CEbook> lst = new ArrayList<CEbook>();
		String path = mContext.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
		if (new File(path + "/" + fileName).exists()) {
			FileInputStream fin = null;
			ObjectInputStream ois = null;
			try {
				fin = new FileInputStream(new File(path + "/" + fileName));
				ois = new ObjectInputStream(fin);

				lst = (ArrayList) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fin != null) {
						fin.close();
						fin = null;
					}
					if (ois != null) {
						ois.close();
						ois = null;
					}
				} catch (IOException e) {
				}

			}
		}
		return lst;
	}
	
	public ArrayList<CEbook> loadEbookList() {
		
		String prefix = getPrefix();
		return (this.loadEList(prefix + "_" + EBOOK_LIST_FILE_NAME));
		
	}
	
	public void saveEbookList(ArrayList<CEbook> obj) {
		String prefix = getPrefix();
		this.saveList(obj, prefix + "_" + EBOOK_LIST_FILE_NAME);
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<String> loadSearchedList() {
		ArrayList<String> reArray = null;
		try {
			reArray = (ArrayList<String>) loadList(SEARCHED_LIST_FILE_NAME);
		} catch (Exception e) {
		}

		return reArray;
	}

	public void saveSearchedList(ArrayList<String> list) {
		saveList(list, SEARCHED_LIST_FILE_NAME);
	}

	@SuppressWarnings("unchecked")
	public List<String> loadUserCategoryList() {
		List<String> reValue = null;
		try {
			List<String> cateList = (List<String>)loadList(USER_CATEGORY_LIST_FILE_NAME);
			if( cateList != null && cateList.size() > 0 ){
				ArrayList<CCategory> catlist = getCategoryList();
				reValue = new ArrayList<String>();
				int cateId;
				for (String item : cateList) {
					cateId = Integer.parseInt(item);
					for ( CCategory cate : catlist ){
						if( cate.getCategoryId() == cateId ){
							reValue.add(Integer.toString(cateId));
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return reValue;
	}

	/**
	 * parseContentComponent also calls this with each server's ct_list, so the list from the last
	 * parsed server that has a ct_list overwrites the user's choice.
	 */
	public void saveUserCategoryList(List<String> list) {
		saveList(list, USER_CATEGORY_LIST_FILE_NAME);
	}


	/**
	 * An unknown package name leaves an empty version string rather than null.
	 */
	private void getVersion() {
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo packageinfo = manager.getPackageInfo(mContext.getPackageName(), 0);
			mAppVersion = packageinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mAppVersion = "";
		}
	}
	
	/**
	 * The country is fixed to "au" before the asset is read. Only the first <country> whose name
	 * equals "au", ignoring case, gives coordinates. A missing asset, a parse error or a missing
	 * entry leaves loc null for the fallback below.
	 */
	private void loadDefaultLocation() {
		// falls back to a default location in Sydney
		mCurrentLocale = "au";
		setCountryCode("au");
		Location loc = null;
		// try-with-resources closes the asset stream even when parsing throws.
		try (InputStream asset = mContext.getAssets().open("country_coordinate.xml")) {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = domFactory.newDocumentBuilder();
	        Document config = builder.parse(asset);

	        NodeList nodes = config.getElementsByTagName("country");
	        for( int i=0; i<nodes.getLength(); i++ ){
	        	Element countryNode = (Element)nodes.item(i);
	        	String name = CMcXMLHelper.getSingleNodeValue(countryNode, "name");
	        	if( name.equalsIgnoreCase("au") ){
	        		String latitude = CMcXMLHelper.getSingleNodeValue(countryNode, "latitude");
	        		String longitude = CMcXMLHelper.getSingleNodeValue(countryNode, "longitude");
	        		loc = new Location("gps");
	        		loc.setLatitude(Double.parseDouble(latitude));
	        		loc.setLongitude(Double.parseDouble(longitude));
	        		break;
	        	}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block runs on every path, so mCurrentLocation is always set when this
			// returns.
			if( loc == null ){
				loc = new Location("gps");
				loc.setLatitude(-33.8689009);
				loc.setLongitude(151.2070914);
			}
			mCurrentLocation = loc;
		}
	}

	/**
	 * Parses a bundled asset (its name comes from a string resource) in the same format as the
	 * server reply. This fills the server list and the base URLs before any network call. It
	 * appends to mServerList without clearing it first.
	 */
	private void loadDefaultInitData(){
		try {
			String strFileName = mContext.getString(R.string.default_initdata_xml_file);
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc;
			try (InputStream asset = mContext.getAssets().open(strFileName)) {
				doc = builder.parse(asset);
			}

			// Servers are parsed only when the document has an r_code element; its value is not
			// checked here.
			Node node = CMcXMLHelper.getSingleNode(doc, "r_code");
			if (node != null) {
					if( doc.getElementsByTagName("cmty") != null ){
						NodeList nodesCont = doc.getElementsByTagName("cmty");
						for (int i = 0; i < nodesCont.getLength(); i++) {
							Node cmtyNode = nodesCont.item(i);
							parseContentComponent(cmtyNode);
						}
					}
					setServerInfo(mCountryCode);
			}
		}catch ( Exception e ){
			e.printStackTrace();
		}

	}

	/**
	 * Picks the first server whose country code matches, ignoring case, and otherwise the first
	 * server in the list. For example, with [kr, au] and cc "AU" it picks au; with cc "nz" it
	 * picks kr. An empty list changes nothing.
	 */
	private void setServerInfo( String cc ){
		CServer reServer = null;
		for( CServer server : mServerList ){
			String cc_code = server.getCountryCode();
			if (cc_code != null) {
				if (cc_code.equalsIgnoreCase(cc))	{
					reServer = server;
					break;
				}
			}
		}

		if( reServer == null ){
			if( !mServerList.isEmpty() ){
				reServer = mServerList.get(0);
			}
		}

		if( reServer != null ){
			mServerNo = reServer.getSeqno();
			mServerStatusCode = reServer.getStatusCode();
			mCategoryVersion = reServer.getCategoryVersion();
			mInitInterval = reServer.getInitInterval();
			mWeatherInterval = reServer.getWeatherInterval();
			mNotificationCount = reServer.getNotifcationCount();

			String url = reServer.getBaseUrl();
			// The global base and secure URLs are replaced only by values longer than one
			// character, so an empty entry keeps the previous address.
			if (url != null && url.length() > 1) {
				MyCityApplication.BASE_URL = url;
			}
			url = reServer.getSecureUrl();
			if (url != null && url.length() > 1) {
				MyCityApplication.SECURE_URL = url;
			}
		}
	}

	/******************Public functions*******************/
	public void getInitData(final Handler h) throws Exception {
		// Keeps the caller's handler only weakly. The worker reads it once at start, and later
		// calls replace the shared field without affecting a thread already running.
		mStatusHandler = new WeakReference(h);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Handler handler = mStatusHandler.get();
				//request api
				McHttpApi api = new McHttpApi(mCurrentLang);
				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("app_ver", mAppVersion));
				params.add(new McHttpParam("d_type", "android"));
				// The request always carries the app version, the device type "android", a fixed
				// api version, the country code and the current coordinates, plus the user id when
				// one is logged in.
				params.add(new McHttpParam("api_ver", "11.0") );

				if( mUserManager != null && mUserManager.getCurrentUserId() != null ){
					params.add(new McHttpParam("userid", mUserManager.getCurrentUserId() ));
				}
				params.add(new McHttpParam("cc", mCountryCode));
				params.add(new McHttpParam("my_lat", Double.toString(getCurrentLocation().getLatitude())));
				params.add(new McHttpParam("my_lng", Double.toString(getCurrentLocation().getLongitude())));

				try {
					synchronized (mServerList) {
						// The list is emptied before the request, so getServerList sees an empty
						// list while the request runs, and the list stays empty if the request
						// fails.
						mServerList.clear();
					}
					handler.obtainMessage(DOWNLOAD_STARTED).sendToTarget();
					// Get InitData
					Document doc = api.getInitData(params);
					Node node = CMcXMLHelper.getSingleNode(doc, "r_code");
					if (node != null) {
						String strRCode = node.getNodeValue();
						// A code of "0" marks the app current. Any other code keeps r_data as the
						// server message for getServerMessage. The server list is parsed in both
						// cases.
						if (strRCode.equalsIgnoreCase("0")) {
							mAppState = CMcConstant.APP_STATE_LASTEST_VERSION;
						} else {
							String msg = CMcXMLHelper.getSingleNodeValue(doc, "r_data");
							serverMessage = msg;
							Log.d("requestGet", "r_code =" + strRCode);
							mAppState = CMcConstant.APP_STATE_NEED_UPDATE;
						}

						// Parsing and the server choice happen under the list lock, so the
						// main-thread handler never sees a half-filled list.
						synchronized (mServerList) {
						if( doc.getElementsByTagName("cmty") != null ){
							NodeList nodesCont = doc.getElementsByTagName("cmty");
							for (int i = 0; i < nodesCont.getLength(); i++) {
								Node cmtyNode = nodesCont.item(i);
								parseContentComponent(cmtyNode);
							}
						}
						setServerInfo(mCountryCode);
						}

						Message msg = null;
						// A nonzero status skips the category update. Otherwise the category
						// manager runs its update on this worker thread, and its result travels in
						// arg1 for the handler.
						if( mServerStatusCode != 0 ){
							msg = handler.obtainMessage(DOWNLOAD_COMPLETE_INFO);
						}else{
							msg = handler.obtainMessage(DOWNLOAD_COMPLETE);
							boolean isUpdate = mCategoryManager.updateCategory( mServerNo, mCategoryVersion, mCountryCode );
							msg.arg1 = isUpdate ? 1 : 0;
						}
						// When the response has no r_code element, no completion message is sent;
						// the handler sees only DOWNLOAD_STARTED.
						msg.sendToTarget();
					}


				}catch (McHttpApi.McHttpApiException e) {
					lastErrorMsg = e.getMessage();
					handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
				} catch (UnknownHostException e) {
					lastErrorMsg = e.getMessage();
					handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
				} catch (Exception e) {
					lastErrorMsg = e.getMessage();
					handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
				}
			}
		}).start();
	}

	private WeakReference<Handler> mStatusHandler;

	/**
	 * Returns without a request when the token is shorter than two characters. If the token is
	 * null, length() throws to the caller; the init handler catches that.
	 */
	public void updateDevice() throws Exception {

		String strToken = getPushToken();
		if( strToken.length() < 2 ) return;
		new Thread(new Runnable(){
			public void run() {
				McHttpApi api = new McHttpApi(mCurrentLang);
				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("d_type", "android"));
				if( mUserManager != null && mUserManager.getCurrentUserId() != null ){
					params.add(new McHttpParam("userid", mUserManager.getCurrentUserId() ));
				}
				params.add(new McHttpParam("token", strToken));
				params.add(new McHttpParam("status", Integer.toString(getPushStatus())));

				// Errors only update lastErrorMsg; no handler is told how the request went.
				try {
					Document doc = api.updateDevice(params);
					Node code = CMcXMLHelper.getSingleNode(doc, "r_code");

				}catch (McHttpApi.McHttpApiException e) {
					lastErrorMsg = e.getMessage();
				} catch (UnknownHostException e) {
					lastErrorMsg = e.getMessage();
				} catch (Exception e) {
					lastErrorMsg = e.getMessage();
				}

			}}).start();
	}

	public ArrayList<CCategory> getCategoryList(){

		return mCategoryManager.getCategoryList(mCountryCode);
	}

	public CCategory getCategory( int cateNo ){
		return mCategoryManager.getCategory( cateNo );
	}

	public ArrayList<CCategory> getReadOnlyHomeCateList(){
		return mCategoryManager.getReadOnlyHomeCateList();
	}

	/**
	 * Passes null as the second argument to the category manager's screen-mode update.
	 */
	public void updateCategoryImages( int nNewScreenMode ){
		mCategoryManager.updateScreenMode( nNewScreenMode, null );		
	}

	/**
	 * Holds the list lock while the place manager reads the servers, so a running getInitData
	 * cannot clear the list at the same time.
	 */
	public ArrayList<CPlace> getServerList() throws Exception {

		synchronized (mServerList) {
			return mPlaceManager.getServerList( mContext, mServerList );
		}
	}

	public CPlace getServer( int sel ){
		return mPlaceManager.getServer( sel );
	}

	public CPlace getPlace( int sel ){
		return mPlaceManager.getPlace( sel );
	}

	public void getSearchListInThread( final Handler h,
									   String searchText,
									   CCategory category,
									   int sCType,
									   int sType,
									   int range,
									   int sort,
									   int startNo ) {

		// Every list request through the managers uses a page size of 30, starting at the given
		// startNo.
		mShopManager.getSearchListInThread(h,
				getCurrentLocation(),
				category,
				searchText, sCType,
				sType,
				range,
				sort,
				startNo,
				30,
				mCountryCode);
	}

	/**
	 * Writes the current coordinates into the caller's own map when either lat or lng is missing
	 * or empty, so the caller sees them afterwards. Both values are replaced even if only one was
	 * missing.
	 */
	public void getFilterShopListInThread(	final Handler h,
										   HashMap<String, String> subFilterOption,
										   final int tabNo,
										   final int tabSubNo,
										   int startNo ) throws CMcShopManager.McShopManagerException, Exception {
		CMcUserManager user = mUserManager;
		String uId = "";
		if( user != null ){
			if( user.getCurrentUserId() != null )
				uId = user.getCurrentUserId();
		}
		String lat = subFilterOption.get("lat");
		String lng = subFilterOption.get("lng");
		if( lat == null || ( lat != null && lat.length() < 1 ) || lng == null || ( lng != null && lng.length() < 1 ) ){
			Location currentLocation = getCurrentLocation();
			subFilterOption.put( "lat", Double.toString( currentLocation.getLatitude()) );
			subFilterOption.put( "lng", Double.toString( currentLocation.getLongitude()) );
		}
		mShopManager.getFilterShopListInThread( h,
				mAppVersion,
				subFilterOption,
				uId,
				tabNo,
				tabSubNo,
				startNo,
				30,
				mCountryCode);
	}

	/**
	 * Same as getFilterShopListInThread, but it also sets "sort" to "2" in the caller's map,
	 * replacing any sort the caller chose.
	 */
	public void getFilterShopListWithLocInThread(	final Handler h,
										HashMap<String, String> subFilterOption,
										final int tabNo,
										final int tabSubNo,
										int startNo ) throws CMcShopManager.McShopManagerException, Exception {
		CMcUserManager user = mUserManager;
		String uId = "";
		if( user != null ){
			if( user.getCurrentUserId() != null )
				uId = user.getCurrentUserId();
		}
		String lat = subFilterOption.get("lat");
		String lng = subFilterOption.get("lng");
		if( lat == null || ( lat != null && lat.length() < 1 ) || lng == null || ( lng != null && lng.length() < 1 ) ){
			Location currentLocation = getCurrentLocation();
			subFilterOption.put( "lat", Double.toString( currentLocation.getLatitude()) );
			subFilterOption.put( "lng", Double.toString( currentLocation.getLongitude()) );
		}
		subFilterOption.put("sort", String.valueOf(2));
		mShopManager.getFilterShopListInThread( h,
				mAppVersion,
				subFilterOption,
				uId,
				tabNo,
				tabSubNo,
				startNo,
				30,
				mCountryCode);
	}

	/**
	 * Returns without a request, and without any handler message, when there is no user manager or
	 * no logged-in user.
	 */
	public void getMyBoardListInThread( final Handler h,
										final int tabno,
										final int startNo ) throws CMcShopManager.McShopManagerException, Exception {
		CMcUserManager user = mUserManager;
		if (user == null) return;
		CUser cUser = user.getCurrentUser();
		if (cUser == null) return;

		mShopManager.getMyBoardListInThread( h,
				mAppVersion,
				getCurrentLocation(),
				cUser,
				tabno,
				startNo,
				30,
				mCountryCode );
	}

	/**
	 * Needs a non-null mUserManager. Without a logged-in user, an empty user id is sent.
	 */
	public void getNotifListInThread( final Handler h,
									  final int startNo ) throws CMcShopManager.McShopManagerException, Exception {
		CMcUserManager user = mUserManager;
		String uId = "";
		CUser cUser = user.getCurrentUser();
		if( cUser != null ){
			uId = cUser.getUserId();
		}
		mShopManager.getNotifListInThread(	h,
				getCurrentLocation(),
				uId,
				startNo,
				30,
				mCountryCode);
	}

	public void getNotifItemListInThread( final Handler h,
										  final String txtDate,
										  int startNo ) throws CMcShopManager.McShopManagerException, Exception {
		CMcUserManager user = mUserManager;
		String uId = "";
		CUser cUser = user.getCurrentUser();
		if( cUser != null ){
			uId = cUser.getUserId();
		}
		mShopManager.getNotifItemListInThread( h,
				getCurrentLocation(),
				uId,
				txtDate,
				startNo,
				30,
				mCountryCode);
	}

	/**
	 * Passes the current user through even when it is null, leaving that case to the shop manager.
	 */
	public void getCollectionListInThread( final Handler h,
										   int startNo ) throws CMcShopManager.McShopManagerException, Exception {
		CMcUserManager user = mUserManager;
		CUser cUser = user.getCurrentUser();
		mShopManager.getCollectionListInThread(	h,
				cUser,
				startNo,
				30,
				mCountryCode );
	}

	/**
	 * Runs on the calling thread, and so does the network call inside the shop manager, unlike the
	 * InThread methods.
	 */
	public CShopListRet getShopItem( int cateno, int itemno ) throws CMcShopManager.McShopManagerException, Exception {
		String uid = mUserManager.getCurrentUserId();
		return mShopManager.getShopItem( getCurrentLocation(),
				mAppVersion,
				uid,
				cateno,
				itemno,
				mCountryCode );
	}

	public void getCmtListInThread( 	final Handler h,
										int cateNo,
										int start_no) throws CMcShopManager.McShopManagerException, Exception {
		CMcUserManager userManager = mUserManager;
		String uid = "";
		if( userManager != null )
			if( userManager.getCurrentUserId() != null ) uid = userManager.getCurrentUserId();
		mShopManager.getCmtListInThread(	h,
				getCurrentLocation(),
				uid,
				cateNo,
				start_no,
				30,
				mCountryCode);
	}

	public void getGroupListInThread(	final Handler h,
										int cateNo,
										int b_itemNo,
										int itemNo,
										String sortType,
										int start_no) throws CMcShopManager.McShopManagerException, Exception {
		CMcUserManager userManager = mUserManager;
		String uid = "";
		if( userManager != null )
			if( userManager.getCurrentUserId() != null ) uid = userManager.getCurrentUserId();
		mShopManager.getGroupListInThread(	h,
				getCurrentLocation(),
				uid,
				cateNo,
				b_itemNo,
				itemNo,
				sortType,
				start_no,
				30,
				mCountryCode);
	}

	/**
	 * The user's saved categories are filtered against the current list first; null is passed when
	 * none are stored.
	 */
	public void getHomeListInThread(	final Handler h,
										int startNo ) throws CMcShopManager.McShopManagerException, Exception {
		CMcUserManager userManager = mUserManager;
		String uid = "";
		if( userManager != null )
			if( userManager.getCurrentUserId() != null ) uid = userManager.getCurrentUserId();
		List<String> cateList = loadUserCategoryList();
		mShopManager.homeListInThread(	h,
				getCurrentLocation(),
				uid,
				cateList,
				startNo,
				30,
				mCountryCode);
	}

	/**
	 * Synchronous like getShopItem; requires a user manager, though the user id may be null.
	 */
	public CPublisherListRet getPublisherList( CCategory cate,
											   int sortType,
											   int startNo) throws CMcShopManager.McShopManagerException, Exception {
		CMcUserManager mUser = mUserManager;
		String uid = mUser.getCurrentUserId();
		return mEbookManager.getPublisherList(	cate,
				uid,
				getCurrentLocation(),
				sortType,
				startNo,
				30,
				mCountryCode);
	}

	public CEbookListRet getEbookList(int type, 
									  int cid,
									  int sType, 
									  int startNo) throws CMcShopManager.McShopManagerException, Exception {
		CMcUserManager mUser = mUserManager;
		String uid = mUser.getCurrentUserId();
		return mEbookManager.getEbookList(type, 
				cid, 
				uid, 
				getCurrentLocation(), 
				sType, 
				startNo, 
				30, 
				mCountryCode);
	}

	/**
	 * Items with action type 4 are not checked in; checkedInShopOnly sends the check-in for any
	 * item.
	 */
	public void checkedInShop( CShop shop) {
		if ( shop.getActionType() != 4 ){
			checkedInShopTask task = new checkedInShopTask();
			task.execute( shop );
		}
	}
	/**
	 * Starts a background request and returns at once. With no logged-in user the thread ends
	 * quietly. storeType 1 sends type "s", any other value "p", and the like state goes as 1 or 0.
	 */
	public void updateLikeStatus( final int itemno, final int storeType, final boolean likeStatus ){
		new Thread(new Runnable(){
			@Override
			public void run() {
				CUser user = mUserManager.getCurrentUser();
				if( user == null ) return;
				McHttpApi api = new McHttpApi(mCurrentLang);
				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("d_type", "android"));
				params.add(new McHttpParam("userid", user.getUserId()));
				params.add(new McHttpParam("passwd", user.getPasswd()));
				params.add(new McHttpParam("item_no", String.valueOf(itemno)));
				int nStatus = likeStatus ? 1 : 0;
				params.add(new McHttpParam("status", String.valueOf(nStatus)));
				String type = "p";
				if( storeType == 1 ) type = "s";
				params.add(new McHttpParam("type", type));
				params.add(new McHttpParam("my_lat", Double.toString(getCurrentLocation().getLatitude())));
				params.add(new McHttpParam("my_lng", Double.toString(getCurrentLocation().getLongitude())));
				params.add(new McHttpParam("cc", mCountryCode));

				try {
					Document doc = api.updateLikeStatus(params);
					Node code = CMcXMLHelper.getSingleNode(doc, "r_code");
				}catch (McHttpApi.McHttpApiException e) {
					lastErrorMsg = e.getMessage();
				} catch (UnknownHostException e) {
					lastErrorMsg = e.getMessage();
				} catch (Exception e) {
					lastErrorMsg = e.getMessage();
				}
			}}).start();
	}
	/**
	 * Same as updateLikeStatus, but it sends the item as b_seqno and omits device type and
	 * location.
	 */
	public void updateCollectStatus( final int itemno, final int storeType, final boolean collectStatus ){
		new Thread(new Runnable(){
			@Override
			public void run() {
				CUser user = mUserManager.getCurrentUser();
				if( user == null ) return;
				McHttpApi api = new McHttpApi(mCurrentLang);
				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("userid", user.getUserId()));
				params.add(new McHttpParam("passwd", user.getPasswd()));
				params.add(new McHttpParam("b_seqno", String.valueOf(itemno)));
				int nStatus = collectStatus ? 1 : 0;
				params.add(new McHttpParam("status", String.valueOf(nStatus)));
				String type = "p";
				if( storeType == 1 ) type = "s";
				params.add(new McHttpParam("type", type));

				try {
					Document doc = api.updateCollectStatus(params);
					Node code = CMcXMLHelper.getSingleNode(doc, "r_code");
				}catch (McHttpApi.McHttpApiException e) {
					lastErrorMsg = e.getMessage();
				} catch (UnknownHostException e) {
					lastErrorMsg = e.getMessage();
				} catch (Exception e) {
					lastErrorMsg = e.getMessage();
				}
			}}).start();
	}
	
	public void checkedInShopOnly( CShop shop) {
		checkedInShopTask task = new checkedInShopTask();
		task.execute( shop );
	}

	/**
	 * A null category is ignored; otherwise an AsyncTask sends the category check-in.
	 */
	public void checkedInCategory( CCategory shop) {
		if( shop != null ){
			checkedInCategoryTask task = new checkedInCategoryTask();
			task.execute( shop );
		}
	}

	public void updateUserAction( CShop shop ) {
		if( shop != null ){
			userActionTask task = new userActionTask();
			task.execute( shop );
		}
	}
	
	/**
	 * Sends a user action for the item stored in mParamData, which is the last item that
	 * setParamData or setDefaultClickListener left there.
	 */
	public void updateUserActionTwitter() {
		CShop shop = getParamData();
		if( shop != null ){
			userActionTask task = new userActionTask();
			task.execute( shop );
		}
	}

	/**
	 * Like the other write calls below, this runs on the calling thread and takes the current user
	 * from the user manager at call time.
	 */
	public int addShop( CShop dataShop ) throws Exception {
		return mShopManager.addShop( dataShop,
				mCurrentLang,
				getUserManager().getCurrentUser(),
				mCountryCode );
	}

	public int updateShop( CShop dataShop ) throws Exception {
		return mShopManager.updateShop( dataShop,
				mCurrentLang,
				getUserManager().getCurrentUser(),
				mCountryCode );
	}

	/**
	 * Personal ads also pass the current locale, which the other shop writes do not.
	 */
	public int addPersonalAd( CShop dataShop ) throws Exception {
		return mShopManager.addPersonalAd( dataShop,
				mCurrentLang,
				getUserManager().getCurrentUser(),
				mCountryCode,
				mCurrentLocale );
	}

	public int updatePersonalAd( CShop dataShop ) throws Exception {
		return mShopManager.updatePersonalAd( dataShop,
				mCurrentLang,
				getUserManager().getCurrentUser(),
				mCountryCode,
				mCurrentLocale );
	}

	public boolean deleteShop( CShop dataShop ) throws Exception {
		return mShopManager.deleteShop(	dataShop.getStoreId(), getUserManager().getCurrentUser() );
	}

	public boolean deletePhoto( CShop dataShop, String imagePos, String delType ) throws Exception {
		return mShopManager.deletePhoto(	dataShop.getStoreId(), imagePos, delType, getUserManager().getCurrentUser() );
	}

	public boolean deletePersonalAd( CShop dataShop ) throws Exception {
		return mShopManager.deletePersonalAd(	dataShop.getStoreId(), getUserManager().getCurrentUser() );
	}

	public int addEvent( CEvent event ) throws Exception {
		return mShopManager.addEvent( event,	getUserManager().getCurrentUser() );
	}

	public int updateEvent( CEvent event ) throws Exception {
		return mShopManager.updateEvent(	event,	getUserManager().getCurrentUser() );
	}

	public CReviewResult userCommentReview( 	int storeId,
												float rate,
												String strComment,
												int categoryType ) throws Exception {
		return mShopManager.userCommentReview(	getUserManager().getCurrentUser(),
				storeId,
				rate,
				strComment,
				categoryType );
	}
	
	/******************Private functions*******************/
	private void parseContentComponent(Node contentNode) {
		// Builds one CServer from a cmty element and appends it to mServerList. Absent or empty
		// fields keep CServer's defaults. Numeric fields go through Integer.parseInt, so a
		// non-numeric value throws: getInitData then reports DOWNLOAD_FAILED, and
		// loadDefaultInitData prints the error.
		CServer server = new CServer();
		Node node;
		Element childNode = (Element)contentNode;
		node = CMcXMLHelper.getSingleNode(childNode, "c_no");
		if (node != null)	{
			server.setSeqno(Integer.parseInt(node.getNodeValue()));
		}
		String title = CMcXMLHelper.getSingleNodeValue(childNode, "c_name");
		if (title != null && title.length() > 0) {
			server.setTitle(title);
		}
		String language = CMcXMLHelper.getSingleNodeValue(childNode, "c_lng");
		if (language != null && language.length() > 0) {
			server.setLanguage(language);
		}
		String timezone = CMcXMLHelper.getSingleNodeValue(childNode, "c_tz");
		if (timezone != null && timezone.length() > 0) {
			server.setTimeZone(timezone);
		}

		String ccode = CMcXMLHelper.getSingleNodeValue(childNode, "cc");
		if (ccode != null && ccode.length() > 0) {
			server.setCountryCode(ccode);
		}
		// getElementsByTagName searches all descendants, and only the first matching c_pt, ver,
		// c_url or status element is read.
		NodeList pt = childNode.getElementsByTagName("c_pt");
		if(pt.getLength() > 0 ){
			Element ptNode = (Element)pt.item(0);
			node = CMcXMLHelper.getSingleNode(ptNode, "u_ivl");
			if (node != null)	server.setInitInterval(Integer.parseInt(node.getNodeValue()));
			node = CMcXMLHelper.getSingleNode(ptNode, "uw_ivl");
			if (node != null)	server.setWeatherInterval(Integer.parseInt(node.getNodeValue()));
			node = CMcXMLHelper.getSingleNode(ptNode, "nt_cnt");
			if (node != null)	server.setNotifcationCount(Integer.parseInt(node.getNodeValue()));
		}
		
		NodeList ver = childNode.getElementsByTagName("ver");
		if(ver.getLength() > 0 ){
			Element verNode = (Element)ver.item(0);
			String data = CMcXMLHelper.getSingleNodeValue(verNode, "cate");
			if (data != null && data.length() > 0) {
				server.setCategoryVersion(data);
			}
			data = CMcXMLHelper.getSingleNodeValue(verNode, "ios");
			if (data != null && data.length() > 0) {
				server.setIOSVersion(data);
			}
			data = CMcXMLHelper.getSingleNodeValue(verNode, "ad");
			if (data != null && data.length() > 0) {
				server.setAndroidVersion(data);
			}
		}


		NodeList urls = childNode.getElementsByTagName("c_url");
		if(urls.getLength() > 0 ){
			Element urlNode = (Element)urls.item(0);
			String data = CMcXMLHelper.getSingleNodeValue(urlNode, "url");
			if (data != null && data.length() > 0) {
				server.setBaseUrl(data);
			}
			data = CMcXMLHelper.getSingleNodeValue(urlNode, "surl");
			if (data != null && data.length() > 0) {
				server.setSecureUrl(data);
			}
		}

		NodeList status = childNode.getElementsByTagName("status");
		if(status.getLength() > 0 ){
			Element statusNode = (Element)status.item(0);
			node = CMcXMLHelper.getSingleNode(statusNode, "code");
			if (node != null)	{
				server.setStatusCode(Integer.parseInt(node.getNodeValue()));
			}
			String data = CMcXMLHelper.getSingleNodeValue(statusNode, "subject");
			if (data != null && data.length() > 0) {
				server.setStatusSubject(data);
			}
			data = CMcXMLHelper.getSingleNodeValue(statusNode, "content");
			if (data != null && data.length() > 0) {
				server.setStatusContent(data);
			}
 		}

		// Semicolon-separated category ids. For example, "3;7;12" becomes ["3","7","12"], is set
		// on the server and is also saved as the user's category list.
		String cateList = CMcXMLHelper.getSingleNodeValue(childNode, "ct_list");
		if (cateList != null) {
			if( cateList.length() > 0 ) {
				List<String> list = Arrays.asList(cateList.split(";"));
				server.setCateList(list);
				saveUserCategoryList(list);
			}
		}

		mServerList.add(server);
	}

	/**
	 * The locale is set to the country code too, and the user manager singleton gets the new code.
	 */
	public void setCountryCode( String cc ) {
		mCountryCode = cc;
		setCurrentLocale( cc );
		CMcUserManager.getInstance(mContext).setCountryCode(cc);
	}
	
	/**
	 * A null location is replaced by the same fixed default coordinates that getCurrentLocation
	 * uses.
	 */
	public void setCurrentLocation( Location loc ){
		if( loc == null ){
			loc = new Location("gps");
			loc.setLatitude(-33.8689009);
			loc.setLongitude(151.2070914);
		}
		mCurrentLocation = loc;
	}

	/**
	 * A latitude or longitude of exactly 0 counts as unset and is rebuilt from mCurrentLocation.
	 * That field must already be set, for example by initDataManager.
	 */
	public LatLng getLastCoordinate() {
		if( mLastCoordinate == null || 
			( mLastCoordinate != null && 
			 ( mLastCoordinate.latitude ==  0 || mLastCoordinate.longitude ==  0 ) ) ) {
			mLastCoordinate = new LatLng( mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude() );
		}
		
		return mLastCoordinate;
	}

	/**
	 * Stores a copy of the value. Null or a zero component clears the field, and the next get
	 * refills it from the current location.
	 */
	public void setLastCoordinate( LatLng value ) {
		if( value != null && value.latitude != 0.0 && value.longitude != 0.0 )
			mLastCoordinate = new LatLng( value.latitude, value.longitude );
		else
			mLastCoordinate = null;
	}
	
	public int getAppState() { return mAppState; }

	public CMcUserManager getUserManager(){ return mUserManager; }

	/**
	 * Returns "ko" for a null language without storing it, so the field itself stays null.
	 */
	public String getCurrentLang() {
		if( mCurrentLang == null){
			return "ko";
		}
		return mCurrentLang;
	}

	/**
	 * Null or empty values are ignored. Only the shop, category, place and user managers get the
	 * new language.
	 */
	public void setCurrentLang(String currentLang) {
		if( currentLang != null && currentLang.length() > 0 ){ 
			mCurrentLang = currentLang;
			mShopManager.setCurrentLang(mCurrentLang);
			mCategoryManager.setCurrentLang(mCurrentLang);
			mPlaceManager.setCurrentLang(mCurrentLang);
			mUserManager.setCurrentLang(mCurrentLang);
		}
	}

	public CShop getParamData() {	return mParamData;	}

	public void setParamData(CShop paramData) {	this.mParamData = paramData;	}

	/**
	 * Creates the default location on first use, so callers always receive a non-null Location.
	 */
	public Location getCurrentLocation() 	{
		if( mCurrentLocation == null ){
			mCurrentLocation = new Location("gps");
			mCurrentLocation.setLatitude(-33.8689009);
			mCurrentLocation.setLongitude(151.2070914);
		}
		return mCurrentLocation;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	/**
	 * Raises any value below 10 to 20 and stores it. For example, the initial 0 or a set 5 both
	 * read as 20, while 15 stays 15.
	 */
	public int getDistance() {
		if (distance < 10)
			distance = 20;
		return distance;
	}

	public void setDistance(int distance) {	this.distance = distance;	}

	public String getCurrentLocale() {
		if( mCurrentLocale != null )
			return mCurrentLocale;
		return "";
	}

	public void setCurrentLocale(String currentLocale) {	this.mCurrentLocale = currentLocale;	}


	public String getServerMessage() {	return serverMessage;	}

	/**
	 * Returns "today", "yesterday" or "the day before" for whole-day differences, and otherwise a
	 * short or full formatted date. Returns null when the string cannot be parsed.
	 */
	public String getBetweenDates(String creationDate, boolean full) {
		mContext.getString(R.string.sunday);
		mContext.getString(R.string.monday);
		mContext.getString(R.string.tuesday);
		mContext.getString(R.string.wednesday);
		mContext.getString(R.string.thursday);
		mContext.getString(R.string.friday);
		mContext.getString(R.string.saturday);
		String result = null;
		try {
			Date today = new Date();
			// Parses to local midnight of the given day. parse(String) ignores trailing text, so
			// "yyyy-MM-dd HH:mm:ss" input also works and only the date counts.
			Date created = new SimpleDateFormat("yyyy-MM-dd").parse(creationDate);
			Calendar todayCal = Calendar.getInstance();
			todayCal.setTime(today);
			Calendar createdCal = Calendar.getInstance();
			createdCal.setTime(created);
			createdCal.get(Calendar.DAY_OF_WEEK);
			long diff = todayCal.getTimeInMillis() - createdCal.getTimeInMillis();
			// 86,400,000 ms is one day, and integer division drops the remainder. For example,
			// creation yesterday and now 10:00 gives 34 hours, which is 1 day. A date less than a
			// day in the future also truncates to 0, giving "today".
			long days = diff / 86400000L;
			if( days == 0 ) {
				result = mContext.getString(R.string.today);
			} else if( days == 1 ) {
				result = mContext.getString(R.string.yesterday);
			} else if( days == 2 ) {
				result = mContext.getString(R.string.thebeforeyesterday);
			} else {
				result = full ? dispLongFormat.format(created) : dispShortFormat.format(created);
				// Dates more than a day in the future give negative days and reach this branch; a
				// negative diff then replaces the formatted date with "today".
				if( diff < 0 )
					result = mContext.getString(R.string.today);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The day count runs from midnight of the creation day, while hours and minutes run from the
	 * exact time. For example, created today at 08:30: at 10:15 hours is 1 (the an-hour-ago text),
	 * at 13:00 hours is 4 and the text stays "today", and at 08:40 it is 10 minutes.
	 */
	public String getRemainTimes(String creationDate) {
		mContext.getString(R.string.sunday);
		mContext.getString(R.string.monday);
		mContext.getString(R.string.tuesday);
		mContext.getString(R.string.wednesday);
		mContext.getString(R.string.thursday);
		mContext.getString(R.string.friday);
		mContext.getString(R.string.saturday);
		String result = null;
		try {
			Date now = new Date();
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
			// A date-only string fails this parse and returns null, because the full timestamp
			// format is required here.
			Date created = timeFormat.parse(creationDate);
			Date createdDay = dayFormat.parse(creationDate);
			Calendar nowCal = Calendar.getInstance();
			nowCal.setTime(now);
			Calendar createdCal = Calendar.getInstance();
			createdCal.setTime(created);
			Calendar createdDayCal = Calendar.getInstance();
			createdDayCal.setTime(createdDay);
			long nowMillis = nowCal.getTimeInMillis();
			long createdMillis = createdCal.getTimeInMillis();
			long dayDiff = nowMillis - createdDayCal.getTimeInMillis();
			long days = dayDiff / 86400000L;
			long seconds = (nowMillis - createdMillis) / 1000L;
			long minutes = seconds / 60L;
			long hours = seconds / 3600L;
			if( days == 0 ) {
				String text = mContext.getString(R.string.today);
				if( hours > 0 ) {
					if( hours == 1 )
						return String.format(mContext.getString(R.string.an_hour_ago), hours);
					// Two or three hours use the hours-ago text. Four or more within the same
					// calendar day keep plain "today".
					if( hours < 4 )
						text = String.format(mContext.getString(R.string.hours_ago), hours);
					return text;
				}
				if( minutes >= 0 ) {
					// Zero minutes is shown as 1, so something just created reads as one minute
					// ago. A future time today has negative minutes and shows "today".
					long shown = minutes == 0 ? 1L : minutes;
					text = String.format(mContext.getString(R.string.minutes_ago), shown);
				}
				return text;
			}
			if( days == 1 )
				return mContext.getString(R.string.yesterday);
			if( days == 2 )
				return mContext.getString(R.string.thebeforeyesterday);
			result = dispShortFormat.format(created);
			// A creation day in the future gives a negative day difference, which returns "today"
			// instead of the formatted date.
			if( dayDiff < 0 )
				return mContext.getString(R.string.today);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fire-and-forget: only the first argument is used, errors are printed, and no result reaches
	 * the caller.
	 */
	class userActionTask extends AsyncTask<CShop, String, Void> {
		@Override
		protected Void doInBackground(CShop... shop) {
			try {
				CShop dataShop = shop[0];
				int categoryId = dataShop.getCategoryId();
				int itemNo = dataShop.getStoreId();
				CMcUserManager user = mUserManager;
				String uid = user.getCurrentUserId();

				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("d_type", "android"));
				params.add(new McHttpParam("userid", uid));
				params.add(new McHttpParam("my_lat", String.valueOf(getCurrentLocation().getLatitude())));
				params.add(new McHttpParam("my_lng", String.valueOf(getCurrentLocation().getLongitude())));
				params.add(new McHttpParam("cate_no", String.valueOf(categoryId)));
				params.add(new McHttpParam("item_no", String.valueOf(itemNo)));
				params.add(new McHttpParam("cc", mCountryCode));

				McHttpApi api = new McHttpApi(mCurrentLang);
				api.userAction(params);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {	}

		@Override
		protected void onProgressUpdate(String... values) {	}

		@Override
		protected void onPostExecute(Void result) {	}
	}

	/**
	 * Sends an empty userid and puts the current user's id in l_uid.
	 */
	class checkedInCategoryTask extends AsyncTask<CCategory, String, Void> {
		@Override
		protected Void doInBackground(CCategory... list) {
			try {
				CCategory dataShop = list[0];
				int cateNo = dataShop.getCategoryId();
				String sourceId = mUserManager.getCurrentUserId();

				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("d_type", "android"));
				params.add(new McHttpParam("userid", ""));
				params.add(new McHttpParam("l_uid", sourceId));
				params.add(new McHttpParam("my_lat", String.valueOf(getCurrentLocation().getLatitude())));
				params.add(new McHttpParam("my_lng", String.valueOf(getCurrentLocation().getLongitude())));
				params.add(new McHttpParam("cate_no", String.valueOf(cateNo)));
				params.add(new McHttpParam("cc", mCountryCode));

				McHttpApi api = new McHttpApi(mCurrentLang);
				api.checkedIn(params);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {	}

		@Override
		protected void onProgressUpdate(String... values) {	}

		@Override
		protected void onPostExecute(Void result) {	}
	}

	/**
	 * Sends the item owner's id as userid and the viewing user's id as l_uid, together with the
	 * category, the item and the current coordinates.
	 */
	class checkedInShopTask extends AsyncTask<CShop, String, Void> {
		@Override
		protected Void doInBackground(CShop... shop) {
			try {
				CShop dataShop = shop[0];
				int categoryId = dataShop.getCategoryId();
				int itemNo = dataShop.getStoreId();
				String userid = dataShop.getUserid();
				String sourceId = mUserManager.getCurrentUserId();

				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("d_type", "android"));
				params.add(new McHttpParam("userid", userid));
				params.add(new McHttpParam("l_uid", sourceId));
				params.add(new McHttpParam("my_lat", String.valueOf(getCurrentLocation().getLatitude())));
				params.add(new McHttpParam("my_lng", String.valueOf(getCurrentLocation().getLongitude())));
				params.add(new McHttpParam("cate_no", String.valueOf(categoryId)));
				params.add(new McHttpParam("item_no", String.valueOf(itemNo)));
				params.add(new McHttpParam("cc", mCountryCode));

				McHttpApi api = new McHttpApi(mCurrentLang);
				api.checkedIn(params);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {	}

		@Override
		protected void onProgressUpdate(String... values) {	}

		@Override
		protected void onPostExecute(Void result) {	}
	}

	/**
	 * String fields are copied as returned, while numeric fields are set only when non-empty. A
	 * non-numeric number throws, which getBoardReviewList reports as DOWNLOAD_FAILED.
	 */
	private CReview parseBoardReview(Node reviewNode) {
		CReview review = new CReview();
		Element itemNode = (Element)reviewNode;
		review.setUserId(CMcXMLHelper.getSingleNodeValue(itemNode, "u_id"));
		review.setUserName(CMcXMLHelper.getSingleNodeValue(itemNode, "u_name"));
		review.setPictureServer(CMcXMLHelper.getSingleNodeValue(itemNode, "picture"));
		String text = CMcXMLHelper.getSingleNodeValue(itemNode, "r_seqno");
		if (text != null && text.length() > 0) {
			review.setReviewSeqno(Integer.parseInt(text));
		}
		text = CMcXMLHelper.getSingleNodeValue(itemNode, "r_type");
		if (text != null && text.length() > 0) {
			review.setReviewType(Integer.parseInt(text));
		}
		text = CMcXMLHelper.getSingleNodeValue(itemNode, "r_cnt");
		if (text != null && text.length() > 0) {
			review.setReviewCount(Integer.parseInt(text));
		}
		text = CMcXMLHelper.getSingleNodeValue(itemNode, "r_status");
		if (text != null && text.length() > 0) {
			review.setReviewStatus(Integer.parseInt(text));
		}
		text = CMcXMLHelper.getSingleNodeValue(itemNode, "r_total");
		if (text != null && text.length() > 0) {
			review.setRestrictedTotalCount(Integer.parseInt(text));
		}
		text = CMcXMLHelper.getSingleNodeValue(itemNode, "cate_no");
		if (text != null && text.length() > 0) {
			review.setCategoryId(Integer.parseInt(text));
		}
		text = CMcXMLHelper.getSingleNodeValue(itemNode, "b_seqno");
		if (text != null && text.length() > 0) {
			review.setBoardSeqno(Integer.parseInt(text));
		}
		review.setBoardTitle(CMcXMLHelper.getSingleNodeValue(itemNode, "b_title"));
		review.setReviewDate(CMcXMLHelper.getSingleNodeValue(itemNode, "idate"));
		text = CMcXMLHelper.getSingleNodeValue(itemNode, "rate");
		if (text != null && text.length() > 0) {
			review.setRate(Float.parseFloat(text));
		}
		review.setComment(CMcXMLHelper.getSingleNodeValue(itemNode, "comment"));
		return review;
	}
	
	private WeakReference<Handler> mReviewHandler;
	/**
	 * type 1 asks for "s" reviews and any other value for "p". The total comes from the count
	 * attribute of the first ireviews element, so it can exceed the number of reviews in this
	 * page. A reply without that element throws and sends DOWNLOAD_FAILED.
	 */
	public void getBoardReviewList(final Handler h, final int seqno, final int type, final int startno, final int limit) throws Exception {
		mReviewHandler = new WeakReference(h);
		new Thread(new Runnable() {			
			public void run() {
				final Handler handler = mReviewHandler.get();
				String shopType = "p";
				if (type == 1) shopType = "s";				
				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("cmd_type", "gb"));
				params.add(new McHttpParam("b_seqno", String.valueOf(seqno)));
				params.add(new McHttpParam("type", shopType));
				params.add(new McHttpParam("start_no", String.valueOf(startno)));
				params.add(new McHttpParam("limit", String.valueOf(limit)));
				
				McHttpApi api = new McHttpApi(mCurrentLang);
				try {
					handler.obtainMessage(DOWNLOAD_STARTED).sendToTarget();
					
					Document doc = api.getBoardReview(params);
					
					Node code = CMcXMLHelper.getSingleNode(doc, "r_code");
					if (code != null) {
						String codeType = code.getNodeValue();
						if (codeType.equalsIgnoreCase("0")) {
							
						    CReviewListRet reviewlistRet = new CReviewListRet();
						    
						    ArrayList<CReview> reviewArray = new ArrayList<CReview>();
						    Node reviewsNode = doc.getElementsByTagName("ireviews").item(0);
							NamedNodeMap attrs = reviewsNode.getAttributes();
							Node attrNode = attrs.getNamedItem("count");
							String attrValue = attrNode.getNodeValue();
							int count = Integer.parseInt(attrValue);
							
							NodeList reviewList = doc.getElementsByTagName("ireview");
							for (int j = 0; j < reviewList.getLength(); ++j) {
								Node reviewNode = reviewList.item(j);
								CReview review = parseBoardReview(reviewNode);

								reviewArray.add(review);
							}
							reviewlistRet.setReviewList(reviewArray);
							reviewlistRet.setCount(count);
							
							Message msg = handler.obtainMessage(DOWNLOAD_COMPLETE);
							msg.obj = reviewlistRet;
							msg.sendToTarget();
						}else {
							Log.d("requestGet", "r_code =" + codeType);
							handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
						}
					}
				}catch (Exception e) {
					handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
				}
			}}).start();
	}
	

	
	public void detailAdvInfo( final Handler h, 
							   final int cateNo, 
							   final int itemNo ) throws Exception {
		CMcUserManager userManager = mUserManager;
		String uid = "";
		if( userManager != null )
			if( userManager.getCurrentUserId() != null ) uid = userManager.getCurrentUserId();
		mShopManager.detailAdvInThread( h,
				getCurrentLocation(),
				uid,
				cateNo,
				itemNo,
				mCountryCode);
	}
	
	/**
	 * Returns true for any existing path, whether it is a file or a directory.
	 */
	private boolean isExistFile( String filename ) {
		File file = new File( filename );
		if( file != null ) {
			if( file.exists() ) {
				return true;
			}
		}
		
		return false;
	}
	
	private WeakReference<Handler> mUGCHandler;	
	/**
	 * The local restriction record is written only after userReportUGC returns without throwing,
	 * so a failed request leaves no local report. The item number goes into the record as the
	 * board seqno.
	 */
	public void doReportContent(final Handler h, final String ruserId, final int cate_no, final int item_no, final int review_no, final int type) throws Exception {
		mUGCHandler = new WeakReference(h);
		new Thread(new Runnable() {			
			public void run() {
				final Handler handler = mUGCHandler.get();
				
				String uid = "";
				if (mUserManager != null && mUserManager.getCurrentUserId() != null) {
					uid = mUserManager.getCurrentUserId();
				}
				
				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("d_type", "android"));
				params.add(new McHttpParam("userid", uid));
				params.add(new McHttpParam("r_userid", ruserId));
				params.add(new McHttpParam("cate_no", String.valueOf(cate_no)));
				params.add(new McHttpParam("item_no", String.valueOf(item_no)));
				params.add(new McHttpParam("r_seqno", String.valueOf(review_no)));
				params.add(new McHttpParam("r_type", String.valueOf(type)));
				params.add(new McHttpParam("cc", mCountryCode));
				
				McHttpApi api = new McHttpApi(mCurrentLang);
				try {
					handler.obtainMessage(DOWNLOAD_STARTED).sendToTarget();
					
					api.userReportUGC(params);					
					
					CUGCRestrictedData data = new CUGCRestrictedData();
					data.setBoardSeqno(item_no);
					data.setReviewSeqno(review_no);
					// The reported user id is stored only when it is non-empty; otherwise the
					// record carries only the board and review numbers.
					if (ruserId != null && ruserId.length() > 0) data.setBlockedUserId(ruserId);
					data.setReported(true);
					reportUGC(data);

					// Sent once the record is stored, so the screen that refreshes on it shows the report.
					Message msg = handler.obtainMessage(DOWNLOAD_COMPLETE);
					msg.sendToTarget();
				}catch (Exception e) {
					handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
				}
			}}).start();
	}

	private WeakReference<Handler> mDownloadHandler;
	/**
	 * Reuses a file already on disk, preferring fileFullName over fileName in fileDir. Otherwise
	 * it downloads urlPath+fileName into a temporary file and renames it. The handler receives
	 * STARTED, then progress messages with what 2, then COMPLETE with the path; it gets -2 when
	 * free space is short and FAILED on errors.
	 */
	public void downloadFile(final Handler h, final String urlPath, final String fileDir, final String fileName, final String fileFullName) throws Exception {
		// A local weak reference captured by this thread, so a later download cannot swap the
		// handler out from under this one.
		final WeakReference<Handler> downloadHandler = new WeakReference<Handler>(h);
		mDownloadHandler = downloadHandler;
		new Thread(new Runnable() {			
			public void run() {
				final Handler handler = downloadHandler.get(); 

				String tmpFileName;
				File file;
				FileOutputStream output;
				String sURL;
				McHttpApi api;
				try {

					String fullFileName = fileDir + "/" + fileFullName;
					String defaultFileName = fileDir + "/" + fileName;
					// Existing files finish at once with their path and make no network call.
					if( isExistFile( fullFileName ) ) {
						Message msg = handler.obtainMessage(DOWNLOAD_COMPLETE);
						msg.obj = fullFileName;
						msg.sendToTarget();
						return;
					} else if( isExistFile( defaultFileName ) ) {
						Message msg = handler.obtainMessage(DOWNLOAD_COMPLETE);
						msg.obj = defaultFileName;
						msg.sendToTarget();
						return;
					}

                    tmpFileName = fileName;
                    // The data goes to fileName plus ".tmp", so a partial download never sits
                    // under the final name. A leftover temp file is removed first.
                    String tmpFile =  fileDir + "/" + tmpFileName + ".tmp" ;                             
                    file = new File(tmpFile);                             
                    if(file.exists()) {                                 
                                    file.delete();
                    }                             
                    output = new FileOutputStream(file);
                    // The URL is plain concatenation, so urlPath must already end with the
                    // separator. For example, a base ending in "/books/" plus "a.pdf".
                    sURL = urlPath + tmpFileName;                            
                    api = new McHttpApi(mCurrentLang);                             
				} catch (Exception e) {
					handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
					return;
				}

				InputStream input = null;
				try {
					long total = 0;
					int fileLen = 0;
                    handler.obtainMessage(DOWNLOAD_STARTED).sendToTarget();
                    input = api.downloadData(sURL);
					// fileLen is read from the api after downloadData has run. getFreeSpace
					// reports bytes free on the temp file's partition, and a larger download stops
					// with message -2.
					fileLen = api.fileLength;
					Log.d("eBook Size", String.format("%d:%d", fileLen, file.getFreeSpace() ));
					if( fileLen > file.getFreeSpace() ){
						handler.obtainMessage( -2 ).sendToTarget();
						output.flush();
                        output.close();
                        return;
					}
                    byte[] buffer = new byte[1024];
                    int len = input.read(buffer);
                    total += len;
                    while(len != -1) {                                            
						output.write(buffer, 0, len);
						len = input.read(buffer);
						total += len;
						if( fileLen > 0 ) {
							// The product is computed in long before the int cast, so large files
							// do not overflow. For example, 524,288 of 2,097,152 bytes gives 25.
							// Progress is sent only when the length is known (above 0).
							int percentage = (int)((total * 100) / fileLen);
							int progress = (360 * percentage) / 100;
							
							Message progressMsg = handler.obtainMessage(2);
							progressMsg.obj = String.valueOf(percentage);
							progressMsg.sendToTarget();
						}
						
                    }                             
                    output.flush();                             
                    output.close();
                    
                    String fName = fileDir + "/" + tmpFileName;
                    File tmpfile = new File(fName);                             
                    if(tmpfile.exists()) {                     
                            tmpfile.delete();
                    }                             
                    // Any earlier file with the final name is deleted first so the rename can take
                    // its place.
                    file.renameTo(tmpfile);
 					
                    Message msg = handler.obtainMessage(DOWNLOAD_COMPLETE);
					msg.obj = fName;
					msg.sendToTarget();					
				} catch (McHttpApi.McHttpApiException e) {
                    try {
						output.flush();
						output.close();
						e.printStackTrace();
						handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
					} catch (Exception e1) {
						handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
					}
				} catch (IOException e) {
					try {
						output.flush();
						output.close();
						e.printStackTrace();
						handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
					} catch (Exception e1) {
						handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
					}
				} catch (Exception e) {
					try {
						output.flush();
						output.close();
						e.printStackTrace();
						handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
					} catch (Exception e1) {
						handler.obtainMessage(DOWNLOAD_FAILED).sendToTarget();
					}
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
			}}).start();		
	}	
		
	/**
	 * Tries reverse geocoding up to ten times. The location is set whatever the outcome, and arg1
	 * is 1 only when the country changed. obj holds the address, which may be null. Errors after
	 * the location is set still end in THREAD_FAILED.
	 */
	public void updateWithNewLocation(final Handler h, final Location location) throws Exception {
		mThreadHandler = new WeakReference(h);
		new Thread(new Runnable(){
			public void run() {
				final Handler handler = mThreadHandler.get();
				CAddress addr = null;
				try {
					handler.obtainMessage(THREAD_STARTED).sendToTarget();
					int count = 0;
					while ( addr == null && count != 10 ) { // up to 10 attempts, 2 seconds apart
						addr = CMcHelper.getAddressbyLocation( location, mContext, false, getCurrentLocale());
						++count;
						// The sleep also follows a successful lookup, so each call takes at least
						// 2 seconds, and up to about 20 seconds plus lookup time when every
						// attempt fails.
						Thread.sleep( 2000 );
					}
					int newAddr = 0;
					setCurrentLocation( location );
					if( addr != null && addr.getCountryCode().length() > 0 ){
						setAddress( addr );
						String ccode = getCountryCode();
						// Case-sensitive compare, so "AU" against a stored "au" counts as a change
						// and sets newAddr to 1.
						if( !ccode.equals(addr.getCountryCode()) ) {
							setCountryCode(addr.getCountryCode());
							newAddr = 1;
						}
					}

					Message msg = handler.obtainMessage(THREAD_COMPLETE);
					msg.arg1 = newAddr;
					msg.obj = addr;
					msg.sendToTarget();
				} catch (Exception e) {
					lastErrorMsg = e.getMessage();
					handler.obtainMessage(THREAD_FAILED).sendToTarget();
				}
			}}).start();

	} 

	private WeakReference<Handler> mThreadHandler;
	/**
	 * Runs its own thread instead of going through the shop manager. Each fl_d element becomes one
	 * map. A non-zero r_code sends THREAD_FAILED, and a reply with no r_code sends nothing after
	 * THREAD_STARTED.
	 */
	public void getLocationListInThread( 	final Handler h,
											final int cateNo,
											final String state,
											int startNo) throws CMcShopManager.McShopManagerException, Exception {
		mFilterLocationListHandler = new WeakReference(h);
		new Thread(new Runnable(){
			public void run() {
				final Handler handler = mFilterLocationListHandler.get();
				Location location = getCurrentLocation();
				CMcUserManager userManager = mUserManager;
				String uid = "";
				if( userManager != null )
					if( userManager.getCurrentUserId() != null ) uid = userManager.getCurrentUserId();

				McHttpApi api = new McHttpApi(mCurrentLang);
				ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();
				params.add(new McHttpParam("d_type", "android"));
				params.add(new McHttpParam("ver", mAppVersion));
				params.add(new McHttpParam("userid", uid));
				params.add(new McHttpParam("my_lat", String.valueOf(location.getLatitude())));
				params.add(new McHttpParam("my_lng", String.valueOf(location.getLongitude())));
				params.add(new McHttpParam("cate_no", String.valueOf(cateNo)));
				params.add(new McHttpParam("state", state));
				params.add(new McHttpParam("start_no", String.valueOf(startNo) ));
				params.add(new McHttpParam("cc", mCountryCode));

				ArrayList<HashMap<String, String>> reArray = new ArrayList<HashMap<String, String>>();
				try {
					handler.obtainMessage(THREAD_STARTED).sendToTarget();
					Document doc = api.getLocationList(params);
					Node code = CMcXMLHelper.getSingleNode(doc, "r_code");
					if (code != null) {
						String strCode = code.getNodeValue();
						if (strCode.equalsIgnoreCase("0")) {
							NodeList children = doc.getElementsByTagName("ifilter_loc");
							NodeList nodesCont = doc.getElementsByTagName("fl_d");
							for (int i = 0; i < nodesCont.getLength(); i++) {
								Node shopNode = nodesCont.item(i);
								HashMap<String, String> map = parseLoationComponents(shopNode);
								reArray.add(map);
							}
							Message msg = handler.obtainMessage(THREAD_COMPLETE);
							msg.obj = reArray;
							msg.sendToTarget();
						} else {
							handler.obtainMessage(THREAD_FAILED).sendToTarget();
						}
					}
				} catch (Exception e) {
					Log.e("getShopList", e.getMessage(), e);
					handler.obtainMessage(THREAD_FAILED).sendToTarget();
				}
			}}).start();
	}

	/**
	 * Missing values become empty strings, so every map always has all five keys: suburb, state,
	 * post, lat and lng.
	 */
	private HashMap<String, String> parseLoationComponents(Node node) {
		Element childNode = (Element)node;
		HashMap<String, String> map = new HashMap<String, String>();
		String suburb = CMcXMLHelper.getSingleNodeValue(childNode, "suburb");
		if( suburb == null ) suburb = "";
		map.put("suburb", suburb);
		String state = CMcXMLHelper.getSingleNodeValue(childNode, "state");
		if( state == null ) state = "";
		map.put("state", state);
		String post = CMcXMLHelper.getSingleNodeValue(childNode, "post");
		if( post == null ) post = "";
		map.put("post", post);
		String lat = CMcXMLHelper.getSingleNodeValue(childNode, "lat");
		if( lat == null ) lat = "";
		map.put("lat", lat);
		String lng = CMcXMLHelper.getSingleNodeValue(childNode, "lng");
		if( lng == null ) lng = "";
		map.put("lng", lng);
		return map;
	}

	private WeakReference<Handler> mFilterLocationListHandler;

	public void addPoll( Handler h, final CPoll boardData ) throws Exception {
		CUser currentUser = mUserManager.getCurrentUser();
		mShopManager.addPoll(h, boardData, currentUser, mCurrentLocale );
	}
	
	/**
	 * Requires a logged-in user, since the user id and password are read without a null check. It
	 * passes the mCurrentLocation field directly rather than through getCurrentLocation.
	 */
	public void resultPoll( Handler h, int seqno ) throws Exception {
		CUser currentUser = mUserManager.getCurrentUser();
		mShopManager.resultPoll( h,
				seqno,
				currentUser.getUserId(),
				currentUser.getPasswd(),
				mCurrentLocation,
				mCountryCode );
	}
	
	/**
	 * One key-to-pin pair read from the raw pin resource.
	 */
	private class CPinInfo 	{
		String mKey;
		String mPinName;
	}
	private ArrayList<CPinInfo> mPinList;
	
	/**
	 * Loads only once per instance. The list is created before parsing, so a parse failure leaves
	 * it empty or partial, and no later call retries.
	 */
	public void loadPinInfo() 	{
		try {
			if( mPinList == null ) {
				mPinList = new ArrayList<CPinInfo>();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc;
				try (InputStream inputStream = mContext.getResources().openRawResource(R.raw.pokedex)) {
					doc = builder.parse(inputStream);
				}
				parsePinInfo(doc);
			}
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (SAXException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}			
	}
	
	/**
	 * Each dict element yields one entry. Empty key or pin values leave that field null, and the
	 * entry is still added.
	 */
	private void parsePinInfo( Document document ) throws Exception {
		Node node = CMcXMLHelper.getSingleNode(document, "array");	
		if (node != null) {
			NodeList nodesCont = document.getElementsByTagName("dict");
			for (int i = 0; i < nodesCont.getLength(); i++) {
				Element itemNode = (Element)nodesCont.item(i);
				CPinInfo pInfo = new CPinInfo();				
				String data = CMcXMLHelper.getSingleNodeValue(itemNode, "key");
				if (data.length() > 0)
					pInfo.mKey = data;
				
				data = CMcXMLHelper.getSingleNodeValue(itemNode, "pin");
				if (data.length() > 0)
					pInfo.mPinName = data;
				
				mPinList.add(pInfo);
			}
		}
	}
	
	/**
	 * Returns the pin of the first entry, in resource order, whose key occurs anywhere in the
	 * given key, ignoring case. For example, "Fire Station" matches an entry keyed "fire". Returns
	 * null when no entry matches.
	 */
	public String getPinName( String key ) {
		String value = null;
		loadPinInfo();
		
		for(CPinInfo pInfo : mPinList) {
			String data = key.toLowerCase();
			String pinKey = pInfo.mKey.toLowerCase();
			if (data.contains(pinKey)) {
				value = pInfo.mPinName;
				break;
			}
		}
		return value;
	}	

	public boolean availableNotification(){
		mUserManager.getUnReadNoteCount();
		return false;
	}

	/**
	 * Returns 0 before any server count has arrived. Otherwise it reports the distance from the
	 * last-seen count: a total of 15 with last 12 gives 3, with last 0 gives 15, and a total of 10
	 * with last 12 gives 2.
	 */
	public int getNotificationTotalCount() {
		int total = mNotificationCount;
		if( total == -1 )	return 0;

		if( mNotificationLastCount > 0 ){
			total = Math.abs( total - mNotificationLastCount );

		}
		return total;
	}

	/**
	 * The new value is saved to SharedPreferences at once.
	 */
	public void setNotificationLastCount(int count) {
		mNotificationLastCount = count;
		saveNotifState();
	}

	/**
	 * Sets both counts to the same value, so getNotificationTotalCount reads 0 afterwards. For
	 * example, 7 gives |7 - 7| = 0.
	 */
	public void setNotificationTotalCount(int count) {
		mNotificationLastCount = mNotificationCount = count;
		saveNotifState();
	}

	/**
	 * Kept in memory only and lost when the process ends.
	 */
	public void setRequiredRefresh( boolean required ){
		mRequiredRefresh = required;
	}

	public boolean isRequiredRefresh(){
		return mRequiredRefresh;
	}

	/**
	 * Compares the installed version name with the one saved in its own preferences file. On a
	 * mismatch it saves the new name and returns true, so it answers true only once per installed
	 * version.
	 */
	private boolean isTutorialFirstStartup() throws PackageManager.NameNotFoundException {
		boolean first_value = false;
		PackageManager packageManager = mContext.getPackageManager();
		String packageName = mContext.getPackageName();
		String versionName = packageManager.getPackageInfo(packageName, 0).versionName;
		String lastVersionName = mContext.getSharedPreferences("turorial_version", Context.MODE_PRIVATE).getString("version", "");

		if ( !versionName.equalsIgnoreCase(lastVersionName)) {
			SharedPreferences prefs = mContext.getSharedPreferences("turorial_version", Context.MODE_PRIVATE);    // version 값을 저장하기 위한 SharedPreference 객체를 생성합니다.
			SharedPreferences.Editor edit = prefs.edit();    // Editor를 불러옵니다.
			edit.putString("version", versionName);    // 현재 버전명을 version이라는 key 값으로 저장합니다.
			edit.apply();

			Log.d(CMcConstant.TAG, "Tutorial View started!");
			first_value = true;
		}
		return first_value;

	}

	/**
	 * True when the version just changed or the stored tutorial flag is true, and false on any
	 * error. Because the version check records the new version, a second call after an update
	 * depends only on the flag.
	 */
	public boolean isAvailableTutorial(){
		boolean tutorialviewstatus = false;
		try {
			boolean version_value = isTutorialFirstStartup();
			final SharedPreferences prefs = mContext.getSharedPreferences(STATE_KEY, Context.MODE_PRIVATE);
			if (prefs != null) {
				tutorialviewstatus = prefs.getBoolean(STATE_TUTORIALVIEW, false);
				if( version_value || tutorialviewstatus ){
					return true;
				}else if( !version_value && tutorialviewstatus ){
					return true;
				}else if( !version_value && !tutorialviewstatus ){
					return false;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	   return false;
	}

	/**
	 * Stores false under the tutorial key, which isAvailableTutorial then reads as no tutorial
	 * unless the version changes.
	 */
	public void setDisableTutorial(){
		try {
			final SharedPreferences prefs = mContext.getSharedPreferences(STATE_KEY, Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(STATE_TUTORIALVIEW, false);
				edit.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the tab or view that fits the given item.
	 */
	public void setDefaultClickListener(final Activity activity, final CShop cshop, ActivityResultLauncher<Intent> launcher ) {
		// Items of store type 720 only switch tab or open a list or publisher screen and are never
		// checked in. Every other item is checked in first and then routed by category type,
		// action type and store type. Any exception is printed and the click does nothing.
		try {
			if (cshop != null) {
				CCategory cate = getCategory(cshop.getCategoryId());
				if (cshop.getStoreType() == 720) {
					if (cshop.getCategoryId() == CMcConstant.CATEGORY_STORES) {
						//detect home tab
						MyCityServerInterfaceActivity parent = (MyCityServerInterfaceActivity) activity;
						if (parent != null) {
							if (parent instanceof MyCityServerInterfaceActivity)
								parent.selectMainTab(2);
						}
					} else if (cshop.getCategoryId() == CMcConstant.CATEGORY_ROOT) {
						//detect home tab
						MyCityServerInterfaceActivity parent = (MyCityServerInterfaceActivity) activity;
						if (parent != null) {
							if (parent instanceof MyCityServerInterfaceActivity)
								parent.selectMainTab(1);
						}
					} else if (cate != null && (cate.getCategoryType() == 270 || cate.getActionType() == 10)) {
						Intent intent = new Intent(activity.getApplicationContext(), MyCityPublisherActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("categoryId", cshop.getCategoryId());
						activity.startActivity(intent);
					} else {
						Intent intent = new Intent(activity.getApplicationContext(), MyCityListActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("categoryId", cshop.getCategoryId());
						activity.startActivity(intent);
					}
					return;
				} else {
					checkedInShop(cshop);
				}

				if (cate != null && cate.getCategoryType() == 260
						&& cate.getActionType() == 11 ) {

					// Whether YouTube can open the link is checked only for user and playlist ids;
					// any other id type counts as openable. An id that is missing or invalid, or
					// that the YouTube app cannot resolve, opens the item in the in-app web view
					// instead.
					boolean canOpenInYouTube = false;
					CMcHelper.CVideoId youtube = CMcHelper.getVideoId(cshop.getWebSite());
					if(youtube != null && youtube.getType() == CMcConstant.VIDEO_ID_USER ){
						canOpenInYouTube = YouTubeIntents.canResolveUserIntent(activity);
					}else if(youtube != null && youtube.getType() == CMcConstant.VIDEO_ID_PLAYLIST ){
						canOpenInYouTube = YouTubeIntents.canResolveOpenPlaylistIntent(activity);
					}else{
						canOpenInYouTube = true;
					}
					if( youtube != null && youtube.isValidId() && canOpenInYouTube ){
						if( youtube.getType() == CMcConstant.VIDEO_ID_USER ){
							activity.startActivity(YouTubeIntents.createUserIntent(activity, youtube.getId()));
						}else if( youtube.getType() == CMcConstant.VIDEO_ID_PLAYLIST ){
							activity.startActivity(YouTubeIntents.createOpenPlaylistIntent(activity, youtube.getId()));
						}
					}else {						
						setParamData(cshop);
						Intent intent = new Intent(activity, MyCityWebViewActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("favorite", true);
						activity.startActivity(intent);
					}

				} else if (cate != null && (cate.getCategoryType() == 270 || cate.getActionType() == 10)) {
					// A tab id above 0 opens that ebook directly, with the tab id as seqno and the
					// simplified-Chinese title. Otherwise the publisher list for the category
					// opens.
					if (cshop.getTabId() > 0) {
						Intent intent = new Intent(activity, MyCityEbookActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("categoryId", cshop.getCategoryId());
						intent.putExtra("seqno", cshop.getTabId());
						intent.putExtra("title", cshop.getTitleZhHans());
						activity.startActivity(intent);
					} else {
						Intent intent = new Intent(activity, MyCityPublisherActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("categoryId", cshop.getCategoryId());
						activity.startActivity(intent);
					}
				} else {
					// For action type 4, the item's store id is passed as the sub-category to open
					// inside a list screen.
					if (cshop.getActionType() == 4) {
						int categoryId = cshop.getStoreId();
						Intent intent = new Intent(activity, MyCityListActivity.class);
						intent.putExtra("title", cshop.getName(mCurrentLang));
						intent.putExtra("categoryId", cshop.getCategoryId());
						intent.putExtra("subCategoryId", categoryId);
						activity.startActivity(intent);
					} else {
						if (cshop.getStoreType() == 600) {
							Intent intent = new Intent(activity, DetailPollViewActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							setParamData(cshop);
							// When a launcher is given, the screen starts through it so its result
							// returns to the caller; otherwise it starts plainly with no result.
							if (launcher != null) {
								launcher.launch(intent);
							} else
								activity.startActivity(intent);
						} else {
							if (cshop.getStoreType() == 210) {
								setParamData( cshop );
								Intent intent = new Intent(activity, MyCityWebViewActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("favorite", true);
								activity.startActivity( intent );
							} else {
								// Action type 1 opens the site in the in-app web view and action
								// type 2 hands it to the system viewer, both only when the address
								// is longer than two characters. Everything else opens the detail
								// screen.
								if (cshop.getActionType() == 1
										&& cshop.getWebSite().length() > 2) {
									// web 자원이 있다면 바로 창으로 들어간다.
									setParamData(cshop);
									Intent intent = new Intent(activity, MyCityWebViewActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									activity.startActivity(intent);
								} else if (cshop.getActionType() == 2
										&& cshop.getWebSite().length() > 2) {
									Uri webpage = Uri.parse(cshop.getWebSite());
									Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
									activity.startActivity(intent);
								} else {
									Intent intent = new Intent(activity.getApplicationContext(), DetailViewActivity.class);
									// The clear-top and single-top flags are left off when already
									// inside DetailViewActivity, so a detail opened from a detail
									// stacks on top instead of reusing that screen.
									if ( !( activity instanceof DetailViewActivity) )
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									setParamData(cshop);
									if (launcher != null) {
										launcher.launch(intent);
									} else
										activity.startActivity(intent);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

}
