/*
 * Describes one point-use entry: date, name and title strings, a point value and a sequence
 * number. The strings are null until set, and getUseValueText formats the value through CMcHelper
 * for display.
 */
package au.com.cydaro.mycity.datamodel;

import au.com.cydaro.mycity.serverapi.CMcHelper;

public class CTapPointUseInfo {
    private String useDate;
    private String useName;
    private String useTitle;
    private int useValue;
    private int useSeqno;

    public int getUseSeqno() {
        return useSeqno;
    }

    public void setUseSeqno(int seqno) {
        this.useSeqno = seqno;
    }

    public String getUseTitle() {
        return useTitle;
    }

    public void setUseTitle(String title) {
        this.useTitle = title;
    }

    public String getUseName() {
        return useName;
    }

    public void setUseName(String name) {
        this.useName = name;
    }

    public String getUseDate() {
        return useDate;
    }

    public void setUseDate(String date) {
        this.useDate = date;
    }

    public int getUseValue() {
        return useValue;
    }

    /**
     * Formatting is delegated to CMcHelper; the raw int is available from getUseValue.
     */
    public String getUseValueText() {
        return CMcHelper.formatNumberWithoutRounding(useValue);
    }

    public void setUseValue(int value) {
        this.useValue = value;
    }
}
