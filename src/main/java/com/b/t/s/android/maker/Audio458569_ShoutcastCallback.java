package com.b.t.s.android.maker;

final class Audio458569_ShoutcastCallback implements ShoutcastFetchTask.MetadataListener {
    final Audio458569 outer;
    final AudioItem item;

    Audio458569_ShoutcastCallback(final Audio458569 outerClass, final AudioItem audioItem) {
        this.outer = outerClass;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(final ShoutcastInfo resolveResult) {
        // Passes the result on together with the item captured at construction.
        this.outer.showTrackInfo(this.item, resolveResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 record the text; any other code leaves lastBadHtml unchanged.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
    }

}
