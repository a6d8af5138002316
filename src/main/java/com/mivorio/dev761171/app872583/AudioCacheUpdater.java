/*
 * Runs each request on its worker thread in the foreground, under the same notification the saver
 * uses. It takes the map registered for the named file; failing that it reads the file, or starts
 * empty when the file does not exist. It then records the key as downloaded at the given path and
 * writes the whole map back to the file.
 */
package com.mivorio.dev761171.app872583;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache index file that is no longer the current one,
 * and saves that file. Broadcasts SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.mivorio.dev761171.app872583.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.mivorio.dev761171.app872583.extra.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.saveNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any action other than SET_DOWNLOADED is dropped without a broadcast.
        if (intent == null || !"com.mivorio.dev761171.app872583.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so its holders see the download at once; a map
            // read here is only written back and never registered.
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A file not saved yet starts empty.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            // setStatus stamps the entry's change time, so a later merge into another copy of this
            // map keeps this entry over an older one.
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            // A stop during the write still leaves the file written, but the reply reads CANCELLED
            // instead of SAVED.
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied so the receiver can tell which request this reply answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
