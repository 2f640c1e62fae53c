/*
 * Checks what CMcDataManager keeps across save and load. Each test checks one thing: the current
 * location at full precision, the stored app version, a cached list with its UGC blocks applied,
 * or pin names looked up by place name.
 */
package au.com.cydaro.mycity.serverapi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CUGCRestrictedData;
import au.com.cydaro.mycityko.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CMcDataManagerTest {

    private CMcDataManager mDataManager;

    @Before
    public void newManagers() throws Exception {
        // the managers are singletons; each test gets ones bound to its own application
        for (Class<?> c : new Class<?>[] { CMcDataManager.class, CMcUserManager.class }) {
            // Clearing each class's private static "instance" field makes getInstance build a new
            // object. The field name has to match the declaration in both classes.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        mDataManager = CMcDataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedLocationComesBackExactly() {
        Location melbourne = new Location("gps");
        melbourne.setLatitude(-37.8136276);
        melbourne.setLongitude(144.9630576);
        mDataManager.setCurrentLocation(melbourne);
        mDataManager.saveInstanceState();

        mDataManager.setCurrentLocation(null);
        // The location is cleared before loading, so the assertions can only pass if
        // loadInstanceState restores it.
        mDataManager.loadInstanceState();

        // A tolerance of 1e-9 proves the values are stored as doubles. A float keeps about seven
        // significant digits, which would put 144.9630576 off by around 1e-5.
        assertEquals(-37.8136276, mDataManager.getCurrentLocation().getLatitude(), 1e-9);
        assertEquals(144.9630576, mDataManager.getCurrentLocation().getLongitude(), 1e-9);
    }

    @Test
    public void installedVersionReplacesAnOldStoredOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manager keeps its state in this preferences file. An old "appVer" is seeded so the
        // test can check that saving replaces it.
        SharedPreferences prefs = app.getSharedPreferences("dtmgr_state_key", Context.MODE_PRIVATE);
        prefs.edit().putString("appVer", "1.0.0").commit();
        String installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;

        mDataManager.loadInstanceState();
        mDataManager.saveInstanceState();

        // After load and save, the version name of the installed package is stored, not the seeded
        // "1.0.0".
        assertEquals(installed, prefs.getString("appVer", null));
    }

    @Test
    public void blockedShopStaysBlockedInTheCachedList() {
        CShop shop = new CShop();
        shop.setStoreId(4711);
        shop.setNameKo("Blocked board");
        CUGCRestrictedData block = new CUGCRestrictedData();
        // The block's board seqno equals the shop's store id, 4711. That match is what gets the
        // shop masked.
        block.setBoardSeqno(4711);
        mDataManager.blockBoardIdUGC(block);
        ArrayList<CShop> list = new ArrayList<>();
        list.add(shop);
        mDataManager.saveInitListData(list, "InitItemListForFragment");

        CShop cached = mDataManager.loadInitListData("InitItemListForFragment").get(0);

        // The Korean name comes back as the blocked-status text, not the saved name. Saving and
        // loading go through the same list key.
        assertEquals(mDataManager.getString(R.string.ugc_board_blocked_status), cached.getName("ko"));
    }

    @Test
    public void placePinsAreLookedUpByNameInThePokedexFile() {
        // loadPinInfo has to run before any lookup. A place name that matches an entry gives its
        // image file name, and one that matches none gives null.
        mDataManager.loadPinInfo();
        assertEquals("pin_pikachu.png", mDataManager.getPinName("Wild PIKACHU nest, Hyde Park"));
        assertNull(mDataManager.getPinName("Central Station"));
    }
}
