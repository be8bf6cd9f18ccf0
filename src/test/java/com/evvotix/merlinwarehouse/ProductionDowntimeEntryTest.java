/*
 * Drives the downtime entry screen in Robolectric, reaching it the way the Production menu does,
 * then checks user-code validation, the one-step date and time pickers, the guards on Update and
 * the break deduction in logged time. open() starts the main activity and taps drawer item 5. It
 * clicks the indirect-entry button and builds the screen from the intent that click queued. It
 * then waits for the settings refusal toast and for listenThread to end before clearing toasts, so
 * each test starts with no toast and no live worker. After each server step the tests wait on
 * listenThread again. The last test leaves the server out: it sets the Shift field by reflection
 * and calls GetLoggedTime directly.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Downtime entry, opened from the Production menu; every server step ends at the licence refusal. */
@RunWith(RobolectricTestRunner.class)
public class ProductionDowntimeEntryTest {
    /**
     * The toast text every server step in these tests is expected to end on; one constant keeps
     * all the assertions in step.
     */
    private static final String REFUSED = "Unable to connect to web services";

    /** Opens the screen as the Production menu's button does, once its settings call has been refused. */
    private static ProductionDowntimeEntry open() {
        MainActivity main = MainActivityTest.start(true, false, false, false);
        // Drawer entry 5 has to show the Production menu, because the next line clicks
        // btn_indirect_entry on the main activity.
        MainActivityTest.tapDrawer(main, 5);
        main.findViewById(R.id.btn_indirect_entry).performClick();
        // Taking the intent the button queued gives the screen the same extras it gets in the app,
        // rather than a hand-built intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ProductionDowntimeEntry screen = Robolectric.buildActivity(ProductionDowntimeEntry.class, intent).setup().get();
        assertEquals(REFUSED, StandIn.waitForToast());
        // Waiting for the thread as well as the toast matters: a toast raised after the reset
        // below would leak into a test's first assertion.
        assertTrue(StandIn.waitFor(() -> !screen.listenThread.isAlive()));
        ShadowToast.reset();
        return screen;
    }

    private static String text(ProductionDowntimeEntry screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void userCodeAndPickedStartEndAtTheLicenceRefusal() {
        ProductionDowntimeEntry screen = open();

        EditText user = screen.findViewById(R.id.edit_user);
        user.setText("5");
        // The Next action on the user field starts the user check; because it is refused,
        // txt_username stays empty.
        user.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(REFUSED, StandIn.waitForToast());
        assertEquals("", text(screen, R.id.txt_username));
        // The next steps must not overlap the user check, so the test waits for its thread to end.
        assertTrue(StandIn.waitFor(() -> !screen.listenThread.isAlive()));

        // one step: start date and time come from the pickers
        ((CheckBox) screen.findViewById(R.id.check_one_step)).setChecked(true);
        // Before any time is picked, the start time label reads midnight in HH:mm:ss.
        assertEquals("00:00:00", text(screen, R.id.txt_start_time));
        screen.findViewById(R.id.txt_start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 shows as 01 in the dd/MM/yyyy label checked
        // below.
        date.updateDate(2026, 0, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the picker callback that writes the label.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.txt_start_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 7 and minute 5 become 07:05:00, with the seconds always written as 00.
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/01/2026", text(screen, R.id.txt_start_date));
        assertEquals("07:05:00", text(screen, R.id.txt_start_time));

        // a new code is validated first, then Update sends the entry
        ((EditText) screen.findViewById(R.id.edit_code)).setText("DT1");
        ShadowToast.reset();
        // The code has no tag yet, so this first Update only validates it; after the refusal the
        // code is stored as the field's tag.
        screen.findViewById(R.id.btn_update).performClick();
        assertEquals(REFUSED, StandIn.waitForToast());
        assertTrue(StandIn.waitFor(() -> !screen.listenThread.isAlive()));
        assertEquals("DT1", screen.findViewById(R.id.edit_code).getTag());
        ShadowToast.reset();
        // With the tag now equal to the text, Update goes on to send the entry, filling the total
        // time with 0.00 before the send is refused.
        screen.findViewById(R.id.btn_update).performClick();
        assertEquals("0.00", text(screen, R.id.edit_total_time));
        assertEquals(REFUSED, StandIn.waitForToast());
    }

    @Test
    public void updateWantsUserCodeAndStartAndPickersWantOneStep() {
        ProductionDowntimeEntry screen = open();
        // Holding the settings thread lets assertSame below prove that neither Update started a
        // new worker.
        Thread settings = screen.listenThread;

        // no user: Update does nothing
        screen.findViewById(R.id.btn_update).performClick();
        // a user and a checked code but no start date: nothing either
        ((EditText) screen.findViewById(R.id.edit_user)).setText("5");
        EditText code = screen.findViewById(R.id.edit_code);
        code.setText("DT1");
        // Setting the tag equal to the text marks the code as already validated, which leaves only
        // the start date missing.
        code.setTag("DT1");
        screen.findViewById(R.id.btn_update).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(settings, screen.listenThread);
        // The toast is null because open() reset the toasts and neither Update raised one.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.edit_total_time));

        // the pickers open only for a one-step entry; unticking it starts now and clears the finish
        screen.findViewById(R.id.txt_start_date).performClick();
        screen.findViewById(R.id.txt_start_time).performClick();
        // Without the one-step tick neither picker opens, so no dialog exists.
        assertNull(ShadowDialog.getLatestDialog());
        CheckBox oneStep = screen.findViewById(R.id.check_one_step);
        oneStep.setChecked(true);
        // Ticking one step enables the total time field for typing.
        assertTrue(screen.findViewById(R.id.edit_total_time).isEnabled());
        oneStep.setChecked(false);
        // Unticking writes today into the start date in dd/MM/yyyy.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(screen, R.id.txt_start_date));
        assertEquals("", text(screen, R.id.txt_finish_date));
        assertFalse(screen.findViewById(R.id.edit_total_time).isEnabled());
    }

    @Test
    public void aBreakInsideTheLoggedPeriodIsTakenOffTheBookedMinutes() {
        ProductionDowntimeEntry screen = open();
        // the user's shift pattern, as ValidateUser loads it: one break 10:00-10:15, the others unset
        StructShiftPattern shift = new StructShiftPattern();
        shift.setShiftpatternid(1);
        shift.setBreak1Start("10:00:00");
        shift.setBreak1End("10:15:00");
        // Breaks 2 to 8 follow one setter naming pattern, so the setter names are built as
        // setBreakNStart and setBreakNEnd and called by reflection, each with a zero time.
        for (String unset : new String[] {"2", "3", "4", "5", "6", "7", "8"}) {
            ReflectionHelpers.callInstanceMethod(shift, "setBreak" + unset + "Start", ClassParameter.from(String.class, "00:00:00"));
            ReflectionHelpers.callInstanceMethod(shift, "setBreak" + unset + "End", ClassParameter.from(String.class, "00:00:00"));
        }
        // Shift is written straight into the screen's field, so GetLoggedTime reads it without a
        // server round trip.
        ReflectionHelpers.setField(screen, "Shift", shift);

        // 08:00 to 12:00 is 240 minutes, less the 15-minute break
        double minutes = ReflectionHelpers.callInstanceMethod(screen, "GetLoggedTime",
                ClassParameter.from(String.class, "05/01/2026 08:00:00"), ClassParameter.from(String.class, "05/01/2026 12:00:00"));
        // The tolerance is zero because both times are whole minutes, so 240 minus 15 gives
        // exactly 225.0.
        assertEquals(225.0, minutes, 0.0);
    }
}
