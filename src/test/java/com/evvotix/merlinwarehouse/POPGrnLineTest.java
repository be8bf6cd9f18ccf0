/*
 * Runs the POPGrnLine receipt screen under Robolectric through its confirm checks, bin and barcode
 * handling, consignment lines, serial numbers and exit dialog, plus the exit path of
 * POPGrnLineList. Each screen test builds its intent from fromOrder and opens it through open,
 * which waits for the screen's loading thread to end and for the confirm button to be enabled
 * before any input. receive then clicks confirm and returns the newest toast, so each assertion
 * pairs one state of the fields with the first message the checks give. Where the lines or serials
 * can't be loaded, tests write the screen's private fields by reflection before confirming.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** POPGrnLine, the GRN line screen, started with the extras its callers give. */
@RunWith(RobolectricTestRunner.class)
public class POPGrnLineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void profile() {
        // Runs before every test, so each screen and each WebService call reads the same StandIn
        // profile.
        StandIn.useProfile(context);
    }

    /** The extras POPGrnGetOrder.openGRNLine gives. */
    private Intent fromOrder() {
        // mPart is empty, so the part field starts blank and the first confirm fails on the part;
        // no mode or GRNRef is given here, and tests add them when they need a consignment, a
        // container or a posting.
        return new Intent(context, POPGrnLine.class).putExtra("mBatch", "PGRN00000001").putExtra("mOrder", "PO1")
                .putExtra("mSuppRef", "REF").putExtra("mKeyfield", 5).putExtra("mPart", "").putExtra("stockcompany", 1)
                .putExtra("stockdepot", "01").putExtra("barcodecompany", 1).putExtra("barcodedepot", "01")
                .putExtra("binValidation", false).putExtra("PO", "PO1").putExtra("batchdate", "2026-12-17 10:00:00")
                .putExtra("grndate", "17/12/2026").putExtra("maxshelflifeoptions", "").putExtra("defaultbin", "")
                .putExtra("auditheader", "");
    }

    private static POPGrnLine open(Intent intent) {
        // Both waits are needed: clicking confirm while the opening load is still running or the
        // button is disabled would read the load's toasts, or no toast at all, instead of the
        // check under test.
        POPGrnLine screen = Robolectric.buildActivity(POPGrnLine.class, intent).setup().get();
        StandIn.waitFor(() -> !screen.thread.isAlive());
        StandIn.waitFor(() -> screen.findViewById(R.id.btn_confirm).isEnabled());
        return screen;
    }

    /**
     * Only writes the text and fires no editor action, so no part or bin lookup starts; the lookup
     * at the IME_ACTION_NEXT step below is triggered deliberately.
     */
    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String receive(Activity a) {
        // Cleared first, so a null result means the click raised no toast, as the serial-number
        // test relies on.
        ShadowToast.reset();
        a.findViewById(R.id.btn_confirm).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void lineFromOrderChecksPartQtyBinAndReturnsTheOrder() {
        POPGrnLine screen = open(fromOrder());
        assertEquals("Part required", receive(screen));
        EditText part = screen.findViewById(R.id.edit_part);
        part.requestFocus();
        part.setText("widget");
        ShadowToast.reset();
        // The editor action uppercases the part and starts its lookup, which is refused with
        // "Feature not enabled"; confirm is disabled during the lookup, so the test waits for it
        // to come back.
        part.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("WIDGET", part.getText().toString());
        assertEquals("Feature not enabled", StandIn.waitForToast());
        StandIn.waitFor(() -> screen.findViewById(R.id.btn_confirm).isEnabled());
        // The checks run in order part, quantity, bin, dates, then the line lookup: "x" fails
        // parsing, "-1" is rejected as negative, and "0" gives the same message as an empty
        // quantity.
        assertEquals("Quantity required", receive(screen));
        set(screen, R.id.edit_qty, "x");
        assertEquals("Invalid quantity", receive(screen));
        set(screen, R.id.edit_qty, "-1");
        assertEquals("Quantity cannot be negative", receive(screen));
        set(screen, R.id.edit_qty, "0");
        assertEquals("Quantity required", receive(screen));
        set(screen, R.id.edit_qty, "5");
        assertEquals("Bin required", receive(screen));
        set(screen, R.id.edit_bin, "a1");
        set(screen, R.id.edit_expiry, "31/13/2026");
        // Month 13 makes "31/13/2026" invalid, and "1/1/26" fails on its short day, month and
        // year; an empty manufacture date passes, because the next message comes from the line
        // lookup.
        assertEquals("Invalid date - format must be dd/mm/yyyy", receive(screen));
        set(screen, R.id.edit_expiry, "31/12/2026");
        set(screen, R.id.edit_manufacture, "1/1/26");
        assertEquals("Invalid date - format must be dd/mm/yyyy", receive(screen));
        set(screen, R.id.edit_manufacture, "");
        // no line could be loaded from the stand-in
        assertEquals("Part not found", receive(screen));

        // The home item asks for confirmation rather than finishing at once; the main looper must
        // be idled after the positive click so its handler runs, and the result carries the order
        // PO1 from the intent.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you finished with this order?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("PO1", shadowOf(screen).getResultIntent().getStringExtra("order"));
    }

    @Test
    public void binsFromTheLineListAreCheckedAndABinBarcodeStandsForItsBin() {
        // mBins and mBinsBarcodes are parallel lists: barcode "0002" sits at index 1, so it stands
        // for bin "B2". Mode 2 makes the screen a container receipt, as its exit question shows.
        Intent intent = fromOrder().putExtra("mPart", "WIDGET").putExtra("mPopdetKeyfield", 7).putExtra("mode", 2)
                .putExtra("GRNRef", "9").putStringArrayListExtra("mBins", new ArrayList<>(Arrays.asList("A1", "B2")))
                .putStringArrayListExtra("mBinsBarcodes", new ArrayList<>(Arrays.asList("0001", "0002")));
        POPGrnLine screen = open(intent);
        set(screen, R.id.edit_part, "WIDGET");
        set(screen, R.id.edit_qty, "1");
        set(screen, R.id.edit_bin, "zz");
        // "zz" is in neither list, so the bin check fails before the line lookup.
        assertEquals("Bin not found", receive(screen));
        set(screen, R.id.edit_bin, "0002");
        // The barcode passes the bin check and is replaced in the field by its bin, B2, before the
        // check moves on to the part.
        assertEquals("Part not found", receive(screen));
        assertEquals("B2", ((EditText) screen.findViewById(R.id.edit_bin)).getText().toString());
        // In mode 2 the back key asks about the container instead of the order.
        screen.onBackPressed();
        assertEquals("Are you finished with this container?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void consignmentLineIsCheckedAgainstItsAdvisedQuantityAndPostedWithItsId() {
        // Mode 1 is a consignment receipt; GRNRef "9" lets confirm go on to posting.
        POPGrnLine screen = open(fromOrder().putExtra("mode", 1).putExtra("GRNRef", "9"));
        // the consignment line as the line list's SQL gives it (the server's step): advised 8, none received
        StructPopdet line = new StructPopdet();
        line.setPart("WIDGET");
        line.setQtyOrder(8.0);
        line.setConsignmentdetid(3);
        // Lines is replaced directly, so confirm checks against this one line: advised 8 with
        // nothing received leaves 8 outstanding.
        ReflectionHelpers.setField(screen, "Lines", new ArrayList<>(Arrays.asList(line)));
        ReflectionHelpers.setField(screen, "Part", "WIDGET"); // the part those lines were loaded for
        set(screen, R.id.edit_part, "WIDGET");
        set(screen, R.id.edit_qty, "12");
        set(screen, R.id.edit_bin, "A1");
        // 12 exceeds the outstanding 8 and is rejected; 8 equals it and goes on to posting, which
        // fails with the generic error toast.
        assertEquals("Quantity entered is greater than outstanding", receive(screen));
        set(screen, R.id.edit_qty, "8");
        receive(screen);
        assertEquals("An error occurred. Please try again", StandIn.waitForToast());
        // The receipt built for posting carries the line's consignmentdetid, 3, as its consignment
        // id.
        assertEquals(3, ((StructGRNReceipt) ReflectionHelpers.getField(screen, "GRN")).getConsignmentid());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_grn_barcode));
        // The barcode screen is started with mKeyfield 0, not the 5 that fromOrder passed in.
        assertEquals(0, shadowOf(screen).getNextStartedActivity().getIntExtra("mKeyfield", -1));
    }

    @Test
    public void consignmentLineIsFoundByItsStockPartMpnOrBarcodeAndAsksForSerials() {
        // Seeds consignment 2001, whose only line is advised under MPN 'AC-GAD-9'; stock part
        // GADGET carries that MPN with flag_serial 1, and barcode 5000020 points to GADGET.
        new WebService().runSQL(StandIn.URL, StandIn.DSN, "INSERT INTO popconsignmenthead VALUES (2001, 0, 'SUP1');"
                + " INSERT INTO popconsignmentdet VALUES (2002, 2001, 1, '01', 'AC-GAD-9', 'PO20', 4, 0); INSERT INTO stock"
                + " (company, depot, part, main_mpn, main_supplier, flag_serial) VALUES (1, '01', 'GADGET', 'AC-GAD-9', 'SUP1', 1);"
                + " INSERT INTO barcode VALUES (1, '01', 'GADGET', '5000020');");
        // The depot is set to '01' so the lookups match the seeded rows.
        Common.setDepot("01");
        POPGrnLine screen = open(fromOrder().putExtra("mode", 1).putExtra("mKeyfield", 2001).putExtra("GRNRef", "9"));
        // the lines as LoadLines gets them past the licence check, which the stand-in refuses
        assertEquals(1, screen.loadLines(new WebService(), "GADGET").size());
        assertEquals(1, screen.loadLines(new WebService(), "5000020").get(0).getFlagSerial());
        // the line advised by the MPN, reached by that MPN: its stock part's row, not the MPN's
        ReflectionHelpers.setField(screen, "Lines", screen.loadLines(new WebService(), "AC-GAD-9"));
        ReflectionHelpers.setField(screen, "Part", "AC-GAD-9");
        set(screen, R.id.edit_part, "AC-GAD-9");
        set(screen, R.id.edit_qty, "1");
        set(screen, R.id.edit_bin, "A1");
        // No toast is raised: the serial-flagged part opens the Serial Numbers dialog instead of
        // posting.
        assertNull(receive(screen));
        assertEquals("Serial Numbers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void serialsOfAFailedReceiptDoNotGoWithTheNextPart() {
        POPGrnLine screen = open(fromOrder().putExtra("GRNRef", "9"));
        // The serials belong to an earlier part whose receipt was never posted.
        ReflectionHelpers.setField(screen, "Serials", new ArrayList<>(Arrays.asList("SN-1", "SN-2"))); // GADGET's, not posted
        EditText part = screen.findViewById(R.id.edit_part);
        part.requestFocus();
        part.setText("WIDGET");
        ShadowToast.reset();
        // Entering a new part with the editor action is the step that must drop those serials.
        part.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Feature not enabled", StandIn.waitForToast());
        StandIn.waitFor(() -> screen.findViewById(R.id.btn_confirm).isEnabled());
        StructPopdet line = new StructPopdet(); // WIDGET's line as the server would give it
        line.setPart("WIDGET");
        line.setQtyOrder(8.0);
        ReflectionHelpers.setField(screen, "Lines", new ArrayList<>(Arrays.asList(line)));
        set(screen, R.id.edit_qty, "8");
        set(screen, R.id.edit_bin, "A1");
        receive(screen);
        assertEquals("An error occurred. Please try again", StandIn.waitForToast());
        // The posted receipt's serials are empty, so SN-1 and SN-2 did not go with WIDGET.
        assertEquals("", ((StructGRNReceipt) ReflectionHelpers.getField(screen, "GRN")).getSerials());
    }

    @Test
    public void rejectedReceiptsAnswerFalse() {
        // Expiry and manufacture dates near the edges of the date range are set;
        // WebService.POPGrnLines answers false when the receipt is rejected.
        StructGRNReceipt grn = new StructGRNReceipt();
        grn.setExpiry("31/12/2200");
        grn.setManufacture("30/12/1899");
        // posted as POPGrnLine posts its receipts; the stand-in has no fn_popgrnline, so it rejects them
        assertFalse(new WebService().POPGrnLines(StandIn.URL, StandIn.DSN, 1, "01", 1, Arrays.asList(grn), "9", ""));
    }

    @Test
    public void requiredLineAuditFieldMustBeEntered() {
        // Registers a line audit user field labelled "Pallet ID"; the test expects confirm to
        // require it once part, quantity and bin pass.
        new Database(context).userFieldsInsert(Common.getCompany(), 1, "popgrnaudit", "pallet_id", 1, 20, 0, "",
                "Pallet ID", 1, 1, "", 2);
        POPGrnLine screen = open(fromOrder());
        set(screen, R.id.edit_part, "WIDGET");
        set(screen, R.id.edit_qty, "1");
        set(screen, R.id.edit_bin, "A1");
        assertEquals("Pallet ID must be entered", receive(screen));
    }

    @Test
    public void lineListReceiveAllNeedsAGrnRefAndReturnsTheOrder() {
        // The list screen reads its columns from list_grn; commit writes it at once, so the
        // columns are in place before setup.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("list_grn", new java.util.HashSet<>(Arrays.asList("part", "qty_os"))).commit();
        // Reuses the order extras, which have no GRNRef, for the line list screen.
        Intent intent = fromOrder().setClass(context, POPGrnLineList.class);
        POPGrnLineList screen = Robolectric.buildActivity(POPGrnLineList.class, intent).setup().get();
        ShadowToast.reset();
        // Without a GRNRef, receive-all ends in the generic error toast.
        screen.receiveAll(null);
        assertEquals("An error occurred. Please try again", StandIn.waitForToast());
        // Back on the list asks the same order question as the line screen and returns the order
        // PO1.
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you finished with this order?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals("PO1", shadowOf(screen).getResultIntent().getStringExtra("order"));
    }

    @Test
    public void consignmentLineAdvisedByAnMpnIsListedAsItsStockPart() {
        // Seeds consignment 2601, whose only line is advised under MPN 'AB-SPR-26', which belongs
        // to stock part SPROCKET26.
        new WebService().runSQL(StandIn.URL, StandIn.DSN, "INSERT INTO popconsignmenthead VALUES (2601, 0, 'SUP26');"
                + " INSERT INTO popconsignmentdet VALUES (2602, 2601, 1, '01', 'AB-SPR-26', 'PO26', 3, 0); INSERT INTO stock"
                + " (company, depot, part, main_mpn, main_supplier) VALUES (1, '01', 'SPROCKET26', 'AB-SPR-26', 'SUP26');");
        Common.setDepot("01");
        POPGrnLine screen = open(fromOrder().putExtra("mode", 1).putExtra("mKeyfield", 2601).putExtra("GRNRef", "9"));
        // the remaining lines, as the line list's SQL gives them past the licence check
        java.util.List<StructPopdet> lines = screen.loadLines(new WebService(), "");
        assertEquals(1, lines.size());
        assertEquals("SPROCKET26", lines.get(0).getPart());
    }
}
