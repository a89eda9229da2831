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
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
