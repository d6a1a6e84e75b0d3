package com.telsaria.vegedream.frrrgshg;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, or the file itself) and saves it, then broadcasts SAVED or ERROR
 * with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(fileName);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            if (cache == null) {
                cache = new AudioCacheMap(null);
                if (file.exists()) {
                    cache.loadFrom(file);
                }
            }
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.saveTo(file);
            reply("SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", intent);
        }
    }
}
