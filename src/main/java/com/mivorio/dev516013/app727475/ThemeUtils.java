/*
 * Reads colours and resource ids out of theme attributes, each through a one-element TypedArray
 * that is recycled in a finally block, so it is released on return and on exception alike.
 * getColor is the shared reader, and the colour getters differ only in the attribute they ask for
 * and the fallback they pass. getThemeById builds a separate theme from the context's one, so
 * colours of another style can be read through getPrimaryColor or getSecondaryColor without
 * changing the context's own theme.
 */
package com.mivorio.dev516013.app727475;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** Reads colours and resource ids from themes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour held by a theme attribute (a colour or a colour state list's default), 0 when absent. */
    public static int getThemeColor(Context context, int attrRes) {
        return getColor(context.getTheme(), attrRes, 0);
    }

    /** The resource id held by a theme attribute, 0 when absent. */
    public static int getAttrResourceId(Context context, int attrRes) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context's theme with the style themeResId applied on top. */
    public static Resources.Theme getThemeById(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first and then applying with force true lets the style's values override the
        // copied ones, while attributes the style leaves unset keep the context's values.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's secondary text colour, else fallbackColor. */
    public static int getSecondaryColor(Resources.Theme theme, int fallbackColor) {
        return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    /** The colour held by the theme attribute attrRes, else fallbackColor. */
    static int getColor(Resources.Theme theme, int attrRes, int fallbackColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attrRes });
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
