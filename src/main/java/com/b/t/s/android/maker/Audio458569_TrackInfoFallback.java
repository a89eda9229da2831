/*
 * Shows the track info dialog for one audio item without lookup data. It closes dialog 3, stops
 * the lookup task and fills the outer's trackInfo fields from the item alone before opening dialog
 * 2.
 */
package com.b.t.s.android.maker;

final class Audio458569_TrackInfoFallback implements Runnable {
    final Audio458569 outer;
    final AudioItem item;

    Audio458569_TrackInfoFallback(final Audio458569 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that opens the same dialog 2 as a successful load, with only title and
        // description filled.
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoTask();
        // Unlike the successful callback, prepareTrackInfoDialog runs here before the fields are
        // set rather than after updateTrackInfoViews.
        this.outer.prepareTrackInfoDialog();

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.updateTrackInfoViews();
        // Set before showDialog(2), as on the successful path.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

}
