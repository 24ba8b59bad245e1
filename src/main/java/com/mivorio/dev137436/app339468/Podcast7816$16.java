package com.mivorio.dev137436.app339468;

final class Podcast7816$16 implements TrackInfoCallback {
	private final /* synthetic */ Podcast7816 this$0;
	private final /* synthetic */ AudioItem val$item;

	Podcast7816$16(final Podcast7816 podcast, final AudioItem item) {
		this.this$0 = podcast;
		val$item = item;
	}

	@Override
	public final void onTrackInfoReceived(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never both up.
		this.this$0.removeDialog(3);
		Podcast7816.access$4600(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null trackInfo still opens the dialog, but with artist, album and year blanked so
		// values from a previous track are not shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Podcast7816.access$4400(this.this$0);
		this.this$0.showingTrackInfo = true;
		Podcast7816.access$4800(this.this$0);
		this.this$0.showDialog(2);
	}
}
