/*
 * Holds one cache entry's state: status, local path, saved progress and downloaded flag. Each
 * status maps to a string resource for display, and emptyItem returns a new entry with status
 * NONE, an empty path and progress -1.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;

/**
 * One cache entry.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), READY(R.string.status_ready), PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused), STOPPED(R.string.status_stopped), STREAMING(R.string.status_streaming),
        CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Resolves the label through the given Context, so the text follows that context's current
         * resources and locale.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    /**
     * -1 means no progress has been saved for the entry.
     */
    public int progress = -1;
    public boolean downloaded;

    /**
     * A fresh entry that is not stored anywhere.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
