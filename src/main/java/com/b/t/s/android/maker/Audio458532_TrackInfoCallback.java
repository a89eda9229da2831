package com.b.t.s.android.maker;

final class Audio458532_TrackInfoCallback implements TrackInfoListener {

    Audio458532_TrackInfoCallback(final Audio458532 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed and blinking stopped before the fields are filled in.
        outer.removeDialog(Audio458532.GETTING_TRACK_INFO_DIALOG);
        outer.stopBlinking();
        outer.trackTitle = item.title;
        // A null result clears artist, album and year, so values left over from the previous track
        // are not shown.
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // The fields are set before showDialog, whose onPrepareDialog fills the views, so the
        // dialog opens with this item's values.
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audio458532.TRACK_INFO_DIALOG);
    }

    final Audio458532 outer;
    final AudioItem item;
}
