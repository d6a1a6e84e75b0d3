/*
 * A screen that lists a playlist, plays a tapped track and shows a track's info. onCreate asks
 * Audio464185_PlaylistManager to load PLAYLIST_FILE. The receiver registered in onStart takes the
 * manager's current playlist into the adapter, or on NOT_LOADED sends an EXPAND request built from
 * the resource arrays. A tap hands the playlist to the bound AudioService. The context menu's info
 * item shows wait dialog 3, whose preparation starts a metadata task chosen by the item's source;
 * the result fills the trackInfo fields that refreshInfoViews copies into dialog 2. The receiver
 * and the service binding live from onStart to onStop.
 */
package com.telsaria.vegedream.frrrgshg;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The second audio screen: its playlist comes through Audio464185_PlaylistManager (loaded from its
 * file, or expanded from the resource arrays and saved on a first start), a tap plays a track
 * through AudioService, and the context menu shows a track's info.
 */
public class Audio464185 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Passed to both the load request in onCreate and the expand request, whose
     * SAVE_AFTER_EXPANDING flag asks that the expanded playlist be written under this name.
     */
    private static final String PLAYLIST_FILE = "Audio464185_playlist.json";
    /**
     * Prefix of the expand request's extra keys; each key is this prefix plus a name such as
     * FILENAME or FILES_RES_ID.
     */
    private static final String EXTRA = "com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.";

    /**
     * Created on the thread that builds the activity, so posted runnables run there after the
     * current callback returns.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistAdapter adapter;
    /**
     * Set only by the receiver, so it stays null until a playlist broadcast arrives; the click and
     * menu handlers check it for null.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's reference when the connection comes up; serviceBound keeps onStart
     * from binding twice and tells onStop whether to unbind.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private View trackInfoView;
    /**
     * The item picked from the context menu, held until onPrepareDialog for dialog 3 starts its
     * load and clears it.
     */
    private AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    private BackgroundLoader infoTask;
    /** The stream whose status could not be had: its info shows without asking again. */
    volatile String lastMetadataSource;
    /**
     * Values for the info dialog, set by the result handlers and read by refreshInfoViews: a null
     * or empty value hides its section, and the title falls back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set before updateInfoLayout so the new info scrolls to the top; the info dialog's OK button
     * clears it.
     */
    boolean showingTrackInfo;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the binder to be a ServiceBinder whose reference holds an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio464185_activity_title);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This activity is passed three times, as the context and as the click and context-menu
        // listeners.
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio464187);
        recyclerView.setAdapter(adapter);
        // Loading runs in the service; the outcome comes back as one of the broadcasts the
        // receiver listens for.
        startService(Audio464185_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it isn't running.
        if (!serviceBound) {
            bindService(new Intent("com.telsaria.vegedream.frrrgshg.audio.action.START", null, this,
                    AudioService.class), playerConnection, BIND_AUTO_CREATE);
        }
        // NOT_LOADED starts expansion; LOADED and EXPANDED both make the receiver take the
        // manager's current playlist.
        IntentFilter filter = new IntentFilter(Audio464185_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio464185_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio464185_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // An intent matches only if the filter lists each of its categories, so broadcasts
        // carrying CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is made on each start and unregistered in onStop, so no playlist reaches
        // the adapter while the screen is stopped.
        playlistReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        // serviceBound is cleared here because onServiceDisconnected is not called for a
        // deliberate unbind.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a metadata task that is still running before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        super.onDestroy();
    }

    /** The saved playlist wasn't had: the resource playlist is expanded and saved. */
    private void expandPlaylist() {
        // A new playlist with a fixed id and this class as owner becomes the manager's current one
        // before the EXPAND request, which gets the four resource array ids.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio464185/playlist_464185";
        builder.ownerClass = getClass().getName();
        Audio464185_PlaylistManager.setCurrentPlaylist(builder.build());
        // The action is the manager's prefix plus action.EXPAND; the EXPANDED broadcast that
        // follows is caught by the receiver.
        Intent intent = new Intent(Audio464185_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio464185_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio464185_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio464185_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio464185_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio464185_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onItemClick(int index) {
        // Taps that come before the playlist or service exists, or that give an index outside the
        // playlist, are ignored.
        if (playlist != null && playlist.isValidIndex(index) && audioService != null) {
            audioService.setPlaylist(playlist);
            // playIndex goes back to 0 while the tapped index travels as the TRACK_INDEX extra; a
            // tap on row 4 sends 4.
            audioService.playIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Nothing is added when there is no playlist or getItem gives null.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's item, and the item id carries the track index that
            // onContextItemSelected reads back; row 2 adds an item with id 2.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null && playlist.isValidIndex(item.getItemId())) {
            pendingItem = playlist.getItem(item.getItemId());
            // Only the wait dialog is shown here; the load starts in onPrepareDialog, which runs
            // each time dialog 3 is shown.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept in trackInfoView so refreshInfoViews can fill it later as well as
            // now.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).create();
        } else if (id == 3) {
            // Dialog 3 is an indeterminate wait; cancelling it cancels the running task.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each showing of dialog 2 refills its views from the current fields.
        if (id == 2) {
            refreshInfoViews(this);
        } else if (id == 3 && pendingItem != null) {
            loadTrackInfo(pendingItem);
            // Cleared after the load starts, so showing dialog 3 again without a new pick starts
            // nothing.
            pendingItem = null;
        }
    }

    /**
     * A live stream's status, an asset's or a file's tags, then the info dialog; a stream whose
     * status could not be had shows its title and description at once.
     */
    private void loadTrackInfo(final AudioItem item) {
        // The post defers the work until after onPrepareDialog returns and dialog 3 is shown, so
        // removeDialog(3) finds it.
        if (!item.hasUrl() || item.url.equals(lastMetadataSource)) {
            handler.post(new ShowTitleAndDescription(this, item));
            return;
        }
        // A remote task's completion is ignored here because RemoteInfoListener delivers its
        // result; results of the other tasks are cast to TrackInfo and shown through
        // TagInfoCallback.
        LoaderListener listener = new LoaderListener() {
            @Override
            public void onLoadComplete(BackgroundLoader loader) {
                if (!(loader instanceof RemoteMetadataTask)) {
                    new TagInfoCallback(Audio464185.this, item).onInfoLoaded((TrackInfo) loader.getResult());
                }
            }

            @Override
            public void onLoadCancelled(BackgroundLoader loader) {
                // A cancelled load only removes the wait dialog.
                removeDialog(3);
            }

            @Override
            public void onLoadError(BackgroundLoader loader, Exception error) {
                new ShowInfoError(Audio464185.this).run();
            }
        };
        // Each branch stores its task in infoTask before starting it, so a cancel can reach it.
        if (item.source.isLiveStream()) {
            RemoteMetadataTask task = new RemoteMetadataTask(listener, new RemoteInfoListener(this, item));
            infoTask = task;
            task.execute(item.url);
        } else if (item.isAsset()) {
            try {
                LocalMetadataTask task = new LocalMetadataTask(listener);
                infoTask = task;
                // The asset path is built from the playlist's folder; openFd throws IOException
                // for a missing or compressed asset.
                task.execute(getAssets().openFd(item.assetPath(playlist.folder)));
            } catch (IOException e) {
                // Posted like the no-URL case, so the toast replaces dialog 3 after it is shown.
                handler.post(new ShowInfoError(this));
            }
        } else {
            FileMetadataTask task = new FileMetadataTask(listener);
            infoTask = task;
            task.execute(item.url);
        }
    }

    /** A live stream's info: its title with the stream's, and the stream's figures. */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The wait dialog is closed and every field is cleared, so artist, album and year stay
        // null and their sections are hidden.
        removeDialog(3);
        clearPreviousInfo(this);
        String newline = System.getProperty("line.separator");
        // The stream's title is added after a blank line only when it is non-empty: item "Radio"
        // with stream title "Song" gives "Radio", two line separators, then "Song".
        trackInfoTitle = info != null && info.getTitle().length() > 0
                ? item.title + newline + newline + info.getTitle() : item.title;
        trackInfoShoutcast = info != null ? info.describe(this) : "";
        trackInfoDescription = item.description;
        refreshInfoViews(this);
        showingTrackInfo = true;
        updateInfoLayout(this);
        showDialog(2);
    }

    /** Blanks the track info before new values are filled in. */
    static void clearPreviousInfo(Audio464185 owner) {
        owner.trackInfoTitle = null;
        owner.trackInfoArtist = null;
        owner.trackInfoAlbum = null;
        owner.trackInfoYear = null;
        owner.trackInfoShoutcast = null;
        owner.trackInfoDescription = null;
    }

    /** Fills the info dialog's views, once it exists: a section shows only with a value. */
    static void refreshInfoViews(Audio464185 owner) {
        // Before dialog 2 is first created there is no view; the fields wait for the next
        // onPrepareDialog.
        View view = owner.trackInfoView;
        if (view == null) {
            return;
        }
        String title = owner.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
                ? title : owner.getString(R.string.track_has_no_title));
        // Each row holds the heading, line and text ids of one section, in the same order as
        // values, and the whole row is shown or hidden together: a year of "" hides all three year
        // views.
        int[][] sections = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};
        String[] values = {owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoYear,
            owner.trackInfoShoutcast, owner.trackInfoDescription};
        for (int i = 0; i < sections.length; i++) {
            boolean shown = values[i] != null && values[i].length() > 0;
            for (int section : sections[i]) {
                view.findViewById(section).setVisibility(shown ? View.VISIBLE : View.GONE);
            }
            ((TextView) view.findViewById(sections[i][2])).setText(values[i]);
        }
    }

    /** New track info starts at the top. */
    static void updateInfoLayout(Audio464185 owner) {
        // Nothing happens before the info is shown or before its view exists.
        if (owner.showingTrackInfo && owner.trackInfoView != null) {
            owner.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Local broadcasts are delivered on the main thread; NOT_LOADED starts expansion, and any
     * other matched action takes the manager's current playlist if there is one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio464185_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio464185_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio464185_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    }

    /**
     * Passes remote metadata results for one item back to its owner.
     */
    static final class RemoteInfoListener implements RemoteMetadataTask.Listener {

        final Audio464185 owner;
        final AudioItem item;

        RemoteInfoListener(Audio464185 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public void onResult(ShoutcastInfo result) {
            // showTrackInfo shows the info dialog even for a null result, with the item's own
            // title.
            owner.showTrackInfo(item, result);
        }

        @Override
        public void onProgressStatus(String status, int errorOrProgress) {
            // Only codes -3 and -1 keep the status text; other values are ignored.
            if (errorOrProgress == -3 || errorOrProgress == -1) {
                // loadTrackInfo compares this value with an item's url to skip the remote load
                // next time.
                owner.lastMetadataSource = status;
            }
        }

    }

    /**
     * Shows a local task's tag info in dialog 2; the shoutcast section is always blank here.
     */
    static final class TagInfoCallback implements TrackInfoCallback {

        final Audio464185 owner;
        final AudioItem item;

        TagInfoCallback(Audio464185 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        @Override
        public void onInfoLoaded(TrackInfo info) {
            // Dialog 3 is dismissed before dialog 2 is shown.
            owner.removeDialog(3);

            // Old values are cleared first; a null info leaves artist, album and year as empty
            // strings, never null.
            Audio464185.clearPreviousInfo(owner);

            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            Audio464185.refreshInfoViews(owner);
            owner.showingTrackInfo = true;
            // Runs after showingTrackInfo is set, so the layout sees the flag.
            Audio464185.updateInfoLayout(owner);
            owner.showDialog(2);
        }

    }

    /**
     * Used when no load is started: it shows only the item's title and description.
     */
    static final class ShowTitleAndDescription implements Runnable {

        final Audio464185 owner;
        final AudioItem item;

        ShowTitleAndDescription(Audio464185 audio, AudioItem audioItem) {
            owner = audio;
            item = audioItem;
        }

        /**
         * Used when no track info is available: only the item's title and description are shown.
         */
        public void run() {
            owner.removeDialog(3);

            Audio464185.clearPreviousInfo(owner);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            Audio464185.refreshInfoViews(owner);
            owner.showingTrackInfo = true;
            // Runs after showingTrackInfo is set, so the layout sees the flag.
            Audio464185.updateInfoLayout(owner);
            owner.showDialog(2);
        }

    }

    /**
     * Runs both when an asset can't be opened and when a metadata task reports an error.
     */
    static final class ShowInfoError implements Runnable {

        final Audio464185 owner;

        ShowInfoError(Audio464185 audio) {
            owner = audio;
        }

        public void run() {
            // Replaces the waiting dialog with a long toast instead of the info dialog.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
