/*
 * Repeats a callback every 500 ms on the main looper, through a Runnable that posts itself again
 * after each tick. The running flag makes start idempotent. stop cuts the cycle by removing the
 * pending post.
 */
package com.mivorio.dev886230.app1016302;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start until stop; the screens toggle the
 * time view with it while playback is paused.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so ticks run on the UI thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next tick is posted only after this one runs, so ticks never overlap.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Called again on every pause broadcast and reconnect, so a running blink is left alone. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick runs as soon as the main thread is free, not after a full interval.
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        // Clearing the flag lets a later start begin a new cycle.
        handler.removeCallbacks(loop);
    }
}
