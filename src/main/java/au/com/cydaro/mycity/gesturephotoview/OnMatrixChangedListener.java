/*
 * Callback handed a RectF each time the display matrix changes.
 */
package au.com.cydaro.mycity.gesturephotoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener
{
    void onMatrixChanged( RectF rect );
}
