/*
 * Passes Shoutcast fetch results to Audio458538: metadata goes to showTrackInfo together with the
 * item given at construction, and two error codes store the response text in lastBadHtml.
 */
package com.b.t.s.android.maker;

final class Audio458538_ShoutcastCallback implements ShoutcastFetchTask.MetadataListener {

    Audio458538_ShoutcastCallback(final Audio458538 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String htmlData, int statusCode) {
        // Only these two errors keep the raw response.
        switch (statusCode) {
        case ShoutcastFetchTask.ERROR_NOT_7_HTML: 
        case ShoutcastFetchTask.ERROR_NOT_A_NUMBER: 
            outer.lastBadHtml = htmlData;
            break;

        // Fetch errors and unknown codes return at once, so whatever text lastBadHtml held before
        // is kept.
        case ShoutcastFetchTask.ERROR_FETCH: 
        default:
            return;
        }
    }

    final Audio458538 outer;
    final AudioItem item;
}
