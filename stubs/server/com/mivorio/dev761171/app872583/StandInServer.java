package com.mivorio.dev761171.app872583;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web servers the playlists reach: a podcast RSS feed whose episodes it also
 * serves, audio files, and a live stream with its SHOUTcast v1 status page /7.html, computed from
 * the stream's own listeners. It listens on this machine at PORT, the address the app's track
 * arrays name ("http://localhost:8372/..."). The tests and the start command start it.
 */
public final class StandInServer {

    /** The port on this machine that the app's track arrays name. */
    public static final int PORT = 8372;
    public static final String BASE = "http://localhost:" + PORT;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 64;
    private static final int RATE = 8000;

    private static HttpServer server;
    private static int listeners;
    private static int peakListeners;
    private static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    /** The song on air; a title may hold commas. */
    static volatile String songTitle = "Tone Radio, Hour 1: Low, Mid and High";

    private StandInServer() {
    }

    /**
     * Starts the server once; later calls find it running. Each test sandbox loads its own copy of
     * this class, so a port already taken is a copy serving from another sandbox.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
        } catch (BindException running) {
            return;
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/podcast/feed.xml")) {
                send(exchange, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/audio/long.wav")) {
                sendSlowly(exchange, tone(path.hashCode(), 500 * RATE));
            } else if (path.endsWith(".wav")) {
                send(exchange, "audio/wav", tone(path.hashCode(), RATE));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/") || path.endsWith(".html")) {
                send(exchange, "text/html", "<html><body>Stand-in server</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** A long file at about 2 MB a second, so that a download of it can be caught running. */
    private static void sendSlowly(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try {
            for (int at = 0; at < body.length; at += 65536) {
                exchange.getResponseBody().write(body, at, Math.min(65536, body.length - at));
                Thread.sleep(30);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    static String feed() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Tone Talk</title><link>" + BASE + "/</link>"
                + "<description>Short tones, one a week</description><category>Music</category>"
                + "<itunes:author>The Stand-in</itunes:author>"
                + "<image><url>" + BASE + "/podcast/cover.png</url><title>Tone Talk</title></image>");
        for (int i = 1; i <= 3; i++) {
            xml.append("<item><title>Episode ").append(i).append("</title>")
                    .append("<description>Tone number ").append(i).append("</description>")
                    .append("<pubDate>Mon, 0").append(i).append(" Jun 2026 08:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"").append(BASE).append("/podcast/episode").append(i)
                    .append(".wav\" type=\"audio/wav\" length=\"").append(44 + RATE).append("\"/></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    /** A second of a sine tone as an 8-bit mono WAV file. */
    static byte[] tone(int seed, int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        header(out, samples);
        double frequency = 300 + Math.floorMod(seed, 600);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / RATE)));
        }
        return out.toByteArray();
    }

    private static void header(ByteArrayOutputStream out, int samples) {
        ascii(out, "RIFF");
        int32(out, 36 + samples);
        ascii(out, "WAVEfmt ");
        int32(out, 16);
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        int32(out, RATE);
        int32(out, RATE);
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        ascii(out, "data");
        int32(out, samples);
    }

    private static void ascii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >>> (8 * i));
        }
    }

    /** Sends tone until the listener goes, counting it as a listener meanwhile. */
    private static void stream(HttpExchange exchange) throws IOException {
        synchronized (StandInServer.class) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Tone Radio");
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            byte[] second = tone(0, RATE);
            while (true) {
                body.write(second, 44, RATE);
                body.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener hung up.
        } finally {
            synchronized (StandInServer.class) {
                listeners--;
            }
        }
    }

    /** The SHOUTcast v1 status line. */
    static synchronized String status() {
        return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + songTitle + "</body></html>";
    }
}
