package com.telsaria.vegedream.frrrgshg;

/**
 * Told how a BackgroundLoader ended, on the main thread.
 */
interface LoaderListener {

    void onLoadComplete(BackgroundLoader loader);

    void onLoadCancelled(BackgroundLoader loader);

    void onLoadError(BackgroundLoader loader, Exception error);
}
