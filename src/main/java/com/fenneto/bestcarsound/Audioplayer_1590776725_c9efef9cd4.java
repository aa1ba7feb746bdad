/*
 * A player screen whose track info shows the year in place of the genre. It keeps the base title,
 * artist, album, comment and path fields and adds trackYear. It declares nested classes with the
 * base class's names; inside this class those names mean its own classes, which hide the inherited
 * ones, so the factory overrides here return them. Its callbacks call this class's static helpers
 * by name, so the text is composed with the year.
 */
package com.fenneto.bestcarsound;

import android.content.Intent;
import android.widget.Toast;

public class Audioplayer_1590776725_c9efef9cd4 extends AudioplayerActivity {

    // Set by this screen's track-info callbacks, beside the title, artist, album, comment and path
    // it shares with AudioplayerActivity.
    String lastErrorMessage;
    /**
     * Filled from TrackInfo.year by the dialog callback and blanked on the no-info path.
     */
    String trackYear;
    boolean showingTrackInfo;

    public Audioplayer_1590776725_c9efef9cd4() {
        super(Audioplayer_1590776725_c9efef9cd4_PlaylistManager.class, Audioplayer_1590776725_c9efef9cd4_PlaylistManager.getActionPrefix(),
                R.string.Audioplayer_1590776725_c9efef9cd4_activity_title,
                R.array.Audioplayer_1590776725_c9efef9cd4_files, R.array.Audioplayer_1590776725_c9efef9cd4_titles,
                R.array.Audioplayer_1590776725_c9efef9cd4_descriptions, R.array.Audioplayer_1590776725_c9efef9cd4_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590776725_c9efef9cd4_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590776725_c9efef9cd4_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590776725_c9efef9cd4_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * Without this override the base factory would still create
     * AudioplayerActivity.ItemQueryCallback, which writes the base errorMessage and composes text
     * with the genre.
     */
    @Override
    ItemQuery.ItemCallback newItemCallback(AudioItem item) {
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
     * Same pattern as the base helper, but with this class's dialog callback, reached only through
     * this class's ItemQueryCallback.
     */
    static void deliverTrackInfo(Audioplayer_1590776725_c9efef9cd4 activity, AudioItem item, ItemResult result) {
        activity.showResult(new TrackInfoDialogCallback(activity, item), result);
    }

    static void composeTrackInfoText(Audioplayer_1590776725_c9efef9cd4 activity) {
        // Title, artist, album, year, comment, path; e.g. a track with only title "Intro" and path
        // "/c/a.mp3" gives "Intro\n/c/a.mp3".
        activity.trackInfoText = compose(activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackYear, activity.trackComment, activity.trackPath);
    }

    /**
     * Links an ItemQuery to this screen: results go to the dialog callback on the UI thread, and
     * errors are filtered by code.
     */
    static final class ItemQueryCallback implements ItemQuery.ItemCallback {
        final Audioplayer_1590776725_c9efef9cd4 audioPlayer;
        final AudioItem item;

        ItemQueryCallback(Audioplayer_1590776725_c9efef9cd4 audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        public final void onResult(ItemResult result) {
            // Routed through showResult, so the dialog callback runs on the UI thread.
            Audioplayer_1590776725_c9efef9cd4.deliverTrackInfo(audioPlayer, item, result);
        }

        /**
         * The message is kept only for error codes -3 and -1; other codes are dropped without a trace.
         */
        public final void onError(String message, int code) {
            if (code == -3 || code == -1) {
                audioPlayer.lastErrorMessage = message;
            }
        }
    }

    /**
     * Runs on the UI thread by way of showResult and turns one TrackInfo into dialog 2.
     */
    static final class TrackInfoDialogCallback implements TrackInfoCallback {
        final Audioplayer_1590776725_c9efef9cd4 audioPlayer;
        final AudioItem item;

        TrackInfoDialogCallback(Audioplayer_1590776725_c9efef9cd4 audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown. A null info still opens the dialog, with
            // artist, album and year blanked.
            audioPlayer.removeDialog(3);
            // The query has finished, so the screen's reference to it is dropped.
            Audioplayer_1590776725_c9efef9cd4.clearItemQuery(audioPlayer);
            audioPlayer.trackTitle = item.title;
            if (null != info) {
                audioPlayer.trackArtist = info.artist;
                audioPlayer.trackAlbum = info.album;
                audioPlayer.trackYear = info.year;
            } else {
                audioPlayer.trackArtist = "";
                audioPlayer.trackAlbum = "";
                audioPlayer.trackYear = "";
            }
            // The comment is always cleared, so text from an earlier track never shows.
            audioPlayer.trackComment = "";
            // item.path was set by requestTrackInfo just before the query started.
            audioPlayer.trackPath = item.path;
            Audioplayer_1590776725_c9efef9cd4.composeTrackInfoText(audioPlayer);
            // This is set before showDialog(2), so anything that runs while the dialog is created sees
            // it as true.
            audioPlayer.showingTrackInfo = true;
            // Dialog 2 is kept after its first creation, so it is removed here to make
            // showDialog(2) rebuild it from the new trackInfoText.
            Audioplayer_1590776725_c9efef9cd4.removeTrackInfoDialog(audioPlayer);
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Used when the tapped track has no cached file, so there is nothing to query.
     */
    static final class NoInfoRunnable implements Runnable {
        final Audioplayer_1590776725_c9efef9cd4 audioPlayer;
        final AudioItem item;

        NoInfoRunnable(Audioplayer_1590776725_c9efef9cd4 audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        /**
         * Shows dialog 2 with only the title and path. Every other field is blanked so values from an
         * earlier track do not appear.
         */
        public final void run() {
            audioPlayer.removeDialog(3);
            Audioplayer_1590776725_c9efef9cd4.clearItemQuery(audioPlayer);
            // Removed before the fields change; this is harmless, because onCreateDialog runs only
            // inside showDialog(2) at the end.
            Audioplayer_1590776725_c9efef9cd4.removeTrackInfoDialog(audioPlayer);
            audioPlayer.trackTitle = item.title;
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackYear = "";
            audioPlayer.trackComment = "";
            audioPlayer.trackPath = item.path;
            Audioplayer_1590776725_c9efef9cd4.composeTrackInfoText(audioPlayer);
            audioPlayer.showingTrackInfo = true;
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Used when the query fails; the factory override above hands it to ItemQuery.
     */
    static final class FailedRunnable implements Runnable {
        final Audioplayer_1590776725_c9efef9cd4 audioPlayer;

        FailedRunnable(Audioplayer_1590776725_c9efef9cd4 audioPlayer) {
            this.audioPlayer = audioPlayer;
        }

        public final void run() {
            audioPlayer.removeDialog(3);
            // No track fields change and dialog 2 is not shown.
            Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
