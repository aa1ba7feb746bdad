package com.fenneto.bestcarsound;

final class AudioplayerActivity$18
	implements Runnable
{
	final AudioplayerActivity owner;
	final AudioItem item;

           AudioplayerActivity$18 (AudioplayerActivity audioplayer, AudioItem audioitem)
           {
                owner = audioplayer;
           item = audioitem;
           }

	/**
	 * Used when no track info is available. Only title and path come from the item; the other
	 * fields are cleared so nothing from an earlier track shows.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		AudioplayerActivity.access$4500(owner);
		AudioplayerActivity.access$4700(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackPath = item.path;
		AudioplayerActivity.access$4300(owner);
		owner.showTrackInfo = true;
		owner.showDialog(2);
	}
}
