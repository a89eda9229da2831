package com.b.t.s.android.maker;

final class Audio458569$16 implements ResultCallbacks.ItemCallback {
    final Audio458569 outer;
    final AudioItem item;

    Audio458569$16(final Audio458569 outerClass, final AudioItem audioItem) {
        this.outer = outerClass;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final ResolveResult resolveResult) {
        // Passes the result on together with the item captured at construction.
        Audio458569.access$3300(this.outer, this.item, resolveResult);
    }

    @Override
    public final void onFilenameChanged(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 record the text; any other code leaves lastBadHtml unchanged.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
    }

}
