/*
 * Covers the stock-take screens in Robolectric. These are StockTakeSelect opened by the Stock
 * menu, StockTakeInput opened for batch 5, and StockTakeSnapshot opened to create or amend a
 * snapshot. stockTake and countBatch rebuild the extras that those callers give, with the method
 * and recount values each test passes. Boolean preferences set through setPrefs switch menu items
 * on. Each test follows the screens up to where the server at StandIn.URL refuses, waiting on the
 * screens' thread fields (workerThread, t1, t) before reading views.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Stock take count and stock-take snapshots, opened as the Stock menu and StockTakeSelect open them. */
@RunWith(RobolectricTestRunner.class)
public class StockTakeTest {

    /** The extras that Stock.openStockTake gives. */
    private static Intent stockTake(int method) {
        Intent intent = StockMovementTest.stockMenu(StockTakeSelect.class);
        intent.putExtra("method", method);
        intent.putExtra("recounts", false);
        return intent;
    }

    /** The extras that StockTakeSelect.stockTake gives for a tapped batch. */
    private static Intent countBatch(int method, int recount) {
        // setClass keeps the Stock menu and method extras and points the intent at StockTakeInput.
        // The batch extras below are then added as StockTakeSelect would add them.
        Intent intent = stockTake(method).setClass(RuntimeEnvironment.getApplication(), StockTakeInput.class);
        // Batch 5 is the number the screen shows as "Batch: 5" and hands back when it is left.
        intent.putExtra("mBatch", 5);
        intent.putExtra("mInitials", "AB");
        intent.putExtra("mStockCompany", 1);
        intent.putExtra("mStockDepot", "01");
        intent.putExtra("binValidation", false);
        intent.putExtra("mAllCounted", false);
        intent.putExtra("full", false);
        intent.putExtra("recount", recount);
        return intent;
    }

    private static void setPrefs(String... keys) {
        for (String key : keys) {
            // commit() writes at once, so a screen built after this call sees the flag. Keys are
            // only ever set to true here, never cleared.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, true).commit();
        }
    }

    private static Menu optionsMenu(Activity screen) {
        Menu menu = new RoboMenu(screen);
        // The menu is filled by the screen's own onCreateOptionsMenu, so visibility can be checked
        // without an action bar.
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private static Intent clickMenu(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        // Gives null if the item started no screen.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void selectTakesInitialsAndStopsAtTheLicenceCheck() {
        setPrefs("stocktake_create_snapshot");
        StockTakeSelect screen = Robolectric.buildActivity(StockTakeSelect.class, stockTake(0)).setup().get();
        EditText initials = screen.findViewById(R.id.edit_initials);
        initials.setText("ab");
        // Enter on the initials field is expected to upper-case them and start loading batches on
        // workerThread.
        initials.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("AB", initials.getText().toString());
        assertTrue(StandIn.waitFor(() -> !screen.workerThread.isAlive()));
        // This wait is not asserted; the list count of 0 below is the check that must hold.
        StandIn.waitFor(() -> screen.findViewById(R.id.empty_list_item).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) screen.findViewById(R.id.listview_batch)).getCount());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar1).getVisibility());

        // The snapshot menu (pref stocktake_create_snapshot) opens StockTakeSnapshot to create one.
        Intent snapshot = clickMenu(screen, R.id.menu_create_snapshot);
        assertEquals(StockTakeSnapshot.class.getName(), snapshot.getComponent().getClassName());
        assertEquals("01", snapshot.getStringExtra("mStockDepot"));
        // getIntExtra defaults to 0, so a missing mStockCompany fails against the expected 1.
        assertEquals(1, snapshot.getIntExtra("mStockCompany", 0));
    }

    @Test
    public void recountHidesSnapshotAndCountMenus() {
        setPrefs("stocktake_create_snapshot", "stocktake_amend_snapshot", "stocktake_update_counts", "stocktake_discrepancies");
        StockTakeSelect select = Robolectric.buildActivity(StockTakeSelect.class, stockTake(2)).setup().get();
        // For method 2, no menu item is added even with all four preferences on.
        assertEquals(0, optionsMenu(select).size());

        // With recount 1, only the remaining and filter items stay visible; adding parts, updating
        // counts and discrepancies are hidden.
        Menu menu = optionsMenu(Robolectric.buildActivity(StockTakeInput.class, countBatch(2, 1)).setup().get());
        assertTrue(menu.findItem(R.id.menu_remain).isVisible());
        assertTrue(menu.findItem(R.id.menu_filter).isVisible());
        assertFalse(menu.findItem(R.id.menu_add_part).isVisible());
        assertFalse(menu.findItem(R.id.menu_update_counts).isVisible());
        assertFalse(menu.findItem(R.id.menu_discrepancies).isVisible());
    }

    @Test
    public void inputTakesPartAndStopsAtTheLicenceCheck() {
        setPrefs("stocktake_amend_snapshot");
        StockTakeInput screen = Robolectric.buildActivity(StockTakeInput.class, countBatch(0, 0)).setup().get();
        assertEquals("Batch: 5", ((TextView) screen.findViewById(R.id.txt_batch)).getText().toString());
        // t1 is the screen's start-up thread. The enabled states of part, bin, quantity and
        // confirm are read only after it ends.
        assertTrue(StandIn.waitFor(() -> !screen.t1.isAlive()));
        EditText part = screen.findViewById(R.id.edit_part);
        assertTrue(part.isEnabled());
        assertFalse(screen.findViewById(R.id.edit_bin).isEnabled());
        assertFalse(screen.findViewById(R.id.edit_qty).isEnabled());
        assertFalse(screen.findViewById(R.id.btn_confirm).isEnabled());

        // The part is looked up when it loses focus; the refusal leaves it unloaded and says nothing.
        part.setText("p1");
        // The focus listener is called with hasFocus false instead of moving focus, which starts
        // the part lookup on screen.t.
        part.getOnFocusChangeListener().onFocusChange(part, false);
        assertTrue(StandIn.waitFor(() -> !screen.t.isAlive()));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar1).getVisibility());
        assertEquals("", ((TextView) screen.findViewById(R.id.txt_desc1)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Add to snapshot (pref stocktake_amend_snapshot) amends this batch.
        Intent amend = clickMenu(screen, R.id.menu_add_part);
        // The amend intent carries the batch as an int, while the result on leaving carries it as
        // text.
        assertEquals(5, amend.getIntExtra("batch", 0));
        StockTakeSnapshot snapshot = Robolectric.buildActivity(StockTakeSnapshot.class, amend).setup().get();
        assertEquals("Amend Snapshot 5", ((TextView) snapshot.findViewById(R.id.txt_title)).getText().toString());
        // layout_zero is expected to be hidden when a batch is amended.
        assertEquals(View.GONE, snapshot.findViewById(R.id.layout_zero).getVisibility());

        // Filter, then the remaining list of the chosen bins (columns from pref list_stock_take).
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putStringSet("list_stock_take", new HashSet<>(Arrays.asList("bin", "part", "qty"))).commit();
        // The saved column set (bin, part and qty) leaves out mpn, which is why txt_mpn is
        // expected to be GONE in the Remaining dialog.
        shadowOf(screen).clickMenuItem(R.id.menu_filter);
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Filter", shadowOf(filter).getTitle());
        // The wait lets the bin spinner fill to one entry before OK, so the filter is applied
        // after its content has loaded; the count itself is not asserted.
        StandIn.waitFor(() -> ((Spinner) filter.findViewById(R.id.spinner_bin)).getCount() == 1);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Remaining dialog replaces Filter as the latest dialog. Comparing by identity keeps
        // the filter dialog from being read again.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != filter);
        AlertDialog remain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remaining", shadowOf(remain).getTitle());
        // isShown needs the view and all its parents to be visible, so this waits until the dialog
        // is up with an empty list.
        StandIn.waitFor(() -> remain.findViewById(R.id.empty_list_item).isShown());
        assertEquals(View.GONE, remain.findViewById(R.id.txt_mpn).getVisibility());
        remain.dismiss();

        // Leaving hands the batch back as text, the way StockTakeSelect reads it.
        screen.onBackPressed();
        assertEquals("5", shadowOf(screen).getResultIntent().getStringExtra("batch"));
    }

    @Test
    public void inputByPalletStartsAtTheBin() {
        setPrefs("stocktake_amend_snapshot");
        // For method 1, the bin is the first enabled field and the pallet field is gone.
        StockTakeInput screen = Robolectric.buildActivity(StockTakeInput.class, countBatch(1, 0)).setup().get();
        assertTrue(StandIn.waitFor(() -> !screen.t1.isAlive()));
        EditText bin = screen.findViewById(R.id.edit_bin);
        assertTrue(bin.isEnabled());
        assertFalse(screen.findViewById(R.id.edit_part).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.edit_pallet).getVisibility());

        bin.setText("a1");
        // The bin "a1" is expected back upper-cased as "A1", and the bin field stays enabled
        // because the refusal accepts no bin.
        bin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(StandIn.waitFor(() -> !screen.t.isAlive()));
        // Not asserted; it lets posted updates end before the text is read.
        StandIn.waitFor(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
        assertEquals("A1", bin.getText().toString());
        assertTrue(bin.isEnabled());

        // Counting by pallet never adds parts to the snapshot.
        assertFalse(optionsMenu(screen).findItem(R.id.menu_add_part).isVisible());
    }

    @Test
    public void snapshotNeedsPartOrBin() {
        StockTakeSelect select = Robolectric.buildActivity(StockTakeSelect.class, stockTake(0)).setup().get();
        // putExtras copies the Stock menu and method extras of a fresh stockTake(0) intent; the
        // stock company and depot are added as StockTakeSelect adds them.
        Intent create = new Intent(select, StockTakeSnapshot.class).putExtras(stockTake(0));
        create.putExtra("mStockCompany", 1);
        create.putExtra("mStockDepot", "01");
        StockTakeSnapshot screen = Robolectric.buildActivity(StockTakeSnapshot.class, create).setup().get();
        // With no expiry chosen, the screen shows 31/12/2200.
        assertEquals("31/12/2200", ((TextView) screen.findViewById(R.id.txt_date_expiry)).getText().toString());

        screen.findViewById(R.id.btn_ok).performClick();
        // With both part and bin blank, OK is refused locally.
        assertEquals("A part or bin number is required", StandIn.waitForToast());

        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.edit_bin)).setText("a1");
        screen.findViewById(R.id.btn_ok).performClick();
        // A bin alone satisfies the rule, so the screen goes on to the server and reports that it
        // cannot reach it.
        assertEquals("Unable to connect to web services", StandIn.waitForToast());
    }

    @Test
    public void countIsNotConfirmedWithoutANumericQuantity() {
        // A StructStock with a barcode quantity of 1.0 lets the screen get past the part and reach
        // the quantity rule. It is put into the private field Stock by reflection because the
        // server lookup cannot load one.
        StructStock stock = new StructStock();
        stock.setPart("P1");
        stock.setBarcodeQty(1.0);

        // confirm pressed with the quantity left empty
        StockTakeInput screen = Robolectric.buildActivity(StockTakeInput.class, countBatch(0, 0)).setup().get();
        assertTrue(StandIn.waitFor(() -> !screen.t1.isAlive()));
        ReflectionHelpers.setField(screen, "Stock", stock);
        // Keeps the current thread object. If confirm had started a new lookup, screen.t would be
        // a different object, so reference equality shows nothing was started.
        Thread before = screen.t;
        screen.findViewById(R.id.btn_confirm).performClick();
        assertTrue(screen.t == before);

        // auto-confirm (pref stocktake_qty_confirm) on Done with a quantity that is not a number
        setPrefs("stocktake_qty_confirm");
        // The preference is set before this second screen is built, so its Done action on the
        // quantity confirms without a button press.
        StockTakeInput auto = Robolectric.buildActivity(StockTakeInput.class, countBatch(0, 0)).setup().get();
        assertTrue(StandIn.waitFor(() -> !auto.t1.isAlive()));
        ReflectionHelpers.setField(auto, "Stock", stock);
        Thread last = auto.t;
        EditText qty = auto.findViewById(R.id.edit_qty);
        // "1x" is not a number, so auto-confirm must not start a new thread.
        qty.setText("1x");
        qty.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(auto.t == last);
    }
}
