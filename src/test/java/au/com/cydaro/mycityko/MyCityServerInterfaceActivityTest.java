package au.com.cydaro.mycityko;

import static au.com.cydaro.mycityko.AppTestSupport.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J1/J2: the launcher starts, gets the init data from the server and shows its tabs with the home feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyCityServerInterfaceActivityTest {
	@BeforeClass
	public static void server() throws Exception {
		startStub();
	}

	@Test
	public void launcherShowsTabsWithTheHomeFeed() throws Exception {
		ActivityController<MyCityServerInterfaceActivity> controller =
				Robolectric.buildActivity(MyCityServerInterfaceActivity.class).setup();
		MyCityServerInterfaceActivity activity = controller.get();
		try {
			waitUntil(() -> shows(activity, "Seoul Garden"));
		} finally {
			saveScreen(activity, "launcher");
		}
	}
}
