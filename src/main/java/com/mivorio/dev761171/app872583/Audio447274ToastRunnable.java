/*
 * Runnable that removes dialog 3 on the owner and shows a long toast saying the track info could
 * not be fetched; the owner also serves as the toast's Context.
 */
package com.mivorio.dev761171.app872583;

import android.widget.Toast;

final class Audio447274ToastRunnable implements Runnable
{
	final Audio447274 owner;
		
	Audio447274ToastRunnable(Audio447274 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
