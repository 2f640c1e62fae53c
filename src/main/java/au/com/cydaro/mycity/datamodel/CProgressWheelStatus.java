/*
 * Pairs a sequence number with a weak reference to a ProgressWheel, so holding this status does
 * not keep the widget from being garbage collected.
 */
package au.com.cydaro.mycity.datamodel;

import au.com.cydaro.mycity.widget.ProgressWheel;

import java.lang.ref.WeakReference;

public class CProgressWheelStatus {
    private int mSeqno;
    private WeakReference<ProgressWheel> mProgressWheelReference;

    public CProgressWheelStatus(int seqno, ProgressWheel progressWheel) {
        mSeqno = seqno;
        mProgressWheelReference = new WeakReference<>(progressWheel);
    }

    public int getSeqno() {
        return mSeqno;
    }

    public void setSeqno(int seqno) {
        this.mSeqno = seqno;
    }

    /**
     * Callers must check both for a null reference, after setPWReference(null), and for a null
     * get() once the widget has been collected.
     */
    public WeakReference<ProgressWheel> getPWReference() {
        return mProgressWheelReference;
    }

    public void setPWReference(ProgressWheel progressWheel) {
        if(progressWheel != null) {
            mProgressWheelReference = new WeakReference<>(progressWheel);
        } else {
            mProgressWheelReference = null;
        }
    }
}
