package com.telsaria.vegedream.frrrgshg;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and styles out of themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, Color.BLACK);
    }

    /** The resource an attribute of the context's theme names, 0 for none. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme themeFor(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(style, true);
        return theme;
    }

    static int accentFor(Resources.Theme theme) {
        return color(theme, R.attr.colorAccent, Color.WHITE);
    }

    /** The colour of the theme's secondary text, for controls that are off. */
    static int tintFor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }
}
