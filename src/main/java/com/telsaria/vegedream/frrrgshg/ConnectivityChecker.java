package com.telsaria.vegedream.frrrgshg;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network and cache settings that the download cache follows.
 */
final class ConnectivityChecker {

    /** The app's context, given by AudioCacheService when it starts. */
    static Context context;

    private ConnectivityChecker() {
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isNetworkAvailable() {
        NetworkInfo network = manager().getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The "audio_cache_enabled" setting, on by default. */
    static boolean isCacheEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_cache_enabled", true);
    }

    /** Queued downloads start by themselves only on an unmetered network. */
    static boolean isAutoDownloadEnabled() {
        return isNetworkAvailable() && !manager().isActiveNetworkMetered();
    }
}
