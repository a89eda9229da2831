/*
 * Ties one ShoutcastFetchTask run to one item of Audio458548. The result, or ShoutcastInfo.empty()
 * after an error, goes to activity.showTrackInfo together with that item. A page that held no
 * parsable status leaves the stream's url in the activity's lastBadHtml field.
 */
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
        // Runs after onError as well, because ShoutcastFetchTask always follows an error with the
        // empty info.
        activity.showTrackInfo(item, trackInfo);
    }

    //=========================================================================================

    @Override
    public final void onError (final String itemUrl, final int errorCode)
    {
        // Both codes record the item's URL in lastBadHtml. Any other error code is ignored.
        switch (errorCode)
        {
            case ShoutcastFetchTask.ERROR_NOT_A_NUMBER:
            {
                activity.lastBadHtml = itemUrl;
                break;
            }
            case ShoutcastFetchTask.ERROR_NOT_7_HTML:
            {
                activity.lastBadHtml = itemUrl;
                break;
            }
        }
    }
}
