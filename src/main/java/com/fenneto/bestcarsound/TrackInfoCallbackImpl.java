package com.fenneto.bestcarsound;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audioplayer_1590776725_b5f90ed4ae this$0;
    final AudioItem item;

    TrackInfoCallbackImpl(Audioplayer_1590776725_b5f90ed4ae audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1590776725_b5f90ed4ae.access$4500(this$0);
        this$0.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with album, artist and release date set to empty
        // strings.
        if(trackinfo != null)
        {
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoReleaseDate = trackinfo.releaseDate;
        } else
        {
            this$0.trackInfoAlbum = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoReleaseDate = "";
        }
        this$0.trackInfoNotes = "";
        this$0.trackInfoDescription = item.description;
        Audioplayer_1590776725_b5f90ed4ae.access$4300(this$0);
        // All track-info fields are assigned before access$4700 and showDialog(2).
        this$0.trackInfoReady = true;
        Audioplayer_1590776725_b5f90ed4ae.access$4700(this$0);
        this$0.showDialog(2);
    }
}
