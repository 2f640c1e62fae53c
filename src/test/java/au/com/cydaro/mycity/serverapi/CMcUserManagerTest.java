/*
 * Runs userTapPoint against a local JDK HttpServer that answers every request with TP_EXP. It
 * checks both the query that was sent and the CTapPointExpire parsed from the reply. Setup points
 * MyCityApplication.SECURE_URL at that server, resets the CMcUserManager singleton and stores the
 * login values that loadLoginInfo reads. The test then idles the main looper until the handler has
 * seen 3 or -1.
 */
package au.com.cydaro.mycity.serverapi;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import au.com.cydaro.mycity.datamodel.CTapPointExpire;
import au.com.cydaro.mycityko.MyCityApplication;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CMcUserManagerTest {

    /**
     * "expd" elements hold points that have already expired, and "exp" elements hold points about
     * to expire. "1,590p" must parse to 1590. The list entries map e_10 to profile, e_40 to like
     * and e_30 to comment points, as the assertions show.
     */
    private static final String TP_EXP =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><result><r_code>0</r_code><tp_exp>"
            + "<i_expd>1,590p</i_expd><i_exp>320p</i_exp><i_exp_d>30</i_exp_d>"
            + "<e_expd_d>2024-01-31</e_expd_d><e_exp_d>2024-03-01</e_exp_d>"
            + "<e_expd_l><e_10>1090</e_10><e_40>500</e_40></e_expd_l>"
            + "<e_exp_l><e_30>320</e_30></e_exp_l>"
            + "</tp_exp></result>";

    private HttpServer mServer;
    private String mQuery;

    @Before
    public void serverAndLogin() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address. getAddress().getPort()
        // then reads it back for the base URL.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/user_tpoint.php", exchange -> {
            // The query is recorded on the server's thread and is read only after the handler has
            // its result.
            mQuery = exchange.getRequestURI().getRawQuery();
            byte[] body = TP_EXP.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        // The trailing "/" is kept because the request path is appended to this base.
        MyCityApplication.SECURE_URL = "http://localhost:" + mServer.getAddress().getPort() + "/";

        Field f = CMcUserManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        // loadLoginInfo reads these keys, so the stored user id shows up as the userid parameter.
        context.getSharedPreferences("login_option", Context.MODE_PRIVATE).edit()
                .putString("login_option_userid", "kim")
                .putString("login_option_passwd", "pw")
                .commit();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void tapPointExpiryKeepsExpiredAndExpiringApart() throws Exception {
        CMcUserManager userManager = CMcUserManager.getInstance(RuntimeEnvironment.getApplication());
        userManager.loadLoginInfo();

        final Object[] result = new Object[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 3 || msg.what == -1)
                    result[0] = msg.what == 3 ? msg.obj : "failed";
            }
        };
        userManager.userTapPoint(handler, "tp_exp", 0);
        // The wait lasts at most 500 × 10 ms, about five seconds. Robolectric runs main-looper
        // messages only when idled, so each turn idles the looper once.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(mQuery.contains("cmd_type=tp_exp"));
        assertTrue(mQuery.contains("userid=kim"));
        assertTrue(result[0] instanceof CTapPointExpire);
        CTapPointExpire expire = (CTapPointExpire) result[0];
        // expired: points already gone
        assertEquals(1590, expire.getExpiredPoint());
        // 1590 is shortened by truncation to "1.5K".
        assertEquals("1.5K", expire.getExpiredPointText());
        assertEquals("2024-01-31", expire.getExpiredDate());
        assertEquals(1090, expire.getExpiredTapPoint().getProfilePoint());
        assertEquals(500, expire.getExpiredTapPoint().getLikePoint());
        // expire: points that will go
        assertEquals(320, expire.getExpirePoint());
        // i_exp_d gives the duration of 30.
        assertEquals(30, expire.getExpireDuration());
        assertEquals("2024-03-01", expire.getExpireDate());
        assertEquals(320, expire.getExpireTapPoint().getCommentPoint());
        // A category that is missing from the list reads as 0.
        assertEquals(0, expire.getExpireTapPoint().getProfilePoint());
    }
}
