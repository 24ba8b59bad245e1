/*
 * Wraps an activity and an intent so the start can be handed to code that runs it later; each run
 * starts the intent from that activity.
 */
package com.mivorio.dev137436.app339468;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, for example once an interstitial is out of the way.
 */
class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
