package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.ImageDownloaderCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that shows a placeholder, then the image at a URL, downloaded off the UI thread.
 * Downloaded images are kept in a small memory cache by URL and, when asked to cache, in the
 * app's cache directory under the image name.
 */
public class PhotoView extends ImageView implements ImageDownloaderCallback {

	public interface OnSetImageBitmapListener {
		void onSetImageBitmapListener(int width, int height);
	}

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mUrl;		// URL being loaded; a result for any other URL is dropped
	private int mErrorImageResId;
	private boolean mRoundedCorner;
	private OnSetImageBitmapListener mOnSetImageBitmapListener;
	private final Path mClipPath = new Path();

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSetImageBitmapListener(OnSetImageBitmapListener listener) {
		mOnSetImageBitmapListener = listener;
	}

	public void setErrorImageResourceID(int resId) {
		mErrorImageResId = resId;
	}

	public void setRoundedCorner(boolean bRounded) {
		mRoundedCorner = bRounded;
		invalidate();
	}

	/**
	 * Shows the placeholder and loads the image in the background. A null url only shows the
	 * placeholder. With bCache, the image is looked up in and saved to the memory and file caches.
	 */
	public void setImageURL(URL url, String name, boolean bCache, Drawable placeholder) {
		mUrl = (url != null) ? url.toString() : null;
		final String strUrl = mUrl;
		if (strUrl == null) {
			setImageDrawable(placeholder);
			return;
		}
		Bitmap cached = bCache ? sMemoryCache.get(strUrl) : null;
		if (cached != null) {
			showBitmap(cached);
			return;
		}
		setImageDrawable(placeholder);

		final File cacheFile = bCache ? getCacheFile(name) : null;
		final boolean bMemoryCache = bCache;
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(strUrl, cacheFile);
				if (bitmap != null && bMemoryCache)
					sMemoryCache.put(strUrl, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						finishedDownload(strUrl, bitmap);
					}
				});
			}
		});
	}

	/**
	 * Runs on the UI thread. A view reused for another image since the download began ignores it.
	 */
	@Override
	public void finishedDownload(String url, Bitmap bitmap) {
		if (url == null || !url.equals(mUrl))
			return;
		mUrl = null;
		if (bitmap != null)
			showBitmap(bitmap);
		else if (mErrorImageResId != 0)
			setImageDrawable(getContext().getDrawable(mErrorImageResId));
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mUrl = null;
		super.setImageBitmap(bm);
	}

	private void showBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		if (mOnSetImageBitmapListener != null)
			mOnSetImageBitmapListener.onSetImageBitmapListener(bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * The cache file for an image name, or null when there is no name or it would lie outside
	 * the cache directory.
	 */
	private File getCacheFile(String name) {
		if (name == null || name.length() == 0)
			return null;
		try {
			File dir = getContext().getCacheDir().getCanonicalFile();
			File file = new File(dir, name).getCanonicalFile();
			return dir.equals(file.getParentFile()) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static Bitmap loadBitmap(String strUrl, File cacheFile) {
		if (cacheFile != null && cacheFile.isFile()) {
			Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			if (bitmap != null)
				return bitmap;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(CMcConstant.TAG, "Image download failed (" + conn.getResponseCode() + "): " + strUrl);
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = conn.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			is.close();
			byte[] data = bos.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null && cacheFile != null) {
				FileOutputStream fos = new FileOutputStream(cacheFile);
				try {
					fos.write(data);
				} finally {
					fos.close();
				}
			}
			return bitmap;
		} catch (IOException e) {
			Log.d(CMcConstant.TAG, "Image download failed: " + strUrl + " " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mRoundedCorner) {
			float radius = 8 * getResources().getDisplayMetrics().density;
			mClipPath.reset();
			mClipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
			canvas.save();
			canvas.clipPath(mClipPath);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
