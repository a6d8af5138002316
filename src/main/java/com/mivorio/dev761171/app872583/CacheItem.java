package com.mivorio.dev761171.app872583;

import java.io.Serializable;

/**
 * The cache entry of one track, keyed by its URI: whether a downloaded copy is there, the copy's
 * file name in the cache directory, and the track's download or play status.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheItemStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem DEFAULT = new CacheItem();

    public volatile boolean cached;
    public volatile String fileName;
    public volatile CacheItemStatus status = CacheItemStatus.NONE;
    /** The saved play position, in milliseconds. */
    public volatile int progress;
    /** When the status last changed; the newer of two entries wins a merge. */
    volatile long changeTime;

    /** The entry of a track the cache knows nothing of. */
    public static CacheItem getDefault() {
        return DEFAULT;
    }
}
