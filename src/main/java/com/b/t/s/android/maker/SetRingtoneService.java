/*
 * IntentService that handles one request at a time on its worker thread: onHandleIntent reads the
 * track, its assets folder and the sound type from the intent, open picks a source stream, save
 * copies it into shared storage and registers it, and the returned uri becomes the default for
 * that type. Every I/O or permission failure becomes an ERROR broadcast carrying a localized
 * message, so callers listen for both actions.
 */
package com.b.t.s.android.maker;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset of
 * the app, the file the audio cache holds for it, or else the remote file) is copied into the
 * shared storage folder of its sound type and added to MediaStore. Answers with the local
 * broadcast RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.b.t.s.android.maker.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.b.t.s.android.maker.SetRingtoneService.AUDIO_FOLDER";
    // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    public static final String RINGTONE_TYPE = "com.b.t.s.android.maker.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.b.t.s.android.maker.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.b.t.s.android.maker.extra.ERROR_MESSAGE";

    // the audio cache that every screen switches to
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Defaults to the ringtone when the sender gives no type.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The stream is closed in the finally below whether save succeeds or not.
            final InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER));
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type,
                        save(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type));
            } finally {
                in.close();
            }
            result = new Intent(RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, getString(R.string.unable_to_set_sound, e.getMessage()));
        }
        // Every category of an intent must appear in a receiver's filter, so listeners must
        // declare CATEGORY_DEFAULT to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are read as folder/uri when a folder is given; a null or empty folder reads
            // uri from the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Uses the cached copy only when the map lists it and the file really exists, so a deleted
        // cache file falls back to downloading.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).isFile()) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        final URLConnection connection = new URL(item.uri).openConnection();
        // 15 s to connect and 30 s per read keep a stalled server from holding the worker
        // indefinitely.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection.getInputStream();
    }

    /**
     * Copies the track into the folder of its sound type and returns its MediaStore entry.
     */
    private Uri save(InputStream in, String name, String title, int type) throws IOException {
        // Chooses the shared folder by type; any other type number goes to the ringtones folder.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final ContentResolver resolver = getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true for each of the three known types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore makes the file in the shared folder, and the track is written through it
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // insert returns null when MediaStore refuses the entry, which is turned into an
            // IOException.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + directory + "/" + name);
            }
            try {
                // On a failed copy the inserted entry is deleted, so no entry without its data
                // stays behind.
                copy(in, resolver.openOutputStream(uri));
            } catch (IOException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }
        // Before Android 10 the file is written directly into the public folder, which is created
        // first when missing.
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        final File file = new File(dir, name);
        try {
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            // A partial file is removed, so a failed copy leaves nothing behind.
            file.delete();
            throw e;
        }
        // the entry of an earlier copy of this file is replaced
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + file);
        }
        return uri;
    }

    /**
     * Closes only out, in its finally; in is left to the caller, which closes it in
     * onHandleIntent.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
