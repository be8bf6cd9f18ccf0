/*
 * Tests MainActivity as Login would start it, with the production, returns and routing extras and
 * the multi_company preference. Its static helpers, which start the activity with chosen flags and
 * tap a drawer row, are also used by other screen tests to reach their screens. The other helpers
 * press a button and check the started intent. That intent must name the expected screen and carry
 * the connection plus the company and depot held in Common. One test walks every drawer entry and
 * button with all flags on, and the other shows what all flags off hide.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menu host as Login starts it: its drawer, the five menus and the screens their buttons open. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start(boolean production, boolean returns, boolean routing, boolean multiCompany) {
        Application app = RuntimeEnvironment.getApplication();
        // The profile and the multi_company preference are set before the activity is built, so it
        // sees them from its first create.
        StandIn.useProfile(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("multi_company", multiCompany).commit();
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("production", production).putExtra("returns", returns).putExtra("routing", routing);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Taps drawer row position (0 heading, 1 user, 2 SOP ... 9 Logout). */
    static void tapDrawer(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The row view passed is null, so the item listener must work from the position alone.
        // Idling then runs whatever the click posted, so the menu has switched by the time the
        // helper returns.
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent tap(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each tap returns
        // only its own start, or null if the button started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Intent intent, Class<?> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(StandIn.URL, intent.getStringExtra("mURL"));
        assertEquals(StandIn.DSN, intent.getStringExtra("mDSN"));
        // The expected company and depot are read from Common when the assertion runs, so they
        // match whatever start and useProfile left there.
        assertEquals(Common.getCompany(), intent.getIntExtra("mCompany", -1));
        assertEquals(Common.getDepot(), intent.getStringExtra("mDepot"));
    }

    private static TextView title(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // getView with a null convertView builds a fresh row, so the title's visibility is read as
        // the adapter sets it, whether or not the row is on screen.
        return drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.title);
    }

    @Test
    public void drawerShowsEachMenuAndEachButtonOpensItsScreen() {
        MainActivity main = start(true, true, true, true);
        assertEquals(StandIn.URL, Common.getURL());
        assertEquals(StandIn.DSN, Common.getDSN());

        ListView drawer = main.findViewById(R.id.left_drawer);
        // Ten rows: the heading, the user row, and the eight entries below at positions 2 to 9.
        assertEquals(10, drawer.getAdapter().getCount());
        TextView heading = drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.txt_drawer_head);
        assertEquals("Merlin Warehouse", heading.getText().toString());
        String[] entries = {"SOP", "POP", "Stock", "Production", "General", "Settings", "Change Company/Depot", "Logout"};
        for (int i = 0; i < entries.length; i++) {
            // Entry i sits at drawer position i + 2, so Production is 5, General 6, Settings 7,
            // Change Company/Depot 8 and Logout 9, the positions tapped here and in other tests.
            assertEquals(entries[i], title(main, i + 2).getText().toString());
            assertEquals(View.VISIBLE, title(main, i + 2).getVisibility());
        }

        // SOP is shown first; returns and routing show their buttons
        assertEquals("SOP", main.getActionBar().getTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_returns_grn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_pick_route).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_loading).getVisibility());
        Intent next = tap(main, R.id.btn_pick_order);
        assertOpens(next, SOPPickOrder.class);
        // The default of true makes a missing DiscrepancyChecking extra fail the check.
        assertFalse(next.getBooleanExtra("DiscrepancyChecking", true));
        assertOpens(tap(main, R.id.btn_returns_grn), ReturnsGetOrder.class);

        tapDrawer(main, 3);
        assertEquals(POPGrnGetOrder.class.getName(), tap(main, R.id.btn_grn).getComponent().getClassName());
        // The -1 default tells an absent mKeyfield extra apart from the expected 0.
        assertEquals(0, tap(main, R.id.btn_create_barcode).getIntExtra("mKeyfield", -1));

        tapDrawer(main, 4);
        next = tap(main, R.id.btn_stock_enquiry);
        assertOpens(next, StockSearch.class);
        assertEquals("Stock Menu", next.getStringExtra("source"));
        // The Stock enquiry also carries the source label and the user number from Common.
        assertEquals(Common.getUsernum(), next.getIntExtra("mUsernum", -1));
        assertOpens(tap(main, R.id.btn_bin_enquiry), BinSearch.class);

        tapDrawer(main, 5);
        assertOpens(tap(main, R.id.btn_indirect_entry), ProductionDowntimeEntry.class);
        tapDrawer(main, 6);
        assertOpens(tap(main, R.id.btn_attendance), GeneralAttendance.class);

        tapDrawer(main, 7);
        assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tapDrawer(main, 9);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // Logout starts Login with FLAG_ACTIVITY_CLEAR_TOP set and finishes the menu host.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void extrasGateProductionReturnsAndRouting() {
        MainActivity main = start(false, false, false, false);

        assertEquals(View.GONE, main.findViewById(R.id.btn_returns_grn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_pick_route).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_loading).getVisibility());

        // Production and Change Company/Depot are hidden, and a tap on their empty rows does nothing
        assertEquals(View.GONE, title(main, 5).getVisibility());
        assertEquals(View.GONE, title(main, 8).getVisibility());
        tapDrawer(main, 5);
        tapDrawer(main, 8);
        assertNull(main.findViewById(R.id.btn_indirect_entry));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The title is still SOP, so neither tap on a hidden row switched the menu.
        assertEquals("SOP", main.getActionBar().getTitle());
    }
}
