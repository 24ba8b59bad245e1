package com.mivorio.dev137436.app339468;

import android.widget.Toast;

final class Podcast7816$18 implements Runnable {
	private final /* synthetic */ Podcast7816 this$0;

	Podcast7816$18(final Podcast7816 podcast) {
		this.this$0 = podcast;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
