package com.mivorio.dev761171.app872583;

import java.io.File;

/**
 * The audio cache's settings: caching and queued downloads are on, and downloads go to the
 * directory the cache service names when it starts.
 */
final class CacheSettings {

    private static volatile File cacheDirectory;

    private CacheSettings() {
    }

    static boolean isCachingEnabled() {
        return true;
    }

    static boolean isQueueDownloadEnabled() {
        return true;
    }

    static void setCacheDirectory(File directory) {
        cacheDirectory = directory;
    }

    static File getCacheDirectory() {
        return cacheDirectory;
    }
}
