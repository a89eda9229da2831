/*
 * Forwards the results of a Shoutcast metadata fetch for one audio item to the activity, which
 * shows the metadata with that item.
 */
package com.b.t.s.android.maker;

final class Audio458550_ShoutcastCallback implements ShoutcastFetchTask.MetadataListener
{
  final Audio458550 activity;
  final AudioItem item;
  
  Audio458550_ShoutcastCallback(Audio458550 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }
  
  @Override
  public final void onMetadata(ShoutcastInfo info)
  {
    activity.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only these two error codes keep the response HTML in lastBadHtml; other errors are ignored.
    if ((code == ShoutcastFetchTask.ERROR_NOT_7_HTML) || (code == ShoutcastFetchTask.ERROR_NOT_A_NUMBER)) {
      activity.lastBadHtml = html;
    }
  }
}
