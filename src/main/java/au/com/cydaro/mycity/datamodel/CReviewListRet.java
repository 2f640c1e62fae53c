package au.com.cydaro.mycity.datamodel;

import java.util.ArrayList;

/**
 * A page of reviews together with the server's total count.
 */
public class CReviewListRet {
    private ArrayList<CReview> reviewList;
    /**
     * The server's count, kept apart from the list size.
     */
    private int count;
    /**
     * Set by the screen that asked for this page; what it counts (a page index or the number of
     * items already loaded) is the screen's choice.
     */
    private int page;

    public ArrayList<CReview> getReviewList() {
        return reviewList;
    }

    public void setReviewList(ArrayList<CReview> reviewList) {
        this.reviewList = reviewList;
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
