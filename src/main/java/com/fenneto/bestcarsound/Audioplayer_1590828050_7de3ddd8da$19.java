package com.fenneto.bestcarsound;

import android.widget.Toast;

    final class Audioplayer_1590828050_7de3ddd8da$19 implements Runnable {
        
        final com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da this$0;
        
        Audioplayer_1590828050_7de3ddd8da$19(com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da itunesplayer) {
            super();
            this$0 = itunesplayer;
        }

        @Override
        public final void run() {
            // Only closes dialog 3 and shows a toast. The info fields and trackInfoLoaded are left
            // unchanged.
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
