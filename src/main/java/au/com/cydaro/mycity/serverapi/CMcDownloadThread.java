/*
 * Downloads one ebook file into the app cache on its own thread and reports each step to the
 * manager's main-looper handler. The URL is the server path plus the file name. Bytes go to a .tmp
 * file, which is renamed over the final name only after the whole stream is read. Messages carry
 * the seqno in arg1 and either this thread (for start and end codes) or the percent (for progress)
 * in obj, which the manager uses to track and drop threads.
 */
package au.com.cydaro.mycity.serverapi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import au.com.cydaro.mycity.datamodel.CEbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CMcDownloadThread extends Thread {

	/**
	 * Created in run on this thread's looper; its handleMessage does nothing.
	 */
	public Handler mHandler;
	private CEbook mEbook = null;
	private CMcDownloadManager mDownloadManager = null;
	private String mPath = null;
	private String mCurrentLang = null;

	public CMcDownloadThread(CMcDownloadManager dnManager, CEbook ebook) {
		mDownloadManager = dnManager;
		mEbook = ebook;
		// Path and language are read once here, so later manager changes do not affect this
		// download.
		mPath = mDownloadManager.getCachePath();
		mCurrentLang = mDownloadManager.getCurrentLang();
	}

	/**
	 * downloadingData runs to its end before loop() is reached; loop() then blocks this thread on
	 * its own message queue.
	 */
	public void run() {
		// preparing a looper on current thread
		Looper.prepare();

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
			}

		};

		downloadingData();
		Looper.loop();
	}

	private static boolean isInsideDirectory(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as /x/cache2/a from matching base /x/cache,
		// and canonical paths resolve .. segments first.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns -1 when there is no ebook or its seqno is not positive, so such a thread matches no
	 * real seqno.
	 */
	public int getDownloadId() {
		int ret = -1;
		if ((mEbook != null) && (mEbook.getEbookSeqno() > 0)) {
			ret = mEbook.getEbookSeqno();
		}
		return ret;
	}
	private void downloadingData() {
		// Shadows the field: this is the manager's main-looper handler, not the idle one made in
		// run.
		Handler mHandler = mDownloadManager.getHandler();
		FileOutputStream fOut = null;
		InputStream is = null;
		try {
			String ebookServerPath = mEbook.getEbookPathServer();
			String ebookFile = mEbook.getEbookFile();

			String tempFile = mDownloadManager.getCachePath() + "/"
					+ ebookFile + ".tmp";

			File outputFile = new File(tempFile);
			File cacheDir = new File(mDownloadManager.getCachePath());
			// Both the temp and final names must resolve inside the cache dir, so a file name such
			// as ../x is rejected before anything is written.
			if (!isInsideDirectory(cacheDir, outputFile)
					|| !isInsideDirectory(cacheDir, new File(mDownloadManager.getCachePath() + "/" + ebookFile))) {
				throw new IOException("Invalid ebook file name: " + ebookFile);
			}
			if (outputFile.exists()) {
				outputFile.delete();
			}

			fOut = new FileOutputStream(outputFile);

			byte[] buffer = new byte[1024];
			int len = 0;
			long downloadTotal = 0;
			String downloadUrl = ebookServerPath + "/" + ebookFile;

			McHttpApi httpApi = new McHttpApi(mCurrentLang);
			{
				Message m = mHandler.obtainMessage(
						CMcDownloadManager.DOWNLOAD_STARTED);
				m.arg1 = mEbook.getEbookSeqno();
				m.obj = this;
				m.sendToTarget();
			}
			is = httpApi.downloadData(downloadUrl);
			long fileLength = httpApi.fileLength;

			Log.d("eBook Size",String.format("%d:%d", fileLength, outputFile.getFreeSpace()));
			// Compares the reported length with free space on the partition holding the file; on
			// failure the empty temp file is closed and left in place.
			if (fileLength > outputFile.getFreeSpace()) {
				{
					Message m = mHandler.obtainMessage(
							CMcDownloadManager.DOWNLOAD_FREE_SPACE_FAILED);
					m.arg1 = mEbook.getEbookSeqno();
					m.obj = this;
					m.sendToTarget();
				}
				fOut.flush();
				fOut.close();
				return;
			}

			// the running total already counts the chunk read ahead for the next pass
			len = is.read(buffer);
			downloadTotal = len;
			while (len != -1) {
				fOut.write(buffer, 0, len);
				len = is.read(buffer);
				downloadTotal += len;
				// Progress is skipped when the length is not positive, which avoids a divide by
				// zero; for example, 512 of 1024 bytes gives 50.
				if (fileLength > 0) {
					int nPercent = (int) (downloadTotal * 100 / fileLength);
					int nAngle = nPercent * 360 / 100;
					{
						Message m = mHandler.obtainMessage(
								CMcDownloadManager.DOWNLOAD_PROGRESS);
						m.arg1 = mEbook.getEbookSeqno();
						m.obj = String.valueOf(nPercent);
						m.sendToTarget();
					}
				}
			}

			fOut.flush();
			fOut.close();

			String orgFilePath = mDownloadManager.getCachePath() + "/"
					+ ebookFile;
			File orgFile = new File(orgFilePath);
			// Any older copy is deleted first so that renameTo can take the final name.
			if (orgFile.exists()) {
				orgFile.delete();
			}
			outputFile.renameTo(orgFile);

			{
				Message m = mHandler.obtainMessage(
						CMcDownloadManager.DOWNLOAD_COMPLETE);
				m.arg1 = mEbook.getEbookSeqno();
				m.obj = this;
				m.sendToTarget();
			}
			return;
		} catch (McHttpApi.McHttpApiException e) {
			try {
				fOut.flush();
				fOut.close();
				e.printStackTrace();
				{
					Message m = mHandler.obtainMessage(
							CMcDownloadManager.DOWNLOAD_FAILED);
					m.arg1 = mEbook.getEbookSeqno();
					m.obj = this;
					m.sendToTarget();
				}
				return;
			} catch (Exception e2) {
			}
		} catch (IOException e) {
			try {
				fOut.flush();
				fOut.close();
				e.printStackTrace();
				{
					Message m = mHandler.obtainMessage(
							CMcDownloadManager.DOWNLOAD_FAILED);
					m.arg1 = mEbook.getEbookSeqno();
					m.obj = this;
					m.sendToTarget();
				}
				return;
			} catch (Exception e2) {
			}
		} catch (Exception e) {
			try {
				fOut.flush();
				fOut.close();
				e.printStackTrace();
				{
					Message m = mHandler.obtainMessage(
							CMcDownloadManager.DOWNLOAD_FAILED);
					m.arg1 = mEbook.getEbookSeqno();
					m.obj = this;
					m.sendToTarget();
				}
				return;
			} catch (Exception e2) {
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		{
			Message m = mHandler.obtainMessage(
					CMcDownloadManager.DOWNLOAD_FAILED);
			m.arg1 = mEbook.getEbookSeqno();
			m.obj = this;
			m.sendToTarget();
		}
		return;
	}
}
