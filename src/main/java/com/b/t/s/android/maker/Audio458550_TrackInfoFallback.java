package com.b.t.s.android.maker;

final class Audio458550_TrackInfoFallback
  implements Runnable
{
  final Audio458550 this$0;
  final AudioItem item;
  
  Audio458550_TrackInfoFallback(Audio458550 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Same steps as the track-info listener, but every field except title and description is
    // blanked.
    this$0.removeDialog(3);
    this$0.stopTitleBlink();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
