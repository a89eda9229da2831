/*
 * Tests screen Audio458560 under Robolectric, from the launcher through taps, context menu picks,
 * controls and options. A local HTTP server serves a 30-episode feed, a stream status page and
 * track bodies, and holds ep2 until the gate opens. Services are built lazily by class name
 * through ServiceController; the player and cache are registered for the app's two bind intents.
 * await() delivers every other started intent to the matching instance with a rising start id,
 * then idles the main looper, until the condition holds. A media info provider records every data
 * source the player prepares. tearDown destroys every screen and service, opens the gate and
 * resets the current playlist and both cache maps.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import android.os.AsyncTask;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What screen Audio458560 does, driven as a user does: the launcher opens it, taps and long
 * presses reach its rows, clicks its controls and options. The services it starts run as the app
 * runs them; its feed, remote tracks and live stream are served on 127.0.0.1:58560.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio458560Test {
    static final String BASE = "http://127.0.0.1:58560/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; a service is created once, and binds and starts reach the same
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every activity controller built, the launcher included, so tearDown can destroy them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Each data source the player asked media info for, in order; the last one is the source
     * prepared most recently.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * The two intents the app binds with. Robolectric also records them as starts, so await()
     * skips intents that filterEquals one of them.
     */
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Awaited with no timeout by the /ep2.mp3 handler, so tearDown must count it down before
     * stopping the server.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Incremented on a server thread and read by the test, hence volatile.
     */
    private volatile int feedRequests;
    private AudioService player;
    private AudioCacheService cache;
    private Audio458560 activity;
    /**
     * Raised for each delivered start, as the system gives each start a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 58560), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final StringBuilder body = new StringBuilder();
            if (path.equals("/feed.xml")) {
                feedRequests++;
                body.append("<rss version=\"2.0\"><channel><title>Feed</title>");
                // Always 30 items, so opening and refreshing both give 33 rows.
                for (int i = 1; i <= 30; i++) {
                    body.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"").append(BASE)
                            .append("ep").append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
                }
                body.append("</channel></rss>");
            } else if (path.equals("/7.html")) {
                body.append("<html><body>3,1,9,100,2,128,Song title</body></html>");
            } else {
                // The handler waits for the gate before sending headers or body, so an ep2
                // download stays in progress.
                if (path.equals("/ep2.mp3")) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                // All other paths get the same short body, enough for a file to be written to the
                // cache.
                body.append("RIFF a track");
            }
            final byte[] bytes = body.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Any source, a URL or a cached file, gets a 10000 ms duration and no preparation delay,
        // so nothing has to be registered per track. Each request is recorded in played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        // Built through service() so they are the same instances later starts are delivered to.
        player = (AudioService) service(AudioService.class.getName());
        cache = (AudioCacheService) service(AudioCacheService.class.getName());
        // These must equal the intents the app binds with: the START action with the player class,
        // and the cache class alone.
        binds.add(new Intent("com.b.t.s.android.maker.audio.action.START", null, app, AudioService.class));
        binds.add(new Intent(app, AudioCacheService.class));
        for (Intent bind : binds) {
            final Service service = service(bind.getComponent().getClassName());
            // The binder each service returns is what the app receives for that intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        }
    }

    @After
    public void tearDown() {
        // the broadcast manager outlives the test: what registered with it goes
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        gate.countDown();
        server.stop(0);
        Audio458560_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio458560_cache.dat", null);
    }

    /** Runs the services the app has started, as the system would, until the condition holds. */
    private void await(BooleanSupplier done) throws Exception {
        // At most 1000 rounds, so at least 10 seconds of sleeping, before failing.
        for (int i = 0; i < 1000; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // a bind is listed as a start here; the system would only bind
                if (intent.filterEquals(binds.get(0)) || intent.filterEquals(binds.get(1))) {
                    continue;
                }
                // Delivered to the instance kept for that class, created on first use.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            // Idle after the starts so results posted by the services are handled before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("the screen never got there");
    }

    private Service service(String name) throws ClassNotFoundException {
        if (!services.containsKey(name)) {
            // create() runs onCreate. asSubclass throws a ClassCastException if the name is not a
            // Service.
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        }
        return services.get(name).get();
    }

    /** Opens the screen from the launcher, once its playlist (the feed expanded) is listed. */
    private void open() throws Exception {
        final ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView list = (ListView) launcher.get().findViewById(R.id.list);
        final int index = Arrays.asList(MainActivity.SCREENS).indexOf(Audio458560.class);

        // Confirms the launcher lists this screen's title at the index taken from SCREENS.
        assertEquals(app.getString(R.string.Audio458560_activity_title), list.getItemAtPosition(index));
        list.performItemClick(null, index, 0);
        // Kept so tearDown also destroys the launcher.
        screens.add(launcher);
        // Built from the intent the click started, so the screen starts as the launcher asked.
        screens.add(Robolectric.buildActivity(Audio458560.class, shadowOf(launcher.get()).getNextStartedActivity()).setup());
        activity = (Audio458560) screens.get(screens.size() - 1).get();
        // 33 rows: the three fixed tracks and the expanded 30-episode feed.
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 33);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Laid out by hand at 480 by 800, since nothing draws the recycler. Rows outside that
        // window have no holder, and null is returned; callers scroll first when they need one.
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 800);
        final RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /** Long presses a row and picks the context menu item with the title. */
    private void pick(int position, int title) {
        // Stands in for the long press: the row's createContextMenu asks the activity to fill the
        // builder, and the chosen item goes straight to onContextItemSelected. No dialog is shown,
        // and no services run, so callers await what follows.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by displayed title against the string resource, not by position.
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail(app.getString(title) + " not offered");
    }

    private MenuItem option(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String dialogText(Dialog dialog, int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        // An empty string while the field is missing lets await conditions keep polling.
        return view != null ? view.getText().toString() : "";
    }

    private <T> T last(List<T> list) {
        // Throws on an empty list; callers use it only after something has been added.
        return list.get(list.size() - 1);
    }

    @Test
    public void opensFromTheLauncherWithItsFeedExpandedAndRefreshExpandsItAgain() throws Exception {
        open();
        final PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        assertEquals("Sample", adapter.getItem(0).title);
        assertEquals("Live stream", adapter.getItem(2).title);
        assertEquals("Episode 30", adapter.getItem(32).title);
        assertEquals("Episode 1", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        // Opening the screen fetched the feed exactly once.
        assertEquals(1, feedRequests);

        activity.onOptionsItemSelected(option(R.id.refresh));
        assertNotNull(option(R.id.refresh).getActionView());
        // Refresh fetches the feed a second time, and the option's action view is cleared once the
        // refresh is done.
        await(() -> feedRequests == 2 && option(R.id.refresh).getActionView() == null);
        assertEquals(33, list().getAdapter().getItemCount());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnIt() throws Exception {
        open();
        row(1).performClick();
        await(() -> player.isPlaying());
        // The player was handed the remote URL itself, so the track streams.
        assertEquals(DataSource.toDataSource(BASE + "sample.mp3"), last(played));
        assertEquals("Remote sample", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        await(() -> player.isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user seek while paused; only the main looper needs idling, because nothing is started.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, player.getPosition(), 100);
        assertEquals("0:04", text(R.id.time_current));
        click(R.id.play);
        await(() -> player.isPlaying());
        // Playback resumes from the sought position, not from the start.
        assertTrue(player.getPosition() >= 4000);

        click(R.id.next);
        await(() -> player.isPlaying() && "Live stream".equals(text(R.id.track_title)));
        click(R.id.prev);
        await(() -> player.isPlaying() && "Remote sample".equals(text(R.id.track_title)));
        click(R.id.stop);
        // After stop the player has no track and the screen shows "No track".
        await(() -> !player.hasTrack() && "No track".equals(text(R.id.track_title)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(option(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // A second screen is opened while the first stays in screens; its menu must show the
        // stored modes checked.
        open();
        activity.onPrepareOptionsMenu(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu());
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        // From ALL_TRACKS the repeat indicator moves to off, as its toast says.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // Shuffle is turned off through the menu, so the indicator turns it back on.
        activity.onOptionsItemSelected(option(R.id.shuffle_mode_off));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheTagsOfAFileTrackAndTheStatusOfTheLiveStream() throws Exception {
        // Metadata is keyed by the URL with an empty header map, matching how the tag lookup names
        // its source.
        final DataSource remote = DataSource.toDataSource(BASE + "sample.mp3", Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open();
        pick(2, R.string.audio_context_menu_track_info);
        // The status page is fetched in the background; the dialog is ready once its status text
        // has arrived.
        await(() -> dialogText(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).startsWith("The stream is online."));
        final AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(info, R.id.title_text).startsWith("Live stream"));
        assertTrue(dialogText(info, R.id.title_text).endsWith("Song title"));
        assertTrue(dialogText(info, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        // The stream has no artist tag, so that field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The same dialog instance is shown again for row 1, which is why info is checked rather
        // than the latest dialog.
        pick(1, R.string.audio_context_menu_track_info);
        await(() -> info.isShowing() && "An Artist".equals(dialogText(info, R.id.artist_text)));
        assertEquals("Remote sample", dialogText(info, R.id.title_text));
        assertEquals("2001", dialogText(info, R.id.year_text));
        // Fields without tags are hidden, and the stream status field is hidden for a file.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionFlows() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Storage is denied as well, so both permission flows run one after the other.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        pick(0, R.string.audio_context_menu_ringtone);
        // the app may not change system settings yet: it says why, then opens the system screen
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // then it asks for the storage permission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code is taken from the recorded request rather than written out.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // with both granted, the others are set at once
        pick(1, R.string.audio_context_menu_notification_sound);
        pick(0, R.string.audio_context_menu_alarm_sound);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        pick(0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // For row 0 the shared text is the title alone, with no URL after it.
        assertEquals("Listening to Sample", shared.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        await(() -> player.isPlaying());
        activity.onOptionsItemSelected(option(R.id.share));
        shared = shadowOf(activity).getNextStartedActivity();
        // The share option uses the track now playing, followed by its URL.
        assertEquals("Listening to Remote sample " + BASE + "sample.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAndPlaysCancelsDeletesAndResetsProgress() throws Exception {
        final String ep1 = BASE + "ep1.mp3";
        final String ep2 = BASE + "ep2.mp3";
        open();
        // Row 3 is Episode 1; it is downloaded, then played.
        pick(3, R.string.audio_context_menu_download_and_play);
        await(() -> player.isPlaying());
        final String path = cache.getCachePath(ep1);
        assertTrue(new File(path).exists());
        // Playback uses the cached file, not the URL.
        assertEquals(DataSource.toDataSource(path), last(played));
        // left and come back to, the screen checks its tracks' cached files and keeps this one
        screens.get(screens.size() - 1).pause().stop().restart().start().resume();
        // One round: pending starts are delivered and the main looper is idled.
        await(() -> true);
        // AsyncTask's serial executor runs tasks in order. When this empty task completes, any
        // check queued there by the resumed screen has completed too.
        final FutureTask<Void> checked = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(checked);
        checked.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.isInCache(ep1));

        // Advances the main looper clock by 3 seconds, so delayed work posted while playing runs
        // before the reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pick(3, R.string.audio_context_menu_reset_progress);
        shadowOf(Looper.getMainLooper()).idle();
        // Resetting the playing track's progress also moves the player back to the start.
        assertEquals(0, player.getPosition(), 100);
        assertEquals(0, cache.getItem(ep1).progress);

        pick(3, R.string.audio_context_menu_delete);
        // Deleting removes both the file and the cache entry.
        await(() -> !new File(path).exists() && !cache.isInCache(ep1));

        // Row 4 is Episode 2, whose response the server holds until the gate opens, so it stays
        // downloading until cancelled.
        pick(4, R.string.audio_context_menu_download);
        await(() -> cache.getItem(ep2).state == CacheItem.CacheState.DOWNLOADING);
        pick(4, R.string.audio_context_menu_cancel_download);
        await(() -> cache.getItem(ep2).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        open();
        activity.onOptionsItemSelected(option(R.id.goto_current_track));
        // With nothing playing, the option only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        row(1).performClick();
        await(() -> player.isPlaying());
        // Scrolls to the end and lays out again; a first visible position above 1 shows row 1 is
        // off screen.
        list().scrollToPosition(32);
        row(32);
        final LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 1);
        activity.onOptionsItemSelected(option(R.id.goto_current_track));
        // row(1) lays the list out again, so the layout manager reflects the jump.
        row(1);
        assertEquals(1, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void recreatedWhileTheTagsOfAnAssetAreLookedUpItEndsTheLookupOnceItsPlaylistIsBack() throws Exception {
        open();
        // the lookup still runs when the screen is recreated, and the playlist is loaded anew
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        pick(0, R.string.audio_context_menu_track_info);
        // The last screen is recreated while its lookup is stuck; activity is reassigned so the
        // helpers read the new instance.
        activity = (Audio458560) last(screens).recreate().get();
        // Robolectric keeps no managed dialog over a recreation: the wait dialog comes back as the system brings it
        activity.showDialog(3);
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 33);
        // Once the new screen has its playlist, the stuck lookup ends with this toast.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
