/*
 * Theme lookups that hand back resource ids, TypedArrays and colours; getThemeStyle and
 * getStyleColor are meant to be used as a pair.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points to, or 0 when the theme lacks it.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, chains of references are followed before the resource id is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static TypedArray getThemeStyle(Context context, int styleId) {
        // The caller owns the returned array and must recycle it, which getStyleColor does.
        return context.obtainStyledAttributes(styleId, new int[]{android.R.attr.colorAccent});
    }

    /**
     * The style's accent colour; the array is recycled.
     */
    static int getStyleColor(TypedArray style) {
        // 0xDFFFFFFF is returned when the style has no colorAccent.
        int color = style.getColor(0, 0xDFFFFFFF);
        style.recycle();
        return color;
    }
}
