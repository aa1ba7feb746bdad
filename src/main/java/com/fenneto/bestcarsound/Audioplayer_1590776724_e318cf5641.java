/*
 * A player screen that differs from AudioplayerActivity only in its manager and resources. Its
 * manager's load intent and playlist accessors go by other names, so the three overrides route to
 * them. The base track-info callbacks and fields are used unchanged.
 */
package com.fenneto.bestcarsound;

import android.content.Intent;

public class Audioplayer_1590776724_e318cf5641 extends AudioplayerActivity {

    public Audioplayer_1590776724_e318cf5641() {
        super(Audioplayer_1590776724_e318cf5641_PlaylistManager.class, Audioplayer_1590776724_e318cf5641_PlaylistManager.getActionPrefix(),
                R.string.Audioplayer_1590776724_e318cf5641_activity_title,
                R.array.Audioplayer_1590776724_e318cf5641_files, R.array.Audioplayer_1590776724_e318cf5641_titles,
                R.array.Audioplayer_1590776724_e318cf5641_descriptions, R.array.Audioplayer_1590776724_e318cf5641_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590776724_e318cf5641_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590776724_e318cf5641_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590776724_e318cf5641_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
