/*
 * Plays tracks on one MediaPlayer at a time. onStartCommand turns PLAY, PAUSE, STOP, NEXT,
 * PREVIOUS and START into calls to play(), stop() or the player itself. play() builds and prepares
 * a fresh MediaPlayer, and the listener callbacks start it, advance the Playlist at a track's end,
 * or stop on error. Every state change goes through setState(), which copies the state into the
 * playlist and broadcasts it. A PLAY for a playlist that isn't loaded yet fires the request's load
 * intent and parks the track; the static running reference lets handOver() finish that PLAY once
 * the playlist arrives.
 */
package com.telsaria.vegedream.frrrgshg;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player that the audio screens bind and start. It plays the items of its playlist with
 * MediaPlayer (assets under the playlist's folder, files, the cached copy of a remote file, remote
 * files and live streams), moves on at a track's end by the playlist's repeat and shuffle modes,
 * and tells of it by local broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync() until onPrepared(). stop() releases the player and sets
     * Stopped, so a Stopped service holds no MediaPlayer.
     */
    enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.telsaria.vegedream.frrrgshg.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION = PREFIX + "audio.action.";

    /** The player now running, if any: the playlist managers hand it what they load. */
    private static volatile AudioService running;

    /** The track that START plays when auto-start is on. */
    public int playIndex;
    private boolean autoStart;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem item;
    private boolean streaming;
    /** A PLAY that waits for its playlist to be loaded: the playlist's owner, the track and its title. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A running player that waits for this playlist plays the track it was asked for; one whose
     * playlist matches takes the new copy, keeping its current track.
     */
    private static void handOver(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // The hand-over is posted to the main looper, so it never races onStartCommand or the
        // MediaPlayer callbacks over playlist, item and the pending fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service == null) {
                    return;
                }
                // pendingPlaylistId holds the playlist's ownerClass, which is what PLAY's
                // PLAYLIST_ID is compared with. Clearing it first stops a second copy of the same
                // playlist from restarting the track.
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.ownerClass)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.indexOf(service.pendingIndex, service.pendingTitle));
                } else if (loaded.matches(service.playlist) && loaded != service.playlist) {
                    int current = loaded.indexOf(service.item);
                    if (current != -1) {
                        loaded.setCurrent(current);
                    }
                    loaded.playerState = service.state;
                    service.playlist = loaded;
                }
            }
        });
    }

    /** The track at the index, or the track of that title when another one stands there. */
    private int indexOf(int index, String title) {
        AudioItem asked = playlist.getItem(index);
        // The loop runs only when a title was given and the track at the index has another title.
        // It then returns the first track with that title. For example, asking for index 2 titled
        // "C" when "C" now sits at 4 gives 4. With no match, the index is kept.
        for (int i = 0; title != null && (asked == null || !title.equals(asked.title)) && i < playlist.size(); i++) {
            if (title.equals(playlist.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart the service with a null intent. That matches no action, so
        // nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The load is fired only when the request carries both an id and a load intent, and
            // the current playlist belongs to another owner or there is none. Otherwise the PLAY
            // is served from the playlist already held.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.ownerClass))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    error(getString(R.string.error_unable_to_start_audio_service));
                }
            } else if (state == PlayerState.Paused && playlist != null && index == playlist.currentIndex()) {
                player.start();
                setState(PlayerState.Playing);
            } else if (state == PlayerState.Stopped || playlist == null || index != playlist.currentIndex()) {
                play(index);
            }
        } else if (getPauseAction().equals(action) && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            // advance returns -1 past the last track when nothing repeats; the current track then
            // keeps playing.
            int next = playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (next != -1) {
                play(next);
            }
        } else if (getPreviousAction().equals(action) && playlist != null) {
            // previous() returns -1 only for an empty playlist. play(-1) then stops and broadcasts
            // ERROR.
            play(playlist.previous());
        } else if ((ACTION + "START").equals(action) && autoStart) {
            play(playIndex);
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        if (playlist == null || !playlist.isPlayable(index)) {
            // Stopping first makes STATE_CHANGED(Stopped) reach listeners before the ERROR.
            stop();
            error(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The old player is released before a new one is made, so at most one MediaPlayer exists
        // and no callback from the old track can land later.
        release();
        playlist.setCurrent(index);
        item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // A remote track with a cached file plays that file and does not count as streaming.
            // Only a remote track without one streams from its URL.
            File cached = item.isRemote() ? AudioCacheMap.cachedFile(item.url) : null;
            streaming = item.isRemote() && cached == null;
            if (item.isAsset()) {
                // The asset descriptor is closed after setDataSource, which has taken what it
                // needs from the descriptor, offset and length.
                try (AssetFileDescriptor asset = getAssets().openFd(item.assetPath(playlist.folder))) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(cached != null ? cached.getPath() : item.url);
            }
            // TRACK_CHANGED and the new title go out before prepareAsync(), so the screens show
            // the track while it prepares. onPrepared() then starts it and sets Playing.
            setState(PlayerState.Preparing);
            send(broadcast("TRACK_CHANGED"));
            send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
            error(getString(R.string.unable_to_play, item.title));
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static Intent broadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void error(String message) {
        send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * The state is mirrored into the playlist, so a Playlist handed to another owner carries the
     * player's state with it.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With ONE_TRACK, advance returns the same index, so the track is played again from a
        // fresh MediaPlayer.
        int next = playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        error(getString(R.string.unable_to_play, item.title));
        // Returning true marks the error as handled. MediaPlayer then doesn't call onCompletion,
        // which would otherwise advance to the next track.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mediaPlayer.getCurrentPosition()));
    }

    PlayerState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The track playing, paused or played last. */
    AudioItem getCurrentItem() {
        return item;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    /** The player holds a prepared track. */
    private boolean prepared() {
        // Position and duration are read only in these states, because a MediaPlayer that is still
        // preparing or already released may not answer.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    boolean hasTrack() {
        // Preparing counts as having a track, unlike prepared().
        return player != null && state != PlayerState.Stopped;
    }

    /** Milliseconds into the track, -1 when there is none. */
    int getPosition() {
        return prepared() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when there is no track. */
    int getDuration() {
        return prepared() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** Not holding a paused track: a new track may start at once. */
    boolean isActive() {
        // Stopped, Preparing and Playing all count as active.
        return state != PlayerState.Paused;
    }

    /** Playing from the network rather than from a file. */
    boolean isStreaming() {
        return hasTrack() && streaming;
    }

    String getTrackTitle() {
        return hasTrack() ? item.title : getString(R.string.no_track);
    }

    void seekTo(int position) {
        if (prepared()) {
            player.seekTo(position);
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
