/*
 * Builds MainActivity through create, start, resume and visible. It then walks the window's view
 * tree depth first and prints every non-empty TextView text, indented two spaces for each level.
 */
package com.b.t.s.android.maker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the host here, and prints what the launcher's screen shows.
 * Run by the README's start command; left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view ends the walk for its whole subtree, so hidden texts never
        // print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print; a group's children are visited whether
        // or not the group printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
