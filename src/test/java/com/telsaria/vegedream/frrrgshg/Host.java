package com.telsaria.vegedream.frrrgshg;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Plays the system's part for the app under Robolectric: it binds the player and the cache, runs
 * the services the app starts, and tells what a screen shows.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;

    Host() throws Exception {
        StandInServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dropReceivers();
        AudioCacheService.registerCache(AudioCacheMap.SHARED_FILE, null);
        // Every track lasts 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(binds[0],
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(binds[1],
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** LocalBroadcastManager is a process-wide singleton: drops the receivers of earlier tests. */
    static void dropReceivers() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** How the screens bind the player and the cache: Robolectric lists these as started too. */
    private final Intent[] binds = {
        new Intent("com.telsaria.vegedream.frrrgshg.audio.action.START", null, app, AudioService.class),
        new Intent(app, AudioCacheService.class)};

    /** Starts a screen and runs what it starts; returns what it asked of its playlist manager. */
    String open(ActivityController<?> screen) throws Exception {
        screen.setup();
        List<String> started = runServices();
        started.removeIf(service -> !service.contains("_PlaylistManager "));
        return started.toString();
    }

    /** Runs one started intent service the way the system would. */
    static void run(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Object service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Runs the services started since, until none is left, and returns their names. */
    List<String> runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (next.filterEquals(binds[0]) || next.filterEquals(binds[1])) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, 1);
            } else {
                run(next);
            }
            String action = String.valueOf(next.getAction());
            started.add(name.substring(name.lastIndexOf('.') + 1) + " " + action.substring(action.lastIndexOf('.') + 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    static View row(Activity screen, int index) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return rows.getLayoutManager().findViewByPosition(index);
    }

    /** Long-presses a row, picks an entry of its context menu and runs the services it starts. */
    void contextMenu(Activity screen, int index, int entry) throws Exception {
        assertTrue(row(screen, index).performLongClick());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (screen.getString(entry).equals(String.valueOf(entries.getItemAtPosition(i)))) {
                entries.performItemClick(entries.getChildAt(i), i, entries.getItemIdAtPosition(i));
            }
        }
        runServices();
    }

    /** A text of the latest dialog, "-" when it is hidden. */
    static String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE
                ? ((TextView) view).getText().toString().replace(System.lineSeparator(), "\n") : "-";
    }

    private static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    /** The screen's title, its rows (* marks the current track) and its music controls, if any. */
    static String describe(Activity screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        StringBuilder shown = new StringBuilder(screen.getTitle() + " (" + rows.getAdapter().getItemCount()
                + " tracks)\n");
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            shown.append(row.isActivated() ? "* " : "  ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
        }
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        if (seekBar == null) {
            return shown.toString();
        }
        shown.append("[").append(text(screen, R.id.track_title)).append("] ")
                .append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total))
                .append(seekBar.isEnabled() ? " seek bar at " + seekBar.getProgress() : " seek bar off")
                .append(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? ", pause" : ", play")
                .append('\n');
        return shown.toString();
    }
}
