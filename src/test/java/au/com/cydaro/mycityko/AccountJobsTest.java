/*
 * Runs the account flows end to end in Robolectric against the stub server. Each test starts the
 * launcher, makes sure the app is logged out, and drives the screens the app opens. Started
 * intents are pulled from the shadow activity and opened by hand, and results are handed back with
 * receiveResult, because Robolectric does not deliver them between activities itself. Helpers find
 * views by their visible text, tap the nearest clickable ancestor and wait for alert dialogs.
 * Every controller a test opens goes into a static list so closeAll can destroy it and log out
 * afterwards. Some flows save screenshots, rendered with native graphics at a fixed screen size.
 */
package au.com.cydaro.mycityko;

import static au.com.cydaro.mycityko.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.google.android.material.tabs.TabLayout;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;

/**
 * Log in, sign up (own form, Facebook, Twitter), reset and account deletion, each started where
 * the app starts it (the profile tab, the login screen, a screen asking for a login), against the
 * stub server. AccountProfileJobsTest has the profile, password, referral and settings jobs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		startStub();
	}

	private MyCityServerInterfaceActivity launcher;
	private CMcUserManager users;

	@Before
	public void startApp() throws Exception {
		newProcess();
		launcher = launch();
		// The user manager is taken after launch, so it is the one the running app uses.
		users = CMcDataManager.getInstance(launcher.getApplicationContext()).getUserManager();
	}

	@After
	public void closeScreens() {
		closeAll();
	}

	// ------------------------------------------------------------------ helpers (shared with AccountProfileJobsTest)

	private static final List<ActivityController<?>> opened = new ArrayList<>();

	/** The app starts at its launcher (init data, home feed), logged out. */
	static MyCityServerInterfaceActivity launch() throws Exception {
		// setup() takes the launcher through create, start and resume. The wait for a text of the
		// home feed means the init data and the feed have loaded.
		MyCityServerInterfaceActivity launcher = Robolectric.buildActivity(MyCityServerInterfaceActivity.class).setup().get();
		waitUntil(() -> shows(launcher, "새로운 음식점"));
		CMcUserManager users = CMcDataManager.getInstance(launcher.getApplicationContext()).getUserManager();
		// Every test begins logged out, whatever login the launcher restored at start.
		if (users.isLoggedIn())
			users.userLogout();
		return launcher;
	}

	/** Destroys the screens a test opened (login screens track the Facebook profile until then) and logs out. */
	static void closeAll() {
		for (ActivityController<?> c : opened) {
			try {
				// The calls follow the lifecycle order of pause, stop and destroy. A
				// RuntimeException from a screen left half-way is ignored, so the remaining
				// screens are still destroyed.
				c.pause().stop().destroy();
			} catch (RuntimeException alreadyGone) {
				// a screen the test left half-way
			}
		}
		// The list is static and outlives the test, so it is emptied for the next one.
		opened.clear();
		// Passing null relies on the singleton already existing from the launched app.
		CMcUserManager users = CMcUserManager.getInstance(null);
		if (users.isLoggedIn())
			users.userLogout();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// The controller is kept so closeAll can destroy the screen; the resumed activity is
		// returned.
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Selects the profile tab (the last one) and returns MainProfileFragment's view. */
	static View profileTab(MyCityServerInterfaceActivity launcher) throws Exception {
		TabLayout tabs = launcher.findViewById(R.id.main_tabs);
		// The profile tab is the last one, whatever the tab count.
		tabs.getTabAt(tabs.getTabCount() - 1).select();
		// The fragment and its view only appear once the tab selection has been processed, so both
		// are polled.
		waitUntil(() -> profileFragment(launcher) != null && profileFragment(launcher).getView() != null);
		return profileFragment(launcher).getView();
	}

	private static Fragment profileFragment(Activity activity) {
		for (Fragment f : ((MyCityServerInterfaceActivity) activity).getSupportFragmentManager().getFragments())
			if (f instanceof MainProfileFragment)
				return f;
		return null;
	}

	static TextView find(View root, String text) {
		// Subtrees that are not VISIBLE are skipped, so text in hidden or gone views is never
		// matched.
		if (root.getVisibility() != View.VISIBLE) return null;
		// The search is depth first in child order and matches substrings, so the first TextView
		// containing the text wins, even inside a longer label.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps the nearest clickable view around the shown text, as a finger on it would. */
	static void click(View root, String text) {
		View view = find(root, text);
		assertNotNull("shown: " + text, view);
		// The climb goes up through parents until one has a click listener, as a tap on a label
		// inside a clickable row reaches the row. Reaching a parent that is not a View fails the
		// test.
		while (!view.hasOnClickListeners()) {
			assertTrue("clickable: " + text, view.getParent() instanceof View);
			view = (View) view.getParent();
		}
		view.performClick();
		// Idling the looper runs work the click posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen of that class the activity started (the launcher also starts the tutorial). */
	static Intent started(Activity activity, Class<?> screen) {
		Intent intent;
		// getNextStartedActivity consumes intents in order. Intents for other classes that are
		// skipped here, such as the launcher's tutorial, are gone for later calls.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			// Intents without a component are skipped, because only explicit intents name a screen
			// class.
			if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName()))
				return intent;
		}
		throw new AssertionError(screen.getSimpleName() + " not started");
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The alert that shows the message, once shown. */
	static AlertDialog alert(String message) throws Exception {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf keeps a null message from throwing while the dialog is still being
			// built.
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(message);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void pressOk(AlertDialog dialog) {
		// The looper is idled after the click so handlers the button posted, such as finishing the
		// screen, have run before the caller checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a row of the shown list dialog (the profile's account menu, a settings choice). */
	static void choose(int item) {
		// clickOnItem picks the row by its zero-based index in the latest dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		// Only the latest toast is returned, so a check made after a second toast sees only the
		// second.
		return ShadowToast.getTextOfLatestToast();
	}

	/** An account of this test's own, registered as the sign-up screen does. */
	static void register(String id, String passwd) throws Exception {
		CUser user = new CUser();
		user.setUserId(id);
		user.setPasswd(passwd);
		user.setEmail(id + "@example.com");
		CMcUserManager users = CMcUserManager.getInstance(null);
		// The account is created straight through the user manager, not through the screens.
		users.registerUser(user);
		// The logout leaves the app logged out, whatever state registerUser left, so the test
		// starts from the login screen.
		users.userLogout();
	}

	static void newUser(String id, String passwd) throws Exception {
		register(id, passwd);
		// The account is registered and then logged into, for tests that need a logged-in user of
		// their own.
		logIn(id, passwd);
	}

	// ------------------------------------------------------------------ log in

	@Test
	public void loginFromTheProfileTabRefusesAWrongPasswordThenShowsTheUser() throws Exception {
		click(profileTab(launcher), launcher.getString(R.string.login));
		// Tapping the login text only starts an intent; the login screen is then opened from that
		// intent by hand.
		Intent loginIntent = started(launcher, MyCityLoginActivity.class);
		MyCityLoginActivity login = open(MyCityLoginActivity.class, loginIntent);
		type(login, R.id.edit_id, "tester");
		type(login, R.id.edit_pass, "wrong");
		login.findViewById(R.id.btn_login).performClick();
		// The server's message is shown in an alert. Pressing OK leaves the login screen open for
		// another try.
		pressOk(alert("The user ID or the password is wrong."));
		assertFalse(login.isFinishing());

		type(login, R.id.edit_pass, "test1234");
		login.findViewById(R.id.btn_login).performClick();
		// The login finishes only after the server answers, so the finish is polled.
		waitUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// The login's OK is handed to the launcher by hand, and the profile tab then refreshes
		// with the user's name, city and counts.
		shadowOf(launcher).receiveResult(loginIntent, Activity.RESULT_OK, null);
		View tab = profileFragment(launcher).getView();
		try {
			// The reviews row must show its profileCount view, checked through the parent of the
			// matched label.
			waitUntil(() -> shows(tab, "테스터") && shows(tab, "Sydney")
					&& find(tab, launcher.getString(R.string.MyReviews)) != null
					&& ((View) find(tab, launcher.getString(R.string.MyReviews)).getParent()).findViewById(R.id.profileCount).getVisibility() == View.VISIBLE);
			assertNotNull(find(tab, launcher.getString(R.string.logout)));
		} finally {
			// The screenshot is saved in finally, so a failing wait still leaves an image of the
			// tab.
			saveScreen(launcher, "account_profile_tab");
		}
	}

	@Test
	public void profileScreenOpenedForALoginClosesWithOkOnceLoggedIn() throws Exception {
		// as DetailViewActivity, MyCityListActivity and the launcher open it when a job needs a user
		Intent intent = new Intent(launcher.getApplicationContext(), MyCityProfileActivity.class);
		// These flags and the request_login extra make the profile screen act as a login request.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("request_login", 1);
		MyCityProfileActivity profile = open(MyCityProfileActivity.class, intent);
		saveScreen(profile, "account_profile_asks_login");
		click(profile.getWindow().getDecorView(), profile.getString(R.string.login));
		Intent loginIntent = started(profile, MyCityLoginActivity.class);
		MyCityLoginActivity login = open(MyCityLoginActivity.class, loginIntent);
		type(login, R.id.edit_id, "tester");
		type(login, R.id.edit_pass, "test1234");
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(login::isFinishing);

		// The profile screen opened for a login closes itself with RESULT_OK once the login's OK
		// reaches it.
		shadowOf(profile).receiveResult(loginIntent, Activity.RESULT_OK, null);
		waitUntil(profile::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		assertEquals("tester", users.getCurrentUserId());
	}

	// ------------------------------------------------------------------ sign up

	@Test
	public void signUpChecksTheIdThenRegistersAndLogsIn() throws Exception {
		click(profileTab(launcher), launcher.getString(R.string.RegisterUser));
		Intent snsIntent = started(launcher, RegisterUserActivity.class);
		RegisterUserActivity sns = open(RegisterUserActivity.class, snsIntent);
		saveScreen(sns, "account_sign_up_choice");
		// btn_itap chooses the app's own sign-up form instead of the social sign-ins.
		sns.findViewById(R.id.btn_itap).performClick();
		Intent formIntent = started(sns, MyCityRegisterActivity.class);
		MyCityRegisterActivity form = open(MyCityRegisterActivity.class, formIntent);

		type(form, R.id.edit_id, "tester");
		// "tester" is already taken on the stub, so the ID check refuses it; the second ID passes
		// the check.
		form.findViewById(R.id.btn_idcheck).performClick();
		pressOk(alert("This user ID is already in use."));
		type(form, R.id.edit_id, "r9newcomer");
		form.findViewById(R.id.btn_idcheck).performClick();
		pressOk(alert(form.getString(R.string.idcheck_ok)));

		type(form, R.id.edit_email, "newcomer@example.com");
		type(form, R.id.edit_pass1, "new12345");
		type(form, R.id.edit_pass2, "new12345");
		form.findViewById(R.id.btn_register).performClick();
		// Pressing OK on the register_ok alert finishes the form with RESULT_OK.
		AlertDialog done = alert(form.getString(R.string.register_ok));
		saveScreen(form, "account_sign_up_form");
		pressOk(done);
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		// Results go up one screen at a time. The form's OK finishes the sign-up choice screen,
		// whose own OK is then handed to the launcher.
		shadowOf(sns).receiveResult(formIntent, Activity.RESULT_OK, null);
		assertTrue(sns.isFinishing());
		shadowOf(launcher).receiveResult(snsIntent, Activity.RESULT_OK, null);
		View tab = profileFragment(launcher).getView();
		waitUntil(() -> find(tab, launcher.getString(R.string.logout)) != null);
		// After sign-up the app is logged in under the new ID.
		assertEquals("r9newcomer", users.getCurrentUserId());
	}

	@Test
	public void signUpFormCatchesAnEmptyIdAndMismatchedPasswords() throws Exception {
		MyCityRegisterActivity form = open(MyCityRegisterActivity.class, new Intent(launcher, MyCityRegisterActivity.class));
		type(form, R.id.edit_email, "someone@example.com");
		type(form, R.id.edit_pass1, "abcd1234");
		type(form, R.id.edit_pass2, "abcd1234");
		// The passwords match and the e-mail is filled, so the empty ID is the only invalid field
		// and its toast is expected.
		form.findViewById(R.id.btn_register).performClick();
		assertEquals(form.getString(R.string.empty_id), toast());

		type(form, R.id.edit_id, "r9someone");
		// With an ID now given, only the second password differs, so the mismatch toast is
		// expected and the form stays open.
		type(form, R.id.edit_pass2, "abcd9999");
		form.findViewById(R.id.btn_register).performClick();
		assertEquals(form.getString(R.string.different_pass), toast());
		assertFalse(form.isFinishing());
	}

	@Test
	public void facebookSignInLogsInThroughTheServersSnsLogin() throws Exception {
		click(profileTab(launcher), launcher.getString(R.string.RegisterUser));
		Intent snsIntent = started(launcher, RegisterUserActivity.class);
		RegisterUserActivity sns = open(RegisterUserActivity.class, snsIntent);
		sns.findViewById(R.id.btn_facebook).performClick();
		// FacebookActivity is only checked as started; it is not run.
		started(sns, FacebookActivity.class);
		// what the Facebook package sets once its sign-in succeeds
		AccessToken.setCurrentAccessToken(new AccessToken("r9-token", sns.getString(R.string.facebook_app_id), "90901",
				Arrays.asList("public_profile"), null, null, null, null, null, null));
		Profile.setCurrentProfile(new Profile("90901", "Mina", null, "Park", "Mina Park", null));
		waitUntil(sns::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(sns).getResultCode());

		shadowOf(launcher).receiveResult(snsIntent, Activity.RESULT_OK, null);
		View tab = profileFragment(launcher).getView();
		try {
			waitUntil(() -> shows(tab, "Mina Park"));
			assertEquals("fb_90901", users.getCurrentUserId());
		} finally {
			saveScreen(launcher, "account_facebook_profile");
		}
	}

	@Test
	public void twitterSignInLogsInThroughTheServersSnsLogin() throws Exception {
		// This session and user are the ones the Twitter sign-in is expected to yield. The
		// assertions check the ID "tw_" plus the session's numeric ID and user type 3. The account
		// is cleared in finally so later tests start without it.
		TwitterCore.setTestAccount(new TwitterSession(70707L, "r9bird"), new User("Birdie Kim", "birdie@example.com", "Parramatta", null));
		try {
			click(profileTab(launcher), launcher.getString(R.string.RegisterUser));
			Intent snsIntent = started(launcher, RegisterUserActivity.class);
			RegisterUserActivity sns = open(RegisterUserActivity.class, snsIntent);
			sns.findViewById(R.id.btn_twitter).performClick();
			waitUntil(sns::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(sns).getResultCode());

			shadowOf(launcher).receiveResult(snsIntent, Activity.RESULT_OK, null);
			View tab = profileFragment(launcher).getView();
			waitUntil(() -> shows(tab, "r9bird") && shows(tab, "Parramatta"));
			assertEquals("tw_70707", users.getCurrentUserId());
			assertEquals(3, users.getCurrentUser().getType());
		} finally {
			TwitterCore.setTestAccount(null, null);
		}
	}

	// ------------------------------------------------------------------ reset, delete

	@Test
	public void resetFromLoginRefusesAnUnknownEmailThenResetsAndFillsInTheId() throws Exception {
		// An account is registered first so the reset has an ID and e-mail to match.
		register("r9forgot", "lost1234");
		click(profileTab(launcher), launcher.getString(R.string.login));
		MyCityLoginActivity login = open(MyCityLoginActivity.class, started(launcher, MyCityLoginActivity.class));
		// The find-ID text on the login screen starts the reset screen.
		login.findViewById(R.id.find_textview_id).performClick();
		Intent resetIntent = started(login, ResetUserActivity.class);
		ResetUserActivity reset = open(ResetUserActivity.class, resetIntent);

		type(reset, R.id.edit_email, "nobody@example.com");
		reset.findViewById(R.id.btn_reset_submit).performClick();
		// An e-mail that no account uses gets the server's message, and the reset screen stays
		// open.
		pressOk(alert("No account uses this e-mail address."));
		assertFalse(reset.isFinishing());

		type(reset, R.id.edit_id, "r9forgot");
		type(reset, R.id.edit_email, "r9forgot@example.com");
		reset.findViewById(R.id.btn_reset_submit).performClick();
		AlertDialog done = alert(reset.getString(R.string.reset_user_done));
		saveScreen(reset, "account_reset");
		pressOk(done);
		assertTrue(reset.isFinishing());

		// The reset's own result code and intent are handed to the login screen, which fills in
		// the ID and moves focus to the password field.
		shadowOf(login).receiveResult(resetIntent, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
		assertEquals("r9forgot", text(login, R.id.edit_id));
		assertTrue(login.findViewById(R.id.edit_pass).hasFocus());
	}

	@Test
	public void deletedAccountIsLoggedOutAndCanNoLongerLogIn() throws Exception {
		// A fresh account, logged in, is used so deleting it affects no other test.
		newUser("r9leaving", "leave1234");
		View tab = profileTab(launcher);
		tab.findViewById(R.id.btnChangeProfile).performClick();
		// Row 2 of the account menu that btnChangeProfile shows starts DeleteAccountActivity.
		choose(2);
		Intent deleteIntent = started(launcher, DeleteAccountActivity.class);
		DeleteAccountActivity delete = open(DeleteAccountActivity.class, deleteIntent);
		delete.findViewById(R.id.btn_delete).performClick();
		// The first alert's OK goes on with the deletion. The second alert reports it done, and
		// its OK sets RESULT_OK.
		pressOk(alert(delete.getString(R.string.account_delete_msg)));
		AlertDialog done = alert(delete.getString(R.string.account_delete_confirm_msg));
		saveScreen(delete, "account_deleted");
		pressOk(done);
		assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());

		shadowOf(launcher).receiveResult(deleteIntent, Activity.RESULT_OK, null);
		// Handing RESULT_OK to the launcher logs the deleted user out.
		assertFalse(users.isLoggedIn());
		View tab2 = profileFragment(launcher).getView();
		waitUntil(() -> find(tab2, launcher.getString(R.string.login)) != null);
		click(tab2, launcher.getString(R.string.login));
		MyCityLoginActivity login = open(MyCityLoginActivity.class, started(launcher, MyCityLoginActivity.class));
		type(login, R.id.edit_id, "r9leaving");
		type(login, R.id.edit_pass, "leave1234");
		login.findViewById(R.id.btn_login).performClick();
		// The same credentials now get the wrong-password alert. Its OK is not pressed, because
		// closeAll cleans up afterwards.
		alert("The user ID or the password is wrong.");
		assertFalse(users.isLoggedIn());
	}

	@Test
	public void refusedDeleteClosesCancelledAndKeepsTheUserLoggedIn() throws Exception {
		newUser("r9refused", "stay1234");
		profileTab(launcher).findViewById(R.id.btnChangeProfile).performClick();
		choose(2);
		Intent deleteIntent = started(launcher, DeleteAccountActivity.class);
		DeleteAccountActivity delete = open(DeleteAccountActivity.class, deleteIntent);
		// The stub's answer to the delete request with these parameters is set so that, as the
		// alerts below show, the server refuses it.
		stub("user_delete_user", "userid=r9refused&passwd=stay1234");
		delete.findViewById(R.id.btn_delete).performClick();
		pressOk(alert(delete.getString(R.string.account_delete_msg)));
		pressOk(alert(delete.getString(R.string.account_delete_error_msg)));
		// A refused delete closes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(delete).getResultCode());

		// Handing the cancelled result to the launcher leaves the user logged in.
		shadowOf(launcher).receiveResult(deleteIntent, shadowOf(delete).getResultCode(), null);
		assertTrue(users.isLoggedIn());
	}
}
