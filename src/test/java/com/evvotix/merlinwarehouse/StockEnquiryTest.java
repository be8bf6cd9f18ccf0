/*
 * Exercises stock search and stock enquiry in Robolectric. It covers StockSearch's typed and
 * scanned part entry, and StockEnquiry's header, tab buttons and pager. It also covers the local
 * checks on StockEnquiry's Lots and Bins tabs and its label and barcode menus. openEnquiry builds
 * one fixed part (P100, 10 on hand, 3 allocated, bin A01) with one lot and one bin min/max row, so
 * each expected value traces back to those numbers. The helpers page, addThroughDialog, rowMenu
 * and started wrap the click, idle and read-back steps that each check repeats. The @Before method
 * makes the connection profile current before any screen opens.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evvotix.merlinwarehouse.able.BluetoothDeviceList;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Stock enquiry: StockSearch as the Stock menu opens it, StockEnquiry as StockSearch opens it, and its tabs' checks. */
@RunWith(RobolectricTestRunner.class)
public class StockEnquiryTest {

    @Before
    public void profile() {
        // Every test starts with the same current profile, so a screen that reads the connection
        // from the database rather than from its extras still reaches StandIn.URL.
        StandIn.useProfile(RuntimeEnvironment.getApplication());
    }

    /** The extras of Stock.openStockSearch. */
    static Intent fromStockMenu(Class<?> screen) {
        // Uses the same keys and values as StockMovementTest.stockMenu, plus "source", built as
        // one chain so it can go straight into buildActivity.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("mURL", StandIn.URL).putExtra("mDSN", StandIn.DSN)
                .putExtra("mCompany", 1).putExtra("mDepot", "01").putExtra("mUsernum", 5).putExtra("source", "Stock Menu");
    }

    @Test
    public void searchTakesATypedOrScannedPartAndEndsAtTheLicenceRefusal() {
        StockSearch search = Robolectric.buildActivity(StockSearch.class, fromStockMenu(StockSearch.class)).setup().get();
        EditText part = search.findViewById(R.id.edit_part);
        // Setting the text and then firing IME_ACTION_DONE mimics the keyboard's Done key. The
        // screen is expected to upper-case "p100" to "P100" before the lookup.
        part.setText("p100");
        part.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("P100", part.getText().toString());
        assertEquals("Web Service connection error", StandIn.waitForToast());

        // scanned through ZXing: a GS1-128 code is reduced to its GTIN
        ShadowToast.reset();
        // The toast was reset just before, so the waitForToast below sees only the toast that
        // follows the scan. The scan button is expected to start the ZXing SCAN action for a
        // result, and receiveResult answers it.
        search.findViewById(R.id.btn_scan2).performClick();
        Intent scan = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(search).receiveResult(scan, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "10LOT1\u001D0105012345678900"));
        assertEquals("05012345678900", part.getText().toString());
        assertEquals("Web Service connection error", StandIn.waitForToast());
    }

    /** StockEnquiry with the extras of StockSearch.openStockEnquiry: a multi-bin part, one lot, one bin min/max. */
    private static StockEnquiry openEnquiry() {
        // The part fixes the expected header. QtyOnHand 10 minus QtyAlloc 3 gives the free stock
        // of 7 under formula H-A, and A01 is both the shown bin and the only min/max row.
        StructStock part = new StructStock();
        part.setStockid(7);
        part.setPart("P100");
        part.setDesc1("Blue widget");
        part.setStockType(2);
        part.setUoi(1);
        part.setDuoi("EA");
        part.setBin("A01");
        part.setQtyOnHand(10d);
        part.setQtyAlloc(3d);
        // The lot's bin is B01, so the test's "b01" on the Lots tab is expected to match it
        // whatever its case. Its QtyRemain of 4 is non-zero, which is why its deletion is refused.
        StructStbatch lot = new StructStbatch();
        lot.setBin("B01");
        lot.setLot("B01");
        lot.setQtyRemain(4d);
        ArrayList<StructStbatch> lots = new ArrayList<>();
        lots.add(lot);
        StructBinMinMax bin = new StructBinMinMax();
        bin.setBin("A01");
        bin.setMinStock(1d);
        bin.setMaxStock(5d);
        ArrayList<StructBinMinMax> bins = new ArrayList<>();
        bins.add(bin);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockEnquiry.class).putExtra("mURL", StandIn.URL)
                .putExtra("mDSN", StandIn.DSN).putExtra("mCompany", 1).putExtra("mDepot", "01").putExtra("mStockCompany", 1)
                .putExtra("mStockDepot", "01").putExtra("mUsernum", 5).putParcelableArrayListExtra("stbatch", lots)
                .putParcelableArrayListExtra("binminmax", bins).putExtra("part", part).putExtra("freestockformula", "H-A")
                .putExtra("source", "Stock Menu");
        // setup() runs create, start and resume, so the screen and its first page are laid out
        // when the test gets it.
        return Robolectric.buildActivity(StockEnquiry.class, intent).setup().get();
    }

    private static void idle() {
        // Runs work that clicks have posted to the main looper, so a page change or dialog has
        // happened before the views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void enquiryShowsThePartAndSwitchesTabsWithTheButtonsOnly() {
        StockEnquiry enquiry = openEnquiry();
        View screen = enquiry.getWindow().getDecorView();
        assertEquals("P100", text(screen, R.id.txt_part));
        assertEquals("Blue widget", text(screen, R.id.txt_desc1));
        // txt_desc2 is expected to be GONE because the part has no second description set.
        assertEquals(View.GONE, enquiry.findViewById(R.id.txt_desc2).getVisibility());
        assertEquals("1/EA", text(screen, R.id.txt_uoi));
        assertEquals("A01", text(screen, R.id.txt_bin));
        // free stock: the formula H-A evaluated by the local database
        assertEquals("7", text(screen, R.id.txt_free));
        // A fresh RoboMenu is filled by the screen's own onCreateOptionsMenu, so item visibility
        // can be read without an action bar. The stock label item is hidden here because this test
        // inserts no feature 468 row; the later test inserts one and sees it.
        RoboMenu menu = new RoboMenu(enquiry);
        enquiry.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_barcode).isVisible());
        assertFalse(menu.findItem(R.id.menu_stock_label).isVisible());

        CustomViewPager pager = enquiry.findViewById(R.id.pager);
        long now = SystemClock.uptimeMillis();
        // A false from onInterceptTouchEvent on a plain touch-down means the pager does not take
        // the gesture, so only the buttons change the page.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        int[] buttons = {R.id.btn_stock_levels, R.id.btn_lots, R.id.btn_bins, R.id.btn_history};
        // Going from page 3 down to 0 makes every click move the pager. The inner loop requires
        // that, after each click, the pressed button is the only bold one.
        for (int page = 3; page >= 0; page--) {
            enquiry.findViewById(buttons[page]).performClick();
            idle();
            assertEquals(page, pager.getCurrentItem());
            for (int b = 0; b < 4; b++)
                assertEquals(b == page, ((TextView) enquiry.findViewById(buttons[b])).getTypeface().getStyle() == Typeface.BOLD);
        }
        enquiry.findViewById(R.id.btn_lots).performClick();
        idle();
        // The lots list's first row shows lot B01 from the stbatch extra.
        assertEquals("B01", text(enquiry.findViewById(R.id.listView1), R.id.txt_lot));
    }

    private static View page(StockEnquiry enquiry, int button) {
        enquiry.findViewById(button).performClick();
        idle();
        // Only the Lots and Bins buttons are passed in. Any other button maps to index 2, which
        // means the StockBins fragment.
        int index = button == R.id.btn_lots ? 1 : 2;
        // The fragment is picked by type from the fragment manager. get() fails the test with
        // NoSuchElementException if that tab's fragment does not exist.
        return enquiry.getSupportFragmentManager().getFragments().stream()
                .filter(f -> index == 1 ? f instanceof StockLots : f instanceof StockBins).findFirst().get().getView();
    }

    /** Taps the page's add button, fills the dialog (field id, text, ...), presses OK and gives the toast. */
    private static String addThroughDialog(StockEnquiry enquiry, View page, Object... fields) {
        page.findViewById(R.id.image_add).performClick();
        idle();
        // The add button is expected to show a DialogFragment tagged "dialog". The AlertDialog
        // inside it holds the fields and the OK button.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) enquiry.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // fields holds pairs of view id and text, so its length must be even; an odd count throws
        // ArrayIndexOutOfBoundsException. For example, (edit_min_stock, "10", edit_max_stock, "5")
        // fills two fields.
        for (int i = 0; i < fields.length; i += 2)
            ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The toast is read without waiting, so the check must have shown it by the time idle()
        // returns.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the first row of the page's list, picks the popup menu's item and gives the toast. */
    private static String rowMenu(View page, int item) {
        ListView list = page.findViewById(R.id.listView1);
        // Clicking row 0 opens the row's popup menu. getChildAt(0) needs the list to be laid out,
        // which setup and the page switch have done.
        list.performItemClick(list.getChildAt(0), 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the chosen item, as if it were tapped, so the popup
        // never has to be drawn.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void lotsAndBinsTabsCheckLocally() {
        // The feature row is inserted before openEnquiry, so it is in the database whenever the
        // screen reads it.
        new Database(RuntimeEnvironment.getApplication()).featureListInsert(183, "Unique live bin", 0);
        StockEnquiry enquiry = openEnquiry();
        View lots = page(enquiry, R.id.btn_lots);
        // The stock_enquiry_bin_transfer preference is not set in this test, so the transfer icon
        // is expected to be hidden. The later test sets it and taps the icon.
        assertEquals(View.GONE, lots.findViewById(R.id.image_bin_transfer).getVisibility());
        assertEquals("Bin already exists", addThroughDialog(enquiry, lots, R.id.edit_bin, "b01"));
        assertEquals("Only bins with zero quantities can be deleted", rowMenu(lots, R.id.menu_delete_bin));

        View bins = page(enquiry, R.id.btn_bins);
        assertEquals("A01", text(bins.findViewById(R.id.listView1), R.id.txt_bin));
        // Min 10 above max 5 must be refused. The expected text keeps its trailing space because
        // assertEquals compares the strings exactly.
        assertEquals("Max stock cannot be lower than min stock ",
                addThroughDialog(enquiry, bins, R.id.edit_min_stock, "10", R.id.edit_max_stock, "5"));
        // feature 183: the part's prime bin stays
        assertEquals("Cannot delete the primary bin", rowMenu(bins, R.id.menu_delete_binminmax));
    }

    /** Takes the screen's started intents, newest first, up to the one that opens the given screen. */
    private static Intent started(StockEnquiry enquiry, Class<?> screen) {
        // getNextStartedActivity removes one started intent per call. Intents for other screens
        // are dropped on the way, and the loop ends in an AssertionError once none are left.
        for (Intent intent; (intent = shadowOf(enquiry).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) return intent;
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    @Test
    public void lotsTransferAndLabelMenuOpenTheirScreens() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the preference is set before openEnquiry builds the screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("stock_enquiry_bin_transfer", true).commit();
        // Feature 468 stored with value 1 is expected to make the stock label menu item visible.
        new Database(app).featureListInsert(468, "Label printing", 1);
        StockEnquiry enquiry = openEnquiry();

        // J10d: bin transfer of the part, in the stock company and depot
        page(enquiry, R.id.btn_lots).findViewById(R.id.image_bin_transfer).performClick();
        // started finds the transfer among any other intents the screen started while the page
        // opened.
        Intent transfer = started(enquiry, StockBinTransfer.class);
        assertEquals("P100", transfer.getStringExtra("Part"));
        // The transfer screen receives the part under "Part" and the depot under "mDepot".
        assertEquals("01", transfer.getStringExtra("mDepot"));

        // J10e: create barcode opens POPBarcode for the part; it and the label menu, with no printer
        // connected, ask for the Bluetooth permissions, then for a printer
        RoboMenu menu = new RoboMenu(enquiry);
        enquiry.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_stock_label).isVisible());
        enquiry.onOptionsItemSelected(menu.findItem(R.id.menu_barcode));
        assertEquals("P100", started(enquiry, POPBarcode.class).getStringExtra("mPart"));
        // With no printer paired, the screen first asks for BLUETOOTH_CONNECT.
        // onRequestPermissionsResult is then called directly with request code 10 and a denial,
        // which must give the refusal toast.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(enquiry).getLastRequestedPermission().requestedPermissions[0]);
        enquiry.onRequestPermissionsResult(10, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Bluetooth permissions required", ShadowToast.getTextOfLatestToast());
        // Once both permissions are granted and the default adapter is enabled, the label menu
        // item must go on to printer selection and start BluetoothDeviceList.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        enquiry.onOptionsItemSelected(menu.findItem(R.id.menu_stock_label));
        started(enquiry, BluetoothDeviceList.class);
    }
}
