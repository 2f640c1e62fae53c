/*
 * Checks how CBusinessHour folds per-day opening records into the map that getTodayBH returns, and
 * how day names map to day numbers.
 */
package au.com.cydaro.mycity.datamodel;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import au.com.cydaro.mycityko.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CBusinessHourTest {

    /**
     * Builds one record. A closed value of 1 marks the day closed and 0 marks it open, as the
     * assertions below show.
     */
    private static CBusinessDay day(int dayId, int closed, String from, String to) {
        CBusinessDay d = new CBusinessDay();
        d.setDayId(dayId);
        d.setClosed(closed);
        d.setHourFrom(from);
        d.setHourTo(to);
        return d;
    }

    @Test
    public void openClosedAndUnknownDays() {
        Context context = RuntimeEnvironment.getApplication();
        CBusinessHour bh = new CBusinessHour(context);
        bh.addDay(day(1, 0, "09:00", "12:00"));     // Monday, split shift
        // Both records for day 1 are joined in the order they were added. 09:00–12:00 and
        // 13:30–17:00 become "9am - 12pm, 1:30pm - 5pm", with ":00" dropped on whole hours.
        bh.addDay(day(1, 0, "13:30", "17:00"));
        bh.addDay(day(2, 0, "00:00", "00:00"));     // Tuesday, same open and close time
        bh.addDay(day(7, 1, null, null));           // Sunday closed
        bh.addDay(day(6, 0, "", ""));               // Saturday: neither hours nor closed

        Map<String, String> monday = bh.getTodayBH(1);
        assertEquals("yes", monday.get("bh_open"));
        assertEquals("9am - 12pm, 1:30pm - 5pm", monday.get("bh_string"));
        assertEquals("1", monday.get("bh_day"));

        // Equal open and close times read as open all day and give the BH_24Hours text.
        assertEquals(context.getString(R.string.BH_24Hours), bh.getTodayBH(2).get("bh_string"));

        Map<String, String> sunday = bh.getTodayBH(7);
        assertEquals("no", sunday.get("bh_open"));
        assertEquals("", sunday.get("bh_string"));

        // An open record with empty hours gives an empty map, the same as day 3, which has no
        // record at all.
        assertTrue(bh.getTodayBH(6).isEmpty());
        assertTrue(bh.getTodayBH(3).isEmpty());
    }

    @Test
    public void dayNamesMapMondayFirst() {
        CBusinessHour bh = new CBusinessHour(RuntimeEnvironment.getApplication());
        // Full names and three-letter abbreviations both match, in any letter case. Any other name
        // gives 0.
        assertEquals(1, bh.getNumberForDay("Monday"));
        assertEquals(7, bh.getNumberForDay("SUN"));
        assertEquals(0, bh.getNumberForDay("x"));
        assertEquals(0, bh.getNumberForDay("holiday"));
    }
}
