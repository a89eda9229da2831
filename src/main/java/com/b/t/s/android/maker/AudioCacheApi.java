/*
 * Every call names its entry by uri, except mergeAndDelete and switchTo, which take a file name
 * instead. Status, progress and the downloaded flag are set through separate calls.
 */
package com.b.t.s.android.maker;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache service.
 */
public interface AudioCacheApi {
    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.CacheState status);

    void setDownloaded(String uri, boolean downloaded);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void mergeAndDelete(String filename);

    void switchTo(String filename);

    boolean downloadDefault(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isInCache(String uri);

    String getCachePath(String uri);
}
