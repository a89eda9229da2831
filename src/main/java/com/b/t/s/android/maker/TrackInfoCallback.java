package com.b.t.s.android.maker;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio458554 owner;
    final AudioItem item;

    TrackInfoCallback(Audio458554 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelTrackInfoLookup();
        owner.trackInfoTitle = item.title;

        // A null result clears artist, album and year to empty strings rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is cleared before updateShoutcastTrackInfo runs. The fields and the
        // refresh are set before showDialog(2).
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateShoutcastTrackInfo();

        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDialog();

        owner.showDialog(2);
    }
}
