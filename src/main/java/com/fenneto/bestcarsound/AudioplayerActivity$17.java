package com.fenneto.bestcarsound;

final class AudioplayerActivity$17
	implements TrackInfoCallback
{
	final AudioplayerActivity owner;
	final AudioItem item;

           AudioplayerActivity$17 (AudioplayerActivity audioplayer, AudioItem audioitem)
           {
                owner = audioplayer;
               item = audioitem;
           }

	/**
	 * Dialog 3 is removed before dialog 2 shows the details. A null info blanks artist, album and
	 * genre so values from an earlier track do not remain; the comment is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		AudioplayerActivity.access$4500(owner);
		owner.trackTitle = item.title;
		if (info != null)
		{
							owner.trackArtist = info.artist;
			owner.trackAlbum 	= info.album;
			owner.trackGenre 	= info.genre;
		}
		else
		{
					owner.trackArtist = "";
			owner.trackAlbum 		= "";
			owner.trackGenre 	= "";
		}
				owner.trackComment = "";
		owner.trackPath 		= item.path;
		AudioplayerActivity.access$4300(owner);
		owner.showTrackInfo = true;
		AudioplayerActivity.access$4700(owner);
		owner.showDialog(2);
	}
}
