/*
 * Drives AudioService through start intents under Robolectric and checks its state, position,
 * foreground notification and the local broadcasts it sends. setUp registers a receiver that
 * records every broadcast into one list. It then builds a three-track remote playlist whose URIs
 * the shadow media player knows as 10000 ms files, and hands that playlist to the service. Tests
 * send actions with send, which runs onStartCommand and then drains the main looper, so broadcasts
 * and player callbacks land before any assertion. last reads the newest recorded broadcast of an
 * action, and playFor moves the looper clock forward to simulate playback time.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every recorded action; each broadcast is this plus a suffix such as STATE_CHANGED.
     */
    private static final String BROADCAST = "com.b.t.s.android.maker.broadcast.";
    /**
     * Prefix for extra keys, both the one sent (TRACK_INDEX) and those read back from broadcasts
     * (STATE, SEEK_POSITION, NOW_PLAYING_TEXT, ERROR_MESSAGE).
     */
    private static final String EXTRA = "com.b.t.s.android.maker.extra.";

    /**
     * Every broadcast in arrival order; last depends on that order to pick the newest, and it is
     * cleared only where a test does so itself.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        final IntentFilter filter = new IntentFilter();

        // Only these five suffixes are recorded; a broadcast with any other action never reaches
        // the list.
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The service must exist first because its context is used to look up the
        // LocalBroadcastManager that the receiver registers with.
        service = Robolectric.buildService(AudioService.class).create().get();
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
        playlist = new Playlist();
        for (int i = 0; i < 3; i++) {
            final String uri = "http://127.0.0.1/track" + i + ".mp3";

            playlist.add(new AudioItem(AudioItem.Source.REMOTE, uri, "Track " + i, ""));
            // Registers each URI as a 10000 ms file with no preparation delay, so playing any of
            // them succeeds and getDuration reports 10000.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // Items appended later, such as index 3 in two tests, go into this same object the service
        // already holds.
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // The cache map is held statically under audio_cache.dat, so it is reset here to keep a
        // map put by one test out of the next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /**
     * A negative trackIndex leaves TRACK_INDEX out, for actions such as pause, next, prev and stop
     * that name no track. Idling the main looper afterwards runs whatever the service posted, so
     * its broadcasts are recorded before the caller asserts.
     */
    private void send(String action, int trackIndex) {
        final Intent intent = new Intent(action, null, service, AudioService.class);

        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks all recorded broadcasts and keeps the value from the last matching one. It returns
     * null when none matched, and an empty string when one matched but extra is null. The extra is
     * read generically and turned into text, so an int seek of 6000 comes back as "6000".
     */
    private String last(String action, String extra) {
        String value = null;

        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                value = extra == null ? "" : String.valueOf(intent.getExtras().get(EXTRA + extra));
            }
        }
        return value;
    }

    /**
     * Advances the looper clock by millis and runs the tasks that fall due in that window, which
     * is how the shadow player's position moves on.
     */
    private void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStops() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(10000, service.getDuration());
        // playing, it is in the foreground; its notification's actions go to the service
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getString(Notification.EXTRA_TITLE));
        // While playing, the second notification action is expected to wrap the service's own
        // pause action.
        assertEquals(service.getPauseAction(), shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        playFor(2000);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", last("STATE_CHANGED", "STATE"));
        // The position is captured after pausing; another 2000 ms of looper time must leave it
        // unchanged.
        final int position = service.getPosition();
        playFor(2000);
        assertEquals(position, service.getPosition());
        // play on the paused track resumes it where it was
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getPosition());

        // seekTo is a direct call, not an intent, so the looper is idled by hand to let the seek
        // finish and its POSITION_CHANGED broadcast arrive.
        service.seekTo(6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6000, service.getPosition());
        assertEquals("6000", last("POSITION_CHANGED", "SEEK_POSITION"));

        // From track 1, next goes to 2; the two prev steps then go 2 to 1 to 0, and playback
        // continues throughout.
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals("Track 2", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Stop leaves the playlist state Stopped, reports position -1 and takes the service out of
        // the foreground.
        send(service.getStopAction(), -1);
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playsTheCachedFileOfARemoteTrackFromWhereItWasLeft() {
        final String uri = "http://127.0.0.1/not-served.mp3";
        // A fully downloaded cache entry with saved progress 3000 ms stands in for a remote URI
        // the shadow player cannot open, so playback only works if the cached path is chosen.
        final AudioCacheMap cache = new AudioCacheMap(null);

        cache.setPath(uri, "/cache/not-served.mp3");
        cache.setDownloaded(uri, true);
        cache.setProgress(uri, 3000);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // only the cached file can be decoded
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/not-served.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        playlist.add(new AudioItem(AudioItem.Source.REMOTE, uri, "Cached", ""));
        // Index 3 is the item just appended after the three setUp tracks.
        send(service.getPlayAction(), 3);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // Playback resumes from the stored progress rather than from 0.
        assertEquals(3000, service.getPosition());

        playFor(1000);
        send(service.getPauseAction(), -1);
        // Pausing after 1000 ms writes the position back into the same map object: 3000 + 1000 =
        // 4000.
        assertEquals(4000, cache.getItem(uri).progress);
    }

    @Test
    public void goesOnAtTheEndOfATrackByTheRepeatMode() {
        // Trace: track 2 ends at 10000 ms and ONE_TRACK restarts it, 500 ms in at 10500. Under
        // ALL_TRACKS it ends 9500 ms later and wraps to index 0. Under OFF, 30000 ms covers the
        // rest of 0 (9500) plus all of 1 and 2, so playback stops on index 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        playFor(10500);
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(10000);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(30000);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceBeforeRepeating() {
        // Drives Playlist directly, not through the service. Starting at index 1 after a fresh
        // shuffle, two manual advances must reach the other two indices, so the set holds three
        // distinct values.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        final Set<Integer> seen = new HashSet<>();

        seen.add(1);
        seen.add(playlist.advance(Playlist.AdvanceReason.MANUAL));
        seen.add(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, seen.size());
        // the shuffled order wraps round to the track it started with
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void aTrackThatCannotBePlayedBroadcastsAnErrorAndStops() {
        // the decoder fails on a remote file
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The error fires 1000 ms into track 0, so playFor(1500) passes it; the service must then
        // broadcast a message naming the track title, followed by a Stopped state.
        broken.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(0)), broken);
        send(service.getPlayAction(), 0);
        playFor(1500);
        assertEquals("Cannot play Track 0", last("ERROR", "ERROR_MESSAGE"));
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));

        // an asset that the app does not hold
        broadcasts.clear();
        // Nothing is registered with the shadow player for this asset, and no looper time is
        // advanced after send, yet the error and Stopped state are expected at once.
        playlist.add(new AudioItem(AudioItem.Source.ASSET, "missing.mp3", "Missing", ""));
        playlist.folder = "audio";
        send(service.getPlayAction(), 3);
        assertEquals("Cannot play Missing", last("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }
}
