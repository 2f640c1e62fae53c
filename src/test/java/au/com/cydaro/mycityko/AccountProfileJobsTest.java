/*
 * Robolectric tests that drive the signed-in user's account screens against the stub server
 * started once for the class. Each test gets a fresh launcher, because the manager singletons are
 * cleared before launch, and reaches the screens through the profile tab or the settings list. The
 * tests take the intents the launcher started, open them as activities and press buttons through
 * shared helpers. They check the outcome on the server by logging in again or by reading back the
 * uploaded picture. The settings test saves the language, distance and push token it changes and
 * puts them back in a finally block.
 */
package au.com.cydaro.mycityko;

import static au.com.cydaro.mycityko.AccountJobsTest.*;
import static au.com.cydaro.mycityko.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.PushwooshNotificationSettings;
import com.pushwoosh.notification.SoundType;
import com.pushwoosh.notification.VibrateType;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;

import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;

/**
 * The logged-in user's account jobs opened from the profile tab (password, profile and
 * photo, referral code, the unopened modify screen) and the settings, about and legal screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountProfileJobsTest {
	/**
	 * Runs once for the class; startStub ignores a BindException, so a stub that an earlier test
	 * class started is reused.
	 */
	@BeforeClass
	public static void server() throws Exception {
		startStub();
	}

	/**
	 * The launcher activity of the current test, rebuilt before each test.
	 */
	private MyCityServerInterfaceActivity launcher;
	/**
	 * User manager of this test's application, taken after newProcess so it is not a manager left
	 * over from an earlier test.
	 */
	private CMcUserManager users;

	@Before
	public void startApp() throws Exception {
		// Clearing the singletons must come before launch and getInstance, or they would hand back
		// managers tied to the previous test's application.
		newProcess();
		launcher = launch();
		users = CMcDataManager.getInstance(launcher.getApplicationContext()).getUserManager();
	}

	@After
	public void closeScreens() {
		// JUnit runs this after every test, failed ones included, so no screen from one test stays
		// open into the next.
		closeAll();
	}

	/** Opens an entry of the account menu behind the pencil on the profile header. */
	private View accountMenu(int item) throws Exception {
		View tab = profileTab(launcher);
		tab.findViewById(R.id.btnChangeProfile).performClick();
		choose(item);
		return tab;
	}

	/**
	 * Reads a private field by reflection; pass a null target for a static field, as is done with
	 * sSoundType and sVibrateType.
	 */
	private static Object field(Class<?> cls, Object target, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	@Test
	public void changePasswordRefusesMismatchAndAWrongOldPasswordThenChangesIt() throws Exception {
		newUser("r9keys", "old12345");
		accountMenu(1);
		MyCityChangePasswordActivity pw = open(MyCityChangePasswordActivity.class, started(launcher, MyCityChangePasswordActivity.class));
		type(pw, R.id.edit_old_password, "old12345");
		type(pw, R.id.edit_password1, "new12345");
		type(pw, R.id.edit_password2, "new99999");
		pw.findViewById(R.id.btn_change_password).performClick();
		// "new12345" and "new99999" differ, so the screen stops with the different_pass toast
		// before any server call.
		assertEquals(pw.getString(R.string.different_pass), toast());

		type(pw, R.id.edit_old_password, "guess");
		// The second new password now matches the first, so only the wrong current password is
		// left to be refused.
		type(pw, R.id.edit_password2, "new12345");
		pw.findViewById(R.id.btn_change_password).performClick();
		pressOk(alert("The current password is wrong."));
		// The refusal keeps the screen open for another try.
		assertFalse(pw.isFinishing());

		// Only the current password is fixed; both new-password fields still hold "new12345" from
		// the steps above.
		type(pw, R.id.edit_old_password, "old12345");
		pw.findViewById(R.id.btn_change_password).performClick();
		AlertDialog done = alert(pw.getString(R.string.update_shop_ok));
		saveScreen(pw, "account_change_password");
		pressOk(done);
		assertTrue(pw.isFinishing());

		users.userLogout();
		// logIn fails the test after its 20-second wait if the server does not accept the new
		// password.
		logIn("r9keys", "new12345");
	}

	@Test
	public void modifyChecksItsFieldsThenChangesEmailAndPassword() throws Exception {
		newUser("r9modify", "mod12345");
		// nothing in the app opens this screen; it reads the logged-in user
		MyCityModifyActivity modify = open(MyCityModifyActivity.class, new Intent(launcher, MyCityModifyActivity.class));
		assertEquals("r9modify", text(modify, R.id.edit_id));
		assertEquals("r9modify@example.com", text(modify, R.id.edit_email));
		// The user id is shown but cannot be edited.
		assertFalse(modify.findViewById(R.id.edit_id).isEnabled());
		type(modify, R.id.edit_pass_new1, "mod99999");
		type(modify, R.id.edit_pass_new2, "mod99999");
		modify.findViewById(R.id.btn_register).performClick();
		// The old-password field is still empty here, and this try ends with the confirm_userinfo
		// toast.
		assertEquals(modify.getString(R.string.confirm_userinfo), toast());

		// The second try adds the current password and a new e-mail address; the new passwords
		// typed above stay in place.
		type(modify, R.id.edit_email, "moved@example.com");
		type(modify, R.id.edit_pass_old, "mod12345");
		modify.findViewById(R.id.btn_register).performClick();
		AlertDialog done = alert(modify.getString(R.string.update_shop_ok));
		saveScreen(modify, "account_modify");
		pressOk(done);
		assertTrue(modify.isFinishing());

		users.userLogout();
		logIn("r9modify", "mod99999");
		// After a fresh login, both the new password and the new e-mail address must come back
		// from the server.
		assertEquals("moved@example.com", users.getCurrentUser().getEmail());
	}

	@Test
	public void changeProfileTakesAPhotoThroughTheFileProviderAndUploadsIt() throws Exception {
		newUser("r9photo", "pic12345");
		// Registers a made-up camera activity so that a lookup for ACTION_IMAGE_CAPTURE finds a
		// handler under Robolectric.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.applicationInfo = new ApplicationInfo();
		camera.activityInfo.applicationInfo.packageName = camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		View tab = accountMenu(0);
		Intent editIntent = started(launcher, MyCityChangeProfileActivity.class);
		MyCityChangeProfileActivity edit = open(MyCityChangeProfileActivity.class, editIntent);
		edit.findViewById(R.id.profile_image).performClick();
		// Entry 0 of the picture menu is the one that starts the capture intent checked below.
		choose(0);
		Intent capture = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo's target URI must come from the app's FileProvider authority and not be a raw
		// file URI.
		assertEquals("au.com.cydaro.mycityko.fileProvider", output.getAuthority());
		// the camera writes its photo where it was told to
		int colour = Color.rgb(200, 30, 120);
		// A solid 64 by 64 colour lets the uploaded copy be checked by reading one pixel.
		Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		photo.eraseColor(colour);
		// Acts as the camera by writing the PNG through the content resolver into the URI that
		// EXTRA_OUTPUT gave.
		try (OutputStream out = edit.getContentResolver().openOutputStream(output)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result carries no data intent, because the photo already sits at the output URI.
		shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);

		type(edit, R.id.profileNameValue, "Photo Kim");
		type(edit, R.id.profileLocationValue, "Burwood");
		saveScreen(edit, "account_change_profile");
		edit.findViewById(R.id.btn_submit).performClick();
		// Submitting uploads off the main thread, so the test polls until the screen finishes.
		waitUntil(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		// Robolectric does not pass a result from one activity to another, so the editor's result
		// is handed to the launcher by hand.
		shadowOf(launcher).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		try {
			waitUntil(() -> shows(tab, "Photo Kim") && shows(tab, "Burwood"));
		} finally {
			// Runs in finally so the screen is saved even when the wait times out.
			saveScreen(launcher, "account_profile_changed");
		}
		String picture = users.getCurrentUser().getUserPicture();
		// The stored picture name is the user id followed by "_1.png", here "/r9photo_1.png".
		assertTrue(picture, picture.endsWith("/r9photo_1.png"));
		try (InputStream in = new URL(picture).openStream()) {
			// PNG is lossless, so the pixel at (10, 10) of the downloaded image must equal
			// rgb(200, 30, 120) exactly.
			assertEquals(colour, BitmapFactory.decodeStream(in).getPixel(10, 10));
		}
	}

	@Test
	public void referralShowsTheOwnCodeRefusesAnUnknownOneAndRegistersAFriendsCode() throws Exception {
		newUser("r9friend", "ref12345");
		click(profileTab(launcher), launcher.getString(R.string.referral_code));
		MyReferralActivity referral = open(MyReferralActivity.class, started(launcher, MyReferralActivity.class));
		// The copy button turns on once the user's own code has loaded, which makes it the signal
		// to wait for.
		waitUntil(() -> referral.findViewById(R.id.btn_referral_copy).isEnabled());
		assertEquals(6, text(referral, R.id.referralcode_textview_id).length());
		assertTrue(text(referral, R.id.referralcode_info_textview_id).contains("500p"));

		type(referral, R.id.referralcode_edittext_id, "ZZZZ99");
		assertTrue(referral.findViewById(R.id.btn_referral_add).isEnabled());
		referral.findViewById(R.id.btn_referral_add).performClick();
		// "ZZZZ99" is not a code the server knows, so it is refused and the field stays open.
		pressOk(alert("This referral code is not valid."));

		// "TEST01" is a code the stub accepts as a friend's code.
		type(referral, R.id.referralcode_edittext_id, "TEST01");
		referral.findViewById(R.id.btn_referral_add).performClick();
		AlertDialog done = alert(referral.getString(R.string.referral_code_registered));
		pressOk(done);
		saveScreen(referral, "account_referral");
		// Once a code is registered, the input is locked and the add button is removed, so only
		// one code can be registered.
		assertFalse(referral.findViewById(R.id.referralcode_edittext_id).isEnabled());
		assertEquals(View.GONE, referral.findViewById(R.id.btn_referral_add).getVisibility());
	}

	@Test
	public void settingsChangeLanguageDistanceAndTurnPushOffAndOn() throws Exception {
		click(profileTab(launcher), launcher.getString(R.string.settings));
		MyCitySettingsActivity settings = open(MyCitySettingsActivity.class, started(launcher, MyCitySettingsActivity.class));
		ListView rows = settings.findViewById(R.id.id_config_list);
		// The language and distance are kept by the data manager across tests, so the old values
		// are saved here and restored in finally.
		CMcDataManager data = CMcDataManager.getInstance(settings);
		String lang = data.getCurrentLang();
		int distance = data.getDistance();
		// A fixed test token lets the assertions below see the token being cleared and set again.
		Pushwoosh.setTestPushToken("r9-push");
		try {
			// Row 2 is the language; choice 1 followed by OK switches to "en".
			rows.performItemClick(null, 2, 2);
			choose(1);
			pressOk(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("en", data.getCurrentLang());
			waitUntil(() -> shows(settings, settings.getString(R.string.en)));

			rows.performItemClick(null, 3, 3);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((SeekBar) dialog.findViewById(R.id.seekBarDistance)).setProgress(35);
			pressOk(dialog);
			assertEquals(35, data.getDistance());

			rows.performItemClick(null, 4, 4);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			CompoundButton sound = dialog.findViewById(R.id.sound_id);
			((CompoundButton) dialog.findViewById(R.id.notification_id)).setChecked(false);
			assertFalse(sound.isEnabled() || sound.isChecked());
			pressOk(dialog);
			assertNull(field(Pushwoosh.class, Pushwoosh.getInstance(), "mPushToken"));
			assertFalse(settings.getSharedPreferences("setting_option", 0).getBoolean("setting_option_sound", true));

			rows.performItemClick(null, 4, 4);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			((CompoundButton) dialog.findViewById(R.id.notification_id)).setChecked(true);
			pressOk(dialog);
			assertEquals("r9-push", field(Pushwoosh.class, Pushwoosh.getInstance(), "mPushToken"));
			assertEquals(SoundType.ALWAYS, field(PushwooshNotificationSettings.class, null, "sSoundType"));
			assertEquals(VibrateType.ALWAYS, field(PushwooshNotificationSettings.class, null, "sVibrateType"));
			saveScreen(settings, "account_settings");
		} finally {
			data.setCurrentLang(lang);
			data.setDistance(distance);
			// Clearing the test token keeps it from carrying into later tests.
			Pushwoosh.setTestPushToken(null);
		}
	}

	@Test
	public void aboutOpensFromSettingsAndOpensTheLegalNotice() throws Exception {
		click(profileTab(launcher), launcher.getString(R.string.settings));
		MyCitySettingsActivity settings = open(MyCitySettingsActivity.class, started(launcher, MyCitySettingsActivity.class));
		((ListView) settings.findViewById(R.id.id_config_list)).performItemClick(null, 7, 7);
		MyCityAboutActivity about = open(MyCityAboutActivity.class, started(settings, MyCityAboutActivity.class));
		saveScreen(about, "account_about");
		// The version button's text starts with the version label.
		assertTrue(text(about, R.id.btn_version).startsWith(about.getString(R.string.version)));
		about.findViewById(R.id.btn_legal).performClick();
		MyCityLegalActivity legal = open(MyCityLegalActivity.class, started(about, MyCityLegalActivity.class));
		saveScreen(legal, "account_legal");
		// The legal screen is checked by a phrase of its notice text.
		assertTrue(shows(legal, "MyCity lists businesses"));
	}
}
