/*
 * Passes Shoutcast fetch results to Audio458532: metadata opens the track info dialog for the
 * stored item, and ERROR_NOT_7_HTML or ERROR_NOT_A_NUMBER stores the response text in lastBadHtml.
 */
package com.b.t.s.android.maker;

final class Audio458532_ShoutcastCallback implements ShoutcastFetchTask.MetadataListener {

    Audio458532_ShoutcastCallback(final Audio458532 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastInfo info) {
        outer.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String text, int statusCode) {
        switch (statusCode) {
        case ShoutcastFetchTask.ERROR_NOT_7_HTML: 
        case ShoutcastFetchTask.ERROR_NOT_A_NUMBER: 
            outer.lastBadHtml = text;
            break;

        // Fetch errors and unknown codes return without touching lastBadHtml, so any earlier
        // stored text stays.
        case ShoutcastFetchTask.ERROR_FETCH: 
        default:
            return;
        }
    }

    final Audio458532 outer;
    final AudioItem item;
}
