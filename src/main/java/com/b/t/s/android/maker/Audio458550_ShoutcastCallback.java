package com.b.t.s.android.maker;

final class Audio458550_ShoutcastCallback implements ShoutcastFetchTask.MetadataListener
{
  final Audio458550 this$0;
  final AudioItem item;
  
  Audio458550_ShoutcastCallback(Audio458550 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }
  
  @Override
  public final void onMetadata(ShoutcastInfo info)
  {
    // Hands on the item captured at construction together with the received info.
    this$0.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -1 and -3 keep the HTML. All other error codes are ignored.
    if ((code == -1) || (code == -3)) {
      this$0.lastBadHtml = html;
    }
  }
}
