package au.com.cydaro.mycityko;

/**
 * Counts a list screen's page requests that still await an answer, so that after a refresh the
 * answers to the requests made before it are dropped. The managers' messages do not say which
 * request they answer.
 */
final class StaleAnswers {
    private int mPendingRequests = 0;
    private int mStaleResponses = 0;

    /** A page request was sent. */
    void sent() {
        mPendingRequests++;
    }

    /** The list starts again: every answer still awaited belongs to the earlier load. */
    void restart() {
        mStaleResponses = mPendingRequests;
    }

    /** An answer (-1 or 3) arrived; true when it belongs to an earlier load. */
    boolean isStale() {
        if (mPendingRequests > 0) mPendingRequests--;
        if (mStaleResponses > 0) {
            mStaleResponses--;
            return true;
        }
        return false;
    }
}
