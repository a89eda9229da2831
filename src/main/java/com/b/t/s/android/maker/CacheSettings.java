/*
 * Two process-wide flags, volatile so that a change on one thread is seen by reads on another;
 * both start on.
 */
package com.b.t.s.android.maker;

/**
 * The audio cache settings: whether downloads are kept in the cache, and whether downloads left
 * queued are started again when a screen syncs with the cache.
 */
public class CacheSettings {
    static volatile boolean cacheEnabled = true;
    static volatile boolean autoDownloadEnabled = true;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
