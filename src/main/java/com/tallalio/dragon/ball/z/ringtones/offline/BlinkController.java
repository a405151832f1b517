package com.tallalio.dragon.ball.z.ringtones.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle once a second on the main thread, from start() until stop().
 */
public class BlinkController {

    private static final long INTERVAL = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                toggle.run();
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * A second start while running keeps the one-second beat rather than adding another.
     */
    public void start() {
        handler.removeCallbacks(tick);
        running = true;
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
