/*
 * Handles requests one at a time on the IntentService worker thread and reports back only through
 * a local broadcast. Callers must register with LocalBroadcastManager to learn the outcome. The
 * MERGE_AND_DELETE flag is only carried from the request to the broadcast, for the receiver to act
 * on.
 */
package com.b.t.s.android.maker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a map, registers it with AudioCacheService under
 * that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Static so it can be called without the service. The stream is closed in finally even when
     * read throws, so a corrupt file leaves no open stream.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.b.t.s.android.maker.extra.FILENAME");
        // Assumed LOADED and replaced by whichever catch fires. FileNotFoundException is caught
        // first because it is a subclass of IOException, so a missing file is told apart from a
        // read error.
        String result = "com.b.t.s.android.maker.AudioCacheLoader.broadcast.LOADED";
        try {
            // On any failure putCacheMap is not reached, so nothing is registered for this
            // request.
            AudioCacheService.putCacheMap(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "com.b.t.s.android.maker.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.b.t.s.android.maker.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.b.t.s.android.maker.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
