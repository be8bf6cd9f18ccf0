package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Product bin maintenance, opened as the Stock menu opens it: its local checks. */
@RunWith(RobolectricTestRunner.class)
public class ProductBinTest {

    private static String ok(StockProductBinMaintenance screen) {
        ShadowToast.reset();
        screen.findViewById(R.id.btn_ok).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void okNeedsPrefixSuffixAndPartAndTheirLengthsAreChecked() {
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        StockProductBinMaintenance screen = Robolectric.buildActivity(StockProductBinMaintenance.class,
                StockEnquiryTest.fromStockMenu(StockProductBinMaintenance.class)).setup().get();
        EditText prefix = screen.findViewById(R.id.edit_prefix);
        EditText suffix = screen.findViewById(R.id.edit_suffix);
        // Stock/38 and the bin types are asked for on opening; the fields are enabled once refused
        StandIn.waitFor(() -> ((Spinner) screen.findViewById(R.id.spinner_type)).getAdapter() != null);
        assertEquals("Prefix required", ok(screen));
        prefix.setText("ABCD");
        assertEquals("Suffix required", ok(screen));
        suffix.setText("0010");
        assertEquals("Part required", ok(screen));
        assertTrue(screen.findViewById(R.id.edit_part).isFocused());
        // the prefix, which lost the focus to the part, is being checked: a second check waits for it
        StandIn.waitForThread("ValidatePrefix");

        // the prefix is checked when it loses the focus: the length is Stock/38's, 4 when refused
        ShadowToast.reset();
        prefix.setText("ABC");
        prefix.requestFocus();
        suffix.requestFocus();
        assertEquals("Prefix length must be 4", StandIn.waitForToast());
        StandIn.waitForThread("ValidatePrefix");
        assertEquals("", prefix.getText().toString());

        // and when Enter is pressed in it, once the settings are loaded
        ShadowToast.reset();
        prefix.setText("ABC");
        prefix.requestFocus();
        prefix.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Prefix length must be 4", StandIn.waitForToast());
        StandIn.waitForThread("ValidatePrefix");

        // and so is the suffix
        ShadowToast.reset();
        suffix.setText("12");
        suffix.requestFocus();
        screen.findViewById(R.id.edit_part).requestFocus();
        assertEquals("Suffix length must be 4", StandIn.waitForToast());
    }

    /** The extras of StockProductBinMaintenance.openProductBinList. */
    private static Intent listIntent() {
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        return new Intent(RuntimeEnvironment.getApplication(), StockProductBinList.class).putExtra("mURL", StandIn.URL)
                .putExtra("mDSN", StandIn.DSN).putExtra("mCompany", 1).putExtra("mDepot", "01").putExtra("mPrefixLength", 4)
                .putExtra("mSuffixLength", 4).putExtra("mPrefix", "ABCD")
                .putStringArrayListExtra("list1", new ArrayList<>(List.of("PICK", "BULK"))).putExtra("increment", 10);
    }

    /** The list once its (refused) load has ended, given two bins as the server would list them: the stand-in has none. */
    private static ListView twoBins(StockProductBinList list) {
        ListView view = list.findViewById(R.id.listview_product_bins);
        assertTrue(StandIn.waitFor(() -> view.getAdapter() != null));
        List<StructProductBin> bins = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            StructProductBin bin = new StructProductBin();
            bin.setBinMinMaxId(i);
            bin.setPart("PART" + i);
            bin.setDesc1("Desc " + i);
            bin.setBin("ABCD00" + i + "0");
            bin.setBinType("PICK");
            bins.add(bin);
        }
        ReflectionHelpers.setField(list, "ProductBins", bins);
        ReflectionHelpers.callInstanceMethod(list, "LoadList");
        return view;
    }

    private static void tap(ListView view, int position, int id) {
        view.getAdapter().getView(position, null, view).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog amend(Activity screen) {
        return (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private static String desc(AlertDialog amend) {
        return ((TextView) amend.findViewById(R.id.text_desc1)).getText().toString();
    }

    @Test
    public void aRowTappedWhileTheListReloadsOpensThatRow() throws InterruptedException {
        StockProductBinList list = Robolectric.buildActivity(StockProductBinList.class, listIntent()).setup().get();
        ListView view = twoBins(list);
        // the first bin's delete is confirmed, and the second bin is tapped after the reload has begun, before it is shown
        tap(view, 0, R.id.image_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.t.join(); // the delete
        list.t.join(); // the reload it starts
        tap(view, 1, R.id.layout_product_bin);
        assertEquals("PART2   Desc 2", desc(amend(list)));
    }

    @Test
    public void amendDialogOutlivesItsScreen() {
        ActivityController<StockProductBinList> controller = Robolectric.buildActivity(StockProductBinList.class, listIntent()).setup();
        tap(twoBins(controller.get()), 1, R.id.layout_product_bin);

        // the screen is made anew (the device turned) with the dialog open: its OK saves the bin and the list reloads
        StockProductBinMaintenance.BinTypes.put("PICK", 1); // loaded by the maintenance screen that opens the list
        StockProductBinList turned = controller.recreate().get();
        ListView view = turned.findViewById(R.id.listview_product_bins);
        assertTrue(StandIn.waitFor(() -> view.getAdapter() != null));
        StandIn.waitForThread("Listen");
        Object shown = view.getAdapter();
        AlertDialog amend = amend(turned);
        ((EditText) amend.findViewById(R.id.edit_suffix)).setText("0020");
        amend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandIn.waitFor(() -> view.getAdapter() != shown));

        // in a new process, which starts the dialog's static fields afresh, the dialog still shows its bin
        tap(twoBins(turned), 1, R.id.layout_product_bin);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        StockProductBinList.DialogProductBinAmend.ProductBin = null;
        StockProductBinList.DialogProductBinAmend.list1 = new ArrayList<>();
        StockProductBinList again = Robolectric.buildActivity(StockProductBinList.class, listIntent()).setup(saved).get();
        assertEquals("PART2   Desc 2", desc(amend(again)));
    }

    @Test
    public void listOpensWithThePrefixAndAnEmptyList() {
        StockProductBinList list = Robolectric.buildActivity(StockProductBinList.class, listIntent()).setup().get();
        assertEquals("ABCD", ((TextView) list.findViewById(R.id.txt_prefix)).getText().toString());
        // the bins are asked for and refused: the list stays empty
        assertTrue(StandIn.waitFor(() -> ((ListView) list.findViewById(R.id.listview_product_bins)).getAdapter() != null));
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_list_item).getVisibility());
    }

    @Test
    public void okNeedsAValidatedPartAndABinType() {
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        StockProductBinMaintenance screen = Robolectric.buildActivity(StockProductBinMaintenance.class,
                StockEnquiryTest.fromStockMenu(StockProductBinMaintenance.class)).setup().get();
        StandIn.waitFor(() -> ((Spinner) screen.findViewById(R.id.spinner_type)).getAdapter() != null);
        ((EditText) screen.findViewById(R.id.edit_prefix)).setText("ABCD");
        ((EditText) screen.findViewById(R.id.edit_suffix)).setText("0010");
        EditText part = screen.findViewById(R.id.edit_part);
        // a part typed but not yet looked up is not saved under the last looked-up part's stock id
        part.setText("P1");
        assertEquals("Part not validated", ok(screen));
        assertTrue(part.isFocused());
        StandIn.waitForThread("ValidatePrefix");

        // a looked-up part, but the bin types were refused: nothing to save it as
        StructStock stock = new StructStock();
        stock.setPart("P1");
        ReflectionHelpers.setField(screen, "stockPart", stock);
        assertEquals("Bin type required", ok(screen));
    }
}
