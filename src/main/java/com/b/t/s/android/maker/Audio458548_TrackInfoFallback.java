/*
 * Runs when no track info result is used: removes dialog 3 and shows dialog 2 with only the item's
 * title and description, the other fields blank, the same end state as the callback given a null
 * result.
 */
package com.b.t.s.android.maker;

final class Audio458548_TrackInfoFallback implements Runnable
{
    final Audio458548 activity;
    final AudioItem item;

    Audio458548_TrackInfoFallback (Audio458548 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoDialogFallback();
        activity.resetTrackInfoScroll();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
