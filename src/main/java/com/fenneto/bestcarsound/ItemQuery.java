/*
 * Looks up a track's metadata on a worker thread. run checks that the file exists, reads five tags
 * with MediaMetadataRetriever, and hands an ItemResult to the callback. The callback is invoked on
 * this worker thread. Only the failed runnable is posted to the UI thread. Once a retriever has
 * been created, it is released on every path.
 */
package com.fenneto.bestcarsound;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of a cached track's file on its own thread. The callback gets the result, or an
 * error: -1 when the file is missing, -3 when it can't be read; after an error the failed runnable
 * runs on the activity's UI thread.
 */
final class ItemQuery extends Thread {

    interface ItemCallback {
        void onResult(ItemResult result);

        void onError(String message, int code);
    }

    private final Activity activity;
    private final String path;
    private final ItemCallback callback;
    private final Runnable failed;

    ItemQuery(Activity activity, String path, ItemCallback callback, Runnable failed) {
        this.activity = activity;
        this.path = path;
        this.callback = callback;
        this.failed = failed;
    }

    @Override
    public void run() {
        // Checked before the retriever is created, so a missing file never allocates one.
        if (!new File(path).exists()) {
            callback.onError("File not found: " + path, -1);
            activity.runOnUiThread(failed);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws IllegalArgumentException or another RuntimeException for a file
            // it cannot open, and the catch below turns that into code -3.
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.releaseDate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            // A RuntimeException thrown from onResult itself is inside the try, so it is also
            // reported as -3.
            callback.onResult(new ItemResult(info));
        } catch (RuntimeException e) {
            callback.onError("Unable to read " + path + ": " + e.getMessage(), -3);
            activity.runOnUiThread(failed);
        } finally {
            try {
                // release is declared to throw IOException. That exception is only printed, so it
                // cannot hide a callback already made.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the file lacks comes back null and becomes "", so the five fields set above are
        // never null.
        return null != value ? value : "";
    }
}
