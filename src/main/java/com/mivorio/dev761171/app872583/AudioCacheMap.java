package com.mivorio.dev761171.app872583;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of the tracks, keyed by URI. Saved to and read from the cache index files by
 * the saver and loader on their worker threads, so it is safe to use from several threads.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Told when the map deleted, or failed to delete (handled false), the file at path. */
    public interface CacheDeleteCallback {
        void onDelete(String key, String path, boolean handled);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public transient volatile CacheServiceApi.StatusCallback statusCallback;
    public transient volatile CacheDeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes other's entries where this map has none or an older one. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || entry.getValue().changeTime > mine.changeTime) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Caching is on and a downloaded copy is recorded. */
    public boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return CacheSettings.isCachingEnabled() && item != null && item.cached;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** The full path of the track's copy; null when there is none. */
    public String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.fileName != null ? new File(getDirectory(), item.fileName).getPath() : null;
    }

    public void setPath(String key, String path) {
        entry(key).fileName = new File(path).getName();
    }

    /** A path in the cache directory for the track's copy. */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + (name != null ? name : "track")).getPath();
    }

    public String getDirectory() {
        return CacheSettings.getCacheDirectory().getPath();
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = entry(key);
        item.status = status;
        item.changeTime = System.currentTimeMillis();
        CacheServiceApi.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** Unflagging a track whose copy is still there deletes the copy. */
    public void setCached(String key, boolean cached) {
        CacheItem item = entry(key);
        item.cached = cached;
        String path = getPath(key);
        if (!cached && path != null && new File(path).exists()) {
            boolean deleted = new File(path).delete();
            CacheDeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDelete(key, path, deleted);
            }
        }
    }

    /** Keeps the track's play position. */
    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** The track's entry, or the default entry. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.getDefault();
    }
}
