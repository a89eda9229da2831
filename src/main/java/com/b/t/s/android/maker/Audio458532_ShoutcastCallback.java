package com.b.t.s.android.maker;

/**
 * Listener bound to one item. Metadata is passed to the outer screen together with that item.
 * Errors never show a dialog.
 */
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
    public final void onError(String htmlData, int statusCode) {
        // Only codes -1 and -3 keep the raw response.
        switch (statusCode) {
        case -1: 
        case -3: 
            outer.lastBadHtml = htmlData;
            break;

        case -2: 
        default:
            return;
        }
    }

    final Audio458532 outer;
    final AudioItem item;
}
