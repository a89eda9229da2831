/*
 * A static helper for HTTP downloads. download opens the connection and follows up to five
 * redirects itself, then rejects non-2xx responses and unwanted media types. It then streams the
 * body into a ".part" file while reporting to the ProgressCallback, and renames that file into
 * place. The callback sees setTotalBytes first, then getChunkSize, then onProgress repeatedly.
 * Returning true from onProgress ends the transfer early and throws nothing.
 */
package com.b.t.s.android.maker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file, reporting progress chunk by chunk.
 */
final class FileFetcher {

    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /**
         * The number of bytes between two progress reports; asked after setTotalBytes.
         */
        int getChunkSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * Downloads fromUri to toFile, sending acceptHeader (when not null) as the Accept header and
     * following redirects, also between http and https. A response that is not 2xx, or whose media
     * type is one of the unacceptable ones, throws an IOException. The data goes to a temporary
     * file beside toFile, which is renamed to toFile once complete, and deleted when the download
     * fails or the callback stops it; a stopped download returns normally.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableContentTypes, ProgressCallback callback) throws IOException {
        URL url = new URL(fromUri);
        HttpURLConnection connection;
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            // 15 s to connect and 30 s between reads; either timeout throws an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // The loop below follows redirects itself, because HttpURLConnection will not follow
            // one between http and https on its own.
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx without Location, or a sixth redirect, falls to the next branch and throws as
            // non-2xx.
            if (code / 100 == 3 && location != null && redirects < 5) {
                connection.disconnect();
                url = new URL(url, location);
            } else if (code / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            } else {
                break;
            }
        }

        File tempFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableContentTypes != null) {
                // Parameters are dropped and case is ignored: "Audio/MPEG; charset=x" matches
                // "audio/mpeg".
                String mediaType = contentType.split(";")[0].trim();
                for (String type : unacceptableContentTypes) {
                    if (mediaType.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + contentType + " for " + url);
                    }
                }
            }

            // -1 when the server sends no length; the callback gets that value as it is.
            callback.setTotalBytes(connection.getContentLength());
            int chunkSize = callback.getChunkSize();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // A report comes once at least chunkSize new bytes have arrived since the last
                    // one. With chunk 100000 and full 8192-byte reads, reports come at 106496 and
                    // then at 212992.
                    if (bytes - reported >= chunkSize) {
                        reported = bytes;
                        if (callback.onProgress(bytes)) {
                            // Returning skips the rename; complete stays false, so the outer
                            // finally deletes the ".part" file.
                            return;
                        }
                    }
                }
                // A last report for the bytes after the final chunk, so the callback sees the full
                // count unless it stopped the transfer. An empty body gets no report.
                if (bytes > reported && callback.onProgress(bytes)) {
                    return;
                }
            } finally {
                // Both streams close before the rename, on every path out of the loop.
                out.close();
                in.close();
            }

            // renameTo returns false rather than throwing; this turns that into an IOException,
            // and the ".part" file is then deleted.
            if (!tempFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            complete = true;
        } finally {
            if (!complete) {
                tempFile.delete();
            }
            // The connection is closed whatever the outcome.
            connection.disconnect();
        }
    }
}
