/*
 * Fling callback with both MotionEvents and both velocities; returns a boolean to its caller.
 */
package au.com.cydaro.mycity.gesturephotoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener
{
    boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY );
}
