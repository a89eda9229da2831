package com.b.t.s.android.maker;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner manager, which can't be had here: no ad is loaded, so
 * the screens' ad layouts stay empty.
 */
public class AdManager {

    /**
     * Would load a banner into the layout; with no ad network the layout is left empty.
     */
    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would reload the banners when a screen comes back; with no ad network there is none.
     */
    public static void refresh() {
    }
}
