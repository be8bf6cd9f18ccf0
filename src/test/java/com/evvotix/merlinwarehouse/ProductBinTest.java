package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J14 product bin maintenance, opened as the Stock menu opens it: its local checks. */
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

        // the prefix is checked when it loses the focus: the length is Stock/38's, 4 when refused
        ShadowToast.reset();
        prefix.setText("ABC");
        prefix.requestFocus();
        suffix.requestFocus();
        assertEquals("Prefix length must be 4", StandIn.waitForToast());
        StandIn.waitFor(() -> prefix.getText().length() == 0 && prefix.isEnabled());
        assertEquals("", prefix.getText().toString());

        // and so is the suffix
        ShadowToast.reset();
        suffix.setText("12");
        suffix.requestFocus();
        screen.findViewById(R.id.edit_part).requestFocus();
        assertEquals("Suffix length must be 4", StandIn.waitForToast());
    }
}
