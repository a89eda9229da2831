/*
 * Runnable that fills the activity's track-info fields from one item alone and leaves artist,
 * album, year and Shoutcast text empty, because it has no fetched result to read.
 */
package com.b.t.s.android.maker;

final class Audio458515_TrackInfoFallback implements Runnable {
    final Audio458515 activity;
    final AudioItem item;

    Audio458515_TrackInfoFallback(final Audio458515 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only title and description.
        activity.removeDialog(3);
        // pendingTrackItem is cleared before the dialog opens, just as the track-info callback
        // does.
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
