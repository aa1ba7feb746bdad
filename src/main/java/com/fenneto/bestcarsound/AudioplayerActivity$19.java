package com.fenneto.bestcarsound;

import android.widget.Toast;

final class AudioplayerActivity$19
	implements Runnable
{
	final AudioplayerActivity owner;

           AudioplayerActivity$19 (AudioplayerActivity audioplayer)
           {
               owner = audioplayer;
           }

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first, as on success; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
