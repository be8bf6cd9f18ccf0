/*
 * Checks the change of company and depot reached from MainActivity's drawer. A company and a depot
 * are written to the local Database, drawer row 8 opens ChangeCompanyDepot, and OK must be refused
 * until both spinners hold a real choice. After a choice the test waits for MainActivity to be
 * started again with the flags it first had. It then checks both the default SharedPreferences and
 * the Common statics. The @Before and @After pair switch Robolectric's spinner behaviour only
 * around this class's test.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Change of company/depot from the drawer: local companies and depots, stored, then the menus again. */
@RunWith(RobolectricTestRunner.class)
public class ChangeCompanyDepotTest {
    // Robolectric's spinner otherwise reports every setSelection, even of the item already chosen, and the
    // depot listener's setSelection(0) on the blank entry would then call itself for ever
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        // Cleared after the test so the system property does not carry over to other test classes
        // run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void changeFromTheDrawerStoresTheChoiceAndReopensTheMenus() {
        Application app = RuntimeEnvironment.getApplication();
        // The production, returns and routing flags are true, false and true, with multi-company
        // on; the same three flags are expected back on the reopened MainActivity intent.
        MainActivity main = MainActivityTest.start(true, false, true, true);
        Database db = new Database(app);
        db.companyInsert("Acme Ltd", "", "", "", "", "", 7, 0);
        // The 7 passed to depotInsert matches the company number inserted above, and the depot is
        // checked in the depot spinner only after that company is chosen.
        db.depotInsert("02", 7, "North", "", "", "", "", "", 0);

        MainActivityTest.tapDrawer(main, 8);
        Intent change = shadowOf(main).getNextStartedActivity();
        assertEquals(ChangeCompanyDepot.class.getName(), change.getComponent().getClassName());
        ChangeCompanyDepot screen = Robolectric.buildActivity(ChangeCompanyDepot.class, change).setup().get();

        // Pressed before any choice, while each spinner still sits on its blank entry at position
        // 0, so OK gives the prompt toast.
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals("Please select company and depot", ShadowToast.getTextOfLatestToast());

        Spinner company = screen.findViewById(R.id.spin_company);
        Spinner depot = screen.findViewById(R.id.spin_depot);
        assertEquals("7 - Acme Ltd", company.getItemAtPosition(1));
        // Each setSelection is followed by idling the main looper so the selection listener runs;
        // the depot spinner's item 1 is read only after the company's listener has had that
        // chance.
        company.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("02 - North", depot.getItemAtPosition(1));
        depot.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btn_ok).performClick();

        // The start is not recorded at once after the click, so the test polls for it before
        // taking it from the shadow.
        assertTrue(StandIn.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent menu = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("production", false));
        assertEquals(false, menu.getBooleanExtra("returns", true));
        assertTrue(menu.getBooleanExtra("routing", false));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The choice is stored twice: as strings under merlin_company and merlin_depot, and in
        // Common, where the company is an int and the company name is expected from the Database
        // row.
        assertEquals("7", prefs.getString("merlin_company", ""));
        assertEquals("02", prefs.getString("merlin_depot", ""));
        assertEquals(7, Common.getCompany());
        assertEquals("02", Common.getDepot());
        assertEquals("Acme Ltd", Common.getCompanyName());
    }
}
