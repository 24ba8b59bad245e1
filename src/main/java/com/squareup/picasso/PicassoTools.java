/*
 * Static helper with no state; only the instance's memory cache is cleared, nothing else of
 * Picasso's.
 */
package com.squareup.picasso;

/**
 * The app's own helper, placed in Picasso's package to reach a Picasso instance's package-private
 * memory cache.
 */
public final class PicassoTools {
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
