package com.b.t.s.android.maker;

import android.widget.Toast;

final class Audio458550_TrackInfoFailure
  implements Runnable
{
  final Audio458550 this$0;
  
  Audio458550_TrackInfoFailure(Audio458550 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
