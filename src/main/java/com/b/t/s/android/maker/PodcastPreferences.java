/*
 * Reads the player type stored under "player_type", falling back to STREAM; a stored name matching
 * no constant makes valueOf throw IllegalArgumentException.
 */
package com.b.t.s.android.maker;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default preferences.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
