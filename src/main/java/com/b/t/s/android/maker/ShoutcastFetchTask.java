/*
 * Looks up a live stream's status off the main thread. doInBackground resolves /7.html against the
 * stream's url, fetch downloads that page, and parse splits its body into a ShoutcastInfo. Every
 * failure goes through fail, which stores a text and a code in fields and returns null.
 * onPostExecute then runs on the main thread, sees the null, reads those fields, and calls onError
 * before onMetadata. Each AsyncTask runs once, so the stored error always belongs to that one run.
 */
package com.b.t.s.android.maker;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its SHOUTCAST server's page 7.html, whose body is one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title. Executed with the stream's url; the page is asked of the same server.
 */
final class ShoutcastFetchTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {
    // The page holds no line of the seven fields
    static final int ERROR_NOT_7_HTML = -1;
    // The page could not be fetched
    static final int ERROR_FETCH = -2;
    // A field that must be a number is not one
    static final int ERROR_NOT_A_NUMBER = -3;

    /**
     * Gets the result on the main thread. After an error, onMetadata follows with
     * ShoutcastInfo.empty(), so the caller always hears the end of the lookup.
     */
    interface MetadataListener {
        void onMetadata(ShoutcastInfo info);

        // text: the stream's url when its page holds no status (codes -1, -3), or why the fetch
        // failed (-2)
        void onError(String text, int code);
    }

    private final MetadataListener listener;
    /**
     * Written by fail on the background thread and read in onPostExecute, where AsyncTask makes
     * writes made in doInBackground visible; set only when the result is null.
     */
    private String errorText;
    private int errorCode;

    ShoutcastFetchTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        final String page;
        try {
            page = fetch(new URL(new URL(urls[0]), "/7.html"));
        } catch (IOException e) {
            // String.valueOf turns a missing message into the text "null" instead of passing null
            // on.
            return fail(String.valueOf(e.getMessage()), ERROR_FETCH);
        }
        return parse(page, urls[0]);
    }

    private static String fetch(URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // A connect or read that waits longer than 15 seconds throws SocketTimeoutException,
            // an IOException, which doInBackground reports as ERROR_FETCH.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTCAST servers answer 7.html only to a browser; others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 fails the fetch, with the url and the code as the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on every throw alike.
            connection.disconnect();
        }
    }

    private ShoutcastInfo parse(String page, String url) {
        // The tags are searched in a lower-cased copy so that <BODY> matches too; a missing <body>
        // gives start -1, which indexOf treats as 0, and the check below still rejects it.
        final String lower = page.toLowerCase();
        final int start = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return fail(url, ERROR_NOT_7_HTML);
        }
        // the song title may hold commas itself
        final String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        // The limit 7 leaves every comma after the sixth inside fields[6], so
        // "3,1,7,100,2,128,Song, live" keeps the title "Song, live"; a body with fewer than six
        // commas gives fewer fields.
        if (fields.length < 7) {
            return fail(url, ERROR_NOT_7_HTML);
        }
        try {
            // Only the six numbers are trimmed; the title is not, so a space after the sixth comma
            // stays in it.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return fail(url, ERROR_NOT_A_NUMBER);
        }
    }

    private ShoutcastInfo fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null result always comes from fail, so errorText and errorCode are set; a cancelled
        // task gets onCancelled instead of this method, and the listener hears nothing.
        if (info == null) {
            listener.onError(errorText, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onMetadata(info);
    }
}
