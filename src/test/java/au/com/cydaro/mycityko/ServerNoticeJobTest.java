package au.com.cydaro.mycityko;

import static au.com.cydaro.mycityko.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import mycitystub.StubServer;

/**
 * getinit's status notice: the launcher shows the HTML of a community that the server marks
 * (status above 0) instead of its home. The class has its own stub (each test class runs in its
 * own JVM), from a copy of the seed whose Sydney community carries a notice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServerNoticeJobTest {
	@BeforeClass
	public static void server() throws Exception {
		String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.xml")), StandardCharsets.UTF_8)
				.replace("<server no=\"1\" ", "<server no=\"1\" status=\"1\" status_subject=\"Maintenance\" status_content=\"&lt;p&gt;Back at 9 am.&lt;/p&gt;\" ");
		Path copy = Files.createTempFile("seed", ".xml");
		Files.write(copy, seed.getBytes(StandardCharsets.UTF_8));
		StubServer.start(StubServer.DEFAULT_PORT, copy.toString());
	}

	@Test
	public void launcherShowsTheCommunitysNoticeInsteadOfItsHome() throws Exception {
		newProcess();
		MyCityServerInterfaceActivity main = Robolectric.buildActivity(MyCityServerInterfaceActivity.class).setup().get();
		WebView notice = main.findViewById(R.id.info_webview);
		waitUntil(notice::isShown);
		assertEquals("<p>Back at 9 am.</p>", shadowOf(notice).getLastLoadDataWithBaseURL().data);
		assertEquals(View.GONE, main.findViewById(R.id.container).getVisibility());
	}
}
