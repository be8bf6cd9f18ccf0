/*
 * Opens each goods-received entry screen with a bare intent, as the POP menu starts them, and
 * checks how far a receipt gets. beginReceipt is called directly with a null view and must refuse
 * while nothing is loaded. Lookups are driven by enter, which fires the editor action as a scanner
 * would, and their toasts and background threads are awaited through StandIn before the next step.
 * The last test loads a header by reflection to show that a receipt with no batch reference starts
 * no line screen.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** POP menu: the goods-received entry screens, started as POP starts them (no extras). */
@RunWith(RobolectricTestRunner.class)
public class POPGrnTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void profile() {
        StandIn.useProfile(context);
    }

    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(context, screen)).setup().get();
    }

    private static void enter(Activity a, int id, String text) {
        EditText edit = a.findViewById(id);
        edit.setText(text);
        // The editor action is what starts each screen's lookup; setting the text alone starts
        // nothing.
        edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    }

    @Test
    public void grnByOrderEndsAtLicenceRefusal() {
        POPGrnGetOrder screen = open(POPGrnGetOrder.class);
        // The guard's toast is raised synchronously, so the latest toast can be read straight away
        // without waiting.
        screen.beginReceipt(null);
        assertEquals("No order loaded", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The order lookup runs on a background thread, so its toast is awaited.
        enter(screen, R.id.edit_order_no, "po123");
        assertEquals("Order Not Found", StandIn.waitForToast());
        // A failed lookup leaves no order loaded, so the guard still refuses.
        screen.beginReceipt(null);
        assertEquals("No order loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grnBySupplierEndsAtLicenceRefusal() {
        POPGrnGetSupplier screen = open(POPGrnGetSupplier.class);
        screen.beginReceipt(null);
        assertEquals("No supplier loaded", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        enter(screen, R.id.edit_account, "acme");
        assertEquals("Supplier not found", StandIn.waitForToast());
    }

    @Test
    public void selectOrdersNeedsATickedOrder() {
        Intent intent = new Intent(context, POPGRNSelectOrders.class).putExtra("mBatch", "").putExtra("supplier", "ACME")
                .putExtra("suppliername", "Acme Ltd").putExtra("stockdepot", "01").putExtra("barcodedepot", "01");
        POPGRNSelectOrders screen = Robolectric.buildActivity(POPGRNSelectOrders.class, intent).setup().get();
        // The supplier code and name are joined with two spaces.
        assertEquals("ACME  Acme Ltd", ((TextView) screen.findViewById(R.id.txt_supplier)).getText().toString());
        // OK stays disabled until the orders have loaded, so clicking sooner would test nothing.
        StandIn.waitFor(() -> screen.findViewById(R.id.btn_ok).isEnabled());
        screen.findViewById(R.id.btn_ok).performClick();
        // With no order ticked, OK refuses to go on.
        assertEquals("No orders selected", StandIn.waitForToast());
    }

    @Test
    public void grnByConsignmentEndsAtLicenceRefusal() {
        POPGrnGetConsignment screen = open(POPGrnGetConsignment.class);
        screen.beginReceipt(null);
        assertEquals("No oconsignment loaded", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        enter(screen, R.id.edit_order_no, "42");
        // The consignment lookup is refused with the licence message.
        assertEquals("Feature not enabled", StandIn.waitForToast());
    }

    @Test
    public void grnByContainerEndsAtLicenceRefusal() {
        POPGrnGetContainer screen = open(POPGrnGetContainer.class);
        StandIn.waitFor(() -> ((Spinner) screen.findViewById(R.id.spinner_container)).getAdapter() != null);
        // Once the containers have loaded, the test expects the spinner to hold exactly one entry.
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spinner_container)).getAdapter().getCount());
        screen.beginReceipt(null);
        assertEquals("No container loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receiptWithoutABatchReferenceOpensNoLineScreen() {
        POPGrnGetConsignment consignment = open(POPGrnGetConsignment.class);
        // The barcode settings load is awaited first, so its toast can't be mistaken for the
        // receipt's.
        StandIn.waitForThread("getBarcodeSettings");
        StructPophead head = new StructPophead();
        head.setKeyfield(42); // a consignment as the server would give it
        // A header with keyfield 42 gets past the "nothing loaded" guard, so beginReceipt goes on
        // to ask for a batch reference.
        ReflectionHelpers.setField(consignment, "Pophead", head);
        ShadowToast.reset();
        consignment.beginReceipt(null);
        assertEquals("Unable to connect to Web Service", StandIn.waitForToast());
        // Only after the Load thread has ended is it certain that no line screen was started.
        StandIn.waitForThread("Load");
        assertNull(shadowOf(consignment).getNextStartedActivity());

        POPGrnGetContainer container = open(POPGrnGetContainer.class);
        StandIn.waitForThread("getBarcodeSettings");
        // The container screen also loads its container list on opening, and that thread must end
        // before the header is replaced.
        StandIn.waitForThread("GetContainers");
        ReflectionHelpers.setField(container, "Pophead", head);
        ShadowToast.reset();
        container.beginReceipt(null);
        assertEquals("Unable to connect to Web Service", StandIn.waitForToast());
        StandIn.waitForThread("Load");
        assertNull(shadowOf(container).getNextStartedActivity());
    }
}
