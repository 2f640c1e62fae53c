/*
 * Draws a circular progress ring. onDraw first lays a faint full rim, then draws a blue arc that
 * starts at the top and sweeps through the stored angle, and finally centres the text inside the
 * ring. Both setters store their value and call invalidate, so the next draw picks it up. The
 * paints are fixed in the constructor, with sizes scaled by screen density.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress wheel: a ring whose arc grows clockwise from the top by the progress angle
 * (0 to 360), with a text such as the percentage in the middle.
 */
public class ProgressWheel extends View {
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private int mProgress = 0;
	private String mText = "";

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes below are in dp: on a density-2 screen the 4 dp strokes are 8 px wide and the 12
		// dp text is 24 px.
		float density = getResources().getDisplayMetrics().density;
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(4 * density);
		mRimPaint.setColor(0x33000000);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(4 * density);
		mBarPaint.setColor(0xFF1E88E5);
		mTextPaint.setColor(0xFF333333);
		mTextPaint.setTextSize(12 * density);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Angle of the arc in degrees, 0 to 360.
	 */
	public void setProgress(int degrees) {
		// Out-of-range angles are clamped, so 400 draws a full ring and -5 draws no arc.
		mProgress = Math.max(0, Math.min(360, degrees));
		invalidate();
	}

	public void setText(String text) {
		// Null becomes an empty string so that drawText always gets a string.
		mText = (text != null) ? text : "";
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A stroke is centred on the oval's edge, so insetting by half its width keeps the whole
		// ring inside the padding; an 8 px stroke insets by 4 px.
		float inset = mBarPaint.getStrokeWidth() / 2;
		mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		// The rim is drawn first so that the bar paints over it.
		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		// The arc starts at -90 degrees, which is the top, and a positive sweep runs clockwise.
		canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
		// Ascent is negative and descent is positive, so subtracting half their sum centres the
		// glyphs: with ascent -11 and descent 3 the baseline sits 4 px below centre.
		float textY = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(mText, mBounds.centerX(), textY, mTextPaint);
	}
}
