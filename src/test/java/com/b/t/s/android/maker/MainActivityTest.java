/*
 * Starts MainActivity through its full lifecycle and checks that the toolbar shows the app name
 * and that the list's adapter has one row per entry in MainActivity.SCREENS.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensWithToolbarTitleAndList() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        final ListView list = (ListView) activity.findViewById(R.id.list);

        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertNotNull(list.getAdapter());
        // The expected count follows SCREENS, so adding a screen there needs no change here.
        assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
        // the launcher is its own parent, so it offers no up
        assertFalse(activity.isParentReachable());
    }
}
