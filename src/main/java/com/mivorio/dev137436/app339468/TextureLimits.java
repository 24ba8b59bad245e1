/*
 * Process-wide holder of two static values written by one view and read elsewhere.
 */
package com.mivorio.dev137436.app339468;

/**
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout records it
 * (0 until then).
 */
final class TextureLimits {
    /** Maximum bitmap width in pixels. */
    static int maxBitmapWidth;
    /** Maximum bitmap height in pixels. */
    static int maxBitmapHeight;

    /**
     * Never instantiated; only the static fields are used.
     */
    private TextureLimits() {
    }
}
