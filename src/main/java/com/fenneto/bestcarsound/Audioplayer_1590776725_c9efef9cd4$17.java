package com.fenneto.bestcarsound;

final class Audioplayer_1590776725_c9efef9cd4$17 implements TrackInfoCallback
{
    final Audioplayer_1590776725_c9efef9cd4 audioPlayer;
    final AudioItem item;

    Audioplayer_1590776725_c9efef9cd4$17(Audioplayer_1590776725_c9efef9cd4 audioPlayer, AudioItem item)
    {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null info still opens the dialog, with
        // artist, album and year blanked.
        audioPlayer.removeDialog(3);
        Audioplayer_1590776725_c9efef9cd4.access$4500(audioPlayer);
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
        audioPlayer.trackPath = item.path;
        Audioplayer_1590776725_c9efef9cd4.access$4300(audioPlayer);
        // This is set before showDialog(2), so anything that runs while the dialog is created sees
        // it as true.
        audioPlayer.showingTrackInfo = true;
        Audioplayer_1590776725_c9efef9cd4.access$4700(audioPlayer);
        audioPlayer.showDialog(2);
    }
}
