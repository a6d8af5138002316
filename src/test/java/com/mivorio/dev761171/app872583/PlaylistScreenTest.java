/*
 * Abstract base for screen tests. A subclass passes its activity class, and each inherited test
 * launches that screen through ScreenDriver with its services hosted. The tests drive it by taps,
 * options menu items and row context menus, then check AudioService, AudioCacheService and the
 * views. Expected titles and files come from string arrays named after the screen's simple class
 * name, so each subclass is checked against its own resources. Most tests use rows 0 to 2. The
 * track info test expects row 1's artist to be fetched and row 2 to report a stream. A screen
 * whose last file ends in "feed.xml" is treated as expandable.
 */
package com.mivorio.dev761171.app872583;

import static com.mivorio.dev761171.app872583.ScreenDriver.cache;
import static com.mivorio.dev761171.app872583.ScreenDriver.chooseFromRowMenu;
import static com.mivorio.dev761171.app872583.ScreenDriver.chooseMenu;
import static com.mivorio.dev761171.app872583.ScreenDriver.player;
import static com.mivorio.dev761171.app872583.ScreenDriver.rowTitle;
import static com.mivorio.dev761171.app872583.ScreenDriver.tap;
import static com.mivorio.dev761171.app872583.ScreenDriver.tapRow;
import static com.mivorio.dev761171.app872583.ScreenDriver.text;
import static com.mivorio.dev761171.app872583.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public abstract class PlaylistScreenTest<T extends Activity> {

    /**
     * The activity every test launches; it is also the source of the array names.
     */
    private final Class<T> screenClass;
    private final String[] titles;
    private final String[] files;

    /** The screen, whose track arrays are named after it. */
    protected PlaylistScreenTest(Class<T> screenClass) {
        this.screenClass = screenClass;
        android.content.res.Resources resources = org.robolectric.RuntimeEnvironment.getApplication().getResources();
        String name = screenClass.getSimpleName();
        // getIdentifier returns 0 when there is no "<Screen>_track_titles" array, and
        // getStringArray then throws Resources.NotFoundException, so construction fails for a
        // screen without its arrays.
        titles = resources.getStringArray(resources.getIdentifier(name + "_track_titles", "array", "com.mivorio.dev761171.app872583"));
        files = resources.getStringArray(resources.getIdentifier(name + "_track_files", "array", "com.mivorio.dev761171.app872583"));
    }

    protected T launch() throws Exception {
        // Launches with no intent and returns the activity, discarding the controller.
        return ScreenDriver.launch(screenClass).get();
    }

    /** The track info dialog is up. */
    static boolean infoShows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is taken to be track info only if it is showing and has a title_text
        // view.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    private static String dialogTitle() {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void theListShowsTheTracks() throws Exception {
        T screen = launch();
        // An expandable screen with four files shows 4 - 1 + 3 = 6 rows, because its feed entry
        // becomes three episodes; any other screen shows one row per file.
        assertEquals(expandable() ? files.length - 1 + 3 : files.length, ScreenDriver.list(screen).getAdapter().getItemCount());
        assertEquals(titles[0], rowTitle(screen, 0));
        assertEquals(titles[2], rowTitle(screen, 2));
        if (expandable()) {
            // The first episode takes the feed entry's position.
            assertEquals("Episode 1", rowTitle(screen, files.length - 1));
        }
    }

    /** A feed makes the playlist one the manager expands, and the refresh item expands it again. */
    @Test
    public void refreshExpandsAFeedAgain() throws Exception {
        // Screens without a feed have no refresh item at all.
        T screen = launch();
        if (!expandable()) {
            assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        PlaylistAdapter rows = (PlaylistAdapter) ScreenDriver.list(screen).getAdapter();
        // The row object is kept so that, after the refresh, the same position can show the same
        // title yet hold a different object, meaning the episodes were rebuilt.
        Object firstEpisode = rows.getItem(files.length - 1);
        chooseMenu(screen, R.id.refresh);
        assertEquals("Episode 1", rowTitle(screen, files.length - 1));
        assertNotSame(firstEpisode, ((PlaylistAdapter) ScreenDriver.list(screen).getAdapter()).getItem(files.length - 1));
    }

    private boolean expandable() {
        // Expandability is judged only by the last file's name.
        return files[files.length - 1].endsWith("feed.xml");
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        T screen = launch();
        tapRow(screen, 1);
        assertTrue(player().isPlaying());
        assertEquals(titles[1], player().getCurrentItem().title);
        assertEquals(titles[1], text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Another row, tapped while a track plays or is paused, plays the tapped one.
        tapRow(screen, 0);
        assertEquals(titles[0], player().getCurrentItem().title);
        tap(screen, R.id.pause);
        tapRow(screen, 1);
        assertTrue(player().isPlaying());
        assertEquals(titles[1], player().getCurrentItem().title);
    }

    /** The controls bar takes the toolbar's colour, and the track title the toolbar title's colour. */
    @Test
    public void theControlsTakeTheToolbarColours() throws Exception {
        T screen = launch();
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // The toolbar's first TextView child is taken as its title. The titleColor == 0 guard
        // keeps that first one, though a colour of exactly 0 would let a later TextView replace
        // it.
        int titleColor = 0;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView && titleColor == 0) {
                titleColor = ((TextView) toolbar.getChildAt(i)).getCurrentTextColor();
            }
        }
        assertEquals(titleColor, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void aLaunchAskingForATrackPlaysIt() throws Exception {
        // The AutoPlayTrack extra is an index, so 1 plays the second track straight after launch.
        ScreenDriver.launch(screenClass, new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player().isPlaying());
        assertEquals(titles[1], player().getCurrentItem().title);
    }

    @Test
    public void theControlsAndTimesFollowTheService() throws Exception {
        T screen = launch();
        tap(screen, R.id.play);
        assertEquals(titles[0], player().getCurrentItem().title);
        // The total time is shown as m:ss.
        assertEquals("1:01", text(screen, R.id.time_total));
        tap(screen, R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen, R.id.next);
        assertEquals(titles[1], text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals(titles[0], text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag. 30000 ms is 30 s, shown as "0:30" once
        // ServiceHost.settle has let the seek reach the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ServiceHost.settle();
        assertEquals(30000, player().getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterARestart() throws Exception {
        // The controller is kept so the activity can be paused, stopped and destroyed before a
        // fresh launch.
        ActivityController<T> controller = ScreenDriver.launch(screenClass);
        T screen = controller.get();
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat all is chosen from the menu first. From there, each indicator tap moves to the
        // next mode: off, then the current track.
        chooseMenu(screen, R.id.repeat_mode_all);
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        screen = launch();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the checked states are read after the screen has prepared the menu.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        T screen = launch();
        tapRow(screen, 0);
        chooseMenu(screen, R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Stopped, next and previous move the current track and start nothing.
        tap(screen, R.id.next);
        // The index steps from 0 to 1 and back to 0 without leaving the stopped state.
        assertTrue(player().isStopped());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        tap(screen, R.id.prev);
        assertTrue(player().isStopped());
        assertEquals(0, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void goToTheCurrentTrackSaysThereIsNone() throws Exception {
        T screen = launch();
        tapRow(screen, 0);
        chooseMenu(screen, R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        T screen = launch();
        tapRow(screen, 1);
        chooseMenu(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to " + titles[1] + " " + files[1], shared.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromRowMenu(screen, 2, "Share");
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + titles[2] + " " + files[2], shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        T screen = launch();
        chooseFromRowMenu(screen, 0, "Track info");
        waitFor(PlaylistScreenTest::infoShows);
        assertEquals(titles[0], dialogTitle());
        // Row 0's info hides the artist line.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        // Id 2 is the managed info dialog; removing it lets the next showDialog prepare it with
        // the new track.
        ScreenDriver.closeDialog(screen, 2);

        // The shadow retriever now returns this artist for files[1], so the fetched info has
        // something to show.
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sun");
        // pickFromRowMenu does not settle, so the progress dialog can be seen before the info
        // arrives.
        ScreenDriver.pickFromRowMenu(screen, 1, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(PlaylistScreenTest::infoShows);
        assertEquals("The Sun", dialogText(ShadowDialog.getLatestDialog(), R.id.artist_text));
        ScreenDriver.closeDialog(screen, 2);

        chooseFromRowMenu(screen, 2, "Track info");
        waitFor(PlaylistScreenTest::infoShows);
        assertTrue(dialogTitle().startsWith(titles[2]));
        // The dialog title joins the row title with the stream's current title.
        assertTrue(dialogTitle().endsWith("Tone Radio, Hour 1: Low, Mid and High"));
        assertTrue(dialogText(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).startsWith("The stream is on air"));
        ScreenDriver.closeDialog(screen, 2);

        // With no track waiting for its info the progress dialog gives up with a toast.
        screen.showDialog(3);
        // Dialog 3 is the progress dialog shown above; opened with no request pending, it ends in
        // a toast.
        ServiceHost.settle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    private static String dialogText(Dialog dialog, int viewId) {
        return ((android.widget.TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void downloadPutsTheTrackInTheCache() throws Exception {
        T screen = launch();
        chooseFromRowMenu(screen, 1, "Download");
        assertTrue(cache().isCached(files[1]));
        assertTrue(new File(cache().getCachePath(files[1])).exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCopy() throws Exception {
        T screen = launch();
        // Tones has played, so the player holds its playlist.
        player().setPlaylist(PlaylistTest.playlist447267());
        // The player already holds the Audio447267 playlist, so this row menu choice plays the
        // downloaded copy, which is why the player is not streaming.
        chooseFromRowMenu(screen, 1, "Download and play");
        assertTrue(player().isPlaying());
        assertEquals(titles[1], player().getCurrentItem().title);
        assertFalse(player().isStreaming());
    }

    @Test
    public void cancelAsksTheDownloaderToStop() throws Exception {
        T screen = launch();
        cache().setCacheStatus(files[1], CacheItem.CacheItemStatus.DOWNLOADING);
        ScreenDriver.pickFromRowMenu(screen, 1, "Cancel download");
        Intent cancel = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals("com.mivorio.dev761171.app872583.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(files[1], cancel.getStringExtra("com.mivorio.dev761171.app872583.extra.FROM_URI"));
    }

    @Test
    public void deleteRemovesTheCopy() throws Exception {
        T screen = launch();
        chooseFromRowMenu(screen, 1, "Download");
        // The copy's path is taken before deleting, because waitFor polls until the file is gone
        // and the cache no longer lists it.
        final File copy = new File(cache().getCachePath(files[1]));
        chooseFromRowMenu(screen, 1, "Delete download");
        waitFor(() -> !copy.exists() && !cache().isCached(files[1]));
    }

    @Test
    public void playFromTheStartResetsThePosition() throws Exception {
        T screen = launch();
        tapRow(screen, 1);
        player().seekTo(30000);
        ServiceHost.settle();
        cache().setProgress(files[1], 30000);
        chooseFromRowMenu(screen, 1, "Play from the start");
        // Under one second rather than exactly 0 allows for a little playback after the reset.
        assertTrue(player().getCurrentPosition() < 1000);
        assertEquals(0, cache().getCacheItem(files[1]).progress);
    }

    @Test
    public void theStateIsKeptAcrossRotation() throws Exception {
        ActivityController<T> controller = ScreenDriver.launch(screenClass);
        tapRow(controller.get(), 1);
        chooseFromRowMenu(controller.get(), 0, "Track info");
        waitFor(PlaylistScreenTest::infoShows);

        controller.recreate();
        ServiceHost.settle();
        T screen = controller.get();
        assertEquals(titles[1], text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(titles[0], dialogTitle());
    }
}
