/*
 * Runs file downloads on the IntentService worker thread, one queued intent at a time, and reports
 * each stage as a local broadcast. onHandleIntent reads the request extras and calls downloadFile,
 * which resolves the destination, holds a Wi-Fi lock and streams through DownloadHelper with a
 * ProgressReporter that broadcasts progress. A cancel intent is handled on the main thread in
 * onStartCommand, which sets the volatile cancel flags shared with the worker thread and stops the
 * service. Each broadcast carries the caller's extras plus the source URI, so receivers can match
 * replies to requests.
 */
package com.mivorio.dev761171.app872583;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Source and timestamp of the current request, written by the worker thread and read by
     * onStartCommand to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag so the running
     * transfer sees the cancel.
     */
    volatile ProgressReporter progressListener;
    private volatile boolean cancelled;


    /**
     * Action and extras a caller sets to request or cancel a download; the same extra keys are
     * reused in the replies.
     */
    final static String ACTION_CANCEL = "com.mivorio.dev761171.app872583.FileDownloader.action.CANCEL",
            EXTRA_FROM_URI = "com.mivorio.dev761171.app872583.extra.FROM_URI",
            EXTRA_TO_PATH = "com.mivorio.dev761171.app872583.extra.TO_PATH",
            EXTRA_ACCEPT_HEADER = "com.mivorio.dev761171.app872583.extra.ACCEPT_HEADER",
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev761171.app872583.extra.UNACCEPTABLE_MIME_TYPES",
            EXTRA_OVERWRITE = "com.mivorio.dev761171.app872583.extra.OVERWRITE",
            EXTRA_TIMESTAMP = "com.mivorio.dev761171.app872583.extra.TIMESTAMP";

    private final static String
            BROADCAST_DOWNLOADING = "com.mivorio.dev761171.app872583.FileDownloader.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED = "com.mivorio.dev761171.app872583.FileDownloader.broadcast.DOWNLOADED",
            BROADCAST_ERROR = "com.mivorio.dev761171.app872583.FileDownloader.broadcast.ERROR",
            BROADCAST_PROGRESS = "com.mivorio.dev761171.app872583.FileDownloader.broadcast.PROGRESS",
            BROADCAST_CANCELLED = "com.mivorio.dev761171.app872583.FileDownloader.broadcast.CANCELLED",
            EXTRA_ERROR_MESSAGE = "com.mivorio.dev761171.app872583.extra.ERROR_MESSAGE",
            EXTRA_PROGRESS_BYTES = "com.mivorio.dev761171.app872583.extra.PROGRESS_BYTES",
            EXTRA_TOTAL_BYTES = "com.mivorio.dev761171.app872583.extra.TOTAL_BYTES";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast helper uses it; it is not set before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Destroying the service, for example after stopSelf, counts as a cancel, so onProgress
        // stops sending progress broadcasts.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * The caller's extras go in first and EXTRA_FROM_URI after, so the service's value replaces a
     * same-named caller extra.
     */
    private void broadcastCancelled(String fromUri, Intent inTransition) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Pass the caller's extras back with the broadcast
        if (inTransition != null && inTransition.getExtras() != null) {
            broadcast.putExtras(inTransition.getExtras());
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent inTransition) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Pass the caller's extras back with the broadcast
        if (inTransition != null && inTransition.getExtras() != null) {
            broadcast.putExtras(inTransition.getExtras());
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the destination on success, or when it already exists and overwrite is false;
     * returns null on null inputs or an IOException, which is broadcast as an error. Other
     * exceptions, such as the one for an unknown file name, propagate.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File destination = new File(toPath);
        // When toPath is a directory, a file name guessed from the URL is appended to it.
        if (destination.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destination = new File(destination, fileName);
        }

        // An existing file is returned untouched, so the caller reports it as downloaded without
        // any network access.
        if (destination.exists() && !overwrite) {
            return destination;
        }

        WifiManager.WifiLock lock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees it; an acquire
                // failure is only logged and the download goes on without the lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Pass the caller's extras back with the broadcast
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, destination.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);

            // A fresh reporter per download, holding a copy of the request intent so progress
            // broadcasts carry the same extras.
            progressListener = new ProgressReporter(fromUri, new Intent(intent));
            ProgressReporter listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // 30 * 1000 and 60 * 1000 are thirty and sixty seconds in milliseconds.
            HttpURLConnection conn = DownloadHelper.openConnection(fromUri, acceptHeader, 30 * 1000, 60 * 1000);
            if (conn != null) {
                // A rejected content type is raised as FileNotFoundException so it takes the
                // IOException path: an ERROR broadcast with this message and a null result.
                if (unacceptableMimeTypes != null && DownloadHelper.isUnacceptableContentType(conn, unacceptableMimeTypes)) {
                    conn.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                DownloadHelper.download(conn, destination, listener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // isHeld covers the cases where acquire failed or the lock was null.
            if (lock != null && lock.isHeld()) lock.release();
        }

        return destination;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, which lets a cancel reach a
        // download already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A zero on either side skips the check; otherwise an older cancel is ignored,
                // e.g. current 1000 with cancel 900 is ignored, while cancel 1000 or 1200 applies.
                boolean isValidTimestamp = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                // A null URI cancels whatever is running, an empty URI cancels nothing, and any
                // other URI must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isValidTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the current download, not the one in the cancel intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is also handed to super, which queues it like any other intent;
        // onHandleIntent passes over it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel was acted on in onStartCommand and downloads nothing
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        // First validate parameters
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File destination = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag is checked before the result, so a cancelled download reports CANCELLED
        // even if a file came back; a null result without a cancel sends nothing more here, since
        // an IOException was already broadcast as an error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (destination != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Pass the caller's extras back with the broadcast
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, destination.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Receives DownloadHelper callbacks during a transfer and turns them into PROGRESS broadcasts
     * until cancelled.
     */
    private final class ProgressReporter implements DownloadHelper.DownloadListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Math.max makes 2 MB the floor: a 100 MB total gives 5 MB chunks, a 10 MB total gives 2
         * MB, and a total still 0 before setTotalBytes also gives 2 MB.
         */
        @Override
        public final int getChunkSize() {
            // Report progress every 5% of the total, but at most once per 2 MB
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);

            }
            // The returned flag hands the cancel state back to DownloadHelper.
            return cancelled;
        }

        /**
         * Stored for both the chunk size and the TOTAL_BYTES extra.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
