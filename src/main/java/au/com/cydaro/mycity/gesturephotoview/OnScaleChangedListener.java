/*
 * Callback handed a scale factor and the x and y of its focus point.
 */
package au.com.cydaro.mycity.gesturephotoview;

public interface OnScaleChangedListener
{
    void onScaleChange( float scaleFactor, float focusX, float focusY );
}
