/*
 * A RelativeLayout that lays a scrim drawable over the system-window inset areas, reading the same
 * ScrimInsetsFrameLayout styleable as the LinearLayout variant. The constructors load the drawable
 * and leave drawing switched off. fitSystemWindows records the insets, re-enables drawing when a
 * drawable exists and schedules a redraw. draw then paints the top, bottom, left and right strips
 * after the children. Attaching and detaching bind and unbind the drawable's callback.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context,
                                AttributeSet attrs,
                                int defStyle) {
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            // Keeps draw from running before any insets are known.
            setWillNotDraw(true);
        }
    }

    private Drawable scrimDrawable;
    /**
     * Set only by fitSystemWindows and read only by draw.
     */
    private Rect insets;
    private Rect bounds = new Rect();

    @Override
    public void draw(Canvas canvas) {
        // Scrim painting follows the superclass draw, so the children never cover it.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting by the scroll position keeps the strips at the edges of the visible area,
            // not at the edges of the scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            // The bottom strip runs the full width from height minus insets.bottom down to height.
            // With height 1920 and bottom 126, it covers rows 1794 to 1920.
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        // Drawing is enabled only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        // Schedules the redraw for the next animation frame, so the new insets show without a
        // synchronous invalidate.
        ViewCompat.postInvalidateOnAnimation(this);
        // The insets are consumed here, and no padding is applied because the superclass method is
        // bypassed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable trigger redraws of this view while it is attached.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    private InsetsCallback insetsCallback;

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
