/*
 * Tests FileDownloader, a service that fetches a URI into a file and reports through local
 * broadcasts, against a real HTTP server on a free local port. Every response announces 3000 bytes
 * and sends 1000 of them; for /slow paths it then blocks on a latch until the test releases it,
 * before sending the last 2000. The handler also records the Accept header it received. Tests
 * build requests with request, start them through a ServiceController or direct calls, and use
 * await to poll the main looper until the wanted broadcast for a URI shows up.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String EXTRA = "com.b.t.s.android.maker.extra.";
    static final String BROADCAST = "com.b.t.s.android.maker.FileDownloader.broadcast.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down by the server once a /slow response has sent its first 1000 bytes, so a test
     * knows the download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Keeps a /slow response stalled mid-body; opened by the test, or by tearDown so a blocked
     * handler can finish before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server thread and read on the test thread, hence volatile; holds the Accept
     * header of the latest request.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Paths ending in .mp3 get audio/mpeg and all others text/html, which the
            // unacceptable-type case relies on.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The declared length of 3000 must equal the bytes written, 1000 + 2000.
            exchange.sendResponseHeaders(200, 3000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            if (path.startsWith("/slow")) {
                requested.countDown();
                try {
                    // The wait is capped at 10 seconds, so a test that never releases the latch
                    // cannot hold the handler thread forever.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            out.write(new byte[2000]);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
    }

    private Intent request(String uri, File to) {
        Intent intent = new Intent(context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri);
        return to == null ? intent : intent.putExtra(EXTRA + "TO_PATH", to.getPath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
    }

    /** Idles the main looper until a broadcast of the action for the uri has arrived. */
    private Intent await(String action, String uri) throws InterruptedException {
        // Up to 1000 rounds with 10 ms sleeps, roughly 10 seconds. The download runs on another
        // thread and its broadcasts reach the receiver only when the main looper is idled. On
        // timeout the error lists every action seen so far.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if ((BROADCAST + action).equals(intent.getAction()) && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(action + " for " + uri + " never came; got " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the prefix so assertions compare short names such as PROGRESS.
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    @Test
    public void downloadsWithProgressAndReportsErrors() throws Exception {
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        File file = new File(context.getFilesDir(), "a.mp3");
        controller.withIntent(request(base + "/a.mp3", file)).startCommand(0, 1);
        Intent downloaded = await("DOWNLOADED", base + "/a.mp3");

        // Exactly one PROGRESS broadcast is expected between DOWNLOADING and DOWNLOADED, and it
        // already carries the full 3000 bytes.
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", actions().toString());
        assertEquals(3000L, broadcasts.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(3000, file.length());
        // The header the server saw is the one passed in ACCEPT_HEADER.
        assertEquals("audio/*", accept);

        // no TO_PATH
        controller.withIntent(request(base + "/b.mp3", null)).startCommand(0, 2);
        assertEquals(context.getString(R.string.error_invalid_parameters),
                await("ERROR", base + "/b.mp3").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // a page where audio was asked for is refused, and nothing is left behind
        File page = new File(context.getFilesDir(), "page.mp3");
        // The page path is served as text/html, which is listed here as unacceptable. The error
        // message must name that type, and neither the target nor its .part file may remain.
        controller.withIntent(request(base + "/page", page)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))))
                .startCommand(0, 3);
        assertTrue(await("ERROR", base + "/page").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(page.exists());
        assertFalse(new File(page.getPath() + ".part").exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadWithoutError() throws Exception {
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        String uri = base + "/slow.mp3";
        File file = new File(context.getFilesDir(), "slow.mp3");
        controller.withIntent(request(uri, file)).startCommand(0, 1);
        // Waiting for the request to arrive ensures the cancel lands while the body is half sent,
        // not before the fetch starts.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // The cancel names the same URI through FROM_URI, so it targets this download.
        controller.withIntent(new Intent("com.b.t.s.android.maker.FileDownloader.action.CANCEL", null, context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 2);
        // Releasing the server lets the blocked read return, after which the service must act on
        // the cancel and broadcast CANCELLED.
        release.countDown();
        await("CANCELLED", uri);
        // a request queued behind the cancel shows that the cancel intent has been handled too
        controller.withIntent(request(base + "/end", null)).startCommand(0, 3);
        await("ERROR", base + "/end");

        // There must be no DOWNLOADED at all and no ERROR for the cancelled URI, even though the
        // /end request is expected to fail on its own.
        assertFalse(actions().contains("DOWNLOADED"));
        for (Intent intent : broadcasts) {
            assertFalse(intent.getAction().endsWith("ERROR") && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI")));
        }
        assertFalse(file.exists());
    }

    @Test
    public void aCancelWithNoExtrasStopsADownloadAboutToBegin() throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        String uri = base + "/next.mp3";
        File file = new File(context.getFilesDir(), "next.mp3");
        // naming no download, the cancel stops whatever runs: here one that has not yet begun to fetch
        downloader.onStartCommand(new Intent("com.b.t.s.android.maker.FileDownloader.action.CANCEL", null, context, FileDownloader.class), 0, 1);
        // onHandleIntent runs on the test thread right after the cancel is recorded, so the
        // request meets the pending cancel before it fetches anything.
        downloader.onHandleIntent(request(uri, file));
        await("CANCELLED", uri);

        assertFalse(file.exists());
        assertFalse(actions().contains("DOWNLOADED"));
    }
}
