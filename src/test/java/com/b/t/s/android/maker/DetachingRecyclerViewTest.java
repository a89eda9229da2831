/*
 * Checks that the recycler in the audio_main layout is a DetachingRecyclerView and that it drops
 * its adapter as soon as it is removed from its parent.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void screensListDropsItsAdapterWhenItLeavesTheWindow() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        activity.setContentView(R.layout.audio_main);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        assertTrue(list instanceof DetachingRecyclerView);
        // The adapter gets null for its three middle arguments; only its presence matters, so no
        // rows are bound.
        list.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio458515));
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
