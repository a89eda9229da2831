/*
 * Turns a track info lookup result for one audio item into the track info dialog on Audio458569.
 * It closes dialog 3, stops the lookup task, copies item and result fields into the outer's
 * trackInfo fields, refreshes the views and opens dialog 2.
 */
package com.b.t.s.android.maker;

final class Audio458569_TrackInfoCallback implements TrackInfoListener {
    final Audio458569 outer;
    final AudioItem item;

    Audio458569_TrackInfoCallback(final Audio458569 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the fields set below.
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoTask();

        // The title and description always come from the item, never from the lookup result.
        this.outer.trackInfoTitle = this.item.title;

        // A null result still shows the dialog, with artist, album and year blank rather than
        // null.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // This path has no Shoutcast text, so the field is cleared instead of keeping a value from
        // an earlier dialog.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        // Set before showDialog(2), so it is already true when the dialog opens.
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }

}
