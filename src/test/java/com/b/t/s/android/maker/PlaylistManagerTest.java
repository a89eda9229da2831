/*
 * Each test sends intents straight to the manager's onHandleIntent, so the work runs on the test
 * thread. Results are read from recorded broadcasts and from the manager's static current playlist
 * and status. setUp registers the recorder for five broadcast actions under the manager's prefix,
 * creates the service, and resets the current playlist to an empty one with id ID. Only tests that
 * call serve bind the local server, and tearDown stops it so the fixed port is free for the next
 * test.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Loading, expanding and saving playlists through Audio458515_PlaylistManager: intents in, local
 * broadcasts out. The feed of the screen's track arrays is served on 127.0.0.1:58515.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * A two-item feed whose enclosure URLs point back at the same fixed port; expansion is
     * expected to turn each item into a track carrying its title, description and URL.
     */
    static final String FEED = "<rss version=\"2.0\"><channel><title>Sample feed</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1:58515/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://127.0.0.1:58515/ep2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
    /**
     * The action and broadcast prefix is taken from the manager itself; extras use the separate
     * prefix X.
     */
    static final String P = Audio458515_PlaylistManager.getActionPrefix();
    static final String X = "com.b.t.s.android.maker.PlaylistManager.extra.";
    /**
     * Id of every playlist built here, also passed to AudioService in the last test.
     */
    static final String ID = "com.b.t.s.android.maker.Audio458515";

    /**
     * Filled by the receiver on the main looper and emptied by broadcasts after each read.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private Audio458515_PlaylistManager manager;

    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Audio458515_PlaylistManager.class).create().get();
        // The current playlist is static, so it is reset here to stop one test's playlist leaking
        // into the next.
        Audio458515_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, "Sample").build());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the feed at /feed.xml with the given status, once the gate opens. */
    void serve(final int code, final CountDownLatch requested, final CountDownLatch gate) throws IOException {
        // Binds the fixed port the feed URLs name; a second bind within one test would fail, so
        // serve runs at most once per test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 58515), 0);
        server.createContext("/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // requested signals that a fetch has reached the server; gate holds the reply
                // until opened, and a gate of count 0 lets it pass at once.
                requested.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                final byte[] body = FEED.getBytes("UTF-8");
                // Even a 404 carries the full feed body, so a failure must come from the status
                // code, not from a missing body.
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /**
     * Points EXPAND at the resource arrays for files, titles, descriptions and track types. With
     * save set, a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
     */
    static Intent expand(boolean save) {
        return new Intent(P + "action.EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio458515_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio458515_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio458515_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio458515_track_types)
                .putExtra(X + "FILENAME", "Audio458515_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * maxAge is the freshness limit in milliseconds; a saved file older than this is reported as
     * STALE.
     */
    static Intent load(long maxAge) {
        return new Intent(P + "action.LOAD").putExtra(X + "FILENAME", "Audio458515_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The broadcasts since the last call, as "ACTION" or "ACTION STATUS". */
    List<String> broadcasts() {
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            final String status = intent.getStringExtra(X + "STATUS");
            // Cuts the prefix plus "broadcast." and appends the STATUS extra when present, for
            // example "PLAYLIST_NOT_LOADED STALE".
            names.add(intent.getAction().substring(P.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
        }
        // Clearing means the next call reports only newer broadcasts.
        received.clear();
        return names;
    }

    @Test
    public void expandBuildsTracksAndFeedEpisodesThenSaves() throws IOException {
        serve(200, new CountDownLatch(1), new CountDownLatch(0));
        manager.onHandleIntent(expand(true));

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        final Playlist playlist = Audio458515_PlaylistManager.getCurrentPlaylist();
        // Of the five items, index 4 is the second feed episode, with the enclosure URL, title and
        // description taken from the feed; the folder comes from the playlist id's last segment.
        assertEquals(5, playlist.size());
        assertEquals(AudioItem.Source.ASSET, playlist.getItem(0).source);
        assertEquals(AudioItem.Source.LIVE, playlist.getItem(2).source);
        assertEquals("http://127.0.0.1:58515/ep2.mp3", playlist.getUri(4));
        assertEquals("Episode 2", playlist.getItem(4).title);
        assertEquals("Second", playlist.getItem(4).description);
        assertEquals("Audio458515", playlist.folder);
        assertEquals(PlaylistStatus.SAVED, Audio458515_PlaylistManager.getStatus(manager));
    }

    @Test
    public void loadReadsTheSavedPlaylistWhileFreshAndSaveWritesIt() throws Exception {
        // Nothing has been saved in this test yet, so load reports NOT_FOUND.
        manager.onHandleIntent(load(0));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", broadcasts().toString());

        // A one-track playlist from a single asset entry, sample.wav, described as Silence.
        final Playlist playlist = new Playlist.PlaylistExpander(ID, "Sample").addTracks(new String[] {"sample.wav"},
                new String[] {"Sample"}, new String[] {"Silence"}, new String[] {"asset"}).build();
        Audio458515_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(new Intent(P + "action.SAVE").putExtra(X + "FILENAME", "Audio458515_playlist.json"));
        // Clearing the current playlist means only the load below can set it again.
        Audio458515_PlaylistManager.setCurrentPlaylist(null);
        // Within a 60000 ms limit the saved file is fresh, and the loaded playlist must match the
        // saved one, descriptions included.
        manager.onHandleIntent(load(60000));
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts().toString());
        assertEquals(true, playlist.matches(Audio458515_PlaylistManager.getCurrentPlaylist()));
        assertEquals("Silence", Audio458515_PlaylistManager.getCurrentPlaylist().getItem(0).description);

        // A 5 ms sleep makes the file older than the 1 ms limit passed next, so the load reports
        // STALE.
        Thread.sleep(5);
        manager.onHandleIntent(load(1));
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", broadcasts().toString());
    }

    @Test
    public void cancelStopsARunningExpansionAndTheRequestsAfterIt() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);
        serve(200, requested, gate);
        // The worker's expansion blocks at the server; the cancel goes in through onStartCommand
        // while it waits, and only then is the gate opened.
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(expand(true));
            }
        });
        worker.start();
        requested.await();
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 2);
        gate.countDown();
        worker.join(10000);
        // A second expansion after the cancel must also end in CANCELLED_EXPANDING, so the cancel
        // still applies to requests that follow it.
        manager.onHandleIntent(expand(true));

        assertEquals("[ERROR CANCELLED_EXPANDING, ERROR CANCELLED_EXPANDING]", broadcasts().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio458515_PlaylistManager.getStatus(manager));
        // The current playlist stays the empty one from setUp, with nothing at index 0.
        assertNull(Audio458515_PlaylistManager.getCurrentPlaylist().getItem(0));
    }

    @Test
    public void aFeedThatCantBeFetchedEndsInErrorExpanding() throws IOException {
        serve(404, new CountDownLatch(1), new CountDownLatch(0));
        manager.onHandleIntent(expand(true));

        // A 404 gives a single ERROR broadcast with status ERROR_EXPANDING and no
        // PLAYLIST_EXPANDED.
        assertEquals("[ERROR ERROR_EXPANDING]", broadcasts().toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio458515_PlaylistManager.getStatus(manager));
    }

    @Test
    public void playForAPlaylistTheServiceLacksHasItsManagerLoadItAndPlaysTheTrack() {
        final Context app = RuntimeEnvironment.getApplication();
        final String uri = "http://127.0.0.1:58515/ep2.mp3";
        // Only ep2 is registered with the shadow player, so track index 1 is the one that can
        // play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Audio458515_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, "Sample").addTracks(
                new String[] {"http://127.0.0.1:58515/ep1.mp3", uri}, new String[] {"Episode 1", "Episode 2"},
                new String[] {"", ""}, new String[] {"remote", "remote"}).build());
        // The playlist is saved to file so the load the service requests has something to read.
        manager.onHandleIntent(new Intent(P + "action.SAVE").putExtra(X + "FILENAME", "Audio458515_playlist.json"));

        final Intent play = new Intent("com.b.t.s.android.maker.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", 1).putExtra("com.b.t.s.android.maker.extra.PLAYLIST_ID", ID)
                .putExtra("com.b.t.s.android.maker.extra.PLAYLIST_MANAGER_PREFIX", P).putExtra("com.b.t.s.android.maker.extra.TITLE", "Sample")
                .putExtra("com.b.t.s.android.maker.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio458515_PlaylistManager.createLoadIntent(app, "Audio458515_playlist.json"), 0));
        // The service starts with a playlist id it does not hold; instead of playing, it is
        // expected to fire the PendingIntent that starts the manager's load.
        final AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        assertNull(service.getPlaylist());
        // The started load intent is handed to the manager by hand. broadcasts then idles the
        // looper, so the service receives PLAYLIST_LOADED, takes the playlist, and plays track
        // index 1.
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        broadcasts();

        assertEquals(ID, service.getPlaylist().id);
        assertEquals(uri, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
