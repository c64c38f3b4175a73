/*
 * Moves a vertical drag between a header and the content below it. The interceptor claims a move
 * only when it passes the touch slop, the header can still shrink or grow in that direction, and
 * the give-up listener agrees. The layout then resizes the header by each move's change and
 * reports the new height. Without a give-up listener it never intercepts, and before the first
 * layout sets maxHeight no drag is claimed.
 */
package com.vellatia.wifipoint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical layout whose first child is a header that a vertical drag collapses down to the
 * minimum height and expands back to its laid-out height, while the content below gives up the
 * touch (OnGiveUpTouchEventListener, e.g. a list scrolled to its top).
 */
public class StickyLayout extends LinearLayout {

    public interface OnGiveUpTouchEventListener {
        boolean giveUpTouchEvent(MotionEvent event);
    }

    public interface OnHeaderHeightUpdateListener {
        void onHeaderHeightUpdate(int maxHeight, int curHeight);
    }

    private OnGiveUpTouchEventListener giveUpTouchEventListener;
    private OnHeaderHeightUpdateListener headerHeightUpdateListener;
    private int minHeight;
    /**
     * -1 marks the header as not yet measured. onLayout sets this once, so later layouts of a
     * shrunk header do not lower the limit to its current height.
     */
    private int maxHeight = -1;
    private int curHeight;
    private final int touchSlop;
    private float downY;
    private float lastY;

    public StickyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener listener) {
        giveUpTouchEventListener = listener;
    }

    public void setOnHeaderHeightUpdateListener(OnHeaderHeightUpdateListener listener) {
        headerHeightUpdateListener = listener;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public int getMinHeight() {
        return minHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (maxHeight < 0 && getChildCount() > 0) {
            maxHeight = getChildAt(0).getHeight();
            curHeight = maxHeight;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = y - downY;
                // dy is measured from the down point, so the slop is crossed once per gesture. An
                // upward drag (dy < 0) needs room to collapse, and a downward drag needs room to
                // expand.
                if (Math.abs(dy) > touchSlop && maxHeight > 0 && giveUpTouchEventListener != null
                        && (dy < 0 ? curHeight > minHeight : curHeight < maxHeight)
                        && giveUpTouchEventListener.giveUpTouchEvent(event)) {
                    // Resizing starts from this point rather than the down point, so the slop
                    // distance is not added to the header in one jump.
                    lastY = y;
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Applies only the change since the last event, clamped in setHeaderHeight: moving
            // from y 300 to 290 shrinks the header by 10 px.
            setHeaderHeight(curHeight + (int) (y - lastY));
        }
        // Updated on every event, including a down that reaches here because no child took it.
        lastY = y;
        // Returning true keeps the rest of the gesture coming here.
        return true;
    }

    private void setHeaderHeight(int height) {
        // With minHeight 50 and maxHeight 200, a request of 20 becomes 50 and a request of 250
        // becomes 200.
        height = Math.max(minHeight, Math.min(maxHeight, height));
        // At a limit, further drags cause no relayout and no callback.
        if (height == curHeight) {
            return;
        }
        curHeight = height;
        View header = getChildAt(0);
        // Setting the height in the layout params and requesting layout is what resizes the
        // header.
        header.getLayoutParams().height = height;
        header.requestLayout();
        if (headerHeightUpdateListener != null) {
            headerHeightUpdateListener.onHeaderHeightUpdate(maxHeight, height);
        }
    }
}
