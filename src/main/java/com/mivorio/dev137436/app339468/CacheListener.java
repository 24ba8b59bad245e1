/*
 * Callback interface that reports each status change of a cache entry, keyed by the entry's URI.
 */
package com.mivorio.dev137436.app339468;

/**
 * Told of each status change of a cache entry, by the entry's URI.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
