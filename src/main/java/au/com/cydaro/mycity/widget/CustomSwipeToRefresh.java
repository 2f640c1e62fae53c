package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout that leaves sideways drags to its children (for example a horizontal
 * pager in the list), so only a mostly vertical pull starts a refresh.
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {
	private final int mTouchSlop;
	private float mPrevX;
	private boolean mDeclined;

	public CustomSwipeToRefresh(Context context) {
		this(context, null);
	}

	public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPrevX = event.getX();
				mDeclined = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDeclined || Math.abs(event.getX() - mPrevX) > mTouchSlop) {
					mDeclined = true;
					return false;
				}
				break;
		}
		return super.onInterceptTouchEvent(event);
	}
}
