/*
 * Reads an asset track's metadata on a background thread from its AssetFileDescriptor's file,
 * offset and length, and returns it as a TrackInfo.
 */
package com.telsaria.vegedream.frrrgshg;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track from its file descriptor.
 */
class LocalMetadataTask extends BackgroundLoader<AssetFileDescriptor, TrackInfo> {

    LocalMetadataTask(LoaderListener listener) {
        super(listener);
    }

    @Override
    TrackInfo load(AssetFileDescriptor descriptor) throws Exception {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfo.from(retriever);
        } finally {
            // The task closes the descriptor it was given, whether or not reading succeeded, so
            // callers must not close it themselves.
            descriptor.close();
        }
    }
}
