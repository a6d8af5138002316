/*
 * Reads the player type from the app's podcast preferences file, defaulting to STREAM when no
 * value is stored.
 */
package com.mivorio.dev761171.app872583;

import android.content.Context;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.mivorio.dev761171.app872583.Podcast", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
