package com.mivorio.dev761171.app872583;

/**
 * What the cache service offers its clients.
 */
public interface CacheServiceApi {

    /** Told of every status change of a cache entry. */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
