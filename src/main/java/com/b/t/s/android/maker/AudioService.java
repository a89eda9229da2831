/*
 * Plays a playlist's tracks with one MediaPlayer at a time. Start actions and bound callers lead
 * to play, pause, stop and playTrack. playTrack releases the old player, picks a data source (an
 * asset, a cached file or the uri itself) and prepares it asynchronously; onPrepared, onCompletion
 * and onError carry on from there. Every state change goes through setState, which copies the
 * state into the playlist, broadcasts it and moves the notification in or out of the foreground. A
 * PLAY that comes before its playlist is kept in queueIndex and autoStart until setPlaylist; a
 * playlist manager may first load that playlist through the static waiting slot.
 */
package com.b.t.s.android.maker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, started by its actions and bound through a
 * ServiceBinder. It tells the screens what it does by local broadcasts, and is a foreground
 * service with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused have a prepared
     * player, as hasTrack checks.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    static final String ACTION_PLAY = "com.b.t.s.android.maker.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.b.t.s.android.maker.audio.action.PAUSE";
    static final String ACTION_STOP = "com.b.t.s.android.maker.audio.action.STOP";
    static final String ACTION_PREV = "com.b.t.s.android.maker.audio.action.PREV";
    static final String ACTION_NEXT = "com.b.t.s.android.maker.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.b.t.s.android.maker.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.b.t.s.android.maker.extra.PLAYER_TYPE";

    /** The audio cache that the screens switch AudioCacheService to. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The track to start once a playlist is set, while autoStart is on: a PLAY that came before
     * the playlist it plays from.
     */
    public int queueIndex;
    /**
     * Set by a PLAY with no playlist, or one that waits for a load. Cleared when setPlaylist uses
     * it, or when onPlaylistExpanded cancels it.
     */
    private boolean autoStart;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Starts as item.isRemote(); the cached-file branch of playTrack clears it.
     */
    private boolean streaming;
    /**
     * Kept from the last PLAY that carried EXTRA_PLAYER_TYPE, and sent with every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private String nowPlayingText = "";

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        final String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the previous type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // When the playlist has to be loaded first, nothing plays now; setPlaylist starts the
            // track later.
            if (waitsForPlaylist(intent)) {
                return START_NOT_STICKY;
            }
            // -1 when no index is given, which play treats as the current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // previous() picks the index; playTrack stops playback if that index has no item.
                playTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // -1 from advance means there is no next track, so playback stops instead.
                final int index = playlist.advance(Playlist.AdvanceReason.MANUAL);

                if (index == -1) {
                    stop();
                } else {
                    playTrack(index);
                }
            }
        }
        // Not sticky, so the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the static waiting slot if it points here, so a later onPlaylistLoaded does not
        // post to this destroyed service.
        stopWaiting(this);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist it plays from. A PLAY that waits for a playlist starts now.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A null playlist leaves autoStart on. autoStart is cleared before play, so a later
        // setPlaylist does not start the queued track again.
        if (autoStart && playlist != null) {
            autoStart = false;
            play(queueIndex);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /**
     * Playing from the network: a live stream, or a remote file that is not in the cache.
     */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    /**
     * A track is prepared, so its position and duration are known.
     */
    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in the track in milliseconds, -1 when no track is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, -1 when unknown (no track, or a live stream). */
    public int getDuration() {
        final int duration = hasTrack() ? player.getDuration() : -1;

        // A duration of 0 or below is reported as -1, so a stream with no known length reads as
        // unknown.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // The broadcast carries the requested position and goes out at once, without waiting
            // for the seek to finish.
            player.seekTo(position);
            final Intent intent = new Intent("com.b.t.s.android.maker.broadcast.POSITION_CHANGED");

            intent.putExtra("com.b.t.s.android.maker.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /** The repeat mode of the playlist being played, OFF without one. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** The shuffle mode of the playlist being played, SEQUENTIAL without one. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or the current track when index is -1. A paused track at that
     * index resumes, one that is playing or preparing goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            // With no playlist the index is queued and autoStart is set, so setPlaylist plays it.
            queueIndex = index;
            autoStart = true;
            return;
        }
        if (index == -1) {
            // With no current index, the first track is used: a current index of -1 gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The check is by reference against the playlist's item. The same item, when not stopped,
        // is not restarted: Paused resumes, while Playing and Preparing are left as they are.
        if (currentItem != null && currentItem == playlist.getItem(index) && state != PlayerState.Stopped) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        final AudioItem item = playlist.getItem(index);
        // Null when AudioCacheService has no map under this name; remote files then play from the
        // network.
        final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);

        // The old player is released even when the new index has no item; that case then stops.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Assets give false. Remote items start as true, and the cached branch below sets it back
        // to false.
        streaming = item.isRemote();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The screens hear of the new track, its title and Preparing before the data source is
        // even set. If setting the source fails, fail() follows these broadcasts.
        broadcast(new Intent("com.b.t.s.android.maker.broadcast.TRACK_CHANGED"));
        setNowPlayingText(item.title != null ? item.title : "");
        setState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder "tracks" and uri
                // "a.mp3" open "tracks/a.mp3".
                final String path = playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor afd = getAssets().openFd(path);

                // Offset and length pick the asset's bytes within the descriptor. The caller may
                // close the descriptor as soon as setDataSource returns.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (item.isCacheable() && cache != null && cache.isCached(item.uri)) {
                player.setDataSource(cache.getPath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError, set above, continues later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // Either failure stops playback and broadcasts ERROR with the track's title.
            fail();
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            // saveProgress stores the position only for tracks that have an entry in the cache.
            saveProgress(player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // The position is saved only while a player holds a prepared track, so a stop during
        // Preparing saves nothing.
        if (player != null && hasTrack()) {
            saveProgress(player.getCurrentPosition());
        }
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        // Ends the started service; while clients are still bound, it lives on until they unbind.
        stopSelf();
    }

    /**
     * Ends playback of a track that can't be played and tells the screens why.
     */
    private void fail() {
        // The title is read before stop() clears currentItem.
        final String title = currentItem != null ? currentItem.title : "";

        stop();
        final Intent intent = new Intent("com.b.t.s.android.maker.broadcast.ERROR");

        intent.putExtra("com.b.t.s.android.maker.extra.ERROR_MESSAGE", getString(R.string.audio_error, title));
        broadcast(intent);
    }

    /**
     * Stores where playback of a track in the audio cache has got to, for its next start.
     */
    private void saveProgress(int position) {
        final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);

        // contains is enough: the entry need not be downloaded, so a streamed track with a cache
        // entry keeps its progress as well.
        if (cache != null && currentItem != null && cache.contains(currentItem.uri)) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp == player) {
            final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);

            // a track of the cache resumes where it was left
            if (cache != null && cache.contains(currentItem.uri) && cache.getItem(currentItem.uri).progress > 0) {
                player.seekTo(cache.getItem(currentItem.uri).progress);
            }
            player.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Storing 0 means a finished track starts from the beginning next time, since onPrepared
        // only seeks when progress is above 0.
        saveProgress(0);
        releasePlayer();
        // Having no playlist counts as the end of the list.
        final int index = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;

        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            // The playlist carries the state too, for code that holds the playlist but not the
            // service.
            playlist.playerState = state;
        }
        final Intent intent = new Intent("com.b.t.s.android.maker.broadcast.STATE_CHANGED");

        intent.putExtra("com.b.t.s.android.maker.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Stopped removes the notification; Paused leaves the foreground but keeps the
        // notification, now showing Play; Preparing and Playing stay in the foreground.
        if (state == PlayerState.Stopped) {
            stopForeground(true);
        } else if (state == PlayerState.Paused) {
            // false keeps the notification, which notify then updates.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        final Intent intent = new Intent("com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED");

        intent.putExtra("com.b.t.s.android.maker.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The playback notification: the track's title, the playlist's screen on a tap, and the
     * previous, play or pause, stop and next actions.
     */
    private Notification buildNotification() {
        // Notification channels exist only from Android O; creating the same channel again on each
        // build is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.name : null)
                .setOngoing(state != PlayerState.Paused)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), actionIntent(ACTION_PREV));
        if (state == PlayerState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play), actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause), actionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), actionIntent(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), actionIntent(ACTION_NEXT));
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as an activity class name. If no activity resolves, the
            // notification gets no tap action.
            final Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (screen.resolveActivity(getPackageManager()) != null) {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // Every action uses request code 0; the differing actions still keep their PendingIntents
        // apart.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    static final String EXTRA_PLAYLIST_ID = "com.b.t.s.android.maker.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.b.t.s.android.maker.extra.PLAYLIST_LOAD_INTENT";

    /** The service whose PLAY waits for the playlist with waitingPlaylistId to be loaded. */
    private static AudioService waiting;
    private static String waitingPlaylistId;

    /**
     * A PLAY that a screen builds for download-and-play names its playlist and carries the intent
     * that has the playlist's manager load it. When this service does not hold that playlist, the
     * manager loads it and onPlaylistLoaded plays the track. Returns whether the PLAY waits.
     */
    private boolean waitsForPlaylist(Intent intent) {
        final PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // With no load intent, or when this service already holds the playlist with that id, the
        // track plays at once.
        if (load == null || (playlist != null && TextUtils.equals(playlist.id, id))) {
            return false;
        }
        synchronized (AudioService.class) {
            waiting = this;
            waitingPlaylistId = id;
        }
        // setPlaylist plays this index; -1 means the playlist's current track.
        queueIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        autoStart = true;
        try {
            // If the intent was cancelled, this is only logged; the PLAY still waits, with
            // autoStart on, until a playlist is set.
            load.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it has loaded: the PLAY
     * that waits for it starts, on the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // takeWaiting runs under the class lock, so when two loads report the same id, only one
        // gets the service.
        final AudioService service = takeWaiting(playlist.id);

        if (service != null) {
            // The player and service state are changed on the main thread, so setPlaylist is
            // posted there from the manager's worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.setPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it has expanded: the
     * PLAY that waits for it gives up, as its track index was one of the playlist before.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        final AudioService service = takeWaiting(playlist.id);

        if (service != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The waiting slot is already cleared, and no playlist is set, so the queued
                    // index is dropped.
                    service.setAutoStart(false);
                }
            });
        }
    }

    /** Ends the wait for the playlist with that id and returns the service that waited, if any. */
    private static synchronized AudioService takeWaiting(String playlistId) {
        final AudioService service = waiting;

        // A playlist with another id leaves the wait untouched.
        if (service == null || !TextUtils.equals(playlistId, waitingPlaylistId)) {
            return null;
        }
        waiting = null;
        return service;
    }

    private static synchronized void stopWaiting(AudioService service) {
        // Clears the slot only when this service holds it, so destroying one service does not
        // cancel another's wait.
        if (waiting == service) {
            waiting = null;
        }
    }
}
