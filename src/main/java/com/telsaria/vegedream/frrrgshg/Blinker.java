/*
 * Runs an action repeatedly on the main thread: each run of the action schedules the next one half
 * a second later, until stop() removes the pending run.
 */
package com.telsaria.vegedream.frrrgshg;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop().
 */
class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // The action runs before rescheduling, so the first call comes at once and later
                // ones follow 500 ms apart.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // The flag keeps a second start() from queuing a second chain of ticks.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
