/*
 * When a track-info lookup finishes for one audio item, fills the activity's track-info fields and
 * opens dialog 2, after removing dialog 3 and stopping the blinking.
 */
package com.b.t.s.android.maker;

final class Audio458550_TrackInfoCallback implements TrackInfoListener
{
  final Audio458550 activity;
  final AudioItem item;
  
  Audio458550_TrackInfoCallback(Audio458550 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.stopBlinking();
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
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
    // The scroll position starts at 0 for each newly shown item.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
