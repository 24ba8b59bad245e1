/*
 * Holds the content URIs of the feed provider's two tables, channels and entries. Both share one
 * authority, so they address the same provider.
 */
package com.mivorio.dev137436.app339468;

import android.net.Uri;

/**
 * The URIs of YouTubeFeedProvider: the channels and the video entries.
 */
final class FeedContract {
    static final class Channel {
        static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev137436.app339468.provider.YouTubeFeed/channels");
    }

    static final class Entry {
        static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev137436.app339468.provider.YouTubeFeed/entries");
    }
}
