/*
 * Drives a repeating tick through a Handler bound to the main looper. The loop Runnable runs the
 * tick and then re-posts itself 500 ms later, so ticks keep coming until stop() removes the
 * pending post.
 */
package com.mivorio.dev516013.app727475;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public final class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // The guard stops a second start() from posting a second loop, which would double the tick
        // rate.
        if (running)
            return;
        running = true;
        // post() rather than postDelayed(), so the first tick comes on the next main-loop turn and
        // not half a second later.
        handler.post(loop);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
