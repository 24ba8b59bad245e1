package com.mivorio.dev137436.app339468;

/**
 * Receives the tags read from an episode, on the UI thread.
 */
public interface PodcastTrackInfoCallback {
    /**
     * @param item   the item asked about, or null when the task does not know it
     * @param result the tags read, or null when the source could not be read
     */
    void onTrackInfo(AudioItem item, LoadResult result);
}
