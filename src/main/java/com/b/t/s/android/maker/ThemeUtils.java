/*
 * Reads values from a Context's theme. A colour attribute is read through a TypedArray, a
 * reference attribute through resolveAttribute, and another theme is applied by wrapping the
 * Context. getPrimaryColor and getInactiveColor take the wrapped context, so both colours come
 * from the same theme.
 */
package com.b.t.s.android.maker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes read from the current theme: the toolbar theme that tints the player
 * controls, and its active and inactive colours.
 */
public class ThemeUtils {

    /**
     * The colour that the theme gives the attribute, 0 when it gives none.
     */
    public static int resolveColor(Context context, int attrRes) {
        // A one-element attribute array, so the colour sits at index 0.
        final TypedArray a = context.obtainStyledAttributes(new int[]{attrRes});

        try {
            return a.getColor(0, 0);
        } finally {
            // TypedArray is pooled, and recycle runs in finally so that even a failing getColor
            // gives it back.
            a.recycle();
        }
    }

    /**
     * The theme or style resource that the attribute refers to, 0 when it is not set.
     */
    public static int resolveThemeAttr(Context context, int attrRes) {
        final TypedValue value = new TypedValue();

        // With resolveRefs true, references are followed down to the final resource, whose id is
        // returned.
        if (context.getTheme().resolveAttribute(attrRes, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        // The wrapper lays themeRes over the base context's theme, so attributes it leaves unset
        // still resolve from the base.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of the theme, the colour of active controls.
     */
    public static int getPrimaryColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour faded by the theme's disabled alpha.
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        final TypedValue value = new TypedValue();
        // Used when the theme sets no disabledAlpha.
        float alpha = 0.5f;

        if (themedContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        // Only alpha is scaled: an opaque colour at 0.5 gets 255 × 0.5 = 127.5, which rounds to
        // 128, and red, green and blue are unchanged.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }
}
