/*
 * Tests AudioCacheService on its own. A local HttpServer on a free port answers every path with
 * 100 bytes of audio, or with a 404 for paths containing gone, and a receiver on the local
 * broadcast manager records each cache broadcast in order. Requests go in through onStartCommand,
 * with action and extra names built from the CACHE and EXTRA prefixes, and queries go through the
 * AudioCacheApi taken from the service's binder. await runs the IntentServices the cache starts,
 * one at a time on the test thread, until the broadcast it waits for arrives.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * EXTRA prefixes extra keys; CACHE prefixes both request actions, with "action.", and
     * broadcasts, with "broadcast.".
     */
    static final String EXTRA = "com.b.t.s.android.maker.extra.";
    static final String CACHE = "com.b.t.s.android.maker.AudioCache.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled while the main looper is idled, so it holds broadcasts in the order they were sent;
     * only an explicit clear empties it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 100 is declared for both codes, and 100 zero bytes are written even with
            // the 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("gone") ? 404 : 200, 100);
            exchange.getResponseBody().write(new byte[100]);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // Added so broadcasts carrying the default category still match, since an intent with a
        // category the filter lacks is not delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        startCacheService();
    }

    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The API object is read through the binder's serviceRef rather than through a real bind.
        api = (AudioCacheApi) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
    }

    @After
    public void tearDown() {
        // the broadcast manager outlives the test
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void start(String action, String extra, String value) {
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    /**
     * Runs the services started so far (FileDownloader, the loader, saver and updater) as the
     * system would, delivering their broadcasts, until one with the action and extra has come.
     */
    private Intent await(String action, String extra, String value) throws Exception {
        // onHandleIntent is protected, so reflection runs each started IntentService
        // synchronously.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (int i = 0; i < 500; i++) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Every started service here is treated as an IntentService and built fresh for
                // its intent.
                Class<? extends IntentService> type = Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
                handle.invoke(Robolectric.buildService(type, started).create().get(), started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                // The whole list is searched on each round, so any earlier broadcast with the same
                // action and value also satisfies the wait.
                if ((CACHE + "broadcast." + action).equals(intent.getAction()) && value.equals(intent.getStringExtra(EXTRA + extra))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(action + " never came");
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Statuses come in arrival order, so a plain download yields QUEUED, DOWNLOADING,
            // DOWNLOADED.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private boolean notificationShown() {
        return !shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty();
    }

    @Test
    public void downloadsToTheCacheAndDeletes() throws Exception {
        String uri = base + "a.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        String path = await("DOWNLOADED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH");

        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());
        assertEquals(path, api.getCachePath(uri));
        assertEquals(100, new File(path).length());
        assertTrue(api.isInCache(uri));
        assertFalse(notificationShown());

        // a file already there is not fetched again, and leaves no download notification behind
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, await("ALREADY_IN_CACHE", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, api.getItem(uri).state);
        assertFalse(notificationShown());

        start("DELETE", "FROM_URI", uri);
        assertEquals(path, await("DELETED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isInCache(uri));

        // a failed download names its uri and tells why
        String gone = base + "gone.mp3";
        start("DOWNLOAD", "FROM_URI", gone);
        assertTrue(await("ERROR", "FILE", gone).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, api.getItem(gone).state);
        assertFalse(notificationShown());
    }

    @Test
    public void savesLoadsSwitchesAndMerges() throws Exception {
        String kept = base + "kept.mp3";
        String old = base + "old.mp3";
        // the entries of the unnamed map are taken over by the first cache file chosen
        api.setStatus(kept, CacheItem.CacheState.PAUSED);
        api.setProgress(kept, 42);
        api.switchTo("s.dat");
        // An empty file name saves the file currently chosen, which the broadcast reports as
        // s.dat.
        start("SAVE_CACHE", "FILENAME", "");
        await("SAVED", "FILENAME", "s.dat");

        api.switchTo("Audio458515_cache.dat");
        api.setStatus(old, CacheItem.CacheState.STOPPED);
        start("SAVE_CACHE", "FILENAME", "Audio458515_cache.dat");
        await("SAVED", "FILENAME", "Audio458515_cache.dat");

        // a fresh start reads both files back
        controller.destroy();
        // Nulling the held maps makes the new service read both files from storage.
        AudioCacheService.putCacheMap("s.dat", null);
        AudioCacheService.putCacheMap("Audio458515_cache.dat", null);
        startCacheService();
        api.switchTo("s.dat");
        await("LOADED", "FILENAME", "s.dat");
        assertEquals(CacheItem.CacheState.PAUSED, api.getItem(kept).state);
        assertEquals(42, api.getItem(kept).progress);
        // old was only ever written to the other file.
        assertFalse(api.hasItem(old));

        // Merging loads the other file into the current map; the file is then deleted at a later
        // point, hence the polling loop below.
        api.mergeAndDelete("Audio458515_cache.dat");
        await("LOADED", "FILENAME", "Audio458515_cache.dat");
        assertEquals(CacheItem.CacheState.STOPPED, api.getItem(old).state);
        assertEquals(CacheItem.CacheState.PAUSED, api.getItem(kept).state);
        // Polls for up to about five seconds until the merged file is gone.
        for (int i = 0; i < 500 && context.getFileStreamPath("Audio458515_cache.dat").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(context.getFileStreamPath("Audio458515_cache.dat").exists());

        // LOAD_CACHE reads the current file again
        broadcasts.clear();
        start("LOAD_CACHE", "FILENAME", "");
        await("LOADED", "FILENAME", "s.dat");
        // old is now found in s.dat, so the merged entries were written into it.
        assertTrue(api.hasItem(old));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        String uri = base + "b.mp3";
        api.switchTo("first.dat");
        start("DOWNLOAD", "FROM_URI", uri);
        // the download ends after the switch, so it belongs to the file switched away from
        api.switchTo("second.dat");
        String path = await("DOWNLOADED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH");
        // second.dat's map has no entry for this uri.
        assertFalse(api.hasItem(uri));
        assertFalse(notificationShown());

        // Nulled so that switching back reads first.dat from storage.
        AudioCacheService.putCacheMap("first.dat", null);
        api.switchTo("first.dat");
        await("LOADED", "FILENAME", "first.dat");
        assertEquals(path, api.getCachePath(uri));
        assertTrue(api.isInCache(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, api.getItem(uri).state);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneIsStillReported() throws Exception {
        String uri = base + "c.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        String path = await("DOWNLOADED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH");

        start("DELETE", "FROM_URI", uri);
        // The delete was only queued; await runs it after this destroy, once the service is gone.
        controller.destroy();
        assertEquals(path, await("DELETED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // the one that tearDown destroys
        startCacheService();
    }
}
