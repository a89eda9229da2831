package com.b.t.s.android.maker;

final class Audio458569$17 implements TrackInfoListener {
    final Audio458569 outer;
    final AudioItem item;

    Audio458569$17(final Audio458569 outerClass, final AudioItem audioItem) {
        this.outer = outerClass;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the fields set below.
        this.outer.removeDialog(3);
        Audio458569.access$5300(this.outer);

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

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio458569.access$5100(this.outer);
        // Set before showDialog(2), so it is already true when the dialog opens.
        this.outer.showingTrackInfo = true;
        Audio458569.access$5500(this.outer);
        this.outer.showDialog(2);
    }

}
