package com.fenneto.bestcarsound;

    final class Audioplayer_1590828050_7de3ddd8da$17 implements TrackInfoCallback {
        
        final com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da this$0;
        final AudioItem val$audioItem;
        
        Audioplayer_1590828050_7de3ddd8da$17(com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da itunesplayer, final AudioItem val$audioItem) {
            super();
            this$0 = itunesplayer;
            this.val$audioItem = val$audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo GetiTunesTrackInfoResult1) {
            // Dialog 3 is removed before the outer state is touched, and dialog 2 is shown last.
            this$0.removeDialog(3);
            com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da.access$4500(this$0);
            this$0.infoTitle = val$audioItem.title;
            // A null result leaves empty strings instead of nulls in the info fields.
            if (GetiTunesTrackInfoResult1 != null) {
                this$0.infoArtist = GetiTunesTrackInfoResult1.artist;
                this$0.infoAlbum = GetiTunesTrackInfoResult1.album;
                this$0.infoGenre = GetiTunesTrackInfoResult1.genre;
            } else {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoGenre = "";
            }
            // The comment is always blank, whatever the result.
            this$0.infoComment = "";
            this$0.infoUrl = val$audioItem.url;
            com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da.access$4300(this$0);
            // Set before showDialog, so dialog creation already sees the info as loaded.
            this$0.trackInfoLoaded = true;
            com.fenneto.bestcarsound.Audioplayer_1590828050_7de3ddd8da.access$4700(this$0);
            this$0.showDialog(2);
        }
    }
