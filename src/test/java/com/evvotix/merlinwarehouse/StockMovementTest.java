/*
 * Opens StockBinTransfer and StockAdjustment with the Stock menu's extras. It checks their local
 * validation, their part lookup against StandIn.URL, and the bin transfer's quantity buttons under
 * a comma-decimal locale. stockMenu is shared with the other stock tests. enter types text and
 * sends Enter, so the screen's key handling, not a button, starts the lookup. Each lookup test
 * waits for the screen's worker thread to end before checking which fields are enabled.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Bin transfer and stock adjustment, opened as the Stock menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class StockMovementTest {

    /** The five connection extras that every button of the Stock menu gives. */
    static Intent stockMenu(Class<? extends Activity> screen) {
        // Company 1, depot "01" and user 5 are the values other tests expect back, for example
        // "01" as mStockDepot on the replenishment batch intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("mURL", StandIn.URL);
        intent.putExtra("mDSN", StandIn.DSN);
        intent.putExtra("mCompany", 1);
        intent.putExtra("mDepot", "01");
        intent.putExtra("mUsernum", 5);
        return intent;
    }

    private static void enter(View field, String text) {
        ((EditText) field).setText(text);
        // Only ACTION_DOWN is sent; the screens' Enter handling is expected to act on it alone.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void binTransferAsksForQuantityThenStopsAtTheLicenceCheck() {
        StockBinTransfer screen = Robolectric.buildActivity(StockBinTransfer.class, stockMenu(StockBinTransfer.class)).setup().get();
        assertEquals("Bin Transfer", ((TextView) screen.findViewById(R.id.txt_bin_transfer)).getText().toString());

        // OK with no quantity must be refused with "Quantity required" before any other check, and
        // OK must stay enabled for another try.
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals("Quantity required", StandIn.waitForToast());
        assertTrue(screen.findViewById(R.id.btn_ok).isEnabled());

        // The part is looked up on the server; the licence refusal leaves the part unaccepted.
        ShadowToast.reset();
        enter(screen.findViewById(R.id.edit_part), "abc1");
        // screen.t is the lookup thread started by Enter. waitFor idles the looper while waiting,
        // so the thread's posted updates have run before the fields are checked.
        assertTrue(StandIn.waitFor(() -> !screen.t.isAlive()));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar1).getVisibility());
        assertTrue(screen.findViewById(R.id.edit_part).isEnabled());
        // Bin and quantity stay disabled because the part was never accepted.
        assertFalse(screen.findViewById(R.id.edit_from_bin).isEnabled());
        assertFalse(screen.findViewById(R.id.edit_qty_transfer).isEnabled());
        assertEquals("", ((TextView) screen.findViewById(R.id.txt_desc1)).getText().toString());
        // The refusal shows no toast, so the latest toast stays null after the reset above.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void binTransferFromReturnsIsTitledIncorrectPick() {
        Intent intent = stockMenu(StockBinTransfer.class);
        // Only the title is checked for FromReturns.
        intent.putExtra("FromReturns", true);
        StockBinTransfer screen = Robolectric.buildActivity(StockBinTransfer.class, intent).setup().get();
        assertEquals("Bin Transfer - Incorrect Pick", ((TextView) screen.findViewById(R.id.txt_bin_transfer)).getText().toString());
    }

    @Test
    public void stockAdjustmentAsksForQuantityThenStopsAtTheLicenceCheck() {
        StockAdjustment screen = Robolectric.buildActivity(StockAdjustment.class, stockMenu(StockAdjustment.class)).setup().get();

        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals("Quantity required", StandIn.waitForToast());
        assertTrue(screen.findViewById(R.id.btn_ok).isEnabled());

        ShadowToast.reset();
        enter(screen.findViewById(R.id.edit_part), "abc1");
        // workerThread is this screen's lookup thread, as t is in StockBinTransfer.
        assertTrue(StandIn.waitFor(() -> !screen.workerThread.isAlive()));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar1).getVisibility());
        assertTrue(screen.findViewById(R.id.edit_part).isEnabled());
        assertEquals("", ((TextView) screen.findViewById(R.id.txt_desc1)).getText().toString());
        // txt_batch stays empty as well, since no part details came back.
        assertEquals("", ((TextView) screen.findViewById(R.id.txt_batch)).getText().toString());
    }

    @Test
    public void stockAdjustmentWithAQuantityWaitsForTheValidatedPartBinAndLot() {
        StockAdjustment screen = Robolectric.buildActivity(StockAdjustment.class, stockMenu(StockAdjustment.class)).setup().get();
        ((EditText) screen.findViewById(R.id.edit_qty_adjust)).setText("5");
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals("Part, bin and lot must be validated", StandIn.waitForToast());
        assertTrue(screen.findViewById(R.id.btn_ok).isEnabled());
        // workerThread may be null if no lookup ever ran. Either way, no thread named AdjustStock
        // may have been started.
        assertTrue(screen.workerThread == null || !screen.workerThread.getName().equals("AdjustStock"));
    }

    @Test
    public void binTransferStepsTheQuantityWithAPointUnderACommaLocale() {
        Locale locale = Locale.getDefault();
        // Under this locale, a number formatted with the default locale shows a comma, such as
        // 2,0, which Double.parseDouble rejects. The finally block restores the default locale for
        // later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            StockBinTransfer screen = Robolectric.buildActivity(StockBinTransfer.class, stockMenu(StockBinTransfer.class)).setup().get();
            EditText qty = screen.findViewById(R.id.edit_qty_transfer);
            qty.setText("1");
            // Starting from 1, two increases and one decrease must give 2.0, so each press is
            // expected to step by 1.
            screen.findViewById(R.id.btn_increase).performClick();
            screen.findViewById(R.id.btn_increase).performClick();
            screen.findViewById(R.id.btn_decrease).performClick();
            // the part's decimal places (none yet) trim the shown text; it stays a number
            assertEquals(2.0, Double.parseDouble(qty.getText().toString()), 0.0);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
