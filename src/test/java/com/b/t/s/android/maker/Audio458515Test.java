/*
 * Runs screen Audio458515 against a local HttpServer. The server serves an RSS feed of `episodes`
 * items, a SHOUTCAST 7.html page, and any other path as a short audio/mpeg body; ep1.mp3 is held
 * back by a latch. setUp binds AudioService and AudioCacheService by handing their own binders to
 * the shadow application. until then plays the system's part: it delivers start intents, runs the
 * main looper, and polls. Each test opens the screen from MainActivity, waits for 3 + episodes
 * rows, and drives it through rows, context menus, the toolbar and dialogs. tearDown destroys the
 * screens, then the services, releases the latch and stops the server.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * What screen Audio458515 does, driven by taps, menus and dialogs. The services it starts and
 * binds run as the system would run them; its sample tracks are served on 127.0.0.1:58515.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio458515Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per class name, created lazily and reused, so that binds and later start
     * commands reach the same service instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Keyed by FilterComparison so that equal intents match regardless of the instance.
     */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private HttpServer server;
    /**
     * Keeps the /ep1.mp3 handler blocked so a download stays in flight; released by the cancel
     * test and by tearDown.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    /**
     * Read on each feed request, so changing it changes the next refresh; the playlist has three
     * fixed rows (Sample, Remote sample, Live stream) before the episodes.
     */
    private int episodes = 20;
    /**
     * One counter shared by every service, so each startCommand gets a new id.
     */
    private int startId;
    private ActivityController<Audio458515> controller;
    /**
     * Every screen opened in a test, including a second open, so tearDown can take them all down.
     */
    private final List<ActivityController<Audio458515>> opened = new ArrayList<>();
    private Audio458515 screen;

    @Before
    public void setUp() throws Exception {
        // the port of the sample tracks; other test runs on this machine may hold it for a while
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 58515), 0);
            } catch (BindException e) {
                // After 601 failed tries, about a minute of 100 ms waits, the BindException is
                // rethrown.
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final StringBuilder body = new StringBuilder();
            if (path.equals("/feed.xml")) {
                body.append("<rss version=\"2.0\"><channel><title>Feed</title>");
                for (int i = 1; i <= episodes; i++) {
                    body.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"http://127.0.0.1:58515/ep")
                            .append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
                }
                body.append("</channel></rss>");
            } else if (path.equals("/7.html")) {
                // ShoutcastFetchTask parses this as 3 current, status 1, peak 7, max 100, unique
                // 2, bitrate 128 and the title "Song title", which
                // trackInfoOfAFileAndOfTheLiveStream checks.
                body.append("<html><body>3,1,7,100,2,128,Song title</body></html>");
            } else {
                if (path.equals("/ep1.mp3")) {
                    // Blocks the server's handler thread, not the test thread.
                    await(slow);
                }
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                body.append("ID3 audio bytes");
            }
            // The character count equals the byte count only because every body here is ASCII.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        });
        server.start();
        // Every source plays for 10000 ms with no preparation delay, hence the "0:10" total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // AudioService is bound with its START action, the same intent the screen binds with.
        bind(new Intent("com.b.t.s.android.maker.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // the broadcast manager outlives the test: the screens and services leave it
        for (ActivityController<Audio458515> shown : opened) {
            // Going through pause, stop and destroy lets each screen unregister before the next
            // test.
            shown.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Frees a handler thread still waiting in ep1.mp3 before the server stops at once.
        slow.countDown();
        server.stop(0);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /**
     * HttpHandler may throw only IOException, so an interrupt is rethrown unchecked.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private ServiceController<? extends Service> service(String name) throws Exception {
        if (!services.containsKey(name)) {
            // create runs the service's onCreate once, on first use.
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        }
        return services.get(name);
    }

    private void bind(Intent intent) throws Exception {
        final Service service = service(intent.getComponent().getClassName()).get();
        // bindService with an equal intent then connects to this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        binds.add(new Intent.FilterComparison(intent));
    }

    /** Runs the services started so far as the system would, until done holds. */
    private void until(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds, each with a 10 ms sleep, give the server, AsyncTask and download
        // threads time to act between main-looper runs.
        for (int i = 0; i < 500; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists binds among the started services
                if (!binds.contains(new Intent.FilterComparison(started))) service(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("never came");
    }

    private AudioService player() throws Exception {
        return (AudioService) service(AudioService.class.getName()).get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the screen from the launcher and waits for its playlist. */
    private void open() throws Exception {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView screens = (ListView) launcher.findViewById(R.id.list);

        // The launcher starts the screen from the list position of Audio458515 in
        // MainActivity.SCREENS; the Intent it sends is what builds the screen.
        screens.performItemClick(null, Arrays.asList(MainActivity.SCREENS).indexOf(Audio458515.class), 0);
        controller = Robolectric.buildActivity(Audio458515.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        opened.add(controller);
        screen = controller.get();
        until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3 + episodes);
    }

    /** The list laid out now at a size of its own, as the window's size may vary with the tests run before. */
    private RecyclerView laidOut() {
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 400);
        return list();
    }

    private View row(int position) {
        // Pending adapter changes are applied first, so positions match the current playlist.
        shadowOf(Looper.getMainLooper()).idle();
        list().scrollToPosition(position);
        // The scroll only takes effect at layout, and a view holder exists only for a laid-out
        // row.
        return laidOut().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu's entry of that group. */
    private void context(int position, int group) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long press shows the context menu as an AlertDialog whose list rows are MenuItems.
        final ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are picked by group id; the tests use 6 for track info, 1, 2 and 3 for
            // ringtone, notification and alarm, 4 to share, 11 to download and play, 12 to
            // download, 13 to cancel, 18 to reset progress and 19 to delete.
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                items.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFromTheLauncherWithItsExpandedPlaylistRefreshesAndGoesUp() throws Exception {
        open();
        assertEquals("Sample", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // Row 22 is the last one, 3 fixed rows plus 20 episodes.
        assertEquals("Episode 20", ((TextView) row(22).findViewById(R.id.row_title)).getText().toString());

        // The next feed request serves one more episode, so the refresh must end with 24 rows.
        episodes = 21;
        final Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // looked at before the main looper runs, which may already hold the expanded broadcast
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        until(() -> list().getAdapter().getItemCount() == 24);
        // The progress action view is removed once the refresh is done.
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());

        // Up starts MainActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tapsPlayATrackAndTheControlsActOnPlayback() throws Exception {
        open();
        // Row 1 is Remote sample, played from the server.
        row(1).performClick();
        until(() -> player().isPlaying());
        assertEquals("Remote sample", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // 2100 ms of looper time shows as 0:02, as the remainder is dropped.
        assertEquals("0:02", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        until(() -> player().isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.play).performClick();
        until(() -> player().isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

        shadowOf((SeekBar) screen.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
                .onProgressChanged((SeekBar) screen.findViewById(R.id.seekbar), 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, player().getPosition(), 100);
        assertEquals("0:05", text(R.id.time_current));

        screen.findViewById(R.id.next).performClick();
        // From row 1, next reaches row 2, the live stream.
        until(() -> "Live stream".equals(text(R.id.track_title)) && player().isPlaying());
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        until(() -> "Sample".equals(text(R.id.track_title)) && player().isPlaying());

        // After stop the screen shows no track and a zero position.
        screen.findViewById(R.id.stop).performClick();
        until(() -> player().getState() == AudioService.PlayerState.Stopped);
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() throws Exception {
        open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Each indicator tap changes the player's mode and says so in a toast.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        // The menu sets the modes directly, overriding the indicator taps.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        // A second screen reads the modes from the player, so its menu checks match.
        open();
        final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void trackInfoOfAFileAndOfTheLiveStream() throws Exception {
        // Only an artist tag is given, so the album line stays hidden while title and description
        // come from the playlist entry.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1:58515/sample.mp3",
                Collections.<String, String>emptyMap()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        open();
        // Group 6 on row 1 opens the info dialog once the tag lookup is done.
        context(1, 6);
        until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        final Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Remote sample", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A file on a server", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);

        // Group 6 on the live stream row fetches 7.html from the same server.
        context(2, 6);
        until(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        final Dialog live = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) live.findViewById(R.id.title_text)).getText().toString().endsWith("Song title"));
        // Status 1 reads as online; current and unique listeners share one line.
        assertEquals(screen.getString(R.string.metadata_status_online) + "\n"
                + screen.getString(R.string.metadata_current_listeners, 3, 2) + "\n"
                + screen.getString(R.string.metadata_peak_listeners, 7) + "\n"
                + screen.getString(R.string.metadata_max_listeners, 100) + "\n"
                + screen.getString(R.string.metadata_bitrate, 128),
                ((TextView) live.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionFlows() throws Exception {
        final String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writing settings starts out denied, so the screen must send the user to the system's
        // settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        context(0, 1);
        // the app asks to write the settings, and the user allows it on the system's screen
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result comes back, as if the user had switched it on there.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // then for the storage, which the user grants
        assertEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Both permissions are held by now, so notification and alarm sounds are set without
        // asking again.
        context(0, 2);
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        context(0, 3);
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        // Group 4 on row 0 shares that track's title.
        context(0, 4);
        final Intent track = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, track.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Sample"), track.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        until(() -> player().isPlaying());
        // Sharing what is playing adds the track's url after the text.
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Remote sample") + " http://127.0.0.1:58515/sample.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAndPlaysATrackResetsItsProgressDeletesItAndCancelsADownload() throws Exception {
        final String uri = "http://127.0.0.1:58515/sample.mp3";
        final AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class.getName()).get();
        open();
        // Group 11 downloads Remote sample and plays it from the file, so it is no longer
        // streaming.
        context(1, 11);
        until(() -> player().isPlaying() && !player().isStreaming());
        // left and come back to, the screen syncs the cache with the player and keeps the file
        controller.pause().stop().restart().start().resume();
        until(() -> cache.getItem(uri).state == CacheItem.CacheState.PLAYING);
        assertTrue(cache.isInCache(uri));

        // Three seconds of playback are advanced, so the pause saves progress of at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        screen.findViewById(R.id.pause).performClick();
        until(() -> player().isPaused() && cache.getItem(uri).progress >= 3000);
        // Group 18 zeroes both the saved progress and the player's position.
        context(1, 18);
        assertEquals(0, cache.getItem(uri).progress);
        assertEquals(0, player().getPosition(), 100);

        final File file = new File(cache.getCachePath(uri));
        // Group 19 removes the entry and its file.
        context(1, 19);
        until(() -> !cache.isInCache(uri) && !file.exists());

        final String episode = "http://127.0.0.1:58515/ep1.mp3";
        // Group 12 on row 3 downloads Episode 1, whose request waits on the latch.
        context(3, 12);
        until(() -> cache.getItem(episode).state == CacheItem.CacheState.DOWNLOADING);
        context(3, 13);
        // the cancel reaches the downloader before the server answers
        until(() -> true);
        // Released only after the cancel has reached the downloader, so the download ends
        // cancelled, not cached.
        slow.countDown();
        until(() -> cache.getItem(episode).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isInCache(episode));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        open();
        // Row 15 starts playing, then row(0) scrolls back to the top.
        row(15).performClick();
        until(() -> player().isPlaying());
        row(0);
        assertEquals(0, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.goto_current_track, 0);
        // The list must be laid out again before the scroll to the current track shows.
        assertEquals(15, ((LinearLayoutManager) laidOut().getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void recreatedWhileTheTagsOfAnAssetAreLookedUpItEndsTheLookupOnceItsPlaylistIsBack() throws Exception {
        open();
        // the lookup still runs when the screen is recreated, and the playlist is loaded anew
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        // Group 6 on row 0 starts the tag lookup for the Sample row.
        context(0, 6);
        controller.recreate();
        screen = controller.get();
        // Robolectric keeps no managed dialog over a recreation: the wait dialog comes back as the system brings it
        screen.showDialog(3);
        until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3 + episodes);
        // Once the playlist is back, the recreated screen ends the pending lookup with this toast.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
