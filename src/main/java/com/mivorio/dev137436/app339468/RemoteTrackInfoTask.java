/*
 * Reads a title on AsyncTask's background thread: doInBackground opens the first URL with
 * MediaMetadataRetriever and wraps the extracted title in a LoadResult. The retriever is always
 * released afterwards. onPostExecute passes the result to the callback with a null item, because
 * the task is given only the URL.
 */
package com.mivorio.dev137436.app339468;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote episode over the network; the title goes into the result.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    private final PodcastTrackInfoCallback callback;

    public RemoteTrackInfoTask(PodcastTrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * @return the title read, or null when the url could not be read
     */
    @Override
    protected LoadResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read, with no extra request headers; an empty urls array throws a
            // RuntimeException and so yields null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // The title itself may be null when the source has no title tag; every numeric field
            // of the result is zero.
            return new LoadResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), 0, 0, 0, 0, 0, 0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // The retriever is dropped either way.
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        callback.onTrackInfo(null, result);
    }
}
