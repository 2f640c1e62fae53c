/*
 * Carries two parallel sets of point data: points already expired and points due to expire. Each
 * set has a total, a date string and a per-source CTapPoint breakdown, and an expire duration
 * integer sits alongside them. There is no constructor, so the ints start at 0 and the strings and
 * breakdowns start as null until set. The Text getters format the totals through CMcHelper for
 * display.
 */
package au.com.cydaro.mycity.datamodel;

import au.com.cydaro.mycity.serverapi.CMcHelper;

public class CTapPointExpire {
    private int expiredPoint;       // expired point
    private int expirePoint;        // will expire point
    /**
     * Stored exactly as given; no unit conversion happens in this class.
     */
    private int expireDuration;     // expire duration
    private String expiredDate;     // expired date
    private String expireDate;      // expire date

    /**
     * Setters keep the reference passed in, so later changes to that CTapPoint object show through
     * these getters.
     */
    private CTapPoint expiredTapPoint;
    private CTapPoint expireTapPoint;

    public int getExpiredPoint() {
        return expiredPoint;
    }

    public void setExpiredPoint(int point) {
        this.expiredPoint = point;
    }

    /**
     * Formats the already-expired total; getExpirePointText below does the same for the pending
     * total.
     */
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

    public int getExpireDuration() {
        return expireDuration;
    }

    public void setExpireDuration(int duration) {
        this.expireDuration = duration;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String date) {
        this.expiredDate = date;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String date) {
        this.expireDate = date;
    }

    public CTapPoint getExpiredTapPoint() {
        return expiredTapPoint;
    }

    public void setExpiredTapPoint(CTapPoint tp) {
        this.expiredTapPoint = tp;
    }

    public CTapPoint getExpireTapPoint() {
        return expireTapPoint;
    }

    public void setExpireTapPoint(CTapPoint tp) {
        this.expireTapPoint = tp;
    }
}
