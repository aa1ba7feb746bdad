/*
 * Hands the outcome of an item query for one AudioItem back to the
 * Audioplayer_1590776725_b5f90ed4ae activity: results go to deliverTrackInfo together with the
 * item, and only error codes -3 and -1 store the error message on the activity.
 */
package com.fenneto.bestcarsound;

final class AudioItemCallback implements ItemQuery.ItemCallback {
    final Audioplayer_1590776725_b5f90ed4ae activity;
    final AudioItem item;

    AudioItemCallback(Audioplayer_1590776725_b5f90ed4ae audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(ItemResult itemresult)
    {
        Audioplayer_1590776725_b5f90ed4ae.deliverTrackInfo(activity, item, itemresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Any other code returns without touching itemStatusMessage.
        if(code != -3 && code != -1)
            return;
        else
            activity.itemStatusMessage = message;
        return;
    }
}
