/*
 * Writes a registered audio cache map to its file on the IntentService worker thread and reports
 * the outcome by local broadcast. Subclasses share the foreground notification, the broadcast
 * prefix built from the service name, and reply(). onCreate puts the service in the foreground
 * before any request is handled, and onDestroy takes it out once the queue has drained.
 */
package com.telsaria.vegedream.frrrgshg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to that file in the app's files dir, then
 * broadcasts SAVED or ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA = "com.telsaria.vegedream.frrrgshg.extra.";
    private final String prefix;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
        // Each service name gives its own broadcast prefix, so receivers can tell a saver's
        // replies from an updater's. For example, "AudioCacheUpdater" gives
        // com.telsaria.vegedream.frrrgshg.AudioCacheUpdater.broadcast.
        prefix = "com.telsaria.vegedream.frrrgshg." + name + ".broadcast.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    final void reply(String name, Intent request) {
        // putExtras copies the request's extras onto the reply, so a receiver can match a SAVED or
        // ERROR to the file name it asked for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(prefix + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            // A name with no registered map takes the same IOException path as a failed write, so
            // the caller gets ERROR for it rather than no reply.
            if (cache == null) {
                throw new IOException("No cache " + fileName);
            }
            cache.saveTo(getFileStreamPath(fileName));
            reply("SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", intent);
        }
    }
}
