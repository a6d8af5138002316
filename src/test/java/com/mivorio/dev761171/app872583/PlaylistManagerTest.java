package com.mivorio.dev761171.app872583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for every extra key read or written here. It carries no screen name, while action and
     * broadcast names do, for example
     * "com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.ERROR".
     */
    private static final String EXTRA = "com.mivorio.dev761171.app872583.PlaylistManager.extra.";

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the whole class, so the expand tests can expect URLs that begin with
        // StandInServer.BASE.
        StandInServer.start();
    }

    @Before
    public void forgetEarlierTests() {
        // Runs before every test, so whatever ServiceHost.forget resets does not carry over from
        // an earlier test.
        ServiceHost.forget();
    }

    /** Starts the manager with the intent, then waits for its broadcasts until one is final. */
    static List<Intent> run(Class<? extends Service> manager, String screen, Intent intent) {
        // Broadcasts land here in arrival order; the receiver adds to the list as the main looper
        // is idled in the loop below.
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        // Listens for all five reply actions, so a final broadcast of any kind ends the wait.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.mivorio.dev761171.app872583." + screen + ".PlaylistManager.broadcast." + name);
        }
        // An intent filter matches only intents whose categories it all contains, so a broadcast
        // sent with CATEGORY_DEFAULT would be missed without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Application app = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                received.add(broadcast);
            }
        };
        // Registered before the service starts, so a reply sent during startCommand is not lost.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Flags 0 and start id 1; the loop below does not assume the reply has been sent by the
        // time this returns.
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        // A 20-second cap, so a manager that never replies leaves an empty or partial list for the
        // assertions to reject, rather than hanging the run.
        long end = System.currentTimeMillis() + 20000;
        // Keeps waiting while nothing has arrived or the latest action is EXPANDED, because an
        // expand with SAVE_AFTER_EXPANDING is followed by PLAYLIST_SAVED. For example, [EXPANDED]
        // keeps looping and [EXPANDED, SAVED] stops. The isEmpty check comes first, so last is
        // never called on an empty list.
        while (System.currentTimeMillis() < end && (received.isEmpty() || last(received).endsWith("EXPANDED"))) {
            // Idling the main looper delivers queued local broadcasts; yielding gives any worker
            // thread a chance to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Unregistered so that a later run in the same test does not also collect into this list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return received;
    }

    private static String last(List<Intent> intents) {
        // The caller guarantees the list is non-empty.
        return intents.get(intents.size() - 1).getAction();
    }

    static Intent intent(String screen, Class<?> manager, String action, String filename) {
        // An explicit intent aimed at the manager class, with the action named
        // "<package>.<screen>.PlaylistManager.action.<action>". The filename may be null, as in
        // the CANCEL test.
        Intent intent = new Intent("com.mivorio.dev761171.app872583." + screen + ".PlaylistManager.action." + action, null,
                RuntimeEnvironment.getApplication(), manager);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private static Playlist arrays(int files, int titles, int descriptions, int types, String id) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = id;
        // The id argument only sets builder.path; tests later compare the built playlist's id
        // against saved copies.
        return builder.fromResources(RuntimeEnvironment.getApplication(), files, titles, descriptions, types).build();
    }

    /**
     * Loading a file that does not exist gives one PLAYLIST_NOT_LOADED with status NOT_FOUND and
     * the requested filename echoed back. The stored status becomes NOT_FOUND and the manager no
     * longer reports loading.
     */
    @Test
    public void loadOfAMissingFileReportsNotFound() {
        List<Intent> got = run(Audio447267_PlaylistManager.class, "Audio447267",
                intent("Audio447267", Audio447267_PlaylistManager.class, "LOAD", "missing.json"));
        Intent reply = got.get(0);
        assertEquals("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));
        assertEquals("missing.json", reply.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio447267_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        assertFalse(Audio447267_PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));
    }

    /**
     * Expansion starts from a playlist holding only a path, with the four resource arrays passed
     * as extras. SAVE_AFTER_EXPANDING makes EXPANDED be followed by SAVED for the same file.
     */
    @Test
    public void expandFetchesTheFeedIntoOneTrackPerEpisode() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio447277/playlist_872583_761171_447277";
        Audio447277_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = intent("Audio447277", Audio447277_PlaylistManager.class, "EXPAND", "Audio447277_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio447277_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio447277_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio447277_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio447277_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        List<Intent> got = run(Audio447277_PlaylistManager.class, "Audio447277", expand);

        assertEquals("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals("Audio447277/playlist_872583_761171_447277", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("com.mivorio.dev761171.app872583.Audio447277.PlaylistManager.broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        assertEquals("Audio447277_playlist.json", got.get(1).getStringExtra(EXTRA + "FILENAME"));

        Playlist expanded = Audio447277_PlaylistManager.getCurrentPlaylist();
        // The Audio447277 arrays hold four files, the last a feed. The feed entry becomes three
        // episodes: 4 - 1 + 3 = 6, so index 3 is Episode 1 and index 4 is Episode 2.
        assertEquals(3 + 3, expanded.size());
        // The feed's channel details are expected on the playlist itself: description, author,
        // category and cover image URL.
        assertEquals("Short tones, one a week", expanded.description);
        assertEquals("The Stand-in", expanded.author);
        assertEquals("Music", expanded.category);
        assertEquals(StandInServer.BASE + "/podcast/cover.png", expanded.imageUrl);
        AudioItem episode = expanded.getItem(4);
        assertEquals("Episode 2", episode.title);
        assertEquals(StandInServer.BASE + "/podcast/episode2.wav", episode.uri);
        assertEquals(AudioItem.Type.REMOTE, episode.type);
        assertEquals("Tone Talk", episode.album);
        assertEquals("2026", episode.year);
        // Here and in PlaylistTest the folder equals the part of the path before the slash.
        assertEquals("Audio447277", expanded.folder);
    }

    /**
     * A SAVE followed by a LOAD of the same file gives a playlist with the same id, size and
     * items, and the stored status reads FRESH.
     */
    @Test
    public void saveWritesTheFileAndLoadReadsItBackFresh() {
        Playlist saved = arrays(R.array.Audio447274_track_files, R.array.Audio447274_track_titles,
                R.array.Audio447274_track_descriptions, R.array.Audio447274_track_types, "Audio447274/playlist_872583_761171_447274");
        Audio447274_PlaylistManager.setCurrentPlaylist(saved);
        List<Intent> got = run(Audio447274_PlaylistManager.class, "Audio447274",
                intent("Audio447274", Audio447274_PlaylistManager.class, "SAVE", "Audio447274_playlist.json"));
        assertEquals("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_SAVED", got.get(0).getAction());

        // Clearing the current playlist forces the load to build it from the file rather than find
        // it already in memory.
        Audio447274_PlaylistManager.setCurrentPlaylist(null);
        got = run(Audio447274_PlaylistManager.class, "Audio447274",
                Audio447274_PlaylistManager.buildLoadIntent(RuntimeEnvironment.getApplication(), "Audio447274_playlist.json"));
        assertEquals("com.mivorio.dev761171.app872583.Audio447274.PlaylistManager.broadcast.PLAYLIST_LOADED", got.get(0).getAction());
        assertEquals(saved.id, got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Audio447274_playlist.json", got.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, Audio447274_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Audio447274_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            // matches is checked alongside an explicit title comparison, so equal titles are
            // asserted even if matches compares something else.
            assertTrue(saved.getItem(i).matches(loaded.getItem(i)));
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
        }
    }

    /**
     * A file that is not a playlist makes each of the four managers report NOT_LOADED with
     * ERROR_LOADING. That status is also persisted under "STATUS" in shared preferences named
     * "<package>.<screen>.PlaylistManager".
     */
    @Test
    public void aFailedLoadIsAnErrorNotACancelOrALoadStillRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE; every manager in the loop reads this same broken file.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Class<?>[] managers = {Audio447267_PlaylistManager.class, Audio447274_PlaylistManager.class,
                Audio447277_PlaylistManager.class, Audio447283_PlaylistManager.class};
        for (Class<?> manager : managers) {
            // For example, Audio447274_PlaylistManager gives the screen name Audio447274.
            String screen = manager.getSimpleName().replace("_PlaylistManager", "");
            @SuppressWarnings("unchecked")
            List<Intent> got = run((Class<? extends Service>) manager, screen, intent(screen, manager, "LOAD", "broken.json"));
            assertEquals("com.mivorio.dev761171.app872583." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", got.get(0).getAction());
            // The screen name is the assertion message, so a failure names the manager that broke.
            assertEquals(screen, "ERROR_LOADING", got.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_LOADING", app.getSharedPreferences("com.mivorio.dev761171.app872583." + screen + ".PlaylistManager", 0)
                    .getString("STATUS", null));
        }
    }

    /**
     * The file is saved, its timestamp is moved two days back (2 × 86400000 ms), and then it is
     * loaded with a maximum age of one day. The load reports STALE and leaves no loaded playlist.
     * This manager is driven through setLoadedPlaylist and getLoadedPlaylist.
     */
    @Test
    public void aCopyOlderThanTheMaxAgeIsStaleAndNotRead() throws Exception {
        Audio447283_PlaylistManager.setLoadedPlaylist(arrays(R.array.Audio447283_track_files, R.array.Audio447283_track_titles,
                R.array.Audio447283_track_descriptions, R.array.Audio447283_track_types, "Audio447283/playlist_872583_761171_447283"));
        run(Audio447283_PlaylistManager.class, "Audio447283",
                intent("Audio447283", Audio447283_PlaylistManager.class, "SAVE", "Audio447283_playlist.json"));
        Context context = RuntimeEnvironment.getApplication();
        // Reads back the JSON the SAVE wrote so that only its "timestamp" field is changed.
        JSONObject file = new JSONObject(new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath("Audio447283_playlist.json").toPath()), "UTF-8"));
        file.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = context.openFileOutput("Audio447283_playlist.json", 0)) {
            out.write(file.toString().getBytes("UTF-8"));
        }
        // Cleared so the assertNull at the end shows the stale file was not read into memory.
        Audio447283_PlaylistManager.setLoadedPlaylist(null);

        Intent load = intent("Audio447283", Audio447283_PlaylistManager.class, "LOAD", "Audio447283_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        List<Intent> got = run(Audio447283_PlaylistManager.class, "Audio447283", load);
        assertEquals("com.mivorio.dev761171.app872583.Audio447283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", got.get(0).getAction());
        assertEquals("STALE", got.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio447283_PlaylistManager.getLoadedPlaylist());
    }

    /**
     * A saved file is written first so the load has something to read, then CANCEL is sent. The
     * load is then run directly on the test thread and must end in an ERROR broadcast with
     * CANCELLED_LOADING rather than a loaded playlist.
     */
    @Test
    public void cancelStopsARunningLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Audio447274 arrays provide the content; only the path names this manager.
        Audio447267_PlaylistManager.setCurrentPlaylist(arrays(R.array.Audio447274_track_files, R.array.Audio447274_track_titles,
                R.array.Audio447274_track_descriptions, R.array.Audio447274_track_types, "Audio447267/x"));
        run(Audio447267_PlaylistManager.class, "Audio447267",
                intent("Audio447267", Audio447267_PlaylistManager.class, "SAVE", "Audio447267_playlist.json"));

        // The service is built without a start intent so that onStartCommand and onHandleIntent
        // can be called by hand, in order: cancel first, then load.
        Audio447267_PlaylistManager manager = Robolectric.buildService(Audio447267_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("Audio447267", Audio447267_PlaylistManager.class, "CANCEL", null), 0, 1);
        final List<Intent> received = new ArrayList<Intent>();
        // Listens only for ERROR, so received.get(0) is the cancellation report.
        IntentFilter filter = new IntentFilter("com.mivorio.dev761171.app872583.Audio447267.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                received.add(broadcast);
            }
        }, filter);
        manager.onHandleIntent(Audio447267_PlaylistManager.createLoadIntent(app, "Audio447267_playlist.json"));
        // Delivers the ERROR broadcast queued on the main looper before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio447267_PlaylistManager.getStatus(app));
    }
}
