package com.b.t.s.android.maker;

final class Audio458515_ShoutcastCallback implements ShoutcastFetchTask.MetadataListener {
    final Audio458515 activity;
    final AudioItem item;

    Audio458515_ShoutcastCallback(final Audio458515 audio458515, final AudioItem item) {
        super();
        activity = audio458515;
        this.item = item;
    }

    @Override
    public final void onMetadata(final ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the text as lastBadHtml. Other codes are ignored.
        if (n == -3 || n == -1) {
            activity.lastBadHtml = s;
        }
    }
}
