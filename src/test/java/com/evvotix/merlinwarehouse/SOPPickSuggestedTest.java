/*
 * Opens SOPPickSuggested with the extras SOPPickOrder sends for order SO1. Since the screen's own
 * load ends at the refusal toast, the tests put lines straight into its Lines list, or build them
 * through readLine from an XML row, then call ShowLine. They cover bin and quantity checks on
 * confirm, skipping into SOPPickSummary and returning a line from it, and the orders handed back
 * on back. They also cover the Reverse Pick dialog, quantities under discrepancy checking and a
 * packs-and-units quantity under a German locale. summary() completes the lines and builds the
 * summary from the intent the screen started.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The picking screen as SOPPickOrder opens it, its local checks, the summary and the result. */
@RunWith(RobolectricTestRunner.class)
public class SOPPickSuggestedTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fills bin and quantity, then returns what SOPPickingTest.click gives for the confirm button;
     * the tests compare that with toast texts.
     */
    static String confirm(SOPPickSuggested a, String bin, String qty) {
        ((EditText) a.findViewById(R.id.edit_confirm_bin)).setText(bin);
        ((EditText) a.findViewById(R.id.edit_qty)).setText(qty);
        return SOPPickingTest.click(a, R.id.btn_confirm);
    }

    /** The screen as SOPPickOrder opens it for order SO1; its load ends at the licence refusal. */
    static SOPPickSuggested open(boolean discrepancyChecking) {
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        // Company 1 and depot 01 are set globally to match the mCompany and mDepot extras passed
        // below.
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
                .putExtra("PickLocation", 0).putExtra("MarshallBin", "").putExtra("DiscrepancyChecking", discrepancyChecking);
        SOPPickSuggested a = Robolectric.buildActivity(SOPPickSuggested.class, i).setup().get();
        // The refusal toast shows the screen ran its load; open() returns only once it has
        // appeared.
        assertEquals("Web Service connection error", StandIn.waitForToast());
        return a;
    }

    /** A line as the load reads it from the server's row (sopalocid 7, part P1 in bin A01). */
    static StructSopdet loaded(SOPPickSuggested a, double qtyPick1, double qtyPick2) throws Exception {
        // The doubles are written into the row as Java prints them, so 2 becomes 2.0 inside
        // qty_pick1.
        String row = "<row><sopalocid>7</sopalocid><sales_order>SO1</sales_order><part>P1</part><bin>A01</bin><uoi>1</uoi>"
                + "<qty_pick1>" + qtyPick1 + "</qty_pick1><qty_pick2>" + qtyPick2 + "</qty_pick2></row>";
        Element elem = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(row))).getDocumentElement();
        // readLine is the screen's own row reader, so fields map exactly as they do in a real
        // load.
        return a.readLine(new WebService(), elem);
    }

    /** Completes the lines and opens the summary that the screen starts. */
    static SOPPickSummary summary(SOPPickSuggested a) {
        a.findViewById(R.id.btn_complete_lines).performClick();
        SOPPickSummary s = Robolectric.buildActivity(SOPPickSummary.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The summary fills its list asynchronously, so the helper waits until an adapter is set.
        StandIn.waitFor(() -> ((ListView) s.findViewById(R.id.listView_pick_lines)).getAdapter() != null);
        return s;
    }

    @Test
    public void picksTheLinesOfAnOrderAndReturnsTheOrders() {
        SOPPickSuggested a = open(false);
        // With Lines empty, the counter reads No lines to pick.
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
        // The quantity 5.0 is shown without decimals.
        assertEquals("5", text(a, R.id.txt_qty_to_pick));
        // B02 is not the line's bin A01.
        assertEquals("Invalid bin", confirm(a, "B02", "1"));
        // Lower-case a01 passes the bin check, so the refusal comes from 6 exceeding the 5 to
        // pick.
        assertEquals("Invalid quantity", confirm(a, "a01", "6"));
        // Bin and quantity both pass, so confirm reaches the server and gets the refusal.
        assertEquals("Web Service connection error", confirm(a, "a01", "5"));

        // skipping the last line opens the summary; a tap on the line not yet picked brings it back
        a.findViewById(R.id.btn_skip).performClick();
        a.findViewById(R.id.btn_skip).performClick();
        Intent summary = shadowOf(a).getNextStartedActivity();
        // The orders go to the summary as the SQL literal E'SO1'.
        assertEquals("E'SO1'", summary.getStringExtra("salesorders"));
        SOPPickSummary s = Robolectric.buildActivity(SOPPickSummary.class, summary).setup().get();
        ListView list = s.findViewById(R.id.listView_pick_lines);
        StandIn.waitFor(() -> list.getAdapter() != null);
        // Tapping row 0, the unpicked P1, sets the summary's result; the next line hands it back
        // to the picking screen by hand.
        list.performItemClick(null, 0, 0);
        shadowOf(a).receiveResult(summary, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("P1", text(a, R.id.txt_part));
        assertEquals("5", text(a, R.id.txt_qty_to_pick));

        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ArrayList<StructSophead> back = shadowOf(a).getResultIntent().getParcelableArrayListExtra("SelectedOrders");
        assertEquals("SO1", back.get(0).getSalesOrder());
        // The order comes back with getPicked equal to 1.
        assertEquals(1, back.get(0).getPicked());
        // the unpicked line is held for the order list's Resume
        assertTrue(new Database(a).tasksExist(Common.getCompany(), Common.getDepot(), Common.getUsernum(), 1));
    }

    @Test
    public void aPickedLineOffersReversePickInTheSummary() throws Exception {
        // Adds a company record before the screen opens; the other tests run without one.
        new Database(RuntimeEnvironment.getApplication()).companyInsert("", "", "", "", "", "", 1, 1290);
        SOPPickSuggested a = open(false);
        StructSopdet line = loaded(a, 2, 0);
        line.setTotalQtyPick(2.0); // what the pick leaves: the stand-in's server refuses the pick itself
        a.Lines.add(line);
        a.ShowLine();
        SOPPickSummary s = summary(a);
        ListView list = s.findViewById(R.id.listView_pick_lines);
        // The long-click listener is called directly with row 0, the line with 2 picked.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reverse Pick", shadowOf(dialog).getTitle().toString());
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming Reverse Pick ends at its own refusal toast.
        assertEquals("Unable to reverse picked quantity", StandIn.waitForToast());
    }

    @Test
    public void discrepancyCheckingCountsThePickedQuantity() throws Exception {
        SOPPickSuggested a = open(true);
        a.Lines.add(loaded(a, 0, 3));
        a.ShowLine();
        // With qty_pick1 0 and qty_pick2 3, the picking screen shows 0 to pick.
        assertEquals("0", text(a, R.id.txt_qty_to_pick));
        ListView list = summary(a).findViewById(R.id.listView_pick_lines);
        // A null convertView makes the adapter inflate a fresh row for position 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("3", ((TextView) row.findViewById(R.id.txt_qty)).getText().toString());
        // Under discrepancy checking the summary row gives 3 both as the quantity and as picked.
        assertEquals("3", ((TextView) row.findViewById(R.id.txt_picked)).getText().toString());
    }

    @Test
    public void aPacksAndUnitsQuantityIsTakenOnADeviceWithADecimalComma() {
        SOPPickSuggested a = open(false);
        // a line counted in packs of 12 with 2 decimal places: 1.02 is 1 pack and 2 units, 14 units
        StructSopdet line = new StructSopdet();
        line.setSalesOrder("SO1");
        line.setPart("P1");
        line.setBin("A01");
        line.setQty(24.0);
        line.setWines(1);
        line.setUoi(12);
        line.setDp(2);
        a.Lines.add(line);
        a.ShowLine();
        Locale before = Locale.getDefault();
        // The German locale uses a decimal comma, so "1.02" typed with a point must still be read
        // as 1 pack and 2 units; finally restores the default so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Reaching the server refusal, rather than Invalid quantity, means 14 units passed the
            // local checks against the 24 to pick.
            assertEquals("Web Service connection error", confirm(a, "A01", "1.02"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
