/*
 * Tests the pick summary and the despatch confirmation screen, each started from an intent built
 * the way the screen before it would build one. The @Before method sets company 1 and depot "01"
 * and puts one selected order, SO1, into the `orders` list, and every intent built here sends that
 * list as SelectedOrders. Most tests first wait for the screen's list or loading flag to settle,
 * then press a button and check the activity result or the toast.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The pick summary as SOPPickSuggested opens it, and the despatch confirmation as the summary opens it. */
@RunWith(RobolectricTestRunner.class)
public class SOPPickSummaryTest {
    ArrayList<StructSophead> orders = new ArrayList<>();

    @Before
    public void order() {
        // The profile is applied before Common's company and depot are set, and both are in place
        // before any activity is built.
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        Common.setCompany(1);
        Common.setDepot("01");
        StructSophead order = new StructSophead();
        order.setSalesOrder("SO1");
        order.setPicked(1);
        orders.add(order);
    }

    /**
     * Builds a summary over one line: order SO1, part P1, quantity 5.0, with uoi 1.
     */
    SOPPickSummary summary() {
        StructSopdet line = new StructSopdet();
        line.setSalesOrder("SO1");
        line.setPart("P1");
        line.setQty(5.0);
        line.setUoi(1);
        ArrayList<StructSopdet> lines = new ArrayList<>();
        lines.add(line);
        return summary(lines);
    }

    SOPPickSummary summary(ArrayList<StructSopdet> lines) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SOPPickSummary.class)
                .putParcelableArrayListExtra("ProcessedSopdet", lines).putParcelableArrayListExtra("PendingSopdet", lines)
                .putExtra("salesorders", "SO1").putParcelableArrayListExtra("SelectedOrders", orders)
                .putExtra("WMSBatchID", 0).putExtra("WMSType", 20).putExtra("LastPosition", 0);
        // setup() runs the activity through create, start and resume before the views are read.
        SOPPickSummary s = Robolectric.buildActivity(SOPPickSummary.class, i).setup().get();
        // The summary's list is read only after StandIn.waitFor has been asked to wait for its
        // adapter to be non-null, so later lookups don't hit a null adapter.
        StandIn.waitFor(() -> ((ListView) s.findViewById(R.id.listView_pick_lines)).getAdapter() != null);
        return s;
    }

    @Test
    public void summaryReturnsToPickingOrEndsIt() {
        SOPPickSummary s = summary();
        assertEquals(1, ((ListView) s.findViewById(R.id.listView_pick_lines)).getAdapter().getCount());
        s.findViewById(R.id.btn_return).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The default passed to getIntExtra is 0, so reading -1 shows the return button really put
        // ReturnLine -1 into the result.
        assertEquals(-1, shadowOf(s).getResultIntent().getIntExtra("ReturnLine", 0));

        // A second summary is built so that the OK path starts from a fresh screen and not from
        // the one the return button has already answered.
        SOPPickSummary end = summary();
        end.findViewById(R.id.btn_ok).performClick();
        // OK gives RESULT_CANCELED, yet its result intent still sends the selected orders back
        // under "Sopheads".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(end).getResultCode());
        ArrayList<StructSophead> back = shadowOf(end).getResultIntent().getParcelableArrayListExtra("Sopheads");
        assertEquals("SO1", back.get(0).getSalesOrder());
    }

    @Test
    public void confirmOrderWantsPackagesAndWeight() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        // Features 274 and 500 are stored before the screen is built, so it finds them when it
        // starts.
        db.featureListInsert(274, "Package creation", 1);
        db.featureListInsert(500, "Carrier label details", 1);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SOPPickConfirmOrder.class)
                .putExtra("mURL", StandIn.URL).putExtra("mDSN", StandIn.DSN).putExtra("mCompany", 1).putExtra("mDepot", "01")
                .putParcelableArrayListExtra("SelectedOrders", orders).putExtra("salesorders", "SO1")
                .putExtra("confirmDelivery", false).putExtra("CompletePick", 2).putExtra("CompletePackages", "")
                .putExtra("PickLocation", 0).putExtra("AllowDespatch", false).putExtra("HoldPicking", false);
        SOPPickConfirmOrder c = Robolectric.buildActivity(SOPPickConfirmOrder.class, i).setup().get();
        // mLoading is private, so it is read by reflection; the button is pressed only after it
        // turns false.
        StandIn.waitFor(() -> !(Boolean) ReflectionHelpers.getField(c, "mLoading"));
        assertEquals("Enter number of packages", SOPPickingTest.click(c, R.id.btn_next));
        ((EditText) c.findViewById(R.id.edit_packages)).setText("2");
        ((EditText) c.findViewById(R.id.edit_weight)).setText("");
        // With packages filled in and the weight left empty, the next refusal is about weight,
        // which shows packages are checked before weight.
        assertEquals("Enter weight", SOPPickingTest.click(c, R.id.btn_next));
    }

    /** A row recycled from a line with a prime bin shows no prime-bin mark for a line without one. */
    @Test
    public void recycledRowDropsPrimeBinMark() {
        ArrayList<StructSopdet> lines = new ArrayList<>();
        for (int prime = 1; prime >= 0; prime--) {
            StructSopdet line = new StructSopdet();
            line.setSalesOrder("SO1");
            line.setPart("P" + prime);
            line.setQty(5.0);
            line.setUoi(1);
            line.setAvailablePrimeBin(prime);
            lines.add(line);
        }
        ListView list = summary(lines).findViewById(R.id.listView_pick_lines);
        ListAdapter adapter = list.getAdapter();
        assertNotNull(adapter);
        // With a null convertView the adapter inflates a new row for position 0, the prime-bin
        // line.
        View row = adapter.getView(0, null, list);
        assertEquals("*", ((TextView) row.findViewById(R.id.txt_available)).getText().toString());
        // The row from position 0 is handed back as convertView for position 1, so the adapter has
        // to clear the mark itself rather than keep the old "*".
        row = adapter.getView(1, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.txt_available)).getText().toString());
    }
}
