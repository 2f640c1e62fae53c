/*
 * Holds one poll as a serializable record: owner, place, category, question text, images, answers
 * and counters, mostly through getters and setters that store and return values unchanged. A few
 * methods derive values: isExpired compares the end date with the current clock, getLargeImage
 * picks a display image from the question image list with the download URL as fallback, and
 * getImageCount and hasImages count type 0 question images and check the answers. Lists are stored
 * and returned by reference, so callers share them with the poll.
 */
package au.com.cydaro.mycity.datamodel;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CPoll implements Serializable {
    /**
     * Fixed serialization id; changing it makes previously serialized polls fail to deserialize
     * with an InvalidClassException.
     */
    private static final long serialVersionUID = -4213128368243410373L;

    private String userid;    //Owner user id
    private int seqno;    //Unique sequence number
    private int categoryId;		//Category id
    private int subCategoryId;        //Sub Category id
    private int tabId;			//tab id
    private double latitude;		// location latitude
    private double longitude;		// location longitude
    /**
     * Title and description start as empty strings, while startDate, endDate, imageDownloadUrl and
     * both lists start as null until set.
     */
    private String 	questionTitle = "";
    private String  questionDesc = "";
    private String countryCode = "au";
    private String  startDate;
    private String  endDate;
    /**
     * Question images, scanned by getLargeImage and getImageCount; for the poll to serialize,
     * every element must itself be serializable.
     */
    private ArrayList<CShopImage> questionImages;
    private String  imageDownloadUrl;
    private int  adRefreshRate;
    private int adType;		// ad type
    private int  pollType;
    private int  vsType;
    /**
     * Answers stay null until setAnswerList runs; hasImages loops over this list, so it must be
     * set before that call.
     */
    private ArrayList<CPollAnswer> answerList;
    private boolean	voted;

    private int totalUserCount;			//Total user count
    private int reviewCount;

    private String imageName;    //Image file name
    private String localeCode;
    private int categoryType;
    private int visitCount;

    private int likeCount;
    private boolean  likeStatus;
    private boolean  collectStatus;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public int getSeqno() {
        return seqno;
    }

    public void setSeqno(int seqno) {
        this.seqno = seqno;
    }

    public int getCategoryId() { return categoryId; }

    public int getSubCategoryId() { return subCategoryId; }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryType() { return categoryType; }

    public void setCategoryType(int categoryType) { this.categoryType = categoryType; }

    public void setSubCategoryId(int subCategoryId) { this.subCategoryId = subCategoryId;   };

    public int getTabId() {
        return tabId;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    // Location latitude with -90 ~ 90
    public double getLatitude() { return latitude; }

    /**
     * Stores the value as given, with no check against the range noted above; setLongitude does
     * the same.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    // Location longtude with -180 ~ 180
    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    // Question title
    public String getQuestionTitle() {
        return questionTitle;
    }

    public void setQuestionTitle(String questionTitle) {
        this.questionTitle = questionTitle;
    }

    //Question description
    public String getQuestionDesc() {
        return questionDesc;
    }

    public void setQuestionDesc(String questionDesc) {
        this.questionDesc = questionDesc;
    }

    //answer list
    public ArrayList<CPollAnswer> getAnswerList() {
        // Returns the stored list itself, not a copy, so adding or removing answers through it
        // changes this poll.
        return answerList;
    }

    public void setAnswerList(ArrayList<CPollAnswer> answerlist) {
        this.answerList = answerlist;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    //start date
    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    //end date
    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    // ad type
    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    //Poll type
    public int getPollType() {
        return pollType;
    }

    public void setPollType(int pollType) {
        this.pollType = pollType;
    }

    //Vote status
    public boolean isVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }

    //Check poll status
    public boolean isExpired() {
        // A poll with no end date never expires.
        if(endDate == null)
            return false;

        try {
            Date date;
            String ds = endDate;
            // Parsing uses the default time zone, so the boundary falls at local midnight.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            date = format.parse(ds);

            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(new Date());

            //The poll ends at the start of the day after the end date
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date);
            // Adding one calendar day rather than 24 hours keeps the boundary at midnight even
            // across a daylight-saving change.
            cal2.add(Calendar.DATE, 1);

            //Total seconds difference
            long diffInSeconds = (cal2.getTimeInMillis() - cal1.getTimeInMillis()) / 1000;
            // Integer division means the poll counts as expired once less than one whole hour
            // remains: with 30 minutes left, 1800 / 3600 is 0 and true is returned; with 2 hours
            // left, 7200 / 3600 is 2 and false is returned. Past the boundary the difference is
            // negative, which also gives true.
            if(diffInSeconds / 3600 > 0)
                return false;
            else
                return true;

        } catch (ParseException e) {
            // An end date that cannot be parsed falls through here and the poll is reported as not
            // expired.
            e.printStackTrace();
        }

        return false;
    }

    //Vote selection type
    public int getVsType() {
        return vsType;
    }

    public void setVsType(int vsType) {
        this.vsType = vsType;
    }

    //Total user count
    public int getTotalUserCount() {
        return totalUserCount;
    }

    public void setTotalUserCount(int totalUserCount) {
        this.totalUserCount = totalUserCount;
    }

    // Poll review count
    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    //Image name
    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    //Locale code
    public String getLocaleCode() {
        return localeCode;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    // View Count
    public int getVisitCount() { return visitCount; }

    public void setVisitCount(int visitCount) {
        this.visitCount = visitCount;
    }

    //ad refresh rate
    public int getAdRefreshRate() {
        return adRefreshRate;
    }

    public void setAdRefreshRate(int adRefreshRate) {
        this.adRefreshRate = adRefreshRate;
    }

    // Get large image
    public CShopImage getLargeImage() {
        // Picks the display image from the list: the first image if its type is 0; if its type is
        // 100, the second image when that one has type 0, otherwise the first is kept; any other
        // first type gives no pick. Only the first two entries are examined.
        CShopImage image = null;
        if( questionImages != null && !questionImages.isEmpty() ) {
            image = questionImages.get(0);
            if(image.getImageType() == 100) {
                if(questionImages.size() >1) {
                    CShopImage e = questionImages.get(1);
                    if(e.getImageType() == 0) {
                        image = e;
                    }
                }
            } else if(image.getImageType() != 0) {
                image = null;
            }
        }

        // With no pick from the list, a new image carrying only imageDownloadUrl as its download
        // path is built; if that URL is null or empty the result is null, so callers must check
        // for null.
        if(image == null) {
            String url = getImageDownloadUrl();
            if(url != null && url.length() > 0) {
                image = new CShopImage();
                image.setImageDownloadPath(url);
            }
        }
        return image;
    }

    // Get image list
    public ArrayList<CShopImage> getImages() {
        return questionImages;
    }

    // Get image count
    public int getImageCount() {
        // Counts only entries of type 0, so an image of type 100 is not counted; a null or empty
        // list gives 0.
        int count = 0;
        if (questionImages != null && !questionImages.isEmpty()) {
            for (CShopImage image: questionImages) {
                if (image.getImageType() == 0) {
                    count ++;
                }
            }
        }
        return count;
    }

    public boolean hasImages() {
        // The question image count is taken first, but any answer whose image has a non-null name
        // returns true before it is used. This test differs from CPollAnswer.hasImage, which
        // checks the image flag instead.
        boolean has_question_image = (getImageCount() > 0);
        for (CPollAnswer answer : answerList) {
            CShopImage image = answer.getAnswerImage();
            if (image != null && image.getImageName() != null) {
                return true;
            }
        }
        return has_question_image;
    }

    // Set images
    public void setImages(ArrayList<CShopImage> images) {
        this.questionImages = images;
    }

    // Image download Url
    public String getImageDownloadUrl() {
        return imageDownloadUrl;
    }

    public void setImageDownloadUrl(String downloadUrl) {
        this.imageDownloadUrl = downloadUrl;
    }

    // Poll Like Count
    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int like_count) {
        this.likeCount = like_count;
    }

    // Poll Like Status
    public boolean getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(boolean like_status) {
        this.likeStatus = like_status;
    }

    // Poll collect status
    public boolean getCollectStatus() {
        return collectStatus;
    }

    public void setCollectStatus(boolean collect_status) {
        this.collectStatus = collect_status;
    }
}
