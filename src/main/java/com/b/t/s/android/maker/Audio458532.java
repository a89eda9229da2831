/*
 * Runs a music screen that lists a playlist, controls an audio player service and shows each
 * track's download state from an audio cache service. onCreate builds the list from resource
 * arrays, or asks a playlist manager service to load or expand it; the finished list comes back
 * through PlaylistManagerReceiver. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes all of it in reverse. Playback commands go to the player as
 * started-service intents, while the screen follows the player through state, position and
 * now-playing broadcasts. The shared `playlist` field is the list every control, menu and
 * background task reads.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * The activity acts as its own listener for control-button clicks, for row taps and for row
 * context menus coming from PlaylistAdapter. Every row action is keyed by the adapter position,
 * which doubles as the playlist index.
 */
public class Audio458532 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, 
    PlaylistAdapter.OnItemContextListener
{
    /**
     * Text shown in the track-info dialog. It is filled just before showDialog(TRACK_INFO_DIALOG),
     * read in onPrepareDialog, and saved and restored through the instance bundle so a recreated
     * dialog shows the same values.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Vertical scroll of the track-info description. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog by a posted scroll.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be open. OK and cancel clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState look up its
     * child views.
     */
    private View trackInfoView;
    
    /**
     * True when the track list comes from the playlist manager rather than being built in place.
     * onRestart and onStop decide whether to reload or save based on it.
     */
    private boolean playlistExpandable;
    /**
     * Track to start once both the player and the list are ready; -1 means none. It is reset to -1
     * after the request is served in either onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played under the same readiness rules as autoPlayTrack. It is
     * consulted only when autoPlayTrack is negative.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when the menu has not been built or holds no refresh
     * action. startRefreshAnimation needs it in order to attach the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner that was asked for before the menu existed. onCreateOptionsMenu
     * starts the spinner when this is true.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action. It is true for lists the playlist manager
     * expands, and it survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    
    /**
     * The list this screen shows. It may be replaced by the player service's own instance
     * (onServiceConnected) or by the manager's loaded copy (PlaylistManagerReceiver), so other
     * code must not keep an old reference.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to tell a placeholder from real text.
     */
    private String statusText;
    
    /**
     * Play and pause share one slot. updatePlayPauseButtons shows exactly one of them when both
     * views exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Tint for active controls. applyThemeColors replaces it with a theme or swatch colour, and
     * inactiveColor is then derived from it.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    
    /**
     * True only between onServiceConnected and either disconnect or onStop. bindRequested covers
     * the gap between the bind call and the connection.
     */
    private boolean playerBound = false;
    /**
     * Set from bindService's return value in onStart and again on connection, so onStart does not
     * bind twice while the connection is still pending.
     */
    private boolean cacheBound = false;
    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected. Each menu entry is
     * both added and handled only when its switch is true; shareAsAction decides whether share
     * sits on the toolbar or is removed from it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    
    /**
     * Player reached through the bound connection. It is null before connection and after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects; nothing else in this class reads it.
     */
    private AudioCacheApi cacheState;
    /**
     * Connection to the player. On connect it settles which playlist instance both sides use,
     * serves any pending autoplay request and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // The binder hands back a reference that can yield null, which is why the checks that
            // follow test audioService before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get(); 
            playerBound = true;
            // Runs before the playlist is reconciled, so the seek bar reflects whatever the
            // service was already playing.
            updatePlayerUi();

            // A player paused on this list makes the time label blink, just as a Paused state
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && 
                    audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list is replaced by ours, while a non-empty one is
                // kept.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already holds an equivalent list, this screen adopts the
                    // service's instance. Both sides then share one current index and one shuffle
                    // order, and the adapter is pointed at it as well.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = 
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has nothing to play, so it is given our list. These queue and
                    // auto-start settings are applied every time this class hands the service a
                    // playlist.
                    audioService.setPlaylist(playlist);

                    audioService.queueIndex = 0;
                    audioService.setAutoStart(false);
                }
                
                // Autoplay is served here only when the list already exists. Otherwise
                // refreshPlaylistView serves it once the list arrives. Both places clear the
                // request so it runs just once.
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
            
            // The indicators are drawn again after connecting, because loadRepeatMode and
            // loadShuffleMode can fall back to the service's modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            playerBound = false;
        }
    };
    
    /**
     * Connection to the audio cache. On connect it prepares the cache records and starts
     * CacheSyncTask, which needs both the playlist and this service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get(); 
            cacheBound = true;
            // switchTo runs before mergeAndDelete, and both run before the sync task, so the task
            // reads records that have already been merged.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio458532_cache.dat");
            // The cache's records are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity through this field rather than as an inner-class
            // reference, so it must be set before execute.
            cacheSyncTask.activity = Audio458532.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            // Clearing the bound flag lets the next onStart bind again.
            cacheBound = false;
            cacheState = null;
        }
    };
    
    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                        blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Phase of the blink. Visibility is set from the current value before the value is flipped.
     */
    private boolean blinkOn = false;
    
    /**
     * Main-thread handler that defers dialog changes until the current dialog callback has
     * returned.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the player position once a second while it plays, and stops rescheduling itself as
     * soon as isPlaying is false. updatePlayerUi and the Playing state broadcast post it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run() 
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // -1 means the player has no position. The bar is still given -1 while the
                    // label reads 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        // It is posted on the seek bar view, so it only runs while that view is
                        // attached.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            } 
        }
        
    };
    
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop. A
     * null field means the receiver is not registered, which keeps onStart from registering it
     * twice.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * App label resource used in share text. -1 means it has not been resolved yet.
     */
    int labelId = -1;
    
    /**
     * Display rotation captured in onCreate; no other method in this class reads it.
     */
    private int displayRotation = -1;
    
    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop need the bound player,
     * while previous and next fall back to moving the local cursor when the player is not on this
     * list.
     */
    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            int id = button.getId();
            
            // Play hands the player this screen's list and then sends a play intent for the list's
            // current index. With no list, index 0 is sent.
            if (id == R.id.play)
            {
                if (audioService == null)
                    return;
                
                // Set the playlist.
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                
                // Start playing the track.
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra(EXTRA_TRACK_INDEX, 
                        playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(i);
                
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
            else if (id == R.id.pause)
            {
                if (audioService == null)
                    return;
                
                Intent i = new Intent(audioService.getPauseAction(), null, 
                        this, audioService.getClass());
                startService(i);
            }
            else if (id == R.id.stop)
            {
                if (audioService == null)
                    return;
                
                Intent i = new Intent(audioService.getStopAction(), null, 
                        this, audioService.getClass());
                startService(i);
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent i = new Intent(audioService.getPrevAction(), null, 
                            this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent i = new Intent(audioService.getNextAction(), null, 
                            this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    
    /**
     * Starts the track at an adapter position. The list's current index is set first, so the rows
     * and the play intent agree, and then the player receives the list and a play intent with that
     * index.
     */
    private void playTrack(int adapterPosition)
    {
        if (playlist != null)
            playlist.setCurrentIndex(adapterPosition);
        
        PlaylistAdapter adapter = 
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audio = null;
        if (adapter != null)
            audio = adapter.getItem(adapterPosition);
        // A position the adapter cannot resolve stops here, after the current index has already
        // been set but before the player is touched.
        if (audio == null)
            return;
        
        if (audioService != null)
        {
            // Set the playlist.
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoStart(false);
            
            // Start playing the track.
            Intent i = new Intent(audioService.getPlayAction(), null, 
                    this, audioService.getClass());
            i.putExtra(EXTRA_TRACK_INDEX, adapterPosition);
            startService(i);
            
            // Clearing the cached title view makes updatePlayerUi replace the title with the
            // player's now-playing text.
            trackTitleView = null;
            if (!playerBound)
            {
                // bindRequested is set before bindService, so onStart does not issue a second bind
                // while the connection is pending. The play intent doubles as the bind intent.
                bindRequested = true;
                bindService(i, playerConnection, 
                        Context.BIND_AUTO_CREATE); 
            }
            else
                updatePlayerUi();
        }
    }
    
    /**
     * Applies a repeat mode in the same order every time: player, list, indicator, saved
     * preference, and finally an optional toast. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(value);
        if (playlist != null)
            playlist.repeatMode = value;
        
        updateRepeatIndicator(value);
        
        // Save the setting.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, value.name());
                // commit writes synchronously, so the next loadRepeatMode call sees the new value.
                editor.commit();
            }
        }
        
        // Show a toast.
        if (msg != null && msg.length() != 0)
            showToast(msg);
    }
    
    /**
     * Applies a shuffle mode to this list and to the player's list. Both are reshuffled when
     * shuffle turns on.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist servicePlaylist = audioService != null ? 
                audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = value;
            // The player's list is reshuffled only when its order differs from ours. When
            // onServiceConnected has made both fields point at one instance, this avoids shuffling
            // it a second time.
            if (value == Playlist.ShuffleMode.SHUFFLE && 
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        
        updateShuffleIndicator(value);
        
        // Save the setting.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, value.name());
                editor.commit();
            }
        }
        
        // Show a toast.
        if (msg != null && msg.length() != 0)
            showToast(msg);
    }
    
    /**
     * Chooses the repeat icon and tint: OFF shows the plain icon inactive, ONE_TRACK shows the
     * single-track icon active, and ALL_TRACKS shows the plain icon active. The final
     * setColorFilter applies the chosen colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color = 0;
            switch (repeatMode)
            {
            case OFF:
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }
            case ONE_TRACK:
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            }
            case ALL_TRACKS:
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            }
            // Any other value returns early with the plain icon tinted inactive.
            default:
            {
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, 
                        android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
            }
            
            repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Tints the shuffle indicator. SHUFFLE keeps whatever drawable is already set and only
     * switches the tint to active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color = 0;
            switch (shuffleMode)
            {
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, 
                        android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            }
            
            shuffleIndicator.setColorFilter(color, 
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Records the text first, so statusText holds it even when the view is missing, and then looks
     * the view up lazily. onStop clears the cached view to force a fresh lookup.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = 
                    (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    /**
     * The time label is looked up lazily. Once found it stays cached, and stopBlinking needs that
     * cached view to reset visibility.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = 
                    (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = 
                    (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    
    /**
     * Returns true when the TelephonyManager is missing or reports a phone type other than NONE.
     * The ringtone option is offered only when this is true.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tel = 
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio458532_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    /**
     * parentChecker is shared statically between instances.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Sets up the views, restores saved state, reads the autoplay request and then obtains the
     * list. The list is built in place, loaded or expanded through the manager, or left to the
     * manager when it is already working.
     */
    @Override 
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // broadcastManager is needed by onStart and onStop, so it is created before anything else.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio458532_activity_title);
        
        // Find and/or inflate the music controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
        // onToolbarSwatchReady looks the controls up by that id.
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        // Buttons are cached in fields for updatePlayPauseButtons. The other controls only need
        // their listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
        
        // The layout must contain this recycler, because it is used here without a null check.
        recyclerView = 
                (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Resolved once per instance; -1 is the unset marker.
        if (labelId == -1)
            labelId = AppLabel.getDefault(this);
        
        // True when a track-info fetch was in progress before recreation. It then makes the load
        // below pass a maximum age of 0.
        boolean needTrackInfo = false;
        // Reads back every value that onSaveInstanceState writes. Missing keys give false, null, 0
        // or the -1 defaults written here.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingPermissionRequest = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
            gettingTrackInfo = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            needTrackInfo = gettingTrackInfo != null;
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Only a saved title is written back to the view; a fresh start keeps the layout's
            // text.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        
        // Override the track index with the autoplay preference (if any).
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no autoplay. A value of 0 or more is played once the player is bound and
            // the list is ready. A recreated screen takes the value it saved, so no request is
            // served twice.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending is false at every start; only autoPlayTrack carries a request.
        autoPlayPending = false;
        
        // Check for a saved playlist, or expand it from the asset folder.
        if (!Audio458532_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable list is loaded from the manager's saved file. The maximum age is one
            // day unless a track-info dialog is showing or pending, in which case 0 is passed.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio458532_track_types, 
                    R.array.Audio458532_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !needTrackInfo ? ONE_DAY_MILLISECS : 0);
            }
            else
            {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and the saved modes, then shown at once.
                Playlist.PlaylistExpander expander = 
                        new Playlist.PlaylistExpander(this);
                expander.key = CONTEXT_ID;
                expander = expander.withResources(this, R.array.Audio458532_track_files, 
                    R.array.Audio458532_track_titles, 
                    R.array.Audio458532_track_descriptions, 
                    R.array.Audio458532_track_types);
                
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, a fresh start works out the flags itself, whereas a
            // recreated screen already restored them from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio458532_track_types, 
                    R.array.Audio458532_track_files);
                needRefreshAction = playlistExpandable;
            }
    
            // An expansion under way shows the spinner. startRefreshAnimation defers it until the
            // menu exists.
            if (Audio458532_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        
        // Set the volume control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
                
        // Rotation of the default display, stored in displayRotation.
        Display display = 
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        
        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }
    
    /**
     * Sets the control colours. -1 resolves the active colour from the toolbar theme attribute,
     * and any other value is used as given. The inactive colour is then derived from the active
     * one.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, activeColor keeps its previous value.
            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = themeColor;
            }
        }
        else
            activeColor = themeColor;

        // Inactive equals active unless the toolbar theme provides its own inactive shade.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        
        // These locals share names with the fields, so the cached field views are neither read nor
        // replaced here.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, 
                    android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, 
                    android.graphics.PorterDuff.Mode.SRC_IN);
        
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, 
                    android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, 
                    android.graphics.PorterDuff.Mode.SRC_IN);
        // Both indicators start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator recolour them for the current mode.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, 
                    android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, 
                    android.graphics.PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }
    
    /**
     * Creates the two managed dialogs. TRACK_INFO_DIALOG keeps its inflated content in
     * trackInfoView, and onPrepareDialog fills it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        default:
            return super.onCreateDialog(id);
        case TRACK_INFO_DIALOG:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);
            Dialog trackInfoDialog = 
                    new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, 
                            new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            return trackInfoDialog;
        }
        case GETTING_TRACK_INFO_DIALOG:
        {
            // Indeterminate progress while track info is fetched. The fetch itself starts in
            // onPrepareDialog, not here.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog) 
                {
                    // Cancelling stops the running fetch and clears gettingTrackInfo. removeDialog
                    // discards the dialog so it is rebuilt next time.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        
                        gettingTrackInfo = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            return progressDialog;
        }
        }
    }

    /**
     * Fills the track-info dialog from the trackX fields, or, for the progress dialog, starts the
     * fetch for gettingTrackInfo. It runs on every show, including the show Android repeats after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        default:
            return;
        case TRACK_INFO_DIALOG:
        {
            // Nothing is filled unless the dialog is meant to be open and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;
                    
            TextView titleText = 
                    (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // A null or empty title shows the track_has_no_title string.
                titleText.setText(trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle : getString(R.string.track_has_no_title));
            }
            
            View artistHeading = 
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = 
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = 
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional section is shown or hidden as a group of heading, divider and text. An
            // empty value hides all three.
            if (trackArtist != null && trackArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                    
                if (artistText != null)
                {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                    
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            
            View albumHeading = 
                    trackInfoView.findViewById(R.id.album_heading);
            View albumLine = 
                    trackInfoView.findViewById(R.id.album_line);
            TextView albumText = 
                    (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                    
                if (albumText != null)
                {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                    
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            
            View yearHeading = 
                    trackInfoView.findViewById(R.id.year_heading);
            View yearLine = 
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearText = 
                    (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                    
                if (yearText != null)
                {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                    
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            
            View shoutcastHeading = 
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = 
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = 
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                    
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                    
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            
            View descriptionHeading = 
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = 
                    trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = 
                    (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                    
                if (descriptionText != null)
                {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    
                    ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the new text is laid out. Before
                        // layout the view has no height to scroll within.
                        scrollView.post(
                                new Runnable() 
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                    
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
            break;
        }
        // Starts the metadata fetch. Live items go to a network fetch, files and assets go to
        // local readers, and every path ends in showDialog(TRACK_INFO_DIALOG) through a listener
        // or showTrackInfoDialog.
        case GETTING_TRACK_INFO_DIALOG:
        {
            AudioItem item = gettingTrackInfo;
            if (item == null)
            {
                // With nothing to fetch, removal is posted rather than done here, because this
                // method runs while the dialog is being shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                return;
            }
            
            if (item.source.isLive())
            {
                // A live item whose URI equals lastBadHtml skips the fetch and goes straight to a
                // dialog with empty stream info. A null URI takes that path too.
                if (differsFromLastBad(item.uri))
                {
                    gettingTrackInfo = item;
                    
                    // Set up the fetch listener
                    ShoutcastFetchTask.MetadataListener listener = 
                            new Audio458532_ShoutcastCallback(this, item);
                    
                    ShoutcastFetchTask fetchTask = 
                            new ShoutcastFetchTask(listener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[] { item.uri });
                }
                else
                {
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                }
            }
            else
            {
                gettingTrackInfo = item;
                
                // Captured by the listener and by the failure runnable below.
                final AudioItem itemCopy = item;
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo result)
                    {
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        
                        // Defaults come from the playlist item. A non-null result replaces album,
                        // artist and year outright, but replaces the title only when its title is
                        // non-empty.
                        trackTitle = itemCopy.title;
                        trackAlbum = "";
                        trackArtist = "";
                        trackYear = "";
                        if (result != null)
                        {
                            if (result.title != null && result.title.length() > 0)
                                trackTitle = result.title;
                            trackAlbum = result.album;
                            trackArtist = result.artist;
                            trackYear = result.year;
                        }
                        trackShoutcast = "";
                        trackDescription = itemCopy.description;
                        trackInfoScrollY = 0;
                        
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };
                
                // Try to get the metadata for the file.
                if (item.isAsset())
                {
                    // Asset file.
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                        String name = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            name = folder + "/" + name;
                        
                        // openFd throws IOException for a missing asset, and the catch below
                        // handles it.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
                    }
                    catch (IOException e)
                    {
                        // On failure the dialog still opens, with the item's own title, because
                        // showTrackInfoDialog treats null info like empty info.
                        e.printStackTrace();
                        trackInfoTask = null;

                        gettingTrackInfo = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                
                                    showTrackInfoDialog(itemCopy, null);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Local file.
                    FileMetadataTask task = new FileMetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                }
            }
            break;
        }
        }
    }
    
    /**
     * Binds the player, registers the four receivers, binds the cache and refreshes the controls.
     * onStop undoes each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Get the preferred usage mode.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the audio service.
        if (!playerBound && !bindRequested)
        {
            bindRequested = true;
            Intent i = new Intent(ACTION_AUDIO_START, null, this, 
                    AudioService.class);
            i.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register a receiver for player notifications.
        if (stateReceiver == null)
        {
            // All five player broadcasts go to one receiver, which dispatches on the action.
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = 
                    new AudioServiceReceiver();
            if (stateReceiver != null)
            {
                broadcastManager.registerReceiver(
                        stateReceiver, filter);
            }
        }
        
        // Register a receiver for ringtone setting.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = 
                    new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // Register a receiver for playlist loading/saving.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = 
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Register a receiver for the cache states of the tracks.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_CACHE_STATUS_CHANGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        // Bind to the audio cache service; see cacheConnection.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), 
                    cacheConnection, Context.BIND_AUTO_CREATE);
        
        updatePlayerUi();
    }
    
    /**
     * True when the player is bound and holds a list matching this screen's list. Many controls
     * change their behaviour on this test.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && 
                playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * Shows pause when `visible` is true and play otherwise. visible is forced to false unless the
     * player is on this list, so a player busy with another list leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        visible = visible && isPlayingCurrentPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Syncs the seek bar, times, title and buttons with the player. It looks the seek bar up again
     * on each call and does nothing if the layout lacks one.
     */
    private void updatePlayerUi()
    {
        seekBar = 
                (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            
            if (audioService.hasTrack())
            {
                // The bar's range is the track duration. Positions from the player and from
                // POSITION_CHANGED broadcasts use the same unit.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced by the player's text only when no title view is cached, no
                // text is recorded, or the text is the no_track placeholder. Error messages set by
                // the receiver therefore stay.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                
                int time = audioService.getDuration();
                if (time != -1)
                {
                    setTotalTime(TimeFormat.format(time));
                }
                else
                    setTotalTime("0:00");
                
                // Position polling starts only while playing. progressRunnable keeps itself going
                // from there.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }
            
            // The listener is replaced on each call. Seeks reach the player only while it still
            // holds this list, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
        
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) 
                {
                }
        
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) 
                {
                }
            });
                
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Reset UI
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            
            // Set the track time.
            setCurrentTime("0:00");
            setTotalTime("0:00");
            
            // Set the track title.
            setTrackTitle(getString(R.string.no_track));
        
            stopBlinking();
            
            RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
    
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }
    
    /**
     * Stops the blinker and forces the time label visible, since the blink may have left it
     * hidden. It does nothing until the time label has been looked up.
     */
    void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            // Stop the blinker.
            blinker.stop();
            
            // Make the time label visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    
    /**
     * A path counts only when the cache service is bound, the path is non-empty and the file
     * exists. CacheSyncTask uses this to check the cache's downloaded flags.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && 
                fileName.length() > 0 && 
                new File(fileName).exists();
    }
    
    private static String getEventName()
    {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }
    
    /**
     * Before Android 6.0 the system settings permission is granted at install. From 6.0 on, the
     * user grants it on a settings screen.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }
    
    /**
     * Maps the three sound types to display names for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int stringId;
        switch (type)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case RINGTONE_TYPE:
            stringId = R.string.ringtone;
            break;
        case NOTIFICATION_TYPE:
            stringId = R.string.notification_sound;
            break;
        case ALARM_TYPE:
            stringId = R.string.alarm_sound;
            break;
        }
        return getString(stringId);
    }
    
    /**
     * Checks in order that external storage is mounted, a list exists, the position resolves to an
     * item, the item is not a live stream, and a phone exists for ringtones. Each failed check
     * shows a toast and returns.
     */
    private void setSystemSound(int adapterPosition, int soundType)
    {
        // Verify the external storage state.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
    
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = (playlist != null && 
                playlist.isValidIndex(adapterPosition)) ? 
                playlist.getItem(adapterPosition) : null;
        if (item == null)
        {
            Toast.makeText(
                    this, R.string.error_could_not_get_selected_item, 
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        
        // Verify the device phone capabilities.
        if (!hasTelephony() && soundType == RINGTONE_TYPE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                     Toast.LENGTH_LONG).show();
            return;
        }
            
        // Start a service to set the system ringtone.
        Intent i = new Intent(this, SetRingtoneService.class);
        // The item, its folder and the sound type travel as extras, and the ringtone service does
        // the work. Its outcome comes back as RINGTONE_SET or RINGTONE_ERROR.
        i.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
        i.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, 
                playlist.folder);
        i.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, soundType);
        startService(i);
    }
    
    /**
     * Runs the set-as action once storage write permission is held. The request and position are
     * stored first, so the rationale dialog and onRequestPermissionsResult know what to finish.
     */
    private void setAsWithPermission(int requestCode, int adapterPosition)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = adapterPosition;
        
        if (ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                PackageManager.PERMISSION_GRANTED)
        {
            // Check to see if should show a rationale for this
            // permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The request code is the stored pending request, which equals
                            // requestCode, so onRequestPermissionsResult routes the answer to the
                            // right sound type.
                            ActivityCompat.requestPermissions(
                                    Audio458532.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            // Declining clears the pending request, so onActivityResult cannot
                            // replay it.
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        }
                    }
                }, new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission is already held, so the action runs at once and the pending fields are
            // cleared.
            switch (requestCode)
            {
            case REQUEST_RINGTONE:
                setSystemSound(adapterPosition, RINGTONE_TYPE);
                break;
            case REQUEST_NOTIFICATION:
                setSystemSound(adapterPosition, NOTIFICATION_TYPE);
                break;
            case REQUEST_ALARM:
                setSystemSound(adapterPosition, ALARM_TYPE);
                break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Finishes a pending set-as after the permission prompt. Only the first result is checked
     * because a single permission was requested, and the pending fields are cleared for every
     * request code, granted or not.
     */
    @Override 
    public void onRequestPermissionsResult(int requestCode, 
            String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_RINGTONE:
        {
            if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingTrackIndex, RINGTONE_TYPE);
            break;
        }
        case REQUEST_NOTIFICATION:
        {
            if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingTrackIndex, NOTIFICATION_TYPE);
            break;
        }
        case REQUEST_ALARM:
        {
            if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingTrackIndex, ALARM_TYPE);
            break;
        }
        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, 
                    grantResults);
            break;
        }
        }
        
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Asks the user, through a confirm dialog, to open the system write-settings screen for this
     * package. The answer returns through onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int requestCode, int adapterPosition)
    {
        // Save the data.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = adapterPosition;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI names the screen's own package, so it has to match the
                    // application id.
                    intent.setData(Uri.parse("package:com.b.t.s.android.maker"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                }
            }
        }, new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * After the write-settings screen, a granted permission resumes the stored set-as through
     * setAsWithPermission, which may still ask for storage permission. A refusal clears the
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int 
            resultCode, Intent data)
    {
        switch (requestCode)
        {
        default:
        {
            break;
        }
        case REQUEST_WRITE_SETTINGS_PERMISSION:
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    setAsWithPermission(pendingPermissionRequest, pendingTrackIndex);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll and player state each time the screen leaves the foreground.
     */
    @Override 
    protected void onPause()
    {
        super.onPause();
        
        savePlaybackState();
        
        retainingConfig = false;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes every value that onCreate reads back from the bundle. The key strings on both sides
     * must stay equal.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // Stored only when a fetch is pending. getParcelable then returns null in onCreate, which
        // means no fetch.
        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putInt("PermissionRequestCode", pendingPermissionRequest);
        savedInstanceState.putInt("PermissionTrackIndex", pendingTrackIndex);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open. Otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollable = trackInfoView.findViewById(R.id.scrollview);
            if (scrollable != null)
            {
                trackInfoScrollY = scrollable.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        
        savedInstanceState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }
    
    /**
     * Inflates the list menu, then either pins share to the toolbar or removes it. Refresh is kept
     * only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        
        if (needRefreshAction)
        {
            // Keeps the refresh item for the spinner and starts any spinner that was deferred
            // while the menu did not exist.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Named preferences holding the repeat and shuffle modes. savePlaybackState and
     * refreshPlaylistView use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, 
                MODE_PRIVATE);
    }
    
    /**
     * Applies the colour drawn from the toolbar image. -1 leaves the controls' background
     * unchanged, but the colours are still reapplied with darkMutedColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int darkMutedColor)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout controlsLayout = 
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(swatchColor);
        }
        applyThemeColors(darkMutedColor);
    }
    
    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf never returns null, so the list and
     * player fallbacks are reached only when getPrefs gives null. A stored name that is not a
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, 
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            return Playlist.RepeatMode.OFF;
        }
        else
            return mode;
    }
    
    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, 
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        else
            return mode;
    }

    /**
     * Puts a progress bar in the refresh item when the item exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        boolean delay = true;
        if (refreshItem != null)
        {
            delay = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, 
                    new android.widget.ProgressBar(this));
        }
        startProgressWhenReady = delay;
    }
    
    /**
     * Removes the spinner and clears any deferred start, so a later menu build does not show it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }
    
    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Coming back to an expandable list follows the manager's status: EXPANDED starts a new
     * expansion, and SAVED loads the file if it is at most one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Audio458532_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }
    
    /**
     * Releases what onStart took, in this order: saves the list, cancels the sync task, unbinds
     * the player, unregisters the receivers, unbinds the cache and then drops the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Save the playlist.
        if (playlistExpandable)
        {
            // No save is started while the manager is already saving or expanding.
            if (!Audio458532_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        
        // Cancel the sync task.
        if (cacheSyncTask != null)
        {
            // cancel(true) stops the loop between items through isCancelled, and it keeps
            // onPostExecute from redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service.
        if (playerBound || bindRequested)
        {
            // Also covers a bind that was requested but never connected, since bindService
            // registered the connection either way.
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        
        // Unregister receivers.
        if (stateReceiver != null)
        {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        // Reset fields.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    /**
     * Hands the list to the manager through its static slot before starting the save. The order
     * matters because the manager reads the list from that slot.
     */
    private void savePlaylist()
    {
        Intent i = new Intent(ACTION_PLAYLIST_SAVE, 
                null, this, Audio458532_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, 
                PLAYLIST_FILENAME);
        Audio458532_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Stores the first fully visible row and the list's player state and current index in the
     * activity's own preferences. NO_POSITION, as with an empty list, is stored as 0.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt(PREF_LIST_INDEX, listIndex);
                if (playlist != null)
                {
                    editor.putString(PREF_STATE, 
                                playlist.playerState.name());
                    editor.putInt(PREF_CURRENT_TRACK, 
                                playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }
    
    /**
     * Empty override that does not call the superclass.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Gives the adapter the current list, creating the adapter the first time, and scrolls to the
     * saved row. It then serves any autoplay request.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, 
                    this, this, playlist, 
                    R.layout.audio_list_row_audio458532));
        }
        else
        {
            PlaylistAdapter adapter = 
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        
        // Autoplay runs only when the player is stopped, or paused on a different list, so music
        // already playing is not interrupted. The request is cleared whether or not it ran.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlayerState.Stopped || 
                        (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
            
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlayerState.Stopped || 
                        (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Asks the manager to load the saved list file if it is no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent i = new Intent(ACTION_PLAYLIST_LOAD, 
                null, this, Audio458532_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, 
                PLAYLIST_FILENAME);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 
                maxAgeMillis);
        startService(i);
    }
    
    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. The
     * static slot is primed with an expander-built list carrying this screen's key, id and modes
     * before the service starts.
     */
    private void expandPlaylist()
    {
        // The intent is built on the application context and started with startService.
        Intent i = new Intent(ACTION_PLAYLIST_EXPAND, 
                null, getApplicationContext(), Audio458532_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = CONTEXT_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = getClass().getName();
        Audio458532_PlaylistManager.setCurrentPlaylist(expander.build());
        
        i.putExtra(EXTRA_FILES_RES_ID, 
                R.array.Audio458532_track_files);
        i.putExtra(EXTRA_TITLES_RES_ID, 
                R.array.Audio458532_track_titles);
        i.putExtra(EXTRA_DESCRIPTIONS_RES_ID, 
                R.array.Audio458532_track_descriptions);
        i.putExtra(EXTRA_TRACK_TYPES_RES_ID, 
                R.array.Audio458532_track_types);
        i.putExtra(EXTRA_FILENAME, 
                PLAYLIST_FILENAME);
        i.putExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                true);
        startService(i);
        
        startRefreshAnimation();
    }
    
    /**
     * Negative positions, such as NO_POSITION, are ignored. Any other tap plays that row.
     */
    @Override
    public void onItemClick(int adapterPosition)
    {
        if (adapterPosition < 0)
            return;
        playTrack(adapterPosition);
        
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the row menu. Every entry uses the adapter position as its item id and the action as
     * its group id, and onContextItemSelected reads both back.
     */
    @Override 
    public void onCreateContextMenu(ContextMenu menu, int adapterPosition)
    {
        if (playlist != null && playlist.isValidIndex(adapterPosition))
        {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, 
                        adapterPosition, 0, 
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // The ringtone entry needs the switch and a phone. Notification, alarm and share
            // entries need only their switches.
            if (ringtoneEnabled && hasTelephony())
                menu.add(GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            
            if (notificationEnabled)
                menu.add(GROUP_NOTIFICATION, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            
            if (alarmEnabled)
                menu.add(GROUP_ALARM, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            
            if (shareEnabled)
                menu.add(GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
            
            // Playback and the audio cache, groups 11 to 19 (see onContextItemSelected)
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(adapterPosition))
            {
                menu.add(GROUP_PAUSE, adapterPosition, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP_PLAYING, adapterPosition, 0, R.string.audio_context_menu_stop);
            }
            else if (audioService != null && audioService.isPlaying())
                menu.add(GROUP_PLAY_NOW, adapterPosition, 0, R.string.audio_context_menu_play_now);
            else
                menu.add(GROUP_PLAY, adapterPosition, 0, R.string.audio_context_menu_play);
            // Download entries appear only for cacheable items that are not live. Cancel
            // additionally needs the bound cache service.
            if (item != null && item.isCacheable() && !item.source.isLive())
            {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, adapterPosition, 0, 
                        R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, adapterPosition, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null)
                    menu.add(GROUP_CANCEL_DOWNLOAD, adapterPosition, 0, 
                            R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_DELETE, adapterPosition, 0, R.string.audio_context_menu_delete);
            }
            // Reset progress needs the player on this track or the cache's saved position.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(adapterPosition) || 
                    audioCacheService != null)
                menu.add(GROUP_RESET_TRACK_PROGRESS, adapterPosition, 0, 
                        R.string.audio_context_menu_reset_progress);
        }
    }
    
    /**
     * Runs the entry chosen in onCreateContextMenu. The item id carries the adapter position, and
     * -1 goes to the superclass.
     */
    @Override 
    public boolean onContextItemSelected(MenuItem item)
    {
        int adapterPosition = item.getItemId();
        if (adapterPosition == -1)
            return super.onContextItemSelected(item);
        
        switch (item.getGroupId())
        {
        default:
            return super.onContextItemSelected(item);
        // Showing the progress dialog starts the fetch, because onPrepareDialog reads
        // gettingTrackInfo.
        case GROUP_TRACK_INFO:
        {
            if (playlist == null)
                break;
            AudioItem audioItem = playlist.getItem(adapterPosition);
            if (audioItem == null)
                break;

            audioItem.source.isLive();
            gettingTrackInfo = audioItem;
            showDialog(GETTING_TRACK_INFO_DIALOG);
            break;
        }
        // Ringtone, notification and alarm share a path: the write-settings permission is needed
        // first, then storage permission through setAsWithPermission.
        case GROUP_RINGTONE:
        {
            if (!ringtoneEnabled)
                break;
            
            if (!canWriteSettings())
            {
                requestWriteSettingsPermission(REQUEST_RINGTONE, 
                        adapterPosition);
                return true;
            }
            
            setAsWithPermission(REQUEST_RINGTONE, adapterPosition);
            return true;
        }
        case GROUP_NOTIFICATION:
        {
            if (!notificationEnabled)
                break;
            
            if (!canWriteSettings())
            {
                requestWriteSettingsPermission(REQUEST_NOTIFICATION, 
                        adapterPosition);
                return true;
            }
            
            setAsWithPermission(REQUEST_NOTIFICATION, adapterPosition);
            return true;
        }
        case GROUP_ALARM:
        {
            if (!alarmEnabled)
                break;
            
            if (!canWriteSettings())
            {
                requestWriteSettingsPermission(REQUEST_ALARM, 
                        adapterPosition);
                return true;
            }
            
            setAsWithPermission(REQUEST_ALARM, adapterPosition);
            return true;
        }
        // Shares a text line built by describeTrack. If that returns empty text, a listening_to
        // line with the app label is used.
        case GROUP_SHARE:
        {
            if (!shareEnabled)
                break;
            
            Intent sendIntent = null;
            String trackName = "";
            if (this.playlist != null)
            {
                AudioItem track = this.playlist.getItem(
                        adapterPosition);
                if (track != null)
                {
                    trackName = describeTrack(track);
                    if (trackName.length() == 0)
                    {
                        trackName = getString(R.string.listening_to, 
                                        AppLabel.getLabel(this, labelId));
                    }
                    
                    sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                }
                else
                {
                    Toast.makeText(this, 
                            R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
            
            if (sendIntent != null)
                startActivity(sendIntent);
            break;
        }
        // Downloads a track and plays it when done. The play request is wrapped in a PendingIntent
        // that the cache service fires after the download.
        case GROUP_DOWNLOAD_AND_PLAY:
        {
            if (playlist == null)
                break;
            
            AudioItem audio = playlist.getItem(adapterPosition);
            if (audio == null || !audio.isCacheable() || audio.source.isLive())
                break;

            // Each PendingIntent gets its own request code from IdGenerator. With flags 0, an
            // existing PendingIntent matching intent and code would be returned with its old
            // extras, so distinct codes keep each download's play request separate.
            int id = IdGenerator.next();
            
            Playlist currentPlaylist = playlist;
            String title = audio.title;
            
            Intent playIntent = new Intent(ACTION_AUDIO_PLAY, 
                    null, this, AudioService.class);
            playIntent.putExtra(EXTRA_TRACK_INDEX, 
                    adapterPosition);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            if (currentPlaylist != null)
            {
                playIntent.putExtra(
                        EXTRA_PLAYLIST_ID, 
                        currentPlaylist.id);
            }
            playIntent.putExtra(
                    EXTRA_PLAYLIST_MANAGER_PREFIX, 
                    Audio458532_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
            {
                playIntent.putExtra(EXTRA_TITLE, 
                        title);
            }
            
            Intent loadIntent = Audio458532_PlaylistManager.createLoadIntent(
                    this, PLAYLIST_FILENAME);
            // The play intent also carries a load request for this list's file, so the player can
            // obtain the list when it fires.
            playIntent.putExtra(
                    EXTRA_PLAYLIST_LOAD_INTENT, 
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pi = PendingIntent.getService(this, id, 
                    playIntent, 0);
            if (pi == null)
            {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                        Toast.LENGTH_LONG).show();
                return true;
            }
            
            // A bound cache service takes the download directly. Otherwise the request is sent as
            // an ACTION_CACHE_DOWNLOAD intent carrying the same play request.
            if (audioCacheService != null)
            {
                // Use the cached file if possible.
                audioCacheService.download(audio.uri, false, true, pi);
            }
            else
            {
                // Start a background download
                Intent download = new Intent(
                        ACTION_CACHE_DOWNLOAD, 
                        null, getApplicationContext(), 
                        AudioCacheService.class);
                download.putExtra(EXTRA_FROM_URI, 
                        audio.uri);
                download.putExtra(EXTRA_AUTOPLAY, 
                        true);
                download.putExtra(
                        EXTRA_AUTOPLAY_INTENT, 
                        pi);
                startService(download);
            }
            
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            return true;
        }
        case GROUP_DOWNLOAD:
        {
            if (playlist == null)
                break;
            
            AudioItem audio = playlist.getItem(adapterPosition);
            if (audio == null || !audio.isCacheable() || audio.source.isLive())
                break;
            
            // Plain download uses the direct call when bound, or else an intent with autoplay
            // false.
            if (audioCacheService != null)
            {
                audioCacheService.downloadDefault(audio.uri);
                return true;
            }
            
            // Start a background download
            Intent download = new Intent(
                    ACTION_CACHE_DOWNLOAD, 
                    null, getApplicationContext(), 
                    AudioCacheService.class);
            download.putExtra(EXTRA_FROM_URI, 
                    audio.uri);
            download.putExtra(EXTRA_AUTOPLAY, 
                    false);
            startService(download);
            return true;
        }
        case GROUP_CANCEL_DOWNLOAD:
        {
            if (playlist == null || audioCacheService == null)
                break;
            
            AudioItem audio = playlist.getItem(adapterPosition);
            if (audio != null)
                audioCacheService.cancelDownload(audio.uri);
            break;
        }
        case GROUP_PLAY:
        case GROUP_PLAY_NOW:
        {
            playTrack(adapterPosition);
            
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            return true;
        }
        // Pause and stop act only when the player holds this list and the row is the current
        // track. The player's queue and auto-start settings are reset first.
        case GROUP_PAUSE:
        {
            if (audioService == null || playlist == null)
                break;
            boolean isCurrent = playlist.matches(audioService.getPlaylist());
            if (isCurrent && playlist.isCurrentIndex(adapterPosition))
            {
                audioService.queueIndex = 0;
                audioService.setAutoStart(false);
                
                Intent i = new Intent(audioService.getPauseAction(), null, 
                        this, audioService.getClass());
                startService(i);
            }
            break;
        }
        case GROUP_STOP_PLAYING:
        {
            if (audioService == null || playlist == null)
                break;
            boolean isCurrent = playlist.matches(audioService.getPlaylist());
            if (isCurrent && playlist.isCurrentIndex(adapterPosition))
            {
                audioService.queueIndex = 0;
                audioService.setAutoStart(false);
                
                Intent i = new Intent(audioService.getStopAction(), null, 
                        this, audioService.getClass());
                startService(i);
            }
            break;
        }
        // Resets the row's saved position. The current track is also sought to 0 on the player,
        // and the cache record is zeroed whenever the cache is bound.
        case GROUP_RESET_TRACK_PROGRESS:
        {
            if (audioService == null || playlist == null)
                break;
            
            boolean mustRefresh = false;
            boolean isCurrent = playlist.matches(audioService.getPlaylist());
            if (isCurrent && playlist.isCurrentIndex(adapterPosition))
            {
                audioService.queueIndex = 0;
                audioService.setAutoStart(false);
                
                audioService.seekTo(0);
                
                // Reset the audio cache as well.
                if (audioCacheService != null)
                    audioCacheService.setProgress(
                            playlist.getUri(adapterPosition), 
                            0);
                mustRefresh = true;
            }
            else
            {
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(
                            playlist.getUri(adapterPosition), 
                            0);
                    mustRefresh = true;
                }
            }
            
            // Rows are redrawn only when a position actually changed.
            if (mustRefresh)
            {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            break;
        }
        // Deletes the cached file, either directly or through an ACTION_CACHE_DELETE intent when
        // the cache is not bound.
        case GROUP_DELETE:
        {
            if (playlist == null)
                break;
            
            AudioItem audio = playlist.getItem(adapterPosition);
            if (audio != null)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(audio.uri);
                    
                    return true;
                }
                
                // Start a background delete
                Intent delete = new Intent(
                        ACTION_CACHE_DELETE, 
                        null, getApplicationContext(), 
                        AudioCacheService.class);
                delete.putExtra(EXTRA_FROM_URI, 
                        audio.uri);
                startService(delete);
            }
            break;
        }
        }
        
        // Every group handled by this method reports the event as handled, including cases that
        // broke out early.
        return true;
    }
    
    /**
     * Checks the submenu entries that match the saved modes each time the menu opens. Any repeat
     * mode other than ALL_TRACKS and ONE_TRACK checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Mark the appropriate shuffle item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            Menu modeMenu = shuffleItem.getSubMenu();
            if (modeMenu != null)
            {
                int id = loadShuffleMode() == 
                        Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : 
                                        R.id.shuffle_mode_on;
                MenuItem item = modeMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        
        // Mark the appropriate repeat item.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            Menu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemToEnable = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                default:
                    break;
                case ALL_TRACKS:
                    itemToEnable = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    itemToEnable = R.id.repeat_mode_single;
                    break;
                }
                
                MenuItem item = repeatMenu.findItem(itemToEnable);
                if (item != null)
                    item.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the toolbar actions. Branches that leave retval false, including both shuffle items
     * and the repeat items when no list exists, also pass the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean retval = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
        default:
        {
            break;
        }
        case R.id.goto_current_track:
        {
            // Scrolls the current track to the top of the list, or shows a toast when the index is
            // not valid.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            else
                Toast.makeText(this, R.string.no_current_track, 
                        Toast.LENGTH_LONG).show();
            retval = true;
            break;
        }
        case R.id.refresh:
        {
            // The scroll position is saved before expanding, so refreshPlaylistView can return to
            // it when the new list arrives.
            savePlaybackState();
            expandPlaylist();
            
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            
            retval = true;
            break;
        }
        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), 
                        null, this, audioService.getClass());
                startService(i);
            }
            retval = true;
            break;
        }
        case R.id.shuffle_mode_on:
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                    null);
            break;
        }
        case R.id.shuffle_mode_off:
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                    null);
            break;
        }
        case R.id.repeat_mode_single:
        {
            if (playlist == null)
                break;
            
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                    null);
            retval = true;
            break;
        }
        case R.id.repeat_mode_all:
        {
            if (playlist == null)
                break;
            
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                    null);
            retval = true;
            break;
        }
        case R.id.repeat_mode_off:
        {
            if (playlist == null)
                break;
            
            setRepeatMode(Playlist.RepeatMode.OFF, 
                    null);
            retval = true;
            break;
        }
        // Share text is taken, in order of preference, from the player's now-playing text plus the
        // URI of a remote item, then from the list's current track, then from a listening_to line
        // with the app label.
        case R.id.share:
        {
            String shareText = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && 
                        !title.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, title);
                
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote())
                {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += current.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            
            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, 
                        AppLabel.getLabel(this, labelId));
            }
            
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            
            retval = true;
            break;
        }
        }
        return retval ? retval : super.onOptionsItemSelected(item);
    }
    
    /**
     * Cancels any metadata fetch and drops the player reference before the superclass runs, so
     * late callbacks find neither.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        
        audioService = null;
        super.onDestroy();
    }
    
    // Brings the audio cache states of the playlist items in line with the player.
    final class CacheSyncTask extends AsyncTask 
    {
        /**
         * Set by the caller before execute. The background thread reads the activity's playlist
         * and services through it.
         */
        Audio458532 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) 
        {
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // The two settings are read once, so the whole pass uses the same values.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null)
                {
                    boolean isSame = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    
                    // When the player is on another list, an empty item stands in for the current
                    // one. Every current-item test below also requires isSame, so no row is
                    // treated as playing.
                    AudioItem currentItem = isSame ? 
                            activity.audioService.getCurrentItem() : 
                                AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem state = activity.audioCacheService.getItem(uri);
                            
                            // Verify that downloaded files exist.
                            if (state.downloaded)
                            {
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone.
                                if (!(cacheEnabled && activity.cacheFileExists(state.path)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                            }
                            else if (state.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cacheFileExists(state.path))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, 
                                            CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            
                            CacheItem.CacheState status = state.state;
                            // Queued items start downloading when auto-download is on, provided
                            // they are cacheable and not live.
                            if (autoDownload && 
                                    status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isLive())
                                {
                                    activity.audioCacheService.downloadDefault(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || 
                                    status == CacheItem.CacheState.STREAMING) && 
                                    !(isSame && isCurrent))
                            {
                                activity.audioCacheService.setStatus(uri, 
                                        CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        
                        // Reapply the appropriate state for the current
                        // item.
                        if (isSame && isCurrent)
                        {
                            // The current row's status is set from the live player: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uri, 
                                            CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uri, 
                                            CacheItem.CacheState.PLAYING);
                                dirty = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, 
                                        CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player, only the file checks run; playback states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        
                        String uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri))
                            continue;
                        
                        CacheItem state = activity.audioCacheService.getItem(uri);
                        
                        // Verify that downloaded files exist.
                        if (state.downloaded)
                        {
                            if (cacheEnabled && activity.cacheFileExists(state.path))
                                continue;
    
                            activity.audioCacheService.setDownloaded(uri, false);
                        }
                        else
                        {
                            if (state.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
    
                            if (cacheEnabled && activity.cacheFileExists(state.path))
                            {
                                activity.audioCacheService.setDownloaded(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(uri, 
                                        CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only after a record was changed, since the unchanged cases
                        // continue earlier.
                        dirty = true;
                    }
                }
            }
        
            return dirty;
        }

        @Override
        protected final void onCancelled() 
        {
        }

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) 
        {
            Boolean dirty = (Boolean)result;
            
            if (!isCancelled() && 
                    dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Redraws every row when any track's cache state changes, without reading the broadcast's
     * extras.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed, so the rows are drawn again.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Follows the player's broadcasts and ignores all of them unless the player holds this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                String state = 
                        intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state arrives as an enum constant name and is turned back into a
                // PlayerState.
                switch (AudioService.PlayerState.valueOf(state))
                {
                // While a track prepares, the title comes from the player, pause shows, blinking
                // stops and the time resets to 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop the title is blanked, unless it already shows the no_track
                    // placeholder.
                    if (statusText != null && 
                            !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    // Playing calls updatePlayerUi, which also restarts the one-second position
                    // polling.
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                
                // Rows are redrawn on every state change so the playing highlight follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    // The position is used both as the seek bar progress and for the time label; 0
                    // when the extra is missing.
                    int currentPos =
                            intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    
                    seekBar.setProgress(currentPos);
                    
                    setCurrentTime(TimeFormat.format(currentPos));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String caption = 
                        intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no_track placeholder. While the player is stopped and the
                // screen shows real text, new text is blanked instead.
                if (caption == null || caption.length() == 0)
                {
                    caption = getString(R.string.no_track);
                }
                else if (audioService != null && 
                        audioService.getState() == 
                        AudioService.PlayerState.Stopped && 
                        statusText != null && 
                        !statusText.equals(getString(R.string.no_track)))
                {
                    caption = "";
                }
                setTrackTitle(caption);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action)) 
            {
            }
            else if (BROADCAST_ERROR.equals(action)) 
            {
                // Error messages replace the title. updatePlayerUi later keeps them, because it
                // only overwrites placeholder text.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    
    
    /**
     * Receives the ringtone service's result broadcasts but takes no action on either one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action))
            {
            }
            else if (RINGTONE_ERROR.equals(action))
            {
            }
        }
    }
    
    /**
     * Gives the player the newly loaded list while keeping its place. If the player holds a
     * different list matching the loaded one, the loaded list's current index is moved to the
     * playing track before the hand-over.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService == null || loadedPlaylist == null)
            return;
        
        Playlist playing = audioService.getPlaylist();
        if (playing != null)
        {
            Playlist.prepare();
            // Callers have just stored loadedPlaylist in `playlist`, so this compares the player's
            // list with the loaded one. A non-matching list leaves the player untouched.
            if (!playing.isIdentical(playlist))
            {
                // Check if this is a variant of the same feed.
                if (!playing.matches(loadedPlaylist))
                    return;
                
                int index = playing.getCurrentIndex();
                // The player's own index is kept when it still points at the playing item.
                // Otherwise the playing item is searched for in the loaded list, first as an item
                // and then by URI; for example, index -1 with the item found at 4 sets the loaded
                // index to 4.
                if (index == -1 ||
                        !AudioItem.areSame(
                        playing.getItem(index), 
                        audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        index = loadedPlaylist.indexOf(item);
                        if (index == -1)
                        {
                            index = loadedPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else
                        index = -1;
                }
                if (loadedPlaylist.isValidIndex(index))
                {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }
            // The loaded list takes over the player's state before replacing the player's list.
            loadedPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.queueIndex = 0;
    }
    
    /**
     * Updates the activity following state changes in the playlist 
     * manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Acts on the manager's broadcasts. Loaded and expanded lists replace `playlist`, get the
         * saved modes and are passed to the player and the rows; a failed load triggers an
         * expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Check to see if we're playing the current playlist.
                boolean isPlaying = audioService != null && 
                        (audioService.getPlaylist() != null ? 
                        audioService.getPlaylist().matches(playlist) : true); 
                
                // Set the repeat.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                
                // Set the shuffle mode.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager's static slot holds the list it just produced; a null leaves the
                // screen as it was.
                Playlist loadedPlaylist = Audio458532_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    // Save the playlist (cache the expanded version).
                    savePlaylist();
                    
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    
                    // Unlike the expanded branch, the loaded branch also refreshes the controls
                    // and restarts blinking for a paused player.
                    updatePlayerUi();
                    
                    if (audioService != null && isPlayingCurrentPlaylist() && 
                            audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // Expand the playlist from scratch.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                // Check to see if we're playing the current playlist.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() != null ? 
                        audioService.getPlaylist().matches(playlist) : true); 
                
                // Set the repeat.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                
                // Set the shuffle mode.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            
                Playlist loadedPlaylist = Audio458532_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                
                stopRefreshAnimation();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action))
            {
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action))
            {
                String statusString = 
                        intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null)
                {
                    PlaylistStatus status = 
                            PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    default:
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    {
                        break;
                    }
                    // Only an expansion error stops the spinner; save and load errors change
                    // nothing on screen.
                    case ERROR_EXPANDING:
                    {
                        stopRefreshAnimation();
                        break;
                    }
                    }
                }
            }
        }
    }
    
    /**
     * Builds share text such as "Song (Artist, Album, 1999)", leaving out empty parts, and appends
     * the URI for remote items. Without a title, the URI alone is used. The result is always
     * wrapped in the listening_to string, so a null item yields listening_to with empty text.
     */
    private String describeTrack(AudioItem item)
    {
        String shareText = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                boolean hasArtist = item.artist != null && 
                        item.artist.length() > 0;
                boolean hasAlbum = item.album != null && 
                        item.album.length() > 0;
                boolean hasYear = item.year != null && 
                        item.year.length() > 0;
                
                shareText = item.title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    shareText += " (";
                    
                    boolean hasFirstAttribute = false;
                    
                    if (hasArtist)
                    {
                        hasFirstAttribute = true;
                        shareText += item.artist;
                    }

                    if (hasAlbum)
                    {
                        if (hasFirstAttribute)
                            shareText += ", ";
                        hasFirstAttribute = true;
                        shareText += item.album;
                    }

                    if (hasYear)
                    {
                        if (hasFirstAttribute)
                            shareText += ", ";
                        hasFirstAttribute = true;
                        shareText += item.year;
                    }
                    
                    // Add the closing brackets.
                    shareText += ")";
                }
                
                if (item.isRemote())
                {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    shareText = item.uri;
                }
            }
        }
        
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }
    
    /**
     * Opens the track-info dialog for a live item. The task and pending fields are cleared at
     * once, and the dialog work is posted because fetch callbacks may not arrive on the main
     * thread.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        
        if (handler != null)
        {
            handler.post( 
                    new Runnable() 
            {
                @Override
                public void run() 
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    
                    // Show the track info dialog.
                    trackTitle = "";
                    trackShoutcast = "";
                    // Null or empty stream info shows only the item title. Otherwise the station
                    // description follows two line breaks, and the listener and bitrate figures go
                    // into the stream section.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else
                    {
                        String newLine = 
                                System.getProperty("line.separator");
                        
                        if (info.getDescription().length() > 0)
                            trackTitle = item.title + newLine + newLine +
                                info.getDescription();
                        else
                            trackTitle = item.title;
                        
                        // A non-zero status selects the online text; zero selects offline.
                        int onlineResId = info.status != 0 ? 
                                R.string.metadata_status_online : 
                                    R.string.metadata_status_offline;
                        trackShoutcast = getString(onlineResId) + newLine;
                        trackShoutcast += getString(R.string.metadata_current_listeners, 
                                info.currentListeners, 
                                info.uniqueListeners) + newLine;
                        trackShoutcast += getString(R.string.metadata_peak_listeners, 
                                info.peakListeners) + newLine;
                        trackShoutcast += getString(R.string.metadata_max_listeners, 
                                info.maxListeners) + newLine;
                        trackShoutcast += getString(R.string.metadata_bitrate, 
                                info.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    
                    differsFromLastBad(item.uri);
                }
            });
        }
    }
    
    /**
     * False for a null URI or one equal to lastBadHtml; true for anything else.
     */
    private boolean differsFromLastBad(String uri)
    {
        return uri != null && 
                !uri.equals(lastBadHtml);
    }
    
    /**
     * The single running metadata fetch. It is cancelled by the progress dialog's cancel and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose metadata is being fetched. It is saved in the bundle, so the restored progress
     * dialog's onPrepareDialog restarts the fetch after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * URI compared in differsFromLastBad and saved in the bundle. It is volatile so a write from
     * another thread is visible here.
     */
    volatile String lastBadHtml;
    
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Pending set-as request and row; -1 means none. Both are saved across recreation, so a
     * permission answer arriving after a rotation still finds them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One toast is reused, so rapid mode changes replace the shown text instead of queueing
     * toasts.
     */
    private Toast toast = null;
    
    private int swatchColor;
    
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * True from a bind request until onStop unbinds. It keeps onStart and playTrack from binding
     * the player twice.
     */
    private boolean bindRequested = false;
    
    /**
     * The same click listener serves both buttons and tells them apart by `which`; a cancel
     * listener handles back or an outside touch.
     */
    private void showConfirmDialog(String message, 
            DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancel)
    {
        android.support.v7.app.AlertDialog dialog = 
                new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create();
        dialog.show();
    }
    
    /**
     * Action and extra names shared with the services; each must equal the string the other side
     * uses.
     */
    private static final String BROADCAST_ERROR = "com.b.t.s.android.maker.broadcast.ERROR";
    private static final String BROADCAST_CACHE_STATUS_CHANGE = "com.b.t.s.android.maker.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_ERROR_MESSAGE = "com.b.t.s.android.maker.extra.ERROR_MESSAGE";
    
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.b.t.s.android.maker.extra.NOW_PLAYING_TEXT";
    private static final String BROADCAST_POSITION_CHANGED = "com.b.t.s.android.maker.broadcast.POSITION_CHANGED";
    private static final String EXTRA_SEEK_POSITION = "com.b.t.s.android.maker.extra.SEEK_POSITION";
    private static final String BROADCAST_STATE_CHANGED = "com.b.t.s.android.maker.broadcast.STATE_CHANGED";
    private static final String EXTRA_STATE = "com.b.t.s.android.maker.extra.STATE";
    private static final String EXTRA_TRACK_INDEX = "com.b.t.s.android.maker.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.b.t.s.android.maker.extra.PLAYER_TYPE";
    private static final String BROADCAST_TRACK_CHANGED = "com.b.t.s.android.maker.broadcast.TRACK_CHANGED";
    
    private static final String ACTION_AUDIO_START = "com.b.t.s.android.maker.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.b.t.s.android.maker.audio.action.PLAY";
    private static final String EXTRA_PLAYLIST_ID = "com.b.t.s.android.maker.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.b.t.s.android.maker.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.b.t.s.android.maker.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.b.t.s.android.maker.extra.PLAYLIST_LOAD_INTENT";
    
    private static final String ACTION_CACHE_DOWNLOAD = "com.b.t.s.android.maker.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.b.t.s.android.maker.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.b.t.s.android.maker.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.b.t.s.android.maker.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.b.t.s.android.maker.extra.AUTOPLAY_INTENT";
    
    private static final String RINGTONE_SET = "com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.b.t.s.android.maker.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.b.t.s.android.maker.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.b.t.s.android.maker.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.b.t.s.android.maker.SetRingtoneService.RINGTONE_TYPE";
    
    private static final String ACTION_PLAYLIST_LOAD = "com.b.t.s.android.maker.Audio458532.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.b.t.s.android.maker.Audio458532.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.b.t.s.android.maker.Audio458532.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.b.t.s.android.maker.Audio458532.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.b.t.s.android.maker.Audio458532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.b.t.s.android.maker.Audio458532.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.b.t.s.android.maker.Audio458532.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.b.t.s.android.maker.Audio458532.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.b.t.s.android.maker.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.b.t.s.android.maker.PlaylistManager.extra.STATUS";
    /**
     * File name sent to the manager for loading, saving and expanding this list.
     */
    private static final String PLAYLIST_FILENAME = "Audio458532_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. It is the maximum age of a saved
     * list that onCreate and onRestart will load.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    
    /**
     * Ids for showDialog and removeDialog, handled in onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Context menu group ids that select the action; the item id carries the row position.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_NOW = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP_PLAYING = 17;
    private static final int GROUP_RESET_TRACK_PROGRESS = 18;
    private static final int GROUP_DELETE = 19;
    
    /**
     * Codes 1 to 3 serve both as permission request codes and as pending set-as requests, so each
     * must stay unique. Code 50 marks the return from the write-settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    
    /**
     * Sound types sent unchanged to the ringtone service and mapped to labels by getSoundTypeName.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;

    /**
     * File name for getPrefs, which holds the repeat and shuffle modes.
     */
    private static final String PREFS_NAME = "com.b.t.s.android.maker.AudioActivity";
    /**
     * Keys in the activity's own preferences, written by savePlaybackState; the list index is also
     * read by refreshPlaylistView.
     */
    private final static String PREF_LIST_INDEX = "listIndex";
    private final static String PREF_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys under which the mode enum names are stored in PREFS_NAME.
     */
    static final String PREF_PLAYLIST_MODE = 
            "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = 
            "REPEAT_MODE";
    
    /**
     * Bundle keys; onSaveInstanceState and onCreate must use the same strings.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    
    /**
     * Key given to every expander this screen builds.
     */
    private static final String CONTEXT_ID = 
            "Audio458532/playlist_885923_647135_458532";
    
    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
}
