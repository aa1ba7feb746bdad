package com.fenneto.bestcarsound;

    final class Audioplayer_1590828050_7de3ddd8da$18 implements Runnable {
        
        final com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da this$0;
        final AudioItem val$audioItem;
        
        Audioplayer_1590828050_7de3ddd8da$18(com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da itunesplayer, final AudioItem val$audioItem) {
            super();
            this$0 = itunesplayer;
            this.val$audioItem = val$audioItem;
        }

        @Override
        public final void run() {
            // Same outcome as a null TrackInfo: only title and url come from the item, and every
            // other field is blank.
            this$0.removeDialog(3);
            com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da.access$4500(this$0);
            com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da.access$4700(this$0);
            this$0.infoTitle = val$audioItem.title;
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
            this$0.infoComment = "";
            this$0.infoUrl = val$audioItem.url;
            com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da.access$4300(this$0);
            // Marked loaded even though no metadata was fetched.
            this$0.trackInfoLoaded = true;
            this$0.showDialog(2);
        }
    }
