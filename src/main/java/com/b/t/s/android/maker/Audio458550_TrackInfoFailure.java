/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.b.t.s.android.maker;

import android.widget.Toast;

final class Audio458550_TrackInfoFailure
  implements Runnable
{
  final Audio458550 activity;
  
  Audio458550_TrackInfoFailure(Audio458550 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
