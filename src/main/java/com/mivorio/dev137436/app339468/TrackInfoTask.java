package com.mivorio.dev137436.app339468;

import android.os.AsyncTask;

/**
 * A background fetch of a track's info, cancelled with cancel(true) by the screen.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult> {
}
