/*
 * Runs one file deletion through AsyncTask and passes the result back to the main thread through
 * the callback.
 */
package com.mivorio.dev886230.app1016302;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with off the main thread, then tells the callback
 * on the main thread whether the file was deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false when the file is missing or
        // cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, so the callback may touch views.
        callback.onResult(success);
    }
}
