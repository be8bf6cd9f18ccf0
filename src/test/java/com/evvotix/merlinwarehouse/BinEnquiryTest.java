/*
 * Drives the two bin-enquiry screens under Robolectric. The first test types a bin into BinSearch,
 * opened with the Stock menu's intent, and waits for the toast that follows. The second needs no
 * server: it builds StockBinEnquiry straight from an intent whose lot list travels as parcelables.
 * It then checks the header, the first list row, and the StockSearch intent that tapping that row
 * starts.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bin enquiry: BinSearch as the Stock menu opens it, StockBinEnquiry as BinSearch opens it. */
@RunWith(RobolectricTestRunner.class)
public class BinEnquiryTest {

    @Test
    public void searchTakesABinAndEndsAtTheLicenceRefusal() {
        // The profile is set before BinSearch is built; StockEnquiryTest.fromStockMenu supplies
        // the intent the Stock menu would send.
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        BinSearch search = Robolectric.buildActivity(BinSearch.class, StockEnquiryTest.fromStockMenu(BinSearch.class)).setup().get();
        EditText bin = search.findViewById(R.id.edit_bin);
        bin.setText("A01");
        // Only an ACTION_DOWN Enter is dispatched; the test relies on that alone to start the
        // search, and waits for the toast because the reply is not there at once.
        bin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Web Service connection error", StandIn.waitForToast());
    }

    @Test
    public void enquiryListsTheBinsLotsAndOpensTheStockEnquiryOfARow() {
        // One lot with a fractional quantity and a nonzero quarantine value, so the row shows the
        // starred form checked below.
        StructStbatch lot = new StructStbatch();
        lot.setPart("P100");
        lot.setLot("L1");
        lot.setBin("A01");
        lot.setBinType("Pick face");
        lot.setQtyRemain(2.5);
        lot.setQuarantine(1);
        lot.setDp(1);
        ArrayList<StructStbatch> lots = new ArrayList<>();
        lots.add(lot);
        // the extras of BinSearch.openBinEnquiry
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockBinEnquiry.class).putExtra("mURL", StandIn.URL)
                .putExtra("mDSN", StandIn.DSN).putExtra("mCompany", 1).putExtra("mDepot", "01").putExtra("mUsernum", 5)
                .putParcelableArrayListExtra("stbatch", lots).putExtra("bin", "A01").putExtra("source", "Stock Menu");
        // setup() takes the activity through create, start, resume and visible, so the list is
        // laid out and getChildAt(0) returns a row view.
        StockBinEnquiry enquiry = Robolectric.buildActivity(StockBinEnquiry.class, intent).setup().get();
        assertEquals("A01", ((TextView) enquiry.findViewById(R.id.txt_bin)).getText().toString());
        assertEquals("Pick face", ((TextView) enquiry.findViewById(R.id.txt_bin_type)).getText().toString());
        ListView list = enquiry.findViewById(R.id.listView1);
        assertEquals("P100", ((TextView) list.getChildAt(0).findViewById(R.id.txt_part)).getText().toString());
        // a quarantined lot's quantity is starred
        assertEquals("2.5*", ((TextView) list.getChildAt(0).findViewById(R.id.txt_qty)).getText().toString());

        // The started intent is read with getNextStartedActivityForResult, so StockBinEnquiry is
        // expected to start StockSearch for a result. That intent carries the row's part, the
        // source label and the user number 5 taken from the incoming intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(enquiry).getNextStartedActivityForResult().intent;
        assertEquals(StockSearch.class.getName(), next.getComponent().getClassName());
        assertEquals("P100", next.getStringExtra("mPart"));
        assertEquals("Bin Enquiry", next.getStringExtra("source"));
        assertTrue(next.getBooleanExtra("BinEnquiry", false));
        assertEquals(5, next.getIntExtra("mUsernum", 0));
    }
}
