/*
 * Holds one review of a board item, with reviewer details, rating, comment and counts, as a
 * serializable record mostly of plain getters and setters. Two methods derive values:
 * getUserPictureName cuts the file name from the server picture path, and
 * getComment(CMcDataManager) asks the data manager, through isBlockedUserIdUGC and isReportedUGC,
 * about this review and swaps in a matching status string from the app resources.
 */
package au.com.cydaro.mycity.datamodel;

import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycityko.R;

import java.io.Serializable;

public class CReview implements Serializable {

    /**
     * Fixed serialization id; changing it stops previously serialized reviews from reading back.
     */
    private static final long serialVersionUID = -4233148247836254728L;

    private int 	categoryId;		//Reviewed category id
    private int 	reviewSeqno;	//review id.
    private int 	boardSeqno;        //Reviewed board id : shop, question,...
    private String 	boardTitle;	    //Reviewed Object Title  : shop, question,...
    private String 	userId;			//reviewer user id
    private String 	userName;		//reviewer user name
    private String 	pictureLocal;   //picture name(thumb nail), server local name
    private String 	pictureServer;	//Server thumbnail full path
    /**
     * Whether a rating applies to this review; rate is stored independently and is not cleared
     * when this is false.
     */
    private boolean bRatingAvailable;
    private float 	rate;  			//review rate
    private String 	comment; 		//review comment
    private String 	reviewDate;           // Review date
    private int 	reviewType;           // Review type
    private int 	reviewCount;		//Total Review Count
    private int 	reviewStatus;		//Review Status
    private int 	restrictedTotalCount;         //Restricted review count
    /**
     * Height value stored by the caller; nothing in this class computes it.
     */
    private int 	height;

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryId() { return categoryId; }

    public void setReviewSeqno(int reviewSeqno) {
        this.reviewSeqno = reviewSeqno;
    }

    public int getReviewSeqno() {
        return reviewSeqno;
    }

    public void setBoardSeqno(int boardSeqno) {
        this.boardSeqno = boardSeqno;
    }

    public int getBoardSeqno() {
        return boardSeqno;
    }

    public void setBoardTitle(String boardTitle) {
        this.boardTitle = boardTitle;
    }

    public String getBoardTitle() {
        return boardTitle;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    // thumbnail picture name
    public void setPictureLocal(String pictureLocal) {
        this.pictureLocal = pictureLocal;
    }

    public String getPictureLocal() {
        return pictureLocal;
    }

    // File name part of the server picture path
    public String getUserPictureName() {
        // Null or empty paths give null. The name is the text after the last '/': a path ending in
        // "/img.png" gives "img.png", a value with no slash is returned whole because lastIndexOf
        // gives -1 and the cut starts at 0, and a trailing slash gives an empty string.
        String pictureName = null;
        if(pictureServer != null && pictureServer.length() > 0) {
            pictureName = pictureServer.substring(pictureServer.lastIndexOf('/') + 1);
        }
        return pictureName;
    }

    //server full path of the thumbnail
    public void setPictureServer(String pictureServer) {
        this.pictureServer = pictureServer;
    }

    public String getPictureServer() {
        return pictureServer;
    }

    //review rating setting
    public void setRatingAvailable(boolean bRatingAvailable) {
        this.bRatingAvailable = bRatingAvailable;
    }

    public boolean getRatingAvailable() {
        return bRatingAvailable;
    }

    //review rate
    public void setRate(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public String getComment(CMcDataManager dataManager) {
        // Starts from the stored comment, which is returned unchanged when neither check matches.
        String comment = this.comment;

        try {
            //Get UGC Status
            CUGCRestrictedData rString = new CUGCRestrictedData();
            rString.setReviewSeqno(getReviewSeqno());	//review Seqno
            rString.setBlockedUserId(getUserId());		//user id

            //Check if user is a banned user
            if(dataManager.isBlockedUserIdUGC(rString)) {
                comment = dataManager.getString(R.string.ugc_review_blocked_status);
            } else if(dataManager.isReportedUGC(rString)) {
                comment = dataManager.getString(R.string.ugc_review_reported_status);
            }
        } catch (Exception e) {
            // Any exception, including one from a null data manager, is printed and the comment as
            // it stood at that point is returned.
            e.printStackTrace();

        }

        return comment;
    }

    public void setReviewDate(String reviewDate) {
        this.reviewDate = reviewDate;
    }

    public String getReviewDate() {
        return reviewDate;
    }

    //review type
    public void setReviewType(int reviewType) {
        this.reviewType = reviewType;
    }

    public int getReviewType() {
        return reviewType;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public int getReviewCount() {
        return reviewCount;
    }


    public int getReviewStatus() {
        return reviewStatus;
    }

    public void setReviewStatus(int reviewStatus) {
        this.reviewStatus = reviewStatus;
    }


    public int getRestrictedTotalCount() {
        return restrictedTotalCount;
    }

    public void setRestrictedTotalCount(int restrictedTotalCount) {
        this.restrictedTotalCount = restrictedTotalCount;
    }


    public void setHeight( int height ) { this.height = height; }
    public int getHeight() { return this.height; }


}
