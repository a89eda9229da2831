/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView, controls a bound
 * AudioService by sending it start intents, and keeps an AudioCacheService's per-track download
 * records in step with the files and the player. The playlist is built straight from resource
 * arrays, or, when the resources call for expansion, comes from a playlist manager service that
 * loads, expands and saves it and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes each step; audioService, playlist and seekBar are shared by all the callbacks and can be
 * null between bindings. Shuffle and repeat modes live in shared preferences and are pushed to
 * both the local and the service playlist. A ringtone action passes through a write-settings step
 * and a storage-permission step before SetRingtoneService does the work.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the player buttons and its own item and context-menu
 * listener for the playlist rows. All user input therefore arrives in onClick, onItemClick,
 * onCreateContextMenu and onContextItemSelected, which share the fields below.
 */
public class Audio458515
        extends
        AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker when isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1 and onCreate replaces it with AppLabel.getDefault. The share actions pass it to
     * AppLabel.getLabel when they have no track text to send.
     */
    int labelId = -1;

    /**
     * Request code of the ringtone action that is waiting on a permission: 1 ringtone, 2
     * notification, 3 alarm, the same numbers as context-menu groups 1 to 3. -1 means nothing is
     * pending. It survives recreation through the saved instance state, so a permission answer
     * that arrives after a rotation still finds it.
     */
    private int permissionRequestCode = -1;

    /**
     * Playlist row that the waiting ringtone action applies to, or -1. It is set and cleared
     * together with permissionRequestCode, and onActivityResult goes on only when both are set.
     */
    private int permissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background color of the music controls, taken from the last onToolbarSwatchReady call that
     * carried a color other than -1.
     */
    private int toolbarColor;

    /**
     * One Toast that showToast reuses. It is created on first use.
     */
    private Toast toast = null;

    /**
     * ARGB color for the play controls and time texts, and for a shuffle or repeat indicator that
     * is on. applyToolbarColors replaces it with the toolbar theme color or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;

    /**
     * Color for indicators that are off. applyToolbarColors derives it from activeColor through
     * the toolbar theme, or copies activeColor when no theme resolves.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     * playTrackAt reads it to decide whether to bind again or only refresh.
     */
    private boolean serviceBound = false;

    /**
     * True if service binding is in process or already done.
     */
    private boolean serviceBindRequested = false;

    /**
     * These four flags gate both the context-menu entries and the handling of their groups in
     * onContextItemSelected. Clearing one hides its entry and also makes a stale selection of that
     * group do nothing.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu keeps the share item as an always-visible action or
     * removes it.
     */
    private boolean showShareAction = true;

    /**
     * Which visibility the blink runnable applies next to the current-time view. It flips on every
     * run.
     */
    private boolean blinkVisible = false;

    /**
     * Player service taken from the binder in onServiceConnected and cleared in onDestroy. It is
     * null before binding, so uses either check it or sit behind isPlayingCurrentPlaylist, which
     * requires it.
     */
    private AudioService audioService;
    /**
     * Local broadcast receivers. Each is registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so each start/stop pair registers it once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Cache service from cacheConnection. While it is null, the context-menu cache actions start
     * the cache service with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheClient;
    /**
     * Local broadcast manager for this process. onCreate obtains it before onStart registers
     * receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles the cache records. cacheConnection starts it and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The list this screen shows. It can be the same object the service holds, after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    /**
     * Request to start track 0 once the service is bound and the list is ready. onCreate clears
     * it, and onServiceConnected and refreshAdapter act on it and then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Track to start once both the service and the list are ready, read from the starting intent
     * or the saved state. -1 means none, and it takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    /**
     * The playlist rows. Their adapter is a PlaylistAdapter created in refreshAdapter, and several
     * methods cast getAdapter() to that type.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore the saved scroll row, to read the first fully visible row in
     * savePlaybackState, and to jump to the current track.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action, held while onCreateOptionsMenu keeps it so the spinner can be placed on
     * it. It is null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu starts
     * the spinner later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action. It is set only for a playlist that the
     * manager service expands.
     */
    private boolean needRefreshAction;

    private boolean activityInBackground;
    /**
     * True when the track resources call for expansion. The playlist then comes from the manager
     * service, onStop saves it and onRestart checks the manager's status.
     */
    private boolean playlistExpandable;

    /**
     * These views are looked up lazily with findViewById and kept. onStop nulls titleView and
     * seekBar, so they are found again on the next start.
     */
    private ImageButton pauseButton;

    private ImageButton playButton;

    private TextView currentTimeView;

    private SeekBar seekBar;

    private TextView totalTimeView;

    private TextView titleView;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from other threads run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink. A run does nothing until that view has been looked up. The blinker is started when
     * the service reports a pause and stopped through stopBlinking.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the elapsed time from the service once a second. It posts itself
     * again on the seek bar only while isPlaying is true, so a pause ends the loop and
     * refreshControls starts it again. Once onStop sets seekBar to null, a pending run neither
     * updates nor posts again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position;

                position = audioService.getPosition();
                // A position of -1 from getPosition is shown as 0:00 instead of being formatted.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the player binding. It brings the two playlists together before any queued autoplay
     * request runs, so the request plays from the list the service will keep.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder;

            binder = (ServiceBinder) service;
            // The binder holds the service through serviceRef. The checks below allow for get()
            // returning null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // refreshControls runs first, so the seek bar and buttons show the service's state
            // before the playlists are reconciled.
            refreshControls();
            if (audioService != null) {
                // Playback might already be happening and if it's paused we
                // notify the user to make it clear that he won't have to press
                // play to start more playback.

                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this screen's list with
                // autostart off, so nothing starts playing yet.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both lists hold the same tracks, this screen adopts the service's
                    // object, so both sides share one current index and one order. The adapter is
                    // pointed at it as well.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter;

                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A specific track from the starting intent wins over the plain start at track 0.
                // Each request is cleared once served, so a later binding does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the saved preferences now that a service exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache binding. cacheBound is also set from bindService's return value in
     * onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder;

            binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Both calls run before the sync task starts, so the task reads the records that
            // result from them.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio458515_cache.dat");
            // The cache's records are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field on its background thread, so the
            // field must be set before execute.
            cacheSyncTask.activity = Audio458515.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The service went away without an unbind. With cacheBound false, the next onStart
            // binds again.
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * True while the cache service is bound or a bind is in progress. It comes from bindService's
     * result in onStart and from onServiceConnected.
     */
    private boolean cacheBound;

    /**
     * Texts for the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog reads
     * them, and they are saved and restored across recreation. A null or empty value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is requested until its OK button or a cancel.
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * URL of a stream whose metadata is not fetched again; hasNewTrackInfo compares against it.
     * Being volatile, a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * The last text given to setTrackTitle. It is saved in the instance state and compared with
     * the no-track string to decide whether the title is cleared or replaced.
     */
    private String statusText;
    /**
     * Track whose info is being fetched while the wait dialog (id 3) is up. It is saved as
     * GettingTrackInfo, so a recreated screen can fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the wait dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Builds the share text for a track. It takes the title, then the non-empty parts of artist,
     * album and year in parentheses, then the URI for a remote track; with no title it uses the
     * URI alone. For example, title Song, artist A, no album and year 1999 gives Song (A, 1999).
     * The result is formatted into the listening_to string, and a null track formats an empty
     * description.
     */
    private String describeTrack(AudioItem track) {
        String description;

        description = "";
        if (track == null) {
            ;
        } else {
            String artist;
            boolean noArtist;
            String album;
            boolean noAlbum;
            String title;
            boolean noTitle;
            String year;
            boolean noYear;

            artist = track.artist;
            album = track.album;
            title = track.title;
            year = track.year;

            noArtist = !(artist != null && artist.length() > 0);
            noAlbum = !(album != null && album.length() > 0);
            noTitle = !(title != null && title.length() > 0);
            noYear = !(year != null && year.length() > 0);

            // Without a title the URI is used on its own, and the remote suffix below is not
            // added.
            if (noTitle) {
                String url;

                url = track.uri;
                if (url != null && url.length() > 0) {
                    description = track.uri;
                }
            } else {
                if (noArtist && noAlbum && noYear) {
                    description = title;
                } else {
                    // Parts are joined with a comma and a space inside the parentheses. Title Song
                    // with only album B gives Song (B), and with only year 2001 gives Song (2001).
                    description = title + " (";

                    if (!noArtist) {
                        description += artist;
                        if (!noAlbum) {
                            description += ", " + album;
                        }
                        if (!noYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (!noAlbum) {
                            description += album;
                            if (!noYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (!noYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }
                // A remote track also gets its URI after a space. For example, Song (A) becomes
                // Song (A) followed by a space and the stream address.
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Runs the ringtone action for requestCode (1 ringtone, 2 notification, 3 alarm) on trackIndex
     * once write access to external storage is held. Without that access it asks the system,
     * showing a rationale dialog first when the platform says one is due, and
     * onRequestPermissionsResult then finishes the action from the stored fields. With access
     * already held it acts at once and clears the stored request.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Stored first because the dialog callbacks and onRequestPermissionsResult run later and
        // read only these fields.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener, so the button id tells them
                                // apart. Any answer except OK drops the pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio458515.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Back or a touch outside the dialog also drops the pending
                                // action.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The codes match the context-menu groups, and 1, 2 and 3 pick the RingtoneManager
                // type. Any other code only clears the stored request.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with maxAgeMillis in the
     * maximum-age extra. onCreate passes 0 while track info is being restored and one day
     * (86,400,000 ms) otherwise. The outcome arrives later as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent;

        intent = new Intent("com.b.t.s.android.maker.Audio458515.PlaylistManager.action.LOAD", null, this,
                Audio458515_PlaylistManager.class);

        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458515_playlist.json");
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for a stream once its statistics fetch has finished; result may be
     * null or empty. The work is posted to the handler, so the dialogs are handled on the main
     * thread whichever thread calls this. The wait dialog is removed before the info dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo result) {
        // Get rid of pending track
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String newLine;

                    newLine = System.getProperty("line.separator");

                    // With no statistics the dialog shows only the track title. Otherwise a
                    // non-empty stream description is added below the title after a blank line,
                    // and five lines fill the stream section: status, listeners, peak, maximum and
                    // bitrate.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = track.title + newLine + newLine + result.getDescription();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A status of 0 picks the offline string; any other value picks the online
                        // string.
                        trackInfoShoutcast = "" +
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are left empty, so onPrepareDialog hides those
                    // sections. The scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(track.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE gets the active color; SEQUENTIAL, or any other mode, gets
     * the plain shuffle icon and the inactive color. For SHUFFLE the icon itself is left as it is.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton button;

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            final int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the local playlist, the service's playlist,
     * the indicator, and the PLAYLIST_MODE preference that getShuffleMode reads back. Switching to
     * SHUFFLE reorders the local list at once. A non-empty toast text is shown last.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                // The service's list is shuffled again only when hasSameOrder reports that it differs
                // from the local one, so a single shared list is not shuffled twice.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs;

        // commit writes synchronously, so a getShuffleMode call right after this sees the new
        // mode.
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the icon and tint for a repeat mode. OFF gets the plain repeat icon in the inactive
     * color, ALL_TRACKS the plain icon in the active color, and ONE_TRACK the repeat-one icon in
     * the active color. Any other value falls back to OFF's look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView view;

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            final int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the mode in the REPEAT_MODE preference that getRepeatMode reads, after updating the
     * service, the local playlist and the indicator. A non-empty toast text is shown last.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            // Write-through to service, where the playlist really is stored
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            // Also update local playlist for when not bound to service
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs;

        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows an OK/Cancel dialog with one listener for both buttons and a separate listener for
     * cancelling by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service holds this screen's list, and play appears otherwise. A service playing another
     * screen's list therefore still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean show;

        if (isPlaying && isPlayingCurrentPlaylist()) {
            show = true;
        } else {
            show = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a bound cache service and a non-empty path, the local path that the cache keeps for
     * the file, and a file there.
     */
    private boolean isCachedFileValid(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * True for any non-null URL other than lastBadHtml. onPrepareDialog fetches stream metadata
     * only when this is true, and otherwise posts the fallback runnable.
     */
    private boolean hasNewTrackInfo(String url) {
        boolean result;

        result = false;
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Names a RingtoneManager type for the toast messages. Any value other than the ringtone,
     * notification and alarm types throws IllegalArgumentException, so callers pass only those
     * three.
     */
    private String ringtoneTypeName(int type) {
        final String result;
        final int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        result = getString(resId);

        return result;
    }

    /**
     * First step when the app may not change system settings. It asks the user, then opens the
     * system screen for this package with request code 50. onActivityResult for code 50 goes on to
     * requestStoragePermission with the stored code and row, so both steps must succeed before
     * setRingtone runs.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent;

                                // The package URI opens the write-settings page for this app
                                // rather than the general list.
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.b.t.s.android.maker"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Replaces the player's playlist with the given one, keeping the current
     * track selected when the new playlist holds the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service has no list yet,
        // it is simply given newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist;

            audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not this screen's object and holds other tracks than
                // newPlaylist, the service keeps its own list and the method returns. Both callers
                // set the playlist field to newPlaylist beforehand.
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index;

                    // The current index comes from the service's list when that index points at
                    // the item the service is playing. Otherwise the playing item is looked up in
                    // newPlaylist, first as an item and then by URI. For example, if the service
                    // plays item X while its index is -1 and X sits at row 5 of newPlaylist, row 5
                    // becomes current.
                    index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item;

                        item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the list that replaces its own.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // queueIndex goes back to 0 each time a list is handed to the service, as at the other
            // setPlaylist calls in this class.
            audioService.queueIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one. Null or empty text
     * is ignored.
     */
    private void showToast(String message) {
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

    /**
     * Looks the total-time view up on first use and sets its text when the layout has one.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Colors the controls from a toolbar swatch. A swatch of -1 means the primary color of the
     * toolbar theme is used instead, and if no theme resolves the previous activeColor stays.
     * inactiveColor is derived from activeColor through the theme, or equals it without one.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int themeRes;

            themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            activeColor = swatch;
        }
        inactiveColor = activeColor;
        int themeRes;

        themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeRes), activeColor);
        }
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in the inactive color here. updateShuffleIndicator and
        // updateRepeatIndicator give them the active color when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    /**
     * Hands a track to SetRingtoneService to become the ringtone, notification or alarm sound.
     * Each check that fails ends in a long toast: external storage mounted, a playlist, a valid
     * row, a track that is not a live stream, and a phone radio when the type is ringtone. The
     * service's answers arrive as broadcasts for which SetRingtoneReceiver is registered.
     */
    private void setRingtone(int trackIndex, int type) {
        final String state;

        state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;

                item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Without a phone radio only the ringtone type is refused; notification
                        // and alarm sounds still go ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent;

                            // The item, the playlist folder and the type travel as extras. Nothing
                            // here waits for the service to finish.
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.b.t.s.android.maker.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.b.t.s.android.maker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.b.t.s.android.maker.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the elapsed-time view up on first use; the same view is what the blinker shows and
     * hides.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Makes row position current and, when the service is bound, gives it this playlist and sends
     * the play action for that row. Without a bound service only the local index changes. The item
     * is looked up through the adapter, so a row the adapter cannot supply plays nothing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter;

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;

        item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService == null) {
                // Service isn't bound yet
            } else {
                Intent intent;

                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setAutoStart(false);

                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", position);
                startService(intent);
                // titleView is dropped, so setTrackTitle looks the view up again on its next call.
                titleView = null;

                // Binding with the same intent covers a screen whose binding was released. When
                // already bound, the controls are refreshed straight away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A row tap plays that row. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            ;
        } else {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry stores the row in its item id and the
     * action in its group id, and onContextItemSelected switches on those: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 to 13 and 19 cache actions, 14 to 17 playback, 18 reset
     * progress. With no playlist or an invalid row the menu stays empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            ;
        } else if (!playlist.isValidIndex(position)) {
            ;
        } else {
            AudioItem item;
            String title;

            item = playlist.getItem(position);
            title = null;
            if (item != null) {
                title = getString(R.string.audio_context_menu_track_info);
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                title = getString(R.string.audio_context_menu_ringtone);
                menu.add(1, position, 0, title);
            }
            if (notificationMenuEnabled) {
                title = getString(R.string.audio_context_menu_notification_sound);
                menu.add(2, position, 0, title);
            }
            if (alarmMenuEnabled) {
                title = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(3, position, 0, title);
            }
            if (shareMenuEnabled) {
                title = getString(R.string.audio_context_menu_share);
                menu.add(4, position, 0, title);
            }
            // Playback and the audio cache, groups 11 to 19 (see onContextItemSelected)
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                // Pause and stop are offered for the current row of the list the service holds.
                // Play now is offered when the service is playing something else, and plain play
                // otherwise.
                menu.add(16, position, 0, getString(R.string.audio_context_menu_pause));
                menu.add(17, position, 0, getString(R.string.audio_context_menu_stop));
            } else if (audioService != null && audioService.isPlaying()) {
                menu.add(15, position, 0, getString(R.string.audio_context_menu_play_now));
            } else {
                menu.add(14, position, 0, getString(R.string.audio_context_menu_play));
            }
            // Cache entries appear only for cacheable, non-live tracks. Cancel appears only while
            // the cache service is bound, because group 13 works only through a direct call.
            if (item != null && item.isCacheable() && !item.source.isLive()) {
                menu.add(11, position, 0, getString(R.string.audio_context_menu_download_and_play));
                menu.add(12, position, 0, getString(R.string.audio_context_menu_download));
                if (audioCacheService != null) {
                    menu.add(13, position, 0, getString(R.string.audio_context_menu_cancel_download));
                }
                menu.add(19, position, 0, getString(R.string.audio_context_menu_delete));
            }
            // Reset progress needs the player on this track or the cache's saved position.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) || audioCacheService != null) {
                menu.add(18, position, 0, getString(R.string.audio_context_menu_reset_progress));
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio458515_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the class names listed in the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final Resources res;
        final String[] names;

        res = getResources();
        names = res.getStringArray(R.array.activity_000_classes);

        return names;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If access now holds and an action is still pending, the
     * storage step follows. Otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    // Not granted, so clear pending requests
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music-control buttons by view id. Play, pause, stop, previous and next act
     * through intents to the service. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View button) {
        if (button == null) {
            ;
        } else {
            int id;

            id = button.getId();
            if (id == R.id.play) {
                if (audioService == null) {
                } else {
                    Intent intent;

                    // Play hands this screen's list to the service first, so the service switches
                    // to it even if it was playing another list. It starts at the local current
                    // index, or at 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService == null) {
                } else {
                    Intent intent;

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService == null) {
                } else {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next go to the service. Otherwise
                // only the local current index moves and the rows are redrawn, so the next play
                // starts from there.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;

                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;

                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode;

                mode = getRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts on a context-menu choice, with the row in the item id and the action in the group id
     * set by onCreateContextMenu. An item id of -1 and unknown groups go to the base class. Every
     * handled group returns true, even when its own checks stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;

        position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // The ringtone, notification and alarm actions check write-settings access first.
                // With it they go to the storage step; without it the write-settings step runs
                // first and leads to the storage step after it returns.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share sends describeTrack's text as plain text through ACTION_SEND. An empty text is
            // replaced by the listening_to string with the app label.
            case 4:
                if (shareMenuEnabled) {
                    AudioItem item2;
                    Intent intent;

                    item2 = null;
                    intent = null;
                    if (playlist != null) {
                        item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String text;

                            text = describeTrack(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabel.getLabel(this, labelId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Info stores the row and shows the wait dialog (id 3); onPrepareDialog starts the
            // fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem item2;

                    item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.source.isLive();
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download to cache and play when done
                if (playlist != null) {
                    AudioItem item2;

                    item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
                        int intentReqId;

                        // The play request is wrapped in a PendingIntent that the cache service
                        // can fire later. Each PendingIntent gets its own IdGenerator request
                        // code, because the platform treats PendingIntents with equal intents and
                        // equal request codes as one, and extras do not count in that comparison.
                        intentReqId = IdGenerator.next();
                        String title;

                        title = item2.title;

                        Intent playIntent;

                        playIntent = new Intent(
                                "com.b.t.s.android.maker.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio458515_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.b.t.s.android.maker.extra.TITLE", title);
                        }

                        Intent loadIntent;

                        // The playlist manager's load intent travels as a second PendingIntent
                        // under PLAYLIST_LOAD_INTENT, with a request code of its own.
                        loadIntent = Audio458515_PlaylistManager.createLoadIntent(this,
                                "Audio458515_playlist.json");
                        playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent;

                        pendingPlayIntent = PendingIntent.getService(this, intentReqId, playIntent, 0);
                        // A null PendingIntent ends the action with a toast.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                 .show();
                        } else {
                            boolean startService;

                            startService = false;
                            // With the cache service bound it is called directly. Otherwise the
                            // service is started with a DOWNLOAD intent that carries the same URI
                            // and the play request.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, pendingPlayIntent);
                            } else {
                                startService = true;
                            }
                            if (startService) {
                                // Start service without binding to it
                                Intent downloadIntent;

                                downloadIntent = new Intent(
                                        "com.b.t.s.android.maker.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.b.t.s.android.maker.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra(
                                        "com.b.t.s.android.maker.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.b.t.s.android.maker.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12:
                // Download to cache
                if (playlist != null) {
                    AudioItem item2;

                    item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
                        boolean startService;

                        startService = false;
                        if (audioCacheService != null) {
                            // downloadDefault carries no play request, unlike group 11. Unbound,
                            // the DOWNLOAD intent has AUTOPLAY false for the same effect.
                            audioCacheService.downloadDefault(item2.uri);
                        } else {
                            startService = true;
                        }
                        if (startService) {
                            // Start service without binding to it since we
                            // don't need the results immediately.
                            Intent intent;

                            intent = new Intent("com.b.t.s.android.maker.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2;

                    item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 19:
                // Delete from cache
                if (playlist != null) {
                    // Delete works whether or not the cache is bound: by a direct call, or by a
                    // DELETE intent for the track's URI.
                    AudioItem item2;
                    boolean startService;

                    item2 = playlist.getItem(position);
                    startService = false;
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            startService = true;
                        }
                        if (startService) {
                            Intent intent;

                            intent = new Intent("com.b.t.s.android.maker.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            // Play and play now both go through playTrackAt, which hands this list to the service.
            case 14:
            case 15:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    // Pause and stop act only on the current row of the list the service holds.
                    // For any other row the choice is consumed without effect.
                    if (playlist.isCurrentIndex(position)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent;

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent;

                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Reset progress
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack;
                    boolean resetPosition;

                    isCurrentTrack = false;
                    resetPosition = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            isCurrentTrack = true;
                        }
                    }
                    // For the row the service is on, playback seeks to 0 and the cache's saved
                    // position for that URI is set to 0. For any other row only the cache position
                    // is reset, which needs the cache service. Rows are redrawn only when
                    // something was reset.
                    if (isCurrentTrack) {
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        resetPosition = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            resetPosition = true;
                        }
                    }
                    if (resetPosition) {
                        final RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in this order: control and list views, saved state, autoplay request, then
        // the playlist, and toolbar colors last. Where the playlist comes from depends on the
        // manager service's state and on whether the resources call for expansion.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio458515_activity_title);

        ViewStub viewStub;

        // The control bar is inflated from a stub. setInflatedId(View.NO_ID) leaves the inflated
        // bar with the id from its own layout.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // One listener, this activity, handles all six buttons, and onClick tells them apart by
        // id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton iButton;

        iButton = (ImageButton) findViewById(R.id.prev);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }

        iButton = (ImageButton) findViewById(R.id.next);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }

        iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }

        iButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }

        // get an instance of RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // labelId starts at -1, so a default label is looked up on creation.
        if (labelId == -1) {
            labelId = AppLabel.getDefault(this);
        }

        // True when track info is being shown or fetched after a restart
        boolean restoringTrackInfo = false;

        // Restores the fields that onSaveInstanceState writes. The keys, including LastBad7Html,
        // must match the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo", false);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was cut off, which also counts as restoring
            // track info.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            // Restore track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back before the service binds; refreshControls may replace it
            // later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent;

        startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 means no track was requested. onServiceConnected or refreshAdapter uses the value
            // and then resets it. A recreated screen takes the value it saved, so no request is
            // served twice.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        // No generic autoplay is queued on creation; only autoPlayTrack can request one.
        autoPlayPending = false;
        // If the manager service is already loading or expanding, no new request is sent and its
        // broadcast delivers the list. On a fresh start the expandable flag is computed here, and
        // the spinner starts while an expansion runs.
        if (Audio458515_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio458515_track_types,
                        R.array.Audio458515_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio458515_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise an expandable list is loaded from the saved file, and a fixed one is built
            // at once from the resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio458515_track_types,
                    R.array.Audio458515_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is passed to the manager as the maximum age, or 0 while track info is
                // being restored.
                loadPlaylist(restoringTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander;

                // The fixed list takes its modes from the preferences and the class name as its
                // id, with the same key and id that expandPlaylist gives its template.
                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio458515/playlist_885923_647135_458515";
                expander = expander.withResources(this, R.array.Audio458515_track_files,
                        R.array.Audio458515_track_titles,
                        R.array.Audio458515_track_descriptions,
                        R.array.Audio458515_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display;

        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);

    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog built on trackInfoView, and id 3
     * is the indeterminate wait shown while info is fetched. A managed dialog is created once and
     * reused until removeDialog, and onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case 2:
                LayoutInflater inflater;

                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both end the showing state, so a recreated
                                        // screen does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                break;
            case 3:
                ProgressDialog waitDialog;

                waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the fetch and drops the pending item.
                        // removeDialog makes the next request build a fresh wait dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return waitDialog;
            default:
                return super.onCreateDialog(id);
        }
        return builder.create();
    }

    /**
     * Inflates the options menu, then promotes or removes the share action. The refresh action is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem;

        if (showShareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be assigned before startRefreshAnimation, which places the spinner
        // only on an existing item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference. The unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu: jump to the current track, expand the playlist again, set repeat
     * and shuffle modes, share what is playing, and stop. Items marked handled return true; the
     * others go to the base class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // An offset of 0 puts the current row at the top of the list.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll and playback state are saved before the expansion replaces the list.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share: {
                String text;
                text = "";
                // Without a track in the service, the local current item is described. With one,
                // the service's now-playing text is used unless it equals the no-track string, and
                // a remote item's URI is added after a space.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            text = describeTrack(playlist.getCurrentItem());
                        }
                    }
                } else {
                    String title;
                    AudioItem item2;

                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                // An empty text falls back to the listening_to string with the app label.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabel.getLabel(this, labelId));
                }
                Intent intent;

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService == null) {
                    // Do nothing
                } else {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the scroll row and the playback state each time the screen leaves the front;
     * refreshAdapter restores the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        activityInBackground = false;
    }

    /**
     * Fills a dialog just before it shows. For the info dialog (id 2) it writes each text and
     * hides the heading, rule line and text of every optional section whose value is empty. For
     * the wait dialog (id 3) it starts the fetch that fits the pending track: stream metadata for
     * a live stream, asset metadata for a packaged asset, file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        boolean noValue;

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title string instead of an empty
                        // line.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    // Artist, album, year, stream statistics and description each follow the same
                    // pattern: an empty value sets heading, line and text to GONE, and a value
                    // sets the text and makes all three visible.
                    noValue = trackInfoArtist == null || trackInfoArtist.length() == 0;
                    View heading;
                    View line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (noValue) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    noValue = trackInfoAlbum == null || trackInfoAlbum.length() == 0;

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (noValue) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    noValue = trackInfoYear == null || trackInfoYear.length() == 0;

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (noValue) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    noValue = trackInfoShoutcast == null || trackInfoShoutcast.length() == 0;

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (noValue) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    noValue = trackInfoDescription == null || trackInfoDescription.length() == 0;

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (noValue) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView;

                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item;

            item = pendingTrackItem;
            // With no pending track there is nothing to fetch. The removal is posted, so it runs
            // after this show call has finished.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else {
                if (item.source.isLive()) {
                    // A live stream is queried only when its URL is not lastBadHtml; otherwise the
                    // fallback runnable is posted instead of a fetch.
                    if (hasNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastFetchTask.MetadataListener resolveListener;

                        resolveListener = new Audio458515_ShoutcastCallback(this, item);
                        ShoutcastFetchTask resolveTask;

                        resolveTask = new ShoutcastFetchTask(resolveListener);
                        trackInfoTask = resolveTask;
                        resolveTask.execute(item.uri);
                    } else {
                        handler.post(new Audio458515_TrackInfoFallback(this, item));
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener listener;

                    // For non-live tracks, title and description come from the playlist item and
                    // artist, album and year from the file. The listener also removes the wait
                    // dialog.
                    listener = new Audio458515_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask;

                        assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            AssetFileDescriptor fd;
                            String assetUri;

                            assetUri = item.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder audio and uri song.mp3 open audio/song.mp3.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetUri = playlist.folder + "/" + assetUri;
                            }
                            fd = getAssets().openFd(assetUri);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio458515_TrackInfoFailure(this));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask;

                        fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the shuffle and repeat modes
     * stored in the preferences, so changes made through the buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu;

            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem;

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                subMenuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu;

            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem;
                int itemId;
                Playlist.RepeatMode repeatMode;

                repeatMode = getRepeatMode();

                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone action after the storage permission dialog. Codes 1 to 3 run setRingtone
     * on the stored row when the first result is a grant. The stored request is cleared in every
     * case, including codes that go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Returning from stopped with an expandable list: a list the manager had expanded is expanded
     * again, and a saved one is loaded with a one-day maximum age. Other statuses leave the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state;

            state = Audio458515_PlaylistManager.getStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Called while the activity is recreated for a configuration change; it marks the screen as in
     * the background before the base class answers.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityInBackground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back: the pending info fetch, the permission request,
     * the autoplay request, the info dialog's contents and scroll offset, the refresh flags, and
     * the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save track info
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PermissionTrackIndex", permissionTrackIndex);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView;

                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The offset is read from the live dialog only while it is showing. Otherwise
                    // no offset is written and onCreate restores 0.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Connects the screen each time it becomes visible: it binds the player service, registers the
     * four local receivers, binds the cache service and refreshes the controls. onStop undoes each
     * step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService, so a second start before onServiceConnected does not bind
            // again.
            serviceBindRequested = true;

            Intent intent;

            intent = new Intent(
                    "com.b.t.s.android.maker.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 0 ride on the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio events if necessary
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.b.t.s.android.maker.broadcast.STATE_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.POSITION_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.TRACK_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.ERROR");
            // An intent filter with CATEGORY_DEFAULT also matches broadcasts that carry no
            // category, because a broadcast only needs its own categories to be in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.b.t.s.android.maker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter;

            filter = new IntentFilter(
                    "com.b.t.s.android.maker.Audio458515.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.b.t.s.android.maker.Audio458515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.b.t.s.android.maker.Audio458515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.b.t.s.android.maker.Audio458515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.b.t.s.android.maker.Audio458515.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter;

            filter = new IntentFilter("com.b.t.s.android.maker.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // The cache service's records and downloads, bound like the player; see cacheConnection.
        if (!cacheBound) {
            // cacheBound follows bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }


        // Shows the state before the service connects; onServiceConnected refreshes again.
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * onStart: cache sync, player binding, receivers, cache binding. The cached title and seek bar
     * views are dropped and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio458515_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling lets the task's loops stop early and keeps onPostExecute from touching the
        // views.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player connection is unbound even when only requested, because bindService was
        // already called for it.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Nulling seekBar also ends the progress loop, which stops posting once it finds no seek
        // bar.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the control bar's background unchanged. The swatch goes to
     * applyToolbarColors, where -1 means the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatch) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout;

            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager service to save the current playlist to the playlist file.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.b.t.s.android.maker.Audio458515.PlaylistManager.action.SAVE", null, this,
                Audio458515_PlaylistManager.class);

        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458515_playlist.json");
        // The list is handed over through setCurrentPlaylist before startService, so it is in
        // place when the SAVE intent arrives.
        Audio458515_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and makes the time visible again, so a blink that stopped during its
     * hidden phase does not leave the time hidden. It does nothing while the time view has not
     * been looked up.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks the manager service to build the playlist from the resource arrays and to save it
     * afterwards. A template list with this screen's key, id and modes is registered first. The
     * spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.b.t.s.android.maker.Audio458515.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio458515_PlaylistManager.class);

        final Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio458515/playlist_885923_647135_458515";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The template is registered before startService, so the manager finds it when the intent
        // arrives.
        Audio458515_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio458515_track_files);
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio458515_track_titles);
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio458515_track_descriptions);
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio458515_track_types);
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458515_playlist.json");
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the scroll row saved by savePlaybackState, and serves a
     * queued autoplay request. A request starts playback only when the service is preparing, or is
     * paused on a different list. Either request is cleared once seen, whether or not it played,
     * and both need a playlist and a bound service.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            // Bail out here, nothing to display
        } else {
            // The first call creates the adapter; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio458515));
            } else {
                PlaylistAdapter adapter;

                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs;

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index;

                index = 0;
                // listIndex comes from this activity's own preferences file (getPreferences), not
                // the named one from getPrefs; without a saved value it is 0.
                index = prefs.getInt("listIndex", index);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameTracks;

                    sameTracks = playlist
                            .matches(audioService.getPlaylist());
                    // A paused service on the same list is left alone, so its paused track is not
                    // replaced.
                    if (audioService.isPreparing()
                            || (audioService.isPaused() && !sameTracks)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean sameTracks;

                    sameTracks = playlist
                            .matches(audioService.getPlaylist());
                    if (audioService.isPreparing()
                            || (audioService.isPaused() && !sameTracks)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. Every screen in the app that
     * opens the same name shares them.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.b.t.s.android.maker.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the REPEAT_MODE preference, with OFF when it is unset. Enum.valueOf returns a constant
     * or throws, so the playlist and service fallbacks below run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode mode;

        prefs = getPrefs();
        mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the PLAYLIST_MODE preference, with SEQUENTIAL when it is unset. As in getRepeatMode,
     * the fallbacks run only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode;

        prefs = getPrefs();
        shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * preferences. With a playlist it also stores the player state's name and the current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index;

            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // No item is completely visible
                index = 0;
            }
            SharedPreferences prefs;

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;

                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its playlist matches this screen's, whether or not
     * anything is playing. Callers that need playback also check isPlaying.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) changing system settings needs no runtime grant, so this is true
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. Without that service
     * the device is treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        boolean result;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = true;
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Puts an indeterminate ProgressBar in place of the refresh action.
     */
    private void startRefreshAnimation() {
        // Remember to start once the menu item exists
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        }
    }

    /**
     * Removing the action view brings back the refresh icon. The pending flag is cleared as well,
     * so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The controls are
     * live only when the service holds this screen's list; otherwise everything is reset to 0:00,
     * the title shows the no-track text, and the rows are redrawn. The seek bar is looked up again
     * on every call.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            // Bail out here, nothing to display
            return;
        }

        boolean enabled;

        enabled = false;
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                enabled = true;
            }
        }

        seekBar.setEnabled(enabled);
        RecyclerView.Adapter adapter;

        adapter = null;
        if (enabled) {
            if (audioService.hasTrack()) {
                // The seek bar's range is the track's duration, so its progress values are
                // positions that seekTo accepts back.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached, nothing was shown, or the
                // no-track text is showing, so a title set by a broadcast stays.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String position;
                int iPos;

                position = "0:00";
                iPos = audioService.getPosition();
                if (iPos != -1) {
                    seekBar.setProgress(iPos);
                    position = TimeFormat.format(iPos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(position);
                String duration;
                iPos = audioService.getDuration();
                // A duration of -1 from getDuration shows 0:00.
                if (iPos == -1) {
                    duration = "0:00";
                } else {
                    duration = TimeFormat.format(iPos);
                }

                setTotalTimeText(duration);
                // Starts the once-a-second progress loop only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            SeekBar.OnSeekBarChangeListener listener;

            listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    // Only drags by the user seek. Progress set by code, as in progressUpdater,
                    // arrives with fromUser false and is not sent back.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            };
            seekBar.setOnSeekBarChangeListener(listener);
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so they no longer show this list as the service's.
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps the text in statusText for state saving and for the title checks, then shows it once
     * the title view exists.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed, so its row is drawn again.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Brings the cache records in line with the files on disk and with the player, off the main
     * thread, and redraws the rows when a record changed. It reads the activity's playlist and
     * services through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio458515 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // A cancelled task, as after onStop, leaves the views alone.
            if (!isCancelled()) {
                if (dirty && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter;
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Returns true when any record was changed. Nothing is done without a playlist and a bound
         * cache service. With a bound player it also corrects the playing states; without one it
         * only checks the files.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dirty;

            dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled;
                boolean autoDownload;

                cacheEnabled = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist;
                    int size;
                    AudioItem currentItem;

                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // isCurrentPlaylist is false, so the status update for the current track is
                    // skipped.
                    isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    size = activity.playlist.size();
                    // Checking isCancelled on every row lets onStop end the pass early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item;

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url;
                            boolean isCurrentTrack;

                            url = item.uri;
                            isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem ci;
                                CacheItem.CacheState state;

                                ci = activity.audioCacheService.getItem(url);
                                // A record flagged as downloaded loses the flag when its file is
                                // gone, or whenever the cache is off. For example, a path that
                                // points at a deleted file makes isCachedFileValid false, so
                                // setDownloaded(url, false) runs.
                                if (ci.downloaded) {
                                    boolean isCacheTrackValid;

                                    isCacheTrackValid = false;
                                    if (cacheEnabled) {
                                        isCacheTrackValid = activity.isCachedFileValid(ci.path);
                                    }
                                    if (!isCacheTrackValid) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag is settled by the file:
                                    // a valid file sets the flag, and otherwise the state goes
                                    // back to NONE.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCacheTrackValid;

                                        isCacheTrackValid = false;
                                        if (cacheEnabled) {
                                            isCacheTrackValid = activity.isCachedFileValid(ci.path);
                                        }
                                        if (isCacheTrackValid) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                state = ci.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Restart unfinished downloads since auto download state is on.
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A track still marked as playing or streaming that is not the
                                    // service's current track is marked stopped.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current track takes its state from the player:
                            // streaming, playing or paused.
                            if (isCurrentPlaylist) {
                                if (isCurrentTrack) {
                                    CacheItem.CacheState state;

                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            state = CacheItem.CacheState.PAUSED;
                                        } else {
                                            // In any other player state the record keeps its state
                                            // and dirty is not set for it.
                                            continue;
                                        }
                                    }
                                    activity.audioCacheService.setStatus(url, state);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else { // Not synchronized to audio service
                    int size;

                    // Only the download flag is checked against the file here. continue skips rows
                    // with nothing to change, so dirty is set only for rows that changed.
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item;

                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url;

                        url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem ci;

                            ci = activity.audioCacheService.getItem(url);
                            if (ci.downloaded) {
                                boolean isCacheTrackValid;

                                isCacheTrackValid = false;
                                if (cacheEnabled) {
                                    isCacheTrackValid = activity.isCachedFileValid(ci.path);
                                }
                                if (!isCacheTrackValid) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheTrackValid;

                                    isCacheTrackValid = false;
                                    if (cacheEnabled) {
                                        isCacheTrackValid = activity.isCachedFileValid(ci.path);
                                    }
                                    if (isCacheTrackValid) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            }

            return dirty;
        }
    }

    /**
     * Copies player broadcasts into the controls. Broadcasts are ignored unless the service holds
     * this screen's list, so another screen's playback never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;
            final boolean isCurrentPlaylist;

            action = intent.getAction();
            isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }

            if ("com.b.t.s.android.maker.broadcast.STATE_CHANGED".equals(action)) {
                String state;

                state = intent
                        .getStringExtra("com.b.t.s.android.maker.extra.STATE");
                intent.getIntExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState;
                RecyclerView.Adapter adapter;
                // The state extra holds a PlayerState name, which valueOf turns back into the
                // constant.
                playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing already shows pause and clears the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no-track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything, which also restarts the once-a-second progress
                    // loop.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.b.t.s.android.maker.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                int newPosition;

                if (seekBar == null) {
                } else {
                    // The position defaults to 0 when the extra is missing.
                    newPosition = intent.getIntExtra(
                            "com.b.t.s.android.maker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormat
                            .format(newPosition));
                }
            } else if ("com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText;

                nowPlayingText = intent
                        .getStringExtra("com.b.t.s.android.maker.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text is cleared while the
                // service is stopped and a title other than no-track is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            // Clear status text
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.b.t.s.android.maker.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.b.t.s.android.maker.broadcast.ERROR".equals(action)) {
                String status;

                status = intent
                        .getStringExtra("com.b.t.s.android.maker.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;

            action = intent.getAction();
            if ("com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.b.t.s.android.maker.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the local one and
     * goes to the service, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;

            action = intent.getAction();
            if ("com.b.t.s.android.maker.Audio458515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matchAudioService;
                Playlist loadedPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Computed before the list is replaced: true when the service is bound and either
                // has no list or holds one matching the old local list. In that case the service
                // follows the new list below.
                matchAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    matchAudioService = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio458515_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes from the preferences override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again through the manager with the current modes.
                    savePlaylist();
                    // A service that follows this screen gets the new list, after
                    // syncServicePlaylist has carried its current track over.
                    if (matchAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null) {

                        // Playback may have ended but if it's paused we warn
                        // user that he needs to press play to start more
                        // playback.

                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.b.t.s.android.maker.Audio458515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is built from the resources instead.
                expandPlaylist();
            } else if ("com.b.t.s.android.maker.Audio458515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchAudioService;
                Playlist expandedPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                matchAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    matchAudioService = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                expandedPlaylist = Audio458515_PlaylistManager
                        .getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    if (matchAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The spinner stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.b.t.s.android.maker.Audio458515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.b.t.s.android.maker.Audio458515.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status;

                status = intent.getStringExtra("com.b.t.s.android.maker.PlaylistManager.extra.STATUS");
                if (status == null) {
                } else {
                    PlaylistStatus playlistStatus;

                    // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING needs a
                    // reaction, which ends the spinner that expandPlaylist started.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
