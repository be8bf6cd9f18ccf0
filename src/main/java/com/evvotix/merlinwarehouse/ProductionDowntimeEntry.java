/*
 * Lets an operator log on to and off a code in the wipempdet table through the web service, for a
 * user number that is typed or defaulted. onCreate reads the intent extras and preferences, wires
 * the listeners and starts GetSettings, which loads the one-step and hours flags and, optionally,
 * the code list. Leaving the user field runs ValidateUser, which loads the name and shift breaks
 * and then GetLoggedOn. Leaving the code field runs ValidateCode, which chooses between a new
 * log-on, a log-off of the open record and a warning, and fills the start, finish and total
 * fields. The Update button sends those fields through UpdateWipempdet, which may first close a
 * previous record. Each web call runs on the single listenThread and posts its UI changes back
 * with runOnUiThread, while mWipempid, mPrevCode, mPrevStartDate, Shift and mBookHours carry state
 * from one step to the next.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProductionDowntimeEntry extends Activity {
    private String mDepot;
    private String mURL;
    private String mDSN;
    private EditText editUser;
    private EditText editCode;
    private Spinner spinCode;
    private TextView txtUsername;
    private TextView txtDesc;
    private TextView txtLoggedOn;
    private TextView txtLoggedOnTime;
    private CheckBox checkOneStep;
    private TextView txtStartDate;
    private TextView txtStartTime;
    private TextView txtFinishDate;
    private TextView txtFinishTime;
    private EditText editTotalTime;
    private EditText editSetupTime;
    private Button btnClear;
    private Button btnUpdate;
    private LinearLayout layoutOneStep;
    private LinearLayout layoutLoggedOn;
    private ProgressBar progressBar1;
    /**
     * Set while ClearScreen rewrites the fields, so the focus listeners on the user and code
     * fields skip the validation that its own setText and requestFocus calls would trigger.
     */
    boolean mLoading = false;
    private boolean mAllowOneStep = false;
    /**
     * True when GetSettings reads Y for the hours setting; GetLoggedTime and UpdateWipempdet then
     * treat the total time as hours, and as minutes otherwise.
     */
    private boolean mBookHours = false;
    /**
     * Break times of the validated user's shift. ValidateUser replaces it on each lookup, and
     * GetLoggedTime subtracts its breaks only when its pattern id is non-zero.
     */
    private StructShiftPattern Shift = new StructShiftPattern();
    /**
     * Set by the ValidateCode, UpdateWipempdet and GetLoggedOn workers while they run; the
     * one-step checkbox listener leaves the time fields alone while it is set.
     */
    private boolean mProcessing = false;
    /**
     * Id of the open wipempdet record found by ValidateCode, or 0 when there is none;
     * UpdateWipempdet passes it to the web service as the record id.
     */
    private int mWipempid = 0;
    /**
     * This field and mPrevCode hold the start and code of an open record for a different code.
     * ValidateCode keeps them only when auto log-off lets the new code be logged on, and
     * UpdateWipempdet then closes that record from this start to the new start. ClearScreen and
     * the start of ValidateCode reset both to empty.
     */
    private String mPrevStartDate = "";
    private String mPrevCode = "";
    private Context mContext;
    private boolean mAllowMultiLogging = false;
    private boolean mDefaultUser = false;
    private boolean mAutoLogoff = false;
    private boolean mCodesList = false;
    /**
     * Maps each spinner entry (the keys) to the code written into the code field; GetSettings
     * refills it and the spinner listener reads it.
     */
    private HashMap<String, String> CodeDesc = new HashMap<String, String>();
    private Database db;
    private Integer mCompany, mUser;
    /**
     * Shows the total time with two decimals: 225 minutes appear as 225.00 and 3.75 hours as 3.75.
     */
    private DecimalFormat df;
    /**
     * Full timestamp format shared by the start and finish strings; GetLoggedTime relies on the
     * time part sitting at characters 11 to 18.
     */
    private SimpleDateFormat sdtf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
    Calendar calendar;
    /**
     * The one worker thread for all web calls; each of the five start methods passes the current
     * thread to Common.InterruptThread before replacing it.
     */
    Thread listenThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_production_downtime_entry);

        // Without extras, company, depot, URL and DSN stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCompany = extras.getInt("mCompany");
            mDepot = extras.getString("mDepot");
            mURL = extras.getString("mURL");
            mDSN = extras.getString("mDSN");
        }
        // The user number comes from Common, not from the extras, and is sent with the system
        // control lookups in GetSettings.
        mUser = Common.getUsernum();
        mContext = this;

        // multi_downtime_logging limits the open-record search in ValidateCode to the entered
        // code. downtime_default_user prefills the user and keeps it across clears.
        // downtime_auto_logoff lets a new code close the previous open record. downtime_codes_list
        // replaces the code text field with the spinner.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mAllowMultiLogging = prefs.getBoolean("multi_downtime_logging", false);
        mDefaultUser = prefs.getBoolean("downtime_default_user", false);
        mAutoLogoff = prefs.getBoolean("downtime_auto_logoff", false);
        mCodesList = prefs.getBoolean("downtime_codes_list", false);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        db = new Database(this);
        editUser = (EditText)findViewById(R.id.edit_user);
        editCode = (EditText)findViewById(R.id.edit_code);
        spinCode = (Spinner)findViewById(R.id.spinner_code);
        txtUsername = (TextView)findViewById(R.id.txt_username);
        txtDesc = (TextView)findViewById(R.id.txt_desc);
        txtLoggedOn = (TextView)findViewById(R.id.txt_logged_on);
        txtLoggedOnTime = (TextView)findViewById(R.id.txt_logged_on_time);
        checkOneStep = (CheckBox)findViewById(R.id.check_one_step);
        txtStartDate = (TextView)findViewById(R.id.txt_start_date);
        txtStartTime = (TextView)findViewById(R.id.txt_start_time);
        txtFinishDate = (TextView)findViewById(R.id.txt_finish_date);
        txtFinishTime = (TextView)findViewById(R.id.txt_finish_time);
        editTotalTime = (EditText)findViewById(R.id.edit_total_time);
        editSetupTime = (EditText)findViewById(R.id.edit_setup_time);
        btnClear = (Button)findViewById(R.id.btn_clear);
        btnUpdate = (Button)findViewById(R.id.btn_update);
        layoutOneStep = (LinearLayout)findViewById(R.id.layout_one_step);
        layoutLoggedOn = (LinearLayout)findViewById(R.id.layout_logged_on);
        progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);

        // Starts the settings load in the background; its results arrive through runOnUiThread, so
        // they are applied only after onCreate has returned.
        GetSettings();

        df = new DecimalFormat("#0.00");
        layoutLoggedOn.setVisibility(View.GONE);

        // In list mode the spinner is the input, but it writes the chosen code into the hidden
        // editCode, and every query and the Update check still read that field.
        if (!mCodesList) {
            spinCode.setVisibility(View.GONE);
            editCode.setVisibility(View.VISIBLE);
        } else {
            spinCode.setVisibility(View.VISIBLE);
            editCode.setVisibility(View.GONE);
        }

        // Clear keeps the user when a default user is configured (mode 1) and otherwise starts
        // over from the user field (mode 0).
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mDefaultUser) {
                    ClearScreen(1);
                    editCode.requestFocus();
                } else {
                    ClearScreen(0);
                }
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The code field's tag holds the upper-cased code that ValidateCode last checked,
                // so a match means the shown times belong to the shown code; any other text is
                // validated instead of saved.
                if (editCode.getText().toString().equals(String.valueOf(editCode.getTag()))) {
                    // A save also needs a user, a code and a start date; if any of them is empty
                    // the click does nothing. An empty total is written as 0.00 before the save
                    // starts.
                    if (!editUser.getText().toString().equals("") && !editCode.getText().toString().equals("") && !txtStartDate.getText().equals("")) {
                        if (editTotalTime.getText().toString().equals("")) {
                            editTotalTime.setText("0.00");
                        }
                        UpdateWipempdet();
                    }
                } else {
                    ValidateCode();
                }
            }
        });

        // Done, Next, Enter or Tab only clears focus and consumes the action. Validation happens
        // in the focus listener below, so the keyboard and touch paths share one trigger.
        editUser.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Soft-keyboard actions can arrive with a null event. For hardware keys
                        // only the key-down half is acted on, so one press is not handled twice.
                        if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                            if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                                    (actionId == EditorInfo.IME_ACTION_NEXT) ||
                                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB)) {
                                v.clearFocus();
                                return true;
                            }
                        }
                        return false;
                    }
                });

        editUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Losing focus validates the user, unless ClearScreen is rewriting the fields.
                if (!b && !mLoading) {
                    ValidateUser();
                }
             }
        });

        editCode.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                            if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                                    (actionId == EditorInfo.IME_ACTION_NEXT) ||
                                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB)) {
                                v.clearFocus();
                                return true;
                            }
                        }
                        return false;
                    }
                });

        editCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // An emptied code resets the code-related fields but keeps the user (mode 1); any
                // other text is looked up.
                if (!b && !mLoading) {
                    if (editCode.getText().toString().equals("")) {
                        ClearScreen(1);
                    } else {
                        ValidateCode();
                    }
                }
            }
        });

        spinCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 counts as no choice, and it is also the position ClearScreen selects,
                // so resetting the spinner starts no lookup. A real choice writes its mapped code
                // into both the text and the tag, then validates it.
                if (pos > 0) {
                    editCode.setText(CodeDesc.get(parent.getItemAtPosition(pos)));
                    editCode.setTag(CodeDesc.get(parent.getItemAtPosition(pos)));
                    ValidateCode();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        checkOneStep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While mProcessing is set, check changes do not touch the time fields.
                if (!mProcessing) {
                    Date docDate = new Date();
                    // Checking one-step sets both ends to today at 00:00:00 and unlocks total and
                    // setup time, so the operator enters a duration and may pick the start through
                    // setDate and setTime. Unchecking goes back to a live log-on that starts now.
                    if (isChecked) {
                        txtStartDate.setText(sdf.format(docDate));
                        txtStartTime.setText("00:00:00");
                        txtFinishDate.setText(sdf.format(docDate));
                        txtFinishTime.setText("00:00:00");
                        editTotalTime.setEnabled(true);
                        editSetupTime.setEnabled(true);
                    } else {
                        txtStartDate.setText(sdf.format(docDate));
                        txtStartTime.setText(stf.format(docDate));
                        editTotalTime.setText("");
                        editSetupTime.setText("");
                        txtFinishDate.setText("");
                        txtFinishTime.setText("");
                        editTotalTime.setEnabled(false);
                        editSetupTime.setEnabled(false);
                    }
                }
            }
        });

        // Starts from an empty form, which also disables code entry until a user is validated.
        ClearScreen(0);

        // ClearScreen(0) has just focused the user field, so clearing the focus here can fire its
        // focus listener and validate the default user.
        if (mDefaultUser) {
            editUser.setText(String.valueOf(Common.getUsernum()));
            editUser.clearFocus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null) db.closeDB();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow closes the screen, the same as Back below.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        return;
    }

    /**
     * Writes the picked date into the start date as dd/MM/yyyy, matching sdf. The picker's month
     * is zero-based, so index 2 becomes 3; day 5 and month 3 are padded to 05 and 03.
     */
    DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            monthOfYear = monthOfYear+1;
            String strYear = String.valueOf(year);
            String strMonth = String.valueOf(monthOfYear);
            String strDay = String.valueOf(dayOfMonth);
            if (monthOfYear < 10)
                strMonth = "0" + monthOfYear;
            if (dayOfMonth < 10)
                strDay = "0" + dayOfMonth;
            txtStartDate.setText(new StringBuilder().append(strDay).append("/").append(strMonth).append("/").append(strYear));
        }
    };

    /**
     * Writes the picked time into the start time as HH:mm:00; hour 9 and minute 5 become 09:05:00,
     * and seconds are always 00.
     */
    TimePickerDialog.OnTimeSetListener myTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String strMinute = String.valueOf(minute);
            String strHour = String.valueOf(hourOfDay);
            if (minute < 10)
                strMinute = "0" + minute;
            if (hourOfDay < 10)
                strHour = "0" + hourOfDay;
            txtStartTime.setText(strHour + ":" + strMinute + ":00");
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1 opens the date picker and id 2 a 24-hour time picker, both seeded with the current
        // moment; any other id yields no dialog.
        switch (id) {
            case 1:
                calendar = Calendar.getInstance();
                return new DatePickerDialog(this, myDateSetListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            case 2:
                calendar = Calendar.getInstance();
                return new TimePickerDialog(this, myTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), true);
        }
        return null;
    }

    /**
     * Start date and time can be picked only in one-step mode; otherwise ValidateCode fills them.
     */
    public void setDate(View view) {
        if (checkOneStep.isChecked()) {
            showDialog(1);
        }
    }

    public void setTime(View view) {
        if (checkOneStep.isChecked()) {
            showDialog(2);
        }
    }

    /**
     * Mode 1 resets everything about the code and the open record but keeps the user, then reloads
     * the logged-on panel through GetLoggedOn. Mode 0 also clears the user, hides the panel and
     * disables the code field until ValidateUser succeeds. Any other mode changes nothing.
     * mLoading stays true throughout, so the focus listeners do not validate the emptied fields.
     */
    private void ClearScreen(int mode) {
        mLoading = true;

        switch (mode) {
            case 1:
                editCode.setText("");
                editCode.setTag("");
                spinCode.setSelection(0);
                txtDesc.setText("");
                checkOneStep.setChecked(false);
                txtStartDate.setText("");
                txtStartTime.setText("");
                txtFinishDate.setText("");
                txtFinishTime.setText("");
                editTotalTime.setText("");
                editSetupTime.setText("");
                txtLoggedOn.setText("");
                txtLoggedOnTime.setText("");
                mPrevCode = "";
                mPrevStartDate = "";
                mWipempid = 0;

                checkOneStep.setEnabled(false);
                editTotalTime.setEnabled(false);
                editSetupTime.setEnabled(false);

                GetLoggedOn();
                break;
            case 0:
                editUser.setText("");
                txtUsername.setText("");
                editCode.setText("");
                editCode.setTag("");
                spinCode.setSelection(0);
                txtDesc.setText("");
                checkOneStep.setChecked(false);
                txtStartDate.setText("");
                txtStartTime.setText("");
                txtFinishDate.setText("");
                txtFinishTime.setText("");
                editTotalTime.setText("");
                editSetupTime.setText("");
                txtLoggedOn.setText("");
                txtLoggedOnTime.setText("");
                layoutLoggedOn.setVisibility(View.GONE);
                mPrevCode = "";
                mPrevStartDate = "";
                mWipempid = 0;

                editCode.setEnabled(false);
                checkOneStep.setEnabled(false);
                editTotalTime.setEnabled(false);
                editSetupTime.setEnabled(false);

                editUser.requestFocus();
                break;
        }

        mLoading = false;
    }

    /**
     * Starts the settings worker only when Common.InterruptThread returns true for the current
     * thread.
     */
    public void GetSettings() {
        if (Common.InterruptThread(listenThread)) {
            listenThread = new Thread(null, GetSettings, "Listen");
            listenThread.start();
        }
    }

    private Runnable GetSettings = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                    setFieldsEnabled(false);
                }
            });

            WebService ws = new WebService();
            String status;
            String oneStep, bookHours;

            // Replaced before the calls, so a failed connection leaves an empty map rather than
            // the previous list.
            CodeDesc = new HashMap<String, String>();

            // Only a checkStatus result of 0 is treated as a working connection; any other value
            // ends in the connection toast.
            status = ws.checkStatus(mURL, mDSN);
            if (status.equals("0")) {
                // Reads PROD system control values 11 and 13. A value of Y turns on one-step mode
                // and hours booking respectively, and anything else turns them off.
                oneStep = ws.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "PROD", 11);
                bookHours = ws.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "PROD", 13);

                if (mCodesList) {
                    CodeDesc = ws.GetDowntimeCodes(mURL, mDSN);
                }

                if (oneStep.equals("Y")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mAllowOneStep = true;
                            layoutOneStep.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mAllowOneStep = false;
                            layoutOneStep.setVisibility(View.GONE);
                        }
                    });
                }

                if (bookHours.equals("Y")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mBookHours = true;
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mBookHours = false;
                        }
                    });
                }

                // The spinner lists the map's keys, and its listener turns the selected key back
                // into a code through the same map. No adapter is built when the list preference
                // is off.
                if (CodeDesc != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (spinCode != null) {
                                if (mCodesList) {
                                    List<String> items = new ArrayList<String>(CodeDesc.keySet());
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProductionDowntimeEntry.this, android.R.layout.simple_dropdown_item_1line, items);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinCode.setAdapter(adapter);
                                }
                            }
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

            // Runs on both success and failure, hiding the progress bar.
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.GONE);
                    setFieldsEnabled(true);
                }
            });
        }
    };

    /**
     * Unlike the other start methods, this one starts a new worker whatever Common.InterruptThread
     * returns.
     */
    public void ValidateUser() {
        Common.InterruptThread(listenThread);
        listenThread = new Thread(null, ValidateUser, "Listen");
        listenThread.start();
    }

    private Runnable ValidateUser = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                    setFieldsEnabled(false);
                }
            });

            // A fresh pattern for each lookup, so a user without a shift does not inherit the
            // previous user's breaks.
            Shift = new StructShiftPattern();

            // Fetches the name and, through a left join, the shift pattern whose dayno equals the
            // day-of-week number of the day after today; users of company 0 also match. Missing
            // break times come back as the 00:00:00 placeholder, formatted HH24:MI:SS so stf can
            // parse them. Zero-length breaks at midnight meet none of the overlap tests in
            // GetLoggedTime.
            String sql = "SELECT u.name, COALESCE(s.shiftpatternid, 0) AS shiftpatternid, TO_CHAR(COALESCE(break1_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break1_start, TO_CHAR(COALESCE(break1_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break1_end, TO_CHAR(COALESCE(break2_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break2_start, TO_CHAR(COALESCE(break2_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break2_end, TO_CHAR(COALESCE(break3_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break3_start, TO_CHAR(COALESCE(break3_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break3_end, TO_CHAR(COALESCE(break4_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break4_start, TO_CHAR(COALESCE(break4_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break4_end, TO_CHAR(COALESCE(break5_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break5_start, TO_CHAR(COALESCE(break5_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break5_end, TO_CHAR(COALESCE(break6_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break6_start, TO_CHAR(COALESCE(break6_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break6_end, TO_CHAR(COALESCE(break7_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break7_start, TO_CHAR(COALESCE(break7_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break7_end, TO_CHAR(COALESCE(break8_start, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break8_start, TO_CHAR(COALESCE(break8_end, '1899-12-30 00:00:00'::TIMESTAMP WITH TIME ZONE), 'HH24:MI:SS') AS break8_end FROM sysuser u LEFT OUTER JOIN shiftpattern s ON u.shift = s.shift AND u.company = s.company AND s.dayno = EXTRACT(dow FROM CURRENT_DATE + 1) WHERE (u.company = " + Common.DBInt(mCompany) + " OR u.company = 0) AND u.usernum = " + Common.ToInteger(editUser.getText().toString()) + " LIMIT 1";

            String status;
            NodeList nl;
            Node n;
            Element e;
            String empname = "";
            int shiftID;
            WebService ws = new WebService();

            status = ws.checkStatus(mURL, mDSN);
            if (status.equals("0")) {
                // A null node list is handled like an empty result, leaving the name empty.
                nl = ws.runSQL(mURL, mDSN, sql);
                if (nl != null) {
                    for (int i = 0; i < nl.getLength(); i++) {
                        n = nl.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            e = (Element) n;
                            empname = ws.GetNode(e, "name");

                            // Breaks are copied only when the join found a pattern; a zero id
                            // leaves the fresh pattern in place, and GetLoggedTime checks for that
                            // before subtracting breaks.
                            shiftID = Common.ToInteger(ws.GetNode(e, "shiftpatternid"));

                            if (shiftID > 0) {
                                Shift.setShiftpatternid(shiftID);
                                Shift.setBreak1Start(ws.GetNode(e, "break1_start"));
                                Shift.setBreak1End(ws.GetNode(e, "break1_end"));
                                Shift.setBreak2Start(ws.GetNode(e, "break2_start"));
                                Shift.setBreak2End(ws.GetNode(e, "break2_end"));
                                Shift.setBreak3Start(ws.GetNode(e, "break3_start"));
                                Shift.setBreak3End(ws.GetNode(e, "break3_end"));
                                Shift.setBreak4Start(ws.GetNode(e, "break4_start"));
                                Shift.setBreak4End(ws.GetNode(e, "break4_end"));
                                Shift.setBreak5Start(ws.GetNode(e, "break5_start"));
                                Shift.setBreak5End(ws.GetNode(e, "break5_end"));
                                Shift.setBreak6Start(ws.GetNode(e, "break6_start"));
                                Shift.setBreak6End(ws.GetNode(e, "break6_end"));
                                Shift.setBreak7Start(ws.GetNode(e, "break7_start"));
                                Shift.setBreak7End(ws.GetNode(e, "break7_end"));
                                Shift.setBreak8Start(ws.GetNode(e, "break8_start"));
                                Shift.setBreak8End(ws.GetNode(e, "break8_end"));
                            }
                        }
                    }
                }

                // A reachable service with an empty name means no matching user row, so the user
                // field is emptied and focused again.
                if (!empname.equals("")) {
                    final String name = empname;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            txtUsername.setText(name);
                            editCode.setEnabled(true);
                            editCode.requestFocus();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            editUser.setText("");
                            txtUsername.setText("");
                            editUser.requestFocus();
                            Toast.makeText(getBaseContext(), "User not found",
                                    Toast.LENGTH_LONG).show();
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

            // The logged-on panel is loaded only after a successful lookup, from the UI thread,
            // once this worker has posted its last update.
            final String finalEmpname = empname;
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.GONE);
                    setFieldsEnabled(true);
                    if (!finalEmpname.equals("")) GetLoggedOn();
                }
            });
        }
    };

    /**
     * The code check starts only when Common.InterruptThread returns true for the current thread.
     */
    public void ValidateCode() {
        if (Common.InterruptThread(listenThread)) {
            listenThread = new Thread(null, ValidateCode, "Listen");
            listenThread.start();
        }
    }

    private Runnable ValidateCode = new Runnable() {
        public void run() {
            // Previous-record state is reset first, so nothing from an earlier code reaches
            // UpdateWipempdet if this check fails.
            mProcessing = true;
            mWipempid = 0;
            mPrevStartDate = "";
            mPrevCode = "";

            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                    setFieldsEnabled(false);
                    // The tag becomes the upper-cased code being checked; the Update button
                    // compares the field text with it.
                    editCode.setTag(editCode.getText().toString().toUpperCase());
                }
            });

            // Read on the worker thread, so the code checked is whatever the field holds at this
            // moment.
            final String code = editCode.getText().toString().toUpperCase();
            String description = "";
            String sql = "SELECT downtime_code, description FROM downtime WHERE downtime_code = " + Common.DBStr(code);
            // Looks for this user's open record (complete_flag not Y) at this company and depot.
            // With multi logging, only a sequence-0 record for this very code can match; without
            // it, the appended OR TRUE lets any open record match. Records for this code sort
            // first, then the newest start.
            String sql2 = "SELECT wipempid, wip_order, downtime_code, TO_CHAR(start_date, 'dd/mm/yyyy HH24:MI:SS') AS start_date FROM wipempdet WHERE company = " + Common.DBInt(mCompany) + " AND depot = " + Common.DBStr(mDepot) + " AND emp_number = " + Common.ToInteger(editUser.getText().toString()) + " AND ((wip_order = " + Common.DBStr(code) + " AND sequence = 0)";

            if (!mAllowMultiLogging) sql2 += " OR TRUE";

            sql2 += " ) AND complete_flag <> 'Y' ORDER BY CASE WHEN wip_order = " + Common.DBStr(code) + " THEN 0 ELSE 1 END, start_date DESC LIMIT 1";

            String status;
            NodeList nl;
            Node n;
            Element e;
            WebService ws = new WebService();

            status = ws.checkStatus(mURL, mDSN);
            if (status.equals("0")) {
                nl = ws.runSQL(mURL, mDSN, sql);
                if (nl != null) {
                    for (int i = 0; i < nl.getLength(); i++) {
                        n = nl.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            e = (Element) n;
                            description = ws.GetNode(e, "description");
                        }
                    }
                }

                // An empty description means no downtime row matched the code, which leads to the
                // Code not found branch.
                if (!description.equals("")) {
                    WebService ws2 = new WebService();
                    status = ws2.checkStatus(mURL, mDSN);
                    if (status.equals("0")) {
                        nl = ws2.runSQL(mURL, mDSN, sql2);

                        String processedOrder = "";
                        String processedCode = "";
                        String logDate = "";
                        if (nl != null) {
                            for (int i = 0; i < nl.getLength(); i++) {
                                n = nl.item(i);
                                if (n.getNodeType() == Node.ELEMENT_NODE) {
                                    e = (Element) n;
                                    logDate = ws2.GetNode(e, "start_date");
                                    // The query has LIMIT 1, so at most one row sets these values;
                                    // with no row, mWipempid stays 0 and logDate stays empty.
                                    mWipempid = Integer.parseInt(ws2.GetNode(e, "wipempid"));
                                    processedOrder = ws2.GetNode(e, "wip_order");
                                    processedCode = ws2.GetNode(e, "downtime_code");
                                }
                            }
                        }

                        // An open record for a different code, whose wip_order also differs from
                        // its downtime_code, blocks the log-on: the operator can only clear the
                        // code and choose another.
                        if (mWipempid != 0 && !processedOrder.equals(code) && !processedOrder.equals(processedCode)) {
                            final String workOrder = processedOrder;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductionDowntimeEntry.this);
                                    builder.setTitle("Unable to Log On");
                                    builder.setMessage("Already logged onto works order " + workOrder + ".");

                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            editCode.setText("");
                                            editCode.setTag("");
                                            txtDesc.setText("");

                                            if (mCodesList && spinCode.getVisibility() == View.VISIBLE) {
                                                spinCode.setSelection(0);
                                            }

                                            editCode.requestFocus();
                                        }
                                    });

                                    builder.show();
                                }
                            });
                        } else if (mWipempid != 0 && !processedOrder.equals(code) && !mAutoLogoff) {
                            final String workOrder = processedOrder;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductionDowntimeEntry.this);
                                    builder.setTitle("Logged On");
                                    builder.setMessage("Already logged onto " + workOrder + ". Log off?");

                                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            if (mCodesList && spinCode.getVisibility() == View.VISIBLE) {
                                                spinCode.setSelection(0);
                                            }
                                            editCode.setText(workOrder);
                                            editCode.setTag(workOrder);

                                            ValidateCode();
                                        }
                                    });
                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            editCode.setText("");
                                            editCode.setTag("");
                                            txtDesc.setText("");
                                            editCode.requestFocus();
                                        }
                                    });

                                    builder.show();
                                }
                            });
                        } else {
                            // The code is accepted here in three cases: no open record, an open
                            // record for this code, or, with auto log-off, an open record for
                            // another code.
                            final String desc = description;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    txtDesc.setText(desc);
                                }
                            });

                            Date docDate = new Date();
                            // With auto log-off, the other record's start and code are kept for
                            // UpdateWipempdet to close and mWipempid keeps its id. Clearing
                            // logDate makes the screen treat the entry as a fresh log-on.
                            if (mWipempid != 0 && !processedOrder.equals(code)) {
                                mPrevStartDate = logDate;
                                mPrevCode = processedOrder;
                                logDate = "";
                            }

                            // No open record for this code: a log-on starting now, with no finish,
                            // and one-step allowed.
                            if (logDate.equals("")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        txtStartDate.setText(sdf.format(docDate));
                                        txtStartTime.setText(stf.format(docDate));

                                        txtFinishDate.setText("");
                                        txtFinishTime.setText("");

                                        checkOneStep.setChecked(false);
                                        checkOneStep.setEnabled(true);
                                    }
                                });
                            } else {
                                // An open record for this code: a log-off from its stored start to
                                // now. If the stored date fails to parse, the start fields are
                                // left empty.
                                String startDate = "";
                                String startTime = "";

                                try {
                                    Date d = sdtf.parse(logDate);
                                    startDate = sdf.format(d);
                                    startTime = stf.format(d);
                                } catch (Exception ex) {}

                                final String finalStartDate = startDate;
                                final String finalStartTime = startTime;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        checkOneStep.setChecked(false);
                                        checkOneStep.setEnabled(false);

                                        txtStartDate.setText(finalStartDate);
                                        txtStartTime.setText(finalStartTime);

                                        txtFinishDate.setText(sdf.format(docDate));
                                        txtFinishTime.setText(stf.format(docDate));

                                        // The total comes from the field texts just set. For
                                        // example, 08:00:00 to 12:00:00 with no shift pattern
                                        // gives 240.00 in minutes, or 4.00 when booking hours.
                                        double time = GetLoggedTime(txtStartDate.getText().toString() + " " + txtStartTime.getText().toString(), txtFinishDate.getText().toString() + " " + txtFinishTime.getText().toString());
                                        editTotalTime.setText(df.format(time));
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mContext, "Unable to connect to web services", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    // Unknown code: the code and all four date and time fields are cleared.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            editCode.setText("");
                            editCode.setTag("");
                            txtDesc.setText("");

                            txtStartDate.setText("");
                            txtStartTime.setText("");
                            txtFinishDate.setText("");
                            txtFinishTime.setText("");

                            editCode.requestFocus();
                            Toast.makeText(getBaseContext(), "Code not found", Toast.LENGTH_LONG).show();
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

            // Cleared on the worker before the closing UI update is posted.
            mProcessing = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.GONE);
                    setFieldsEnabled(true);
                }
            });
        }
    };

    /**
     * Returns the time between two dd/MM/yyyy HH:mm:ss strings, in hours when mBookHours is set
     * and in minutes otherwise, less any shift breaks the span overlaps. Milliseconds build up in
     * total and are converted at the end; toMillis on a millisecond value returns it unchanged. A
     * failed parse shows a toast and leaves the total at 0.
     */
    private double GetLoggedTime(String startDate, String finishDate) {
        double total = 0;

        // Without a shift pattern the result is the plain difference; a finish before the start
        // gives a negative total.
        if (Shift == null || Shift.getShiftpatternid() == 0) {
            try {
                Date start = sdtf.parse(startDate);
                Date end = sdtf.parse(finishDate);
                long diff = end.getTime() - start.getTime();
                total += TimeUnit.MILLISECONDS.toMillis(diff);
            } catch (Exception ex) {
                ex.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "Unable to calculate logged time", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            try {
                Date start = sdtf.parse(startDate);
                Date end = sdtf.parse(finishDate);
                long diff = end.getTime() - start.getTime();
                total += TimeUnit.MILLISECONDS.toMillis(diff);
            } catch (Exception ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "Unable to calculate logged time", Toast.LENGTH_LONG).show();
                    }
                });
                return total;
            }

            try {
                // The break tests use only the time of day. Characters 11 to 18 of each string are
                // parsed by stf on the same base date as the break times, so the dates play no
                // part.
                Date st = stf.parse(startDate.substring(11, 19));
                Date ft = stf.parse(finishDate.substring(11, 19));
                ArrayList<String> breakStart = new ArrayList();
                breakStart.add(Shift.getBreak1Start());
                breakStart.add(Shift.getBreak2Start());
                breakStart.add(Shift.getBreak3Start());
                breakStart.add(Shift.getBreak4Start());
                breakStart.add(Shift.getBreak5Start());
                breakStart.add(Shift.getBreak6Start());
                breakStart.add(Shift.getBreak7Start());
                breakStart.add(Shift.getBreak8Start());
                ArrayList<String> breakEnd = new ArrayList();
                breakEnd.add(Shift.getBreak1End());
                breakEnd.add(Shift.getBreak2End());
                breakEnd.add(Shift.getBreak3End());
                breakEnd.add(Shift.getBreak4End());
                breakEnd.add(Shift.getBreak5End());
                breakEnd.add(Shift.getBreak6End());
                breakEnd.add(Shift.getBreak7End());
                breakEnd.add(Shift.getBreak8End());

                // Adjust the logged time for each shift break the start time falls before the end of
                for (int i = 0; i < 8; i++) {
                    // The break lies wholly inside the span, so its full length is subtracted. For
                    // example, 08:00 to 12:00 with a 10:00 to 10:15 break leaves 4 h minus 15 min.
                    if (st.getTime() < stf.parse(breakEnd.get(i).toString()).getTime() && st.getTime() < stf.parse(breakStart.get(i).toString()).getTime() && stf.parse(breakEnd.get(i).toString()).getTime() < ft.getTime()) {
                        long diff = stf.parse(breakEnd.get(i).toString()).getTime() - stf.parse(breakStart.get(i).toString()).getTime();
                        total -= TimeUnit.MILLISECONDS.toMillis(diff);
                    }

                    // The span starts inside the break and finishes after it, so only the part
                    // from st to the break end is subtracted.
                    if (st.getTime() > stf.parse(breakStart.get(i).toString()).getTime() && st.getTime() < stf.parse(breakEnd.get(i).toString()).getTime() && stf.parse(breakEnd.get(i).toString()).getTime() < ft.getTime()) {
                        long diff = stf.parse(breakEnd.get(i).toString()).getTime() - st.getTime();
                        total -= TimeUnit.MILLISECONDS.toMillis(diff);
                    }

                    // The span starts and finishes inside the same break, so the whole total is
                    // set to zero, including any breaks already subtracted.
                    if (st.getTime() > stf.parse(breakStart.get(i).toString()).getTime() && st.getTime() < stf.parse(breakEnd.get(i).toString()).getTime() && stf.parse(breakEnd.get(i).toString()).getTime() > ft.getTime()) {
                        total = 0;
                    }

                    // The span starts before the break and finishes inside it, so the time from
                    // the break start to ft is subtracted.
                    if (st.getTime() < stf.parse(breakEnd.get(i).toString()).getTime() && st.getTime() < stf.parse(breakStart.get(i).toString()).getTime() && ft.getTime() > stf.parse(breakStart.get(i).toString()).getTime() && stf.parse(breakEnd.get(i).toString()).getTime() > ft.getTime()) {
                        long diff = ft.getTime() - stf.parse(breakStart.get(i).toString()).getTime();
                        total -= TimeUnit.MILLISECONDS.toMillis(diff);
                    }
                }
            } catch (Exception ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "Unable to calculate logged time", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        // Double division keeps fractions: 13,500,000 ms (225 minutes) returns 3.75 here when
        // booking hours, and 225.0 below otherwise.
        if (mBookHours) {
            return (total/1000) / 3600;
        }
        return (total/1000) / 60;
    }

    /**
     * Saves only when Common.InterruptThread returns true for the current thread.
     */
    public void UpdateWipempdet() {
        if (Common.InterruptThread(listenThread)) {
            listenThread = new Thread(null, UpdateWipempdet, "Listen");
            listenThread.start();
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

            String status;
            WebService ws = new WebService();

            status = ws.checkStatus(mURL, mDSN);
            if (status.equals("0")) {
                // The finish defaults to the start, for a log-on that has no finish yet.
                String start_date = txtStartDate.getText().toString() + " " + txtStartTime.getText().toString();
                String finish_date = txtStartDate.getText().toString() + " " + txtStartTime.getText().toString();
                double total_hours = Common.ToDouble(editTotalTime.getText().toString());
                String complete_flag = "N";

                // A filled finish date, set by ValidateCode for a log-off or by the one-step
                // check, marks the record complete with Y.
                if (!txtFinishDate.getText().toString().equals("")) {
                    finish_date = txtFinishDate.getText().toString() + " " + txtFinishTime.getText().toString();
                    complete_flag = "Y";
                }

                // In one-step mode the finish is recomputed as start plus the entered total,
                // scaled by 3600 or 60 seconds and truncated to whole seconds; 1.5 hours from
                // 08:00:00 gives 09:30:00. If the start fails to parse, the earlier finish is
                // kept.
                if (checkOneStep.isChecked() && total_hours > 0) {
                    try {
                        Date d = sdtf.parse(start_date);
                        Calendar c = Calendar.getInstance();
                        c.setTime(d);
                        int time = (int)((mBookHours ? 3600.0 : 60.0) * total_hours);
                        c.add(Calendar.SECOND, time);
                        finish_date = sdtf.format(c.getTime());
                    } catch (Exception e) {}
                }

                // With auto log-off and a previous open record kept by ValidateCode, that record
                // is handled first. In one-step mode only the id is set to 0 for the main save.
                // Otherwise the previous record is written as complete from its start to this
                // start, with its length taken from GetLoggedTime.
                if (mAutoLogoff) {
                    if (mWipempid != 0 && !mPrevCode.equals("") && !mPrevStartDate.equals("")) {
                        if (checkOneStep.isChecked()) {
                            mWipempid = 0;
                        } else {
                            double prevHours = GetLoggedTime(mPrevStartDate, start_date);
                            ws.UpdateWipempdet(mURL, mDSN, mCompany, mDepot, Common.ToInteger(editUser.getText().toString()), mPrevStartDate, start_date, mPrevCode, "Y", mWipempid, prevHours);
                        }
                    }
                }

                int result;
                // The main save passes mWipempid as it stands: the open record's id on log-off, 0
                // for a new log-on, or the previous record's id after the auto log-off call above.
                final int wipempid = mWipempid;
                result = ws.UpdateWipempdet(mURL, mDSN, mCompany, mDepot, Common.ToInteger(editUser.getText().toString()), start_date, finish_date, editCode.getText().toString().toUpperCase(), complete_flag, wipempid, total_hours);
                // A result of -1 is the only failure reported; any other result clears the form
                // the same way the Clear button does.
                if (result == -1) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, "Unable to create record", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mDefaultUser) {
                                ClearScreen(1);
                                editCode.requestFocus();
                            } else {
                                ClearScreen(0);
                            }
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

            mProcessing = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.GONE);
                    setFieldsEnabled(true);
                }
            });
        }
    };

    /**
     * Loads the panel only when Common.InterruptThread returns true; ClearScreen(1) and a
     * successful ValidateUser both call it.
     */
    public void GetLoggedOn() {
        if (Common.InterruptThread(listenThread)) {
            listenThread = new Thread(null, GetLoggedOn, "Listen");
            listenThread.start();
        }
    }

    private Runnable GetLoggedOn = new Runnable() {
        public void run() {
            mProcessing = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                    setFieldsEnabled(false);
                }
            });

            // Fetches the user's newest open record at this company and depot. The downtime
            // description joins in only for sequence-0 records and is empty otherwise.
            String sql = "SELECT wipempid, wip_order, COALESCE(downtime.description, '') AS description, TO_CHAR(start_date, 'dd/mm/yyyy HH24:MI:SS') AS start_date FROM wipempdet LEFT OUTER JOIN downtime ON wipempdet.downtime_code = downtime.downtime_code AND wipempdet.sequence = 0 WHERE company = " + Common.DBInt(mCompany) + " AND depot = " + Common.DBStr(mDepot) + " AND emp_number = " + Common.ToInteger(editUser.getText().toString()) + " AND complete_flag <> 'Y' ORDER BY start_date DESC LIMIT 1";

            String status;
            String order = "";
            String description = "";
            String startDate = "";
            NodeList nl;
            Node n;
            Element e;
            WebService ws = new WebService();

            status = ws.checkStatus(mURL, mDSN);
            if (status.equals("0")) {
                nl = ws.runSQL(mURL, mDSN, sql);
                if (nl != null) {
                    for (int i = 0; i < nl.getLength(); i++) {
                        n = nl.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            e = (Element) n;
                            order = ws.GetNode(e, "wip_order");
                            description = ws.GetNode(e, "description");
                            // The label is the wip_order, with ": description" appended when a
                            // description exists.
                            if (!description.equals("")) order += ": " + description;
                            startDate = ws.GetNode(e, "start_date");
                        }
                    }
                }
            }

            mProcessing = false;
            // On a failed connection these strings stay empty, so the panel is hidden without a
            // message.
            final String finalCode = order;
            final String finalStartDate = startDate;
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!finalCode.equals("")) {
                        txtLoggedOn.setText(finalCode);
                        txtLoggedOnTime.setText(finalStartDate);
                        layoutLoggedOn.setVisibility(View.VISIBLE);
                    } else {
                        txtLoggedOn.setText("");
                        txtLoggedOnTime.setText("");
                        layoutLoggedOn.setVisibility(View.GONE);
                    }

                    // Code entry is enabled and focused whether or not an open record was found.
                    editCode.setEnabled(true);
                    editCode.requestFocus();
                    progressBar1.setVisibility(View.GONE);
                    setFieldsEnabled(true);
                }
            });
        }
    };

    private void setFieldsEnabled(boolean b) {
    }
}
