/*
 * Reads the title tag of an asset file off the main thread with MediaMetadataRetriever and hands
 * the result to the callback once the task completes. Only the title is filled in; the six numbers
 * of the LoadResult are passed as zero.
 */
package com.mivorio.dev137436.app339468;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset; the title goes into the result.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final PodcastTrackInfoCallback callback;

    public AssetTrackInfoTask(PodcastTrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * @return the title read, or null when the asset could not be read
     */
    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor's offset and length pick the asset's bytes out of the larger file it
            // is packed in.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new LoadResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), 0, 0, 0, 0, 0, 0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both paths, so the retriever and the descriptor are let go whether or
                // not the read worked.
                retriever.release();
                asset.close();
            } catch (IOException e) {
                // Nothing is left to do with a descriptor that does not close.
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // The first argument is always null here, and a null result reaches the callback as well.
        callback.onTrackInfo(null, result);
    }
}
