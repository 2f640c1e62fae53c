/*
 * Checks that LikeButton toggles on clicks inside a Robolectric activity. Every listener callback
 * is recorded in order so that both their content and their sequence can be asserted.
 */
package au.com.cydaro.mycity.likebutton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LikeButtonTest {
	private final List<String> mEvents = new ArrayList<>();
	private LikeButton mButton;

	@Before
	public void setUp() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		mButton = new LikeButton(activity);
		activity.setContentView(mButton);
		mButton.setOnLikeListener(new OnLikeListener() {
			@Override
			public void liked(LikeButton likeButton) {
				mEvents.add("liked");
			}

			@Override
			public void unLiked(LikeButton likeButton) {
				mEvents.add("unLiked");
			}
		});
		mButton.setOnAnimationEndListener(new OnAnimationEndListener() {
			@Override
			public void onAnimationEnd(LikeButton likeButton) {
				mEvents.add("animationEnd");
			}
		});
	}

	@Test
	public void clicksToggleAndTellTheListener() {
		mButton.performClick();
		// Idling the main looper for a second lets the animation run to its end. The expected list
		// has animationEnd only after the like, not after the unlike.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		mButton.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(List.of("liked", "animationEnd", "unLiked"), mEvents);
	}

	@Test
	public void setLikedIsSilentAndTheNextClickUnlikes() {
		// Setting the state directly calls no listener. No idling follows, so the click that comes
		// next reports only unLiked.
		mButton.setLiked(true);
		assertEquals(List.of(), mEvents);
		mButton.performClick();
		assertEquals(List.of("unLiked"), mEvents);
	}

	@Test
	public void disabledButtonIgnoresClicks() {
		mButton.setEnabled(false);
		// A click on a disabled button reports nothing, neither liked nor unLiked.
		mButton.performClick();
		assertEquals(List.of(), mEvents);
	}
}
