/*
 * Tests the settings screen as Login's menu opens it, and the screens it leads to: connection
 * profiles, stock company/depot settings, and the barcode test. Each screen is built from the
 * intent the screen before it started, which next() takes and checks, so every step follows the
 * real navigation. Login and Preferences are kept in fields so that a test can pause and resume
 * them afterwards and check that changes made later are read back. The settings values live in the
 * default SharedPreferences, which both the tests and Login read.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings (from Login's menu), connection profiles, stock company/depot, barcode test. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * These controllers are fields so that later steps can pause and resume Login and Preferences
     * and make them read the settings again.
     */
    private ActivityController<Login> login;
    private ActivityController<Preferences> settings;

    private Preferences openSettings() {
        // Building Login first sets the preference defaults that the first test checks.
        login = Robolectric.buildActivity(Login.class).setup();
        shadowOf(login.get()).clickMenuItem(R.id.menu_login_settings);
        settings = Robolectric.buildActivity(Preferences.class, next(login.get(), Preferences.class)).setup();
        return settings.get();
    }

    private static Intent next(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next screen
        // that was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the settings entry with this key, as the list does. */
    private static void tap(Preferences settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The entry is found by identity against findPreference(key) within the root adapter's
        // rows; if no row matches, the loop ends and the key is raised as an AssertionError.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (screen.getRootAdapter().getItem(i) == settings.findPreference(key)) {
                // A null view and parent are passed because the click needs only the position.
                screen.onItemClick(null, null, i, 0);
                // Idling the main looper runs the dialog or intent that the click posted before
                // the test reads it.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError(key);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String menu(Activity activity, int item) {
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(item);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aChangedSettingIsReadBackByLogin() {
        Preferences settings = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Login set the defaults of the three files, each with the type its readers use
        assertEquals("1", prefs.getString("merlin_company", null));
        assertEquals("01", prefs.getString("merlin_depot", null));
        assertEquals("0", prefs.getString("stock_history_records", null));
        assertTrue(prefs.getBoolean("enquiry_zero_lots", false));
        assertTrue(prefs.getBoolean("binreplen_allow_delete", false));
        // system_logging starts false, which makes the tap below a switch to true.
        assertEquals(false, prefs.getBoolean("system_logging", true));
        assertEquals(new HashSet<>(Arrays.asList("part", "mpn", "qty_order", "qty_rec", "qty_os")), prefs.getStringSet("list_grn", null));
        assertEquals(8, prefs.getStringSet("list_stock_take", null).size());
        // picking_label_print has no default value stored, although its list offers 2 entries.
        assertEquals(null, prefs.getStringSet("picking_label_print", null));
        assertEquals(2, ((MultiSelectListPreference) settings.findPreference("picking_label_print")).getEntries().length);

        tap(settings, "merlin_depot");
        ((EditTextPreference) settings.findPreference("merlin_depot")).getEditText().setText("02");
        // The depot is saved only when the dialog's positive button is pressed after the text is
        // changed.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(settings, "system_logging");
        assertTrue(prefs.getBoolean("system_logging", false));

        // Resuming Login reads the saved depot back into Common.
        login.pause().resume();
        assertEquals("02", Common.getDepot());
    }

    @Test
    public void aNewProfileIsChosenInSettingsAndUsedByLogin() {
        Preferences settings = openSettings();
        tap(settings, "profile_list");
        ActivityController<ProfileList> list = Robolectric.buildActivity(ProfileList.class, next(settings, ProfileList.class)).setup();
        shadowOf(list.get()).clickMenuItem(R.id.menu_profile_add);
        Intent add = next(list.get(), ProfileNew.class);
        // The default is -1, so reading 0 shows the add item sent mProfileID 0 for a new profile.
        assertEquals(0, add.getIntExtra("mProfileID", -1));

        ProfileNew profile = Robolectric.buildActivity(ProfileNew.class, add).setup().get();
        ((EditText) profile.findViewById(R.id.editText1)).setText("standin");
        ((EditText) profile.findViewById(R.id.editText3)).setText(StandIn.DSN);
        // The URL is still empty at this point, so the connection test fails.
        profile.test(null);
        assertEquals("Unable to connect to web services", StandIn.waitForToast());
        ((EditText) profile.findViewById(R.id.editText2)).setText(StandIn.URL);
        StandIn.waitFor(() -> !profile.t.isAlive()); // a test runs only when the last one has ended
        ShadowToast.reset();
        // With the URL filled in, the test reaches the web service and gets as far as its feature
        // refusal.
        profile.test(null);
        assertEquals("Feature not enabled", StandIn.waitForToast());
        // Saving shows no toast and closes the screen.
        assertEquals(null, menu(profile, R.id.menu_save));
        assertTrue(profile.isFinishing());
        // Resuming the list reloads it, and the new profile appears last.
        list.pause().resume();
        ListView names = list.get().findViewById(R.id.listView1);
        assertEquals("standin", names.getAdapter().getItem(names.getAdapter().getCount() - 1));

        // Preferences is resumed so the current_profile choices are rebuilt with the new profile
        // in them.
        this.settings.pause().resume();
        ListPreference current = (ListPreference) settings.findPreference("current_profile");
        assertEquals(Arrays.asList("Office", "Test Server", "standin"), Arrays.asList(current.getEntries()).stream().map(Object::toString).toList());
        tap(settings, "current_profile");
        // Row 2 of the dialog is the third entry, standin.
        shadowOf(dialog().getListView()).performItemClick(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        login.pause().resume();
        shadowOf(login.get()).clickMenuItem(R.id.menu_login_sync);
        Intent sync = next(login.get(), DataLoad.class);
        // The sync intent from Login carries the URL and DSN of the chosen profile, which shows
        // the choice was saved and then read back.
        assertEquals(StandIn.URL, sync.getStringExtra("mURL"));
        assertEquals(StandIn.DSN, sync.getStringExtra("mDSN"));

        // a profile that can't be stored is answered, and the screen still closes
        new Database(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("DROP TABLE profile");
        ProfileNew failing = Robolectric.buildActivity(ProfileNew.class, add).setup().get();
        assertEquals("Unable to save profile", menu(failing, R.id.menu_save));
        assertTrue(failing.isFinishing());
    }

    /** Picks a row; the listener runs on the next layout, as on a device. */
    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Opens a new stock company/depot setting from the list's add item and fills its four
     * spinners; the selections must be made in this order, company before depot, and each is
     * followed by idling the looper.
     */
    private static StockDepotNew newStockDepot(StockDepotList list) {
        shadowOf(list).clickMenuItem(R.id.menu_profile_add);
        Intent add = next(list, StockDepotNew.class);
        // The default is -1, so 0 shows the add item sent mStockDepotID 0 for a new setting.
        assertEquals(0, add.getIntExtra("mStockDepotID", -1));
        StockDepotNew edit = Robolectric.buildActivity(StockDepotNew.class, add).setup().get();
        choose(edit.findViewById(R.id.spin_company), 2);
        choose(edit.findViewById(R.id.spin_depot), 2);
        choose(edit.findViewById(R.id.spin_stock_company), 2);
        choose(edit.findViewById(R.id.spin_stock_depot), 1);
        return edit;
    }

    @Test
    public void aStockCompanyDepotSettingIsSavedOncePerCompanyAndDepot() {
        // Robolectric's own spinner calls the listener on every setSelection, even of the row already
        // chosen, so the screen's "back to the blank row" would call itself without end; a device does not
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The property is cleared in finally, so later tests get Robolectric's usual spinner even
        // when this one fails.
        try {
            stockCompanyDepot();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    private void stockCompanyDepot() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        // Company 1 has depots 01 and 02, and company 2 has depot 01.
        db.companyInsert("Acme Ltd", "", "", "", "", "", 1, 0);
        db.depotInsert("01", 1, "South", "", "", "", "", "", 0);
        db.depotInsert("02", 1, "North", "", "", "", "", "", 0);
        db.companyInsert("Beta Ltd", "", "", "", "", "", 2, 0);
        db.depotInsert("01", 2, "East", "", "", "", "", "", 0);
        Preferences settings = openSettings();
        tap(settings, "stock_depot_list");
        ActivityController<StockDepotList> list = Robolectric.buildActivity(StockDepotList.class, next(settings, StockDepotList.class)).setup();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.empty_list_item).getVisibility());

        shadowOf(list.get()).clickMenuItem(R.id.menu_profile_add);
        StockDepotNew blank = Robolectric.buildActivity(StockDepotNew.class, next(list.get(), StockDepotNew.class)).setup().get();
        // A screen with no selections is refused, and the list still has no rows.
        assertEquals("Unable to save - incomplete information", menu(blank, R.id.menu_save));
        StockDepotNew edit = newStockDepot(list.get());
        assertEquals(null, menu(edit, R.id.menu_save));
        assertTrue(edit.isFinishing());
        // After saving, the stored setting for company 1 depot 01 has stock depot 01.
        assertEquals("01", db.getStockCompanyDepot(1, "01").get("stockdepot"));
        list.pause().resume();
        // The row is built with no convertView or parent and read field by field.
        View row = ((ListView) list.get().findViewById(R.id.listView1)).getAdapter().getView(0, null, null);
        assertEquals("1 01 2 01", ((android.widget.TextView) row.findViewById(R.id.txt_company)).getText() + " "
                + ((android.widget.TextView) row.findViewById(R.id.txt_depot)).getText() + " "
                + ((android.widget.TextView) row.findViewById(R.id.stock_company)).getText() + " "
                + ((android.widget.TextView) row.findViewById(R.id.stock_depot)).getText());
        // the row opens with its own companies' depot lists
        ((ListView) list.get().findViewById(R.id.listView1)).performItemClick(row, 0, 0);
        StockDepotNew open = Robolectric.buildActivity(StockDepotNew.class, next(list.get(), StockDepotNew.class)).setup().get();
        // Idling lets each spinner's listener load its depot list before the selections are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("01 - South 4 01 - East 2", ((Spinner) open.findViewById(R.id.spin_depot)).getSelectedItem() + " "
                + ((Spinner) open.findViewById(R.id.spin_depot)).getCount() + " "
                + ((Spinner) open.findViewById(R.id.spin_stock_depot)).getSelectedItem() + " "
                + ((Spinner) open.findViewById(R.id.spin_stock_depot)).getCount());

        // A second setting made with the same four selections is refused for its company and
        // depot, and the screen stays open.
        StockDepotNew again = newStockDepot(list.get());
        assertEquals("Setting already exists for this company and depot", menu(again, R.id.menu_save));
        assertEquals(false, again.isFinishing());
    }

    @Test
    public void theBarcodeTestEchoesWhatIsTyped() {
        Preferences settings = openSettings();
        tap(settings, "barcode_test");
        BarcodeTest test = Robolectric.buildActivity(BarcodeTest.class, next(settings, BarcodeTest.class)).setup().get();
        EditText barcode = test.findViewById(R.id.editText_barcode);
        // append places the digits at the end, followed by the echoes of the next two events.
        barcode.append("5012345678900");
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
        barcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The echo gives the key name and action, and KeyEvent.ACTION_DOWN is 0, which makes
        // "{KEYCODE_TAB 0}"; it gives the editor action id, and EditorInfo.IME_ACTION_DONE is 6,
        // which makes "{ACTION 6}".
        assertEquals("5012345678900{" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_TAB) + " 0}{ACTION 6}", barcode.getText().toString());
        test.findViewById(R.id.button_clear_barcode).performClick();
        assertEquals("", barcode.getText().toString());
    }
}
