package com.mivorio.dev137436.app339468;

/**
 * The views' styleable arrays, as aapt generates them in R.styleable.
 */
final class Attrs {
    private Attrs() {
    }

    static final class Styleable {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
