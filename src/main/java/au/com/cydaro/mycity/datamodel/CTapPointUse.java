/*
 * Holds the sum and count of a user's point uses, plus the list of individual CTapPointUseInfo
 * entries. The totals are set separately and are never recomputed from the list, so
 * addTapPointUseInfo leaves them unchanged.
 */
package au.com.cydaro.mycity.datamodel;

import java.util.ArrayList;

public class CTapPointUse {
    private int useTotalSumPoint;
    private int useTotalCountPoint;

    private ArrayList<CTapPointUseInfo> useTPList;

    public CTapPointUse() {
        useTotalSumPoint = 0;
        useTotalCountPoint = 0;

        // The list starts empty rather than null, so addTapPointUseInfo works straight after
        // construction.
        useTPList = new ArrayList<CTapPointUseInfo>();
    }

    public int getUseTotalSumPoint() {
        return useTotalSumPoint;
    }

    public void setUseTotalSumPoint(int sum) {
        this.useTotalSumPoint = sum;
    }

    public int getUseTotalCountPoint() {
        return useTotalCountPoint;
    }

    public void setUseTotalCountPoint(int count) {
        this.useTotalCountPoint = count;
    }

    /**
     * Returns the live list, not a copy; changes made by the caller alter this object.
     */
    public ArrayList<CTapPointUseInfo> getUseTPList() {
        return useTPList;
    }

    public void addTapPointUseInfo(CTapPointUseInfo useInfo) {
        this.useTPList.add(useInfo);
    }

    /**
     * Replaces the list reference. Passing null makes a later addTapPointUseInfo throw
     * NullPointerException.
     */
    public void setUseTPList(ArrayList<CTapPointUseInfo> useInfo) {
        this.useTPList = useInfo;
    }
}
