package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/**
 * Screen 458538 driven as a user drives it, with the app's services run as the system runs them
 * and its tracks served on 127.0.0.1:58538.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio458538Test {
    static final String BASE = "http://127.0.0.1:58538/";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private volatile String feed;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio458538> controller;
    private Audio458538 activity;

    static String feed(int episodes) {
        String items = "";
        for (int i = 1; i <= episodes; i++) {
            items += "<item><title>Episode " + i + "</title><enclosure url=\"" + BASE + "ep" + i + ".mp3\"/></item>";
        }
        return "<rss version=\"2.0\"><channel><title>Feed</title>" + items + "</channel></rss>";
    }

    @Before
    public void setUp() throws Exception {
        feed = feed(2);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 58538), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = (path.equals("/feed.xml") ? feed
                    : path.equals("/7.html") ? "<html><body>3,1,9,100,2,128,Some song</body></html>" : "RIFF audio").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio458538_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Delivers the intents started so far to the services, as the system would, until they have
     * all run and the main thread is idle.
     */
    void run() throws Exception {
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent started;
        shadowOf(Looper.getMainLooper()).idle();
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class) {
                player.onStartCommand(started, 0, 1);
            } else if (type == AudioCacheService.class) {
                // Robolectric lists the screen's bind among the started services
                if (started.getAction() != null) {
                    cache.onStartCommand(started, 0, 1);
                }
            } else {
                handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), started).create().get(), started);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the services and the main thread until the condition holds (background tasks too). */
    void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            run();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("never came");
    }

    /** Opens the screen from the launcher's list. */
    Audio458538 open() throws Exception {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) launcher.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        controller = Robolectric.buildActivity(Audio458538.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        run();
        return activity;
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    String row(int position) {
        final RecyclerView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherWithTheFeedExpandedAndRefreshExpandsAgain() throws Exception {
        open();
        // the asset, the remote file, the live stream, then the feed's episodes
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Sample", row(0));
        assertEquals("Episode 2", row(4));

        feed = feed(3);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        run();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Episode 3", row(5));
    }
}
