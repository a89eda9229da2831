/*
 * Forwards Shoutcast metadata for one audio item to the activity to display. For two specific
 * error codes it keeps the error text in the activity's lastBadHtml, and it ignores any other
 * error.
 */
package com.b.t.s.android.maker;

final class Audio458515_ShoutcastCallback implements ShoutcastFetchTask.MetadataListener {
    final Audio458515 activity;
    final AudioItem item;

    Audio458515_ShoutcastCallback(final Audio458515 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String text, final int code) {
        if (code == ShoutcastFetchTask.ERROR_NOT_A_NUMBER || code == ShoutcastFetchTask.ERROR_NOT_7_HTML) {
            activity.lastBadHtml = text;
        }
    }
}
