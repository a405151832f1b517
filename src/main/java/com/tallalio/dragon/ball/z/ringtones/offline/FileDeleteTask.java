/*
 * Deletes files off the main thread: execute() passes the paths to doInBackground, and
 * onPostExecute hands the combined result to the callback, if one was given, back on the main
 * thread.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the callback whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (final String path : paths) {
            // The non-short-circuit &= still tries every path after a failure; any path that is
            // not removed, a missing one included, makes the result false, and no paths gives
            // true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
