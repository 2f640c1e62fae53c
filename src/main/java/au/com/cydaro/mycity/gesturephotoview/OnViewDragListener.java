/*
 * Callback handed the horizontal and vertical offsets of a drag.
 */
package au.com.cydaro.mycity.gesturephotoview;

public interface OnViewDragListener
{
    void onDrag( float dx, float dy );
}
