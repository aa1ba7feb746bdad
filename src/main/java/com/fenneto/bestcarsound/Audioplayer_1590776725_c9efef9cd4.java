package com.fenneto.bestcarsound;

import android.content.Intent;

public class Audioplayer_1590776725_c9efef9cd4 extends AudioplayerActivity {

    // Set by this screen's track-info callbacks, beside the title, artist, album, comment and path
    // it shares with AudioplayerActivity.
    String lastErrorMessage;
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

    @Override
    ItemQuery.ItemCallback newItemCallback(AudioItem item) {
        return new Audioplayer_1590776725_c9efef9cd4$16(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1590776725_c9efef9cd4$18(this, item);
    }

    @Override
    Runnable newFailedRunnable() {
        return new Audioplayer_1590776725_c9efef9cd4$19(this);
    }

    static void access$2900(Audioplayer_1590776725_c9efef9cd4 activity, AudioItem item, ItemResult result) {
        activity.showResult(new Audioplayer_1590776725_c9efef9cd4$17(activity, item), result);
    }

    static void access$4300(Audioplayer_1590776725_c9efef9cd4 activity) {
        activity.trackInfoText = compose(activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackYear, activity.trackComment, activity.trackPath);
    }
}
