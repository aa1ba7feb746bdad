package com.fenneto.bestcarsound;

import android.widget.Toast;

final class Audioplayer_1590776725_c9efef9cd4$19 implements Runnable
{
    final Audioplayer_1590776725_c9efef9cd4 audioPlayer;

    Audioplayer_1590776725_c9efef9cd4$19(Audioplayer_1590776725_c9efef9cd4 audioPlayer)
    {
        this.audioPlayer = audioPlayer;
    }

    public final void run()
    {
        audioPlayer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No track fields change and dialog 2 is not shown.
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
    }
}
