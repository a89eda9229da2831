/*
 * Receives track lookup results for one item of Audio458538: it removes dialog 3, stops blinking,
 * fills the trackInfo fields from the item and the info, clears pendingTask and shows dialog 2.
 */
package com.b.t.s.android.maker;

final class Audio458538_TrackInfoCallback implements TrackInfoListener {

    Audio458538_TrackInfoCallback(final Audio458538 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.stopBlink();
        outer.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, while title and description still come from
        // the item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are set before showDialog(2), so the dialog opens with this item's values,
        // scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // pendingTask is cleared before the dialog is shown.
        outer.pendingTask = null;
        outer.showDialog(2);
    }

    final Audio458538 outer;
    final AudioItem item;
}
