/*
 * Checks that CMcPlaceManager reads its bundled place data and keeps only the countries of the
 * given servers, each with its list of cities.
 */
package au.com.cydaro.mycity.serverapi;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import au.com.cydaro.mycity.datamodel.CPlace;
import au.com.cydaro.mycity.datamodel.CServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CMcPlaceManagerTest {

    /**
     * Only the country code is set on each server, because that is the one field the manager's
     * filter needs here.
     */
    private static ArrayList<CServer> servers(String... countryCodes) {
        ArrayList<CServer> list = new ArrayList<CServer>();
        for (String cc : countryCodes) {
            CServer server = new CServer();
            server.setCountryCode(cc);
            list.add(server);
        }
        return list;
    }

    @Test
    public void placeFileGivesTheServedCountriesWithTheirCities() {
        Context context = RuntimeEnvironment.getApplication();
        CMcPlaceManager manager = new CMcPlaceManager(CMcConstant.APP_LANG_EN);

        // "AU" matches the entry whose short name is "au", so the code is compared without regard
        // to case.
        ArrayList<CPlace> places = manager.getServerList(context, servers("AU"));
        assertEquals(1, places.size());
        CPlace australia = places.get(0);
        // getServer and getPlace return the very object that is in the returned list.
        assertSame(australia, manager.getServer(0));
        assertSame(australia, manager.getPlace(0));
        assertEquals("country", australia.getType());
        assertEquals("au", australia.getShortName());
        assertEquals("Australia", australia.getName(CMcConstant.APP_LANG_EN));
        // The title name follows the language asked for: English gives "Australia" and Korean
        // gives "호주".
        assertEquals("호주", australia.getNameForTitle(CMcConstant.APP_LANG_KO));

        CPlace sydney = australia.getChildren().get(0);
        assertEquals("city", sydney.getType());
        assertEquals("Sydney", sydney.getNameEn());
        // Coordinates are read at double precision, so 1e-9 holds.
        assertEquals(-33.8688197, sydney.getLatitude(), 1e-9);
        assertEquals(151.2092955, sydney.getLongitude(), 1e-9);
        for (CPlace city : australia.getChildren())
            assertEquals("city", city.getType());

        // A code with no entry gives an empty list, not null.
        assertTrue(manager.getServerList(context, servers("jp")).isEmpty());
    }
}
