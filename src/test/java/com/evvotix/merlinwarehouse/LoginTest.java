/*
 * Tests Login's version line, login attempts, and the import of preferences given as an XML map
 * through the intent's data URI. The open helper builds Login with an ACTION_MAIN intent. Only
 * when a preferences string is given does it add a content URI and register that string with
 * Robolectric's content resolver, so Login can read it from the URI. The logIn helper clears
 * earlier toasts, fills both fields, presses the button and returns the next toast, so each check
 * sees only the toast of its own attempt. The first test alone calls StandIn.useProfile and runs
 * SQL on that server before Login opens.
 */
package com.evvotix.merlinwarehouse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static Login open(String prefs) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (prefs != null) {
            // Any content URI serves, since the shadow resolver answers it with the stream
            // registered below.
            Uri uri = Uri.parse("content://com.evvotix.merlinwarehouse.test/preferences.xml");
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStream(uri, new ByteArrayInputStream(prefs.getBytes(StandardCharsets.UTF_8)));
            intent.setData(uri);
        }
        return Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    private static String logIn(Login login, String user, String password) {
        org.robolectric.shadows.ShadowToast.reset();
        ((EditText) login.findViewById(R.id.edit_user)).setText(user);
        ((EditText) login.findViewById(R.id.edit_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return StandIn.waitForToast();
    }

    @Test
    public void logInReachesTheServersLicenceCheck() {
        StandIn.useProfile(RuntimeEnvironment.getApplication());
        // Runs through WebService before Login opens; the NOT EXISTS guard keeps the insert from
        // adding a second machine row of type 'S' when one is already there.
        new WebService().runSQL(StandIn.URL, StandIn.DSN, "INSERT INTO machine (machine_type, build) SELECT 'S', '150.00'"
                + " WHERE NOT EXISTS (SELECT 1 FROM machine WHERE machine_type = 'S');");
        Login login = open(null);
        assertEquals("Merlin Warehouse v1.14.7", ((TextView) login.findViewById(R.id.txt_version)).getText().toString());

        assertEquals("Feature not enabled, please contact support.", logIn(login, "5", "secret"));
        assertEquals("", ((EditText) login.findViewById(R.id.edit_user)).getText().toString());
    }

    @Test
    public void logInChecksTheUserLocally() {
        Login login = open(null);
        // Without StandIn.useProfile, user 99 expects the incorrect-login toast and an empty user
        // the no-user toast, each read fresh because logIn resets the toasts first.
        assertEquals("Incorrect login information.", logIn(login, "99", "anything"));
        assertEquals("No user entered.", logIn(login, "", "secret"));
    }

    @Test
    public void importedPreferencesSetTheCurrentProfile() {
        // the current profile is named before the profile itself: it is looked up again once all is read
        open("<map><string name=\"MERLINWAREHOUSE\">1</string><string name=\"CURRENTPROFILE\">depot</string>"
                + "<string name=\"PROFILE1\">office~-~http://office/~-~officedb</string>"
                + "<string name=\"PROFILE2\">depot~-~http://depot/~-~depotdb</string>"
                + "<boolean name=\"multi_company\" value=\"true\" /></map>");
        // After the confirming toast, the current profile read back from the Database must be the
        // depot one. Its id is expected as a string under current_profile, and the boolean entry
        // is expected to be stored under multi_company.
        assertEquals("Preferences imported", StandIn.waitForToast());
        StructProfile profile = new Database(RuntimeEnvironment.getApplication()).getCurrentProfile();
        assertEquals("http://depot/", profile.getURL());
        assertEquals("depotdb", profile.getDSN());
        assertEquals(String.valueOf(profile.getProfileID()),
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("current_profile", ""));
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("multi_company", false));
    }

    @Test
    public void preferencesWithoutTheMerlinWarehouseEntryAreRefused() {
        // A map without the MERLINWAREHOUSE entry is refused as a whole, so PROFILE1 in it is not
        // stored.
        open("<map><string name=\"PROFILE1\">office~-~http://office/~-~officedb</string></map>");
        assertEquals("File invalid - MERLINWAREHOUSE tag missing", StandIn.waitForToast());
        // the profiles the app starts with stay as they were
        assertEquals("Office", new Database(RuntimeEnvironment.getApplication()).getCurrentProfile().getName());
        assertEquals(2, new Database(RuntimeEnvironment.getApplication()).getAllProfiles().size());
    }
}
