/*
 * Tests SetRingtoneService by running its intent handling on the test thread under Robolectric,
 * against a local HTTP server that answers only /ring.wav with a 5-byte RIFF body. setUp starts
 * that server on a free port and registers a local-broadcast receiver that records every
 * RINGTONE_SET or ERROR intent in answers. set() builds the service intent and handles it, then
 * idles the main looper so queued broadcasts arrive, and returns the default sound URI that
 * RingtoneManager now holds for the type. read() queries that URI through the ContentResolver for
 * the stored folder and bytes, so the assertions check where the sound went and which source
 * supplied it.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * REMOTE and CACHED differ only in their fifth byte (1 against 2), which read() reports last,
     * so an assertion can tell whether a sound came from the server or from the cached file.
     */
    private static final byte[] REMOTE = {'R', 'I', 'F', 'F', 1};
    private static final byte[] CACHED = {'R', 'I', 'F', 'F', 2};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the broadcasts in delivery order; the receiver fills it only when the main looper
     * runs, which set() forces.
     */
    private final List<Intent> answers = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is why base is built from the bound
        // address afterwards rather than from a fixed number.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No other path has a context, so requests for /cached.wav or /missing.wav get the
        // server's 404; the notification case therefore succeeds only if the service takes the
        // cached file instead of the network.
        server.createContext("/ring.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, REMOTE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REMOTE);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Puts null under the name the first test stores its cache map under, so that test's entry
        // for /cached.wav does not reach another test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private Uri set(AudioItem item, String folder, int type) {
        final Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // create() runs the service's onCreate; calling onHandleIntent directly means that when it
        // returns, the sound has been stored and any broadcast is queued, with no worker thread to
        // wait for.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so without this idle answers
        // would still be empty when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when the service set nothing for this type, which the failure test relies on.
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }

    // the bytes of a sound and the folder it is in
    private String read(Uri sound) throws Exception {
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(cursor.moveToFirst());
        final String folder = cursor.getString(0);
        cursor.close();
        try (InputStream in = resolver.openInputStream(sound)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The result reads as "folder size fifth-byte"; the byte is printed as a signed Java
            // byte, and a body shorter than 5 bytes would throw here instead of failing an
            // assertion.
            return folder + " " + out.size() + " " + out.toByteArray()[4];
        }
    }

    @Test
    public void aTrackBecomesTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
        // The temporary file holds CACHED and is registered as the downloaded copy of base +
        // "/cached.wav", a URL the server cannot answer.
        final File cached = File.createTempFile("cached", ".wav");
        cached.deleteOnExit();
        Files.write(cached.toPath(), CACHED);
        final AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(base + "/cached.wav", cached.getPath());
        cache.setDownloaded(base + "/cached.wav", true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);

        final Uri ringtone = set(new AudioItem(AudioItem.Source.REMOTE, base + "/ring.wav", "Ring", ""),
                "", RingtoneManager.TYPE_RINGTONE);
        final Uri notification = set(new AudioItem(AudioItem.Source.REMOTE, base + "/cached.wav", "Cached", ""),
                "", RingtoneManager.TYPE_NOTIFICATION);
        final Uri alarm = set(new AudioItem(AudioItem.Source.ASSET, "chime.wav", "Chime", ""),
                "audio", RingtoneManager.TYPE_ALARM);

        // Each of the three calls must produce exactly one broadcast, and every one must be a
        // success.
        assertEquals(3, answers.size());
        for (Intent answer : answers) {
            assertEquals(SetRingtoneService.RINGTONE_SET, answer.getAction());
        }
        // "Ringtones 5 1" traces as folder Ringtones, 5 bytes, fifth byte 1 from REMOTE; for the
        // alarm, 444 is 436 plus the 8 bytes of "RIFF" and the size field that the RIFF size
        // leaves out, and the fifth byte is that size's low byte.
        assertEquals("Ringtones 5 1", read(ringtone));
        assertEquals("Notifications 5 2", read(notification));
        // the asset's RIFF size, 436, ends in 0xb4
        assertEquals("Alarms 444 -76", read(alarm));
    }

    @Test
    public void aTrackThatCannotBeFetchedEndsInErrorAndKeepsTheSound() {
        // /missing.wav gets a 404, so no default ringtone may be set and the only broadcast must
        // be ERROR.
        assertNull(set(new AudioItem(AudioItem.Source.REMOTE, base + "/missing.wav", "Missing", ""),
                "", RingtoneManager.TYPE_RINGTONE));
        assertEquals(SetRingtoneService.ERROR, answers.get(0).getAction());
        // The expected message is the app's unable_to_set_sound string formatted with the URL that
        // failed.
        assertEquals(context.getString(R.string.unable_to_set_sound, base + "/missing.wav"),
                answers.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE));
    }
}
