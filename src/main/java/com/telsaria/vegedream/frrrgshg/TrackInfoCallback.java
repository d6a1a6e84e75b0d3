package com.telsaria.vegedream.frrrgshg;

/**
 * Told the tags of a track, or null when there are none.
 */
interface TrackInfoCallback {

    void onInfoLoaded(TrackInfo info);
}
