/*
 * Test helpers that poll every 10 ms for up to 15 seconds of wall-clock time. until runs the
 * paused main looper before every check, so answers posted from other threads get handled. posted
 * only waits for the queue to become non-empty and leaves the queued work to the caller.
 */
package com.tapsdk.billboard.ui;

import android.os.Looper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the paused main looper until a condition holds, while servers and worker threads answer in
 * real time.
 */
public final class Await {
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void until(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs everything due first, so the check sees the effect of any answer posted since
            // the last round; when time runs out, fail throws and ends the loop.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits, without running it, until an answer from another thread is queued on the main looper. */
    public static void posted(String what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
