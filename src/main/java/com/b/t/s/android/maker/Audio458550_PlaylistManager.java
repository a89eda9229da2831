/*
 * Runs playlist jobs (load, expand and save) one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every state change is stored both in a field and
 * in shared preferences, so the static status getters work without a reference to the service. The
 * static currentPlaylist is the shared hand-off: LOAD sets it, EXPAND reads and replaces it, and
 * SAVE writes it out, so EXPAND and SAVE need a prior LOAD or setCurrentPlaylist(). CANCEL is
 * handled on the main thread in onStartCommand, which sets flags that the worker checks after each
 * step.
 */
package com.b.t.s.android.maker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio458550_PlaylistManager extends IntentService {
    /**
     * Request actions, matched in onHandleIntent and onStartCommand; of these, createLoadIntent
     * only builds LOAD intents.
     */
    private static final String ACTION_LOAD = "com.b.t.s.android.maker.Audio458550.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.b.t.s.android.maker.Audio458550.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.b.t.s.android.maker.Audio458550.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.b.t.s.android.maker.Audio458550.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager; each one starts with the
     * getActionPrefix() value.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; unlike the actions, they do not
     * use the getActionPrefix() value.
     */
    private static final String EXTRA_FILENAME = "com.b.t.s.android.maker.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.b.t.s.android.maker.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.b.t.s.android.maker.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and can be read through
     * getCurrentPlaylist(); the worker thread and setCurrentPlaylist() both write it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread uses them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, by CANCEL. Later LOAD and EXPAND requests handled by the same
     * instance therefore end as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio458550_PlaylistManager() {
        super("Audio458550_PlaylistManager");
        // Only the in-memory copy is set here; the stored preference keeps its old value until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so files of any age are accepted.
     * The 24-hour default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio458550_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        // A new loader is made on every call, so a CANCEL from onStartCommand reaches the load
        // that is currently running.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null without setting a status, so the status
                // stays LOADING. onHandleIntent then reports the load as cancelled or as not
                // loaded.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }

                // A positive max age rejects files older than that age (or dated in the future)
                long age = now - loader.timestamp;
                // Example: with the default max age of 86,400,000 ms and a file dated 25 hours
                // ago, the age is 90,000,000 ms, which is over the limit. The status becomes STALE
                // and null is returned.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // This runs before onHandleIntent stores the result in currentPlaylist.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // A missing file is not treated as an error. It returns null with NOT_FOUND, which
                // onHandleIntent reports as PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status stored by setStatus and turns the stored enum name back into a value with
     * valueOf. If nothing has been stored yet, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.b.t.s.android.maker.Audio458550.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Every request and broadcast action begins with this string, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return "com.b.t.s.android.maker.Audio458550.PlaylistManager.";
    }

    /**
     * Sets the playlist that EXPAND and SAVE work on, without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Bad input is rejected before any file access, and ends as ERROR_SAVING with an error
        // broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is set before writing. onDestroy checks for it and leaves the loader alone so the
        // write can finish.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);

        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // A successful save is announced with the file name only; there is no playlist id.
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(intent);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the EXTRA_STATUS values in broadcasts and the check in onDestroy. The
        // preference feeds the static getters.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.b.t.s.android.maker.Audio458550.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (preferences != null && (editor = preferences.edit()) != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    /**
     * The broadcast carries the current status field, so callers must call setStatus first. The
     * file name and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null until a LOAD succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they report the last state written even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = getStatus(context);
        return myStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = getStatus(context);
        return myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus myStatus = getStatus(context);
        return myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onHandleIntent, so the broadcast manager is always set before any
        // job sends a broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled so the write can finish. A running expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time, in arrival order, on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true right away.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (24 hours) applies only when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist myPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins even if a playlist was read. It covers the CANCEL flag, a
                // loader cancelled by CANCEL or onDestroy, and an expander cancelled during an
                // earlier EXPAND in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a failed load that left
                // LOADING; the EXTRA_STATUS extra tells them apart.
                if (myPlaylist == null) {
                    Intent reportIntent = new Intent();

                    reportIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    reportIntent.putExtra(EXTRA_STATUS, status.name());
                    reportIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(reportIntent);
                } else {
                    if (myPlaylist != null) {
                        Intent reportIntent = new Intent();

                        reportIntent.setAction(ACTION_PLAYLIST_LOADED);
                        reportIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the intent is sent, so receivers can read it through
                        // getCurrentPlaylist().
                        currentPlaylist = myPlaylist;

                        reportIntent.putExtra(EXTRA_FILENAME, fileName);
                        // The id lets receivers check which playlist is now current.
                        reportIntent.putExtra(EXTRA_PLAYLIST_ID, myPlaylist.id);

                        broadcastManager.sendBroadcast(reportIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on currentPlaylist, so a prior LOAD or setCurrentPlaylist() is
                // required.
                Playlist myPlaylist = currentPlaylist, expandedPlaylist = null;
                String playlistId = null;

                if (myPlaylist != null) {
                    playlistId = myPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // All four array ids must be supplied. 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this check. Example: save flag true and no file name
                // gives true here, and savePlaylist then sets ERROR_SAVING after the EXPANDED
                // broadcast.
                boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Cancellation is checked before any resources are read. When not cancelled, the
                // else branch is always taken, because a null playlist already returned above.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, myPlaylist.id);
                    return;
                } else if (myPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander copies the id, name and metadata of the current playlist,
                        // so the expanded playlist keeps the same id.
                        expander = new Playlist.PlaylistExpander(myPlaylist.id, myPlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = myPlaylist.description;
                            expander.category = myPlaylist.category;
                            expander.author = myPlaylist.author;
                            expander.language = myPlaylist.language;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander may have been cancelled by onStartCommand or onDestroy while tracks
                // were being added. That outcome wins over a playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the playlist as it was before expansion, because
                    // currentPlaylist is not replaced until below.
                    AudioService.onPlaylistExpanded(myPlaylist);

                    if (expandedPlaylist != null) {
                        Intent reportIntent = new Intent();

                        reportIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        reportIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers see it through getCurrentPlaylist().
                        currentPlaylist = expandedPlaylist;

                        reportIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(reportIntent);
                    }

                    // Without a save, the job ends at EXPANDED. With a save, savePlaylist moves
                    // the status to SAVING and then to SAVED or ERROR_SAVING.
                    if (! saveAfterExpanding) {
                        return;
                    }

                    savePlaylist(expandedPlaylist, fileName);
                } else {
                    // A null result here means getResources() returned null or build() produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE does not check the cancelled flag.
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist ends as ERROR_SAVING.
                Playlist myPlaylist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(myPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which again cancels a loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed on to be queued for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
