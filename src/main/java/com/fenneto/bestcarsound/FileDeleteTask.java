/*
 * Runs File.delete on an AsyncTask worker thread and passes the boolean back to the listener on
 * the main thread.
 */
package com.fenneto.bestcarsound;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given off the main thread, then reports whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onComplete(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false when the file is absent or cannot be
        // removed, including a directory that is not empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Called on the main thread, so the listener may touch views.
        listener.onComplete(success);
    }
}
