/*
 * Returns whether the device has a connected active network, using the running application's
 * ConnectivityManager; a missing manager and no active network both count as offline.
 */
package com.mivorio.dev137436.app339468;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network is connected, through the running application's context.
 */
final class NetworkCheck {
    private NetworkCheck() {
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
