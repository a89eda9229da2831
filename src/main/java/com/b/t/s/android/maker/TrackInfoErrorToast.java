/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the given
 * activity.
 */
package com.b.t.s.android.maker;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    final Audio458548 activity;

    TrackInfoErrorToast (Audio458548 activity)
    {
        this.activity = activity;
    }

    //=========================================================================================

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
