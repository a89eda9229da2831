/*
 * Shows one audio playlist as a scrolling list with a mini player, and drives playback through a
 * bound AudioService by calling its methods and by sending it action intents. The list is either
 * built at once from resource arrays or, when those arrays make it expandable, loaded, expanded
 * and saved by Audio458550_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers the
 * receivers, and onStop undoes both. Shuffle and repeat choices live in shared preferences and are
 * pushed into this screen's playlist and into the service's copy.
 */
package com.b.t.s.android.maker;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for each mini-player button wired in onCreate and, through
 * refreshList, as the item-click and context-menu listener of the playlist adapter, so user input
 * from the controls and the rows is routed through this one object.
 */
public class Audio458550 extends AndromoActivity
	implements View.OnClickListener,
	           PlaylistAdapter.OnItemClickListener,
	           PlaylistAdapter.OnItemContextListener
{
	public Audio458550()
	{
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// sharedState is static, so each instance of this screen asks the same checker, under the
		// "material" key.
		return sharedState.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio458550_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Lower-cases the type name and appends a suffix, so the result is "audio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds the screen in a fixed order: controls and list first, then the saved state, then the
	 * auto-play request, and only then the playlist, because the playlist branches and refreshList
	 * read the restored flags and autoPlayTrack. For an expandable list the playlist is not ready
	 * when this returns; it arrives later through PlaylistManagerReceiver, which onStart
	 * registers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent;
		boolean showingInfo, gettingInfo;
		
		super.onCreate(savedInstanceState);
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio458550_activity_title);
		
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			// With NO_ID the inflated root keeps the id its own layout gives it instead of taking
			// over the stub's id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility later; the other buttons only need this listener and stay local.
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		
		ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The layout must contain R.id.recycler: this line and several later handlers use the view
		// without a null check.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Lets RecyclerView skip measuring itself again when the adapter contents change.
		this.recyclerView.setHasFixedSize(true);
		
		this.layoutManager = new LinearLayoutManager(this);
		
		this.recyclerView.setLayoutManager(layoutManager);
		
		// -1 is the "not set yet" value of labelId.
		if (this.labelId == -1)
		{
			// The label is used only in share text when nothing better is known; the field keeps
			// its value, so the default is loaded once per instance.
			this.labelId = AppLabel.getDefault(this);
		}
		
		showingInfo = false;
		gettingInfo = false;
		
		// Keys read here mirror those written in onSaveInstanceState; an int key that was never
		// written comes back as the given default, -1 for the permission fields and 0 for the
		// scroll offset.
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			this.pendingTrack = savedInstanceState.getInt("PermissionTrackIndex", -1);
			
			// A saved pending item means a track-info fetch was still running when the screen was
			// torn down.
			if (null != (this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo")))
				gettingInfo = true;
			
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The title line is written at once so the last shown text survives rotation before
			// any service broadcast arrives.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				this.setTrackTitle(this.statusText);
			
			// progressRunning true means a refresh spinner was asked for while no menu item
			// existed; onCreateOptionsMenu starts it once the menu is built.
			this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		intent = this.getIntent();
		if (intent != null)
		{
			// -1 means no track was asked for. Any other value is played once the service and
			// playlist are ready. A recreated screen takes the value it saved, so no request is
			// served twice.
			this.autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		this.autoPlayPending = false;
		
		// When the playlist manager is already loading or expanding, no second request is sent;
		// its result reaches this instance as a broadcast once onStart has registered the
		// receiver.
		if (!Audio458550_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Whether the list must go through the playlist manager is decided from the track
			// types and track files resource arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio458550_track_types, R.array.Audio458550_track_files);
			
			if (this.playlistExpandable)
			{
				// An expandable list keeps the refresh item in the options menu.
				this.refreshNeeded = true;
				
				// While track info is shown or being fetched after a restore, the max age sent is
				// 0. Otherwise it is one day.
				loadPlaylist((showingInfo || gettingInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistExpander exp;
				
				// A plain list is built in place from the four resource arrays; shuffle and repeat
				// come from preferences so the saved choices apply at once, and the key and id are
				// the same ones expandPlaylist uses.
				exp = new Playlist.PlaylistExpander(this);
				exp.key = "Audio458550/playlist_885923_647135_458550";
				exp = exp.withResources(this, R.array.Audio458550_track_files, R.array.Audio458550_track_titles, R.array.Audio458550_track_descriptions, R.array.Audio458550_track_types);
				exp.source = Playlist.PlaylistSource.AUTOMATIC;
				exp.shuffleMode = this.getShuffleMode();
				exp.repeatMode = this.getRepeatMode();
				exp.id = this.getClass().getName();
				
				this.playlist = exp.build();
				
				// Installs or updates the adapter, and may start an auto-play request if the
				// service is already bound.
				this.refreshList();
			}
		}
		else
		{
			// Ensure we refresh the action if the playlist is expandable
			if (savedInstanceState == null)
			{
				// On a fresh start nothing restored these flags, so they are worked out again from
				// the resources; after a restore the saved values stand.
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio458550_track_types,
					R.array.Audio458550_track_files);
			}
			
			// A running expansion shows the spinner; with no menu yet this only sets
			// progressRunning.
			if (Audio458550_PlaylistManager.isExpanding(this))
				this.startRefreshProgress();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    AdManager.showBanner(this,
	                (LinearLayout)this.findViewById(R.id.contentAdLayout));
	    
		// Screen rotation information
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE); 
		// rotation stays -1 when no default display is returned.
		Display disp =  wm.getDefaultDisplay();
		if (disp != null)
			this.rotation = disp.getRotation();

		// -1 asks applyThemeColor to take colors from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		this.applyThemeColor(-1);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Writes each key onCreate reads back. pendingItem is written only when set, so a restore
	 * without it reads null and treats no fetch as running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (this.pendingItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putInt("PermissionRequestCode", this.pendingRequestCode);
		outState.putInt("PermissionTrackIndex", this.pendingTrack);
		outState.putInt("AutoPlayTrack", this.autoPlayTrack);
		
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is shown; otherwise no
		// offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller;
			
			scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				this.trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Inflates the list menu, then trims it: share is forced onto the bar or removed, and refresh
	 * is kept only when refreshNeeded is set, that is for an expandable playlist.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;
		MenuItem item;

		inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded)
		{
			// refreshItem is kept so startRefreshProgress and stopRefreshProgress can swap its
			// action view; a spinner asked for before the menu existed starts now.
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressRunning)
				this.startRefreshProgress();
		}
		else
		{
			// With no refresh item, refreshItem is null and startRefreshProgress only records the
			// request in progressRunning.
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Ticks the submenu entries that match the modes stored in preferences, each time the menu is
	 * about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu submenu;
		
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				switch (this.getShuffleMode())
				{
					case SEQUENTIAL:
						item = submenu.findItem(R.id.shuffle_mode_off);
						break;
					
					// Any shuffle mode other than SEQUENTIAL ticks the on entry.
					default:
						item = submenu.findItem(R.id.shuffle_mode_on);
						break;
				}
				if (item != null)
					item.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				switch (this.getRepeatMode())
				{
					case OFF:
					default:
						item = submenu.findItem(R.id.repeat_mode_off);
						break;
					
					case ONE_TRACK:
						item = submenu.findItem(R.id.repeat_mode_single);
						break;
					
					case ALL_TRACKS:
						item = submenu.findItem(R.id.repeat_mode_all);
						break;
				}
				if (item != null)
					item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Items not handled here go to the base class, and so do the two shuffle items, which leave
	 * handled false after changing the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// Scrolls so the current track is the top row, offset 0; with no valid current
				// index a toast explains why nothing moved.
				if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex()))
					this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh:
				// The list position is saved before expanding so refreshList can scroll back to it
				// once the expanded list arrives.
				this.savePlaybackState();
				this.expandPlaylist();
				
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
				
			// Repeat items act only once a playlist exists; otherwise handled stays false and the
			// base class gets them.
			case R.id.repeat_mode_all:
				handled = false;
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				handled = false;
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				handled = false;
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			// Prefers what the service is playing: its now-playing text, unless empty or the
			// no-track placeholder, followed by the item URI for a remote item. Without a track in
			// the service, the activity's current item is described by buildTrackText. Example:
			// now-playing text "Song A" on a remote item gives the listening_to string for "Song
			// A", a space, then the item's URI.
			case R.id.share:
			{
				String text = "";
				
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
					    && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem current = this.audioService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (text.length() > 0)
							text = text + " ";
						text = text + current.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					text = this.buildTrackText(this.playlist.getCurrentItem());
				}
				
				// Empty text falls back to naming the app label from labelId.
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppLabel.getLabel(this, this.labelId));
				
				// Hands the text to any app that accepts a plain-text ACTION_SEND.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(intent);
				handled = true;
				break;
			}
				
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
				
			// Stop is sent as a service intent built from the service's own stop action and class;
			// with no service reference nothing is sent.
			case R.id.stop:
				if (this.audioService != null)
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				handled = true;
				break;
				
			default:
				handled = false;
				break;
		}
		
		if (!handled)
			return super.onOptionsItemSelected(item);
		
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Shows the banner again once the base class reports that ads finished loading late.
		super.onDelayedAdLoad();
		
		AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves list position, player state and current track whenever the screen leaves the
		// foreground.
		this.savePlaybackState();
		this.configChanging = false;
		
		return;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Coming back from stopped, an expandable list is brought in step with the playlist manager's
	 * last status: EXPANDED triggers a fresh expansion and SAVED a load with a one-day max age;
	 * any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		PlaylistStatus status;
		
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.refresh();
			
			status = Audio458550_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Each binding and receiver below is guarded by a flag or a null check, so another onStart
	 * does not bind or register twice; onStop clears the same flags and fields.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Check the preferred player type for the current player
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!this.serviceBound && !this.serviceBinding)
		{
			Intent intent;
			
			// serviceBinding marks the request in flight until onServiceConnected sets
			// serviceBound, so a second onStart in between does not bind again.
			this.serviceBinding = true;
			
			intent = new Intent("com.b.t.s.android.maker.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}
		
		// Register to receive broadcasts from the audio service
		if (this.audioServiceReceiver == null)
		{
			// Player broadcasts arrive through LocalBroadcastManager, so only senders in this
			// process reach these receivers.
			IntentFilter iF = new IntentFilter("com.b.t.s.android.maker.broadcast.STATE_CHANGED");
			iF.addAction("com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iF.addAction("com.b.t.s.android.maker.broadcast.POSITION_CHANGED");
			iF.addAction("com.b.t.s.android.maker.broadcast.TRACK_CHANGED");
			iF.addAction("com.b.t.s.android.maker.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, iF);
		}
		
		// Register to receive broadcasts from the ringtone service
		if (this.ringtoneReceiver == null)
		{
			IntentFilter iF = new IntentFilter("com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET");
			iF.addAction("com.b.t.s.android.maker.SetRingtoneService.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, iF);
		}
		
		if (this.playlistReceiver == null)
		{
			// The action names carry the Audio458550 prefix, so only this screen's playlist
			// manager results are received.
			IntentFilter iF = new IntentFilter("com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iF.addAction("com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iF.addAction("com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iF.addAction("com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iF.addAction("com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, iF);
		}
		
		if (this.cacheReceiver == null)
		{
			IntentFilter iF = new IntentFilter("com.b.t.s.android.maker.AudioCache.broadcast.STATUS_CHANGE");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.cacheReceiver, iF);
		}
		
		// The audio cache's records and downloads, bound like the player; see cacheConnection.
		if (!this.cacheServiceBound)
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		
		// Draws the controls from the service reference currently held; onServiceConnected draws
		// them again once the binding completes.
		this.refreshPlayerUi();
	}

	/**
	 * Saves the expandable list first, then cancels the cache pass, unbinds both services and
	 * unregisters each receiver, clearing the flags onStart checks so the next start does the work
	 * again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Handle playlist save, if needed
		if (this.playlistExpandable && !Audio458550_PlaylistManager.isSavingOrExpanding(this))
				this.savePlaylist();
		
		if (this.cacheSyncTask != null)
		{
			// Stops the cache pass, which checks isCancelled between tracks, while the screen goes
			// out of view.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		// Unbind from, but don't stop the service
		if (this.serviceBound || this.serviceBinding)
		{
			// Both flags are cleared here, so a bind still in flight counts as ended and onStart
			// binds afresh.
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		
		// Unregister from broadcasts from the player service
		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		// Unregister from broadcasts from the ringtone service
		if (this.ringtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		if (this.cacheReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		
		if (this.cacheServiceBound)
		{
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		
		// Cleared so the next update looks the views up again in whatever layout is current.
		this.trackTitleView = null;
		
		this.seekBar = null;
		
		// Removes the spinner and clears progressRunning so a stale request is not restarted by
		// the next menu build.
		this.stopRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running track-info fetch, whose callback would otherwise work with the dialogs
		// of this instance.
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;

		// Dropped here rather than in onStop, so a restart before destruction can still use the
		// old reference until a new binding replaces it.
		this.audioService = null;

		super.onDestroy();
	}
	
	@Override
	protected void onToolbarSwatchReady(int barColor, int textColor)
	{
		// barColor -1 means no swatch color, leaving the music controls background as it was;
		// textColor is passed on either way, so -1 there makes applyThemeColor use the toolbar
		// theme.
		if (barColor != -1)
		{
			LinearLayout control;
			
			this.swatchColor = barColor;
			
			control = (LinearLayout)this.findViewById(R.id.music_controls);
			if (control != null)
				control.setBackgroundColor(this.swatchColor);
		}
		
		this.applyThemeColor(textColor);
	}
	
	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes back from the system write-settings screen opened by
		// requestWriteSettingsPermission. If writing is now allowed, the sound request saved
		// before leaving is resumed; otherwise it is dropped. The base class still sees every
		// result.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingRequestCode != -1
				    &&
				    this.pendingTrack != -1)
				{
					this.startSetSound(this.pendingRequestCode,	this.pendingTrack);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onItemClick(final int position)
	{
		if (position < 0) // empty list
			return;
		
		this.playTrack(position);

		getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
	}
	
	// Selects the track and asks the service to play it
	private void playTrack(int position)
	{
		// The current index is set first, even when nothing can be played, so the list marks the
		// chosen row.
		if (this.playlist != null)
			this.playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		// Playing needs a row at that position and a service reference; the whole list goes to the
		// service with queueIndex 0 and auto-start off, and the index travels in the TRACK_INDEX
		// extra.
		if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null)
		{
			Intent intent;
			
			this.audioService.setPlaylist(this.playlist);
			this.audioService.queueIndex = 0;
			this.audioService.setAutoStart(false);
			
			intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", position);
			this.startService(intent);
			
			// Cleared so the next title update finds the view again.
			this.trackTitleView = null;
			
			// Without a live binding the same play intent is used to bind; onServiceConnected then
			// refreshes the controls, so no refresh is needed here.
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
				return;
			}
			
			this.refreshPlayerUi();
		}
	}

	private void savePlaybackState()
	{
		// Stores three values in this activity's private preferences: the first fully visible row,
		// which refreshList scrolls back to, and the playlist's player state name and current
		// index. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and
		// that is stored as 0. commit writes synchronously, so the values are in place before the
		// caller goes on.
		if (this.layoutManager != null)
		{
			SharedPreferences prefs;
			
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			
			prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	// Connection to the player service
	private ServiceConnection playerConnection = new ServiceConnection()
	{
    	// Runs on each successful bind: takes the service from the binder, redraws the controls,
    	// reconciles the two playlists, serves a pending auto-play request, and syncs the shuffle
    	// and repeat indicators with preferences.
    	@Override
        public void onServiceConnected(ComponentName className, IBinder binder)
    	{
			Playlist servicePlaylist;
			
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			
			refreshPlayerUi();
			
			if (audioService != null && isPlayingThisPlaylist())
			{
				// A service paused on this list restarts the blinking time display, which a newly
				// created screen would otherwise not show.
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (progressBlinker != null)
						progressBlinker.start();
				}
			}
			
			if (Audio458550.this.playlist != null && audioService != null)
			{
				servicePlaylist = audioService.getPlaylist();
				// A service holding no tracks simply takes this screen's list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) // empty list
				{
					audioService.setPlaylist(Audio458550.this.playlist);
					audioService.queueIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (Audio458550.this.playlist.matches(servicePlaylist))
				{
					// When the service already holds a matching list, its instance is adopted so
					// the current index and play state it tracks are shared, and the adapter is
					// pointed at it; a service list that does not match is left alone.
					Audio458550.this.playlist = servicePlaylist;
					audioService.queueIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)Audio458550.this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				// An explicit track wins over the generic pending flag; both are cleared after use
				// so a later reconnect does not play again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
    
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
		
	};
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView, totalTimeView;
	
	private int swatchColor;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * Last text put in the title line; saved with the screen and compared with the no-track string
	 * to tell a real title from the placeholder.
	 */
	private String statusText;
	
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * -1 means no track waits to auto-play; any other index is played once both service and
	 * playlist are ready, then reset.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	
	/**
	 * The refresh action item, or null before the menu exists or when the menu has no refresh
	 * item.
	 */
	private MenuItem refreshItem;
	
	/**
	 * True when a spinner was requested while refreshItem was null.
	 */
	private boolean progressRunning;
	
	/**
	 * Whether the options menu keeps the refresh item; true only for an expandable playlist.
	 */
	private boolean refreshNeeded;

	private boolean playlistExpandable;
	
	/**
	 * The list this screen shows; it can be replaced by the service's matching instance or by the
	 * manager's loaded or expanded list.
	 */
	private Playlist playlist;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * True while dialog 2 is showing; cleared by its OK and cancel handlers and saved with the
	 * screen.
	 */
	boolean showingTrackInfo;
	volatile String lastBadHtml;
	
	/**
	 * Track whose info is being fetched for dialog 3, null when no fetch is pending; pendingTask
	 * is the running fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	
	private View trackInfoView;
	/**
	 * Text for dialog 2, filled by the fetch callbacks and read by onPrepareDialog; kept in fields
	 * so it can be saved and restored with the screen.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * -1 until onCreate loads the default app label.
	 */
	int labelId = -1;
	private Toast toast = null;
	
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	
	/**
	 * The first four are checked when the context menu is built and again when its item is
	 * handled; shareMenuEnabled decides whether the options menu keeps share.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

	/**
	 * Receives the ringtone service's success and error broadcasts while the screen is started;
	 * neither branch changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.b.t.s.android.maker.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	// Hands the newly loaded playlist to the service, keeping its current track
	private void mergeIntoService(Playlist newList)
	{
		Playlist oldAudioList;
		
		// Nothing happens without a service or a new list. Otherwise the service ends up holding
		// newList with queueIndex 0, unless its list is another instance than this screen's and
		// does not match newList.
		if (this.audioService == null || newList == null)
			return;
		
		oldAudioList = this.audioService.getPlaylist();
		if (oldAudioList != null)
		{
			Playlist.prepare();
			
			// When the service holds the very instance this screen had, no index is carried over.
			if (!oldAudioList.isIdentical(this.playlist))
			{
				int index;
				AudioItem oldAudioItem;
				
				if (!oldAudioList.matches(newList))
					return;
				
				// The service list's own index is kept while it still points at the item the
				// service is playing. Otherwise the playing item is searched in newList, first as
				// an item and then by URI; with no playing item the index is -1. Example: the
				// service plays an item whose URI sits at row 7 of newList while its list reports
				// -1, so newList gets current index 7.
				index = oldAudioList.getCurrentIndex();
				if (index == -1
				    ||
				    !AudioItem.areSame(oldAudioList.getItem(index), this.audioService.getCurrentItem()))
				{
					oldAudioItem = this.audioService.getCurrentItem();
					if (oldAudioItem != null)
					{
						index = newList.indexOf(oldAudioItem);
						if (index == -1)
							index = newList.indexOfUri(oldAudioItem.uri);
					}
					else
						index = -1;
				}
				
				// An index that is not valid for newList, such as -1, leaves newList's current
				// index unchanged.
				if (newList.isValidIndex(index))
					newList.setCurrentIndex(index);
			}
			
			// The player state is copied so the new list reports whether playback is running.
			newList.playerState = this.audioService.getState();
		}
		
		this.audioService.setPlaylist(newList);
		this.audioService.queueIndex = 0;
	}
	
	/**
	 * Handles the manager's results: LOADED and EXPANDED install the manager's current playlist
	 * here and, when suitable, in the service; NOT_LOADED falls back to expanding from resources;
	 * SAVED needs nothing; ERROR stops the spinner only for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist newList;
				Playlist.RepeatMode wantRepeat;
				Playlist.ShuffleMode wantShuffle;
				boolean replaceInService;
				
				// Worked out before this.playlist is replaced below, so it compares against the
				// list the activity held until now. It is true when a service is bound and either
				// holds no playlist or holds one that matches the old list. It is false when
				// there is no service, or when the service is playing some other list.
				replaceInService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				
				// The modes are read from preferences before the swap, because the manager's list
				// carries whatever modes it was built or saved with.
				wantRepeat = getRepeatMode();
				wantShuffle = getShuffleMode();
				
				newList = Audio458550_PlaylistManager.getCurrentPlaylist();
				
				if (newList != null)
				{
					Audio458550.this.playlist = newList;
					Audio458550.this.playlist.repeatMode = wantRepeat;
					Audio458550.this.playlist.shuffleMode = wantShuffle;
					
					mergeIntoService(Audio458550.this.playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Sends the merged list, with this screen's modes and index, back to the
					// manager to be saved.
					savePlaylist();
					
					// Gives the service this list when the earlier check found it held no list or
					// one matching the previous list; mergeIntoService may already have made the
					// same assignment.
					if (replaceInService)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (progressBlinker != null)
								progressBlinker.start();
						}
					}
				}
			} // loaded
			else if ("com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist newList;
				Playlist.RepeatMode wantRepeat;
				Playlist.ShuffleMode wantShuffle;
				boolean replaceInService;
				
				// Same test as for LOADED, worked out before this.playlist is replaced.
				replaceInService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				
				wantRepeat = getRepeatMode();
				wantShuffle = getShuffleMode();
				
				newList = Audio458550_PlaylistManager.getCurrentPlaylist();
				
				if (newList != null)
				{
					Audio458550.this.playlist = newList;
					Audio458550.this.playlist.repeatMode = wantRepeat;
					Audio458550.this.playlist.shuffleMode = wantShuffle;
					
					mergeIntoService(Audio458550.this.playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (replaceInService)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				
				// The spinner stops even when the manager returned no list.
				stopRefreshProgress();
			}
			else if ("com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// no action
			}
			else if ("com.b.t.s.android.maker.Audio458550.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString;
				PlaylistStatus status;
				
				// The status arrives as a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING
				// changes the screen, by stopping the spinner expandPlaylist started.
				statusString = intent.getStringExtra("com.b.t.s.android.maker.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_SAVING:
							break;
						
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						
						case ERROR_LOADING:
							break;
						
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A track's cache state changed, so the rows are drawn again.
			if (recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}
	
	/**
	 * Applies the player's local broadcasts to the mini player, but only while the service plays
	 * this screen's list, so playback of another list does not overwrite these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.b.t.s.android.maker.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText;
				AudioService.PlayerState playerState;

				stateText = intent.getStringExtra("com.b.t.s.android.maker.extra.STATE");
				intent.getIntExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
				// The state extra holds a PlayerState constant name.
				playerState = AudioService.PlayerState.valueOf(stateText);
				switch (playerState)
				{
				// Preparing shows the pause button, stops blinking and resets the position to 0:00
				// so the previous track's time does not linger.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					
					Audio458550.this.updatePlayPauseButtons(true);
					
					Audio458550.this.stopBlinking();
					
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					
					break;
				
				// Playing does a full refresh, which also posts the one-second position updater.
				case Playing:
					refreshPlayerUi();
					Audio458550.this.updatePlayPauseButtons(true);
					Audio458550.this.stopBlinking();
					break;
					
				// Paused shows play and makes the current time blink.
				case Paused:
					Audio458550.this.updatePlayPauseButtons(false);
					if (progressBlinker != null)
						progressBlinker.start();
					break;

				case Stopped:
					// onStop clears seekBar, so it is looked up again here.
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					Audio458550.this.updatePlayPauseButtons(false);
					Audio458550.this.stopBlinking();
					
					// A real title is blanked on stop; the no-track placeholder stays.
					if (statusText != null
					    &&
					    !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				
				default:
					break;
				}
				
				// Rows are drawn again after any state change so rows that depend on the player
				// state follow it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.b.t.s.android.maker.broadcast.POSITION_CHANGED".equals(action))
			{
				int position;
				
				// Position updates are dropped until refreshPlayerUi has found the seek bar.
				if (seekBar != null)
				{
					position = intent.getIntExtra("com.b.t.s.android.maker.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String npText;
				
				npText = intent.getStringExtra("com.b.t.s.android.maker.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder; a new text that comes while stopped,
				// over a real title, blanks the line instead, matching the Stopped handling.
				if (npText == null || npText.length() == 0)
					npText = getString(R.string.no_track);
				else if (audioService != null
				         &&
				         audioService.getState() == AudioService.PlayerState.Stopped
				         &&
				         statusText != null
				         &&
				         !statusText.equals(getString(R.string.no_track)))
				{
					npText = "";
				}

				setTrackTitle(npText);
			}
			else if ("com.b.t.s.android.maker.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.b.t.s.android.maker.broadcast.ERROR".equals(action))
			{
				String text;
				
				// The service's error message replaces the title line; a broadcast without a
				// message changes nothing.
				text = intent.getStringExtra("com.b.t.s.android.maker.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}
	
	// Whether the cached copy of the given file exists
	private boolean hasCachedFile(String fileName)
	{
		// Also false when the cache service is not bound or the path is null or empty, so
		// CacheSyncTask then treats the file as missing.
		return this.audioCacheService != null
		       && fileName != null
		       && fileName.length() > 0
		       && new File(fileName).exists();
	}
	
	/**
	 * Walks the playlist on a background thread and brings each track's cache record in line with
	 * the files on disk, the cache settings and what the player is doing. doInBackground returns
	 * whether any record changed, and onPostExecute then redraws the rows. The activity field must
	 * be set before execute; cacheConnection does so, and onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio458550 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateList, doCache, doDownloadQueued, isCurrent, isPlayingThisPlaylist;
			String uri;
			int count, i;
			CacheItem cacheItem;
			CacheItem.CacheState state;
			AudioItem item, playerItem;
		
			updateList = false;
			
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (this.activity.playlist != null && this.activity.audioCacheService != null)
			{
				doCache = CacheSettings.isCacheEnabled();
				doDownloadQueued = CacheSettings.isAutoDownloadEnabled();
				
				if (this.activity.audioService != null)
				{
					// The current item counts only when the service plays this list; otherwise an
					// empty placeholder item is compared.
					isPlayingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					if (isPlayingThisPlaylist)
						playerItem = this.activity.audioService.getCurrentItem();
					else
						playerItem = AudioItem.empty();
					
					count = this.activity.playlist.size();
					// The loop checks isCancelled on each pass, so a cancel from onStop ends it
					// between tracks.
					for(i = 0; i < count && !this.isCancelled(); i++)
					{
						item = this.activity.playlist.getItem(i);
						if (item == null)
							continue;
						uri = item.uri;
						isCurrent = item.isSameAs(playerItem);
						if (this.activity.audioCacheService.hasItem(uri))
						{
							cacheItem = this.activity.audioCacheService.getItem(uri);
							// A record marked downloaded whose file is gone, or any downloaded
							// record while caching is off, loses its downloaded flag.
							if (cacheItem.downloaded)
							{
								if (!(doCache && this.activity.hasCachedFile(cacheItem.path)))
								{
									this.activity.audioCacheService.setDownloaded(uri, false);
									updateList = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A record in DOWNLOADED state without the flag gets the flag back
								// when caching is on and its file exists; otherwise its state is
								// reset to NONE.
								if (doCache && this.activity.hasCachedFile(cacheItem.path))
								{
									this.activity.audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									// Reset item state to none so that it can
									// be flushed
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updateList = true;
							}
							
							state = cacheItem.state;
							// With auto-download on, queued tracks that are cacheable and not live
							// streams start downloading.
							if (doDownloadQueued && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.source.isLive())
									this.activity.audioCacheService.downloadDefault(item.uri);
							}
							// unsets playing or streaming for this item if
							// no longer playing
							else if (state == CacheItem.CacheState.PLAYING
							         ||
							         state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark left on a track that is not current,
								// or while the service plays another list, becomes STOPPED.
								if (!isPlayingThisPlaylist
								    ||
								    !isCurrent)
								{
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
						}
						
						// The current track's record is set from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped player leaves it as it is.
						if (isPlayingThisPlaylist && isCurrent)
						{
							if (this.activity.audioService.isPlaying())
							{
								if (this.activity.audioService.isStreaming())
								{
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								updateList = true;
							}
							else if (this.activity.audioService.isPaused())
							{
								this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updateList = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file and flag checks run, since no track can be
					// current.
					count = this.activity.playlist.size();
					for(i = 0; i < count && !this.isCancelled(); i++)
					{
						item = this.activity.playlist.getItem(i);
						if (item == null)
							continue;
						uri = item.uri;
						if (this.activity.audioCacheService.hasItem(uri))
						{
							cacheItem = this.activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								if (!(doCache && this.activity.hasCachedFile(cacheItem.path)))
								{
									this.activity.audioCacheService.setDownloaded(uri, false);
									updateList = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (doCache && this.activity.hasCachedFile(cacheItem.path))
								{
									this.activity.audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									// Reset item state to none so that it can
									// be flushed
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updateList = true;
							}
						}
					}
				}
			}
			
			return updateList;
		}
		
		@Override
		protected final void onCancelled()
		{
			// nothing
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean boolResult;
			RecyclerView.Adapter plAdapter;
			
			// result is the Boolean from doInBackground; the rows are redrawn only when something
			// changed and the task was not cancelled.
			boolResult = (Boolean)result;
			if (!this.isCancelled() && boolResult.booleanValue() && this.activity.recyclerView != null)
			{
				plAdapter = this.activity.recyclerView.getAdapter();
				if (plAdapter != null)
					plAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
    	@Override
        public void onServiceConnected(ComponentName className, IBinder binder)
    	{
			// On connect the cache service is switched to audio_cache.dat and given
			// Audio458550_cache.dat to merge, and then a CacheSyncTask brings the records in line
			// with files and player.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio458550.this.cacheServiceBound = true;
			
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio458550_cache.dat");
			
			// The cache's records are brought in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio458550.this;
			cacheSyncTask.execute();
		}
    
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clears the bound flag and cacheServiceHolder; audioCacheService keeps its reference.
			Audio458550.this.cacheServiceBound = false;
			cacheServiceHolder = null;
		}
		
	};
	
	private AudioCacheApi cacheServiceHolder;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
	
	@Override
	protected Dialog onCreateDialog(int which)
	{
		// Android creates each managed dialog id once and caches it, calling onPrepareDialog
		// before each showing, which is why removeDialog is used when dialog 3 must be built fresh
		// next time.
		switch(which)
		{
		case 2:
			Dialog dialog;

			// The content view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id)
			           {
			        	   showingTrackInfo = false;
			           }
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
			.create();
			
			return dialog;
			
		case 3:
			ProgressDialog dlg;
			
			dlg = new ProgressDialog(this);
			dlg.setMessage(this.getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			// Cancelling the progress dialog aborts the fetch, clears the pending state and
			// removes the dialog so it is rebuilt on the next request.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						
						removeDialog(3);
					}
				}
			});
			
			return dlg;

		default:
			return super.onCreateDialog(which);
		}
	}
	
	@Override
	protected void onPrepareDialog(int which, Dialog dialog)
	{
		super.onPrepareDialog(which, dialog);
		
		ScrollView scrollView;
		
		// Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for pendingItem,
		// whose result later swaps dialog 3 for dialog 2.
		switch(which)
		{
		case 2:
			// Each optional section (artist, album, year, stream details, description) is shown
			// with its heading and divider only when its text is non-empty and hidden as a group
			// otherwise; the title falls back to a no-title string.
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView textView;
				View divider, line;
				
				textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(
						this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				divider = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				divider = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				divider = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				divider = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				divider = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (divider != null)
						divider.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
					
						// Restore the saved scroll position when the view displays
						scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							final ScrollView sViewRef = scrollView;
							// Posted so the scroll happens after the newly set text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									sViewRef.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (divider != null)
						divider.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
			
		case 3:
			AudioItem item;
			
			item = this.pendingItem;
			if (item != null)
			{
				// A live stream fetches stream details only when its URI differs from lastBadHtml;
				// otherwise the dialog shows the basic info with empty stream details straight
				// away.
				if (item.source.isLive())
				{
					if (this.hasChangedHtml(item.uri))
					{
						this.pendingItem = item;
						
						ShoutcastFetchTask httpTask;
						httpTask = new ShoutcastFetchTask(new Audio458550_ShoutcastCallback(this, item));
						this.pendingTask = httpTask;
						
						httpTask.execute(new String[] {item.uri});
						
						// The fetch's callback takes over from here; the progress dialog stays up
						// meanwhile.
						return;
					}
					
					showTrackInfo(item, ShoutcastInfo.empty());
				}
				else // not a stream
				{
					this.pendingItem = item;
					final AudioItem itemRef = item;
					// The listener swaps dialog 3 for dialog 2. The item's own title wins; without
					// one the metadata title is used, and failing that the no-title string.
					// Artist, album and year come from the metadata and become empty strings when
					// missing, and the stream section is emptied so it stays hidden.
					final TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo metaData)
						{
							String title, album, artist, year, empty;
							
							removeDialog(3);
							
							pendingTask = null;
							pendingItem = null;
							
							empty = "";
							
							title = itemRef.title;
							if (title == null || title.length() == 0)
							{
								if (metaData != null)
								{
									title = metaData.title;
									if (title == null)
										title = empty;
								}

								if (title == null || title.length() == 0)
								{
									title = getString(R.string.track_has_no_title);
								}
							}
							
							trackInfoTitle = title;
							
							artist = empty;
							if (metaData != null)
							{
								artist = metaData.artist;
								if (artist == null)
									artist = empty;
							}
							trackInfoArtist = artist;
							
							album = empty;
							if (metaData != null)
							{
								album = metaData.album;
								if (album == null)
									album = empty;
							}
							trackInfoAlbum = album;
							
							year = empty;
							if (metaData != null)
							{
								year = metaData.year;
								if (year == null)
									year = empty;
							}
							trackInfoYear = year;
							
							trackInfoShoutcast = empty;
							
							trackInfoDescription = itemRef.description;
							
							trackInfoScrollY = 0;
							
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					
					// Asset tracks are read through a file descriptor; a set playlist folder goes
					// in front of the URI, so folder "music" and URI "a.mp3" open "music/a.mp3".
					if (item.isAsset())
					{
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.pendingTask = assetTask;
						try
						{
							String filename;
							
							filename = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								filename = playlist.folder + '/' + filename;

							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							
							// If the asset cannot be opened, the fetch is dropped and the basic
							// item info is shown through the handler.
							this.pendingTask = null;
							this.pendingItem = null;
							
							if (this.handler != null)
								this.handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(itemRef, null);
										removeDialog(3);
									}
								});
						}
					}
					else
					{
						// Other tracks have their metadata read from the URI by a
						// FileMetadataTask.
						final FileMetadataTask fileTask = new FileMetadataTask(listener);
						this.pendingTask = fileTask;
						fileTask.execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch; the removal is posted rather
				// than done inside onPrepareDialog.
				if (this.handler != null)
					this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
			}
			
			break;
		}
	}
	
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Clears the pending fetch, then does the dialog work through the handler, which belongs
		// to the main thread, whichever thread the fetch result came from.
		this.pendingTask = null;
		this.pendingItem = null;
		
		if (this.handler != null)
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String scInfo, str, nl;
					
					removeDialog(3);
					
					scInfo = "";
					// Stream details count only when present and not the shared empty instance. A
					// non-empty description is added to the title after a blank line, so title
					// "Radio" with description "Jazz" becomes "Radio", two line separators, then
					// "Jazz".
					if (info != null && info != ShoutcastInfo.empty())
					{
						nl = System.getProperty("line.separator");
						trackInfoTitle = info.getDescription().length() > 0 ? (item.title + nl + nl + info.getDescription()) : item.title;
						
						// The stream section has five lines: online or offline from status, where
						// any non-zero value means online, then current and unique listeners,
						// peak, maximum and bitrate, joined by the platform line separator.
						str = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						scInfo = str + nl;
						str = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						scInfo += str + nl;
						str = getString(R.string.metadata_peak_listeners, info.peakListeners);
						scInfo += str + nl;
						str = getString(R.string.metadata_max_listeners, info.maxListeners);
						scInfo += str + nl;
						str = getString(R.string.metadata_bitrate, info.bitrate);
						scInfo += str;
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = scInfo;
					
					// Streams have no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					
					hasChangedHtml(item.uri);
				}
			});
	}
	
	private boolean hasChangedHtml(String newHtml)
	{
		// True for a non-null value that differs from lastBadHtml; while lastBadHtml is null any
		// non-null value counts as changed.
		return newHtml != null && !newHtml.equals(this.lastBadHtml);
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// Uses Playlist.matches, not identity; false whenever the service or the playlist is
		// missing.
		return this.audioService != null
		       &&
		       this.playlist != null
		       &&
		       this.playlist.matches(this.audioService.getPlaylist());
	}
	
	// Text used when sharing a track
	private String buildTrackText(AudioItem audioItem)
	{
		// With a title, any artist, album and year follow in parentheses, comma-separated and
		// skipping empty ones; a remote item adds its URI after a space. Example: title "Song",
		// artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". Without a title the URI
		// alone is used, and the text goes into the listening_to string.
		String text = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = "";
					if (hasArtist)
						details = artist;
					if (hasAlbum)
						details = details.length() > 0 ? details + ", " + album : album;
					if (hasYear)
						details = details.length() > 0 ? details + ", " + year : year;
					
					title = title + " (" + details + ")";
				}
				
				text = audioItem.isRemote()
					? (title.length() > 0 ? title + " " : title) + audioItem.uri
					: title;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				text = audioItem.uri;
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, final int position)
	{
		// Each entry gets the track position as item id and a MENU_GROUP constant as group, which
		// is how onContextItemSelected knows both the action and the track. An invalid position
		// builds no menu.
		if (this.playlist == null || !this.playlist.isValidIndex(position))
			return;
		
		final AudioItem audioItem = this.playlist.getItem(position);
		
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Ringtone needs a phone radio; hasTelephony is false on devices reporting no phone type.
		if (this.ringtoneEnabled && this.hasTelephony())
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

		if (this.notificationEnabled)
			menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		
		if (this.alarmEnabled)
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		
		if (this.shareEnabled)
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

		// Playback and the audio cache, groups 11 to 19 (see onContextItemSelected)
		if (this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position))
		{
			// The row playing from this list offers pause and stop; when the player is busy with
			// another row or list the entry reads play now, and otherwise plain play. Both play
			// entries go through playTrack.
			menu.add(MENU_GROUP_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
			menu.add(MENU_GROUP_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
		}
		else if (this.audioService != null && this.audioService.isPlaying())
			menu.add(MENU_GROUP_ITEM_START, position, 0, R.string.audio_context_menu_play_now);
		else
			menu.add(MENU_GROUP_ITEM_PLAY, position, 0, R.string.audio_context_menu_play);
		
		// Download entries appear only for cacheable tracks that are not live streams; cancel
		// needs the bound cache service.
		if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
		{
			menu.add(MENU_GROUP_CACHE_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(MENU_GROUP_CACHE_ADD, position, 0, R.string.audio_context_menu_download);
			if (this.audioCacheService != null)
				menu.add(MENU_GROUP_CACHE_REFRESH, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(MENU_GROUP_CACHE_REMOVE, position, 0, R.string.audio_context_menu_delete);
		}
		
		// Reset progress needs the player on this track or the cache's saved position.
		if (this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position) || this.audioCacheService != null)
			menu.add(MENU_GROUP_ITEM_RESTART, position, 0, R.string.audio_context_menu_reset_progress);
	}

	/**
	 * Handles any of the context menu items selected
	 * @param item Item selected
	 * @return true if the menu item was handled by this callback
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		Intent intent;
		int position;
		
		// The item id is the track position set in onCreateContextMenu; -1 marks an item not built
		// there, which goes to the base class.
		position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Track info stores the item and shows dialog 3, whose onPrepareDialog starts the
			// fetch.
			case MENU_GROUP_TRACK_INFO:
				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.source.isLive();
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				
				return true;
				
			// Each sound type first needs permission to write system settings; without it the user
			// is asked, and the request resumes from onActivityResult. The request codes 1 to 3
			// also name the sound type.
			case MENU_GROUP_RINGTONE:
				if (this.ringtoneEnabled)
				{
					if (this.canWriteSettings())
						this.startSetSound(PERMISSION_REQUEST_READ_FILES_FOR_RINGTONE, position);
					else
						this.requestWriteSettingsPermission(PERMISSION_REQUEST_READ_FILES_FOR_RINGTONE, position);
				}
				return true;
				
			case MENU_GROUP_NOTIFICATION:
				if (this.notificationEnabled)
				{
					if (this.canWriteSettings())
						this.startSetSound(PERMISSION_REQUEST_READ_FILES_FOR_NOTIFICATION, position);
					else
						this.requestWriteSettingsPermission(PERMISSION_REQUEST_READ_FILES_FOR_NOTIFICATION, position);
				}
				return true;
				
			case MENU_GROUP_ALARM:
				if (this.alarmEnabled)
				{
					if (this.canWriteSettings())
						this.startSetSound(PERMISSION_REQUEST_READ_FILES_FOR_ALARM, position);
					else
						this.requestWriteSettingsPermission(PERMISSION_REQUEST_READ_FILES_FOR_ALARM, position);
				}
				return true;
				
			case MENU_GROUP_SHARE:
				// Share describes the pressed row, not the playing track as the options-menu share
				// does.
				if (this.shareEnabled)
				{
					String text;
					
					intent = null;
					
					if (this.playlist != null)
					{
						audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							text = this.buildTrackText(audioItem);
							if (text.length() == 0)
								text = this.getString(R.string.listening_to, AppLabel.getLabel(this, this.labelId));
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (intent != null)
						this.startActivity(intent);
				}
				return true;
				
			// Download-and-play hands the cache service a PendingIntent for the player's PLAY
			// action, carrying the track index, playlist id, the manager's action prefix, the
			// title and a second PendingIntent that loads the saved playlist file, so playback can
			// be started after the download.
			case MENU_GROUP_CACHE_PLAY:
				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
					{
						// Each PendingIntent gets a fresh request code; Android treats
						// PendingIntents with equal intents and the same request code as one, and
						// extras are not part of that comparison, so a reused code could return an
						// older one with stale extras.
						int requestCode = IdGenerator.next();
						Playlist currentList = this.playlist;
						String title = audioItem.title;
						
						Intent playIntent = new Intent("com.b.t.s.android.maker.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
						if (currentList != null)
							playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_ID", currentList.id);
						playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_MANAGER_PREFIX",
							Audio458550_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.b.t.s.android.maker.extra.TITLE", title);
						
						Intent loadIntent = Audio458550_PlaylistManager.createLoadIntent(this, "Audio458550_playlist.json");
						playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// A null PendingIntent means playback could not be arranged, so nothing is
						// downloaded.
						if (autoPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						
						// With the cache service bound it is called directly; otherwise it is
						// started with a DOWNLOAD intent carrying the same URI, auto-play flag and
						// PendingIntent.
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						}
						else
						{
							Intent cacheIntent;
							
							cacheIntent = new Intent("com.b.t.s.android.maker.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY_INTENT", autoPlayIntent);
							this.startService(cacheIntent);
						}
						
						getAnalyticsEvent();
						this.getActivityTitleForAnalytics();
					}
				}
				return true;

			case MENU_GROUP_CACHE_ADD:
				// Download only: the same two paths, with auto-play off and no PendingIntent.
				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.downloadDefault(audioItem.uri);
						}
						else
						{
							Intent cacheIntent;

							cacheIntent = new Intent("com.b.t.s.android.maker.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
					}
				}
				return true;

			case MENU_GROUP_CACHE_REFRESH:
				// Cancels a download in progress; needs the bound cache service.
				if (this.playlist != null && this.audioCacheService != null)
				{
					audioItem = this.playlist.getItem(position);
					if (audioItem != null)
						this.audioCacheService.cancelDownload(audioItem.uri);
				}
				return true;

			case MENU_GROUP_ITEM_PLAY:
			case MENU_GROUP_ITEM_START:
				this.playTrack(position);
				
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				return true;

			case MENU_GROUP_ITEM_PAUSE:
				// Pause and stop check again that this list is playing and the row is current,
				// since the menu may be older than the player state.
				if (this.audioService != null
					&&
					this.playlist != null
					&&
					this.playlist.matches(this.audioService.getPlaylist())
					&&
					this.playlist.isCurrentIndex(position))
				{
					this.audioService.queueIndex = 0;
					this.audioService.setAutoStart(false);
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				return true;
			
			case MENU_GROUP_ITEM_STOP:
				if (this.audioService != null
					&&
					this.playlist != null
					&&
					this.playlist.matches(this.audioService.getPlaylist())
					&&
					this.playlist.isCurrentIndex(position))
				{
					this.audioService.queueIndex = 0;
					this.audioService.setAutoStart(false);
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				return true;
			
			case MENU_GROUP_ITEM_RESTART:
				// Reset progress seeks the player to 0 when this row is playing here and clears
				// the cache service's stored position for the track; with another track playing
				// only the stored position is cleared. Rows are redrawn when anything was reset.
				if (this.audioService != null
					&&
					this.playlist != null)
				{
					boolean doRefresh = false;
					if (this.playlist.matches(this.audioService.getPlaylist())
						&&
						this.playlist.isCurrentIndex(position))
					{
						this.audioService.queueIndex = 0;
						this.audioService.setAutoStart(false);

						this.audioService.seekTo(0);
						if (this.audioCacheService != null)
						{
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}
						doRefresh = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						doRefresh = true;
					}
					
					if (doRefresh)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				
				return true;
			
			case MENU_GROUP_CACHE_REMOVE:
				// Deletes the cached file directly, or through a DELETE intent when the cache
				// service is not bound.
				if (this.playlist != null)
				{
					audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent cacheIntent;

							cacheIntent = new Intent("com.b.t.s.android.maker.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", audioItem.uri);
							this.startService(cacheIntent);
						}
					}
				}
				return true;
				
			default:
				break;
		}
		
		return super.onContextItemSelected(item);
	}
	
	private void loadPlaylist(long cacheExpiryMillis)
	{
		Intent intent;

		// Asks the playlist manager to load the saved JSON file; cacheExpiryMillis is sent as
		// MAX_AGE_MILLISECS, one day normally. The result comes back to PlaylistManagerReceiver as
		// a LOADED or NOT_LOADED broadcast.
		intent = new Intent(
			"com.b.t.s.android.maker.Audio458550.PlaylistManager.action.LOAD",
			null,
			this,
			Audio458550_PlaylistManager.class);

		intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458550_playlist.json");
		intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiryMillis);

		this.startService(intent);
	}
	
	private void expandPlaylist()
	{
		Intent intent;
		Playlist.PlaylistExpander exp;

		intent = new Intent(
			"com.b.t.s.android.maker.Audio458550.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(),
			Audio458550_PlaylistManager.class);
		
		// The manager's current playlist is seeded with a list built without the resource arrays
		// but with the key, modes and id, and the resource array ids go in the intent for the
		// manager to expand; PlaylistManagerReceiver handles the result.
		exp = new Playlist.PlaylistExpander(this);
		exp.key = "Audio458550/playlist_885923_647135_458550";
		exp.source = Playlist.PlaylistSource.AUTOMATIC;
		exp.shuffleMode = this.getShuffleMode();
		exp.repeatMode = this.getRepeatMode();
		exp.id = this.getClass().getName();
		
		Audio458550_PlaylistManager.setCurrentPlaylist(exp.build());
		
		intent.putExtra(
			"com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio458550_track_files);
	
		intent.putExtra(
			"com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio458550_track_titles);
			
		intent.putExtra(
			"com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio458550_track_descriptions);
		
		intent.putExtra(
			"com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio458550_track_types);

		intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458550_playlist.json");
		intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		this.startService(intent);
		
		// The spinner runs until EXPANDED or an ERROR_EXPANDING status arrives.
		this.startRefreshProgress();
	}
	
	private void savePlaylist()
	{
		Intent intent;
		
		intent = new Intent(
			"com.b.t.s.android.maker.Audio458550.PlaylistManager.action.SAVE",
			null,
			this,
			Audio458550_PlaylistManager.class);
		
		intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458550_playlist.json");
		
		// The list goes to the manager through its static current playlist, not the intent, and is
		// set before the service is asked to save.
		Audio458550_PlaylistManager.setCurrentPlaylist(this.playlist);
		
		this.startService(intent);
	}
	
	private void refreshList()
	{
		SharedPreferences prefs;
		
		// Creates the adapter on the first call, passing this screen as its three listeners, and
		// otherwise points the existing adapter at the current list. It then scrolls back to the
		// row savePlaybackState stored and, if a service is bound, serves an auto-play request.
		if (this.recyclerView == null)
			return;
		
		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				this.playlist,
				R.layout.audio_list_row_audio458550));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
		
		prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(index);
		}
		
		if (this.playlist != null && this.audioService != null)
		{
			boolean isPlaying, isSame;
			
			// An explicit request plays only when the service is stopped, or paused on a different
			// list, so a track paused on this list is not replaced; either way the request is
			// cleared. Example: service Paused on this list with autoPlayTrack 2 plays nothing and
			// resets autoPlayTrack to -1.
			if (this.autoPlayTrack >= 0)
			{
				isSame = this.playlist.matches(this.audioService.getPlaylist());
				isPlaying = this.audioService.getState() == AudioService.PlayerState.Stopped || (this.audioService.isPaused() && !isSame);
				if (isPlaying)
					playTrack(this.autoPlayTrack);
				
				this.autoPlayTrack = -1;
			}
			else if (this.autoPlayPending)
			{
				isSame = this.playlist.matches(this.audioService.getPlaylist());
				isPlaying = this.audioService.getState() == AudioService.PlayerState.Stopped || (this.audioService.isPaused() && !isSame);
				if (isPlaying)
					this.playTrack(0);
			}
			else
				return;
			
			// Reached after either request, so the pending flag is cleared after one attempt.
			this.autoPlayPending = false;
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// Named preferences file holding the shuffle and repeat modes, separate from the
		// per-activity preferences savePlaybackState uses.
		return this.getSharedPreferences("com.b.t.s.android.maker.AudioActivity", MODE_PRIVATE);
	}
	
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs;
		Playlist.ShuffleMode shuffleMode;
		
		shuffleMode = null;
		prefs = this.getPrefs();
		if (prefs != null)
		{
			// A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant
			// makes valueOf throw IllegalArgumentException.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.
				getString(PREF_PLAYLIST_MODE_OPTIONS, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		// The playlist, service and default fallbacks apply only when no preferences object is
		// returned.
		if (shuffleMode == null)
		{
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				shuffleMode = this.audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs;
		Playlist.RepeatMode repeatMode;
		
		repeatMode = null;
		prefs = this.getPrefs();
		if (prefs != null)
		{
			// Same rules as getShuffleMode, with OFF as the default.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.
				getString(PREF_REPEAT_MODE_OPTIONS, Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				repeatMode = this.audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	private boolean canWriteSettings()
	{
		// Before Android 6.0 the write-settings right is granted at install, so there is no
		// runtime check.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			return Settings.System.canWrite(Audio458550.this);
		else
			return true;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager manager;
		boolean hasTelephony;
		
		// Assumes a phone when the telephony service is unavailable; PHONE_TYPE_NONE gives false.
		hasTelephony = true;
		manager = (TelephonyManager)Audio458550.this.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
			hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
		return hasTelephony;
	}
	
	private void startRefreshProgress()
	{
		// Remember to start it once the menu is created
		if (this.refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
		
		// True only when there was no item to show the spinner on, so onCreateOptionsMenu knows to
		// start it; a call from onCreate before the menu exists takes this path.
		this.progressRunning = this.refreshItem == null;
	}
	
	private void stopRefreshProgress()
	{
		if (this.refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		
		this.progressRunning = false;
	}
	
	private boolean configChanging;
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the system retains state across a configuration change; onPause clears it.
		this.configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Created with the main thread's looper when the activity is constructed, so posted runnables
	 * touch views on that thread.
	 */
	private final Handler handler = new Handler();
	
	// SEEK BAR METHODS
	
	// Shows the current playback position
	private void setCurrentTimeText(String timeText)
	{
		// Views are found lazily and cached; onStop clears only the title view and the seek bar.
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(timeText);
	}
	
	private void setTotalTimeText(String timeText)
	{
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(timeText);
	}
	
	private void setTrackTitle(String title)
	{
		// statusText follows each title change so it can be saved and compared with the no-track
		// string.
		this.statusText = title;
		
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(title);
	}
	
	// update seek bar progress, and re-run on a delay
	private Runnable progressUpdater = new Runnable()
	{
	    // Posts itself again on the seek bar every 1000 ms while the service is playing, and stops
	    // once playback stops or the seek bar is gone. A position of -1 from the service is passed
	    // to the seek bar as is and shows 0:00.
	    public void run()
	    {
		int position;
			
			if (Audio458550.this.audioService != null)
			{
				if (Audio458550.this.seekBar != null)
				   {
					position = Audio458550.this.audioService.getPosition();
					if (position != -1)
					{
						Audio458550.this.seekBar.setProgress(position);
						Audio458550.this.setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						Audio458550.this.seekBar.setProgress(position);
						Audio458550.this.setCurrentTimeText("0:00");
				    }
				
					if (Audio458550.this.audioService.isPlaying())
					{
						Audio458550.this.seekBar.postDelayed(Audio458550.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Each run toggles the visibility of the current-time text. stopBlinking leaves it visible.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
	    // blinkVisible starts false, so the first tick hides the time and the next one shows it.
	    public void run()
	    {
	    	if (currentTimeView != null)
	    	{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
	    }
	});
	
	void stopBlinking()
	{
    	// Does nothing until the time view has been found.
    	if (this.progressBlinker != null && this.currentTimeView != null)
    	{
			this.progressBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean blinkVisible = false;
	
	private void refreshPlayerUi()
	{
		int position;
		
		// The seek bar is looked up on each call and nothing happens without it. When the service
		// plays this list the bar is enabled and set from the service's duration and position, the
		// updater is posted while playing, and the buttons follow; otherwise the controls are
		// zeroed, the placeholder is shown and the rows are redrawn.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (this.audioService != null && this.isPlayingThisPlaylist())
			{
				this.seekBar.setEnabled(true);
				
				if (this.audioService.hasTrack())
				{
					this.seekBar.setMax(this.audioService.getDuration());
					
					// The title is replaced only when there is no view yet or the line shows
					// nothing or the placeholder, so an error message already shown is kept.
					if (this.trackTitleView == null
					    ||
					    this.statusText == null
					    ||
					    this.statusText.equals(this.getString(R.string.no_track)))
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					
					position = this.audioService.getPosition();
					// -1 means the service has no position yet, shown as 0:00.
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					
					position = this.audioService.getDuration();
					if (position != -1)
					{
						this.setTotalTimeText(TimeFormat.format(position));
					}
					else
					{
						this.setTotalTimeText("0:00");
					}
					
					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				// A new listener is set on each refresh; only user drags seek, and only while this
				// list is playing, though the time text follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && Audio458550.this.audioService != null)
						{
							if (Audio458550.this.isPlayingThisPlaylist())
								Audio458550.this.audioService.seekTo(progress);
							Audio458550.this.setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				
				this.updatePlayPauseButtons(false);
				
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				
				this.setTrackTitle(this.getString(R.string.no_track));
				
				this.stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		Intent intent;
		
		if (v == null)
			return;
		
		switch(v.getId())
		{
			case R.id.play:
				// Play hands this screen's list to the service and starts its current index, or 0
				// with no list.
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.queueIndex = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex(): 0);
					intent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
				}
				break;
				
			case R.id.pause:
				if (this.audioService != null)
				{
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
				
			case R.id.stop:
				if (this.audioService != null)
				{
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
				
			case R.id.prev:
				// Previous and next go to the service while it plays this list; otherwise they
				// only move this list's current index and redraw, so the marked row changes
				// without starting playback.
				if (this.isPlayingThisPlaylist())
				{
					intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.next:
				if (this.isPlayingThisPlaylist())
				{
					intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null)
				{
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.indicator_shuffle:
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// mode.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								this.getString(R.string.audio_shuffle_is_off));
				}
				break;
				
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
				// step.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isThisPlaylist;
		
		// Pause shows only when playing is true and the service plays this list; for example, a
		// playing service on another list leaves play visible and pause hidden.
		isThisPlaylist = playing && this.isPlayingThisPlaylist();
		
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		
		if (this.playButton != null)
		{
			if (isThisPlaylist)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		
		if (this.pauseButton != null)
		{
			if (isThisPlaylist)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		SharedPreferences prefs;
		Playlist audioPlaylist;
		
		// Audio managed list
		if (this.playlist != null)
		{
			// Applies the mode to this screen's list and to the service's list, updates the
			// indicator, stores the mode in preferences and shows the toast if there is text.
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}
		
		// Service's managed list
		audioPlaylist = null;
		if (this.audioService != null)
			audioPlaylist = this.audioService.getPlaylist();
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			// Shuffling the service's list is skipped when it already has this list's order, as
			// when it holds the very instance just shuffled, so the two do not end up in different
			// orders.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
			    &&
			    (this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist)))
				audioPlaylist.shuffle();
		}
		
		this.updateShuffleIndicator(shuffleMode);
		
		// Save to preferences
		prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREF_PLAYLIST_MODE_OPTIONS, shuffleMode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			this.showToast(toastText);
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		SharedPreferences prefs;
		
		// The service gets the mode through its setter while this list's field is set directly;
		// the stored preference is what getRepeatMode reads next.
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;

		this.updateRepeatIndicator(repeatMode);

		// Save to preferences
		prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREF_REPEAT_MODE_OPTIONS, repeatMode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			this.showToast(toastText);
	}
	
	private void applyThemeColor(int color)
	{
		// -1 means no color was given: the active color then comes from the toolbar theme's
		// primary color, or keeps its current value when the theme attribute does not resolve (id
		// 0). The inactive color is derived from the same theme, or equals the active one. Buttons
		// and texts take the active color; the shuffle and repeat indicators start inactive and
		// are re-tinted by their update methods.
		if (color == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(
				this, R.attr.toolbar_theme);
			
			// Take the color from the toolbar theme, if there is one
			if (toolbarThemeId != 0)
			{
				this.activeColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			this.activeColor = color;
		}
		
		this.inactiveColor = this.activeColor;
		
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(
				this, R.attr.toolbar_theme);
			
		// Derive the color for inactive indicators from the toolbar theme
		if (toolbarThemeId != 0)
		{
			this.inactiveColor = ThemeUtils.getInactiveColor(
				ThemeUtils.createThemedContext(this, toolbarThemeId),
				this.activeColor);
		}
		
		ImageView view;
		
		view = (ImageView)this.findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(this.activeColor,PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)this.findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(this.activeColor,PorterDuff.Mode.SRC_IN);
		
		TextView textView;
		
		textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.activeColor);
		
		textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.activeColor);
		
		view = (ImageView)this.findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(this.activeColor,PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)this.findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(this.activeColor,PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(this.inactiveColor,PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(this.inactiveColor,PorterDuff.Mode.SRC_IN);
		
		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.activeColor);
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView;
		
		imageView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			// SHUFFLE only re-tints the current drawable with the active color; other modes
			// restore the shuffle drawable with the inactive color.
			switch(shuffleMode)
			{
				case SEQUENTIAL:
						imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case SHUFFLE:
						imageView.setColorFilter(this.activeColor,PorterDuff.Mode.SRC_IN);
					break;
				
				default:
						imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView;
		
		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat
			// drawable with the active color; OFF and any other value use it with the inactive
			// color.
			switch(repeatMode)
			{
				case OFF:
						imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ONE_TRACK:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.activeColor,PorterDuff.Mode.SRC_IN);
					break;
				
				case ALL_TRACKS:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor,PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		
		// Maps the three RingtoneManager types to display names; any other type throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return this.getString(resId);
	}
	
	private void setRingtone(int index, final int ringtoneType)
	{
		// Checks run in order: external storage mounted, a playlist, a valid row, not a live
		// stream, and for a ringtone a phone radio; each failure shows a toast. The work is done
		// by SetRingtoneService, which gets the item, the playlist folder and the type.
		String stateString = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(stateString))
		{
			if (this.playlist != null)
			{
				final AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(
							this,
							this.getString(
								R.string.unable_to_set_live_stream,
								this.getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						
						return;
					}
					
					if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						
						return;
					}
					
					Intent intent;
					
					intent = new Intent(Audio458550.this, SetRingtoneService.class);
					intent.putExtra("com.b.t.s.android.maker.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.b.t.s.android.maker.SetRingtoneService.AUDIO_FOLDER", Audio458550.this.playlist.folder);
					intent.putExtra("com.b.t.s.android.maker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					Audio458550.this.startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused so quick changes replace the text instead of queueing several
			// toasts.
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(int mode, int track)
	{
		// The mode and track are stored first because the answer comes back in onActivityResult
		// after the system settings screen closes. OK opens the write-settings screen for this
		// package with request code 50; cancel, back or any other answer drops the pending
		// request.
		this.pendingRequestCode = mode;
		this.pendingTrack = track;
		
		this.showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent;

					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.b.t.s.android.maker"));
							Audio458550.this.startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							Audio458550.this.pendingRequestCode = -1;
							Audio458550.this.pendingTrack = -1;
							break;

						default:
							Audio458550.this.pendingRequestCode = -1;
							Audio458550.this.pendingTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio458550.this.pendingRequestCode = -1;
					Audio458550.this.pendingTrack = -1;
				}
			});
	}
	
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and tells them apart by which.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void startSetSound(int mode, int track)
	{
		// Needs external storage write permission. Without it the mode is the request code, so
		// onRequestPermissionsResult knows the sound type, and the track waits in pendingTrack; a
		// confirm dialog comes first when a rationale is due. With the permission held, the sound
		// is set at once and the pending fields are cleared.
		this.pendingRequestCode = mode;
		this.pendingTrack = track;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously -- don't block this thread!
				this.showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio458550.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio458550.this.pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									Audio458550.this.pendingRequestCode = -1;
									Audio458550.this.pendingTrack = -1;
									break;

								default:
									Audio458550.this.pendingRequestCode = -1;
									Audio458550.this.pendingTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio458550.this.pendingRequestCode = -1;
							Audio458550.this.pendingTrack = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (mode)
			{
				case PERMISSION_REQUEST_READ_FILES_FOR_RINGTONE:
					this.setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case PERMISSION_REQUEST_READ_FILES_FOR_NOTIFICATION:
					this.setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case PERMISSION_REQUEST_READ_FILES_FOR_ALARM:
					this.setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			this.pendingRequestCode = -1;
			this.pendingTrack = -1;
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 are the modes startSetSound sent; a grant sets that sound for pendingTrack,
        // a denial does nothing, and the pending fields are cleared afterwards in each case.
        switch (requestCode)
        {
	        case PERMISSION_REQUEST_READ_FILES_FOR_RINGTONE:
	        {
	            // An empty result array, as when the request was interrupted, counts as a denial.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
					this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
	            }
	            else
	            {
	            	// Do nothing
	            }
	            break;
	        }
	        
	        case PERMISSION_REQUEST_READ_FILES_FOR_NOTIFICATION:
	        {
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
					this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            else
	            {
	            	// Do nothing
	            }
	            break;
	        }
	        
	        case PERMISSION_REQUEST_READ_FILES_FOR_ALARM:
	        {
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
					this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
	            }
	            else
	            {
	            	// Do nothing
	            }
	            break;
	        }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
	    }
	    
	    this.pendingRequestCode = -1;
		this.pendingTrack = -1;
	}
	
	private static boolean enabled = true;
	/**
	 * Sound request waiting on a permission answer, -1 when none; both are saved with the screen
	 * because the answer can arrive after the activity is recreated.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrack = -1;
	
	/**
	 * Keys in the named preferences file from getPrefs.
	 */
	private static final String PREF_REPEAT_MODE_OPTIONS = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE_OPTIONS = "PLAYLIST_MODE";
	
	/**
	 * Permission request codes that double as the sound mode passed to startSetSound; 50 marks the
	 * write-settings screen in onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_READ_FILES_FOR_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_READ_FILES_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_READ_FILES_FOR_ALARM = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Context menu group ids; the group picks the action in onContextItemSelected while the item
	 * id carries the track position.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	
	private static final int MENU_GROUP_TRACK_INFO = 6;
	
	private static final int MENU_GROUP_CACHE_PLAY = 11;
	private static final int MENU_GROUP_CACHE_ADD = 12;
	private static final int MENU_GROUP_CACHE_REFRESH = 13;
	
	private static final int MENU_GROUP_ITEM_PLAY = 14;
	private static final int MENU_GROUP_ITEM_START = 15;
	private static final int MENU_GROUP_ITEM_PAUSE = 16;
	private static final int MENU_GROUP_ITEM_STOP = 17;
	private static final int MENU_GROUP_ITEM_RESTART = 18;
	
	private static final int MENU_GROUP_CACHE_REMOVE = 19;
}
