/*
 * Static helpers that read values from a context's theme and resources; none keep state between
 * calls.
 */
package com.mivorio.dev137436.app339468;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/**
 * Reads the theme's accent colour and theme id, and names a screen by its place in the class list.
 */
final class ThemeResolver {
    private ThemeResolver() {
    }

    static int getAccentColor(Context context) {
        // Reads colorAccent from the context's current theme.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        // A theme without colorAccent yields -1, which a caller cannot tell apart from a colour
        // whose int value is -1.
        int color = attributes.getColor(0, -1);
        // The array is recycled after the read and must not be touched afterwards.
        attributes.recycle();
        return color;
    }

    /**
     * The entry of the class list at the index, or the app's label when there is none.
     */
    static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative index or one past the end of the array, e.g. 5 in a 5-entry list, falls back
        // to the label.
        return index >= 0 && index < names.length ? names[index] : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The activity's own theme when the context is one, else the application's.
     */
    static int resolveThemeId(Context context) {
        try {
            // Looks the context's own class up as a component, which succeeds only when that class
            // is a declared activity.
            int theme = context.getPackageManager().getActivityInfo(new ComponentName(context, context.getClass()), 0).getThemeResource();
            // Zero means the activity declares no theme of its own, so the application theme is
            // used.
            if (theme != 0) {
                return theme;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not a declared activity
        }
        return context.getApplicationInfo().theme;
    }
}
