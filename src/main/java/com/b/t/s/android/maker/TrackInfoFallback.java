package com.b.t.s.android.maker;

final class TrackInfoFallback implements Runnable {
    final Audio458554 owner;
    final AudioItem item;

    TrackInfoFallback(Audio458554 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This sets the same fields as TrackInfoCallback with no track info, but
        // refreshTrackInfoDialog runs before they are updated.
        owner.removeDialog(3);
        owner.cancelTrackInfoLookup();
        owner.refreshTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateShoutcastTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
