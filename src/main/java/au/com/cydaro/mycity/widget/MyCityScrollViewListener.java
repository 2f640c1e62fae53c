package au.com.cydaro.mycity.widget;

/**
 * Told by MyCityScrollView each time it scrolls, with the new and old scroll positions.
 */
public interface MyCityScrollViewListener {
	void onScrollChanged(MyCityScrollView scrollView, int x, int y, int oldx, int oldy);
}
