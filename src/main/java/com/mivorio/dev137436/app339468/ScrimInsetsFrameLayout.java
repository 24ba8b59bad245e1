/*
 * A FrameLayout that stores the system-window insets it receives and paints a drawable, taken from
 * the insetForeground attribute, over the four inset strips. fitSystemWindows copies the insets,
 * turns drawing on only if a drawable exists, and asks for a redraw on the next animation frame.
 * draw then paints the strips over the children. The drawable's callback is set only while the
 * view is attached to a window, so the drawable can invalidate this view only then.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Rect insets;
	private OnInsetsCallback insetsCallback;
	private Drawable scrimDrawable;
	private Rect scrimBounds = new Rect();

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributes == null) {
			return;
		}
		// Only insetForeground is read. The TypedArray must be recycled after use.
		this.scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		attributes.recycle();
		// Drawing starts off, and fitSystemWindows turns it on once insets arrive.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (this.insets != null) {
			if (this.scrimDrawable != null) {
				int saveCount = canvas.save();
				// Translating by the scroll offset keeps the strips fixed to the view's visible
				// area while its content scrolls.
				canvas.translate(this.getScrollX(), this.getScrollY());
				// Example with width 1080, height 1920, top inset 63, bottom 126 and left and
				// right 0: the top strip is (0,0,1080,63) and the bottom strip is
				// (0,1794,1080,1920). The side strips span only 63 to 1794, so the corners are not
				// painted twice.
				this.scrimBounds.set(0, 0, width, this.insets.top);
				this.scrimDrawable.setBounds(this.scrimBounds);
				this.scrimDrawable.draw(canvas);
				this.scrimBounds.set(0, height - this.insets.bottom, width, height);
				this.scrimDrawable.setBounds(this.scrimBounds);
				this.scrimDrawable.draw(canvas);
				this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
				this.scrimDrawable.setBounds(this.scrimBounds);
				this.scrimDrawable.draw(canvas);
				this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
				this.scrimDrawable.setBounds(this.scrimBounds);
				this.scrimDrawable.draw(canvas);
				// Restores the canvas to its state before the translate.
				canvas.restoreToCount(saveCount);
				return;
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.scrimDrawable != null) {
			this.scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.scrimDrawable != null) {
			this.scrimDrawable.setCallback(null);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Stores a copy, so later changes to the caller's Rect do not alter the stored insets.
		this.insets = new Rect(insets);
		setWillNotDraw(this.scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so children do not receive them.
		return true;
	}

	public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
		this.insetsCallback = onInsetsCallback;
	}

	public interface OnInsetsCallback {}
}
