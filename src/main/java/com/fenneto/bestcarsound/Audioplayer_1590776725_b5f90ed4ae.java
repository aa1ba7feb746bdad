/*
 * A player screen with its own manager and resources. Its three factories hand out this screen's
 * own callback classes, and its static helpers compose dialog 2's text from the fields declared
 * here rather than the base ones.
 */
package com.fenneto.bestcarsound;

import android.content.Intent;

public class Audioplayer_1590776725_b5f90ed4ae extends AudioplayerActivity {

    // Set by this screen's track-info callbacks.
    String itemStatusMessage;
    /**
     * Counterparts of the base track fields, with release date, notes and description in place of
     * genre, comment and path.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoReleaseDate;
    String trackInfoNotes;
    String trackInfoDescription;
    boolean trackInfoReady;

    public Audioplayer_1590776725_b5f90ed4ae() {
        super(Audioplayer_1590776725_b5f90ed4ae_PlaylistManager.class, Audioplayer_1590776725_b5f90ed4ae_PlaylistManager.getActionPrefix(),
                R.string.Audioplayer_1590776725_b5f90ed4ae_activity_title,
                R.array.Audioplayer_1590776725_b5f90ed4ae_files, R.array.Audioplayer_1590776725_b5f90ed4ae_titles,
                R.array.Audioplayer_1590776725_b5f90ed4ae_descriptions, R.array.Audioplayer_1590776725_b5f90ed4ae_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590776725_b5f90ed4ae_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590776725_b5f90ed4ae_PlaylistManager.getPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590776725_b5f90ed4ae_PlaylistManager.setPlaylist(playlist);
    }

    /**
     * Overridden, so the base class's requestTrackInfo creates these classes for this screen.
     */
    @Override
    ItemQuery.ItemCallback newItemCallback(AudioItem item) {
        return new AudioItemCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable newFailedRunnable() {
        return new TrackInfoFailedRunnable(this);
    }

    /**
     * A separate static method that takes this class, not an override; only code that names this
     * class calls it.
     */
    static void deliverTrackInfo(Audioplayer_1590776725_b5f90ed4ae activity, AudioItem item, ItemResult result) {
        activity.showResult(new TrackInfoCallbackImpl(activity, item), result);
    }

    /**
     * Order is title, artist, album, release date, notes, description; e.g. a track with only
     * title and notes set gives "title\nnotes".
     */
    static void composeTrackInfoText(Audioplayer_1590776725_b5f90ed4ae activity) {
        activity.trackInfoText = compose(activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
                activity.trackInfoReleaseDate, activity.trackInfoNotes, activity.trackInfoDescription);
    }
}
