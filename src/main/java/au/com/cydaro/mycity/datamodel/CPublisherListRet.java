package au.com.cydaro.mycity.datamodel;

import java.util.ArrayList;

/**
 * A page of publishers together with the server's total count.
 */
public class CPublisherListRet {
    private ArrayList<CPublisher> publisherList;
    /**
     * The server's count, kept apart from the list size.
     */
    private int count;
    /**
     * Set by the screen that asked for this page; what it counts (a page index or the number of
     * items already loaded) is the screen's choice.
     */
    private int page;

    public ArrayList<CPublisher> getPublisherList() {
        return publisherList;
    }

    public void setPublisherList(ArrayList<CPublisher> publisherList) {
        this.publisherList = publisherList;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
