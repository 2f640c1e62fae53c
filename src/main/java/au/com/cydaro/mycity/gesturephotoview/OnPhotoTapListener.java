/*
 * Callback handed the tapped ImageView and the tap's x and y as floats.
 */
package au.com.cydaro.mycity.gesturephotoview;

import android.widget.ImageView;

public interface OnPhotoTapListener
{
    void onPhotoTap( ImageView view, float x, float y );
}
