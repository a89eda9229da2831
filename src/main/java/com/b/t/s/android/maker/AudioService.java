package com.b.t.s.android.maker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist, started by its actions and bound through a ServiceBinder.
 */
public class AudioService extends Service {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
