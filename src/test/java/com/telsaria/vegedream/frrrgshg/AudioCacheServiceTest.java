/*
 * Drives AudioCacheService through its intents and direct calls. A local broadcast receiver
 * records each broadcast as its action suffix plus status. Each test starts with "first.dat"
 * selected and loaded and the event list empty. It then runs the services the cache starts
 * (downloader, saver, loader, updater) and compares their names and the recorded events.
 * AudioCacheMap reads saved cache files back to check what reached disk.
 */
package com.telsaria.vegedream.frrrgshg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The download cache's jobs, through AudioCacheService's intents and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the extra names and for the cache's action and broadcast names.
     */
    private static final String EXTRA = "com.telsaria.vegedream.frrrgshg.extra.";
    private static final String CACHE = "com.telsaria.vegedream.frrrgshg.AudioCache.";
    private static final String EVENING = StandInServer.url("/media/evening.mp3");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Both cache names the tests switch between are registered, with a null second argument,
        // before each test.
        for (String name : new String[]{"first.dat", "second.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast is recorded as its action suffix, plus ":" and its STATUS extra when
        // present, as in "STATUS_CHANGE:QUEUED".
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                events.add(intent.getAction().substring((CACHE + "broadcast.").length())
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
        service = host.cache;
        // Selecting a cache starts a loader, which runs here. Clearing the events afterwards keeps
        // setup broadcasts out of the tests.
        service.selectCache("first.dat");
        runServices();
        events.clear();
    }

    private void start(Intent intent) {
        // onStartCommand is called directly with start id 1, so the intent is handled without the
        // system starting the service.
        service.onStartCommand(intent, 0, 1);
    }

    private Intent download(String url) {
        return new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    /** Runs one started service the way the system would, and delivers its broadcasts. */
    private void run(Intent intent) throws Exception {
        // Idling delivers the local broadcasts the run sent, so the event list is complete when
        // read.
        Host.run(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started services until none is left, and returns their names. */
    private String runServices() throws Exception {
        return host.runServices().toString();
    }

    private String events() {
        String result = events.toString();
        events.clear();
        return result;
    }

    @Test
    public void downloadWritesTheFileThenAutoplays() throws Exception {
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(app, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
        // Autoplay hands the download a PendingIntent for AudioService. That service then starts
        // between the downloader and the saver.
        start(download(EVENING).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        assertEquals("[FileDownloader null, AudioService null, AudioCacheSaver null]", runServices());
        assertEquals("[STATUS_CHANGE:QUEUED, STATUS_CHANGE:QUEUED, STATUS_CHANGE:DOWNLOADING, DOWNLOADING, STATUS_CHANGE:DOWNLOADING, "
                + "STATUS_CHANGE:DOWNLOADED, DOWNLOADED, SAVED]", events());
        CacheItem item = service.getCacheItem(EVENING);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(new File("stubs/www/media/evening.mp3").length(), new File(item.filePath).length());

        // A later request finds the file: no download, and the changed status is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        start(download(EVENING));
        assertEquals("[AudioCacheSaver null]", runServices());
        assertEquals("[STATUS_CHANGE:READY, ALREADY_IN_CACHE, SAVED]", events());
        // Nothing is left downloading, so the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFailsOnHtmlDeadUrlNoNetworkAndCancel() throws Exception {
        // An HTML page, a missing file and a URL on a dead port each end in ERROR with no file
        // left behind.
        for (String url : new String[]{StandInServer.url("/index.html"), StandInServer.url("/media/none.mp3"),
                "http://localhost:1/evening.mp3"}) {
            start(download(url));
            runServices();
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getFilePath(url)).exists());
            assertTrue(events().contains("ERROR"));
        }

        start(download(EVENING));
        // The downloader's intent is taken before it runs, so the cancel can be delivered first.
        Intent downloading = shadowOf(app).getNextStartedService();
        service.cancelDownload(EVENING);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel intent goes to its own FileDownloader instance, with start id 2, before the
        // download runs.
        Robolectric.buildService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 2);
        run(downloading);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(EVENING).state);
        assertFalse(new File(service.getFilePath(EVENING)).exists());
        // Runs whatever the cancel left queued.
        runServices();

        // With no active network, the request is refused and no service starts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(StandInServer.url("/media/episode1.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        start(download(EVENING));
        runServices();
        String path = service.getFilePath(EVENING);
        events.clear();
        // Deleting moves the entry from DOWNLOADED to READY, sends DELETED and unpins it; idling
        // delivers those broadcasts.
        start(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", EVENING));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals("[STATUS_CHANGE:DOWNLOADED, STATUS_CHANGE:READY, DELETED]", events());
        assertFalse(service.getCacheItem(EVENING).pinned);
    }

    @Test
    public void saveLoadSelectAndMergeCacheFiles() throws Exception {
        Intent saveIfChanged = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.setDownloaded(EVENING, true);
        start(saveIfChanged);
        assertEquals("[AudioCacheSaver null]", runServices());
        // Nothing has changed since the last save, so the second save starts nothing.
        start(saveIfChanged);
        assertEquals("[]", runServices());

        // Another service, with nothing in memory, loads the saved file.
        AudioCacheService.registerCache("first.dat", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.selectCache("first.dat");
        assertEquals("[AudioCacheLoader null]", runServices());
        assertTrue(other.getCacheItem(EVENING).pinned);
        // LOAD_CACHE reloads the selected file with one more loader run.
        other.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 1);
        assertEquals("[AudioCacheLoader null]", runServices());
        events.clear();

        // Switching saves the cache it leaves.
        other.setProgress(EVENING, 42);
        other.selectCache("second.dat");
        assertEquals("[AudioCacheSaver null, AudioCacheLoader null]", runServices());
        assertFalse(other.isCached(EVENING));
        // A map with no service behind it reads the saved file directly, showing that progress 42
        // reached disk when the cache was switched.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.loadFrom(app.getFileStreamPath("first.dat"));
        assertEquals(42, saved.getItem(EVENING).progress);

        // The first merge loads the old file into the current cache and deletes it; the second
        // finds no file and starts nothing.
        other.mergeAndDelete("first.dat");
        assertEquals("[AudioCacheLoader null]", runServices());
        assertTrue(other.getCacheItem(EVENING).pinned);
        assertFalse(app.getFileStreamPath("first.dat").exists());
        other.mergeAndDelete("first.dat");
        assertEquals("[]", runServices());

        // What a service holds before any cache is selected carries over into the one selected.
        AudioCacheService.registerCache("second.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // This service has no cache selected yet when the item is set.
        fresh.setDownloaded(EVENING, true);
        fresh.selectCache("second.dat");
        runServices();
        assertTrue(fresh.getCacheItem(EVENING).pinned);
    }

    @Test
    public void downloadForAnotherCacheUpdatesItsFile() throws Exception {
        start(download(EVENING));
        Intent downloading = shadowOf(app).getNextStartedService();
        // The download was queued for first.dat. Switching to second.dat saves and loads before
        // that download runs.
        service.selectCache("second.dat");
        assertEquals("[AudioCacheSaver null, AudioCacheLoader null]", runServices());
        events.clear();
        run(downloading);
        // The finished download is written into first.dat through AudioCacheUpdater and a save,
        // while the selected cache stays without it.
        assertEquals("[AudioCacheUpdater SET_DOWNLOADED, AudioCacheSaver null]", runServices());
        assertEquals("[STATUS_CHANGE:QUEUED, STATUS_CHANGE:QUEUED, STATUS_CHANGE:DOWNLOADED, DOWNLOADED, SAVED]", events());
        assertFalse(service.isCached(EVENING));
        // Reading first.dat directly confirms the item is pinned and its file exists.
        AudioCacheMap first = new AudioCacheMap(null);
        first.loadFrom(app.getFileStreamPath("first.dat"));
        assertTrue(first.getItem(EVENING).pinned);
        assertTrue(new File(first.getFilePath(EVENING)).exists());

        // A download that fails after the switch still ends: no longer pending, out of the foreground.
        String missing = StandInServer.url("/media/none.mp3");
        start(download(missing));
        downloading = shadowOf(app).getNextStartedService();
        // This time the switch goes back to first.dat while the failing download is still queued.
        service.selectCache("first.dat");
        runServices();
        run(downloading);
        assertFalse(service.isPending(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
