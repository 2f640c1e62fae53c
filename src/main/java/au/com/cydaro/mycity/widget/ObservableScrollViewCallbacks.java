package au.com.cydaro.mycity.widget;

/**
 * Scroll and touch events of an ObservableWebView.
 */
public interface ObservableScrollViewCallbacks {
	/**
	 * firstScroll is true for the first scroll after the finger went down, dragging while it is
	 * still down.
	 */
	void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

	void onDownMotionEvent();

	void onUpOrCancelMotionEvent(ScrollState scrollState);
}
