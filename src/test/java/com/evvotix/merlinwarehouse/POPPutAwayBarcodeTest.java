/*
 * Opens the put-away, put-away summary and create-barcode screens with the intents the POP menu
 * gives them, and checks their field handling and where each stops. Editor actions on the fields
 * start the lookups, and their toasts arrive from background threads through StandIn.waitForToast.
 * The text helper reads any text view by id.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** POP menu: put-away and create barcode, started as POP starts them. */
@RunWith(RobolectricTestRunner.class)
public class POPPutAwayBarcodeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void profile() {
        StandIn.useProfile(context);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void putAwayTakesABinAndEndsAtLicenceRefusal() {
        POPPutAway screen = Robolectric.buildActivity(POPPutAway.class, new Intent(context, POPPutAway.class)).setup().get();
        EditText bin = screen.findViewById(R.id.edit_bin);
        bin.setText("q1");
        // IME_ACTION_DONE uppercases the bin and starts its lookup, which fails with a connection
        // error.
        bin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Q1", bin.getText().toString());
        assertEquals("Web Service connection error", StandIn.waitForToast());
    }

    @Test
    public void putAwaySummaryShowsTheBinAndReturnsItsBatch() {
        Intent intent = new Intent(context, POPPutAwaySummary.class).putExtra("mStockCompany", 1)
                .putExtra("mStockDepot", "01").putExtra("mBin", "Q1");
        POPPutAwaySummary screen = Robolectric.buildActivity(POPPutAwaySummary.class, intent).setup().get();
        // The summary shows the bin from mBin after a "From Bin: " prefix, and its home item
        // finishes with RESULT_OK.
        assertEquals("Put Away", text(screen, R.id.txt_pick_summary));
        assertEquals("From Bin: Q1", text(screen, R.id.txt_batch));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
    }

    @Test
    public void createBarcodeTakesBarcodePackSizeAndPart() {
        Intent intent = new Intent(context, POPBarcode.class).putExtra("mKeyfield", 0);
        POPBarcode screen = Robolectric.buildActivity(POPBarcode.class, intent).setup().get();
        RoboMenu menu = new RoboMenu(context);
        screen.onCreateOptionsMenu(menu);
        // With mKeyfield 0, the test expects the remaining-lines menu item to be hidden.
        assertFalse(menu.findItem(R.id.menu_barcode_remain).isVisible());
        ((EditText) screen.findViewById(R.id.edit_barcode)).setText("5012345678900");
        EditText pack = screen.findViewById(R.id.edit_barcode_pack_size);
        pack.setText("12");
        // The editor action formats the pack size to two decimals: "12" becomes "12.00".
        pack.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("12.00", pack.getText().toString());
        // With no part entered, creating the barcode raises no toast.
        screen.CreateBarcode(null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        EditText part = screen.findViewById(R.id.edit_barcode_part);
        part.setText("widget");
        // The part is uppercased and looked up; when it isn't found, the pack size is reset to
        // "1.00".
        part.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("WIDGET", part.getText().toString());
        assertEquals("Part not found", StandIn.waitForToast());
        assertEquals("1.00", pack.getText().toString());
    }
}
