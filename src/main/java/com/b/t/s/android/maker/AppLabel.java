package com.b.t.s.android.maker;

import android.content.Context;

/**
 * The app's label, which a screen shares when it knows nothing about the track: getDefault gives
 * its resource id, getLabel its text.
 */
public class AppLabel {

    public static int getDefault(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
