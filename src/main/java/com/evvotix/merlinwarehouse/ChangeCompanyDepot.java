/*
 * Lets the user pick a company and then one of its depots from two spinners filled from the local
 * Database, saves the choice, and opens MainActivity. The production, returns and routing flags it
 * was started with are passed on unchanged. Choosing a company loads that company's depots and
 * enables the depot spinner. The OK handler checks both selections and starts a background thread,
 * which may log the change through the web service and then opens the main screen on the UI
 * thread. Each spinner list starts with a blank entry, so spinner position n maps to record n-1.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ChangeCompanyDepot extends Activity {

    /**
     * Display strings for the company spinner; entry i+1 describes StructCompany record i.
     */
    private List<String> list1 = new ArrayList<String>();
    private Spinner spinCompany;
    private ArrayList<StructCompanyaddress> StructCompany = new ArrayList<StructCompanyaddress>();

    private List<String> list2 = new ArrayList<String>();
    private Spinner spinDepot;
    /**
     * Depot records for the chosen company, replaced by LoadDepots each time a company is
     * selected.
     */
    private ArrayList<StructDepot> StructDepot = new ArrayList<StructDepot>();

    private Database db;
    private StructProfile Profile;
    /**
     * Read from the current profile and used only for the syslog web service calls.
     */
    private String mURL, mDSN, mCompanyName;
    private int mCompany;
    private String mDepot;
    /**
     * Received through the intent extras and forwarded as-is to MainActivity.
     */
    private boolean mShowProduction = false;
    private boolean mShowReturns = false;
    private boolean mShowRouting = false;
    private boolean SystemLogging;

    /**
     * Kept so a repeated OK tap can interrupt the earlier thread before starting a new one.
     */
    Thread menuThread;
    Thread syslogThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_depot_change);

        db = new Database(this);

        Profile = db.getCurrentProfile();
        mURL = Profile.getURL();
        mDSN = Profile.getDSN();

        // Extras may be absent, in which case all three flags stay false.
        Bundle dataBundle = getIntent().getExtras();
        if (dataBundle != null) {
            mShowProduction = dataBundle.getBoolean("production", false);
            mShowReturns = dataBundle.getBoolean("returns", false);
            mShowRouting = dataBundle.getBoolean("routing", false);
        }

        spinCompany = (Spinner) findViewById(R.id.spin_company);
        spinDepot = (Spinner) findViewById(R.id.spin_depot);
        // Depot stays disabled until a non-blank company is chosen.
        spinDepot.setEnabled(false);

        LoadCompanies();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SystemLogging = mPrefs.getBoolean("system_logging", false);

        spinCompany.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, picking spinner position 3 reads StructCompany record 2.
                if (!spinCompany.getSelectedItem().toString().equals("")) {
                    // Position 0 is the blank entry, so list items are offset by one
                    mCompany = StructCompany.get(spinCompany.getSelectedItemPosition() - 1).getCompany();
                    mCompanyName = StructCompany.get(spinCompany.getSelectedItemPosition() - 1).getName();
                    spinDepot.setEnabled(true);
                    // LoadDepots queries by mCompany, so it must run after mCompany is assigned.
                    LoadDepots();
                } else {
                    spinDepot.setSelection(0);
                    spinDepot.setEnabled(false);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinDepot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!spinDepot.getSelectedItem().toString().equals("")) {
                    // Same offset as the company spinner: position 1 is StructDepot record 0.
                    mDepot = StructDepot.get(spinDepot.getSelectedItemPosition() - 1).getDepot();
                } else {
                    // A blank depot leaves mDepot at its previous value.
                    spinDepot.setSelection(0);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables all controls and hides the progress bar whenever the screen comes back to the
        // front.
        setFieldsEnabled(true);
    }

    private void LoadCompanies() {
        list1.clear();
        // Replaces the field with the database result, so the offset mapping always refers to the
        // current list.
        StructCompany = (ArrayList<StructCompanyaddress>) db.getAllCompanies();
        list1.add("");
        for (int i = 0; i < StructCompany.size(); i++) {
            // A company numbered 5 named North appears as "5 - North".
            list1.add(String.valueOf(StructCompany.get(i).getCompany()) + " - " + StructCompany.get(i).getName());
        }
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this.getBaseContext(), R.layout.spinner_item, list1);
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCompany.setAdapter(dataAdapter1);
    }

    private void LoadDepots() {
        list2.clear();
        StructDepot = (ArrayList<StructDepot>) db.getCompanyDepots(mCompany);
        list2.add("");
        for (int i = 0; i < StructDepot.size(); i++) {
            list2.add(StructDepot.get(i).getDepot() + " - " + StructDepot.get(i).getName());
        }
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this.getBaseContext(), R.layout.spinner_item, list2);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinDepot.setAdapter(dataAdapter2);
    }

    /**
     * Looks the views up again rather than relying on the fields, so it works from any point after
     * setContentView.
     */
    private void setFieldsEnabled(boolean isEnabled) {
        spinCompany = (Spinner) findViewById(R.id.spin_company);
        spinDepot = (Spinner) findViewById(R.id.spin_depot);
        Button mOKButton = (Button) findViewById(R.id.btn_ok);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        spinCompany.setEnabled(isEnabled);
        spinDepot.setEnabled(isEnabled);
        mOKButton.setEnabled(isEnabled);

        if (isEnabled) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns both spinners to their blank entries and moves focus back to the company spinner.
     */
    private void clearScreen() {
        spinCompany = (Spinner) findViewById(R.id.spin_company);
        spinDepot = (Spinner) findViewById(R.id.spin_depot);

        spinCompany.setSelection(0);
        spinDepot.setSelection(0);
        spinCompany.requestFocus();
    }

    public void changeCompanyDepot(View view) {
        // Both spinners must be off their blank entry, or a toast is shown and nothing else
        // happens.
        if (spinCompany.getSelectedItem().toString().equals("") || spinDepot.getSelectedItem().toString().equals("")) {
            Toast.makeText(this, "Please select company and depot", Toast.LENGTH_LONG).show();
        } else {
            // Stops any earlier goToMenu thread so two taps do not both open the main screen.
            Common.InterruptThread(menuThread);

            menuThread = new Thread(null, goToMenu, "goToMenu");
            menuThread.start();
        }
    }

    private Runnable goToMenu = new Runnable() {
        public void run() {

            if (SystemLogging) {
                CreateSyslog();
            }
            // Starting an activity and editing preferences here are done on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    openMainActivity();
                }
            });
        }
    };

    private void openMainActivity() {
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString("merlin_depot", String.valueOf(mDepot));
        mEditor.putString("merlin_company", String.valueOf(mCompany));
        // commit writes synchronously, so the new company and depot are saved before MainActivity
        // starts.
        mEditor.commit();

        // Publishes the selection through Common as well as through preferences.
        Common.setCompany(mCompany);
        Common.setDepot(mDepot);
        Common.setCompanyName(mCompanyName);

        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.putExtra("production", mShowProduction);
        myIntent.putExtra("returns", mShowReturns);
        myIntent.putExtra("routing", mShowRouting);
        startActivity(myIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the database opened in onCreate; the null check covers a failure before it was
        // created.
        if (db != null) {
            db.closeDB();
        }
    }

    private Runnable createSyslog = new Runnable() {
        public void run() {

            WebService mWS = new WebService();
            // Only logs when the status check returns "0".
            if (mWS.checkStatus(mURL, mDSN).equals("0")) {
                String macAddress = "";
                try {
                    // Uses the device name from the secure setting "bluetooth_name"; any exception
                    // is ignored and leaves the empty string.
                    macAddress = Settings.Secure.getString(getContentResolver(), "bluetooth_name");
                } catch (Exception e) {
                }

                // Fall back to manufacturer and model when no device name is set
                if (macAddress == null || macAddress.equals("")) {
                    // With an empty name this gives a value built from the manufacturer and the
                    // model.
                    macAddress = Build.MANUFACTURER + " - " + Build.MODEL;
                }
                // A 25-character name keeps only its first 20 characters.
                if (macAddress.length() > 20) {
                    macAddress = macAddress.substring(0, 20);
                }

                // Sends the selected company and depot, the user number from Common and the
                // trimmed device name.
                mWS.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "SYSTEM", 17, macAddress, "Android company/depot selected");
            }
        }
    };

    /**
     * The log is written on its own thread, so goToMenu opens the main screen without waiting for
     * the web call.
     */
    private void CreateSyslog() {
        if (SystemLogging) {
            syslogThread = new Thread(null, createSyslog, "createSyslog");
            syslogThread.start();
        }
    }
}
