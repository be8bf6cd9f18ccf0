package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    @Test
    public void listOpensWithThePrefixAndAnEmptyList() {
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        // the extras of StockProductBinMaintenance.openProductBinList
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockProductBinList.class).putExtra("mURL", StandIn.URL)
                .putExtra("mDSN", StandIn.DSN).putExtra("mCompany", 1).putExtra("mDepot", "01").putExtra("mPrefixLength", 4)
                .putExtra("mSuffixLength", 4).putExtra("mPrefix", "ABCD").putStringArrayListExtra("list1", new ArrayList<>())
                .putExtra("increment", 10);
        StockProductBinList list = Robolectric.buildActivity(StockProductBinList.class, intent).setup().get();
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
