package com.fenneto.bestcarsound;

/**
 * Shows dialog 2 with only the item's title and description, and clears the other fields.
 */
final class TrackInfoRunnable implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1590776725_b5f90ed4ae.access$4500(this$0);
        // Unlike TrackInfoCallbackImpl, access$4700 runs here before the fields are assigned.
        Audioplayer_1590776725_b5f90ed4ae.access$4700(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoAlbum = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoReleaseDate = "";
        this$0.trackInfoNotes = "";
        this$0.trackInfoDescription = item.description;
        Audioplayer_1590776725_b5f90ed4ae.access$4300(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1590776725_b5f90ed4ae this$0;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1590776725_b5f90ed4ae audioplayer, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer;
        item = audioitem;
    }
}
