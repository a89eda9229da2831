/*
 * Receives the result of a track info lookup and fills the activity's track info fields, taking
 * title and description from the AudioItem and leaving artist, album and year blank when the
 * result is null, then removes dialog 3 and shows dialog 2.
 */
package com.b.t.s.android.maker;

final class Audio458548_TrackInfoCallback implements TrackInfoListener
{
    final Audio458548 activity;
    final AudioItem item;

    Audio458548_TrackInfoCallback (Audio458548 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    //=========================================================================================

    @Override
    public final void onTrackInfo (final TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoDialogFallback();
        activity.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // Fields and views are filled before showDialog(2), so the dialog opens with this track's
        // data.
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }
}
