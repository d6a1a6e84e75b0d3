/*
 * A template for one-shot background loads. A subclass supplies load(), which doInBackground runs
 * with the first parameter. Any exception is kept instead of thrown. On the main thread,
 * onPostExecute stores the result and tells the LoaderListener of completion or error, and
 * onCancelled tells it of cancellation.
 */
package com.telsaria.vegedream.frrrgshg;

import android.os.AsyncTask;

/**
 * Loads one thing in the background and tells its LoaderListener how it ended; getResult() holds
 * what it loaded.
 */
abstract class BackgroundLoader<Params, Result> extends AsyncTask<Params, Integer, Result> {

    private final LoaderListener listener;
    private volatile Exception error;
    private Result result;

    BackgroundLoader(LoaderListener listener) {
        this.listener = listener;
    }

    abstract Result load(Params param) throws Exception;

    Result getResult() {
        return result;
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        try {
            // Only the first of the execute() parameters is loaded; any others are ignored.
            return load(params[0]);
        } catch (Exception e) {
            // The exception ends the load with a null result. It is volatile because it is written
            // on the worker thread and read on the main thread.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result loaded) {
        // The result is stored before the listener runs, so getResult() works inside
        // onLoadComplete.
        result = loaded;
        if (listener != null) {
            if (error != null) {
                listener.onLoadError(this, error);
            } else {
                listener.onLoadComplete(this);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onLoadCancelled(this);
        }
    }

    boolean failed() {
        return error != null;
    }
}
