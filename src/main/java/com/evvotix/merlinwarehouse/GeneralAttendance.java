/*
 * Clock-in and clock-out screen where a typed user number is checked against the server when the
 * field loses focus, and the In or Out button then writes an attendance record through the web
 * service. ValidateUser runs a query on a background thread that returns the user's name and
 * today's latest clock code and time. mLastCode and mLastClockTime then decide whether In or Out
 * asks for confirmation first. UpdateWipempdet writes the record on another background thread, and
 * a clock-out also logs off downtime. Both jobs share the thread field t and send their screen
 * updates back through runOnUiThread.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralAttendance extends Activity {

    /**
     * Set while ClearScreen resets the fields, so a focus loss during the reset does not start
     * ValidateUser.
     */
    boolean mLoading = false;

    /**
     * One handle shared by the validation and update jobs; each new job passes it to
     * Common.InterruptThread first.
     */
    Thread t;
    private Database db;
    private EditText editUser;
    private TextView txtUsername;
    private TextView txtDateTime;
    private Button btnIn;
    private Button btnOut;
    private ProgressBar progressBar1;
    private Integer mCompany;
    private String mDepot;
    private Integer mUser;
    private Context mContext;
    private boolean mProcessing = false;
    private int mWipempid = 0;
    /**
     * Either "CLOCKIN" or "CLOCKOUT", set by the button before UpdateWipempdet reads it on its
     * thread.
     */
    private String mCode = "";
    /**
     * Latest clock code found today for the validated user, or empty when the query found none.
     */
    private String mLastCode = "";
    private String mLastClockTime = "";
    /**
     * User number text that last passed validation; the buttons act only while the field still
     * holds exactly this text.
     */
    private String mValidatedUser = "";
    private DecimalFormat df;
    Calendar c;
    private String mURL;
    private String mDSN;

    /**
     * The same format serves the on-screen time and the start and end times sent to the server.
     */
    private SimpleDateFormat sdtf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general_attendance);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // getInt gives 0 when the extra is missing.
            mCompany = bundle.getInt("mCompany");
            mDepot = bundle.getString("mDepot");
            mURL = bundle.getString("mURL");
            mDSN = bundle.getString("mDSN");
        }
        mUser = Common.getUsernum();
        mContext = this;
        PreferenceManager
                .getDefaultSharedPreferences(mContext);

        //Turn on the Up navigation option of the action bar
        getActionBar().setDisplayHomeAsUpEnabled(true);

        db = new Database(this);
        editUser = (EditText) findViewById(R.id.edit_user);
        txtUsername = (TextView) findViewById(R.id.txt_username);
        txtDateTime = (TextView) findViewById(R.id.txt_datetime);
        btnIn = (Button) findViewById(R.id.btn_in);
        btnOut = (Button) findViewById(R.id.btn_out);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

        df = new DecimalFormat("#0.00");

        btnIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing unless a name is shown and the field has not been edited
                // since validation, so a changed number must lose focus and validate again first.
                if (!txtUsername.getText().toString().equals("") && editUser.getText().toString().equals(mValidatedUser)) {
                    mCode = "CLOCKIN";
                    // A second clock-in on the same day shows the earlier time and waits for Yes;
                    // No clears the screen, so the number must be entered again.
                    if (mLastCode.equals(mCode)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                //Prompt with an alert dialog
                                AlertDialog.Builder adb = new AlertDialog.Builder(GeneralAttendance.this);
                                adb.setTitle("Clock In");
                                adb.setMessage("You have already clocked in today at " + mLastClockTime + ". Are you sure you want to clock in?");
                                // if YES button is clicked
                                adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        UpdateWipempdet();
                                    }
                                });
                                //if NO button is clicked
                                adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.cancel();
                                        ClearScreen(0);
                                    }
                                });
                                adb.show();
                            }
                        });
                    } else {
                        UpdateWipempdet();
                    }
                }
            }
        });

        btnOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtUsername.getText().toString().equals("") && editUser.getText().toString().equals(mValidatedUser)) {
                    mCode = "CLOCKOUT";
                    // Clock-out asks for confirmation when today's last code is already CLOCKOUT
                    // or there is none; the query only yields CLOCKIN, CLOCKOUT or empty, so only
                    // CLOCKIN goes straight through.
                    if (mLastCode.equals(mCode) || mLastCode.equals("")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                //Prompt with an alert dialog
                                AlertDialog.Builder adb = new AlertDialog.Builder(GeneralAttendance.this);
                                adb.setTitle("Clock Out");
                                if (mLastCode.equals("")) {
                                    adb.setMessage("You have not clocked in today. Are you sure you want to clock out?");
                                } else {
                                    adb.setMessage("You have already clocked out today at " + mLastClockTime + ". Are you sure you want to clock out?");
                                }
                                // if YES button is clicked
                                adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        UpdateWipempdet();
                                    }
                                });
                                //if NO button is clicked
                                adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.cancel();
                                        ClearScreen(0);
                                    }
                                });
                                adb.show();
                            }
                        });
                    } else {
                        UpdateWipempdet();
                    }
                }
            }
        });

        editUser.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Key-up and other non-down events are ignored so one Enter press is handled once.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // Done, Next, Enter or Tab clears focus, which fires the focus listener below and
                // so starts validation.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB))) {
                    v.clearFocus();
                    return true;
                }
                return false;
            }
        });

        editUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when the field loses focus and no reset is under way.
                if (!hasFocus) {
                    if (!mLoading) {
                        ValidateUser();
                    }
                }
            }
        });

        // Starts from an empty form with no last-clock state.
        ClearScreen(0);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null)
            db.closeDB();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        finish();
    }

    /**
     * Empties the form and the last-clock state; mValidatedUser is kept, but the empty name alone
     * blocks both buttons until the next validation.
     */
    private void ClearScreen(int procstatus) {
        mLoading = true;
        editUser.setText("");
        txtUsername.setText("");
        txtDateTime.setText("");
        editUser.requestFocus();

        mLastCode = "";
        mLastClockTime = "";

        mLoading = false;
    }

    public void ValidateUser() {
        //Use a thread as we need to update the GUI
        Common.InterruptThread(t);
        {
            t = new Thread(null, ValidateUser, "Listen");
            t.start();
        }
    }

    private Runnable ValidateUser = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                    setFieldsEnabled(false);
                }
            });
            // Cleared before the query so a lookup that finds no row leaves no earlier code
            // behind.
            mLastCode = "";

            final String user = editUser.getText().toString();
            // The LEFT JOIN still returns the user when there is no clock record today, with an
            // empty code and a default timestamp whose time part formats as 00:00:00. Ordering by
            // wipempid descending with LIMIT 1 keeps only the latest record. Users of the current
            // company or of company 0 are accepted.
            String SQL = "SELECT u.name, COALESCE(w.downtime_code, '') AS last_clock_code, TO_CHAR(COALESCE(w.start_date, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS last_clock_time " +
                    "FROM sysuser u " +
                    "LEFT OUTER JOIN wipempdet w ON u.usernum = w.emp_number " +
                    "AND w.downtime_code IN ('CLOCKIN', 'CLOCKOUT') " +
                    "AND w.start_date::DATE = CURRENT_DATE " +
                    "AND (u.company = 0 OR" +
                    " u.company = w.company" +
                    ") " +
                    "WHERE (u.company = " + Common.DBInt(mCompany) + " OR u.company = 0) " +
                    "AND u.usernum = " + Common.ToInteger(user) + " " +
                    "ORDER BY w.wipempid DESC, u.usernum " +
                    "LIMIT 1";

            String name = "";

            WebService ws = new WebService();
            String status = ws.checkStatus(mURL, mDSN);

            // Only a status of "0" runs the query; any other status shows the connection message.
            if (status.equals("0")) {
                NodeList nl = ws.runSQL(mURL, mDSN, SQL);
                if (nl != null)
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node nNode = nl.item(i);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            name = ws.GetNode(eElement, "name");
                            mLastCode = ws.GetNode(eElement, "last_clock_code");
                            mLastClockTime = ws.GetNode(eElement, "last_clock_time");
                        }
                    }

                //Check if we have a name and show if so
                if (!name.equals("")) {
                    final String finalname = name;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            txtUsername.setText(finalname);
                            mValidatedUser = user;
                            Date date = new Date();
                            String tdatetime = sdtf.format(date);
                            txtDateTime.setText(tdatetime);
                        }
                    });
                } else {
                    // An unknown number clears the form and last-clock state and shows "User not
                    // found".
                    runOnUiThread(new Runnable() {
                        public void run() {
                            editUser.setText("");
                            txtUsername.setText("");
                            txtDateTime.setText("");
                            editUser.requestFocus();
                            mLastCode = "";
                            mLastClockTime = "";
                            Toast.makeText(getBaseContext(), "User not found", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "Unable to connect to web services", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Runs on every path, so the progress bar is always hidden again once the lookup ends.
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.GONE);
                    setFieldsEnabled(true);
                }
            });
        }

    };

    public void UpdateWipempdet() {
        if (Common.InterruptThread(t))
        {
            t = new Thread(null, UpdateWipempdet, "Listen");
            t.start();
        }
    }

    private Runnable UpdateWipempdet = new Runnable() {
        public void run() {
            mProcessing = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                    setFieldsEnabled(false);
                }
            });

            WebService ws = new WebService();
            String status = ws.checkStatus(mURL, mDSN);

            if (status.equals("0")) {

                // One timestamp serves as both the start and end of the record and as the downtime
                // log-off time.
                Date date = new Date();
                String tdatetime = sdtf.format(date);

                long id = ws.UpdateWipempdet(mURL, mDSN, mCompany, mDepot, Common.ToInteger(mValidatedUser), tdatetime, tdatetime, mCode, "Y", 0, 0);
                // A returned id of -1 is the failure signal; any other value counts as success.
                if (id == -1) {       //Failed to create wipdetail
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, "Unable to create record", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {

                    //Now log off downtime if we are clocking out
                    if (mCode.equals("CLOCKOUT")) {
                        WebService ws2 = new WebService();
                        status = ws2.checkStatus(mURL, mDSN);

                        if (status.equals("0")) {
                            ws2.LogoffDowntime(mURL, mDSN, mCompany, mDepot, Common.ToInteger(mValidatedUser), tdatetime);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The message follows mCode, and ClearScreen then readies the form for
                            // the next user.
                            if (mCode.equals("CLOCKIN")) {
                                Toast.makeText(mContext, "Successfully clocked in", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mContext, "Successfully clocked out", Toast.LENGTH_LONG).show();
                            }
                            ClearScreen(0);
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "Unable to connect to web services", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Cleared before the final UI update, which runs whether or not the record was
            // written.
            mProcessing = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.GONE);
                    setFieldsEnabled(true);
                }
            });
        }

    };

    private void setFieldsEnabled(boolean enabled) {

    }

}
