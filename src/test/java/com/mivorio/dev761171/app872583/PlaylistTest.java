/*
 * Tests Playlist's index moves, repeat modes and shuffle on the four-item Audio447267 playlist
 * built by playlist447267, which PlaylistScreenTest also reuses.
 */
package com.mivorio.dev761171.app872583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist playlist447267() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio447267/playlist_872583_761171_447267";
        return builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio447267_track_files,
                R.array.Audio447267_track_titles, R.array.Audio447267_track_descriptions, R.array.Audio447267_track_types).build();
    }

    @Test
    public void indexMovesStayInsideTheList() {
        Playlist playlist = playlist447267();
        // A new playlist has no current item, and the first next moves to 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertTrue(playlist.isCurrentIndex(2));
        assertTrue(playlist.previous());
        assertEquals("Morning tone", playlist.getCurrentItem().title);
        // An index outside 0 to 3 resets the current index to -1.
        playlist.setCurrentIndex(9);
        assertEquals(-1, playlist.getCurrentIndex());
        // With four items, index 4 is past the end and gives null, as index -1 does for getUri.
        assertNull(playlist.getItem(4));
        assertNull(playlist.getUri(-1));
        // indexOfUri gives the item's position, or -1 when no item has that URI.
        assertEquals(2, playlist.indexOfUri("http://localhost:8372/stream"));
        assertEquals(-1, playlist.indexOfUri("nowhere"));
        assertEquals("Audio447267", playlist.folder);
    }

    @Test
    public void repeatModesDecideTheEnds() {
        Playlist playlist = playlist447267();
        playlist.setCurrentIndex(3);
        // With no repeat, an automatic next at the last index (3) fails and stays put, and
        // previous at 0 fails.
        assertFalse(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        // All tracks wraps both ways: previous from 0 goes to 3, and next from 3 goes to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // One track keeps an automatic next on the same item, while a manual next still advances
        // from 0 to 1.
        assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleReordersThePlayNotTheRows() {
        Playlist playlist = playlist447267();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle changes the play order but not getItem's positions. Walking next from index 1
        // until it fails visits all four indexes.
        playlist.shuffle();
        assertEquals("Chime", playlist.getItem(0).title);
        assertEquals("Tone Talk", playlist.getItem(3).title);
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.Trigger.MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(4, visited.size());

        Playlist copy = playlist447267();
        assertFalse(copy.sharesOrderWith(null));
        assertTrue(playlist.sharesOrderWith(playlist));
    }
}
