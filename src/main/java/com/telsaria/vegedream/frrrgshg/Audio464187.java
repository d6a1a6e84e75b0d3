/*
 * Shows a playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and plays them through a bound AudioService. onStart binds the player and cache
 * services and registers local broadcast receivers for player state, ringtone results and playlist
 * manager events; onStop saves the playlist and undoes the binds and registrations. The playlist
 * is either built straight from resource arrays in onCreate or loaded and expanded by the
 * Audio464187_PlaylistManager service, whose broadcasts swap it in and hand it to the player.
 * Long-pressing a track offers ringtone, notification or alarm sound (after permission checks),
 * sharing, download handling or a track info dialog filled by background metadata loaders. A
 * background task keeps the cache service's per-track states in line with the files on disk and
 * with what the player is doing.
 */
package com.telsaria.vegedream.frrrgshg;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so every button tap, row tap and long press
 * comes back into the methods of this class.
 */
public class Audio464187 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean rotationEnabled = true;
    /**
     * Shared by all instances; in the code shown it is only asked whether the current theme is the
     * "material" one, in isParentReachable.
     */
    private static AndromoActivity.ThemeHelper appHelper = new AndromoActivity.ThemeHelper();
    /**
     * Background colour of the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when a swatch colour other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text put in the track title view. It is kept even when the view is missing, saved under
     * "StatusText" and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Nearly every method checks it for null
     * first, because the bind is asynchronous and the screen must work before the service is
     * connected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between onServiceConnected and onServiceDisconnected of cacheConnection, or until
     * onStop unbinds; guards against binding the cache service twice.
     */
    private boolean cacheBound;
    /**
     * May be null when the cache service is not connected; several context menu actions then fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Running cache reconciliation task, started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Root view of the track info dialog (id 2), kept so the info fields can be filled and the
     * scroll position read or reset after the dialog exists.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied when
     * the description is shown; new info starts at 0.
     */
    int trackInfoScrollY;
    /**
     * These track info fields are what fillTrackInfoViews shows. They survive recreation through
     * the saved-state bundle and are filled by setTrackInfo.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; saved as
     * "GettingTrackInfo" so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Metadata loader currently running. Loader callbacks compare themselves against it and do
     * nothing when they no longer match, so results of a superseded or cancelled loader are
     * ignored.
     */
    BackgroundLoader infoTask;
    /**
     * Set to the html of the last live-stream metadata load that gave no result; isNewBadHtml
     * compares an item URL with it to choose between fetching again and showing empty info at
     * once. Volatile so a write from one thread is seen by another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is built by the playlist manager (load or expand) instead of directly
     * from resources; decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the service and the playlist are available, then the
     * flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view shows expand progress; null until the options menu
     * is built or when the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu starts the progress then.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be open; cleared by its OK button and by
     * cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheServiceRef;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo and it is later passed to
     * AppInfo.getAppName for the share text.
     */
    int accentThemeColor = -1;
    /**
     * Request code of a ringtone, notification or alarm action waiting for a permission answer,
     * and the track it applies to; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours for the controls, replaced by applyToolbarTheme once the theme or toolbar
     * swatch is known.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound follows the player connection; bindRequested is set as soon as bindService is
     * called, so onStart does not bind again while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action; each starts true, and
     * onCreateContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Which visibility the next blink tick sets on the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread even when the
     * poster is a loader callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no autoplay. It is
     * consumed once, either in onServiceConnected or in refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the player service; connecting reconciles this screen's playlist with the one the
     * service already holds and then carries out any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through its reference field; audioService can still
            // be null after this, so every following step checks it.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons from the service now that its state
            // can be read.
            updatePlaybackUi();
            // A paused player on this playlist makes the current time blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Both playlists are compared before any playback starts, so the service's current
            // track and state are kept when the same list is already loaded there.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance so both share one object with the service's current
                    // index and state, and the adapter is pointed at it too.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit autoplay track wins over autoPlayPending; both are cleared after use
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed from stored preferences, which may differ from what the icons
            // showed before the service was known.
            syncModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays set, so onStart will not bind
            // again until onStop resets both.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio464187_cache.dat");
            // A new task is built on every connect, since an AsyncTask instance can only be
            // executed once.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio464187.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };
    /**
     * Tick action of the blink timer: each call flips the current-time label between shown and
     * hidden, as long as that label has been found.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkVisible) {
                    // INVISIBLE keeps the layout space, so the time label blinks without moving
                    // its neighbours.
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress poller: reads the position from the service, moves the seek bar and label, and
     * posts itself again after 1000 ms only while the service is playing, so polling stops by
     * itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report; the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    // updatePlaybackUi starts this loop again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for one item. With a title, album, artist and year are
     * put in brackets in that order, each only when non-empty: title "Song", album "A", no artist,
     * year "1999" gives "Song (A, 1999)"; no album but artist "B" gives "Song (B, 1999)". When the
     * item has a URL it follows after a space. Without a title the URL alone is used. A null item
     * gives an empty text, still wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are only added when at least one of album, artist or year is present; a
                // bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the selected track as ringtone, notification or alarm sound once storage write
     * permission is granted. The request code and track are stored first, because the permission
     * dialogs finish later in their own callbacks, which read them back.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Storage permission is needed before the service is asked to set the sound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the app's own confirm dialog
            // explains why before the system request is made; OK asks again with the stored
            // request code, anything else clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio464187.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system request is made directly, and
            // onRequestPermissionsResult finishes the action with the same request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the same
        // values getTypeLabel accepts. onRequestPermissionsResult uses the same mapping.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The action has been carried out, so nothing is left pending.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, passing maxAge as
     * the MAX_AGE_MILLISECS extra. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.action.LOAD", null, this,
                Audio464187_PlaylistManager.class);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.FILENAME", "Audio464187_playlist.json");
        intent.putExtra("com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for one item. When stream info with a non-empty title is given,
     * the title becomes the item title, two line separators and the stream title, e.g. "Song",
     * blank line, "Live Show"; the stream description goes into the shoutcast field. Artist, album
     * and year are always blanked here; the description comes from the item.
     */
    void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = info.getTitle().length() > 0 ? item.title + newline + newline + info.getTitle() : item.title;
            trackShoutcast = info.describe(this);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called when a metadata loader finishes. It clears the loader and pending item at once, then
     * posts the UI switch to the main thread: close the progress dialog, fill the info, start at
     * the top and open the info dialog.
     */
    final void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one and onPrepareDialog starts a new loader.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the plain tint; SHUFFLE keeps the current drawable and
     * colours it with the accent; any other mode resets to the plain icon.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
     * stores the choice under "PLAYLIST_MODE" and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
            // The service's playlist is shuffled only when it does not hold the same items as this
            // screen's already shuffled playlist, which also covers both being one object after
            // onServiceConnected, so the order is not shuffled twice.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameItems(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS show the repeat icon and ONE_TRACK the repeat-one icon; OFF is tinted
     * plainly, the other two take the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service and to this screen's playlist, updates the icon, stores
     * it under "REPEAT_MODE" for getRepeatMode and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel both call the same click listener, which tells them apart by the button id;
     * dismissing the dialog in another way goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service is
     * playing this screen's playlist. The buttons are looked up lazily because they come from the
     * inflated controls stub.
     */
    private void updateControlButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A cached file only counts while the cache service is connected and the path names an
     * existing file; a null or empty path is false.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * True for a non-null URL that differs from the last stored html value, false for null.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Opens the system "modify system settings" page for this package with request code 50 after
     * the user confirms; onActivityResult then resumes the pending action. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telsaria.vegedream.frrrgshg"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while trying to keep the track it is on. If the
     * service's playlist is not this screen's current one but matches the new list, the current
     * index is carried over: the service's index is used when it still points at the service's
     * current item, otherwise the current item is searched in the new list, first as an item and
     * then by URL. Example: current item at URL u, new list has u at index 5, so setCurrent(5). A
     * service playlist matching neither returns without changing anything.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearListeners();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrent(index);
                    }
                }
                // The new playlist takes over the player's state so the list shows the correct
                // playing or paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // One Toast is kept and reused. A new message replaces the text of the current
                // toast instead of queueing another.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the controls. color -1 means derive the accent from the toolbar theme, and when no
     * toolbar theme is set accentColor keeps its earlier value. The tint is the accent, or a tint
     * derived from the toolbar theme and the accent when that theme exists. Play, pause, previous,
     * next, title and both times take the accent; the shuffle and repeat icons take the tint.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.accentFor(ThemeUtils.themeFor(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.tintFor(ThemeUtils.themeFor(this, toolbarTheme), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and a phone
     * radio for the ringtone type; the first failing check shows its own toast. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the type, and reports
     * back by broadcast.
     */
    private void setRingtone(int trackIndex, int type) {
        // Any other state than mounted means external storage cannot hold the sound file.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // The type label in the message comes from getTypeLabel, so type must be
                        // one of the three sound types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone is refused on devices without a phone radio. Notification and
                    // alarm sounds are still allowed.
                    if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telsaria.vegedream.frrrgshg.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.telsaria.vegedream.frrrgshg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.telsaria.vegedream.frrrgshg.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this one.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Makes index the current track and asks the service to play it. The service is given this
     * screen's playlist first, so the TRACK_INDEX extra refers to the same list. Nothing happens
     * when the adapter has no item at that index or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrent(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and refresh
            // the title from the service.
            trackTitleView = null;
            // If the service is not bound yet, playback UI is refreshed from onServiceConnected
            // instead.
            if (!serviceBound) {
                bindRequested = true;
                // The play intent doubles as the bind intent.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Looked up on first use; the blink timer and the progress poller also use this cached view.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Maps a RingtoneManager type to its display label, e.g. TYPE_ALARM to the alarm_sound string.
     */
    private String getTypeLabel(int type) {
        int labelRes;
        // Only the ringtone, notification and alarm types are valid. Anything else throws
        // IllegalArgumentException, so callers must pass one of these.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    /**
     * statusText is updated even if the view is not found, so the value still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
     * playlist carrying the id, the stored shuffle and repeat modes and the owner class is handed
     * over through setCurrentPlaylist, and SAVE_AFTER_EXPANDING asks for the result to be written
     * to the JSON file. Refresh progress runs until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio464187_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio464187/playlist_891238_702461_464187";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.mode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio464187_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio464187_track_files);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio464187_track_titles);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio464187_track_descriptions);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio464187_track_types);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.FILENAME", "Audio464187_playlist.json");
        intent.putExtra("com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the list adapter the first time, or points the existing one at the current playlist,
     * then scrolls to the "listIndex" saved by savePlaybackState and handles any autoplay request
     * left over.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio464187));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own store, separate from the file getPrefs opens,
        // which holds the shuffle and repeat modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: the service is active, or it is paused
                // on a different playlist. Playback only starts then, so a paused list that
                // matches is not restarted.
                if (audioService.isActive() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not played.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named store for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telsaria.vegedream.frrrgshg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name. The playlist and
     * service fallbacks are only used when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: stored value, SEQUENTIAL by default, fallbacks only without
     * preferences.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.PlaylistMode mode;
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.mode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex" (0 when none is fully visible, where the
     * layout manager gives -1), and with a playlist also its player state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most playback UI: true only when the service is connected and holds a playlist
     * that matches this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; without the item yet,
     * the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Puts the seek bar and current time back to zero, looking the bar up if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Also clears any remembered request, so a menu built later does not start progress.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is found again on each call
     * because onStop clears it. While the service plays this screen's playlist, the bar is enabled
     * and set to the track's duration and position, progress polling starts if playing, and user
     * drags seek; otherwise everything is reset to the no-track state.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when there is no cached view, no
                    // status or only the no_track placeholder, so a message such as an error text
                    // is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setTimeCurrent(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags act, and they seek only
                // while this playlist is playing, though the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updateControlButtons(audioService.isPlaying());
                return;
            }
            // Idle state: the bar is disabled, times read 0:00, the title shows no_track, blinking
            // stops and the list is redrawn to drop any playing marker.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updateControlButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is passed through setCurrentPlaylist instead of the intent before SAVE is sent
     * for the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.action.SAVE", null, this,
                Audio464187_PlaylistManager.class);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.FILENAME", "Audio464187_playlist.json");
        Audio464187_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the label back to VISIBLE, so it is never left hidden halfway
        // through a blink.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes both indicators from the stored modes.
     */
    private void syncModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. The group id names the action and the item id
     * carries the track index, which onContextItemSelected reads back. Group 6 is track info, 1 to
     * 3 match the ringtone, notification and alarm request codes, and 4 is share. Nothing is added
     * for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices without a phone radio, matching the check
            // in setRingtone.
            if (ringtoneAllowed && hasCellularService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio464187_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names are read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation depends on whether the app uses its "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return appHelper.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system settings page opened by
     * requestWriteSettingsPermission. With permission now granted, the pending action goes on to
     * the storage permission check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the service this screen's playlist and starts the
     * current index, or 0 without a playlist. Previous and next go to the service only when it is
     * playing this playlist; otherwise they just move the local selection and redraw the list
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // PLAYER_TYPE is sent as 0 here, as in the other play and bind intents.
                    intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: the group id picks the action and the item id is the track
     * index. An item id of -1 goes to super. Group 6 stores the item and opens the progress
     * dialog, whose onPrepareDialog starts the metadata loader.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // The label lets the inner switch leave the outer one: "break groups" goes
                // straight to the final return true, while a plain break inside the inner switch
                // only leaves that switch and falls into the analytics calls before returning
                // true.
                groups:
                switch (groupId) {
                    // For groups 1 to 3 write-settings permission comes first, then storage
                    // permission in checkPermissionAndSetRingtone; turned-off entries fall through
                    // to the final return true.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            // Share: the item's text, or a generic listening_to text with the app
                            // name when it is empty, goes out as a plain-text ACTION_SEND.
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildNowPlayingText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentThemeColor))
                                            : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Downloads a remote, non-live track and plays it afterwards. The play
                            // intent targets AudioService and carries the index, owner class,
                            // manager action prefix, title and a PendingIntent that reloads the
                            // playlist JSON. Separate request codes from IdGenerator keep the two
                            // PendingIntents from replacing each other, since PendingIntents that
                            // differ only in extras are treated as the same.
                            case 11:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isRemote() && !selected.source.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist current = playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.telsaria.vegedream.frrrgshg.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.PLAYER_TYPE", 0);
                                        if (current != null) {
                                            playIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.PLAYLIST_ID", current.ownerClass);
                                        }
                                        playIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio464187_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio464187_PlaylistManager.createLoadIntent(this,
                                                "Audio464187_playlist.json");
                                        playIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A connected cache service is called directly;
                                            // otherwise the same request goes to AudioCacheService
                                            // as a DOWNLOAD intent with AUTOPLAY set and the play
                                            // PendingIntent attached.
                                            if (cacheService != null) {
                                                cacheService.downloadAudio(selected.url, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.telsaria.vegedream.frrrgshg.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI", selected.url);
                                            downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Same filter as group 11, but the download does not play afterwards.
                            case 12:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isRemote() && !selected.source.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.requestDownload(selected.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.telsaria.vegedream.frrrgshg.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI", selected.url);
                                        downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling a download needs the cache service connected; there is no
                            // intent fallback.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        cacheService.cancelDownload(selected.url);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both ids simply play the track and reach the analytics calls through
                            // the plain break.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause and stop only act when the service plays this playlist and the
                            // track is playable; playIndex and autostart are reset first, as
                            // elsewhere before sending a command.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                                    audioService.playIndex = 0;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                                    audioService.playIndex = 0;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Resets a track's progress: if the service plays this playlist the
                            // player seeks to 0, and the cache's stored progress for the track URL
                            // is set to 0 when the cache service is connected. The list is only
                            // redrawn when something changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                                        audioService.playIndex = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.urlAt(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.urlAt(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached file of the track, directly or through a DELETE
                            // intent when the cache service is not connected.
                            case 19:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCache(selected.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.telsaria.vegedream.frrrgshg.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI", selected.url);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen. The controls stub is inflated before any button lookup, click listeners
     * are attached, saved track info and flags are restored, and the playlist is either requested
     * from the manager or built from resources here. While the manager is still loading or
     * expanding, nothing is requested and the broadcasts deliver the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio464187_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With no id the inflated layout keeps the id from its own root.
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip relayout on adapter
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentThemeColor == -1) {
            accentThemeColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo also becomes true when a fetch was in progress, i.e. a pending
            // item was saved.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved status text is shown at once, before any service state is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Autoplay of track 0 is never requested on a fresh create; only an explicit
        // "AutoPlayTrack" index is used.
        autoPlayPending = false;
        if (!Audio464187_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.fromResources(this, R.array.Audio464187_track_types,
                    R.array.Audio464187_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist may be up to 86400000 ms (one day) old in normal start-up; when
                // the track info dialog was showing or being fetched, 0 is passed as the maximum
                // age instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Fixed playlist: built straight from the four resource arrays with the stored
                // modes, so it is ready without waiting for a broadcast.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio464187/playlist_891238_702461_464187";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio464187_track_files,
                        R.array.Audio464187_track_titles,
                        R.array.Audio464187_track_descriptions,
                        R.array.Audio464187_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.mode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy the flags are computed again; after
            // recreation the restored values stand.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.fromResources(this, R.array.Audio464187_track_types,
                        R.array.Audio464187_track_files);
            }
            if (Audio464187_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme derive the colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress shown
     * while info is fetched. showDialog builds each once and calls onPrepareDialog on every show;
     * removeDialog discards one so it is built again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so fillTrackInfoViews and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running loader and forgets the pending
                // item; removeDialog only runs when a loader existed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh items, and starts refresh progress
     * that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without needRefresh the refresh item is removed and refreshItem cleared, so later
        // progress requests only set the flag.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the loader stops its callbacks from matching infoTask, and the service reference
     * is dropped.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices need a playlist; shuffle choices apply the mode but
     * report the item as not handled, so super.onOptionsItemSelected also gets them. Refresh saves
     * the list position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.share) {
            String text = "";
            // Share text comes from the service when it has a track (title unless it is the
            // no_track placeholder, then the URL), otherwise from this screen's current item, and
            // finally a generic text with the app name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + current.url;
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, accentThemeColor)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else {
            handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Blanks the track info before new values are filled in.
     */
    static void clearPreviousInfo(Audio464187 owner) {
        owner.trackTitle = null;
        owner.trackArtist = null;
        owner.trackAlbum = null;
        owner.trackYear = null;
        owner.trackShoutcast = null;
        owner.trackDescription = null;
    }

    /**
     * New track info starts at the top: an open info dialog scrolls there at once.
     */
    static void updateInfoLayout(Audio464187 owner) {
        owner.trackInfoScrollY = 0;
        if (owner.showingTrackInfo && owner.trackInfoView != null) {
            owner.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Fills the track-info dialog's views from the track info fields, once the dialog exists.
     */
    static void refreshInfoViews(Audio464187 owner) {
        owner.fillTrackInfoViews();
    }

    /**
     * Fills the track info dialog only while it is shown and its view exists. Each section,
     * artist, album, year, stream info and description, shows its heading, divider and text only
     * when the text is non-empty and hides all three otherwise. An empty title shows
     * track_has_no_title.
     */
    private void fillTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll position is posted, so it runs after the new description
                    // text is laid out; it is only reapplied in this branch.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
    }

    /**
     * Each show of dialog 2 refills the info views. Each show of dialog 3 starts a loader for the
     * pending item: live streams use the remote loader unless the URL equals the last stored html
     * value, in which case empty stream info is shown at once; assets use the local loader on an
     * asset descriptor; anything else uses the file loader on the URL. Without a pending item the
     * dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            refreshInfoViews(this);
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        LoaderListener remoteListener = new LoaderListener() {
                            @Override
                            public final void onLoadComplete(BackgroundLoader loader) {
                                // Only the loader stored in infoTask may act, so a late result
                                // from a cancelled or replaced loader is dropped.
                                if (infoTask == loader) {
                                    RemoteMetadataTask task = (RemoteMetadataTask) loader;
                                    ShoutcastInfo info = task.getResult();
                                    if (info == null) {
                                        // A load without result stores the loader's html and goes
                                        // on with empty stream info, so the info dialog still
                                        // opens.
                                        lastBadHtml = task.html;
                                        info = ShoutcastInfo.empty();
                                    }
                                    fetchTrackInfo(item, info);
                                }
                            }

                            @Override
                            public final void onLoadCancelled(BackgroundLoader loader) {
                                if (infoTask == loader) {
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }

                            @Override
                            public final void onLoadError(BackgroundLoader loader, Exception error) {
                                if (infoTask == loader) {
                                    infoTask = null;
                                    pendingItem = null;
                                    // Removal goes through the handler so the dialog is closed on
                                    // the main thread, as in fetchTrackInfo.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(remoteListener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.url);
                        return;
                    }
                    // Repeat request for the URL stored as bad: no network fetch, just the plain
                    // item info.
                    fetchTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                LoaderListener listener = new LoaderListener() {
                    @Override
                    public final void onLoadComplete(BackgroundLoader loader) {
                        if (infoTask == loader) {
                            fetchTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }

                    @Override
                    public final void onLoadCancelled(BackgroundLoader loader) {
                        if (infoTask == loader) {
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                    @Override
                    public final void onLoadError(BackgroundLoader loader, Exception error) {
                        if (infoTask == loader) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                };
                // For assets the path is the playlist folder joined with the item URL when a
                // folder is set: folder "audio", url "a.mp3" gives "audio/a.mp3"; a null or empty
                // folder leaves "a.mp3".
                if (item.isAsset()) {
                    LocalMetadataTask localTask = new LocalMetadataTask(listener);
                    infoTask = localTask;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        localTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is abandoned and the progress
                        // dialog closed.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                infoTask = fileTask;
                fileTask.execute(item.url);
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * is shown; any mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones checkPermissionAndSetRingtone uses for ringtone, notification and
     * alarm. The pending action is cleared after any result, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When an expandable screen comes back into view, the manager's status decides: EXPANDED
     * triggers a fresh expand, SAVED a reload accepting a copy up to one day old; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio464187_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog only when it is open; otherwise no value is
     * stored and onCreate falls back to 0. The info fields and flags are stored under the same
     * keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three receivers, each only if not done
     * yet, then draws the controls. The bind completes later, so until onServiceConnected runs the
     * controls show the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending; onStop
        // resets it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.telsaria.vegedream.frrrgshg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.vegedream.frrrgshg.broadcast.STATE_CHANGED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.broadcast.POSITION_CHANGED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.broadcast.TRACK_CHANGED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.vegedream.frrrgshg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telsaria.vegedream.frrrgshg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding it. Services are unbound and receivers unregistered, and cached views are cleared
     * so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio464187_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Both flags are reset so the next onStart binds again, also when the bind has not
        // connected yet or the service has disconnected.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so updatePlaybackUi refreshes the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
        // The service connection starts blinking again on the next start if still paused.
        stopBlinking();
    }

    /**
     * A swatch colour of -1 leaves the controls background as it is; the text colour goes to
     * applyToolbarTheme, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.telsaria.vegedream.frrrgshg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telsaria.vegedream.frrrgshg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED replace this screen's
     * playlist with the manager's, keep the stored shuffle and repeat modes, merge it into the
     * service and refresh the list. NOT_LOADED falls back to expanding from resources; an ERROR
     * carrying ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service with the old
                // list: the new list is only attached when a service exists and holds no playlist
                // or a matching one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                // Stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();
                Playlist loaded = Audio464187_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = mode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    syncModeIcons();
                    // A loaded playlist is written back at once; the expanded branch does not need
                    // this because the expand request asks the manager to save.
                    savePlaylist();
                    if (attachToService) {
                        // attachToService can only be true with a non-null service.
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();
                Playlist loaded = Audio464187_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = mode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    syncModeIcons();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.STATUS");
                // valueOf throws for a status string that is not a PlaylistStatus name.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    stopRefreshProgress();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the player's broadcasts, but only while the service is playing this screen's
     * playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.telsaria.vegedream.frrrgshg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.STATE");
                // Preparing shows the new title and the pause button with the time at zero;
                // Stopped resets the bar and blanks a real title; Playing rebuilds the controls;
                // Paused shows play and starts blinking. The list is redrawn after any state
                // change.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updateControlButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.telsaria.vegedream.frrrgshg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position moves the bar directly, 0 when the extra is missing.
                    int position = intent.getIntExtra("com.telsaria.vegedream.frrrgshg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.telsaria.vegedream.frrrgshg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a text that arrives while stopped
                // with a real title showing blanks the title instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs nothing here; an ERROR shows its message in the title line.
            if (!"com.telsaria.vegedream.frrrgshg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.telsaria.vegedream.frrrgshg.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache entries of the playlist's tracks with the player's current state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Audio464187 activity;

        /**
         * Walks the playlist and corrects each cached track's state. A pinned entry whose file is
         * gone or whose caching is off is marked not downloaded. An unpinned DOWNLOADED entry is
         * confirmed or reset to NONE. With the service connected, queued remote non-live tracks
         * are downloaded when auto-download is on, PLAYING or STREAMING entries that are not the
         * current track become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED
         * from the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.cacheService != null) {
                boolean cacheEnabled = ConnectivityChecker.isCacheEnabled();
                boolean autoDownload = ConnectivityChecker.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the tracks are compared with an
                    // empty placeholder instead of the player's current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation on each pass, so onStop can end it early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.filePath))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    // Counted as a change even when the state is only confirmed,
                                    // so the list is redrawn.
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.source.isLiveStream()) {
                                        activity.cacheService.requestDownload(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current track's entry as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file-presence rules apply; nothing is marked
                    // playing or stopped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.url;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed result tells onPostExecute whether the list needs redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is only redrawn when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
