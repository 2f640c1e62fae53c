/*
 * Exercises CMcHelper's static helpers: count shortening, YouTube link parsing, HTML and query
 * parsing, country-specific place formats, and cached bitmap files. GraphicsMode NATIVE makes
 * Robolectric encode and decode bitmaps for real. The last test needs this to write a PNG, read it
 * back, resize it and crop it.
 */
package au.com.cydaro.mycity.serverapi;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import au.com.cydaro.mycity.datamodel.CShop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CMcHelperTest {

    @Test
    public void countsAreShortenedWithoutRounding() {
        assertEquals("999", CMcHelper.formatNumberWithoutRounding(999));
        // Shortening truncates instead of rounding. 1590 gives "1.5K", not "1.6K", and 1999999
        // gives "1.9M", not "2M". A zero decimal is dropped, so 2000 gives "2K", and counts under
        // 1000 stay as they are.
        assertEquals("1.5K", CMcHelper.formatNumberWithoutRounding(1590));
        assertEquals("2K", CMcHelper.formatNumberWithoutRounding(2000));
        assertEquals("1.9M", CMcHelper.formatNumberWithoutRounding(1999999));
    }

    @Test
    public void videoLinksGiveTheirYoutubeId() {
        assertEquals("dQw4w9WgXcQ", CMcHelper.extractVideoIdFromUrl("https://youtu.be/dQw4w9WgXcQ"));
        // The v parameter is found even when it is not the first in the query and other parameters
        // follow it.
        assertEquals("dQw4w9WgXcQ", CMcHelper.extractVideoIdFromUrl("http://www.youtube.com/watch?feature=share&v=dQw4w9WgXcQ&t=5"));
        assertEquals("dQw4w9WgXcQ", CMcHelper.extractVideoIdFromUrl("https://www.youtube.com/embed/dQw4w9WgXcQ"));
        // A channel path holds no video id, so the result is null.
        assertNull(CMcHelper.extractVideoIdFromUrl("https://www.youtube.com/user/someone"));
        // A watch URL with a v parameter on another host does not count. The host must be
        // YouTube's.
        assertFalse(CMcHelper.isValidVideoLink("http://www.example.com/watch?v=dQw4w9WgXcQ"));

        // a link inside an HTML title, as CMcShopManager looks for one
        String title = "<p>Our clip</p><iframe src=\"https://www.youtube.com/embed/dQw4w9WgXcQ\"></iframe>";
        // extractVideoUrl pulls the embed URL out of the iframe's src, and extractVideoIdFromUrl
        // then reduces it to the id.
        assertEquals("dQw4w9WgXcQ", CMcHelper.extractVideoIdFromUrl(CMcHelper.extractVideoUrl(title)));
        assertNull(CMcHelper.extractVideoUrl("no video here"));
    }

    @Test
    public void channelAndPlaylistLinksOpenInYoutube() {
        CMcHelper.CVideoId user = CMcHelper.getVideoId("https://www.youtube.com/user/cityko");
        // Type 1 is a channel, with the name after /user/ as its id. Type 2 is a playlist, with
        // the list parameter as its id.
        assertEquals(1, user.getType());
        assertEquals("cityko", user.getId());
        assertTrue(user.isValidId());

        CMcHelper.CVideoId list = CMcHelper.getVideoId("https://www.youtube.com/playlist?list=PL12ab");
        assertEquals(2, list.getType());
        assertEquals("PL12ab", list.getId());

        // a single video or another site goes to the web view
        assertNull(CMcHelper.getVideoId("https://youtu.be/dQw4w9WgXcQ"));
        assertNull(CMcHelper.getVideoId("https://vimeo.com/123"));
        // isVideoLink accepts a channel URL as well, but not another site.
        assertTrue(CMcHelper.isVideoLink("https://www.youtube.com/user/cityko"));
        assertFalse(CMcHelper.isVideoLink("https://vimeo.com/123"));
    }

    @Test
    public void htmlTextAndQueries() throws Exception {
        assertTrue(CMcHelper.hasHTMLTags("Open <b>today</b>"));
        assertTrue(CMcHelper.hasHTMLTags("line<br/>break"));
        // Angle brackets with spaces around them are not tags. Tags with and without a closing
        // slash are.
        assertFalse(CMcHelper.hasHTMLTags("a < b > c"));

        // Image sources come back in document order. They may be in double or single quotes and
        // may follow other attributes.
        assertEquals(Arrays.asList("http://h/x.jpg", "y.gif"),
                CMcHelper.getHtmlImageList("<p><img src=\"http://h/x.jpg\"></p><img alt=\"\" src='y.gif'>"));

        Map<String, String> q = CMcHelper.getHashMapFromQuery("utm_content=a%20b&utm_campaign=x&flag");
        assertEquals("a b", q.get("utm_content"));
        assertEquals("x", q.get("utm_campaign"));
        // Values are URL-decoded, so %20 becomes a space, and a key without "=" maps to "".
        assertEquals("", q.get("flag"));
    }

    @Test
    public void countryRulesForDistancesDatesAndPlaces() {
        assertTrue(CMcHelper.isMile("us"));
        // Country codes match in any case. "au" uses kilometres and maps to the en_AU locale.
        assertTrue(CMcHelper.isMile("GB"));
        assertFalse(CMcHelper.isMile("au"));
        assertEquals(new Locale("en", "AU"), CMcHelper.getLocaleByCountryCode("au"));
        assertEquals(Locale.KOREA, CMcHelper.getLocaleByCountryCode("kr"));

        CShop shop = new CShop();
        shop.setCountryCode("au");
        shop.setStreetNumber("12");
        shop.setStreetName("King St");
        shop.setLocality("Ryde");
        shop.setAdministrativeArea("NSW");
        shop.setPostalCode("2112");
        assertEquals("Ryde, NSW", CMcHelper.getPlaceString(shop));
        // For "au", the place string is locality then area. The full address adds the street
        // number and name first and the postcode last.
        assertEquals("12 King St, Ryde, NSW 2112", CMcHelper.getShopAddressString(shop));

        shop.setCountryCode("kr");
        shop.setLocality("강남구");
        shop.setAdministrativeArea("서울특별시");
        // For "kr", the order turns around to area then locality, joined by a space with no comma.
        assertEquals("서울특별시 강남구", CMcHelper.getPlaceString(shop));
    }

    @Test
    public void cachedImagesAreFoundAndDecodedWithinBounds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file goes into the cache directory, because isFileExist and getCachedBitmap find
        // files there by name alone.
        File file = new File(context.getCacheDir(), "photo.png");
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertTrue(CMcHelper.isFileExist(context, "photo.png"));
        assertFalse(CMcHelper.isFileExist(context, "missing.png"));
        assertNull(CMcHelper.getCachedBitmap(context, "missing.png"));
        assertEquals(400, CMcHelper.getCachedBitmap(context, "photo.png").getWidth());

        Bitmap resized = CMcHelper.resizeBitmap(file.getAbsolutePath(), 100);
        // Resizing with a bound of 100 takes the 400-wide image to 100, and the 2:1 ratio gives a
        // height of 50.
        assertEquals(100, resized.getWidth());
        assertEquals(50, resized.getHeight());

        Bitmap round = CMcHelper.getRoundedBitmap(source);
        // The rounded bitmap is a square of the shorter side, so 400×200 becomes 200×200.
        assertEquals(200, round.getWidth());
        assertEquals(200, round.getHeight());

        assertTrue(CMcHelper.copyFile(file, new File(context.getCacheDir(), "copy.png").getAbsolutePath()));
        assertTrue(CMcHelper.isFileExist(context, "copy.png"));
    }
}
