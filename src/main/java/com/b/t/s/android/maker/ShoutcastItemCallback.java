package com.b.t.s.android.maker;

final class ShoutcastItemCallback implements ShoutcastFetchTask.MetadataListener
{
    final Audio458548 activity;
    final AudioItem item;

    ShoutcastItemCallback (Audio458548 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    //=========================================================================================

    @Override
    public final void onMetadata (ShoutcastInfo trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    //=========================================================================================

    @Override
    public final void onError (final String itemUrl, final int errorCode)
    {
        // Codes -3 and -1 both record the item's URL in lastBadHtml. Any other error code is
        // ignored.
        switch (errorCode)
        {
            case -3:
            {
                activity.lastBadHtml = itemUrl;
                break;
            }
            case -1:
            {
                activity.lastBadHtml = itemUrl;
                break;
            }
        }
    }
}
