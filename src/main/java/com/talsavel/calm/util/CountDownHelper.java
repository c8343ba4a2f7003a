/*
 * A single process-wide countdown. All state is static, so starting again replaces the earlier
 * listener. start reports the full time at once; after that, tick lowers remainingSeconds each
 * second on a main-thread Handler until it reaches zero, then cancels itself and calls onFinish.
 * pause and resume stop and restart ticking without losing the remaining time, and cancel also
 * drops the listener so resume does nothing.
 */
package com.talsavel.calm.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Counts totalSeconds down to zero, one tick a second on the main thread, for one listener at a
 * time.
 */
public class CountDownHelper {

    public static int totalSeconds;
    private static int remainingSeconds;
    private static boolean running;
    private static TickListener tickListener;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remainingSeconds--;
            // Copied before onTick because cancel clears tickListener; onFinish is still delivered
            // to this copy.
            TickListener listener = tickListener;
            listener.onTick(format(remainingSeconds));
            if (remainingSeconds > 0) {
                handler.postDelayed(this, 1000);
            } else {
                cancel();
                listener.onFinish();
            }
        }
    };

    public interface TickListener {
        void onTick(String remainingTime);

        /**
         * Called once when the countdown reaches zero.
         */
        void onFinish();
    }

    public static void start(TickListener listener) {
        cancel();
        tickListener = listener;
        // totalSeconds is read only here, so changing it later affects only the next start.
        remainingSeconds = totalSeconds;
        // For example, totalSeconds 90 shows "01:30" at once, then "01:29" one second later.
        listener.onTick(format(remainingSeconds));
        resume();
    }

    public static void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Does nothing while already running or when nothing is left to count.
     */
    public static void resume() {
        if (running || tickListener == null || remainingSeconds <= 0) {
            return;
        }
        running = true;
        handler.postDelayed(tick, 1000);
    }

    public static void cancel() {
        pause();
        tickListener = null;
    }

    private static String format(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
