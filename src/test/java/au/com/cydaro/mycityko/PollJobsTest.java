/*
 * Drives the poll screens end to end under Robolectric against a stub server started once for the
 * class. Each test logs in as tester, opens category 3200's list, taps its add button and builds
 * AddPollActivity from the intent that tap started. Tests fill one pager page's fields, tap make
 * and confirm the dialog, then hand the add screen's result back to the list so it reloads, and
 * open the new poll's detail screen from its list cell. The fields list, addIntent and
 * addController are set by addPollScreen and read later by listedAndOpened and the recreate test,
 * so every test calls addPollScreen before anything else.
 */
package au.com.cydaro.mycityko;

import static au.com.cydaro.mycityko.AppTestSupport.*;
import static au.com.cydaro.mycityko.ContributionJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import au.com.cydaro.mycity.datamodel.CDate;
import au.com.cydaro.mycity.datamodel.CPollAnswer;
import au.com.cydaro.mycity.widget.DateTimePickerDialog;

/** Making polls from a poll category's add button, answering one and seeing its result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PollJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		startStub();
	}

	@Test
	public void makeAPollWithTextAndPhotoAnswers() throws Exception {
		AddPollActivity add = addPollScreen();
		View page = page(add, 0);
		// System.nanoTime() makes the title unique, so the later lookup by title matches this
		// test's poll and not another one made on the same server.
		String title = "r11 설문 " + System.nanoTime();
		text(page, R.id.poll_general_question_title, title);
		text(page, R.id.poll_general_question_desc, "r11 어디가 제일 좋아요?");
		pickImage(add, page.findViewById(R.id.imageView1), 0xff8844cc);
		text(page, R.id.poll_answer_title1, "r11 바다");
		text(page, R.id.poll_answer_title2, "r11 산");
		pickImage(add, page.findViewById(R.id.answer_imageView2), 0xff44cc88);
		// The third answer field is filled only after the add button is tapped.
		page.findViewById(R.id.poll_answer_add_button).performClick();
		text(page, R.id.poll_answer_title3, "r11 도시");
		saveScreen(add, "add_poll");
		page.findViewById(R.id.poll_btn_make).performClick();
		// The make tap goes to the server, so the test waits for the confirmation dialog before
		// pressing OK; only then does the screen finish with RESULT_OK.
		waitUntil(() -> shows(dialogView(), add.getString(R.string.poll_add_ok)));
		clickOk();
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		// The result code checked above is what listedAndOpened hands back to the list so that it
		// reloads.
		DetailPollViewActivity poll = listedAndOpened(add, title);
		waitUntil(() -> shows(poll, "r11 어디가 제일 좋아요?") && shows(poll, "r11 바다") && shows(poll, "r11 산") && shows(poll, "r11 도시"));
		// The tag of each answer layout is its CPollAnswer; a name starting with poll_ shows that
		// the photo picked for answer 2 came back from the server under a stored name.
		assertTrue(((CPollAnswer) poll.findViewById(R.id.answer_layout2).getTag()).getAnswerImageName().startsWith("poll_"));
		saveScreen(poll, "add_poll_detail");
	}

	@Test
	public void makeAVersusPollWithTwoPhotos() throws Exception {
		// Page 1 is the versus page; the pager must have created it before recreation so that
		// fragment f1 exists afterwards.
		addPollScreen().<androidx.viewpager2.widget.ViewPager2>findViewById(R.id.pager).setCurrentItem(1, false);
		// Idling the main looper runs the work the page change queued before the screen is
		// recreated.
		shadowOf(Looper.getMainLooper()).idle();
		// the system re-creates the screen (as on rotation); its pages keep their poll type
		AddPollActivity add = addController.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		// page(add, 1) is read from the recreated activity, not the one returned by addPollScreen,
		// whose views are gone.
		View page = page(add, 1);
		String title = "r11 대결 " + System.nanoTime();
		text(page, R.id.poll_vs_question_title, title);
		pickImage(add, page.findViewById(R.id.vs_answer_imageView1), 0xffdd3333);
		pickImage(add, page.findViewById(R.id.vs_answer_imageView2), 0xff3333dd);
		saveScreen(add, "add_poll_vs");
		page.findViewById(R.id.poll_btn_make).performClick();
		waitUntil(() -> shows(dialogView(), add.getString(R.string.poll_add_ok)));
		clickOk();
		assertTrue(add.isFinishing());

		DetailPollViewActivity poll = listedAndOpened(add, title);
		// The versus layout shows only once the loaded poll turns out to be a versus poll.
		waitUntil(() -> poll.findViewById(R.id.poll_vs).getVisibility() == View.VISIBLE);
		for (int id : new int[] { R.id.vs_answer_imageView1, R.id.vs_answer_imageView2 }) {
			CPollAnswer answer = (CPollAnswer) poll.findViewById(id).getTag();
			// Passing the name as the message shows the actual name if the check fails.
			assertTrue(answer.getAnswerImageName(), answer.getAnswerImageName().startsWith("poll_"));
		}
		saveScreen(poll, "add_poll_vs_detail");
	}

	@Test
	public void answerAPollAndSeeItsResult() throws Exception {
		AddPollActivity add = addPollScreen();
		View page = page(add, 0);
		String title = "r11 투표 " + System.nanoTime();
		text(page, R.id.poll_general_question_title, title);
		text(page, R.id.poll_general_question_desc, "r11 골라 주세요");
		text(page, R.id.poll_answer_title1, "r11 짜장");
		text(page, R.id.poll_answer_title2, "r11 짬뽕");
		page.findViewById(R.id.poll_btn_make).performClick();
		waitUntil(() -> shows(dialogView(), add.getString(R.string.poll_add_ok)));
		clickOk();

		DetailPollViewActivity poll = listedAndOpened(add, title);
		waitUntil(() -> shows(poll, "r11 짬뽕"));
		View answer = poll.findViewById(R.id.answer_layout2);
		assertEquals("r11 짬뽕", ((CPollAnswer) answer.getTag()).getAnswerText());
		// Tapping answer 2 picks it, and the OK press confirms the vote.
		answer.performClick();
		clickOk();
		waitUntil(() -> shows(poll, poll.getString(R.string.poll_result)));
		// One vote gives 1 followed by the joined-user-count text, for example 1 plus that string.
		assertTrue(shows(poll, "1" + poll.getString(R.string.poll_joined_user_count)));
		saveScreen(poll, "poll_result");

		// the server counted the vote: the poll opens on its result
		DetailPollViewActivity again = openPollFromList(listOf(3200), title);
		waitUntil(() -> shows(again, again.getString(R.string.poll_result)) && shows(again, "r11 짬뽕"));
	}

	@Test
	public void pollFormChecksAndDates() throws Exception {
		AddPollActivity add = addPollScreen();
		View page = page(add, 0);
		// Checks run in order: title, then description, then distinct answers, so each toast names
		// only the first missing piece.
		page.findViewById(R.id.poll_btn_make).performClick();
		assertEquals(add.getString(R.string.poll_must_input_title), ShadowToast.getTextOfLatestToast());
		text(page, R.id.poll_general_question_title, "r11 제목");
		page.findViewById(R.id.poll_btn_make).performClick();
		assertEquals(add.getString(R.string.poll_must_input_desc), ShadowToast.getTextOfLatestToast());
		text(page, R.id.poll_general_question_desc, "r11 설명입니다");
		text(page, R.id.poll_answer_title1, "r11 같다");
		// The two answers differ only in the case of R and are still refused as equal.
		text(page, R.id.poll_answer_title2, "R11 같다");
		page.findViewById(R.id.poll_btn_make).performClick();
		assertEquals(add.getString(R.string.poll_must_deffer_input_answer), ShadowToast.getTextOfLatestToast());
		// A refused form stays open.
		assertFalse(add.isFinishing());

		// a start date picked past the end date moves the end a week after the start
		page.findViewById(R.id.poll_btn_startdate).performClick();
		// Idling lets the dialog fragment attach so it can be found under the tag datetime.
		shadowOf(Looper.getMainLooper()).idle();
		DateTimePickerDialog picker = (DateTimePickerDialog) add.getSupportFragmentManager().findFragmentByTag("datetime");
		DatePicker datePicker = picker.getView().findViewById(R.id.datePicker);
		Calendar start = Calendar.getInstance();
		// Thirty days ahead: for a run on 10 May the start becomes 9 June and the expected end 16
		// June.
		start.add(Calendar.DAY_OF_MONTH, 30);
		datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		picker.getView().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CDate expectedStart = new CDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		CDate expectedEnd = new CDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH) + 7);
		assertTrue(shows(page, expectedStart.getDateString("ko")));
		assertTrue(shows(page, expectedEnd.getDateString("ko")));
		saveScreen(add, "add_poll_dates");
	}

	/** The poll category's list and its add button, as a logged-in user. */
	private MyCityListActivity list;
	private Intent addIntent;
	private ActivityController<AddPollActivity> addController;

	/**
	 * Logs in, opens the list, taps its add button and builds the add screen, keeping the intent
	 * and controller in fields for later steps.
	 */
	AddPollActivity addPollScreen() throws Exception {
		launcherAs("tester", "test1234");
		list = listOf(3200);
		// Waiting for a seeded poll's title makes sure the list has loaded before the add button
		// is tapped.
		waitUntil(() -> shows(list, "시드니 최고의 한식 바베큐는?"));
		list.findViewById(R.id.fab).performClick();
		addIntent = waitForStart(list);
		assertEquals(AddPollActivity.class.getName(), addIntent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume.
		addController = Robolectric.buildActivity(AddPollActivity.class, addIntent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return addController.get();
	}

	/** The view of the pager's page (the adapter tags its fragments "f" + position). */
	static View page(AddPollActivity add, int position) {
		// Only pages the pager has created have a fragment; for an uncreated page f is null and
		// the next line throws.
		Fragment f = add.getSupportFragmentManager().findFragmentByTag("f" + position);
		return f.getView();
	}

	static void text(View page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	/** Hands the add screen's result to the list, which reloads, and opens the poll from it. */
	DetailPollViewActivity listedAndOpened(AddPollActivity add, String title) throws Exception {
		// Delivers the add screen's result code and data to the list as if the add screen had
		// returned to it.
		shadowOf(list).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		return openPollFromList(list, title);
	}

	static DetailPollViewActivity openPollFromList(MyCityListActivity list, String title) throws Exception {
		waitUntil(() -> shows(list, title));
		// findText gives the view holding the title; the loop climbs to the first clickable
		// ancestor, the list cell, and assumes there is one.
		View cell = findText(list.getWindow().getDecorView(), title);
		while (!cell.isClickable())
			cell = (View) cell.getParent();
		cell.performClick();
		Intent intent = waitForStart(list);
		assertEquals(DetailPollViewActivity.class.getName(), intent.getComponent().getClassName());
		// The detail screen is built from the intent the cell tap started.
		DetailPollViewActivity poll = Robolectric.buildActivity(DetailPollViewActivity.class, intent).setup().get();
		waitUntil(() -> shows(poll, title));
		return poll;
	}
}
