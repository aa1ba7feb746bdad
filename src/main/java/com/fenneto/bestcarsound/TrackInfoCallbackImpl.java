/*
 * Shows track info for one AudioItem once a lookup answers: it removes dialog 3, clears the
 * activity's item query, fills every trackInfo field from the item and the result, composes the
 * text, marks it ready, then replaces the track-info dialog with dialog 2.
 */
package com.fenneto.bestcarsound;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audioplayer_1590776725_b5f90ed4ae activity;
    final AudioItem item;

    TrackInfoCallbackImpl(Audioplayer_1590776725_b5f90ed4ae audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer_1590776725_b5f90ed4ae.clearItemQuery(activity);
        activity.trackInfoTitle = item.title;
        // A null result sets album, artist and release date to empty strings, so none of them
        // keeps a value from an earlier track.
        if(trackinfo != null)
        {
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoReleaseDate = trackinfo.releaseDate;
        } else
        {
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoReleaseDate = "";
        }
        activity.trackInfoNotes = "";
        activity.trackInfoDescription = item.description;
        Audioplayer_1590776725_b5f90ed4ae.composeTrackInfoText(activity);
        // All track-info fields are assigned before removeTrackInfoDialog and showDialog(2).
        activity.trackInfoReady = true;
        Audioplayer_1590776725_b5f90ed4ae.removeTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
