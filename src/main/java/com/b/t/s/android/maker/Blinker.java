/*
 * Repeats a runnable on the main looper every 500 ms. The wrapper posts itself again after each
 * run, and start first removes any pending tick, so calling start twice still leaves a single
 * chain.
 */
package com.b.t.s.android.maker;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    public Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
