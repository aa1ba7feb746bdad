/*
 * Shows track info for one AudioItem without any lookup result: after removing dialog 3 and the
 * item query, it fills the activity's trackInfo fields from the item's title and description only,
 * blanks album, artist, release date and notes, composes the text and shows dialog 2.
 */
package com.fenneto.bestcarsound;

final class TrackInfoRunnable implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1590776725_b5f90ed4ae.clearItemQuery(activity);
        // Unlike TrackInfoCallbackImpl, removeTrackInfoDialog runs here before the fields are
        // assigned.
        Audioplayer_1590776725_b5f90ed4ae.removeTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoReleaseDate = "";
        activity.trackInfoNotes = "";
        activity.trackInfoDescription = item.description;
        Audioplayer_1590776725_b5f90ed4ae.composeTrackInfoText(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    final Audioplayer_1590776725_b5f90ed4ae activity;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1590776725_b5f90ed4ae audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }
}
