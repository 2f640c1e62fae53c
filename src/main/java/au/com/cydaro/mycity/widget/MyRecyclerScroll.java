package au.com.cydaro.mycity.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener that calls hide() once the list has scrolled down past a threshold and show()
 * once it has scrolled back up past it.
 */
public abstract class MyRecyclerScroll extends RecyclerView.OnScrollListener {
	private static final int HIDE_THRESHOLD = 100;
	private int mScrolledDistance = 0;
	private boolean mControlsVisible = true;

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		if (mControlsVisible && mScrolledDistance > HIDE_THRESHOLD) {
			hide();
			mControlsVisible = false;
			mScrolledDistance = 0;
		} else if (!mControlsVisible && mScrolledDistance < -HIDE_THRESHOLD) {
			show();
			mControlsVisible = true;
			mScrolledDistance = 0;
		}
		// Only movement against the current state counts towards the threshold.
		if ((mControlsVisible && dy > 0) || (!mControlsVisible && dy < 0))
			mScrolledDistance += dy;
	}

	public abstract void show();

	public abstract void hide();
}
