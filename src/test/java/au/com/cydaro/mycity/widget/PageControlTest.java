/*
 * Checks that PageControl keeps one dot child per page and colours only the current page's dot,
 * reading each dot's colour from its GradientDrawable background. setUp builds a fresh control on
 * the Robolectric application and sets both colours before any page size is set, so the dots built
 * afterwards use them.
 */
package au.com.cydaro.mycity.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageControlTest {
	private static final int NORMAL = 0xFFFFFFFF;
	private static final int SELECTED = 0xFF1E88E5;
	private PageControl mPageControl;

	@Before
	public void setUp() {
		mPageControl = new PageControl(RuntimeEnvironment.getApplication());
		mPageControl.setPageControlColors(NORMAL, SELECTED);
	}

	private int dotColor(int i) {
		// The cast fails if a dot's background is not a GradientDrawable, and getDefaultColor
		// reads its fill colour.
		return ((GradientDrawable) mPageControl.getChildAt(i).getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void oneDotPerPageWithOnlyTheCurrentOneSelected() {
		mPageControl.setPageSize(3);
		assertEquals(3, mPageControl.getChildCount());
		// Right after setPageSize, the first dot is selected without any call to setPageIndex.
		assertEquals(SELECTED, dotColor(0));
		assertEquals(NORMAL, dotColor(1));

		mPageControl.setPageIndex(2);
		assertEquals(NORMAL, dotColor(0));
		assertEquals(NORMAL, dotColor(1));
		assertEquals(SELECTED, dotColor(2));
	}

	@Test
	public void indexOutsideThePagesIsIgnoredAndShrinkingResetsIt() {
		mPageControl.setPageSize(3);
		mPageControl.setPageIndex(1);
		// With three pages, 3 is one past the last index and -1 is below the first, so neither
		// call moves the index away from 1.
		mPageControl.setPageIndex(3);
		mPageControl.setPageIndex(-1);
		assertEquals(1, mPageControl.getCurrentPageIndex());
		assertEquals(SELECTED, dotColor(1));

		// Shrinking to one page leaves index 1 out of range, so the current index falls back to 0
		// and the single dot is selected.
		mPageControl.setPageSize(1);
		assertEquals(1, mPageControl.getChildCount());
		assertEquals(0, mPageControl.getCurrentPageIndex());
		assertEquals(SELECTED, dotColor(0));
	}
}
