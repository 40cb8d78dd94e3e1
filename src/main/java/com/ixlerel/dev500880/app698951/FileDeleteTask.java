package com.ixlerel.dev500880.app698951;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the listener, on the main thread, whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Every path is tried, even after a failure. The result is false if any delete fails, and
        // true when no paths are given.
        boolean deleted = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
