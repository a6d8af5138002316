package com.mivorio.dev761171.app872583;

import android.widget.Toast;

final class Audio447267ToastRunnable
    implements Runnable
{

    final Audio447267 owner;

    Audio447267ToastRunnable(Audio447267 audio447267)
    {
        owner = audio447267;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first so the toast is not left behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
