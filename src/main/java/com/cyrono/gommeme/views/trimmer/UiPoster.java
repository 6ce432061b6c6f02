/*
 * Schedules Runnables on the main looper from any thread, each tagged with a caller-given key as
 * its Handler token and due after a delay.
 */
package com.cyrono.gommeme.views.trimmer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs work on the main thread, for results that arrive on TaskRunner workers.
 */
public final class UiPoster {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The key is the post's token on the main handler; posts run in order of their due time.
     */
    public static void post(String key, Runnable runnable, long delayMs) {
        // postAtTime measures against uptimeMillis, so a delay of 0 runs at the looper's next
        // turn. Posts that fall due at the same time run in the order they were posted.
        HANDLER.postAtTime(runnable, key, SystemClock.uptimeMillis() + delayMs);
    }

    private UiPoster() {
    }
}
