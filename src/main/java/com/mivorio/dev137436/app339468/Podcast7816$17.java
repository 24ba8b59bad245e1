package com.mivorio.dev137436.app339468;

final class Podcast7816$17 implements Runnable {
	private final /* synthetic */ Podcast7816 this$0;
	private final /* synthetic */ AudioItem val$item;

	Podcast7816$17(final Podcast7816 podcast, final AudioItem item) {
		this.this$0 = podcast;
		val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Podcast7816.access$4600(this.this$0);
		Podcast7816.access$4800(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Podcast7816.access$4400(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
