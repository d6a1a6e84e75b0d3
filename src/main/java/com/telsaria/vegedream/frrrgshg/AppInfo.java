/*
 * Static helpers that read the theme's colorAccent through ThemeUtils and the application's label
 * from the package manager; the private constructor blocks instances.
 */
package com.telsaria.vegedream.frrrgshg;

import android.content.Context;

/**
 * The app's name and accent colour.
 */
final class AppInfo {

    private AppInfo() {
    }

    static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
