/*
 * Deletes files on a background thread and hands one combined result to the listener on the main
 * thread. The listener must not be null.
 */
package com.telsaria.vegedream.frrrgshg;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells whether all of them went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onDeleted(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps going after a failure, so every path is tried. No paths gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleted(result);
    }
}
