/*
 * Repeats a toggle every 500 ms on the main thread: once running is true and runnable is posted to
 * handler, each run calls the toggle and then reposts itself.
 */
package com.mivorio.dev137436.app339468;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every interval on the main thread for as long as running is set.
 */
class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    BlinkController(final Runnable toggle) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Clearing running ends the chain at the next tick, because the runnable then
                // neither toggles nor reposts; an already pending post still fires once.
                if (running) {
                    toggle.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
