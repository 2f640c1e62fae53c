/*
 * Pairs an available point total and its date string with an optional per-source CTapPoint
 * breakdown. With no constructor, availPoint starts at 0 and both references start as null.
 */
package au.com.cydaro.mycity.datamodel;

import au.com.cydaro.mycity.serverapi.CMcHelper;

public class CTapPointAvail {
    private int availPoint;         // avail point
    private String availDate;       // avail date

    /**
     * Null until setAvailTapPoint is called, so callers must check before reading counters from
     * it.
     */
    private CTapPoint availTapPoint;

    public int getAvailPoint() {
        return availPoint;
    }

    public void setAvailPoint(int point) {
        this.availPoint = point;
    }

    /**
     * Formats availPoint for display via CMcHelper.
     */
    public String getAvailPointText() {
        return CMcHelper.formatNumberWithoutRounding(availPoint);
    }

    public String getAvailDate() {
        return availDate;
    }

    public void setAvailDate(String adate) {
        this.availDate = adate;
    }

    public CTapPoint getAvailTapPoint() {
        return availTapPoint;
    }

    public void setAvailTapPoint(CTapPoint tp) {
        this.availTapPoint = tp;
    }
}
