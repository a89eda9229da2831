/*
 * Handles each save request on the IntentService worker thread, after moving to the foreground
 * with a notification on the audio_cache channel. It looks the map up by FILENAME in
 * AudioCacheService, serialises it with AudioCacheMap.write into app-private storage, and replies
 * only through a local broadcast. Callers must register with LocalBroadcastManager to learn the
 * result.
 */
package com.b.t.s.android.maker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app-private file of
 * that name, and broadcasts SAVED, or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes one file at a time, so the saver and the updater never write the same file at once.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
        // The parent call queues the intent for onHandleIntent and returns its usual restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.b.t.s.android.maker.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR and becomes SAVED only after save returns, so both a null map and a
        // failed write report ERROR.
        String result = "com.b.t.s.android.maker.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "com.b.t.s.android.maker.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.FILENAME", filename);
        // Unlike the loader's broadcast, this one carries no MERGE_AND_DELETE extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
