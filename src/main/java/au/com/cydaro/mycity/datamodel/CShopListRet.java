/*
 * Carries one page of a shop list result: the tabs, the shops, a total count, the page number and
 * event and sub-list counts, each stored and returned as given with no checks between them.
 */
package au.com.cydaro.mycity.datamodel;

import java.util.ArrayList;

public class CShopListRet {
    private ArrayList<CTab> tabList;
    private ArrayList<CShop> shopList;
    /**
     * Set apart from shopList, so it need not equal that list's size; both lists stay null until
     * set.
     */
    private int count;
    private int page;   // current page

    private int eventCount;    //current event count
    private int subListCount;    //current sublist count

    public ArrayList<CTab> getTabList() {
        return tabList;
    }

    public void setTabList(ArrayList<CTab> tabList) {
        this.tabList = tabList;
    }

    public ArrayList<CShop> getShopList() {
        return shopList;
    }

    public void setShopList(ArrayList<CShop> shopList) {
        this.shopList = shopList;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public void setSubListCount(int subListCount) {
        this.subListCount = subListCount;
    }

    public int getSubListCount() {
        return subListCount;
    }


    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
