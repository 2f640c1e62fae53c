/*
 * Holds a user's referral code, link, points and received code; each string getter turns a null
 * field into an empty string, so callers never get null from it, while the points default to 0.
 */
package au.com.cydaro.mycity.datamodel;

public class CReferralInfo {
    private String referral_code;
    private String referral_link;
    private int referral_point;
    private String referral_recv_code;

    /**
     * Setters accept null; the getters hide it.
     */
    public void setReferralCode(String code) {
        referral_code = code;
    }

    public String getReferralCode() {
        return (referral_code == null)? "": referral_code;
    }

    public void setReferralLink(String link) {
        referral_link = link;
    }

    public String getReferralLink() {
        return (referral_link == null)? "": referral_link;
    }

    public void setReferralPoint(int point) {
        referral_point = point;
    }

    public int getReferralPoint() {
        return referral_point;
    }

    public void setReferralRecvCode(String code) {
        referral_recv_code = code;
    }

    public String getReferralRecvCode() {
        return (referral_recv_code == null)? "": referral_recv_code;
    }
}
