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
        owner.showInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int errorCode) {
        // Only codes -3 and -1 keep the message in owner.lastBadHtml. Any other error code is
        // ignored.
        switch (errorCode) {
            case -3: {
                owner.lastBadHtml = s;
                break;
            }
            case -1: {
                owner.lastBadHtml = s;
                break;
            }
        }
    }
}
