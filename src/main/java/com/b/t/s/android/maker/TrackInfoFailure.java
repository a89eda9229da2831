/*
 * Runs when a track-info lookup fails: it closes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.b.t.s.android.maker;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audio458554 owner;

    TrackInfoFailure(Audio458554 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
