/*
 * Declares the single callback that receives a file's tags.
 */
package com.b.t.s.android.maker;

/**
 * Gets the tags read by AssetInfoTask or FileMetadataTask, on the main thread. The info is null
 * when the file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
