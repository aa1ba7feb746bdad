package com.fenneto.bestcarsound;

import android.content.Intent;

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
        return Audioplayer_1590828050_7de3ddd8da_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590828050_7de3ddd8da_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemQuery.ItemCallback newItemCallback(AudioItem item) {
        return new Audioplayer_1590828050_7de3ddd8da$16(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1590828050_7de3ddd8da$18(this, item);
    }

    @Override
    Runnable newFailedRunnable() {
        return new Audioplayer_1590828050_7de3ddd8da$19(this);
    }

    static void access$2900(Audioplayer_1590828050_7de3ddd8da activity, AudioItem item, ItemResult result) {
        activity.showResult(new Audioplayer_1590828050_7de3ddd8da$17(activity, item), result);
    }

    static void access$4300(Audioplayer_1590828050_7de3ddd8da activity) {
        activity.trackInfoText = compose(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoUrl);
    }
}
