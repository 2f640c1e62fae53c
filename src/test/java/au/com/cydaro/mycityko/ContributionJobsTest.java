/*
 * Robolectric tests that add, change and delete shops, events, a document and editor posts through
 * their screens, against a stub server shared by every test of the run. The server keeps what each
 * test writes, so new names end in System.nanoTime() to stay unique. Screens are built from the
 * intents their parents started, and each result is handed back to the parent by hand. The
 * PostingWebView shadow records what the content editor posts, and writeOnTheEditorPage replays
 * that page against the stub with a real HTTP client. It then passes the page's answer to the
 * editor's JavaScript bridge.
 */
package au.com.cydaro.mycityko;

import static au.com.cydaro.mycityko.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import au.com.cydaro.mycity.datamodel.CAddress;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.serverapi.CMcDataManager;

/** Adding, updating and deleting shops and events from the screens that open them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ContributionJobsTest.PostingWebView.class)
public class ContributionJobsTest {
	/** Robolectric's WebView keeps no postUrl; this one keeps the address and body that the editor posts. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The address of the last postUrl call; null until the WebView posts.
		 */
		String postedUrl;
		/**
		 * The body of the last postUrl call.
		 */
		byte[] postedData;

		/**
		 * Only records the address and body; nothing is loaded.
		 */
		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
		}
	}

	@BeforeClass
	public static void server() throws Exception {
		// Uses the same BindException tolerance as the other test classes, so the first class to
		// run owns the stub.
		startStub();
	}

	@Test
	public void addShopFromTheLaunchersAddButton() throws Exception {
		MyCityServerInterfaceActivity main = launcherAs("tester", "test1234");
		// Tab 2 is selected before the button is pressed, so that the button starts the add-shop
		// screen.
		main.selectMainTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.fab).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MyCityAddShopActivity.class.getName(), intent.getComponent().getClassName());
		MyCityAddShopActivity add = Robolectric.buildActivity(MyCityAddShopActivity.class, intent).setup().get();
		// The timestamp suffix keeps the name unique on a server that keeps shops from earlier
		// tests.
		String name = "r11 가게 " + System.nanoTime();
		Spinner category = add.findViewById(R.id.spinner_category);
		category.setSelection(indexOfCategory(category, 502));
		// Idling runs the category spinner's selection listener before the other fields are
		// filled.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) add.findViewById(R.id.edit_title)).setText(name);
		((EditText) add.findViewById(R.id.edit_detail)).setText("r11 상세 설명");
		((EditText) add.findViewById(R.id.edit_phone)).setText("+61 2 9111 1111");
		// Four colours give four different files, since png names each file after its colour.
		pickImage(add, R.id.imageView1, 0xff3366cc);
		pickImage(add, R.id.imageView2, 0xffcc6633);
		pickImage(add, R.id.imageView3, 0xff66cc33);
		pickImage(add, R.id.imageView4, 0xffcccc33);

		// the address field opens the address screen, whose answer fills the field
		Intent addressRequest = requestOf(add, () -> add.findViewById(R.id.edit_address).performClick());
		MyCityAddressActivity address = Robolectric.buildActivity(MyCityAddressActivity.class, addressRequest).setup().get();
		((EditText) address.findViewById(R.id.edit_street_no)).setText("7");
		((EditText) address.findViewById(R.id.edit_street)).setText("The Boulevarde");
		((EditText) address.findViewById(R.id.edit_suburb)).setText("Strathfield");
		((EditText) address.findViewById(R.id.edit_state)).setText("NSW");
		((EditText) address.findViewById(R.id.edit_post)).setText("2135");
		Spinner country = address.findViewById(R.id.spinner_country);
		// Selects the country by its shown name rather than a fixed position in the spinner.
		for (int i = 0; i < country.getCount(); i++)
			if (country.getItemAtPosition(i).toString().equals("Australia"))
				country.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		saveScreen(address, "add_shop_address");
		address.findViewById(R.id.btn_register).performClick();
		assertTrue(address.isFinishing());
		// The address screen's result is handed back by hand; the add screen then fills its
		// address field from it.
		shadowOf(add).receiveResult(addressRequest, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((EditText) add.findViewById(R.id.edit_address)).getText().toString().contains("Strathfield"));
		saveScreen(add, "add_shop");

		add.findViewById(R.id.btn_register).performClick();
		// Saving happens off the main thread, so the test waits for the add_shop_ok dialog.
		waitUntil(() -> shows(dialogView(), add.getString(R.string.add_shop_ok)));
		clickOk();
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		shadowOf(main).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// Once the launcher has its result, the test waits until it shows the seed shop "서울가든"
		// again before going on.
		waitUntil(() -> shows(main, "서울가든"));

		DetailViewActivity detail = openFromList(502, name);
		waitUntil(() -> shows(detail, "r11 상세 설명") && shows(detail, "+61 2 9111 1111"));
		saveScreen(detail, "add_shop_detail");
		// The address entered is shown in the detail contact list joined as "7 The Boulevarde,
		// Strathfield, NSW".
		assertTrue(contactShows(detail, "7 The Boulevarde, Strathfield, NSW"));
		// All four picked photos reach the detail gallery.
		assertEquals(4, detailImages(detail));
	}

	@Test
	public void addShopIntoATabOfACategoryWithTabs() throws Exception {
		MyCityServerInterfaceActivity main = launcherAs("tester", "test1234");
		main.selectMainTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.fab).performClick();
		MyCityAddShopActivity add = Robolectric.buildActivity(MyCityAddShopActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		String name = "r16 한식당 " + System.nanoTime();
		Spinner category = add.findViewById(R.id.spinner_category);
		// Category 501 has tabs, so selecting it fills the tab spinner once the main looper is
		// idled.
		category.setSelection(indexOfCategory(category, 501));
		shadowOf(Looper.getMainLooper()).idle();
		Spinner tab = add.findViewById(R.id.spinner_tab);
		// Picks tab id 5012 by its id rather than its place in the spinner.
		for (int i = 0; i < tab.getCount(); i++)
			if (((CTab) tab.getItemAtPosition(i)).getTabId() == 5012)
				tab.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) add.findViewById(R.id.edit_title)).setText(name);
		((EditText) add.findViewById(R.id.edit_detail)).setText("r16 상세 설명");
		((EditText) add.findViewById(R.id.edit_phone)).setText("02 9111 1616");
		add.findViewById(R.id.btn_register).performClick();
		waitUntil(() -> shows(dialogView(), add.getString(R.string.add_shop_ok)));
		clickOk();

		// the restaurants' Korean tab lists it
		MyCityListActivity list = listOf(501);
		// Page 1 of the restaurants list is the tab the shop was filed under.
		waitUntil(() -> tabShows(list, 1, name));
	}

	/** Selects the list screen's tab at position; true when its page shows the text. */
	static boolean tabShows(MyCityListActivity list, int position, String text) {
		// Jumps to the page without animation so its holder can be bound while idling. The pager's
		// first child is its RecyclerView, and a holder that is not yet bound comes back null,
		// which gives false so that waitUntil tries again.
		ViewPager2 pager = list.findViewById(R.id.pager);
		pager.setCurrentItem(position, false);
		RecyclerView.ViewHolder page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
		return page != null && shows(page.itemView, text);
	}

	@Test
	public void contentWrittenOnTheEditorPageShowsInItsTab() throws Exception {
		launcherAs("tester", "test1234");
		// Category 2257 has a seed post, "아이폰 13 팝니다", on its tab 1, which shows the list has
		// loaded.
		MyCityListActivity list = listOf(2257);
		waitUntil(() -> tabShows(list, 1, "아이폰 13 팝니다"));
		// The button is shown only after loading, so the request is made once it is visible.
		waitUntil(() -> list.findViewById(R.id.fab).isShown());
		Intent request = requestOf(list, () -> list.findViewById(R.id.fab).performClick());
		RegisterContentActivity editor = Robolectric.buildActivity(RegisterContentActivity.class, request).setup().get();
		writeOnTheEditorPage(editor, "r16 자전거 팝니다", "r16 거의 새것");
		// Handing the page's message to the bridge ends the editor.
		assertTrue(editor.isFinishing());

		shadowOf(list).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		waitUntil(() -> tabShows(list, 1, "r16 자전거 팝니다"));
		saveScreen(list, "register_content_list");
	}

	/**
	 * The browser's part of the editor (under Robolectric the WebView loads nothing): the page at
	 * the address the activity loaded, its form posted with the title and text, and the answer
	 * page's message handed to the app's message handler.
	 */
	static void writeOnTheEditorPage(RegisterContentActivity editor, String title, String text) throws Exception {
		// The editor activity has already called postUrl on its WebView while being set up, so the
		// address and body are in the shadow.
		PostingWebView posted = Shadow.extract(editor.findViewById(R.id.id_webview));
		// Spaces in the recorded address are replaced by %20 before it is used as a URL.
		URL page = new URL(posted.postedUrl.replace(" ", "%20"));
		// The first post sends the body the activity gave the WebView, and the answer is the
		// editor form.
		String form = post(page, posted.postedData);
		StringBuilder fields = new StringBuilder("title=" + URLEncoder.encode(title, "UTF-8") + "&content=" + URLEncoder.encode(text, "UTF-8"));
		// Each hidden input of the form is sent back with its value URL-encoded, as a browser
		// submitting the form would.
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(form);
		while (hidden.find())
			fields.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
		Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(form);
		assertTrue(action.find());
		// The form's action may be relative, so it is resolved against the page address.
		String answer = post(new URL(page, action.group(1)), fields.toString().getBytes(StandardCharsets.UTF_8));
		// The answer page holds a script line "var message = {...};", and the JSON object in it is
		// what the page would pass to the app.
		Matcher message = Pattern.compile("var message = (\\{.*\\});").matcher(answer);
		assertTrue(answer, message.find());
		bridge(editor).postMessage(message.group(1));
	}

	/** The page's answer to a form posted to it, as the WebView would get it. */
	private static String post(URL page, byte[] form) throws Exception {
		// setDoOutput turns the request into a POST with the form bytes as its body; the request
		// is sent once the answer is read.
		HttpURLConnection post = (HttpURLConnection) page.openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(form);
		try (InputStream in = post.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** What the editor's page calls as android_messageHandlers. */
	private static RegisterContentActivity.WebAppInterface bridge(RegisterContentActivity editor) {
		// Returns the object the activity registered on its WebView under the name
		// android_messageHandlers.
		return (RegisterContentActivity.WebAppInterface) shadowOf((WebView) editor.findViewById(R.id.id_webview)).getJavascriptInterface("android_messageHandlers");
	}

	@Test
	public void updateShopFromItsDetailScreen() throws Exception {
		MyCityServerInterfaceActivity main = launcherAs("tester", "test1234");
		String name = "r11 바꿀 가게 " + System.nanoTime();
		// The shop is made through the data manager so that this test only drives the update
		// screen.
		newShop(main, 503, name);
		DetailViewActivity detail = openFromList(503, name);
		shadowOf(detail).clickMenuItem(R.id.action_update);
		// The detail screen starts the update screen from a background task, so the test waits for
		// a started intent that has a component.
		Intent intent = waitForStart(detail);
		assertEquals(MyCityUpdateShopActivity.class.getName(), intent.getComponent().getClassName());
		MyCityUpdateShopActivity update = Robolectric.buildActivity(MyCityUpdateShopActivity.class, intent).setup().get();
		// The update screen opens with the shop's current name.
		assertEquals(name, ((EditText) update.findViewById(R.id.edit_title)).getText().toString());
		String renamed = name + " 새이름";
		((EditText) update.findViewById(R.id.edit_title)).setText(renamed);
		((EditText) update.findViewById(R.id.edit_detail)).setText("r11 바뀐 설명");
		// Only one photo is picked, and newShop created the shop with none.
		pickImage(update, R.id.imageView1, 0xff22aa44);
		saveScreen(update, "update_shop");
		update.findViewById(R.id.btn_register).performClick();
		waitUntil(() -> shows(dialogView(), update.getString(R.string.update_shop_ok)));
		clickOk();
		shadowOf(detail).receiveResult(intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		waitUntil(() -> shows(detail, renamed) && shows(detail, "r11 바뀐 설명"));

		// the server keeps the change: a fresh list and detail show it
		DetailViewActivity again = openFromList(503, renamed);
		waitUntil(() -> shows(again, "r11 바뀐 설명"));
		// The one photo picked above is the only one shown.
		assertEquals(1, detailImages(again));
		saveScreen(again, "update_shop_detail");
	}

	@Test
	public void deleteShopFromItsDetailScreen() throws Exception {
		MyCityServerInterfaceActivity main = launcherAs("tester", "test1234");
		String name = "r11 지울 가게 " + System.nanoTime();
		newShop(main, 503, name);
		DetailViewActivity detail = openFromList(503, name);
		shadowOf(detail).clickMenuItem(R.id.action_delete);
		// The first OK confirms the delete, and the second closes the complete_delete message.
		clickOk();
		waitUntil(() -> shows(dialogView(), detail.getString(R.string.complete_delete)));
		clickOk();
		assertTrue(detail.isFinishing());

		MyCityListActivity list = listOf(503);
		// Waiting for the seed shop "퀵픽스 배관" ensures the list has loaded, so the absence check
		// below is not made against an empty list.
		waitUntil(() -> shows(list, "퀵픽스 배관"));
		assertFalse(shows(list, name));
	}

	@Test
	public void addAndUpdateAnEventFromTheShopsDetailScreen() throws Exception {
		MyCityServerInterfaceActivity main = launcherAs("tester", "test1234");
		String name = "r11 이벤트 가게 " + System.nanoTime();
		newShop(main, 503, name);
		DetailViewActivity detail = openFromList(503, name);

		detail.findViewById(R.id.btn_event_add).performClick();
		Intent intent = waitForStart(detail);
		assertEquals(MyCityAddEventActivity.class.getName(), intent.getComponent().getClassName());
		MyCityAddEventActivity add = Robolectric.buildActivity(MyCityAddEventActivity.class, intent).setup().get();
		((EditText) add.findViewById(R.id.edit_title)).setText("r11 봄 세일");
		((EditText) add.findViewById(R.id.edit_detail)).setText("r11 모든 메뉴 10% 할인");
		// The event starts tomorrow and ends ten days later, 11 days from today, so both dates are
		// in the future.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		pickDate(add, R.id.btn_startdate, day);
		day.add(Calendar.DAY_OF_MONTH, 10);
		pickDate(add, R.id.btn_enddate, day);
		saveScreen(add, "add_event");
		add.findViewById(R.id.btn_register).performClick();
		waitUntil(() -> shows(dialogView(), add.getString(R.string.add_shop_event_ok)));
		clickOk();
		assertTrue(add.isFinishing());
		shadowOf(detail).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// After an event is added, the same button reads edit_event and, pressed again, opens the
		// update-event screen.
		waitUntil(() -> shows(detail, "r11 봄 세일") && shows(detail, detail.getString(R.string.edit_event)));

		detail.findViewById(R.id.btn_event_add).performClick();
		Intent updateIntent = waitForStart(detail);
		// The message prints the whole intent, so a wrong or missing component shows in the
		// failure.
		assertEquals(String.valueOf(updateIntent), MyCityUpdateEventActivity.class.getName(), String.valueOf(updateIntent.getComponent() == null ? null : updateIntent.getComponent().getClassName()));
		MyCityUpdateEventActivity update = Robolectric.buildActivity(MyCityUpdateEventActivity.class, updateIntent).setup().get();
		// The update screen opens filled with the event's detail.
		assertEquals("r11 모든 메뉴 10% 할인", ((EditText) update.findViewById(R.id.edit_detail)).getText().toString());
		((EditText) update.findViewById(R.id.edit_title)).setText("r11 여름 세일");
		saveScreen(update, "update_event");
		update.findViewById(R.id.btn_register).performClick();
		waitUntil(() -> shows(dialogView(), update.getString(R.string.update_shop_ok)));
		clickOk();
		shadowOf(detail).receiveResult(updateIntent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		waitUntil(() -> shows(detail, "r11 여름 세일"));

		DetailViewActivity again = openFromList(503, name);
		waitUntil(() -> shows(again, "r11 여름 세일") && shows(again, "r11 모든 메뉴 10% 할인"));
		saveScreen(again, "event_detail");
	}

	@Test
	public void updateADocumentWithANewAttachedFile() throws Exception {
		// only the owner of the seed's document item may change it; the file sent is the item's own
		MyCityServerInterfaceActivity main = launcherAs("owner", "owner1234");
		try {
			DetailViewActivity detail = openFromList(3300, "워킹홀리데이 비자 안내");
			waitUntil(() -> shows(detail, "Visa guide.pdf"));
			// getParamData returns the shop that the detail screen handed to the data manager.
			CShop before = CMcDataManager.getInstance(main).getParamData();
			byte[] content;
			// Downloads the current attachment from its path followed by its stored name.
			try (InputStream in = new URL(before.getAttachedFilePath() + before.getAttachedFileName()).openStream()) {
				content = in.readAllBytes();
			}
			// Saved under the attachment's title, so the picked file keeps the name "Visa
			// guide.pdf".
			File picked = new File(main.getFilesDir(), before.getAttachedFileTitle());
			Files.write(picked.toPath(), content);

			shadowOf(detail).clickMenuItem(R.id.action_update);
			Intent intent = waitForStart(detail);
			assertEquals(MyCityUpdateShopActivity.class.getName(), intent.getComponent().getClassName());
			MyCityUpdateShopActivity update = Robolectric.buildActivity(MyCityUpdateShopActivity.class, intent).setup().get();
			EditText file = update.findViewById(R.id.edit_attached_file);
			assertEquals("Visa guide.pdf", file.getText().toString());
			// Tapping the attached-file field first asks for confirmation; pressing OK starts the
			// file picker, whose request requestOf captures.
			file.performClick();
			assertTrue(shows(dialogView(), update.getString(R.string.confirm_change_attachedfile)));
			Intent request = requestOf(update, ContributionJobsTest::clickOk);
			shadowOf(update).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			saveScreen(update, "update_document");
			update.findViewById(R.id.btn_register).performClick();
			waitUntil(() -> shows(dialogView(), update.getString(R.string.update_shop_ok)));
			clickOk();
			shadowOf(detail).receiveResult(intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());

			DetailViewActivity again = openFromList(3300, "워킹홀리데이 비자 안내");
			waitUntil(() -> shows(again, "Visa guide.pdf"));
			CShop after = CMcDataManager.getInstance(main).getParamData();
			// A new stored name with the same bytes shows the file was uploaded again, not left as
			// it was.
			assertNotEquals(before.getAttachedFileName(), after.getAttachedFileName());
			try (InputStream in = new URL(after.getAttachedFilePath() + after.getAttachedFileName()).openStream()) {
				assertArrayEquals(content, in.readAllBytes());
			}
			saveScreen(again, "update_document_detail");
		} finally {
			logIn("tester", "test1234");
		}
	}

	@Test
	public void registerContentFromTheHomeTabShowsThePostOnTheHomeTab() throws Exception {
		MyCityServerInterfaceActivity main = launcherAs("tester", "test1234");
		main.findViewById(R.id.fab).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(RegisterContentActivity.class.getName(), intent.getComponent().getClassName());
		RegisterContentActivity content = Robolectric.buildActivity(RegisterContentActivity.class, intent).setup().get();
		PostingWebView web = Shadow.extract(content.findViewById(R.id.id_webview));
		// The editor page address carries the user id, category 3129 and zero tab and item
		// numbers.
		assertTrue(web.postedUrl, web.postedUrl.contains("/mycityko/wuser/meditor.php?userid=tester&cate_no=3129&tab_no=0&item_no=0"));
		assertFalse(web.postedUrl, web.postedUrl.contains("test1234"));
		// The password travels only in the POST body, never in the address.
		assertEquals("passwd=test1234", new String(web.postedData, StandardCharsets.UTF_8));
		saveScreen(content, "register_content");

		// the page calls the app from the WebView's own thread; leaving with unsaved text asks first
		Thread page = new Thread(() -> bridge(content).closeView(true));
		page.start();
		page.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(dialogView(), content.getString(R.string.content_register_cancel)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(content.isFinishing());

		// HTML markup in the text is sent as typed.
		writeOnTheEditorPage(content, "r21 홈에 쓴 글", "<p>r21 <b>새 글</b></p>");
		assertTrue(content.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(content).getResultCode());
		// The finished editor leaves the new post in the data manager as the parameter shop, with
		// its category and Korean name.
		CShop handed = CMcDataManager.getInstance(content).getParamData();
		assertEquals(3129, handed.getCategoryId());
		assertEquals("r21 홈에 쓴 글", handed.getName("ko"));
		shadowOf(main).receiveResult(intent, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
		RecyclerView feed = main.findViewById(R.id.main_home);
		waitUntil(() -> LocationSearchJobsTest.names(feed).contains("r21 홈에 쓴 글"));
		((LinearLayoutManager) feed.getLayoutManager()).scrollToPositionWithOffset(LocationSearchJobsTest.names(feed).indexOf("r21 홈에 쓴 글"), 0);
		waitUntil(() -> shows(feed, "r21 홈에 쓴 글"));
		saveScreen(main, "register_content_home");
	}

	@Test
	public void addressScreenTakesTheKoreanLayoutForKorea() throws Exception {
		CMcDataManager data = CMcDataManager.getInstance(RuntimeEnvironment.getApplication());
		String locale = data.getCurrentLocale();
		// The locale is a setting kept by the data manager, so it is set to "kr" here and restored
		// in finally.
		data.setCurrentLocale("kr");
		try {
			CAddress seoul = new CAddress("kr");
			seoul.setState("서울특별시");
			seoul.setSuburb("강남구");
			seoul.setStreet("테헤란로");
			seoul.setCountryCode("kr");
			seoul.setCountry("South Korea");
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCityAddressActivity.class);
			intent.putExtra("address", seoul);
			MyCityAddressActivity address = Robolectric.buildActivity(MyCityAddressActivity.class, intent).setup().get();
			// the Korean form runs from the country and post code down to the shop number
			ViewGroup form = (ViewGroup) address.findViewById(R.id.edit_post).getParent();
			// In the Korean layout the post code field comes before the shop number field in the
			// form.
			assertTrue(form.indexOfChild(address.findViewById(R.id.edit_post)) < form.indexOfChild(address.findViewById(R.id.edit_shop_no)));
			assertEquals("South Korea", ((Spinner) address.findViewById(R.id.spinner_country)).getSelectedItem().toString());
			assertEquals("강남구", ((EditText) address.findViewById(R.id.edit_suburb)).getText().toString());
			saveScreen(address, "address_kr");
			((EditText) address.findViewById(R.id.edit_street_no)).setText("152");
			address.findViewById(R.id.btn_register).performClick();
			// Pressing the register button returns the edited address as the "address" extra; the
			// country code stays "kr".
			CAddress back = shadowOf(address).getResultIntent().getParcelableExtra("address");
			assertEquals("152", back.getStreet_no());
			assertEquals("kr", back.getCountryCode());
		} finally {
			data.setCurrentLocale(locale);
		}
	}

	@Test
	public void missingTitleOrDetailIsCaughtWithTheScreensMessage() throws Exception {
		MyCityServerInterfaceActivity main = launcherAs("tester", "test1234");
		Intent intent = new Intent(main, MyCityAddShopActivity.class);
		// The category is passed as an extra, so no spinner choice is needed.
		intent.putExtra("categoryId", 503);
		MyCityAddShopActivity add = Robolectric.buildActivity(MyCityAddShopActivity.class, intent).setup().get();
		((EditText) add.findViewById(R.id.edit_detail)).setText("r11 상세");
		((EditText) add.findViewById(R.id.edit_phone)).setText("02 9111 2222");
		add.findViewById(R.id.btn_register).performClick();
		// An empty title is refused with must_input_title before the detail is checked.
		assertEquals(add.getString(R.string.must_input_title), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.edit_title)).setText("r11 제목");
		((EditText) add.findViewById(R.id.edit_detail)).setText("");
		add.findViewById(R.id.btn_register).performClick();
		assertEquals(add.getString(R.string.must_input_detail), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// The update-event screen receives only a shop id and a title, so it refuses the empty
		// detail with the same string.
		Intent eventIntent = new Intent(main, MyCityUpdateEventActivity.class);
		eventIntent.putExtra("shopId", 1001);
		eventIntent.putExtra("event_title", "r11 제목");
		MyCityUpdateEventActivity event = Robolectric.buildActivity(MyCityUpdateEventActivity.class, eventIntent).setup().get();
		event.findViewById(R.id.btn_register).performClick();
		assertEquals(add.getString(R.string.must_input_detail), ShadowToast.getTextOfLatestToast());
		assertFalse(event.isFinishing());
	}

	static MyCityServerInterfaceActivity launcherAs(String id, String pass) throws Exception {
		// Waiting for the seed shop shows the first load has finished before logIn switches the
		// user.
		MyCityServerInterfaceActivity main = Robolectric.buildActivity(MyCityServerInterfaceActivity.class).setup().get();
		waitUntil(() -> shows(main, "서울가든"));
		logIn(id, pass);
		return main;
	}

	/** A shop of the logged-in user, added through the data manager's call that the add screen makes. */
	static void newShop(Activity activity, int categoryId, String name) throws Exception {
		CShop shop = new CShop();
		shop.setCategoryId(categoryId);
		shop.setAdType(9);
		shop.setStoreType(1);
		shop.setName(name, "ko");
		shop.setTitle("r11 처음 설명", "ko");
		shop.setPhone("02 9111 3333");
		shop.setLocality("Ryde");
		shop.setAdministrativeArea("NSW");
		shop.setImages(new ArrayList<>());
		assertTrue(CMcDataManager.getInstance(activity).addShop(shop) > 0);
	}

	/** True when a row of the detail screen's contact list (phone, e-mail, address) holds the text. */
	static boolean contactShows(DetailViewActivity detail, String text) {
		// Each row is built from the adapter with no recycled view, so rows the list has not laid
		// out are checked too.
		android.widget.ListView contact = detail.findViewById(R.id.detail_contact);
		for (int i = 0; i < contact.getAdapter().getCount(); i++)
			if (shows(contact.getAdapter().getView(i, null, contact), text))
				return true;
		return false;
	}

	static int detailImages(DetailViewActivity detail) {
		androidx.viewpager2.widget.ViewPager2 gallery = detail.findViewById(R.id.shopdetail_gallery);
		// Returns 0 when the gallery has no adapter yet.
		return gallery.getAdapter() == null ? 0 : gallery.getAdapter().getItemCount();
	}

	/** Waits for the screen's background task to start the next screen (a permission request it makes is passed over). */
	static Intent waitForStart(Activity activity) throws Exception {
		// Each poll takes one started intent off the queue, so one without a component, such as a
		// permission request, is dropped and the wait goes on.
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null && started[0].getComponent() != null);
		return started[0];
	}

	static void pickDate(Activity activity, int button, Calendar day) {
		activity.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH starts at 0, as DatePickerDialog.updateDate expects, so the month is
		// passed unchanged.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MyCityListActivity listOf(int categoryId) {
		Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), MyCityListActivity.class);
		listIntent.putExtra("categoryId", categoryId);
		// The list is set up but not waited on; callers wait for the text they need.
		return Robolectric.buildActivity(MyCityListActivity.class, listIntent).setup().get();
	}

	/** Opens the list of the category as the category screens do, and the item with the name from it. */
	static DetailViewActivity openFromList(int categoryId, String name) throws Exception {
		MyCityListActivity list = listOf(categoryId);
		waitUntil(() -> shows(list, name));
		saveScreen(list, "list_" + categoryId);
		// Climbs from the matching text to the first clickable ancestor, the row that starts the
		// detail screen.
		View cell = findText(list.getWindow().getDecorView(), name);
		while (!cell.isClickable())
			cell = (View) cell.getParent();
		cell.performClick();
		Intent detailIntent = shadowOf(list).getNextStartedActivity();
		assertEquals(DetailViewActivity.class.getName(), detailIntent.getComponent().getClassName());
		DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, detailIntent).setup().get();
		waitUntil(() -> shows(detail, name));
		return detail;
	}

	static View findText(View view, String text) {
		// Depth-first, it returns the first visible TextView holding the text and only checks that
		// view's own visibility, not its parents'. It returns null when none holds the text.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.getVisibility() == View.VISIBLE)
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View v = findText(((ViewGroup) view).getChildAt(i), text);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	static int indexOfCategory(Spinner spinner, int categoryId) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (((CCategory) spinner.getItemAtPosition(i)).getCategoryId() == categoryId)
				return i;
		// A missing category fails the test and names the id in the message.
		throw new AssertionError("no category " + categoryId);
	}

	/** Taps the photo slot, picks the album, and hands the screen a small PNG as the picker would. */
	static void pickImage(Activity activity, int slot, int color) throws Exception {
		pickImage(activity, activity.findViewById(slot), color);
	}

	static void pickImage(Activity activity, View slot, int color) throws Exception {
		slot.performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the photo chooser is the album, whose request is answered with a file URI
		// below.
		Intent request = requestOf(activity, () -> shadowOf(chooser).clickOnItem(1));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(png(activity, color)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent the action hands to an ActivityResult launcher (earlier requests of the run are passed over). */
	static Intent requestOf(Activity activity, Runnable action) {
		// Drains earlier for-result requests so the one read afterwards belongs to this action.
		while (shadowOf(activity).getNextStartedActivityForResult() != null)
			;
		action.run();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	static Uri png(Activity activity, int color) throws Exception {
		// A 64 by 48 bitmap in one colour, saved as, for 0xff3366cc, pick_ff3366cc.png. The same
		// colour always gives the same file.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(activity.getFilesDir(), "pick_" + Integer.toHexString(color) + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	static View dialogView() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// With no dialog showing, a blank view is returned so shows() gives false and waitUntil
		// keeps waiting.
		return d != null && d.isShowing() ? d.getWindow().getDecorView() : new View(RuntimeEnvironment.getApplication());
	}

	static void clickOk() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Presses the positive button of the latest dialog and idles so its listener's work runs.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
