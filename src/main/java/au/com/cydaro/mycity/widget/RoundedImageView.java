/*
 * Clips the image's drawing to an oval that fills the view's full width and height, padding
 * included; the path is rebuilt on every draw, so size changes need no extra handling.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn inside a circle (an oval when its sides differ).
 */
public class RoundedImageView extends ImageView {
	private final Path mClipPath = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mClipPath.reset();
		mClipPath.addOval(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		// Save and restore keep the clip limited to this view's own drawing.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
