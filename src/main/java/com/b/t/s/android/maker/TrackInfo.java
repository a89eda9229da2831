/*
 * Copies four tags out of a MediaMetadataRetriever when constructed, so the object keeps the
 * strings after the retriever is done with.
 */
package com.b.t.s.android.maker;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track as its file holds them. A tag the file lacks is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever's data source must already be set; extractMetadata gives null for a key
        // the file lacks.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
