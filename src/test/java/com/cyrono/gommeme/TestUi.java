/*
 * Drives Robolectric's paused main looper in 50 ms steps while sleeping real time, so player and
 * ffmpeg threads can make progress between steps. until polls a condition with a one-minute cap on
 * the looper clock. touch and drag build MotionEvents at the view's vertical middle, and reattach
 * detaches a view and adds it back.
 */
package com.cyrono.gommeme;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user's time and touches under Robolectric's paused main looper, for screens whose players and
 * ffmpeg runs work on threads of their own.
 */
public final class TestUi {

    private TestUi() {
    }

    /** Runs the main looper through the given time of its clock, giving other threads real time too. */
    public static void idle(long ms) {
        // The time is rounded up to whole 50 ms steps: idle(120) runs three steps, 150 ms on the
        // looper clock, with about 60 ms of real sleep. A value of 0 or less does nothing.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles until the condition holds, failing after a minute. */
    public static void until(BooleanSupplier condition) {
        // The condition is checked before every step. Failure comes at attempt 1200, which is 1200
        // × 50 ms = 60 s of looper time but only about 24 s of real sleep.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1200);
            idle(50);
        }
    }

    /** A touch at x, halfway down the view. */
    public static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and y is half the view's height,
        // so only x varies.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /**
     * The move jumps straight from the start to the end, with no points in between.
     */
    public static void drag(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, from);
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_UP, to);
    }

    /** Takes the view off the screen and puts it back in its place. */
    public static void reattach(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // The index is saved so the view returns to its old place among its siblings. Removing and
        // re-adding runs the detach and attach callbacks.
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        parent.addView(view, index);
    }
}
