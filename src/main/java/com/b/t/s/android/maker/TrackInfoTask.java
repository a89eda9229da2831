/*
 * Exposes only cancel, so screens can hold any of the lookups by one type; AsyncTask's own public
 * cancel method satisfies it.
 */
package com.b.t.s.android.maker;

/**
 * A lookup of a track's info running in the background: the tags of a file (AssetInfoTask,
 * FileMetadataTask) or the status of a live stream (ShoutcastFetchTask). The screens keep the
 * running one and cancel it when the wait dialog is cancelled or the screen goes away.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
