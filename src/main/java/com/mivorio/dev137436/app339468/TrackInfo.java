/*
 * Plain holder of three tag values; any field may be null.
 */
package com.mivorio.dev137436.app339468;

/**
 * A track's tags.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
