/*
 * Starts the tutorial activity through Robolectric and walks its pager page by page. On each page
 * it checks the background colour and image against the expected order, and checks that the dot
 * indicator follows the pager. The view tree is read by position: the content root's first child
 * must be the ViewPager2, the second the PageControl and the third the OK button, so a change in
 * layout order breaks the casts. A final click on that button must finish the activity.
 */
package au.com.cydaro.mycity.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycityko.MainTutorialActivity;
import au.com.cydaro.mycityko.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TutorialActivityTest {

	@Test
	public void pagesFollowTheOrderTheyWereAddedAndOkCloses() {
		MainTutorialActivity activity = Robolectric.buildActivity(MainTutorialActivity.class).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ViewPager2 pager = (ViewPager2) root.getChildAt(0);
		PageControl dots = (PageControl) root.getChildAt(1);

		String[] colors = { "#61C0AE", "#482E66", "#EDB324", "#E55D47" };
		int[] drawables = { R.drawable.t_1, R.drawable.t_2, R.drawable.t_3, R.drawable.t_4 };
		assertEquals(colors.length, pager.getAdapter().getItemCount());
		assertEquals(colors.length, dots.getPageSize());

		for (int i = 0; i < colors.length; i++) {
			// The jump is made without smooth scrolling, and idling the main looper for 100 ms
			// lets the pager attach that page's fragment before it is looked up.
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// FragmentStateAdapter tags each page fragment "f" plus its item id, and the default
			// item id equals the position.
			Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + i);
			ImageView view = (ImageView) page.getView();
			assertEquals(Color.parseColor(colors[i]), ((ColorDrawable) view.getBackground()).getColor());
			// getCreatedFromResId checks which drawable resource the image came from, so the order
			// of the images is checked, not only that each page has one.
			assertEquals(drawables[i], shadowOf(view.getDrawable()).getCreatedFromResId());
			assertEquals(i, dots.getCurrentPageIndex());
		}

		((Button) root.getChildAt(2)).performClick();
		// performClick runs the button's listener synchronously, so the activity is already
		// finishing when this is checked.
		assertTrue(activity.isFinishing());
	}
}
