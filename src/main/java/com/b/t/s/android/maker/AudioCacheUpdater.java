/*
 * Runs one queued request at a time on the IntentService worker thread. Each request takes a cache
 * filename, key and path, finds the map for that file, updates the key's entry and saves the file.
 * The map comes from AudioCacheService when it has one under that name, otherwise from
 * AudioCacheLoader, otherwise a new empty one. The outcome goes out as a local broadcast.
 * onStartCommand runs on every start, before super queues the intent for onHandleIntent.
 */
package com.b.t.s.android.maker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the entry KEY of the
 * map AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one) gets the path
 * PATH and is marked downloaded, and the file is written. Broadcasts SAVED, or ERROR, with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Each start calls startForeground again with the same notification id, which replaces that
     * notification rather than adding another.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.b.t.s.android.maker.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.b.t.s.android.maker.extra.KEY");
        String path = intent.getStringExtra("com.b.t.s.android.maker.extra.PATH");
        Intent broadcastIntent = new Intent("com.b.t.s.android.maker.AudioCacheUpdater.broadcast.SAVED");
        try {
            // The map returned here is changed directly below, not copied first.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the entry goes into a new map instead. Any
                    // other IOException from load goes to the outer catch and turns the broadcast
                    // into ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // All three setters run before the save, so the file gets the path, the downloaded
            // flag and DOWNLOADED together or not at all.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            // Only the action changes on failure; the same intent is still broadcast below.
            broadcastIntent.setAction("com.b.t.s.android.maker.AudioCacheUpdater.broadcast.ERROR");
        }

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, the filename included, so receivers can match the
        // result to their own request.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
