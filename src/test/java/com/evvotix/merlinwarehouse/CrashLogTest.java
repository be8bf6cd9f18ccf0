/*
 * Tests the application's default uncaught-exception handler and the SendLogActivity screen it
 * leads to. A Login activity is created first; then the handler is called directly under a
 * SecurityManager that turns System.exit into a SecurityException carrying the exit status. The
 * test expects exit status 10, a recorded killProcess, and Login finishing. It also expects
 * SendLogActivity to start with a logs extra, which that screen shows, shares through a chooser,
 * and closes after.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** An uncaught exception ends the activities and opens the crash log, which can be sent on or closed. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void anUncaughtExceptionOnTheMainThreadOpensTheLog() {
        Application app = RuntimeEnvironment.getApplication();
        // Built before the crash so the handler has an activity to finish and the collected log
        // holds "Login: created".
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        // the handler ends the process (System.exit after killProcess); the test's JVM must live on
        SecurityManager before = System.getSecurityManager();
        // Every permission check passes and only checkExit throws, so the handler runs up to
        // System.exit and the status comes back as the exception message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Called directly rather than by throwing, so the JUnit runner never sees the
            // IllegalStateException.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("stock went negative"));
            // Reached only if the handler returns without calling System.exit.
            fail("the process was not ended");
        } catch (SecurityException e) {
            assertEquals("exit 10", e.getMessage());
        } finally {
            // Restored in finally so the replacement manager never outlives this block, whether or
            // not the exit was caught.
            System.setSecurityManager(before);
        }
        // ShadowProcess records the killProcess call for the current pid instead of ending the
        // JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(login.isFinishing());

        // Read from the application's shadow, so the start is seen whichever context made it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SendLogActivity.class.getName(), intent.getComponent().getClassName());
        String logs = intent.getStringExtra("logs");
        assertTrue(logs, logs.contains("stock went negative") && logs.contains("Login: created"));
        SendLogActivity screen = Robolectric.buildActivity(SendLogActivity.class, intent).setup().get();
        assertEquals(logs, ((TextView) screen.findViewById(R.id.textViewtxt)).getText().toString());
        // The send button is expected to start a chooser whose wrapped EXTRA_INTENT carries the
        // whole log as EXTRA_TEXT, and then to finish the screen.
        screen.findViewById(R.id.button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(logs, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(screen.isFinishing());

        // no log handed on: the screen opens empty and closes
        SendLogActivity empty = Robolectric.buildActivity(SendLogActivity.class, new Intent(app, SendLogActivity.class)).setup().get();
        assertEquals("", ((TextView) empty.findViewById(R.id.textViewtxt)).getText().toString());
        empty.findViewById(R.id.button_cancel).performClick();
        assertTrue(empty.isFinishing());
    }
}
