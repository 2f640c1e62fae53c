/*
 * Summarises four point totals: earned, used, already expired, and due to expire. The constructor
 * sets all four to 0, which matches the int defaults. Each total has a raw getter and setter plus
 * a Text getter formatted through CMcHelper. The totals are not derived from one another, so no
 * balance is computed here.
 */
package au.com.cydaro.mycity.datamodel;

import au.com.cydaro.mycity.serverapi.CMcHelper;

public class CTapPointInfo {
    private int earnPoint;      // earned point
    private int usePoint;       // used point
    private int expiredPoint;   // expired point
    /**
     * Distinct from expiredPoint: this is the amount still pending expiry, while expiredPoint is
     * the amount already gone.
     */
    private int expirePoint;    // will expire point

    public CTapPointInfo() {
        earnPoint = 0;
        usePoint = 0;
        expiredPoint = 0;
        expirePoint = 0;
    }

    public int getEarnPoint() {
        return earnPoint;
    }

    public void setEarnPoint(int point) {
        this.earnPoint = point;
    }

    /**
     * Display form of earnPoint via CMcHelper, like the other Text getters here.
     */
    public String getEarnPointText() {
        return CMcHelper.formatNumberWithoutRounding(earnPoint);
    }

    public int getUsePoint() {
        return usePoint;
    }

    public void setUsePoint(int point) {
        this.usePoint = point;
    }

    public String getUsePointText() {
        return CMcHelper.formatNumberWithoutRounding(usePoint);
    }

    public int getExpiredPoint() {
        return expiredPoint;
    }

    public void setExpiredPoint(int point) {
        this.expiredPoint = point;
    }

    public String getExpiredPointText() {
        return CMcHelper.formatNumberWithoutRounding(expiredPoint);
    }

    public int getExpirePoint() {
        return expirePoint;
    }

    public void setExpirePoint(int point) {
        this.expirePoint = point;
    }

    public String getExpirePointText() {
        return CMcHelper.formatNumberWithoutRounding(expirePoint);
    }
}
