package com.fenneto.bestcarsound;

    final class Audioplayer_1590828050_7de3ddd8da$16 implements ItemQuery.ItemCallback {
        
        final com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da this$0;
        final AudioItem val$audioItem;
        
        Audioplayer_1590828050_7de3ddd8da$16(com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da itunesplayer, final AudioItem val$audioItem) {
            super();
            this$0 = itunesplayer;
            this.val$audioItem = val$audioItem;
        }

        @Override
        public final void onResult(final ItemResult GetiTunesItemResult1) {
            // Forwards the result together with the item captured when this callback was made.
            com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da.access$2900(this$0, val$audioItem, GetiTunesItemResult1);
        }

        @Override
        public final void onError(final String s, final int n) {
            // Only these two codes store the message. All other error codes are ignored.
            if (n == -3 || n == -1) {
                this$0.errorMessage = s;
            }
        }
    }
