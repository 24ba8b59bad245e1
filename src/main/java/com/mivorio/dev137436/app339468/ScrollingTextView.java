/*
 * Keeps a TextView marquee running by ignoring every loss of view or window focus.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/* A TextView that always reports itself as focused, so that its text keeps scrolling
 * as a marquee. */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Reporting focus at all times is what lets the marquee run without real focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            // Only gained focus is forwarded, so a focus loss never reaches TextView and cannot
            // stop the scrolling.
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            // Window focus losses are likewise dropped before they reach TextView.
            super.onWindowFocusChanged(focused);
        }
    }
}
