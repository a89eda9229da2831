/*
 * Runnable that opens the track-info dialog for one audio item from only the item's own title and
 * description, without using any lookup result.
 */
package com.b.t.s.android.maker;

final class Audio458550_TrackInfoFallback
  implements Runnable
{
  final Audio458550 activity;
  final AudioItem item;
  
  Audio458550_TrackInfoFallback(Audio458550 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Same steps as the track-info listener, but every field except title and description is
    // blanked.
    activity.removeDialog(3);
    activity.stopBlinking();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // As in the listener, the scroll is reset to 0 and showingTrackInfo is set before
    // showDialog(2) is called.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
