/*
 * Runs a music player screen for one fixed playlist. It lists the tracks, shows play, pause,
 * previous, next, a seek bar and shuffle and repeat toggles, and forwards each action to a bound
 * AudioService through start intents. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by Audio458554_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver handles. Player changes arrive both through the service
 * binding and through AudioServiceReceiver broadcasts. A second binding to AudioCacheService
 * drives downloads and a CacheSyncTask that reconciles cache records with the files on disk.
 * onStart binds both services and registers the receivers, onStop undoes all of it, and instance
 * state carries the track-info dialog, pending permission requests and auto-play requests across
 * recreation.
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

public class Audio458554 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
    /**
     * Last text passed to setTitleText. It is saved in instance state, and other methods compare
     * it with the no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own list
     * object, and from then on current index and mode changes made here also reach the player.
     */
    private Playlist playlist;
    /**
     * -1 means not yet fetched. onCreate fills it from AppLabel.getDefault, and the share text
     * passes it to AppLabel.getLabel.
     */
    int labelId = -1;
    /**
     * Cached title view. Setting it to null also makes refreshPlayerUi overwrite the title with
     * the service's now-playing text, because that method checks for a null titleView.
     */
    private TextView titleView;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private AudioCacheApi cacheSubscription;
    /**
     * Bound cache service, or null. cacheBound takes the result of bindService in onStart and is
     * cleared on disconnect and in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Reconciliation task, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Refresh action item. It is kept only when the options menu keeps its refresh entry. While it
     * is null, startRefreshAnimation records the request in progressWhenReady instead of showing
     * it.
     */
    private MenuItem refreshItem;
    /**
     * Player service taken from the binder. It is null before the first connection and after
     * onDestroy, and most actions check it and do nothing without it.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from connection until onStop. serviceBinding marks a bindService call
     * already made, so onStart and playTrackAt don't bind a second time before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Request to start track 0 once both the list and the service are present. onCreate clears it,
     * and onServiceConnected or refreshAdapter clears it again after serving it.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested for auto-play, or -1. Whichever of onServiceConnected and
     * refreshAdapter first runs with a list and a service present consumes it and sets it back to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu then starts it. The flag is saved in instance state.
     */
    private boolean progressWhenReady;
    /**
     * True when the list is expandable and the options menu should keep its refresh entry.
     */
    private boolean refreshNeeded;
    private SeekBar seekBar;
    /**
     * Running track-info fetch. It is cancelled when the progress dialog is cancelled or the
     * screen is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose info is being fetched. It is saved in instance state, so a recreated screen
     * knows a fetch was cut off.
     */
    AudioItem pendingItem;
    /**
     * True while the track-info dialog should be shown. onPrepareDialog fills the dialog only when
     * this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description. onSaveInstanceState reads it from the view,
     * and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    /**
     * Value stored after a failed live-stream fetch. hasNewHtml compares an item's uri against it
     * and returns false on a match, which skips the fetch. Being volatile, a write from any thread
     * is visible to the main thread.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Each switch gates one context-menu entry and its action. shareMenuEnabled gates the toolbar
     * share action in the same way.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean playlistExpandable;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private Toast toast = null;
    /**
     * Pending sound request: type 1 ringtone, 2 notification or 3 alarm, and the track index, or
     * -1 for none. Both survive the settings screen, the permission dialogs and recreation, and
     * every outcome resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private int toolbarColor;
    /**
     * Active color for the controls. iconColor is the dimmer inactive shade used for shuffle and
     * repeat when they are off. applyToolbarColors recomputes both.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainingConfig;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Handler bound to the thread that creates the activity. Fetch callbacks post through it, so
     * the dialogs change on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Player binding. On connect it refreshes the controls, reconciles the screen's list with the
     * service's list, serves any pending auto-play and redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, and the service is taken from its serviceRef.
            // Every later step checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // A paused track from this list is shown as a blinking time.
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this list at queue position 0
                // without autostart.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds a matching list, this screen adopts that
                    // object. Screen and player then share one current index, and the adapter
                    // shows the service's copy.
                    if ( playlist.matches(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track wins over the generic auto-play of track 0. Both requests are
                // cleared once one of them has been served.
                if ( autoPlayTrack >= 0 ) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if ( autoPlayPending ) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons are read from the stored preferences, not from either list.
            updateModeIcons();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Cache binding. On connect the sync task runs, and on disconnect cacheBound is cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchTo and mergeAndDelete both run before the sync task starts, so the task reads
            // the records only after both calls have returned.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio458554_cache.dat");
            // The cache's records are brought in line with the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio458554.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSubscription = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible, so a paused position
     * blinks. stopBlinking leaves the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override public final void run() {
            if ( currentTimeView != null ) {
                if ( blinkOn ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = ! blinkOn;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Shared by every instance of this screen. isParentReachable passes it the "material" key.
     */
    static private boolean useDefaults = true;

    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * For example, title "T", album "A", no artist and year "1999" give "T (A, 1999)". Without any
     * of the three, only "T" is used. The uri is appended after a space when isRemote() is true.
     */
    private String getNowPlayingText(AudioItem item) {
        // A null item, or one with neither a title nor a uri, still returns the listening_to
        // template, filled with an empty argument.
        String text = "";
        if ( item != null ) {
            final String title = item.title;
            if ( title != null && title.length()>0 ) {
                text = title;
                final String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length()>0;
                boolean showArtist = artist != null && artist.length()>0;
                boolean showYear = year != null && year.length()>0;
                // The parenthesised part uses the fields that are present, joined by ", ". For
                // example, no album, artist "B" and year "2001" give "T (B, 2001)", and a year
                // alone gives "T (2001)".
                if ( showAlbum || showArtist || showYear ) {
                    text += " (";
                    if ( showAlbum ) {
                        text += album;
                        if ( showArtist ) {
                            text += ", " + artist;
                        }
                        if ( showYear ) {
                            text += ", " + year;
                        }
                    } else {
                        if ( showArtist ) {
                            text += artist;
                            if ( showYear ) {
                                text += ", " + year;
                            }
                        } else {
                            if ( showYear ) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // A remote track's address follows the title, so the shared text carries the link.
                if ( item.isRemote() ) {
                    if ( text.length()>0 ) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title, the uri alone is used. No suffix is added, and the uri is not
                // appended a second time.
                final String uri = item.uri;
                if ( uri != null && uri.length()>0 ) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks for external-storage write access before storing a track as a sound. type 1, 2 or 3
     * doubles as the permission request code, so onRequestPermissionsResult maps it back to
     * ringtone, notification or alarm.
     */
    private void startSaveTrack(int type, int index) {
        // Stored first, because the dialog listener and the permission callback read them after
        // this method has returned.
        permissionRequestCode = type;
        permissionTrackIndex = index;
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            // When a rationale is due, the explanation comes first and the request follows only on
            // OK. Cancel, dismissal or any other button clears the pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio458554.this,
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
                        }, new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // The request code is type, so the result comes back to onRequestPermissionsResult
            // under case 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        } else {
            // Permission is already granted. Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
            // and 3 to TYPE_ALARM, any other type does nothing, and the pending request is
            // cleared.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * maxAgeMillis travels to the manager with the file name. onCreate passes one day or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.b.t.s.android.maker.Audio458554.PlaylistManager.action.LOAD",
                null, this, Audio458554_PlaylistManager.class);
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458554_playlist.json");
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and the second reply starts an expansion.
        startService(intent);
    }

    /**
     * Fills the trackInfo fields for a live item. Artist, album and year are cleared, so
     * onPrepareDialog hides those three sections.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Compared by reference with the value ShoutcastInfo.empty() returns. Without status data
        // only the title is shown, and the status section stays empty.
        if ( shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty() ) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            final String nl = System.getProperty("line.separator");
            // A non-empty stream description follows the title after a blank line. For example,
            // title "R" and description "D" give "R", two line separators, then "D".
            if ( shoutcastInfo.getDescription().length()>0 ) {
                trackInfoTitle = item.title + nl + nl +
                        shoutcastInfo.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines, one per line separator: online or offline, current and unique listeners,
            // peak, maximum and bitrate. A status of 0 shows offline, and any other value shows
            // online.
            trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the info dialog with no status data after a failed fetch, so only the title and
     * description appear.
     */
    static class InfoFailureRunnable implements Runnable {
        private Audio458554 activity;
        private AudioItem item;

        InfoFailureRunnable(Audio458554 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override public void run() {
            activity.showInfo(item, ShoutcastInfo.empty());
        }
    }

    private static class RemoveDialogRunnable implements Runnable {
        private Audio458554 activity;

        RemoveDialogRunnable(Audio458554 activity) {
            this.activity = activity;
        }
        @Override public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Receives a metadata result for a non-live item. Task state is cleared at once, and the
     * dialog change is posted to the handler's thread.
     */
    static class TrackInfoListener {
        private Audio458554 activity;
        private AudioItem item;

        TrackInfoListener(Audio458554 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        public void onComplete(boolean success, final AudioItem item,
                               final String title, final String album, final String artist, final String year, final String description) {
            activity.infoTask = null;
            activity.pendingItem = null;
            if ( activity.handler != null ) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress dialog 3 goes away before info dialog 2 opens. The scroll
                        // resets to the top for the new content, and the stream section is
                        // blanked.
                        activity.removeDialog(3);
                        activity.trackInfoTitle = title;
                        activity.trackInfoAlbum = album;
                        activity.trackInfoArtist = artist;
                        activity.trackInfoYear = year;
                        activity.trackInfoDescription = description;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                });
            }
        }
        public void onFailure() {
            activity.infoTask = null;
            activity.pendingItem = null;
            if ( activity.handler != null ) {
                activity.handler.post(new InfoFailureRunnable(activity, item));
            }
        }
    }

    /**
     * Routes a live-stream fetch result to showInfo. On failure the returned html is stored in
     * lastBadHtml, and the dialog shows only the title and description.
     */
    static class ShoutcastMetadataListener {
        private Audio458554 activity;
        private AudioItem pendingItem;

        ShoutcastMetadataListener(Audio458554 activity, AudioItem pendingItem) {
            this.activity = activity;
            this.pendingItem = pendingItem;
        }
        public void onShoutcastFetchComplete(ShoutcastFetchTask task,
                                             boolean success, final ShoutcastInfo shoutcastInfo, final String html) {
            if ( success ) {
                activity.showInfo(pendingItem, shoutcastInfo);
            } else {
                activity.lastBadHtml = html;
                activity.showInfo(pendingItem, ShoutcastInfo.empty());
            }
        }
    }

    /**
     * Ends a fetch and shows the info dialog for item through the handler. An empty shoutcastInfo
     * gives a dialog without a status section.
     */
    void showInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on uses the active toolbar text color and keeps the current drawable. Shuffle off
     * resets the drawable and uses the dimmer icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int logoColor = iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    logoColor = iconColor;
                    break;
                case SHUFFLE:
                    logoColor = toolbarTextColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(logoColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list and the icon, stores it in
     * preferences, and shows message when it is non-empty. Only SHUFFLE reorders the lists, and
     * going back to SEQUENTIAL leaves the present order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list that already has the same order as the local one, such as one
                // that was just shuffled above, is not shuffled again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by constant name. getShuffleMode reads it back with valueOf, so the
                // stored text must stay an exact constant name.
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length()>0 ) showToast(message);
    }

    /**
     * Off shows the plain repeat icon in the dim color. One track shows the repeat-one icon, and
     * all tracks shows the plain icon, both in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int logoColor = iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    logoColor = iconColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    logoColor = toolbarTextColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    logoColor = toolbarTextColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(logoColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local list, the icon and the preferences. The
     * service is updated even when there is no local list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length()>0 ) showToast(message);
    }

    /**
     * Both modes come from preferences, so the icons follow the stored modes rather than either
     * list.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onClick(View view) {
        if ( view != null ) {
            // Play hands the whole list to the service and starts at the list's current index, or
            // at 0 without a list.
            if ( view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                // While the service holds this list, previous and next go to the player. Otherwise
                // only the local cursor moves, and the rows are redrawn so the highlight follows.
                if ( isPlayingThisPlaylist() ) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if ( playlist != null ) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.next) {
                if ( isPlayingThisPlaylist() ) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if ( playlist != null ) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and every value other than
                // SEQUENTIAL switches it off.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
     * Shows message with OK and Cancel. Both buttons share listener, which tells them apart by its
     * which argument. A back press or a touch outside the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies the toolbar text color to the player controls and derives the icon color from it.
     * @param textColor the text color, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int textColor) {
        int defaultToolbarTextColor = textColor;
        // With -1 and no toolbar theme, toolbarTextColor keeps its current value. On the first
        // call that is the field's initial value.
        if ( defaultToolbarTextColor == -1 ) {
            final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if ( toolbarThemeId != 0 ) {
                defaultToolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                toolbarTextColor = defaultToolbarTextColor;
            }
        } else {
            toolbarTextColor = defaultToolbarTextColor;
        }
        iconColor = toolbarTextColor;
        // iconColor is the theme's inactive shade of the text color. Without a toolbar theme it is
        // the text color itself.
        final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if ( toolbarThemeId != 0 ) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), toolbarTextColor);
        }
        // Play, pause, previous, next, the title and both time texts take the active color.
        // Shuffle and repeat take the dim icon color until their update methods recolor them.
        ImageView image = (ImageView) findViewById(R.id.play);
        if ( image != null ) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if ( image != null ) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if ( tv != null ) {
            tv.setTextColor(toolbarTextColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if ( tv != null ) {
            tv.setTextColor(toolbarTextColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if ( image != null ) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if ( image != null ) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( image != null ) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if ( image != null ) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if ( tv != null ) {
            tv.setTextColor(toolbarTextColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int defaultToolbarTextColor) {
        // A swatchRgb of -1 means no swatch. The controls keep their background, but the text
        // colors are still applied.
        if ( swatchRgb != -1 ) {
            toolbarColor = swatchRgb;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if ( controlsLayout != null ) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(defaultToolbarTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio458554_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio458554_activity_title);
        // The player controls come from a ViewStub that is inflated once here. Every later
        // findViewById for a button or time view searches inside the inflated layout.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if ( controlsStub != null ) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With no inflated id, the inflated view keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            final View inflated = controlsStub.inflate();
            if ( inflated == null ) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached. All of their clicks go to onClick.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if ( button != null ) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if ( button != null ) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( button != null ) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( button != null ) {
            button.setOnClickListener(this);
        }
        // The recycler is used without a null check here and in later methods, so audio_main must
        // contain it.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if ( this.labelId == -1 ) {
            this.labelId = AppLabel.getDefault(this);
        }
        boolean startProgressWhenReady = false;
        // The saved keys match onSaveInstanceState. A saved pending item means an info fetch was
        // cut off, so startProgressWhenReady later forces a fresh playlist load with a maximum age
        // of 0.
        if ( savedInstanceState != null ) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            this.permissionTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( this.pendingItem != null ) {
                startProgressWhenReady = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if ( this.statusText != null ) {
                setTitleText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if ( intent != null ) {
            // -1 means no track was requested for auto-play. A recreated screen takes the value it
            // saved, so no request is served twice.
            this.autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded in the background and arrives by
        // broadcast. Any other list is built here from the resource arrays and shown at once.
        if ( ! Audio458554_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio458554_track_types, R.array.Audio458554_track_files);
            if ( playlistExpandable ) {
                refreshNeeded = true;
                // The maximum age is one day. The value 0 is passed instead when a track info
                // dialog is showing or a lookup is pending.
                loadPlaylist(!showingTrackInfo && !startProgressWhenReady ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The builder carries the key, the resource arrays, the stored modes and this
                // class's name as id. isPlayingThisPlaylist and the receivers compare lists that
                // carry these values.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio458554/playlist_885923_647135_458554";
                final Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio458554_track_files,
                        R.array.Audio458554_track_titles,
                        R.array.Audio458554_track_descriptions,
                        R.array.Audio458554_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy. The expandable flag is recomputed only on a fresh
            // start, because a restored one came from saved state, and a running expansion shows
            // the refresh animation.
            if ( savedInstanceState == null ) {
                this.refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio458554_track_types, R.array.Audio458554_track_files);
            }
            if ( Audio458554_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
        // Colors start from the toolbar theme. onToolbarSwatchReady may apply a swatch later.
        this.applyToolbarColors(-1);
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if ( index < 0 ) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Builds the per-track menu. Each entry's item id is the track index, and its group id is
        // the action. A missing list or an invalid index gives an empty menu.
        if ( playlist != null && playlist.isValidIndex(index) ) {
            final AudioItem item = playlist.getItem(index);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the list returns an item for the
                // index.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only where isPhoneDevice reports a phone radio.
            if ( ringtoneEnabled && isPhoneDevice() ) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareEnabled ) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Playback and the audio cache, groups 11 to 19 (see onContextItemSelected)
            if ( isPlayingThisPlaylist() && playlist.isCurrentIndex(index) ) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            } else if ( audioService != null && audioService.isPlaying() ) {
                menu.add(15, index, 0, R.string.audio_context_menu_play_now);
            } else {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
            }
            // Download entries appear only for cacheable items, and cancel appears only while the
            // cache service is bound.
            if ( item != null && item.isCacheable() ) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                if ( cacheService != null ) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
            // Reset progress needs the player on this track or the cache's saved position.
            if ( isPlayingThisPlaylist() && playlist.isCurrentIndex(index) || cacheService != null ) {
                menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
            }
        }
    }

    /**
     * Starts the track at index in the service. The local current index moves even when no service
     * is bound, so the row highlight follows the choice.
     */
    private void playTrackAt(int index) {
        if ( this.playlist != null ) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The item comes from the adapter, which must cover index. A null item or a missing
        // service ends the method here.
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ( item != null && this.audioService != null ) {
            // The service first gets this list at queue position 0 with autostart off, then the
            // play intent carrying the index.
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoStart(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", index);
            startService(playIntent);
            // With titleView null, the next refreshPlayerUi replaces the title with the service's
            // now-playing text.
            titleView = null;
            // When not yet bound, the service is bound with the same intent. onServiceConnected
            // then refreshes the controls, so this path returns before refreshPlayerUi.
            if ( ! serviceBound ) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setTitleText(String titleText)
    {
        // statusText is kept even when the view is missing, so the text survives until the next
        // save or restore.
        statusText = titleText;
        if ( titleView == null ) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if ( titleView != null )
        {
            titleView.setText(titleText);
        }
    }

    private void setTotalTimeText(String totalTimeText)
    {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    private boolean hasNewHtml(String html) {
        // True only for a non-null value that differs from lastBadHtml. Null gives false, and so
        // does a value equal to the last failed one.
        return ( html != null && ! html.equals(this.lastBadHtml) );
    }

    /**
     * After the explanation dialog, OK opens the system write-settings screen for this package
     * with request code 50. onActivityResult resumes the sound request stored here.
     */
    private void requestSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.b.t.s.android.maker"));
                                startActivityForResult(i, 50);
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service's list matches this one, so playback
            // from another list leaves these controls alone.
            if ( ! isPlayingThisPlaylist() ) {
                return;
            }
            if ( "com.b.t.s.android.maker.broadcast.STATE_CHANGED".equals(action) ) {
                final String stateName = intent.getStringExtra("com.b.t.s.android.maker.extra.STATE");
                intent.getIntExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlayerState constant,
                // because valueOf accepts nothing else.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blinking, and
                    // zeroes both the seek bar and the time.
                    case Preparing:
                        if ( audioService != null ) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and shows play. A title other than no_track is
                    // blanked, so the last track's name doesn't linger.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                            setTitleText("");
                        }
                        break;
                    // Playing rereads everything from the service, which also restarts the
                    // once-per-second progress updates.
                    case Playing:
                        refreshPlayerUi();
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
                // Rows are redrawn after each state change, so the playing and paused marks follow
                // the player.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.b.t.s.android.maker.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {
                    final int position = intent.getIntExtra("com.b.t.s.android.maker.extra.SEEK_POSITION", 0);
                    // The position is in the same unit as the seek bar's maximum, which
                    // refreshPlayerUi sets from getDuration.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ( "com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String text = intent.getStringExtra("com.b.t.s.android.maker.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped, a non-empty text is
                // blanked instead when the title shows anything other than no_track.
                if ( text == null || text.length() == 0 ) {
                    text = Audio458554.this.getString(R.string.no_track);
                } else {
                    if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ( "com.b.t.s.android.maker.broadcast.TRACK_CHANGED".equals(action) ) {
                // Nothing to do
            } else if ( "com.b.t.s.android.maker.broadcast.ERROR".equals(action) ) {
                final String errorMessage = intent.getStringExtra("com.b.t.s.android.maker.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
                    // A non-null error message replaces the title.
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed, so the list is drawn again.
            if ( recycler.getAdapter() != null ) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Registered for the two set-ringtone result broadcasts. Neither branch takes any
            // action.
            if ( "com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                // Unused
            } else if ( "com.b.t.s.android.maker.SetRingtoneService.ERROR".equals(action) ) {
                // Unused
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded lists replace the local one, a missing
     * stored list starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.b.t.s.android.maker.Audio458554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before playlist is replaced. The service takes the new list only if it
                // had no list or held one matching the old list.
                final boolean playlistServiceSame = audioService != null && ( audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist) );
                // The stored modes override whatever modes the loaded list carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist tempPlaylist = Audio458554_PlaylistManager.getCurrentPlaylist();
                if ( tempPlaylist != null ) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are carried into the new list before
                    // the adapter shows it.
                    updatePlaylistFromService(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list is written back at once through the manager.
                    savePlaylist();
                    if ( playlistServiceSame ) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    refreshPlayerUi();
                    if ( audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused ) {
                        startBlinking();
                    }
                }
            } else if ( "com.b.t.s.android.maker.Audio458554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No stored list could be loaded, so one is built by expansion.
                expandPlaylist();
            } else if ( "com.b.t.s.android.maker.Audio458554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                final boolean playlistServiceSame = audioService != null && ( audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist) );
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist tempPlaylist = Audio458554_PlaylistManager.getCurrentPlaylist();
                if ( tempPlaylist != null ) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // No save here, because expandPlaylist asks the manager to save after
                    // expanding.
                    if ( playlistServiceSame ) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The animation stops even when the manager had no list to hand back.
                stopRefreshAnimation();
            } else if ( "com.b.t.s.android.maker.Audio458554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
                // Unused
            } else if ( "com.b.t.s.android.maker.Audio458554.PlaylistManager.broadcast.ERROR".equals(action) ) {
                final String statusText = intent.getStringExtra("com.b.t.s.android.maker.PlaylistManager.extra.STATUS");
                if ( statusText != null ) {
                    // The STATUS extra must be an exact PlaylistStatus name. Only ERROR_EXPANDING
                    // changes the UI, by stopping the animation.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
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

    /**
     * Syncs the cache states of the playlist's items with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. Every read of the list and the services goes
         * through it, including reads from the background thread.
         */
        Audio458554 activity;

        @Override
        protected final Object doInBackground(Object[] inParams) {
            // Returns Boolean true when any record was changed, and onPostExecute then redraws the
            // rows.
            boolean changed = false;
            if ( activity.playlist != null && activity.cacheService != null ) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, play states are aligned as well. Without it, only
                // download flags are reconciled.
                if ( activity.audioService != null ) {
                    // currentItem is the player's track only while it plays this list. Otherwise
                    // it is AudioItem.empty(), and each isCurrent branch also requires
                    // cachingCurrentPlaylist.
                    final boolean cachingCurrentPlaylist = activity.playlist.matches( activity.audioService.getPlaylist() );
                    final AudioItem currentItem = cachingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked before each item, so onStop ends the loop
                        // between items.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A record marked downloaded whose file is gone, or whose caching is
                            // disabled, loses the flag. A record whose state says DOWNLOADED
                            // without the flag gains it when the file exists, or else drops to
                            // NONE.
                            if (cacheItem.downloaded) {
                                if (!cacheEnabled || !isCachedFile(cacheItem.path)) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFile(cacheItem.path)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            final CacheItem.CacheState cacheItemState = cacheItem.state;
                            // When auto-download is on, queued items start their default download,
                            // except items that are not cacheable or are live streams.
                            if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.downloadDefault(item.uri);
                                }
                            } else {
                                // An item still marked playing or streaming that isn't the
                                // player's current track of this list goes to STOPPED.
                                if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) && !(cachingCurrentPlaylist && isCurrent)) {
                                    // An item still marked as playing or streaming that is not the current track
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track mirrors the player: STREAMING or PLAYING while
                        // playing, and PAUSED while paused. A stopped player leaves the record as
                        // it is.
                        if (cachingCurrentPlaylist && isCurrent) {
                            if ( activity.audioService.isPlaying() ) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if ( activity.audioService.isPaused() ) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Same download reconciliation as above. continue skips records that
                            // are already consistent, so they don't count as changed.
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && isCachedFile(cacheItem.path)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && isCachedFile(cacheItem.path)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        private boolean isCachedFile(String path) {
            // A file counts as cached only while the cache service is bound, the path is non-empty
            // and the file exists.
            return activity.cacheService != null && path != null && path.length()>0 &&
                    new File(path).exists();
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // The cast relies on doInBackground always returning a Boolean. A cancelled task, or
            // one with no changes, leaves the rows untouched.
            if ( ! isCancelled() && changed.booleanValue() && activity.recycler != null ) {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Shows playlist in the recycler, restores the scroll position and serves any pending
     * auto-play. The first call creates the adapter, and later calls only swap its list.
     */
    private void refreshAdapter() {
        if ( recycler == null ) {
            return;
        }
        if ( recycler.getAdapter() == null ) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio458554));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the first fully visible row that savePlaybackState stored, or to row 0 when
        // nothing was stored.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            final int index = prefs.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Example: with autoPlayTrack 2 and the service paused on another list, track 2 starts,
        // while a pause on this same list only drops the request. Without a list or a service,
        // both requests wait for onServiceConnected.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                final boolean sameList = playlist.matches(audioService.getPlaylist());
                // A new track is started only when the service is preparing one, or paused on a
                // different list. A paused track from this same list is left paused.
                if ( audioService.isPreparing() || ( audioService.isPaused() && ! sameList ) ) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if ( autoPlayPending ) {
                final boolean sameList = playlist.matches(audioService.getPlaylist());
                if ( audioService.isPreparing() || ( audioService.isPaused() && ! sameList ) ) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Either auto-play request is consumed after one attempt, whether or not a track was
            // started.
            autoPlayPending = false;
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the resource arrays and to save the result,
        // and shows the refresh animation until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
        final Intent intent = new Intent("com.b.t.s.android.maker.Audio458554.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio458554_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio458554/playlist_885923_647135_458554";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Before the intent goes out, the manager's current list is set to one built with this
        // screen's key, source, modes and id.
        Audio458554_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio458554_track_files);
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio458554_track_titles);
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio458554_track_descriptions);
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio458554_track_types);
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458554_playlist.json");
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog, and id 3 is the indeterminate progress dialog shown while
        // the info is fetched.
        Dialog dialog = null;
        switch ( id ) {
            case 2:
                final LayoutInflater li = LayoutInflater.from(Audio458554.this);
                // The inflated view is kept, so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio458554.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // OK and cancel clear showingTrackInfo, so a recreated screen
                                // doesn't open the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(Audio458554.this);
                final ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the dialog. Without a running task, the dialog stays.
                        if ( infoTask != null ) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog =  super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
        // fetch for pendingItem each time it is shown.
        if ( id == 2 ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( tv != null ) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length()>0) ? trackInfoTitle :
                            Audio458554.this.getString(R.string.track_has_no_title));
                }
                final View headingView = trackInfoView.findViewById(R.id.artist_heading);
                final View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, line and text together only when its
                // value is non-empty. Otherwise all three are GONE.
                if ( trackInfoArtist != null && trackInfoArtist.length()>0 ) {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View headingView2 = trackInfoView.findViewById(R.id.album_heading);
                View lineView2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length()>0 ) {
                    if ( headingView2 != null ) {
                        headingView2.setVisibility(View.VISIBLE);
                    }
                    if ( lineView2 != null ) {
                        lineView2.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headingView2 != null ) {
                        headingView2.setVisibility(View.GONE);
                    }
                    if ( lineView2 != null ) {
                        lineView2.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View headingView3 = trackInfoView.findViewById(R.id.year_heading);
                View lineView3 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length()>0 ) {
                    if ( headingView3 != null ) {
                        headingView3.setVisibility(View.VISIBLE);
                    }
                    if ( lineView3 != null ) {
                        lineView3.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headingView3 != null ) {
                        headingView3.setVisibility(View.GONE);
                    }
                    if ( lineView3 != null ) {
                        lineView3.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View headingView4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View lineView4 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length()>0 ) {
                    if ( headingView4 != null ) {
                        headingView4.setVisibility(View.VISIBLE);
                    }
                    if ( lineView4 != null ) {
                        lineView4.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headingView4 != null ) {
                        headingView4.setVisibility(View.GONE);
                    }
                    if ( lineView4 != null ) {
                        lineView4.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View headingView5 = trackInfoView.findViewById(R.id.description_heading);
                View lineView5 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length()>0 ) {
                    if ( headingView5 != null ) {
                        headingView5.setVisibility(View.VISIBLE);
                    }
                    if ( lineView5 != null ) {
                        lineView5.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scroll != null ) {
                            // The scroll is posted, so the description is laid out before the
                            // saved offset is applied.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( headingView5 != null ) {
                        headingView5.setVisibility(View.GONE);
                    }
                    if ( lineView5 != null ) {
                        lineView5.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if ( id == 3 ) {
            final AudioItem selectedItem = this.pendingItem;
            if ( selectedItem != null ) {
                // A live item gets a stream-status fetch, unless its uri equals lastBadHtml, in
                // which case the dialog opens at once without status data.
                if ( selectedItem.source.isLive() ) {
                    if (hasNewHtml(selectedItem.uri)) {
                        this.pendingItem = selectedItem;
                        final ShoutcastFetchTask task = new ShoutcastFetchTask(new ShoutcastCallback(this, selectedItem));
                        this.infoTask = task;
                        task.execute(new String[] { selectedItem.uri });
                    } else {
                        showInfo(selectedItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = selectedItem;
                    // A non-live item gets a metadata fetch: from an asset descriptor for assets,
                    // or from the uri otherwise. Both report to the same callback.
                    final Audio458554_TrackInfoCallback listener = new Audio458554_TrackInfoCallback(this, selectedItem);
                    if ( selectedItem.isAsset() ) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            final String uri = selectedItem.uri;
                            final String folderName = playlist != null ? playlist.folder : null;
                            String assetName = uri;
                            // A non-empty playlist folder prefixes the asset name. For example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            if ( folderName != null && ! "".equals(folderName) ) {
                                assetName = folderName + "/" + uri;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if ( handler != null ) {
                                handler.post(new Audio458554_TrackInfoFallback(this, selectedItem));
                            }
                        }
                    } else {
                        final FileMetadataTask fileInfoTask = new FileMetadataTask(listener);
                        this.infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[] { selectedItem.uri });
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch. Removal of the progress dialog
                // and the failure toast are posted so that they run after showDialog has returned.
                if ( handler != null ) {
                    handler.post(new TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown as a toolbar action when enabled, and removed from the menu
        // otherwise.
        if ( shareMenuEnabled ) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable lists. An animation requested before the
        // menu existed starts here.
        if ( refreshNeeded ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( progressWhenReady ) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items follow the stored modes. Repeat defaults to the off item for OFF
        // or any other value.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null ) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if ( subMenu != null ) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ( checkedItem != null ) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null ) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null ) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if ( checkedItem != null ) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if ( audioService != null ) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio458554.this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.share: {
                final String nowPlayingText;
                // With no track in the service, the text describes the list's current item, or is
                // empty without one. Otherwise the service's now-playing text is wrapped in
                // listening_to, unless it is no_track.
                if ( audioService == null || ! audioService.hasTrack() ) {
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    } else {
                        nowPlayingText = "";
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    String text = "";
                    if ( title != null && title.length()>0 && ! title.equals(getString(R.string.no_track)) ) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    // A remote current track appends its uri after a space, as getNowPlayingText
                    // does.
                    if ( currentItem != null && currentItem.isRemote() ) {
                        if ( text.length()>0 ) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                    nowPlayingText = text;
                }
                // Empty text falls back to listening_to with the app label from labelId.
                final String shareText = nowPlayingText.length() == 0 ?
                        Audio458554.this.getString(R.string.listening_to, AppLabel.getLabel(this, this.labelId)) : nowPlayingText;
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            // The shuffle items leave consumed false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a list exists.
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.refresh:
                // The scroll position and player state are stored before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list, or shows no_current_track when
                // there is no valid current index.
                if ( playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) ) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(Audio458554.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state name and current index, in this activity's preferences.
     */
    private void savePlaybackState() {
        if ( layoutManager != null ) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            final SharedPreferences prefs = Audio458554.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index, because onCreateContextMenu passes the index as the
        // menu item id. The group id selects the action: 1 ringtone, 2 notification, 3 alarm, 4
        // share and 6 track info. Groups 11 to 19 go to the inner switch.
        final int index = item.getItemId();
        if ( index != -1 ) {
            final int groupId = item.getGroupId();
            if ( groupId != 6 ) {
                Intent intent = null;
                boolean restarted = false;
                // The label lets inner cases leave both switches and reach return true at the end.
                // A plain break in the inner switch instead reaches the analytics calls and
                // returns true.
                groups:
                switch (groupId) {
                    // Ringtone, notification and alarm first need the write-settings permission.
                    // With it, startSaveTrack checks storage access next, and a disabled entry
                    // falls through to return true.
                    case 1:
                        if ( ringtoneEnabled ) {
                            if ( canWriteSettings() ) {
                                startSaveTrack(1, index);
                                return true;
                            }
                            requestSettingsPermission(1, index);
                            return true;
                        }
                        break;
                    case 2:
                        if ( notificationEnabled ) {
                            if ( canWriteSettings() ) {
                                startSaveTrack(2, index);
                                return true;
                            }
                            requestSettingsPermission(2, index);
                            return true;
                        }
                        break;
                    case 3:
                        if ( alarmEnabled ) {
                            if ( canWriteSettings() ) {
                                startSaveTrack(3, index);
                                return true;
                            }
                            requestSettingsPermission(3, index);
                            return true;
                        }
                        break;
                    case 4:
                        if ( shareEnabled ) {
                            // Share text is built from the selected track, not from whatever the
                            // player holds.
                            if ( playlist != null ) {
                                final AudioItem selectedItem = playlist.getItem(index);
                                if (selectedItem != null) {
                                    final String nowPlayingText = getNowPlayingText(selectedItem);
                                    final String shareText = nowPlayingText.length() == 0 ?
                                            Audio458554.this.getString(R.string.listening_to, AppLabel.getLabel(this, this.labelId)) : nowPlayingText;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if ( intent != null ) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if ( playlist != null ) {
                                    final AudioItem selectedItem = playlist.getItem(index);
                                    // Download-and-play builds a play intent for the service and
                                    // hands it to the cache as a PendingIntent, which runs once
                                    // the download allows playback.
                                    if ( selectedItem != null && selectedItem.isCacheable() && ! selectedItem.source.isLive() ) {
                                        // Request codes come from IdGenerator, so PendingIntents
                                        // created for different taps stay distinct instead of
                                        // replacing one another.
                                        final int requestCode = IdGenerator.next();
                                        final String title = selectedItem.title;
                                        final Intent playIntent = new Intent("com.b.t.s.android.maker.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.b.t.s.android.maker.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
                                        if ( playlist != null ) {
                                            playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio458554_PlaylistManager.getActionPrefix());
                                        if ( title != null && ! title.isEmpty() ) {
                                            playIntent.putExtra("com.b.t.s.android.maker.extra.TITLE", title);
                                        }
                                        // The play intent also carries a pending load intent for
                                        // this list's file, plus the playlist id and the manager
                                        // prefix.
                                        final Intent loadIntent = Audio458554_PlaylistManager.createLoadIntent(this, "Audio458554_playlist.json");
                                        playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if ( pendingIntent != null ) {
                                            // When the cache service is bound it is called
                                            // directly. Otherwise it is started with a DOWNLOAD
                                            // intent that carries the same autoplay PendingIntent.
                                            if ( cacheService != null ) {
                                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.b.t.s.android.maker.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent ends with an error toast instead of
                                        // a download.
                                        Toast.makeText(Audio458554.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if ( playlist != null ) {
                                    final AudioItem selectedItem = playlist.getItem(index);
                                    // Download only: the bound service is called directly, or else
                                    // it is started with AUTOPLAY false.
                                    if ( selectedItem != null && selectedItem.isCacheable() && ! selectedItem.source.isLive() ) {
                                        if ( cacheService != null ) {
                                            cacheService.downloadDefault(selectedItem.uri);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.b.t.s.android.maker.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                if ( playlist != null && cacheService != null ) {
                                    final AudioItem selectedItem = playlist.getItem(index);
                                    if ( selectedItem != null ) {
                                        cacheService.cancelDownload(selectedItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                // Play and play-now both start the track at once through
                                // playTrackAt.
                                playTrackAt(index);
                                break;
                            case 16:
                                // Pause
                                if ( audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                                    audioService.queueIndex = 0;
                                    audioService.setAutoStart(false);
                                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                // Stop
                                if ( audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                                    audioService.queueIndex = 0;
                                    audioService.setAutoStart(false);
                                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Restart
                                if ( audioService != null && playlist != null ) {
                                    if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                                        audioService.queueIndex = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if ( cacheService != null ) {
                                            cacheService.setProgress(playlist.getUri(index), 0);
                                        }
                                        restarted = true;
                                    } else if ( cacheService != null ) {
                                        cacheService.setProgress(playlist.getUri(index), 0);
                                        restarted = true;
                                    }
                                    if ( restarted ) {
                                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                                        if ( adapter != null ) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                if ( playlist != null ) {
                                    final AudioItem selectedItem = playlist.getItem(index);
                                    if ( selectedItem != null ) {
                                        // Delete goes to the bound cache service, or is sent as a
                                        // DELETE start intent when it is not bound.
                                        if ( cacheService != null ) {
                                            cacheService.deleteCachedFile(selectedItem.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.b.t.s.android.maker.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", selectedItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                // Groups this screen doesn't define go to the base class.
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if ( playlist != null ) {
                // Track info: the item is stored, and progress dialog 3 is shown. onPrepareDialog
                // for that dialog starts the fetch.
                final AudioItem selectedItem = playlist.getItem(index);
                if ( selectedItem != null ) {
                    selectedItem.source.isLive();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private boolean canWriteSettings() {
        // The runtime write-settings check exists from Android 6.0 (M). Earlier versions always
        // report true.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneDevice() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Otherwise any phone type other than NONE
        // does.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends a track to SetRingtoneService after checks in this order: external storage mounted,
     * list present, valid index, not a live stream, and, for ringtones only, a phone device. Each
     * failed check shows its own toast.
     */
    private void setAsSound(int index, int type) {
        if ( ! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if ( playlist != null ) {
            final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if ( item != null ) {
                if ( item.source.isLive() ) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                } else if ( ! isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(Audio458554.this, SetRingtoneService.class);
                    i.putExtra("com.b.t.s.android.maker.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.b.t.s.android.maker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.b.t.s.android.maker.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types that setAsSound receives are accepted. Any other type
     * throws.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled, so its callback doesn't touch a destroyed screen.
        if ( this.infoTask != null ) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If access is now granted, the stored sound request
        // resumes through startSaveTrack, which may still ask for storage access. Otherwise the
        // request is dropped.
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( permissionRequestCode != -1 && permissionTrackIndex != -1 ) {
                    startSaveTrack(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from startSaveTrack. Only a first result of GRANTED stores the sound,
        // and the pending request is cleared in every case, including other codes.
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ( grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ( grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * One Toast is created and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if ( message != null && message.length()>0 ) {
            if (toast == null) {
                toast = Toast.makeText(Audio458554.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds the player once per start with the START action, registers each receiver only when
        // none is held, binds the cache service, and then refreshes the controls.
        playerType = PodcastPreferences.getPlayerType(Audio458554.this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            final Intent playIntent = new Intent("com.b.t.s.android.maker.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.b.t.s.android.maker.extra.PLAYER_TYPE", 0);
            // serviceBinding stays set until onStop, so a second onStart or playTrackAt doesn't
            // bind again before the connection arrives.
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.b.t.s.android.maker.broadcast.STATE_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.POSITION_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.TRACK_CHANGED");
            filter.addAction("com.b.t.s.android.maker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if ( ringtoneReceiver == null ) {
            final IntentFilter filter = new IntentFilter("com.b.t.s.android.maker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.b.t.s.android.maker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if ( playlistReceiver == null ) {
            final IntentFilter filter = new IntentFilter("com.b.t.s.android.maker.Audio458554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.b.t.s.android.maker.Audio458554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.b.t.s.android.maker.Audio458554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.b.t.s.android.maker.Audio458554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.b.t.s.android.maker.Audio458554.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if ( cacheReceiver == null ) {
            final IntentFilter filter = new IntentFilter("com.b.t.s.android.maker.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // The cache service's records and downloads, bound like the player; see cacheConnection.
        if ( ! cacheBound ) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        refreshPlayerUi();
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only while playing and while the service holds this list. Every
        // other case shows play.
        final boolean playerOwnsPlaylist = playing && isPlayingThisPlaylist();
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( playerOwnsPlaylist ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( playerOwnsPlaylist ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop, unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio458554_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are checked, so a bind whose connection never arrived is also released.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if ( cacheReceiver != null ) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if ( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Cached views are cleared, so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Rereads the player into the controls. With the service on this list, it sets the seek range,
     * position, times and title and wires user seeking. Otherwise it resets everything to no
     * track.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null ) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view isn't cached yet, no title is
                    // stored, or the title shows no_track.
                    if (titleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String timeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // While playing, progressUpdater keeps the seek bar moving every 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list. The
                        // time text follows the drag in either case.
                        if (fromUser && audioService != null ) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the position once a second and reschedules itself only while the player is playing, so
     * a pause ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if ( audioService != null && seekBar != null ) {
                final int position = audioService.getPosition();
                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Zeroes the seek bar and the current time, looking up the seek bar first if it isn't cached.
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if ( blinker != null ) {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Without a cached time view nothing happens. Otherwise blinking stops, and the view is
        // left visible.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the menu item exists, a spinning ProgressBar replaces its icon. If not, progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if ( this.refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if ( this.refreshItem != null ) {
            // Restores the item's own icon and drops any request still waiting for the menu.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Keys under which the modes are stored by constant name in the file that getPrefs opens.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.b.t.s.android.maker.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored value, or SEQUENTIAL when nothing is stored. The fallbacks to the list, the service
     * and SEQUENTIAL apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ( shuffleMode == null ) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stored value, or OFF when nothing is stored. The fallbacks to the list, the service and OFF
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Carries the player's position into newPlaylist and then gives it to the service. When the
     * service holds a non-matching list, the method returns early and the service keeps its own
     * list.
     */
    private void updatePlaylistFromService(Playlist newPlaylist) {
        if ( audioService != null && newPlaylist != null ) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                // When the service's list is identical to the screen's list, no index is
                // transferred, and only the player state is copied.
                if ( ! servicePlaylist.isIdentical(this.playlist) ) {
                    if ( ! servicePlaylist.matches(newPlaylist) ) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used when it points at the player's current item.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by uri. For example, a uri found at row 4 makes row 4 current.
                    if ( index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new list at queue position 0 whenever it had no list or a
            // matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's list matches this one, whether the player is playing, paused
        // or stopped. It is false without a service or a list.
        boolean result = false;
        if ( audioService != null && playlist != null ) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.matches( servicePlaylist );
        }
        return result;
    }

    private void savePlaylist() {
        // The manager saves whatever current list is set here to the JSON file and answers with
        // PLAYLIST_SAVED.
        final Intent intent = new Intent("com.b.t.s.android.maker.Audio458554.PlaylistManager.action.SAVE",
                null, this, Audio458554_PlaylistManager.class);
        intent.putExtra("com.b.t.s.android.maker.PlaylistManager.extra.FILENAME", "Audio458554_playlist.json");
        Audio458554_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An EXPANDED status triggers a new
        // expansion. A SAVED status triggers a load with the one-day maximum age.
        if ( playlistExpandable ) {
            AdManager.refresh();
            final PlaylistStatus status = Audio458554_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are stored each time the screen pauses.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a fetch was running. onCreate treats its presence as
        // a fetch to resume.
        if ( this.pendingItem != null ) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putInt("PermissionRequestCode", this.permissionRequestCode);
        outState.putInt("PermissionTrackIndex", this.permissionTrackIndex);
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is shown.
        if ( this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

}
