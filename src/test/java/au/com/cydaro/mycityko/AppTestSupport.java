package au.com.cydaro.mycityko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycity.serverapi.CMcAdvertiseManager;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcDownloadManager;
import au.com.cydaro.mycity.serverapi.CMcEbookManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import mycitystub.StubServer;
import org.robolectric.RuntimeEnvironment;

/** Starts the stub web server where default_server_address points, waits on the app's threads, saves screens. */
final class AppTestSupport {
	private AppTestSupport() {}

	private static StubServer stub;

	/** Starts the stub once per test run, on the port of default_server_address. */
	static void startStub() throws Exception {
		try {
			stub = StubServer.start(StubServer.DEFAULT_PORT);
		} catch (BindException alreadyRunning) {
			// started by an earlier test class
		}
	}

	/** A new run of the stub, back at its seed: the first start of the app then gets the server's first answers. */
	static void restartStub() throws Exception {
		stub.stop();
		stub = StubServer.start(StubServer.DEFAULT_PORT);
	}

	/** The stub server's answer to a call (the way to read what it stored). */
	static String stub(String call, String query) {
		try (InputStream in = new URL("http://localhost:" + StubServer.DEFAULT_PORT + "/" + call + ".php?" + query).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Forgets the managers' singletons, as a new process would: Robolectric gives each test a new
	 * application, and a manager kept from an earlier test would still hold the old one.
	 */
	static void newProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { CMcDataManager.class, CMcUserManager.class,
				CMcAdvertiseManager.class, CMcEbookManager.class, CMcDownloadManager.class }) {
			Field instance = c.getDeclaredField(c == CMcDownloadManager.class ? "mInstance" : "instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/**
	 * Logs in through the call that the login screen makes, after logging out whoever is in. The
	 * manager keeps the Handler only weakly, so it is held here until the login is in.
	 */
	static void logIn(String id, String password) throws Exception {
		CMcUserManager users = CMcUserManager.getInstance(RuntimeEnvironment.getApplication());
		if (users.isLoggedIn()) users.userLogout();
		CUser user = new CUser();
		user.setUserId(id);
		user.setPasswd(password);
		Handler handler = new Handler(Looper.getMainLooper());
		users.userLogin(handler, user);
		waitUntil(() -> users.isLoggedIn() && id.equals(users.getCurrentUserId()));
		Reference.reachabilityFence(handler);
	}

	/** Runs the main looper until the condition holds; the app's network calls run on their own threads. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met in time");
	}

	/** True when a shown TextView under the view holds the text. */
	static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return false;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	static boolean shows(Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	/** Draws what the activity's window shows into target/screens/NAME.png. */
	static void saveScreen(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
