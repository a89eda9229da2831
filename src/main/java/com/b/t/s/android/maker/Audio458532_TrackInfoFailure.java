package com.b.t.s.android.maker;

import android.widget.Toast;

final class Audio458532_TrackInfoFailure implements Runnable {

    Audio458532_TrackInfoFailure(final Audio458532 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio458532 outer;
}
