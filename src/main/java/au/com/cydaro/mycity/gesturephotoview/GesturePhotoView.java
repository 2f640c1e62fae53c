package au.com.cydaro.mycity.gesturephotoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.OverScroller;

import au.com.cydaro.mycity.widget.PhotoView;

/**
 * PhotoView that can be zoomed with a pinch or a double tap and panned with a drag or a fling.
 * The photo is first fitted inside the view; the user's zoom stays between MIN_SCALE and
 * MAX_SCALE of that, and panning never shows space beside a photo larger than the view. A tap
 * calls the click listener. While the photo cannot move further sideways, a sideways drag is
 * left to the parent (for example a pager).
 */
public class GesturePhotoView extends PhotoView {
	static final float MIN_SCALE = 1.0f;
	static final float MID_SCALE = 1.75f;
	static final float MAX_SCALE = 3.0f;

	private final Matrix mBaseMatrix = new Matrix();		// fits the photo in the view
	private final Matrix mSuppMatrix = new Matrix();		// the user's zoom and pan
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private final OverScroller mScroller;

	private OnMatrixChangedListener mMatrixChangeListener;
	private OnPhotoTapListener mPhotoTapListener;
	private OnOutsidePhotoTapListener mOutsidePhotoTapListener;
	private OnViewTapListener mViewTapListener;
	private OnScaleChangedListener mScaleChangeListener;
	private OnSingleFlingListener mSingleFlingListener;
	private OnViewDragListener mViewDragListener;

	/**
	 * Applies the gestures the detectors recognise to the matrix.
	 */
	final OnGestureListener mGestureListener = new OnGestureListener() {
		@Override
		public void onDrag(float dx, float dy) {
			if (mScaleDetector.isInProgress())
				return;
			if (mViewDragListener != null)
				mViewDragListener.onDrag(dx, dy);
			mSuppMatrix.postTranslate(dx, dy);
			checkAndDisplayMatrix();

			RectF rect = getDisplayRect();
			ViewParent parent = getParent();
			if (parent != null && rect != null
					&& ((dx >= 1f && rect.left >= -0.5f) || (dx <= -1f && rect.right <= getWidth() + 0.5f))) {
				parent.requestDisallowInterceptTouchEvent(false);
			}
		}

		@Override
		public void onFling(float startX, float startY, float velocityX, float velocityY) {
			RectF rect = getDisplayRect();
			if (rect == null)
				return;
			int startLeft = Math.round(-rect.left);
			int startTop = Math.round(-rect.top);
			int maxX = Math.max(0, Math.round(rect.width() - getWidth()));
			int maxY = Math.max(0, Math.round(rect.height() - getHeight()));
			mScroller.fling(startLeft, startTop, Math.round(-velocityX), Math.round(-velocityY), 0, maxX, 0, maxY);
			postOnAnimation(new Runnable() {
				int mCurrentX = startLeft;
				int mCurrentY = startTop;

				@Override
				public void run() {
					if (mScroller.isFinished() || !mScroller.computeScrollOffset())
						return;
					int newX = mScroller.getCurrX();
					int newY = mScroller.getCurrY();
					mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
					checkAndDisplayMatrix();
					mCurrentX = newX;
					mCurrentY = newY;
					postOnAnimation(this);
				}
			});
		}

		/**
		 * The factor is cut so that the zoom stays within MIN_SCALE..MAX_SCALE.
		 */
		@Override
		public void onScale(float scaleFactor, float focusX, float focusY) {
			float scale = getScale();
			float factor = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor)) / scale;
			if (factor == 1f)
				return;
			if (mScaleChangeListener != null)
				mScaleChangeListener.onScaleChange(factor, focusX, focusY);
			mSuppMatrix.postScale(factor, factor, focusX, focusY);
			checkAndDisplayMatrix();
		}
	};

	public GesturePhotoView(Context context) {
		this(context, null);
	}

	public GesturePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
		mScroller = new OverScroller(context);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				if (Float.isNaN(factor) || Float.isInfinite(factor))
					return false;
				mGestureListener.onScale(factor, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mGestureListener.onDrag(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (mSingleFlingListener != null && getScale() <= MIN_SCALE
						&& e2.getPointerCount() == 1
						&& mSingleFlingListener.onFling(e1, e2, velocityX, velocityY)) {
					return true;
				}
				if (!mScaleDetector.isInProgress())
					mGestureListener.onFling(e2.getX(), e2.getY(), velocityX, velocityY);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				performClick();
				float x = e.getX(), y = e.getY();
				if (mViewTapListener != null)
					mViewTapListener.onViewTap(GesturePhotoView.this, x, y);
				RectF rect = getDisplayRect();
				if (rect != null) {
					if (rect.contains(x, y)) {
						if (mPhotoTapListener != null)
							mPhotoTapListener.onPhotoTap(GesturePhotoView.this,
									(x - rect.left) / rect.width(), (y - rect.top) / rect.height());
					} else if (mOutsidePhotoTapListener != null) {
						mOutsidePhotoTapListener.onOutsidePhotoTap(GesturePhotoView.this);
					}
				}
				return true;
			}

			/**
			 * Steps the zoom from the fitted size to MID_SCALE, then MAX_SCALE, then back.
			 */
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				float target = scale < MID_SCALE ? MID_SCALE : (scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE);
				mGestureListener.onScale(target / scale, e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
		mMatrixChangeListener = listener;
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
		mOutsidePhotoTapListener = listener;
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	public void setOnScaleChangeListener(OnScaleChangedListener listener) {
		mScaleChangeListener = listener;
	}

	public void setOnSingleFlingListener(OnSingleFlingListener listener) {
		mSingleFlingListener = listener;
	}

	public void setOnViewDragListener(OnViewDragListener listener) {
		mViewDragListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return super.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mScroller.forceFinished(true);
			ViewParent parent = getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Called by the ImageView constructor before this class's fields are set.
		if (mBaseMatrix != null)
			updateBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	/**
	 * Fits the photo inside the view and drops the user's zoom and pan.
	 */
	private void updateBaseMatrix() {
		mSuppMatrix.reset();
		mBaseMatrix.reset();
		Drawable drawable = getDrawable();
		int dw = drawable != null ? drawable.getIntrinsicWidth() : 0;
		int dh = drawable != null ? drawable.getIntrinsicHeight() : 0;
		if (dw > 0 && dh > 0 && getWidth() > 0 && getHeight() > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, getWidth(), getHeight()),
					Matrix.ScaleToFit.CENTER);
		}
		checkAndDisplayMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * The photo's rectangle in view coordinates, or null without a sized photo.
	 */
	private RectF getDisplayRect() {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			return null;
		mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mDrawMatrix.mapRect(mDisplayRect);
		return mDisplayRect;
	}

	/**
	 * Centres a photo smaller than the view and keeps a larger one covering it, then shows the
	 * matrix and tells the matrix listener.
	 */
	private void checkAndDisplayMatrix() {
		RectF rect = getDisplayRect();
		if (rect == null)
			return;
		float dx = 0, dy = 0;
		int vw = getWidth(), vh = getHeight();
		if (rect.height() <= vh)
			dy = (vh - rect.height()) / 2 - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < vh)
			dy = vh - rect.bottom;
		if (rect.width() <= vw)
			dx = (vw - rect.width()) / 2 - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < vw)
			dx = vw - rect.right;
		mSuppMatrix.postTranslate(dx, dy);

		rect = getDisplayRect();
		setImageMatrix(mDrawMatrix);
		if (mMatrixChangeListener != null)
			mMatrixChangeListener.onMatrixChanged(new RectF(rect));
	}
}
