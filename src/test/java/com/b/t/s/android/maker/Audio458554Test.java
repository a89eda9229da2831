/*
 * Tests screen Audio458554 under Robolectric by driving it the way a user would. A local HTTP
 * server serves the feed, a remote file, a stream status page and episode files. One AudioService
 * and one AudioCacheService are created per test and registered as the results of the app's
 * bindService calls. run() hands every recorded startService intent to those instances, or to
 * IntentServices it builds on demand, idling the main looper between steps. await() repeats run()
 * with short sleeps, because downloads and lookups finish on other threads. tearDown destroys the
 * screen and services, releases the gate, stops the server and sets the cache map under
 * audio_cache.dat back to null so later tests start fresh.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Screen Audio458554 driven as a user drives it. Its tracks are on 127.0.0.1:58554: a remote file,
 * a live stream's status page and a feed of episodes, which the playlist manager expands.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio458554Test {
    /**
     * Must match the address the server binds in setUp. The feed's enclosure URLs and the media
     * info registered for playback are built from it, so the playlist points at this server.
     */
    static final String BASE = "http://127.0.0.1:58554/";
    static final String REMOTE = BASE + "sample.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * IntentServices that run() created the first time an intent for their class arrived; later
     * intents reach the same instance, and tearDown destroys each one.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    // holds up the download of episode 3 until the test lets it go
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Number of items the feed lists. It is volatile because server threads read it while a test
     * changes it. With the three fixed rows before the feed, 30 gives 33 rows and 31 gives 34.
     */
    private volatile int episodes = 30;
    private HttpServer server;
    /**
     * Built once per test; the same instance is returned to bindService and receives started
     * intents in run().
     */
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Set by open() and replaced when a test opens the screen again; tearDown takes the latest one
     * down.
     */
    private ActivityController<Audio458554> controller;
    private Audio458554 activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 58554), 0);
        // A cached pool gives each exchange its own thread, so the /ep3.mp3 handler blocked on the
        // gate does not hold up the feed or other tracks.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Rebuilt on every request so a change to episodes shows on the next refresh. Item i
            // is titled "Episode i" and its enclosure is BASE + "ep" + i + ".mp3".
            final StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Feed</title>");
            for (int i = 1; i <= episodes; i++) {
                feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"").append(BASE)
                        .append("ep").append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
            }
            // /feed.xml gets the RSS, /7.html gets the status page and any other path gets the
            // short "ID3 audio" body.
            final byte[] body = (path.equals("/feed.xml") ? feed.append("</channel></rss>").toString() : path.equals("/7.html")
                    ? "<html><body>3,1,7,32,2,128,Song title</body></html>" : "ID3 audio").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The length is fixed here, so the split write for ep3 below must still send exactly
            // body.length bytes in total.
            exchange.sendResponseHeaders(200, body.length);
            // For ep3, one byte is written and flushed so the download has visibly begun; then the
            // handler waits on the gate for at most 10 seconds.
            if (path.equals("/ep3.mp3")) {
                exchange.getResponseBody().write(body, 0, 1);
                exchange.getResponseBody().flush();
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // The rest of the body: for ep3, offset 1 and length 8 of the 9-byte "ID3 audio"; for
            // every other path, all of it from offset 0.
            exchange.getResponseBody().write(body, path.equals("/ep3.mp3") ? 1 : 0, path.equals("/ep3.mp3") ? body.length - 1 : body.length);
            exchange.close();
        });
        server.start();
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The player's binding intent carries the START action as well as its class, and the cache
        // is bound by class alone. Each key must equal the intent the app binds with, or
        // Robolectric will not connect it to these instances.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.b.t.s.android.maker.audio.action.START",
                null, app, AudioService.class), new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Gives each streamed URI a 10000 ms duration and no preparation delay, so playback starts
        // at once and the total reads "0:10". ep30 is played by goesToTheCurrentTrack.
        for (String uri : new String[] {REMOTE, BASE + "live", BASE + "ep30.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
    }

    @After
    public void tearDown() {
        // the screen and the services leave nothing behind for the tests after them
        if (controller != null) {
            // Pause, stop and destroy in lifecycle order, so the screen unbinds and unregisters as
            // it would on a device.
            controller.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        player.onDestroy();
        cache.onDestroy();
        // Lets a handler still waiting for ep3 finish instead of sleeping out its 10 seconds.
        gate.countDown();
        server.stop(0);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /**
     * Runs the services the app has started, as the system would (an IntentService works on its
     * own thread), and the main looper.
     */
    void run() throws Exception {
        // Idle first, so that work posted by a click, such as a startService call, has been
        // recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the recorded starts in the order the app made them, until none are left; starts
        // recorded during idling are picked up by the same loop.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            final Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class) {
                // Every start is delivered with start id 1.
                player.onStartCommand(started, 0, 1);
            } else if (type == AudioCacheService.class) {
                // bindService is recorded too, with no action
                if (started.getAction() != null) {
                    cache.onStartCommand(started, 0, 1);
                }
            } else {
                if (!services.containsKey(type)) {
                    // Any other service class is assumed to be an IntentService. asSubclass throws
                    // a ClassCastException if it is not.
                    services.put(type, Robolectric.buildService(type.asSubclass(IntentService.class)).create().get());
                }
                services.get(type).onStartCommand(started, 0, 1);
            }
            // Idle after each start so the results the service posts to the main thread are
            // handled before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the app until the condition holds; background tasks take their time. */
    void await(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds, so at least 5 seconds of sleeping, before the test fails.
        for (int i = 0; i < 500; i++) {
            run();
            if (condition.call()) {
                return;
            }
            // Gives server and background threads time to progress between rounds.
            Thread.sleep(10);
        }
        throw new AssertionError("never came");
    }

    /** Opens the screen from the launcher and waits for its expanded playlist. */
    Audio458554 open() throws Exception {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher list shows SCREENS in order, so the array index is the row to click.
        final int position = Arrays.asList(MainActivity.SCREENS).indexOf(Audio458554.class);
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, position, 0);
        shadowOf(launcher).getNextStartedActivityForResult();
        final Intent launch = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio458554.class.getName(), launch.getComponent().getClassName());
        // Built from the launcher's intent, so the screen starts with whatever the launcher put in
        // it; setup runs create, start and resume.
        controller = Robolectric.buildActivity(Audio458554.class, launch).setup();
        activity = controller.get();
        // 33 rows means the feed has been fetched and expanded behind the three fixed tracks.
        await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 33);
        return activity;
    }

    RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    void layOut() {
        // The recycler is never drawn here, so it is measured and laid out by hand at 480 by 800
        // to bind view holders.
        recycler().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler().layout(0, 0, 480, 800);
    }

    View row(int position) {
        // Scroll before layout so the wanted position gets a holder; without it,
        // findViewHolderForAdapterPosition returns null for rows off screen.
        recycler().scrollToPosition(position);
        layOut();
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row and picks the entry of its context menu. */
    void choose(int position, int entry) throws Exception {
        row(position).performLongClick();
        // The long press shows the context menu as a platform AlertDialog, and its list adapter
        // holds the MenuItems.
        final Dialog menu = ShadowDialog.getLatestDialog();
        final ListAdapter items = ((android.app.AlertDialog) menu).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their displayed title against the string resource, not by
            // position, so reordering the menu does not break the tests.
            if (((MenuItem) items.getItem(i)).getTitle().equals(activity.getString(entry))) {
                ((ShadowAlertDialog) shadowOf(menu)).clickOnItem(i);
                // run() so any service the chosen item started does its work before the caller
                // goes on.
                run();
                return;
            }
        }
        throw new AssertionError(activity.getString(entry) + " not offered");
    }

    String dialogText(int id) {
        final TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // An empty string while the field is missing lets await conditions keep polling instead of
        // throwing.
        return view == null ? "" : view.getText().toString();
    }

    String shared() {
        // Consumes the next started activity, so each call checks a new share.
        final Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        run();
    }

    @Test
    public void opensFromTheLauncherWithItsExpandedPlaylistAndRefreshExpandsItAgain() throws Exception {
        open();
        assertEquals(activity.getString(R.string.Audio458554_activity_title), activity.getSupportActionBar().getTitle());
        assertEquals("Sample", title(0));
        assertEquals("Episode 30", title(32));

        // Set before refreshing; the server reads it on the next feed request.
        episodes = 31;
        final MenuItem refresh = menu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the option shows a ProgressBar as its action view; once done the
        // action view is null again.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // 34 rows: the three fixed tracks plus 31 episodes.
        await(() -> recycler().getAdapter().getItemCount() == 34);
        assertNull(refresh.getActionView());
        assertEquals("Episode 31", title(33));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnPlayback() throws Exception {
        open();
        // Row 1 is the remote sample; run() delivers the service start the tap made.
        row(1).performClick();
        run();
        assertTrue(player.isPlaying());
        assertEquals("Remote sample", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));

        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, so the listener treats it as a seek to 4000 ms, which shows as "0:04".
        // The player position may differ by up to 100 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        run();
        assertEquals(4000, player.getPosition(), 100);
        assertEquals("0:04", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // next moves to row 2, the live stream, and prev comes back to row 1.
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Remote sample", text(R.id.track_title));
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu choice replaces the repeat mode the indicator set, so ALL_TRACKS is what the
        // player reports.
        activity.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_all));
        row(1).performClick();
        run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // A fresh screen opened after this one is destroyed must show both modes checked in its
        // menu.
        controller.pause().stop().destroy();
        open();
        activity.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAFileAndOfTheLiveStream() throws Exception {
        // Metadata is keyed by the URI with an empty header map, so it matches only if the lookup
        // passes the same data source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, Collections.<String, String>emptyMap()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        open();
        choose(1, R.string.audio_context_menu_track_info);
        // The tags are read in the background, so the dialog fills in later.
        await(() -> dialogText(R.id.artist_text).equals("Artist"));
        assertEquals("Remote sample", dialogText(R.id.title_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on each show
        activity.removeDialog(2);

        // Row 2 is the live stream; its title comes from the status page, and the listener line is
        // expected to be formatted with 3 and 2.
        choose(2, R.string.audio_context_menu_track_info);
        await(() -> dialogText(R.id.title_text).endsWith("Song title"));
        assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 3, 2)));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSoundThroughThePermissionFlows() throws Exception {
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored, choosing a ringtone first shows an explanation dialog whose
        // positive button opens the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Storage reports mounted so the track can be written out.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        choose(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allow the op before delivering the result, because the screen checks it again on return
        // and then asks for the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        final String[] storage = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(storage);
        // The grant is delivered with request code 1.
        activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions held, these set their sounds without any dialog.
        choose(0, R.string.audio_context_menu_notification_sound);
        choose(1, R.string.audio_context_menu_alarm_sound);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        // No toast means nothing went wrong along the way.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        choose(2, R.string.audio_context_menu_share);
        // Sharing from the menu of row 2 sends the track title followed by its URL.
        assertEquals("Listening to Live stream " + BASE + "live", shared());

        row(1).performClick();
        run();
        activity.onOptionsItemSelected(menu().findItem(R.id.share));
        // The share option uses the track now playing, here row 1.
        assertEquals("Listening to Remote sample " + REMOTE, shared());
    }

    @Test
    public void downloadsPlaysCancelsDeletesAndResetsCachedTracks() throws Exception {
        open();
        final String ep1 = BASE + "ep1.mp3";
        final String ep2 = BASE + "ep2.mp3";
        // Row 3 is Episode 1.
        choose(3, R.string.audio_context_menu_download);
        await(() -> cache.isInCache(ep1));
        assertTrue(new File(cache.getCachePath(ep1)).exists());
        // left and come back to, the screen checks its tracks' cached files and keeps this one
        controller.pause().stop().restart().start().resume();
        run();
        // AsyncTask's serial executor runs tasks in order. Once this empty task has finished,
        // anything the screen queued there earlier has also finished; run() then delivers its
        // results on the main thread.
        final FutureTask<Void> checked = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(checked);
        checked.get(10, TimeUnit.SECONDS);
        run();
        assertTrue(cache.isInCache(ep1));

        // download and play: the track plays from its file once downloaded
        final String path2 = new AudioCacheMap(null).newPath(ep2);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path2), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Row 4 is Episode 2.
        choose(4, R.string.audio_context_menu_download_and_play);
        await(() -> player.isPlaying());
        assertEquals(path2, cache.getCachePath(ep2));
        assertEquals("Episode 2", text(R.id.track_title));

        // a download held up by the server is cancelled
        final String ep3 = BASE + "ep3.mp3";
        // Row 5 is Episode 3, which the server stalls after one byte until the gate opens.
        choose(5, R.string.audio_context_menu_download);
        await(() -> cache.getItem(ep3).state == CacheItem.CacheState.DOWNLOADING);
        choose(5, R.string.audio_context_menu_cancel_download);
        // The gate is opened after the cancel, so the stalled transfer can end.
        gate.countDown();
        await(() -> cache.getItem(ep3).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isInCache(ep3));

        // Kept before deleting, because the path can no longer be looked up afterwards.
        final File file1 = new File(cache.getCachePath(ep1));
        choose(3, R.string.audio_context_menu_delete);
        await(() -> !cache.isInCache(ep1));
        assertFalse(file1.exists());

        // Stored progress is set to 5000 so the reset has something to clear.
        cache.setProgress(ep1, 5000);
        choose(3, R.string.audio_context_menu_reset_progress);
        assertEquals(0, cache.getItem(ep1).progress);
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        open();
        // Row 32 is Episode 30, whose media info was registered in setUp.
        choose(32, R.string.audio_context_menu_play);
        // Scrolls to the top first, so the current track is off screen.
        row(0);
        activity.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        layOut();
        // After the jump, row 32, the last one, is in view.
        assertEquals(32, ((LinearLayoutManager) recycler().getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void recreatedWhileTheTagsOfAnAssetAreLookedUpItEndsTheLookupOnceItsPlaylistIsBack() throws Exception {
        open();
        // the lookup still runs when the screen is recreated, and the playlist is loaded anew
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        choose(0, R.string.audio_context_menu_track_info);
        // Reassigned so the helpers read the new instance.
        activity = controller.recreate().get();
        // Robolectric keeps no managed dialog over a recreation: the wait dialog comes back as the system brings it
        activity.showDialog(3);
        // Waits until the new screen shows the tags of row 0 and has reloaded all 33 rows.
        await(() -> "Sample".equals(dialogText(R.id.title_text)) && recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 33);
    }
}
