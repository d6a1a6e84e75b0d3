package com.telsaria.vegedream.frrrgshg;

/**
 * One entry of an audio cache: the state of a source URI, its local file and the playing progress.
 */
public class CacheItem {

    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The file is downloaded and kept. */
    boolean pinned;
    CacheState state = CacheState.NONE;
    String filePath = "";
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
