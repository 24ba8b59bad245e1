/*
 * One-method callback that delivers a TrackInfo, which may itself be null.
 */
package com.mivorio.dev137436.app339468;

/**
 * Receives a track's tags.
 */
public interface TrackInfoCallback {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
