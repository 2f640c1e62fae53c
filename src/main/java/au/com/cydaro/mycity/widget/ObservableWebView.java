/*
 * Relays scroll and touch events to one callbacks object, which may be null. Touch-down resets the
 * gesture state, each scroll compares scrollY with the last one to pick a direction, and lift or
 * cancel hands that direction on.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that reports its scrolling, and the scroll direction when the finger is lifted, to
 * its ObservableScrollViewCallbacks.
 */
public class ObservableWebView extends WebView {
	private ObservableScrollViewCallbacks mCallbacks;
	private int mPrevScrollY;
	private ScrollState mScrollState = ScrollState.STOP;
	private boolean mFirstScroll;
	private boolean mDragging;

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Without callbacks the previous scrollY is not updated either.
		if (mCallbacks == null)
			return;
		mCallbacks.onScrollChanged(t, mFirstScroll, mDragging);
		mFirstScroll = false;
		// A larger scrollY than last time gives UP and a smaller one gives DOWN; for example 100
		// then 140 gives UP, and an equal value keeps the state.
		if (t > mPrevScrollY)
			mScrollState = ScrollState.UP;
		else if (t < mPrevScrollY)
			mScrollState = ScrollState.DOWN;
		mPrevScrollY = t;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mCallbacks != null) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mFirstScroll = mDragging = true;
					// A tap with no scroll thus reports STOP on lift.
					mScrollState = ScrollState.STOP;
					mCallbacks.onDownMotionEvent();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mDragging = false;
					mCallbacks.onUpOrCancelMotionEvent(mScrollState);
					break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
