/*
 * A ScrollView with no fading edge that reports each scroll change to an optional listener and
 * does not take over a gesture that has moved more horizontally than vertically, leaving such
 * gestures to its children.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyCityScrollView extends ScrollView {
    private MyCityScrollViewListener mScrollViewListener = null;
    /**
     * Absolute movement summed since the last ACTION_DOWN, plus the latest pointer position.
     */
    private float xDistance, yDistance, lastX, lastY;

    public MyCityScrollView(Context context) {
        super(context);
        init(context);
    }

    public MyCityScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setFadingEdgeLength(0);
    }

    public void setScrollViewListener(MyCityScrollViewListener scrollViewListener) {
        this.mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener is called after super, so the ScrollView has already applied its own
        // handling.
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Once the summed horizontal movement exceeds the vertical, for example 30 px across
            // against 10 px down, this returns false so the children keep the gesture; otherwise
            // ScrollView decides as usual.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    xDistance = yDistance = 0f;
                    lastX = ev.getX();
                    lastY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float curX = ev.getX();
                    final float curY = ev.getY();
            
                    xDistance += Math.abs(curX - lastX);
                    yDistance += Math.abs(curY - lastY);
                    lastX = curX;
                    lastY = curY;
            
                    if (xDistance > yDistance) {
                        return false;
                    }
            }
        
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }
}
