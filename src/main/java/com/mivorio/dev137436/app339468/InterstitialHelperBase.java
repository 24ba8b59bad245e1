/*
 * Shows interstitial ads and runs a caller's callback at the moment chosen by getCallbackTiming().
 * show() stores the callback, then runs it before the ad, right after showInterstitial, or leaves
 * it for onAdClosed/onAdFailed. runPendingCallback clears the stored callback, so each stored
 * callback runs at most once. Static fields and a broadcast receiver record the audio item
 * reported by the next Paused state broadcast while capturePending is set.
 */
package com.mivorio.dev137436.app339468;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * Chooses when show()'s callback runs: before the ad, right after showInterstitial returns, on
     * close, or on close or failure.
     */
    protected abstract InterstitialCallbackTiming getCallbackTiming();
    protected abstract boolean isEnabled();
    protected abstract boolean isLoaded(Activity activity);
    /**
     * Returns whether an ad was actually put on screen; false makes show() run the callback at
     * once, whatever the timing.
     */
    protected abstract boolean showInterstitial(Activity activity);

    protected void onInterstitialShown(Activity activity){}

    boolean shouldShow = true;
    private Runnable pendingCallback;

    /**
     * With RUN_ON_CLOSED or RUN_ON_CLOSED_OR_FAILED the deferred callback runs here;
     * endInterstitial is called for every timing.
     */
    protected final void onAdClosed() {
        final InterstitialCallbackTiming callbackTiming = getCallbackTiming();
        if (callbackTiming == InterstitialCallbackTiming.RUN_ON_CLOSED ||
                callbackTiming == InterstitialCallbackTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingCallback();
        }
        ActivityUtils.endInterstitial();
    }

    /**
     * Only RUN_ON_CLOSED_OR_FAILED runs the callback on failure; with RUN_ON_CLOSED it stays
     * pending until a close, or until the next show() overwrites it.
     */
    protected final void onAdFailed() {
        final InterstitialCallbackTiming callbackTiming = getCallbackTiming();
        if (callbackTiming == InterstitialCallbackTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingCallback();
        }

        ActivityUtils.endInterstitial();
    }


    /**
     * Nulling after running means a later close or failure finds nothing to run.
     */
    private void runPendingCallback() {
        if (pendingCallback!=null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    /**
     * Example: with RUN_ON_CLOSED and an ad that shows, nothing runs here, the method returns
     * true, and the callback waits for onAdClosed; if showInterstitial returns false, it runs
     * before false is returned.
     */
    public final boolean show(Activity activity, Runnable callback) {
        // Overwrites any callback still pending from an earlier call, so that one never runs.
        pendingCallback = callback;

        if (getCallbackTiming() == InterstitialCallbackTiming.RUN_BEFORE_SHOWING) {
            runPendingCallback();
            ActivityUtils.endInterstitial();
        }

        final boolean interstitialShown = showInterstitial(activity);

        if (!interstitialShown || getCallbackTiming() == InterstitialCallbackTiming.RUN_AFTER_SHOWING) {
            runPendingCallback();
            ActivityUtils.endInterstitial();
        }

        return interstitialShown;
    }

    static boolean adLoaded;
    static AudioItem pausedAudioItem;
    /**
     * While true, the receiver stores the item from the next Paused broadcast and then clears the
     * flag, so only one pause is captured each time it is set.
     */
    static boolean capturePending;
    static Context appContext;
    private static AudioServiceReceiver stateReceiver;


    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null) {
                String action = intent.getAction();
                if (action != null) {
                    if ("com.mivorio.dev137436.app339468.broadcast.STATE_CHANGED".equals(action)) {
                        String stateName = intent.getStringExtra("com.mivorio.dev137436.app339468.extra.STATE");
                        // A missing or unknown state name gives null, and the broadcast is
                        // ignored.
                        AudioService.PlayerState state = parseState(stateName);
                        if (state == null) {
                            return;
                        }
                        switch (state) {
                            case Paused:
                                if (capturePending) {
                                    try {
                                        pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev137436.app339468.extra.CURRENT_ITEM");
                                    } catch (RuntimeException ex) {
                                        pausedAudioItem = null;
                                    }
                                    capturePending = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        private static AudioService.PlayerState parseState(String stateName) {
            if (stateName == null) {
                return null;
            }
            try {
                return AudioService.PlayerState.valueOf(stateName);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

    static void registerStateReceiver(Context context) {
        // The static field makes repeated calls register a single receiver.
        if (stateReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app339468.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }

    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver!=null) {
            try {
                // Throws IllegalArgumentException when the receiver is not registered with this
                // context; the field is cleared either way, so a later register call can run.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            stateReceiver = null;
        }
    }

}
