/*
 * Adapts a Shoutcast metadata fetch for one audio item to Audio458569. A result goes to
 * showTrackInfo with the item fixed at construction, and two kinds of error leave their text in
 * the outer's lastBadHtml field.
 */
package com.b.t.s.android.maker;

final class Audio458569_ShoutcastCallback implements ShoutcastFetchTask.MetadataListener {
    final Audio458569 outer;
    final AudioItem item;

    Audio458569_ShoutcastCallback(final Audio458569 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(final ShoutcastInfo info) {
        // Passes the result on together with the item captured at construction.
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String text, final int code) {
        // Only these two codes record the text; any other code leaves lastBadHtml unchanged.
        if (code == ShoutcastFetchTask.ERROR_NOT_A_NUMBER || code == ShoutcastFetchTask.ERROR_NOT_7_HTML) {
            this.outer.lastBadHtml = text;
        }
    }

}
