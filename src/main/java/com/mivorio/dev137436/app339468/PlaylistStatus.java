/*
 * Names each stage of loading, expanding and saving a playlist, with its own error and cancelled
 * outcomes.
 */
package com.mivorio.dev137436.app339468;

/**
 * What Podcast7816_PlaylistManager last did with the playlist; persisted by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
