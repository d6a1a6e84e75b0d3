/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks the branch by action: LOAD reads a file
 * through a Playlist.PlaylistLoader with an age check, EXPAND builds a new Playlist from the
 * current one plus four string-array resources and can then save it, and SAVE writes the current
 * playlist. Every step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static getters can report progress to any ContextWrapper. The loaded or expanded playlist
 * lives in a static field shared by all instances and callers. CANCEL is acted on in
 * onStartCommand on the main thread, which flags and cancels the active loader or builder while
 * the worker checks those flags once its step returns.
 */
package com.telsaria.vegedream.frrrgshg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  * An {@link IntentService} subclass for handling asynchronous task requests in
  * a service on a separate handler thread.
  */
public class Audio464187_PlaylistManager extends IntentService {

    /**
     * Broadcast action constants
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX =
            "broadcast.";

    /**
     * Broadcast actions are built as action prefix + "broadcast." + one of these names, so the
     * saved action ends in "PlaylistManager.broadcast.PLAYLIST_SAVED".
     */
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION_NAME =
            "PLAYLIST_SAVED";

    /**
     * Sent when LOAD returns no playlist without being cancelled; it carries the status in
     * EXTRA_STATUS.
     */
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION_NAME =
            "PLAYLIST_NOT_LOADED";

    /**
     * Sent after a successful LOAD, with the filename and the playlist id.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION_NAME =
            "PLAYLIST_LOADED";

    /**
     * Sent after a successful EXPAND, with only the new playlist id.
     */
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION_NAME =
            "PLAYLIST_EXPANDED";

    /**
     * Sent by broadcastError for failures and cancellations, with the status name and whichever of
     * filename or id is known.
     */
    private static final String PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION_NAME =
            "ERROR";

    /**
     * Intent action constants.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            "com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager.";

    /**
     * Matched in onHandleIntent; CANCEL is matched in onStartCommand instead.
     */
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX
            + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX
            + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX
            + "action.SAVE";
    /**
     * Has to be seen in onStartCommand, because onHandleIntent takes queued intents one at a time
     * and would only reach a CANCEL after the running task ends.
     */
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX
            + "action.CANCEL";

    /**
     * Intent extra constants.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
            "com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.";

    /**
     * Read as a long; loadPlaylist skips the age check for any value of 0 or below.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Input file for LOAD and output file for SAVE and for saving after EXPAND.
     */
    private static final String EXTRA_FILENAME =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";

    /**
     * Holds a PlaylistStatus name() string, not the enum itself.
     */
    private static final String EXTRA_STATUS =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";

    /**
     * Taken from Playlist.id of the playlist the broadcast concerns.
     */
    private static final String EXTRA_PLAYLIST_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Resource ids of string arrays read during EXPAND; an absent extra gives 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preference category label constants
     */
    private static final String PLAYLIST_MANAGER_PREFS =
            "com.telsaria.vegedream.frrrgshg.Audio464187.PlaylistManager";

    /**
     * Preference keys
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate and used for every broadcast, so the broadcasting methods rely on onCreate
     * having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Flag indicating if execution has been cancelled
     */
    private volatile boolean cancelled;
    /**
     * Copy of the last status this instance set; broadcasts read this field, while the static
     * getters read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the running LOAD or SAVE, held in a field so onStartCommand and onDestroy on the
     * main thread can mark it CANCELLED; volatile so the worker thread sees that write.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the running EXPAND, held for the same cross-thread cancellation.
     */
    private volatile Playlist.Builder expander;

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio464187_PlaylistManager() {
        super("Audio464187_PlaylistManager");
    }

    /**
     * Creates an intent for this service to perform action LOAD with the
     * given FILENAME and a MAX_AGE_MILLISECS of 0.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename) {
        // Explicit intent aimed at this service, with ACTION_LOAD and no data URI.
        final Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio464187_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
        // that onHandleIntent uses when this extra is absent.
        loadIntent.putExtra(
                EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(final String filename,
        final long maxAgeMillis) {

        // Returns the read playlist or null; on null the status is STALE, NOT_FOUND or
        // ERROR_LOADING, or left at LOADING when the loader was cancelled, which onHandleIntent
        // then sorts out.
        Playlist result = null;
        PlaylistStatus loadingResult;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Taken before open, so the age is measured from when this load began.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled read leaves the status to onHandleIntent; a failed one is
                // ERROR_LOADING, which the NOT_LOADED broadcast carries.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return result;
                }
                // Example: now 5,000,000 and timestamp 1,000,000 give age 4,000,000; with max age
                // 3,600,000 the result is STALE, and with max age 0 the check is skipped; a
                // negative age (timestamp ahead of now) also counts as STALE.
                final long age = now - loader.timestamp;
                if ((maxAgeMillis > 0L) && ((age < 0L) ||
                        (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Reached only after open succeeded and the age check passed; FRESH is stored and
                // AudioService is told before onHandleIntent sends the LOADED broadcast.
                result = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;

            } catch (final FileNotFoundException fnfex) {
                loadingResult = PlaylistStatus.NOT_FOUND;

            } catch (final IOException ex) {
                ex.printStackTrace();
                loadingResult = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadingResult);
        }
        return result;
    }

    /**
     * Current status getter.
     */
    static PlaylistStatus getStatus(final ContextWrapper caller) {
        // Reads the persisted status, so it answers even when no instance of the service is
        // running; UNKNOWN when the key was never written, and a stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = caller.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets other components build or match this service's action and broadcast names.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Current playlist setter.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // Static, so the value is shared by every instance; LOAD and EXPAND replace it on success,
        // and SAVE and EXPAND read it.
        Audio464187_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Handle action SAVE in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
        // without touching any file.
        if ((playlist == null) || (filename == null) ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The write goes through a loader kept in the field so cancellation can reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                // SAVED is stored before the broadcast goes out, so receivers that call getStatus
                // see it.
                setStatus(PlaylistStatus.SAVED);
                final Intent localIntent = new Intent();
                localIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX +
                        PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX +
                        PLAYLIST_SAVED_BROADCAST_ACTION_NAME);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Current status setter.
     */
    private void setStatus(final PlaylistStatus status) {
        // Updates the field and persists the name; commit() writes synchronously, so the stored
        // value is current before the caller sends any broadcast.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a LOCAL error broadcast with the current status, for a
     * playlist identified by ID or filename.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        // The status comes from the field, so callers must call setStatus first; every call here
        // does so.
        final Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX +
                PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX +
                PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION_NAME);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are both optional and left out of the intent when null.
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Current playlist getter.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns TRUE if the current status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper caller) {
        // Based on the persisted status, so it reflects the last status written by any instance.
        return getStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns TRUE if the current status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper caller) {
        final PlaylistStatus status = getStatus(caller);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns TRUE if the current status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper caller) {
        final PlaylistStatus status = getStatus(caller);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; the worker thread later uses it for all broadcasts.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Outside a save, an active read or write is marked CANCELLED; a save in progress is not
        // interrupted, and a started or running builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) &&
                    (loader.isReading() ||
                            loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isStarted() ||
                    expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            // Each action sets its own status first, so the static getters report progress while
            // the worker runs.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename check, so isLoadingOrExpanding is true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename ends the request with ERROR_LOADING before any loader
                // is made.
                if ((playlistFilename == null) ||
                        "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(
                        playlistFilename, maxAgeMillis);
                // Checked after loading: the CANCEL flag, a cancelled loader or a cancelled
                // builder override whatever loadPlaylist returned.
                if (cancelled ||
                        ((loader != null) &&
                                loader.isCancelled()) ||
                        ((expander != null) &&
                                expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX +
                                    PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX +
                                    PLAYLIST_LOADED_BROADCAST_ACTION_NAME);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes the current playlist, which later EXPAND and SAVE requests
                            // use.
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX +
                                PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX +
                                PLAYLIST_NOT_LOADED_BROADCAST_ACTION_NAME);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist, set by an earlier LOAD or EXPAND or by
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist input = Audio464187_PlaylistManager.currentPlaylist;
                if (input == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = input.id;
                    final int fileNamesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    // Also used as the save target when saveAfter is true.
                    final String outputFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename gives !"".equals(null) true, so saveAfter follows
                    // the flag, and savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfter =
                            !"".equals(outputFilename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist playlist = null;
                    // A CANCEL that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.id);
                        return;
                    } else if (input != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and name, copies
                            // its other metadata, and adds tracks from the four string arrays.
                            expander = new Playlist.Builder(
                                    input.id,
                                    input.name);
                            if (expander != null) {
                                final String[] fileNames =
                                        resources.getStringArray(fileNamesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expander.description = input.description;
                                expander.language = input.language;
                                expander.category = input.category;
                                expander.version = input.version;
                                playlist = expander.addTracks(
                                        fileNames,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins even if build() returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // EXPANDED is stored and AudioService told before the broadcast, and
                            // the new playlist replaces the current one.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX +
                                        PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX +
                                        PLAYLIST_EXPANDED_BROADCAST_ACTION_NAME);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            // The save runs afterwards on the same worker thread, so the status
                            // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(playlist, outputFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist then sets SAVING again or switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist =
                        Audio464187_PlaylistManager.currentPlaylist;
                savePlaylist(
                        playlist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start, including while the worker is busy, so CANCEL takes
     * effect at once; super then queues the intent, so CANCEL also reaches onHandleIntent, where
     * it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The state is set directly; the worker sees it through isCancelled once its
                    // current step returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy cancelling any remaining read, write
                // or expansion.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
