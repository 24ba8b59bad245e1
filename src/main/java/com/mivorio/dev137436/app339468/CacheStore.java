/*
 * Interface for a URI-keyed store of cache entries. Its getters read one field each and its
 * setters change one field at a time, while updateProgress sets progress and status in one call.
 * setListener registers the CacheListener that is meant to hear of status changes.
 */
package com.mivorio.dev137436.app339468;

/**
 * Per-URI cache entries: status, local path, saved playback progress (ms, -1 = none) and whether
 * the file is downloaded.
 */
public interface CacheStore {
    boolean contains(String uri);

    boolean isDownloaded(String uri);

    int getProgress(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String createPath(String uri);

    String getDirectory();

    void setListener(CacheListener listener);

    CacheItem getItem(String uri);

    void setProgress(String uri, int progress);

    void updateProgress(String uri, int progress, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);
}
