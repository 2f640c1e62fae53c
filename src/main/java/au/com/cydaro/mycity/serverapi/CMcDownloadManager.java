/*
 * Keeps one app-wide registry of running ebook downloads and relays their status to a UI handler.
 * downloadEbook records a progress wheel for the ebook seqno, registers a CMcDownloadThread and
 * starts it. The thread posts messages to mHandler on the main looper, which forwards start,
 * failure and completion to the status handler, drives the matching progress wheel, and adds or
 * removes the thread and wheel entries. initDownloadManager must run before any download or wheel
 * call, because it creates mPWList and mHandler. Lookups are linear scans keyed by seqno (the
 * download id) or by Thread id.
 */
package au.com.cydaro.mycity.serverapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import au.com.cydaro.mycity.datamodel.CEbook;
import au.com.cydaro.mycity.datamodel.CProgressWheelStatus;
import au.com.cydaro.mycity.widget.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMcDownloadManager {

	public class CMcDownloadManagerException extends Exception {
		private static final long serialVersionUID = -7821723188294129227L;

		public CMcDownloadManagerException(String e) {
			super(e);
		}

		public CMcDownloadManagerException() {
			this("CMcDownloadManager Error.");
		}
    }
	// ////////////////////////////////////////////////////////////
	// Singleton instance
	// ////////////////////////////////////////////////////////////
	private volatile static CMcDownloadManager mInstance = null;
	/**
	 * Double-checked locking on the volatile field creates one instance; only the first caller's
	 * Context is kept, and later arguments are ignored.
	 */
	public static CMcDownloadManager getInstance(Context con) {
		if (mInstance == null) {
			synchronized (CMcDownloadManager.class) {
				if (mInstance == null) {
					mInstance = new CMcDownloadManager(con);
				}
			}
		}
		return mInstance;
	}
	/**
	 * Message what codes shared with CMcDownloadThread, which puts the ebook seqno in arg1.
	 */
	public final static int DOWNLOAD_FAILED = -1;
	public final static int DOWNLOAD_FREE_SPACE_FAILED = -2;
	public final static int DOWNLOAD_STARTED = 1;
	public final static int DOWNLOAD_PROGRESS = 2;
	public final static int DOWNLOAD_COMPLETE = 3;

	private Context mContext = null;
	/**
	 * Held weakly so the static singleton does not keep the status handler's owner reachable;
	 * relayed messages are dropped once it is collected.
	 */
	private WeakReference<Handler> mStatusHandler = null;
	private Handler mHandler = null;
	private String mCurrentLang = null;
	private ArrayList<CMcDownloadThread> mThreadList = null;
	private ArrayList<CProgressWheelStatus> mPWList = null;
	private CMcDownloadManager(Context con){
		this.mContext = con; 
	}
	/**
	 * Calling this again replaces the status handler and language and starts a fresh, empty wheel
	 * list, while mThreadList keeps its entries.
	 */
	public void initDownloadManager(Handler h, String lang){
		mStatusHandler = new WeakReference<Handler>(h);
		mCurrentLang = lang;
		mPWList  = new ArrayList<CProgressWheelStatus>();
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				
				switch(inputMessage.what) {
				case CMcDownloadManager.DOWNLOAD_FAILED:
				case CMcDownloadManager.DOWNLOAD_FREE_SPACE_FAILED:
				case CMcDownloadManager.DOWNLOAD_STARTED:
					if ((mStatusHandler != null) && (mStatusHandler.get() != null )) {
						// Only what and arg1 (the seqno) are forwarded; obj, the thread, stays
						// here.
						Message m = mStatusHandler.get().obtainMessage(inputMessage.what);
						m.arg1 = inputMessage.arg1;
						m.sendToTarget();
					}
					break;
				case CMcDownloadManager.DOWNLOAD_PROGRESS:
					{
						// Progress carries the percent as a String in obj; for example, 50 gives
						// 50*360/100 = 180 degrees on the wheel.
						int percent =  Integer.parseInt((String)inputMessage.obj);
						ProgressWheel pw = null;
						for(CProgressWheelStatus pws: mPWList){
							if (pws.getSeqno() == inputMessage.arg1) {
								WeakReference<ProgressWheel> wpw = pws.getPWReference();
								if (wpw != null) {
									pw = wpw.get();
								}
								break;
							}
						}
						if (pw != null) {
							pw.setProgress(percent*360/100);
							pw.setText(String.valueOf(percent));
						}
					}
					break;
				case CMcDownloadManager.DOWNLOAD_COMPLETE:
					if ((mStatusHandler != null) && (mStatusHandler.get() != null )) {
						Message m = mStatusHandler.get().obtainMessage(inputMessage.what);
						m.arg1 = inputMessage.arg1;
						m.sendToTarget();
					}
					break;
				default:
					break;
				}
				
				// Registration runs after the switch. STARTED re-adds the thread that
				// downloadEbook already added, and addThread ignores it by Thread id.
				if (inputMessage.what == CMcDownloadManager.DOWNLOAD_STARTED) {
					addThread((CMcDownloadThread)inputMessage.obj);
				} else if (inputMessage.what == CMcDownloadManager.DOWNLOAD_COMPLETE 
						|| inputMessage.what == CMcDownloadManager.DOWNLOAD_FAILED
						|| inputMessage.what == CMcDownloadManager.DOWNLOAD_FREE_SPACE_FAILED) {
					removeThread((CMcDownloadThread)inputMessage.obj);
				}
			}
		};
	}

	/**
	 * Clears the weak view reference but keeps the entry, so later progress for that seqno is
	 * ignored until setProgressWheel rebinds a wheel.
	 */
	public void removeProgressWheel(int id) {
		for(CProgressWheelStatus pws: mPWList){
			if (pws.getSeqno() == id) {
				pws.setPWReference(null);
				break;
			}
		}
	}
	/**
	 * Rebinds the existing entry for id or appends a new one, so this method keeps one entry per
	 * seqno.
	 */
	public void setProgressWheel(int id, ProgressWheel pw) {
		boolean bFound = false;
		for(CProgressWheelStatus pws: mPWList){
			if (pws.getSeqno() == id) {
				pws.setPWReference(pw);
				bFound = true;
				break;
			}
		}
		if (!bFound) {
			CProgressWheelStatus newPWs = new CProgressWheelStatus(id, pw);
			mPWList.add(newPWs);
		}
	}

	/**
	 * Only checks mThreadList, which is filled here before the thread starts, so a second call
	 * for the same seqno does not start another thread.
	 */
	public void downloadEbook(CEbook ebook, ProgressWheel pw) {
		if (getThread(ebook.getEbookSeqno()) == null) {
			setProgressWheel(ebook.getEbookSeqno(), pw);
			CMcDownloadThread dThread = new CMcDownloadThread(this, ebook);
			addThread(dThread);
			dThread.start();
		}
	}
	private void addThread(CMcDownloadThread t) {
		if (mThreadList == null) {
			mThreadList = new ArrayList<CMcDownloadThread>();
		}
		boolean bFound = false;
		for(CMcDownloadThread lt:mThreadList) {
			// Compares Thread ids, not download ids.
			if (lt.getId() == t.getId()) {
				bFound = true;
				break;
			}
		}
		if (!bFound) {
			mThreadList.add(t);
		}
	}
	/**
	 * Breaking right after each remove stops the for-each iterator from advancing over the changed
	 * list. The wheel entry is matched by the thread's seqno.
	 */
	private void removeThread(CMcDownloadThread t) {
		if (mThreadList == null) return;
		for(CMcDownloadThread lt:mThreadList) {
			if (lt.getId() == t.getId()) {
				mThreadList.remove(lt);
				break;
			}
		}
		for(CProgressWheelStatus pws: mPWList){
			if (pws.getSeqno() == t.getDownloadId()) {
				mPWList.remove(pws);
				break;
			}
		}
	}
	/**
	 * Returns the first thread whose download id equals id, or null when there is none or no
	 * thread was ever added.
	 */
	private CMcDownloadThread getThread(int id) {
		if (mThreadList == null) return null;
		CMcDownloadThread t = null;
		for(CMcDownloadThread lt:mThreadList) {
			if (lt.getDownloadId() == id) {
				t = lt;
				break;
			}
		}
		return t;
	}
	public String getCachePath(){
		return mContext.getCacheDir().getAbsolutePath();
	}

	public Handler getHandler() {
		return mHandler;
	}
	public String getCurrentLang() {
		return mCurrentLang;
	}

	/**
	 * True only while a thread for this seqno is in the list, between downloadEbook and its end message.
	 */
	public boolean isDownloading(int id){
		if (mThreadList == null) return false;
		boolean bFound = false;
		for(CMcDownloadThread lt:mThreadList) {
			if (lt.getDownloadId() == id) {
				bFound = true;
				break;
			}
		}
		return bFound;
	}
}
