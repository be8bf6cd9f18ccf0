package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Returns GRN: the return header (ReturnsGetOrder) and the line screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class ReturnsGrnTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void settle(Thread thread) {
        assertTrue(StandIn.waitFor(() -> thread == null || !thread.isAlive()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OK waits for a return; a return entered, or the menu's list of returns, ends at the licence refusal; OK opens the lines. */
    @Test
    public void getReturn() {
        ReturnsGetOrder screen = Robolectric.buildActivity(ReturnsGetOrder.class,
                SopMenuIntents.of(context, ReturnsGetOrder.class)).setup().get();
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals("No order loaded", ShadowToast.getTextOfLatestToast());
        EditText order = screen.findViewById(R.id.edit_order_no);
        order.setText("r1");
        ShadowToast.reset();
        order.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("R1", order.getText().toString());
        assertEquals("Web Service connection error", StandIn.waitForToast());
        settle(screen.thread);
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.menu_orders_list);
        assertEquals("Web Service connection error", StandIn.waitForToast());

        // OK on a return as the load gives it: barcodes of the Stock/22 setting, its depot 0 taking the stock depot
        settle(screen.thread);
        StructRethead rethead = new StructRethead();
        rethead.setRetheadid(5);
        ReflectionHelpers.setField(screen, "Rethead", rethead);
        ReflectionHelpers.setField(screen, "mBarcodeSettings", "2,0");
        screen.findViewById(R.id.btn_ok).performClick();
        Intent line = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, line.getIntExtra("barcodecompany", 0));
        assertEquals(Common.getDepot(), line.getStringExtra("barcodedepot"));
        // a setting of empty entries takes the stock company and depot
        ReflectionHelpers.setField(screen, "mBarcodeSettings", ",");
        screen.findViewById(R.id.btn_ok).performClick();
        line = shadowOf(screen).getNextStartedActivity();
        assertEquals(Common.getCompany(), line.getIntExtra("barcodecompany", -1));
        assertEquals(Common.getDepot(), line.getStringExtra("barcodedepot"));
    }

    /** The line screen, opened as ReturnsGetOrder opens it: the quantity checks of Receive on a loaded line. */
    @Test
    public void receiveLine() {
        StandIn.useProfile(context);
        Intent intent = new Intent(context, ReturnsGrnLine.class).putExtra("mRetheadid", 5).putExtra("mRetdetid", 0)
                .putExtra("mBatch", "").putExtra("stockcompany", 1).putExtra("stockdepot", "01")
                .putExtra("barcodecompany", 1).putExtra("barcodedepot", "01").putExtra("ReturnsOrder", "R1");
        ReturnsGrnLine screen = Robolectric.buildActivity(ReturnsGrnLine.class, intent).setup().get();
        settle(screen.thread);
        // The lines load behind the licence check; a line as that load gives it (5 outstanding)
        StructRetdet line = new StructRetdet();
        line.setRetdetid(9);
        line.setPart("PART1");
        line.setQtyOS(5.0);
        screen.Retdet = line;
        EditText qty = screen.findViewById(R.id.edit_qty);
        qty.setText("-1");
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Quantity cannot be negative", ShadowToast.getTextOfLatestToast());
        qty.setText("x");
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Invalid quantity", ShadowToast.getTextOfLatestToast());
        qty.setText("6");
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Quantity entered is greater than outstanding", ShadowToast.getTextOfLatestToast());

        // An incorrect pick transfers the stock first: StockBinTransfer gets the user under the key it reads
        ((CheckBox) screen.findViewById(R.id.check_incorrect_pick)).setChecked(true);
        qty.setText("5");
        screen.findViewById(R.id.btn_confirm).performClick();
        Intent transfer = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(StockBinTransfer.class.getName(), transfer.getComponent().getClassName());
        assertEquals(Common.getUsernum(), transfer.getExtras().getInt("mUsernum", -1));
        assertTrue(transfer.getBooleanExtra("FromReturns", false));
    }
}
