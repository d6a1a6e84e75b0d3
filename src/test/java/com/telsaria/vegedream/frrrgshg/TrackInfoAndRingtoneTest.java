package com.telsaria.vegedream.frrrgshg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The track-info loaders and the ringtone service. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
    /**
     * Asset folder that holds intro.mp3. It is also passed to the service as AUDIO_FOLDER.
     */
    private static final String FOLDER = "Audio464187/playlist_891238_702461_464187";
    /**
     * Prefix of the service's extra keys and action names. Replies strip it, so only a suffix such
     * as RINGTONE_SET is recorded.
     */
    private static final String RINGTONE = "com.telsaria.vegedream.frrrgshg.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final LoaderListener listener = new LoaderListener() {
        @Override
        public void onLoadComplete(BackgroundLoader loader) {
            events.add("complete");
        }

        @Override
        public void onLoadCancelled(BackgroundLoader loader) {
            events.add("cancelled");
        }

        @Override
        public void onLoadError(BackgroundLoader loader, Exception error) {
            events.add("error");
        }
    };
    private final RemoteMetadataTask.Listener statusListener = new RemoteMetadataTask.Listener() {
        @Override
        public void onResult(ShoutcastInfo result) {
            events.add("result " + (result != null ? result.getTitle() : null));
        }

        @Override
        public void onProgressStatus(String status, int errorOrProgress) {
            events.add(errorOrProgress + " " + status);
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // With an executor that runs tasks on the calling thread, the background step finishes
        // inside execute(). Callbacks posted to the main looper still wait until events() idles
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.dropReceivers();
    }

    /**
     * Idles the main looper first so posted callbacks reach the list. It then clears the list, so
     * each call reports only what happened since the previous one.
     */
    private String events() {
        shadowOf(Looper.getMainLooper()).idle();
        String result = events.toString();
        events.clear();
        return result;
    }

    private RemoteMetadataTask status(String url) {
        RemoteMetadataTask task = new RemoteMetadataTask(listener, statusListener);
        task.execute(url);
        return task;
    }

    @Test
    public void liveStreamStatusComesFromTheStreamsStatusPage() throws Exception {
        String stream = StandInServer.url("/stream");
        // Reading one byte makes the server count this connection as a current and unique
        // listener. The stream stays open during the status call, so both counts are at least 1.
        try (InputStream listening = new URL(stream).openStream()) {
            assertTrue(listening.read() != -1);
            RemoteMetadataTask task = status(stream);
            assertEquals("[complete, result Morning in the garden]", events());
            ShoutcastInfo info = task.getResult();
            assertEquals(1, info.online);
            assertTrue(info.currentListeners >= 1 && info.uniqueListeners >= 1);
            assertTrue(info.peakListeners >= info.currentListeners);
            // 32 is the server's default maxListeners. 128 is the bitrate field of its status
            // page.
            assertEquals(32, info.maxListeners);
            assertEquals(128, info.bitrate);
        }

        String track = StandInServer.url("/media/evening.mp3");
        // A plain file has no status page. The task reports code -1 with the URL, completes with a
        // null result, and leaves the URL in html.
        RemoteMetadataTask noPage = status(track);
        assertEquals("[-1 " + track + ", complete, result null]", events());
        assertNull(noPage.getResult());
        assertEquals(track, noPage.html);

        // Nothing listens on port 1, so the connection fails. The task reports code -3 and then an
        // error, with no complete event.
        status("http://localhost:1/stream");
        assertEquals("[-3 http://localhost:1/stream, error]", events());
    }

    /**
     * Registers three tags for a data source in the shadow retriever. The loader gets back only
     * keys registered for a matching source.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Vegedream");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    @Test
    public void tagsOfAnAssetAndAFile() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/intro.mp3");
        // The data source uses the same descriptor, offset and length as the asset, so the tags
        // match what the loader reads.
        tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        LocalMetadataTask local = new LocalMetadataTask(listener);
        local.execute(asset);
        assertEquals("[complete]", events());
        TrackInfo info = local.getResult();
        assertEquals(Arrays.asList("Vegedream", "Garden Sounds", "2019"), Arrays.asList(info.artist, info.album, info.year));

        String path = new File(app.getFilesDir(), "evening.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night");
        FileMetadataTask file = new FileMetadataTask(listener);
        file.execute(path);
        assertEquals("[complete]", events());
        // Only the artist is registered for this path, and the missing album and year come back as
        // empty strings rather than null.
        assertEquals(Arrays.asList("Night", "", ""),
                Arrays.asList(file.getResult().artist, file.getResult().album, file.getResult().year));
    }

    /**
     * Sends one request to the service and returns the reply actions without the prefix, for
     * example "[RINGTONE_SET]" or "[ERROR]". The filter lists both actions, so one receiver
     * records success and failure alike.
     */
    private String setSound(String url, AudioItem.Source source, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem("Intro", "", url, source))
                .putExtra(RINGTONE + "AUDIO_FOLDER", FOLDER)
                .putExtra(RINGTONE + "RINGTONE_TYPE", type);
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent reply) {
                replies.add(reply.getAction().substring(RINGTONE.length()));
            }
        }, filter);
        // onHandleIntent is called directly on a created service, so the work runs on the test
        // thread before idle() delivers the local broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return replies.toString();
    }

    @Test
    public void ringtoneNotificationAndAlarmFromAnAsset() throws Exception {
        // Length of the packaged asset. Each copy behind a ringtone URI must have this many bytes.
        long size = app.getAssets().openFd(FOLDER + "/intro.mp3").getLength();
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            assertEquals("[RINGTONE_SET]", setSound("intro.mp3", AudioItem.Source.ASSET, type));
            // The service sets the default sound for each type in turn, so every loop pass reads
            // back the URI for its own type.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
                assertEquals(size, copy.readAllBytes().length);
            }
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                // IS_ALARM is 1 only for the alarm type and 0 for ringtone and notification.
                assertEquals(type == RingtoneManager.TYPE_ALARM ? 1 : 0,
                        row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
            }
        }
        // An asset name that does not exist produces a single ERROR reply and no RINGTONE_SET.
        assertEquals("[ERROR]", setSound("missing.mp3", AudioItem.Source.ASSET, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackThatIsNotDownloadedIsReadFromItsUrl() throws Exception {
        String url = StandInServer.url("/media/episode1.mp3");
        // With no cached file for this URL, the service has to read the track from the server
        // itself.
        assertNull(AudioCacheMap.cachedFile(url));
        assertEquals("[RINGTONE_SET]", setSound(url, AudioItem.Source.REMOTE, RingtoneManager.TYPE_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // Compared byte for byte with the file the server sends from its default root folder.
            assertArrayEquals(Files.readAllBytes(new File("stubs/www/media/episode1.mp3").toPath()), copy.readAllBytes());
        }
    }
}
