/*
 * Lets a user choose a warehouse location, then opens the next picking, order-selection,
 * delivery-method or loading screen with that location id in its extras. Locations come from the
 * local Database and fill a spinner, except in by-order mode, where the user types a location name
 * that is matched against the same list. In by-order mode, a background Runnable first appends the
 * user number to the location's user_picking array through the WebService and then opens the next
 * screen. When that screen returns with request code 1, a second Runnable removes the user number
 * and finishes the activity. The UI listeners and the background work share the thread slot, the
 * mLoading flag and mLocationid.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPPickLocation extends Activity {

    private boolean SystemLogging;

    private Database db;

    /**
     * Single worker slot shared by UpdateLocation and loadMarshallingBins; each passes the
     * previous thread to Common.InterruptThread before reusing the field.
     */
    Thread thread;

    EditText editLocation;
    Spinner spinLocation;
    Button btnOK;
    CheckBox checkMarshalling;

    TextView txtTitle;

    ProgressBar progressBar1;

    private LinearLayout layoutMarshalling;
    private LinearLayout layoutMarshallingBins;

    private Context mContext;

    /**
     * mStockCompany and mStockDepot are filled by getStockCompanyDepot, which falls back to
     * mCompany and mDepot when the database gives no stock values.
     */
    private Integer mCompany;
    private Integer mStockCompany;
    private String mDepot;
    private String mStockDepot;
    private String mURL;
    private String mDSN;
    private int mUsernum;

    /**
     * Set while AddLocationUser or RemoveLocationUser runs; the key listener returns early while
     * it is true, so a second Enter or Tab does not start another update.
     */
    private boolean mLoading = false;

    /**
     * listLocation holds the names of Locations in the same order, so spinner position i maps to
     * Locations.get(i).
     */
    private List<String> listLocation = new ArrayList<>();
    private ArrayList<StructLocation> Locations = new ArrayList<>();

    private List<String> listMarshallingBin = new ArrayList<>();

    /**
     * Selected location id; 0 means no valid selection, or "All" when the by-order button sends
     * it.
     */
    private int mLocationid = 0;

    /**
     * PickByDel and OrderList come from preferences and PickByRoute from the Routeheadids extra;
     * together they choose which screen opens next.
     */
    private boolean PickByDel = false;
    private boolean PickByRoute = false;
    private boolean OrderList = false;
    private boolean mByOrder = false;
    private boolean mFromLoading = false;

    private String mRouteheadids = "";

    private boolean PickToMarshalling = false;
    /**
     * Chosen marshalling bin name; it is cleared when the checkbox is unchecked, so the next
     * screen then receives an empty MarshallBin.
     */
    private String mMarshallBin = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sop_pick_by_location);

        // Without extras, mRouteheadids keeps its empty initial value, so the route check below
        // still evaluates to false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCompany = extras.getInt("mCompany");
            mDepot = extras.getString("mDepot");
            mURL = extras.getString("mURL");
            mDSN = extras.getString("mDSN");
            mByOrder = extras.getBoolean("ByOrder", false);
            mFromLoading = extras.getBoolean("FromLoading", false);
            mRouteheadids = extras.getString("Routeheadids", "");

        }

        mUsernum = Common.getUsernum();

        mContext = this;

        mLocationid = 0;

        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);

        SystemLogging = sharedpreferences.getBoolean("system_logging", false);

        PickByDel = sharedpreferences.getBoolean("pick_by_delivery", false);
        OrderList = sharedpreferences.getBoolean("select_orders_from_list", false);

        // Any non-empty route header id string turns on route picking, which later skips the
        // delivery-method screen.
        if (!mRouteheadids.equals("")){
            PickByRoute = true;
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        db = new Database(this);

        editLocation = (EditText) findViewById(R.id.edit_location);
        spinLocation = (Spinner) findViewById(R.id.spinner_location);
        btnOK = (Button) findViewById(R.id.btn_ok);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        layoutMarshalling = (LinearLayout) findViewById(R.id.layout_marshall);
        layoutMarshallingBins = (LinearLayout) findViewById(R.id.layout_marshall_bin);
        spinMarshallBin = (Spinner) findViewById(R.id.spinner_marshall_bin);
        checkMarshalling = (CheckBox) findViewById(R.id.check_marshall);

        // By-order mode takes a typed location, and its button reads "All" because pressing it
        // submits location 0 instead of the typed one.
        if (mByOrder) {
            editLocation.setVisibility(View.VISIBLE);
            spinLocation.setVisibility(View.GONE);
            btnOK.setText("All");
        } else {
            spinLocation.setVisibility(View.VISIBLE);
            editLocation.setVisibility(View.GONE);
            btnOK.setText("Ok");
        }

        if (mFromLoading){
            txtTitle.setText("Load by Location");
        }

        // getFeatures must run before the PickToMarshalling test below, and LoadLocations must
        // fill Locations before any listener looks up ids in it.
        getStockCompanyDepot();
        getFeatures();
        LoadLocations();

        // Bins are fetched only when the feature is on and the screen is not in loading mode;
        // otherwise both marshalling layouts stay hidden.
        if (PickToMarshalling && !mFromLoading) {
            loadMarshallingBins();
        }
        else {
            layoutMarshalling.setVisibility(View.GONE);
            layoutMarshallingBins.setVisibility(View.GONE);
        }

        progressBar1  = (ProgressBar) findViewById(R.id.progressBar1);

        editLocation.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only key-down is handled, so one Enter or Tab press from a keyboard or scanner
                // runs the lookup once rather than twice.
                if (((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB)) && (event.getAction() == KeyEvent.ACTION_DOWN)){

                    if (mLoading)
                        return false;

                    editLocation.setText(editLocation.getText().toString());

                    if (!editLocation.getText().toString().equals("") && !mLoading) {

                        //Look for location
                        mLocationid = 0;

                        // Exact, case-sensitive name match over every location; with duplicate
                        // names the last match wins. For example, typing "A1" where
                        // Locations.get(3) has that name and id 17 gives mLocationid 17 and then
                        // UpdateLocation(0).
                        for (int i = 0; i < Locations.size(); i++)
                        {
                            if (Locations.get(i).getName().equals(editLocation.getText().toString())) {
                                mLocationid = Locations.get(i).getLocationID();
                            }
                        }

                        // No match leaves mLocationid at 0, so the field is cleared and refocused
                        // for another attempt.
                        if (mLocationid == 0){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(), "Invalid location", Toast.LENGTH_LONG).show();

                                    editLocation.setText("");
                                    progressBar1.setVisibility(View.GONE);
                                    setFieldsEnabled(true);

                                    editLocation.requestFocus();
                                }
                            });
                        }
                        else {
                            UpdateLocation(0);
                        }
                    }

                    // The keyboard is hidden whether or not the lookup succeeded, and returning
                    // true consumes the key so focus does not move on.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editLocation.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                }
                return false;
            }
        });

        spinLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Uses the selected position to index Locations directly, relying on listLocation
                // being built in the same order; an empty name maps to 0.
                if (!spinLocation.getSelectedItem().toString().equals(""))
                    mLocationid = Locations.get(spinLocation.getSelectedItemPosition()).getLocationID();
                else
                    mLocationid = 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                mLocationid = 0;
            }
        });

        // Checking the box only reveals the bin spinner; mMarshallBin is set later by the
        // spinner's own listener.
        checkMarshalling.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    layoutMarshallingBins.setVisibility(View.VISIBLE);
                }
                else {
                    layoutMarshallingBins.setVisibility(View.GONE);
                    mMarshallBin = "";
                }
            }
        });

        spinMarshallBin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (!spinMarshallBin.getSelectedItem().toString().equals("")) {
                    mMarshallBin = spinMarshallBin.getSelectedItem().toString();
                }
                else {
                    mMarshallBin = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // In by-order mode the button ignores any typed text and starts the add-user update for
        // location 0. In other modes it moves on directly, without the server update.
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mByOrder) {
                    mLocationid = 0;
                    UpdateLocation(0);
                }
                else {

                    // A negative position means the spinner has no selection, which happens for
                    // example when no locations were loaded.
                    if (spinLocation.getSelectedItemPosition() < 0 ){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "Please select location", Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    //From loading
                    if (mFromLoading){
                        openSOPLoading();
                    }
                    else {
                        //Select by delivery
                        if (PickByDel && OrderList && !PickByRoute) {
                            openSelectDeliveryMethods();
                        } else if (OrderList) {
                            openOrderList();
                        } else {
                            openPicking();
                        }
                    }
                }

            }
        });

        if (mByOrder) {
            editLocation.requestFocus();
        }
        else{
            spinLocation.requestFocus();
        }
    }

    /**
     * Closes the Database opened in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null)
            db.closeDB();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back finishes without calling UpdateLocation(1), so the user number is removed from
     * user_picking only on the onActivityResult path.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private void ClearScreen(){
        editLocation.setText("");
    }

    private void setFieldsEnabled(boolean enabled){

        editLocation.setEnabled(enabled);
        spinLocation.setEnabled(enabled);
        btnOK.setEnabled(enabled);
    }

    /**
     * A stock company of 0 or an empty stock depot falls back to the activity's own value. For
     * example, stockcompany 0 and stockdepot "D2" give mStockCompany = mCompany and mStockDepot =
     * "D2".
     */
    private void getStockCompanyDepot(){

        Integer StockCompany;
        String StockDepot;

        HashMap<String, Object> map = db.getStockCompanyDepot(mCompany, mDepot);

        StockCompany = (Integer)map.get("stockcompany");
        StockDepot = (String) map.get("stockdepot");

        if (StockCompany != 0){
            mStockCompany = StockCompany;
        }
        else {
            mStockCompany = mCompany;
        }

        if (!StockDepot.equals("")){
            mStockDepot = StockDepot;
        }
        else {
            mStockDepot = mDepot;
        }
    }

    /**
     * Only turns PickToMarshalling on, when feature 542 is active for mCompany; the field starts
     * false, so a single call decides it.
     */
    private void getFeatures() {

        if (db.isFeatureActive(mCompany, 542))
            PickToMarshalling = true;

    }

    /**
     * Replaces Locations with the database list and rebuilds listLocation in the same order,
     * keeping the spinner positions aligned with the location ids.
     */
    private void LoadLocations(){

        listLocation.clear();

        Locations = (ArrayList<StructLocation>) db.getAllLocations(mCompany, mDepot);
        for (int i = 0; i < Locations.size(); i++){
            listLocation.add(String.valueOf(Locations.get(i).getName()));
        }

        ArrayAdapter adapter2 = new ArrayAdapter(getBaseContext(), R.layout.spinner_item, listLocation);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinLocation.setAdapter(adapter2);

    }

    /**
     * iRemove 0 starts AddLocationUser; any other value starts RemoveLocationUser. Both threads
     * use the name "LockOrder".
     */
    private void UpdateLocation(int iRemove){

        Common.InterruptThread(thread);

        if (iRemove == 0){
            thread = new Thread(null, AddLocationUser, "LockOrder");
        }
        else {
            thread = new Thread(null, RemoveLocationUser, "LockOrder");
        }

        thread.start();
    }

    /**
     * Runs off the UI thread, so every widget change is posted with runOnUiThread.
     */
    private Runnable AddLocationUser = new Runnable() {
        @Override
        public void run() {

            mLoading = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setFieldsEnabled(false);
                    progressBar1.setVisibility(View.VISIBLE);
                }
            });

            WebService ws = new WebService();

            String result = ws.checkStatus(mURL, mDSN);

            // Only a status of "0" proceeds to the update; any other result shows the connection
            // error toast.
            if (result.equals("0")) {

                // Appends the user number to user_picking only when the array does not already
                // contain it, so repeating the call adds no duplicate entry.
                String sql = "SELECT TRUE; UPDATE location SET user_picking = ARRAY_APPEND(user_picking, " + Common.getUsernum() + ") WHERE locationid = " + mLocationid + " AND NOT user_picking @> ARRAY[" + Common.getUsernum() + "];";

                ws.runSQL(mURL, mDSN, sql);

                // Builds the log text from the location name, falling back to the id string if no
                // location matches, and to "All" when the id is 0.
                String locLocation = String.valueOf(mLocationid);

                if (mLocationid == 0)
                    locLocation = "All";
                else {
                    for (int i = 0; i < Locations.size(); i++){
                        if (Locations.get(i).getLocationID() == mLocationid)
                            locLocation = Locations.get(i).getName();
                    }
                }



                String sqlComment = "Location Picking started via Android - " + locLocation;

                // Writes a syslog entry with event number 64 and the location id as text, marking
                // the start of location picking.
                ws.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "SOP", 64, String.valueOf(mLocationid), sqlComment);

            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // The next screen opens even when the status check failed, chosen by the same rule as
            // the OK button.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressBar1.setVisibility(View.INVISIBLE);

                    if (PickByDel && OrderList && !PickByRoute) {
                        openSelectDeliveryMethods();
                    } else if (OrderList) {
                        openOrderList();
                    }
                    else {
                        openPicking();
                    }
                    }
            });

            mLoading = false;
        }
    };

    /**
     * Mirror of AddLocationUser: it removes the user number only when the array contains it and
     * logs event number 65. It always finishes the activity afterwards, even on a connection
     * error.
     */
    private Runnable RemoveLocationUser = new Runnable() {
        @Override
        public void run() {

            mLoading = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setFieldsEnabled(false);
                    progressBar1.setVisibility(View.VISIBLE);
                }
            });

            WebService ws = new WebService();

            String result = ws.checkStatus(mURL, mDSN);

            if (result.equals("0")) {

                String sql = "SELECT TRUE; UPDATE location SET user_picking = ARRAY_REMOVE(user_picking, " + Common.getUsernum() + ") WHERE locationid = " + mLocationid  + " AND user_picking @> ARRAY[" + Common.getUsernum() + "];";

                ws.runSQL(mURL, mDSN, sql);

                String locLocation = String.valueOf(mLocationid);

                if (mLocationid == 0)
                    locLocation = "All";
                else {
                    for (int i = 0; i < Locations.size(); i++){
                        if (Locations.get(i).getLocationID() == mLocationid)
                            locLocation = Locations.get(i).getName();
                    }
                }

                String sqlComment = "Location Picking finished via Android - " + locLocation;

                ws.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "SOP", 65, String.valueOf(mLocationid), sqlComment);

            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
                    }
                });
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressBar1.setVisibility(View.INVISIBLE);
                    finish();
                }
            });

            mLoading = false;
        }
    };

    /**
     * If Common.InterruptThread returns false, no bin load starts and listMarshallingBin stays
     * empty.
     */
    public void loadMarshallingBins(){

        if (Common.InterruptThread(thread)) {
            thread = new Thread(null, LoadMarshallingBins, "Listen");
            thread.start();
        }
    }

    private Runnable LoadMarshallingBins = new Runnable() {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar1.setVisibility(View.VISIBLE);
                    setFieldsEnabled(false);
                }
            });

            WebService ws = new WebService();

            //Full site search - no stockcompany / stock depot
            String sql = "SELECT bin FROM bins WHERE live_flag = 6 AND company = " + String.valueOf(mCompany) + " AND depot = " + Common.DBStr(mDepot) + " ORDER BY pick_sequence, bin;";

            String result = ws.checkStatus(mURL, mDSN);

            if (result.equals("0")) {

                NodeList nl = ws.runSQL(mURL, mDSN, sql);

                // A null or empty result hides both marshalling layouts, so no bin can be chosen.
                if (nl == null || nl.getLength() == 0){

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setFieldsEnabled(true);
                            layoutMarshalling.setVisibility(View.GONE);
                            layoutMarshallingBins.setVisibility(View.GONE);
                        }
                    });
                }
                else {

                    // Only element nodes are read. Bins are appended without clearing the list,
                    // which works because onCreate is the only caller.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node nod = nl.item(i);
                        if (nod.getNodeType() == Node.ELEMENT_NODE) {
                            Element elem = (Element) nod;

                            String bin = ws.GetNode(elem, "bin");

                            listMarshallingBin.add(bin);
                        }
                    }
                }
            }

            // The adapter is set even when the list is empty. A non-empty list shows the checkbox
            // row but keeps the bin row hidden until the box is checked. If the status check
            // failed, only the progress bar and the field enabling change here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ArrayAdapter adapter2 = new ArrayAdapter(getBaseContext(), R.layout.spinner_item, listMarshallingBin);
                    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinMarshallBin.setAdapter(adapter2);

                    if (listMarshallingBin.size() > 0){
                        layoutMarshalling.setVisibility(View.VISIBLE);
                        layoutMarshallingBins.setVisibility(View.GONE);
                    }

                    progressBar1.setVisibility(View.GONE);
                    setFieldsEnabled(true);
                }
            });
        }
    };

    /**
     * Assigned in onCreate alongside the other views, before its listener is attached.
     */
    Spinner spinMarshallBin;

    /**
     * Company and depot are taken from Common rather than mCompany and mDepot. MarshallBin is
     * added only when the feature is on, and request code 1 returns through onActivityResult.
     */
    private void openPicking(){

        Intent pickList = new Intent(mContext, SOPPickOrder.class);
        pickList.putExtra("mURL", mURL);
        pickList.putExtra("mDSN", mDSN);
        pickList.putExtra("mCompany", Common.getCompany());
        pickList.putExtra("mDepot", Common.getDepot());
        pickList.putExtra("DiscrepancyChecking", false);
        pickList.putExtra("PriorityPicking", false);
        pickList.putExtra("PickLocation", mLocationid);
        pickList.putExtra("LocationByOrder", mByOrder);
        pickList.putExtra("Routeheadids", mRouteheadids);
        if (PickToMarshalling){
            pickList.putExtra("MarshallBin", mMarshallBin);
        }

        startActivityForResult(pickList, 1);

    }

    /**
     * Routeheadids is not passed because this screen is reached only when PickByRoute is false.
     */
    private void openSelectDeliveryMethods(){

        Intent i = new Intent(mContext, SOPPickSelectDelivery.class);
        i.putExtra("mURL", mURL);
        i.putExtra("mDSN", mDSN);
        i.putExtra("mCompany", Common.getCompany());
        i.putExtra("mDepot", Common.getDepot());
        i.putExtra("DiscrepancyChecking", false);
        i.putExtra("PriorityPicking", false);
        i.putExtra("PickLocation", mLocationid);
        i.putExtra("LocationByOrder", mByOrder);
        if (PickToMarshalling){
            i.putExtra("MarshallBin", mMarshallBin);
        }
        startActivityForResult(i, 1);

    }

    private void openOrderList(){

        Intent i = new Intent(mContext, SOPPickSelectOrders.class);
        i.putExtra("mURL", mURL);
        i.putExtra("mDSN", mDSN);
        i.putExtra("mCompany", Common.getCompany());
        i.putExtra("mDepot", Common.getDepot());
        i.putExtra("DiscrepancyChecking", false);
        i.putExtra("PriorityPicking", false);
        i.putExtra("PickLocation", mLocationid);
        i.putExtra("LocationByOrder", mByOrder);
        i.putExtra("Routeheadids", mRouteheadids);
        if (PickToMarshalling){
            i.putExtra("MarshallBin", mMarshallBin);
        }
        startActivityForResult(i, 1);

    }

    /**
     * Uses request code 2, which onActivityResult does not act on, so this activity stays open
     * after loading returns.
     */
    private void openSOPLoading(){

        Intent i = new Intent(mContext, SOPLoadingSelect.class);
        i.putExtra("mURL", mURL);
        i.putExtra("mDSN", mDSN);
        i.putExtra("mCompany", Common.getCompany());
        i.putExtra("mDepot", Common.getDepot());
        i.putExtra("LoadLocation", mLocationid);
        startActivityForResult(i, 2);

    }

    /**
     * resultCode is not checked. Any return from the picking, order-list or delivery screens
     * (request code 1) in by-order mode removes the user from the location, and that thread then
     * finishes the activity. In other modes the activity finishes only when Common.getUsernum() is
     * 0; otherwise it stays open so another location can be chosen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1){ //Picking
            if (mByOrder){
                UpdateLocation(1);
            }
            else {
                if (Common.getUsernum() == 0) {
                    finish();
                }
            }

        }
    }
}
