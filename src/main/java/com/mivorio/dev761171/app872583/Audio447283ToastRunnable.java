package com.mivorio.dev761171.app872583;

import android.widget.Toast;

final class Audio447283ToastRunnable implements Runnable {

	final Audio447283 outer;

	Audio447283ToastRunnable(final Audio447283 audio447283) {
		outer = audio447283;
	}

	@Override
	public final void run() {
		// Removes the progress dialog, then reports the failure with a long toast.
		outer.removeDialog(Audio447283.DID_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
