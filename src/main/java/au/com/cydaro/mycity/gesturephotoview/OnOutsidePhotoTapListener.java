/*
 * Callback handed the ImageView when a tap lands outside the photo.
 */
package au.com.cydaro.mycity.gesturephotoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener
{

    void onOutsidePhotoTap( ImageView imageView );
}
