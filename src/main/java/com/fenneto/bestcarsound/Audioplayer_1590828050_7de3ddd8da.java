/*
 * Wires one playlist's resources and its playlist manager into AudioplayerActivity, and turns a
 * track-info lookup into this screen's info fields and dialogs. The base class asks this class for
 * three handlers: an ItemCallback, a no-info runnable and a failed runnable. A result goes from
 * ItemQueryCallback through deliverTrackInfo to showResult, paired with a TrackInfoDialogCallback.
 * That callback, like NoInfoRunnable, fills the six info fields, composes trackInfoText from them,
 * sets trackInfoLoaded and shows dialog 2. FailedRunnable only closes dialog 3 and shows a toast.
 * All three paths begin by removing dialog 3 and share the info fields as their state.
 */
package com.fenneto.bestcarsound;

import android.content.Intent;
import android.widget.Toast;

public class Audioplayer_1590828050_7de3ddd8da extends AudioplayerActivity {

    // Set by this screen's track-info callbacks, beside the errorMessage of AudioplayerActivity.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean trackInfoLoaded;

    public Audioplayer_1590828050_7de3ddd8da() {
        // Every resource is passed by id from this screen's own arrays. The manager class and its
        // action prefix tie this screen to that manager.
        super(Audioplayer_1590828050_7de3ddd8da_PlaylistManager.class, Audioplayer_1590828050_7de3ddd8da_PlaylistManager.getActionPrefix(),
                R.string.Audioplayer_1590828050_7de3ddd8da_activity_title,
                R.array.Audioplayer_1590828050_7de3ddd8da_files, R.array.Audioplayer_1590828050_7de3ddd8da_titles,
                R.array.Audioplayer_1590828050_7de3ddd8da_descriptions, R.array.Audioplayer_1590828050_7de3ddd8da_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590828050_7de3ddd8da_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        // Both reads and writes go through the manager's static methods, so the current playlist
        // is not held in a field of this activity.
        return Audioplayer_1590828050_7de3ddd8da_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590828050_7de3ddd8da_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemQuery.ItemCallback newItemCallback(AudioItem item) {
        // The item is captured when the callback is made, so a result stays paired with the item
        // that was asked for, even if another lookup starts later.
        return new ItemQueryCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new NoInfoRunnable(this, item);
    }

    @Override
    Runnable newFailedRunnable() {
        return new FailedRunnable(this);
    }

    /**
     * These static helpers take the activity as an argument. The nested classes hold it in a field
     * and call them.
     */
    static void deliverTrackInfo(Audioplayer_1590828050_7de3ddd8da activity, AudioItem item, ItemResult result) {
        activity.showResult(new TrackInfoDialogCallback(activity, item), result);
    }

    static void composeTrackInfoText(Audioplayer_1590828050_7de3ddd8da activity) {
        // The six fields are passed in the order title, artist, album, genre, comment, url. Both
        // fill paths set all six before calling this, so the text never mixes in fields from an
        // earlier item.
        activity.trackInfoText = compose(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoUrl);
    }

    /**
     * ItemQuery calls this on its own worker thread, not on the UI thread.
     */
    static final class ItemQueryCallback implements ItemQuery.ItemCallback {
        final Audioplayer_1590828050_7de3ddd8da activity;
        final AudioItem item;

        ItemQueryCallback(Audioplayer_1590828050_7de3ddd8da activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(final ItemResult result) {
            // Forwards the result together with the item captured when this callback was made.
            Audioplayer_1590828050_7de3ddd8da.deliverTrackInfo(activity, item, result);
        }

        /**
         * In ItemQuery, -1 means the file is missing and -3 means it could not be read. In both
         * cases ItemQuery then posts its failed runnable to the UI thread, so the stored message
         * goes along with the toast.
         */
        @Override
        public final void onError(final String message, final int code) {
            // Only these two codes store the message. All other error codes are ignored.
            if (code == -3 || code == -1) {
                activity.errorMessage = message;
            }
        }
    }

    /**
     * Bound to one item. The item supplies the title and url, and the TrackInfo supplies only
     * artist, album and genre.
     */
    static final class TrackInfoDialogCallback implements TrackInfoCallback {
        final Audioplayer_1590828050_7de3ddd8da activity;
        final AudioItem item;

        TrackInfoDialogCallback(Audioplayer_1590828050_7de3ddd8da activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Dialog 3 is removed before the outer state is touched, and dialog 2 is shown last.
            activity.removeDialog(3);
            Audioplayer_1590828050_7de3ddd8da.clearItemQuery(activity);
            // Title and url always come from the item, never from the TrackInfo.
            activity.infoTitle = item.title;
            // A null result leaves empty strings instead of nulls in the info fields.
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoGenre = info.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            // The comment is always blank, whatever the result.
            activity.infoComment = "";
            activity.infoUrl = item.url;
            // Runs only after all six fields are assigned, so trackInfoText describes this item.
            Audioplayer_1590828050_7de3ddd8da.composeTrackInfoText(activity);
            // Set before showDialog, so dialog creation already sees the info as loaded.
            activity.trackInfoLoaded = true;
            Audioplayer_1590828050_7de3ddd8da.removeTrackInfoDialog(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Gives the same fields as a null TrackInfo. The difference is that removeTrackInfoDialog runs
     * before the fields are filled instead of after the text is composed.
     */
    static final class NoInfoRunnable implements Runnable {
        final Audioplayer_1590828050_7de3ddd8da activity;
        final AudioItem item;

        NoInfoRunnable(Audioplayer_1590828050_7de3ddd8da activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same outcome as a null TrackInfo: only title and url come from the item, and every
            // other field is blank.
            activity.removeDialog(3);
            Audioplayer_1590828050_7de3ddd8da.clearItemQuery(activity);
            Audioplayer_1590828050_7de3ddd8da.removeTrackInfoDialog(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoUrl = item.url;
            Audioplayer_1590828050_7de3ddd8da.composeTrackInfoText(activity);
            // Marked loaded even though no metadata was fetched.
            activity.trackInfoLoaded = true;
            activity.showDialog(2);
        }
    }

    /**
     * Holds only the activity, because a failure has no item fields to fill.
     */
    static final class FailedRunnable implements Runnable {
        final Audioplayer_1590828050_7de3ddd8da activity;

        FailedRunnable(Audioplayer_1590828050_7de3ddd8da activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only closes dialog 3 and shows a toast. The info fields and trackInfoLoaded are left
            // unchanged.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
