/*
 * Repeats a task on the main looper: each tick re-posts itself while the shared running flag is
 * set, start posts the first tick, and stop clears the flag and drops the pending tick.
 */
package com.mivorio.dev761171.app872583;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
final class BlinkTimer {

    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, PERIOD_MS);
                }
            }
        };
    }

    void start() {
        // Without this guard, a second start would post a second chain of ticks and run the task
        // twice per period.
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
