/*
 * Runs playlist work off the main thread: LOAD reads a saved playlist and checks its age, EXPAND
 * builds a fuller playlist from four resource string arrays, and SAVE writes the current playlist
 * to a file. The static current playlist passes results from one step to the next: a successful
 * load or expand stores it, and expand and save both start from it. Status changes go both to a
 * volatile field and to shared preferences, so other components can poll them through the static
 * getters, and each result is announced by a local broadcast carrying the status, filename or
 * playlist id. A CANCEL intent is handled in onStartCommand, outside the work queue, and stops
 * whichever loader or expander is working.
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

/* Background service that loads a playlist from disk, expands a playlist from resource
 * arrays and saves a playlist to disk.
 */
public class Audio458560_PlaylistManager extends IntentService
{
	/**
	 * Static, so it survives the service stopping between intents; LOAD and EXPAND replace it on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;  // The most recently loaded/expanded playlist
	/**
	 * Set only by a CANCEL intent and checked between steps of LOAD and EXPAND; volatile because
	 * onStartCommand writes it on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the stored status, read by broadcastError, the NOT_LOADED broadcast and
	 * onDestroy; setStatus is its only writer.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can reach a running loader or expander from
	 * another thread; the loader field is reused for saving as well as loading.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set in onCreate; every broadcast here goes through it, so they reach only receivers
	 * registered in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared prefix for every action and broadcast name; without its final dot it also names the
	 * preferences file that holds the status.
	 */
	public static String getActionPrefix() {return "com.b.t.s.android.maker.Audio458560.PlaylistManager.";}
	
	public Audio458560_PlaylistManager() 
	{
		super("Audio458560_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so a
	 * saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio458560_PlaylistManager.class);
		intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	/**
	 * Reads the status persisted by setStatus, so callers without a service reference can poll
	 * it. Returns UNKNOWN when nothing is stored yet. The stored string must be a PlaylistStatus
	 * name for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix minus its trailing dot, the same name
		// setStatus writes to.
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(getActionPrefix()
						.substring(0, getActionPrefix().length()-1),
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPreferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	//Loads the playlist from file, if it's not too old, and returns it
	//If too old, returns null.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) 
	{		
		// Stored in the field before load starts, so a CANCEL or onDestroy arriving meanwhile can
		// mark this loader cancelled.
		playlistLoader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Taken before reading, so the time spent in load does not count towards the
				// age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// On cancel or failure inside load, null is returned and no status is written
				// here.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Determine age
					long playlistAge = currentTime - playlistLoader.timestamp;
					
					// If too old, don't return it
					if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
						// A max age of 0 or less turns the check off. Example: timestamp 1000 and
						// clock 5000 give age 4000, stale with max 3000 but read with max 5000. A
						// negative age, from a timestamp ahead of the clock, also counts as stale.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else {
						// readPlaylist is called only after the age check passes.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status so PLAYLIST_NOT_LOADED receivers can tell it
				// apart from a read error; no stack trace is printed for it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Save the playlist to file
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input fails at once with ERROR_SAVING, and the error broadcast carries the
		// filename only when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set here as well as in the SAVE branch because EXPAND calls this directly after writing
		// EXPANDED; SAVING also keeps onDestroy from cancelling the loader mid-save.
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader in the field, so a later CANCEL marks this saver instead.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader == null) {return;}
		
		try {
			playlistLoader.save(this, filename);
			// Written before the broadcast so receivers calling getStatus already see SAVED.
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
		    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", filename);
		    // Receivers get only the filename; the saved playlist itself stays reachable through
		    // getCurrentPlaylist.
		    broadcastManager.sendBroadcast(intent);
		    return;
		    
		} catch (IOException e) {e.printStackTrace();}
		
		// Reached only when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Also sets the field that broadcastError and the NOT_LOADED broadcast send, so the status
	 * must be written before they go out. commit() writes synchronously, so getStatus sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save status to shared preferences
		SharedPreferences sharedPreferences =
				getSharedPreferences(getActionPrefix()
						.substring(0, getActionPrefix().length()-1),
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Stored by enum name so getStatus can turn it back with valueOf.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
	    intent.setAction(getActionPrefix() + "broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.STATUS", status.name());
	    // Filename and playlist id are both optional: LOAD errors pass the filename, EXPAND errors
	    // pass the id, which can itself be null.
	    if (filename != null) {
	    	intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	// While a save is running the loader is left alone; otherwise a running or pending load is
    	// stopped by setting its state to CANCELLED directly.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
    			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}    		
		// The expander is cancelled whatever the status is.
		if (playlistExpander != null && 
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The action must match exactly, prefix included; a null or unknown action matches no
			// branch and nothing is done.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
  				final String filename = intent.getStringExtra(
  						"com.b.t.s.android.maker.PlaylistManager.extra.FILENAME");
  				// A missing extra means a one-day limit; createLoadIntent passes 0
  				// to turn the check off.
  				long maxAgeMilliSecs = intent.getLongExtra(
  						"com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS",
  						DateUtils.DAY_IN_MILLIS);
				
				// Example: a LOAD intent without a filename extra arrives here with null, ends as
				// ERROR_LOADING, and the error broadcast has no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
  				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
  				// Any of three signals counts: the flag from CANCEL, the loader marked cancelled,
  				// or an expander left cancelled on this instance. A loaded playlist is then
  				// discarded.
  				if (cancelled ||
  						(playlistLoader != null && playlistLoader.isCancelled()) ||
  						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
  				} else if (playlist != null) {
					Intent brIntent = new Intent();
				    brIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				    brIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // Stored before broadcasting so receivers can fetch it with getCurrentPlaylist;
				    // EXPAND and SAVE start from it too.
				    setCurrentPlaylist(playlist);
				    brIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", filename);
				    brIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

				    broadcastManager.sendBroadcast(brIntent);
  				} else {
					Intent brIntent = new Intent();
				    brIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				    brIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or a still-current
				    // LOADING when load failed without an exception.
				    brIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.STATUS", status.name());
				    brIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", filename);			    
				    broadcastManager.sendBroadcast(brIntent);
  				}
  				return;
  			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

  				// EXPAND works only on a playlist already stored by LOAD or an earlier EXPAND;
  				// with none it ends as ERROR_EXPANDING with no id.
  				final Playlist origPlaylist = getCurrentPlaylist();
  				Playlist expandedPlaylist = null;			
  				String playlistId = null;
  				
  				if (origPlaylist != null) {
  	  				playlistId = origPlaylist.id;
  					
  	  				// Each resource id is 0 when its extra is absent; the four arrays are read and
  	  				// passed to addTracks in this order.
  	  				int filesResId = intent.getIntExtra(
  	  		  				"com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID", 0);
  	  				int titlesResId = intent.getIntExtra(
  	  		  				"com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID", 0);
  	  				int descriptionsResId = intent.getIntExtra(
  	  		  				"com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
  	  				int trackTypesResId = intent.getIntExtra(
  	  		  				"com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
  	  				String filename = intent.
  	  						getStringExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME");
  	  				// An empty filename turns saving off; a null one leaves the flag to the extra,
  	  				// and savePlaylist would then fail with ERROR_SAVING.
  	  				boolean saveAfterExpanding = "".equals(filename) ? false : intent.
  	  						getBooleanExtra("com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

  					// A CANCEL that arrived before expansion started ends here without building
  					// anything.
  					if (cancelled) {
  						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  						broadcastError(null, origPlaylist.id);
  						return;
  					}

  					Resources resources;
  					if (origPlaylist != null &&
  							(resources = getResources()) != null) {
  						// Built from the original's id and name, with its other properties copied
  						// below, so the expanded playlist keeps the same identity.
  						playlistExpander = new Playlist.PlaylistExpander(
  								origPlaylist.id,
  			    				origPlaylist.name);
  						if (playlistExpander != null) {
  							String[] files = resources.getStringArray(filesResId);
  							String[] titles = resources.getStringArray(titlesResId);
  							String[] descriptions = resources.getStringArray(descriptionsResId);
  							String[] trackTypes = resources.getStringArray(trackTypesResId);
  							// Carry the original playlist's properties over to the expanded one
  							Playlist.PlaylistExpander expander = playlistExpander;
  							expander.description = origPlaylist.description;
  							expander.category = origPlaylist.category;
  							expander.imageUrl = origPlaylist.imageUrl;
  							expander.version = origPlaylist.version;
  							expandedPlaylist = expander.addTracks(files, titles,
  									descriptions, trackTypes).build();
  						}
  					}
  					
  					// cancel from CANCEL or onDestroy can arrive during expand; a cancelled
  					// result is dropped even if it is not null.
  					if (playlistExpander != null && playlistExpander.isCancelled()){
  						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  						broadcastError(null, playlistId);
  						return;
  					}
  					
  					if (expandedPlaylist != null) {
  						setStatus(PlaylistStatus.EXPANDED);	  					  	
  						AudioService.onPlaylistExpanded(origPlaylist);

  						Intent brIntent = new Intent();
  					    brIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
  					    brIntent.addCategory(Intent.CATEGORY_DEFAULT);
  					    // The expanded playlist replaces the original as current before the
  					    // broadcast, so receivers and the optional save below see it.
  					    setCurrentPlaylist(expandedPlaylist);
  					    brIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
  					    broadcastManager.sendBroadcast(brIntent);

  					    // Runs after the EXPANDED broadcast on the same worker thread, so the
  					    // status moves on to SAVING and then SAVED or ERROR_SAVING.
  					    if (saveAfterExpanding) {
  					    	savePlaylist(expandedPlaylist, filename);
  					    }
  					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);	  						
  					}
  					return;
  				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	    					
  				}
  				return;  				
  			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
  				// SAVING is written even if the input is then rejected; savePlaylist overwrites it
  				// with ERROR_SAVING.
  				setStatus(PlaylistStatus.SAVING);
  				
  				// Saves whatever LOAD or EXPAND last stored; the intent supplies only the
  				// filename.
  				Playlist origPlaylist = getCurrentPlaylist();
  				String filename = intent.getStringExtra(
  						"com.b.t.s.android.maker.PlaylistManager.extra.FILENAME");
  				savePlaylist(origPlaylist, filename);
  				return;
  			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so CANCEL reaches the loader and expander while onHandleIntent
		// is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if ((getActionPrefix() + "action.CANCEL").equals(action)) {				
					cancelled = true;
					
					if (playlistLoader != null) {
						playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
					}
					
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
					// stopSelf leads to onDestroy, which repeats the cancellation for anything
					// still running or pending.
					stopSelf();
				}					
			}
		}
		// Every intent, CANCEL included, is handed to super, which queues it for onHandleIntent;
		// no branch there matches CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
