/*
 * Runs the playlist-screen tests for Audio447277 plus two of its own, each of which launches and
 * destroys the screen once so that the next launch loads the playlist from its file. One checks
 * that a shuffle turned on in the first launch still applies to the loaded playlist, the other
 * that the player's notification opens Audio447277.
 */
package com.mivorio.dev761171.app872583;

import static com.mivorio.dev761171.app872583.ScreenDriver.player;
import static com.mivorio.dev761171.app872583.ScreenDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio447277Test extends PlaylistScreenTest<Audio447277> {

    public Audio447277Test() {
        super(Audio447277.class);
    }

    /** The playlist loaded from its file at the next start plays in a shuffled order. */
    @Test
    public void aStoredShufflePlaysTheLoadedPlaylistOutOfRowOrder() throws Exception {
        ActivityController<Audio447277> first = ScreenDriver.launch(Audio447277.class);
        tap(first.get(), R.id.indicator_shuffle);
        first.pause().stop().destroy();
        List<Integer> rows = Arrays.asList(0, 1, 2, 3, 4, 5);
        // order starts equal to rows so the loop runs at least once; it stops after three tries or
        // at the first order that differs from the rows.
        List<Integer> order = rows;
        // One shuffle in 120 keeps the rows' order after the first; another start draws again.
        for (int tries = 0; tries < 3 && order.equals(rows); tries++) {
            Audio447277 screen = launch();
            tap(screen, R.id.play);
            // The index right after play is the first entry; five taps on next add the rest, one
            // for each remaining row of the six.
            order = new ArrayList<Integer>(Arrays.asList(player().getPlaylist().getCurrentIndex()));
            for (int i = 1; i < rows.size(); i++) {
                tap(screen, R.id.next);
                order.add(player().getPlaylist().getCurrentIndex());
            }
        }
        assertTrue(player().isPlaying());
        assertNotEquals(rows, order);
    }

    /** In a new process, the playlist loaded from its file still names this screen. */
    @Test
    public void theNotificationOfALoadedPlaylistOpensThisScreen() throws Exception {
        ScreenDriver.launch(Audio447277.class).pause().stop().destroy();
        Audio447277 screen = launch();
        ScreenDriver.tapRow(screen, 4);
        // The saved Intent is unwrapped from the content PendingIntent of the player's last
        // foreground notification.
        Intent open = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio447277.class.getName(), open.getComponent().getClassName());
    }
}
