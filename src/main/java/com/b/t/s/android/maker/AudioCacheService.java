/*
 * Runs an Android service that keeps an AudioCacheMap of audio URIs and their cached files. It
 * hands downloading, loading, saving and updating to separate services and reacts to their local
 * broadcasts through four inner receivers, which are registered in onCreate and removed in
 * onDestroy. A static registry keyed by cache-file name holds the maps so that those services and
 * this one can reach the same map object. Every status change on the active map stamps
 * lastChangeTime, and every confirmed save stamps lastSaveTime. Each download puts the service in
 * the foreground and raises pendingDownloads; the matching finish, cancel or error broadcast
 * lowers it, and at zero the service saves if anything changed and leaves the foreground.
 */
package com.b.t.s.android.maker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.b.t.s.android.maker.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi directly, so bound clients (through the ServiceBinder returned by
 * onBind) and intents to onStartCommand both reach the same methods and the same active map in
 * cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared by everything that looks maps
     * up by cache-file name; the ConcurrentHashMap is created on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty name is ignored. A null map removes the entry for that name, so callers use
     * null to unregister.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }

        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when no map is registered
     * under the name; selectCache treats null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * Name of the cache file whose map is in cache; it stays empty until the first switchTo, and
     * download stamps it on each request so results can be matched back to it.
     */
    private String currentName = "";
    /**
     * Name to load once an in-flight save ends; the saver receiver starts the loader for it and
     * clears it, and startLoader clears it when it starts that name itself.
     */
    private String pendingName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs with a download in flight. It is set back to null whenever it empties, so null means
     * none, and isDownloading handles both cases.
     */
    private Set<String> downloadingUris;
    /**
     * Number of downloads that put the service in the foreground. Each handler that lowers it
     * clamps it at zero before saving and calling stopForeground.
     */
    private int pendingDownloads;

    /**
     * Both are wall-clock milliseconds. hasChanged compares them: a change at 1000 followed by a
     * SAVED broadcast at 1500 gives false, and a further change at 2000 gives true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Turns a removal reported by the map into a DELETED broadcast, or into an ERROR broadcast
     * carrying the formatted unable_to_delete_file message when the file could not be deleted.
     */
    private AudioCacheMap.EntryRemovalListener mapListener =
            new AudioCacheMap.EntryRemovalListener() {
        @Override
        public void onEntryRemoved(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. It is replaced by selectCache and by the merge-and-delete load, and set to
     * null in onDestroy, which is why the API methods test it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener listener;

    /**
     * Attached as statusListener to whichever map is active. Each change marks the cache as
     * changed and is re-broadcast with the status enum name and the URI.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            // something changed
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.b.t.s.android.maker.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.b.t.s.android.maker.extra.STATUS", status.name());
            intent.putExtra("com.b.t.s.android.maker.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or empty. It stops duplicate saves of the same
     * name and makes the saver receiver ignore results for other names.
     */
    private String savingName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose normal load is in flight, or empty. Merge-and-delete loads bypass it
     * because mergeAndDelete starts the loader directly.
     */
    private String loadingName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Saves the active map under currentName only when a change is newer than the last confirmed
     * save. startSaver then drops the call if currentName is empty or already being saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentName, cache);
        }
    }

    /**
     * Records a "notfound_" flag for the name in the private "AudioCacheService" preferences,
     * which mergeAndDelete checks before loading that file again. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so the saver can fetch it by
     * name. savingName is set before the start, so a second call for the same name is dropped
     * until SAVED, CANCELLED or ERROR clears it.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingName)) {
            Intent intent =
                    new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra("com.b.t.s.android.maker.extra.FILENAME", filename);
            savingName = filename;
            // Started as a foreground service, which on Android 8 and later obliges the saver to
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, the current one when merging, else an empty one, is registered
     * under the name and a load is started. When
     * LOADED arrives for this name, the method runs again with merge set. If the registry then
     * holds a different map object, entries gathered in the meantime are merged into it before it
     * replaces the current one.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // With merge the current map object is kept, so entries gathered before the load
            // finishes are not lost; otherwise a fresh map with the removal listener is used.
            cache = merge && cache != null ? cache : new AudioCacheMap(mapListener);
            cache.statusListener = cacheListener;
            putCacheMap(filename, cache);

            // startLoader does nothing when this name is already loading, so calling selectCache
            // repeatedly for one name starts only one load.
            startLoader(filename);
        } else {
            // A map taken from the registry may carry no listeners or listeners from an earlier
            // instance, so both are reattached before it becomes active.
            map.removalListener = mapListener;
            map.statusListener = cacheListener;
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentName = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static, so every AudioCacheMap resolves its files under audio_cache inside the app's
        // private files directory.
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The "audio_cache" id must match the one
        // given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this replaces it only when it is null
        // or the shared EMPTY instance, which must not receive this service's listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = cacheListener;

        // Each receiver is built and registered only while its field is null, so a repeated
        // onCreate does not register it twice; onDestroy nulls the fields after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.b.t.s.android.maker.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.b.t.s.android.maker.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.b.t.s.android.maker.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.b.t.s.android.maker.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.b.t.s.android.maker.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.b.t.s.android.maker.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.b.t.s.android.maker.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.b.t.s.android.maker.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resets the save guard so a name left over from an earlier run cannot block
                // startSaver.
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.b.t.s.android.maker.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.b.t.s.android.maker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.b.t.s.android.maker.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.b.t.s.android.maker.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Resets the load guard for the same reason.
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.b.t.s.android.maker.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.b.t.s.android.maker.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.b.t.s.android.maker.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no late result touches the map while it is detached. The
     * final saveIfChanged still needs currentName and broadcastManager, and the listeners are
     * cleared before cache is nulled so a registry map that outlives the service stops calling
     * into it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Calls equals on the action, so every start intent must carry one. Returning START_NOT_STICKY
     * means the system does not recreate the service after killing it unless start intents are
     * still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.b.t.s.android.maker.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.b.t.s.android.maker.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.b.t.s.android.maker.extra.FILENAME");
            // An empty FILENAME falls back to currentName. If both are empty, startSaver ignores
            // the request.
            if ((filename == null || filename.length() == 0) && currentName != null &&
                    currentName.length() > 0) {
                filename = currentName;
            }

            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // confirmed save; without it the map is saved unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.b.t.s.android.maker.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }

        } else if (action.equals("com.b.t.s.android.maker.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.b.t.s.android.maker.extra.FILENAME");
            // Same fallback as SAVE_CACHE. startLoader ignores an empty name or a name that is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentName != null &&
                    currentName.length() > 0) {
                filename = currentName;
            }
            startLoader(filename);
        } else if (action.equals("com.b.t.s.android.maker.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.b.t.s.android.maker.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.b.t.s.android.maker.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.b.t.s.android.maker.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.b.t.s.android.maker.extra.AUTOPLAY", false);
            // The PendingIntent is passed through to the downloader and fired later by a receiver
            // once the file has arrived.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.b.t.s.android.maker.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.b.t.s.android.maker.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.b.t.s.android.maker.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The ArraySet is created on first use, and adding a URI that is already present leaves the
     * count unchanged.
     */
    private void addDownloading(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }

        downloadingUris.add(uri);
    }

    /**
     * A generic failure with an empty FILE extra and no message, used when no error text is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.b.t.s.android.maker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.b.t.s.android.maker.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * loadingName is set before the service starts, so a repeat for the same name is dropped until
     * LOADED (for the current name), CANCELLED, FILE_NOT_FOUND or ERROR clears it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.b.t.s.android.maker.extra.FILENAME", filename);
            loadingName = filename;
            startService(intent);

            // A pending load that is started here directly no longer needs the saver receiver to
            // start it.
            if (filename.equals(pendingName)) {
                pendingName = "";
            }
        }
    }

    /**
     * This and the two setters that follow forward to the active map and do nothing after
     * onDestroy.
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.b.t.s.android.maker.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", fromURI);
        intent.putExtra("com.b.t.s.android.maker.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Built once and reused. Later calls to setContentText and setProgress change the shared
     * builder, so each notification carries the last values set. setOnlyAlertOnce keeps progress
     * updates from re-alerting.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file present, or
     * newly queued. Returns false when there is no map, the URI is null or empty, or caching is
     * disabled. A URI marked cached whose file has gone falls through and is downloaded again.
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        if (isDownloading(uri)) {
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0) {
            // overwrite only decides whether this cached check is skipped; the downloader itself
            // always receives OVERWRITE false.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    // The status is set back to READY so listeners see the item as usable, and
                    // ALREADY_IN_CACHE carries the existing path.
                    cache.setStatus(uri, CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.b.t.s.android.maker.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", uri);
                    intent.putExtra("com.b.t.s.android.maker.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            if (CacheSettings.isCacheEnabled()) {
                cache.setStatus(uri, CacheState.QUEUED);

                // mkdirs is needed before the first download because nothing else here creates the
                // audio_cache directory.
                File cacheDir = new File(cache.getCacheDirectory());
                cacheDir.mkdirs();

                // A new path is stored before the download, so the map knows the target even
                // before DOWNLOADING arrives. The value passed on is read back through getPath.
                String path = cache.newPath(uri);
                cache.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", uri);
                intent.putExtra("com.b.t.s.android.maker.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.b.t.s.android.maker.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY", autoplay);
                // The name of the map that was active when the download started. The receiver
                // compares it with currentName to decide whether a result belongs to the active
                // map.
                intent.putExtra("com.b.t.s.android.maker.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("com.b.t.s.android.maker.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.b.t.s.android.maker.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.b.t.s.android.maker.extra.OVERWRITE", false);

                // Listed types are refused by the downloader, so an HTML page served in place of
                // audio is not stored as a cached file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.b.t.s.android.maker.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The notification text is reset, since the shared builder may still show the file
                // name from an earlier progress update.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The service goes to the foreground as the download is queued. The finish,
                // cancel and error handlers decrement pendingDownloads and stop the foreground
                // once it reaches zero.
                pendingDownloads++;

                // Uses the same id as the progress notifications, so notify updates this
                // foreground notification in place.
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                // Tracked so a second request for the same URI returns early. The DOWNLOADING
                // broadcast adds it again harmlessly.
                addDownloading(uri);

                return true;
            }
        }

        return false;
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.b.t.s.android.maker.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", fromURI);
        intent.putExtra("com.b.t.s.android.maker.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Calls length on the name, so it must not be null. Skips names flagged as not found and the
     * current name. The load carries MERGE_AND_DELETE, which the loader receiver uses to fold that
     * file into the active map and then delete it.
     */
    @Override
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        // The length test repeats the earlier return, so the live conditions are the not-found
        // flag and the name differing from currentName.
        if (!notFound && filename.length() > 0 && !filename.equals(currentName)) {
            Intent intent =
                    new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.b.t.s.android.maker.extra.FILENAME", filename);
            intent.putExtra("com.b.t.s.android.maker.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final void broadcastErrorMessage(String fromURI, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.b.t.s.android.maker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.b.t.s.android.maker.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.b.t.s.android.maker.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null name throws. The same name is a no-op. The first switch, with currentName empty,
     * adopts the current map and merges it with the loaded one. Example: with currentName "a",
     * switchTo("b") registers and saves the map under "a", then takes the map for "b" from the
     * registry or loads it into a fresh map.
     */
    @Override
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentName)) {
                    return;
                }

                if (currentName == null || currentName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }

                putCacheMap(currentName, cache);
                saveCache(currentName);
            }

            // Also reached when cache is null after onDestroy, in which case selectCache builds a
            // new map.
            selectCache(filename, false);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * False for a null URI or when nothing is tracked.
     */
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadDefault(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING; anything else is left alone. The item's
     * status changes only when the downloader's CANCELLED broadcast comes back to the receiver
     * below.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() == 0) {
            return;
        }

        CacheState status = cache.getStatus(uri);
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.b.t.s.android.maker.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", uri);
            intent.putExtra("com.b.t.s.android.maker.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.b.t.s.android.maker.extra.AUDIO_CACHE_FILENAME", currentName);
            startService(intent);
        }
    }

    /**
     * Returns false when nothing can be deleted. It returns true as soon as deletion is under way,
     * so the outcome arrives later as a DELETED or ERROR broadcast. An item with an empty path
     * returns true without any change.
     */
    @Override
    public final boolean deleteCachedFile(String uri) {
        if (cache == null || uri == null || uri.length() == 0 || !CacheSettings.isCacheEnabled() ||
                !cache.isCached(uri)) {
            return false;
        }

        String path = cache.getPath(uri);
        if (path == null || path.length() == 0) {
            return true;
        }

        File file = new File(path);
        // The file is already gone, so only the map entry is reset and no broadcast is sent.
        if (!file.exists()) {
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheState.READY);
            return true;
        }

        // uri and path are captured by the callback, which may run after this method has returned.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    // After onDestroy there is no map left to update.
                    if (cache != null) {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheState.READY);
                    }
                    broadcastDeleted(uri, path);
                } else {
                    broadcastErrorMessage(uri,
                            getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);

        return true;
    }

    @Override
    public final CacheItem getItem(String uri) {
        // With no map these return an empty item, false, or an empty path rather than null.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final boolean isInCache(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final String getCachePath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    /**
     * Announces that a cache file has been loaded or merged; both loader paths send it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.b.t.s.android.maker.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.b.t.s.android.maker.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; only the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.b.t.s.android.maker.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.b.t.s.android.maker.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts to record a
     * download into a cache file other than the active one. KEY carries the URI and PATH the file.
     * Each outcome releases that URI's foreground slot only if it is still tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.b.t.s.android.maker.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.b.t.s.android.maker.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.b.t.s.android.maker.extra.PATH");

                boolean autoplay =
                        intent.getBooleanExtra("com.b.t.s.android.maker.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.b.t.s.android.maker.extra.AUTOPLAY_INTENT");
                    // A cancelled PendingIntent is ignored, so a failed autoplay does not stop the
                    // rest of the handling.
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Example: a download for another file whose URI the active map also holds was
                // already counted down by the DOWNLOADED handler. By the time this arrives,
                // isDownloading is false, so only the broadcast is sent and the counter is not
                // lowered twice.
                if (isDownloading(uri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    broadcastDownloaded(uri, path);

                    pendingDownloads--;

                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, path);
                }
            } else if ("com.b.t.s.android.maker.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.b.t.s.android.maker.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (isDownloading(uri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    pendingDownloads--;

                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.b.t.s.android.maker.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.b.t.s.android.maker.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (isDownloading(uri)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    pendingDownloads--;

                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results for any name other than savingName are ignored. Every outcome clears savingName and
     * then starts a load that was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.b.t.s.android.maker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.b.t.s.android.maker.extra.FILENAME");
                if (filename == null || !filename.equals(savingName)) {
                    return;
                }

                // Stamped on arrival of SAVED, so hasChanged compares later changes against the
                // time the save was confirmed.
                lastSaveTime = System.currentTimeMillis();

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.b.t.s.android.maker.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.b.t.s.android.maker.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                savingName = "";

                if (pendingName != null && pendingName.length() > 0) {
                    startLoader(pendingName);
                    pendingName = "";
                }
            } else if ("com.b.t.s.android.maker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.b.t.s.android.maker.extra.FILENAME");
                if (filename == null || !filename.equals(savingName)) {
                    return;
                }
                broadcastCancelled(filename);
                savingName = "";

                if (pendingName != null && pendingName.length() > 0) {
                    startLoader(pendingName);
                    pendingName = "";
                }
            } else if ("com.b.t.s.android.maker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.b.t.s.android.maker.extra.FILENAME");
                if (filename == null || !filename.equals(savingName)) {
                    return;
                }
                broadcastError();
                savingName = "";

                if (pendingName != null && pendingName.length() > 0) {
                    startLoader(pendingName);
                    pendingName = "";
                }
            }
        }
    }

    /**
     * Handles both normal loads and merge-and-delete loads, told apart by the MERGE_AND_DELETE
     * extra. Normal results are matched through currentName or loadingName; merge results are not,
     * because those loads bypass loadingName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.b.t.s.android.maker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.b.t.s.android.maker.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.b.t.s.android.maker.extra.MERGE_AND_DELETE",
                                false);
                if (mergeAndDelete) {
                    if (filename.length() <= 0 || filename.equals(currentName)) {
                        return;
                    }

                    // The loader is expected to have registered the loaded map under this name;
                    // without one there is nothing to merge.
                    AudioCacheMap tempCache = getCacheMap(filename);
                    if (tempCache == null) {
                        return;
                    }

                    if (tempCache != null) {
                        tempCache.removalListener = mapListener;
                        tempCache.statusListener = cacheListener;
                        // The active map's entries are merged into the loaded one, which then
                        // becomes the active map under currentName. putCacheMap ignores that step
                        // while currentName is empty.
                        if (tempCache != cache && cache != null) {
                            tempCache.mergeFrom(cache);
                        }
                        cache = tempCache;

                        putCacheMap(currentName, cache);
                    }

                    // getFileStreamPath resolves the bare name inside the app's private files
                    // directory. Deletion runs asynchronously and its outcome is not checked.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // the result is ignored
                            }
                        }).execute(path);
                    }

                    // Flagged so later mergeAndDelete calls for this name do not load it again,
                    // even if deletion failed.
                    markNotFound(AudioCacheService.this, filename);

                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }

                    // Stamped so the merged map counts as changed and is written under currentName
                    // at the next save.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);
                } else {
                    // A LOADED for a name that is no longer current is dropped, and loadingName
                    // keeps that name until a later result clears it.
                    if (filename.equals(currentName)) {
                        selectCache(filename, true);

                        if (filename.equals(pendingName)) {
                            pendingName = "";
                        }

                        // The merged map differs from what is saved under this name, so it is
                        // marked as changed.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingName = "";
                    }
                }
            } else if ("com.b.t.s.android.maker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.b.t.s.android.maker.extra.FILENAME");
                if (filename == null || !filename.equals(loadingName)) {
                    return;
                }

                broadcastCancelled(filename);
                loadingName = "";
            } else if ("com.b.t.s.android.maker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.b.t.s.android.maker.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.b.t.s.android.maker.extra.MERGE_AND_DELETE",
                                false);
                // Merge loads only record that the file is missing. Normal loads report an error
                // only when the name matches loadingName.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingName)) {
                        return;
                    }
                    broadcastError();
                    loadingName = "";
                }
            } else if ("com.b.t.s.android.maker.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.b.t.s.android.maker.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.b.t.s.android.maker.extra.MERGE_AND_DELETE",
                                false);
                // Errors in merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename == null || !filename.equals(loadingName)) {
                        return;
                    }
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * fromCurrent is true when the download was requested while its cache file was the active one.
     * Results tagged with another file are applied to the active map only when it already holds
     * the URI. The map is used without a null test; onDestroy unregisters this receiver before
     * nulling it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(
                    "com.b.t.s.android.maker.extra.AUDIO_CACHE_FILENAME");
            boolean fromCurrent = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentName);
            if ("com.b.t.s.android.maker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.b.t.s.android.maker.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                        (!fromCurrent && !cache.contains(uri))) {
                    return;
                }

                String path = intent.getStringExtra(
                        "com.b.t.s.android.maker.extra.TO_PATH");

                cache.setStatus(uri, CacheState.DOWNLOADING);

                // Also tracks downloads that this instance did not start, so their later results
                // can lower the counter.
                addDownloading(uri);

                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(
                        "com.b.t.s.android.maker.AudioCache.broadcast.DOWNLOADING");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", uri);
                downloadedIntent.putExtra("com.b.t.s.android.maker.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
            if ("com.b.t.s.android.maker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.b.t.s.android.maker.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                if (fromCurrent || cache.contains(uri)) {
                    String path = intent.getStringExtra(
                            "com.b.t.s.android.maker.extra.TO_PATH");

                    // The downloaded flag and the DOWNLOADED status are set together, and the
                    // status change triggers STATUS_CHANGE and marks the map as changed.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(
                            "com.b.t.s.android.maker.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.b.t.s.android.maker.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the URI is removed from the set, since removal would make
                    // isDownloading false and skip the counter.
                    boolean isDownloading = fromCurrent || isDownloading(uri);
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    broadcastDownloaded(uri, path);

                    if (isDownloading) {
                        pendingDownloads--;

                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // For a download tagged with another cache file, all original extras are copied to
                // AudioCacheUpdater, plus KEY and PATH, so that file's map records the download.
                // The updater's result then comes back through AudioCacheUpdaterReceiver.
                if (!fromCurrent) {
                    // record the download in the cache file it belongs to
                    String mapName =
                            intent.getStringExtra("com.b.t.s.android.maker.extra.AUDIO_CACHE_FILENAME");
                    if (mapName == null || mapName.isEmpty()) {
                        return;
                    }

                    String toPath = intent.getStringExtra(
                            "com.b.t.s.android.maker.extra.TO_PATH");
                    if (toPath == null || toPath.isEmpty()) {
                        return;
                    }

                    Intent updateIntent = new Intent(
                            "com.b.t.s.android.maker.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra(
                            "com.b.t.s.android.maker.extra.AUDIO_CACHE_FILENAME", mapName);
                    updateIntent.putExtra(
                            "com.b.t.s.android.maker.extra.KEY", uri);
                    updateIntent.putExtra(
                            "com.b.t.s.android.maker.extra.PATH", toPath);
                    // Started as a foreground service, so the updater must call startForeground
                    // soon after it starts on Android 8 and later.
                    ContextCompat.startForegroundService(
                            AudioCacheService.this, updateIntent);
                }
            } else if ("com.b.t.s.android.maker.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.b.t.s.android.maker.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                        (!fromCurrent && !cache.contains(uri))) {
                    return;
                }

                // A missing extra defaults to 0, which with a missing total gives a 0 of 0
                // progress bar.
                long progressBytes = intent.getLongExtra(
                        "com.b.t.s.android.maker.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra(
                        "com.b.t.s.android.maker.extra.TOTAL_BYTES", 0);

                String path = intent.getStringExtra(
                        "com.b.t.s.android.maker.extra.TO_PATH");

                // Keeps the text after the last '/' or, failing that, the last '\\'. For example
                // "files/audio_cache/track.mp3" becomes "track.mp3", and a path with neither
                // separator is shown whole.
                int lastSlash = -1;
                String filename = "";
                if (path != null) {
                    filename = path;
                    lastSlash = filename.lastIndexOf('/');

                    if (lastSlash < 0) {
                        lastSlash = filename.lastIndexOf('\\');
                    }
                    if (lastSlash >= 0) {
                        filename = filename.substring(lastSlash + 1);
                    }
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Reuses the foreground notification id, so the progress replaces the notification
                // shown by startForeground instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.b.t.s.android.maker.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.b.t.s.android.maker.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                        (!fromCurrent && !cache.contains(uri))) {
                    return;
                }

                // The status is updated even when the download is not tracked. Only tracked
                // downloads, or those from the active file, lower the counter.
                cache.setStatus(uri, CacheState.CANCELLED);

                boolean isDownloading = fromCurrent || isDownloading(uri);
                if (isDownloading) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    pendingDownloads--;

                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.b.t.s.android.maker.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(
                        "com.b.t.s.android.maker.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 ||
                        (!fromCurrent && !cache.contains(uri))) {
                    return;
                }

                // The downloader's message is forwarded when present; otherwise the generic error
                // with an empty FILE extra is sent.
                cache.setStatus(uri, CacheState.ERROR);

                String errorMessage = intent.getStringExtra(
                        "com.b.t.s.android.maker.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.b.t.s.android.maker.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.b.t.s.android.maker.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.b.t.s.android.maker.extra.FILE", uri);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // As with cancellation, the counter is lowered only for downloads from the active
                // file or ones still tracked, and at zero the map is saved if changed and the
                // foreground ends.
                boolean isDownloading = fromCurrent || isDownloading(uri);
                if (isDownloading) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    pendingDownloads--;

                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
