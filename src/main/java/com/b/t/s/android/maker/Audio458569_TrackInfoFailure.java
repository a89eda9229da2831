/*
 * Failure path of the track info lookup on Audio458569. Unlike the callback and the fallback, it
 * neither stops the lookup task nor touches the trackInfo fields.
 */
package com.b.t.s.android.maker;

import android.widget.Toast;

final class Audio458569_TrackInfoFailure implements Runnable {
    final Audio458569 outer;

    Audio458569_TrackInfoFailure(final Audio458569 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports failure with a toast instead of opening dialog 2.
        this.outer.removeDialog(3);

        // The outer activity serves as the toast's Context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
