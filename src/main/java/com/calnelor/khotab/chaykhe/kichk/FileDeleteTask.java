/*
 * Runs File.delete in doInBackground and passes its boolean to the callback in onPostExecute, on
 * the main thread.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        // The callback must not be null; onPostExecute calls it without a check.
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. false covers both a missing file and a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onDeleted(deleted);
    }
}
