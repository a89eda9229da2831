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

/**
 * This is an IntentService which can load a playlist from an internal file, expand the current
 * playlist from string-array resources and save a playlist to an internal file.
 * The current status is kept in the shared preferences and results are sent as local broadcasts.
 */
public class Audio458554_PlaylistManager extends IntentService
{
    /**
     * Key under which setStatus stores the status name and getStatus reads it back, in the same
     * preferences file.
     */
    private static final String STATUS = "STATUS";

    /**
     * An action which can be used to start this service to load a {@link Playlist}.
     *
     * @see #getActionPrefix()
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * An action which can be used to start this service to expand the current {@link Playlist}.
     *
     * @see #getActionPrefix()
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * An action which can be used to start this service to save the current {@link Playlist}.
     *
     * @see #getActionPrefix()
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * An action which can be used to start this service to cancel an ongoing load or expansion.
     *
     * @see #getActionPrefix()
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * A broadcast action indicating that the current {@link Playlist} is loaded.
     *
     * @see #getActionPrefix()
     */
    private static final String BROADCAST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast action indicating that the current {@link Playlist} could not be loaded.
     *
     * @see #getActionPrefix()
     */
    private static final String BROADCAST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A broadcast action indicating that the current {@link Playlist} is expanded.
     *
     * @see #getActionPrefix()
     */
    private static final String BROADCAST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast action indicating that the current {@link Playlist} is saved.
     *
     * @see #getActionPrefix()
     */
    private static final String BROADCAST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    /**
     * A broadcast action indicating that an error occurred while loading, expanding,
     * or saving a {@link Playlist}.
     *
     * @see #getActionPrefix()
     */
    private static final String BROADCAST_ERROR = getActionPrefix()
            + "broadcast.ERROR";

    /**
     * The filename for a saved playlist.
     */
    private static final String EXTRA_FILENAME = "com.b.t.s.android.maker.PlaylistManager.extra.FILENAME";

    /**
     * The ID for a playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.b.t.s.android.maker.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status of a playlist.
     */
    private static final String EXTRA_STATUS = "com.b.t.s.android.maker.PlaylistManager.extra.STATUS";

    /**
     * The age (in milliseconds) at which a playlist file should no longer be accepted.
     * A value of zero or less accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The res ID for a {@link String}[] holding the track files of a playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The res ID for a {@link String}[] holding titles corresponding
     * to each track in a playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The res ID for a {@link String}[] holding descriptions corresponding
     * to each track in a playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The res ID for a {@link String}[] holding track types corresponding
     * to each track in a playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A flag specifying whether a newly expanded playlist should be saved.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Playlist file reader and writer.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The current {@link Playlist}, kept statically.
     */
    private static Playlist currentPlaylist;

    /**
     * The broadcaster this IntentService can use to notify other components about Playlist loading, etc.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the persisted status for this instance; broadcastError and the NOT_LOADED broadcast
     * read this field, so setStatus must run before either.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A flag specifying whether this service has been cancelled or not.
     */
    private volatile boolean cancelled;

    /**
     * IntentService handles queued intents one at a time on a single worker thread.
     */
    public Audio458554_PlaylistManager()
    {
        // The name given here names that worker thread.
        super("Audio458554_PlaylistManager");
    }

    /**
     * Create an intent which can be used to start this service to load a {@link Playlist} from an internal
     * file.
     *
     * @param filename the name of the file to load
     * @return an intent which can be used to start this service to load a {@link Playlist}.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio458554_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so this intent accepts a file of any age. The one-day
        // default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, not found, unreadable, cancelled or failed. A cancelled
     * or failed read sets no status here, so the status stays LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long fileAge = now - loader.timestamp;
                    // With maxAgeMillis 86400000, a file written 2 hours ago (fileAge 7200000) is
                    // accepted and one written 25 hours ago is STALE. A timestamp in the future
                    // gives a negative age and is rejected unless the limit is zero or less.
                    if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis)))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before onHandleIntent checks for cancellation and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static and read from preferences, so callers without a service instance see the last
     * committed status. A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus (final ContextWrapper ctx)
    {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.b.t.s.android.maker.Audio458554.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
        {
            currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Called from static initializers, so it must not depend on instance state. For example,
     * ACTION_LOAD becomes "com.b.t.s.android.maker.Audio458554.PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix()
    {
        return "com.b.t.s.android.maker.Audio458554." + "PlaylistManager.";
    }

    static void setCurrentPlaylist (final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
     * error broadcast. Only a successful write returns early with SAVED.
     */
    private void savePlaylist (final Playlist playlist, final String playlistFileName)
    {
        // Save the playlist to an internal file:
        if (playlist != null &&
                playlistFileName != null &&
                !"".equals(playlistFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * The field is set first so later broadcasts carry the new value. commit() writes
     * synchronously, so getStatus sees the change as soon as this returns.
     */
    private void setStatus (final PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.b.t.s.android.maker.Audio458554.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the status first. Null filename or playlistID
     * extras are left out.
     */
    private void broadcastError (final String filename, final String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Static, so it is shared across service instances. It stays null until a load, an expansion
     * or setCurrentPlaylist assigns it.
     */
    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    static boolean isExpanding (final ContextWrapper ctx)
    {
        return (PlaylistStatus.EXPANDING == getStatus(ctx));
    }

    static boolean isLoadingOrExpanding (final ContextWrapper ctx)
    {
        PlaylistStatus currentStatus = getStatus(ctx);
        return ((PlaylistStatus.LOADING == currentStatus) || (PlaylistStatus.EXPANDING == currentStatus));
    }

    static boolean isSavingOrExpanding (final ContextWrapper ctx)
    {
        PlaylistStatus currentStatus = getStatus(ctx);
        return ((PlaylistStatus.SAVING == currentStatus) || (PlaylistStatus.EXPANDING == currentStatus));
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        // Created before any intent is handled, so the broadcast calls in the worker code always
        // find it set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy ()
    {
        // A loader that is saving is not cancelled here, so a write in progress is not marked
        // CANCELLED.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. onStartCommand sets the cancel flags from the main thread, which
     * is why they are volatile.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the file name is checked, so an empty name still passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // Load a playlist; files older than one day are rejected by default:
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the result, so a cancel marks CANCELLED_LOADING even when a
                    // playlist was read.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if (playlist != null)
                    {
                        // Send a broadcast to notify other components that the
                        // playlist has been loaded:
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers of BROADCAST_LOADED can fetch
                            // it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    else
                    {
                        // Notify other components that no playlist could be loaded:
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // May be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the read
                        // was cancelled or failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist's sequence into a full
                // playlist:
                final Playlist original = currentPlaylist;
                if (original == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = original.id;
                // A missing extra yields 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing file name with the flag set still leads
                // to savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename)) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Catches a cancel that arrived before expansion starts; the check on expander
                // below catches one that arrives during the build.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }
                else
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        expander = new Playlist.PlaylistExpander(
                                original.id, original.name);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);
                            expander.author = original.author;
                            expander.imageUrl = original.imageUrl;
                            expander.description = original.description;
                            expander.category = original.category;
                            playlist =
                                    expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the original playlist, before currentPlaylist is replaced by the
                    // expanded one.
                    AudioService.onPlaylistExpanded(original);
                    // Send a broadcast to notify other components that the
                    // playlist has been expanded:
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later SAVE and EXPAND intents work on the expanded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

                if (playlist != null)
                {
                    if (saveAfterExpanding)
                    {
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again only when its arguments are usable.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs on the main thread before the intent is queued, so
                // cancellation reaches a running load or expansion without waiting behind it. The
                // flag stays set for the rest of this instance's life.
                cancelled = true;
                // Stop any running load or expansion:
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // onDestroy follows and cancels any loader or expander that is still pending or
                // running.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }
}
