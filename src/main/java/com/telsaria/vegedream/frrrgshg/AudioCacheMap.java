package com.telsaria.vegedream.frrrgshg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache, keyed by source URI. Every change is told to the status
 * listener; a file that an entry gives up is deleted and told to the delete callback. A cache
 * file keeps every entry: key, state, file path, downloaded (pinned) and progress.
 */
public class AudioCacheMap {

    interface FileDeleteCallback {
        void onFileDeleted(String key, String fileName, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The cache file that the audio screens select. */
    static final String SHARED_FILE = "audio_cache.dat";

    /** Folder of the downloaded files: AudioCacheService puts it in the app's cache dir. */
    static File cacheRoot = new File(System.getProperty("java.io.tmpdir"), "audio");

    FileDeleteCallback deleteCallback;
    AudioCacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    private void deleteFile(String key, String path) {
        boolean deleted = new File(path).delete();
        if (deleteCallback != null) {
            deleteCallback.onFileDeleted(key, path, deleted);
        }
    }

    /** The downloaded file of the URL in the shared cache, or null when there is none. */
    static File cachedFile(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_FILE);
        File file = cache != null && cache.hasFile(url) ? new File(cache.getFilePath(url)) : null;
        return file != null && file.exists() ? file : null;
    }

    boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    boolean hasFile(String key) {
        return getItem(key).filePath.length() > 0;
    }

    String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /** Null for a key without an entry. */
    CacheItem.CacheState getStatus(String key) {
        return isCached(key) ? getItem(key).state : null;
    }

    void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        item.state = state;
        changed(key, item);
    }

    void setDownloaded(String key, boolean downloaded) {
        CacheItem item = entry(key);
        item.pinned = downloaded;
        changed(key, item);
    }

    void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        item.progress = progress;
        changed(key, item);
    }

    /** The file that the entry had before is deleted. */
    void setPath(String key, String path) {
        CacheItem item = entry(key);
        String previous = item.filePath;
        item.filePath = path;
        if (previous.length() > 0 && !previous.equals(path)) {
            deleteFile(key, previous);
        }
        changed(key, item);
    }

    String getCacheDir() {
        return cacheRoot.getAbsolutePath();
    }

    /** A file in the cache dir named after the URI's last segment, made unique by the URI's hash. */
    String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheRoot, Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes the other map's entries, which are newer, except where only this one has a file. A file
     * of this map that an entry gives up is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (mine == null || theirs.filePath.length() > 0 || mine.filePath.length() == 0) {
                items.put(entry.getKey(), theirs);
                if (mine != null && mine.filePath.length() > 0 && !mine.filePath.equals(theirs.filePath)) {
                    deleteFile(entry.getKey(), mine.filePath);
                }
            }
        }
    }

    void saveTo(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                        .put("filePath", item.filePath).put("downloaded", item.pinned)
                        .put("progress", item.progress));
            }
            out.write(entries.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Adds the file's entries for the keys that this map doesn't hold yet. */
    void loadFrom(File file) throws IOException {
        try {
            JSONArray entries = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.filePath = entry.getString("filePath");
                item.pinned = entry.getBoolean("downloaded");
                item.progress = entry.getInt("progress");
                if (!items.containsKey(entry.getString("key"))) {
                    items.put(entry.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Damaged cache file " + file, e);
        }
    }
}
