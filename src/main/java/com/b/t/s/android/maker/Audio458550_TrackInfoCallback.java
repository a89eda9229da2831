package com.b.t.s.android.maker;

final class Audio458550_TrackInfoCallback implements TrackInfoListener
{
  final Audio458550 this$0;
  final AudioItem item;
  
  Audio458550_TrackInfoCallback(Audio458550 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this$0.removeDialog(3);
    this$0.stopTitleBlink();
    this$0.trackInfoTitle = item.title;
    // Without track info, the fields are blanked so values from an earlier track are not shown.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always cleared, even when track info arrived.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    // Set before showDialog(2) is called.
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
