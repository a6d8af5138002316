/*
 * Checks that a track downloaded from the row menu on a first launch of Audio447274, with no cache
 * index yet, is still cached after that screen is destroyed and launched again, and that tapping
 * its row then plays it without streaming.
 */
package com.mivorio.dev761171.app872583;

import static com.mivorio.dev761171.app872583.ScreenDriver.cache;
import static com.mivorio.dev761171.app872583.ScreenDriver.player;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio447274Test extends PlaylistScreenTest<Audio447274> {

    public Audio447274Test() {
        super(Audio447274.class);
    }

    /** A download on a first start, with no cache index yet, is known after a restart. */
    @Test
    public void aDownloadOnAFirstStartIsKnownAfterARestart() throws Exception {
        ActivityController<Audio447274> first = ScreenDriver.launch(Audio447274.class);
        ScreenDriver.chooseFromRowMenu(first.get(), 1, "Download");
        // The first screen is destroyed before the second launch, so the checks below can only
        // pass through state kept outside the first instance.
        first.pause().stop().destroy();
        ServiceHost.settle();

        Audio447274 screen = launch();
        // The link is read from the restarted screen's own adapter, so the cache is asked about
        // the row that screen lists.
        String evening = ((PlaylistAdapter) ScreenDriver.list(screen).getAdapter()).getItem(1).uri;
        assertTrue(cache().isCached(evening));
        ScreenDriver.tapRow(screen, 1);
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
    }
}
