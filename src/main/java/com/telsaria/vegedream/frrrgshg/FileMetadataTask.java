/*
 * Reads a track's metadata on a background thread with MediaMetadataRetriever and turns it into a
 * TrackInfo for the LoaderListener.
 */
package com.telsaria.vegedream.frrrgshg;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its path or its http URL.
 */
class FileMetadataTask extends BackgroundLoader<String, TrackInfo> {

    FileMetadataTask(LoaderListener listener) {
        super(listener);
    }

    @Override
    TrackInfo load(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Network URLs go through the overload that takes request headers; here an empty map is
        // passed.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            retriever.setDataSource(path, new HashMap<String, String>());
        } else {
            retriever.setDataSource(path);
        }
        return TrackInfo.from(retriever);
    }
}
