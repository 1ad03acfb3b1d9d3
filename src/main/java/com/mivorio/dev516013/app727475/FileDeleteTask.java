/*
 * Runs File.delete on AsyncTask's background thread and passes its boolean to the optional
 * callback in onPostExecute, on the main thread.
 */
package com.mivorio.dev516013.app727475;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the result on the main thread. */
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
        // Only the first path is used. delete() answers false both when the file is missing and
        // when it cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback may be null, and the result is then dropped.
        if (callback != null) callback.onResult(result);
    }
}
