package com.evvotix.merlinwarehouse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: points the app at the server stand-in (stubs/server, started by .ci/run) through a current
 * connection profile, and waits for the screens' background threads.
 */
final class StandIn {
    static final String URL = env("STANDIN_URL", "http://127.0.0.1:" + env("STANDIN_PORT", "8731") + "/");
    static final String DSN = env("STANDIN_DSN", "merlin");

    private StandIn() {
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** Saves a connection profile for the stand-in and makes it the current one. */
    static void useProfile(Context context) {
        Database db = new Database(context);
        db.profileInsert("standin", URL, DSN, "", "", "");
        db.settingsSetProfile(db.profileGetID("standin"));
    }

    /** Runs the main looper until the condition holds (background threads post to it), 30 s at most. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Waits until the screen's background thread of that name has ended (and its posts have run). */
    static boolean waitForThread(String name) {
        return waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals(name) && thread.isAlive()));
    }

    /** Waits for a toast and gives its text, or null. */
    static String waitForToast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
