/*
 * Drives the Audio458538 screen under Robolectric against a local HttpServer that serves a
 * swappable feed, a status page for the live stream and a fixed body for every other path. setUp
 * creates the player and cache once and registers their binders, and keeps one controller for the
 * downloader. run() drains the started-service queue, routing each intent to these instances; any
 * other class gets a fresh IntentService whose onHandleIntent is called directly. The main looper
 * is idled between deliveries. await repeats run until a condition holds, and helpers open the
 * screen from the launcher, lay out the list to read rows and pick context-menu entries by group
 * id.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Screen 458538 driven as a user drives it, with the app's services run as the system runs them
 * and its tracks served on 127.0.0.1:58538.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio458538Test {
    /**
     * Prefix of the feed's enclosure URLs and of the URLs the tests expect in shares and cache
     * lookups; its port must match the one setUp binds.
     */
    static final String BASE = "http://127.0.0.1:58538/";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * The current feed body; volatile because the server thread reads it while a test swaps it
     * before a refresh.
     */
    private volatile String feed;
    // while set, the first episode is held back until it opens; requested tells it was asked for
    private volatile CountDownLatch gate;
    /**
     * Counted down when /ep1.mp3 arrives while gate is set, so a test can wait for that request
     * before cancelling.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * One controller receives every downloader start, so a cancel reaches the same instance that
     * runs the download.
     */
    private ServiceController<FileDownloader> downloader;
    private AudioService player;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private ActivityController<Audio458538> controller;
    private Audio458538 activity;

    /**
     * Builds an RSS body with items Episode 1 to n, each with its enclosure at /epN.mp3; feed(2)
     * gives two items, making 5 rows after the 3 fixed tracks.
     */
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
            // Only ep1 is held, and only while gate is set; every other path answers at once.
            if (gate != null && path.equals("/ep1.mp3")) {
                requested.countDown();
                try {
                    // Waits at most 10 s and then answers anyway; the await result is not checked.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupt ends the handler with an IOException instead of an answer.
                    throw new java.io.IOException(e);
                }
            }
            // The feed path gets the current feed, /7.html the live stream's status line, and
            // anything else a fixed body.
            final byte[] body = (path.equals("/feed.xml") ? feed
                    : path.equals("/7.html") ? "<html><body>3,1,9,100,2,128,Some song</body></html>" : "RIFF audio").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every data source reports a 10000 ms duration with no delay, so the total time reads
        // 0:10.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Only created here; run() gives it each start, so downloads and cancels share this
        // instance.
        downloader = Robolectric.buildService(FileDownloader.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // the local broadcast manager outlives the test, so its receivers go with it
        controller.pause().stop().destroy();
        cacheController.destroy();
        downloader.destroy();
        server.stop(0);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Sets no current playlist in the manager, so the next test does not begin with this one.
        Audio458538_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Delivers the intents started so far to the services, as the system would, until they have
     * all run and the main thread is idle.
     */
    void run() throws Exception {
        // onHandleIntent is protected, so it is looked up on IntentService and made accessible, to
        // be called on any subclass built below.
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent started;
        // Idling first lets posted main-thread work queue its starts before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while another intent is handled are picked up in this same loop.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class) {
                player.onStartCommand(started, 0, 1);
            } else if (type == AudioCacheService.class) {
                // Robolectric lists the screen's bind among the started services
                if (started.getAction() != null) {
                    cache.onStartCommand(started, 0, 1);
                }
            } else if (type == FileDownloader.class) {
                // one downloader on its own thread, so a cancel reaches the download under way
                downloader.withIntent(started).startCommand(0, 1);
            } else {
                // Any other class is built as an IntentService with the intent, created, and has
                // its handler run on this thread.
                handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), started).create().get(), started);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the services and the main thread until the condition holds (background tasks too). */
    void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with about 10 ms of sleep each; downloads and background lookups move
        // between rounds.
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
        list.performItemClick(null, Arrays.asList(MainActivity.SCREENS).indexOf(Audio458538.class), 0);
        // Built from the intent the launcher started; setup runs the screen up to resumed.
        controller = Robolectric.buildActivity(Audio458538.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        // Delivers the binds and starts the screen makes on creation; the first test counts rows
        // right after this with no further wait.
        run();
        return activity;
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    String row(int position) {
        final RecyclerView list = list();
        // A measure of 0, which is UNSPECIFIED, and a 320 by 2000 px layout give room for the rows
        // these tests read, so findViewHolderForAdapterPosition finds them.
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
        // A bare menu item carrying only the refresh id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        run();
        // One more episode from feed(3) makes 6 rows.
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Episode 3", row(5));
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) throws Exception {
        view(id).performClick();
        run();
    }

    void menu(int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    /** Taps the row. */
    void tap(int position) throws Exception {
        // Lays out the list so the row's holder exists before it is clicked.
        row(position);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    /** Long-presses the row: its context menu as the screen builds it. */
    ContextMenuBuilder contextMenu(int position) {
        row(position);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * True when the row's context menu holds an item in the group; it shows which actions the row
     * offers in its current state.
     */
    boolean offers(int position, int group) {
        final ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    /** Long-presses the row and picks the entry of the group. */
    void choose(int position, int group) throws Exception {
        final ContextMenuBuilder menu = contextMenu(position);
        MenuItem chosen = null;
        // When several items share the group, the last one is chosen.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(chosen);
        run();
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowPlayback() throws Exception {
        open();
        tap(1);
        // Checked right after run(): the play start has been delivered by then.
        assertTrue(player.isPlaying());
        assertEquals("Remote sample", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        final SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        run();
        // Within 100 ms of 5000, since playback may have moved on after the seek.
        assertEquals(5000, player.getPosition(), 100);
        assertEquals("0:05", text(R.id.time_current));
        // Advances the clock 3 s; the string comparison holds for m:ss times within the same
        // minute, so the shown time must be 0:07 or later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(R.id.time_current).compareTo("0:07") >= 0);

        // From row 1, next goes to row 2, the live stream.
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Remote sample", text(R.id.track_title));
        // This stop comes from the options menu, not from the button.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptWhenReopened() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // The first screen is closed before reopening, so only one screen is bound.
        controller.pause().stop().destroy();
        open();
        // Builds the options menu off screen as the toolbar would, so onPrepareOptionsMenu sets
        // the checked items from the kept modes.
        final MenuBuilder options = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        // The modes are also held in the player's playlist, not only returned by its getters.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void trackInfoOfAFileAndOfTheLiveStream() throws Exception {
        open();
        // Registered after open and before the lookup, so the retriever returns these tags for row
        // 1's URL.
        TrackInfoTaskTest.addTags(DataSource.toDataSource(BASE + "sample.mp3", Collections.<String, String>emptyMap()),
                "An Artist", "An Album", "2020");
        // Group 6 is the track-info entry.
        choose(1, 6);
        // Waits on the screen's showingTrackInfo flag, since the dialog comes only after the
        // lookup.
        await(() -> activity.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remote sample", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("An Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2020", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        // Robolectric's showDialog prepares a dialog only when it creates it, Android's every time
        activity.removeDialog(2);

        choose(2, 6);
        await(() -> activity.showingTrackInfo);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title joins the stream name and the song with two line separators of the JVM running
        // the test.
        final String newline = System.getProperty("line.separator");
        assertEquals("Live stream" + newline + newline + "Some song",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(activity.getString(R.string.metadata_bitrate, 128)));
        // The live stream's dialog hides the artist field.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionFlows() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings starts refused, so the ringtone flow must ask for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();

        // the ringtone asks for the write-settings grant, then for storage
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        // The screen asked for the system write-settings page and expects a result.
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Granted before the result is delivered, so the screen finds the grant when it goes on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final String[] storage = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage[0]);
        shadowOf(app).grantPermissions(storage);
        // Delivers the storage grant as the system would after the user accepts.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // both granted now, the notification and alarm sounds are set at once
        choose(0, 2);
        // Groups 2 and 3 set the notification and alarm sounds with no dialog in between.
        choose(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        // Group 4 shares the row's title and URL.
        choose(1, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote sample " + BASE + "sample.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        // Playing the live stream makes it the track the options-menu share reports.
        tap(2);
        menu(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Live stream " + BASE + "live", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAndPlaysCancelsDeletesAndResetsProgress() throws Exception {
        open();
        final String uri = BASE + "sample.mp3";
        // Group 11 downloads the remote sample and then plays it.
        choose(1, 11);
        await(() -> player.isPlaying());
        assertTrue(cache.isInCache(uri));
        // from the cached file, not the network
        assertFalse(player.isStreaming());
        // back on screen, the cache's records are checked against the files: the file is still there
        controller.pause().stop().start().resume();
        run();
        final CountDownLatch synced = new CountDownLatch(1);
        // Runs only after every task already queued on AsyncTask's serial executor, so its
        // countdown shows the resume-time check has finished; 10 s caps the wait.
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        assertTrue(synced.await(10, TimeUnit.SECONDS));
        assertTrue(cache.isInCache(uri));

        // 3 s of clock while playing, so the kept progress reaches at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(R.id.pause);
        assertTrue(cache.getItem(uri).progress >= 3000);
        // Group 18 resets the kept progress and the playing position.
        choose(1, 18);
        assertEquals(0, cache.getItem(uri).progress);
        assertEquals(0, player.getPosition(), 100);

        menu(R.id.stop);
        // Read before the delete, while the cache still holds the item.
        final String path = cache.getCachePath(uri);
        choose(1, 19);
        await(() -> !new File(path).exists());

        // a download under way is offered for cancelling
        final String episode = BASE + "ep1.mp3";
        // Set just before the download, so only this request for ep1 is held.
        gate = new CountDownLatch(1);
        choose(3, 12);
        // Waits until the downloader's request has reached the server, so the download is under
        // way when the menu is built.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Group 13, the cancel entry, is offered while the download is held.
        assertTrue(offers(3, 13));
        choose(3, 13);
        // Releases the server so the held download can end after the cancel.
        gate.countDown();
        await(() -> cache.getItem(episode).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves nothing cached for the episode.
        assertFalse(cache.isInCache(episode));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tap(4);
        list().scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        final LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // Scrolled to the top, row 4 lies below the visible rows.
        assertTrue(rows.findLastVisibleItemPosition() < 4);
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        // Going to the current track scrolls just far enough for row 4 to be the last visible row,
        // with no toast.
        assertEquals(4, rows.findLastVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void recreatedWhileTheTagsOfAnAssetAreLookedUpItEndsTheLookupOnceItsPlaylistIsBack() throws Exception {
        open();
        // the lookup still runs when the screen is recreated, and the playlist is loaded anew
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        choose(0, 6);
        // The recreated activity replaces activity, so the helpers read the new screen.
        activity = controller.recreate().get();
        // Robolectric keeps no managed dialog over a recreation: the wait dialog comes back as the system brings it
        activity.showDialog(3);
        // Waits for the info flag and for the 5 rows of the reloaded playlist.
        await(() -> activity.showingTrackInfo && list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
        assertEquals("Sample", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
