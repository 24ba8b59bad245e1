/*
 * A LinearLayout that reads a panel duration from its attributes and loads a fade animation at
 * construction. SavedState carries a visibility value through a Parcel after the superclass state.
 * animationListener sets the panel to GONE when an animation ends.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Duration in milliseconds, replaced by the panelDuration attribute in the constructor.
     */
    private int duration = 300;
    private boolean animating = false;

    private Animation fadeAnimation = null;

    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // The read order must match writeToParcel: the superclass state first, then this int.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * The framework uses this creator to rebuild SavedState objects from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is the fallback when panelDuration is absent from the XML.
        duration = styledAttrs.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        styledAttrs.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Hides the panel once the animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so it takes no space after the animation.
            setVisibility(View.GONE);
        }
    };
}
