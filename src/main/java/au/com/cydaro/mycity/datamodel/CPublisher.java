/*
 * Holds one publisher entry as a serializable record of ids, title, server file names, a web link
 * and counts; every accessor stores or returns its field as is except getWebLink, which normalises
 * the link.
 */
package au.com.cydaro.mycity.datamodel;

import java.io.Serializable;

public class CPublisher implements Serializable {
    /**
     * Fixed serialization id; changing it stops previously stored instances from deserializing.
     */
    private static final long serialVersionUID = -4121228198972400373L;

    private int adType;		//Ad type
    private int seqno;
    private String userID;
    private String title;
    private String coverImageFile;  //server local file name
    private String ebookPathServer;	//server local file name
    private String webLink;
    private int maxCount;		//Maximum count
    private int totalCount;		//Total count
    private int status;

    public int getSeqno() {
        return seqno;
    }

    public void setSeqno(int seqno) {
        this.seqno = seqno;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getEbookPathServer() {
        return ebookPathServer;
    }

    public void setEbookPathServer(String path) {
        this.ebookPathServer = path;
    }

    // Title
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Cover image file name on server
    public String getCoverImageFile() {
        return coverImageFile;
    }

    public void setCoverImageFile(String imageFile) {
        this.coverImageFile = imageFile;
    }

    // Detail link, prefixed with http:// when it has no scheme
    public String getWebLink() {
        // Null or very short values give an empty string: "abc" has length 3 and returns "", while
        // "abcd" continues.
        if(webLink == null || webLink.length() <= 3)
            return "";

        if(!webLink.contains("mms://") &&
                !webLink.contains("http://") &&
                !webLink.contains("https://")) {
            // The prefixed value is written back to the field, so this getter changes state and
            // later calls, including serialization, see the prefixed link.
            webLink = "http://" + webLink;
        }

        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }

    // Maximum count
    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    // Total count
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    //Ad type
    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
