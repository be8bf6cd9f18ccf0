/*
 * Drives the bin replenishment screens through Robolectric against the server at StandIn.URL,
 * checking what they do up to the server's refusal. One test opens the batch list with the Stock
 * menu's extras from StockMovementTest.stockMenu and waits for its worker thread. It then follows
 * the create-batch menu item into StockBinReplenBatch. The other test opens StockBinReplenSummary
 * directly, with only a current profile for the connection, and checks the result it hands back on
 * Home.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bin replenishment, opened as the Stock menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class StockBinReplenTest {

    @Test
    public void listsBatchesAndCreatesOneWithDefaults() {
        Intent intent = StockMovementTest.stockMenu(StockBinReplenishmentSelect.class);
        StockBinReplenishmentSelect select = Robolectric.buildActivity(StockBinReplenishmentSelect.class, intent).setup().get();
        // The worker thread must end before the list is read. The empty-row wait after it is not
        // asserted; the count of 0 below is the check that must hold.
        assertTrue(StandIn.waitFor(() -> !select.worker.isAlive()));
        StandIn.waitFor(() -> select.findViewById(R.id.empty_list_item).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) select.findViewById(R.id.listview_batch)).getCount());
        assertTrue(select.findViewById(R.id.listview_batch).isEnabled());

        // clickMenuItem runs the options-menu handler. The Intent it starts is read back rather
        // than launched, then built by hand, so the new screen gets exactly the extras that were
        // sent.
        shadowOf(select).clickMenuItem(R.id.menu_create_batch);
        Intent create = shadowOf(select).getNextStartedActivity();
        // "01" is the mDepot extra from stockMenu, so the batch screen is expected to take the
        // user's depot as its stock depot.
        assertEquals("01", create.getStringExtra("mStockDepot"));
        StockBinReplenBatch batch = Robolectric.buildActivity(StockBinReplenBatch.class, create).setup().get();

        // Blank fields take their defaults; creating the batch then stops at the licence check.
        batch.findViewById(R.id.btn_ok).performClick();
        assertEquals("0", ((EditText) batch.findViewById(R.id.edit_from_bin)).getText().toString());
        assertEquals("ZZZZZZZZZZZZZZZ", ((EditText) batch.findViewById(R.id.edit_to_bin)).getText().toString());
        assertEquals("0", ((EditText) batch.findViewById(R.id.edit_from_part)).getText().toString());
        assertEquals("ZZZZZZZZZZZZZZZ", ((EditText) batch.findViewById(R.id.edit_to_part)).getText().toString());
        assertEquals("100", ((EditText) batch.findViewById(R.id.edit_stock_level)).getText().toString());
        // waitForToast idles the looper for up to 30 s, so the toast is seen even if it is posted
        // after performClick returns.
        assertEquals("Unable to connect to web services", StandIn.waitForToast());
        assertTrue(batch.findViewById(R.id.btn_ok).isEnabled());
    }

    @Test
    public void summaryThatCouldNotLoadItsBatchKeepsIt() {
        // No mURL or mDSN extras are given here, unlike the first test, so the profile saved here
        // is the summary's only source for the connection.
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        // The extras that StockBinReplenishmentSelect.binReplen gives; the connection is the current profile.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockBinReplenSummary.class);
        intent.putExtra("BatchNo", 7);
        intent.putExtra("StockCompany", 1);
        intent.putExtra("StockDepot", "01");
        StockBinReplenSummary summary = Robolectric.buildActivity(StockBinReplenSummary.class, intent).setup().get();
        assertEquals("Batch: 7", ((TextView) summary.findViewById(R.id.txt_batch)).getText().toString());
        assertTrue(StandIn.waitFor(() -> !summary.workerThread.isAlive()));
        StandIn.waitFor(() -> summary.findViewById(R.id.empty_list_item).getVisibility() == View.VISIBLE);

        shadowOf(summary).clickMenuItem(android.R.id.home);
        // The default 0 in getIntExtra makes a missing "batch" extra fail the check, and the
        // default true for "clear" does the same for the assertFalse below.
        assertEquals(7, shadowOf(summary).getResultIntent().getIntExtra("batch", 0));
        // The stand-in refuses the licence check, so the batch was never fetched: it is not cleared.
        assertFalse(shadowOf(summary).getResultIntent().getBooleanExtra("clear", true));
    }
}
