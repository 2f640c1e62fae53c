/*
 * Robolectric tests of the logged-in user's own content and the home feed's show-all screens, run
 * against a stub server. @Before starts the launcher, waits for the home feed and makes sure
 * tester is logged in. Each test then opens screens with the intent the app itself queued: it
 * clicks a row or button, pops the next started intent with started(), and builds that activity.
 * Helpers locate views by contained text and climb to RecyclerView rows. Several tests reuse a
 * returned intent to reopen the same screen, so the list reloads and the state the server keeps
 * after a change can be checked.
 */
package au.com.cydaro.mycityko;

import static au.com.cydaro.mycityko.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;

/**
 * The user's own content — reviews, notes, boards, collection, tap points — and the home feed's
 * "show all" screens, each started where the app starts it, against the stub server, as tester.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OwnContentJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		startStub();
	}

	private MyCityServerInterfaceActivity launcher;

	/** The app starts at its launcher (init data, home feed); then tester logs in as the login screen does. */
	@Before
	public void startAndLogIn() throws Exception {
		// Each test starts from a new process state, before the launcher is built.
		newProcess();
		launcher = Robolectric.buildActivity(MyCityServerInterfaceActivity.class).setup().get();
		waitUntil(() -> shows(launcher, "새로운 음식점"));
		CMcUserManager users = CMcDataManager.getInstance(app()).getUserManager();
		// Logging in is skipped when the user manager already reports tester as logged in, so a
		// stored session is reused.
		if (!users.isLoggedIn() || !"tester".equals(users.getCurrentUserId()))
			logIn("tester", "test1234");
	}

	// ------------------------------------------------------------------ helpers

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The intent the app started last, for the given screen. */
	private static Intent started(Class<? extends Activity> screen) {
		// Pops one started intent from the application-wide queue and requires it to be for
		// screen; nothing is skipped, so any other start still queued fails the check.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The first shown view under root whose text contains text. */
	private static TextView find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) return null;
		// Matches on contains rather than equals, so a fragment such as "Came within the hour"
		// finds the whole review text; invisible subtrees are pruned and the first depth-first
		// match wins.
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

	/** The list row (a RecyclerView child) that shows text. */
	private static View row(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull("no row shows " + text, view);
		// The climb stops at the child of the nearest RecyclerView, which is the item view the
		// list's click handling is attached to; the text must sit inside a RecyclerView row.
		while (!(view.getParent() instanceof RecyclerView))
			view = (View) view.getParent();
		return view;
	}

	private static void pressOk() {
		// Uses the most recently shown alert dialog, so a call must come right after the action
		// that opened it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the button's handler run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MyCityProfileActivity with MainProfileFragment, its counts loaded. */
	private MyCityProfileActivity profile() throws Exception {
		// Built with an explicit intent, as the profile is not reached by a click here; the wait
		// ends only when the reviews row exists and its count is visible, which marks the counts
		// as loaded.
		MyCityProfileActivity profile = Robolectric.buildActivity(MyCityProfileActivity.class,
				new Intent(launcher, MyCityProfileActivity.class)).setup().get();
		waitUntil(() -> find(profile.getWindow().getDecorView(), getString(R.string.MyReviews)) != null
				&& row(profile, getString(R.string.MyReviews)).findViewById(R.id.profileCount).getVisibility() == View.VISIBLE);
		return profile;
	}

	private static String getString(int id) {
		return app().getString(id);
	}

	/** Opens the screen behind a profile row. */
	private Intent fromProfile(int rowTitle, Class<? extends Activity> screen) throws Exception {
		MyCityProfileActivity profile = profile();
		// Clicking the row queues the start that started() then pops and checks.
		row(profile, getString(rowTitle)).performClick();
		return started(screen);
	}

	/** The shop detail screen as the app's lists open it (categoryId, itemId). */
	private DetailViewActivity detail(int category, int item, String name) throws Exception {
		CMcDataManager.getInstance(app()).setParamData(null);
		// Carries only the two ids, the same extras that the push test and the list screens pass.
		Intent intent = new Intent(app(), DetailViewActivity.class);
		intent.putExtra("categoryId", category);
		intent.putExtra("itemId", item);
		DetailViewActivity detail = open(DetailViewActivity.class, intent);
		waitUntil(() -> shows(detail, name));
		return detail;
	}

	/**
	 * Writes a review through the detail screen's comment button and the review board: the text
	 * first, then the rating.
	 */
	private Intent writeReview(int category, int item, String name, String text) throws Exception {
		DetailViewActivity detail = detail(category, item, name);
		// The comment button opens the review board, where the new review is written.
		detail.findViewById(R.id.commentbutton).performClick();
		Intent boardIntent = started(MyCityBoardReviewActivity.class);
		MyCityBoardReviewActivity board = open(MyCityBoardReviewActivity.class, boardIntent);
		((EditText) board.findViewById(R.id.comment_text)).setText(text);
		((RatingBar) board.findViewById(R.id.review_ratingbar)).setRating(4);
		// Text and rating are both set first; the assertion checks that together they enable the
		// add button.
		assertTrue(board.findViewById(R.id.btn_comment_add).isEnabled());
		board.findViewById(R.id.btn_comment_add).performClick();
		// The board finishes itself after a successful add, with RESULT_OK as its result.
		waitUntil(board::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
		// The board's intent is returned so callers can reopen the same shop's board and see a
		// freshly loaded list.
		return boardIntent;
	}

	// ------------------------------------------------------------------ reviews

	@Test
	public void myReviewsListTheUsersReviews() throws Exception {
		MyCityMyReviewActivity reviews = open(MyCityMyReviewActivity.class, fromProfile(R.string.MyReviews, MyCityMyReviewActivity.class));
		try {
			waitUntil(() -> shows(reviews, "Great galbi") && shows(reviews, "Nice cut"));
			assertTrue(shows(reviews, "서울가든"));
		} finally {
			saveScreen(reviews, "own_my_reviews");
		}
	}

	@Test
	public void aWrittenReviewShowsOnTheShopsBoardAndInMyReviews() throws Exception {
		// Category 503 and item 1005 name a seeded shop; the review then must appear both on that
		// shop's board and in the profile's reviews list.
		Intent boardIntent = writeReview(503, 1005, "퀵픽스 배관", "Came within the hour, fixed the leak.");
		MyCityBoardReviewActivity board = open(MyCityBoardReviewActivity.class, boardIntent);
		waitUntil(() -> shows(board, "Came within the hour"));
		saveScreen(board, "own_board_reviews");

		MyCityMyReviewActivity mine = open(MyCityMyReviewActivity.class, fromProfile(R.string.MyReviews, MyCityMyReviewActivity.class));
		waitUntil(() -> shows(mine, "Came within the hour"));
	}

	@Test
	public void reviewDetailEditsThenDeletesTheUsersReview() throws Exception {
		Intent boardIntent = writeReview(502, 1004, "글로우 헤어", "First try at the salon");
		MyCityBoardReviewActivity board = open(MyCityBoardReviewActivity.class, boardIntent);
		waitUntil(() -> shows(board, "First try at the salon"));
		// Tapping one's own review opens the review detail screen, where it can be edited and
		// deleted.
		row(board, "First try at the salon").performClick();
		MyCityReviewDetailActivity edit = open(MyCityReviewDetailActivity.class, started(MyCityReviewDetailActivity.class));
		try {
			((EditText) edit.findViewById(R.id.cmt_review_edittext)).setText("Second visit was better");
			// Modify sends the edited text; the screen finishing marks the end of the change.
			edit.findViewById(R.id.btn_modify).performClick();
			waitUntil(edit::isFinishing);
		} finally {
			saveScreen(edit, "own_review_detail");
		}

		// Reopening with the same intent loads the board again, so the edited text must come from
		// the server.
		MyCityBoardReviewActivity again = open(MyCityBoardReviewActivity.class, boardIntent);
		waitUntil(() -> shows(again, "Second visit was better"));
		assertFalse(shows(again, "First try at the salon"));
		row(again, "Second visit was better").performClick();
		MyCityReviewDetailActivity delete = open(MyCityReviewDetailActivity.class, started(MyCityReviewDetailActivity.class));
		delete.findViewById(R.id.btn_delete).performClick();
		// Delete asks for confirmation first; the OK press is what carries the deletion out.
		pressOk();
		waitUntil(delete::isFinishing);

		MyCityBoardReviewActivity after = open(MyCityBoardReviewActivity.class, boardIntent);
		// Another user's review, "Nice cut", shows that the list has loaded before the absence of
		// the deleted review is checked.
		waitUntil(() -> shows(after, "Nice cut"));
		assertFalse(shows(after, "Second visit was better"));
	}

	@Test
	public void reportingAnotherUsersReviewGreysItOutUntilUnreported() throws Exception {
		DetailViewActivity detail = detail(501, 1002, "하버 카페");
		detail.findViewById(R.id.commentbutton).performClick();
		MyCityBoardReviewActivity board = open(MyCityBoardReviewActivity.class, started(MyCityBoardReviewActivity.class));
		waitUntil(() -> shows(board, "라떼가 최고예요!"));
		row(board, "라떼가 최고예요!").performClick();
		MyCityReviewDetailActivity review = open(MyCityReviewDetailActivity.class, started(MyCityReviewDetailActivity.class));
		assertTrue(shows(review, "맛집탐험가"));
		// The report action is an options menu item that asks for confirmation, after which the
		// reported status text is shown.
		shadowOf(review).clickMenuItem(R.id.action_ugc_report);
		pressOk();
		waitUntil(() -> shows(review, getString(R.string.ugc_review_reported_status)));
		saveScreen(review, "own_review_reported");

		// Un-reporting runs with no dialog, and the review's own text is shown again.
		shadowOf(review).clickMenuItem(R.id.action_ugc_un_report);
		assertTrue(shows(review, "라떼가 최고예요!"));
	}

	// ------------------------------------------------------------------ notes

	/** Sends a note to the owner of an item through the detail screen's note button. */
	private void sendNoteFromDetail(int category, int item, String name, String text) throws Exception {
		DetailViewActivity detail = detail(category, item, name);
		// The detail screen's note button opens the send screen for that item's owner.
		detail.findViewById(R.id.user_action_notebutton).performClick();
		MyCitySendNoteActivity send = open(MyCitySendNoteActivity.class, started(MyCitySendNoteActivity.class));
		((EditText) send.findViewById(R.id.note_text)).setText(text);
		shadowOf(send).clickMenuItem(R.id.action_sendnote);
		// The first OK confirms sending; a second dialog then reports success, and its OK closes
		// the send screen.
		pressOk();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), getString(R.string.sendnote_success)));
		saveScreen(send, "own_send_note");
		pressOk();
		assertTrue(send.isFinishing());
	}

	/** The received folder, opened as the launcher opens it for a note push (cate_no -1). */
	private MyCityMyNoteActivity receivedNotes() throws Exception {
		// The payload is JSON whose "u" value is itself a JSON string; cate_no -1 makes the
		// launcher open the received folder.
		launcher.doOnMessageReceive("{\"u\":\"{\\\"cate_no\\\":-1}\"}");
		return open(MyCityMyNoteActivity.class, started(MyCityMyNoteActivity.class));
	}

	/** The sent folder, with the extras MainProfileFragment gives it. */
	private MyCityMyNoteActivity sentNotes() {
		Intent intent = new Intent(app(), MyCityMyNoteActivity.class);
		// Same flags and note_type that the profile passes for the sent folder.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("note_type", "sent");
		return open(MyCityMyNoteActivity.class, intent);
	}

	/** How many rows of a note folder show the unread mark. */
	private static int unreadMarks(Activity folder) {
		RecyclerView list = folder.findViewById(R.id.user_board_listview);
		int marks = 0;
		// Counts only the rows currently laid out as children, not every item of the adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			View mark = list.getChildAt(i).findViewById(R.id.notelist_unread_image);
			if (mark != null && mark.getVisibility() == View.VISIBLE) marks++;
		}
		return marks;
	}

	@Test
	public void aNoteSentFromADetailScreenShowsInTheSentFolder() throws Exception {
		sendNoteFromDetail(501, 1003, "김치하우스", "Is there parking near Kimchi House?");
		MyCityMyNoteActivity sent = sentNotes();
		try {
			waitUntil(() -> shows(sent, "Is there parking near Kimchi House?"));
			assertTrue(shows(sent, "사장님"));
		} finally {
			saveScreen(sent, "own_sent_notes");
		}
	}

	@Test
	public void readingAReceivedNoteMarksItReadAndAReplyGoesOut() throws Exception {
		// Reviewer sends a note about a listing so that tester receives it; the login then
		// switches back to tester.
		logIn("reviewer", "review1234");
		sendNoteFromDetail(2257, 1101, "아이폰 13 팝니다", "Is the iPhone still for sale?");
		logIn("tester", "test1234");

		MyCityMyNoteActivity inbox = receivedNotes();
		waitUntil(() -> shows(inbox, "Is the iPhone still for sale?"));
		saveScreen(inbox, "own_received_notes");
		View note = row(inbox, "Is the iPhone still for sale?");
		// A nonzero width shows that the note text was laid out within the row.
		assertTrue(note.findViewById(R.id.note_text).getWidth() > 0);
		assertEquals(View.VISIBLE, note.findViewById(R.id.notelist_unread_image).getVisibility());
		// Counted before the note is opened; for example, 3 marks before means an unread count of
		// 2 afterwards.
		int unread = unreadMarks(inbox);

		note.performClick();
		MyCityMyNoteDetailActivity read = open(MyCityMyNoteDetailActivity.class, started(MyCityMyNoteDetailActivity.class));
		// Opening the detail marks the note read, and the still-open inbox row drops its unread
		// mark.
		waitUntil(() -> row(inbox, "Is the iPhone still for sale?").findViewById(R.id.notelist_unread_image).getVisibility() == View.GONE);
		assertEquals(unread - 1, CMcDataManager.getInstance(app()).getUserManager().getUnReadNoteCount());

		((EditText) read.findViewById(R.id.note_reply_text)).setText("Yes, still available.");
		read.findViewById(R.id.btn_note_add).performClick();
		pressOk();
		waitUntil(() -> shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), getString(R.string.sendnote_success)));
		saveScreen(read, "own_note_detail");
		pressOk();

		// Reopening the folder checks that the read state comes back from the server and not only
		// from the open screen.
		MyCityMyNoteActivity again = receivedNotes();
		waitUntil(() -> shows(again, "Is the iPhone still for sale?"));
		assertEquals(View.GONE, row(again, "Is the iPhone still for sale?").findViewById(R.id.notelist_unread_image).getVisibility());
		MyCityMyNoteActivity sent = sentNotes();
		waitUntil(() -> shows(sent, "Yes, still available."));
	}

	// ------------------------------------------------------------------ boards, collection

	/** The page of the my-board pager at position, once built. */
	private static View page(MyBoardListActivity boards, int position) {
		// Child 0 of a ViewPager2 is its internal RecyclerView; a page's holder is null until that
		// page is bound.
		RecyclerView pages = (RecyclerView) ((ViewPager2) boards.findViewById(R.id.pager)).getChildAt(0);
		RecyclerView.ViewHolder holder = pages.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	@Test
	public void myBoardsListTheUsersPostsOnTheirTabAndNotUnderDirectory() throws Exception {
		// A controller is kept so the activity can be recreated later.
		ActivityController<MyBoardListActivity> shown = Robolectric.buildActivity(MyBoardListActivity.class, fromProfile(R.string.MyBoards, MyBoardListActivity.class)).setup();
		waitUntil(() -> page(shown.get(), 0) != null && shows(page(shown.get(), 0), "아이폰 13 팝니다"));
		// the system re-creates the screen (as on rotation); the page stays the user's board, which names each post's category
		MyBoardListActivity boards = shown.recreate().get();
		waitUntil(() -> page(boards, 0) != null && shows(page(boards, 0), "아이폰 13 팝니다"));
		assertTrue(shows(page(boards, 0), "사고팔기"));
		saveScreen(boards, "own_my_boards");
		((ViewPager2) boards.findViewById(R.id.pager)).setCurrentItem(1, false);
		// The directory page counts as loaded when it shows either the empty text or at least one
		// row; either way the user's post must not be on it.
		waitUntil(() -> page(boards, 1) != null && (shows(page(boards, 1), getString(R.string.no_item_data))
				|| ((RecyclerView) page(boards, 1).findViewById(R.id.id_shoplist)).getChildCount() > 0));
		saveScreen(boards, "own_my_boards_directory");
		assertFalse(shows(page(boards, 1), "아이폰 13 팝니다"));
	}

	@Test
	public void aNewUsersProfileOpensNoEmptyListAndTheirNoteFolderSaysSo() throws Exception {
		CMcUserManager users = CMcDataManager.getInstance(app()).getUserManager();
		// A new account with a nanoTime-based id, so every run registers a user id not used
		// before.
		users.userLogout();
		CUser fresh = new CUser();
		fresh.setUserId("fresh" + System.nanoTime());
		fresh.setPasswd("fresh1234");
		fresh.setEmail("fresh@example.com");
		fresh.setPushToken("");
		assertTrue(users.registerUser(fresh));
		logIn(fresh.getUserId(), "fresh1234");

		MyCityProfileActivity profile = profile();
		// A new user's reviews count is "0".
		assertEquals("0", count(profile, R.string.MyReviews));
		// Clearing the queue first means any start caused by the two clicks below would be found.
		shadowOf(app()).clearNextStartedActivities();
		row(profile, getString(R.string.MyReviews)).performClick();
		row(profile, getString(R.string.Mycollection)).performClick();
		// Rows whose count is zero start nothing.
		assertNull(shadowOf(app()).getNextStartedActivity());

		MyCityMyNoteActivity inbox = receivedNotes();
		waitUntil(() -> shows(inbox, getString(R.string.no_item_data)));
		saveScreen(inbox, "own_empty_notes");
	}

	/** The collection row's count on a freshly opened profile. */
	private String collectionCount() throws Exception {
		View row = row(profile(), getString(R.string.Mycollection));
		return ((TextView) row.findViewById(R.id.profileCount)).getText().toString();
	}

	@Test
	public void anItemCollectedOnItsDetailScreenShowsInTheCollection() throws Exception {
		DetailViewActivity detail = detail(501, 1007, "멜번 국수집");
		detail.findViewById(R.id.collectbutton).performClick();
		// Each check builds a new profile and reads the collection count, up to 20 tries 100 ms
		// apart, until the server reflects the collect.
		for (int i = 0; i < 20 && collectionCount().equals("0"); i++)
			Thread.sleep(100);
		CollectionActivity collection = open(CollectionActivity.class, fromProfile(R.string.Mycollection, CollectionActivity.class));
		try {
			waitUntil(() -> shows(collection, "멜번 국수집"));
		} finally {
			saveScreen(collection, "own_collection");
		}
	}

	// ------------------------------------------------------------------ tap points

	private static String count(Activity activity, int rowTitle) {
		return ((TextView) row(activity, getString(rowTitle)).findViewById(R.id.profileCount)).getText().toString();
	}

	/** A tap point total as the detail screens head with it, e.g. "1,234p". */
	private static String header(int points) {
		// Groups digits by three and appends "p"; for example, 1234 becomes "1,234p".
		return new java.text.DecimalFormat("#,###,###").format(points) + "p";
	}

	@Test
	public void tapPointSummaryShowsTheProfilesAvailablePointsAndOpensTheDetails() throws Exception {
		MyCityProfileActivity profile = profile();
		saveScreen(profile, "own_profile");
		// The profile's available total is kept to compare with the summary screen and the intent
		// extra.
		String available = count(profile, R.string.TapPoint);
		row(profile, getString(R.string.TapPoint)).performClick();
		MyTapPointInfoActivity info = open(MyTapPointInfoActivity.class, started(MyTapPointInfoActivity.class));
		waitUntil(() -> row(info, getString(R.string.tappoint_available)).findViewById(R.id.profileCount).getVisibility() == View.VISIBLE);
		saveScreen(info, "own_tappoint_info");
		assertEquals(available, count(info, R.string.tappoint_available));
		assertEquals("50", count(info, R.string.tappoint_use));

		// Each detail screen heads with the total the summary hands it.
		row(info, getString(R.string.tappoint_earn)).performClick();
		Intent earnedIntent = started(MyTapPointActivity.class);
		// The extra is formatted the way the summary shows it; -1 stands for a missing extra.
		assertEquals(count(info, R.string.tappoint_earn), CMcHelper.formatNumberWithoutRounding(earnedIntent.getIntExtra("tp_earn", -1)));
		MyTapPointActivity earned = open(MyTapPointActivity.class, earnedIntent);
		assertTrue(shows(earned, header(earnedIntent.getIntExtra("tp_earn", -1))));
		saveScreen(earned, "own_tappoint_earned");

		row(info, getString(R.string.tappoint_available)).performClick();
		Intent availIntent = started(MyTapPointActivity.class);
		assertEquals(available, CMcHelper.formatNumberWithoutRounding(availIntent.getIntExtra("tp_avail", -1)));
		MyTapPointActivity avail = open(MyTapPointActivity.class, availIntent);
		assertTrue(shows(avail, header(availIntent.getIntExtra("tp_avail", -1))));
		saveScreen(avail, "own_tappoint_available");

		row(info, getString(R.string.tappoint_use)).performClick();
		MyTapPointUseActivity used = open(MyTapPointUseActivity.class, started(MyTapPointUseActivity.class));
		waitUntil(() -> shows(used, "커피 쿠폰"));
		saveScreen(used, "own_tappoint_used");
	}

	@Test
	public void earnedScreenShowsTheServersBreakdown() throws Exception {
		MyTapPointInfoActivity info = open(MyTapPointInfoActivity.class, fromProfile(R.string.TapPoint, MyTapPointInfoActivity.class));
		waitUntil(() -> row(info, getString(R.string.tappoint_earn)).findViewById(R.id.profileCount).getVisibility() == View.VISIBLE);
		row(info, getString(R.string.tappoint_earn)).performClick();
		ActivityController<MyTapPointActivity> screen = Robolectric.buildActivity(MyTapPointActivity.class,
				started(MyTapPointActivity.class)).create();
		// the server's answer comes before the list's first layout
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The rest of the lifecycle runs after the answer has been idled in.
		MyTapPointActivity earned = screen.start().resume().visible().get();
		// the seed's bonus (300) and referral (500) points
		waitUntil(() -> shows(earned, getString(R.string.tappoint_earn_remark)));
		assertEquals("300", ((TextView) earned.findViewById(R.id.tap_point_bonus_sum)).getText().toString());
		assertEquals("500", ((TextView) earned.findViewById(R.id.tap_point_referral_sum)).getText().toString());
	}

	@Test
	public void pointsOlderThanAYearAreExpiredAndThoseNearingItAreExpiring() throws Exception {
		MyTapPointInfoActivity info = open(MyTapPointInfoActivity.class, fromProfile(R.string.TapPoint, MyTapPointInfoActivity.class));
		// The use row's count is awaited before the expire row is clicked.
		waitUntil(() -> row(info, getString(R.string.tappoint_use)).findViewById(R.id.profileCount).getVisibility() == View.VISIBLE);
		row(info, getString(R.string.tappoint_expire)).performClick();
		MyTapPointExpireActivity expire = open(MyTapPointExpireActivity.class, started(MyTapPointExpireActivity.class));
		waitUntil(() -> row(expire, getString(R.string.tappoint_expired_txt)).findViewById(R.id.profileCount).getVisibility() == View.VISIBLE);
		saveScreen(expire, "own_tappoint_expire");
		// The seed gives 300 expired points and 500 that are about to expire.
		assertEquals("300", count(expire, R.string.tappoint_expired_txt));
		assertEquals("500", count(expire, R.string.tappoint_expire_txt));

		row(expire, getString(R.string.tappoint_expire_txt)).performClick();
		MyTapPointActivity expiring = open(MyTapPointActivity.class, started(MyTapPointActivity.class));
		assertTrue(shows(expiring, "500"));
		saveScreen(expiring, "own_tappoint_expiring");
	}

	// ------------------------------------------------------------------ home feed groups

	/** Presses MORE on the home feed group titled title. */
	private void showAll(String title) throws Exception {
		// The feed is the RecyclerView that holds the first group's row.
		RecyclerView feed = (RecyclerView) row(launcher, "새로운 음식점").getParent();
		// Scrolls 300 px at a time, up to 20 times, until a group with that title has been bound.
		for (int i = 0; i < 20 && find(launcher.getWindow().getDecorView(), title) == null; i++) {
			feed.scrollBy(0, 300);
			shadowOf(Looper.getMainLooper()).idle();
		}
		row(launcher, title).findViewById(R.id.btn_group_showall).performClick();
	}

	@Test
	public void groupShowAllListsTheGroupsItemsOfThisCountry() throws Exception {
		showAll("새로운 음식점");
		GroupItemShowAllActivity all = open(GroupItemShowAllActivity.class, started(GroupItemShowAllActivity.class));
		try {
			waitUntil(() -> shows(all, "서울가든") && shows(all, "김치하우스"));
			// The group's list must leave out an item the test expects from another country.
			assertFalse(shows(all, "오클랜드 바베큐"));
		} finally {
			saveScreen(all, "own_group_show_all");
		}
	}

	@Test
	public void commentGroupShowAllListsTheLatestReviews() throws Exception {
		showAll(getString(R.string.list_viewrecent_comment));
		GroupCmtItemShowAllActivity all = open(GroupCmtItemShowAllActivity.class, started(GroupCmtItemShowAllActivity.class));
		try {
			waitUntil(() -> shows(all, "고기가 정말 맛있어요") && shows(all, "Great galbi"));
		} finally {
			saveScreen(all, "own_group_comments");
		}
	}
}
