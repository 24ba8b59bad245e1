/*
 * Runnable that finishes a failed track-info request on the given screen: it closes the
 * getting-track-info dialog, then shows a long toast saying the info could not be fetched.
 */
package com.mivorio.dev137436.app339468;

import android.widget.Toast;

final class Podcast7816_TrackInfoFailureToast implements Runnable {
	private final Podcast7816 activity;

	Podcast7816_TrackInfoFailureToast(final Podcast7816 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Podcast7816.DIALOG_GETTING_TRACK_INFO);
		// The getting-info dialog is removed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
