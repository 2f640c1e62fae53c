/*
 * Holds activity counters for a user: tap points, boards, reviews, sent and received notes
 * including unread ones, collections and friends, plus a register date string. The constructor
 * sets every counter to 0 and the date to null, which matches the Java defaults. The class only
 * stores values; the counters are not linked to one another.
 */
package au.com.cydaro.mycity.datamodel;

public class CUserCount {
    private int tapPoint;		// tap point
	private int boardCount;		// board count
	private int reviewCount;    // review count
	private int sentNoteCount;	// sent notes count
	private int recvNoteCount;	// received notes count
    /**
     * Stored separately from recvNoteCount; nothing here checks that it stays at or below that
     * total.
     */
    private int recvUnReadNoteCount;
	private int collectionCount;// collections count
    private int friendCount;
    /**
     * Kept as a plain string, so no date parsing or validation happens here; it stays null until
     * set.
     */
    private String registerDate;

	public CUserCount() {
		super();
        tapPoint = 0;
		boardCount = 0;
		reviewCount = 0;
		sentNoteCount = 0;
		recvNoteCount = 0;
        recvUnReadNoteCount = 0;
		collectionCount = 0;
        friendCount = 0;
        registerDate = null;
	}

    public int getTapPoint() {
        return tapPoint;
    }

    /**
     * Stored as given, with no range check, so a negative value would be kept.
     */
    public void setTapPoint(int tp) {
        this.tapPoint = tp;
    }

	public int getBoardCount() {
		return boardCount;
	}

	public void setBoardCount(int bCount) {
		this.boardCount = bCount;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public int getSentNoteCount() {
		return sentNoteCount;
	}

	public void setSentNoteCount(int sCount) {
		this.sentNoteCount = sCount;
	}

	public int getRecvNoteCount() {
		return recvNoteCount;
	}

	public void setRecvNoteCount(int rCount) {
		this.recvNoteCount = rCount;
	}

    public int getRecvUnReadNoteCount() {
        return recvUnReadNoteCount;
    }

    public void setRecvUnReadNoteCount(int rCount) {
        this.recvUnReadNoteCount = rCount;
    }

	public int getCollectionCount() {
		return collectionCount;
	}

	public void setCollectionCount(int cCount) {
		this.collectionCount = cCount;
	}

    public int getFriendCount() {
        return friendCount;
    }

    public void setFriendCount(int fCount) {
        this.friendCount = fCount;
    }

    public String getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(String date) {
        this.registerDate = date;
    }
}
