/*
 * Exercises the Audio458569 screen end to end under Robolectric. A local HttpServer serves a feed,
 * a status page at /7.html, ten-byte plain files and slow paths held back by a latch. The player,
 * cache and downloader services are created once in setUp and handed to bindService. open() starts
 * the screen from the launcher list and waits through runUntil for the playlist to be expanded;
 * runUntil is the pump that passes every started service intent to its service and idles the main
 * looper. The row, layout and contextMenu helpers lay the list out at a fixed size so that rows
 * exist to be clicked or long-pressed.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Drives screen Audio458569 as a user does. The services it starts and binds run as the app runs
 * them (the downloader on its own worker thread); its feed, remote file and live stream are served
 * on 127.0.0.1:58569.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio458569Test {
    /**
     * The server binds the same port in setUp, and feed enclosures and the expected share texts
     * are built from this prefix.
     */
    static final String HOST = "http://127.0.0.1:58569/";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every request under /slow waits here until tearDown counts down. That keeps an episode
     * download in DOWNLOADING long enough to be cancelled, and with a count of one a single
     * countDown frees all waiting handler threads.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Volatile because the server's handler thread reads it while building the feed, after the
     * test thread has changed it. open() waits for 3 + episodes rows: rows 0 to 2 are the fixed
     * tracks, then one row per feed item.
     */
    private volatile int episodes = 1;
    private HttpServer server;
    private AudioService player;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private Audio458569 screen;
    private ActivityController<Audio458569> controller;
    /**
     * Holds every controller built by open(), so tearDown also destroys screens left from earlier
     * open() calls in the same test.
     */
    private final List<ActivityController<Audio458569>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The port is fixed because the screen's tracks, for example HOST + "sample.mp3", are
        // addressed to it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 58569), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Any path not matched below, such as sample.mp3 or live, gets these ten bytes.
            String body = "0123456789";
            if (path.equals("/feed.xml")) {
                body = "<rss version=\"2.0\"><channel><title>Feed</title>";
                // With episodes = 2 the feed carries slow1.mp3 and slow2.mp3, so the refreshed
                // list has 3 + 2 = 5 rows.
                for (int i = 1; i <= episodes; i++) {
                    body += "<item><title>Episode " + i + "</title><enclosure url=\"" + HOST + "slow" + i
                            + ".mp3\" type=\"audio/mpeg\"/></item>";
                }
                body += "</channel></rss>";
            } else if (path.equals("/7.html")) {
                body = "<html><body>3,1,7,32,2,128,Some Song</body></html>";
            } else if (path.startsWith("/slow")) {
                try {
                    // This blocks the handler thread; an interrupt ends the exchange without
                    // sending any response.
                    slowGate.await();
                } catch (InterruptedException e) {
                    return;
                }
            }
            // The declared length is the byte count, so the default body gives a length of 10.
            final byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Every data source reports 10000 ms, which the screen shows as a total of 0:10.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // These instances are shared: the bind registrations below and runUntil route every
        // request to them, so assertions read the same state the screen acts on.
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // the screen binds the player with its START or PLAY intents, the cache with a plain one
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
        // Matched by the exact intent rather than by component, so only the plain binding intent
        // gets this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
    }

    @After
    public void tearDown() {
        // the broadcast manager outlives the test: the screens and services leave it
        for (ActivityController<Audio458569> shown : opened) {
            // Each screen runs its lifecycle down before the services below are destroyed.
            shown.pause().stop().destroy();
        }
        player.onDestroy();
        cache.onDestroy();
        downloader.onDestroy();
        // Releases any server thread still blocked on a slow path, so none stays waiting after the
        // test.
        slowGate.countDown();
        server.stop(0);
        // Puts null for audio_cache.dat in the static map store, so the next test does not start
        // with this test's entries.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Runs the services that the app started, and the main looper, until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // onHandleIntent is protected, so reflection runs the IntentService work synchronously on
        // the test thread.
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // At most 500 rounds with 10 ms sleeps, so roughly five seconds plus the work itself
        // before it fails.
        for (int i = 0; i < 500; i++) {
            Intent started;
            // The queue is drained each round, because handling one intent may start another
            // service.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                final String name = started.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    // Player intents go to the shared instance, which keeps its playback state
                    // visible to the assertions.
                    player.onStartCommand(started, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    // the plain intent that binds it is no request
                    if (started.getAction() != null) {
                        cache.onStartCommand(started, 0, 1);
                    }
                } else if (name.equals(FileDownloader.class.getName())) {
                    downloader.onStartCommand(started, 0, i);
                } else {
                    // Anything else is treated as an IntentService, built fresh for its intent and
                    // run at once; a class that is not one fails in asSubclass with a
                    // ClassCastException.
                    final Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    handle.invoke(Robolectric.buildService(type, started).create().get(), started);
                }
            }
            // Idling delivers posted work and local broadcasts before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the screen never got there");
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private int count() {
        // Zero until the screen sets an adapter, so waits on the row count simply keep polling
        // until the list is filled.
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    /** Opens the screen from the launcher and waits for its expanded playlist. */
    private void open() throws Exception {
        // Clicks the launcher entry at Audio458569's index in MainActivity.SCREENS, then builds
        // the screen from the intent the launcher fired, so the screen receives whatever the
        // launcher puts into it.
        final Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView screens = (ListView) launcher.findViewById(R.id.list);
        screens.performItemClick(null, Arrays.asList(MainActivity.SCREENS).indexOf(Audio458569.class), 0);
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio458569.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio458569.class, intent).setup();
        opened.add(controller);
        screen = controller.get();
        // Tests start only once the expanded list is shown and the player holds the playlist.
        runUntil(() -> count() == 3 + episodes && player.getPlaylist() != null);
    }

    private LinearLayoutManager layout() {
        // RecyclerView makes no child views until it is measured and laid out. The 480 by 400 box
        // holds only the first rows, which is why goesToTheCurrentTrack can see the first visible
        // position move.
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 400);
        return (LinearLayoutManager) list().getLayoutManager();
    }

    private View row(int position) {
        if (layout().findViewByPosition(position) == null) {
            // scrollToPosition only records the target; the second layout() call then lays out
            // rows around it.
            list().scrollToPosition(position);
        }
        return layout().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private MenuItem option(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses a row and picks the entry of its context menu with that title. */
    private void contextMenu(int position, int title) {
        // Does what a long press does: the row view fills a ContextMenuBuilder, and the chosen
        // item is handed to the activity.
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their shown title, and the first match wins.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(title) + " for row " + position);
    }

    private String dialogText(int id) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no AlertDialog is showing, so runUntil can poll until the dialog
        // appears.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }

    @Test
    public void opensFromTheLauncherListsItsTracksAndRefreshExpandsTheFeedAgain() throws Exception {
        open();
        assertEquals(screen.getString(R.string.Audio458569_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Sample", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 1", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio458569_PlaylistManager.getStatus(screen));

        // The next feed fetch returns a second item, so refresh must fetch the feed again for the
        // list to reach five rows.
        episodes = 2;
        screen.onOptionsItemSelected(option(R.id.refresh));
        runUntil(() -> count() == 5);
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tapsPlayAndTheControlsActOnPlayback() throws Exception {
        open();
        row(0).performClick();
        runUntil(() -> player.isPlaying());
        assertEquals("Sample", text(R.id.track_title));
        // This is the 10000 ms duration from the media info provider in setUp.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runUntil(() -> player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        runUntil(() -> player.isPlaying());

        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag to 5000 ms would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        runUntil(() -> player.getPosition() == 5000);
        assertEquals("0:05", text(R.id.time_current));

        // Rows run Sample, Remote sample, Live stream, so next from row 0 moves to the remote
        // track.
        screen.findViewById(R.id.next).performClick();
        runUntil(() -> "Remote sample".equals(text(R.id.track_title)));
        screen.findViewById(R.id.prev).performClick();
        runUntil(() -> "Sample".equals(text(R.id.track_title)) && player.isPlaying());
        screen.findViewById(R.id.stop).performClick();
        runUntil(() -> player.getState() == AudioService.PlayerState.Stopped);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenIsOpenedAgain() throws Exception {
        open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        screen.onOptionsItemSelected(option(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // A second open builds a new screen, whose menu must reflect the modes the shared player
        // kept.
        open();
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        screen.onOptionsItemSelected(option(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void showsTheTagsOfAFileTrackAndTheStatusOfTheLiveStream() throws Exception {
        // The remote track's source is keyed by its URI with no headers, so the shadow retriever
        // answers with these tags when the screen reads that URI.
        final DataSource remote = DataSource.toDataSource(HOST + "sample.mp3", Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        runUntil(() -> "An Artist".equals(dialogText(R.id.artist_text)));
        assertEquals("Remote sample", dialogText(R.id.title_text));
        assertEquals("1999", dialogText(R.id.year_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Row 2 is the live stream; its dialog is filled from /7.html, whose last field ends the
        // title and whose 128 shows as the bitrate.
        contextMenu(2, R.string.audio_context_menu_track_info);
        runUntil(() -> dialogText(R.id.shoutcast_text) != null && dialogText(R.id.shoutcast_text).length() > 0);
        assertTrue(dialogText(R.id.title_text).endsWith("Some Song"));
        assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package, which decides whether the
        // screen first sends the user to the settings screen.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes the screen offer the write-settings screen before anything else.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // first the write-settings screen, then the storage permission
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Granted before the result comes back, so on return the screen finds the grant and moves
        // on to the storage request.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        final String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // with both grants held, the sound is set at once
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        contextMenu(1, R.string.audio_context_menu_share);
        // For a shared row, its title and URI, joined by a space, go inside the listening_to text.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote sample " + HOST + "sample.mp3"),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        runUntil(() -> player.isPlaying());
        screen.onOptionsItemSelected(option(R.id.share));
        sent = shadowOf(screen).getNextStartedActivity();
        // For the playing track the URI is appended after the formatted text rather than placed
        // inside it.
        assertEquals(screen.getString(R.string.listening_to, "Live stream") + " " + HOST + "live",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysCancelsDeletesAndResetsATrack() throws Exception {
        open();
        final String remote = HOST + "sample.mp3";
        contextMenu(1, R.string.audio_context_menu_download_and_play);
        // Download-and-play must end with the remote URI playing once it is cached.
        runUntil(() -> player.isPlaying() && remote.equals(player.getCurrentItem().uri));
        final File file = new File(cache.getCachePath(remote));
        assertTrue(file.exists());
        // played from the cache, not the network
        assertFalse(player.isStreaming());

        final String episode = HOST + "slow1.mp3";
        // Row 3 is Episode 1, served from /slow1.mp3, which the gate holds open so the download
        // stays in DOWNLOADING until it is cancelled.
        contextMenu(3, R.string.audio_context_menu_download);
        runUntil(() -> cache.getItem(episode).state == CacheItem.CacheState.DOWNLOADING);
        contextMenu(3, R.string.audio_context_menu_cancel_download);
        runUntil(() -> cache.getItem(episode).state == CacheItem.CacheState.CANCELLED);

        screen.findViewById(R.id.pause).performClick();
        runUntil(() -> player.isPaused());
        // Moves the position away from zero so that resetting progress has something to undo.
        player.seekTo(3000);
        contextMenu(1, R.string.audio_context_menu_reset_progress);
        runUntil(() -> player.getPosition() == 0);
        assertEquals(0, cache.getItem(remote).progress);

        contextMenu(1, R.string.audio_context_menu_delete);
        runUntil(() -> !file.exists());
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        // Thirty episodes give 33 rows, far more than the 400-pixel box shows, so row 15 starts
        // off screen.
        episodes = 30;
        open();
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        // Nothing is playing yet, so the option only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(15).performClick();
        runUntil(() -> player.isPlaying());
        list().scrollToPosition(0);
        assertEquals(0, layout().findFirstVisibleItemPosition());
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        // The option scrolls the current row to the top of the list.
        assertEquals(15, layout().findFirstVisibleItemPosition());
    }

    @Test
    public void recreatedWhileTheTagsOfAnAssetAreLookedUpItEndsTheLookupOnceItsPlaylistIsBack() throws Exception {
        open();
        // the lookup still runs when the screen is recreated, and the playlist is loaded anew
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        contextMenu(0, R.string.audio_context_menu_track_info);
        // recreate builds a new activity, and screen must point at it because every helper reads
        // that field.
        screen = controller.recreate().get();
        // Robolectric keeps no managed dialog over a recreation: the wait dialog comes back as the system brings it
        screen.showDialog(3);
        // The tag dialog must show row 0's title, and the list must be back to its full count.
        runUntil(() -> "Sample".equals(dialogText(R.id.title_text)) && count() == 3 + episodes);
    }
}
