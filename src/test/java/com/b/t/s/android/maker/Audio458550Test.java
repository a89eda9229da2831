/*
 * Drives the Audio458550 screen through its UI in Robolectric, against a local HttpServer that
 * serves the feed, the tracks and a plain-text status body. Each test opens the screen, acts on
 * it, then calls run() to play the part of the system. run() starts the services the app asked for
 * and drains the main looper, so the next assertion sees the result. The player and cache services
 * are single instances, bound to the screen through the mappings made in setUp. tearDown clears
 * the static cache map and the current playlist so each test starts from the same state.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.android.controller.ServiceController;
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
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Screen Audio458550 driven as a user does. The player, the audio cache and the downloader run as
 * the app runs them, the other services as the system would; the tracks' server is on
 * 127.0.0.1:58550.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio458550Test {
    static final String HOST = "http://127.0.0.1:58550/";
    /**
     * %<d reuses the previous argument, so String.format(EPISODE, 2) gives a title of Episode 2
     * and an enclosure of HOST + "ep2.mp3".
     */
    static final String EPISODE = "<item><title>Episode %d</title><enclosure url=\"" + HOST + "ep%<d.mp3\" type=\"audio/mpeg\"/></item>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down by the server thread once a /ep1.mp3 request arrives, so a test can wait until
     * the download is really in flight.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds every /ep1.mp3 response until it is counted down; once it has been, later requests
     * pass at once, since a latch cannot be reset.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Written by the test thread and read by the server's pool threads when /feed.xml is built,
     * hence volatile; it sets how many episode items the feed lists.
     */
    private volatile int episodes = 1;
    private HttpServer server;
    private ServiceController<AudioService> playerController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService player;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private ActivityController<Audio458550> controller;
    private Audio458550 activity;

    @Before
    public void setUp() throws Exception {
        // Binds a fixed port, so a server left running by an earlier test would make create throw;
        // tearDown stops it for this reason.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 58550), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Default body for any path other than the feed and the .mp3 files; it carries the 3,
            // 2, 128 and Song values that the live-stream info test expects.
            String text = "<html><body>3,1,7,32,2,128,Song</body></html>";
            if (path.equals("/feed.xml")) {
                text = "<rss version=\"2.0\"><channel><title>Feed</title>";
                // With episodes = 2 this appends Episode 1 (ep1.mp3) and Episode 2 (ep2.mp3), in
                // feed order.
                for (int i = 1; i <= episodes; i++) {
                    text += String.format(EPISODE, i);
                }
                text += "</channel></rss>";
            } else if (path.equals("/ep1.mp3")) {
                // an episode's download lasts until the test lets it go on
                requested.countDown();
                try {
                    // Waits at most 10 seconds, so a test that never opens the gate delays only
                    // that response instead of blocking forever.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new java.io.IOException(e);
                }
            }
            // Every .mp3 path gets 100 zero bytes, which is enough for a file to land in the
            // cache; playback length comes from the media info provider, not from these bytes.
            final byte[] body = path.endsWith(".mp3") ? new byte[100] : text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every data source reports 10000 ms with no preparation delay, which is why a playing
        // track shows 0:10 as its total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Reports external storage as mounted, so the app finds a place for its cache and ringtone
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        playerController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        player = playerController.get();
        cache = cacheController.get();
        // Only the instance is kept; run() feeds it intents, cancels on the test thread and
        // downloads on their own threads.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Maps the screen's bindService calls to the service instances created above, so the
        // screen and the test share one player and one cache.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.b.t.s.android.maker.audio.action.START",
                null, app, AudioService.class), new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // the broadcast manager outlives the test: the screen and the services leave it
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The services are destroyed after the screen, so the screen unbinds from live instances.
        cacheController.destroy();
        playerController.destroy();
        // Frees any server thread still blocked on /ep1.mp3 before the server stops.
        gate.countDown();
        server.stop(0);
        // Static state outlives the test instance, so the cache map and the playlist are cleared
        // here or the next test would see them.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio458550_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs the services that the app has started, as the system would, and the main looper. */
    void run() throws Exception {
        // onHandleIntent is protected on IntentService, so it is reached by reflection and made
        // accessible once per call.
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent;
        // Drains posted work first, so services started from callbacks already queued are in the
        // list before the loop reads it.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            // && binds tighter than ||: an action-less intent for AudioCacheService, or any intent
            // whose action ends in audio.action.START, is skipped as a binding rather than a
            // start.
            if (intent.getAction() == null && type == AudioCacheService.class || intent.getAction() != null && intent.getAction().endsWith("audio.action.START")) {
                continue; // Robolectric lists the screen's bindings too
            } else if (type == AudioService.class) {
                player.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (type == FileDownloader.class && intent.getAction() != null) {
                downloader.onStartCommand(intent, 0, 1); // a cancel, at once
            } else if (type == FileDownloader.class) {
                // Copied to a final local because intent is reassigned by the loop and a lambda
                // needs an effectively final value.
                final Intent download = intent;
                // A download may block on the gate, so it runs off the test thread; its results
                // reach the test through the main looper on later run() calls.
                new Thread(() -> invoke(handle, downloader, download)).start(); // its worker thread
            } else {
                // Any other IntentService gets a fresh instance per intent and is handled at once
                // on the test thread.
                handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
            }
            // Idling after each intent lets results posted to the main thread start further
            // services, which the same while loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Turns the checked reflection failure into an unchecked one, so it can be thrown from the
     * Runnable passed to the worker thread.
     */
    static void invoke(Method method, Object target, Object argument) {
        try {
            method.invoke(target, argument);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls the condition up to 1000 times at 10 ms, about 10 seconds in all, running the services
     * and looper each time, then fails if it still does not hold.
     */
    void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen from the launcher's list. */
    void open() throws Exception {
        // setup() takes the launcher to resumed, so its list exists and can take the click that
        // starts the screen.
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, Arrays.asList(MainActivity.SCREENS).indexOf(Audio458550.class), 0);
        shadowOf(launcher).getNextStartedActivityForResult(); // listed there too
        // The screen is built from the intent the launcher really started, so it gets the same
        // extras as from the launcher.
        controller = Robolectric.buildActivity(Audio458550.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        // Lets the screen's bindings, starts and queued work finish before the test looks at it.
        run();
    }

    /** The track list, laid out in a screen of 480 by 800. */
    RecyclerView list() {
        // Robolectric does no real layout, so the decor view is measured and laid out at exactly
        // 480 by 800; without this the RecyclerView has created no rows.
        final View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        // Returns null for a position outside the laid-out window, so a test scrolls there first;
        // row(22) works only after scrollToPosition(22).
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        run();
    }

    void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    /** Long-presses the track's row and chooses the entry from its context menu. */
    void choose(int position, int title) throws Exception {
        // A row that takes the long press returns true; false means no context menu was shown.
        assertTrue(row(position).performLongClick());
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their shown string, so the order of the menu does not matter.
            if (entries.getItem(i).toString().equals(activity.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }
        throw new AssertionError(activity.getString(title) + " is not offered");
    }

    /**
     * The latest dialog must be a support-library AlertDialog; only the looper is idled
     * afterwards, so services the answer starts run at the next run() or grant().
     */
    void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherListsItsTracksAndRefreshExpandsThePlaylistAgain() throws Exception {
        open();
        // Three fixed tracks plus the one episode from the feed; positions 1 and 3 are the sample
        // and the episode.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Remote sample", title(1));
        assertEquals("Episode 1", title(3));

        episodes = 2;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the refresh is running its menu item shows an action view, and the view is cleared
        // once the reload has finished.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        run();
        // episodes = 2 gives three fixed tracks plus two episodes, so 5 rows, with the new episode
        // at position 4.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Episode 2", title(4));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnPlayback() throws Exception {
        open();
        row(1).performClick();
        run();
        assertTrue(player.isPlaying());
        assertEquals("Remote sample", text(R.id.track_title));
        // 10000 ms from the media info provider, shown as 0:10.
        assertEquals("0:10", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        final SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag, so the screen treats it as a seek; 5000 ms is shown as
        // 0:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        run();
        // Allows 100 ms of drift between the seek and the read.
        assertEquals(5000, player.getPosition(), 100);
        assertEquals("0:05", text(R.id.time_current));

        // Next from position 1 goes to position 2, the live stream; prev goes back.
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Remote sample", text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptWhenTheScreenOpensAgain() throws Exception {
        open();
        // A tap on the shuffle indicator turns shuffle on, shown by the toast; the menu then turns
        // it off and on again to check both ways.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        menu(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // The screen is destroyed and opened anew, so the checked items below can come only from
        // the modes kept by the player.
        controller.pause().stop().destroy();
        run();
        open();
        final Menu options = shadowOf(activity).getOptionsMenu();
        // Called by hand so the menu items reflect the player's modes before they are read.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoOfAFileAndOfTheLiveStream() throws Exception {
        // Registers tags for sample.mp3, the track at position 1, so the info dialog has an
        // artist, an album and a year to show.
        TrackInfoTaskTest.addTags(DataSource.toDataSource(HOST + "sample.mp3", Collections.<String, String>emptyMap()),
                "Artist", "Album", "2001");
        open();
        choose(1, R.string.audio_context_menu_track_info);
        // pendingTask is cleared when the tag lookup ends, which is when the dialog has its texts.
        until(() -> activity.pendingTask == null);
        assertEquals("Remote sample", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("2001", dialogText(R.id.year_text));
        // Robolectric prepares a managed dialog only when it creates it: the stream's on a new screen
        controller.pause().stop().destroy();
        open();

        choose(2, R.string.audio_context_menu_track_info);
        until(() -> activity.pendingTask == null);
        final String nl = System.getProperty("line.separator");
        // The stream's title is its name, two line separators, then the song from the server's
        // status body.
        assertEquals("Live stream" + nl + nl + "Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionFlows() throws Exception {
        final AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        final String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        open();
        // asks for the write-settings grant, then for the storage permission
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Write-settings is refused first, so choosing the ringtone shows the explanation that
        // confirm() accepts.
        choose(0, R.string.audio_context_menu_ringtone);
        confirm();
        // The settings screen is started for a result, and its action is checked before that
        // result is handed back.
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The grant is set before the result is delivered, so the screen sees write-settings
        // allowed when it checks again.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // After write settings comes the storage permission, asked with request code 1.
        grant(1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Both grants now hold, so the notification sound is set with no prompt and no grant()
        // call.
        choose(0, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // the storage permission taken back: its rationale first
        shadowOf(app).denyPermissions(storage);
        // With storage denied and a rationale requested, the alarm sound first shows a rationale
        // dialog, then asks with request code 3.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        confirm();
        grant(3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    void grant(int requestCode) throws Exception {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code tells which flow asked, 1 for the ringtone and 3 for the alarm sound.
        assertEquals(requestCode, request.requestCode);
        // The results array below holds one grant, so it matches a request for a single
        // permission.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // delivered as the system does, which ends the request
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        // The granted callback may start services, such as the copy of the track, so they are run
        // before the assertion.
        run();
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        choose(3, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing a row sends the title and the URL of that track together as the listening_to
        // argument.
        assertEquals(activity.getString(R.string.listening_to, "Episode 1 " + HOST + "ep1.mp3"), send.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        run();
        menu(R.id.share);
        send = shadowOf(activity).getNextStartedActivity();
        // Sharing what is playing differs: only the title goes into listening_to, and the stream's
        // URL, HOST + "live", follows after a space.
        assertEquals(activity.getString(R.string.listening_to, "Live stream") + " " + HOST + "live", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAndPlaysCancelsDeletesAndResetsProgress() throws Exception {
        final String track = HOST + "sample.mp3";
        final String episode = HOST + "ep1.mp3";
        open();
        choose(1, R.string.audio_context_menu_download_and_play);
        // Play starts only after the file is downloaded and cached, so this waits across the
        // downloader thread.
        until(() -> player.isPlaying());
        assertTrue(cache.isInCache(track));
        assertEquals(track, player.getCurrentItem().uri);

        final SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, so this seeks; the pause then saves 4000 as the cached item's
        // progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        click(R.id.pause);
        assertEquals(4000, cache.getItem(track).progress);
        choose(1, R.string.audio_context_menu_reset_progress);
        assertEquals(0, cache.getItem(track).progress);
        // Resetting the progress also moves the playing track back to the start.
        assertEquals(0, player.getPosition(), 100);

        // The path is read before the delete, since the cache may no longer know the track
        // afterwards.
        final File file = new File(cache.getCachePath(track));
        choose(1, R.string.audio_context_menu_delete);
        until(() -> !cache.isInCache(track));
        assertFalse(file.exists());

        choose(3, R.string.audio_context_menu_download);
        // Position 3 is ep1.mp3, whose response waits on the gate, so the download is surely
        // running when the cancel is sent.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        choose(3, R.string.audio_context_menu_cancel_download);
        // Letting the response finish lets the worker see the cancel and end the download.
        gate.countDown();
        // A cancelled download stays known to the cache with state CANCELLED, but its file is not
        // counted as cached.
        until(() -> cache.getItem(episode).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isInCache(episode));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        // Three fixed tracks and 20 episodes make 23 rows, so 22 is the last and lies well off a
        // screen of 800 pixels.
        episodes = 20;
        open();
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        final LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // The row must be scrolled into the laid-out window before row(22) can find its view
        // holder.
        rows.scrollToPosition(22);
        row(22).performClick();
        run();
        rows.scrollToPosition(0);
        // Lays out again so the scroll to 0 takes effect before the first visible position is
        // read.
        list();
        assertEquals(0, rows.findFirstVisibleItemPosition());
        menu(R.id.goto_current_track);
        list();
        // Going to the current track scrolls until row 22 is fully shown at the bottom.
        assertEquals(22, rows.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void recreatedItNeitherPlaysItsAutoPlayTrackAgainNorFailsOnTheLookupItHad() throws Exception {
        // started to play track 1, which the user then stops
        controller = Robolectric.buildActivity(Audio458550.class, new Intent(app, Audio458550.class).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        // The AutoPlayTrack extra of 1 makes the screen play track 1 by itself once the services
        // have run.
        until(() -> player.isPlaying());
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());

        // recreated while it looks up the tags of an asset, the screen loads its playlist anew
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        // With the executor emptied, the tag lookup of position 0 never runs, so it is still
        // pending when the screen is recreated.
        choose(0, R.string.audio_context_menu_track_info);
        // The recreated screen loads its playlist anew; it must not play its AutoPlayTrack again
        // or fail on the lookup it had pending.
        activity = controller.recreate().get();
        // Robolectric keeps no managed dialog over a recreation: the wait dialog comes back as the system brings it
        activity.showDialog(3);
        // The dialog's title reads Sample once the lookup started anew has finished.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && "Sample".equals(dialogText(R.id.title_text)));
        // Still stopped, so the recreation did not play the AutoPlayTrack a second time.
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }
}
