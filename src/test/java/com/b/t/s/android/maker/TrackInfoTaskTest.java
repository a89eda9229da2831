/*
 * Tests that AssetInfoTask and FileMetadataTask read artist, album and year through
 * MediaMetadataRetriever and hand them to a TrackInfoListener, recorded in results in callback
 * order. The tags come from Robolectric's ShadowMediaMetadataRetriever, which answers from
 * metadata registered per DataSource, so each addTags call is keyed on the same kind of source the
 * task gives the retriever: a file descriptor with offset and length, a URL with an empty header
 * map, or a path. finish is shared with ShoutcastFetchTaskTest.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<TrackInfo> results = new ArrayList<>();
    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    /**
     * get waits up to 10 seconds for the background work and rethrows its failure or a timeout;
     * only then is onPostExecute posted to the main looper, so idling afterwards delivers the
     * listener call before the test goes on.
     */
    static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers the three keys the tasks read for one source.
     */
    static void addTags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void tagsOfAnAssetAndOfAFileReachTheListener() throws Exception {
        final File file = File.createTempFile("track", ".mp3");
        final AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        addTags(DataSource.toDataSource(fd.getFileDescriptor(), 0, file.length()), "Asset Artist", "Asset Album", "2001");
        finish(new AssetInfoTask(listener).execute(fd));

        // Nothing listens on this address; the shadow answers from the tags registered for the URL
        // with no headers.
        final String url = "http://127.0.0.1:8000/remote.mp3";
        addTags(DataSource.toDataSource(url, Collections.<String, String>emptyMap()), "Remote Artist", "Remote Album", "2002");
        finish(new FileMetadataTask(listener).execute(url));

        addTags(DataSource.toDataSource(file.getPath()), "Cached Artist", "Cached Album", "2003");
        finish(new FileMetadataTask(listener).execute(file.getPath()));

        // Results arrive in execution order: asset, remote URL, then local path.
        assertEquals(3, results.size());
        assertEquals("Asset Artist", results.get(0).artist);
        assertEquals("Asset Album", results.get(0).album);
        assertEquals("2001", results.get(0).year);
        assertEquals("Remote Artist", results.get(1).artist);
        assertEquals("2002", results.get(1).year);
        assertEquals("Cached Album", results.get(2).album);
    }
}
