package au.com.cydaro.mycity.datamodel;

/**
 * Aggregate review result: a count and a rate value.
 */
public class CReviewResult {
    private int       		reviewCount;			//Total Review Count
    private float    		value;   				//Review Rate Value

    /**
     * @return
     * Total Review Count
     */
    public int getReviewCount() {
        return reviewCount;
    }
    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    /**
     * @return
     * Review Rate Value
     */
    public float getValue() {
        return value;
    }
    public void setValue(float value) {
        this.value = value;
    }

}
