/*
 * Opens track-info dialog 2 using only the item's own title and description, after closing dialog
 * 3 and clearing the owner's pending lookup.
 */
package com.b.t.s.android.maker;

final class Audio458554_TrackInfoFallback implements Runnable {
    final Audio458554 owner;
    final AudioItem item;

    Audio458554_TrackInfoFallback(Audio458554 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This sets the same fields as Audio458554_TrackInfoCallback with no track info.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        // The scroll position is reset here too, so dialog 2 opens at the top, as it does in
        // Audio458554_TrackInfoCallback.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
