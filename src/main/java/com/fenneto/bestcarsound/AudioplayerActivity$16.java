package com.fenneto.bestcarsound;

/**
 * Callback for an item query on one audio item.
 */
final class AudioplayerActivity$16
	implements ItemQuery.ItemCallback
{
	final AudioplayerActivity owner;
	final AudioItem item;

           AudioplayerActivity$16 (AudioplayerActivity audioplayer, AudioItem audioitem)
           {
                owner = audioplayer;
               item = audioitem;
           }

	@Override
	public final void onResult(ItemResult result)
	{
		AudioplayerActivity.access$2900(this.owner, item, result);
	}

	@Override
	public final void onError(String error, int code)
	{
		// Only codes -3 and -1 store the message on the activity; other codes are ignored.
		if (code == -3 || code == -1)
		{
			owner.errorMessage = error;
		}
	}
}
