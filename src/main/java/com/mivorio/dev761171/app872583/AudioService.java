package com.mivorio.dev761171.app872583;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** Called by the playlist managers' worker threads when a playlist was loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the playlist managers' worker threads with the playlist an expansion replaces. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
