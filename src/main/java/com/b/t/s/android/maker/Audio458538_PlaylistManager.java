/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * loading reads a file through Playlist.PlaylistFile and may reject it by age, expanding builds a
 * new playlist from four string-array resources through Playlist.PlaylistExpander, and saving
 * writes the static currentPlaylist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static getStatus helpers can read
 * progress from any context. A cancel request is handled on the main thread in onStartCommand,
 * which flags the running task that the worker thread checks.
 */
package com.b.t.s.android.maker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

//=========================================================================================
public class Audio458538_PlaylistManager extends IntentService
{
    /**
     * Built from getActionPrefix(), so intent actions and broadcast actions share one prefix; a
     * static initializer can call it because it is a static method.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Package-visible so callers can put a filename on their intents; it is also carried on the
     * saved, loaded, not-loaded and error broadcasts.
     */
    static final String EXTRA_FILENAME = "com.b.t.s.android.maker.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extras set only on outgoing broadcasts: STATUS holds a PlaylistStatus name and PLAYLIST_ID
     * the playlist id.
     */
    private static final String EXTRA_STATUS = "com.b.t.s.android.maker.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.b.t.s.android.maker.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the four string arrays that the expand branch reads; a missing extra yields
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read in onDestroy and onStartCommand on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never reset within this instance; the load and expand
     * branches check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance; the load and expand branches replace it and
     * the save branch reads it.
     */
    private static Playlist currentPlaylist;

    //=========================================================================================

    public Audio458538_PlaylistManager ()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio458538_PlaylistManager");
    }

    //=========================================================================================

    static Intent createLoadIntent (Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio458538_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check in loadPlaylist off, since that check only applies
        // when maxAge > 0; without this extra onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //=========================================================================================

    private Playlist loadPlaylist (final String filename, long maxAge)
    {
        // Returns null when the file is stale, missing, unreadable, or when load() ends cancelled
        // or failed. In that last case the status is left as the caller set it.
        Playlist playlist = null;

        // Kept in the field so onDestroy and onStartCommand can cancel the load from the main
        // thread.
        fileTask = new Playlist.PlaylistFile();

        if (fileTask != null)
        {
            try
            {
                // Taken before loading, so the file's age is measured from the start of this
                // request.
                final long startTime = System.currentTimeMillis();

                fileTask.load(this, filename);

                // A cancelled or failed load falls through and returns null without setting a
                // status here.
                if (!fileTask.isCancelled() && !fileTask.hasFailed())
                {
                    final long fileTime = fileTask.timestamp;
                    // Example: maxAge 86,400,000 (one day) and a file stamped 90,000,000 ms before
                    // startTime give a delta above maxAge, so STALE; a timestamp later than
                    // startTime gives a negative delta and is also STALE.
                    final long timeDelta = startTime - fileTime;

                    if (maxAge > 0L && (timeDelta < 0L || timeDelta > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = fileTask.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist before onHandleIntent sets
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fileNotFound)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    //=========================================================================================

    static PlaylistStatus getStatus (ContextWrapper contextWrapper)
    {
        // Reads the value setStatus committed, using the same preferences name and key; UNKNOWN
        // when nothing has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.b.t.s.android.maker.Audio458538.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS"))
        {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
            // name.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    //=========================================================================================

    public static String getActionPrefix ()
    {
        return "com.b.t.s.android.maker.Audio458538.PlaylistManager.";
    }

    //=========================================================================================

    static void setCurrentPlaylist (final Playlist playlist)
    {
        // Lets other code set the playlist that the expand and save branches work on.
        currentPlaylist = playlist;
    }

    //=========================================================================================

    private void savePlaylist (final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in fileTask; onDestroy leaves the task alone while the status is SAVING.
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null)
            {
                return;
            }

            try
            {
                fileTask.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio458538_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here keeps a successful save from reaching the error path below.
                return;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }

        // Reached on invalid input or an IOException; filename may be null here and is then left
        // off the broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    //=========================================================================================

    private void setStatus (PlaylistStatus status)
    {
        // the status is also kept in the shared preferences so it can be read from any context
        this.status = status;

        // The preferences name and the STATUS key must match those read in getStatus.
        SharedPreferences preferences = getSharedPreferences("com.b.t.s.android.maker.Audio458538.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously and returns once the value is stored.
                editor.commit();
            }
        }
    }

    //=========================================================================================

    private void broadcastError (String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers set the failure status before calling this and
        // the receiver can tell which error occurred.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //=========================================================================================

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    //=========================================================================================

    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        // These helpers read the persisted status, not the instance field, so they need no
        // reference to a running service.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    //=========================================================================================

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    //=========================================================================================

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //=========================================================================================

    @Override
    public void onCreate ()
    {
        super.onCreate();
        // Created here because every broadcast sent from onHandleIntent and savePlaylist goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //=========================================================================================

    @Override
    public void onDestroy()
    {
        // A running save is left to finish; only a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
        {
            // A PlaylistFile is cancelled by setting its state directly.
            fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    //=========================================================================================

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports busy straight away.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Checked after the load, so a cancel during loading replaces any status
                // loadPlaylist set with CANCELLED_LOADING; the expander check covers one left from
                // an earlier expand on this instance.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast is sent.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING when the file task failed without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands the static current playlist; without one there is nothing to expand.
                final Playlist playlist = currentPlaylist;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving; a null filename with the flag set
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // building entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources res = getResources();

                    if (res != null)
                    {
                        // The new expander gets the id and name; the remaining metadata is copied
                        // below before the tracks from the four arrays are added and the playlist
                        // is built.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null)
                        {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build(), so a cancel during expansion wins over a built playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // a later save request writes it.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the expanded broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; a null playlist or missing filename ends
                // in ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    //=========================================================================================

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // a task that onHandleIntent is still running on the worker thread.
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;

                if (fileTask != null)
                {
                    fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stops the service; onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
