package com.telsaria.vegedream.frrrgshg;

/**
 * The audio cache that the screens talk to (AudioCacheService).
 */
public interface AudioCacheManager {

    /** Told of every change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
