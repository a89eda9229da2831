/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file with an optional
 * age limit, expanding the current playlist with tracks from string-array resources, and saving
 * it. Each job records its progress through setStatus, which keeps the value in a field and also
 * commits it to shared preferences, so static helpers such as getStatus and isExpanding can read
 * it from any context. Results go out as local broadcasts that carry the filename, the playlist id
 * or the status name. A loaded or expanded playlist becomes the static currentPlaylist, which
 * later expand and save jobs work on. Cancel requests are acted on in onStartCommand on the main
 * thread, which flags the service, cancels the running loader or expander and stops the service.
 */
package com.b.t.s.android.maker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio458532_PlaylistManager extends IntentService {

    /**
     * Action names are this prefix plus a suffix, so ACTION_LOAD_PLAYLIST ends in "action.LOAD";
     * getActionPrefix returns this prefix to other code.
     */
    private static final String ACTION_PREFIX = "com.b.t.s.android.maker.Audio458532.PlaylistManager.";
    /**
     * Keys for the extras of incoming intents and of outgoing broadcasts share this prefix.
     */
    private static final String EXTRA_PREFIX = "com.b.t.s.android.maker.PlaylistManager.extra.";
    /**
     * Preferences file and key under which setStatus stores the PlaylistStatus constant name.
     */
    private static final String PREF_STATE_NAME = "com.b.t.s.android.maker.Audio458532.PlaylistManager";
    private static final String PREF_KEY_STATE = "STATUS";
    private static final String BROADCAST_PREFIX = "com.b.t.s.android.maker.Audio458532.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD_PLAYLIST = (new StringBuilder(ACTION_PREFIX)).append("action.LOAD").toString();
    private static final String ACTION_EXPAND_PLAYLIST = (new StringBuilder(ACTION_PREFIX)).append("action.EXPAND").toString();
    private static final String ACTION_CANCEL_PLAYLIST = (new StringBuilder(ACTION_PREFIX)).append("action.CANCEL").toString();
    private static final String ACTION_SAVE_PLAYLIST = (new StringBuilder(ACTION_PREFIX)).append("action.SAVE").toString();
    private static final String EXTRA_FILENAME = (new StringBuilder(EXTRA_PREFIX)).append("FILENAME").toString();
    private static final String EXTRA_MAX_AGE_MILLISECS = (new StringBuilder(EXTRA_PREFIX)).append("MAX_AGE_MILLISECS").toString();
    private static final String BROADCAST_PLAYLIST_LOADED = (new StringBuilder(BROADCAST_PREFIX)).append("PLAYLIST_LOADED").toString();
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = (new StringBuilder(BROADCAST_PREFIX)).append("PLAYLIST_NOT_LOADED").toString();
    private static final String EXTRA_PLAYLIST_ID = (new StringBuilder(EXTRA_PREFIX)).append("PLAYLIST_ID").toString();
    private static final String BROADCAST_PLAYLIST_EXPANDED = (new StringBuilder(BROADCAST_PREFIX)).append("PLAYLIST_EXPANDED").toString();
    private static final String BROADCAST_PLAYLIST_SAVED = (new StringBuilder(BROADCAST_PREFIX)).append("PLAYLIST_SAVED").toString();
    private static final String BROADCAST_ERROR = (new StringBuilder(BROADCAST_PREFIX)).append("ERROR").toString();
    private static final String EXTRA_STATUS = (new StringBuilder(EXTRA_PREFIX)).append("STATUS").toString();
    private static final String EXTRA_FILES_RES_ID = (new StringBuilder(EXTRA_PREFIX)).append("FILES_RES_ID").toString();
    private static final String EXTRA_TITLES_RES_ID = (new StringBuilder(EXTRA_PREFIX)).append("TITLES_RES_ID").toString();
    private static final String EXTRA_DESCRIPTIONS_RES_ID = (new StringBuilder(EXTRA_PREFIX)).append("DESCRIPTIONS_RES_ID").toString();
    private static final String EXTRA_TRACK_TYPES_RES_ID = (new StringBuilder(EXTRA_PREFIX)).append("TRACK_TYPES_RES_ID").toString();
    private static final String EXTRA_SAVE_AFTER_EXPANDING = (new StringBuilder(EXTRA_PREFIX)).append("SAVE_AFTER_EXPANDING").toString();
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and kept after the service is destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by the worker for each job and read on the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it.
     */
    private volatile PlaylistStatus status;

    /**
     * The name passed to super names the worker thread; UNKNOWN is set only in the field, and
     * preferences stay untouched until the first setStatus.
     */
    public Audio458532_PlaylistManager() {
        super("Audio458532_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check; a load intent that lacks this extra
     * gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio458532_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the age check passed. Otherwise it returns null and sets the status to STALE, NOT_FOUND or
     * ERROR_LOADING; after a cancel or failure the status is left unchanged, so it stays LOADING
     * from the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader is stored in the field before load runs, so onStartCommand or onDestroy can
        // cancel it mid-load.
        loader = new Playlist.PlaylistFile();
        Playlist.PlaylistFile current = loader;
        Playlist result = null;
        if (current != null) {
            PlaylistStatus failure;
            try {
                // The time is taken before load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader returns null without touching the status.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the file at call time. For example, now = 10000 and timestamp =
                    // 7000 give 3000, which is STALE when maxAgeMillis is 2000.
                    long age = now - loader.timestamp;
                    // A positive max age rejects files that are too old or dated in the future.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService is notified only after FRESH has been committed.
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
                return result;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return result;
    }

    /**
     * Reads the persisted value, so it reflects the last committed status even after the service
     * has stopped. It returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences sharedPref = context.getSharedPreferences(PREF_STATE_NAME, MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_KEY_STATE)) {
            result = PlaylistStatus.valueOf(sharedPref.getString(PREF_KEY_STATE, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code replace the playlist that expand and save jobs work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. On success it sets SAVED and broadcasts BROADCAST_PLAYLIST_SAVED with the
     * filename. An IOException is printed and then falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, where onDestroy sees it; onDestroy leaves the loader
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory("android.intent.category.DEFAULT");
                result.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(result);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so broadcastError sees the new value. commit writes synchronously
     * on the worker thread, so the stored status is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        android.content.SharedPreferences sharedPref = getSharedPreferences(PREF_STATE_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            android.content.SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATE, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast takes its status from the field, so each caller sets the status first. A null
     * filename or playlist id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is running, a running or pending loader is cancelled by setting its state
        // directly, while the expander is cancelled through cancel().
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time, in order, on the worker thread; an action that matches
     * none of the four does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
	            // LOADING is committed before the filename is checked, so isLoadingOrExpanding is
	            // true for the whole job.
	            setStatus(PlaylistStatus.LOADING);
	            String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            // For example, an intent without this extra gets 86400000 ms, so a file written 25
	            // hours earlier is STALE; createLoadIntent passes 0, which turns the check off.
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            if (fileName != null && !"".equals(fileName)) {
	                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
	                // Cancellation is checked before the result, so a playlist that did load is
	                // still dropped and reported as CANCELLED_LOADING if a cancel came in.
	                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(fileName, null);
	                } else if (loadedPlaylist != null) {
	                    if (loadedPlaylist != null) {
	                        Intent result = new Intent();
	                        result.setAction(BROADCAST_PLAYLIST_LOADED);
	                        result.addCategory("android.intent.category.DEFAULT");
	                        // currentPlaylist is replaced only on a successful load.
	                        currentPlaylist = loadedPlaylist;
	                        result.putExtra(EXTRA_FILENAME, fileName);
	                        result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	                        broadcaster.sendBroadcast(result);
	                    }
	                } else {
	                    // The status name sent here is STALE, NOT_FOUND or ERROR_LOADING, or
	                    // LOADING when the loader failed without throwing.
	                    Intent result = new Intent();
	                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    result.addCategory("android.intent.category.DEFAULT");
	                    result.putExtra(EXTRA_STATUS, status.name());
	                    result.putExtra(EXTRA_FILENAME, fileName);
	                    broadcaster.sendBroadcast(result);
	                }
	            } else {
	                // A null or empty filename ends the job with ERROR_LOADING before any file
	                // access.
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(fileName, null);
	            }
	        } else {
	            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	                setStatus(PlaylistStatus.EXPANDING);
	                // Expansion always starts from the static currentPlaylist, so a load or
	                // setCurrentPlaylist must come first.
	                Playlist originalPlaylist = currentPlaylist;
	                Playlist expandedPlaylist = null;
	                if (originalPlaylist != null) {
	                    String originalPlaylistId = originalPlaylist.id;
	                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                    String filename = intent.getStringExtra(EXTRA_FILENAME);
	                    // A null filename passes the empty-string test, so a save requested
	                    // without a filename ends in savePlaylist's ERROR_SAVING.
	                    boolean alsoSavePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                    // A cancel that arrived before this point stops the job before an expander
	                    // is created.
	                    if (cancelled) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, originalPlaylistId);
	                        return;
	                    } else if (originalPlaylist != null) {
	                        Resources resources = getResources();
	                        if (resources != null) {
	                            // The expander is stored in the field before any work, so
	                            // onStartCommand can cancel it during addTracks.
	                            expander = new Playlist.PlaylistExpander(originalPlaylistId, originalPlaylist.name);
	                            if (expander != null) {
	                                String[] files = resources.getStringArray(filesResId);
	                                String[] titles = resources.getStringArray(titlesResId);
	                                String[] descriptions = resources.getStringArray(descriptionsResId);
	                                String[] trackTypes = resources.getStringArray(trackTypeResId);
	                                // The expander starts with the original playlist's lists and
	                                // id and name; the resource arrays then go to addTracks, and
	                                // build returns the expanded playlist.
	                                expander.files = originalPlaylist.files;
	                                expander.descriptions = originalPlaylist.descriptions;
	                                expander.titles = originalPlaylist.titles;
	                                expander.types = originalPlaylist.types;
	                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                            }
	                        }
	                    }
	                    // The expander's own cancel flag catches a cancel that arrived during
	                    // addTracks or build.
	                    if (expander != null && expander.isCancelled()) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, originalPlaylistId);
	                    } else if (expandedPlaylist != null) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        // AudioService receives the original playlist, before currentPlaylist
	                        // is replaced by the expanded one.
	                        AudioService.onPlaylistExpanded(originalPlaylist);
	                        if (expandedPlaylist != null) {
	                            Intent result = new Intent();
	                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                            result.addCategory("android.intent.category.DEFAULT");
	                            currentPlaylist = expandedPlaylist;
	                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                            broadcaster.sendBroadcast(result);
	                        }
	                        // The save runs after the expanded broadcast, so the status moves on
	                        // to SAVING and then SAVED or ERROR_SAVING, and EXPANDED is not the
	                        // last status.
	                        if (alsoSavePlaylist) {
	                            savePlaylist(expandedPlaylist, filename);
	                        }
	                    } else {
	                        // Reached when getResources returned null or build returned null.
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, originalPlaylistId);
	                    }
	                } else {
	                    // With no current playlist there is no id to report.
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, null);
	                }
	            } else {
	                if (ACTION_SAVE_PLAYLIST.equals(action)) {
	                    // SAVING is set here and again in savePlaylist; a null currentPlaylist
	                    // ends in ERROR_SAVING.
	                    setStatus(PlaylistStatus.SAVING);
	                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
	                    savePlaylist(currentPlaylist, fileName);
	                    return;
	                }
	                // The cancel work is done in onStartCommand, so the worker has nothing left to
	                // do.
	                if (ACTION_CANCEL_PLAYLIST.equals(action)) {
	                    return;
	                }
	            }
	        }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // This is the only assignment to the flag, so any load or expand still queued on
                // this instance is reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, so onDestroy runs and checks the loader and expander
                // again.
                stopSelf();
            }
        }
        // super still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
