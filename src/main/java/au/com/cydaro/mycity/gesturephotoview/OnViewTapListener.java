/*
 * Callback handed the tapped View and the tap's x and y coordinates.
 */
package au.com.cydaro.mycity.gesturephotoview;

import android.view.View;

public interface OnViewTapListener
{
    void onViewTap( View view, float x, float y );
}
