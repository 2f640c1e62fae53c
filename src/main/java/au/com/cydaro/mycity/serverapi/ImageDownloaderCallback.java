/*
 * Callback that receives a downloaded bitmap with its source URL.
 */
package au.com.cydaro.mycity.serverapi;

import android.graphics.Bitmap;

public interface ImageDownloaderCallback {
	void finishedDownload(String url, Bitmap bitmap);
}
