package com.fenneto.bestcarsound;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No track-info fields are changed.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1590776725_b5f90ed4ae this$0;

    TrackInfoFailedRunnable(Audioplayer_1590776725_b5f90ed4ae audioplayer)
    {
        super();
        this$0 = audioplayer;
    }
}
