/*
 * Serializable record of a user's points, split by the activity that earned them, with bonus and
 * used points alongside. Each counter has a raw int getter and setter, plus a Text getter that
 * formats the value for display through CMcHelper.formatNumberWithoutRounding. The counters are
 * independent; no total or balance is computed here.
 */
package au.com.cydaro.mycity.datamodel;

import au.com.cydaro.mycity.serverapi.CMcHelper;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape. Adding, removing
 * or renaming fields changes it, and previously serialized instances then fail to deserialize.
 */
public class CTapPoint implements Serializable {
    private int profilePoint;       // profile point
    private int attendPoint;        // attended event point
    private int commentPoint;       // comment apply point
    private int likePoint;          // like/heart point
    private int writePoint;         // write point
    private int pollPoint;          // poll apply point
    private int sharePoint;         // share point
    private int advPoint;           // advertisement point
    private int referralPoint;      // referral point
    private int bonusPoint;
    private int usedPoint;

	/**
	 * Zeroes ten counters. usedPoint is not assigned here but, as an int field, also starts at 0,
	 * so every counter begins at 0.
	 */
	public CTapPoint() {
        profilePoint = 0;
        attendPoint = 0;
        commentPoint = 0;
        likePoint = 0;
        writePoint = 0;
        pollPoint = 0;
        sharePoint = 0;
        advPoint = 0;
        referralPoint = 0;
        bonusPoint = 0;
	}

    public int getProfilePoint() {
        return profilePoint;
    }

    public void setProfilePoint(int point) {
        this.profilePoint = point;
    }

    /**
     * All Text getters share this pattern; formatting rules such as grouping live in CMcHelper,
     * not here.
     */
    public String getProfilePointText() {
        return CMcHelper.formatNumberWithoutRounding(profilePoint);
    }

    public int getAttendPoint() {
        return attendPoint;
    }

    public void setAttendPoint(int point) {
        this.attendPoint = point;
    }

    public String getAttendPointText() {
        return CMcHelper.formatNumberWithoutRounding(attendPoint);
    }

    public int getCommentPoint() {
        return commentPoint;
    }

    public void setCommentPoint(int point) {
        this.commentPoint = point;
    }

    public String getCommentPointText() {
        return CMcHelper.formatNumberWithoutRounding(commentPoint);
    }

    public int getLikePoint() {
        return likePoint;
    }

    public void setLikePoint(int point) {
        this.likePoint = point;
    }

    public String getLikePointText() {
        return CMcHelper.formatNumberWithoutRounding(likePoint);
    }

    public int getWritePoint() {
        return writePoint;
    }

    public void setWritePoint(int point) {
        this.writePoint = point;
    }

    public String getWritePointText() {
        return CMcHelper.formatNumberWithoutRounding(writePoint);
    }

    public int getPollPoint() {
        return pollPoint;
    }

    public void setPollPoint(int point) {
        this.pollPoint = point;
    }

    public String getPollPointText() {
        return CMcHelper.formatNumberWithoutRounding(pollPoint);
    }

    public int getSharePoint() {
        return sharePoint;
    }

    public void setSharePoint(int point) {
        this.sharePoint = point;
    }

    public String getSharePointText() {
        return CMcHelper.formatNumberWithoutRounding(sharePoint);
    }

    public int getAdvPoint() {
        return advPoint;
    }

    public void setAdvPoint(int point) {
        this.advPoint = point;
    }

    public String getAdvPointText() {
        return CMcHelper.formatNumberWithoutRounding(advPoint);
    }

    public int getReferralPoint() {
        return referralPoint;
    }

    public void setReferralPoint(int point) {
        this.referralPoint = point;
    }

    public String getReferralPointText() {
        return CMcHelper.formatNumberWithoutRounding(referralPoint);
    }

    public int getBonusPoint() {
        return bonusPoint;
    }

    public String getBonusPointText() {
        return CMcHelper.formatNumberWithoutRounding(bonusPoint);
    }

    public void setBonusPoint(int point) {
        this.bonusPoint = point;
    }

    public int getUsedPoint() {
        return usedPoint;
    }

    /**
     * Formatted the same way as the earned counters.
     */
    public String getUsedPointText() {
        return CMcHelper.formatNumberWithoutRounding(usedPoint);
    }

    public void setUsedPoint(int point) {
        this.usedPoint = point;
    }
}
