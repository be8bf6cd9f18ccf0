/*
 * Looks up a sales order, a package reference or a whole delivery route through the web service,
 * shows the delivery header and its packages, and moves one package or all of them to a scanned
 * bin, optionally reassigning the orders to a route. Entering an order starts the getPackages
 * worker, which fills Sopheads and OrderPackages and then calls showRecord and LoadList on the UI
 * thread. Scanning a package reference sets CurrentPackage. Scanning a bin starts the
 * ValidateToBin worker, which compares the bin's route with the order's route and either rejects
 * the bin, asks for confirmation, opens the route picker dialog, or calls MovePackage. MovePackage
 * writes route and bin changes, then refreshes either the local list or the whole lookup. Every
 * background task is started through the single thread field t, which is handed to
 * Common.InterruptThread before it is replaced.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields below are shared between the UI thread and the worker threads started through t:
 * workers replace the lists and indexes, and UI callbacks read them afterwards.
 */
public class SOPMovePackages extends Activity {

    ProgressBar progressBar1;
    TextView txtAccount, txtName, txtAdd1, txtAdd2, txtCity, txtCounty, txtPostcode;
    TextView txtDueDate, txtRoute, txtPackagesLabel, txtPackages;
    TextView txtBinRoute, txtOrderRefLabel;
    EditText editOrder, editReference, editToBin;
    LinearLayout layoutPackages, layoutReference;
    RadioGroup radioGroupMethod;
    RadioButton radioOrder, radioRoute;

    /**
     * Single worker slot. getPackages, ValidateToBin and MovePackage each pass the previous thread
     * to Common.InterruptThread before storing and starting their own.
     */
    Thread t;
    /**
     * True only while the getPackages worker is running. The order and reference key listeners
     * return false while it is set, so Enter and Tab are not consumed and start no second lookup.
     */
    boolean mLoading = false;
    StructSophead Sophead;
    /**
     * One entry per returned row whose soppackageheadid is positive. getPackages assigns a fresh
     * list on each lookup, and movePackage edits the bin and bin route of entries in place so the
     * list can be redrawn without a requery.
     */
    private ArrayList<StructPackage> OrderPackages = new ArrayList<>();
    private SOPMovePackagesItemAdapter aa;
    /**
     * One header per distinct sales order, in query order. The queries sort by sales_order, so all
     * rows for an order arrive together. Index 0 drives the header display, the route comparisons
     * and the order number written back into editOrder.
     */
    private ArrayList<StructSophead> Sopheads = new ArrayList<>();
    /**
     * Company, depot, web service URL and DSN all come from the launching intent's extras. They
     * stay null if no extras were supplied.
     */
    private Integer mCompany;
    private String mDepot;
    private String mURL, mDSN;
    private Database db;
    /**
     * Read from the default shared preferences. When true, movePackage writes one web service
     * syslog entry for each package it moves.
     */
    private boolean SystemLogging;
    private boolean mSOPPackages = false;
    /**
     * Set only by getFeatures. It controls whether the route/order radio group and bin route label
     * are visible, and whether the package query selects the real bin route columns or empty
     * placeholders.
     */
    private boolean BinRoutes = false;
    /**
     * Index into OrderPackages of the package picked by a reference scan. A value of -1 means no
     * package is picked, so the bin scan offers to move every package in the list.
     */
    private int CurrentPackage = -1;
    /**
     * Route head found by the last route-mode lookup, or -1. When getPackages runs in route mode
     * with a blank order field, it queries this route again instead of resolving a new one.
     */
    private int CurrentRouteheadid = -1;

    /**
     * Wires the screen together: it reads the connection extras, checks the bin route feature,
     * binds the views and installs the listeners that drive the lookup, reference and bin steps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sop_move_packages);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The extras bundle can be absent. In that case the company, depot, URL and DSN fields
        // keep their null defaults.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCompany = extras.getInt("mCompany");
            mDepot = extras.getString("mDepot");
            mURL = extras.getString("mURL");
            mDSN = extras.getString("mDSN");
        }

        // The database must be created before getFeatures, because getFeatures queries it.
        db = new Database(this);
        // Check if SOP Features are active
        getFeatures();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SystemLogging = prefs.getBoolean("system_logging", false);

        // BinRoutes has already been settled by getFeatures at this point, so the visibility
        // decision below can run straight after the views are bound.
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        txtAccount = (TextView) findViewById(R.id.txt_account);
        txtName = (TextView) findViewById(R.id.txt_del_name);
        txtAdd1 = (TextView) findViewById(R.id.txt_del_add1);
        txtAdd2 = (TextView) findViewById(R.id.txt_del_add2);
        txtCity = (TextView) findViewById(R.id.txt_del_city);
        txtCounty = (TextView) findViewById(R.id.txt_del_county);
        txtPostcode = (TextView) findViewById(R.id.txt_del_postcode);
        txtDueDate = (TextView) findViewById(R.id.txt_due_date);
        txtRoute = (TextView) findViewById(R.id.txt_route);
        txtPackages = (TextView) findViewById(R.id.txt_packages);
        txtPackagesLabel = (TextView) findViewById(R.id.txt_packages_label);
        txtOrderRefLabel = (TextView) findViewById(R.id.txt_sales_order_label);
        editToBin = (EditText) findViewById(R.id.edit_to_bin);
        editReference = (EditText) findViewById(R.id.edit_reference);
        layoutPackages = (LinearLayout) findViewById(R.id.layout_packages);
        txtBinRoute = (TextView) findViewById(R.id.txt_bin_route);
        radioGroupMethod = (RadioGroup) findViewById((R.id.radio_group_method));
        radioOrder = (RadioButton) findViewById(R.id.radioButtonOrder);
        radioRoute = (RadioButton) findViewById(R.id.radioButtonRoute);
        layoutReference = (LinearLayout) findViewById(R.id.layout_reference);

        // Visibility is set once here. The route radio group only appears when the bin routes
        // feature is active, so without it radioRoute is never checked and every lookup runs in
        // order mode.
        if (BinRoutes) {
            txtBinRoute.setVisibility(View.VISIBLE);
            radioGroupMethod.setVisibility(View.VISIBLE);
        } else {
            txtBinRoute.setVisibility(View.GONE);
            radioGroupMethod.setVisibility(View.GONE);
        }

        editOrder = (EditText) findViewById(R.id.edit_sales_order);
        // Enter or Tab in the order field starts the lookup, unless a lookup is already running.
        editOrder.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down event counts. The matching key-up event reaches the final
                // return false, which stops one keypress from acting twice.
                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB)  && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!mLoading) {

                        // To Uppercase
                        editOrder.setText(editOrder.getText().toString().toUpperCase());

                        // An empty field is uppercased and the keyboard hidden, but no query is
                        // started. The blank-order route reuse in getPackages is reached only when
                        // movePackage calls getPackages directly.
                        if (! editOrder.getText().toString().equals("")) {
                            getPackages();
                        }

                        // hide virtual keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editOrder
                                        .getApplicationWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        // Returning true consumes the key, so Enter or Tab does not also move
                        // focus or change the field text.
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        // Selecting all text on tap lets the next scan replace the previous order number instead
        // of appending to it.
        editOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editOrder.selectAll();
            }
        });

        // Enter or Tab in the reference field looks up the package among the loaded OrderPackages.
        // No web service call is made, because ValidateReference searches the list in memory.
        editReference.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!mLoading) {

                        // To Uppercase
                        editReference.setText(editReference.getText().toString().toUpperCase());

                        // The reference is uppercased before validation, and ValidateReference
                        // compares it with equals. Stored references therefore match only if they
                        // are also held in upper case.
                        if (! editReference.getText().toString().equals("")) {
                            ValidateReference();
                        }

                        // hide virtual keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editReference
                                        .getApplicationWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        // Leaving the reference field also validates it, so tapping into another field has the
        // same effect as pressing Enter.
        editReference.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (! hasFocus) {
                    // To Uppercase
                    editReference.setText(editReference.getText().toString().toUpperCase());

                    if (! editReference.getText().toString().equals("")) {
                        ValidateReference();
                    }
                }
            }
        });

        // Next, Done, Enter or Tab only clears focus from the bin field. The focus listener below
        // then uppercases and validates the bin, so all of these actions share a single validation
        // path.
        editToBin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || event.getKeyCode() == KeyEvent.KEYCODE_TAB) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    editToBin.clearFocus();
                }
                // Every editor action is consumed, including the ones not tested above, so the
                // default IME handling never runs for this field.
                return true; // consume.
            }
        });

        // Losing focus is what triggers the bin check. A non-empty bin starts the ValidateToBin
        // worker, and an empty one is ignored.
        editToBin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (! hasFocus) {
                    // To Uppercase
                    editToBin.setText(editToBin.getText().toString().toUpperCase());

                    if (! editToBin.getText().toString().equals("")) {
                        ValidateToBin();
                    }
                }
            }
        });

        // Focus starts in the order field because no reference or bin can be checked until a
        // lookup has filled OrderPackages.
        Sophead = new StructSophead();
        editOrder.requestFocus();

    }

    /**
     * onResume also runs straight after onCreate, and each time the activity returns to the
     * foreground. In both cases the displayed order is blanked and the mode radios are re-enabled.
     */
    @Override
    public void onResume(){
        super.onResume();
        clearScreen();
    }

    /**
     * Only the action bar Up/Home button is handled, and it closes the activity. Any other item
     * goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Turns BinRoutes on when the database reports the numbered feature active for Common's
     * company. It never turns the flag off, so it relies on the false default.
     */
    private void getFeatures() {

        // Bin Routes feature
        if (db.isFeatureActive(Common.getCompany(),540)) {
            BinRoutes = true;
        }
    }

    /**
     * Copies the first order header into the display. It is called only from the success branch of
     * getPackages, which runs only after at least one package row was read, so Sopheads holds at
     * least one entry here.
     */
    private void showRecord() {

        txtAccount.setText(Sopheads.get(0).getDelAccount());
        txtName.setText(Sopheads.get(0).getDelName());

        txtAdd1.setText(Sopheads.get(0).getDelAdd1());
        txtAdd2.setText(Sopheads.get(0).getDelAdd2());
        txtCity.setText(Sopheads.get(0).getDelCity());
        txtCounty.setText(Sopheads.get(0).getDelCounty());
        txtPostcode.setText(Sopheads.get(0).getDelPostcode());
        txtDueDate.setText(Sopheads.get(0).getDueDate());
        // An order without a route shows the literal placeholder. Otherwise the line is the route
        // code, a dash, the route name, then the route date formatted DD/MM/YYYY by the query.
        if (Sopheads.get(0).getRouteCode().equals(""))  {
            txtRoute.setText("<No Route>");
        } else {
            txtRoute.setText(Sopheads.get(0).getRouteCode() + " - " + Sopheads.get(0).getRouteName() + "  " + Sopheads.get(0).getRouteDate());
        }

            txtPackages.setText(String.valueOf(Sopheads.get(0).getPackages()));

        txtPackagesLabel.setVisibility(View.VISIBLE);
        layoutPackages.setVisibility(View.VISIBLE);

        // Route mode moves the whole route, so the account, name, postcode and package reference
        // inputs are hidden. The order field is blanked so that a later getPackages call with
        // blank input reuses CurrentRouteheadid.
        if (radioRoute.isChecked()) {
            // Change all packages on route

            txtAccount.setVisibility(View.GONE);
            txtName.setVisibility(View.GONE);
            txtPostcode.setVisibility(View.GONE);
            layoutReference.setVisibility(View.GONE);
            editOrder.setText("");

        } else {

            txtAccount.setVisibility(View.VISIBLE);
            txtName.setVisibility(View.VISIBLE);
            txtPostcode.setVisibility(View.VISIBLE);
            layoutReference.setVisibility(View.VISIBLE);
        }
        // The mode radios are locked once a record is shown, so the mode stays the same between
        // lookup and move. clearScreen unlocks them.
        radioGroupMethod.setEnabled(false);
        radioRoute.setEnabled(false);
        radioOrder.setEnabled(false);
    }

    /**
     * Blanks the header, the inputs and the package area and re-enables the mode radios. Sopheads,
     * OrderPackages, CurrentPackage and CurrentRouteheadid are left as they are.
     */
    private void clearScreen() {

        Sophead = new StructSophead();
        editOrder.setText("");
        txtAccount.setText("");
        txtName.setText("");

        txtAdd1.setText("");
        txtAdd2.setText("");
        txtCity.setText("");
        txtCounty.setText("");
        txtPostcode.setText("");
        txtDueDate.setText("");
        txtRoute.setText("");

            txtPackages.setText("");

        txtPackagesLabel.setVisibility(View.INVISIBLE);

        editReference.setText("");
        editToBin.setText("");
        layoutPackages.setVisibility(View.GONE);

        radioGroupMethod.setEnabled(true);
        radioRoute.setEnabled(true);
        radioOrder.setEnabled(true);

    }

    /**
     * Toggles only the reference and bin inputs. The order field stays usable while a worker runs.
     */
    private void setFieldsEnabled(boolean Enabled) {

        // Disable / Enable fields
        editReference.setEnabled(Enabled);
        editToBin.setEnabled(Enabled);

    }

    /**
     * For request code 1, a cancelled result closes this activity and an OK result changes
     * nothing. Other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }
                break;
        }
    }

    /**
     * Background lookup. In route mode it first resolves the route head, then runs one query that
     * returns one row per package joined to its order. It rebuilds Sopheads and OrderPackages and
     * finally updates the UI through runOnUiThread.
     */
    private Runnable getPackages = new Runnable() {
        public void run() {

            // Show progress bar
            mLoading = true;

            // Old reference and bin entries are cleared and the inputs are disabled before the
            // query, so nothing scanned against the previous order can be applied during the
            // lookup.
            runOnUiThread(new Runnable() {
                public void run() {
                    editReference.setText("");
                    editToBin.setText("");
                    setFieldsEnabled(false);
                    progressBar1.setVisibility(View.VISIBLE);
                }
            });

            // Get data from web service
            WebService ws = new WebService();

            // Both lists are replaced by new objects rather than cleared. The adapter built by the
            // previous LoadList still points at the old list until LoadList runs again.
            OrderPackages = new ArrayList<>();
            CurrentPackage = -1;
            Sopheads = new ArrayList<>();

            String reference = "";
            Boolean result = false;
            String lastso = "";
            // The order field is read here on the worker thread, after the UI-thread runnable
            // above has been queued.
            String csFind = editOrder.getText().toString().toUpperCase();

            int routeheadid = -1;
            if (radioRoute.isChecked()) {

                // A blank field in route mode reuses the stored route head. movePackage relies on
                // this when it requeries after a route-mode move without writing anything into
                // editOrder.
                if (csFind.equals("")) {
                    // Reuse the current route
                    routeheadid = CurrentRouteheadid;
                } else {
                    CurrentRouteheadid = -1;
                    // Finds the route head of the order that matches the input as an order number
                    // or as a package reference. Rows whose package reference matches exactly sort
                    // first, then the highest routeheadid, and only one row is returned.
                    String sql = "SELECT routedet.routeheadid FROM sophead" +
                            " LEFT OUTER JOIN soppackagehead p ON sophead.company = p.company" +
                            " AND sophead.depot = p.depot AND sophead.sales_order = p.sales_order" +
                            " LEFT OUTER JOIN routedet ON sophead.sales_order = routedet.sales_order" +
                            " AND p.sales_order_suffix = routedet.sales_order_suffix" +
                            " LEFT OUTER JOIN routehead ON routedet.routeheadid = routehead.routeheadid" +
                            " WHERE sophead.company = " + String.valueOf(mCompany) +
                            " AND sophead.order_type = 'O'" +
                            " AND (sophead.sales_order = " + Common.DBStr(csFind) +
                            " OR p.reference = " + Common.DBStr(csFind) +
                            ") ORDER BY CASE WHEN p.reference = " + Common.DBStr(csFind) + " THEN 0 ELSE 1 END," +
                            " routedet.routeheadid DESC" +
                            " LIMIT 1;";

                    // With LIMIT 1 at most one element is read. If the query returns nothing,
                    // routeheadid stays -1.
                    final org.w3c.dom.NodeList nodes = ws.runSQL(mURL, mDSN, sql);
                    if (nodes != null) {

                        // Loop through the nodes
                        for (int i = 0; i < nodes.getLength(); i++) {
                            final org.w3c.dom.Node node = nodes.item(i);
                            if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                                final org.w3c.dom.Element element = (org.w3c.dom.Element) node;
                                routeheadid = Common.ToInteger(ws.GetNode(element, "routeheadid"));
                            }
                        }
                    }
                }
            }
            // A route head id of 0 is folded into -1, so both stand for no route from here on.
            if (routeheadid == 0) {
                routeheadid = -1;
            }

            // In order mode routeheadid is never changed from -1, so any order-mode lookup also
            // clears the stored route head.
            CurrentRouteheadid = routeheadid;

            // Package columns shared by both modes. The loaded flag is 1 only when date_loaded is
            // later than the fixed sentinel date in the query, and movePackage writes that same
            // sentinel date back to mark a package as not loaded.
            String DependentFields = " p.soppackageheadid, p.reference, p.bin, CASE WHEN routehead.routeheadid IS NULL THEN '' ELSE TO_CHAR(routehead.route_date,'DD/MM/YYYY') END AS route_date," +
                    " routedet.routedetid, CASE WHEN p.date_loaded::DATE > '1899-12-30'::DATE THEN 1 ELSE 0 END AS loaded, p.adesheadid,";
            // With bin routes active, bins_route_code is the route of the package's current bin.
            // customer_route is the route of the delivery's user1 bin, except when the delivery
            // name contains Hygiene and user2 is set, in which case the user2 bin's route is used.
            if (BinRoutes) {
                DependentFields += " COALESCE(b.route_code, '') AS bins_route_code, CASE WHEN (d.name ILIKE '%Hygiene%' AND COALESCE(sld.user2, '') <> '') THEN COALESCE(b2.route_code, '') ELSE COALESCE(b1.route_code, '') END AS customer_route";
            } else {
                // The placeholders keep the same column names, so the row parsing below can read
                // them in either mode.
                DependentFields += " '' AS bins_route_code, '' AS customer_route";
            }

            // Each row pairs one order header with one package through left outer joins. The order
            // header, delivery, customer and bin details can therefore be missing without losing
            // the order row.
            String sql = "SELECT sophead.sales_order, sophead.del_name, sophead.del_account, sophead.del_add1, sophead.del_add2, sophead.del_city, sophead.del_county, sophead.del_postcode, sophead.delivery_code, sophead.sopheadid," +
                    "TO_CHAR(sophead.due_date,'DD/MM/YYYY') AS due_date," +
                    " sophead.delivery_notes, COALESCE(route.name, '') AS route_name, COALESCE(route.code, '') AS route_code," +
                    DependentFields +
                    " FROM sophead" +
                    " LEFT OUTER JOIN soppackagehead p ON sophead.company = p.company AND sophead.depot = p.depot AND sophead.sales_order = p.sales_order" +
                    " LEFT OUTER JOIN sldelivery sld ON sophead.sldeliveryid = sld.sldeliveryid" +
                    " LEFT OUTER JOIN delivery d ON sophead.company = d.company and sophead.delivery_code = d.code" +
                    " LEFT OUTER JOIN customer c ON sophead.customerid = c.customerid" +
                    " LEFT OUTER JOIN customer dc ON sophead.del_customerid = dc.customerid" +
                    " LEFT OUTER JOIN bins b ON p.company = b.company AND p.depot = b.depot AND p.bin = b.bin" +
                    " LEFT OUTER JOIN bins b1 ON p.company = b1.company AND p.depot = b1.depot AND sld.user1 = b1.bin" +
                    " LEFT OUTER JOIN bins b2 ON p.company = b2.company AND p.depot = b2.depot AND sld.user2 = b2.bin" +
                    " LEFT OUTER JOIN routedet ON sophead.sales_order = routedet.sales_order AND p.sales_order_suffix = routedet.sales_order_suffix" +
                    " LEFT OUTER JOIN routehead ON routedet.routeheadid = routehead.routeheadid" +
                    " LEFT OUTER JOIN route ON routehead.code = route.code AND routehead.company = route.company" +
                    " WHERE sophead.company = " + String.valueOf(mCompany) +
                    " AND sophead.order_type = 'O'";
            // Route mode returns every order on the resolved route that has at least one package
            // reference, grouped by order and then sorted by bin and reference.
            if (radioRoute.isChecked()) {
                sql += " AND routedet.routeheadid = " + Common.DBInt(routeheadid)
                        + " AND p.reference IS NOT NULL"
                        + " ORDER BY sophead.sales_order, p.bin, p.reference;";
            } else {
                // Order mode accepts either the order number or any package reference of that
                // order. Only package rows whose suffix equals the highest suffix stored for that
                // order are kept.
                sql += " AND (sophead.sales_order = " + Common.DBStr(csFind)
                        + " OR p.reference = " + Common.DBStr(csFind)
                        + ") AND p.sales_order_suffix = (" +
                        "SELECT MAX(sales_order_suffix) FROM soppackagehead" +
                        " WHERE sales_order = sophead.sales_order" +
                        " AND company = sophead.company LIMIT 1)" +
                        " ORDER BY sophead.sales_order, p.bin, p.reference;";
            }
            // Logs the full SQL at debug level under a fixed tag.
            Log.d("WHWHWH", sql);
            // Check Web Service is running
            String Status = ws.checkStatus(mURL, mDSN);
            // The query runs only when checkStatus returns "0". Any other status leads to the
            // connection error toast.
            if (Status.equals("0")) {

                final org.w3c.dom.NodeList nodes = ws.runSQL(mURL, mDSN, sql);
                if (nodes != null) {

                    // Loop through the records
                    for (int i = 0; i < nodes.getLength(); i++) {
                        final org.w3c.dom.Node node = nodes.item(i);
                        if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                            final org.w3c.dom.Element element = (org.w3c.dom.Element) node;

                            // A header is created only when sales_order changes from the previous
                            // row. For example, rows for orders A, A, B give two headers, A then
                            // B, and three package rows.
                            if (! ws.GetNode(element, "sales_order").equals(lastso)) {
                                final StructSophead sp = new StructSophead();

                                sp.setSalesOrder(ws.GetNode(element, "sales_order"));
                                sp.setDelAccount(ws.GetNode(element, "del_account"));
                                sp.setDelName(ws.GetNode(element, "del_name"));
                                sp.setDelAdd1(ws.GetNode(element, "del_add1"));
                                sp.setDelAdd2(ws.GetNode(element, "del_add2"));
                                sp.setDelCity(ws.GetNode(element, "del_city"));
                                sp.setDelCounty(ws.GetNode(element, "del_county"));
                                sp.setDelPostcode(ws.GetNode(element, "del_postcode"));
                                // delivery_code and sopheadid go through Integer.parseInt, unlike
                                // the other numeric columns, which use Common.ToInteger.
                                sp.setDeliveryCode(Integer.parseInt(ws.GetNode(element, "delivery_code")));
                                sp.setSopheadid(Integer.parseInt(ws.GetNode(element, "sopheadid")));
                                sp.setRouteName(ws.GetNode(element, "route_name"));
                                sp.setRouteCode(ws.GetNode(element, "route_code"));
                                sp.setDelNotes(ws.GetNode(element, "delivery_notes"));
                                sp.setDefaultRouteCode(ws.GetNode(element, "customer_route"));
                                sp.setRouteDate(ws.GetNode(element, "route_date"));
                                sp.setRoutedetid(Common.ToInteger(ws.GetNode(element, "routedetid")));

                                Sopheads.add(sp);
                            }

                            reference = ws.GetNode(element, "soppackageheadid");
                            // Rows with no package have no positive soppackageheadid, so they add
                            // a header but no package. This is what lets the lookup reach the "No
                            // packages found" branch.
                            if (Common.ToInteger(reference) > 0) {
                                // Add the packages to the OrderPackages arraylist
                                final StructPackage sp = new StructPackage();
                                sp.setSoppackageheadid(Common.ToInteger(ws.GetNode(element, "soppackageheadid")));
                                sp.setReference(ws.GetNode(element, "reference"));
                                sp.setBin(ws.GetNode(element, "bin"));
                                sp.setBinRoute(ws.GetNode(element, "bins_route_code"));
                                sp.setSalesOrder(ws.GetNode(element, "sales_order"));
                                sp.setLoaded(Common.ToInteger(ws.GetNode(element, "loaded")));
                                sp.setAdesheadid(Common.ToInteger(ws.GetNode(element, "adesheadid")));
                                OrderPackages.add(sp);
                            }

                            // Each row posts an update that writes the first order's number into
                            // the field. A scanned package reference is therefore replaced by its
                            // order number.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    editOrder.setText(Sopheads.get(0).getSalesOrder());
                                }
                            });

                            lastso = ws.GetNode(element, "sales_order");
                            result = true;
                        }
                    }
                }

                // No element came back. In route mode with a stored route head, the stored id is
                // reset without a toast. In every other case the user sees "Order not found".
                if (! result) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            clearScreen();
                            editOrder.setEnabled(true);
                            editOrder.requestFocus();

                            if (radioRoute.isChecked() && CurrentRouteheadid >= 0) {
                                CurrentRouteheadid = -1;
                            } else {
                                Toast t = Toast.makeText(getBaseContext(), "Order not found", Toast.LENGTH_LONG);
                                t.show();
                            }
                        }
                    });
                } else {
                    // Orders were found but none of the rows carried a package, so the screen is
                    // cleared and the lookup can be retried.
                    if (OrderPackages.size() == 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                clearScreen();
                                editOrder.setEnabled(true);
                                editOrder.requestFocus();

                                Toast t = Toast.makeText(getBaseContext(), "No packages found", Toast.LENGTH_LONG);
                                t.show();
                            }
                        });
                    } else {
                        // On success, route mode goes straight to the bin field because all
                        // packages on the route move together. Order mode goes to the reference
                        // field so a single package can be picked first.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setFieldsEnabled(true);
                                showRecord();
                                LoadList();
                                if (radioRoute.isChecked()) {
                                    editToBin.requestFocus();
                                } else {
                                    editReference.requestFocus();
                                }
                            }
                        });
                    }
                }
            } else {
                // Only the reference and bin inputs are re-enabled here. The previous record stays
                // on screen.
                runOnUiThread(new Runnable() {
                    public void run() {
                        setFieldsEnabled(true);
                        Toast t = Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG);
                        t.show();
                    }
                });
            }
            // The progress bar is hidden and mLoading cleared on every path that reaches here,
            // including lookup failures.
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar1.setVisibility(View.INVISIBLE);
                }
            });
            mLoading = false;
        }
    };

    /**
     * Replaces the worker in t with a new lookup thread. Callers run on the UI thread: the order
     * key listener and the refresh step of movePackage.
     */
    private void getPackages() {
        Common.InterruptThread(t);

        t = new Thread(null, getPackages, "getPackages");
        t.start();
    }

    /**
     * Starts the bin check on the worker slot, after the previous worker in t has been passed to
     * Common.InterruptThread.
     */
    private void ValidateToBin() {
        Common.InterruptThread(t);

        t = new Thread(null, ValidateToBin, "ValidateToBin");
        t.start();
    }

    /**
     * Builds a new adapter every time because getPackages replaces OrderPackages with a new list.
     * The adapter also receives the first order's route code and the current mode for its rows.
     */
    private void LoadList() {

        aa = new SOPMovePackagesItemAdapter(this, R.layout.listview_move_packages_row, OrderPackages, BinRoutes, Sopheads.get(0).getRouteCode(), radioRoute.isChecked());
        ListView eventListView = (ListView) findViewById(R.id.listview_packages);
        eventListView.setEmptyView(findViewById(R.id.empty_list_item));
        eventListView.setAdapter(aa);
    }

    /**
     * Linear search of the loaded packages for an exact reference match. The first match wins, so
     * with duplicate references the earliest package in sort order is picked. CurrentPackage is
     * reset first, so a failed scan leaves -1 and the next bin scan offers to move all packages.
     */
    private void ValidateReference() {

        boolean Result = false;
        CurrentPackage = -1;

        for (int i = 0; i <= OrderPackages.size()-1; i++) {
            if (OrderPackages.get(i).getReference().equals(editReference.getText().toString())) {
                Result = true;
                CurrentPackage = i;

                // Focus is requested through post so that it runs after the current key or focus
                // event has finished and is not overridden by it.
                editToBin.post(new Runnable() {
                    @Override
                    public void run() {
                        editToBin.requestFocus();
                    }
                });
                break;
            }
        }

        if (! Result) {
            editReference.setText("");

            editReference.post(new Runnable() {
                @Override
                public void run() {
                    editReference.requestFocus();
                }
            });

            Toast t = Toast.makeText(getBaseContext(), "Package not found", Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Background bin check. It looks up the scanned bin and its route, then chooses one outcome:
     * reject the bin, ask to move to a different route, open the route picker, ask to move all
     * packages, or move the picked package directly.
     */
    private Runnable ValidateToBin = new Runnable() {
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    setFieldsEnabled(false);
                    progressBar1.setVisibility(View.VISIBLE);
                }
            });

            String binFound = "";
            String routeFound = "";
            // The bin text is read and uppercased on the worker thread. The focus listener has
            // already uppercased the field.
            String bin = editToBin.getText().toString().toUpperCase();

            // Get the binroute details from the given bin
            WebService ws = new WebService();
            String Status = ws.checkStatus(mURL, mDSN);
            if (Status.equals("0")) {
                // The first (bin, route) pair returned is used. An empty result, or a status other
                // than "0", leaves binFound empty, which is reported as "Invalid bin".
                List<Pair<String, String>> binRoute = ws.GetBinWithRoute(mURL, mDSN, mCompany, mDepot, bin);
                if (binRoute.size() > 0) {
                    binFound = binRoute.get(0).first;
                    routeFound = binRoute.get(0).second;
                }
            }

            if (binFound.equals("")) {
                // Invalid bin
                runOnUiThread(new Runnable() {
                    public void run() {
                        setFieldsEnabled(true);
                        progressBar1.setVisibility(View.INVISIBLE);
                        editToBin.setText("");
                        editToBin.requestFocus();

                        Toast t = Toast.makeText(getBaseContext(), "Invalid bin", Toast.LENGTH_LONG);
                        t.show();
                    }
                });

            } else if ((!routeFound.equals("")) && (!routeFound.equals(Sopheads.get(0).getRouteCode()))) {
                // This case covers a bin whose route is non-empty and differs from the first
                // order's route. In order mode, when the customer has a default route that differs
                // from the bin's route, the user must confirm. Example: order on R1, customer
                // default R1, bin on R2, so this dialog appears.
                if (radioOrder.isChecked() && (! Sopheads.get(0).getDefaultRouteCode().equals("")) && (!Sopheads.get(0).getDefaultRouteCode().equals(routeFound))) {

                    // Route does not match customer default
                    final String finalRouteFound = routeFound;
                    final String finalBinFound = binFound;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(SOPMovePackages.this);
                            alertDialogBuilder.setTitle("Assign Route");
                            alertDialogBuilder.setCancelable(false);

                            // The wording depends on whether a package was picked. With none
                            // picked (CurrentPackage -1), the move covers every package.
                            if (CurrentPackage < 0) {
                                alertDialogBuilder.setMessage("Route " + finalRouteFound + " is not the default route for this customer. Move ALL packages to this route anyway?");
                            } else {
                                alertDialogBuilder.setMessage("Route " + finalRouteFound + " is not the default route for this customer. Move anyway?");
                            }

                            alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // CurrentPackage is read when Yes is clicked, and MoveAll is
                                    // true exactly when no package was picked.
                                    MovePackage(finalBinFound, finalRouteFound, true, CurrentPackage < 0);
                                }
                            });

                            // Declining undoes the disabled state set at the start of the check,
                            // and clears the bin so another can be scanned.
                            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cannot change route
                                    setFieldsEnabled(true);
                                    progressBar1.setVisibility(View.INVISIBLE);
                                    editToBin.setText("");
                                    editToBin.requestFocus();

                                    dialog.cancel();
                                }
                            });

                            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });

                } else if (radioRoute.isChecked()) {

                    // Route changed based on bin
                    final String finalRouteFound = routeFound;
                    // Route mode with a bin on another route always moves every order and package
                    // on the route to that route, so the only choice offered is Yes or No.
                    final String finalBinFound = binFound;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(SOPMovePackages.this);
                            alertDialogBuilder.setTitle("Move Route");
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setMessage("Move all orders to route " + finalRouteFound + "?");

                            alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    MovePackage(finalBinFound, finalRouteFound, true, true);
                                }
                            });

                            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cannot change route
                                    setFieldsEnabled(true);
                                    progressBar1.setVisibility(View.INVISIBLE);
                                    editToBin.setText("");
                                    editToBin.requestFocus();

                                    dialog.cancel();
                                }
                            });

                            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });

                } else {
                    // Change Route?
                    final String finalRouteFound = routeFound;
                    // Order mode where the bin's route is the customer default, or the customer
                    // has no default. The route change is still confirmed because the order's
                    // current route differs from the bin's route.
                    final String finalBinFound = binFound;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(SOPMovePackages.this);
                            alertDialogBuilder.setTitle("Assign Route");
                            alertDialogBuilder.setCancelable(false);

                            if (CurrentPackage < 0) {
                                alertDialogBuilder.setMessage("Move ALL packages for this order to bin " + finalBinFound + " and move order to route " + finalRouteFound + "?");
                            } else {
                                alertDialogBuilder.setMessage("Move order to route " + finalRouteFound + "?");
                            }

                            alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    MovePackage(finalBinFound, finalRouteFound, true, CurrentPackage < 0);
                                }
                            });

                            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cannot change route
                                    setFieldsEnabled(true);
                                    progressBar1.setVisibility(View.INVISIBLE);
                                    editToBin.setText("");
                                    editToBin.requestFocus();

                                    dialog.cancel();
                                }
                            });

                            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });
                }
            } else if (routeFound.equals("") && (Sopheads.get(0).getRouteCode().equals(""))) {

                // Show the list of routes to the user
                runOnUiThread(new Runnable() {
                    // Neither the bin nor the order has a route, so the inputs are re-enabled and
                    // the user picks a route from the dialog. The customer default is passed in
                    // only so the dialog can show its warning.
                    public void run() {
                        setFieldsEnabled(true);
                        progressBar1.setVisibility(View.INVISIBLE);
                    }
                });

                showRoutes(binFound, Sopheads.get(0).getDefaultRouteCode(), CurrentPackage < 0);

            } else {

                // Remaining cases: the bin's route equals the order's route, or the bin has no
                // route but the order has one. No route change is made, only a bin move.
                if (CurrentPackage < 0) {
                    // Move ALL packages
                    final String finalBinFound = binFound;
                    final String finalRouteFound = routeFound;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(SOPMovePackages.this);
                            alertDialogBuilder.setTitle("Move Packages");
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setMessage("Move ALL packages to bin " + finalBinFound + "?");

                            alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // routeFound is passed along, but ChangeRoute is false, so
                                    // movePackage skips AssignToRoute and refreshes the list
                                    // locally without a requery.
                                    MovePackage(finalBinFound, finalRouteFound,false, true);
                                }
                            });

                            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cannot change route
                                    setFieldsEnabled(true);
                                    progressBar1.setVisibility(View.INVISIBLE);
                                    editToBin.setText("");
                                    editToBin.requestFocus();

                                    dialog.cancel();
                                }
                            });

                            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });
                } else {

                    // Move only this package
                    MovePackage(binFound, routeFound, false, radioRoute.isChecked());
                }
            }
        }
    };

    /**
     * Starts a new thread on the worker slot for the actual move. It is reached from dialog
     * buttons on the UI thread, from the route picker dialog, and directly from the bin check
     * worker.
     */
    private void MovePackage(String Bin, String Route, boolean ChangeRoute, boolean MoveAll) {

        Common.InterruptThread(t);

        Runnable movePackage = new MovePackage(Bin, Route, ChangeRoute, MoveAll);
        t = new Thread(movePackage);
        t.start();

    }

    /**
     * Carries the four move arguments into the thread, because movePackage takes parameters and a
     * Runnable does not.
     */
    class MovePackage implements Runnable {
        String bin;
        String routecode;
        boolean changeroute;
        boolean moveall;

        MovePackage(String bin, String routecode, boolean changeroute, boolean moveall) {
            this.bin = bin;
            this.routecode = routecode;
            this.changeroute = changeroute;
            this.moveall = moveall;
        }

        public void run() {
            movePackage(bin, routecode, changeroute, moveall);
        }
    }

    /**
     * For each order in Sopheads it first calls AssignToRoute when a route change was asked for,
     * and on success batches bin UPDATE statements into one SQL string. It then refreshes the list
     * locally or starts a new lookup.
     */
    private void movePackage(String Bin, String Route, boolean ChangeRoute, boolean MoveAll) {

        // Show progress bar
        runOnUiThread(new Runnable() {
            public void run() {
                setFieldsEnabled(false);
                progressBar1.setVisibility(View.VISIBLE);
            }
        });

        // Connect to web service and update the package details
        WebService ws = new WebService();
        final String Status = ws.checkStatus(mURL, mDSN);

        if (Status.equals("0")) {

            // loop through each sophead record and change if needed
            for (int i = 0; i <= Sopheads.size() - 1; i++) {
                // Defaults to success, so when no route change is asked for the bin update goes
                // ahead without any route call.
                int Result = 1;
                if (ChangeRoute && (! Route.equals(""))) {
                    // AssignToRoute receives the order's sopheadid and its current routedetid. A
                    // positive result counts as success.
                    Result = ws.AssignToRoute(mURL, mDSN, Common.getCompany(), Common.getDepot(), Common.getUsernum(), Sopheads.get(i).getSopheadid(), Route, Sopheads.get(i).getRoutedetid());
                }

                if (Result > 0) {

                    // Update the package bin (and clear the date loaded field when the route changes)
                    String SQL = "";

                    // With MoveAll, the statements cover every package in OrderPackages, not only
                    // those of order i, and this runs once for each order in Sopheads.
                    if (MoveAll) {
                        for (int idx=0; idx <= OrderPackages.size() - 1; idx++) {
                            // Statements are appended to one string, and each package adds its own
                            // SELECT and UPDATE pair terminated by a semicolon.
                            SQL += " SELECT TRUE; UPDATE soppackagehead SET bin = " + Common.DBStr(Bin);
                            if (ChangeRoute && ! Route.equals("")) {
                                // On a route change, the 4 bit of label_printed is added only if
                                // it is clear. For example, 3 becomes 7 and 5 stays 5. date_loaded
                                // is reset to the sentinel that the lookup reads as not loaded,
                                // and user_loaded is set to 0.
                                SQL += ", label_printed = CASE WHEN (label_printed & 4) = 0 THEN label_printed + 4 ELSE label_printed END, date_loaded = '1899-12-30'::DATE, user_loaded = 0";
                            }
                            SQL += " WHERE soppackageheadid = " + String.valueOf(OrderPackages.get(idx).getSoppackageheadid()) + ";";
                            if (SystemLogging) {
                                // The syslog entry is written before the local bin is overwritten,
                                // so the message records the package's old bin as well as the new
                                // one.
                                ws.SyslogCreate(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 67, OrderPackages.get(idx).getSalesOrder(),
                                        "Package " + OrderPackages.get(idx).getReference() + " moved from bin " + OrderPackages.get(idx).getBin() + " to bin " + Bin);
                            }
                            // The in-memory package is updated straight away, so the local refresh
                            // below shows the new bin without querying again.
                            OrderPackages.get(idx).setBin(Bin);
                            OrderPackages.get(idx).setBinRoute(Route);
                        }
                    } else {
                        // MoveAll is false only when a package was picked (CurrentPackage is 0 or
                        // more) at the time the bin was checked, so this index refers to that
                        // package.
                        SQL += " SELECT TRUE; UPDATE soppackagehead SET bin = " + Common.DBStr(Bin);
                        if (ChangeRoute && ! Route.equals("")) {
                            SQL += ", label_printed = CASE WHEN (label_printed & 4) = 0 THEN label_printed + 4 ELSE label_printed END, date_loaded = '1899-12-30'::DATE, user_loaded = 0";
                        }
                        SQL += " WHERE soppackageheadid = " + String.valueOf(OrderPackages.get(CurrentPackage).getSoppackageheadid()) + ";";
                        if (SystemLogging) {
                            ws.SyslogCreate(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 67, OrderPackages.get(CurrentPackage).getSalesOrder(),
                                    "Package " + OrderPackages.get(CurrentPackage).getReference() + " moved from bin " + OrderPackages.get(CurrentPackage).getBin() + " to bin " + Bin);
                        }
                        OrderPackages.get(CurrentPackage).setBin(Bin);
                        OrderPackages.get(CurrentPackage).setBinRoute(Route);
                    }

                    if (!SQL.equals("")) {
                        ws.runSQL(mURL, mDSN, SQL);
                    }

                } else {
                    // A failed route assignment shows a toast and skips the bin update for that
                    // order. The loop then carries on with the remaining orders.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast t = Toast.makeText(getBaseContext(), "Unable to change route, package has not been moved", Toast.LENGTH_LONG);
                            t.show();
                            setFieldsEnabled(true);
                            editReference.setText("");
                            editToBin.setText("");
                            editReference.requestFocus();
                            progressBar1.setVisibility(View.INVISIBLE);
                        }
                    });

                }
            }

            // Without a route change only bins changed, so the list is redrawn from the edited
            // OrderPackages. A route change needs a full requery, so that the header's route line
            // is refreshed from the server.
            if (Route.equals("") || (! ChangeRoute)) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        setFieldsEnabled(true);
                        editReference.setText("");
                        editToBin.setText("");
                        editReference.requestFocus();
                        // notifyDataSetChanged updates the current adapter, and LoadList then
                        // replaces it with a new adapter over the same list.
                        aa.notifyDataSetChanged();
                        LoadList();
                        progressBar1.setVisibility(View.INVISIBLE);
                    }
                });

            } else {
                // Refresh screen
                runOnUiThread(new Runnable() {
                    public void run() {
                        setFieldsEnabled(true);
                        // Order mode writes the order number back so the requery finds the same
                        // order. Route mode leaves the field blank so getPackages reuses
                        // CurrentRouteheadid.
                        if (radioOrder.isChecked()) {
                            editOrder.setText(Sopheads.get(0).getSalesOrder());
                        }
                        editReference.setText("");
                        editToBin.setText("");
                        getPackages();
                    }
                });
            }
        } else {
            // Nothing was written. The inputs are cleared, and the list is redrawn from the
            // unchanged packages.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast t = Toast.makeText(getBaseContext(), "Unable to connect to Webservices", Toast.LENGTH_LONG);
                    t.show();
                    setFieldsEnabled(true);
                    editReference.setText("");
                    editToBin.setText("");
                    editReference.requestFocus();
                    aa.notifyDataSetChanged();
                    LoadList();
                    progressBar1.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Shows the route picker as a non-cancelable fragment, so it closes only through its Ok or
     * Cancel buttons.
     */
    private void showRoutes(String Bin, String CustomerRoute, boolean MoveAll) {

        DialogShowRoutes dialogShowRoutes  = DialogShowRoutes.newInstance(Bin, CustomerRoute, MoveAll);
        dialogShowRoutes.setCancelable(false);
        dialogShowRoutes.show(getFragmentManager(),"dialog");

    }

    /**
     * Route picker dialog. It loads every route on a background thread into a spinner, with a
     * leading "<No Route>" entry, and calls the hosting activity's MovePackage with the chosen
     * route.
     */
    public static class DialogShowRoutes extends DialogFragment {

        /**
         * Arguments are kept in static fields instead of the Bundle, so they belong to the class
         * and the most recent newInstance call decides them.
         */
        static String mBin;
        static String mCustomerRoute;
        static boolean mMoveAll;
        Database db;
        Context mContext;
        ProgressBar progressBar1;
        TextView txtWarning;
        private Spinner spinRoute;
        private List<String> list1 = new ArrayList<String>();
        AlertDialog dialog;
        /**
         * Filled by GetAllRoutes. Spinner position p greater than 0 maps to entry p - 1, because
         * position 0 is the "<No Route>" placeholder.
         */
        private ArrayList<StructRoute> StructRoute = new ArrayList<StructRoute>();

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // The stored context is later cast to SOPMovePackages to read mURL and mDSN, so this
            // fragment expects to be hosted by that activity.
            this.mContext = context;

        }

        static DialogShowRoutes newInstance(String Bin, String CustomerRoute, boolean MoveAll) {
            DialogShowRoutes f = new DialogShowRoutes();

            Bundle args = new Bundle();
            // The arguments bundle stays empty, and the values go into the static fields below.
            f.setArguments(args);

            mBin = Bin;
            mCustomerRoute = CustomerRoute;
            mMoveAll = MoveAll;

            return f;
        }

        /**
         * Builds the dialog around the route spinner layout and starts loading routes straight
         * away. The spinner is filled when the loader thread posts back.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View v = inflater.inflate(R.layout.dialog_sop_move_package_route, null);

            spinRoute = (Spinner) v.findViewById(R.id.spinner_route);
            txtWarning = (TextView) v.findViewById(R.id.txt_warning);
            txtWarning.setText("");

            db = new Database(mContext);

            builder.setTitle("Select Route");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Nothing happens unless an item is selected. Position 0 moves without a route
                    // change and with an empty route. Any other position moves to that route. For
                    // example, position 3 uses StructRoute.get(2).
                    if (spinRoute.getSelectedItem() != null) {
                        if (spinRoute.getSelectedItemPosition() > -1) {
                            if (spinRoute.getSelectedItemPosition() > 0) {
                                // Change the Route
                                ((SOPMovePackages)getActivity()).MovePackage(mBin, StructRoute.get(spinRoute.getSelectedItemPosition() - 1).getCode(), true, mMoveAll);
                            } else {
                                // Move without changing the route
                                ((SOPMovePackages)getActivity()).MovePackage(mBin, "", false, mMoveAll);
                            }
                        }
                    }
                    dialog.cancel();
                }
            });
            // Cancel makes no move. The activity's inputs were already re-enabled before this
            // dialog opened, so nothing needs restoring.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // Add the layout
            builder.setView(v);

            // Progress Bar
            progressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);

            // Load Route Combo
            LoadRoutes();

            return builder.create();
        }

        @Override
        public void onStart() {
            // Keeps a reference to the shown AlertDialog once it is started.
            super.onStart();

            //Get a reference to the AlertDialog
            dialog = (AlertDialog) getDialog();

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Closes the database opened in onCreateDialog. The null check covers a fragment
            // destroyed before its dialog was built.
            if (db != null) db.closeDB();
        }

        @Override
        public void onPause() {

            super.onPause();
        }

        /**
         * Runs the route loader on its own thread, separate from the activity's worker slot t.
         */
        private void LoadRoutes() {
            Thread myThread = new Thread(null, LoadRoutes, "Listen");
            myThread.start();
        }

        private Runnable LoadRoutes = new Runnable() {
            public void run() {

                // Show progress bar
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar1.setVisibility(View.VISIBLE);
                    }
                });

                // Get data from web service
                WebService ws = new WebService();

                // Check Web Service is running
                String Status = ws.checkStatus(((SOPMovePackages)mContext).mURL, ((SOPMovePackages)mContext).mDSN);
                // If the status check fails, StructRoute stays empty and the spinner offers only
                // "<No Route>".
                if (Status.equals("0")) {
                    StructRoute = ws.GetAllRoutes(((SOPMovePackages)mContext).mURL, ((SOPMovePackages)mContext).mDSN, Common.getCompany());

                }

                // The context is checked for null only before the final UI post. Earlier in the
                // runnable it is already cast and used for the URL and DSN.
                if (mContext != null) ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        // Load the spinner
                        LoadRouteCombo();
                        progressBar1.setVisibility(View.INVISIBLE);
                    }
                });

            }
        };

        private void LoadRouteCombo() {

            // The list is cleared first, so reloading does not repeat entries.
            list1.clear();

            list1.add("<No Route>");
            for (int idx = 0; idx <= StructRoute.size() - 1; idx++) {
                list1.add(StructRoute.get(idx).getName());
            }
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(mContext, R.layout.spinner_item, list1);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinRoute.setAdapter(dataAdapter1);

            // This always holds, because the placeholder was just added, so the spinner starts on
            // "<No Route>".
            if (list1.size() > 0) {
                spinRoute.setSelection(0);
            }

            spinRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The warning shows only when a real route is selected, the customer has a
                    // default route, and the selected code differs from it. Example: default R1
                    // and R2 selected gives the warning, while R1 or "<No Route>" clears it.
                    if (position > 0 && ! mCustomerRoute.equals("") && (! StructRoute.get(spinRoute.getSelectedItemPosition()-1).getCode().equals(mCustomerRoute))){
                        txtWarning.setText("WARNING: Route " + StructRoute.get(position-1).getCode() + " is not the default route for this customer");
                    } else {
                        txtWarning.setText("");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing
                }
            });

        }

    }

    /**
     * Returns true without inflating any items, so the menu is empty. The Up button is still
     * handled by onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        return true;
    }

}
