/*
 * Opens GeneralAttendance the way the General menu does, with drawer row 6 and then the Attendance
 * button. It checks that In and Out do nothing until a user number has been validated. The
 * screen's field t holds the validation thread, and the tests read it both to wait for validation
 * to end and to show that In and Out start no new thread. The first test submits a number through
 * the editor action, and the second sets a name and a number by hand without validating.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Attendance, opened from the General menu. */
@RunWith(RobolectricTestRunner.class)
public class GeneralAttendanceTest {

    @Test
    public void userEndsAtTheLicenceRefusalAndInOutWantAUser() {
        MainActivity main = MainActivityTest.start(false, false, false, false);
        MainActivityTest.tapDrawer(main, 6);
        main.findViewById(R.id.btn_attendance).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        GeneralAttendance screen = Robolectric.buildActivity(GeneralAttendance.class, intent).setup().get();

        EditText user = screen.findViewById(R.id.edit_user);
        user.setText("5");
        // IME_ACTION_DONE on the user field starts the validation kept in screen.t; on failure the
        // connection toast shows and the user name stays empty.
        user.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Unable to connect to web services", StandIn.waitForToast());
        // The thread is waited on after the toast, so the name field is read only once validation
        // has ended.
        assertTrue(StandIn.waitFor(() -> !screen.t.isAlive()));
        assertEquals("", ((TextView) screen.findViewById(R.id.txt_username)).getText().toString());

        // no validated user: In and Out are ignored
        Thread validate = screen.t;
        ShadowToast.reset();
        screen.findViewById(R.id.btn_in).performClick();
        screen.findViewById(R.id.btn_out).performClick();
        // Idling runs anything the clicks posted, so a toast or dialog they raised would be seen
        // by the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(validate, screen.t);
    }

    @Test
    public void aNumberTypedAfterAnotherUsersNameShowsIsNotClocked() {
        MainActivity main = MainActivityTest.start(false, false, false, false);
        MainActivityTest.tapDrawer(main, 6);
        main.findViewById(R.id.btn_attendance).performClick();
        GeneralAttendance screen = Robolectric.buildActivity(GeneralAttendance.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // an earlier user's name still shows; another number is typed and In or Out tapped at once
        ((TextView) screen.findViewById(R.id.txt_username)).setText("Ann Smith");
        ((EditText) screen.findViewById(R.id.edit_user)).setText("7");
        ShadowToast.reset();
        screen.findViewById(R.id.btn_in).performClick();
        screen.findViewById(R.id.btn_out).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // t stays null, so the shown name is not taken as a validated user and no validation is
        // started for the typed number.
        assertNull(screen.t);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
