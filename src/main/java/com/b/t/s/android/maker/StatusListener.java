/*
 * Declares one callback that receives a cache entry's URI together with its new CacheState.
 */
package com.b.t.s.android.maker;

/**
 * Told of each change of an entry's state in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
