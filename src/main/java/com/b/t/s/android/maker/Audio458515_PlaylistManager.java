/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * picking the work by the intent's action, and reports each outcome as a local broadcast whose
 * action starts with getActionPrefix(). Each step records a PlaylistStatus in the volatile status
 * field and in shared preferences, so getStatus and the is... helpers can read it from any
 * ContextWrapper. The static currentPlaylist is the input for EXPAND and SAVE, so a successful
 * LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is handled in onStartCommand
 * on the main thread, where it flags the loader and expander that the worker checks.
 */
package com.b.t.s.android.maker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio458515_PlaylistManager extends IntentService
{
	public Audio458515_PlaylistManager() {
		super("Audio458515_PlaylistManager");
	}

	/**
	 * The action built here, SHARED_PREFS_NAME plus ".action.LOAD", is the same string that
	 * onHandleIntent compares against. A max age of 0 turns off the age check in loadPlaylist, so
	 * the file is read however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio458515_PlaylistManager.class);
		intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or throws. The age is now minus
	 * the file's timestamp: with maxAgeMillis 86400000, a timestamp 1000 ms old gives ageMillis
	 * 1000 and is read, while a timestamp in the future gives a negative age and counts as STALE.
	 * A cancelled or failed load sets no status here, so the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// The loader goes in the field, not a local, so onStartCommand and onDestroy can mark this
		// load cancelled from the main thread.
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader == null) {
			return null;
		}
		try {
			// Because now is taken before the load, the time spent reading is not counted in
			// ageMillis.
			final long now = System.currentTimeMillis();
			fileLoader.load(this, filename);
			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				final long ageMillis = now - fileLoader.timestamp;
				if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
					playlist = fileLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of the playlist here, before onHandleIntent checks
					// whether the request was cancelled.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Yields UNKNOWN until setStatus has stored a value. Because it reads shared preferences,
	 * callers outside the service see the last status written by the worker.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This string names the preferences file and, with a trailing dot, forms the prefix of every
	 * action this class sends or matches.
	 */
	static final String SHARED_PREFS_NAME = "com.b.t.s.android.maker.Audio458515.PlaylistManager";

	public static String getActionPrefix() {
		return SHARED_PREFS_NAME + '.';
	}

	/**
	 * Sets the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. The success path returns early, so it never reaches
	 * them.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError and PLAYLIST_NOT_LOADED read it for their
	 * STATUS extra. Then commit writes the name synchronously, so getStatus sees the new value
	 * once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so setStatus must run first for the broadcast
	 * to report the right cause. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The volatile fields are written on the worker thread and are read or cancelled from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Because it is static, the playlist outlives this service instance and is shared with the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * A CANCEL intent sets this flag, and the worker checks it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so only receivers in this process hear them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running or pending load is marked cancelled unless the status is SAVING, so stopping
		// the service does not flag a save's PlaylistFile.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isRunning() || fileLoader.isPending())) {
			fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents arrive here one after another on the worker thread, and a null intent is ignored.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if (("com.b.t.s.android.maker.Audio458515.PlaylistManager.action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			final String filename = intent.getStringExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME");
			// The 24-hour default of 86400000 ms applies only when the extra is absent, since
			// createLoadIntent always sets it to 0.
			final long maxAgeMillis = intent.getLongExtra("com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a cancel that arrives during the load
			// reports CANCELLED_LOADING even if a playlist was read.
			if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, so a failed load leaves the
					// previous playlist in place for EXPAND and SAVE.
					currentPlaylist = playlist;
					broadcast.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// This branch covers stale, missing and unreadable files, and the STATUS extra
				// tells them apart. It still says LOADING when the loader failed without throwing.
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (("com.b.t.s.android.maker.Audio458515.PlaylistManager.action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Copying to a local means a setCurrentPlaylist call during the expansion does not
			// change its source.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String plId = sourcePlaylist.id;
			Playlist expandedPlaylist = null;
			Resources resources = null;
			// Each resource id defaults to 0 when its extra is missing.
			final int filesResId = intent.getIntExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String outputFilename = intent.getStringExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME");
			boolean save = false;
			// An empty output filename leaves save false, whatever the intent asks.
			if (!"".equals(outputFilename))
			{
				save = intent.getBooleanExtra("com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				return;
			} else if (sourcePlaylist == null) {
                expandedPlaylist = null;
            } else if ((resources = getResources()) == null) {
                expandedPlaylist = null;
            } else {
                // The expander is kept in the field so a CANCEL can call expander.cancel() while
                // addTracks runs. The new playlist takes its id, name, author, category,
                // description and image URL from the source.
                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                if (this.expander == null) {
                    expandedPlaylist = null;
                } else {
                    final String[] filesArray = resources.getStringArray(filesResId);
                    final String[] titlesArray = resources.getStringArray(titlesResId);
                    final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                    final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                    expander.author = sourcePlaylist.author;
                    expander.category = sourcePlaylist.category;
                    expander.description = sourcePlaylist.description;
                    expander.imageUrl = sourcePlaylist.imageUrl;
                    // The four arrays go to addTracks in a fixed order: files, titles,
                    // descriptions, then track types.
                    expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                }
            }
			// This check comes after building, so a cancel during addTracks discards the result
			// even if build returned a playlist.
			if ((expander != null) && (expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				return;
			}
			if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			// AudioService gets the source playlist, before currentPlaylist is switched to the
			// expanded one that a later SAVE will write.
			AudioService.onPlaylistExpanded(sourcePlaylist);
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			broadcast.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);

			// Saving happens after the EXPANDED broadcast, so listeners hear of the expansion even
			// if the save then fails.
			if (save)
			{
				savePlaylist(expandedPlaylist, outputFilename);
			}
		}
		else if (("com.b.t.s.android.maker.Audio458515.PlaylistManager.action.SAVE").equals(action))
		{
			// SAVE writes whatever currentPlaylist holds at this moment; if it is null, the
			// request ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if (("com.b.t.s.android.maker.Audio458515.PlaylistManager.action.CANCEL").equals(action))
		{
			// Nothing to do.
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && (("com.b.t.s.android.maker.Audio458515.PlaylistManager.action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
