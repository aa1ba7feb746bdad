/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenneto.bestcarsound;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // No track-info fields are changed.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity whose dialog is removed; it also serves as the toast's context.
     */
    final Audioplayer_1590776725_b5f90ed4ae activity;

    TrackInfoFailedRunnable(Audioplayer_1590776725_b5f90ed4ae audioplayer)
    {
        activity = audioplayer;
    }
}
