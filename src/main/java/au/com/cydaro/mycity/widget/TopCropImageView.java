/*
 * Scales the image with its own matrix so it covers the padded area, centred horizontally and
 * pinned to the top. The matrix is recomputed when the frame is set and when the drawable changes.
 * updateMatrix does nothing until both the view and the drawable have positive sizes.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * PhotoView that fills its bounds with the image, keeping the top edge and cutting off the
 * bottom (and both sides equally) where the shapes differ.
 */
public class TopCropImageView extends PhotoView {

	public TopCropImageView(Context context) {
		super(context);
		// MATRIX makes ImageView use the matrix set in updateMatrix instead of its own scaling.
		setScaleType(ScaleType.MATRIX);
	}

	public TopCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		updateMatrix();
		return changed;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateMatrix();
	}

	private void updateMatrix() {
		Drawable drawable = getDrawable();
		int dw = drawable != null ? drawable.getIntrinsicWidth() : 0;
		int dh = drawable != null ? drawable.getIntrinsicHeight() : 0;
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (dw <= 0 || dh <= 0 || vw <= 0 || vh <= 0)
			return;
		// The larger ratio makes the image cover the area: a 100x200 image in a 300x300 area
		// scales by 3 to 300x600, and its bottom 300 px fall outside.
		float scale = Math.max((float) vw / dw, (float) vh / dh);
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// Only x is shifted, to centre the image horizontally; y stays 0 so the image's top edge
		// stays at the top.
		matrix.postTranslate((vw - dw * scale) / 2f, 0);
		setImageMatrix(matrix);
	}
}
