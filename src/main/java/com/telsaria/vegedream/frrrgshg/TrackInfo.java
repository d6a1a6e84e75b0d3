package com.telsaria.vegedream.frrrgshg;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; a missing tag is an empty string.
 */
class TrackInfo {

    String artist;
    String album;
    String year;

    /** Reads the tags of the retriever's data source, then releases it. */
    static TrackInfo from(MediaMetadataRetriever retriever) throws java.io.IOException {
        try {
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
