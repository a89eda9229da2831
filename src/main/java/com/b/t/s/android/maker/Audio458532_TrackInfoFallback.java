package com.b.t.s.android.maker;

final class Audio458532_TrackInfoFallback implements Runnable {

    Audio458532_TrackInfoFallback(final Audio458532 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio458532.GETTING_TRACK_INFO_DIALOG);
        outer.stopBlinking();
        // Unlike the listener path, the scroll is reset here before the fields are. All
        // metadata is cleared except title and description.
        outer.trackInfoScrollY = 0;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio458532.TRACK_INFO_DIALOG);
    }

    final Audio458532 outer;
    final AudioItem item;
}
