/*
 * Receives the result of a track-info lookup for one item. It closes dialog 3, clears the owner's
 * pending lookup and fills the owner's track-info fields from the item and the result. It then
 * resets the scroll position and opens dialog 2. A null result leaves the artist, album and year
 * as empty strings instead of null.
 */
package com.b.t.s.android.maker;

final class Audio458554_TrackInfoCallback implements TrackInfoListener {
    final Audio458554 owner;
    final AudioItem item;

    Audio458554_TrackInfoCallback(Audio458554 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The fields and the scroll position are set before showDialog(2).
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;

        owner.showDialog(2);
    }
}
