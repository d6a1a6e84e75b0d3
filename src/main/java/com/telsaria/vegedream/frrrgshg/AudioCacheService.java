package com.telsaria.vegedream.frrrgshg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages cache maps and provides access to cached audio.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Shared by every instance of the service because it is static, so maps outlive a destroyed
     * service. It stays null until the first registerCache call creates it. It is a
     * ConcurrentHashMap, which cannot hold null values, so a null cache is handled by removing the
     * entry instead.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * Set in onCreate. It creates the download channel there and later posts the progress updates
     * built in FileDownloaderReceiver.
     */
    private NotificationManager notificationManager = null;
    /**
     * Built once by getNotificationBuilder and reused, so the foreground notification and every
     * progress update share one builder.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Raised by each downloadAudio call that gets past the pending check; a call that starts no
     * download lowers it again. Lowered only by finishDownload, which clamps it at 0 and leaves the
     * foreground state when it gets there.
     */
    private int activeDownloadCount;
    /**
     * Source URIs that this service started downloading or saw reported as DOWNLOADING. It is null
     * rather than empty when nothing is tracked: trackPendingDownload creates it and
     * removePendingDownload drops it. isPending reads it to decide whether a finish, cancel or
     * error should lower activeDownloadCount.
     */
    private Set<String> pendingDownloads;

    /**
     * Assigned in onCreate. Every broadcast method and every receiver registration goes through
     * it, so none of them can run before onCreate.
     */
    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager broadcastManager = null;
    /**
     * Each receiver field is non-null only between onCreate and onDestroy. onDestroy uses the null
     * checks so that each receiver is unregistered once.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    // Current active cache:
    private String savingFileName;
    /**
     * Name passed to AudioCacheLoader whose reply has not yet arrived. loadCache refuses a second
     * load of the same name while it is set, and the loader reply branches clear it back to "".
     */
    private String loadingFileName;
    /**
     * Name of the active map, and "" until a cache is first selected. It travels with each
     * download and cancel intent as AUDIO_CACHE_FILENAME so that replies can be matched against
     * the cache that was active at that time.
     */
    private String currentFileName = "";
    /**
     * When non-empty, each saver reply (saved, cancelled or error) passes this name to loadCache
     * and then clears it. loadCache also clears it when it starts loading the same name.
     */
    private String queuedFileName = "";
    /**
     * Wall-clock milliseconds. hasCacheChanged reports a change only while lastChangeTime is
     * greater than lastSaveTime; for example, a change at 5000 after a save at 4000 counts as
     * unsaved.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Optional outside listener. cacheStatusListener forwards every status change to it when it is
     * non-null.
     */
    private AudioCacheManager.StatusListener listener;

    /**
     * @return any existing cache for the specified file name, or null if none found
     */
    @SuppressWarnings("SameParameterValue")
    public static AudioCacheMap getCache(final String fileName) {
        AudioCacheMap result = null;

        // A null or empty name, or a registry that has not been created yet, yields null without
        // touching the map.
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(fileName);
        }

        return result;
    }

    /**
     * Stores the cache under the name, or removes the entry when the cache is null. Null or empty
     * names are ignored, and the registry is created on the first valid call.
     */
    @SuppressWarnings("SameParameterValue")
    public static void registerCache(final String fileName, final AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * If no map is registered for the name, a new map is registered at once and filled by an
     * asynchronous load. If one is registered, it is reused and given this service's callbacks.
     * With merge set, the map being left is folded into the new or registered one, unless both are
     * the same object.
     * currentFileName is updated last on both paths.
     */
    private void switchCache(final String fileName, final boolean merge) {
        // The registry is consulted first, so a map that was registered earlier, including one
        // left behind by a destroyed instance, is reused instead of being rebuilt.
        AudioCacheMap newCache = getCache(fileName);

        if (newCache == null) {
            // Create new cache
            AudioCacheMap previous = this.cacheMap;
            // The previous map is kept in a local variable so that its items can still be merged
            // into the fresh map when merge is set.
            this.cacheMap = new AudioCacheMap(deleteCallback);
            this.cacheMap.statusListener = cacheStatusListener;
            if (merge && previous != null) {
                this.cacheMap.mergeFrom(previous);
            }
            // The map is registered before loadCache runs, so any later getCache for this name
            // returns this same map. That includes the switchCache call made by the LOADED reply,
            // so no second map is built.
            registerCache(fileName, this.cacheMap);

            // Load cache items from file
            loadCache(fileName);
        } else {
            // The registry is static, and onDestroy clears these callbacks on the map it leaves
            // registered. Resetting them here makes events from the adopted map reach this
            // instance.
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = cacheStatusListener;
            // The identity check stops a map from being merged into itself, which is the case when
            // the LOADED reply switches to the map that is already current.
            if (merge && this.cacheMap != null && newCache != this.cacheMap) {
                newCache.mergeFrom(this.cacheMap);
            }
            this.cacheMap = newCache;
        }

        this.currentFileName = fileName;
    }

    /**
     * Deletes the cached file with the specified name, if it exists in the current cache map.
     */
    public final boolean deleteCache(final String fileName) {
        // The result becomes true as soon as the key is in the map. It stays true even if the path
        // is empty or the asynchronous delete later fails.
        boolean queued = false;

        if (this.cacheMap != null && fileName != null && fileName.length() > 0) {
            // Without a network connection, nothing is changed and false is returned, even for a
            // local file.
            if (!ConnectivityChecker.isNetworkAvailable()) {
                return false;
            }
            if (this.cacheMap.hasFile(fileName)) {
                queued = true;
                final String filePath = this.cacheMap.getFilePath(fileName);

                // An empty path leaves the item untouched, but the method still returns true.
                if (filePath != null && filePath.length() > 0) {
                    File localFile = new File(filePath);

                    if (localFile.exists()) {
                        // The delete runs asynchronously. On success the listener marks the item
                        // not downloaded and READY, then broadcasts DELETED with the key and path.
                        // On failure it broadcasts an error message naming the path and leaves the
                        // item as it was.
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleted(final boolean result) {
                                if (result) {
                                    cacheMap.setDownloaded(fileName, false);
                                    cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileName, filePath);
                                } else {
                                    broadcastErrorMessage(fileName,
                                            getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // If the file is already gone, the item is reset at once and no DELETED
                        // broadcast is sent.
                        this.cacheMap.setDownloaded(fileName, false);
                        this.cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                    }
                }
            }
        }

        return queued;
    }

    /**
     * Passed to every AudioCacheMap this service creates or adopts. It turns map-driven file
     * deletions into DELETED broadcasts, or into ERROR broadcasts that carry the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback =
            new AudioCacheMap.FileDeleteCallback() {
                @Override
                public void onFileDeleted(final String key, final String fileName, final boolean result) {
                    if (result) {
                        broadcastDeleted(key, fileName);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
                    }
                }
            };

    /**
     * Field initializers run in declaration order, so deleteCallback above is already set when
     * this map is built; moving this line above it would pass null. The status listener is
     * attached in onCreate, not here.
     */
    @SuppressWarnings("WeakerAccess")
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Each status change stamps lastChangeTime, which makes hasCacheChanged true until the next
     * confirmed save. It also broadcasts STATUS_CHANGE and then notifies the outside listener if
     * one is set.
     */
    @SuppressWarnings("UnusedParameters")
    private AudioCacheManager.StatusListener cacheStatusListener =
            new AudioCacheManager.StatusListener() {
                @Override
                public void onStatusChanged(final String fileName, final CacheItem.CacheState state) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastChanged(fileName, state);
                    if (listener != null) {
                        listener.onStatusChanged(fileName, state);
                    }
                }
            };

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the save. Clearing savingFileName and loadingFileName
        // means that any reply still in flight cannot match a pending operation.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // This must run before cacheMap is nulled, because startSaver needs the map to register
        // and save it.
        saveCurrentCache();
        // The map may stay in the static registry, so its callbacks are cleared to stop it from
        // calling into the destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    /**
     * Both times start at 0, so this is false until the first status change.
     */
    private boolean hasCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Does nothing when no change is newer than the last save. startSaver also skips the save
     * while currentFileName is still "".
     */
    private void saveCurrentCache() {
        if (hasCacheChanged()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Unlike saveCurrentCache, this saves whether or not anything changed.
     */
    private void saveCache(final String fileName) {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * The saver intent carries only the name, so the map is put in the registry under that name
     * first. A save of a name that is already being saved is skipped until its reply clears
     * savingFileName.
     */
    private void startSaver(final String fileName, final AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            saverIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME", fileName);
            // Set before the service starts, so that the saver reply can be matched by
            // AudioCacheSaverReceiver.
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    @SuppressWarnings("SameParameterValue")
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A second request for a name whose load is still awaited is dropped. The loader reply
            // branches reset loadingFileName.
            if (fileName.equals(this.loadingFileName)) {
                return;
            }
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            this.startService(loaderIntent);

            // Starting the load satisfies a queued request for the same name, so a later saver
            // reply does not load it a second time.
            if (fileName.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    /**
     * Writes a "notfound_" flag for the name into the service's private preferences.
     * mergeAndDelete reads the same key and skips names that are flagged. apply() writes
     * asynchronously.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences
                    ("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only acts for a name other than the current one that has a registered map. The current map's
     * items are folded into that map, which then becomes current and is registered under the
     * current name. For example, with current "a" and fileName "b", map b receives a's items and
     * is stored under "a"; then "b" is removed, file b is deleted and notfound_b is set. Returns
     * true only in that case.
     */
    private boolean mergeCache(final String fileName) {
        boolean result = false;

        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
            AudioCacheMap oldCache = getCache(fileName);
            if (oldCache != null) {
                oldCache.deleteCallback = deleteCallback;
                oldCache.statusListener = cacheStatusListener;
                if (oldCache != this.cacheMap && this.cacheMap != null) {
                    oldCache.mergeFrom(this.cacheMap);
                }
                this.cacheMap = oldCache;
                registerCache(this.currentFileName, this.cacheMap);
                // Delete the cache file after merging
                File cacheFile = getFileStreamPath(fileName);
                String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleted(final boolean result) {
                            // Do nothing
                        }
                    }).execute(cachePath);
                }
                // Unregister the merged cache file name since its items are now in the current cache
                markNotFound(this, fileName);
                if (cacheRegistry != null) {
                    cacheRegistry.remove(fileName);
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Drops the set back to null once it is empty, so that isPending and trackPendingDownload see
     * the same "nothing pending" state.
     */
    private void removePendingDownload(final String filePath) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(filePath);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
     }

    /**
     * ArraySet ignores duplicates, so repeated DOWNLOADING reports for the same URI keep a single
     * entry.
     */
    private void trackPendingDownload(final String filePath) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(filePath);
    }

    /**
     * Safe with a null argument or an absent set; both yield false.
     */
    final boolean isPending(final String fileFrom) {
        return (this.pendingDownloads != null && fileFrom != null &&
                this.pendingDownloads.contains(fileFrom));
    }

    /**
     * Lowers the count. At zero or below it clamps to 0, saves the map if it changed and removes
     * the foreground notification. For example, with two downloads the count goes 2, then 1
     * (nothing happens), then 0 (save and stop). An extra call at 0 goes to -1 and is clamped back
     * to 0.
     */
    private void finishDownload() {
        if (--this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;
            // Save the cache after finishing all downloads
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Tells local listeners which cache file finished loading; the name goes in FILENAME.
     */
    final void broadcastLoaded(final String fileName) {
        // Notify the UI that state has changed:
        Intent intent = new Intent();
        intent.setAction("com.telsaria.vegedream.frrrgshg.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the loader or saver cancels an operation for the name that was being awaited.
     */
    final void broadcastCancelled(final String fileName) {
        // Notify the UI that state has changed:
        Intent intent = new Intent();
        intent.setAction("com.telsaria.vegedream.frrrgshg.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries the item key, and TO_PATH carries the local file path.
     */
    @SuppressWarnings("SameParameterValue")
    final void broadcastDownloaded(final String filePath, final String fileTo) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.vegedream.frrrgshg.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI", filePath);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TO_PATH", fileTo);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument is the item key, sent as FROM_URI. The second is the deleted file path,
     * sent as TO_PATH.
     */
    @SuppressWarnings("SameParameterValue")
    final void broadcastDeleted(final String filePath, final String fileTo) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.vegedream.frrrgshg.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI", filePath);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TO_PATH", fileTo);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name, so cacheState must not be null.
     */
    @SuppressWarnings("SameParameterValue")
    final void broadcastChanged(final String fileName, final CacheItem.CacheState cacheState) {
        // Notify the UI that state has changed:
        Intent intent = new Intent();
        intent.setAction("com.telsaria.vegedream.frrrgshg.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.STATUS", cacheState.name());
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FILE", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE so that listeners can tie the message to an item.
     */
    final void broadcastErrorMessage(final String filePath, final String errorMessage) {
        // Notify the UI that there was an error in the cache operation:
        Intent intent = new Intent();
        intent.setAction("com.telsaria.vegedream.frrrgshg.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FILE", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty and no ERROR_MESSAGE extra is set, so listeners cannot tie this error to any
     * item.
     */
    final void broadcastError() {
        // Notify the user interface that there was a cache operation error:
        Intent intent = new Intent();
        intent.setAction("com.telsaria.vegedream.frrrgshg.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FILE", "");  // no filename
        this.broadcastManager.sendBroadcast(intent);
    }

    /* Lifecycle methods */

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /* Public methods */

    public final CacheItem getCacheItem(final String filePath) {
        // Returns CacheItem.empty() rather than null when there is no map, as is the case after
        // onDestroy.
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(filePath);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Like the other lookups below, this answers false or "" once cacheMap has been nulled by
     * onDestroy.
     */
    public final boolean isCached(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public final boolean hasFile(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasFile(key);
        } else {
            return false;
        }
    }

    public final String getFilePath(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    /**
     * fileName must not be null, because length() is called on it. Selecting the current name does
     * nothing. With a named current cache, that map is registered and saved under its own name,
     * then replaced without merging. With no name chosen yet, the items collected so far are
     * merged into the selected cache. With no map at all, the method just switches.
     */
    public final void selectCache(final String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    // Already selected
                    return;
                } else if (this.currentFileName != null &&
                        this.currentFileName.length() > 0) {
                    // Save the current cache before loading new one
                    registerCache(this.currentFileName, this.cacheMap);
                    saveCache(this.currentFileName);
                } else {
                    // No current cache file yet, so keep the current items
                    switchCache(fileName, true);
                    return;
                }
            }
            // Switch caches and load new one from disk if needed
            switchCache(fileName, false);
        }
    }

    /**
     * These setters delegate to the current map and quietly do nothing once onDestroy has nulled
     * it.
     */
    public final void setItemStatus(final String fileName, final CacheItem.CacheState newCacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(fileName, newCacheState);
        }
    }

    @SuppressWarnings({"SameParameterValue"})
    public final void setProgress(final String fileName, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fileName, progress);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public final void setDownloaded(final String fileName, final boolean isDownloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(fileName, isDownloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, the file is already present, or a download was
     * started; otherwise it returns false. Every call that gets past the pending check raises the
     * count and enters the foreground first, so each path must end in finishDownload, here or in a
     * later receiver reply.
     */
    @SuppressWarnings("SameParameterValue")
    public final boolean downloadAudio(final String fileName, final boolean overwrite,
                                  final boolean autoPlay, final PendingIntent autoPlayIntent) {
        if (this.isPending(fileName)) {
            // Already started
            return true;
        } else {
            // Show progress indicator whether a download start is successful
            Notification notification = getNotificationBuilder()
                    .setContentText("") // not downloading yet
                    .build();
            // The count is raised before startForeground, so that the finishDownload call on any
            // later path balances it.
            this.activeDownloadCount++;
            this.startForeground(R.id.audio_download_notification, notification);

            if (this.cacheMap != null && fileName != null && fileName.length() > 0) {
                // When overwrite is false and the file exists, the item is marked READY,
                // ALREADY_IN_CACHE is broadcast and the count just raised is lowered again. If the
                // map lists the key but the file is missing, the code falls through and downloads
                // it again.
                if (!overwrite && this.cacheMap.hasFile(fileName)) {
                    // Return the path to the downloaded file if it exists
                    final String toPath = this.cacheMap.getFilePath(fileName);
                    final File localFile = new File(toPath);
                    if (localFile.exists()) {
                        this.cacheMap.setStatus(fileName, CacheItem.CacheState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.telsaria.vegedream.frrrgshg.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI", fileName);
                        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TO_PATH", toPath);
                        this.broadcastManager.sendBroadcast(intent);
                        finishDownload();

                        return true;
                    }
                }

                // Without a network connection, the code skips to finishDownload below and returns
                // false.
                if (ConnectivityChecker.isNetworkAvailable()) {
                    // The item is marked QUEUED before the intent is sent. cancelDownload only
                    // acts on QUEUED or DOWNLOADING items.
                    this.cacheMap.setStatus(fileName, CacheItem.CacheState.QUEUED);
                    // Make sure the current cache folder exists
                    File cacheDirFile = new File(this.cacheMap.getCacheDir());
                    //noinspection ResultOfMethodCallIgnored
                    cacheDirFile.mkdirs();
                    // Set the destination file path
                    String downloadPath = this.cacheMap.createPath(fileName);
                    // The path created here is stored in the map and then read back from it for
                    // TO_PATH, so the downloader and the map agree on the destination.
                    this.cacheMap.setPath(fileName, downloadPath);
                    // Create an Intent for starting the download stream:
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI", fileName);
                    downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TO_PATH", this.cacheMap.getFilePath(fileName));
                    downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.AUTOPLAY", autoPlay);
                    // Replies echo this name. FileDownloaderReceiver compares it with
                    // currentFileName at reply time, so a download started before a cache switch
                    // no longer counts as current.
                    downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    downloadIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.OVERWRITE", false);
                    // Prevent handling extraneous content:
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.telsaria.vegedream.frrrgshg.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // Begin the download stream
                    this.startService(downloadIntent);
                    // Tracked after the service starts. From then on, a repeat call returns true
                    // at the pending check without raising the count again.
                    this.trackPendingDownload(fileName);

                    return true;
                }
            }
            // Nothing to download, so the count raised above is lowered again
            finishDownload();
        }

        return false;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. Because the
     * builder is shared, values set by one caller, such as a progress bar from a PROGRESS
     * broadcast, stay in later builds until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /* AudioCacheManager interface methods */

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean requestDownload(final String fileName) {
        return downloadAudio(fileName, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent. The status is not changed here; it
     * becomes CANCELLED when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = this.cacheMap.getStatus(fromUri);

            if (status != null && (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING)) {
                // Cancel the download
                Intent intent = new Intent("com.telsaria.vegedream.frrrgshg.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI", fromUri);
                intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Marks the item DOWNLOADING and adds it to the pending set without raising
     * activeDownloadCount. cacheMap is used without a null check.
     */
    final void broadcastDownloading(final String fromUri, final String filePath) {
        this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
        this.trackPendingDownload(fromUri);

        Intent intent = new Intent();
        intent.setAction("com.telsaria.vegedream.frrrgshg.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI", fromUri);
        intent.putExtra("com.telsaria.vegedream.frrrgshg.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is obtained before any receiver is registered with it below.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The connectivity checker gets the application context before any download or delete
        // checks the network.
        ConnectivityChecker.context = getApplicationContext();
        // Cached audio is stored under an "audio" folder in the app's cache directory. This is a
        // static field, so it is shared by every map.
        AudioCacheMap.cacheRoot = new File(getCacheDir(), "audio");
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. This one has low importance and is
        // hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel for downloads
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // Create the notification channel for downloads
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Create the cache map if needed
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteCallback);
        }
        // The listener is attached here because the field initializer sets only the delete
        // callback.
        this.cacheMap.statusListener = this.cacheStatusListener;
        // Create a broadcast receiver for file download events
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.vegedream.frrrgshg.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telsaria.vegedream.frrrgshg.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telsaria.vegedream.frrrgshg.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        // Create a broadcast receiver for cache save events
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.vegedream.frrrgshg.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // No save can be awaited when the receiver is first registered, so the name starts
                // empty.
                this.savingFileName = "";
            }
        }
        // Create a broadcast receiver for cache load events
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.vegedream.frrrgshg.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telsaria.vegedream.frrrgshg.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        // Create a broadcast receiver for cache updater events
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.vegedream.frrrgshg.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telsaria.vegedream.frrrgshg.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent and its action must be non-null, because equals is called on the action.
        final String intentAction = intent.getAction();

        if (intentAction.equals("com.telsaria.vegedream.frrrgshg.AudioCache.action.START")) {
            // Nothing to do
        } else if (intentAction.equals("com.telsaria.vegedream.frrrgshg.AudioCache.action.SAVE_CACHE")) {
            // Saves cached items to a file
            String fileName = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the current cache name when no name is given.
            if ((fileName == null || fileName.length() == 0) &&
                    this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            boolean updated = intent.getBooleanExtra("com.telsaria.vegedream.frrrgshg.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only if a change is newer than the last
            // save. Without it, the save always runs.
            if (!updated || hasCacheChanged()) {
                saveCache(fileName);
            }
        } else if (intentAction.equals("com.telsaria.vegedream.frrrgshg.AudioCache.action.LOAD_CACHE")) {
            // Load cached items from a file
            String fileName = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME");
            // Use the current cache file if no name defined
            if ((fileName == null || fileName.length() == 0) &&
                    this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            loadCache(fileName);
        } else if (intentAction.equals("com.telsaria.vegedream.frrrgshg.AudioCache.action.SET_ITEM")) {

        } else if (intentAction.equals("com.telsaria.vegedream.frrrgshg.AudioCache.action.DOWNLOAD")) {
            // Download audio file from the specified URI
            String fromUri = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telsaria.vegedream.frrrgshg.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.telsaria.vegedream.frrrgshg.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.telsaria.vegedream.frrrgshg.extra.AUTOPLAY_INTENT");
            // DOWNLOAD forwards the overwrite flag, the autoplay flag and the optional autoplay
            // intent to downloadAudio.
            downloadAudio(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (intentAction.equals("com.telsaria.vegedream.frrrgshg.AudioCache.action.DELETE")) {
            // Delete audio file from the specified URI
            String fromUri = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI");
            // DELETE removes the local file for the given source URI through deleteCache.
            deleteCache(fromUri);
        }

        // The service is not recreated after being killed unless a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Return true here if you want onRebind() to be called:
        return true;
    }

    /**
     * fileName must not be null. Names flagged by markNotFound and the current name are skipped.
     * Otherwise the loader is asked to load the file with MERGE_AND_DELETE set; its LOADED reply
     * then runs mergeCache, and its FILE_NOT_FOUND reply flags the name.
     */
    public final void mergeAndDelete(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;

            // Don't try to merge cache if previous file not found
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences
                        ("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                // Merge the specified cache
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.MERGE_AND_DELETE", true);
                this.startService(loaderIntent);
            }
        }
    }

    /**
     * Handles the FileDownloader broadcasts. An event concerns this service when its cache name
     * equals currentFileName at the time it is received, or when its key is in the current map.
     * Each action is checked separately, so one intent runs exactly one branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = (cacheFileName != null && cacheFileName.equals(
                    AudioCacheService.this.currentFileName));

            if ("com.telsaria.vegedream.frrrgshg.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || AudioCacheService.this.cacheMap.isCached(fromUri))) {
                    String toPath = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.TO_PATH");
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.telsaria.vegedream.frrrgshg.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A relevant item is marked downloaded, and autoplay fires if it was
                    // requested. A cancelled PendingIntent is ignored.
                    if (isCurrentCache ||
                            AudioCacheService.this.cacheMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.telsaria.vegedream.frrrgshg.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent =
                                    intent.getParcelableExtra("com.telsaria.vegedream.frrrgshg.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // isPending is read before removePendingDownload, which would otherwise
                        // make it false. Items of the current cache finish even if they were never
                        // tracked.
                        boolean isPending = (isCurrentCache || AudioCacheService.this.isPending(fromUri));
                        AudioCacheService.this.removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            finishDownload();
                        }
                    }
                    // If the file was downloaded from another cache, update that cache separately
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // Launch an AudioCacheUpdater to save the cache with the new path
                            Intent cacheIntent = new Intent(
                                    "com.telsaria.vegedream.frrrgshg.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Every downloader extra is copied, then the cache name, key and path
                            // are set explicitly.
                            cacheIntent.putExtras(intent.getExtras());
                            cacheIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            cacheIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.KEY", fromUri);
                            cacheIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, cacheIntent);
                        }
                    }
                }
            }

            if ("com.telsaria.vegedream.frrrgshg.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI");
                // Display download progress for all downloads from the active cache
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || AudioCacheService.this.cacheMap.isCached(fromUri))) {
                    // The long byte counts are cast to int for setProgress, so values above
                    // 2147483647 do not keep their value.
                    long bytes = intent.getLongExtra("com.telsaria.vegedream.frrrgshg.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.telsaria.vegedream.frrrgshg.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.TO_PATH");
                    // The notification shows only the last path segment; for example,
                    // "/cache/audio/x.mp3" becomes "x.mp3".
                    final String fileTitle = (filePath != null ? getFileName(filePath) : "");
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int)total, (int)bytes, false)
                            .build();
                    // Posting under the foreground notification's id replaces that notification
                    // instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            }

            if ("com.telsaria.vegedream.frrrgshg.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI");
                // Handle download cancellation for all cancelled downlods from the active cache
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || AudioCacheService.this.cacheMap.isCached(fromUri))) {
                    // The status is set only for items in the current cache or map. Finishing the
                    // download is decided separately below.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
                // A download this service started is finished even after a switch to another cache
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || AudioCacheService.this.isPending(fromUri))) {
                    AudioCacheService.this.removePendingDownload(fromUri);
                    finishDownload();
                }
            }

            if ("com.telsaria.vegedream.frrrgshg.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || AudioCacheService.this.cacheMap.isCached(fromUri))) {
                    // The item is marked ERROR. The downloader's message is passed on if there is
                    // one; otherwise a generic error with no file name is sent.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Rebroadcast the error from the intent
                        AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        // Send a generic error
                        AudioCacheService.this.broadcastError();
                    }
                }
                // Finish failed downloads from the active cache, and those this service started
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || AudioCacheService.this.isPending(fromUri))) {
                    AudioCacheService.this.removePendingDownload(fromUri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Merge replies come from mergeAndDelete, and the others
     * come from loadCache. Only replies for the name in loadingFileName end a plain load; replies
     * that carry the merge flag never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // File was loaded
            if ("com.telsaria.vegedream.frrrgshg.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.telsaria.vegedream.frrrgshg.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A successful merge stamps lastChangeTime, so the next saveCurrentCache
                        // writes the merged items.
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Make file into current cache and delete old cache if needed
                        if (fileName.equals(currentFileName)) {
                            // With merge set, switchCache reattaches the callbacks to the map
                            // registered under the name. It folds the current map in only if that
                            // is a different object.
                            switchCache(fileName, true);
                            // Stop waiting to load
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            // Action gets called once per file
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Loading did not start
            if ("com.telsaria.vegedream.frrrgshg.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME");
                // CANCELLED ends only the load that is being awaited, and tells listeners.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // File was not found
            if ("com.telsaria.vegedream.frrrgshg.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.telsaria.vegedream.frrrgshg.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so that mergeAndDelete will not try it again.
                // A missing file for the awaited plain load sends a generic error instead.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            // Loading failed
            if ("com.telsaria.vegedream.frrrgshg.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.telsaria.vegedream.frrrgshg.extra.MERGE_AND_DELETE", false);
                // Merge failures are dropped without a broadcast. A plain load failure sends a
                // generic error and frees loadingFileName.
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, which identify the item by KEY. SAVED fires autoplay if
     * requested and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each finish a
     * download only if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.telsaria.vegedream.frrrgshg.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.PATH");
                    // Start autoplay if ready
                    boolean autoPlay = intent.getBooleanExtra("com.telsaria.vegedream.frrrgshg.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent =
                                intent.getParcelableExtra("com.telsaria.vegedream.frrrgshg.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // When FileDownloaderReceiver has already finished this key, it is no longer
                    // pending, so only the broadcast is repeated.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if ("com.telsaria.vegedream.frrrgshg.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }

            if ("com.telsaria.vegedream.frrrgshg.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, and acts only on the name in savingFileName. Each matching
     * reply clears that name before loading any queued cache, so the next save of the same name is
     * allowed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.telsaria.vegedream.frrrgshg.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save time is the reply time. For example, a change at 1000 followed by a
                    // reply at 1500 leaves hasCacheChanged false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.telsaria.vegedream.frrrgshg.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(saveIntent);

                    savingFileName = "";

                    // Load queued cache file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so the unsaved changes still count
            // for the next saveCurrentCache.
            if ("com.telsaria.vegedream.frrrgshg.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // Load queued cache file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.telsaria.vegedream.frrrgshg.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telsaria.vegedream.frrrgshg.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged and sends a generic error
                // before moving on to the queued load.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // Load queued cache file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns "" for null and the whole string when there is no separator. Backslash is used only
     * when no '/' is present; for example, "a/b\\c.mp3" yields "b\\c.mp3", and "x\\y.mp3" yields
     * "y.mp3".
     */
    private static String getFileName(final String filePath) {
        String fileName = filePath;

        if (filePath == null) {
            fileName = "";
        } else {
            int urlPos = filePath.lastIndexOf('/');
            if (urlPos < 0) {
                urlPos = filePath.lastIndexOf('\\');
            }
            if (urlPos >= 0) {
                fileName = filePath.substring(urlPos + 1);
            }
        }

        return fileName;
    }

}
