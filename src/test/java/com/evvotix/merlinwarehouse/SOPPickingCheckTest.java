/*
 * Tests the picking-check screens that the SOP menu opens: the picked-order list, the check
 * summary, the check by order, the multi-order selection, and the check by package. Each screen is
 * built with Robolectric from SopMenuIntents.of, sometimes with extras added, or from an intent
 * shaped like the one its caller sends. A test fills a field, presses a button or the editor
 * action, and then reads the latest toast. Paths that reach the web service are expected to end
 * with the "Web Service connection error" toast, and locally refused input ends with a local
 * message.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Check picked orders, check an order / by package: the SOP menu's picking-check screens. */
@RunWith(RobolectricTestRunner.class)
public class SOPPickingCheckTest {
    /**
     * This application context builds all the intents in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sends only the key-down event for Enter, so the checks that follow depend on the screen
     * acting on that event alone.
     */
    private static void enter(EditText edit, String text) {
        edit.setText(text);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The order list loads behind the licence check (refused: empty), a typed order is looked for in it. */
    @Test
    public void checkPickedOrders() {
        SOPPickingCheckOrderList list = Robolectric.buildActivity(SOPPickingCheckOrderList.class,
                SopMenuIntents.of(context, SOPPickingCheckOrderList.class)).setup().get();
        EditText edit = list.findViewById(R.id.edit_order);
        // Typing starts only after the order field reports itself enabled.
        assertTrue(StandIn.waitFor(edit::isEnabled));
        assertEquals(0, ((ListView) list.findViewById(R.id.listView1)).getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_list_item).getVisibility());
        // The order is typed in lower case; after the lookup fails, the field is expected to be
        // cleared.
        edit.setText("so1");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Order not found", ShadowToast.getTextOfLatestToast());
        assertEquals("", edit.getText().toString());

        // The summary, opened as the list opens it: its lines and its OK end at the refusal
        StructSophead sophead = new StructSophead();
        sophead.setSopheadid(7);
        sophead.setSalesOrder("SO1");
        // These are the extras the summary reads: the order as a parcel, plus company and depot
        // taken from Common.
        Intent intent = new Intent(context, SOPPickingCheckSummary.class).putExtra("Sophead", sophead)
                .putExtra("mCompany", Common.getCompany()).putExtra("mDepot", Common.getDepot());
        SOPPickingCheckSummary summary = Robolectric.buildActivity(SOPPickingCheckSummary.class, intent).setup().get();
        View ok = summary.findViewById(R.id.btn_ok);
        // OK is pressed only after it reports enabled, and by then the (empty) line list has
        // loaded.
        assertTrue(StandIn.waitFor(ok::isEnabled));
        assertEquals(0, ((ListView) summary.findViewById(R.id.listView_pick_check_lines)).getCount());
        summary.onBackPressed();
        // Back on the summary does not finish the screen.
        assertFalse(summary.isFinishing());
        // The toast record is cleared so that waitForToast returns the toast from OK and not an
        // earlier one.
        ShadowToast.reset();
        ok.performClick();
        assertEquals("Web Service connection error", StandIn.waitForToast());
    }

    /** By order: OK with no order is refused locally; a typed order ends at the licence refusal. */
    @Test
    public void checkOrder() {
        SOPPickingCheckOrder screen = Robolectric.buildActivity(SOPPickingCheckOrder.class,
                SopMenuIntents.of(context, SOPPickingCheckOrder.class).putExtra("ByPackage", false)).setup().get();
        assertEquals("Sales Order", ((TextView) screen.findViewById(R.id.txt_sales_order_label)).getText().toString());
        // Pressing OK with nothing typed is refused on the device itself before any order lookup.
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals("No order found", ShadowToast.getTextOfLatestToast());
        // Cleared so the next wait sees only the toast raised by the Enter path.
        ShadowToast.reset();
        // The order goes in through the Enter key rather than the OK button.
        enter(screen.findViewById(R.id.edit_sales_order), "so1");
        assertEquals("Web Service connection error", StandIn.waitForToast());

        // With the order list feature the SOP menu opens the list instead: OK with none ticked
        SOPPickingCheckSelectOrders select = Robolectric.buildActivity(SOPPickingCheckSelectOrders.class,
                SopMenuIntents.of(context, SOPPickingCheckSelectOrders.class).putExtra("ByPackage", false)).setup().get();
        ListView orders = select.findViewById(R.id.list_picking_check_orders);
        // OK is pressed only after the list has an adapter, so the refusal comes from nothing
        // being ticked and not from an unloaded list.
        assertTrue(StandIn.waitFor(() -> orders.getAdapter() != null));
        select.findViewById(R.id.btn_ok).performClick();
        assertEquals("No orders selected", ShadowToast.getTextOfLatestToast());
    }

    /** By package: the check screen, opened as the order search opens it, takes only the order's packages. */
    @Test
    public void checkByPackage() {
        // The order carries a single package reference, P1, which is the only one the screen may
        // accept.
        StructSophead sophead = new StructSophead();
        sophead.setSopheadid(7);
        sophead.setSalesOrder("SO1");
        sophead.getPackageRefs().add("P1");
        // The package extra is empty and LoadExisting is false, so the screen begins with no
        // package chosen.
        Intent intent = SopMenuIntents.of(context, SOPPickingCheckByPackage.class).putExtra("Sophead", sophead)
                .putExtra("package", "").putExtra("ByPackage", true).putExtra("Sopheadids", "7").putExtra("LoadExisting", false);
        SOPPickingCheckByPackage screen = Robolectric.buildActivity(SOPPickingCheckByPackage.class, intent).setup().get();
        assertEquals("Picking Check - SO1", ((TextView) screen.findViewById(R.id.txt_header)).getText().toString());
        EditText pack = screen.findViewById(R.id.edit_package);
        assertTrue(StandIn.waitFor(pack::isEnabled));
        // p9 is not among the order's package references, so it is refused.
        pack.setText("p9");
        pack.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Invalid package reference", ShadowToast.getTextOfLatestToast());
        // p1 is typed in lower case but matches P1 and is shown in upper case, so the match
        // ignores case.
        pack.setText("p1");
        pack.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("P1", ((TextView) screen.findViewById(R.id.txt_package)).getText().toString());
    }

    /** By order, a new check over earlier counts: when the counts can't be cleared, the check screen doesn't open. */
    @Test
    public void newCheckNotOpenedWhenCountsNotCleared() {
        SOPPickingCheckOrder screen = Robolectric.buildActivity(SOPPickingCheckOrder.class,
                SopMenuIntents.of(context, SOPPickingCheckOrder.class).putExtra("ByPackage", false)).setup().get();
        // Two lines already checked and resuming allowed put the screen on the path that asks
        // about the earlier counts before a new check starts.
        StructSophead sophead = new StructSophead();
        sophead.setSopheadid(7);
        sophead.setSalesOrder("SO1");
        sophead.setLinesChecked(2);
        sophead.getPackageRefs().add("P1");
        // The order, the resume flag and the URL are set on the screen's fields by reflection, so
        // OK acts on this order without first looking it up.
        ReflectionHelpers.setField(screen, "Sophead", sophead);
        ReflectionHelpers.setField(screen, "mAllowResumeCheck", true);
        // The web service URL points at a local address on which the test expects the connection
        // to fail.
        ReflectionHelpers.setField(screen, "mURL", "http://127.0.0.1:1/");
        ShadowToast.reset();
        screen.findViewById(R.id.btn_ok).performClick();
        // The positive button on the dialog that OK raised chooses to start a new check, and that
        // choice needs the counts cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Web Service connection error", StandIn.waitForToast());
        // StandIn.waitForThread is asked about the clearCounts thread first, so the check that
        // follows isn't made while that work could still start a screen.
        assertTrue(StandIn.waitForThread("clearCounts"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
