package com.mivorio.dev137436.app339468;

/**
 * Receives a live stream's status, on the UI thread.
 */
public interface IcecastMetadataCallback {
    /**
     * @param item   the item asked about, or null when the task does not know it
     * @param result the status; LoadResult.empty() when the page is no status page, null when the
     *               fetch failed
     */
    void onTrackInfo(AudioItem item, LoadResult result);
}
