package com.fenneto.bestcarsound;

final class Audioplayer_1590776725_c9efef9cd4$18 implements Runnable
{
    final Audioplayer_1590776725_c9efef9cd4 audioPlayer;
    final AudioItem item;

    Audioplayer_1590776725_c9efef9cd4$18(Audioplayer_1590776725_c9efef9cd4 audioPlayer, AudioItem item)
    {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the title and path. Every other field is blanked so values from an
     * earlier track do not appear.
     */
    public final void run()
    {
        audioPlayer.removeDialog(3);
        Audioplayer_1590776725_c9efef9cd4.access$4500(audioPlayer);
        Audioplayer_1590776725_c9efef9cd4.access$4700(audioPlayer);
        audioPlayer.trackTitle = item.title;
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackYear = "";
        audioPlayer.trackComment = "";
        audioPlayer.trackPath = item.path;
        Audioplayer_1590776725_c9efef9cd4.access$4300(audioPlayer);
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
