/*
 * An AsyncTask: doInBackground deletes only the first path given and returns File.delete's result,
 * which onPostExecute passes to the callback on the main thread.
 */
package com.b.t.s.android.maker;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and hands the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // false covers both a missing file and a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
