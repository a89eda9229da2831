/*
 * Runs a screen that plays a fixed list of audio tracks through a bound AudioService, shows the
 * list in a RecyclerView and drives the player controls, seek bar and track title. onCreate builds
 * the Playlist directly from resource arrays, or asks Audio458538_PlaylistManager to load or
 * expand it; that service answers with local broadcasts, and PlaylistManagerReceiver takes the
 * result from the manager's static current-playlist holder. onStart binds the player and cache
 * services and registers four receivers, and onStop undoes each of these. Most methods share the
 * playlist, audioService and cacheService fields, and isPlayingThisPlaylist decides whether player
 * events touch this screen. Repeat and shuffle choices persist in shared preferences, and
 * context-menu actions lead to playback, cache downloads or a permission chain that ends in
 * setAsSound.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener. PlaylistAdapter therefore reports a row position back here, and that
 * position becomes the track index for playTrack, onCreateContextMenu and onContextItemSelected.
 */
public class Audio458538 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener {

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.b.t.s.android.maker.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist
     * and savePlaylist. The intents carry no playlist; the new list is read from
     * Audio458538_PlaylistManager.getCurrentPlaylist, so the manager must set that holder before
     * it broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.b.t.s.android.maker.Audio458538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced below. matches has to
                // compare the service's list with the list this screen showed until now. If this
                // check moves after the assignment, sync answers a different question.
                boolean sync = audioService != null
                             && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().matches(playlist));

                // keep user's shuffle and repeat settings
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio458538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // inlineSetPlaylist hands the new list to the service and keeps the playing
                    // track selected in it. refreshList then points the adapter at the new object
                    // and may serve a pending auto-play request.
                    inlineSetPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the freshly loaded list back through the manager, which also makes
                    // the list just shown the manager's current playlist again.
                    savePlaylist();
                    // sync was computed against the previous list, so the service is repointed
                    // only when it had no list or was already on this screen's list. Another
                    // screen's playback is left alone.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    // set the UI in case it is now different
                    updatePlayerUi();

                    // get the blinking state right
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.b.t.s.android.maker.Audio458538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist wasn't loaded, need to expand it
                expandPlaylist();
            }
            else if ("com.b.t.s.android.maker.Audio458538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that no save is requested here:
                // expandPlaylist already asked the manager to save after expanding. The spinner is
                // stopped even when the manager holds no playlist.
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // keep user's shuffle and repeat settings
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio458538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    inlineSetPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.b.t.s.android.maker.Audio458538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.b.t.s.android.maker.Audio458538.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other text. Only an expansion error has a
                // visible effect: it stops the refresh spinner. Save and load errors end with no
                // change.
                String statusStr = intent.getStringExtra("com.b.t.s.android.maker.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Player broadcasts are sent for whatever list the service is playing, so each one is ignored
     * unless isPlayingThisPlaylist says the service's list matches this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // no action required if we aren't playing this playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.b.t.s.android.maker.broadcast.STATE_CHANGED".equals(action)) {
                String            stateStr = intent.getStringExtra("com.b.t.s.android.maker.extra.STATE");
                intent.getIntExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState constant name for valueOf; the player-type
                // extra is read but not used.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

                // Preparing shows the pause button and the new title with the time at 0:00.
                // Stopped resets the bar and time and blanks the title unless it already shows the
                // no-track text. Playing redraws the whole player area. Paused shows the play
                // button and starts the blinking time.
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped event that arrives later looks
                        // the view up again before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so the adapter can show the new player state against the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.b.t.s.android.maker.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // One integer feeds both the bar and the label, so it has to use the same unit
                    // as getDuration, which updatePlayerUi sets as the bar's maximum. A missing
                    // extra reads as 0.
                    int position = intent.getIntExtra("com.b.t.s.android.maker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.b.t.s.android.maker.extra.NOW_PLAYING_TEXT");
                // Empty or absent text becomes the no-track placeholder. When the player is
                // stopped and the label already shows something else, it is blanked instead, as in
                // the Stopped case, so a stopped track's name does not come back.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.b.t.s.android.maker.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.b.t.s.android.maker.broadcast.ERROR".equals(action)) {
                // The player's error text replaces the track title; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.b.t.s.android.maker.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Registered in onStart for the cache status broadcast and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed, so its row is drawn again.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private static  boolean        useDefaults = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static  AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no label has been chosen; onCreate replaces it with AppLabel.getDefault. The share
     * actions use the label when they have no track text.
     */
    int       labelId = -1;
    private int              toolbarColor;
    /**
     * Text for the track-info dialog (id 2), filled by showTrackInfo or by the metadata callback
     * in onPrepareDialog. These fields are saved and restored with the instance state, so a dialog
     * shown again after rotation keeps its content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Together these describe a pending ringtone, notification or alarm request: code 1, 2 or 3
     * and the list position. -1 in both means nothing is pending. They are saved in the instance
     * state because the permission dialog or the settings screen can outlive this instance.
     */
    private int     requestCode = -1;
    private int     trackIndex = -1;

    private PlayerType       playerType = PlayerType.STREAM;
    private Toast            toast = null;
    /**
     * Placeholder tints; applyThemeColors replaces both before the controls are shown, with
     * colorOn as the accent and colorOff as the inactive shade.
     */
    private int              colorOn = 0xdfffffff;
    private int              colorOff = 0xdfffffff;
    /**
     * Each flag gates both its context-menu entry and its handler in onContextItemSelected, so a
     * false flag removes the action on both sides.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean               shareEnabled = true;
    private boolean               shareMenuEnabled = true;

    private AudioServiceReceiver  audioReceiver;
    private SetRingtoneReceiver   ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives. onStop unbinds when either is true, so a bind still in progress is
     * released too.
     */
    private boolean            serviceBound = false;
    private boolean            bindRequested = false;

    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value until the connection arrives; onStop unbinds only when it
     * is true.
     */
    private boolean cacheBound;

    private LocalBroadcastManager broadcastManager;

    /**
     * The running cache reconciliation, started on each cache connection and cancelled in onStop.
     */
    private Audio458538.CacheSyncTask syncTask;

    /**
     * Flipped on each Blinker tick to alternate the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Set from the display rotation in onCreate; lastRotation is set true when the instance is
     * retained across a configuration change and cleared in onPause.
     */
    private int              lastRotationValue = -1;

    /**
     * A requested track to auto-play, -1 for none, and a flag to auto-play track 0 instead. Both
     * wait until a playlist and a bound service exist: onServiceConnected and refreshList consume
     * them, whichever comes second.
     */
    private int              autoPlayTrack = -1;
    private boolean          autoPlayFirst;
    private boolean lastRotation;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item and the flags around it: needRefresh keeps the item in the menu,
     * progressWhenReady asks for a spinner once the menu exists, and playlistExpandable marks a
     * list built through the manager rather than straight from resources.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefresh;
    private boolean playlistExpandable;
    boolean        showingTrackInfo;
    private Playlist playlist;
    private SeekBar          seekBar;
    private TextView         currentTimeView;
    private TextView         totalTimeView;
    private TextView         trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheApi    pendingCacheState;
    private View             trackInfoView;
    int             trackInfoScrollY;
    /**
     * Mirror of the title label's text, kept even while the view is missing. It is compared with
     * the no-track string to decide whether a new now-playing text may overwrite the label, and it
     * is saved across recreation.
     */
    private String            statusText;

    /**
     * The item whose metadata is being fetched and the task fetching it. pendingItem is saved in
     * the instance state, so the progress dialog restarts the fetch after recreation; both are
     * cleared when the result arrives or the dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Saved and restored under the key "LastBad7Html"; isNewHtml treats a uri equal to it as not
     * new, which makes onPrepareDialog skip the Shoutcast fetch for that stream.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for a track. With a title, up to three extras go in parentheses in the
     * order album, artist, year: title "Song", album "A", year "1999" gives "Song (A, 1999)". A
     * remote item also gets its uri after a space. Without a title the uri alone is used. A null
     * item yields only the empty form of listening_to.
     */
    private String describeItem(AudioItem item) {

        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The year field fills the third slot in the parentheses.
                String shortDesc = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShortDesc = shortDesc != null && shortDesc.length() > 0;

                if (hasAlbum || hasArtist || hasShortDesc) {
                    msg = title;
                    msg += " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist)
                            msg += ", " + artist;
                        if (hasShortDesc)
                            msg += ", " + shortDesc;
                    }
                    else if (hasArtist) {
                        msg += artist;
                        if (hasShortDesc)
                            msg += ", " + shortDesc;
                    }
                    else if (hasShortDesc) {
                        msg += shortDesc;
                    }
                    msg += ")";
                }
                else {
                    msg = title;
                }

                if (item.isRemote()) {
                    if (msg.length() > 0)
                        msg += " ";
                    msg += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    msg = item.uri;
            }
        }

        // Every path goes through the listening_to format string, including one where msg stayed
        // empty.
        return getString(R.string.listening_to, msg);
    }

    /**
     * First step of setting a track as a sound once write-settings access is known. With storage
     * already granted it calls setAsSound right away and clears the pending request. Otherwise it
     * asks for the permission, after a rationale dialog when the system suggests one, and
     * onRequestPermissionsResult finishes the job with the stored trackIndex.
     */
    private void requestStorageAndSave(int code, int trackIndex) {
        this.requestCode = code;
        this.trackIndex = trackIndex;

        boolean hasStorage =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
        if (!hasStorage) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, then request the permission if the user agrees
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter; it holds the
                                        // same code because the method stored it first.
                                        ActivityCompat.requestPermissions(Audio458538.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio458538.this.requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // back out
                                        Audio458538.this.requestCode  = -1;
                                        Audio458538.this.trackIndex   = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // back out
                                Audio458538.this.requestCode  = -1;
                                Audio458538.this.trackIndex   = -1;
                            }
                        };

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, listener, cancelListener);
            }
            else {
                // the result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }

        else {
            // request codes: 1 = ringtone, 2 = notification, 3 = alarm
            switch (code) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default: // wasn't expecting this
                    break;
            }

            // Cleared so that onActivityResult, which checks these fields, cannot start the same
            // request a second time.
            this.requestCode = -1;
            this.trackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Audio458538_playlist.json with the given age
     * limit. onCreate passes 0 while track info is showing or pending, otherwise 24 hours, and
     * onRestart passes 24 hours. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.b.t.s.android.maker.Audio458538.PlaylistManager.action.LOAD", null,
                this, Audio458538_PlaylistManager.class);
        loadIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458538_playlist.json");
        loadIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields and shows dialog 2. The work is posted to the handler, which was
     * created with the activity on its main thread, so callers on other threads may call this
     * method. The progress dialog 3 is removed first.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // 3 = progress dialog
                    Audio458538.this.removeDialog(3);

                    String metadataInfo;
                    // The empty marker is compared by identity, so only the object returned by
                    // ShoutcastInfo.empty() or null counts as no stream data.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Audio458538.this.trackInfoTitle = item.title;
                        metadataInfo = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        if (info.getDescription().length() > 0)
                            Audio458538.this.trackInfoTitle = item.title + newline + newline + info.getDescription();
                        else
                            Audio458538.this.trackInfoTitle = item.title;

                        // A non-zero status reads as online. Listener counts, peak, maximum and
                        // bitrate each get their own line, joined with the platform line
                        // separator.
                        metadataInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are blanked so values from an earlier file track
                    // never appear beside stream data.
                    Audio458538.this.trackInfoShoutcast = metadataInfo;
                    Audio458538.this.trackInfoArtist = "";
                    Audio458538.this.trackInfoAlbum = "";
                    Audio458538.this.trackInfoYear = "";
                    Audio458538.this.trackInfoDescription =
                            item.description;
                    Audio458538.this.trackInfoScrollY = 0;
                    Audio458538.this.showingTrackInfo = true;

                    // 2 = track info dialog
                    Audio458538.this.showDialog(2);
                    Audio458538.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with colorOn. SEQUENTIAL, and any other
     * value, resets the shuffle drawable and tints it with colorOff. Returns quietly when the
     * layout has no shuffle button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton view =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view == null)
            return;

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                view.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                color = colorOff;
                break;
            case SHUFFLE:
                color = colorOn;
                break;
            default:
                view.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, updates the icon, stores
     * the mode under PLAYLIST_MODE and shows the optional toast. getShuffleMode reads that
     * preference first, so the stored value decides the mode from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Reshuffles the local order each time SHUFFLE is chosen, including when it was
            // already on.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only if hasSameOrder says it differs from the
                // local list shuffled just above, or if there is no local list.
                boolean shuffle = playlist != null ? !serviceList.hasSameOrder(playlist)
                        : true;
                if (shuffle)
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // write settings to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                ed.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable.
     * ONE_TRACK and ALL_TRACKS end tinted with colorOn and OFF with colorOff, because the final
     * setColorFilter replaces any filter set inside the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {

        ImageView view =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        int color;
        switch (repeat) {
            case ONE_TRACK:
                view.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                color = colorOn;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                view.setColorFilter(colorPrimary);
                color = colorOn;
                break;
            case OFF:
                view.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                color = colorOff;
                break;
            default: {
                view.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and the local list, redraws the icon and stores the mode
     * under REPEAT_MODE, which getRepeatMode reads before any other source.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        // write settings to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by the which argument.
     * Back or a touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder dialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);

        dialogBuilder
                .setMessage(msg);

        dialogBuilder
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the play and pause buttons is visible. "Playing" counts only when the service
     * is on this screen's list, so another screen's playback still shows the play button here.
     * Both views are looked up lazily because onCreate may run before they exist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null uri never counts as new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when the app may not change system settings. After the user agrees, it opens the system
     * write-settings screen for this package with request code 50; onActivityResult then checks
     * the permission again and continues with requestStorageAndSave using the stored code and
     * index.
     */
    private void requestWriteSettings(int code, int trackIndex) {
        this.requestCode = code;
        this.trackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.b.t.s.android.maker"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio458538.this.requestCode = -1;
                        Audio458538.this.trackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio458538.this.requestCode = -1;
                    Audio458538.this.trackIndex = -1;
                }
            };

        String msg = this.getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * A single Toast is reused, so quick repeated changes replace the text instead of queueing one
     * toast per tap. Null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Sets the accent colour to swatchColor, or with -1 to the primary colour of the toolbar theme
     * when one is set. colorOff is derived from colorOn through getInactiveColor, or equals
     * colorOn without a toolbar theme. Buttons, title and times take colorOn, while the shuffle
     * and repeat indicators start with colorOff until their update methods run.
     */
    private void applyThemeColors(int swatchColor) {

        // accent colors
        if (swatchColor != -1)
            colorOn = swatchColor;
        else {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                colorOn = swatchColor;
            }
        }

        colorOff = colorOn;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            colorOff = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), colorOn);

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for a ringtone, that the device has a phone radio. Each
     * failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

            Toast.makeText(
                    this,
                    message,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index)
                                ? playlist.getItem(index)
                                : null;
        if (item == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type));

            Toast.makeText(
                    this,
                    message,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // isGsmPhone counts any phone type other than NONE, and also a missing TelephonyManager,
        // as able to take a ringtone.
        if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.b.t.s.android.maker.SetRingtoneService.AUDIO_ITEM", item);
        setIntent.putExtra("com.b.t.s.android.maker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.b.t.s.android.maker.SetRingtoneService.RINGTONE_TYPE", type);

        startService(setIntent);
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(timeStr);
    }

    /**
     * Starts a track of this screen's list. The index is set on the playlist, the whole list is
     * given to the service, and a play intent carries the index. Nothing happens when the adapter
     * has no item at that position or the service is not yet connected. A missing binding is
     * requested, and updatePlayerUi runs when onServiceConnected fires.
     */
    private void playTrack(int track) {

        if (playlist != null)
            playlist.setCurrentIndex(track);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track)
                : null;
        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoStart(false);
        }
        else
            return;

        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        playIntent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", track);

        startService(playIntent);

        // Dropping the cached view makes updatePlayerUi find the label again and, because the view
        // is null, overwrite the title with the service's now-playing text.
        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeStr);
    }

    /**
     * When the player connects, the screen and the service settle on one playlist object. A
     * service without tracks is given this list; a service already on a matching list has its own
     * instance adopted here, so index and state changes are shared. A pending auto-play request is
     * then served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef.get() can yield null, so every later step checks audioService.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // the service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(newPlaylist);
                }

                // A specific track takes priority over auto-playing the first; both requests are
                // cleared so refreshList does not serve them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it calls switchTo with the shared "audio_cache.dat" name
     * and mergeAndDelete with this screen's "Audio458538_cache.dat" name, and only after both
     * calls starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio458538_cache.dat");
            // The cache's records are brought in line with the files and the player.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio458538.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            pendingCacheState = null;
        }
    };

    /**
     * Each tick flips the time label's visibility, giving a blink while paused. stopBlink stops
     * the timer and leaves the label visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the time label to the player's position, then schedules itself again
     * one second later while the player is still playing. It stops on its own once playback stops
     * or after onStop clears seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other type. setAsSound and the error toasts pass only these
     * three.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is set even when the label cannot be found, so the saved instance state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the list from the resource arrays through the manager service. An empty Playlist
     * with the same key, source, modes and id is placed in the manager's holder first, then the
     * EXPAND intent names the four arrays and asks for a save afterwards. The PLAYLIST_EXPANDED or
     * ERROR broadcast stops the spinner that starts here.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.b.t.s.android.maker.Audio458538.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio458538_PlaylistManager.class);
        // The key and playlistId must match those used in onCreate, so matches recognises
        // both builds as one playlist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio458538/playlist_885923_647135_458538";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio458538_PlaylistManager.setCurrentPlaylist(
                    builder.build());
        expandIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio458538_track_files);
        expandIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio458538_track_titles);
        expandIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio458538_track_descriptions);
        expandIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio458538_track_types);
        expandIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458538_playlist.json");
        expandIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Binds the list to the RecyclerView, creating the adapter the first time and otherwise
     * swapping its playlist. The scroll position stored by savePlaylistState is restored next. A
     * pending auto-play request is served only when the service is preparing, or is paused on a
     * different list. For example, with autoPlayTrack 3 and the service paused on another screen's
     * list, sameList is false and track 3 plays.
     */
    private void refreshList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new PlaylistAdapter(this,
                            this, this,
                            playlist, R.layout.audio_list_row_audio458538));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is private to this activity. listIndex is written by savePlaylistState
        // and restores the scroll position here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Nothing here runs until both the playlist and the service exist; otherwise the auto-play
        // fields wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist newPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(newPlaylist);
                boolean play = audioService.isPreparing()
                                || audioService.isPaused() && !sameList;
                if (play)
                    playTrack(autoPlayTrack);
                // The request is consumed even when the service state means it is not played, so
                // it cannot fire later by surprise.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                // auto-play the first track
                Playlist newPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(newPlaylist);
                boolean play = audioService.isPreparing()
                                || audioService.isPaused() && !sameList;
                if (play)
                    playTrack(0);
            }
            else
                return;

            autoPlayFirst = false;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio458538_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A named preference file rather than the activity-private one, so the repeat and shuffle
     * choices are stored apart from the scroll position and track state kept by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.b.t.s.android.maker.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name, with OFF as the default, wins whenever preferences are available; the
     * playlist, service and OFF fallbacks apply only when getPrefs returns null. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode ret = prefs != null
                ? Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                : null;
        if (ret != null)
            ;
        else if (playlist != null)
            ret = playlist.repeatMode;
        else if (audioService != null)
            ret = audioService.getRepeatMode();
        else
            ret = Playlist.RepeatMode.OFF;

        return ret;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode ret = prefs != null
                ? Playlist.ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                            Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (ret != null)
            ;
        else if (playlist != null)
            ret = playlist.shuffleMode;
        else if (audioService != null)
            ret = audioService.getShuffleMode();
        else
            ret = Playlist.ShuffleMode.SEQUENTIAL;

        return ret;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, as listIndex, which
     * refreshList scrolls back to. The playlist's player state and current index are stored beside
     * it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a connected service and a local list that matches the service's list. Most
     * player-facing code checks this before acting on or showing the service's state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Android versions before M grant write-settings access at install time, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    private boolean isGsmPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at that path,
     * which the cache keeps as a local path.
     */
    private boolean isCachedFile(String path) {
        // A file outside the cache still passes if it exists; the check covers only the binding,
        // the path text and the file's presence.
        return cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * The spinner replaces the refresh item's action view. Without a menu yet, progressWhenReady
     * is set so that onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a spinner that never appeared does not start when the menu
     * is built.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressWhenReady = false;
    }

    /**
     * Redraws the player area from the service. When the service is missing or playing another
     * list, everything is reset to the no-track state and disabled. Otherwise the bar's maximum,
     * position, times and title come from the service, the one-second updater starts while
     * playing, and a seek listener is installed. seekBar is looked up on every call because onStop
     * sets it to null.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when the label has not
                // been found yet or still shows the placeholder, so an error or custom title set
                // by a broadcast is kept.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeString = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeString);
                timeString = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1)
                    timeString = TimeFormat.format(duration);
                setTotalTime(timeString);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
                seekBar.setProgress(0);

            // Only moves made by the user are forwarded; the progress set by the updater and the
            // receivers calls this too with fromUser false. When the service is on another list,
            // only the label moves.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // user is seeking
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current list into the manager's holder before starting SAVE, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.b.t.s.android.maker.Audio458538.PlaylistManager.action.SAVE", null,
                this, Audio458538_PlaylistManager.class);
        saveIntent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458538_playlist.json");
        Audio458538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Skipped when the time label has never been looked up, since there is then no blink to undo.
     */
    void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The toolbar swatch colours the control strip's background, and the toolbar text colour
     * becomes the accent for the buttons and times through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio458538_activity_title);

        // The stub inflates the music_controls layout in place; when inflation yields nothing, the
        // stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub
                    .setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id given in the music_controls layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }


        // The five control buttons, plus play and pause, all report to onClick, which tells them
        // apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        boolean trackInfoNeeded = false;

        // The list view must exist in audio_main; several later methods use recyclerView without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1)
            labelId = AppLabel.getDefault(this);

        // Restores the track-info dialog content, the pending permission request, the title text
        // and the menu flags. A saved pendingItem means a metadata fetch was running, which also
        // forces a fresh load of the playlist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            requestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            trackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);

            pendingItem = (AudioItem)savedInstanceState.getParcelable(
                                "GettingTrackInfo");
            if (pendingItem != null)
                trackInfoNeeded = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no track was requested. The request is served once both the playlist and
            // the service are ready. A recreated screen takes the value it saved, so no request is
            // served twice.
            autoPlayTrack  = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : startIntent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification extra is read but its value is not used.
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, this instance decides how to get the list. An expandable list
        // is loaded from the saved JSON, with an age limit of 0 while track info matters and
        // 86,400,000 ms (24 hours) otherwise. A non-expandable list is built synchronously from
        // the four resource arrays and shown at once.
        if (!Audio458538_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Audio458538_track_types,
                                        R.array.Audio458538_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillisecs = showingTrackInfo || trackInfoNeeded
                        ? 0L : 1000L * 60L * 60L * 24L;

                loadPlaylist(maxAgeMillisecs);
            }
            else {
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.key = "Audio458538/playlist_885923_647135_458538";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                                            R.array.Audio458538_track_files,
                                            R.array.Audio458538_track_titles,
                                            R.array.Audio458538_track_descriptions,
                                            R.array.Audio458538_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                // This key and id must stay in step with expandPlaylist so either build counts as
                // the same list for matches.
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // While the manager is busy, its broadcast will deliver the list. A fresh start
            // recomputes whether the list is expandable, while a recreated screen keeps the
            // restored flags. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                needRefresh =
                playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio458538_track_types,
                                            R.array.Audio458538_track_files);
            }
            if (Audio458538_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // set up for hardware volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is stored once; the display may be null, and then the field stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotationValue = display.getRotation();

        // Uses the toolbar theme's colours until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Pins the share item to the action bar when sharing is enabled and keeps the refresh item
     * only for expandable lists. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so changes made through the icons show up too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the player type, binds the player service once, registers the four local receivers,
     * binds the cache service and draws the player area. The receivers stay registered until
     * onStop, so events are handled only while the screen is started.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still on its way.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.b.t.s.android.maker.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent,
                    playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.b.t.s.android.maker.broadcast.STATE_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.POSITION_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.TRACK_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);

        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.b.t.s.android.maker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);

        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.b.t.s.android.maker.Audio458538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.b.t.s.android.maker.Audio458538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.b.t.s.android.maker.Audio458538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.b.t.s.android.maker.Audio458538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.b.t.s.android.maker.Audio458538.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);

        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.b.t.s.android.maker.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // The audio cache's records and downloads, bound like the player; see cacheConnection.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Called before the connection arrives, this shows the no-track state; onServiceConnected
        // redraws it.
        updatePlayerUi();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position so refreshList can restore it when the list is built again.
        savePlaylistState();
        lastRotation = false;
    }

    /**
     * After the screen comes back from being stopped, an expandable list is refreshed according to
     * the manager's status: EXPANDED starts a new expansion and SAVED loads the file with a
     * 24-hour limit. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expansionStatus =
                    Audio458538_PlaylistManager.getStatus(this);
            if (expansionStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (expansionStatus == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24); // max age=24h
        }
    }

    /**
     * Reverses onStart: saves an expandable list unless the manager is busy, cancels the cache
     * sync, unbinds both services, unregisters every receiver, drops cached views and stops the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio458538_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption lets doInBackground's isCancelled checks end its loop
        // early, and onPostExecute skips the redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
            cacheService = null;
        }

        // Both views are looked up again on next use, so stale references do not outlive the
        // stopped screen.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {

        // A metadata fetch still running is cancelled so its callback does not touch a destroyed
        // screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // does nothing; the superclass version is not called
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
        lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields that onCreate restores; the keys must stay identical on both sides,
     * including "LastBad7Html". AutoPlayTrack is saved so a recreated screen does not serve the
     * launch intent's request a second time.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo",
                            pendingItem);
        savedInstanceState.putString("LastBad7Html",
                            lastBadHtml);
        savedInstanceState.putInt("PermissionRequestCode", requestCode);
        savedInstanceState.putInt("PermissionTrackIndex", trackIndex);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                            showingTrackInfo);

        // The scroll position is read from the live dialog view, because the field holds only the
        // value from the last restore.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the player buttons. Play hands this list to the service and starts at its current
     * index. Pause and stop forward to the service. Previous and next control the service only
     * when it plays this list and otherwise just move the local selection. The indicators toggle
     * shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE",
                        0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
                // When the service plays something else, only the local current index moves and
                // the rows redraw, so the next press of play starts from the new track.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two modes with a toast; any mode other than SEQUENTIAL switches
            // to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
                default:
                    break;
            }
        }
    }

    /**
     * Builds the row menu for a valid position. Every entry uses the position as its item id and
     * the action as its group, which onContextItemSelected reads back. An invalid position or
     * missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isGsmPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

            // Playback and the audio cache, groups 11 to 19 (see onContextItemSelected)
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            // Pause appears for the track that is playing now, play-now when the service is
            // playing another track or list, and play otherwise. current is true only with a
            // connected service, so the first test never dereferences null.
            if (current && audioService.isPlaying())
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            else if (audioService != null && audioService.isPlaying())
                menu.add(15, position, 0, R.string.audio_context_menu_play_now);
            else
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Stop is offered only for the current track of this list in the player.
            if (current)
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            // Cache actions are offered only for cacheable, non-live tracks; cancel appears only
            // while the bound cache service reports a download of that uri.
            if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (cacheService != null && cacheService.isDownloading(trackItem.uri))
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            // Reset progress needs the player on this track or the cache's saved position.
            if (current || cacheService != null)
                menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
    }

    /**
     * Reads the list position from the item id and the action from the group id. An id of -1 and
     * unknown groups go to the superclass. A handled group that breaks out of the switch still
     * returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and shows progress dialog 3; its onPrepareDialog starts the metadata
            // fetch, and the result opens dialog 2.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        infoItem.source.isLive();
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Setting a sound needs write-settings access first and storage access second; each
            // branch starts the step that is missing and records the code and index for the
            // following steps.
            case 1: // ringtone
                if (!ringtoneEnabled)
                    break;

                if (canWriteSettings()) {
                    requestStorageAndSave(1, trackIndex);
                }
                else {
                    requestWriteSettings(1, trackIndex);
                }
                return true;
            case 2: // notification sound
                if (!notificationEnabled)
                    break;

                if (canWriteSettings()) {
                    requestStorageAndSave(2, trackIndex);
                }
                else {
                    requestWriteSettings(2, trackIndex);
                }
                return true;
            case 3: // alarm sound
                if (!alarmEnabled)
                    break;

                if (canWriteSettings()) {
                    requestStorageAndSave(3, trackIndex);
                }
                else {
                    requestWriteSettings(3, trackIndex);
                }
                return true;
            case 4: { // share
                if (!shareEnabled)
                    break;

                String msg = null;
                AudioItem shareItem;

                if (playlist == null) {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                shareItem = playlist.getItem(trackIndex);
                if (shareItem == null) {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                // An empty description falls back to the app's label in the same listening_to
                // format.
                msg = describeItem(shareItem);
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to,
                            AppLabel.getLabel(this, labelId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(shareIntent);
                return true;
            }
            // Downloads a track and plays it afterwards. The play intent, wrapped in a
            // PendingIntent, names the track, this playlist's id, the manager's action prefix and
            // a PendingIntent that reloads the saved list, so the service can find the list even
            // if this screen is gone. The cache service fires it once the download is done.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.source.isLive()) {

                        // Each PendingIntent gets a fresh request code from IdGenerator, so a new
                        // request is not merged with an earlier one that has an equal intent.
                        int reqCode = IdGenerator.next();

                        Playlist list = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.b.t.s.android.maker.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE",
                                0);
                        if (list != null)
                            playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_ID",
                                    list.id);
                        playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio458538_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.b.t.s.android.maker.extra.TITLE", title);

                        Intent loadIntent =
                                Audio458538_PlaylistManager.createLoadIntent(this,
                                        "Audio458538_playlist.json");
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent, 0);
                        playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this,
                                        reqCode,
                                        playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service takes the call directly; otherwise the same
                            // download, with auto-play, is started as a DOWNLOAD intent.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true,
                                        autoplayIntent);
                            else {
                                Intent download = new Intent(
                                        "com.b.t.s.android.maker.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.b.t.s.android.maker.extra.FROM_URI",
                                        audioItem.uri);
                                download.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY",
                                        true);
                                download.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Plain download without playback: direct call when bound, otherwise a DOWNLOAD intent
            // with auto-play off.
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.source.isLive()) {

                        if (cacheService != null) {
                            cacheService.downloadDefault(audioItem.uri);
                            return true;
                        }

                        Intent download = new Intent("com.b.t.s.android.maker.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.b.t.s.android.maker.extra.FROM_URI",
                                audioItem.uri);
                        download.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY", false);
                        startService(download);

                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound service; without it the group ends handled without
            // further action.
            case 13: { // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Play and play-now both restart the player on the chosen track through playTrack.
            case 14:
            case 15: // play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();

                return true;
            // Pauses only when the service is on this list and the chosen row is its current
            // track; for any other row nothing is sent.
            case 16: { // pause
                if (audioService != null && playlist != null) {
                    boolean sameList =
                                playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (sameList) {
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null) {
                    boolean sameList =
                                playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (sameList) {
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }
            // For the current track the player seeks to 0 and the cache's saved progress is reset
            // as well; for another track only the cache record is reset. The rows redraw so
            // progress markers update.
            case 18: { // go to start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean sameList =
                                playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (sameList) {
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Removes the cached file, directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case 19: { // delete
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        else {
                            Intent deleteIntent = new Intent("com.b.t.s.android.maker.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", track.uri);
                            startService(deleteIntent);

                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the overflow menu. Stop, repeat entries with a playlist, goto-current-track, share
     * and refresh return true here; shuffle entries change the mode but leave handled false, so
     * the superclass is also consulted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String msg = null;
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                // Scrolls the current track to the top, or shows a toast when the list has no
                // valid current index.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(
                            this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                break;
            // Shares the service's now-playing text when it has a track, with the remote uri
            // appended. Otherwise it describes this list's current item. With nothing to say it
            // falls back to the app label.
            case R.id.share:
                msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to,
                            AppLabel.getLabel(this, labelId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll position is saved first, since the rebuilt list is shown through
            // refreshList, which restores it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            default:
                break;
        }

        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * A tapped row starts that track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is requested again once a delayed ad is ready.
        AdManager.showBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and keeps its view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and 3 is the indeterminate progress shown while
     * metadata is fetched. Closing dialog 2 clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        boolean handled = true;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Audio458538.this.showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Audio458538.this.showingTrackInfo = false;
                                }
                            })
                            .create();
                break;
            case 3: { // progress while fetching track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item;
                        // with no task pending the dialog just closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                } break;
            default:
                handled = false;
                break;
        }

        if (!handled)
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    /**
     * Fills dialog 2 from the track-info fields, or starts the metadata fetch for dialog 3. The
     * Activity calls this before each showing, so dialog 2 always reflects the latest fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled when the info is no longer wanted or the view has not been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    String value = trackInfoTitle != null
                            && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(value);
                }

                // Each section (artist, album, year, stream data, description) has a heading, a
                // divider and a text view; all three are shown when the field has text and hidden
                // otherwise.
                View heading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View line = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView
                        .findViewById(R.id.album_heading);
                line = trackInfoView
                        .findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView
                        .findViewById(R.id.year_heading);
                line = trackInfoView
                        .findViewById(R.id.year_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; trackInfoScrollY is 0 for new info and the saved value after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break; }
            case 3: {
                final AudioItem item = pendingItem;
                // Without an item there is nothing to fetch, so the dialog removes itself through
                // the handler.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // A live stream's details come from a Shoutcast fetch unless its uri equals
                // lastBadHtml, in which case the dialog opens at once with empty stream data.
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastFetchTask.MetadataListener shoutcastCallback = new Audio458538_ShoutcastCallback(this, item);
                        ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(shoutcastCallback);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                // retrieve the item metadata in the background
                TrackInfoListener metadataCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);

                        String title = info != null ? info.title : null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoDescription = item.description;
                        trackInfoShoutcast = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened relative to the playlist folder when one is set: folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item's metadata is read from its uri.
                FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
                pendingTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            default:
                break;
        }
    }

    /**
     * Finishes a storage request from requestStorageAndSave. A granted permission sets the stored
     * track as the sound for the code, and the pending request is cleared in every case, including
     * a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // request codes: 1 = ringtone, 2 = notification, 3 = alarm
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.requestCode = -1;
        this.trackIndex = -1;
    }

    /**
     * Result of the write-settings screen. With access granted and a request still pending, it
     * continues to the storage step; otherwise the pending request is dropped. Other codes go only
     * to the superclass.
     */
    @Override
    protected void onActivityResult(
            final int requestCode, int resultCode, Intent data) {

        // 50 = write settings request
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (Audio458538.this.requestCode != -1 && Audio458538.this.trackIndex != -1)
                        requestStorageAndSave(Audio458538.this.requestCode, Audio458538.this.trackIndex);
                }
                else {
                    Audio458538.this.requestCode = -1;
                    Audio458538.this.trackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a new list to the service while keeping playback in step. If the service's list is
     * neither identical to this screen's list nor matching the new one, nothing is sent. For a
     * matching list, the playing track is found again in the new list by item, then by uri, and
     * selected there. The service's state is copied onto the new list before it is set.
     */
    private void inlineSetPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isIdentical(playlist)) {
                    if (!current.matches(newPlaylist))
                        return;
                    // keep the track being played selected in the new playlist
                    int index = current.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item the
                    // service is playing; otherwise the playing item is searched for, and -1
                    // leaves the current index unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(playing.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Brings the cache records in line with the files on disk and with the player. It runs off the
     * main thread and reads the activity's playlist and services as they are at that time. It
     * returns a Boolean that tells onPostExecute whether rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio458538 activity;

        @Override
        protected final Object doInBackground(java.lang.Object ... argv) {

            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to compare.
            if (activity.playlist == null || activity.cacheService == null)
                return changed;

            boolean playCacheEnabled = CacheSettings.isCacheEnabled();
            boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean sameList = activity.playlist.matches(
                        activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() stands in for the current
                // item, so isSameAs matches none of this list's items.
                AudioItem currentItem = sameList
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                int count = activity.playlist.size();

                for (int index = 0; index < count; index++) {

                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null)
                        continue;

                    String uri = item.uri;

                    boolean sameItem = item.isSameAs(currentItem);

                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem entry = activity.cacheService.getItem(uri);

                        // A record marked downloaded loses that mark when caching is off or its
                        // file is gone.
                        if (entry.downloaded) {
                            boolean isCached = playCacheEnabled
                                    && activity.isCachedFile(entry.path);
                            if (!isCached) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                        else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isCached = playCacheEnabled
                                    && activity.isCachedFile(entry.path);
                            if (isCached) {
                                activity.cacheService.setDownloaded(uri, true);
                            } else {
                                // file was deleted
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = entry.state;

                        // With auto-download on, queued cacheable, non-live tracks start
                        // downloading.
                        if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() &&
                                    !item.source.isLive()) {
                                activity.cacheService.downloadDefault(item.uri);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!sameList || !sameItem) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current track's record follows the player: STREAMING or PLAYING while
                    // playing, PAUSED while paused, and no change when the player is stopped.
                    if (sameList && sameItem) {
                        // set the cache service's status to the audio service's
                        // actual status
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            else
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        }
                        else {
                            continue;
                        }

                        changed = true;
                    }
                }
            }
            else {
                int count = activity.playlist.size();

                for (int index = 0; index < count; index++) {
                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null)
                        continue;

                    String uri = item.uri;

                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem entry = activity.cacheService.getItem(uri);

                        if (entry.downloaded) {
                            boolean isCached = playCacheEnabled
                                    && activity.isCachedFile(entry.path);
                            if (!isCached)  {
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                continue;
                            }
                        }
                        else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isCached = playCacheEnabled
                                    && activity.isCachedFile(entry.path);
                            if (isCached) {
                                activity.cacheService.setDownloaded(uri, true);
                            } else {
                                // file was deleted
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }

                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a finished, uncancelled run that changed a record.
         */
        @Override
        protected final void onPostExecute(java.lang.Object resultObj) {

            Boolean changed = (Boolean) resultObj;
            if (isCancelled())
                return;

            if (!changed)
                return;

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
