/*
 * Closes the GETTING_TRACK_INFO_DIALOG on Audio458532 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.b.t.s.android.maker;

import android.widget.Toast;

final class Audio458532_TrackInfoFailure implements Runnable {

    Audio458532_TrackInfoFailure(final Audio458532 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio458532.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio458532 outer;
}
