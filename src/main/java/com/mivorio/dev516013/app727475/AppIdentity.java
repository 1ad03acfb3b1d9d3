/*
 * Static helpers that read the accent colour from the context's theme and the display name from
 * the application's label resource, falling back to the app_name string when that label id is 0.
 */
package com.mivorio.dev516013.app727475;

import android.content.Context;

/** The app's accent colour and display name. */
public final class AppIdentity {

    private AppIdentity() {
    }

    /** The theme's accent colour, -1 when it cannot be resolved. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getColor(context.getTheme(), R.attr.colorAccent, -1);
    }

    /** The app's display name (its label, else app_name). */
    public static String getAppTitle(Context context, int accentColor) {
        int label = context.getApplicationInfo().labelRes;
        return context.getString(label != 0 ? label : R.string.app_name);
    }
}
