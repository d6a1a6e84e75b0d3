package com.telsaria.vegedream.frrrgshg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

/** The jobs of both playlist managers, through their own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names hold no screen part, unlike prefix, so both managers read the same keys.
     */
    private static final String EXTRA = "com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The {0} name labels each run with the screen it tests.
        return Arrays.asList(new Object[][]{{"Audio464187"}, {"Audio464185"}});
    }

    private final String screen;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private IntentService manager;

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
        this.prefix = "com.telsaria.vegedream.frrrgshg." + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        // The expand test's feed and remote episode URLs come from this server.
        StandInServer.start();
        Host.dropReceivers();
        // The manager is created but never started; each job is handed to onHandleIntent directly.
        manager = (IntentService) Robolectric.buildService(managerClass()).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the broadcast prefix is kept, for example "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring((prefix + "broadcast.").length()));
            }
        }, filter);
        // The current playlist is static and outlives a test, so every test starts from null.
        setCurrent(null);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends IntentService> managerClass() throws ClassNotFoundException {
        return (Class<? extends IntentService>) Class.forName(
                "com.telsaria.vegedream.frrrgshg." + screen + "_PlaylistManager");
    }

    private void setCurrent(Playlist playlist) {
        if (screen.equals("Audio464187")) {
            Audio464187_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio464185_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist current() {
        return screen.equals("Audio464187") ? Audio464187_PlaylistManager.getCurrentPlaylist()
                : Audio464185_PlaylistManager.getCurrentPlaylist();
    }

    private Intent intent(String action) {
        // Each intent names the manager's class and carries FILENAME, which a test may override by
        // putting the extra again.
        return new Intent(prefix + "action." + action, null, app, manager.getClass())
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Runs the intent as the manager's worker would and returns its broadcasts and status. */
    private String handle(Intent intent) throws Exception {
        work(intent);
        return result();
    }

    private void work(Intent intent) throws Exception {
        // manager is typed as IntentService, whose onHandleIntent is protected in another package,
        // so the override is found and called by reflection.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    private String result() {
        shadowOf(Looper.getMainLooper()).idle();
        // STATUS reads as "" when the manager wrote none; the preference file name depends on the
        // screen.
        String result = broadcasts + " " + app.getSharedPreferences(
                "com.telsaria.vegedream.frrrgshg." + screen + ".PlaylistManager", 0).getString("STATUS", "");
        broadcasts.clear();
        return result;
    }

    private Intent expandIntent() {
        // Both managers expand the Audio464187 resource arrays; SAVE_AFTER_EXPANDING adds the
        // PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio464187_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio464187_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio464187_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio464187_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandFetchesTheFeedThenSaves() throws Exception {
        // An empty playlist with version 3, whose version and folder must survive the expansion.
        Playlist.Builder builder = new Playlist.Builder("Audio464187/list", "Sample");
        builder.version = "3";
        setCurrent(builder.build());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", handle(expandIntent()));
        Playlist expanded = current();
        assertEquals(5, expanded.size());
        assertEquals("intro.mp3", expanded.urlAt(0));
        assertEquals(AudioItem.Source.LIVE_STREAM, expanded.getItem(2).source);
        AudioItem episode = expanded.getItem(3);
        assertEquals("Episode 1", episode.title);
        assertEquals(StandInServer.url("/media/episode1.mp3"), episode.url);
        assertEquals(AudioItem.Source.REMOTE, episode.source);
        assertEquals("Garden Talk", episode.album);
        // The builder set no description, so this one comes from the expansion.
        assertEquals("Short talks from the vegetable garden.", expanded.description);
        assertEquals("3", expanded.version);
        assertEquals("Audio464187/list", expanded.folder);

        setCurrent(null);
        // With no current playlist, expanding fails with an ERROR broadcast.
        assertEquals("[ERROR] ERROR_EXPANDING", handle(expandIntent()));
    }

    @Test
    public void saveThenLoadReadsItBack() throws Exception {
        // Saving with no current playlist fails in the same way.
        assertEquals("[ERROR] ERROR_SAVING", handle(intent("SAVE")));

        Playlist.Builder builder = new Playlist.Builder("Audio464187/list", "Sample");
        builder.withResources(app, R.array.Audio464187_track_files, R.array.Audio464187_track_titles,
                R.array.Audio464187_track_descriptions, R.array.Audio464187_track_types);
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClass = "Owner";
        Playlist saved = builder.build();
        // A non-zero current index and the other fields below check that the whole state survives
        // saving and loading.
        saved.setCurrent(1);
        setCurrent(saved);
        assertEquals("[PLAYLIST_SAVED] SAVED", handle(intent("SAVE")));

        setCurrent(null);
        assertEquals("[PLAYLIST_LOADED] FRESH", handle(intent("LOAD")));
        Playlist loaded = current();
        // The loaded playlist is a new object that matches the saved one item for item.
        assertTrue(loaded != saved && loaded.matches(saved) && loaded.hasSameItems(saved));
        assertEquals(1, loaded.currentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Owner", loaded.ownerClass);
        assertEquals("Sample", loaded.name);
    }

    @Test
    public void loadTellsStaleMissingAndDamagedFiles() throws Exception {
        // Before any save there is no file, which reports NOT_LOADED, while an empty file name
        // reports ERROR.
        assertEquals("[PLAYLIST_NOT_LOADED] NOT_FOUND", handle(intent("LOAD")));
        assertEquals("[ERROR] ERROR_LOADING", handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));

        setCurrent(new Playlist.Builder("Audio464187/list", "Sample").build());
        handle(intent("SAVE"));
        File file = app.getFileStreamPath(FILE);
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Written two days ago.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Only the first "timestamp" number in the saved JSON is replaced, making the file look
        // two days old.
        Files.write(file.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo)
                .getBytes("UTF-8"));
        setCurrent(null);
        // The old file is refused and the current playlist stays null.
        assertEquals("[PLAYLIST_NOT_LOADED] STALE", handle(intent("LOAD")));
        assertNull(current());

        // createLoadIntent is static, so it is invoked with a null receiver; the intent it builds
        // loads the file that plain LOAD just refused, and the status is FRESH.
        Method createLoadIntent = managerClass().getDeclaredMethod("createLoadIntent", Context.class, String.class);
        createLoadIntent.setAccessible(true);
        assertEquals("[PLAYLIST_LOADED] FRESH", handle((Intent) createLoadIntent.invoke(null, app, FILE)));

        // Truncated JSON reports NOT_LOADED with status ERROR_LOADING, not the ERROR broadcast
        // that an empty file name gives.
        Files.write(file.toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        assertEquals("[PLAYLIST_NOT_LOADED] ERROR_LOADING", handle(intent("LOAD")));
    }

    @Test
    public void cancelStopsExpandingAndLoading() throws Exception {
        // Expanding needs a current playlist before it reaches the feed fetch.
        setCurrent(new Playlist.Builder("Audio464187/list", "Sample").build());
        // CANCEL arrives on the main thread while the worker fetches the feed: the fetch waits
        // for it in the proxy lookup.
        CountDownLatch fetching = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        ProxySelector direct = ProxySelector.getDefault();
        // The fetch consults the default ProxySelector, so this one signals that fetching has
        // begun and then blocks until cancelled is released.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                fetching.countDown();
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The job runs on its own thread so that this thread can send CANCEL while the fetch is
        // blocked.
        Thread worker = new Thread(() -> {
            try {
                work(expandIntent());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        try {
            worker.start();
            // Waiting here makes the CANCEL arrive during the fetch, not before or after it.
            fetching.await();
            manager.onStartCommand(intent("CANCEL"), 0, 1);
        } finally {
            // Released in finally so that the worker cannot stay blocked and join returns; the
            // default selector is then restored for later tests.
            cancelled.countDown();
            worker.join();
            ProxySelector.setDefault(direct);
        }
        assertEquals("[ERROR] CANCELLED_EXPANDING", result());

        // With no new CANCEL sent, the next LOAD also reports a cancel.
        assertEquals("[ERROR] CANCELLED_LOADING", handle(intent("LOAD")));
    }
}
