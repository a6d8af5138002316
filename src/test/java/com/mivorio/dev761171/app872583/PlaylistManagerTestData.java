/*
 * Builds the Audio447274 playlist from its resource arrays, saves it through
 * Playlist.PlaylistLoader as Audio447274_playlist.json, and returns it for comparison, so a test
 * can start with that file already on disk.
 */
package com.mivorio.dev761171.app872583;

import android.content.Context;

/** Saved playlists the tests start from. */
final class PlaylistManagerTestData {

    private PlaylistManagerTestData() {
    }

    static Playlist saved447274(Context context) throws java.io.IOException {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Audio447274/playlist_872583_761171_447274";
        Playlist playlist = builder.fromResources(context, R.array.Audio447274_track_files, R.array.Audio447274_track_titles,
                R.array.Audio447274_track_descriptions, R.array.Audio447274_track_types).build();
        new Playlist.PlaylistLoader(playlist).save(context, "Audio447274_playlist.json");
        return playlist;
    }
}
