package au.com.cydaro.mycity.datamodel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CDateTest {

    @Test
    public void monthIsZeroBasedAndDaysRollOver() {
        // a poll ends MIN_PERIOD days after the 28th of March: 28 + 7 is the 4th of April
        CDate date = new CDate(2024, 2, 35);
        assertEquals(2024, date.getYear());
        assertEquals(3, date.getMonth());
        assertEquals(4, date.getDay());
        assertEquals("2024-04-04", date.getDateServerFormat());

        date.setDate(2023, 11, 32);
        assertEquals("2024-01-01", date.getDateServerFormat());
    }
}
