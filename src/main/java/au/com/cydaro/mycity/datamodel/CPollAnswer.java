/*
 * Holds one answer of a poll: its text, an optional image with its name and download path, its
 * vote count and a score, exposed through plain getters and setters; hasImage derives whether the
 * attached image counts as present.
 */
package au.com.cydaro.mycity.datamodel;

import java.io.Serializable;

public class CPollAnswer implements Serializable {
    /**
     * Kept fixed so serialized answers inside a serialized CPoll still read back.
     */
    private static final long serialVersionUID = -4213128368753134212L;

    private int seqno;    //Unique sequence number
    /**
     * Starts empty rather than null; setAnswerText can still store null.
     */
    private String  answerText = "";
    private CShopImage answerImage;        // answer image
    private String  answerImageName;        //Poll answer Image
    private String  downloadImagePath;        //Poll download image path
    private int userCount;    //Answer Count
    private int 	score;        // Answer score

    public int getSeqno() { return seqno; }

    public void setSeqno(int seqno) {
        this.seqno = seqno;
    }

    // Answer vote count
    public int getUserCount() { return userCount; }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    // answer score
    public int getAnswerScore() { return score; }

    public void setAnswerScore(int score) {
        this.score = score;
    }

    public String getImageDownloadPath() {
        return downloadImagePath;
    }

    public void setImageDownloadPath(String imagePath) {
        this.downloadImagePath = imagePath;
    }

    public CShopImage getAnswerImage() {
        return answerImage;
    }

    public void setAnswerImage(CShopImage image) {
        this.answerImage = image;
    }

    public String getAnswerImageName() {
        return answerImageName;
    }

    public void setAnswerImageName(String imageName) {
        this.answerImageName = imageName;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String text) { this.answerText = text; }

    public boolean hasImage() {
        // True only when an image object is attached and its flag equals 1; a null image or any
        // other flag value gives false.
        if( answerImage != null && answerImage.getFlag() == 1) {
            return true;
        }
        return false;
    }
}
