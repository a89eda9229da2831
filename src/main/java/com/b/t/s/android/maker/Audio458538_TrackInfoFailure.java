/*
 * Removes dialog 3 of Audio458538 and shows a long toast with the unable_to_get_track_info string.
 */
package com.b.t.s.android.maker;

import android.widget.Toast;

final class Audio458538_TrackInfoFailure implements Runnable {

    Audio458538_TrackInfoFailure(final Audio458538 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio458538 outer;
}
