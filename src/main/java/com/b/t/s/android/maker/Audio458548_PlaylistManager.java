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

// An IntentService subclass for handling many playlist-related tasks in a background service on a
// single thread.
public class Audio458548_PlaylistManager extends IntentService {
    // Name of the SharedPreferences file holding the status
    private static final String PREFS_NAME = "com.b.t.s.android.maker.Audio458548.PlaylistManager";

    // Actions handled by the PlaylistManager
    private static final String ACTION_LOAD = "com.b.t.s.android.maker.Audio458548.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.b.t.s.android.maker.Audio458548.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.b.t.s.android.maker.Audio458548.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.b.t.s.android.maker.Audio458548.PlaylistManager.action.CANCEL";

    // Broadcasts sent by the PlaylistManager
    private static final String PLAYLIST_LOADED = "com.b.t.s.android.maker.Audio458548.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.b.t.s.android.maker.Audio458548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.b.t.s.android.maker.Audio458548.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.b.t.s.android.maker.Audio458548.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.b.t.s.android.maker.Audio458548.PlaylistManager.broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.b.t.s.android.maker.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.b.t.s.android.maker.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.b.t.s.android.maker.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Maximum playlist age used when a load intent does not give one (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // Playlist loading and expanding methods check this to see if they've been cancelled
    private volatile boolean cancelled;
    // Broadcast manager
    private LocalBroadcastManager broadcastManager;
    // Status of playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Playlist expander class instance
    private volatile Playlist.PlaylistExpander expander;

    // Playlist loader/saver class instance
    private volatile Playlist.PlaylistFile loader;

    // Currently loaded playlist
    private static Playlist currentPlaylist;

    public Audio458548_PlaylistManager() {
        super("Audio458548_PlaylistManager");
    }

    // Helper to create a correct intent for loading
    // a playlist from a file
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio458548_PlaylistManager.class);
        intent.putExtra(Audio458548_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so playlists loaded
        // through this helper are never rejected as STALE. The one-day default applies only when
        // the extra is absent.
        intent.putExtra(Audio458548_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Returns the current status of the PlaylistManager
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Status lives in SharedPreferences rather than only in the field, so these static helpers
        // can read it with any context and without a service instance.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get SharedPreferences object stored with the PlaylistManager's name
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String savedStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                    // valueOf throws IllegalArgumentException if the stored name matches no
                    // PlaylistStatus constant, so renaming a constant breaks reading an already
                    // stored status.
                    status = PlaylistStatus.valueOf(savedStatus);
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Returns the prefix of intent actions issued by the PlaylistManager
    public static String getActionPrefix() {
        // Matches the action and broadcast strings above, but not the extra keys, which use a
        // different prefix.
        return "com.b.t.s.android.maker.Audio458548.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Static so the playlist stays available after this IntentService stops itself once its
        // queue is empty.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastError and every other broadcast depend on this, so nothing may send one before
        // onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Outta here, need to cancel any current activity
        // Only want to cancel the expander or loader if it's already begun its work
        // Saving playlists does not get cancelled
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly; it is then read back through
            // isCancelled().
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time. CANCEL therefore has to be acted
        // on in onStartCommand, or it would wait behind the work it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio458548_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Status becomes LOADING before the filename is checked, so getStatus reports it
				// straight away.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio458548_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(Audio458548_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio458548_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Check whether loading was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) { 
						// Tell the world the playlist could not be loaded
						Intent broadcast = new Intent();
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING when the loader aborted.
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							// Tell the world we're done loading the playlist now
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (Audio458548_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding expects there to be a loaded playlist
                Playlist currPlaylist = currentPlaylist;
                if (currPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    Resources res;
                    String playlistId = currPlaylist.id;
                    // Gather up extras
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = false;
                    // A null filename passes this test, so saving can be requested without a name;
                    // savePlaylist then reports ERROR_SAVING.
                    if (! "".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Don't continue if PlaylistManager has been cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else {
                        // Load arrays from resources
                        res = getResources();
                        if (res != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it.
                            expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
                            if (expander != null) {
                                // getStringArray throws if a resource id is missing
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] types = res.getStringArray(typesRes);
                                // Carry over the stuff set in the XML file
                                expander.author = currPlaylist.author;
                                expander.description = currPlaylist.description;
                                expander.copyright = currPlaylist.copyright;
                                expander.imageUrl = currPlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
                        }
                    }
                    // Check whether expanding was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is switched to the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(currPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
						}
                        // Call up the savePlaylist method
                        if (saveAfterExpand) {
                            // Saving runs inside the same intent, so status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio458548_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If none is loaded, the result is
                // ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (Audio458548_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle "CANCEL" action here, before the intent reaches the worker thread
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so these flags reach work already in
            // progress on the worker thread.
            if (Audio458548_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Stamp cancelled and call stopSelf() - onHandleIntent()
                // will check it in a few moments and send the right messages
				cancelled = true;
				if (loader != null) { loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				// stopSelf leads to onDestroy, which cancels again. Intents still waiting in the
				// queue are dropped.
				stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Loads a playlist and returns it, or null if it could not be loaded

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			PlaylistStatus gotoStatus = null;
			try {
				// The time is taken before loading, so age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Quit here if cancelled or bailed
				if (loader.isCancelled() || loader.hasFailed()) {
					// Returns null with status still LOADING. The caller decides between cancelled
					// and not loaded.
					return playlist;
				}
				// Check age if applicable (that maxAgeMillis > 0)
				if (maxAgeMillis > 0) {
					long playlistAge = now - loader.timestamp;
					// If playlist is older than maxAgeMillis, return null and let
					// external code reload it
					if (playlistAge < 0 || playlistAge > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
						return playlist;
					}
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Pass new playlist to AudioService
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e)  {
				gotoStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) { 
				e.printStackTrace();
				gotoStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (gotoStatus != null) {
				setStatus(gotoStatus);
			}
		}
		return playlist;
	}

    // Saves a playlist to a file
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving. onDestroy skips cancelling it while status is
        // SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                // Happy path
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // On save, broadcast that we're finished
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Sets the status
    private void setStatus(PlaylistStatus newstatus) {
        // The field is set first because broadcasts read status.name(). Callers must call
        // setStatus before broadcastError.
        status = newstatus;
        // Get SharedPreferences object stored with the PlaylistManager's name
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newstatus.name());
                // commit() writes synchronously, so getStatus in other components sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    // Broadcasts error
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio458548_PlaylistManager.ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns the kind of failure only from this status, because the intent action
        // is always ERROR.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
