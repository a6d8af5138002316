/*
 * Drives AudioService under Robolectric with a test playlist owned by Audio447267, recording its
 * state, text, position, track and error broadcasts as well as those of SetRingtoneService. Most
 * tests send commands through command, then read the recorded broadcasts through states and
 * lastText and query the service directly. The last two tests start SetRingtoneService and a
 * separately built SoundboardService.
 */
package com.mivorio.dev761171.app872583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.mivorio.dev761171.app872583.extra.";
    /**
     * heard keeps every broadcast in order; tests clear it to look only at what follows.
     */
    private final List<Intent> heard = new ArrayList<Intent>();
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void bindTheService() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.forget();
        ServiceHost.mediaHoldsAMinute();
        // The short names are made into full actions in place before listening; the two ringtone
        // actions belong to SetRingtoneService.
        String[] actions = {"broadcast.STATE_CHANGED", "broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.POSITION_CHANGED",
                "broadcast.TRACK_CHANGED", "broadcast.ERROR", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = "com.mivorio.dev761171.app872583." + actions[i];
        }
        ServiceHost.listen(heard, actions);
        service = ServiceHost.bind(AudioService.class,
                new Intent("com.mivorio.dev761171.app872583.audio.action.START", null, app, AudioService.class));

        // The owner class name set here is what the notification test expects the content intent
        // to open.
        playlist = PlaylistTest.playlist447267();
        playlist.ownerClassName = "com.mivorio.dev761171.app872583.Audio447267";
        service.setPlaylist(playlist);
    }

    /**
     * Calls onStartCommand directly and then idles the main looper, so work posted there runs
     * before the asserts; an index of -2 leaves TRACK_INDEX out, as for pause.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -2) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : heard) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the text of the last NOW_PLAYING_TEXT_CHANGED broadcast, or null when none was
     * heard.
     */
    private String lastText() {
        String text = null;
        for (Intent intent : heard) {
            if (intent.getAction().endsWith("NOW_PLAYING_TEXT_CHANGED")) {
                text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            }
        }
        return text;
    }

    @Test
    public void playBroadcastsPreparingThenPlayingAndTheTrackText() {
        // Track 1 streams with a duration of 61000 ms, while track 0 plays without streaming, and
        // each start updates the now-playing text.
        command(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Morning tone", lastText());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(61000, service.getDuration());

        command(service.getPlayAction(), 0);
        assertEquals("Chime", lastText());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseAndPlayResumeTheSameTrack() {
        command(service.getPlayAction(), 0);
        command(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        heard.clear();
        // Playing the paused track again reports only Playing, with no Preparing, and leaves the
        // current index at 0.
        command(service.getPlayAction(), 0);
        assertEquals("[Playing]", states().toString());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void seekMovesAFileButNotALiveStream() {
        command(service.getPlayAction(), 1);
        // On track 1 a seek to 500 moves the position, and its broadcast, carrying SEEK_POSITION
        // 500, is the last one heard.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getCurrentPosition());
        assertEquals(500, heard.get(heard.size() - 1).getIntExtra(EXTRA + "SEEK_POSITION", 0));

        command(service.getPlayAction(), 2);
        heard.clear();
        // On track 2 a seek sends nothing, and both duration and position read -1.
        service.seekTo(500);
        assertTrue(heard.isEmpty());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aFailingSourceBroadcastsError() {
        // The shadow player throws IOException for track 3's source, which must give an error
        // count of 1 and the message "Unable to play Tone Talk".
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(3)), new IOException("gone"));
        command(service.getPlayAction(), 3);
        Intent error = null;
        for (Intent intent : heard) {
            if (intent.getAction().endsWith("ERROR")) {
                error = intent;
            }
        }
        assertEquals("Unable to play Tone Talk", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(1, service.errorCount);
    }

    @Test
    public void downloadAndPlayLoadsAPlaylistTheServiceDoesNotHold() throws Exception {
        Playlist other = PlaylistManagerTestData.saved447274(app);
        // The service holds a different playlist, so the test passes only if the play intent's
        // PLAYLIST_ID and PLAYLIST_LOAD_INTENT bring in the saved one before track 1 plays.
        service.setPlaylist(playlist);
        Intent loadIntent = Audio447274_PlaylistManager.buildLoadIntent(app, "Audio447274_playlist.json");
        Intent play = new Intent("com.mivorio.dev761171.app872583.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", other.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio447274_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Evening tone")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, loadIntent, 0));
        // The play goes out as a PendingIntent rather than through command, and is then settled.
        PendingIntent.getService(app, 8, play, 0).send();
        ServiceHost.settle();

        assertEquals(other.id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Evening tone", service.getNowPlayingText());
    }

    @Test
    public void theNotificationOpensTheOwnerScreen() {
        command(service.getPlayAction(), 0);
        // The last foreground notification's content intent must name the owner class set in setup
        // and carry fromNotification as true.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev761171.app872583.Audio447267", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void setRingtoneServiceSetsTheSoundAndRefusesABadItem() {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra("com.mivorio.dev761171.app872583.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // A start with an item, a folder and the alarm type must end with RINGTONE_SET and a
        // default alarm sound; a start with no extras must end with SetRingtoneService.ERROR.
        app.startService(intent);
        ServiceHost.settle();
        assertTrue(heard.get(heard.size() - 1).getAction().endsWith("RINGTONE_SET"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        app.startService(new Intent(app, SetRingtoneService.class));
        ServiceHost.settle();
        assertTrue(heard.get(heard.size() - 1).getAction().endsWith("SetRingtoneService.ERROR"));
    }

    @Test
    public void eachSoundboardActionDoesWhatItRoutes() {
        // The soundboard is built and created without binding and given the same playlist; the
        // main looper is idled after PLAY, SKIP, REWIND and URL, before their checks.
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        board.setPlaylist(playlist);
        String prefix = "com.mivorio.dev761171.app872583.soundboard.action.";
        board.onStartCommand(new Intent(prefix + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(board.isPlaying());
        board.onStartCommand(new Intent(prefix + "PAUSE_IF_PLAYING"), 0, 1);
        assertTrue(board.isPaused());
        board.onStartCommand(new Intent(prefix + "PLAY_IF_PAUSED"), 0, 1);
        assertTrue(board.isPlaying());
        board.onStartCommand(new Intent(prefix + "PAUSE"), 0, 1);
        assertTrue(board.isPaused());
        board.onStartCommand(new Intent(prefix + "SKIP"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, playlist.getCurrentIndex());
        // REWIND from index 1 goes back to 0.
        board.onStartCommand(new Intent(prefix + "REWIND"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, playlist.getCurrentIndex());
        // URL takes its link from the intent's data and makes it the current, playing item.
        board.onStartCommand(new Intent(prefix + "URL", Uri.parse(StandInServer.BASE + "/audio/extra.wav")), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StandInServer.BASE + "/audio/extra.wav", board.getCurrentItem().uri);
        assertTrue(board.isPlaying());
        board.onStartCommand(new Intent(prefix + "STOP"), 0, 1);
        assertTrue(board.isStopped());
    }
}
