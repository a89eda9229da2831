/*
 * A plain mutable record for one cache entry, read and written by the cache map code. A new item
 * has an empty path, state NONE, is not downloaded and has progress 0.
 */
package com.b.t.s.android.maker;

/**
 * One entry of the audio cache: where the file of a uri is stored, whether it is downloaded, its
 * state in the cache and the player, and the stored playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED,
        PAUSED
    }

    public boolean downloaded;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A new item that is in no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
