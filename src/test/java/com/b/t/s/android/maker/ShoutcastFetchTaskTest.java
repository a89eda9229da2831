/*
 * Tests ShoutcastFetchTask against a local HTTP server whose only context, /7.html, returns
 * whatever text is in page at the moment of the request. fetch() stores the page, runs the task on
 * the stream URL ".../live" and waits for it and its main-looper callbacks through
 * TrackInfoTaskTest.finish. Because /live itself is not served, the task gets its page only by
 * requesting /7.html on the stream's host and port. The listener records each callback in calls, a
 * ShoutcastInfo for metadata or "code:text" for an error, so the assertions can check the order of
 * calls.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastFetchTaskTest {
    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, so the handler sees the
     * page set just before the request.
     */
    private volatile String page;
    private final List<Object> calls = new ArrayList<>();
    private final ShoutcastFetchTask.MetadataListener listener = new ShoutcastFetchTask.MetadataListener() {
        @Override
        public void onMetadata(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String text, int code) {
            calls.add(code + ":" + text);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch(String html) throws Exception {
        page = html;
        TrackInfoTaskTest.finish(new ShoutcastFetchTask(listener)
                .execute("http://127.0.0.1:" + server.getAddress().getPort() + "/live"));
    }

    @Test
    public void statusOfALiveStreamIsFetchedAndParsed() throws Exception {
        // Fields in order are current listeners 3, status 1, peak 7, maximum 32, unique 2 and
        // bitrate 128, then the title, which keeps its own comma, so only the first six commas
        // split fields.
        fetch("<html><head></head><body>3,1,7,32,2,128,Artist - Song, live</body></html>");

        final ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(1, calls.size());
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getDescription());
    }

    @Test
    public void pagesThatAreNotShoutcastsEndInTheErrorCallbackThenNoInfo() throws Exception {
        final String notShoutcast = "<html><body>It works!</body></html>";
        final String notNumbers = "<html><body>three,1,7,32,2,128,Song</body></html>";
        final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        fetch(notShoutcast);
        fetch(notNumbers);
        // With the server stopped, the third request cannot connect, so the empty page is never
        // served and the failure comes from the connection itself.
        server.stop(0);
        fetch("");

        // a page with no status names its stream, which the screens then leave unasked
        assertEquals("-1:" + stream, calls.get(0));
        // After each error the listener also gets the shared ShoutcastInfo.empty() instance, which
        // is why three fetches give six calls.
        assertSame(ShoutcastInfo.empty(), calls.get(1));
        assertEquals("-3:" + stream, calls.get(2));
        assertSame(ShoutcastInfo.empty(), calls.get(3));
        // Only the code before the first colon is checked for the connection failure, because its
        // text comes from the failed request.
        assertEquals(-2, Integer.parseInt(((String) calls.get(4)).split(":")[0]));
        assertSame(ShoutcastInfo.empty(), calls.get(5));
    }
}
