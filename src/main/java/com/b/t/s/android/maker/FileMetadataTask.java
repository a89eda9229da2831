/*
 * An AsyncTask that reads tags with MediaMetadataRetriever off the main thread. It hands the
 * listener, on the main thread, a TrackInfo, or null when reading fails. Only the first argument
 * is used.
 */
package com.b.t.s.android.maker;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (an http or https url) or of a file on the device (a path).
 */
final class FileMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(urls[0])) {
                // Network urls use the headers overload; the empty map adds no headers.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // release runs on both success and failure; an IOException from it is only logged, and
            // the result stands.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
