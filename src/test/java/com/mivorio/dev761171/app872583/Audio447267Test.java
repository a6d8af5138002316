package com.mivorio.dev761171.app872583;

import static com.mivorio.dev761171.app872583.ScreenDriver.chooseMenu;
import static com.mivorio.dev761171.app872583.ScreenDriver.rowTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio447267Test extends PlaylistScreenTest<Audio447267> {

    public Audio447267Test() {
        super(Audio447267.class);
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Audio447267 screen = launch();
        Object firstEpisode = ((PlaylistAdapter) ScreenDriver.list(screen).getAdapter()).getItem(3);
        chooseMenu(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio447267_PlaylistManager.getStatus(screen));
        assertEquals("Episode 1", rowTitle(screen, 3));
        assertNotSame(firstEpisode, ((PlaylistAdapter) ScreenDriver.list(screen).getAdapter()).getItem(3));
    }
}
