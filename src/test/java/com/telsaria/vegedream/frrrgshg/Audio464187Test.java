/*
 * Runs the Audio464187 screen's jobs in Robolectric as a user would. These cover playback
 * controls, shuffle and repeat modes, sharing, track info, the refresh action, ringtone
 * permissions, and the cache entries of the context menu. The helpers wrap the shared Host so that
 * each click, menu action or context entry is followed by running the services it started, which
 * moves the player and cache into the asserted states. restart() tears the activity down before
 * reopening it, so any state that survives it must have been saved.
 */
package com.telsaria.vegedream.frrrgshg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import standin.StandInServer;

/** The jobs of the Audio464187 screen, run as a user runs them; every track lasts 3 s. */
@RunWith(RobolectricTestRunner.class)
public class Audio464187Test {
    /**
     * The Evening track's URL, used by row 1 and expected in the share text.
     */
    static final String EVENING = StandInServer.url("/media/evening.mp3");
    private Host host;
    private ActivityController<Audio464187> controller;
    private Audio464187 screen;
    private String firstStart;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        firstStart = open();
    }

    private String open() throws Exception {
        controller = Robolectric.buildActivity(Audio464187.class);
        screen = controller.get();
        return host.open(controller);
    }

    /**
     * Services queued by the teardown run before the new screen opens, so whatever they save is
     * there for the next load.
     */
    private String restart() throws Exception {
        controller.pause().stop().destroy();
        host.runServices();
        return open();
    }

    private View row(int index) {
        return Host.row(screen, index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runServices();
    }

    /**
     * Returns whether the toolbar menu handled the id, which the share test asserts.
     */
    private boolean menu(int id) throws Exception {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        boolean handled = menu.performIdentifierAction(id, 0);
        host.runServices();
        return handled;
    }

    private void contextMenu(int index, int entry) throws Exception {
        host.contextMenu(screen, index, entry);
    }

    /**
     * Sharing starts an activity, and that intent's text extra holds the message under test.
     */
    private String sent() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String info(int id) {
        return Host.info(id);
    }

    @Test
    public void openExpandsAndSavesThenLoads() throws Exception {
        assertEquals("[Audio464187_PlaylistManager LOAD, Audio464187_PlaylistManager EXPAND]", firstStart);
        assertEquals(PlaylistStatus.SAVED, Audio464187_PlaylistManager.getStatus(screen));
        assertTrue(Host.describe(screen).startsWith("Garden Sounds (5 tracks)\n  Intro - A short welcome.\n"));
        // A restart loads the saved playlist and then saves it, whereas the first start loaded and
        // expanded it.
        assertEquals("[Audio464187_PlaylistManager LOAD, Audio464187_PlaylistManager SAVE]", restart());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tapPlaysAndTheControlsWork() throws Exception {
        row(1).performClick();
        host.runServices();
        String shown = Host.describe(screen);
        assertTrue(shown, shown.contains("* Evening - Sounds of the garden at dusk.\n  Garden Radio"));
        // While playing, the player line shows the title in brackets, elapsed and total time for
        // the 3 s track, any seek position, and the pause button.
        assertTrue(shown, shown.matches("(?s).*\\[Evening\\] 0:00 / 0:03 seek bar at \\d+, pause\n"));

        click(R.id.pause);
        assertTrue(host.player.isPaused());
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        // While paused, the elapsed time blinks, switching visibility every 500 ms: hidden, then
        // shown, then hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Leaving the screen stops the blinking; coming back while paused starts it again.
        controller.pause().stop();
        // For two ticks after leaving, the time stays shown, so the blinking stopped with the
        // screen rather than landing on a visible phase.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.restart().resume();
        host.runServices();
        // One tick after coming back, the time is hidden again, so resuming while paused restarted
        // the blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(host.player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 1500 ms is
        // half the 3 s track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.runServices();
        assertTrue(host.player.getPosition() >= 1500 && host.player.getPosition() < 2000);
        // 1500 ms is 1 whole second, shown as m:ss, hence "0:01".
        assertEquals("0:01", text(R.id.time_current));

        // Next from Evening moves to Garden Radio and prev goes back, following the list order of
        // rows 1 and 2.
        click(R.id.next);
        assertEquals("Garden Radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.stop);
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertFalse(host.player.hasTrack());
    }

    /**
     * Returns whether the shuffle and repeat buttons share a color filter, then the repeat icon's
     * resource name. The cases below show equal filters when both modes are alike, either both off
     * or both on.
     */
    private String modes() {
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        return shuffle.getColorFilter().equals(repeat.getColorFilter()) + " "
                + screen.getResources().getResourceEntryName(shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuKeptAcrossRestarts() throws Exception {
        // Worked through: at start both modes are off, giving true. Shuffle on makes the filters
        // differ, giving false. Repeat one turns the repeat button on too, giving true again with
        // the repeat-one icon.
        assertEquals("true ic_repeat_black_24dp", modes());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.player.getPlaylistMode());
        assertEquals("false ic_repeat_black_24dp", modes());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("true ic_repeat_one_black_24dp", modes());

        // Repeat all and shuffle off are set from the menu, then the screen restarts. Only repeat
        // is on afterwards, so false with the plain repeat icon, showing both settings were kept.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        restart();
        assertEquals("false ic_repeat_black_24dp", modes());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        // From repeat all, one more tap turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() throws Exception {
        row(1).performClick();
        host.runServices();
        assertTrue(menu(R.id.share));
        // The message is "Listening to", the title and the track's URL; for the asset row, its
        // file name takes the URL's place.
        assertEquals("Listening to Evening " + EVENING, sent());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Intro intro.mp3", sent());
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStream() throws Exception {
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Intro", info(R.id.title_text));
        assertEquals("A short welcome.", info(R.id.description_text));
        // An asset has no stream data, so the stream field shows a dash.
        assertEquals("-", info(R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it first creates it: a new screen shows anew.
        restart();
        // An open connection that has read a byte counts as a listener, which the regex below
        // needs as a nonzero count.
        try (java.io.InputStream listening = new java.net.URL(StandInServer.url("/stream")).openStream()) {
            listening.read();
            contextMenu(2, R.string.audio_context_menu_track_info);
        }
        assertEquals("Garden Radio\n\nMorning in the garden", info(R.id.title_text));
        // The stream text must say online, give nonzero listener and unique counts, one more line,
        // and a 128 kbps bitrate.
        assertTrue(info(R.id.shoutcast_text).matches("(?s)Online\\nListeners: [1-9]\\d* \\([1-9]\\d* unique\\)\\n.*\\nBitrate: 128 kbps"));
    }

    @Test
    public void refreshShowsProgressUntilExpandedAndGotoCurrentTrackTells() throws Exception {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded as a progress sign until the EXPAND
        // service has run, then collapses.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("[Audio464187_PlaylistManager EXPAND]", host.runServices().toString());
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio464187_PlaylistManager.getStatus(screen));

        // Nothing has played in this test, so going to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneNotificationAndAlarmThroughThePermissionDialogs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the write-settings app op errored, setting a ringtone first needs the user to allow
        // it in system settings.
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click reach the screen, which then starts the settings screen
        // for a result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result comes back, so the screen moves on to the storage
        // permission request.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(host.app).grantPermissions(storage);
        // Robolectric does not answer the permission request itself, so the grant is delivered to
        // the screen by hand.
        screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[SetRingtoneService null]", host.runServices().toString());

        // With both permissions now held, these two entries need no dialogs. All three defaults
        // then point to the media row titled Intro.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            // Each default URI is queried and its title read; the try block closes the cursor.
            try (Cursor sound = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, type),
                    null, null, null, null)) {
                assertTrue(sound.moveToFirst());
                assertEquals("Intro", sound.getString(sound.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            }
        }

        // Row 2 is a live stream, which the screen refuses as a ringtone with a toast.
        contextMenu(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    /** Selects an entry of the group for the track, and returns the services it started. */
    private String select(int group, int index) throws Exception {
        // A PopupMenu's menu supplies a MenuItem carrying the group and the track index as its id,
        // without opening a real context menu.
        assertTrue(screen.onContextItemSelected(new PopupMenu(screen, null).getMenu().add(group, index, 0, "entry")));
        return host.runServices().toString();
    }

    @Test
    public void cacheGroupsReachTheCacheAndTheSyncFollowsThePlayer() throws Exception {
        String episode = StandInServer.url("/media/episode1.mp3");
        // For Evening, group 12 downloads the track and pins it; group 19 removes the file and
        // unpins it.
        assertEquals("[FileDownloader null, AudioCacheSaver null]", select(12, 1));
        assertTrue(host.cache.getCacheItem(EVENING).pinned);
        String path = host.cache.getFilePath(EVENING);
        select(19, 1);
        assertFalse(new File(path).exists());
        assertFalse(host.cache.getCacheItem(EVENING).pinned);

        // Downloads, then plays the downloaded file through the play intent it was handed.
        assertEquals("[FileDownloader null, AudioService PLAY, AudioCacheSaver null]", select(11, 1));
        assertTrue(host.player.isPlaying() && !host.player.isStreaming());
        assertEquals("Evening", host.player.getTrackTitle());
        // Group 16 pauses, 18 resets the stored progress from 900 to 0, 17 stops, and 14 plays
        // again.
        select(16, 1);
        assertTrue(host.player.isPaused());
        host.cache.setProgress(EVENING, 900);
        select(18, 1);
        assertEquals(0, host.cache.getCacheItem(EVENING).progress);
        select(17, 1);
        assertFalse(host.player.hasTrack());
        select(14, 1);
        assertTrue(host.player.isPlaying());

        // Coming back to the screen syncs the cache with the player: the playing entry, and a
        // pinned entry whose file is gone.
        host.cache.setDownloaded(episode, true);
        // Stopping and restarting the activity, with services run after each step, is what
        // triggers the sync.
        controller.pause().stop();
        host.runServices();
        controller.restart().resume();
        host.runServices();
        // Evening is playing, so its entry becomes PLAYING and stays pinned.
        assertEquals(CacheItem.CacheState.PLAYING, host.cache.getCacheItem(EVENING).state);
        assertTrue(host.cache.getCacheItem(EVENING).pinned);
        assertFalse(host.cache.getCacheItem(episode).pinned);
    }

    @Test
    public void trackInfoPiecesShowTheDialogOrTheFailure() throws Exception {
        AudioItem stream = new AudioItem("Garden Radio", "Live.", StandInServer.url("/stream"), AudioItem.Source.LIVE_STREAM);
        // The listener is fed by hand, first with progress statuses and then with a parsed status
        // page, so no network request is made.
        Audio464187_RemoteInfoListener remote = new Audio464187_RemoteInfoListener(screen, stream);
        remote.onProgressStatus("no page", -2);
        remote.onProgressStatus("no page", -1);
        // After the -1 status, the page text is kept as lastBadHtml.
        assertEquals("no page", screen.lastBadHtml);
        // The page's comma fields end with the song title, which lands after the blank line in the
        // title text.
        remote.onResult(ShoutcastInfo.fromStatusPage("<body>3,1,4,32,2,128,Song</body>"));
        // Idling the main looper lets the dialog show before its fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Garden Radio\n\nSong", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Online"));

        AudioItem intro = new AudioItem("Intro", "A short welcome.", "intro.mp3", AudioItem.Source.ASSET);
        new Audio464187_ShowTitleAndDescription(screen, intro).run();
        // Before any tags arrive, the artist and stream fields show dashes.
        assertEquals(Arrays.asList("Intro", "-", "-", "A short welcome."), Arrays.asList(info(R.id.title_text),
                info(R.id.artist_text), info(R.id.shoutcast_text), info(R.id.description_text)));
        TrackInfo tags = new TrackInfo();
        tags.artist = "Vegedream";
        tags.album = "Garden Sounds";
        tags.year = "2019";
        // The tag callback fills artist, album and year into the dialog already shown.
        new Audio464187_TagInfoCallback(screen, intro).onInfoLoaded(tags);
        assertEquals(Arrays.asList("Vegedream", "Garden Sounds", "2019"),
                Arrays.asList(info(R.id.artist_text), info(R.id.album_text), info(R.id.year_text)));
        new Audio464187_ShowInfoError(screen).run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
