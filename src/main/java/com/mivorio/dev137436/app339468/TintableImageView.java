/*
 * An ImageView that tints its image with a color filter picked from a ColorStateList according to
 * its current drawable state. initAttributes reads the tint from XML, and applyTint resolves the
 * color for the present state. setTint replaces the list and mode from code. drawableStateChanged
 * re-resolves the color whenever a stateful list could give a different one.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha shape and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        // Built without attributes, the view has no tint until setTint is called.
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A zero id means the attribute holds a literal color and not a resource
                // reference. A reference goes through AppCompatResources, which can also load
                // color selector resources.
                if (tintResId == 0) {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                } else {
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException fnf) {

        }
    }

    private void applyTint() {
        if (tintList != null) {
            // If no state in the list matches, the color is transparent, and with SRC_IN the image
            // then disappears.
            int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            setColorFilter(color, tintMode);
        }
    }

    public final void setTint(ColorStateList colorStateList, PorterDuff.Mode mode) {
        tintList = colorStateList;
        tintMode = mode;
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            // A non-null list applies the filter at once; a null list removes any filter instead.
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list yields the same color in every state, so it is not resolved again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
