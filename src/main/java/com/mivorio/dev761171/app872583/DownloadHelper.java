package com.mivorio.dev761171.app872583;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads to files, with progress and cancelling.
 */
final class DownloadHelper {

    /** Told of a download's size and progress; onProgress answers true to cancel. */
    interface DownloadListener {
        int getChunkSize();

        boolean onProgress(long bytes);

        void setTotalBytes(long total);
    }

    private DownloadHelper() {
    }

    /** Opens a GET; an answer other than 2xx is an IOException. */
    static HttpURLConnection openConnection(String url, String accept, int connectMs, int readMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /** The answer's content type, without parameters, is one of types. */
    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        return types.contains((semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase());
    }

    /**
     * Writes the answer to file, telling the listener of progress every chunk and at the end. A
     * cancelled download leaves no file.
     */
    static void download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        listener.setTotalBytes(connection.getContentLength());
        File partial = new File(file.getPath() + ".part");
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(partial);
        boolean cancelled = false;
        try {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                bytes += n;
                if (bytes - reported >= listener.getChunkSize()) {
                    reported = bytes;
                    cancelled = listener.onProgress(bytes);
                }
            }
            if (!cancelled && reported != bytes) {
                cancelled = listener.onProgress(bytes);
            }
        } finally {
            in.close();
            out.close();
            connection.disconnect();
        }
        if (cancelled) {
            partial.delete();
        } else if (!partial.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }
}
