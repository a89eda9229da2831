/*
 * Takes the fetched track info for one item, removes dialog 3 and shows dialog 2. Artist, album
 * and year come from the result, or are set to empty strings when the result is null.
 */
package com.b.t.s.android.maker;

final class Audio458515_TrackInfoCallback implements TrackInfoListener {
    final Audio458515 activity;
    final AudioItem item;

    Audio458515_TrackInfoCallback(final Audio458515 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, and the title and description come from the
        // item, not from the fetched info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
