/*
 * Reads podcast settings from the app's default shared preferences. getPlayerType maps the stored
 * "player_type" name to a PlayerType and uses STREAM when nothing is stored.
 */
package com.telsaria.vegedream.frrrgshg;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The "player_type" setting, STREAM by default. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
