/*
 * Drives the Audio458548 screen the way a user would, through a Robolectric test. It opens the
 * screen from the launcher's list, then works its rows, options menu, context menus and dialogs. A
 * local HttpServer answers every path the tracks name: the feed, the mp3 bodies and the status
 * page. The server reads the shared `episodes` count on each request, and the `requested` and
 * `release` latches can hold the ep1 body halfway. The services are built once in setUp, and
 * `drain` routes each started intent to them. `await` polls while lookups and downloads run on
 * their own threads. Every test has to call `open`, because tearDown dereferences `controller`.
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
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Screen 458548 driven as a user does, from the launcher on. The services it starts run as the
 * system would run them; its tracks' server (feed, file, SHOUTCAST page) is on 127.0.0.1:58548.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio458548Test {
    /**
     * The host and port must match the address the server binds in setUp, since the sample tracks'
     * URLs are built from this base.
     */
    private static final String BASE = "http://127.0.0.1:58548";
    /**
     * Serves as the remote track's URL, as its cache key and as the data source its tags are
     * registered under.
     */
    private static final String REMOTE = BASE + "/sample.mp3";

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * The handler counts this down once it has flushed the first 1000 bytes of ep1, so a test can
     * tell that download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * The ep1 handler waits on this for up to 10 seconds before writing the rest of the body;
     * tearDown always counts it down, so no handler thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * The handler reads this on every feed request, so changing it before a refresh or an open
     * changes how many items the feed lists.
     */
    private int episodes = 2;
    /**
     * Holds every controller built through `service`, including per-intent IntentService instances
     * from `drain`, so tearDown can destroy them all.
     */
    private final java.util.List<ServiceController<?>> services = new java.util.ArrayList<>();
    private AudioService player;
    private AudioCacheService cache;
    private Audio458548_PlaylistManager manager;
    /**
     * Kept as a controller rather than an instance, because `drain` attaches each intent with
     * `withIntent` before calling `startCommand`.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * Set by `open` and replaced on each call; tearDown reads it, so a test that never opens the
     * screen fails in tearDown.
     */
    private ActivityController<Audio458548> controller;

    @Before
    public void setUp() throws Exception {
        // the port that the sample tracks name, once another run of this test has let it go
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 58548), 0);
            } catch (java.net.BindException e) {
                // Retries every 100 ms and rethrows on the 601st failed bind, after roughly 60
                // seconds of waiting.
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // A single context on "/" answers every path; any path not matched below gets an empty
        // body.
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            String body = "";
            if (path.equals("/feed.xml")) {
                body = "<rss version=\"2.0\"><channel><title>Feed</title>";
                for (int i = 1; i <= episodes; i++) {
                    // With `episodes` at 2, the feed lists "Episode 1" and "Episode 2", whose
                    // enclosures point at BASE/ep1.mp3 and BASE/ep2.mp3 on this same server.
                    body += "<item><title>Episode " + i + "</title><enclosure url=\"" + BASE + "/ep" + i
                            + ".mp3\" type=\"audio/mpeg\"/></item>";
                }
                body += "</channel></rss>";
            } else if (path.equals("/7.html")) {
                // The tests expect the track info to show the title at the end of this line and a
                // bitrate of 128.
                body = "<html><body>3,1,10,100,2,128,Song of the hour</body></html>";
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // Every mp3 declares 3000 bytes, sent as 1000 now and 2000 after the ep1 pause, so a
            // complete download is 3000 bytes long; other bodies are ASCII, so their character
            // count equals their byte count.
            exchange.sendResponseHeaders(200, path.endsWith(".mp3") ? 3000 : body.length());
            final OutputStream out = exchange.getResponseBody();
            out.write(path.endsWith(".mp3") ? new byte[1000] : body.getBytes("UTF-8"));
            out.flush();
            // Only ep1 pauses here, after its first 1000 bytes, which leaves a download in
            // progress that the test can cancel.
            if (path.equals("/ep1.mp3")) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            if (path.endsWith(".mp3")) {
                out.write(new byte[2000]);
            }
            out.close();
        });
        server.start();
        // Every source reports a 10000 ms duration with no preparation delay, which is why the
        // total time reads 0:10.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The instances are kept so that `drain` and the assertions act on the same objects the
        // activity talks to.
        player = service(AudioService.class).get();
        cache = service(AudioCacheService.class).get();
        manager = service(Audio458548_PlaylistManager.class).get();
        downloader = service(FileDownloader.class);
        // A bind request whose intent equals this one is answered with the player's own binder, so
        // the activity controls the same AudioService that `drain` starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.b.t.s.android.maker.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // Released before the server stops, so a handler still waiting on ep1 can return.
        release.countDown();
        server.stop(0);
        // the broadcast manager and the players' static state outlive the test
        if (!controller.get().isDestroyed()) {
            // A test may already have destroyed the current activity itself; destroying it twice
            // is avoided.
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Static player state, the current playlist and the cache map would otherwise carry over
        // into the next test.
        ShadowMediaPlayer.resetStaticState();
        Audio458548_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /**
     * Builds and creates the service and records it for teardown; `drain` also uses it for any
     * other IntentService it meets.
     */
    private <T extends android.app.Service> ServiceController<T> service(Class<T> type) {
        final ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        return service;
    }

    /** Runs the services started so far, and those they start, delivering their broadcasts. */
    private void drain() throws Exception {
        // onHandleIntent is protected, so it is reached by reflection for IntentServices that have
        // no field of their own.
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent started;
        // Idling first runs main-thread work already posted, which may start services.
        shadowOf(Looper.getMainLooper()).idle();
        // Each started intent is consumed once; services started while one is handled are picked
        // up by later iterations, and idling after each delivers their broadcasts.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class) {
                player.onStartCommand(started, 0, 1);
            } else if (type == AudioCacheService.class) {
                // binding is recorded as a start without action
                if (started.getAction() != null) {
                    cache.onStartCommand(started, 0, 1);
                }
            } else if (type == Audio458548_PlaylistManager.class) {
                manager.onHandleIntent(started);
            } else if (type == FileDownloader.class) {
                downloader.withIntent(started).startCommand(0, 1);
            } else {
                // Each intent gets a fresh instance; asSubclass throws if the started class is not
                // an IntentService.
                handle.invoke(service(type.asSubclass(IntentService.class)).get(), started);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Drains until the condition holds: lookups and downloads run on threads of their own. */
    private void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, 10 ms apart plus drain time, and the final check fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            drain();
        }
        assertTrue(condition.call());
    }

    /** Opens the screen from the launcher's list. */
    private Audio458548 open() throws Exception {
        // setup takes the launcher through create, start and resume, so its list is populated
        // before the click.
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicks the list position at which Audio458548 appears in MainActivity.SCREENS.
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(
                java.util.Arrays.asList(MainActivity.SCREENS).indexOf(Audio458548.class));
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio458548.class.getName(), intent.getComponent().getClassName());
        // The intent the launcher produced is reused, so the screen sees the same extras a real
        // launch would give it.
        controller = Robolectric.buildActivity(Audio458548.class, intent).setup();
        drain();
        return controller.get();
    }

    private RecyclerView list(Activity activity) {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at 480×800 makes the RecyclerView bind its visible rows; only
        // rows inside that height have holders, so rows further down need a scrollToPosition
        // first.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        drain();
    }

    private void menu(Activity activity, int id) throws Exception {
        // The shadow dispatches the item to the activity's onOptionsItemSelected; draining then
        // runs whatever services that starts.
        shadowOf(activity).clickMenuItem(id);
        drain();
    }

    /** Long-presses a row and picks the context menu's entry of that title. */
    private void longPress(Activity activity, int position, int title) throws Exception {
        // Asking the row for its context menu runs the listener the activity registered for it,
        // and the matching entry is then handed straight to onContextItemSelected.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(item);
                drain();
                return;
            }
        }
        throw new AssertionError("no entry " + activity.getString(title));
    }

    private String sharedText(Activity activity) {
        // Consumes the next started activity and requires it to be a send intent.
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromTheLauncherListsItsTracksAndRefreshExpandsThem() throws Exception {
        final Audio458548 activity = open();
        // asset, remote and live tracks, and the feed's two episodes in place of the feed
        assertEquals(5, list(activity).getAdapter().getItemCount());
        assertEquals("Remote sample", rowTitle(activity, 1));
        assertEquals("Episode 2", rowTitle(activity, 4));
        // Opening the screen alone leaves the playlist in the SAVED status.
        assertEquals(PlaylistStatus.SAVED, Audio458548_PlaylistManager.getStatus(activity));

        // With three episodes served, the refresh re-reads the feed, and the new episode lands
        // after the existing ones at position 5.
        episodes = 3;
        menu(activity, R.id.refresh);
        assertEquals(6, list(activity).getAdapter().getItemCount());
        assertEquals("Episode 3", rowTitle(activity, 5));
    }

    @Test
    public void playsATappedTrackAndTheControlsActOnPlayback() throws Exception {
        final Audio458548 activity = open();
        // Row 1 is the remote sample track.
        row(activity, 1).performClick();
        drain();
        assertTrue(player.isPlaying());
        assertEquals("Remote sample", text(activity, R.id.track_title));
        assertEquals("0:10", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The shadow player's position follows the main looper clock, so 2000 ms of idling shows
        // 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertTrue(player.isPlaying());

        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The change is reported as coming from the user, which is what makes the screen seek the
        // player; 6000 ms shows as 0:06.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6000, player.getPosition(), 100);
        assertEquals("0:06", text(activity, R.id.time_current));

        // "Next" moves from row 1 to the live stream in row 2, and "previous" moves back.
        click(activity, R.id.next);
        assertEquals("Live stream", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals("Remote sample", text(activity, R.id.track_title));

        // Stopping sets the player's state to Stopped and sets the current time back to 0:00.
        click(activity, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    /** The checked entries of the shuffle and repeat submenus. */
    private String checkedModes(Activity activity) {
        // Inflates a fresh copy of the options menu and lets onPrepareOptionsMenu set the checks,
        // so the result reflects the activity's current modes as "shuffleOn repeatSingle
        // repeatAll".
        final Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        final Menu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        final Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        return shuffle.findItem(R.id.shuffle_mode_on).isChecked() + " " + repeat.findItem(R.id.repeat_mode_single).isChecked()
                + " " + repeat.findItem(R.id.repeat_mode_all).isChecked();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        Audio458548 activity = open();
        // One tap on each indicator turns shuffle on and moves repeat to the current song, which
        // reads as "true true false".
        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("true true false", checkedModes(activity));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView)
                activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        menu(activity, R.id.repeat_mode_all);
        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        // The modes live in the player's playlist, and the player service outlives this activity,
        // so the reopened screen must show them again.
        controller.pause().stop().destroy();

        activity = open();
        assertEquals("false false true", checkedModes(activity));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
    }

    private TextView infoText(int id) {
        // The latest dialog has to be the visible info dialog before its views are read.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void showsTheTagsOfAFileTrackAndTheStatusOfTheLiveStream() throws Exception {
        // Tags are registered for the remote URL before opening the screen; album is never set, so
        // its view must stay hidden.
        final DataSource source = DataSource.toDataSource(REMOTE, Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final Audio458548 activity = open();
        // Row 2 is the live stream, whose status text only appears once the lookup on its own
        // thread has fetched the status page.
        longPress(activity, 2, R.string.audio_context_menu_track_info);
        await(() -> infoText(R.id.shoutcast_text) != null && infoText(R.id.shoutcast_text).isShown());
        assertTrue(infoText(R.id.title_text).getText().toString().endsWith("Song of the hour"));
        assertTrue(infoText(R.id.shoutcast_text).getText().toString()
                .contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();

        longPress(activity, 1, R.string.audio_context_menu_track_info);
        await(() -> infoText(R.id.artist_text).isShown());
        assertEquals("Remote sample", infoText(R.id.title_text).getText().toString());
        assertEquals("The Artist", infoText(R.id.artist_text).getText().toString());
        assertEquals("1999", infoText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.album_text).getVisibility());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this package and uid; MODE_ERRORED makes the screen
        // ask for that access first.
        shadowOf((AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundThroughThePermissionFlows() throws Exception {
        // External storage is reported as mounted for the rest of this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        final Audio458548 activity = open();
        longPress(activity, 0, R.string.audio_context_menu_ringtone);
        // write settings first: the system screen, then back
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returns from the system settings screen with request code 50, after which the screen
        // must ask for storage with request code 1.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        // then storage, asked of the user
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant is applied to the application before the result reaches the activity, so a
        // recheck of the permission succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        drain();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // with both granted, the sound is set at once
        longPress(activity, 0, R.string.audio_context_menu_notification_sound);
        longPress(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        final Audio458548 activity = open();
        longPress(activity, 1, R.string.audio_context_menu_share);
        // A shared track's text is built from the title and URL inside the string, while the text
        // for what is playing appends the URL after it.
        assertEquals(activity.getString(R.string.listening_to, "Remote sample " + REMOTE), sharedText(activity));

        // Row 4 is Episode 2, which is played before the menu share.
        row(activity, 4).performClick();
        drain();
        menu(activity, R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Episode 2") + " " + BASE + "/ep2.mp3",
                sharedText(activity));
    }

    @Test
    public void downloadsPlaysResetsDeletesAndCancelsCachedTracks() throws Exception {
        final Audio458548 activity = open();
        // Download-and-play is complete only once the player is playing, which needs the whole
        // 3000-byte body.
        longPress(activity, 1, R.string.audio_context_menu_download_and_play);
        await(() -> player.isPlaying());
        assertTrue(cache.isInCache(REMOTE));
        final File file = new File(cache.getCachePath(REMOTE));
        assertEquals(3000, file.length());
        assertEquals("Remote sample", text(activity, R.id.track_title));
        // left and come back to, the screen brings the cache in line with the player and the file
        controller.pause().stop().restart().start().resume();
        // After the restart, the cache item's state must come back as PLAYING, and the file must
        // still be in the cache.
        await(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.PLAYING);
        assertTrue(cache.isInCache(REMOTE));

        // Advancing 3000 ms moves the position away from zero, so resetting the progress can be
        // seen to bring it back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        longPress(activity, 1, R.string.audio_context_menu_reset_progress);
        assertEquals(0, player.getPosition(), 100);

        // Playback is stopped before the file is deleted.
        click(activity, R.id.stop);
        longPress(activity, 1, R.string.audio_context_menu_delete);
        await(() -> !cache.isInCache(REMOTE));
        assertFalse(file.exists());

        // Row 3 is Episode 1, whose server response pauses halfway, so the download is still
        // DOWNLOADING when the cancel arrives.
        longPress(activity, 3, R.string.audio_context_menu_download);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        await(() -> cache.getItem(BASE + "/ep1.mp3").state == CacheItem.CacheState.DOWNLOADING);
        longPress(activity, 3, R.string.audio_context_menu_cancel_download);
        // Letting the handler finish after the cancel checks that the rest of the body does not
        // revive the cached item.
        release.countDown();
        await(() -> cache.getItem(BASE + "/ep1.mp3").state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isInCache(BASE + "/ep1.mp3"));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        // Forty episodes give 43 rows, far more than fit in 800 px, so row 30 is bound only after
        // scrolling to it.
        episodes = 40;
        final Audio458548 activity = open();
        final RecyclerView recycler = list(activity);
        recycler.scrollToPosition(30);
        row(activity, 30).performClick();
        drain();
        recycler.scrollToPosition(0);
        assertEquals(0, ((LinearLayoutManager) list(activity).getLayoutManager()).findFirstVisibleItemPosition());

        menu(activity, R.id.goto_current_track);
        // Going to the current track must scroll row 30 back to the top of the list.
        assertEquals(30, ((LinearLayoutManager) list(activity).getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void recreatedWhileTheTagsOfAnAssetAreLookedUpItEndsTheLookupOnceItsPlaylistIsBack() throws Exception {
        open();
        // the lookup still runs when the screen is recreated, and the playlist is loaded anew
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        longPress(controller.get(), 0, R.string.audio_context_menu_track_info);
        final Audio458548 activity = controller.recreate().get();
        // Robolectric keeps no managed dialog over a recreation: the wait dialog comes back as the system brings it
        activity.showDialog(3);
        // The recreated screen reports that no track info could be had, and then shows the asset
        // row's title again once the playlist has loaded.
        await(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> "Sample".equals(rowTitle(activity, 0)));
    }
}
