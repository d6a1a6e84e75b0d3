/*
 * Drives AudioService directly through onStartCommand and records each local broadcast it sends as
 * a short string, so each test can compare whole event sequences. setUp resets the broadcast
 * singleton, fixes every track's duration, registers the recorder, builds a playlist from
 * resources and hands it to a freshly created service. send, events and finish share the events
 * list. Each one runs the main looper, then returns and clears what was recorded, so an assertion
 * sees only the broadcasts caused by its own step. finish also moves the clock past a track's 3000
 * ms, so the player reaches the track's end and applies the repeat or shuffle rules.
 */
package com.telsaria.vegedream.frrrgshg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

/** The player, with MediaPlayer's shadow: every track lasts 3 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * One prefix builds the action, broadcast and extra names used below.
     */
    private static final String PREFIX = "com.telsaria.vegedream.frrrgshg.";
    /**
     * Set as the playlist's ownerClass; the load test sends it as PLAYLIST_ID and expects the
     * reloaded playlist to carry it.
     */
    private static final String OWNER = PREFIX + "Audio464187";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // This must run before getInstance below, so that the recorder is registered on a fresh
        // instance and no receiver from an earlier test sees these broadcasts.
        Host.dropReceivers();
        // MediaInfo takes a duration and a preparation delay, so each source lasts 3000 ms and
        // prepares at once; finish relies on this 3000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts carrying
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and then appends any extras in a fixed order; for example,
                // ".../broadcast.STATE_CHANGED" with STATE Playing is recorded as "STATE_CHANGED
                // Playing".
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                for (String extra : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(PREFIX + "extra." + extra)) {
                        name += " " + intent.getExtras().get(PREFIX + "extra." + extra);
                    }
                }
                events.add(name);
            }
        }, filter);
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio464187/playlist_891238_702461_464187";
        builder.ownerClass = OWNER;
        playlist = builder.withResources(app, R.array.Audio464187_track_files, R.array.Audio464187_track_titles,
                R.array.Audio464187_track_descriptions, R.array.Audio464187_track_types).build();
        // The service is created but not started; a playlist is set before any command reaches it.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private String send(String action, int index) {
        // Every command carries TRACK_INDEX, even pause, stop, next and previous, for which the
        // tests pass 0; flags are 0 and startId is 1.
        service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        return events();
    }

    private String events() {
        // LocalBroadcastManager delivers through the main looper, so nothing reaches the recorder
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        String result = events.toString();
        events.clear();
        return result;
    }

    /** Lets the current track play to its end. */
    private String finish() {
        // Advancing the clock by one track's length lets the shadow player reach completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return events();
    }

    @Test
    public void playPauseResumeSeekSkipAndStop() {
        assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Evening, STATE_CHANGED Playing]",
                send(service.getPlayAction(), 1));
        assertEquals("Evening", service.getTrackTitle());
        assertEquals(1, playlist.currentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(3000, service.getDuration());

        assertEquals("[STATE_CHANGED Paused]", send(service.getPauseAction(), 0));
        assertTrue(service.isPaused() && !service.isActive());
        // Play on the paused current track only resumes it: no Preparing and no TRACK_CHANGED,
        // unlike the first play.
        assertEquals("[STATE_CHANGED Playing]", send(service.getPlayAction(), 1));

        // seekTo reports the new position as a POSITION_CHANGED broadcast.
        service.seekTo(1200);
        assertEquals("[POSITION_CHANGED 1200]", events());
        assertEquals(1200, service.getPosition());

        // Next from index 1 prepares index 2, and the two previous commands then walk back through
        // Evening to Intro at index 0.
        assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Garden Radio, STATE_CHANGED Playing]",
                send(service.getNextAction(), 0));
        send(service.getPreviousAction(), 0);
        assertEquals("Evening", service.getCurrentItem().title);
        send(service.getPreviousAction(), 0);
        assertEquals("Intro", service.getCurrentItem().title);

        // Stop clears the track: the position becomes -1 and the title falls back to the no_track
        // string.
        assertEquals("[STATE_CHANGED Stopped]", send(service.getStopAction(), 0));
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        send(service.getPlayAction(), 2);
        // Index 2 is the last track, so with repeat off its end stops the player.
        assertEquals("[STATE_CHANGED Stopped]", finish());

        // With ONE_TRACK, the end of track 1 replays index 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finish();
        assertEquals(1, playlist.currentIndex());

        // With ALL_TRACKS, the end of index 2 wraps to index 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        finish();
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Shuffle starts from the track that is playing; two finishes play the other two, and
        // three distinct indices show each track came once before the next end stops the player.
        playlist.mode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.currentIndex());
        for (int track = 1; track < 3; track++) {
            finish();
            played.add(playlist.currentIndex());
        }
        assertEquals(3, played.size());
        assertEquals("[STATE_CHANGED Stopped]", finish());
    }

    @Test
    public void trackThatCannotBePlayedIsAnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(StandInServer.url("/media/evening.mp3")),
                new IOException("unreadable"));
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play Evening]", send(service.getPlayAction(), 1));
        // Index 9 is past the playlist, so the error is about selecting the item, not playing it.
        assertEquals("[STATE_CHANGED Stopped, ERROR Could not get the selected item]", send(service.getPlayAction(), 9));
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() throws Exception {
        // The playlist is written to a file so that the manager can load it back from storage.
        new Playlist.PlaylistLoader(playlist).write(app, "Audio464187_playlist.json");
        // With no playlist set, the service must use the PLAYLIST_LOAD_INTENT from the play
        // command.
        service.setPlaylist(null);
        Intent load = Audio464187_PlaylistManager.createLoadIntent(app, "Audio464187_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(PREFIX + "extra.TRACK_INDEX", 0)
                .putExtra(PREFIX + "extra.TITLE", "Evening")
                .putExtra(PREFIX + "extra.PLAYLIST_ID", OWNER)
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Robolectric only records started services, so the manager is built and run here by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Audio464187_PlaylistManager manager =
                Robolectric.buildService(Audio464187_PlaylistManager.class, started).create().get();
        manager.onHandleIntent(started);
        // Idling lets the loaded playlist reach the service, which then plays track 0; the
        // recorded events are dropped.
        events();
        assertEquals(OWNER, service.getPlaylist().ownerClass);
        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getTrackTitle());
    }
}
