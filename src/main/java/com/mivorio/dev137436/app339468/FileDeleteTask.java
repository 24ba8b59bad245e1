/*
 * Only the first path is used. An empty array, a null path or a failed File.delete all give false,
 * which onPostExecute passes on to the callback.
 */
package com.mivorio.dev137436.app339468;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the UI thread and reports the outcome on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The short-circuit order keeps paths[0] from being read when the array is empty, and
        // keeps a File from being built from null.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // doInBackground always returns a non-null Boolean, so unboxing it here cannot throw.
        callback.onResult(success);
    }
}
