package au.com.cydaro.mycity.likebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import au.com.cydaro.mycityko.R;

/**
 * Like toggle drawn as its icon glyph: grey when not liked, in the highlight colour when liked.
 * A click flips the state and tells the OnLikeListener; becoming liked also plays a short pop,
 * after which the OnAnimationEndListener is told. setLiked changes the state silently.
 */
public class LikeButton extends TextView {
	private static final String[] GLYPHS = { "\u2665", "\uD83D\uDC4D", "\u2605" };	// by IconType
	private final IconType mIconType = IconType.Heart;
	private boolean mLiked = false;
	private OnLikeListener mLikeListener;
	private OnAnimationEndListener mAnimationEndListener;

	public LikeButton(Context context) {
		this(context, null);
	}

	public LikeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		setText(GLYPHS[mIconType.ordinal()]);
		setClickable(true);
		setLiked(false);
	}

	public void setOnLikeListener(OnLikeListener listener) {
		mLikeListener = listener;
	}

	public void setOnAnimationEndListener(OnAnimationEndListener listener) {
		mAnimationEndListener = listener;
	}

	public void setLiked(boolean liked) {
		mLiked = liked;
		setTextColor(getResources().getColor(liked ? R.color.fab_color : R.color.detail_dark_gray_text_color));
	}

	@Override
	public boolean performClick() {
		if (isEnabled()) {
			setLiked(!mLiked);
			if (mLikeListener != null) {
				if (mLiked)
					mLikeListener.liked(this);
				else
					mLikeListener.unLiked(this);
			}
			animate().cancel();
			setScaleX(1f);
			setScaleY(1f);
			if (mLiked) {
				animate().scaleX(1.3f).scaleY(1.3f).setDuration(150).withEndAction(new Runnable() {
					@Override
					public void run() {
						animate().scaleX(1f).scaleY(1f).setDuration(150).withEndAction(new Runnable() {
							@Override
							public void run() {
								if (mAnimationEndListener != null)
									mAnimationEndListener.onAnimationEnd(LikeButton.this);
							}
						});
					}
				});
			}
		}
		return super.performClick();
	}
}
