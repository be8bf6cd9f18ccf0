/*
 * Checks SOPMovePackages with and without the Bin routes feature. Without it, the order/route
 * choice and the package panel are hidden until an order is entered. The order is refused at the
 * licence check, yet the reference field still becomes enabled, and an unknown package is refused
 * and cleared. With the feature, rows chaining a package to a route are inserted through
 * WebService.runSQL and Route is ticked. The package reference is then typed, and the test checks
 * that only one toast appears and that the logged packages query names the route found.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Move packages. */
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
        // An Enter key-down submits the order, which is upper-cased in the field, as the next
        // assertion shows.
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("SO1", order.getText().toString());
        assertEquals("Web Service connection error", StandIn.waitForToast());

        EditText reference = screen.findViewById(R.id.edit_reference);
        // The reference field is enabled only once the order lookup has returned, so the test
        // polls for it.
        assertTrue(StandIn.waitFor(reference::isEnabled));
        ShadowToast.reset();
        reference.setText("p1");
        reference.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Package not found", ShadowToast.getTextOfLatestToast());
        // A refused package is cleared from the field, ready for the next scan.
        assertEquals("", reference.getText().toString());
    }

    /** With bin routes, Route finds the route of the package typed before the licence check; the packages query asks for it. */
    @Test
    public void routeLookUpFindsTheRoute() {
        Context app = RuntimeEnvironment.getApplication();
        // Registers feature 540 under the name Bin routes, which shows the order/route choice.
        new Database(app).featureListInsert(540, "Bin routes", 0);
        String company = String.valueOf(Common.getCompany());
        // The rows link package reference R1 on order MP1, suffix 0, through routedet to route
        // head 9151, so a lookup by reference can reach the route.
        new WebService().runSQL(StandIn.URL, StandIn.DSN, "INSERT INTO sophead (company, depot, sales_order, order_type)"
                + " VALUES (" + company + ", 'D1', 'MP1', 'O'); INSERT INTO soppackagehead (company, depot, sales_order,"
                + " sales_order_suffix, reference) VALUES (" + company + ", 'D1', 'MP1', 0, 'R1'); INSERT INTO routedet"
                + " (routeheadid, sales_order, sales_order_suffix) VALUES (9151, 'MP1', 0); INSERT INTO routehead VALUES (9151);");
        SOPMovePackages screen = Robolectric.buildActivity(SOPMovePackages.class,
                SopMenuIntents.of(app, SOPMovePackages.class)).setup().get();
        ((RadioButton) screen.findViewById(R.id.radioButtonRoute)).setChecked(true);
        EditText order = screen.findViewById(R.id.edit_sales_order);
        // r1 is the package reference R1 inserted above, typed in lower case.
        order.setText("r1");
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Web Service connection error", StandIn.waitForToast());
        assertEquals(1, ShadowToast.shownToastCount()); // no "Connection issue" before it
        // The first log line under the WHWHWH tag is the packages query; it must filter on the
        // route id as Common.DBInt renders it.
        assertTrue(ShadowLog.getLogsForTag("WHWHWH").get(0).msg.contains("routedet.routeheadid = " + Common.DBInt(9151)));
    }
}
