/*
 * Receives the tags read for one item and shows them in the activity's track-info dialog. The
 * title and description come from the item and the artist, album and year from the tags. The task
 * and pending-item references are cleared so the activity no longer tracks the finished fetch.
 */
package com.mivorio.dev137436.app339468;

final class Podcast7816_TrackTagsCallback implements TrackInfoCallback {
	private final Podcast7816 activity;
	private final AudioItem item;

	Podcast7816_TrackTagsCallback(final Podcast7816 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(final TrackInfo trackInfo) {
		// The getting-info dialog is removed before the info dialog is shown, so the two are never
		// both up.
		this.activity.removeDialog(Podcast7816.DIALOG_GETTING_TRACK_INFO);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null trackInfo still opens the dialog, but with artist, album and year blanked so
		// values from a previous track are not shown.
		if (trackInfo != null) {
			// Tag fields are copied as given, so a null artist, album or year stays null here
			// rather than becoming blank.
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is always blanked on this path, whatever a previous track left in
		// it.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackItem = null;
		this.activity.showDialog(Podcast7816.DIALOG_SHOWING_TRACK_INFO);
	}
}
