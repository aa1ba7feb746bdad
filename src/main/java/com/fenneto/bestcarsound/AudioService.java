/*
 * Both hooks do the same thing: the most recent playlist handed over replaces the previous one in
 * a static field.
 */
package com.fenneto.bestcarsound;

/**
 * Keeps the playlist in play, as the playlist managers hand it over. Nothing here plays audio.
 */
public class AudioService {

    static Playlist playlist;

    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
