package com.mivorio.dev761171.app872583;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast v1 server: the page /7.html of the stream's host
 * holds "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * Any failure gives LoadResult.empty(), with code -1 when the page could not be fetched and -3 when
 * it is not such a line.
 */
public class HtmlInfoTask extends TrackInfoTask<String, LoadResult> {

    /** Receives the status, and the stream URI with the failure code when there is one. */
    public interface StatusListener {
        void onResult(LoadResult result);

        void onStatus(String uri, int code);
    }

    private final StatusListener listener;
    private String uri;
    private int code;

    public HtmlInfoTask(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        String body;
        try {
            Uri stream = Uri.parse(uri);
            URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast v1 answers browsers with the page and other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                body = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            code = -1;
            return LoadResult.empty();
        }

        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (fields.length < 7) {
                throw new NumberFormatException(body);
            }
            LoadResult result = new LoadResult(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            code = -3;
            return LoadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (code != 0) {
            listener.onStatus(uri, code);
        }
        listener.onResult(result);
    }
}
