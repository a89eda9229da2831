/*
 * Downloads files on request in a background service and reports each stage through local
 * broadcasts. onHandleIntent handles each download intent in turn on the worker thread: it reads
 * the extras, calls downloadFile, then broadcasts DOWNLOADED or CANCELLED. downloadFile broadcasts
 * DOWNLOADING, sends ERROR on an I/O failure, and broadcasts PROGRESS through ProgressListener as
 * FileFetcher reports. A CANCEL intent is acted on at once in onStartCommand on the main thread,
 * which sets the shared cancelled flags that the running download and onHandleIntent check.
 * Broadcasts copy the extras of the intent that triggered them and add their own keys.
 */
package com.b.t.s.android.maker;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService that downloads files and reports its state through local broadcasts.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class FileDownloader extends IntentService {

    // Written by onHandleIntent on the worker thread and read by onStartCommand on the main
    // thread, hence volatile; together they identify the running download so a CANCEL can be
    // matched against it.
    private volatile String downloadUrl;
    private volatile long timestamp;

    // Service-wide cancel flag, set from onStartCommand or onDestroy and checked by onHandleIntent
    // after downloadFile returns.
    private volatile boolean cancelled;
    // Listener of the current download, kept in a field so onStartCommand and onDestroy can flag
    // it while FileFetcher is running.
    ProgressListener progressListener;

    // Assigned in onCreate, which runs before any intent is delivered, so every broadcast method
    // can use it.
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file to the location specified. If overwrite is false it will not download the file if it already exists.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File downloadToFile = new File(toPath);
        // When the target is a directory the file name is guessed from the URL, e.g. toPath
        // /sdcard/dl and a URL ending in /a.zip give /sdcard/dl/a.zip.
        if (downloadToFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            downloadToFile = new File(downloadToFile, filename);
        }

        // An existing file is returned without downloading and without a DOWNLOADING broadcast;
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && downloadToFile.exists()) {
            return downloadToFile;
        }

        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Builder-FileDownloader");
        try {
            if (lock != null) {
                // Not reference-counted, so the single release in finally frees the lock; a failed
                // acquire is only logged and the download goes ahead.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String fileName = downloadToFile.getAbsolutePath();
            broadcastDownloading(fromUri, fileName, requestIntent);
            // The listener gets a copy of the request intent and the current service flag, since a
            // cancel may have arrived before the listener existed.
            progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
            progressListener.cancelled = cancelled;
            FileFetcher.download(fromUri, downloadToFile, acceptHeader, unacceptableContentTypes, progressListener);
            return downloadToFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // Released only if held, since acquire may have failed above.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    // Turns FileFetcher callbacks into PROGRESS broadcasts and hands the cancel flag back to the
    // fetcher.
    private final class ProgressListener implements FileFetcher.ProgressCallback {
        boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent intent;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.intent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Progress is reported every 5% of the total, but never in steps under 2 MiB: for 100
            // MiB, 5% is 5 MiB and is used; for 10 MiB, 5% is 512 KiB, so 2 MiB is used. Before
            // any total is set, totalBytes is 0 and 2 MiB applies.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress is broadcast once cancelled; the flag is returned either way so the
            // fetcher learns of the cancel.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.b.t.s.android.maker.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Request extras are copied first, so the keys put below replace any request extras with
        // the same names.
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.b.t.s.android.maker.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.b.t.s.android.maker.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.b.t.s.android.maker.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.b.t.s.android.maker.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.b.t.s.android.maker.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running download so its next progress callback returns true and onHandleIntent
        // reports CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.b.t.s.android.maker.FileDownloader.action.CANCEL")) {
                String _downloadUrl = intent.getStringExtra("com.b.t.s.android.maker.extra.FROM_URI");
                long _timestamp = intent.getLongExtra("com.b.t.s.android.maker.extra.TIMESTAMP", 0L);
                // A cancel request older than the current download does not apply to it.
                boolean current = !(_timestamp != 0 && timestamp != 0 && _timestamp < timestamp);
                // A cancel without a URL stops whatever is running; one with a URL must match the
                // current non-empty URL and not be stale. E.g. a current timestamp of 200 with a
                // cancel timestamp of 150 is ignored, while a 0 on either side counts as current.
                if (_downloadUrl == null || (_downloadUrl.length() > 0 && _downloadUrl.equals(downloadUrl) && current)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // CANCELLED is sent here at once with the running download's URL;
                    // onHandleIntent sends it again when downloadFile returns and sees the flag.
                    broadcastCancelled(downloadUrl, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on, so it is also queued for onHandleIntent, which
        // skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.b.t.s.android.maker.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        downloadUrl = intent.getStringExtra("com.b.t.s.android.maker.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.b.t.s.android.maker.extra.TIMESTAMP", 0);
        String savePath = intent.getStringExtra("com.b.t.s.android.maker.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.b.t.s.android.maker.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.b.t.s.android.maker.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is fetched again unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("com.b.t.s.android.maker.extra.OVERWRITE", true);

        // Without a source URL or target path nothing is fetched, and ERROR carries the
        // invalid-parameters message.
        if (downloadUrl == null || savePath == null) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(downloadUrl, savePath, acceptHeader, unacceptableContentTypes, overwrite, intent);

        // Checked before the file result, so a cancelled download reports CANCELLED even if a file
        // was returned.
        if (cancelled) {
            broadcastCancelled(downloadUrl, intent);
            return;
        }

        if (file != null) {
            broadcastDownloaded(downloadUrl, file.getAbsolutePath(), intent);
        }
    }
}
