/*
 * A ListView that can refuse drag scrolling and sets its own height from its rows. On API level 22
 * and below, onDraw recomputes the height whenever the item count changes, using the first child's
 * height. On later levels the height changes only when the caller runs updateHeight, which
 * measures each adapter row. IllegalArgumentException thrown by the framework's touch handling is
 * caught.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MyCityListView extends ListView {
    private ViewGroup.LayoutParams params;
    private boolean mScrollable = true;
    /**
     * The item count at the last height change in onDraw; the height is recomputed only when
     * getCount differs from it.
     */
    private int old_count = 0;
    private int offsetHeight = 0;

    public MyCityListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        this.mScrollable = enabled;
    }

    public boolean isScrollable() {
        return this.mScrollable;
    }

    /**
     * Extra pixels added to each row in onDraw; updateHeight takes its own offset argument
     * instead.
     */
    public void setOffsetHeight(int height) {
        offsetHeight = height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // With scrolling off, a move is not passed to ListView and false is returned,
                    // so drags do not scroll the list; down, up and other actions still go
                    // through.
                    return this.mScrollable ? super.onTouchEvent(ev) : this.mScrollable;
                default:
                    return super.onTouchEvent(ev);
            }
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT > 22) return;

        // The height is count × (first child height + divider + offsetHeight): 4 rows of 100 px
        // with 2 px dividers and an offset of 10 give 4 × 112 = 448. If no child exists yet, the
        // row height counts as 0.
        if(getCount() != old_count) {
            int cellHeight = 0;
            View cell = getChildAt(0);
            if (cell != null) {
                cellHeight = cell.getHeight();
            }

            int dividerHeight = getDividerHeight();
            int height = cellHeight + dividerHeight;
            height += offsetHeight;

            old_count = getCount();
            params = getLayoutParams();
            params.height = getCount() * (old_count > 0 ? height : 0);
            setLayoutParams(params);
        }

        super.onDraw(canvas);
    }

    public void updateHeight(int nOffset) {
        if (Build.VERSION.SDK_INT <= 22) return;

        try {
            ListAdapter listAdapter = this.getAdapter();
            if (listAdapter != null) {
                int totalHeight = 0;
                int listCnt = listAdapter.getCount();
                // With more than 5 rows and a positive offset, only the first five are measured
                // and the offset is added once: 8 rows of 120 px, an offset of 40 and 2 px
                // dividers give 40 + 600 + 4 × 2 = 648.
                if (listCnt > 5 && nOffset > 0) {
                    listCnt = 5;
                    totalHeight += nOffset;
                }

                // Each row is measured at no more than the current width with unbounded height, so
                // it reports its natural height.
                int desiredWidth = View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.AT_MOST);

                View listItem;
                for (int i = 0; i < listCnt; i++) {
                    listItem = listAdapter.getView(i, null, this);
                    if (listItem != null) {
                        listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                        totalHeight += listItem.getMeasuredHeight();
                    }
                }

                int dividerHeight = getDividerHeight() * Math.max(listCnt - 1, 0);
                ViewGroup.LayoutParams params = this.getLayoutParams();
                params.height = (totalHeight + dividerHeight);
                this.setLayoutParams(params);
                this.requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
