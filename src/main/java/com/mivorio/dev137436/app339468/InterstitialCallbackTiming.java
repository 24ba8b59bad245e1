/*
 * Lists the moments at which a caller's callback may run, relative to an interstitial being shown.
 */
package com.mivorio.dev137436.app339468;

/**
 * When InterstitialHelperBase.show runs its caller's callback.
 */
public enum InterstitialCallbackTiming {
    RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED
}
