/*
 * Tests two background tasks. HtmlInfoTask turns a stream URI into a LoadResult of server status,
 * or an error code, through StatusListener. AssetInfoTask reads an asset file's tags into a
 * TrackInfo through TrackInfoCallback. Both listeners append to the shared delivered list, and
 * awaitDelivery polls it while running the main looper so that posted results can arrive.
 * StandInServer is started once for the class and its live counts feed the expected status values.
 */
package com.mivorio.dev761171.app872583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * JUnit makes a fresh test instance per test method, so each test starts with empty lists; a
     * test that waits twice must clear delivered in between.
     */
    private final List<Object> delivered = new ArrayList<Object>();
    /**
     * Each status is kept as "code uri" so a test can compare the whole sequence through toString
     * in one assertion.
     */
    private final List<String> statuses = new ArrayList<String>();

    /**
     * start returns at once when the server is already running, so later classes reuse it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    private final HtmlInfoTask.StatusListener streamListener = new HtmlInfoTask.StatusListener() {
        @Override
        public void onResult(LoadResult result) {
            delivered.add(result);
        }

        @Override
        public void onStatus(String uri, int code) {
            statuses.add(code + " " + uri);
        }
    };

    private final TrackInfoCallback tagsCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            delivered.add(info);
        }
    };

    /**
     * Polls up to 200 times at 25 ms, about five seconds, idling the main looper each round. If
     * nothing arrives, get(0) throws and fails the test.
     */
    private Object awaitDelivery() throws InterruptedException {
        for (int i = 0; i < 200 && delivered.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered.get(0);
    }

    @Test
    public void streamStatusIsWhatTheServerReports() throws Exception {
        // Holding this connection open after reading one byte keeps the server counting one
        // listener, so the status reports 1 current, 1 peak and 1 unique listener.
        InputStream listener = new URL(StandInServer.BASE + "/stream").openStream();
        try {
            listener.read();
            new HtmlInfoTask(streamListener).execute(StandInServer.BASE + "/stream");
            LoadResult result = (LoadResult) awaitDelivery();
            // The title contains commas, the same character that separates the status fields, so
            // this checks the whole remaining text survives as the title.
            assertEquals("Tone Radio, Hour 1: Low, Mid and High", result.getSongTitle());
            assertEquals(1, result.currentListeners);
            assertEquals(1, result.serverStatus);
            assertEquals(32, result.maxListeners);
            assertEquals(64, result.bitrate);
            assertEquals(1, result.peakListeners);
            assertEquals(1, result.uniqueListeners);
            assertEquals(0, statuses.size());
        } finally {
            listener.close();
        }
    }

    @Test
    public void aPageThatIsNotAStatusLineGivesMinus3() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress for the URI.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            String uri = "http://localhost:" + other.getAddress().getPort() + "/";
            new HtmlInfoTask(streamListener).execute(uri);
            // assertSame requires the shared empty instance itself, not just an equal result,
            // alongside the single -3 status for that URI.
            assertSame(LoadResult.empty(), awaitDelivery());
            assertEquals("[-3 " + uri + "]", statuses.toString());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void anUnreachableHostGivesMinus1() throws Exception {
        // Nothing is expected to listen on port 1, so the connection fails and the task reports -1
        // with an empty result.
        new HtmlInfoTask(streamListener).execute("http://localhost:1/stream");
        assertSame(LoadResult.empty(), awaitDelivery());
        assertEquals("[-1 http://localhost:1/stream]", statuses.toString());
    }

    @Test
    public void assetTagsAreDeliveredAndNoneGiveNull() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio447267/chime.wav");
        // The tags are keyed by a source built from the same descriptor, offset and length, so
        // only a retriever given exactly that source sees them.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        new AssetInfoTask(tagsCallback).execute(file);
        TrackInfo info = (TrackInfo) awaitDelivery();
        assertEquals("Chime The Bells Tones 2026", info.title + " " + info.artist + " " + info.album + " " + info.year);

        // Cleared so the next wait does not return the TrackInfo from the first asset.
        delivered.clear();
        // No tags were registered for bell.wav, so the callback is expected to receive null.
        new AssetInfoTask(tagsCallback).execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio447274/bell.wav"));
        assertNull(awaitDelivery());
    }
}
