/*
 * Robolectric tests that drive the app's shop detail screen and the screens it starts, against a
 * stub server started once per class and queried again through stub to check what each action left
 * there. A test opens a screen through the launcher, taps a view, picks the resulting intent with
 * nextIntent or nextStarted, and builds the next activity from that intent by hand. The static
 * detailScreen controller, set by openDetail, lets a test pause, stop or destroy the detail it
 * opened. newProcess runs before every test, and logOut afterwards clears the login and both
 * Twitter test hooks that tests set.
 */
package au.com.cydaro.mycityko;

import static au.com.cydaro.mycityko.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.artifex.mupdf.MuPDFActivity;
import com.google.android.material.tabs.TabLayout;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import au.com.cydaro.mycity.datamodel.CNote;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.gesturephotoview.GesturePhotoView;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.EbookItem;
import au.com.cydaro.mycity.widget.ProgressWheel;

/**
 * The jobs started from an open shop detail: photos, video and YouTube, sharing, like, collect, note,
 * review, calendar, directions, report, attached file, adverts, e-books and the maps. Jobs that
 * change the server's state run as a user of their own (USER), on items other tests leave alone
 * where they can (1502 and 1006 are in New Zealand).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DetailExtrasJobsTest {
	/**
	 * Registered once in server(); server-changing tests log in as this user, so its like,
	 * collection and tap-point counts start from its own baseline.
	 */
	private static final String USER = "extras13", PASSWD = "extras1234";
	/**
	 * FESTIVAL is the name shown for item 1502 and is what openDetail waits for; VIDEO_ID is
	 * expected both in the shop's video link and in the YouTube player's "video_id" extra.
	 */
	private static final String FESTIVAL = "오클랜드 한인 문화 축제", VIDEO_ID = "MyCityVid01";

	@BeforeClass
	public static void server() throws Exception {
		// The stub must be running before registration and before any test, because every login
		// and every count check goes through it.
		startStub();
		// stub takes an action name and a query string and returns the server's reply as text,
		// which other helpers search with contains or a regex.
		stub("user_register_user", "userid=" + USER + "&passwd=" + PASSWD + "&email=extras13@example.com");
	}

	@Before
	public void newStart() throws Exception {
		newProcess();
	}

	@After
	public void logOut() {
		// Only a logged-in session is ended, so tests that never call logIn skip userLogout.
		if (users().isLoggedIn()) users().userLogout();
		// Clears the fake session and tweet id the Twitter test sets, so no later test posts as
		// that account.
		TwitterCore.setTestAccount(null, null);
		ComposerActivity.setTestTweetId(null);
	}

	// ---------------------------------------------------------------- photos, video, YouTube

	@Test
	public void galleryPhotoOpensFullScreenViewerThatSwipesAndZooms() throws Exception {
		// Seoul Garden's gallery has two photos, which the page counter shows as "1/2".
		DetailViewActivity detail = openDetail(501, 1001, "서울가든");
		photoPage(detail, 0).performClick();
		MyCityPhotoFullActivity photos = Robolectric.buildActivity(MyCityPhotoFullActivity.class,
				nextStarted(detail, MyCityPhotoFullActivity.class)).setup().get();
		TextView page = photos.findViewById(R.id.txtPage);
		waitUntil(() -> page.getText().toString().equals("1/2"));
		// The forward button moves the full-screen pager one page, and the counter follows to
		// "2/2".
		photos.findViewById(R.id.layout_foward_id).performClick();
		waitUntil(() -> page.getText().toString().equals("2/2"));

		GesturePhotoView photo = (GesturePhotoView) photoPage(photos, 1);
		// The scale is only meaningful once the image is loaded and the view laid out; before that
		// the matrix would not hold the fitted scale.
		waitUntil(() -> photo.getDrawable() != null && photo.getWidth() > 0);
		float fitted = scaleOf(photo);
		doubleTap(photo);
		// One double tap zooms to 1.75 times the fitted scale, e.g. a fitted 0.5 must read 0.875,
		// give or take 0.01.
		assertEquals(fitted * 1.75f, scaleOf(photo), 0.01f);
		saveScreen(photos, "extras_photo_full");
	}

	@Test
	public void videoActivityPlaysTheLinkInItsVideoView() throws Exception {
		// The detail supplies only the context for the intent; the video screen is built directly
		// from it.
		DetailViewActivity detail = openDetail(2260, 1502, FESTIVAL);
		// Nothing in the app starts this screen; it takes the link in "video".
		String link = "https://www.youtube.com/watch?v=" + VIDEO_ID;
		MyCityVideoActivity video = Robolectric.buildActivity(MyCityVideoActivity.class,
				new Intent(detail, MyCityVideoActivity.class).putExtra("video", link)).setup().get();
		ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoview));
		// Playback begins asynchronously, so the test waits for the shadow to report START before
		// reading the URI.
		waitUntil(() -> player.getCurrentVideoState() == ShadowVideoView.START);
		assertEquals(link, player.getVideoURIString());
		saveScreen(video, "extras_video");
	}

	@Test
	public void videoPageOpensYouTubePlayerOrOffersTheYouTubeApp() throws Exception {
		DetailViewActivity detail = openDetail(2260, 1502, FESTIVAL);
		// the shop's video link gets the first gallery page
		photoPage(detail, 0).performClick();
		// nextStarted takes intents off the detail's queue, so this consumes the player intent for
		// reuse below.
		Intent intent = nextStarted(detail, MyCityYoutubePlayerActivity.class);
		assertEquals(VIDEO_ID, intent.getStringExtra("video_id"));

		// without the YouTube app the recovery dialog offers it from the store
		MyCityYoutubePlayerActivity missing = Robolectric.buildActivity(MyCityYoutubePlayerActivity.class, intent).setup().get();
		// Building the player without the YouTube app installed makes it show a recovery dialog,
		// the latest one shown.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(missing.getString(R.string.youtube_error), shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=com.google.android.youtube",
				nextIntent(missing, i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
		// The missing-app path opens the store listing and closes the player.
		assertTrue(missing.isFinishing());

		PackageInfo youTube = new PackageInfo();
		youTube.packageName = "com.google.android.youtube";
		// With the package now installed, the same intent built again takes the other branch and
		// shows the player.
		shadowOf(missing.getPackageManager()).installPackage(youTube);
		MyCityYoutubePlayerActivity player = Robolectric.buildActivity(MyCityYoutubePlayerActivity.class, intent).setup().get();
		assertTrue(shows(player, "YouTube: " + VIDEO_ID));
		saveScreen(player, "extras_youtube");
	}

	// ---------------------------------------------------------------- sharing

	@Test
	public void shareByEmailAndSmsCarriesTheShopAndCountsTheShare() throws Exception {
		MyCityShareActivity share = openShare();
		// Kind 60 is the share count; each share should add 10, checked by waiting since the count
		// reaches the server asynchronously.
		int before = points(60);
		share.findViewById(R.id.btn_email).performClick();
		// The email goes through a chooser, so the real mail intent sits in its EXTRA_INTENT.
		Intent email = nextIntent(share, i -> Intent.ACTION_CHOOSER.equals(i.getAction()))
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("서울가든", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("02 9000 1001") && body.contains("Sydney"));
		waitUntil(() -> points(60) == before + 10);

		// the SMS button is hidden by the screen; its handler still builds the message
		assertEquals(View.GONE, share.findViewById(R.id.btn_sms).getVisibility());
		share.findViewById(R.id.btn_sms).performClick();
		// The SMS intent carries no action to match, so it is found by its MIME type.
		Intent sms = nextIntent(share, i -> "vnd.android-dir/mms-sms".equals(i.getType()));
		String text = sms.getStringExtra("sms_body");
		assertTrue(text, text.startsWith("[서울가든]") && text.contains("02 9000 1001"));
		saveScreen(share, "extras_share");
	}

	@Test
	public void shareOnFacebookOpensTheShareDialogWithTheShopLink() throws Exception {
		// INTERNET is granted at install; Robolectric grants nothing by itself
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		MyCityShareActivity share = openShare();
		share.findViewById(R.id.btn_facebook).performClick();
		// The first started intent naming a component is taken to be the Facebook SDK's dialog.
		Intent dialog = nextIntent(share, i -> i.getComponent() != null);
		assertEquals("com.facebook.FacebookActivity", dialog.getComponent().getClassName());
		// Stringifying the extras finds the shop link wherever the SDK nests it.
		String call = String.valueOf(dialog.getExtras());
		assertTrue(call, call.contains("https://www.example.com/index.php/board/view/501/1001"));
	}

	@Test
	public void shareOnTwitterComposesTheTweetAndCountsItWhenPosted() throws Exception {
		MyCityShareActivity share = openShare();
		// A fake session and tweet id let the composer post without a real account; logOut clears
		// both.
		TwitterCore.setTestAccount(new TwitterSession(13L, "extras13"), null);
		ComposerActivity.setTestTweetId(1313L);
		int before = points(60);
		share.findViewById(R.id.btn_twitter).performClick();
		ComposerActivity composer = Robolectric.buildActivity(ComposerActivity.class,
				nextStarted(share, ComposerActivity.class)).setup().get();
		assertTrue(shows(composer, "https://www.example.com/index.php/board/view/501/1001"));
		clickText(composer, "Tweet");
		// A posted tweet is counted like the other shares, 10 points of kind 60.
		waitUntil(() -> points(60) == before + 10);
	}

	@Test
	public void shareOnKakaoTalkHandsTheShopToTheApp() throws Exception {
		// The package and a resolver for a plain-text send to it are registered before the share
		// screen is built, and the test then expects the KakaoTalk button to be visible.
		PackageInfo talk = new PackageInfo();
		talk.packageName = "com.kakao.talk";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(talk);
		Intent toTalk = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.kakao.talk");
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new android.content.pm.ActivityInfo();
		handler.activityInfo.packageName = "com.kakao.talk";
		handler.activityInfo.name = "com.kakao.talk.Share";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(toTalk, handler);

		MyCityShareActivity share = openShare();
		int before = points(60);
		View kakao = share.findViewById(R.id.btn_kakaotalk);
		assertEquals(View.VISIBLE, kakao.getVisibility());
		kakao.performClick();
		Intent sent = nextIntent(share, i -> "com.kakao.talk".equals(i.getPackage()));
		assertEquals("서울가든", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The item number travels as a string extra, "1001" rather than an int.
		assertEquals("1001", sent.getStringExtra("item_no"));
		waitUntil(() -> points(60) == before + 10);
	}

	// ---------------------------------------------------------------- the detail screen's actions

	@Test
	public void likeIsCountedByTheServerAndShown() throws Exception {
		logIn();
		DetailViewActivity detail = openDetail(2260, 1502, FESTIVAL);
		TextView count = detail.findViewById(R.id.user_action_like_count);
		// Item 1502 starts with no likes for USER, so the shown count goes from "0" to "1"
		// straight after the tap.
		assertEquals("0", count.getText().toString());
		detail.findViewById(R.id.user_action_likelayout).performClick();
		assertEquals("1", count.getText().toString());
		// The server's own count is then checked through the item's reply, waiting since it is
		// sent asynchronously.
		waitUntil(() -> stub("getserviceitem", "item_no=1502&userid=" + USER).contains("<l_cnt>1</l_cnt>"));
		saveScreen(detail, "extras_detail_liked");
	}

	@Test
	public void collectPutsTheItemInTheUsersCollection() throws Exception {
		logIn();
		DetailViewActivity detail = openDetail(2260, 1502, FESTIVAL);
		detail.findViewById(R.id.collectlayout).performClick();
		// The first tap adds the item to the collection; the test waits for the server's list to
		// include it.
		waitUntil(() -> stub("getcollectionlist", "userid=" + USER + "&passwd=" + PASSWD).contains("storeID=\"1502\""));
		detail.findViewById(R.id.collectlayout).performClick();
		// A second tap removes it again, leaving the collection as it was for later runs.
		waitUntil(() -> !stub("getcollectionlist", "userid=" + USER + "&passwd=" + PASSWD).contains("storeID=\"1502\""));
	}

	@Test
	public void noteGoesToTheShopsOwner() throws Exception {
		logIn();
		DetailViewActivity detail = openDetail(501, 1001, "서울가든");
		detail.findViewById(R.id.user_action_notelayout).performClick();
		// The note screen gets the note ready-made, addressed to the shop's owner account.
		CNote note = (CNote) nextStarted(detail, MyCitySendNoteActivity.class).getSerializableExtra("note");
		assertEquals("owner", note.getUserId());
	}

	@Test
	public void reviewWrittenFromTheDetailShowsThere() throws Exception {
		logIn();
		DetailViewActivity detail = openDetail(2260, 1502, FESTIVAL);
		detail.findViewById(R.id.btn_comment_review_add).performClick();
		Intent write = nextStarted(detail, MyCityBoardReviewActivity.class);
		// The review screen is told which item to review through "seqno", here the item number
		// 1502.
		assertEquals(1502, write.getIntExtra("seqno", 0));
		MyCityBoardReviewActivity review = Robolectric.buildActivity(MyCityBoardReviewActivity.class, write).setup().get();
		EditText text = review.findViewById(R.id.comment_text);
		waitUntil(() -> text.isShown());
		text.setText("축제 영상 잘 봤습니다 r13");
		review.findViewById(R.id.btn_comment_add).performClick();
		waitUntil(review::isFinishing);
		// Robolectric does not route a result between activities built separately, so the review's
		// result is handed to the detail by hand.
		shadowOf(detail).receiveResult(write, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
		waitUntil(() -> shows(detail, "축제 영상 잘 봤습니다 r13"));
		saveScreen(detail, "extras_detail_reviewed");
	}

	@Test
	public void calendarEntryCarriesTheDatedItem() throws Exception {
		logIn();
		DetailViewActivity detail = openDetail(2260, 1502, FESTIVAL);
		TextView label = detail.findViewById(R.id.user_action_notebutton_text);
		// On a dated item the note button is relabelled as a calendar action, so the same layout
		// starts a calendar insert instead of a note.
		assertEquals(detail.getString(R.string.add_calendar), label.getText().toString());
		detail.findViewById(R.id.user_action_notelayout).performClick();
		Intent event = nextIntent(detail, i -> Intent.ACTION_INSERT.equals(i.getAction()));
		assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
		assertEquals(FESTIVAL, event.getStringExtra(CalendarContract.Events.TITLE));
		// The entry links back into the app with the item's category and number in an itap URI.
		assertEquals("itap://?cate_no=2260&item_no=1502", event.getStringExtra(CalendarContract.Events.CUSTOM_APP_URI));
	}

	@Test
	public void directionsOpenTheMapFromHereToTheShop() throws Exception {
		DetailViewActivity detail = openDetail(501, 1001, "서울가든");
		detail.findViewById(R.id.navlayout).performClick();
		Uri way = nextIntent(detail, i -> Intent.ACTION_VIEW.equals(i.getAction())).getData();
		assertEquals("maps.google.com", way.getHost());
		// Directions go to Google Maps with the shop's address as the destination, checked by its
		// street.
		assertTrue(way.getQueryParameter("daddr"), way.getQueryParameter("daddr").contains("George St"));
	}

	@Test
	public void reportIsSentAndTheMenuOffersToWithdrawIt() throws Exception {
		logIn();
		DetailViewActivity detail = openDetail(501, 1006, "오클랜드 바베큐");
		// The report item opens a dialog of report types; its positive button sends the
		// preselected type.
		shadowOf(detail).clickMenuItem(R.id.action_ugc_report);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String reported = String.format(detail.getString(R.string.ugc_report_result), detail.getString(R.string.ugc_report_comment));
		// The result dialog is a new one whose message is ugc_report_result filled with the
		// comment type's text; comparing against types avoids matching the first dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != types
				&& reported.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
		// Once reported, the menu swaps the report item for the withdraw item.
		waitUntil(() -> menu.findItem(R.id.action_ugc_un_report).isVisible());
		saveScreen(detail, "extras_detail_reported");
		// withdrawn again, so the item shows as before on this device
		shadowOf(detail).clickMenuItem(R.id.action_ugc_un_report);
		// Withdrawing swaps the menu back, so item 1006 is left unreported.
		waitUntil(() -> menu.findItem(R.id.action_ugc_report).isVisible());
	}

	@Test
	public void attachedFileDownloadsIntoTheAppsFilesAndOpens() throws Exception {
		logIn();
		DetailViewActivity detail = openDetail(3300, 1401, "워킹홀리데이 비자 안내");
		assertTrue(shows(detail, "Visa guide.pdf"));
		detail.findViewById(R.id.attachedfile_layout).performClick();
		// saved under the server's file name, which another test's update may have changed
		Intent open = nextIntent(detail, i -> Intent.ACTION_VIEW.equals(i.getAction()));
		// The file is opened through the app's FileProvider authority, and its name is read from
		// the URI rather than assumed.
		assertEquals("au.com.cydaro.mycityko.fileProvider", open.getData().getAuthority());
		// The provider's last path segment is expected to be the file's name in the cache
		// directory.
		File file = new File(detail.getCacheDir(), open.getData().getLastPathSegment());
		assertTrue(file.isFile() && file.getName().endsWith(".pdf"));
	}

	// ---------------------------------------------------------------- adverts

	@Test
	public void detailShowsSponsoredAndPopularAdvertLists() throws Exception {
		DetailViewActivity detail = openDetail(501, 1001, "서울가든");
		waitUntil(() -> shows(detail, "추천 업체") && shows(detail, "하버 카페") && shows(detail, "인기 음식점"));
		scrollTo(detail, R.id.detail_text_adv_id);
		saveScreen(detail, "extras_detail_adverts");
	}

	@Test
	public void advertPageViewsAndTapsAreLoggedToTheServer() throws Exception {
		logIn();
		// Kind 70 counts advert actions; this test expects 5 more after one phone tap.
		int before = points(70);
		DetailViewActivity detail = openDetail(501, 1002, "하버 카페");
		ViewPager2 gallery = detail.findViewById(R.id.shopdetail_gallery);
		// Jumping to page 1 without animation lets its view holder be bound, which photoPage waits
		// for.
		gallery.setCurrentItem(1, false);
		photoPage(detail, 1).performClick();
		MyCityPhotoFullActivity photos = Robolectric.buildActivity(MyCityPhotoFullActivity.class,
				nextStarted(detail, MyCityPhotoFullActivity.class)).setup().get();
		// An advert page shows the bottom toolbar with the advert's contact buttons.
		assertEquals(View.VISIBLE, photos.findViewById(R.id.photo_bottom_toolbar).getVisibility());
		photos.findViewById(R.id.layout_phone_id).performClick();
		// the counts go to the server when the detail screen closes
		detailScreen.pause().stop().destroy();
		waitUntil(() -> points(70) == before + 5);
	}

	@Test
	public void advertPageButtonsOpenTheAdvertsPhoneWebsiteAndEmail() throws Exception {
		DetailViewActivity detail = openDetail(501, 1002, "하버 카페");
		((ViewPager2) detail.findViewById(R.id.shopdetail_gallery)).setCurrentItem(1, false);
		photoPage(detail, 1).performClick();
		MyCityPhotoFullActivity advert = Robolectric.buildActivity(MyCityPhotoFullActivity.class,
				nextStarted(detail, MyCityPhotoFullActivity.class)).setup().get();
		saveScreen(advert, "extras_advert_page");
		advert.findViewById(R.id.layout_phone_id).performClick();
		// The phone button opens the dialler with the advert's number rather than calling.
		assertEquals("tel:02 9000 1022", nextIntent(advert, i -> Intent.ACTION_DIAL.equals(i.getAction())).getDataString());
		advert.findViewById(R.id.layout_email_id).performClick();
		// The email goes through a chooser, so the mail intent with the recipient sits in its
		// EXTRA_INTENT.
		Intent mail = nextIntent(advert, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"brunch@harbourcafe.example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		advert.findViewById(R.id.layout_website_id).performClick();
		MyCityWebViewActivity site = Robolectric.buildActivity(MyCityWebViewActivity.class,
				nextStarted(advert, MyCityWebViewActivity.class)).setup().get();
		// The website opens in the app's own web view, checked by the last URL it loaded.
		assertEquals("http://harbourcafe.example.com/brunch", shadowOf((android.webkit.WebView) site.findViewById(R.id.id_webview)).getLastLoadedUrl());
	}

	// ---------------------------------------------------------------- e-books

	@Test
	public void ebookDownloadsWithItsWheelAndOpensInMuPdf() throws Exception {
		MyCityServerInterfaceActivity launcher = launcher();
		clickText(launcher.findViewById(R.id.main_home), "전자책");
		MyCityPublisherActivity publishers = Robolectric.buildActivity(MyCityPublisherActivity.class,
				nextStarted(launcher, MyCityPublisherActivity.class)).setup().get();
		waitUntil(() -> shows(publishers, "시드니 위클리"));
		clickText(publishers.getWindow().getDecorView(), "시드니 위클리");
		MyCityEbookActivity ebooks = Robolectric.buildActivity(MyCityEbookActivity.class,
				nextStarted(publishers, MyCityEbookActivity.class)).setup().get();
		waitUntil(() -> shows(ebooks, "Sydney Weekly No. 1"));
		EbookItem cell = ebookCell(ebooks, "Sydney Weekly No. 1");
		// The wheel is taken before the download, which later reads its private progress fields.
		ProgressWheel wheel = cell.mProgressWheel;
		cell.mDnButton.performClick();
		// off Wi-Fi the download is confirmed first
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File pdf = new File(ebooks.getCacheDir(), "sydney_weekly_1.pdf");
		// The view button is looked up again each time because the cell may be rebound while the
		// list refreshes.
		waitUntil(() -> pdf.isFile() && ebookCell(ebooks, "Sydney Weekly No. 1").mViewButton.isShown());
		// No toast means no error message was shown during the download.
		assertNull(ShadowToast.getTextOfLatestToast());
		// the wheel went round (the thread's count ends a byte short, so a small file ends at 99%)
		assertTrue((int) field(wheel, "mProgress") >= 356);
		assertTrue(Integer.parseInt((String) field(wheel, "mText")) >= 99);
		saveScreen(ebooks, "extras_ebook_downloaded");
		ebookCell(ebooks, "Sydney Weekly No. 1").mViewButton.performClick();
		MuPDFActivity reader = Robolectric.buildActivity(MuPDFActivity.class,
				nextStarted(ebooks, MuPDFActivity.class)).setup().get();
		// The reader shows the file name and a page count once the PDF is open.
		assertTrue(shows(reader, "sydney_weekly_1.pdf"));
		assertTrue(shows(reader, "pages"));
		saveScreen(reader, "extras_mupdf");
	}

	// ---------------------------------------------------------------- maps

	@Test
	public void mapsOfTheDetailAndTheShopLocation() throws Exception {
		DetailViewActivity detail = openDetail(501, 1001, "서울가든");
		// The detail's embedded map is visible for a shop with a location.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.mapview).getVisibility());
		scrollTo(detail, R.id.detail_contact);
		saveScreen(detail, "extras_detail_map");
		// The location button opens a full map that labels the same shop.
		detail.findViewById(R.id.loclayout).performClick();
		MyCityMylocActivity myLoc = Robolectric.buildActivity(MyCityMylocActivity.class,
				nextStarted(detail, MyCityMylocActivity.class)).setup().get();
		assertTrue(shows(myLoc, "서울가든"));
		saveScreen(myLoc, "extras_myloc_map");
	}

	@Test
	public void mapOfTheDetailShowsItsOwnShopAfterAnAdvertsDetailWasOpened() throws Exception {
		DetailViewActivity seoulGarden = openDetail(501, 1001, "서울가든");
		waitUntil(() -> shows(seoulGarden, "하버 카페"));
		// Tapping an advert in Seoul Garden's detail opens a second detail screen for Harbour
		// Cafe.
		clickText(seoulGarden, "하버 카페");
		// The first detail is paused and stopped as the system would when the second covers it;
		// detailScreen still holds it because openDetail was not called again.
		detailScreen.pause().stop();
		DetailViewActivity harbourCafe = Robolectric.buildActivity(DetailViewActivity.class,
				nextStarted(seoulGarden, DetailViewActivity.class)).setup().get();
		// Either name may be shown, depending on the item's data.
		waitUntil(() -> shows(harbourCafe, "Harbour Cafe") || shows(harbourCafe, "하버 카페"));
		harbourCafe.onBackPressed();
		// After the back press the first detail is brought back through restart, start and resume,
		// in that order.
		detailScreen.restart().start().resume();
		seoulGarden.findViewById(R.id.loclayout).performClick();
		MyCityMylocActivity myLoc = Robolectric.buildActivity(MyCityMylocActivity.class,
				nextStarted(seoulGarden, MyCityMylocActivity.class)).setup().get();
		// Its location map must still show its own shop, not the advert's.
		assertTrue(shows(myLoc, "서울가든"));
	}

	@Test
	public void buyAndSellListsWithItsFilter() throws Exception {
		MyCityServerInterfaceActivity launcher = launcher();
		// The 사고팔기 entry on the home tab opens a list that has a filter button.
		clickText(launcher.findViewById(R.id.main_home), "사고팔기");
		MyCityListActivity buySell = Robolectric.buildActivity(MyCityListActivity.class,
				nextStarted(launcher, MyCityListActivity.class)).setup().get();
		waitUntil(() -> shows(buySell, "아이폰 13 팝니다"));
		assertTrue(buySell.findViewById(R.id.btn_filter).isShown());
		saveScreen(buySell, "extras_buysell_list");
		buySell.findViewById(R.id.btn_filter).performClick();
		// The filter screen only needs to build from the list's intent here; nothing is chosen.
		Robolectric.buildActivity(FilterActivity.class, nextStarted(buySell, FilterActivity.class)).setup();
	}

	@Test
	public void realEstateOpensOnItsMapAndItsFilterKeepsTheItemsOfTheChosenTab() throws Exception {
		MyCityServerInterfaceActivity launcher = launcher();
		clickText(launcher.findViewById(R.id.main_home), "부동산");
		MyCityListActivity realEstate = Robolectric.buildActivity(MyCityListActivity.class,
				nextStarted(launcher, MyCityListActivity.class)).setup().get();
		// The real-estate list opens on its map view, so the map must be shown before anything
		// else.
		waitUntil(() -> realEstate.findViewById(R.id.mapview) != null && realEstate.findViewById(R.id.mapview).isShown());
		saveScreen(realEstate, "extras_realestate_map");
		// The toggle switches the map to the list, where one item for sale and one for lease are
		// shown.
		realEstate.findViewById(R.id.btn_toggle_type).performClick();
		waitUntil(() -> shows(realEstate, "Ryde, NSW") && shows(realEstate, "Chatswood, NSW")); // for sale, for lease
		applyFilter(realEstate, filter -> filter.findViewById(R.id.filter_re_tab2).performClick()); // 임대, for lease
		waitUntil(() -> shows(realEstate, "Chatswood, NSW") && !shows(realEstate, "Ryde, NSW"));
		saveScreen(realEstate, "extras_realestate_for_lease");
		// from the 임대 tab itself the filter starts on 임대, and a keyword keeps the lease item
		((TabLayout) realEstate.findViewById(R.id.list_tabs)).getTabAt(2).select();
		applyFilter(realEstate, filter -> {
			assertTrue(((RadioButton) filter.findViewById(R.id.filter_re_tab2)).isChecked());
			((EditText) filter.findViewById(R.id.filter_keyword)).setText("bedroom");
		});
		// The keyword result is checked on tab 2's own list through ContributionJobsTest's helper.
		waitUntil(() -> ContributionJobsTest.tabShows(realEstate, 2, "Chatswood, NSW"));
		saveScreen(realEstate, "extras_realestate_lease_tab_keyword");
	}

	@Test
	public void listSwitchesToItsMap() throws Exception {
		MyCityServerInterfaceActivity launcher = launcher();
		// The list that holds the 음식점 category is on main tab 2.
		launcher.selectMainTab(2);
		waitUntil(() -> find(launcher.getWindow().getDecorView(), "음식점") != null);
		clickText(launcher, "음식점");
		MyCityListActivity list = Robolectric.buildActivity(MyCityListActivity.class,
				nextStarted(launcher, MyCityListActivity.class)).setup().get();
		waitUntil(() -> shows(list, "김치하우스"));
		// Here the list opens as a list, and the toggle switches it to the map.
		list.findViewById(R.id.btn_toggle_type).performClick();
		waitUntil(() -> list.findViewById(R.id.mapview) != null && list.findViewById(R.id.mapview).isShown());
		saveScreen(list, "extras_list_map");
	}

	// ---------------------------------------------------------------- helpers

	/** The detail screen openDetail opened last. */
	private static ActivityController<DetailViewActivity> detailScreen;

	/**
	 * CMcUserManager is fetched from the application each time, so tests share its login state.
	 */
	private static CMcUserManager users() {
		return CMcUserManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Logs USER in, once the launcher has the server's addresses from its init data. */
	private static void logIn() throws Exception {
		// The launcher must load first, since logIn needs the server addresses from its init data.
		launcher();
		AppTestSupport.logIn(USER, PASSWD);
	}

	/** USER's tap points of one kind (60 share, 70 advert). */
	private static int points(int kind) {
		// The reply holds each kind as a tag such as <e_60>30</e_60>, which gives 30.
		Matcher m = Pattern.compile("<e_" + kind + ">(\\d+)</e_" + kind + ">")
				.matcher(stub("user_get_mytappoint", "userid=" + USER + "&passwd=" + PASSWD));
		// A missing tag counts as 0, so a user with no points yet reads as zero.
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/**
	 * Each call builds a new launcher and waits until the home feed shows Seoul Garden, taken as
	 * proof that its init data arrived.
	 */
	private static MyCityServerInterfaceActivity launcher() throws Exception {
		MyCityServerInterfaceActivity launcher =
				Robolectric.buildActivity(MyCityServerInterfaceActivity.class).setup().get();
		waitUntil(() -> shows(launcher.findViewById(R.id.main_home), "서울가든"));
		return launcher;
	}

	/**
	 * Opens the item's detail screen as a home feed cell does: the launcher has its init data, the
	 * item comes from the server, and CMcDataManager.setDefaultClickListener starts the screen.
	 */
	private static DetailViewActivity openDetail(int cate, int item, String name) throws Exception {
		// A fresh launcher supplies the context and the loaded init data the click listener needs.
		MyCityServerInterfaceActivity launcher = launcher();
		CMcDataManager data = CMcDataManager.getInstance(launcher.getApplicationContext());
		// The first shop of the server's reply for the category and item is the one opened.
		CShop shop = data.getShopItem(cate, item).getShopList().get(0);
		data.setDefaultClickListener(launcher, shop, null);
		// The controller is kept in detailScreen so tests can drive the detail's lifecycle later.
		detailScreen = Robolectric.buildActivity(DetailViewActivity.class,
				nextStarted(launcher, DetailViewActivity.class)).setup();
		DetailViewActivity detail = detailScreen.get();
		// Waiting for the name makes sure the item's data has been shown before the test taps
		// anything.
		waitUntil(() -> shows(detail, name));
		return detail;
	}

	/** The share screen of Seoul Garden, opened from its detail by a logged-in user. */
	private static MyCityShareActivity openShare() throws Exception {
		logIn();
		DetailViewActivity detail = openDetail(501, 1001, "서울가든");
		detail.findViewById(R.id.user_action_sharelayout).performClick();
		return Robolectric.buildActivity(MyCityShareActivity.class,
				nextStarted(detail, MyCityShareActivity.class)).setup().get();
	}

	/** The photo view of a gallery page (the detail's pager or the full-screen one). */
	private static View photoPage(Activity activity, int position) throws Exception {
		// The detail and the full-screen viewer use different pager ids, chosen by the activity's
		// class.
		int pager = activity instanceof DetailViewActivity ? R.id.shopdetail_gallery : R.id.gallery_full;
		// ViewPager2 keeps its pages in an inner RecyclerView, its first child, which is what
		// gives access to a page's view holder.
		RecyclerView pages = (RecyclerView) ((ViewPager2) activity.findViewById(pager)).getChildAt(0);
		// A page's holder exists only once bound, so the test waits for it before reading its
		// photo view.
		waitUntil(() -> pages.findViewHolderForAdapterPosition(position) != null);
		return pages.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.photoview);
	}

	/** Scrolls the detail screen so that the view's section is at the top. */
	private static void scrollTo(DetailViewActivity detail, int id) throws Exception {
		View section = detail.findViewById(id);
		int top = 0;
		// Adds each view's top up the parent chain until the scroll view, e.g. a section at 40
		// inside a container at 300 gives 340; the view must sit inside detail_scrollview.
		for (View v = section; v.getId() != R.id.detail_scrollview; v = (View) v.getParent()) top += v.getTop();
		((androidx.core.widget.NestedScrollView) detail.findViewById(R.id.detail_scrollview)).scrollTo(0, top);
	}

	private static Object field(Object object, String name) throws Exception {
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static float scaleOf(View photo) {
		float[] values = new float[9];
		// The scale is read from the image matrix's X scale, so it treats the zoom as uniform.
		Matrix matrix = ((GesturePhotoView) photo).getImageMatrix();
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		// Both taps land on the view's centre.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		// The taps are 150 ms apart from down to down, which is within Android's standard
		// double-tap timeout.
		long[] times = { t, t + 50, t + 150, t + 200 };
		for (int i = 0; i < actions.length; i++) {
			// Each event's down time is its own tap's down, t for the first pair and t + 150 for
			// the second.
			long down = i < 2 ? t : t + 150;
			view.dispatchTouchEvent(MotionEvent.obtain(down, times[i], actions[i], x, y, 0));
		}
	}

	/** The shown ebook cell with that title. */
	private static EbookItem ebookCell(Activity ebooks, String title) {
		// Climbs from the title's text view to the EbookItem holding it; the title must be shown
		// or this fails.
		View text = find(ebooks.getWindow().getDecorView(), title);
		while (!(text instanceof EbookItem)) text = (View) text.getParent();
		return (EbookItem) text;
	}

	/** Taps the nearest clickable view around the shown text, as a finger on it would. */
	private static void clickText(Activity activity, String text) throws Exception {
		clickText(activity.getWindow().getDecorView(), text);
	}

	private static void clickText(View root, String text) throws Exception {
		View view = find(root, text);
		assertNotNull("shown: " + text, view);
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		view.performClick();
		waitUntil(() -> true);
	}

	private static View find(View view, String text) {
		// Hidden or gone subtrees are skipped, so only shown text can match.
		if (view.getVisibility() != View.VISIBLE) return null;
		// Text must match exactly; the search is depth first and returns the first match.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The next screen the activity started of that class. */
	private static Intent nextStarted(Activity activity, Class<?> screen) {
		// Matches by class name, so an intent that names no component is skipped.
		return nextIntent(activity, i -> i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()));
	}

	/** Opens the list's filter, lets choose set it, applies it and hands the result back to the list. */
	private static void applyFilter(MyCityListActivity list, Consumer<FilterActivity> choose) {
		list.findViewById(R.id.btn_filter).performClick();
		Intent request = nextStarted(list, FilterActivity.class);
		// The filter screen is built from the list's request so that its result can be handed back
		// to the list.
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
		choose.accept(filter);
		filter.findViewById(R.id.btn_filter_apply).performClick();
		// Robolectric does not deliver the filter's result by itself, so it is passed to the list
		// by hand.
		shadowOf(list).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
	}

	/** The next intent the activity started that matches, waiting for one started off the main thread. */
	private static Intent nextIntent(Activity activity, Predicate<Intent> match) {
		// A one-element array carries the match out of the lambda.
		Intent[] found = new Intent[1];
		try {
			waitUntil(() -> {
				Intent intent;
				// Non-matching intents are taken off the queue and dropped, so a later call cannot
				// find an intent skipped here.
				while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
					if (match.test(intent)) {
						found[0] = intent;
						return true;
					}
				}
				return false;
			});
		} catch (InterruptedException e) {
			// An interrupted wait becomes an AssertionError, so callers need not declare
			// InterruptedException.
			throw new AssertionError(e);
		}
		return found[0];
	}
}
