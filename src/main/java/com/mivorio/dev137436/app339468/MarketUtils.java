/*
 * Works out which store installed the app by comparing the current application's installer package
 * with known store packages. It also turns a market sublink into another store's link for the same
 * app, and opens a link while falling back to a web URL when no app can handle it. appId does the
 * parsing that both converters share: it reads the id parameter only when the sublink starts with
 * "details".
 */
package com.mivorio.dev137436.app339468;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * App-store links: which store installed this app, the other stores' links for the app a store
 * sublink names, and opening a link with a web fallback.
 */
final class MarketUtils {
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    private static final String SAMSUNG_INSTALLER = "com.sec.android.app.samsungapps";

    private MarketUtils() {
    }

    /** Installed from the Amazon app store. */
    static boolean isInstalledFromAmazon() {
        return AMAZON_INSTALLER.equals(installer());
    }

    /** Installed from the Samsung store, which has its own deep links. */
    static boolean isInstalledFromSamsung() {
        return SAMSUNG_INSTALLER.equals(installer());
    }

    private static String installer() {
        // Reads the installer through the current process's Application, so no Context is needed;
        // when no installer is recorded the result is null, and both store checks give false.
        Application app = ActivityThread.currentApplication();
        return app.getPackageManager().getInstallerPackageName(app.getPackageName());
    }

    /**
     * The Amazon store's sublink for the app a store sublink such as "details?id=com.example.app"
     * names ("android?p=com.example.app"); "" when it names no app.
     */
    static String amazonSublink(String sublink) {
        String id = appId(sublink);
        return id.isEmpty() ? "" : "android?p=" + id;
    }

    /** The Samsung store's deep link for the app the sublink names; "" when it names no app. */
    static String samsungDeepLink(Context context, String sublink) {
        String id = appId(sublink);
        return id.isEmpty() ? "" : "samsungapps://ProductDetail/" + id;
    }

    private static String appId(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = "details".equals(uri.getHost()) ? uri.getQueryParameter("id") : null;
        return id == null ? "" : id;
    }

    /** Opens uri; when no app handles it, opens fallbackUrl instead. */
    static void openWithFallback(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(view(uri));
        } catch (ActivityNotFoundException e) {
            // The fallback is started outside the try, so if no app handles it either, the
            // ActivityNotFoundException reaches the caller.
            context.startActivity(view(fallbackUrl));
        }
    }

    private static Intent view(String uri) {
        // NEW_TASK lets a context that is not an Activity, such as the Application, start the
        // activity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
