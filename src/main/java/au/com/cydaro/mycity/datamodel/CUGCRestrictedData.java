/*
 * Holds one content-restriction record, keyed by a board sequence number, a review sequence number
 * or a blocked user id, with a reported flag. The comparison methods match another record against
 * this one. The block checks require reported to be false and isReported requires it to be true,
 * so the flag divides records into two kinds. When boardSeqno is positive it takes precedence, and
 * isReported and isEqual then ignore reviewSeqno.
 */
package au.com.cydaro.mycity.datamodel;

import java.io.Serializable;

public class CUGCRestrictedData implements Serializable {
    /**
     * A fixed value keeps serialized records readable across builds as long as the fields stay
     * compatible. Changing it makes stored instances fail to deserialize.
     */
    private static final long serialVersionUID = -1356385358231793114L;

    private int boardSeqno;
    private int reviewSeqno;

    private String blockedUserId;
    private String userId;

    private boolean reported;

    public void setBoardSeqno(int seqno) {
        boardSeqno = seqno;
    }

    public int getBoardSeqno() {
        return boardSeqno;
    }

    public void setReviewSeqno(int seqno) {
        reviewSeqno = seqno;
    }

    public int getReviewSeqno() {
        return reviewSeqno;
    }

    public void setBlockedUserId(String uid) {
        blockedUserId = uid;
    }

    public String getBlockedUserId() {
        return blockedUserId;
    }

    public void setUserId(String uid) {
        userId = uid;
    }

    public String getUserId() {
        return userId;
    }

    public void setReported(boolean rt) {
        reported = rt;
    }

    public boolean getReported() {
        return reported;
    }

    /**
     * True only when this record has a positive board seqno equal to bSeqno and is not reported. A
     * seqno of 0 never matches, even against 0.
     */
    public boolean isBlockedBoardId(int bSeqno) {
        boolean ret = false;

        if (boardSeqno > 0 && boardSeqno == bSeqno && !reported) {
            ret = true;
        }

        return ret;
    }

    /**
     * Same rule, with the seqno taken from rdata; rdata must not be null.
     */
    public boolean isBlockedBoardId(CUGCRestrictedData rdata) {
        boolean ret = false;
        int r_seqno = rdata.getBoardSeqno();
        if (boardSeqno > 0 && boardSeqno == r_seqno && !reported) {
            ret = true;
        }

        return ret;
    }

    /**
     * Both ids must be non-null and non-empty, and they are compared ignoring case. For example,
     * "Abc" against "aBC" with reported false gives true.
     */
    public boolean isBlockedUserId(CUGCRestrictedData rdata) {
        boolean ret = false;

        String str = rdata.getBlockedUserId();
        if (str != null && str.length() > 0) {
            if (blockedUserId != null && blockedUserId.length() > 0) {
                if (str.equalsIgnoreCase(blockedUserId) && !reported) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * With a positive board seqno, only boards are compared. Otherwise this record's review seqno
     * must be positive and equal rdata's. Example: this record with board 0, review 5 and reported
     * true, against rdata with review 5, gives true.
     */
    public boolean isReported(CUGCRestrictedData rdata) {
        boolean ret = false;

        int b_seqno = rdata.getBoardSeqno();
        int r_seqno = rdata.getReviewSeqno();

        if (boardSeqno > 0) {
            if (boardSeqno == b_seqno && reported) {
                ret = true;
            }
        } else {
            if (reviewSeqno > 0 && reviewSeqno == r_seqno && reported) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Like isReported, but the reported flags must be equal rather than both true. Blocked user
     * ids are not compared, so two user-block records with zero seqnos never count as equal.
     */
    public boolean isEqual(CUGCRestrictedData rdata) {
        boolean ret = false;

        int b_seqno = rdata.getBoardSeqno();
        int r_seqno = rdata.getReviewSeqno();
        boolean t_rp = rdata.getReported();

        if (boardSeqno > 0) {
            if (boardSeqno == b_seqno && reported == t_rp) {
                ret = true;
            }
        } else {
            if (reviewSeqno > 0 && reviewSeqno == r_seqno && reported == t_rp) {
                ret = true;
            }
        }

        return ret;
    }
}
