/*
 * Turns milliseconds into clock text of whole seconds, dropping any remainder and treating
 * negatives as zero.
 */
package com.b.t.s.android.maker;

import java.util.Locale;

/**
 * Formats a playback position or duration for the screens.
 */
public class TimeFormat {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String format(int millis) {
        final int seconds = Math.max(millis, 0) / 1000;

        if (seconds >= 3600) {
            // 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, so "1:02:05";
            // Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
