/*
 * Makes a WebView share vertical touch drags with a nested-scrolling parent through
 * NestedScrollingChildHelper. onTouchEvent starts a nested scroll on down. It offers each move to
 * the parent before and after the view's own scroll, and stops on up, cancel or any pointer
 * change. The other overrides forward to the helper using the touch type.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    {
        // Runs after the WebView super constructor in every constructor, so the helper exists
        // before any touch arrives.
        initHelper();
    }

    private int lastMotionY;
    private NestedScrollingChildHelper childHelper;
    /**
     * Total distance the view has moved in the window during the current gesture; it is reset on
     * each down and added to events so the WebView sees steady coordinates.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // A copy that takes the per-move window offsets and is handed to WebView on moves; it is
        // recycled before returning.
        MotionEvent tempEvent = MotionEvent.obtain(event);

        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int y = (int) event.getY();

        event.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:

                // Positive when the finger moves up, so content should scroll down. Example: last
                // 500 and now 480 give 20; if the parent pre-consumes 5, 15 remains.
                int deltaY = lastMotionY - y;

                // The parent took scrollConsumed[1]; this view moved scrollOffset[1] in the window.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    tempEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                final int oldY = getScrollY();
                lastMotionY = y - scrollOffset[1];

                // Clamps only at the top. Example: scrollY 0 and deltaY -20 give newY 0,
                // dyConsumed 0 and dyUnconsumed -20, which the next call offers to the parent.
                int newY = Math.max(0, oldY + deltaY);
                int dyConsumed = newY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    // Shifting the reference by the window move keeps the next delta from counting
                    // the view's own displacement as finger travel.
                    lastMotionY -= scrollOffset[1];
                    tempEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                result = super.onTouchEvent(tempEvent);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A second finger ends the nested scroll, so multi-touch gestures are not shared
                // with the parent.
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
            // Other actions return false and never reach WebView.
            default:
                break;
        }

        tempEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
