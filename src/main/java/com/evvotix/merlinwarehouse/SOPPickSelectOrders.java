/*
 * Lets a warehouse user choose sales orders to pick, then checks, locks and hands them to the
 * SOPPickSuggested screen, and unlocks and updates them when that screen returns. On start it
 * reads company, profile, feature and preference settings into fields that shape every later SQL
 * query. A background load fills StructSophead from the web service and rebuilds the adapter,
 * whose CheckStates drive selection; typing or scanning an order number either ticks its row or
 * asks the server why the order is missing. The OK path runs StartPicking, FindRelatedOrders,
 * PackageDetailsCheck, SOPPickPrecheck, an optional notes dialog and LockOrders in that order,
 * each step continuing only from the previous step's callback or thread. Worker runnables share
 * the thread field, mLoading and the selection lists, and post every view change back through
 * runOnUiThread.
 */
package com.evvotix.merlinwarehouse;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;

import com.evvotix.merlinwarehouse.able.BluetoothDeviceList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements View.OnClickListener so the row adapter, which is given this activity as its listener
 * in LoadList, can route row checkbox and location-label clicks back to onClick.
 */
public class SOPPickSelectOrders extends Activity implements View.OnClickListener {
    /**
     * Request codes for the Bluetooth device list and enable screens; onActivityResult also
     * switches on 0x00000001 for the picking screen and 0x0000000a for the barcode scanner, so new
     * codes must not collide with these.
     */
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 200;
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 100;
    private static final int REQUEST_ENABLE_BT = 300;
    /**
     * Delivery methods passed in by the calling screen; their codes are joined into delCodes and
     * drive the wrong_del check.
     */
    private ArrayList<StructDelivery> SelectedDelivery;
    private ProgressBar progressBar1;
    private Button btnResume;
    private EditText editOrder;
    private Button okButton;
    private SOPPickSelectOrderListItemAdapter adapter;
    private ListView orderList;
    /**
     * sdf formats today's date and sdtf parses "date time" strings, so a cutoff time such as
     * "14:30" becomes today's date followed by that time before it is compared with the current
     * time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat sdtf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * True while the LoadList runnable runs; the refresh menu item is ignored until it finishes.
     */
    private boolean isProcessing = false;
    /**
     * Set by worker runnables and briefly by CheckAllSelected; while true the select-all listener,
     * the Enter/Tab search and the locations dialog do nothing, which stops programmatic checkbox
     * changes from rewriting the selection.
     */
    boolean mLoading = false;
    /**
     * Set when an activity result should not trigger a reload; onResume reads it once and clears
     * it, so only the next resume is skipped.
     */
    private boolean mNoRefresh = false;
    private boolean mRecordDetails = false;
    /**
     * Becomes true in StartPicking when any chosen order has pallet details flagged as 1;
     * PackageDetailsCheck then asks whether to record them.
     */
    private boolean mAskForDetails = false;
    private int Serial = 0;
    private boolean mOrderByWeight = false;
    private boolean mHoldDespatch = false;
    private boolean mPackageDetails = false;
    private boolean mEnablePrinting = false;
    private boolean mDiscrepancyCheckingEnabled = false;
    private boolean mPriorityPickingEnabled = false;
    private boolean mPickByLocationOrder = false;
    /**
     * Location id used to restrict picking; 0 means no restriction and is also the value that
     * turns every location-based filter off in the SQL.
     */
    private int PickLocation = 0;
    private boolean WMSEnabled = false;
    /**
     * Delivery methods from the local database, used only to find a delivery name for label
     * printing.
     */
    private ArrayList<StructDelivery> StructDelivery = new ArrayList<>();
    private String sortOrder = "";
    private boolean excSoftStop = false;
    private boolean summaryFirst = false;
    /**
     * Number of days ahead an order may be due, as text; an empty string means no due-date limit
     * and switches the later_date check off.
     */
    private String dueDays = "";
    private boolean checkSOCFlag = false;
    private boolean mDisablePrompt = false;
    private boolean mExcludeNegative = false;
    private String mExcludeSalesmen = "";
    private boolean mExcludeNSU = false;
    private boolean mUseFrontCamera = false;
    private boolean mExcludeOnHold = false;
    private boolean mPrintOnlyPickingList = false;
    private boolean mPrioritiseCollections = false;
    private boolean mShowLocationDetails = false;
    private boolean mPrintLabelBefore = false;
    private boolean mPrintLabelAfter = false;
    private boolean HideScanButton = false;
    private boolean mDiscrepancyChecking = false;
    private boolean mPriorityPicking = false;
    /**
     * Comma-separated delivery codes from SelectedDelivery, inserted into SQL IN lists; empty
     * means every delivery method is accepted.
     */
    private String delCodes = "";
    /**
     * Excluded salesmen, each passed through Common.DBStr and comma-joined for a NOT IN list;
     * empty disables the check.
     */
    private String SalesmanList = "";
    private boolean mAmendNotes = false;
    private boolean ShowPopUpNotes = false;
    private boolean ShowOrderNotes = false;
    private boolean ShowDelNotes = false;
    /**
     * Comma-separated route head ids from the intent; empty disables the route check and
     * consolidated picking.
     */
    private String mRouteheadids = "";
    private boolean mConsolidatedPicking = false;
    private int mCompany = 1;
    private String mDepot = "01";
    private int mUsernum = 0;
    private double mBuildVersion = 0;
    /**
     * Rows currently shown; positions in this list are the same positions the adapter's
     * CheckStates use, so it must be replaced only together with a new adapter.
     */
    private ArrayList<StructSophead> StructSophead = new ArrayList<>();
    /**
     * SelectedOrders holds the chosen rows and SelectedSopheads their positions in StructSophead;
     * the two are cleared and filled together.
     */
    private ArrayList<StructSophead> SelectedOrders = new ArrayList<>();
    private ArrayList<Integer> SelectedSopheads = new ArrayList<>();
    /**
     * Built by SOPPickPrecheck from SelectedOrders: salesorders for SQL IN lists, sopheadids as
     * plain ids, and SelectedSalesOrders as raw order numbers; LockOrders removes locked orders
     * from the last two.
     */
    private String salesorders = "";
    private String sopheadids = "";
    private ArrayList<String> SelectedSalesOrders = new ArrayList<>();
    private boolean mOrderByRouteSequence = false;
    private String mStockDepot, mURL, mDSN;
    /**
     * WMS pick batch id and number returned by LockOrders; a non-zero mBatchID makes UnlockOrders
     * clear the batch down afterwards.
     */
    private int mStockCompany, mBatchID, mBatchNo;
    private CheckBox checkAll;
    private TextView txtSelectAll;
    private Database db;
    private StructProfile profile;
    private boolean SystemLogging = false;
    /**
     * Passed in by the caller and forwarded unchanged to the list query and to SOPPickSuggested.
     */
    private String mMarshallBin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sop_pick_select_orders);

        // Opened first because every following setup step reads from the local database; onDestroy
        // closes it.
        db = new Database(this);

        mCompany = Common.getCompany();
        mDepot = Common.getDepot();
        mUsernum = Common.getUsernum();
        mBuildVersion = Common.getBuildVersion();

        // Resolves mStockDepot, which the list query uses instead of mDepot.
        getStockCompanyDepot();

        profile = db.getCurrentProfile();
        mURL = profile.getURL();
        mDSN = profile.getDSN();

        mBatchID = 0;
        mBatchNo = 0;

        // Must run before the label preference block below, because mEnablePrinting set here gates
        // both label printing flags.
        getFeatures();
        WMSEnabled = Common.isWMSEnabled();

        LoadDelMethods();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SOPPickSelectOrders.this);
        sortOrder = prefs.getString("list_sort_order", "");
        excSoftStop = prefs.getBoolean("exclude_soft_stop", false);
        summaryFirst = prefs.getBoolean("summary_first", false);
        dueDays = prefs.getString("number_days_orders", "");
        SystemLogging = prefs.getBoolean("system_logging", false);
        checkSOCFlag = prefs.getBoolean("check_soc_flag", false);
        mDisablePrompt = prefs.getBoolean("select_orders_disable_prompt", false);
        mExcludeNegative = prefs.getBoolean("exclude_negative", false);
        mExcludeSalesmen = prefs.getString("exclude_salesman", "");
        mExcludeNSU = prefs.getBoolean("exclude_nsu", false);
        mUseFrontCamera = prefs.getBoolean("front_camera", false);
        mExcludeOnHold = prefs.getBoolean("exclude_held_orders", false);
        mPrintOnlyPickingList = prefs.getBoolean("print_only_picking_list", false);
        mPrioritiseCollections = prefs.getBoolean("select_orders_prioritise_collections", false);

        // Reread below only when locations exist and the build version falls in a supported range;
        // for example 171.500 passes the 171.013 to 172.000 window, while 172.002 passes neither
        // test and forces false.
        mShowLocationDetails = prefs.getBoolean("show_location_details", false);

        // Location details need configured locations and a supporting build version
        if (db.getLocationCount(mCompany, mDepot) != 0 && (mBuildVersion >= 172.004 || (mBuildVersion >= 171.013 && mBuildVersion <= 172.000))) {
            mShowLocationDetails = prefs.getBoolean("show_location_details", false);
        } else {
            mShowLocationDetails = false;
        }

        mAmendNotes = prefs.getBoolean("allow_amend_notes", false);
        ShowPopUpNotes = prefs.getBoolean("show_pop_up_notes", false);
        ShowOrderNotes = prefs.getBoolean("show_order_notes", false);
        ShowDelNotes = prefs.getBoolean("show_del_notes", false);
        mConsolidatedPicking = prefs.getBoolean("consolidated_picking", false);
        mOrderByRouteSequence = prefs.getBoolean("pick_route_sequence",false);

        // Label printing before or after picking needs both the printing feature and the matching
        // entry in the multi-select preference; either flag later triggers a printer connection.
        Set<String> mLabelTypes = prefs.getStringSet("picking_label_print", null);
        if (mLabelTypes != null) {
            if (mEnablePrinting && mLabelTypes.contains("before_picking")) {
                mPrintLabelBefore = true;
            }
            if (mEnablePrinting && mLabelTypes.contains("after_picking")) {
                mPrintLabelAfter = true;
            }
        }

        Set<String> nonWorkingDays = prefs.getStringSet("list_non_working_days", null);

        // Pushes the due-days limit past non-working days; with dueDays "2", a target day of
        // Saturday and both weekend days listed, the loop moves to Monday and dueDays becomes "4".
        // The size below 7 guard keeps the loop from running forever when every day is
        // non-working.
        if (nonWorkingDays != null && nonWorkingDays.size() > 0 && nonWorkingDays.size() < 7) {
            try {
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                // An empty or non-numeric dueDays throws here, and the catch leaves dueDays empty
                // so no due-date limit is applied.
                today.add(Calendar.DAY_OF_MONTH, Integer.parseInt(dueDays));
                int days = Integer.parseInt(dueDays);
                while (nonWorkingDays.contains(today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).toLowerCase())) {
                    today.add(Calendar.DAY_OF_MONTH, 1);
                    days++;
                }
                dueDays = String.valueOf(days);
            } catch (Exception e) {
                dueDays = "";
            }
        }

        // The Scan button is wired from the layout to Scan; hiding it leaves typed entry as the
        // only way in.
        HideScanButton = prefs.getBoolean("scan_button_hidden", false);
        Button scanButton = findViewById(R.id.btn_scan);
        if (HideScanButton) {
            scanButton.setVisibility(View.GONE);
        } else {
            scanButton.setVisibility(View.VISIBLE);
        }

        checkAll = findViewById(R.id.check_all);
        txtSelectAll = findViewById(R.id.txt_select_all);

        // Picking mode settings all come from the launching intent; without extras every mode
        // keeps its default of off.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            SelectedDelivery = extras.getParcelableArrayList("SelectedDelivery");
            mDiscrepancyChecking = extras.getBoolean("DiscrepancyChecking", false);
            mPriorityPicking = extras.getBoolean("PriorityPicking", false);
            PickLocation = extras.getInt("PickLocation", 0);
            mPickByLocationOrder = extras.getBoolean("LocationByOrder", false);
            mRouteheadids = extras.getString("Routeheadids", "");
            mMarshallBin = extras.getString("MarshallBin", "");
        }

        // Picking by location order cannot combine with discrepancy or priority picking, so those
        // modes win and the location restriction is dropped.
        if (mPickByLocationOrder && (mDiscrepancyChecking || mPriorityPicking)) {
            mPickByLocationOrder = false;
            PickLocation = 0;
        }

        // Consolidated picking needs a route selection; without one the select-all controls are
        // hidden.
        if (mRouteheadids.equals("")) {
            mConsolidatedPicking = false;
        }
        if (!mConsolidatedPicking) {
            checkAll.setVisibility(View.GONE);
            txtSelectAll.setVisibility(View.GONE);
        }

        // Joins the delivery codes with commas and no trailing comma; codes 3 and 7 give "3,7".
        if (SelectedDelivery != null) {
            if (SelectedDelivery.size() > 0) {
                for (int i = 0; i < SelectedDelivery.size(); i++) {
                    if (i == SelectedDelivery.size() - 1) {
                        delCodes = delCodes + SelectedDelivery.get(i).getCode();
                    } else {
                        delCodes = delCodes + SelectedDelivery.get(i).getCode() + ",";
                    }
                }
            }
        }

        // Each salesman code is passed through Common.DBStr before joining, so "AB,CD" becomes two
        // list items ready for the NOT IN clause.
        if (!mExcludeSalesmen.equals("")) {
            String[] salesmen = mExcludeSalesmen.split(",");
            for (int i = 0; i < salesmen.length; i++) {
                if (i == salesmen.length - 1) {
                    SalesmanList = SalesmanList + Common.DBStr(salesmen[i]);
                } else {
                    SalesmanList = SalesmanList + Common.DBStr(salesmen[i]) + ",";
                }
            }
        }

        orderList = findViewById(R.id.list_pick_orders);
        progressBar1 = findViewById(R.id.progressBar1);
        editOrder = findViewById(R.id.edit_order);
        editOrder.setSelectAllOnFocus(true);

        // Ignored while mLoading is true, because CheckAllSelected sets the box programmatically
        // and must not rewrite the selection. Checking rebuilds both selection lists from every
        // row; unchecking empties them and clears every row.
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mLoading) {
                    if (isChecked) {
                        SelectedOrders.clear();
                        SelectedSopheads.clear();
                        for (int i = 0; i < StructSophead.size(); i++) {
                            adapter.setChecked(i, true);
                            SelectedOrders.add(StructSophead.get(i));
                            SelectedSopheads.add(i);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        SelectedOrders.clear();
                        SelectedSopheads.clear();
                        for (int i = 0; i < StructSophead.size(); i++) {
                            adapter.setChecked(i, false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // The home arrow finishes the activity through onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        okButton = (Button) findViewById(R.id.btn_ok);
        // OK starts a fresh pick; resume passes true instead so related orders are added without
        // asking.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartPicking(false);
            }
        });

        editOrder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only key-down events or soft keyboard actions with no event get through, so a
                // single Enter is not handled twice.
                if ((event != null && (event.getAction() != KeyEvent.ACTION_DOWN))) {
                    return false;
                }
                if ((actionId == EditorInfo.IME_ACTION_NEXT)
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // Upper-cases the text before searching, as order numbers are compared
                    // upper-case.
                    v.setText(v.getText().toString().toUpperCase());
                    SearchOrderList();
                    return true;
                }
                return false;
            }
        });

        // Hardware Enter or Tab, typical of a barcode wedge, also searches, but not while a load
        // or lookup is running.
        editOrder.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB))
                        && (mLoading == false)) {
                    SearchOrderList();
                    return true;
                }
                return false;
            }
        });

        btnResume = findViewById(R.id.btn_resume);

        // Opens the list of stored tasks; picking one calls SelectHeldOrders on this activity.
        btnResume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogResumePicking dialog = DialogResumePicking.newInstance();
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "dialog");
            }
        });

        // Passing true makes an already connected printer show a toast instead of a disconnect
        // prompt.
        if (mPrintLabelBefore || mPrintLabelAfter) {
            printerConnect(true);
        }

        }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; the dialogs open their own instances.
        if (db != null) {
            db.closeDB();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list on every return to the screen except when an activity result set
        // mNoRefresh, since reloading rebuilds the adapter and drops the ticks.
        if (!mNoRefresh) {
            ListThread();
        }
        mNoRefresh = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_select_orders, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The connect printer item is only shown when labels are printed before or after picking.
        if (mPrintLabelBefore || mPrintLabelAfter) {
            menu.findItem(R.id.menu_connect_printer).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh is skipped while a load is running; any other id goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_orders_refresh:
                if (!isProcessing) {
                    ListThread();
                }
                break;
            case R.id.menu_connect_printer:
                printerConnect(false);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reads the company serial and feature switches from the local database; Serial is compared
     * with fixed values in the lookup, precheck and lock steps.
     */
    private void getFeatures() {

        Serial = db.getCompanySerial(mCompany);

        if (db.isFeatureActive(mCompany, 272)) {
            mOrderByWeight = true;
        }
        if (db.isFeatureActive(mCompany, 332)) {
            mHoldDespatch = true;
        }
        if (db.isFeatureActive(mCompany, 347)) {
            mPackageDetails = true;
        }
        if (db.isFeatureActive(mCompany, 468)) {
            mEnablePrinting = true;
        }
        if (db.isFeatureActive(mCompany, 469)) {
            mDiscrepancyCheckingEnabled = true;
        }
        if (db.isFeatureActive(mCompany, 470)) {
            mPriorityPickingEnabled = true;
        }

        if (mPickByLocationOrder) {
            if (mDiscrepancyChecking || mPriorityPicking) {
                mPickByLocationOrder = false;
                PickLocation = 0;
            } else {
                mPickByLocationOrder = true;
            }
        }
    }

    /**
     * Starts the barcode scanner app through its SCAN intent, limited to the listed formats; the
     * result comes back to onActivityResult with code 0x0000000a.
     */
    public void Scan(View v) {

        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.setPackage("com.google.zxing.client.android");
            intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE");
            if (mUseFrontCamera) {
                intent.putExtra("SCAN_CAMERA_ID", 1);
            }
            // When no activity can handle the intent, startActivityForResult throws and the catch
            // shows a toast instead.
            startActivityForResult(intent, 0x0000000a);
        } catch (Exception e) {
            Toast.makeText(SOPPickSelectOrders.this, "Barcode scanner not installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks for an exact match of the upper-cased text among the loaded orders; empty text does
     * nothing. A match ticks that row, while no match starts a server lookup that explains why the
     * order is not listed.
     */
    private void SearchOrderList() {
        int i;
        int found = -1;
        String order = editOrder.getText().toString().toUpperCase();

        if (!order.equals("")) {
            for (i = 0; i < StructSophead.size(); i++) {
                if (StructSophead.get(i).getSalesOrder().equals(order)) {
                    found = i;
                    break;
                }
            }

            // Hides the soft keyboard so it does not cover the list or the toast.
            View view = SOPPickSelectOrders.this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            if (found != -1) {
                adapter.setChecked(found, true);
                adapter.notifyDataSetChanged();
                final int p = found;
                // Scrolling is posted so it runs after the list has redrawn with the new tick.
                orderList.post(new Runnable() {
                    @Override
                    public void run() {
                        orderList.setSelection(p);
                    }
                });
                editOrder.setText("");
                editOrder.requestFocus();
                CheckAllSelected();
            } else {
                // The order is not in the list, so the server is asked which filter excluded it.
                SOPPickFindOrder();
            }
        }
    }

    /**
     * Ticks the select-all box only when the list is non-empty and every row is checked; an empty
     * list always leaves it unticked.
     */
    private void CheckAllSelected() {
        boolean AllSelected = true;
        for (int i = 0; i < StructSophead.size(); i++) {
            if (!adapter.isChecked(i)) {
                AllSelected = false;
                break;
            }
        }

        // mLoading is held true around setChecked so the select-all listener does not select or
        // clear every row in response.
        mLoading = true;
        if (AllSelected && StructSophead.size() > 0) {
            checkAll.setChecked(true);
        } else {
            checkAll.setChecked(false);
        }
        mLoading = false;
    }

    /**
     * Rebuilds the selection from the adapter's check states rather than trusting the lists, since
     * row checkboxes change only the adapter. resume is passed on to decide whether related orders
     * are added silently.
     */
    private void StartPicking(boolean resume) {
        SelectedOrders.clear();
        SelectedSopheads.clear();
        mAskForDetails = false;
        // CheckStates positions match StructSophead positions because the adapter is built from
        // that list.
        for (int i = 0; i < adapter.CheckStates.size(); i++) {
            if (adapter.CheckStates.get(i)) {
                SelectedOrders.add(StructSophead.get(i));
                SelectedSopheads.add(i);
                if (StructSophead.get(i).getPalletDetails() == 1) {
                    mAskForDetails = true;
                }
            }
        }

        // With nothing ticked a toast is shown and the flow stops; otherwise related orders are
        // checked next.
        if (SelectedSopheads.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), "No orders selected", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            FindRelatedOrders(resume);
        }
    }

    /**
     * Shared by the order lookup, list load, precheck and lock runnables; each start first passes
     * the previous thread to Common.InterruptThread.
     */
    private Thread thread;

    /**
     * Runs the lookup on a worker thread because it calls the web service.
     */
    public void SOPPickFindOrder() {
        Common.InterruptThread(thread);
        thread = new Thread(null, SOPPickFindOrder, "SOPPickFindOrder");
        thread.start();
    }

    /**
     * Fetches the typed order with one diagnostic query that mirrors the list filters as flag
     * columns, where 0 means the order passes. It then reports the first failing check in a fixed
     * priority order as a toast, always re-enables the order field and hides the progress bar.
     */
    private Runnable SOPPickFindOrder = new Runnable() {
        public void run() {
            // Set for the whole lookup so Enter or Tab cannot start another search meanwhile.
            mLoading = true;
            SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // disable edit order while processing
                    editOrder.setEnabled(false);
                    progressBar1.setVisibility(View.VISIBLE);
                }
            });

            WebService fn = new WebService();

            String qry = "";
            String selectQry;
            // later_date is 1 when the due date is after today plus dueDays; for dueDays "4" an
            // order due five days ahead fails.
            if (!dueDays.equals("")) {
                selectQry = "SELECT sophead.sales_order,sophead.del_name,sophead.del_account,sophead.del_add1,sophead.del_add2,sophead.del_city,sophead.del_county,sophead.del_postcode , sophead.delivery_code,sophead.sopheadid,sophead.flag_lock,TO_CHAR(sophead.due_date,'YYYY-MM-DD') AS due_date,sophead.flag_stop,customer.stop_flag AS customer_stop_flag , dc.stop_flag AS del_customer_stop_flag , sophead.order_notes, sophead.delivery_notes, sophead.flag_hold, sophead.flag_ordertype, CASE WHEN sophead.due_date <= current_date::date + " + dueDays + " THEN 0 ELSE 1 END AS later_date";
            } else {
                selectQry = "SELECT sophead.sales_order,sophead.del_name,sophead.del_account,sophead.del_add1,sophead.del_add2,sophead.del_city,sophead.del_county,sophead.del_postcode , sophead.delivery_code,sophead.sopheadid,sophead.flag_lock,TO_CHAR(sophead.due_date,'YYYY-MM-DD') AS due_date,sophead.flag_stop,customer.stop_flag AS customer_stop_flag , dc.stop_flag AS del_customer_stop_flag , sophead.order_notes, sophead.delivery_notes, sophead.flag_hold, sophead.flag_ordertype, 0 AS later_date";
            }

            // Each optional filter adds a flag column that is 1 when the order fails it and a
            // constant 0 when the filter is off, so the parsing below always finds the column.
            if (!delCodes.equals("")) {
                selectQry = selectQry + ", CASE WHEN sophead.delivery_code IN (" + delCodes + ") THEN 0 ELSE 1 END AS wrong_del";
            } else {
                selectQry = selectQry + ", 0 AS wrong_del";
            }

            // wrong_route compares the order's route head from the routedet join against the
            // selected route head ids.
            if (!mRouteheadids.equals("")) {
                selectQry = selectQry + ", CASE WHEN routehead.routeheadid IN (" + mRouteheadids + ") THEN 0 ELSE 1 END AS wrong_route";
            } else {
                selectQry = selectQry + ", 0 AS wrong_route";
            }

            // Uses NOT IN, so an order whose salesman is on the excluded list gets wrong_salesman
            // 1.
            if (!SalesmanList.equals("")) {
                selectQry = selectQry + ", CASE WHEN sophead.salesman NOT IN (" + SalesmanList + ") THEN 0 ELSE 1 END AS wrong_salesman";
            } else {
                selectQry = selectQry + ", 0 AS wrong_salesman";
            }

            // no_discrepancy is 1 unless the order's hold code, looked up in the combo join, reads
            // PICKDISCREPANCY in upper case.
            if (mDiscrepancyChecking) {
                selectQry = selectQry + ", CASE WHEN UPPER(COALESCE(combo.combo_value, '')) = 'PICKDISCREPANCY' THEN 0 ELSE 1 END AS no_discrepancy";
            } else {
                selectQry = selectQry + ", 0 AS no_discrepancy";
            }

            // Priority is the delivery method's priority flag plus the number of priority-flagged
            // locations counted in subquery x; it is 0 unless priority picking is enabled and
            // discrepancy mode is off.
            if (mPriorityPickingEnabled && !mDiscrepancyChecking) {
                selectQry = selectQry + ", COALESCE(delivery.flag_priority_picking, 0) + COALESCE(x.priority_location, 0) AS priority";
            } else {
                selectQry = selectQry + ", 0 AS priority";
            }

            // Subquery x totals the order's allocation lines. For PickLocation 3 and lines in
            // locations 3, 3 and 5, location_flag is 1, location_lines 2 and no_locations 2;
            // max_location becomes 0 once the current time is past 17:30. priority_cutoff is
            // today's date followed by the stored cutoff time.
            selectQry = selectQry + " , LEFT(fn_despatchprecheck(sophead.sopheadid), 1) as soc_check, COALESCE(route.name, '') AS route_name " +
                    ", COALESCE(x.total_weight, 0) AS total_weight, COALESCE(x.total_qty, 0) AS total_qty " +
                    ", COALESCE(x.location_flag, 0) AS location_flag " +
                    ", COALESCE(x.no_locations, 0) AS no_locations " +
                    ", COALESCE(x.max_location, 0) AS max_location " +
                    ", COALESCE(x.location_lines, 0) AS location_lines " +
                    ", TO_CHAR(CURRENT_DATE, 'dd/mm/yyyy ') || syscontrolgetvalue(sophead.company," + mUsernum + ", sophead.depot,'SOP',264) AS priority_cutoff " +
                    "FROM sophead INNER JOIN customer ON sophead.company=customer.company AND sophead.inv_account=customer.account " +
                    "INNER JOIN customer dc ON sophead.company = dc.company AND sophead.del_account = dc.account " +
                    "LEFT OUTER JOIN (SELECT sopaloc.company, sopaloc.sales_order, ROUND(SUM((sopaloc.qty_pick1 * sopdet.weight) / sopdet.uoi), 2) AS total_weight, SUM(sopaloc.qty_pick1) AS total_qty, " +
                    "SUM(CASE WHEN " + PickLocation + " = COALESCE(bins.locationid, 0) THEN 0 ELSE 1 END) AS location_flag, " +
                    "COUNT(DISTINCT(COALESCE(bins.locationid, 0))) AS no_locations, " +
                    "MAX(CASE WHEN '17:30'::TIME < CURRENT_TIME THEN 0 ELSE COALESCE(bins.locationid, 0) END) AS max_location, " +
                    "SUM(CASE WHEN " + PickLocation + " = COALESCE(bins.locationid, 0) THEN 1 ELSE 0 END) AS location_lines";

            // Keeps the priority_location column present in every case, since the outer priority
            // expression reads x.priority_location.
            if (mPriorityPickingEnabled && !mDiscrepancyChecking) {
                selectQry = selectQry + ", SUM(COALESCE(location.flag_priority_picking, 0)) AS priority_location";
            } else {
                selectQry = selectQry + ", 0 AS priority_location";
            }

            // Each line's bin comes from the order line when it is flagged NSU or the allocation
            // has no bin, otherwise from the allocation; only unbatched, non-direct, undeleted
            // allocations for the typed order count.
            String innerQry = " FROM sopaloc INNER JOIN sopdet ON sopaloc.sopdetid=sopdet.sopdetid INNER JOIN stock ON sopdet.stockid = stock.stockid " +
                    "LEFT OUTER JOIN bins ON " +
                    "CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin " +
                    "AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot " +
                    "LEFT OUTER JOIN location ON bins.locationid = location.locationid " +
                    "WHERE sopaloc.company=" + mCompany + " AND sopaloc.sales_order = " + Common.DBStr(editOrder.getText().toString().toUpperCase()) + " " +
                    "AND sopaloc.pick_batch <= 0 AND sopdet.flag_direct='N' AND sopaloc.flag_delete=0";

            // Matches the list query's quantity rule: strictly positive when negatives are
            // excluded, otherwise any non-zero quantity.
            if (mExcludeNegative) {
                innerQry = innerQry + " AND sopaloc.qty_pick1>0";
            } else {
                innerQry = innerQry + " AND sopaloc.qty_pick1<>0";
            }

            if (mExcludeNSU) {
                innerQry = innerQry + " AND sopdet.flag_nsu = 0";
            }

            // With WMS enabled only allocations with status 20 and no pick batch count.
            if (WMSEnabled) {
                innerQry = innerQry + " AND sopaloc.flag_status = 20 AND sopaloc.pick_batch = 0";
            }

            if (mPrintOnlyPickingList) {
                innerQry = innerQry + " AND sopaloc.flag_print_only_pick > 0";
            }

            // Closes subquery x and joins route, hold code and delivery data; the outer WHERE
            // requires the typed order, the current company and order type 'O'.
            innerQry = innerQry + " GROUP BY sopaloc.company, sopaloc.sales_order) x ON sophead.company = x.company AND sophead.sales_order = x.sales_order "
                    + "LEFT OUTER JOIN routedet ON sophead.sales_order = routedet.sales_order AND sophead.sales_order_suffix = routedet.sales_order_suffix "
                    + "LEFT OUTER JOIN routehead ON routedet.routeheadid = routehead.routeheadid "
                    + "LEFT OUTER JOIN route ON routehead.code = route.code AND routehead.company = route.company "
                    + "LEFT OUTER JOIN combo ON sophead.company = combo.company AND comboid = 200 AND sophead.flag_hold = combo.itemdata "
                    + "LEFT OUTER JOIN delivery ON sophead.company = delivery.company AND sophead.delivery_code = delivery.code WHERE "
                    + "sophead.company=" + mCompany + " AND sophead.order_type = 'O' AND sophead.sales_order=" + Common.DBStr(editOrder.getText().toString().toUpperCase());

            // LIMIT 1 keeps the loop below to at most one row.
            qry = selectQry + innerQry + " LIMIT 1;";

            // A status other than "0" is treated as no connection and shows an error without
            // running the query.
            String ret = fn.checkStatus(mURL, mDSN);
            if (ret.equals("0")) {

                NodeList recList = fn.runSQL(mURL, mDSN, qry);

                // A null result means no row came back; this branch re-enables the field, hides
                // the progress bar and clears mLoading itself because it returns before the shared
                // clean-up.
                if (recList == null) {
                    SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "Order not found", Toast.LENGTH_LONG).show();
                            editOrder.setText("");
                            editOrder.setEnabled(true);
                            editOrder.requestFocus();
                            progressBar1.setVisibility(View.INVISIBLE);
                            mLoading = false;
                        }
                    });
                    return;
                }

                final String finalMsg;
                String tmpMsg = "Order not found";

                // Every flag is parsed as a number, so the query must return each column even when
                // its filter is off.
                for (int i = 0; i < recList.getLength(); i++) {
                    Node node = recList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element) node;

                        int delCustomerStop = Integer.parseInt(fn.GetNode(elem, "customer_stop_flag"));
                        int delDelCustomerStop = Integer.parseInt(fn.GetNode(elem, "del_customer_stop_flag"));
                        int salesorderStop = Integer.parseInt(fn.GetNode(elem, "flag_stop"));
                        String socCheck = fn.GetNode(elem, "soc_check");
                        double Qty = Double.parseDouble(fn.GetNode(elem, "total_qty"));
                        int delCheck = Integer.parseInt(fn.GetNode(elem, "wrong_del"));
                        int delRouteCheck = Integer.parseInt(fn.GetNode(elem, "wrong_route"));
                        int dueDateCheck = Integer.parseInt(fn.GetNode(elem, "later_date"));
                        int lockFlag = Integer.parseInt(fn.GetNode(elem, "flag_lock"));
                        int salesmanCheck = Integer.parseInt(fn.GetNode(elem, "wrong_salesman"));
                        String holdCheck = fn.GetNode(elem, "flag_hold");
                        int discrepancyCheck = Integer.parseInt(fn.GetNode(elem, "no_discrepancy"));
                        int priorityCheck = Integer.parseInt(fn.GetNode(elem, "priority"));

                        int locationCheck = Integer.parseInt(fn.GetNode(elem, "location_flag"));
                        int noLocationsCheck = Integer.parseInt(fn.GetNode(elem, "no_locations"));
                        int maxLocationCheck = Integer.parseInt(fn.GetNode(elem, "max_location"));
                        int locationLinesCheck = Integer.parseInt(fn.GetNode(elem, "location_lines"));

                        int flagOrderType = Integer.parseInt(fn.GetNode(elem, "flag_ordertype"));

                        // The cutoff flag is only worked out with priority picking enabled; a
                        // blank or unparsable cutoff leaves it 0.
                        int priorityCutoffCheck = 0;
                        if (mPriorityPickingEnabled) {
                            String cutoffTime = fn.GetNode(elem, "priority_cutoff");
                            if (!cutoffTime.equals("")) {
                                try {
                                    Date cutoffDate = sdtf.parse(cutoffTime);
                                    Date currentTime = new Date();
                                    if (currentTime.getTime() > cutoffDate.getTime()) {
                                        priorityCutoffCheck = 1;
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }

                        // The checks run in priority order and the first match sets the message;
                        // an order type of 2 is reported before any other check.
                        if (flagOrderType == 2) {
                            tmpMsg = "Plant hire order";
                        } else {
                            // A stop flag on the sales order lets the order past the customer stop check
                            if (((delCustomerStop >= 2) || (delDelCustomerStop >= 2) || ((delCustomerStop == 1 || delDelCustomerStop == 1) && excSoftStop)) && (salesorderStop == 0)) {
                                tmpMsg = "Customer on stop";
                            } else if (mExcludeOnHold && !holdCheck.equals("0") && !mDiscrepancyChecking) {
                                tmpMsg = "Order on hold";
                            } else if (mDiscrepancyChecking && discrepancyCheck == 1) {
                                tmpMsg = "No discrepancy on order";
                            } else if (mPriorityPicking && priorityCheck == 0) {
                                tmpMsg = "Not a priority order";
                            } else if (mPriorityPicking && priorityCutoffCheck != 0 && priorityCheck > 0) {
                                tmpMsg = "Priority cut off time has passed";
                            } else if (priorityCutoffCheck == 0 && priorityCheck > 0 && !mPriorityPicking) {
                                tmpMsg = "Priority order";
                            } else if ((Serial == 1053 && PickLocation == 0) && maxLocationCheck > 0 && noLocationsCheck == 1 && !mPriorityPicking && !mDiscrepancyChecking) {
                                tmpMsg = "Order to be picked by location";
                            } else if (checkSOCFlag && socCheck.equals("2")) {
                                tmpMsg = "Order is not fully allocated";
                            } else if (delCheck == 1) {
                                tmpMsg = "Delivery method not selected";
                            } else if (delRouteCheck == 1) {
                                tmpMsg = "Order is not on selected route";
                            } else if (dueDateCheck == 1) {
                                tmpMsg = "Due date not within range";
                            } else if (salesmanCheck == 1) {
                                tmpMsg = "Salesman excluded from picking";
                            } else if (Qty == 0) {
                                tmpMsg = "No lines to pick";
                            } else if (lockFlag > 0 && lockFlag != 10) {
                                tmpMsg = "Order is locked by another user";
                            } else if (mPickByLocationOrder && PickLocation > 0 && locationCheck > 0) {
                                tmpMsg = "Order is allocated to a different location";
                            } else if (PickLocation > 0 && locationLinesCheck == 0) {
                                tmpMsg = "No lines in this location";
                            } else {
                                tmpMsg = "Order not found";
                            }
                        }
                    }
                }

                // finalMsg needed to run on ui thread
                finalMsg = tmpMsg;

                SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                    public void run() {
                        editOrder.setText("");
                        editOrder.setEnabled(true);
                        editOrder.requestFocus();
                        Toast.makeText(getBaseContext(), finalMsg, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editOrder.setEnabled(true);
                        editOrder.requestFocus();
                        Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Shared clean-up for both the found and connection-error paths.
            SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.INVISIBLE);
                }
            });
            mLoading = false;
        }
    };


    /**
     * Looks for unselected rows that belong to the same delivery as any selected row and either
     * asks to add them or, when resuming, adds them silently; every path ends in
     * PackageDetailsCheck. The search is skipped entirely when the prompt preference is off.
     */
    private void FindRelatedOrders(boolean resume) {
        List<Integer> relatedSopheads = new ArrayList<>();
        boolean matchFound = false;

        if (!mDisablePrompt) {
            for (Integer sopHeadPos : SelectedSopheads) {
                for (int i = 0; i < StructSophead.size(); i++) {
                    if (i != sopHeadPos && !SelectedSopheads.contains(i) && !relatedSopheads.contains(i)) {
                        // Two rows match on same delivery account, same sldeliveryid and same
                        // postcode, or on same postcode and same first address line; spaces are
                        // removed and case ignored, so "AB1 2CD" equals "ab12cd". The contains
                        // checks stop one row being added twice.
                        if ((StructSophead.get(i).getDelAccount().equals(StructSophead.get(sopHeadPos).getDelAccount()) &&
                                StructSophead.get(i).getSldeliveryid() == StructSophead.get(sopHeadPos).getSldeliveryid() &&
                                StructSophead.get(i).getDelPostcode().replaceAll(" ", "").toUpperCase().equals(StructSophead.get(sopHeadPos).getDelPostcode().replaceAll(" ", "").toUpperCase()))

                                || (StructSophead.get(i).getDelPostcode().replaceAll(" ", "").toUpperCase().equals(StructSophead.get(sopHeadPos).getDelPostcode().replaceAll(" ", "").toUpperCase()) &&
                                StructSophead.get(i).getDelAdd1().replaceAll(" ", "").toUpperCase().equals(StructSophead.get(sopHeadPos).getDelAdd1().replaceAll(" ", "").toUpperCase()))) {
                            relatedSopheads.add(i);
                            matchFound = true;
                        }
                    }
                }
            }
        }

        // On resume the related orders are added without a dialog; otherwise Yes adds them and No
        // keeps the original choice, and both continue to PackageDetailsCheck.
        if (matchFound) {
            if (resume) {
                SelectRelatedOrders(relatedSopheads);
                PackageDetailsCheck();
            } else {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Orders");
                builder.setMessage("More orders exist for the selected accounts/addresses. Select them all?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SelectRelatedOrders(relatedSopheads);
                        PackageDetailsCheck();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        PackageDetailsCheck();
                    }
                });
                builder.show();
            }
        }
        // Without matches the flow continues straight to the package details step.
        if (!matchFound) {
            PackageDetailsCheck();
        }
    }

    /**
     * Ticks each related row and appends it to both selection lists, then refreshes the select-all
     * box.
     */
    private void SelectRelatedOrders(List<Integer> relatedSopheads) {
        for (int i = 0; i < relatedSopheads.size(); i++) {
            adapter.setChecked((int) relatedSopheads.get(i), true);
            SelectedOrders.add(StructSophead.get((int) relatedSopheads.get(i)));
            SelectedSopheads.add((int) relatedSopheads.get(i));
        }
        CheckAllSelected();
    }

    /**
     * Restores a stored task: orders is a comma-separated list of order numbers and ref identifies
     * the stored task. Every tick is cleared, then each order found in the list is ticked, and a
     * dialog asks whether to continue; Yes deletes the stored task in every mode.
     */
    private void SelectHeldOrders(String orders, final String ref) {
        SelectedOrders.clear();
        SelectedSopheads.clear();
        int mode;
        String dialogMsg;

        for (int i = 0; i < StructSophead.size(); i++) {
            adapter.setChecked(i, false);
        }
        adapter.notifyDataSetChanged();

        // Order numbers are matched exactly; for "S1,S2" where only S1 is listed, found becomes
        // "S1, S2" and notFound "S2".
        String[] orderArray = orders.split(",");

        String notFound = "";
        String found = "";
        for (int i = 0; i < orderArray.length; i++) {
            if (found.equals("")) {
                found = orderArray[i];
            } else {
                found = found + ", " + orderArray[i];
            }
            int pos = -1;
            for (int x = 0; x < StructSophead.size(); x++) {
                if (StructSophead.get(x).getSalesOrder().equals(orderArray[i])) {
                    pos = x;
                    break;
                }
            }
            // Each unmatched order is added to notFound, comma separated, for the message.
            if (pos > -1 && pos < StructSophead.size()) {
                adapter.setChecked(pos, true);
                SelectedOrders.add(StructSophead.get(pos));
                SelectedSopheads.add(pos);
            } else {
                if (notFound.equals("")) {
                    notFound = orderArray[i];
                } else {
                    notFound = notFound + ", " + orderArray[i];
                }
            }
        }
        CheckAllSelected();

        // Mode 0 means all orders were found, 1 none and 2 some; for the "S1,S2" example the mode
        // is 2 and the message names S2.
        if (notFound.equals("") && SelectedSopheads.size() > 0) {
            // All orders found
            mode = 0;
            dialogMsg = "Resume picking for " + found + "?";
        } else if (SelectedSopheads.size() == 0) {
            // No orders found
            mode = 1;
            dialogMsg = "Orders not found. Clear down held orders?";
        } else {
            // Some orders found but not all
            mode = 2;
            dialogMsg = "Order(s) " + notFound + " not found. Continue picking?";
        }

        // Build display message
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle("Resume Picking");
        builder.setMessage(dialogMsg);
        builder.setCancelable(false);
        final int mode1 = mode;
        // Modes 0 and 2 restart picking with resume true, which rebuilds the selection from the
        // ticked rows; mode 1 only clears the task.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mode1 == 0 || mode1 == 2) {
                    StartPicking(true);
                }
                db.deleteTask(mCompany, mDepot, mUsernum, 1, ref);
                dialog.cancel();
            }
        });
        // No leaves the stored task in place; in mode 1 it also clears the selection and every
        // tick.
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mode1 == 1) {
                    SelectedOrders.clear();
                    SelectedSopheads.clear();
                    for (int i = 0; i < StructSophead.size(); i++) {
                        adapter.setChecked(i, false);
                    }
                    adapter.notifyDataSetChanged();
                }
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Decides mRecordDetails, which is passed to the picking screen as PackageDetails; the user is
     * asked only when the feature is on and a selected order wants pallet details.
     */
    private void PackageDetailsCheck() {
        if (mPackageDetails) {
            if (!mAskForDetails) {
                mRecordDetails = false;
                SOPPickPrecheck();
            } else {
                AlertDialog.Builder builder1;
                builder1 = new AlertDialog.Builder(SOPPickSelectOrders.this);
                builder1.setTitle("Pallets");
                builder1.setMessage("Record pallet details?");
                builder1.setCancelable(false);
                builder1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        mRecordDetails = true;
                        SOPPickPrecheck();
                    }
                });
                builder1.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        mRecordDetails = false;
                        SOPPickPrecheck();
                    }
                });
                builder1.show();
            }
        } else {
            mRecordDetails = false;
            SOPPickPrecheck();
        }
    }

    /**
     * Starts a load only when Common.InterruptThread returns true; OK, the order field and Resume
     * stay disabled until the load's UI step turns them back on.
     */
    public void ListThread() {
        if (Common.InterruptThread(thread)) {
            okButton.setEnabled(false);
            editOrder.setEnabled(false);
            btnResume.setEnabled(false);
            thread = new Thread(null, LoadList, "Listen");
            thread.start();
        }
    }

    /**
     * Loads the pickable orders in the background into a local list, then swaps it in on the UI
     * thread so the adapter never sees a half-filled list.
     */
    private Runnable LoadList = new Runnable() {
        public void run() {
            isProcessing = true;
            SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                }
            });

            // With priority picking enabled the stored cutoff time is compared with now; a missing
            // or unparsable time leaves cutoffTimePassed false.
            boolean cutoffTimePassed = false;
            if (mPriorityPickingEnabled) {
                WebService fn = new WebService();
                String ret = fn.checkStatus(mURL, mDSN);
                if (ret.equals("0")) {
                    String cutoffTime = fn.SyscontrolGetValue(mURL, mDSN, mCompany, mUsernum, mDepot, "SOP", 264);
                    if (!cutoffTime.equals("")) {
                        try {
                            Date currentTime = new Date();
                            // Builds today's date followed by the stored time, for example a
                            // cutoff of "14:30", and parses it with sdtf.
                            Date cutoffDate = sdtf.parse(sdf.format(currentTime) + " " + cutoffTime);
                            if (currentTime.getTime() > cutoffDate.getTime()) {
                                cutoffTimePassed = true;
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }

            final ArrayList<StructSophead> loadedSopheads = new ArrayList<>();
            // The query is assembled by Common from every filter and mode field set in onCreate;
            // the cutoff result also goes into it.
            String qry = Common.GetSalesOrderListQuery(mCompany, mStockDepot, mShowLocationDetails, WMSEnabled, mExcludeNegative, mDiscrepancyChecking, mHoldDespatch, mExcludeNSU, mPrintOnlyPickingList, delCodes, SalesmanList, excSoftStop, mExcludeOnHold, dueDays, checkSOCFlag, true, PickLocation, mPickByLocationOrder, mPriorityPicking, mPriorityPickingEnabled, cutoffTimePassed, mPrioritiseCollections, Serial, false, false, "", sortOrder, 0, false, mRouteheadids, mOrderByRouteSequence, mMarshallBin);

            // In priority mode after the cutoff no query is run and the list stays empty.
            boolean showAllOrders = false;
            if (!mPriorityPicking || !cutoffTimePassed) {
                showAllOrders = true;
            }
            if (showAllOrders) {
                WebService fn = new WebService();

                String ret = fn.checkStatus(mURL, mDSN);
                if (ret.equals("0")) {

                    NodeList recList = fn.runSQL(mURL, mDSN, qry);

                    // A null result or failed connection leaves loadedSopheads empty, which shows
                    // the empty view.
                    if (recList != null) {

                        for (int i = 0; i < recList.getLength(); i++) {
                            Node node = recList.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                Element elem = (Element) node;

                                StructSophead tmp = new StructSophead();

                                tmp.setSalesOrder(fn.GetNode(elem, "sales_order"));
                                tmp.setDelAccount(fn.GetNode(elem, "del_account"));
                                tmp.setDelName(fn.GetNode(elem, "del_name"));
                                tmp.setDelAdd1(fn.GetNode(elem, "del_add1"));
                                tmp.setDelAdd2(fn.GetNode(elem, "del_add2"));
                                tmp.setDelCity(fn.GetNode(elem, "del_city"));
                                tmp.setDelCounty(fn.GetNode(elem, "del_county"));
                                tmp.setDelPostcode(fn.GetNode(elem, "del_postcode"));
                                tmp.setDueDate(fn.GetNode(elem, "due_date"));
                                // Integer and double fields are parsed from the returned text, so
                                // these columns must come back numeric.
                                tmp.setDeliveryCode(Integer.parseInt(fn.GetNode(elem, "delivery_code")));
                                tmp.setSldeliveryid(Integer.parseInt(fn.GetNode(elem, "sldeliveryid")));
                                tmp.setSopheadid(Integer.parseInt(fn.GetNode(elem, "sopheadid")));
                                tmp.setTotalWeight(Double.parseDouble(fn.GetNode(elem, "total_weight")));
                                tmp.setTotalQty(Double.parseDouble(fn.GetNode(elem, "total_qty")));
                                tmp.setOrderNotes(fn.GetNode(elem, "order_notes"));
                                // With note amending on, picking notes start as a copy of the
                                // order notes; UnlockOrders later writes them back.
                                if (mAmendNotes) {
                                    tmp.setPickingNotes(fn.GetNode(elem, "order_notes"));
                                }
                                tmp.setDelNotes(fn.GetNode(elem, "delivery_notes"));
                                tmp.setHHTFlag(Integer.parseInt(fn.GetNode(elem, "hht_flag")));
                                tmp.setPalletDetails(Integer.parseInt(fn.GetNode(elem, "pallet_details")));
                                tmp.setRouteName(fn.GetNode(elem, "route_name"));
                                tmp.setRouteCode(fn.GetNode(elem, "route_code"));
                                tmp.setDelivery(fn.GetNode(elem, "delivery"));

                                // Location counts are read with Common.ToInteger rather than
                                // Integer.parseInt.
                                tmp.setTotalLocations(Common.ToInteger(fn.GetNode(elem, "total_locations")));
                                tmp.setPickedLocations(Common.ToInteger(fn.GetNode(elem, "picked_locations")));

                                loadedSopheads.add(tmp);
                            }
                        }

                    }
                }
            }


            // Replacing StructSophead and building a new adapter clears every tick, so the
            // select-all box is re-evaluated afterwards.
            SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                public void run() {
                    StructSophead = loadedSopheads;
                    LoadList();
                    // Resume is shown only when stored tasks of type 1 exist for this company,
                    // depot and user.
                    if (db.tasksExist(mCompany, mDepot, mUsernum, 1)) {
                        btnResume.setVisibility(View.VISIBLE);
                    } else {
                        btnResume.setVisibility(View.GONE);
                    }
                    CheckAllSelected();
                    SOPPickSelectOrders.this.progressBar1.setVisibility(View.INVISIBLE);
                    isProcessing = false;
                    editOrder.setEnabled(true);
                    editOrder.requestFocus();
                    okButton.setEnabled(true);
                    btnResume.setEnabled(true);
                }
            });
        }
    };

    /**
     * Creates a new adapter over StructSophead each time, which resets every check state; this
     * activity is passed as its click listener.
     */
    private void LoadList()
    {
        // Get reference to ListView
        final ListView view = (ListView) findViewById(R.id.list_pick_orders);

        adapter = new SOPPickSelectOrderListItemAdapter(this, R.layout.listview_sop_pick_order_row, StructSophead, mOrderByWeight, mShowLocationDetails, this);
        view.setEmptyView(findViewById(R.id.empty_list_item));
        view.setAdapter(adapter);
    }


    /**
     * Row clicks from the adapter: a checkbox change refreshes the select-all box, and a locations
     * label opens the locations dialog for that row.
     */
    @Override
    public void onClick(View view) {
        // item selected
        switch (view.getId()) {
            case R.id.checkBox_order:
                CheckAllSelected();
                break;
            case R.id.txt_locations_label:
                if (!mLoading) {
                    // The adapter stores the row position in the label's tag.
                    int position = (int) view.getTag();
                    SOPPickLocationsDialog dialog = SOPPickLocationsDialog.newInstance(mURL, mDSN, position, mHoldDespatch, true, "", false, false);
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), "dialog");
                }
                break;
        }
    }

    /**
     * Prints the before-picking labels, then opens the picking screen with the selected orders and
     * every mode setting; its result returns with code 0x00000001.
     */
    private void openSopPickSuggested() {
        if (mPrintLabelBefore) {
            printLabels(1);
        }
        Intent intent = new Intent(this, SOPPickSuggested.class);
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", mCompany);
        intent.putExtra("mDepot", mDepot);
        intent.putStringArrayListExtra("SelectedOrders", SelectedSalesOrders);
        intent.putParcelableArrayListExtra("SelectedSophead", SelectedOrders);
        intent.putExtra("DiscrepancyChecking", mDiscrepancyChecking);
        intent.putExtra("PriorityPicking", mPriorityPicking);
        intent.putExtra("summaryFirst", summaryFirst);
        intent.putExtra("WMSBatchID", mBatchID);
        intent.putExtra("WMSBatchNo", mBatchNo);
        // Passes 20, the same status value the WMS filters select on.
        intent.putExtra("WMSType", 20);
        intent.putExtra("DueDays", dueDays);
        intent.putExtra("PackageDetails", mRecordDetails);
        intent.putExtra("PickLocation", PickLocation);
        intent.putExtra("Consolidated", mConsolidatedPicking);
        intent.putExtra("MarshallBin", mMarshallBin);
        startActivityForResult(intent, 0x00000001);
    }

    /**
     * Dispatches results from the picking screen, scanner, device list and Bluetooth enable
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0x00000001:
                if (resultCode == RESULT_OK) {
                    // The picking screen returns the orders with their updated notes and picked
                    // flags, which UnlockOrders needs to write back.
                    SelectedOrders = data.getParcelableArrayListExtra("SelectedOrders");
                    UnlockOrders();
                } else if (resultCode == RESULT_CANCELED) {
                    // Cancelling the picking screen closes this screen as well.
                    finish();
                }
                break;
            case 0x0000000a:
                if (resultCode == RESULT_OK) {
                    // mNoRefresh stops onResume from reloading the list and clearing ticks before
                    // the scanned order is searched.
                    mNoRefresh = true;
                    String contents = data.getStringExtra("SCAN_RESULT");
                    editOrder.setText(contents);
                    SearchOrderList();
                }
                break;
            case REQUEST_CONNECT_DEVICE_SECURE:
                mNoRefresh = true;
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    ((MyApplication) getApplication()).connectDevice(data, true);
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                mNoRefresh = true;
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    ((MyApplication) getApplication()).connectDevice(data, false);
                }
                break;
            // With no printer device yet and Bluetooth now on, the device list opens; its result
            // comes back as REQUEST_CONNECT_DEVICE_INSECURE.
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (((MyApplication) getApplication()).getDevice() == null) {
                    if (resultCode == Activity.RESULT_OK) {
                        // Bluetooth is now enabled, so pick a device
                        Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
                    }
                }
        }
    }

    /**
     * Kept apart from thread so an order lookup or list load cannot interrupt the unlock.
     */
    private Thread unlockThread;

    /**
     * Interrupts a still-running unlock before starting a new one.
     */
    private void UnlockOrders() {
        if (unlockThread != null && unlockThread.isAlive()) {
            unlockThread.interrupt();
        }
        unlockThread = null;
        unlockThread = new Thread(null, UnlockOrders, "UnlockOrders");
        unlockThread.start();
    }

    /**
     * Builds one SQL batch that saves notes, sets hold codes and releases the lock for each
     * returned order, runs it, then clears any WMS batch, writes a log entry and prints
     * after-picking labels. The screen closes when Common.getUsernum() returns 0.
     */
    private Runnable UnlockOrders = new Runnable() {
        public void run() {
            mLoading = true;
            SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                }
            });

            WebService fn = new WebService();
            // The batch starts with a plain SELECT and each order appends its statements to it.
            String qry = "SELECT 0 AS tmp;";

            for (int i = 0; i < SelectedOrders.size(); i++) {
                // Amending replaces the order notes; otherwise the notes are prefixed, so user 12
                // with note "damaged" gives "** User 12: damaged" followed by the old notes.
                if (!SelectedOrders.get(i).getPickingNotes().equals("")) {
                    if (mAmendNotes) {
                        qry = qry + "UPDATE sophead SET order_notes = " + Common.DBStr(SelectedOrders.get(i).getPickingNotes()) + " WHERE sopheadid = " + SelectedOrders.get(i).getSopheadid() + "; ";
                    } else {
                        qry = qry + "UPDATE sophead SET order_notes = '** User ' || " + Common.DBStr(Common.getUsernum() + ": " + SelectedOrders.get(i).getPickingNotes()) + " || order_notes WHERE sopheadid = " + SelectedOrders.get(i).getSopheadid() + "; ";
                    }
                }

                // With feature 224 active, a fully picked order gets the PICKCHECK hold code from
                // combo 200.
                if (db.isFeatureActive(mCompany, 224)) {
                    if (SelectedOrders.get(i).getPicked() == 1) {
                        qry = qry + "UPDATE sophead SET flag_hold = c.itemdata FROM combo c WHERE sophead.company = c.company AND c.comboid = 200 AND c.combo_value = 'PICKCHECK' AND sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";
                    }
                }

                // A part-picked order gets PICKHOLD in discrepancy mode and PICKDISCREPANCY
                // otherwise; an order not part-picked has its hold cleared to 0.
                if (mDiscrepancyCheckingEnabled) {
                    if (SelectedOrders.get(i).getPartPicked() == 1) {
                        if (mDiscrepancyChecking) {
                            qry = qry + "UPDATE sophead SET flag_hold = c.itemdata FROM combo c WHERE sophead.company = c.company AND c.comboid = 200 AND UPPER(c.combo_value) = 'PICKHOLD' AND sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";
                        } else {
                            qry = qry + "UPDATE sophead SET flag_hold = c.itemdata FROM combo c WHERE sophead.company = c.company AND c.comboid = 200 AND UPPER(c.combo_value) = 'PICKDISCREPANCY' AND sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";
                        }

                    } else {
                        qry = qry + "UPDATE sophead SET flag_hold = 0 WHERE sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";
                    }
                }

                // Each of the three unlock forms leaves its WHERE off, because the shared WHERE
                // sopheadid clause is appended after them. Location-order picking releases with
                // location 0; builds outside the supported range clear flag_lock directly; the
                // rest release through the function with PickLocation.
                if (mPickByLocationOrder) {
                    qry = qry + "SELECT fn_sophead_lock(company, depot, " + mUsernum + ", sopheadid, 0, FALSE) FROM sophead";
                } else if (!(mBuildVersion >= 172.004) && !(mBuildVersion >= 171.013 && mBuildVersion <= 172.000)) {
                    qry = qry + "UPDATE sophead SET flag_lock = 0 ";
                } else {
                    qry = qry + "SELECT fn_sophead_lock(company, depot, " + mUsernum + ", sopheadid, " + PickLocation + ", FALSE) FROM sophead";
                }

                qry = qry + " WHERE sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";

            }

            String ret = fn.checkStatus(mURL, mDSN);
            if (ret.equals("0")) {

                fn.runSQL(mURL, mDSN, qry);

                // A WMS batch created in LockOrders is cleared down once the orders are released.
                if (mBatchID != 0) {

                    ret = fn.checkStatus(mURL, mDSN);
                    if (ret.equals("0")) {
                        fn.WMSCleardownBatch(mURL, mDSN, mCompany, mUsernum, mDepot, mBatchID, 0);
                    }
                }
                if (SystemLogging) {
                    ret = fn.checkStatus(mURL, mDSN);
                    if (ret.equals("0")) {
                        // Logs against sopheadids as left by LockOrders, which excludes orders
                        // found locked there.
                        fn.SyslogCreateOrderRange(mURL, mDSN, mCompany, mUsernum, mDepot, "SOP", 49, sopheadids, "Picking finished via Android");
                    }

                }
                if (mPrintLabelAfter) {
                    printLabels(2);
                }
            } else {
                SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Hides the progress bar on the UI thread and, when the current user number reads 0,
            // finishes the screen.
            SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.INVISIBLE);
                    if (Common.getUsernum() == 0) {
                        finish();
                    }
                }
            });
            mLoading = false;
        }
    };

    /**
     * Serial 1053 with before-picking labels needs a connected printer; otherwise the id lists are
     * built and the precheck thread starts.
     */
    private void SOPPickPrecheck() {

        if (Serial == 1053 && mPrintLabelBefore && ((MyApplication) getApplication()).getDevice() == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickSelectOrders.this);
                    builder.setTitle("No Printer Connected");
                    builder.setMessage("Connect printer before continuing");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });

        } else {

            salesorders = "";
            sopheadids = "";
            SelectedSalesOrders.clear();
            // Builds the three id lists without trailing commas; orders A1 (id 5) and A2 (id 9)
            // give sopheadids "5,9" and two quoted sales orders.
            for (int i = 0; i < SelectedOrders.size(); i++) {
                if (i == SelectedOrders.size() - 1) {
                    salesorders = salesorders + Common.DBStr(SelectedOrders.get(i).getSalesOrder());
                    sopheadids = sopheadids + SelectedOrders.get(i).getSopheadid();
                } else {
                    salesorders = salesorders + Common.DBStr(SelectedOrders.get(i).getSalesOrder()) + ",";
                    sopheadids = sopheadids + SelectedOrders.get(i).getSopheadid() + ",";
                }

                SelectedSalesOrders.add(SelectedOrders.get(i).getSalesOrder());

            }

            // Replaces any running worker on the shared thread field.
            Common.InterruptThread(thread);
            thread = new Thread(null, SOPPickPrecheck, "SOPPickPrecheck");
            thread.start();

        }
    }

    /**
     * Counts pickable allocation lines per selected order with filters matching the list, reports
     * orders with none, and otherwise shows notes or goes straight to LockOrders.
     */
    private Runnable SOPPickPrecheck = new Runnable() {
        public void run() {
            mLoading = true;
            SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                }
            });

            WebService fn = new WebService();

            // The quantity test is opened with a bracket here and closed by one of the three
            // branches below.
            String qry = "SELECT sopaloc.sales_order, COUNT(sopaloc.sopalocid) AS count FROM sopaloc INNER JOIN sopdet ON sopaloc.sopdetid = sopdet.sopdetid INNER JOIN sophead ON sopdet.sopheadid = sophead.sopheadid INNER JOIN stock ON sopdet.stockid = stock.stockid LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot WHERE sopaloc.company=" + mCompany + " AND sopaloc.depot='" + mDepot + "' AND sopaloc.pick_batch <= 0 AND sopaloc.sales_order IN (" + salesorders + ")";

            if (mExcludeNegative) {
                qry = qry + " AND (sopaloc.qty_pick1>0";
            } else {
                qry = qry + " AND (sopaloc.qty_pick1<>0";
            }

            // Discrepancy mode also counts lines with a second pick quantity; hold despatch counts
            // them only when the order's hht_flag has bit 4 or bit 8 set.
            if (mDiscrepancyChecking) {
                qry = qry + " OR sopaloc.qty_pick2 <> 0)";
            } else if (mHoldDespatch) {
                qry = qry + " OR (sopaloc.qty_pick2 <> 0 AND ((sophead.hht_flag & 4) = 4 OR (sophead.hht_flag & 8) = 8)))";
            } else {
                qry = qry + ")";
            }

            if (WMSEnabled) {
                qry = qry + " AND sopaloc.flag_status = 20 AND sopaloc.pick_batch = 0";
            }

            if (mPrintOnlyPickingList) {
                qry = qry + " AND sopaloc.flag_print_only_pick > 0";
            }

            // With a location chosen only lines in bins of that location count.
            if (PickLocation > 0) {
                qry = qry + " AND bins.locationid = " + PickLocation;
            }

            qry = qry + " GROUP BY sopaloc.sales_order;";

            String ret = fn.checkStatus(mURL, mDSN);

            if (ret.equals("0")) {

                NodeList recList = fn.runSQL(mURL, mDSN, qry);
                String ordersNone = "";


                // Orders missing from the result had no matching lines, so they are added to
                // ordersNone alongside any with a zero count.
                if (recList != null) {
                    ArrayList<String> ordersFound = new ArrayList<>();
                    for (int i = 0; i < recList.getLength(); i++) {
                        Node node = recList.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element elem = (Element) node;
                            int nolines = Integer.parseInt(fn.GetNode(elem, "count"));
                            ordersFound.add(fn.GetNode(elem, "sales_order"));
                            if (nolines == 0) {
                                ordersNone = ordersNone + fn.GetNode(elem, "sales_order") + " ";
                            }
                        }
                    }
                    for (String order : SelectedSalesOrders) {
                        if (!ordersFound.contains(order)) {
                            ordersNone = ordersNone + order + " ";
                        }
                    }
                }

                // Any order without lines stops the flow with a toast naming the orders; none is
                // locked.
                if (!ordersNone.equals("")) {
                    final String nl = ordersNone;
                    SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getBaseContext(), "No lines to pick on: " + nl, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                        public void run() {

                            // Notes pop up only when enabled and at least one selected order has
                            // text in a shown note type; the dialog's OK then calls LockOrders.
                            if (SelectedOrders != null && ShowPopUpNotes && (ShowOrderNotes || ShowDelNotes)) {

                                String orderNotes = "";
                                String delNotes = "";

                                for (int i = 0; i < SelectedOrders.size(); i++) {

                                    if (ShowDelNotes) {
                                        if (!SelectedOrders.get(i).getDelNotes().equals("")) {
                                            delNotes = delNotes + SelectedOrders.get(i).getSalesOrder() + "\n" + SelectedOrders.get(i).getDelNotes() + "\n\n";
                                        }
                                    }
                                    if (ShowOrderNotes) {
                                        if (!SelectedOrders.get(i).getOrderNotes().equals("")) {
                                            orderNotes = orderNotes + SelectedOrders.get(i).getSalesOrder() + "\n" + SelectedOrders.get(i).getOrderNotes() + "\n\n";
                                        }
                                    }
                                }
                                // When every shown note is empty the dialog is skipped and locking
                                // starts at once.
                                if (ShowPopUpNotes && ((ShowOrderNotes && !orderNotes.equals("")) || (ShowDelNotes && !delNotes.equals("")))) {
                                    DialogOrderNotes dialog = DialogOrderNotes.newInstance(orderNotes, delNotes, true);
                                    dialog.setCancelable(false);
                                    dialog.show(getFragmentManager(), "dialog");
                                } else {
                                    LockOrders();
                                }
                            } else {
                                LockOrders();
                            }
                        }
                    });
                }

            } else {
                SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
                    }
                });
            }

            SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.INVISIBLE);
                }
            });
            mLoading = false;
        }
    };

    /**
     * Runs locking on the shared worker thread after interrupting any previous worker.
     */
    private void LockOrders() {
        Common.InterruptThread(thread);
        thread = new Thread(null, LockOrders, "LockOrder");
        thread.start();

    }

    /**
     * Reads each selected order's lock state, drops locked orders from the selection and id lists,
     * locks the rest, logs, creates a WMS batch when enabled, then opens the picking screen with
     * whatever orders remain.
     */
    private Runnable LockOrders = new Runnable() {
        public void run() {
            mLoading = true;
            SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                }
            });

            WebService fn = new WebService();

            // By default only the current flag_lock is read; for supported builds the value
            // returned by fn_sophead_lock with TRUE is read as flag_lock instead, and fnLock marks
            // that path so the final lock UPDATE is skipped.
            String qry = "SELECT sophead.flag_lock, sophead.sales_order, sophead.sopheadid FROM sophead WHERE sophead.sopheadid IN (" + sopheadids + ");";

            boolean fnLock = false;

            if (mPickByLocationOrder) {
                qry = "SELECT sophead.sales_order, sophead.sopheadid, fn_sophead_lock(company, depot, "+ mUsernum +", sopheadid, 0, TRUE) AS flag_lock FROM sophead WHERE sophead.sopheadid IN ("+ sopheadids +");";
                fnLock = true;
            } else if (mBuildVersion >= 172.004 || (mBuildVersion >= 171.013 && mBuildVersion <= 172.000)) {
                qry = "SELECT sophead.sales_order, sophead.sopheadid, fn_sophead_lock(company, depot, "+ mUsernum +", sopheadid, " + PickLocation + ", TRUE) AS flag_lock FROM sophead WHERE sophead.sopheadid IN ("+ sopheadids +");";
                fnLock = true;
            }

            String ret = fn.checkStatus(mURL, mDSN);
            if (ret.equals("0")) {

                NodeList recList = fn.runSQL(mURL, mDSN, qry);
                String orderLocked = "";

                // A null result stops locking with a toast and clears mLoading before returning.
                if (recList == null) {
                    SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getBaseContext(), "Unable to lock orders", Toast.LENGTH_LONG).show();
                            progressBar1.setVisibility(View.INVISIBLE);
                        }
                    });
                    mLoading = false;
                    return;
                }

                for (int i = 0; i < recList.getLength(); i++) {
                    Node node = recList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element) node;
                        int pos = Integer.parseInt(fn.GetNode(elem, "sopheadid"));
                        String orderNum = fn.GetNode(elem, "sales_order");
                        // A non-zero flag removes the order from sopheadids, SelectedSalesOrders
                        // and SelectedOrders; pos is a sopheadid, not a list position.
                        if (Integer.parseInt(fn.GetNode(elem, "flag_lock")) != 0) {
                            orderLocked = orderLocked + orderNum + " ";
                            sopheadids = Common.replaceId(sopheadids, pos);
                            SelectedSalesOrders.remove(orderNum);
                            int del_pos = -1;
                            for (int j = 0; j < SelectedOrders.size(); j++) {
                                if (SelectedOrders.get(j).getSalesOrder().equals(orderNum)) {
                                    del_pos = j;
                                    break;
                                }
                            }
                            if (del_pos != -1) {
                                SelectedOrders.remove(del_pos);
                            }
                        } else {
                            // Build ranges where a conditional lock is tried per order; 158.010
                            // passes because its floor is 158 and it is at least 158.007, 158.005
                            // fails, and 160 passes.
                            if (mBuildVersion >= 159 || (mBuildVersion >= 158.007 && Math.floor(mBuildVersion) == 158) || (mBuildVersion >= 157.016 && Math.floor(mBuildVersion) == 157) || (mBuildVersion >= 156.026 && Math.floor(mBuildVersion) == 156) || (mBuildVersion >= 153.051 && Math.floor(mBuildVersion) == 153)) {
                                if (!fnLock) {
                                    boolean updateRec = false;
                                    // Locks only if still unlocked; no sopheadid returned means
                                    // another session locked the order after the first read, so it
                                    // is treated as locked.
                                    String updateQry = "UPDATE sophead set flag_lock = 1 where sopheadid = " + Common.DBInt(pos) + " AND flag_lock = 0 RETURNING sopheadid";

                                    NodeList updateRecList = fn.fn_execupdatereturn(mURL, mDSN, updateQry, "sopheadid INTEGER");

                                    if (updateRecList != null) {
                                        for (int i1 = 0; i1 < updateRecList.getLength(); i1++) {
                                            Node updateRecNode = updateRecList.item(i1);
                                            if (updateRecNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element updateElem = (Element) updateRecNode;
                                                int id = Common.ToInteger(fn.GetNode(updateElem, "sopheadid"));
                                                if (id > 0) {
                                                    updateRec = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!updateRec) {
                                        orderLocked = orderLocked + orderNum + " ";
                                        sopheadids = Common.replaceId(sopheadids, pos);
                                        SelectedSalesOrders.remove(orderNum);
                                        int del_pos = -1;
                                        for (int j = 0; j < SelectedOrders.size(); j++) {
                                            if (SelectedOrders.get(j).getSalesOrder().equals(orderNum)) {
                                                del_pos = j;
                                                break;
                                            }
                                        }
                                        if (del_pos != -1) {
                                            SelectedOrders.remove(del_pos);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }

                // Locked orders are reported but the rest still go on to picking.
                if (!orderLocked.equals("")) {
                    final String loNfrom = orderLocked;
                    SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getBaseContext(), "Locked orders: " + loNfrom, Toast.LENGTH_LONG).show();
                        }
                    });
                }


                if (SystemLogging) {
                    ret = fn.checkStatus(mURL, mDSN);
                    if (ret.equals("0")) {
                        // Company serial 1290 also gets a downtime log-off call before the
                        // start-of-picking log entry.
                        if (db.getCompanySerial(mCompany) == 1290) {
                            fn.LogoffDowntime(mURL, mDSN, mCompany, mDepot, mUsernum, "");
                        }
                        fn.SyslogCreateOrderRange(mURL, mDSN, mCompany, mUsernum, mDepot, "SOP", 49, sopheadids, "Picking started via Android");
                    }
                }

                // Without the lock function, every remaining order still at 0 is set to 1 in one
                // statement.
                if (!fnLock) {
                    fn.runSQL(mURL, mDSN, "SELECT 0 AS tmp; UPDATE sophead SET flag_lock=1 WHERE sopheadid IN (" + sopheadids + ") AND flag_lock = 0; SELECT 0 AS tmp;");
                }

                if (WMSEnabled) {
                    mBatchID = 0;
                    mBatchNo = 0;
                    ret = fn.checkStatus(mURL, mDSN);
                    if (ret.equals("0")) {
                        final String wmsBatch = fn.WMSPickBatch(mURL, mDSN, mCompany, mUsernum, mDepot, "", "", 0, 20, sopheadids, "", "", "30/12/1899");
                        // The batch string holds id and number separated by "~,~", so "123~,~45"
                        // gives batch id 123 and number 45.
                        String[] array = wmsBatch.split("~,~");
                        mBatchID = Integer.valueOf(array[0]);
                        mBatchNo = Integer.valueOf(array[1]);
                    }
                }

                // The picking screen is opened only after a reachable web service; the
                // connection-error branch stays on this screen.
                SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                    public void run() {
                        openSopPickSuggested();
                    }
                });
            } else {
                SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
                    }
                });
            }

            SOPPickSelectOrders.this.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.INVISIBLE);
                }
            });
            mLoading = false;
        }
    };


    /**
     * Falls back to this company and depot when the stored stock company is 0 or the stock depot
     * is empty.
     */
    private void getStockCompanyDepot() {
        HashMap<String, Object> stockCo = db.getStockCompanyDepot(mCompany, mDepot);
        int iStockCompany = (int) stockCo.get("stockcompany");
        String sStockDepot = (String) stockCo.get("stockdepot");
        if (iStockCompany != 0) {
            this.mStockCompany = iStockCompany;
        } else {
            this.mStockCompany = this.mCompany;
        }
        if (!sStockDepot.equals("")) {
            this.mStockDepot = sStockDepot;
        } else {
            this.mStockDepot = mDepot;
        }
    }

    /**
     * Code 10 matches the Bluetooth permission request in printerConnect; only the first grant
     * result is checked before retrying the connection.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                printerConnect(false);
            } else {
                Toast.makeText(this, "Bluetooth permissions required", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Below Android 12 the runtime Bluetooth permissions are not checked; otherwise both must be
     * granted or they are requested with code 10. connected is true only for the automatic call
     * from onCreate, which shows a toast rather than a disconnect prompt.
     */
    private void printerConnect(boolean connected) {
        // Check for printer
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // if no Bluetooth
            if (!((MyApplication) getApplication()).getBluetoothAdapter().isEnabled()) {
                // Asks to turn Bluetooth on; the device list then opens from onActivityResult,
                // because the isEnabled check below still reads false.
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
            if (((MyApplication) getApplication()).getDevice() == null) {
                if (((MyApplication) getApplication()).getBluetoothAdapter().isEnabled()) {
                    Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
                }
            } else {
                // A menu request with a device already connected offers to disconnect it.
                if (!connected) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickSelectOrders.this);
                            builder.setTitle("Printer Connected");
                            builder.setMessage("Printer already connected. Disconnect?");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    ((MyApplication) getApplication()).doUnbindService();
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "Printer is connected", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Requesting the permissions needs API 23 or later; older versions only get a toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 10);
            } else {
                Toast.makeText(getApplicationContext(), "No Bluetooth permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * print is 1 for labels before picking and 2 for labels after; nothing is sent unless the
     * messenger service exists, and an order whose label data is empty is skipped.
     */
    private void printLabels(int print) {

        if (Common.getMessengerService() != null) {
            for (int i = 0; i < SelectedOrders.size(); i++) {
                String mDelName = "";
                // Finds the delivery method name by code; no match leaves it empty.
                for (int y = 0; y < StructDelivery.size(); y++) {
                    if (StructDelivery.get(y).getCode() == SelectedOrders.get(i).getDeliveryCode()) {
                        mDelName = StructDelivery.get(y).getName();
                        break;
                    }
                }
                String labelData = Common.GetLabelData(SelectedOrders.get(i), mDelName, print, Serial);
                if (!labelData.equals("")) {
                    ((MyApplication) getApplication()).sendText(labelData);
                }
            }
        }
    }

    /**
     * Loads delivery methods from the local database for label printing.
     */
    private void LoadDelMethods() {
        StructDelivery = (ArrayList<StructDelivery>) db.getAllDelivery(false);
    }

    /**
     * Dialog listing stored tasks of type 1 for the current user; each task pairs a comma list of
     * order numbers with a reference, and only the references are shown.
     */
    public static class DialogResumePicking extends DialogFragment {

        Context mContext;
        AlertDialog dialog;
        boolean mLoading = false;
        Database db;
        ProgressBar progressBar1;
        Button btnCancel;
        Thread thread;
        List<Pair<String, String>> taskList;
        ArrayList<String> taskRefs;
        boolean RefreshList = true;
        private SOPPickResumeItemAdapter adapter;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mContext = activity;
        }

        /**
         * Arguments stay empty; the task list is read from the database when the dialog is
         * created.
         */
        static DialogResumePicking newInstance() {
            DialogResumePicking f = new DialogResumePicking();

            Bundle args = new Bundle();
            f.setArguments(args);

            return f;
        }

        /**
         * Reads the stored tasks and closes its own database at once, keeping only the pairs and
         * their references.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View v = inflater.inflate(R.layout.dialog_resume_picking, null);
            builder.setTitle("Select Batch");

            db = new Database(mContext);

            taskList = db.getTaskDetails(Common.getCompany(), Common.getDepot(), Common.getUsernum(), 1);
            db.closeDB();
            taskRefs = new ArrayList<>();
            if (taskList.size() > 0) {
                for (int i = 0; i < taskList.size(); i++) {
                    taskRefs.add(taskList.get(i).second);
                }
            }

            btnCancel = (Button) v.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            builder.setView(v);
            progressBar1 = v.findViewById(R.id.progressBar1);

            return builder.create();
        }

        /**
         * The list is filled here because the dialog's views can only be found after getDialog
         * returns it.
         */
        @Override
        public void onStart() {
            super.onStart();

            dialog = (AlertDialog) getDialog();

            if (RefreshList) {
                LoadList();
            }

        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
        }


        /**
         * Builds the list from the task references; a click passes the chosen task's orders and
         * reference to SelectHeldOrders on the host activity and closes the dialog.
         */
        private void LoadList() {
            mLoading = true;

            adapter = new SOPPickResumeItemAdapter(mContext, R.layout.listview_picking_resume_row, taskRefs);

            final ListView view = (ListView) dialog.findViewById(R.id.listview_tasks);
            view.setEmptyView(dialog.findViewById(R.id.empty_list_item));
            view.setAdapter(adapter);

            mLoading = false;

            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((SOPPickSelectOrders) mContext).SelectHeldOrders(taskList.get(position).first, taskList.get(position).second);
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * Dialog that shows the gathered order and delivery notes before locking; OK calls LockOrders
     * on the host activity when LockOrder is true.
     */
    public static class DialogOrderNotes extends DialogFragment {

        Context mContext;
        AlertDialog dialog;
        TextView txtOrderNotes;
        TextView txtDelNotes;
        TextView editOrderNotes;
        TextView editDelNotes;
        /**
         * Held in static fields rather than the arguments bundle, so showRecord displays whatever
         * the latest newInstance call stored.
         */
        static String OrderNotes;
        static String DelNotes;
        static boolean LockOrder;
        Database db;
        Thread thread;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mContext = context;
        }

        /**
         * Stores the notes and lock flag in the static fields before the dialog is shown.
         */
        static DialogOrderNotes newInstance(String orderNotes, String delNotes, boolean lockOrder) {
            DialogOrderNotes f = new DialogOrderNotes();
            OrderNotes = orderNotes;
            DelNotes = delNotes;
            LockOrder = lockOrder;

            Bundle args = new Bundle();
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View v = inflater.inflate(R.layout.dialog_order_notes, null);
            builder.setTitle("Notes");
            // Closing with OK is the only way forward from the notes dialog, since the host shows
            // it as not cancelable.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Lock the orders in the parent
                    if (LockOrder) {
                        ((SOPPickSelectOrders) mContext).LockOrders();
                    }
                    dialog.cancel();
                }
            });


            builder.setView(v);

            txtOrderNotes = (TextView) v.findViewById(R.id.txt_order_notes);
            txtDelNotes = (TextView) v.findViewById(R.id.txt_del_notes);

            editOrderNotes = (TextView) v.findViewById(R.id.edit_order_notes);
            editDelNotes = (TextView) v.findViewById(R.id.edit_del_notes);

            db = new Database(mContext);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            dialog = (AlertDialog) getDialog();

            showRecord();
        }

        /**
         * Hides the label and text of any note type that is empty, so only sections with notes
         * appear.
         */
        private void showRecord() {

            if (OrderNotes.equals("")) {
                txtOrderNotes.setVisibility(View.GONE);
                editOrderNotes.setVisibility(View.GONE);
            } else {
                editOrderNotes.setText(OrderNotes);
            }

            if (DelNotes.equals("")) {
                txtDelNotes.setVisibility(View.GONE);
                editDelNotes.setVisibility(View.GONE);
            } else {
                editDelNotes.setText(DelNotes);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

        }

        /**
         * Closes the database instance opened in onCreateDialog.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (db != null) { db.closeDB(); }
        }
    }
}
