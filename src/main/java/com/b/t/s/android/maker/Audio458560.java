/*
 * Runs a screen that lists audio tracks defined by resource arrays and drives a bound player
 * service from it, with transport buttons, a seek bar, shuffle and repeat indicators and a context
 * menu for each track. The list is built directly from the arrays in onCreate or arrives from a
 * playlist manager service as a local broadcast; either way the playlist field is what the
 * adapter, buttons and menus act on. onStart binds the player and cache services and registers
 * four receivers, and onStop releases them. In between, commands leave as startService intents,
 * while player broadcasts and refreshPlaybackUi bring the controls back in line. Track info and
 * sound setting are multi-step flows: a progress dialog starts a metadata fetch that ends in the
 * info dialog, and setting a sound passes write-settings and storage permission steps before a
 * ringtone service receives the track.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.b.t.s.android.maker.AudioService.PlayerState;
import com.b.t.s.android.maker.CacheItem.CacheState;
import com.b.t.s.android.maker.Playlist.RepeatMode;
import com.b.t.s.android.maker.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Besides being an activity, it receives clicks from the player buttons and the shuffle and repeat
 * indicators through onClick, and the adapter's row taps and long presses through onItemClick and
 * onCreateContextMenu. All of these are routed by view id or by menu group id below.
 */
public class Audio458560 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextListener {

    // Permission request codes (also used as context menu group ids)
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Codes 1 to 3 each name a sound type in three roles: the context menu group id, the pending
     * type kept across the permission steps, and the request code given to requestPermissions.
     * onRequestPermissionsResult can therefore map a result straight back to its sound type
     * without any lookup.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, which is started with
     * startActivityForResult. onActivityResult matches this code, while codes 1 to 3 come back
     * through onRequestPermissionsResult instead, so the two paths never meet.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog are separate from menu group ids, so sharing the value 2
     * with NOTIFICATION_PERMISSION_REQUEST causes no clash. Showing DIALOG_PROGRESS is what starts
     * a track info lookup, because onPrepareDialog launches a fetch each time that dialog is
     * shown.
     */
    static final int DIALOG_PROGRESS = 3;

    /**
     * The list this screen shows and plays. It stays null until onCreate builds it or a
     * PlaylistManagerReceiver broadcast delivers it. It may later be replaced by the service's own
     * instance when both describe the same list, after which activity, adapter and service share
     * one Playlist object.
     */
    private Playlist playlist;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable consults it.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;

    /**
     * Rotation of the default display as read in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    // Track Info dialog
    private View infoView;
    private Dialog infoDialog;
    /**
     * Track whose info is being looked up. It is set before showDialog(DIALOG_PROGRESS) and read
     * by onPrepareDialog to pick a fetch. It is saved as a parcelable in onSaveInstanceState so a
     * recreated screen can resume the lookup, and it is cleared once the lookup ends or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The info fetch in flight, if any; onDestroy and cancelling the progress dialog both cancel
     * it with interruption allowed and set the field back to null.
     */
    TrackInfoTask loadTask;
    /**
     * Volatile, so a write from another thread is seen by isNewHtml on the main thread. A live
     * track whose uri equals this value is not fetched again; its info is shown at once instead.
     * The value survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; pressing OK or cancelling clears it. onPrepareDialog
     * fills the dialog only when it is set, showTrackInfo sets it before showing, and
     * onSaveInstanceState reads the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's text. It is restored after recreation and reset
     * to 0 whenever new info arrives, so new text is shown from its top.
     */
    int infoScrollY;
    /**
     * Texts for the rows of the info dialog. onPrepareDialog hides a row's heading, line and text
     * when its value is null or empty. For stream info, showTrackInfo blanks artist, album and
     * year, so only the title, the stream status and the description can appear.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    protected RecyclerView playlistView;
    /**
     * Used both to restore the list position saved under listIndex and to read the first fully
     * visible row when that position is saved.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle, recorded even when no title view exists. Several places
     * compare it with the no_track string so that the placeholder is handled differently from a
     * real title.
     */
    private String statusText;

    /**
     * Background color from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppLabel.getDefault.
     */
    int labelId = -1;
    /**
     * Sound type (1 to 3) and track index waiting on a permission step, or -1 when nothing waits.
     * The pair survives recreation through the saved state. It is reset after each grant, denial
     * or cancel, so a request from an earlier attempt is never served later.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    // Preferences
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Local broadcast manager for all four receivers. It is set in onCreate, which runs before
     * onStart registers them.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean retainingInstance;
    /**
     * Whether the track arrays must go through the playlist manager's expansion. It decides
     * between loading and building the list in onCreate, triggers a refresh in onRestart and a
     * save in onStop, and is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * One Toast object reused by showToast, which sets new text on it each time instead of making
     * another.
     */
    private Toast toast = null;

    /**
     * Tint pair recalculated by applyToolbarColors, which onCreate calls. activeColor tints the
     * transport buttons, the title and the times, and marks an enabled shuffle or repeat icon;
     * inactiveColor marks a disabled one.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Audio
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is requested and serviceBound once the connection
     * arrives. onStart binds only when both are false, so a second bind is never requested. onStop
     * unbinds when either is set, so a bind still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Auto play request: autoPlayTrack is a track index, or -1 for none, and autoPlayPending asks
     * for track 0. Both wait until the service is connected and the playlist exists.
     * onServiceConnected or refreshPlaylistAdapter serves them and then clears them, so each
     * request is served at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Switches for the context menu items and the share action. Each switch is checked again when
     * its item is chosen, not only when the menu is built.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    // Cache
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService from onStart, so it is already true once the bind is
     * accepted, before the connection arrives. It is also set true on connect and false on
     * disconnect, and onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Cache reconciliation started when the cache service connects; onStop cancels it, which ends
     * the loop between tracks.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi playlistSession;

    // Blinking text
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so work posted to it, such as
     * dialog changes and toasts, runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * refreshSpinning records a spinner request made before the refresh menu item existed, and
     * onCreateOptionsMenu serves it. needRefresh decides whether the refresh item stays in the
     * menu at all. refreshItem is that item, or null when it was removed or the menu is not built
     * yet.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;
    private MenuItem refreshItem;

    /**
     * Views looked up lazily by the setters below. onStop sets seekBar and titleView back to null,
     * so the next use after a restart looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Binding flow for the player service, started in onStart or playTrack. On connect the
     * controls are synced first, then the playlist is handed over or adopted, and only after that
     * is a pending auto play served, so playTrack finds both the service and the playlist ready.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object. Code that uses audioService
            // checks it for null first, so a cleared reference leaves the controls idle.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Syncs seek bar, times, title and buttons first, so the paused check below runs
            // against current views.
            refreshPlaybackUi();

            // Start the blink controller if this playlist is paused
            if (
                audioService != null &&
                isPlayingThisPlaylist() &&
                    audioService.getState() == PlayerState.Paused
                ) {
                // The blinking current time marks a paused track of this playlist. If the service
                // is paused on another list, nothing blinks.
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Three cases: the service has no list or an empty one, so it takes this one; it
                // holds a matching list, so this screen adopts the service's instance; or it plays
                // another list, which is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service is not playing a playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Copy the local playlist to the audio service
                    audioService.setPlaylist(playlist);
                    // queueIndex is reset to 0 and auto start turned off whenever this activity
                    // hands a list to the service, here and in playTrack, onClick and the context
                    // menu.
                    audioService.queueIndex = 0;
                    audioService.setAutoStart(false);
                }
                // If the service is playing the same playlist
                else if (playlist.matches(servicePlaylist)) {
                    // Taking the service's object instead of keeping a separate one means
                    // activity, adapter and service refer to a single Playlist from here on.
                    playlist = servicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter =
                        (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index wins over a plain request for the first track. Both are served
                // only inside the playlist block, so a request made while the playlist is still
                // null waits for refreshPlaylistAdapter to serve it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the saved preferences, which getShuffleMode and getRepeatMode read
            // before any playlist or service value.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    }; // serviceConnection

    /**
     * Applies player broadcasts to the controls. It is registered in onStart for the state,
     * now-playing text, position, track change and error actions, and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so playback started from another list
            // never changes this screen's seek bar, buttons or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.b.t.s.android.maker.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.b.t.s.android.maker.extra.STATE");
                intent.getIntExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown name and for a null extra, so the service must
                // send the name of a PlayerState constant.
                PlayerState state = PlayerState.valueOf(stateValue);

                switch (state) {
                    // Preparing: the pause button shows at once, blinking stops, and position and
                    // time restart at zero before the track starts playing.
                    case Preparing:
                        // Update the title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Swap out the play and pause buttons
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        // Reset the progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset the current time text
                        setCurrentTimeText("0:00");
                        break;

                    // Playing: refreshPlaybackUi sets the seek range, position and times from the
                    // service and schedules progressRunnable.
                    case Playing:
                        // Reset the progress bar and current time text
                        refreshPlaybackUi();

                        // Swap out the play and pause buttons
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        // Swap out the play and pause buttons
                        updatePlayPauseButtons(false);

                        // Start blinking
                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;

                    // Stopped: seekBar may have been cleared by onStop, so it is looked up again
                    // before resetting it.
                    case Stopped:
                        // Reset the progress bar
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset the current time text
                        setCurrentTimeText("0:00");

                        // Reset the play and pause buttons
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Remove the title
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            // Reached only when the shown text is not the no_track placeholder: a
                            // real title is blanked while the placeholder stays in place.
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so the playing marker of each row follows
                // the new state.
                RecyclerView.Adapter adapter =
                    playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.b.t.s.android.maker.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // One value drives both the seek bar and the time text, so it uses the same
                    // units as the duration that refreshPlaybackUi sets as the seek bar's maximum.
                    int position = intent.getIntExtra("com.b.t.s.android.maker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                    intent.getStringExtra("com.b.t.s.android.maker.extra.NOW_PLAYING_TEXT");

                // Make sure there is title text
                if (title == null || title.length() == 0) {
                    // An empty or missing title becomes the no_track placeholder. A real title
                    // arriving while the player is stopped is blanked, unless the placeholder is
                    // what is currently shown.
                    title = getString(R.string.no_track);
                }
                else {
                    // Delete the title text if the track has stopped
                    if (audioService != null &&
                        audioService.getState() == PlayerState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            }
            else if (!"com.b.t.s.android.maker.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.b.t.s.android.maker.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. A missing message keeps the current
                // title; otherwise the error text replaces it.
                String title =
                    intent.getStringExtra("com.b.t.s.android.maker.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    } // class AudioServiceReceiver

    /**
     * Binding flow for the cache service, started in onStart. On connect the calls run in a fixed
     * order: switchTo with the shared cache file name, then mergeAndDelete with this screen's own
     * file name, and only after both the sync task, which reads records through the same service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Access the cache file
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio458560_cache.dat");
            // The cache's records are brought in line with the files and the player.
            cacheTask = new CacheSyncTask();
            // The task reads all its data through this field from its first statement on, so the
            // field must be set before execute.
            cacheTask.activity = Audio458560.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistSession = null;
        }
    }; // cacheConnection

    /**
     * Registered for the cache STATUS_CHANGE broadcast. It does not read the intent; it redraws
     * every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed, so its row is drawn again.
            if (playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    } // class AudioCacheServiceReceiver

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.b.t.s.android.maker.SetRingtoneService.ERROR".equals(action);
            }
        }
    } // class SetRingtoneReceiver

    /**
     * Receives the results of the load, expand and save work started through
     * Audio458560_PlaylistManager. The broadcast does not carry the playlist itself; it is read
     * from getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Each branch reads its result from the manager's static slot, because the broadcast names
         * only the outcome.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.b.t.s.android.maker.Audio458560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take over the loaded playlist
                boolean takeOver =
                    (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                // Save the current settings
                RepeatMode savedRepeatMode = getRepeatMode();
                // takeOver above is computed while playlist still points at the old list. It is
                // true when the service has no playlist or holds the one being replaced, and only
                // then does the service take the new list at the end. Computing it after the swap
                // would compare against the new list instead.
                ShuffleMode savedShuffleMode = getShuffleMode();

                // Retrieve the playlist from the manager
                Playlist loadedPlaylist =
                    Audio458560_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the current list and all views untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the original settings
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Runs before the adapter refresh, so a current index taken from the service
                    // already shows in the rows. It also hands the list to the service when the
                    // service held the same list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Hands the list over again when the service had no list or held the replaced
                    // one; queueIndex is reset as at every other handover.
                    if (takeOver) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    // The controls are refreshed only after the service has the new list, so
                    // isPlayingThisPlaylist compares against it.
                    refreshPlaybackUi();

                    // Start blinking if paused
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.b.t.s.android.maker.Audio458560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is built again from the resource arrays;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.b.t.s.android.maker.Audio458560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service should take over the expanded playlist
                boolean takeOver =
                    (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                // Save the current settings
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                // Retrieve the playlist from the manager
                Playlist loadedPlaylist =
                    Audio458560_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the original settings
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (takeOver) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                // Outside the null check, so the spinner stops whether or not a list came back.
                stopRefreshSpinner();
            }
            else if (!"com.b.t.s.android.maker.Audio458560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.b.t.s.android.maker.Audio458560.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue =
                    intent.getStringExtra("com.b.t.s.android.maker.PlaylistManager.extra.STATUS");
                // A missing status is ignored before valueOf, which would throw on null.
                if (statusValue == null) {
                    return;
                }

                PlaylistStatus status =
                    PlaylistStatus.valueOf(statusValue);

                // Only an expansion error changes the screen, by stopping the spinner that
                // expandPlaylist started. Load and save errors have no visible effect here.
                switch (status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                }
            }
        }
    } // class PlaylistManagerReceiver

    /**
     * Brings the given playlist in line with the track and state of the
     * audio service and hands it to the service.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // Without a service there is nothing to sync, and a null list is refused before it could
        // reach the service.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }

        // Get the service's playlist
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service without a list skips the index work and simply receives the new list below.
        if (servicePlaylist != null) {
            Playlist.prepare();

            // This compares with the playlist field, not the parameter. Both callers assign the
            // field to the parameter just before the call, so the test asks whether the service
            // already holds that exact list; in that case only the player state is copied.
            if (!servicePlaylist.isIdentical(playlist)) {
                // The service plays a different list, so it keeps that list and nothing is handed
                // over.
                if (!servicePlaylist.matches(loadedPlaylist)) {
                    return;
                }

                // Get the current index in the service's version
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is used only when the item at it is the item being
                // played. Otherwise the playing item is searched in the new list, first as an
                // object and then by its uri; a service with no current item yields -1. An index
                // that passes this check is applied to the new list unchanged.
                if (index == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(index), audioService
                        .getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        // Search by object first, then by the stream's URL
                        index = loadedPlaylist.indexOf(item);
                        if (index == -1) {
                            index = loadedPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // An index of -1, or one past the new list's end, leaves the new list's current
                // index as it was.
                if (loadedPlaylist.isValidIndex(index)) {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }

            // Set the player state
            loadedPlaylist.playerState = audioService.getState();
        }

        // Replace the audio service's list with the new one
        audioService.setPlaylist(loadedPlaylist);
        audioService.queueIndex = 0;
    }

    /**
     * Background reconciliation of cache records with the files on disk and with the player.
     * doInBackground returns a Boolean telling whether any record changed, and onPostExecute
     * redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio458560 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground( Object[] args )
        {
            // This false value is also the result when there is no playlist or no cache service
            // yet, so nothing is redrawn.
            boolean changed = false;

            // Ensure we have a playlist
            if ( activity.playlist == null || activity.cacheService == null )
            {
                return changed;
            }

            // Both settings are read once per run. With keeping files off, every file check below
            // counts as missing.
            boolean keepFiles = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With a connected player the loop also tracks playing and streaming states. Without
            // one, the else branch only reconciles download records with files.
            if ( activity.audioService != null )
            {
                // Determine if we're playing this playlist
                boolean playingThisPlaylist =
                        activity.playlist.matches(
                        activity.audioService.getPlaylist());

                // Find the currently playing track
                AudioItem currentItem = playingThisPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                int numTracks = activity.playlist.size();
                // isCancelled is checked before each track, so cancelling from onStop ends the
                // loop between tracks.
                for ( int index = 0;
                      index < numTracks && !isCancelled();
                      index++ )
                {
                    AudioItem audioItem =
                            activity.playlist.getItem( index );
                    if ( audioItem == null )
                    {
                        continue;
                    }
                    String audioItemStreamUrl = audioItem.uri;

                    // Determine if this is the currently playing item
                    boolean currentTrack =
                            audioItem.isSameAs( currentItem );

                    // Only tracks with a cache record are reconciled here; the current-track
                    // update further down runs for every track.
                    if ( activity.cacheService.hasItem(
                            audioItemStreamUrl ) )
                    {
                        // Fetch the item
                        CacheItem item = activity.cacheService.getItem(
                                audioItemStreamUrl );

                        // Pinned items
                        if ( item.downloaded )
                        {
                            boolean fileExists = keepFiles &&
                                    activity.isCachedFileAvailable( audioItemStreamUrl );

                            // Delete the reference to the file
                            if ( !fileExists )
                            {
                                activity.cacheService.setDownloaded(
                                        audioItemStreamUrl, false );
                                changed = true;
                            }
                        }

                        // Non-pinned items
                        else if ( item.state == CacheState.DOWNLOADED )
                        {
                            boolean fileExists = keepFiles &&
                                    activity.isCachedFileAvailable( audioItemStreamUrl );

                            if ( fileExists )
                            {
                                activity.cacheService.setDownloaded(
                                        audioItemStreamUrl, true );
                            }
                            // Doesn't exist, set status to none
                            else
                            {
                                activity.cacheService.setStatus(
                                        audioItemStreamUrl,
                                        CacheState.NONE );
                            }
                            changed = true;
                        }

                        // See if we need to download this item
                        CacheState currentState = item.state;
                        // A queued record starts a default download only when auto download is on
                        // and the track is cacheable and not a live stream.
                        if ( autoDownload &&
                             currentState == CacheState.QUEUED )
                        {
                            // Not a live stream, proceed with download
                            if ( audioItem.isCacheable() &&
                                 !audioItem.source.isLive() )
                            {
                                activity.cacheService.downloadDefault(
                                        audioItem.uri );
                            }
                        }
                        // It's no longer playing anywhere
                        else if ( ( currentState == CacheState.PLAYING ||
                                    currentState == CacheState.STREAMING ) &&
                                  ( !playingThisPlaylist ||
                                    !currentTrack ) )
                        {
                            activity.cacheService.setStatus(
                                    audioItemStreamUrl,
                                    CacheState.STOPPED );
                            changed = true;
                        }
                    }

                    // Update the status of the current track
                    if ( playingThisPlaylist &&
                         currentTrack )
                    {
                        // Playing or streaming
                        if ( activity.audioService.isPlaying() )
                        {
                            if ( activity.audioService.isStreaming() )
                            {
                                activity.cacheService.setStatus(
                                        audioItemStreamUrl,
                                        CacheState.STREAMING );
                            }
                            else
                            {
                                activity.cacheService.setStatus(
                                        audioItemStreamUrl,
                                        CacheState.PLAYING );
                            }
                            changed = true;
                        }

                        // Paused
                        else if ( activity.audioService.isPaused() )
                        {
                            activity.cacheService.setStatus(
                                    audioItemStreamUrl,
                                    CacheState.PAUSED );
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                // Without a player only file reconciliation runs. Every path that changes nothing
                // continues before changed is set.
                int numTracks = activity.playlist.size();
                for ( int index = 0;
                      index < numTracks && !isCancelled();
                      index++ )
                {
                    AudioItem audioItem =
                            activity.playlist.getItem( index );
                    if ( audioItem == null )
                    {
                        continue;
                    }
                    String audioItemStreamUrl = audioItem.uri;

                    // Check to see if we have this item
                    if ( !activity.cacheService.hasItem(
                            audioItemStreamUrl ) )
                    {
                        continue;
                    }

                    CacheItem item = activity.cacheService.getItem(
                            audioItemStreamUrl );
                    if ( item.downloaded )
                    {
                        boolean fileExists = keepFiles &&
                                activity.isCachedFileAvailable( audioItemStreamUrl );

                        if ( fileExists )
                        {
                            continue;
                        }

                        // Delete the reference to the file
                        activity.cacheService.setDownloaded(
                                audioItemStreamUrl, false );
                    }
                    else if ( item.state == CacheState.DOWNLOADED )
                    {
                        boolean fileExists = keepFiles &&
                                activity.isCachedFileAvailable( audioItemStreamUrl );

                        if ( fileExists )
                        {
                            activity.cacheService.setDownloaded(
                                    audioItemStreamUrl, true );
                        }
                        // Doesn't exist, set status to none
                        else
                        {
                            activity.cacheService.setStatus(
                                    audioItemStreamUrl,
                                    CacheState.NONE );
                        }
                    }
                    else
                    {
                        continue;
                    }

                    // Reached only after a flag or state write.
                    changed = true;
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(
                final Object results )
        {
            // doInBackground returns a Boolean on every path, so the unboxing cast always has a
            // value.
            boolean changed = (Boolean)results;

            if ( !isCancelled() )
            {
                if ( changed && activity.playlistView != null )
                {
                    RecyclerView.Adapter adapter =
                            activity.playlistView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    } // class CacheSyncTask

    /**
     * Each run flips the current time text between visible and hidden, and blinkOn holds the state
     * for the next run. stopBlinking forces the text visible, so blinking never ends on the hidden
     * phase.
     */
    private Blinker blinkController = new Blinker( new Runnable()
    {
        @Override public final void run()
        {
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
                blinkOn = !blinkOn;
            }
        }
    } );

    /**
     * A runnable that updates a seek bar with the current song's progress.
     */
    private Runnable progressRunnable = new Runnable() {

        // Reschedules itself every 1000 ms while the service reports playing, so polling stops on
        // its own after a pause or stop. A position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // If still playing
                if (audioService.isPlaying()) {
                    // Keep the progress bar updated
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Acts only when both the controller and the time view exist.
     */
    private void stopBlinking() {
        if (blinkController != null &&
            currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The central test for whether broadcasts, buttons and the seek bar act on this screen. It
        // is true only when a service is connected, a playlist exists and that playlist matches
        // the service's list.
        return (audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A null or empty url counts as missing without touching the file system. A non-empty url is
     * resolved to its cached file through the cache service.
     */
    private boolean isCachedFileAvailable(final String url) {
        return cacheService != null &&
            url != null &&
            url.length() > 0 &&
            new File(cacheService.getCachePath(url)).exists();
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 on; on older versions this counts as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Determines if the device has cell phone capability.
     * @return boolean true if has cell phone, false otherwise
     */
    private boolean isPhoneServiceAvailable() {
        TelephonyManager telephony =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony == null) {
            // A missing TelephonyManager counts as phone capable, so the ringtone item stays
            // offered.
            return true;
        }

        return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewHtml(final String html) {
        // A null uri is never new, and one equal to lastBadHtml is not new either, so no fetch
        // starts for it.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Produces the description used in the share menu item and action.
     *
     * @param item the AudioItem whose description is needed
     * @return the string used to describe the item
     */
    private String formatTrackDescription(final AudioItem item) {
        // Worked example: title T, no artist, album B and year Y give "T (B, Y)"; with artist A as
        // well it gives "T (A, B, Y)". A remote item then gets a space and its uri appended.
        // Without a title the uri alone is used and nothing is appended. The result is always
        // wrapped by the listening_to string, even when the description is empty.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String stream = item.uri;
                if (stream != null && stream.length() > 0) {
                    description = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }
                else {
                    description = title;
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Returns the display name of a sound type.
     *
     * @param soundType the setting type (e.g., ringtone)
     * @return the name of the sound type
     */
    private String getSoundTypeName(final int soundType) {
        // Only the three RingtoneManager types have a name; any other value throws
        // IllegalArgumentException.
        int rid;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(rid);
    }

    private void setTrackTitle(final String title) {
        // Recorded even when no title view exists, so onSaveInstanceState saves the text and
        // onCreate can restore it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name. The playlist goes through setCurrentPlaylist,
        // which is set before the service starts.
        Intent intent = new Intent("com.b.t.s.android.maker.Audio458560.PlaylistManager.action.SAVE",
            null,
            this,
            Audio458560_PlaylistManager.class);
        // The same file name is used by loadPlaylist, expandPlaylist and the load intent of the
        // download-and-play path, so all of them work on one stored list.
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME",
            "Audio458560_playlist.json");
        Audio458560_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.b.t.s.android.maker.Audio458560.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio458560_PlaylistManager.class);

        // The expander carries only the list's identity and modes; the tracks come from the
        // resource arrays named in the intent extras. key and id match the non-expandable path in
        // onCreate, so lists from either path share these fields.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio458560/playlist_885923_647135_458560";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The manager receives the list through its static slot, which must be filled before
        // startService.
        Audio458560_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio458560_track_files );
        intent.putExtra(
            "com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio458560_track_titles );
        intent.putExtra(
            "com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio458560_track_descriptions );
        intent.putExtra(
            "com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio458560_track_types );
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME",
            "Audio458560_playlist.json");
        // The EXPANDED branch of PlaylistManagerReceiver sends no save of its own; saving after
        // expansion is requested here through this extra.
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        // The spinner starts right away; the EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it.
        startRefreshSpinner();
    }

    private void refreshPlaylistAdapter() {
        // Without a list view there is nothing to show, and a pending auto play keeps waiting.
        if (playlistView == null) {
            return;
        }

        // Set up the adapter if it isn't already set up
        if (playlistView.getAdapter() == null) {
            // The adapter is created once and handed each new list afterwards.
            playlistView.setAdapter(
                new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio458560));
        }

        // Otherwise update it with the new data
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the previous list view position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls to the row stored under listIndex by savePlaybackState, or to 0 when nothing was
        // saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a pending auto play
        if (playlist != null &&
            audioService != null) {
            // Auto play rules: while the service is preparing the request is played; while paused
            // it is played only if the service is on another list; while playing or stopped
            // nothing starts. The request is dropped in every case. Example: autoPlayTrack 4 with
            // the service paused on this list starts nothing and resets autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing()) {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused()) {
                    if (!isSame) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing()) {
                    playTrack(0);
                }
                else if (audioService.isPaused()) {
                    if (!isSame) {
                        playTrack(0);
                    }

                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * maxAge is sent in milliseconds. onCreate passes 0 when restoring or showing track info and
     * 1000*60*60*24 = 86,400,000, that is 24 hours, otherwise, and onRestart passes the same 24
     * hours. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.b.t.s.android.maker.Audio458560.PlaylistManager.action.LOAD",
            null,
            this,
            Audio458560_PlaylistManager.class);
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME",
            "Audio458560_playlist.json");
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }

    /**
     * Sets the local current index even when nothing can be played. Playback starts only when that
     * row holds a track and a service is connected: the list is handed over and a play intent
     * carries the index. If the screen is not bound yet, the same intent is used to bind, and the
     * connection then refreshes the controls.
     */
    private void playTrack(final int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter)playlistView.getAdapter();
        // The item comes from the adapter, so nothing plays before an adapter exists.
        AudioItem item =
            (adapter != null ? adapter.getItem(track) : null);

        if (item != null &&
            audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", track);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else {
                // Reset UI elements (track title, progress, time,
                // button image)
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop clears the cached view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (!audioService.hasTrack()) {
                seekBar.setProgress(0);
            }
            else {
                // The seek range is the track duration, the same scale that progressRunnable and
                // POSITION_CHANGED use for positions.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no title view is known yet, no text was set, or
                // the placeholder is shown, so a title set earlier by a broadcast is kept.
                if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get the current position of the player
                int position = audioService.getPosition();

                // Reset the progress bar
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Reset the total time text
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }

                // If playing
                if (audioService.isPlaying()) {
                    // Start the progress bar
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }

            // A fresh listener is set on each call. Only user drags act: they seek the player when
            // it plays this list and always update the time text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                        int progress,
                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

            // audioService is non-null here because the enclosing branch requires it.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // Not playing this list: every control returns to its idle look and the rows are
            // redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Update the adapter
            RecyclerView.Adapter adapter =
                playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Exactly one of the two buttons is visible at a time. Example: playing is true but the
        // service is on another list, so visible is false and the play button shows.
        boolean visible = (playing && isPlayingThisPlaylist());

        // Play
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ShuffleMode getShuffleMode() {
        // Retrieve a saved mode (if it exists)
        SharedPreferences settings = getAudioPrefs();
        // getString with a default means mode is set whenever the preferences exist, so the
        // playlist and service fallbacks below apply only when getAudioPrefs returns null. valueOf
        // throws if the stored name is not a ShuffleMode constant.
        ShuffleMode mode = null;

        if (settings != null) {
            String value =
                settings.getString("PLAYLIST_MODE",
                                    ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(value);
        }

        // If no saved mode, then default to playlist or audio service's
        // shuffle mode
        if (mode == null) {
            mode = (playlist != null ? playlist.shuffleMode :
            audioService != null ? audioService.getShuffleMode() :
            ShuffleMode.SEQUENTIAL);
        }

        return mode;
    }

    private RepeatMode getRepeatMode() {
        // Retrieve a saved mode (if it exists)
        SharedPreferences settings = getAudioPrefs();
        // The same pattern as getShuffleMode, stored under REPEAT_MODE with OFF as the default.
        RepeatMode mode = null;

        if (settings != null) {
            String value =
                settings.getString("REPEAT_MODE",
                                RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(value);
        }

        // If no saved mode, then default to playlist or audio service's
        // repeat mode
        if (mode == null) {
            mode = (playlist != null ? playlist.repeatMode :
            audioService != null ? audioService.getRepeatMode() :
            RepeatMode.OFF);
        }

        return mode;
    }

    private void savePlaybackState() {
        // Save the list view index
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // The player state name and the current index are stored alongside the list
                    // position, under playerState and currentTrack.
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playerState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, before this method returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * With no menu item yet the request is only recorded; onCreateOptionsMenu calls this again
     * once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            // A ProgressBar set as the action view replaces the refresh icon with a spinner;
            // refreshSpinning is false because the request has now been served.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshSpinning = false;
        }
        else {
            // Start once the menu item is available
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // Restores the refresh icon, and any deferred request is dropped as well.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    private static String getEventName() {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio458560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from the activity_000_classes string array.
        return getResources().
            getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the material setting.
        return reachabilityChecker.isReachable(this,
                    "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        // Play: the service is given this list and starts at its current index, or at 0 when there
        // is no list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                playIntent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX",
                    (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE",
                    0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop go to the service whatever list it plays.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // Previous and next go through the service only when it plays this list. Otherwise
            // only the local index moves and the rows are redrawn, and without a list a toast
            // explains the problem.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                    playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter =
                    playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();

            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Ignore non-playlist list items
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        // If a selectable track was long pressed
        if (playlist != null && playlist.isValidIndex(position)) {
            // Each menu item's group id names the action and its item id carries the track index,
            // which onContextItemSelected reads back as the position.
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (ringtoneMenuEnabled && isPhoneServiceAvailable()) {
                // Offered only on devices with phone capability.
                menu.add(RINGTONE_PERMISSION_REQUEST,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            // Notification
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_PERMISSION_REQUEST,
                    position,
                    0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm
            if (alarmMenuEnabled) {
                menu.add(ALARM_PERMISSION_REQUEST,
                    position,
                    0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Playback and the audio cache, groups 11 to 19 (see onContextItemSelected)
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                // The current track of this list offers pause and stop. With the service playing
                // something else the offer is play now (15), otherwise play (14); both lead to
                // playTrack.
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            else if (audioService != null && audioService.isPlaying()) {
                menu.add(15, position, 0, R.string.audio_context_menu_play_now);
            }
            else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            // Download items appear only for cacheable tracks that are not live, and cancelling
            // also needs a bound cache service.
            if (item != null && item.isCacheable() && !item.source.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (cacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            // Reset progress needs the player on this track or the cache's saved position.
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position) || cacheService != null) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateContextMenu; an id of -1 goes to the
        // superclass.
        int position = item.getItemId();

        // Handle completed menu selections
        if (position != -1) {
            Intent intent;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone
                case RINGTONE_PERMISSION_REQUEST:
                    {
                        if (ringtoneMenuEnabled) {
                            // Write-settings access is checked first, and only then does
                            // setSoundWithPermission handle storage permission. Without access, an
                            // explanation dialog leads to the system settings screen, and
                            // onActivityResult resumes the request.
                            if (canWriteSettings()) {
                                setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, position);
                            }
                            else {
                                requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                            }
                        }
                    }
                    return true;

                // Notification
                case NOTIFICATION_PERMISSION_REQUEST:
                    {
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                            }
                            else {
                                requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                            }
                        }
                    }
                    return true;

                // Alarm
                case ALARM_PERMISSION_REQUEST:
                    {
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(ALARM_PERMISSION_REQUEST, position);
                            }
                            else {
                                requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                            }
                        }
                    }
                    return true;

                // Track Info
                case 6:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioItem.source.isLive();
                                // Set before showDialog because onPrepareDialog reads it to choose
                                // the fetch.
                                pendingItem = audioItem;
                                showDialog(DIALOG_PROGRESS);
                            }
                        }
                    }
                    return true;

                // Share
                case 4:
                    {
                        if (shareMenuEnabled) {
                            intent = null;
                            AudioItem audio = null;
                            String description;
                            int errorString = -1;
                            if (playlist != null) {
                                audio = playlist.getItem(position);
                                if (audio != null) {
                                    // formatTrackDescription wraps its result in the listening_to
                                    // string.
                                    description = formatTrackDescription(audio);
                                    if (description.length() == 0) {
                                        description = getString(
                                            R.string.listening_to,
                                            AppLabel.getLabel(
                                            this,
                                            labelId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT,
                                        description);
                                }
                                else {
                                    errorString =
                                        R.string.error_could_not_get_selected_item;
                                }
                            }
                            else {
                                errorString = R.string.error_no_playlist;
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                            else {
                                // errorString is set on every path that leaves intent null.
                                Toast.makeText(this,
                                    errorString,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Play
                case 14:
                case 15:
                    {
                        playTrack(position);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    return true;

                // Pause
                case 16:
                    {
                        // Pause and stop act only when the service plays this list and the chosen
                        // row is its current track; otherwise the item is consumed without effect.
                        if (audioService != null &&
                            playlist != null) {
                            boolean isSame =
                                playlist.matches(audioService.getPlaylist());
                            if (isSame && playlist.isCurrentIndex(position)) {
                                audioService.queueIndex = 0;
                                audioService.setAutoStart(false);
                                Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    return true;

                // Stop
                case 17:
                    {
                        if (audioService != null &&
                            playlist != null) {
                            boolean isSame =
                                playlist.matches(audioService.getPlaylist());
                            if (isSame && playlist.isCurrentIndex(position)) {
                                audioService.queueIndex = 0;
                                audioService.setAutoStart(false);
                                Intent stopIntent =
                                    new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    return true;

                // Rewind
                case 18:
                    {
                        // handled records whether any progress changed. The current track of this
                        // list is sought to 0 and its cached progress reset; any other track only
                        // has its cached progress reset. The rows are redrawn only when something
                        // changed.
                        boolean handled = false;
                        if (audioService != null &&
                            playlist != null) {
                            boolean isSame =
                                playlist.matches(audioService.getPlaylist());
                            if (isSame && playlist.isCurrentIndex(position)) {
                                audioService.queueIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(
                                            playlist.getUri(position), 0);
                                }
                                handled = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(position), 0);
                                handled = true;
                            }
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Cancel
                case 13:
                    {
                        // Cancel the download
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;

                // Save
                case 11:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.source.isLive()) {
                                // Setup the play intent in case the file is downloaded
                                int autoPlayRequestCode = IdGenerator.next();
                                Playlist localPlaylist = playlist;
                                String title = audioItem.title;

                                // This intent runs after the download completes; it plays the
                                // track at this index and names the list by its id and the
                                // manager's action prefix.
                                Intent playIntent = new Intent("com.b.t.s.android.maker.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                                playIntent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX",
                                    position);
                                playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE",
                                    0);

                                if (localPlaylist != null) {
                                    playIntent.putExtra(
                                        "com.b.t.s.android.maker.extra.PLAYLIST_ID",
                                        localPlaylist.id);
                                }

                                playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio458560_PlaylistManager.getActionPrefix());
                                if (title != null &&
                                    !title.isEmpty()) {
                                    playIntent.putExtra("com.b.t.s.android.maker.extra.TITLE", title);
                                }

                                // Save the playlist load intent
                                Intent loadIntent =
                                    Audio458560_PlaylistManager.createLoadIntent(this, "Audio458560_playlist.json");
                                // The service also receives a pending load intent, built by the
                                // manager, for the stored playlist file.
                                PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0);
                                playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                                // Build the intent that is sent after the download completes
                                PendingIntent intentOnDownloadCompleted =
                                    PendingIntent.getService(
                                        this,
                                        autoPlayRequestCode,
                                        playIntent,
                                        0);

                                // If the pending intent was created successfully
                                if (intentOnDownloadCompleted != null) {
                                    // If the cache service is bound
                                    if (cacheService != null) {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent with AUTOPLAY true carries the same
                                        // pending intent.
                                        cacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            intentOnDownloadCompleted);
                                    }

                                    // If the cache service is not bound
                                    else {
                                        Intent downloadIntent = new Intent(
                                            "com.b.t.s.android.maker.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        downloadIntent.putExtra(
                                            "com.b.t.s.android.maker.extra.FROM_URI",
                                            audioItem.uri);
                                        downloadIntent.putExtra(
                                            "com.b.t.s.android.maker.extra.AUTOPLAY",
                                            true);
                                        downloadIntent.putExtra(
                                            "com.b.t.s.android.maker.extra.AUTOPLAY_INTENT",
                                            intentOnDownloadCompleted);

                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }

                                // If the pending intent was not created
                                else {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;

                // Download
                case 12:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.source.isLive()) {
                                // Plain download: downloadDefault when the service is bound,
                                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                                if (cacheService != null) {
                                    cacheService.downloadDefault(audioItem.uri);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                        "com.b.t.s.android.maker.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra(
                                        "com.b.t.s.android.maker.extra.FROM_URI",
                                        audioItem.uri);
                                    downloadIntent.putExtra(
                                        "com.b.t.s.android.maker.extra.AUTOPLAY",
                                        false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    return true;

                // Delete
                case 19:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The menu offers delete only for cacheable, non-live tracks; this
                                // branch does not check that again.
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                }
                                else {
                                    Intent deleteIntent = new Intent(
                                        "com.b.t.s.android.maker.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    deleteIntent.putExtra(
                                        "com.b.t.s.android.maker.extra.FROM_URI",
                                        audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                    }
                    return true;

                default:
                    // Group ids this screen did not add go to the superclass.
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedState) {
        // Views, the list view and the layout manager are set up before any playlist work, because
        // refreshPlaylistAdapter, called further down, uses playlistView and layoutManager;
        // receivers and bindings follow later in onStart.
        super.onCreate(savedState);

        // Initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio458560_activity_title);

        // Find the music controls
        ViewStub placeHolder = (ViewStub)findViewById(R.id.music_controls);
        if (placeHolder != null) {
            // Insert the music controls layout
            placeHolder.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the music_controls layout on the inflated view, instead
            // of replacing it.
            placeHolder.setInflatedId(View.NO_ID);
            View controls =  placeHolder.inflate();
            // A null inflate result hides the placeholder.
            if (controls == null) {
                placeHolder.setVisibility( View.GONE );
            }
        }

        // Play
        if (playButton == null) {
            // Each control is wired only if the inflated layout contains it.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Stop
        button = (ImageButton)findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Next
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle indicator
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Repeat indicator
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get the RecyclerView
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not change with the adapter's contents.
        playlistView.setHasFixedSize(true);

        // Get the layout manager for the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            // Resolved only once; -1 marks it as not set yet.
            labelId = AppLabel.getDefault(this);
        }

        // Restore UI state
        boolean restoring;
        if (savedState != null) {
            // restoring becomes true when the info dialog was showing or a lookup was pending, and
            // the playlist load below then asks for age 0.
            restoring = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            lastBadHtml =
                savedState.getString(
                "LastBad7Html");
            // Pending permission steps survive recreation, so a permission result or a return from
            // settings after a rotation still knows its track.
            pendingPermissionType = savedState.getInt("PermissionRequestCode", -1);
            pendingPermissionTrack = savedState.getInt("PermissionTrackIndex", -1);
            pendingItem = savedState.getParcelable(
                "GettingTrackInfo");
            if (pendingItem != null) {
                restoring = true;
            }
            infoTitle = savedState.getString(
                "TrackInfoTitle");
            infoAlbum = savedState.getString(
                "TrackInfoAlbum");
            infoArtist = savedState.getString(
                "TrackInfoArtist");
            infoYear = savedState.getString(
                "TrackInfoYear");
            infoShoutcast = savedState.getString(
                "TrackInfoShoutcast");
            infoDescription = savedState.getString(
                "TrackInfoDescription");
            infoScrollY = savedState.getInt(
                "TrackInfoScrollY",0);

            statusText = savedState.getString(
                "StatusText");
            if (statusText != null) {
                // The saved title is shown right away, before the service reconnects.
                setTrackTitle(statusText);
            }

            refreshSpinning = savedState.getBoolean(
                "StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedState.getBoolean(
                "PlaylistIsExpandable");
        }
        else {
            restoring = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto play was asked for. A recreated screen takes the value it saved, so
            // no request is served twice.
            autoPlayTrack = savedState != null ? savedState.getInt("AutoPlayTrack", -1)
                : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist
        autoPlayPending = false;
        // No new load or expansion starts while the manager is still busy; its broadcast will
        // deliver the list.
        if (!Audio458560_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio458560_track_types,
                    R.array.Audio458560_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start asks for a load with age 86,400,000 ms, while a
                // recreation during a track info lookup asks with 0.
                loadPlaylist((restoring || showingTrackInfo) ? 0 : ( 1000 * 60 * 60 * 24 ));
            }
            else {
                // A list that needs no expansion is built here from the four resource arrays, with
                // the same key and id that expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio458560/playlist_885923_647135_458560";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                    this,
                    R.array.Audio458560_track_files,
                    R.array.Audio458560_track_titles,
                    R.array.Audio458560_track_descriptions,
                    R.array.Audio458560_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }

        }
        else {
            if (savedState == null) {
                // A fresh start during a running load only recomputes whether the list is
                // expandable; a recreation keeps the saved flags.
                needRefresh = playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio458560_track_types,
                    R.array.Audio458560_track_files);
            }
            if (Audio458560_PlaylistManager.isExpanding(this)) {
                // An expansion that is still running keeps the spinner going.
                startRefreshSpinner();
            }
        }

        // Set the volume control to the app
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Find and save content layout
        LinearLayout contentLayout =
            (LinearLayout)findViewById( R.id.contentAdLayout );

        AdManager.showBanner( this, contentLayout );

        // Save the display rotation
        WindowManager windowManager =
            (WindowManager)getSystemService( WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        if ( display != null )
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        applyToolbarColors(-1);

    } // onCreate()

    @Override
    protected void onDestroy()
    {
        // Only the info fetch is cancelled here; service bindings and receivers were already
        // released in onStop.
        if ( loadTask != null )
        {
            loadTask.cancel( true );
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Track Info
            case DIALOG_TRACK_INFO:
                // Built once per dialog lifetime; infoDialog keeps it so prepareTrackInfoDialog
                // can refill it while it is shown.
                infoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info,
                    null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(
                    R.string.track_info_dialog_title).
                    setView(infoView).
                    setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(
                        final DialogInterface dialog,
                        final int which)
                    {
                        // Both OK and a back cancel clear the flag, so a recreation does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).
                create();
                infoDialog = dialog;
                break;

            // Progress Dialog
            case DIALOG_PROGRESS:
            {
                ProgressDialog progress =
                    new ProgressDialog( this );
                progress.setMessage(
                    getString( R.string.getting_track_info ) );
                progress.setIndeterminate( true );
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // it anew and onPrepareDialog starts a fresh fetch. With no fetch running, nothing
                // is removed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progress;
            }
            break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id,Dialog dialog)
    {
        super.onPrepareDialog( id, dialog );

        // onPrepareDialog runs on every showDialog, so it both fills the info dialog and starts
        // the lookup behind the progress dialog.
        if ( id == DIALOG_TRACK_INFO )
        {
            if ( showingTrackInfo &&
                 infoView != null )
            {
                // Set the title
                TextView text = (TextView)infoView.findViewById(
                    R.id.title_text );
                if ( text != null )
                {
                    // A missing or empty title shows the track_has_no_title text.
                    String title = getString( R.string.track_has_no_title );
                    if ( infoTitle != null &&
                         infoTitle.length() > 0 )
                    {
                        title = infoTitle;
                    }
                    text.setText( title );
                }

                // Save the visibility of the heading, lines and text
                int headingVisibility = View.GONE;
                int lineVisibility = View.GONE;
                int infoVisibility = View.GONE;

                // Set the artist
                View heading = infoView.findViewById(
                    R.id.artist_heading );
                View line = infoView.findViewById(
                    R.id.artist_line );
                text = (TextView)infoView.findViewById(
                    R.id.artist_text );
                // The artist, album, year, stream and description rows follow one rule: heading,
                // line and text are shown together when the value is non-empty and hidden together
                // otherwise.
                if ( infoArtist != null &&
                     infoArtist.length() > 0 )
                {
                    headingVisibility = View.VISIBLE;
                    lineVisibility = View.VISIBLE;
                    infoVisibility = View.VISIBLE;
                    if ( heading != null )
                    {
                        heading.setVisibility( headingVisibility );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( lineVisibility );
                    }
                    if ( text != null )
                    {
                        text.setText( infoArtist );
                        text.setVisibility( infoVisibility );
                    }
                }
                else
                {
                    headingVisibility = View.GONE;
                    lineVisibility = View.GONE;
                    infoVisibility = View.GONE;
                    if ( heading != null )
                    {
                        heading.setVisibility( headingVisibility );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( lineVisibility );
                    }
                    if ( text != null )
                    {
                        text.setVisibility( infoVisibility );
                    }
                }

                // Set the album name
                heading = infoView.findViewById(
                    R.id.album_heading );
                line = infoView.findViewById(
                    R.id.album_line );
                text = (TextView)infoView.findViewById(
                    R.id.album_text );
                if ( infoAlbum != null &&
                     infoAlbum.length() > 0 )
                {
                    headingVisibility = View.VISIBLE;
                    lineVisibility = View.VISIBLE;
                    infoVisibility = View.VISIBLE;
                    if ( heading != null )
                    {
                        heading.setVisibility( headingVisibility );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( lineVisibility );
                    }
                    if ( text != null )
                    {
                        text.setText( infoAlbum );
                        text.setVisibility( infoVisibility );
                    }
                }
                else
                {
                    headingVisibility = View.GONE;
                    lineVisibility = View.GONE;
                    infoVisibility = View.GONE;
                    if ( heading != null )
                    {
                        heading.setVisibility( headingVisibility );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( lineVisibility );
                    }
                    if ( text != null )
                    {
                        text.setVisibility( infoVisibility );
                    }
                }

                // Set the year
                heading = infoView.findViewById(
                    R.id.year_heading );
                line = infoView.findViewById(
                    R.id.year_line );
                text = (TextView)infoView.findViewById(
                    R.id.year_text );
                if ( infoYear != null &&
                     infoYear.length() > 0 )
                {
                    headingVisibility = View.VISIBLE;
                    lineVisibility = View.VISIBLE;
                    infoVisibility = View.VISIBLE;
                    if ( heading != null )
                    {
                        heading.setVisibility( headingVisibility );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( lineVisibility );
                    }
                    if ( text != null )
                    {
                        text.setText( infoYear );
                        text.setVisibility( infoVisibility );
                    }
                }
                else
                {
                    headingVisibility = View.GONE;
                    lineVisibility = View.GONE;
                    infoVisibility = View.GONE;
                    if ( heading != null )
                    {
                        heading.setVisibility( headingVisibility );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( lineVisibility );
                    }
                    if ( text != null )
                    {
                        text.setVisibility( infoVisibility );
                    }
                }

                // Set the ShoutCast info
                heading = infoView.findViewById(
                    R.id.shoutcast_heading );
                line = infoView.findViewById(
                    R.id.shoutcast_line );
                text = (TextView)infoView.findViewById(
                    R.id.shoutcast_text );
                if ( infoShoutcast != null &&
                     infoShoutcast.length() > 0 )
                {
                    headingVisibility = View.VISIBLE;
                    lineVisibility = View.VISIBLE;
                    infoVisibility = View.VISIBLE;
                    if ( heading != null )
                    {
                        heading.setVisibility( headingVisibility );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( lineVisibility );
                    }
                    if ( text != null )
                    {
                        text.setText( infoShoutcast );
                        text.setVisibility( infoVisibility );
                    }
                }
                else
                {
                    headingVisibility = View.GONE;
                    lineVisibility = View.GONE;
                    infoVisibility = View.GONE;
                    if ( heading != null )
                    {
                        heading.setVisibility( headingVisibility );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( lineVisibility );
                    }
                    if ( text != null )
                    {
                        text.setVisibility( infoVisibility );
                    }
                }

                // Set the description
                heading = infoView.findViewById(
                    R.id.description_heading );
                line = infoView.findViewById(
                    R.id.description_line );
                text = (TextView)infoView.findViewById(
                    R.id.description_text );
                if ( infoDescription != null &&
                     infoDescription.length() > 0 )
                {
                    headingVisibility = View.VISIBLE;
                    lineVisibility = View.VISIBLE;
                    infoVisibility = View.VISIBLE;
                    if ( heading != null )
                    {
                        heading.setVisibility( headingVisibility );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( lineVisibility );
                    }
                    if ( text != null )
                    {
                        text.setText( infoDescription );
                        text.setVisibility( infoVisibility );
                        final ScrollView scrollView =
                            (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restores the offset saved in onSaveInstanceState, or reset
                                    // to 0 for new info; the call is posted to run after this
                                    // method returns.
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    headingVisibility = View.GONE;
                    lineVisibility = View.GONE;
                    infoVisibility = View.GONE;
                    if ( heading != null )
                    {
                        heading.setVisibility( headingVisibility );
                    }
                    if ( line != null )
                    {
                        line.setVisibility( lineVisibility );
                    }
                    if ( text != null )
                    {
                        text.setVisibility( infoVisibility );
                    }
                }
            }
        }
        else if ( id == DIALOG_PROGRESS )
        {
            AudioItem item = pendingItem;
            if ( item != null )
            {
                // Live streams get stream metadata; other tracks get file metadata.
                if ( item.source.isLive() )
                {
                    // If this is a new request
                    if ( isNewHtml( item.uri ) )
                    {
                        // A new uri starts a stream fetch, while a uri equal to lastBadHtml skips
                        // the fetch and shows the info directly.
                        this.pendingItem = item;
                        ShoutcastFetchTask.MetadataListener listener =
                            new MetadataCallback(this, item);

                        ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(listener);
                        loadTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else if (handler != null) {
                        handler.post(new ShowTrackInfoRunnable(this, item));
                    }
                }

                // Fetch the metadata on a background thread
                else {
                    this.pendingItem = item;
                    TrackInfoListener listener =
                            new Audio458560_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        // Bundled assets are opened through the asset manager, under the playlist
                        // folder when one is set. Example: folder audio and uri a.mp3 open
                        // audio/a.mp3.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        loadTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened there is nothing to fetch, so the
                            // progress dialog is closed and the failure shown.
                            e.printStackTrace();
                            // Clearing both fields marks the lookup as over.
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ToastFailureRunnable(this));
                            }
                        }
                    }
                    else {
                        // Any other track is read by its uri on a background task.
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        loadTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * The info lookup is over: nothing is running or pending any more.
     */
    void dismissLoadingState() {
        loadTask = null;
        pendingItem = null;
    }

    /**
     * Fills the info dialog, once built, from the info fields.
     */
    void prepareTrackInfoDialog() {
        // Does nothing before the dialog has been created.
        if (infoDialog != null) {
            onPrepareDialog(DIALOG_TRACK_INFO, infoDialog);
        }
    }

    /**
     * The info fields are new: the dialog shows them from its top.
     */
    void refreshTrackInfoViews() {
        infoScrollY = 0;
        prepareTrackInfoDialog();
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     *
     * @param item the item to display
     * @param info the stream metadata, may be null
     */
    void showTrackInfo(
            final AudioItem item,
            final ShoutcastInfo info) {
        // The lookup state is cleared at once, and the switch of dialogs is posted to the handler
        // so it runs on the main thread.
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String description;
                    // ShoutcastInfo.empty() is compared by reference; either case shows only the
                    // track title.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        infoTitle = item.title;
                        description = "";
                    }
                    else {
                        String nl =
                                System.getProperty("line.separator");

                        if (info.getDescription().length() > 0) {
                            // Example: title T and stream description D give T, two line
                            // separators, then D.
                            infoTitle = item.title +
                                    nl +
                                    nl +
                                    info.getDescription();
                        }
                        else {
                            infoTitle = item.title;
                        }

                        // Stream lines: online when status is non-zero and offline otherwise, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        description =
                                getString(
                                        info.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        nl +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        nl +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        nl +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        nl +
                                        getString(
                                                R.string.metadata_bitrate,
                                                info.bitrate);
                    }

                    infoShoutcast = description;
                    // Artist, album and year are blanked so those rows hide.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only when it is set.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            } );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar when it is visible, otherwise removed from the
        // menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefresh is set; a spinner requested before the menu
        // existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

       return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        switch (id) {
            case R.id.share:
            {
                // Format the description
                String description = "";

                // With a loaded track, the service's now-playing text is shared unless it is the
                // placeholder, followed by the uri for remote items. Example: text X on a remote
                // track gives the listening_to text for X, a space and the uri.
                if (audioService != null &&
                    audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audio.uri;
                    }
                }
                else {
                    // Without a service track, the local current track is described instead.
                    if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                        AudioItem audio = playlist.getCurrentItem();
                        description = formatTrackDescription(audio);
                    }
                }

                // An empty description falls back to the app label.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                        AppLabel.getLabel(this, labelId));
                }

                // Share the description
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                handled = true;
            }
            break;

            case R.id.goto_current_track: {
                // Scrolls the current track to the top of the list when its index is valid.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // The list position is saved first, so refreshPlaylistAdapter can restore it once
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;

            case R.id.shuffle_mode_off:
            {
                // The shuffle items leave handled false, so the superclass also receives them.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.repeat_mode_off:
            {
                // The repeat items act only with a loaded list.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.stop:
            {
                // handled is true even without a service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;

            default:
                break;
        }

        // Handled custom menu item, don't bother with standard handler
        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem root = menu.findItem(R.id.shuffle_mode);
        if (root != null) {
            SubMenu shuffleMenu = root.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu item that matches the saved mode; for repeat, any unlisted
                // mode checks the off item.
                ShuffleMode mode = getShuffleMode();
                int itemId =
                    (mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem checkedItem = shuffleMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        // Repeat mode
        root = menu.findItem(R.id.repeat_mode);
        if (root != null) {
            SubMenu repeatMenu = root.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains state across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the pending item
        if (pendingItem != null) {
            // A lookup still in progress is saved so that onCreate can restart it.
            savedInstanceState.putParcelable(
                "GettingTrackInfo",
                pendingItem);
        }

        // Save all the dialog data
        savedInstanceState.putString("LastBad7Html",
            lastBadHtml);
        savedInstanceState.putInt("PermissionRequestCode", pendingPermissionType);
        savedInstanceState.putInt("PermissionTrackIndex", pendingPermissionTrack);
        // Saving the auto play index lets onCreate prefer it over the launching intent, so a
        // served request is not repeated.
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putBoolean("ShowingTrackInfo",
            showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the view only while the dialog shows; otherwise
                // the last stored value is saved.
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(
                    "TrackInfoScrollY",
                    infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",
            infoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
            infoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
            infoArtist);
        savedInstanceState.putString("TrackInfoYear",
            infoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
           infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
           infoDescription);

        // Save the refresh data
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction",
            needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);

        savedInstanceState.putString("StatusText",
            statusText);
    }

    @Override
    protected void onStart() {
        // onStart and onStop are paired: the bindings and receivers made here are released there,
        // and each is guarded so a repeated start does not register twice.
        super.onStart();

        // Check player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the Audio Service
        if (!serviceBound && !serviceBinding) {
            // The START intent binds with auto create, and serviceConnection does the rest.
            serviceBinding = true;
            Intent intent = new Intent("com.b.t.s.android.maker.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
            bindService(intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE);
        }

        // If the audio receiver is not registered
        if (audioServiceReceiver == null) {
            // Register for audio events
            IntentFilter filter =
                new IntentFilter("com.b.t.s.android.maker.broadcast.STATE_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.POSITION_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.TRACK_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver,filter);
            }
        }

        // If the ringtone receiver is not registered
        if (ringtoneReceiver == null) {
            // Register for ringtone events
            IntentFilter filter =
                new IntentFilter("com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.b.t.s.android.maker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver,filter);
            }
        }

        // If the playlist manager receiver is not registered
        if (playlistReceiver == null) {
            // Register for playlist manager events
            IntentFilter filter =
                new IntentFilter("com.b.t.s.android.maker.Audio458560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.b.t.s.android.maker.Audio458560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.b.t.s.android.maker.Audio458560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.b.t.s.android.maker.Audio458560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.b.t.s.android.maker.Audio458560.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistReceiver,filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.b.t.s.android.maker.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // The cache service's records and downloads, bound like the player; see cacheConnection.
        if (!cacheBound) {
            // bindService's return value marks the binding as requested, so onStop releases it
            // even before the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Reflect the running state of the Audio Service
        refreshPlaybackUi();
    }

    @Override
    protected void onPause() {
        // The list position, player state and current index are saved whenever the screen leaves
        // the foreground.
        super.onPause();

        // Save the list view index
        savePlaybackState();

        retainingInstance = false;
    } // onPause()

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable
        if (playlistExpandable) {
            // Only expandable lists refresh on restart: an EXPANDED status expands again, a SAVED
            // status reloads with the 24 hour age, and any other status does nothing.
            AdManager.refresh();

            // Expand or reload based on the last playlist status
            PlaylistStatus status =
                Audio458560_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    } // onRestart()

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so a second write is not
        // queued.
        if (playlistExpandable && !Audio458560_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache task if running
        if (cacheTask != null) {
            // Cancelling the sync task stops it between tracks.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // If connected to the audio service, or still binding to it
        if (serviceBound || serviceBinding) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            // Both flags are cleared after unbinding, so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The views are cleared so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    } // onStop()

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void setShuffleMode(
            final ShuffleMode mode,
            final String message) {
        // The local list is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = (mode);
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or
                // hasSameOrder reports different orders; when it is the same object as the local
                // list, it was already shuffled above.
                boolean shuffleAgain =
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (shuffleAgain) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the shuffle mode
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // PLAYLIST_MODE holds the mode name that getShuffleMode reads back with valueOf.
                editor.putString("PLAYLIST_MODE",
                    mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and show no toast; the indicator passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( button != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and changes only the tint.
                    button.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void setRepeatMode(
            final RepeatMode mode,
            final String message) {
        if (audioService != null) {
            // The service receives the mode through its setter and the local list through its
            // field.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = (mode);
        }

        updateRepeatIcon( mode );

        // Save the repeat mode
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                    mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the icon next to the play/pause buttons to reflect the repeat mode
     *
     * @param mode the repeat mode
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button == null) {
            return;
        }

        // ONE_TRACK has its own drawable; ALL_TRACKS reuses the plain repeat drawable and differs
        // from OFF only by the active tint.
        switch (mode) {
            case OFF:
                button.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN );
                break;

            case ONE_TRACK:
                button.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                button.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN );
                break;

            default:
                button.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN );
                break;
        }
    }

    /**
     * After user makes permission decision, results passed here. Choose the action based on what is pending.
     * @param requestCode the type of file saving we are doing or requesting permission for
     * @param permissions the permissions that were requested
     * @param grantResults whether the requested permissions were granted or not
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Check requestCode to determine which permission request is being answered
        switch (requestCode) {
            // The request code is the sound type chosen in setSoundWithPermission, and a grant
            // sets the pending track as that sound. Whatever the result, the pending request is
            // cleared after the switch.
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset pending permission request
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    } // onRequestPermissionsResult()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST: {
                // Returning from the write-settings screen: access is checked again, and only with
                // a pending request does the flow go on to the storage permission step.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    // Reset pending permission request
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            } break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Explain the request
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        AlertDialog.Builder alertBuilder =
            new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void requestWriteSettingsPermission(int requestCode, int selectedTrack) {
        // Set the requested sound
        pendingPermissionType = requestCode;
        // Stored before the dialog opens, so onActivityResult can resume with the same sound and
        // track.
        pendingPermissionTrack = selectedTrack;

        // Explain to the user why the permission is needed before
        // opening the system settings screen.
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen that grants write-settings access to this
                            // package.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.b.t.s.android.maker"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Reset pending permission request
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Reset pending permission request
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    } // requestWriteSettingsPermission()

    private void setSoundWithPermission(final int soundType, final int selectedTrack) {
        // Set the requested sound
        pendingPermissionType = soundType;
        // Stored first, so the rationale dialog and onRequestPermissionsResult can find them.
        pendingPermissionTrack = selectedTrack;

        // If the permission has not been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we display a UI explaining why the permission would be helpful?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed before
                // showing the system dialog.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Display the system dialog
                                    ActivityCompat.requestPermissions(Audio458560.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Reset pending permission request
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Reset pending permission request
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }

            // Request the permission
            else {
                // The sound type doubles as the request code, which onRequestPermissionsResult
                // maps back.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    soundType);
            }
        }

        // If the permission has been granted
        else {
            // Save the requested sound
            switch (soundType) {
                // With storage permission already granted, the sound is set at once and the
                // pending request cleared.
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(
                        selectedTrack,
                        RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(
                        selectedTrack,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setAsSound(
                        selectedTrack,
                        RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset pending permission request
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void setAsSound(final int track, final int type) {
        // Setting a sound requires mounted external storage; otherwise a toast names the sound
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist tracks = playlist;
            if (tracks == null) {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
                return;
            }

            // Find the item in the playlist
            AudioItem selectedItem = null;
            if (tracks.isValidIndex(track)) {
                selectedItem = tracks.getItem(track);
            }
            if (selectedItem == null) {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }

            // Abort saving if the file is a live stream
            if (selectedItem.source.isLive()) {
                Toast.makeText(
                    this,
                    getString(
                        R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
                return;
            }

            // Ringtones need phone capability; notification and alarm sounds do not.
            if (!isPhoneServiceAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }

            // SetRingtoneService receives the item, the playlist folder and the sound type; its
            // result broadcasts reach SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.b.t.s.android.maker.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.b.t.s.android.maker.SetRingtoneService.AUDIO_FOLDER", tracks.folder);
            intent.putExtra("com.b.t.s.android.maker.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
    } // setAsSound()

    private void showToast(final String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(
            final int swatch,
            final int textColor) {
        // A swatch of -1 keeps the current background.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(
            final int textColor) {
        // Example: textColor -1 with a toolbar theme set gives the theme's primary color as
        // activeColor; with no toolbar theme attribute, activeColor keeps its previous value.
        if (textColor == -1) {
            int resource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resource != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resource));
            }
        }
        else {
            activeColor = textColor;
        }
        // inactiveColor starts equal to activeColor and is derived from it only when a toolbar
        // theme is set.
        inactiveColor = activeColor;
        int resource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resource != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resource), activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when a mode is on.
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    private SharedPreferences getAudioPrefs() {
        // A fixed file name that is not tied to this class; the shuffle and repeat choices are
        // stored here.
        return getSharedPreferences("com.b.t.s.android.maker.AudioActivity",
                                    MODE_PRIVATE );
    }

}
