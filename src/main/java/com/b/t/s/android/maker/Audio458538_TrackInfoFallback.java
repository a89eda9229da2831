package com.b.t.s.android.maker;

final class Audio458538_TrackInfoFallback implements Runnable {

    Audio458538_TrackInfoFallback(final Audio458538 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopBlink();
        // Unlike the listener path, the lookup is dropped before the fields are reset. Everything
        // except title and description is cleared.
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio458538 outer;
    final AudioItem item;
}
