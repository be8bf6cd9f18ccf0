package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J34 move packages. */
@RunWith(RobolectricTestRunner.class)
public class SOPMovePackagesTest {
    /** An order is taken and looked up behind the licence check; a package not among the order's is refused. */
    @Test
    public void movePackages() {
        SOPMovePackages screen = Robolectric.buildActivity(SOPMovePackages.class,
                SopMenuIntents.of(RuntimeEnvironment.getApplication(), SOPMovePackages.class)).setup().get();
        // Without the bin-routes feature the order/route choice is hidden and the package fields wait for an order
        assertEquals(View.GONE, screen.findViewById(R.id.radio_group_method).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_packages).getVisibility());
        EditText order = screen.findViewById(R.id.edit_sales_order);
        order.setText("so1");
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("SO1", order.getText().toString());
        assertEquals("Web Service connection error", StandIn.waitForToast());

        EditText reference = screen.findViewById(R.id.edit_reference);
        assertTrue(StandIn.waitFor(reference::isEnabled));
        ShadowToast.reset();
        reference.setText("p1");
        reference.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Package not found", ShadowToast.getTextOfLatestToast());
        assertEquals("", reference.getText().toString());
    }
}
