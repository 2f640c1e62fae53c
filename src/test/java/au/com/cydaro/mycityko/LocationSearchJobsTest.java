/*
 * Robolectric tests that drive the app's tutorial, search, home options, category, place,
 * filter-location and my-location screens end to end. Each test calls launch to open the main
 * screen. Robolectric only records the intents a screen starts, so the test builds each next
 * screen itself from those intents. Results travel back through answer, and waitUntil polls until
 * asynchronous loads show on screen. The helpers findFirst, findText, clickText, clickListRow,
 * names and results do the walking of view trees and lists that every test shares. Because tests
 * nest screens, they hand results back innermost first, each to the screen that asked for it.
 */
package au.com.cydaro.mycityko;

import static au.com.cydaro.mycityko.AppTestSupport.*;
import static au.com.cydaro.mycityko.NotificationJobsTest.launch;
import static au.com.cydaro.mycityko.NotificationJobsTest.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.Step;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The tutorial, search, the home options, categories and the location screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocationSearchJobsTest {
	/**
	 * Runs once for the whole class, before the first test's own setup, so every test starts with
	 * startStub already called.
	 */
	@BeforeClass
	public static void server() throws Exception {
		startStub();
	}

	/** Each test runs as a fresh install, and leaves none of its stored choices to the tests after it. */
	@Before
	@After
	public void freshInstall() throws Exception {
		// Running under both annotations means state is also cleared after a failing test, since
		// JUnit still runs After methods when a test throws.
		newProcess();
	}

	@Test
	public void tutorialComesOnTheFirstStartOnlyWithItsFourPagesInOrder() throws Exception {
		// started returns the intent the main screen fired for the tutorial, and the next line
		// turns that intent into a live activity.
		MyCityServerInterfaceActivity first = launch();
		Intent intent = started(first, MainTutorialActivity.class);
		MainTutorialActivity tutorial = Robolectric.buildActivity(MainTutorialActivity.class, intent).setup().get();
		// Searches the decor view depth first and takes the first ViewPager2 found, so the
		// tutorial must hold only one pager for this to pick the right one.
		ViewPager2 pager = findFirst(tutorial.getWindow().getDecorView(), ViewPager2.class);
		assertEquals(4, pager.getAdapter().getItemCount());
		// Expected background colour for each page, by index: page 0 expects the first value, page
		// 3 the last.
		int[] colours = {0xFF61C0AE, 0xFF482E66, 0xFFEDB324, 0xFFE55D47};
		for (int page = 0; page < 4; page++) {
			// smoothScroll is false so the page changes at once, and idling the main looper lets
			// the pager attach that page's fragment before it is looked up.
			pager.setCurrentItem(page, false);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// ViewPager2's FragmentStateAdapter tags each fragment "f" followed by its item id, so
			// the fragment for page 2 is found under "f" plus getItemId(2).
			Step step = (Step) tutorial.getSupportFragmentManager().findFragmentByTag("f" + pager.getAdapter().getItemId(page));
			// The cast fails the test with a ClassCastException if a page's background is not a
			// plain ColorDrawable.
			assertEquals(colours[page], ((ColorDrawable) step.getView().getBackground()).getColor());
			if (page == 1)
				saveScreen(tutorial, "tutorial_page2");
		}
		// Clicks the first Button in the tutorial's view tree, and the test expects that click to
		// finish the tutorial.
		findFirst(tutorial.getWindow().getDecorView(), Button.class).performClick();
		assertTrue(tutorial.isFinishing());

		// the next start of the same version shows no tutorial
		MyCityServerInterfaceActivity second = launch();
		// Drains every intent the second launch started and fails on any that targets the
		// tutorial. Intents with no component are passed over by the null check.
		Intent next;
		while ((next = shadowOf(second).getNextStartedActivity()) != null)
			assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(MainTutorialActivity.class.getName()));
	}

	/**
	 * Depth-first, pre-order search that checks the view itself before its children, in child
	 * index order. It returns null when no view in the tree is an instance of cls.
	 */
	static <T extends View> T findFirst(View view, Class<T> cls) {
		if (cls.isInstance(view))
			return cls.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = findFirst(((ViewGroup) view).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The search screen opened with the intent, after searching the keyword. */
	static MyCitySearchActivity search(Intent intent, String keyword) throws Exception {
		// Robolectric's setup runs create, start and resume, so the search screen is live before
		// the keyword is typed.
		return searchAgain(Robolectric.buildActivity(MyCitySearchActivity.class, intent).setup().get(), keyword);
	}

	/**
	 * Reuses an open search screen, so a second keyword can be searched without rebuilding the
	 * activity.
	 */
	static MyCitySearchActivity searchAgain(MyCitySearchActivity search, String keyword) throws Exception {
		EditText text = search.findViewById(R.id.id_searchText);
		text.setText(keyword);
		// The IME search action triggers the editor action listener, the same path as pressing
		// search on the keyboard.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search is done once the text field is enabled again and there are either result rows
		// or a visible error message.
		waitUntil(() -> text.isEnabled() && (!results(search).isEmpty() || search.findViewById(R.id.id_txtErrorMsg).getVisibility() == View.VISIBLE));
		return search;
	}

	static java.util.List<String> results(MyCitySearchActivity search) {
		// Reads the names of the shops held by the search list's adapter. The list is empty while
		// the adapter is anything but a BoxListAdapter, such as the search history.
		return names(search.findViewById(R.id.id_searchlist));
	}

	@Test
	public void searchFromTheHomeFindsTheShopsWhoseNamesMatch() throws Exception {
		MyCityServerInterfaceActivity main = launch();
		// The shadow's clickMenuItem fires the options-menu item as a tap on the action bar would.
		shadowOf(main).clickMenuItem(R.id.action_search);
		Intent intent = started(main, MyCitySearchActivity.class);
		// The default of -1 makes the assertion fail when the extra is missing, not just when it
		// holds another type.
		assertEquals(CMcConstant.SEARCH_TYPE_MAIN, intent.getIntExtra("search_type", -1));

		MyCitySearchActivity search = search(intent, "가든");
		saveScreen(search, "search_results");
		assertTrue(shows(search, "서울가든"));
		// The list must hold exactly one name, so any other shop whose name or text also matches
		// would fail here.
		assertEquals(java.util.Arrays.asList("서울가든"), results(search));
	}

	/** Clicks the view showing the text, or its nearest parent that takes clicks. */
	static void clickText(View root, String text) {
		// Only views in visible subtrees are found, and their whole text must match, so hidden
		// rows and partial matches never count.
		View view = findText(root, text);
		assertNotNull(text + " is not shown", view);
		// Climbs from the text's view to the first ancestor with a click listener, because row
		// text is often inside a clickable container. The walk relies on such an ancestor
		// existing.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}

	static View findText(View view, String text) {
		// An invisible or gone view hides its whole subtree from the search, even when its
		// children are themselves marked visible.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Hands the answer of a finished screen to the launcher that opened it (Robolectric's own
	 * receiveResult keeps one request per screen class, so nested screens of one class lose the outer one).
	 */
	static void answer(androidx.activity.ComponentActivity opener, ShadowActivity.IntentForResult request, android.app.Activity answered) {
		// Delivers the finished screen's result code and intent to whichever launcher the opener
		// registered under that request code. The idle then lets the launcher's callback run
		// before the test reads the screen.
		opener.getActivityResultRegistry().dispatchResult(request.requestCode, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps the row of a ListView that shows the text, as the list's item click. */
	static void clickListRow(android.widget.ListView list, String text) {
		// Each row is built fresh through getView with no recycled view, so it can be searched
		// without the list ever being laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (findText(row, text) != null) {
				// Passes the row, its position and the adapter's id, giving the list's item click
				// listener the same arguments a real tap would.
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError(text + " is not in the list");
	}

	@Test
	public void homeOptionsLeaveOnlyTheChosenCategoriesInTheHomeFeed() throws Exception {
		// restartStub comes before launch so the home feed and options load from a newly started
		// stub.
		restartStub();
		MyCityServerInterfaceActivity main = launch();
		RecyclerView feed = main.findViewById(R.id.main_home);
		// Waiting for a listing makes sure the feed has loaded, so its later change can be told
		// apart from the first load.
		waitUntil(() -> names(feed).contains("3베드룸 하우스"));
		shadowOf(main).clickMenuItem(R.id.action_option);
		// The recorded request keeps the request code that answer needs to route the result back
		// to the main screen.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		MainShowOptionActivity options = Robolectric.buildActivity(MainShowOptionActivity.class, request.intent).setup().get();
		// the server's choice (buy & sell, real estate, polls) less real estate and polls
		clickText(options.getWindow().getDecorView(), "부동산");
		clickText(options.getWindow().getDecorView(), "설문");
		saveScreen(options, "home_options");
		// Back is sent as a key event, which makes the options screen finish and set its result.
		// The result's category list must hold the single remaining id.
		options.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(options.isFinishing());
		assertEquals(java.util.Arrays.asList("2257"), shadowOf(options).getResultIntent().getStringArrayListExtra("catelist"));

		answer(main, request, options);
		// Both conditions must hold at once, so the feed has reloaded with the new categories and
		// also dropped the listing of the removed one.
		waitUntil(() -> names(feed).contains("아이폰 13 팝니다") && !names(feed).contains("3베드룸 하우스"));
	}

	@Test
	public void homeOptionsChosenByTheUserOutliveTheNextStart() throws Exception {
		restartStub();
		MyCityServerInterfaceActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.action_option);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		MainShowOptionActivity options = Robolectric.buildActivity(MainShowOptionActivity.class, request.intent).setup().get();
		clickText(options.getWindow().getDecorView(), "설문");
		options.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		// The chosen list is read before answer so it can be compared after the restart.
		java.util.List<String> chosen = shadowOf(options).getResultIntent().getStringArrayListExtra("catelist");
		answer(main, request, options);

		// the next start fetches the init data again; the server's own choice does not come back over the user's
		newProcess();
		launch();
		assertEquals(chosen, CMcDataManager.getInstance(RuntimeEnvironment.getApplication()).loadUserCategoryList());
	}

	/** The names of the shops a list adapter holds. */
	static java.util.List<String> names(RecyclerView list) {
		// An adapter of another type gives an empty list, not an error, so waits on names simply
		// keep polling.
		java.util.List<String> names = new java.util.ArrayList<>();
		if (list.getAdapter() instanceof BoxListAdapter)
			for (au.com.cydaro.mycity.datamodel.CShop shop : ((BoxListAdapter) list.getAdapter()).getItems())
				names.add(shop.getName("ko"));
		return names;
	}

	/** The YouTube app, as the device's package manager knows it once installed. */
	static void installYouTube(android.content.pm.PackageManager packages) {
		ComponentName youTube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.UrlActivity");
		shadowOf(packages).addActivityIfNotPresent(youTube);
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addDataScheme("https");
		links.addDataAuthority("www.youtube.com", null);
		shadowOf(packages).addIntentFilterForActivity(youTube, links);
	}

	/** The category screen of the media category, opened from the category tab. */
	static MyCityCategoryActivity mediaCategory() throws Exception {
		MyCityServerInterfaceActivity main = launch();
		// Tab index 1 is the category tab, read through NotificationJobsTest.tab as a
		// MainCategoryFragment.
		main.selectMainTab(1);
		View categories = NotificationJobsTest.tab(main, MainCategoryFragment.class).getView();
		waitUntil(() -> shows(categories, "미디어"));
		clickText(categories, "미디어");
		Intent intent = started(main, MyCityCategoryActivity.class);
		// The default of 0 makes the assertion fail when the category id extra is missing.
		assertEquals(3400, intent.getIntExtra("categoryId", 0));
		return Robolectric.buildActivity(MyCityCategoryActivity.class, intent).setup().get();
	}

	@Test
	public void categoryScreenListsTheSubCategoriesAndOpensTheirVideosInYouTube() throws Exception {
		MyCityCategoryActivity category = mediaCategory();
		saveScreen(category, "category_media");
		assertTrue(shows(category, "업체 영상") && shows(category, "마이시티 채널"));

		// YouTube is installed before the click, so the app's check for an app that handles the
		// link finds one.
		installYouTube(category.getPackageManager());
		clickText(category.getWindow().getDecorView(), "업체 영상");
		Intent video = shadowOf(category).getNextStartedActivity();
		// The started intent must name the YouTube package and carry the playlist URL as its data.
		assertEquals("com.google.android.youtube", video.getPackage());
		assertEquals("https://www.youtube.com/playlist?list=PLmycitySydneyShops", video.getDataString());
	}

	@Test
	public void aPlacePickedInTheSettingsChangesTheCountryTheListsShow() throws Exception {
		launch();
		Intent settingsIntent = new Intent(RuntimeEnvironment.getApplication(), MyCitySettingsActivity.class);
		// Opens settings directly with these flags, not from the main screen.
		settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		MyCitySettingsActivity settings = Robolectric.buildActivity(MyCitySettingsActivity.class, settingsIntent).setup().get();
		android.widget.ListView rows = settings.findViewById(R.id.id_config_list);
		// Position 0 of the settings list is the one that opens the place picker for a result.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		ShadowActivity.IntentForResult placeRequest = shadowOf(settings).getNextStartedActivityForResult();

		MyCityPlaceActivity countries = Robolectric.buildActivity(MyCityPlaceActivity.class, placeRequest.intent).setup().get();
		waitUntil(() -> shows(countries, "뉴질랜드"));
		saveScreen(countries, "place_countries");
		assertTrue(shows(countries, "호주") && shows(countries, "Current location"));
		ViewPager2 pages = countries.findViewById(R.id.pager);
		// Page 1 is shown only for its screenshot. Going back to page 0 puts the place list on
		// screen again before its row is clicked.
		pages.setCurrentItem(1, false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		saveScreen(countries, "place_map");
		pages.setCurrentItem(0, false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		clickListRow(countries.findViewById(R.id.id_placelist), "뉴질랜드");
		ShadowActivity.IntentForResult cityRequest = shadowOf(countries).getNextStartedActivityForResult();
		// The countries screen sends 2 in PLACE_POS when this country's row is picked, and the
		// default of -1 makes a missing extra fail.
		assertEquals(2, cityRequest.intent.getIntExtra("PLACE_POS", -1));

		MyCityPlaceActivity cities = Robolectric.buildActivity(MyCityPlaceActivity.class, cityRequest.intent).setup().get();
		waitUntil(() -> shows(cities, "오클랜드"));
		saveScreen(cities, "place_cities");
		clickListRow(cities.findViewById(R.id.id_placelist), "오클랜드");
		assertTrue(cities.isFinishing());
		// Picking a city must finish that screen with the country code in its result.
		assertEquals("nz", shadowOf(cities).getResultIntent().getStringExtra("countryCode"));

		// Results go back innermost first: the cities screen answers the countries screen, which
		// finishes, and the countries screen then answers settings.
		answer(countries, cityRequest, cities);
		assertTrue(countries.isFinishing());
		answer(settings, placeRequest, countries);
		// Settings shows the chosen city by its English name once the result has been applied.
		waitUntil(() -> shows(settings, "Auckland"));
		saveScreen(settings, "settings_new_location");

		// a restaurant list opened now shows the new country's restaurants
		Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), MyCityListActivity.class);
		// The list screen takes its category from this id, and the test checks that the listing
		// shown follows the newly chosen country.
		listIntent.putExtra("categoryId", 501);
		MyCityListActivity restaurants = Robolectric.buildActivity(MyCityListActivity.class, listIntent).setup().get();
		waitUntil(() -> shows(restaurants, "오클랜드 바베큐"));
		saveScreen(restaurants, "list_after_new_location");
		assertFalse(shows(restaurants, "서울가든"));
	}

	@Test
	public void locationFilterPicksASuburbOfTheServersStateList() throws Exception {
		launch();
		java.util.HashMap<String, String> filters = new java.util.HashMap<>();
		filters.put("cid", "501");
		Intent filterIntent = new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class);
		// The filter screen reads its criteria from a HashMap extra, serialized into the intent,
		// holding the category id under "cid".
		filterIntent.putExtra("filter_key", filters);
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, filterIntent).setup().get();
		filter.findViewById(R.id.btn_filter_location).performClick();
		ShadowActivity.IntentForResult statesRequest = shadowOf(filter).getNextStartedActivityForResult();

		FilterLocationActivity states = Robolectric.buildActivity(FilterLocationActivity.class, statesRequest.intent).setup().get();
		saveScreen(states, "filter_states");
		clickText(states.getWindow().getDecorView(), "NSW");
		ShadowActivity.IntentForResult suburbsRequest = shadowOf(states).getNextStartedActivityForResult();
		// The state picked on the states screen is passed on to the suburbs screen under "state".
		assertEquals("NSW", suburbsRequest.intent.getStringExtra("state"));

		FilterLocationActivity suburbs = Robolectric.buildActivity(FilterLocationActivity.class, suburbsRequest.intent).setup().get();
		waitUntil(() -> shows(suburbs, "Strathfield, 2135"));
		// The suburbs list must hold only the chosen state's suburbs.
		assertFalse(shows(suburbs, "Box Hill, 3128"));
		// a suburb checked and unchecked again leaves the state for the one picked next
		clickText(suburbs.getWindow().getDecorView(), "Chatswood, 2067");
		clickText(suburbs.getWindow().getDecorView(), "Chatswood, 2067");
		clickText(suburbs.getWindow().getDecorView(), "Strathfield, 2135");
		saveScreen(suburbs, "filter_suburbs");
		suburbs.findViewById(R.id.btn_submit_filter).performClick();

		// Results go back innermost first, suburbs to states and then states to the filter screen,
		// which then shows the suburb with its state.
		answer(states, suburbsRequest, suburbs);
		answer(filter, statesRequest, states);
		assertTrue(shows(filter, "Strathfield, NSW"));
	}

	@Test
	public void myLocationMapTakesTheDevicePosition() throws Exception {
		// The permission is granted and a last known position is set before launch, so the app can
		// read the position as it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(-33.8736);
		here.setLongitude(151.0944);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		MyCityServerInterfaceActivity main = launch();
		// simulateLocation after launch sends an update to the listeners the main screen
		// registered while starting.
		shadowOf(locations).simulateLocation(here);
		CMcDataManager data = CMcDataManager.getInstance(main);
		// Compares with the exact latitude set above, waiting until the data manager holds the
		// simulated position.
		waitUntil(() -> data.getCurrentLocation().getLatitude() == -33.8736);

		Intent detailIntent = new Intent(RuntimeEnvironment.getApplication(), DetailViewActivity.class);
		detailIntent.putExtra("categoryId", 501);
		detailIntent.putExtra("itemId", 1003);
		DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, detailIntent).setup().get();
		waitUntil(() -> shows(detail, "김치하우스"));
		// Tapping the location row of the detail screen opens the my-location map.
		detail.findViewById(R.id.loclayout).performClick();
		Intent mapIntent = started(detail, MyCityMylocActivity.class);

		MyCityMylocActivity map = Robolectric.buildActivity(MyCityMylocActivity.class, mapIntent).setup().get();
		saveScreen(map, "myloc");
		assertTrue(shows(map, "김치하우스"));
		// Compared within 1e-6, as doubles are in the other assertions on positions.
		assertEquals(151.0944, data.getCurrentLocation().getLongitude(), 1e-6);
	}

	@Test
	public void cancelWhileSearchingLeavesTheScreenUsableWhenTheAnswerComes() throws Exception {
		launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCitySearchActivity.class);
		intent.putExtra("search_type", CMcConstant.SEARCH_TYPE_MAIN);
		MyCitySearchActivity search = Robolectric.buildActivity(MyCitySearchActivity.class, intent).setup().get();
		EditText text = search.findViewById(R.id.id_searchText);
		text.setText("시드니");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Cancel is tapped before the search's answer arrives, so the answer comes back after the
		// screen has already left the search.
		search.findViewById(R.id.cancelButton).performClick();
		CMcDataManager data = CMcDataManager.getInstance(search);
		// The keyword must reach the stored search history and the field must be enabled again
		// before searching once more.
		waitUntil(() -> data.loadSearchedList().contains("시드니") && text.isEnabled());

		// A second search on the same screen must still fill the result list.
		assertEquals(java.util.Arrays.asList("서울가든"), results(searchAgain(search, "가든")));
	}

	@Test
	public void searchRangeTitlesLeavesOutShopsMatchedOnlyByTheirDescription() throws Exception {
		launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCitySearchActivity.class);
		intent.putExtra("search_type", CMcConstant.SEARCH_TYPE_MAIN);
		MyCitySearchActivity search = search(intent, "바베큐");
		// everything: the poll by its name, Seoul Garden by its description; Auckland BBQ is in New Zealand
		assertEquals(java.util.Arrays.asList("서울가든", "시드니 최고의 한식 바베큐는?"), results(search));

		// A keyword that matches nothing must show the no-results message in place of a list.
		searchAgain(search, "없는가게");
		assertTrue(shows(search, "No results found."));

		// the filter row of the history list sets the range to titles only
		search.findViewById(R.id.cancelButton).performClick();
		RecyclerView history = search.findViewById(R.id.id_searchlist);
		waitUntil(() -> shows(history, "바베큐"));
		// The history list's position 0 is clicked through its view holder, which needs the list
		// laid out, so the wait above comes first.
		history.findViewHolderForAdapterPosition(0).itemView.performClick();
		// getLatestDialog returns the range dialog the click just opened.
		AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		dialog.findViewById(R.id.radio_search_range_title).performClick();
		// The positive button applies the titles-only range before the same keyword is searched
		// again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		searchAgain(search, "바베큐");
		assertEquals(java.util.Arrays.asList("시드니 최고의 한식 바베큐는?"), results(search));
	}

	@Test
	public void categoryScreenSearchesTheDirectoryAndFallsBackToTheWebWithoutYouTube() throws Exception {
		MyCityCategoryActivity category = mediaCategory();
		clickText(category.getWindow().getDecorView(), "업체 영상");
		Intent web = started(category, MyCityWebViewActivity.class);
		// Without YouTube installed, the video row opens the app's web view marked as a favorite
		// instead. The target URL is left in the data manager's parameter data.
		assertTrue(web.getBooleanExtra("favorite", false));
		assertEquals("https://www.youtube.com/playlist?list=PLmycitySydneyShops", CMcDataManager.getInstance(category).getParamData().getWebSite());

		installYouTube(category.getPackageManager());
		clickText(category.getWindow().getDecorView(), "마이시티 채널");
		// With YouTube installed, the channel row's intent carries the channel URL as its data.
		assertEquals("https://www.youtube.com/user/mycitysydney", shadowOf(category).getNextStartedActivity().getDataString());

		shadowOf(category).clickMenuItem(R.id.action_search);
		Intent intent = started(category, MyCitySearchActivity.class);
		// Search opened from the category screen uses the directory search type, not the main one.
		assertEquals(CMcConstant.SEARCH_TYPE_DIRECTORY_MAIN, intent.getIntExtra("search_type", -1));
		// the directory holds the restaurant, not the poll
		assertEquals(java.util.Arrays.asList("서울가든"), results(search(intent, "바베큐")));
	}

	@Test
	public void currentLocationRowAsksForThePermissionThenAnswersWithTheDevicePosition() throws Exception {
		launch();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-33.7969);
		here.setLongitude(151.1803);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		// The place screen is built with no intent, so it opens on its top-level list.
		MyCityPlaceActivity place = Robolectric.buildActivity(MyCityPlaceActivity.class).setup().get();
		waitUntil(() -> shows(place, "Current location"));
		clickListRow(place.findViewById(R.id.id_placelist), "Current location");
		// The current location row must first ask for fine location and wait for the answer,
		// leaving the screen open.
		assertFalse(place.isFinishing());
		assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(place).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		// The permission result is delivered by hand. The shadow application grants the permission
		// first, so the screen's own permission checks also see it as granted.
		place.onRequestPermissionsResult(shadowOf(place).getLastRequestedPermission().requestCode,
				new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
		assertTrue(place.isFinishing());
		Intent answer = shadowOf(place).getResultIntent();
		assertEquals(-33.7969, answer.getDoubleExtra("latitude", 0), 1e-6);
		// The default of true makes a missing extra fail, so the result must set the manual-mode
		// flag to false.
		assertFalse(answer.getBooleanExtra("manuel-mode", true));
	}

	@Test
	public void homeOptionsWithNothingChosenStayOpen() throws Exception {
		restartStub();
		launch();
		// Built with no intent, the options screen starts from the server's choice, and each of
		// those three categories is clicked off.
		MainShowOptionActivity options = Robolectric.buildActivity(MainShowOptionActivity.class).setup().get();
		// the server's choice, each taken off
		for (String name : new String[] {"사고팔기", "부동산", "설문"})
			clickText(options.getWindow().getDecorView(), name);
		options.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		// With nothing chosen, back leaves the screen open and shows a dialog.
		assertFalse(options.isFinishing());
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestDialog().isShowing());
	}
}
