package com.telsaria.vegedream.frrrgshg;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The player service that the audio screens bind and start.
 */
public class AudioService extends Service {

    enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The player now running, if any: the playlist managers hand it what they load. */
    private static volatile AudioService running;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** A running player whose playlist matches takes the new copy, keeping its current track. */
    private static void handOver(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && loaded.matches(service.playlist) && loaded != service.playlist) {
                    AudioItem item = service.playlist.getCurrentItem();
                    if (item != null && loaded.indexOf(item) != -1) {
                        loaded.setCurrent(loaded.indexOf(item));
                    }
                    loaded.playerState = service.state;
                    service.playlist = loaded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
