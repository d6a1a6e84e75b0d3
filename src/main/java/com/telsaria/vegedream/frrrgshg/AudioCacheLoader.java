package com.telsaria.vegedream.frrrgshg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache file FILENAME into the map registered under that name (registering a new one
 * if there is none), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras,
 * MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.telsaria.vegedream.frrrgshg.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            try {
                if (cache == null) {
                    cache = new AudioCacheMap(null);
                    cache.loadFrom(file);
                    AudioCacheService.registerCache(fileName, cache);
                } else {
                    cache.loadFrom(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
