package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J24/J30: the picking screen as SOPPickOrder opens it, its local checks, the summary and the result. */
@RunWith(RobolectricTestRunner.class)
public class SOPPickSuggestedTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String confirm(SOPPickSuggested a, String bin, String qty) {
        ((EditText) a.findViewById(R.id.edit_confirm_bin)).setText(bin);
        ((EditText) a.findViewById(R.id.edit_qty)).setText(qty);
        return SOPPickingTest.click(a, R.id.btn_confirm);
    }

    @Test
    public void picksTheLinesOfAnOrderAndReturnsTheOrders() {
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        Common.setCompany(1);
        Common.setDepot("01");
        StructSophead order = new StructSophead();
        order.setSalesOrder("SO1");
        ArrayList<StructSophead> orders = new ArrayList<>();
        orders.add(order);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SOPPickSuggested.class)
                .putExtra("mURL", StandIn.URL).putExtra("mDSN", StandIn.DSN).putExtra("mCompany", (Integer) 1).putExtra("mDepot", "01")
                .putExtra("mSalesOrder", "SO1").putParcelableArrayListExtra("SelectedSophead", orders).putExtra("Sophead", order)
                .putExtra("summaryFirst", false).putExtra("WMSBatchID", 0).putExtra("WMSBatchNo", 0).putExtra("WMSType", 20)
                .putExtra("PickLocation", 0).putExtra("MarshallBin", "");
        ActivityController<SOPPickSuggested> c = Robolectric.buildActivity(SOPPickSuggested.class, i).setup();
        SOPPickSuggested a = c.get();
        assertEquals("Web Service connection error", StandIn.waitForToast());
        assertEquals("No lines to pick", text(a, R.id.txt_lines_remain));

        // the order's lines, as the server lists them: P1 to pick, P2 picked
        StructSopdet line = new StructSopdet();
        line.setSalesOrder("SO1");
        line.setPart("P1");
        line.setBin("A01");
        line.setQty(5.0);
        line.setUoi(1);
        StructSopdet picked = new StructSopdet();
        picked.setSalesOrder("SO1");
        picked.setQty(1.0);
        picked.setTotalQtyPick(1.0);
        a.Lines.add(line);
        a.Lines.add(picked);
        a.ShowLine();
        assertEquals("Line 1 of 2", text(a, R.id.txt_lines_remain));
        assertEquals("A01", text(a, R.id.txt_bin));
        assertEquals("5", text(a, R.id.txt_qty_to_pick));
        assertEquals("Invalid bin", confirm(a, "B02", "1"));
        assertEquals("Invalid quantity", confirm(a, "a01", "6"));
        assertEquals("Web Service connection error", confirm(a, "a01", "5"));

        // skipping the last line opens the summary; a tap on the line not yet picked brings it back
        a.findViewById(R.id.btn_skip).performClick();
        a.findViewById(R.id.btn_skip).performClick();
        Intent summary = shadowOf(a).getNextStartedActivity();
        assertEquals("E'SO1'", summary.getStringExtra("salesorders"));
        SOPPickSummary s = Robolectric.buildActivity(SOPPickSummary.class, summary).setup().get();
        ListView list = s.findViewById(R.id.listView_pick_lines);
        StandIn.waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, 0, 0);
        shadowOf(a).receiveResult(summary, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("P1", text(a, R.id.txt_part));
        assertEquals("5", text(a, R.id.txt_qty_to_pick));

        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ArrayList<StructSophead> back = shadowOf(a).getResultIntent().getParcelableArrayListExtra("SelectedOrders");
        assertEquals("SO1", back.get(0).getSalesOrder());
        assertEquals(1, back.get(0).getPicked());
        // the unpicked line is held for the order list's Resume
        assertTrue(new Database(a).tasksExist(Common.getCompany(), Common.getDepot(), Common.getUsernum(), 1));
    }
}
