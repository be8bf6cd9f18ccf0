/*
 * Tests the SOP picking entry screens by starting each one with the extras the SOP menu gives it,
 * then driving it with typed text, key presses and button clicks. The @Before method applies the
 * profile and sets company 1 and depot "01" before any screen is built. The helpers start, enter,
 * done and click are static, and SOPPickSummaryTest also uses click. Expected results are toasts,
 * started intents and dialog contents; where the flow reaches the web service, the expected toast
 * is "Web Service connection error".
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The SOP picking entry screens, started as the SOP menu starts them. */
@RunWith(RobolectricTestRunner.class)
public class SOPPickingTest {
    @Before
    public void profile() {
        // Company and depot are set in Common before any screen is built, since they are not
        // passed as extras here.
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        Common.setCompany(1);
        Common.setDepot("01");
    }

    /** The SOP menu's intent: mURL, mDSN, mCompany, mDepot and the screen's own flags. */
    static <T extends Activity> T start(Class<T> c, Object... flags) {
        // SopMenuIntents.of builds the base intent; this method adds only the boolean flags.
        Intent i = SopMenuIntents.of(RuntimeEnvironment.getApplication(), c);
        // The flags come as name/value pairs: ("ByOrder", true, "FromLoading", false) puts ByOrder
        // at n=0 and FromLoading at n=2. An odd count runs past the end of the array, and a value
        // that isn't a Boolean fails the cast.
        for (int n = 0; n < flags.length; n += 2) i.putExtra((String) flags[n], (Boolean) flags[n + 1]);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Types the text and presses Enter, as a scanner does. */
    static void enter(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        // Only the key-down event is sent, the same as in SOPPickingCheckTest.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Types the text and presses Done on the soft keyboard. */
    static void done(Activity a, String text) {
        // This always writes to edit_tote, whatever screen is passed in.
        EditText e = a.findViewById(R.id.edit_tote);
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void pickOrderEndsAtLicenceRefusal() {
        SOPPickOrder a = start(SOPPickOrder.class, "DiscrepancyChecking", false, "PriorityPicking", false);
        // The toast record is cleared before the order is entered, so the wait below returns the
        // toast that this entry raised.
        ShadowToast.reset();
        enter(a, R.id.edit_sales_order, "so1");
        assertEquals("Web Service connection error", StandIn.waitForToast());
        // The order was typed as "so1" and the field now shows "SO1", so the screen upper-cases
        // what it is given.
        assertEquals("SO1", ((EditText) a.findViewById(R.id.edit_sales_order)).getText().toString());
    }

    @Test
    public void orderListNeedsATickedOrderAndResumesHeldPicks() {
        // Stores one held task for the current user whose orders are SO1 and SO2, which is what
        // makes the resume button appear.
        new Database(RuntimeEnvironment.getApplication()).tasksInsert(1, "01", Common.getUsernum(), 1, "SO1,SO2", "SO1,SO2");
        SOPPickSelectOrders a = start(SOPPickSelectOrders.class, "DiscrepancyChecking", false, "PriorityPicking", false);
        assertTrue(StandIn.waitFor(() -> a.findViewById(R.id.btn_resume).getVisibility() == View.VISIBLE));
        // OK is pressed with no order ticked while the held task is on offer.
        assertEquals("No orders selected", click(a, R.id.btn_ok));
        a.findViewById(R.id.btn_resume).performClick();
        // The held-tasks dialog is opened by the resume button, and its list is read only after a
        // dialog exists.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView tasks = ShadowDialog.getLatestDialog().findViewById(R.id.listview_tasks);
        assertEquals("SO1,SO2", tasks.getAdapter().getItem(0));
        shadowOf(tasks).performItemClick(0);
        // Choosing the held task looks up SO1 and SO2, does not find them, and offers to clear the
        // held orders.
        assertEquals("Orders not found. Clear down held orders?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deliveryMethodsGoOnToPickOrder() {
        // Stores a single delivery method named Van, which selectAll then ticks.
        new Database(RuntimeEnvironment.getApplication()).deliveryInsert(1, 1, 5, "Van", 0, 0);
        SOPPickSelectDelivery a = start(SOPPickSelectDelivery.class, "DiscrepancyChecking", false, "PriorityPicking", false);
        // The screen's click handlers are called directly with no view.
        a.selectAll(null);
        a.startPicking(null);
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
        // after it still returns that same intent.
        StandIn.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SOPPickOrder.class.getName(), next.getComponent().getClassName());
        ArrayList<StructDelivery> chosen = next.getParcelableArrayListExtra("SelectedDelivery");
        assertEquals("Van", chosen.get(0).getName());
    }

    @Test
    public void pickLocationChecksTheLocation() {
        // With ByOrder set, a typed location is looked up, and NOWHERE is refused.
        SOPPickLocation byOrder = start(SOPPickLocation.class, "ByOrder", true, "FromLoading", false);
        ShadowToast.reset();
        enter(byOrder, R.id.edit_location, "NOWHERE");
        assertEquals("Invalid location", StandIn.waitForToast());
        // With ByOrder off and no locations stored, OK has nothing to choose.
        SOPPickLocation none = start(SOPPickLocation.class, "ByOrder", false, "FromLoading", false);
        assertEquals("Please select location", click(none, R.id.btn_ok));
        // Once location 7 is stored, a new screen has one location, and OK passes its id on as
        // PickLocation.
        new Database(RuntimeEnvironment.getApplication()).locationInsert(7, 1, "01", "NORTH", 1, 1);
        SOPPickLocation one = start(SOPPickLocation.class, "ByOrder", false, "FromLoading", false);
        one.findViewById(R.id.btn_ok).performClick();
        // The intent is read right after the click with no wait, so the next screen is started on
        // the same thread.
        Intent next = shadowOf(one).getNextStartedActivity();
        assertEquals(SOPPickOrder.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("PickLocation", 0));
        // SOPWMSPick is started with no flags at all.
        SOPWMSPick wms = start(SOPWMSPick.class);
        assertEquals("Please select a marshalling bin", click(wms, R.id.btn_ok));
    }

    static String click(Activity a, int id) {
        // Clearing first makes the toast that comes back the one this click raised; a click with
        // no toast would leave the wait with nothing to return.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        return StandIn.waitForToast();
    }

    @Test
    public void routesBatchesAndTotesEndAtLicenceRefusal() {
        SOPPickSelectRoute route = start(SOPPickSelectRoute.class, "DiscrepancyChecking", false, "PriorityPicking", false, "LocationPicking", false);
        // Routes, batches and totes each end at the refusal: an empty route list, a batch not
        // found, and a tote lookup that gets the connection error.
        assertTrue(StandIn.waitFor(() -> route.findViewById(R.id.empty_list_item).getVisibility() == View.VISIBLE));
        SOPBatchPicking batch = start(SOPBatchPicking.class, "DiscrepancyChecking", false);
        // The search is typed only after the loading bar has gone.
        StandIn.waitFor(() -> batch.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
        ShadowToast.reset();
        enter(batch, R.id.edit_search, "B1");
        assertEquals("Batch not found", StandIn.waitForToast());
        SOPToteEnquiry tote = start(SOPToteEnquiry.class);
        ShadowToast.reset();
        enter(tote, R.id.edit_tote, "T1");
        assertEquals("Web Service connection error", StandIn.waitForToast());
    }

    @Test
    public void scanTotesRefusesRepeats() {
        // The batch has no orders and no order heads, so the required tote count starts at 0.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SOPPickingScanTotes.class)
                .putExtra("mURL", StandIn.URL).putExtra("mDSN", StandIn.DSN).putExtra("mCompany", 1).putExtra("mDepot", "01")
                .putExtra("WMSBatchID", 3).putExtra("WMSBatchNo", 30).putExtra("WMSType", 30)
                .putStringArrayListExtra("SelectedOrders", new ArrayList<>()).putParcelableArrayListExtra("SelectedSophead", new ArrayList<StructSophead>());
        SOPPickingScanTotes a = Robolectric.buildActivity(SOPPickingScanTotes.class, i).setup().get();
        assertTrue(StandIn.waitFor(() -> ((TextView) a.findViewById(R.id.txt_totes_required)).getText().toString().equals("Required: 0")));
        ShadowToast.reset();
        // With 0 totes required, any scan is refused as too many.
        done(a, "T1");
        assertEquals("Required number of totes have already been scanned", StandIn.waitForToast());
        // the batch's two packages, as the server lists them
        a.StructSOPPickingTote.add(new StructSOPPickingTote());
        // Two entries in the screen's public tote list raise the requirement, so the next scan is
        // accepted.
        a.StructSOPPickingTote.add(new StructSOPPickingTote());
        done(a, "t1");
        // The field being enabled and empty again marks the end of the scan of t1.
        StandIn.waitFor(() -> a.findViewById(R.id.edit_tote).isEnabled() && ((EditText) a.findViewById(R.id.edit_tote)).length() == 0);
        ShadowToast.reset();
        // T1 is refused as a repeat of t1, so tote matching ignores case.
        done(a, "T1");
        assertEquals("Tote has already been scanned", StandIn.waitForToast());
        // One tote of the two required has been scanned, so OK is refused.
        assertEquals("The required number of totes have not been scanned", click(a, R.id.btn_ok));
    }

    @Test
    public void pickOrderKeepsAnOrderItHasNotLockedWhenResumed() {
        Intent i = SopMenuIntents.of(RuntimeEnvironment.getApplication(), SOPPickOrder.class)
                .putExtra("DiscrepancyChecking", false).putExtra("PriorityPicking", false);
        ActivityController<SOPPickOrder> c = Robolectric.buildActivity(SOPPickOrder.class, i).setup();
        SOPPickOrder a = c.get();
        // an order shown whose lock has not been taken yet (its notes are still on screen)
        StructSophead order = new StructSophead();
        order.setSopheadid(5);
        order.setSalesOrder("SO5");
        // The order is put in by reflection, so the screen shows an order whose lock it never
        // took.
        ReflectionHelpers.setField(a, "Sophead", order);
        ((EditText) a.findViewById(R.id.edit_sales_order)).setText("SO5");
        // A pause and resume runs the screen's resume path with that order still shown.
        c.pause().resume();
        // The LockOrder thread is waited on before the order is read back, so it has had its
        // chance to change the field.
        StandIn.waitForThread("LockOrder");
        assertEquals("SO5", ((EditText) a.findViewById(R.id.edit_sales_order)).getText().toString());
        assertEquals(5, ((StructSophead) ReflectionHelpers.getField(a, "Sophead")).getSopheadid());
    }
}
