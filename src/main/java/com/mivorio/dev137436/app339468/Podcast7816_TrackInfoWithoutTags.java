/*
 * When run, closes the getting-info dialog and clears the activity's pending task and item. It
 * then fills the track-info fields from the item's title and description, with every tag field
 * blank, and opens the info dialog scrolled to the top.
 */
package com.mivorio.dev137436.app339468;

final class Podcast7816_TrackInfoWithoutTags implements Runnable {
	private final Podcast7816 activity;
	private final AudioItem item;

	Podcast7816_TrackInfoWithoutTags(final Podcast7816 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Podcast7816.DIALOG_GETTING_TRACK_INFO);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll offset is reset so the dialog does not open where a previous track's text was
		// left scrolled.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Podcast7816.DIALOG_SHOWING_TRACK_INFO);
	}
}
