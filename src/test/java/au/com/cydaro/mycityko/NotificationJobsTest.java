package au.com.cydaro.mycityko;

import static au.com.cydaro.mycityko.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycity.serverapi.CMcUserManager;

import com.pushwoosh.Pushwoosh;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The notification tab, its date groups and their items, the inbox and arriving pushes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		startStub();
	}

	/** Each test runs as a fresh install, and leaves none of its stored choices to the tests after it. */
	@Before
	@After
	public void freshInstall() throws Exception {
		newProcess();
	}

	/** The launcher with its home feed shown; the tutorial it starts on a first run is left aside. */
	static MyCityServerInterfaceActivity launch() throws Exception {
		MyCityServerInterfaceActivity main = Robolectric.buildActivity(MyCityServerInterfaceActivity.class).setup().get();
		waitUntil(() -> shows(main, "서울가든"));
		return main;
	}

	/** The next activity the given one started whose class is cls (others it started are skipped). */
	static Intent started(Activity from, Class<?> cls) {
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	static <T extends Fragment> T child(Fragment parent, Class<T> cls) {
		for (Fragment f : parent.getChildFragmentManager().getFragments())
			if (cls.isInstance(f))
				return cls.cast(f);
		return null;
	}

	static <T extends Fragment> T tab(MyCityServerInterfaceActivity main, Class<T> cls) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f))
				return cls.cast(f);
		return null;
	}

	@Test
	public void notificationTabGroupsByDayAndOpensTheDaysItems() throws Exception {
		MyCityServerInterfaceActivity main = launch();
		main.selectMainTab(3);
		waitUntil(() -> shows(main, "Yesterday"));
		saveScreen(main, "notification_tab");

		// the newest group (yesterday: the festival news) opens its day's items
		NotificationFragment page = child(tab(main, MainNotificationFragment.class), NotificationFragment.class);
		RecyclerView rows = page.getView().findViewById(R.id.id_shoplist);
		rows.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent intent = started(main, NotificationItemActivity.class);
		assertEquals("Yesterday", intent.getStringExtra("title"));

		NotificationItemActivity items = Robolectric.buildActivity(NotificationItemActivity.class, intent).setup().get();
		waitUntil(() -> shows(items, "이번 주말 시드니 한인 축제"));
		saveScreen(items, "notification_items");
		assertFalse(shows(items, "서울가든"));
	}

	@Test
	public void inboxShowsTheReceivedNotesOfTheLoggedInUser() throws Exception {
		launch(); // the server's addresses come with the init data
		logIn("tester", "test1234");
		CMcUserManager users = CMcUserManager.getInstance(RuntimeEnvironment.getApplication());
		try {
			// the app started again by a logged-in user
			MyCityServerInterfaceActivity main = launch();
			main.selectMainTab(3);
			MainNotificationFragment notifications = tab(main, MainNotificationFragment.class);
			waitUntil(() -> shows(main, "Inbox"));
			ViewPager2 pager = notifications.getView().findViewById(R.id.notification_viewpager);
			pager.setCurrentItem(1, false);
			waitUntil(() -> shows(main, "안녕하세요! 리뷰 잘 봤어요."));
			saveScreen(main, "notification_inbox");
			// tester received one note (the one sent to owner is not in the inbox)
			assertFalse(shows(main, "금요일 저녁 예약 가능한가요?"));
		} finally {
			users.userLogout();
		}
	}

	/** The activity a push with this payload ("u", as the server sends it) starts, as the push library delivers it. */
	static Intent push(String payload) throws Exception {
		Bundle push = new Bundle();
		push.putString("title", "MyCity");
		if (payload != null)
			push.putString("u", payload);
		Pushwoosh.deliverTestPush(push);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void pushOpensTheLauncherWhichRoutesToTheNamedItem() throws Exception {
		Intent pushIntent = push("{\"cate_no\":501,\"item_no\":1001}");
		assertEquals(MyCityServerInterfaceActivity.class.getName(), pushIntent.getComponent().getClassName());
		MyCityServerInterfaceActivity main = Robolectric.buildActivity(MyCityServerInterfaceActivity.class, pushIntent).setup().get();
		Intent detail = started(main, DetailViewActivity.class);
		assertEquals(501, detail.getIntExtra("categoryId", 0));
		assertEquals(1001, detail.getIntExtra("itemId", 0));
		DetailViewActivity item = Robolectric.buildActivity(DetailViewActivity.class, detail).setup().get();
		waitUntil(() -> shows(item, "서울가든"));
	}

	@Test
	public void pushesReachingTheRunningAppOpenAListTheInboxOrNothing() throws Exception {
		ActivityController<MyCityServerInterfaceActivity> controller = Robolectric.buildActivity(MyCityServerInterfaceActivity.class).setup();
		MyCityServerInterfaceActivity main = controller.get();
		waitUntil(() -> shows(main, "서울가든"));
		while (shadowOf(main).getNextStartedActivity() != null) ;

		controller.newIntent(push("{\"cate_no\":2257}"));
		Intent list = started(main, MyCityListActivity.class);
		assertEquals(2257, list.getIntExtra("categoryId", 0));

		controller.newIntent(push("{\"cate_no\":-1}"));
		assertEquals("recv", started(main, MyCityMyNoteActivity.class).getStringExtra("note_type"));

		// a push without the app's payload is shown by the library only
		controller.newIntent(push(null));
		controller.newIntent(push("{\"cate_no\":9999,\"item_no\":1}"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
