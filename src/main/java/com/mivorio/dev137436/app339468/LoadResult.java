/*
 * Immutable result of a track-info fetch: a title plus six stream figures, all zero in the shared
 * empty instance. The constructor is package-private, so results come either from code in this
 * package or from empty().
 */
package com.mivorio.dev137436.app339468;

/**
 * What a track-info fetch found: the title, and for a live stream the figures of its status page.
 */
public class LoadResult {

    /**
     * Callers compare against this instance by identity, so a new LoadResult holding the same zero
     * values is not treated as empty.
     */
    private static final LoadResult EMPTY = new LoadResult(null, 0, 0, 0, 0, 0, 0);

    public final int currentListeners;
    /** Non-zero when the stream is online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    LoadResult(String title, int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate) {
        // Mapping null to "" here is what keeps getTitle's guarantee, including for EMPTY.
        this.title = title == null ? "" : title;
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    /**
     * The one result that stands for "nothing found"; callers compare it by identity.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when there is no title.
     */
    public String getTitle() {
        return title;
    }
}
