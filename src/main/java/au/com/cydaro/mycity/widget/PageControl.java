package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page, with the current page's dot in the selected colour.
 */
public class PageControl extends LinearLayout implements IPageControl {
	private int mPageSize = 0;
	private int mPageIndex = 0;
	private int mNormalColor = 0xFFBDBDBD;
	private int mSelectedColor = 0xFF616161;

	public PageControl(Context context) {
		super(context);
		init();
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setPageControlColors(int normalColor, int selectedColor) {
		mNormalColor = normalColor;
		mSelectedColor = selectedColor;
		updateDots();
	}

	/**
	 * Rebuilds the dots; the current index moves back to 0 when it is past the new last page.
	 */
	@Override
	public void setPageSize(int nSize) {
		mPageSize = Math.max(nSize, 0);
		if (mPageIndex >= mPageSize)
			mPageIndex = 0;
		removeAllViews();
		int size = (int) (6 * getResources().getDisplayMetrics().density);
		int margin = size / 2;
		for (int i = 0; i < mPageSize; i++) {
			View dot = new View(getContext());
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			dot.setBackground(shape);
			LayoutParams lp = new LayoutParams(size, size);
			lp.setMargins(margin, 0, margin, 0);
			addView(dot, lp);
		}
		updateDots();
	}

	/**
	 * An index outside the pages is ignored.
	 */
	@Override
	public void setPageIndex(int nIndex) {
		if (nIndex < 0 || nIndex >= mPageSize)
			return;
		mPageIndex = nIndex;
		updateDots();
	}

	@Override
	public int getCurrentPageIndex() {
		return mPageIndex;
	}

	@Override
	public int getPageSize() {
		return mPageSize;
	}

	private void updateDots() {
		for (int i = 0; i < getChildCount(); i++) {
			GradientDrawable shape = (GradientDrawable) getChildAt(i).getBackground();
			shape.setColor(i == mPageIndex ? mSelectedColor : mNormalColor);
		}
	}
}
