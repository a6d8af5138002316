/*
 * Drives AudioCacheService under Robolectric against StandInServer, which is started once for the
 * whole class. Before each test the service is bound and pointed at audio_cache.dat, and every
 * broadcast of the cache and downloader actions is recorded in heard. The heard helper then pulls
 * one extra from those broadcasts by action suffix. Tests start downloads, cancels, deletes and
 * file switches, call ServiceHost.settle or waitFor, then check cache items, files on disk and the
 * recorded broadcasts.
 */
package com.mivorio.dev761171.app872583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key; the helper below appends the short name, such as STATUS or
     * FROM_URI.
     */
    private static final String EXTRA = "com.mivorio.dev761171.app872583.extra.";
    private static final String MORNING = StandInServer.BASE + "/audio/morning.wav";
    private final List<Intent> heard = new ArrayList<Intent>();
    private Application app;
    private AudioCacheService cache;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /** Binds the cache service as the screens do and points it at the shared index file. */
    @Before
    public void bindTheCacheService() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.forget();
        ServiceHost.mediaHoldsAMinute();
        // Each of the four cache file names used in this class is registered with a null value
        // before the service is bound.
        for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat", "Audio447267_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        // The short action names are prefixed in place, so ServiceHost.listen receives the full
        // broadcast actions.
        String[] actions = {"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = "com.mivorio.dev761171.app872583." + actions[i];
        }
        ServiceHost.listen(heard, actions);
        cache = ServiceHost.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        cache.setActiveFile("audio_cache.dat");
        ServiceHost.settle();
    }

    /**
     * Collects one extra, as text, from each recorded broadcast whose action ends with suffix, in
     * the order heard; a missing extra shows up as "null" through String.valueOf.
     */
    private List<String> heard(String suffix, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : heard) {
            if (intent.getAction().endsWith(suffix)) {
                values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
            }
        }
        return values;
    }

    @Test
    public void aDownloadLandsInTheCache() {
        // One download of MORNING must give three status changes, a single progress report and a
        // copy of 44 + 8000 = 8044 bytes in the audio folder of the cache directory; afterwards
        // the service is out of the foreground.
        assertTrue(cache.download(MORNING));
        ServiceHost.settle();

        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", heard("STATUS_CHANGE", "STATUS").toString());
        assertEquals("[" + (44 + 8000) + "]", heard("PROGRESS", "PROGRESS_BYTES").toString());
        assertTrue(cache.isCached(MORNING));
        File copy = new File(cache.getCachePath(MORNING));
        assertEquals(new File(app.getCacheDir(), "audio"), copy.getParentFile());
        assertEquals(44 + 8000, copy.length());
        assertEquals(copy.getPath(), cache.getCacheFilePath(cache.getCacheItem(MORNING).fileName));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // This test and the next share cancelTheLongDownload and differ only in how the cancel is
        // sent: through the cache service for one link, or as a FileDownloader cancel intent with
        // no extras.
        cancelTheLongDownload(() -> cache.cancelDownload(StandInServer.BASE + "/audio/long.wav"));
    }

    @Test
    public void aCancelWithNoExtrasStopsWhateverRuns() throws Exception {
        cancelTheLongDownload(() -> app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)));
    }

    /**
     * Hosts FileDownloader, starts long.wav, waits until it is DOWNLOADING and runs cancel. It
     * then expects the CANCELLED status and one CANCELLED broadcast for the link, and after
     * waiting, no .part file, a second broadcast and no cached copy.
     */
    private void cancelTheLongDownload(Runnable cancel) throws Exception {
        final String longFile = StandInServer.BASE + "/audio/long.wav";
        ServiceHost.host(FileDownloader.class, null);
        cache.download(longFile);
        ServiceHost.settle();
        ServiceHost.waitFor(() -> cache.getCacheItem(longFile).status == CacheItem.CacheItemStatus.DOWNLOADING);
        cancel.run();
        ServiceHost.settle();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getCacheItem(longFile).status);
        assertEquals("[" + longFile + "]", heard("FileDownloader.broadcast.CANCELLED", "FROM_URI").toString());
        final File part = new File(cache.getCachePath(longFile) + ".part");
        // The worker reports its own CANCELLED when it stops, which must not reach a later test.
        ServiceHost.waitFor(() -> !part.exists() && heard("FileDownloader.broadcast.CANCELLED", "FROM_URI").size() == 2);
        assertFalse(cache.isCached(longFile));
        assertFalse(new File(cache.getCachePath(longFile)).exists());
    }

    @Test
    public void aCancelForADownloadStillQueuedIsNoDownloadOfItsOwn() throws Exception {
        final String evening = StandInServer.BASE + "/audio/evening.wav";
        ServiceHost.host(FileDownloader.class, null);
        cache.download(StandInServer.BASE + "/audio/long.wav");
        cache.download(MORNING);
        cache.cancelDownload(MORNING);
        ServiceHost.settle();
        cache.download(evening);
        ServiceHost.settle();
        ServiceHost.waitFor(() -> cache.isCached(evening));
        assertTrue(cache.isCached(MORNING));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(MORNING).status);
        assertEquals("[]", heard("AudioCache.broadcast.ERROR", "FILE").toString());
    }

    @Test
    public void anHtmlAnswerIsRefusedWithItsMessage() {
        String page = StandInServer.BASE + "/page.html";
        cache.download(page);
        ServiceHost.settle();
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(page).status);
        assertEquals("[Unacceptable content-type.]", heard("AudioCache.broadcast.ERROR", "ERROR_MESSAGE").toString());
        assertEquals("[" + page + "]", heard("AudioCache.broadcast.ERROR", "FILE").toString());
        assertFalse(cache.isCached(page));
    }

    @Test
    public void aCachedTrackAnswersAtOnce() {
        cache.download(MORNING);
        ServiceHost.settle();
        heard.clear();
        Intent play = new Intent("com.mivorio.dev761171.app872583.audio.action.PLAY", null, app, AudioService.class);
        // With MORNING already cached, startDownload returns true, broadcasts ALREADY_IN_CACHE
        // with the cached path and sends the given PendingIntent, so exactly one service start
        // follows: the play action.
        assertTrue(cache.startDownload(MORNING, false, true, PendingIntent.getService(app, 2, play, 0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[" + cache.getCachePath(MORNING) + "]", heard("ALREADY_IN_CACHE", "TO_PATH").toString());
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() throws Exception {
        cache.download(MORNING);
        ServiceHost.settle();
        final File copy = new File(cache.getCachePath(MORNING));
        // The delete is sent as a started intent carrying only FROM_URI, and the test waits both
        // for the file to go and for the DELETED broadcast.
        app.startService(new Intent("com.mivorio.dev761171.app872583.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", MORNING));
        ServiceHost.settle();
        ServiceHost.waitFor(() -> !copy.exists() && !heard("DELETED", "FROM_URI").isEmpty());
        assertFalse(cache.isCached(MORNING));
        // A deleted track keeps its entry, set back to READY.
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getCacheItem(MORNING).status);
    }

    @Test
    public void setActiveFileSavesTheCurrentMapAndSwitches() throws Exception {
        // Setting a status is enough to put MORNING in the audio_cache.dat map; after the switch
        // to b.dat it is gone from the service but present in the object written to
        // audio_cache.dat.
        cache.setCacheStatus(MORNING, CacheItem.CacheItemStatus.QUEUED);
        cache.setActiveFile("b.dat");
        ServiceHost.settle();
        assertFalse(cache.hasCacheItem(MORNING));
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("audio_cache.dat"))) {
            assertTrue(((AudioCacheMap) in.readObject()).hasItem(MORNING));
        }
    }

    @Test
    public void loadAndMergeTakesAScreensFileIntoTheSharedOne() throws Exception {
        // The screen's own index, with MORNING STOPPED, is written as Audio447267_cache.dat.
        // Merging must copy that status into the shared map, delete the screen's file, set its
        // notfound_ preference and keep audio_cache.dat registered.
        AudioCacheMap screens = new AudioCacheMap(null);
        screens.setStatus(MORNING, CacheItem.CacheItemStatus.STOPPED);
        AudioCacheSaver.write(app, "Audio447267_cache.dat", screens);

        cache.loadAndMerge("Audio447267_cache.dat");
        ServiceHost.settle();
        assertEquals(CacheItem.CacheItemStatus.STOPPED, cache.getCacheItem(MORNING).status);
        ServiceHost.waitFor(() -> !app.getFileStreamPath("Audio447267_cache.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio447267_cache.dat", false));
        assertNotNull(AudioCacheService.getRegisteredCache("audio_cache.dat"));
    }
}
