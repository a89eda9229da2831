/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.b.t.s.android.maker;

import android.widget.Toast;

final class Audio458515_TrackInfoFailure implements Runnable {
    final Audio458515 activity;

    Audio458515_TrackInfoFailure(final Audio458515 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
