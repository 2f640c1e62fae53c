/*
 * Robolectric tests that start the launcher activity on a 360x640dp xhdpi screen, wait for its
 * home feed, then follow taps from it into the shop detail, category list, poll, publisher and
 * e-book screens. Each step finds a view by its exact shown text, climbs to the nearest ancestor
 * with a click listener, and clicks it. It then takes the matching intent the previous activity
 * started and builds the next activity from it with setup(). Screens are saved in finally blocks
 * after settle(), so a failing assertion still leaves an image of what was shown.
 */
package au.com.cydaro.mycityko;

import static au.com.cydaro.mycityko.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The jobs started from the launcher: it starts, gets the init data from the server and shows
 * its tabs with the home feed; a shop, a category, a poll and the e-books open from there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyCityServerInterfaceActivityTest {
	/**
	 * Runs once for the whole class, before any test, so every test talks to the same stub.
	 */
	@BeforeClass
	public static void server() throws Exception {
		startStub();
	}

	/**
	 * Runs before each test, so each one starts from a new process state rather than from the
	 * previous test's state.
	 */
	@Before
	public void newStart() throws Exception {
		newProcess();
	}

	@Test
	public void launcherShowsTabsWithTheHomeFeed() throws Exception {
		MyCityServerInterfaceActivity activity = launcherWithHomeFeed();
		try {
			TabLayout tabs = activity.findViewById(R.id.main_tabs);
			// Five tabs, with the home tab at position 0 selected on start.
			assertEquals(5, tabs.getTabCount());
			assertEquals(0, tabs.getSelectedTabPosition());
			Rect onScreen = new Rect();
			// getGlobalVisibleRect is false when the strip is entirely off screen, and the height
			// check also fails when it is only partly clipped.
			assertTrue("tabs on screen", tabs.getGlobalVisibleRect(onScreen) && onScreen.height() == tabs.getHeight());
			assertTrue(shows(activity, "새로운 음식점"));
			// the first start of this version also opens the tutorial over the launcher
			nextStarted(activity, MainTutorialActivity.class);
		} finally {
			// Runs before the screen is saved even when an assertion failed, so images still
			// loading can arrive first.
			settle();
			saveScreen(activity, "launcher");
		}
	}

	@Test
	public void shopOpensItsDetail() throws Exception {
		MyCityServerInterfaceActivity launcher = launcherWithHomeFeed();
		click(homeFeed(launcher), "서울가든");
		// nextStarted skips the tutorial intent the launcher queued before the detail intent.
		DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class,
				nextStarted(launcher, DetailViewActivity.class)).setup().get();
		try {
			waitUntil(() -> shows(detail, "02 9000 1001"));
			assertTrue(shows(detail, "서울가든"));
		} finally {
			settle();
			saveScreen(detail, "detail");
		}
	}

	@Test
	public void categoryOpensItsListWithTabsAndShops() throws Exception {
		MyCityListActivity list = openList("사고팔기");
		try {
			waitUntil(() -> shows(list, "아이폰 13 팝니다"));
			TabLayout tabs = list.findViewById(R.id.list_tabs);
			assertEquals(3, tabs.getTabCount());
			assertEquals("팝니다", tabs.getTabAt(1).getText().toString());
		} finally {
			settle();
			saveScreen(list, "list");
		}
	}

	@Test
	public void pollOpensFromItsCategory() throws Exception {
		MyCityListActivity list = openList("설문");
		waitUntil(() -> shows(list, "시드니 최고의 한식 바베큐는?"));
		// The poll row is looked up from the decor view, because the list screen has no home-feed
		// container to search within.
		click(list.getWindow().getDecorView(), "시드니 최고의 한식 바베큐는?");
		DetailPollViewActivity poll = Robolectric.buildActivity(DetailPollViewActivity.class,
				nextStarted(list, DetailPollViewActivity.class)).setup().get();
		try {
			waitUntil(() -> shows(poll, "김치하우스"));
			assertTrue(shows(poll, "시드니 최고의 한식 바베큐는?"));
		} finally {
			settle();
			saveScreen(poll, "poll");
		}
	}

	@Test
	public void ebookCategoryOpensPublishersThenEbooks() throws Exception {
		MyCityServerInterfaceActivity launcher = launcherWithHomeFeed();
		click(homeFeed(launcher), "전자책");
		MyCityPublisherActivity publishers = Robolectric.buildActivity(MyCityPublisherActivity.class,
				nextStarted(launcher, MyCityPublisherActivity.class)).setup().get();
		try {
			waitUntil(() -> shows(publishers, "시드니 위클리") && shows(publishers, "호주생활"));
		} finally {
			settle();
			saveScreen(publishers, "publishers");
		}
		// This runs outside the first try, so a failure on the publishers screen stops the test
		// before the e-book step.
		click(publishers.getWindow().getDecorView(), "시드니 위클리");
		MyCityEbookActivity ebooks = Robolectric.buildActivity(MyCityEbookActivity.class,
				nextStarted(publishers, MyCityEbookActivity.class)).setup().get();
		try {
			waitUntil(() -> shows(ebooks, "Sydney Weekly No. 2"));
			// The list is limited to the chosen publisher, so a title of the other publisher must
			// not appear.
			assertFalse(shows(ebooks, "Hoju Life Winter"));
		} finally {
			settle();
			saveScreen(ebooks, "ebooks");
		}
	}

	private static MyCityServerInterfaceActivity launcherWithHomeFeed() throws Exception {
		MyCityServerInterfaceActivity activity =
				Robolectric.buildActivity(MyCityServerInterfaceActivity.class).setup().get();
		// Waits on the home page only, because the other tabs' pages show some of the same names.
		waitUntil(() -> shows(homeFeed(activity), "서울가든"));
		return activity;
	}

	private static MyCityListActivity openList(String category) throws Exception {
		MyCityServerInterfaceActivity launcher = launcherWithHomeFeed();
		click(homeFeed(launcher), category);
		return Robolectric.buildActivity(MyCityListActivity.class,
				nextStarted(launcher, MyCityListActivity.class)).setup().get();
	}

	/** Lets the images that are still loading arrive before a screen is saved. */
	private static void settle() throws InterruptedException {
		// Twenty rounds of idling the main looper and sleeping 50 ms give about one second for
		// background loads to post their results.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The home tab's list; the other tabs' pages are built too and show some of the same names. */
	private static View homeFeed(Activity launcher) {
		return launcher.findViewById(R.id.main_home);
	}

	/** Taps the nearest clickable view around the shown text, as a finger on it would. */
	private static void click(View root, String text) throws Exception {
		View view = find(root, text);
		assertNotNull("shown: " + text, view);
		// The climb ends at the first view with a click listener; the assertion fails if it
		// reaches the root without finding one.
		while (!view.hasOnClickListeners()) {
			assertTrue("clickable: " + text, view.getParent() instanceof View);
			view = (View) view.getParent();
		}
		view.performClick();
		waitUntil(() -> true);
	}

	private static View find(View view, String text) {
		// Hidden or gone subtrees are pruned, and the search is depth-first, so the first visible
		// exact match wins.
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The next screen the activity started of that class (the launcher also starts the tutorial). */
	private static Intent nextStarted(Activity activity, Class<?> screen) {
		Intent intent;
		// Each call removes an intent from the queue, so skipped intents are gone and a later
		// search cannot find them.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		// Reached once the queue is empty without a matching class.
		throw new AssertionError(screen.getSimpleName() + " not started");
	}
}
