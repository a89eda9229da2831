/*
 * Listener for a Shoutcast metadata fetch about one item. Metadata is handed to the owner's
 * showInfo together with that item. An error can leave the returned text in owner.lastBadHtml.
 */
package com.b.t.s.android.maker;

final class ShoutcastCallback implements ShoutcastFetchTask.MetadataListener {
    final Audio458554 owner;
    final AudioItem item;

    ShoutcastCallback(Audio458554 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastInfo shoutcastInfo) {
        // The item stored at construction is passed along, so each fetch's metadata is shown
        // against the item it was made for.
        owner.showInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String text, int errorCode) {
        // Only these two codes keep the text in owner.lastBadHtml. Any other error code is
        // ignored.
        switch (errorCode) {
            case ShoutcastFetchTask.ERROR_NOT_A_NUMBER: {
                owner.lastBadHtml = text;
                break;
            }
            case ShoutcastFetchTask.ERROR_NOT_7_HTML: {
                owner.lastBadHtml = text;
                break;
            }
        }
    }
}
