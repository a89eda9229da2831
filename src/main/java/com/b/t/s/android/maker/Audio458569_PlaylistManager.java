/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: load
 * reads a file through Playlist.PlaylistFile and checks its age, expand rebuilds the current
 * playlist from four string-array resources through Playlist.PlaylistExpander, and save writes the
 * current playlist out. The result is kept in the static currentPlaylist, which other classes
 * reach through static accessors. Every status change is also written to private SharedPreferences
 * so the static helpers can read it without a service instance. Cancel requests are caught in
 * onStartCommand on the main thread and set volatile flags that the worker thread checks after
 * loading or expanding.
 */
package com.b.t.s.android.maker;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio458569_PlaylistManager extends IntentService {

    /* Constants for the action, callback, and extra parameter strings for the intent API */
    private static final String ACTION_PREFIX = "com.b.t.s.android.maker.Audio458569.PlaylistManager.";
    /**
     * Action strings that onHandleIntent and onStartCommand compare against the incoming intent's
     * action.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions sent through the local broadcast manager; receivers tell outcomes apart by
     * these names.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    /**
     * Extra keys shared by request intents and outgoing broadcasts, so a receiver reads the
     * filename and playlist id with the same keys used to send them.
     */
    private static final String EXTRA_PREFIX = "com.b.t.s.android.maker.PlaylistManager.extra.";
    private static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PRIVATE_PREFS = "com.b.t.s.android.maker.Audio458569.PlaylistManager";
    private static final String PRIVATE_PREFS_STATUS_KEY = "STATUS";
    /**
     * Maximum playlist age used when a load intent carries no max-age extra; a file whose
     * timestamp is older than this is reported as STALE.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

    /** Playlist currently being managed by the service.
     * Set on load and on expand.
     * Read by simple accessor; used as source for serialization on save; */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set to true by onStartCommand on the main thread and read by onHandleIntent after a load and
     * before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Local broadcast manager for sending playlist status updates
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so the status must be set before either is sent.
     */
    @SuppressWarnings("FieldMayBeFinal")
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio458569_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio458569_PlaylistManager");
    }

    /**
     * Creates an intent that asks the service to load the playlist from the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio458569_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // A max age of 0 makes the age test in loadPlaylist false, so the file loads however old
        // its timestamp is.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist at the specified filename, using a playlistLoader
     * @param filename filename of the file from which to load the playlist
     * @return The loaded playlist, or null if it was stale, the operation was cancelled or an error occurred
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlistLoaded = null;
        if (playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The start time is taken before the load so the age is measured against when the
                // request began, not against how long reading took.
                long loadStartTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { // cancelled or error flag
                    // For example, with the one-day default a file stamped one day and one
                    // millisecond before the start gives an age above the limit and is STALE; a
                    // timestamp after the start gives a negative age and is STALE too.
                    long ageMillisecs = loadStartTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMilliseconds > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is read only after the freshness check passes, and AudioService
                    // is told before the caller gets the result.
                    playlistLoaded = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlistLoaded);
                    return playlistLoaded;
                }
                // A cancelled or failed load returns null without changing the status, which then
                // stays LOADING as set by onHandleIntent.
                return playlistLoaded;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlistLoaded;
    }

    /**
     * Utility function, which all classes can use to get the status from private preferences.
     * @param context
     * @return Most recently saved status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PRIVATE_PREFS_STATUS_KEY)) {
            // The stored value is the enum name written by setStatus and is turned back into a
            // constant with valueOf; with no stored key the result is UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString(PRIVATE_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PARAM_FILENAME, filename);
                // Receivers get the filename that was saved, so one receiver can tell apart
                // several save requests.
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or when the save throws IOException; the error broadcast
        // carries ERROR_SAVING because the status is set first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Remembers the status and stores it in the private preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PRIVATE_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PRIVATE_PREFS_STATUS_KEY, newStatus.name());
                // commit writes synchronously, so the worker thread waits until the status is
                // stored before sending the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, not a parameter, so every caller sets the matching
        // error status before calling this.
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static utility for other classes, particularly the service, to show when a playlist is in the process of expanding.
     * @return true if the expanding operation is in progress based on the saved status
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last recorded state even when no service
        // instance is running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static utility for other classes, particularly the service, to show when a playlist is in the process of
     * loading or expanding.
     * @return true if the operation is in progress based on the saved status
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static utility for other classes, particularly the service, to show when a playlist is in the process of
     * saving or expanding.
     * @return true if the operation is in progress based on the saved status
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Called when the service is first launched. Creates the local broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before delivering any intent, so the broadcast manager
        // exists before onHandleIntent or savePlaylist use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked CANCELLED, and
        // a pending or running expand is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Load path: status goes to LOADING, then to FRESH, STALE, NOT_FOUND, ERROR_LOADING or
            // CANCELLED_LOADING depending on the outcome.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Intents without the extra use the one-day default, while createLoadIntent always
                // sends 0 to turn the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlistLoaded = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a load cancelled from
                    // onStartCommand reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                            || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlistLoaded != null) {
                        if (playlistLoaded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the newly loaded playlist.
                            currentPlaylist = playlistLoaded; // make loaded playlist current
                            loadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistLoaded.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here explains why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed or stopped without
                        // throwing.
                        notLoadedIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the current playlist taken at this point; with none set, it
                // ends in ERROR_EXPANDING and an error broadcast with no playlist id.
                Playlist expandPlaylist = currentPlaylist;
                if (expandPlaylist != null) {
                    String expandPlaylistId = expandPlaylist.id;
                    // Missing resource ids default to 0 and are passed as they are to
                    // getStringArray.
                    int filesArrayId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a missing filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylist.id);
                        return;
                    } else if (expandPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander keeps the id and name of the playlist being
                            // expanded, and its description, author, image URL and default track
                            // type are copied in before the tracks are added.
                            playlistExpander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);
                            if (playlistExpander != null) {
                                String[] filesArray = res.getStringArray(filesArrayId);
                                String[] titlesArray = res.getStringArray(titlesArrayId);
                                String[] descriptionsArray = res.getStringArray(descriptionsArrayId);
                                String[] trackTypesArray = res.getStringArray(trackTypesArrayId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = expandPlaylist.description;
                                expander.author = expandPlaylist.author;
                                expander.imageUrl = expandPlaylist.imageUrl;
                                expander.defaultTrackType = expandPlaylist.defaultTrackType;
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel that arrived during expansion wins over a built playlist, so
                    // nothing is made current or saved.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(expandPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist; // Make expanded playlist current
                            expandedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled, whether it came
                // from a load, an expand or setCurrentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * This is called when the service is being given additional requests to
     * perform (for example, if it is already executing a previous request).
     * Calls base class's onStartCommand(), but also processes the special case
     * of a cancel request, when it stops the load or expand operation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy, so a cancel takes
        // effect at once instead of waiting behind queued requests.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any loader or expander
            // still pending or running.
            stopSelf();
        }
        // The base call still queues the intent, including a cancel, which onHandleIntent then
        // passes over without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }
}
