/*
 * Receives the result of loading one item's track info. Success hands the item and the result to
 * the screen's showTrackInfo(), while certain errors keep the returned content on the screen.
 */
package com.mivorio.dev137436.app339468;

final class Podcast7816_TrackInfoLoadListener implements ContentLoader.Listener {
    private Podcast7816 activity;
    private AudioItem item;

    Podcast7816_TrackInfoLoadListener(Podcast7816 activity, AudioItem item) {
        // The item is kept so that the result is shown against the item that was asked for.
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoadError(String content, int errorCode) {
        // Only error codes -1 and -3 keep the returned content in lastBadHtml. Every other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = content;
            default:
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        activity.showTrackInfo(item, result);
    }
}
