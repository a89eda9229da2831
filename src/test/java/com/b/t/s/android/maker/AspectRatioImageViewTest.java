/*
 * Checks how AspectRatioImageView sizes itself around a 200 by 100 drawable, a 2:1 ratio. Each
 * case builds the view from an attribute set, measures it with chosen specs, and compares the
 * measured sizes with the ratio worked through. parentViewId and widthRatio are only ever set
 * together.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String drivenBy, String widthRatio, String parentViewId) {
        final Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drivenBy, drivenBy);

        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentViewId, parentViewId);
        }
        final AttributeSet attrs = builder.build();
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        final GradientDrawable drawable = new GradientDrawable();

        // GradientDrawable reports this size as its intrinsic size, which sets the ratio the view
        // keeps.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void measuresByTheDrawablesAspectRatio() {
        // width-driven: the height follows the width
        AspectRatioImageView view = view("width", null, null);
        view.measure(exactly(300), atMost(1000));
        assertEquals(300, view.getMeasuredWidth());
        // 300 wide gives 300 × 100 / 200 = 150 high.
        assertEquals(150, view.getMeasuredHeight());

        // height-driven: the width follows the height
        view = view("height", null, null);
        view.measure(atMost(1000), exactly(100));
        // 100 high gives 100 × 200 / 100 = 200 wide.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // both: the tighter limit wins and the drawable may scale up
        view = view("width|height", null, null);
        view.measure(atMost(300), atMost(300));
        assertEquals(300, view.getMeasuredWidth());
        // Fitting the width gives 300 by 150, while fitting the height would need 600 wide, over
        // the 300 limit; so 300 by 150 is kept, above the drawable's own 200 width.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void parentViewTightensTheLimit() {
        final FrameLayout parent = new FrameLayout(activity);
        final AspectRatioImageView view = view("width", "0.5", "@android:id/content");

        // The parent is never measured, so its 400 comes only from these layout params.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        // The exact 1000 width the spec offers is not what the height follows.
        view.measure(exactly(1000), atMost(1000));

        // half the parent's 400 is the width the height is worked out from
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aParentViewIdOfNoAncestorLeavesTheLimitAsItIs() {
        // android:id/list names no view above this one; the content frame it is placed in has a
        // different id.
        final AspectRatioImageView view = view("width", "0.5", "@android:id/list");

        // the search goes up to the window's root
        activity.setContentView(view);
        view.measure(exactly(300), atMost(1000));
        // With no matching ancestor, the 300 width alone sets the height: 300 × 100 / 200 = 150.
        assertEquals(150, view.getMeasuredHeight());
    }
}
