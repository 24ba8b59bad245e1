// Stand-in for the support library's NestedScrollingChildHelper: finds the nested-scrolling parent
// among the view's ancestors and talks to it through the framework ViewParent calls. It never calls
// the view's own nested-scroll methods, which may hand on to this helper.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    /** Nested scrolling enabled. */
    public boolean a;
    private final View view;
    // Parents for the touch (0) and non-touch (1) scroll types.
    private final ViewParent[] parents = new ViewParent[2];
    private final int[] tempConsumed = new int[2];

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (a) {
            stopNestedScroll(0);
            stopNestedScroll(1);
        }
        a = enabled;
    }

    /** Whether a nested-scrolling parent is taking part for this scroll type. */
    public boolean a(int type) {
        return parents[type] != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        if (a(type)) {
            return true;
        }
        if (a) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parents[type] = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        ViewParent p = parents[type];
        if (p != null) {
            p.onStopNestedScroll(view);
            parents[type] = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        ViewParent p = parents[0];
        if (!a || p == null) {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        int[] start = location(offsetInWindow);
        p.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        moved(offsetInWindow, start);
        return true;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        ViewParent p = parents[0];
        if (!a || p == null) {
            return false;
        }
        if (dx == 0 && dy == 0) {
            if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
            return false;
        }
        int[] start = location(offsetInWindow);
        if (consumed == null) {
            consumed = tempConsumed;
        }
        consumed[0] = 0;
        consumed[1] = 0;
        p.onNestedPreScroll(view, dx, dy, consumed);
        moved(offsetInWindow, start);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        ViewParent p = parents[0];
        return a && p != null && p.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        ViewParent p = parents[0];
        return a && p != null && p.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] location(int[] offsetInWindow) {
        if (offsetInWindow == null) {
            return null;
        }
        view.getLocationInWindow(offsetInWindow);
        return new int[] {offsetInWindow[0], offsetInWindow[1]};
    }

    // Leaves in offsetInWindow how far the view moved in its window while the parent scrolled.
    private void moved(int[] offsetInWindow, int[] start) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= start[0];
            offsetInWindow[1] -= start[1];
        }
    }
}
