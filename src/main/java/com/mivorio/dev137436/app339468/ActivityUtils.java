/*
 * Gives screens one entry point for interstitial and session hooks. launch stores the application
 * context in InterstitialHelperBase, turns on the paused-item capture, registers the state
 * receiver and then calls show with the launcher. endInterstitial undoes the capture and the
 * receiver. The interstitial used here reports itself disabled, and the session hooks do nothing.
 */
package com.mivorio.dev137436.app339468;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ads and analytics are not rebuilt here: this is a plain stand-in. Ad containers stay hidden and
 * the interstitial is never loaded, so a launch goes ahead at once.
 */
final class ActivityUtils {
    private static final InterstitialHelperBase interstitial = new InterstitialStandIn();

    private ActivityUtils() {
    }

    /**
     * Stand-in for the ad network's interstitial: nothing is ever loaded or shown.
     */
    private static final class InterstitialStandIn extends InterstitialHelperBase {
        @Override
        protected InterstitialCallbackTiming getCallbackTiming() {
            return InterstitialCallbackTiming.RUN_ON_CLOSED_OR_FAILED;
        }

        @Override
        protected boolean isEnabled() {
            return false;
        }

        @Override
        protected boolean isLoaded(Activity activity) {
            return adLoaded;
        }

        @Override
        protected boolean showInterstitial(Activity activity) {
            // isEnabled is always false, so this returns false and isLoaded is never consulted.
            return isEnabled() && isLoaded(activity);
        }
    }

    /**
     * Shows the interstitial if one is ready, then runs the launcher. While an interstitial is up,
     * the item a paused player held is captured.
     */
    static void launch(Activity activity, ActivityLauncher launcher) {
        // The application context, not the activity, goes into shared static state, so
        // endInterstitial, which gets no context, can unregister the receiver later.
        InterstitialHelperBase.appContext = activity.getApplicationContext();
        InterstitialHelperBase.capturePending = true;
        InterstitialHelperBase.registerStateReceiver(InterstitialHelperBase.appContext);
        interstitial.show(activity, launcher);
    }

    /**
     * Ends an interstitial: the paused-item capture stops.
     */
    static void endInterstitial() {
        InterstitialHelperBase.capturePending = false;
        // Without a stored context there is nothing to unregister from, so only the flag is
        // cleared.
        if (InterstitialHelperBase.appContext != null) {
            InterstitialHelperBase.unregisterStateReceiver(InterstitialHelperBase.appContext);
        }
    }

    static void onActivityRestart() {
        // no analytics session to resume
    }

    static void onActivityStop(Activity activity) {
        // no analytics session to end
    }

    static void setupAds(Activity activity, LinearLayout container) {
        if (container != null) {
            // GONE, not INVISIBLE, so the container also takes no space in the layout.
            container.setVisibility(View.GONE);
        }
    }
}
