/*
 * Drives the server-API managers against a stub HTTP server and checks the parsed values the
 * screens depend on. The stub is started once for the JVM on its default port. Before each test,
 * the static singleton field named instance in three manager classes is cleared by reflection, and
 * the application's three static URLs are pointed at the app's default server address, so each
 * test builds fresh managers that talk to the stub. Asynchronous calls report through a
 * main-looper Handler that copies every Message into a list, and waitFor and waitUntil pump that
 * looper until the wanted message or condition appears, giving up after 20 seconds. Synchronous
 * lookups such as categories, shops and ebooks are asserted directly.
 */
package au.com.cydaro.mycity.serverapi;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import au.com.cydaro.mycity.datamodel.CAdItem;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CEbook;
import au.com.cydaro.mycity.datamodel.CEbookListRet;
import au.com.cydaro.mycity.datamodel.CPublisher;
import au.com.cydaro.mycity.datamodel.CPublisherListRet;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycityko.MyCityApplication;
import au.com.cydaro.mycityko.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import mycitystub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each manager fed its call's answer by the stub web server, checked for what the screens use. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagersTest {

    /**
     * The Robolectric application for the current test; the managers are created with it after
     * their singletons are cleared.
     */
    private Context mContext;
    /**
     * The default server address from resources; the photo and ebook paths the managers build are
     * expected to start with it.
     */
    private String mServer;

    @BeforeClass
    public static void server() throws Exception {
        try {
            // A BindException is swallowed so that test classes sharing one JVM reuse a stub that
            // is already listening on the port.
            StubServer.start(StubServer.DEFAULT_PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class
        }
    }

    @Before
    public void newManagers() throws Exception {
        // the managers are singletons; each test gets ones bound to its own application
        for (Class<?> c : new Class<?>[] { CMcDataManager.class, CMcUserManager.class, CMcAdvertiseManager.class }) {
            // getDeclaredField throws NoSuchFieldException if a class has no field with exactly
            // this name, which fails setup for every test.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // With the static field null, the next getInstance call constructs a new manager bound
            // to this test's context instead of one left over from a previous test.
            f.set(null, null);
        }
        mContext = RuntimeEnvironment.getApplication();
        // the launcher's INIT_URL; getinit hands out the same address as BASE_URL and SECURE_URL
        mServer = mContext.getString(R.string.default_server_address);
        // All three URLs point at the same stub address, so tests that never call getInitData
        // still reach the stub.
        MyCityApplication.INIT_URL = mServer;
        MyCityApplication.BASE_URL = mServer;
        MyCityApplication.SECURE_URL = mServer;
    }

    @Test
    public void initDataSetsTheServerUrlsAndTheCommunitysCategories() throws Exception {
        // Both are cleared so the assertions below can pass only if getInitData itself filled them
        // in from the response.
        MyCityApplication.BASE_URL = null;
        MyCityApplication.SECURE_URL = null;
        CMcDataManager dataManager = CMcDataManager.getInstance(mContext);
        dataManager.setCountryCode("nz");

        List<Message> got = new ArrayList<>();
        // waitFor fails the test if a -1 failure message arrives, or if the last message received
        // is not DOWNLOAD_COMPLETE.
        dataManager.getInitData(collect(got));
        waitFor(got, CMcDataManager.DOWNLOAD_COMPLETE);

        assertEquals(mServer, MyCityApplication.BASE_URL);
        assertEquals(mServer, MyCityApplication.SECURE_URL);
        assertEquals(CMcConstant.APP_STATE_LASTEST_VERSION, dataManager.getAppState());
        // the Auckland community's ct_list, less the ids that are no category ("-100")
        assertEquals(Arrays.asList("500", "2257"), dataManager.loadUserCategoryList());
        // The init answer is expected to list two servers.
        assertEquals(2, dataManager.getServerList().size());
    }

    @Test
    public void newerCategoriesAreFetchedAndKeptForTheNextStart() throws Exception {
        CMcCategoryManager bundled = new CMcCategoryManager(mContext, "ko");
        // getinit announces a version other than the bundled one
        assertTrue(bundled.updateCategory(1, "2.2", "au"));
        assertTrue(new File(mContext.getCacheDir(), mContext.getString(R.string.default_category_xml_file)).exists());

        // A second manager on the same context plays the next start. The tabs, children, parent
        // and types checked below come from the file cached by the first manager.
        CMcCategoryManager nextStart = new CMcCategoryManager(mContext, "ko");
        CCategory buySell = nextStart.getCategory(2257);
        assertEquals(3, buySell.getTabList().size());
        assertEquals("팝니다", buySell.getTabList().get(1).getTabTitle("ko"));
        assertEquals(3, nextStart.getCategory(500).getChildren().size());
        assertEquals(500, nextStart.getCategory(501).getParentCategoryId());
        assertEquals(270, nextStart.getCategory(3077).getCategoryType());
        assertEquals(10, nextStart.getCategory(3077).getActionType());
    }

    @Test
    public void shopItemHasWhatTheDetailShows() throws Exception {
        CMcShopManager shops = new CMcShopManager(mContext, "ko");
        // The first shop of the returned list is the one whose detail fields are checked.
        CShop shop = shops.getShopItem(sydney(), "1.0", "", 501, 1001, "au").getShopList().get(0);

        assertEquals("서울가든", shop.getName("ko"));
        assertEquals("Seoul Garden", shop.getNameLocal());
        assertEquals("02 9000 1001", shop.getPhone());
        assertEquals(1, shop.getStoreType());
        assertEquals(500, shop.getRootCategoryId());
        assertTrue(shop.getReviewCount() >= 2);
        assertNotNull(shop.getBusinessHour());
        assertEquals("점심 특선 20% 할인", shop.getEventTitle("ko"));
        assertTrue(shop.getAdRefreshRate() > 0);
        List<CShopImage> images = shop.getImages();
        assertEquals(2, images.size());
        String photo = images.get(0).getImageDownloadPath();
        // The image path must be absolute on the stub and end in the file name. The HTTP 200 on
        // the next line shows that the manager's join of server address and file name gives a URL
        // that downloads.
        assertTrue(photo, photo.startsWith(mServer) && photo.endsWith("seoul_garden_1.png"));
        assertEquals(200, ((HttpURLConnection) new URL(photo).openConnection()).getResponseCode());
    }

    @Test
    public void loginIsParsedAndRestoredOnTheNextStart() throws Exception {
        CMcUserManager users = userManager();
        CUser user = new CUser();
        user.setUserId("tester");
        user.setPasswd("test1234");
        List<Message> got = new ArrayList<>();
        users.userLogin(collect(got), user);
        // A login success is awaited as message what 3. A -1 failure message ends the wait at once
        // and fails the assertion inside waitFor.
        waitFor(got, 3);

        assertTrue(users.isLoggedIn());
        assertEquals("테스터", users.getCurrentUser().getUserName());
        assertEquals("tester@example.com", users.getCurrentUser().getEmail());

        Field f = CMcUserManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Dropping the singleton and calling loadLoginInfo on a fresh one checks that the login
        // was stored, not only kept in the old manager's memory.
        f.set(null, null);
        CMcUserManager nextStart = CMcUserManager.getInstance(mContext);
        nextStart.loadLoginInfo();
        assertTrue(nextStart.isLoggedIn());
        assertEquals("tester", nextStart.getCurrentUserId());
        assertEquals("테스터", nextStart.getCurrentUser().getUserName());
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() throws Exception {
        CMcUserManager users = userManager();
        CUser user = new CUser();
        user.setUserId("tester");
        user.setPasswd("wrong");
        List<Message> got = new ArrayList<>();
        users.userLogin(collect(got), user);
        // waitFor with -1 returns the failure message itself. Its obj must be a non-empty String,
        // the text a screen can show.
        Message failed = waitFor(got, -1);

        assertFalse(users.isLoggedIn());
        assertTrue(String.valueOf(failed.obj), failed.obj instanceof String && ((String) failed.obj).length() > 0);
    }

    @Test
    public void publishersThenTheirEbooks() throws Exception {
        // The category object is looked up first because getPublisherList takes a CCategory, while
        // getEbookList below takes only the category id.
        CCategory newsstand = new CMcCategoryManager(mContext, "ko").getCategory(3077);
        CMcEbookManager ebooks = new CMcEbookManager(mContext, "ko");

        CPublisherListRet publishers = ebooks.getPublisherList(newsstand, "", sydney(), 0, 0, 30, "au");
        assertEquals(2, publishers.getCount());
        CPublisher weekly = publishers.getPublisherList().get(0);
        assertEquals("시드니 위클리", weekly.getTitle());
        assertEquals(2, weekly.getTotalCount());
        // The publisher's ebook path is the server address plus ebook/. Appending an ebook's file
        // name to it gives the URL fetched at the end of the test.
        assertEquals(mServer + "ebook/", weekly.getEbookPathServer());

        // The publisher's seqno selects that publisher's ebooks; two are expected, matching its
        // total count above.
        CEbookListRet list = ebooks.getEbookList(3077, weekly.getSeqno(), "", sydney(), 0, 0, 30, "au");
        assertEquals(2, list.getEbookList().size());
        CEbook first = list.getEbookList().get(0);
        assertEquals("Sydney Weekly No. 1", first.getTitle());
        assertEquals("sydney_weekly_1.pdf", first.getEbookFile());
        assertEquals(200, ((HttpURLConnection) new URL(first.getEbookPathServer() + first.getEbookFile())
                .openConnection()).getResponseCode());
    }

    @Test
    public void adClickIsLoggedAndEarnsTapPoints() throws Exception {
        // The login preferences are written directly so that loadLoginInfo can restore a logged-in
        // user without a login round trip. The test relies on the user manager reading these keys.
        mContext.getSharedPreferences("login_option", Context.MODE_PRIVATE).edit()
                .putString("login_option_userid", "tester")
                .putString("login_option_passwd", "test1234")
                .commit();
        CMcUserManager users = userManager();
        users.loadLoginInfo();
        // The starting point total is read before any ad event, so the later check compares
        // against this account's own value.
        int before = users.userGetMyTapPoint(users.getCurrentUser()).getAdvPoint();

        CMcAdvertiseManager adverts = CMcAdvertiseManager.getInstance(mContext);
        // A display and then a click for ad 1002 are queued, and sendResult sends them.
        adverts.addItem(1002, CAdItem.ACTION_DISP);
        adverts.addItem(1002, CAdItem.ACTION_CLICK);
        adverts.sendResult();

        // sendResult completes asynchronously, so the point total is polled until it rises above
        // the starting value, or the 20-second limit fails the test.
        waitUntil(() -> users.userGetMyTapPoint(users.getCurrentUser()).getAdvPoint() > before);
    }

    /** The user manager as the launcher sets it up: through the data manager, in the app's language. */
    private CMcUserManager userManager() {
        CMcDataManager dataManager = CMcDataManager.getInstance(mContext);
        dataManager.setCurrentLang(mContext.getString(R.string.lang));
        return dataManager.getUserManager();
    }

    private static Location sydney() {
        // A fixed location with provider "gps", used by the shop and ebook calls.
        Location loc = new Location("gps");
        loc.setLatitude(-33.8689009);
        loc.setLongitude(151.2070914);
        return loc;
    }

    /** A main-looper handler, as the screens give the managers, that keeps what it is sent. */
    private static Handler collect(List<Message> got) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles msg once handleMessage returns, so a copy is stored; keeping
                // msg itself would leave its fields reset later.
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                got.add(copy);
            }
        };
    }

    /** Runs the main looper until the message "what" or a failure (-1) arrives; the failure fails the test. */
    private static Message waitFor(List<Message> got, int what) throws Exception {
        // The wait ends on the first message that is either the wanted one or a failure (-1).
        waitUntil(() -> got.stream().anyMatch(m -> m.what == what || m.what == -1));
        // The last message is asserted, not the matching one. For example, got = [2, 3] with what
        // 3 passes, while got = [-1] with what 3 fails with the -1 shown.
        Message last = got.get(got.size() - 1);
        assertEquals(what, last.what);
        return last;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds from now, which allows about 400 polls of 50 ms each.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each pass first runs whatever background threads posted to the main looper, then
            // checks the condition, then sleeps so those threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }
}
