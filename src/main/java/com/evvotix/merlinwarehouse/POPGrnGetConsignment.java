/*
 * Looks up a goods-received consignment by its batch number through a web service, shows its
 * supplier, then opens a line-receiving screen for it. Pressing Done, Next, Enter or Tab in the
 * consignment field starts LoadConsignment on a worker thread. That thread runs getConsignment and
 * then CheckRemainingMethod, and hands the results back to the UI thread through runOnUiThread,
 * ending in LoadValues. The OK button calls beginReceipt, which validates the audit fields, gets a
 * batch reference in LoadBatchref and starts POPGrnLine or POPGrnLineList depending on barcode
 * mode. Background and UI code share Pophead, Status, LastID and mBatch, and every job started
 * through workerThread is first passed to Common.InterruptThread.
 */
package com.evvotix.merlinwarehouse;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class POPGrnGetConsignment extends Activity {

    /**
     * Built in onCreate once the company is known; it adds user audit inputs to layoutAuditFields,
     * checks them in beginReceipt, and its GetUserFields result is passed to the line screens as
     * the "auditheader" extra.
     */
    private POPGRNAuditFields GRNAuditFields;
    private LinearLayout layoutAuditFields;

    private LinearLayout layoutDate;

    private Context mContext;
    /**
     * One handle reused by the load, batch reference, unlock, completion and barcode-settings
     * jobs; each starter passes the current thread to Common.InterruptThread before replacing it,
     * so only the newest job is held here.
     */
    Thread workerThread;
    /**
     * Used only by GetAllBins, so loading the bin lists does not replace the job held in
     * workerThread.
     */
    Thread secondWorkerThread;
    private String mURL;
    private String mDSN;
    /**
     * Defaults of 1 and "01" remain only if LoadWebServiceSettings finds no settings record.
     */
    private Integer mCompany = 1;
    private String mDepot = "01";
    /**
     * Resolved in getStockCompanyDepot, falling back to mCompany and mDepot when the database
     * gives 0 or an empty depot.
     */
    private int mStockCompany;
    private String mStockDepot;
    /**
     * Captured once in onCreate, so every receipt started from this screen instance sends the same
     * "grndate" and "batchdate" extras.
     */
    private String mCurrentDate;
    private String mCurrentTime;
    private Integer mUsernum = 1;
    /**
     * Upper-cased text of the consignment field; getConsignment parses it as an integer batch
     * number.
     */
    private String Consignment = "";
    /**
     * Code from the last checkStatus call. "0" is treated as success, while LoadValues turns "54"
     * and "14" into specific messages and anything else into a connection error.
     */
    private String Status = "";
    /**
     * Empty until LoadBatchref allocates one. It is then reused for later receipts, stays on
     * screen after clearScreen, and makes confirmComplete ask before leaving.
     */
    private String mBatch = "";
    /**
     * Starts true and is only overwritten when the lines-remaining call runs, so a failed status
     * check keeps the previous value.
     */
    private boolean LinesRemain = true;
    /**
     * Set in onCreate when the local database reports bin validation for the stock company and
     * depot, and passed on to the line screens.
     */
    private boolean mBinValidation = false;
    /**
     * Read from preferences; it decides whether LoadBatchref opens POPGrnLine or POPGrnLineList.
     */
    private boolean BarcodeMode;
    private boolean SystemLogging;
    ProgressBar pBar;
    private Database db;
    /**
     * Parallel lists filled by getAllBins, where index i of mBinsBarcodes holds the barcode for
     * bin i of mBins.
     */
    private ArrayList<String> mBins;
    private ArrayList<String> mBinsBarcodes;
    TextView txtNoPhotos;
    ImageButton imgPhoto;
    private String LastConsignment = "";
    /**
     * Keyfield of the consignment whose lock status must be reset to 0 when the screen moves on; a
     * non-zero value drives the release in getConsignment, onActivityResult and
     * UnlockConsignment1.
     */
    private int LastID = 0;
    /**
     * Raw comma-separated setting, split in getBarcodeSettings into mBarcodeCompany and
     * mBarcodeDepot.
     */
    private String mBarcodeSettings;
    private int mBarcodeCompany;
    private String mBarcodeDepot;
    /**
     * Default bin typed by the user, upper-cased and sent to the line screens as "defaultbin".
     */
    private String mBin = "";
    private String mRef;
    private String mAuditHeader = "";
    private TextView txtBin;
    private EditText editBin;
    /**
     * Header row of the loaded consignment. It is replaced with a fresh object in clearScreen and
     * getConsignment, and a keyfield of 0 is treated as "nothing loaded".
     */
    StructPophead Pophead;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_grn_get_order);

        getIntent().getExtras();

        mContext = this;

        db = new Database(this);

        // Must run before getStockCompanyDepot, because it sets mCompany and mDepot, which that
        // lookup uses.
        LoadWebServiceSettings();
        getStockCompanyDepot();

        layoutAuditFields = (LinearLayout) findViewById(R.id.layout_audit);

        // Created after the settings load so that it gets the resolved company.
        GRNAuditFields = new POPGRNAuditFields(this, mCompany, 1);
        GRNAuditFields.AddUserFields(layoutAuditFields);

        // Day/month/year for the GRN date and a full timestamp for the batch date, both taken from
        // the device clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        mCurrentDate = dateFormat.format(Calendar.getInstance().getTime());
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mCurrentTime = dateFormat.format(Calendar.getInstance().getTime());

        mBins = new ArrayList<String>();

        Pophead = new StructPophead();

        pBar = (ProgressBar) findViewById(R.id.progressBar1);

        // Reuses the order-lookup layout, so the label is changed to read "Consignment".
        TextView txtOrderDate = (TextView) findViewById(R.id.txt_order);
        txtOrderDate.setText("Consignment");

        layoutDate = (LinearLayout) findViewById(R.id.layout_date);
        // Date and photo controls from the shared layout are not used for consignments and are
        // hidden.
        layoutDate.setVisibility(View.GONE);

        txtNoPhotos = (TextView) findViewById(R.id.txt_no_photos);
        imgPhoto = (ImageButton) findViewById(R.id.image_photo);
        txtNoPhotos.setVisibility(View.GONE);
        imgPhoto.setVisibility(View.GONE);

        txtBin = (TextView) findViewById(R.id.txt_bin);
        editBin = (EditText) findViewById(R.id.edit_bin);

        // The default bin row is shown because openGRNLine and openGRNLineList read it.
        txtBin.setVisibility(View.VISIBLE);
        editBin.setVisibility(View.VISIBLE);

        EditText conNo = (EditText) findViewById(R.id.edit_order_no);
        conNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only these actions or keys start a lookup; any other action returns false so the
                // default editor handling continues.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) ||
                        (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (keyEvent.getKeyCode() == KeyEvent.KEYCODE_TAB))
                {
                    // Stored upper-case before the lookup so that later log entries use the same
                    // text.
                    Consignment = textView.getText().toString().toUpperCase();

                    //attempt to hide keyboard
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                    GetConsignmentDetails();
                    handled = true;
                }
                return handled;
            }
        });

        // Up navigation is routed through confirmComplete in onOptionsItemSelected, the same as
        // the back key.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences are read before GetBarcodeSettings starts, and the barcode job falls back to
        // the stock company and depot resolved above.
        BarcodeMode = sharedPrefs.getBoolean("barcode_enabled", false);
        SystemLogging = sharedPrefs.getBoolean("system_logging", false);
        GetBarcodeSettings();

        // Any non-zero value from the database turns bin validation on.
        if (db.getBinvalidation(mStockCompany, mStockDepot) != 0)
            mBinValidation = true;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Runs on every return to the screen, including after a line screen closes, so a
        // consignment must be entered again while mBatch is kept.
        clearScreen();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; it goes through the completion prompt whenever a batch
        // exists.
        confirmComplete();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_grn_get_order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action-bar home button behaves the same as back.
            case android.R.id.home:
                confirmComplete();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Example: if the database gives stockcompany 0 and stockdepot "", the result is mCompany (say
     * 1) and mDepot (say "01").
     */
    private void getStockCompanyDepot() {
        HashMap<String, Object> stockcompanydepot = db.getStockCompanyDepot(mCompany, mDepot);
        int stockcompany = (int) stockcompanydepot.get("stockcompany");
        String stockdepot = (String) stockcompanydepot.get("stockdepot");

        if (stockcompany != 0) mStockCompany = stockcompany;
        else mStockCompany = mCompany;

        if (!stockdepot.equals("")) mStockDepot = stockdepot;
        else mStockDepot = mDepot;
    }

    /**
     * Resets Pophead and every supplier field and leaves focus in the consignment field for the
     * next scan. The batch label keeps showing mBatch.
     */
    private void clearScreen() {

        Pophead = new StructPophead();

        TextView invName = (TextView) findViewById(R.id.txt_supplier_name);
        TextView invAdd1 = (TextView) findViewById(R.id.txt_supplier_add1);
        TextView invAdd2 = (TextView) findViewById(R.id.txt_supplier_add2);
        TextView invCity = (TextView) findViewById(R.id.txt_supplier_city);
        TextView invCounty = (TextView) findViewById(R.id.txt_supplier_county);
        TextView invCountry = (TextView) findViewById(R.id.txt_supplier_country);
        TextView invPostcode = (TextView) findViewById(R.id.txt_supplier_postcode);
        EditText suppRef = (EditText) findViewById(R.id.edit_supplier_ref);
        EditText conNo = (EditText) findViewById(R.id.edit_order_no);
        TextView batch = (TextView) findViewById(R.id.txt_batch_ref);

        invName.setText("");
        invAdd1.setText("");
        invAdd2.setText("");
        invCity.setText("");
        invCounty.setText("");
        invCountry.setText("");
        invPostcode.setText("");
        suppRef.setText("");
        editBin.setText("");
        conNo.setText("");
        batch.setText(mBatch);

        GRNAuditFields.ResetUserFields(layoutAuditFields);

        conNo.requestFocus();
    }

    /**
     * Reads the URL and DSN from the first settings record. With no record they stay null and
     * company and depot keep their defaults.
     */
    private void LoadWebServiceSettings() {
        //get settings from preferences
        PreferenceManager.getDefaultSharedPreferences(this);

        //get settings from database
        Cursor cursor = db.settingsGetRecord();

        if (cursor.moveToFirst()) {
            mURL = cursor.getString(0);
            mDSN = cursor.getString(1);
            // Company and depot come from Common rather than the cursor.
            mCompany = Common.getCompany();
            mDepot = Common.getDepot();
        }

        //get username num
        mUsernum = Common.getUsernum();
        cursor.close();
    }

    /**
     * An empty consignment does nothing; otherwise the lookup runs off the UI thread because it
     * makes network calls.
     */
    private void GetConsignmentDetails() {

        if(!Consignment.equals("")) {
            Common.InterruptThread(workerThread);
            workerThread = new Thread(null, LoadConsignment, "Load");
            workerThread.start();
        }
    }

    /**
     * Runs on the worker thread. It first releases the previous consignment, then stores the
     * service status in Status, rebuilds Pophead and fills it from a single-row SQL query.
     */
    private void getConsignment() {

        if(LastID != 0) {
            WebService webservice = new WebService();

            String status = webservice.checkStatus(mURL, mDSN);
            if (status.equals("0")) {
                // Pophead still holds the previous consignment here, because it is only replaced
                // further down, so this resets that consignment's lock.
                webservice.setPOPConsignmentLockStatus(mURL, mDSN, Pophead.getKeyfield(), 0);
            }

            // Cleared even when the status check failed and the unlock call was skipped.
            LastID = 0;
        }

        WebService webservice = new WebService();
        // Stored in the field so that CheckRemainingMethod and LoadValues can report the outcome
        // later on the UI thread.
        Status = webservice.checkStatus(mURL, mDSN);

        Pophead = new StructPophead();

        //field name constants
        final String FLD_KEY = "keyfield";
        final String FLD_INV_NAME = "name";
        final String FLD_INV_ADD1 = "add1";
        final String FLD_INV_ADD2 = "add2";
        final String FLD_INV_CITY = "city";
        final String FLD_INV_COUNTY = "county";
        final String FLD_INV_COUNTRY = "country";
        final String FLD_INV_POSTCODE = "postcode";
        final String FLD_REF = "batch";
        final String FLD_FLAG_LOCK = "flag_lock";
        final String FLD_SUPPLIER_REF = "supplier_ref";

        // Non-numeric input gives 0, for example "ABC" becomes 0 and "00123" becomes 123; the
        // query then looks for that batch number.
        int convalue;
        try
        {
            convalue = Integer.parseInt(Consignment);
        }
        catch(Exception ex)
        {
            convalue = 0;
        }

        // With any status other than "0", Pophead stays fresh and CheckRemainingMethod goes down
        // its not-loaded path.
        if(Status.equals("0")) {
            //run query
            String SQL;
            SQL = "SELECT p.popconsignmentheadid AS keyfield, s.account, s.name, s.add1, s.add2, s.city, s.county, s.country, s.postcode, p.batch, p.flag_lock, p.supplier_ref ";
            SQL = SQL + "FROM popconsignmenthead p ";
            SQL = SQL + "INNER JOIN supplier s ON p.company = s.company AND p.supplier = s.account ";
            // The filter uses company, depot and the parsed batch number, with LIMIT 1, so at most
            // one header is returned; the depot is passed through Common.DBStr.
            SQL = SQL + "WHERE p.company = " + mCompany + " AND p.depot = " + Common.DBStr(mDepot) + " AND p.batch = " + convalue + " LIMIT 1;";

            NodeList nl = webservice.runSQL(mURL, mDSN, SQL);
            // Each element node overwrites every Pophead field, so with LIMIT 1 the result is that
            // single row.
            for(int i = 0; i < nl.getLength(); i++) {
                Node nNode = nl.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    Pophead.setKeyfield(new Integer(webservice.GetNode(eElement, FLD_KEY)));
                    Pophead.setInvName(webservice.GetNode(eElement, FLD_INV_NAME));
                    Pophead.setInvAdd1(webservice.GetNode(eElement, FLD_INV_ADD1));
                    Pophead.setInvAdd2(webservice.GetNode(eElement, FLD_INV_ADD2));
                    Pophead.setInvCity(webservice.GetNode(eElement, FLD_INV_CITY));
                    Pophead.setInvCounty(webservice.GetNode(eElement, FLD_INV_COUNTY));
                    Pophead.setInvCountry(webservice.GetNode(eElement, FLD_INV_COUNTRY));
                    Pophead.setInvPostcode(webservice.GetNode(eElement, FLD_INV_POSTCODE));
                    Pophead.setRef(webservice.GetNode(eElement, FLD_REF));
                    Pophead.setFlagLock(new Integer(webservice.GetNode(eElement, FLD_FLAG_LOCK)));
                    Pophead.setSupplierRef(webservice.GetNode(eElement, FLD_SUPPLIER_REF));
                }
            }
        }

    }

    /**
     * Runs on the UI thread. With a keyfield it records LastID, shows the supplier and moves focus
     * to the supplier reference; otherwise it shows a message chosen from Status.
     */
    private void LoadValues() {
        if (Status.equals("0")) {
            if(Pophead.getKeyfield() != 0) {

                LastID = Pophead.getKeyfield();

                TextView invName = (TextView) findViewById(R.id.txt_supplier_name);
                TextView invAdd1 = (TextView) findViewById(R.id.txt_supplier_add1);
                TextView invAdd2 = (TextView) findViewById(R.id.txt_supplier_add2);
                TextView invCity = (TextView) findViewById(R.id.txt_supplier_city);
                TextView invCounty = (TextView) findViewById(R.id.txt_supplier_county);
                TextView invCountry = (TextView) findViewById(R.id.txt_supplier_country);
                TextView invPostcode = (TextView) findViewById(R.id.txt_supplier_postcode);

                invName.setText(Pophead.getInvName());
                invAdd1.setText(Pophead.getInvAdd1());
                invAdd2.setText(Pophead.getInvAdd2());
                invCity.setText(Pophead.getInvCity());
                invCounty.setText(Pophead.getInvCounty());
                invCountry.setText(Pophead.getInvCountry());
                invPostcode.setText(Pophead.getInvPostcode());

                EditText suppRef = (EditText) findViewById(R.id.edit_supplier_ref);
                suppRef.setText(Pophead.getSupplierRef());

                suppRef.requestFocus();

            } else {
                Toast.makeText(this, "Consignment not found", Toast.LENGTH_LONG).show();
                clearScreen();
            }
        } else if (Status.equals("54")) {
            Toast.makeText(this, "Feature not enabled", Toast.LENGTH_LONG).show();
        } else if (Status.equals("14")) {
            Toast.makeText(this, "Version mismatch", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Unable to connect to web service", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used to lock input while a background job runs; each job's final runOnUiThread block turns
     * input back on.
     */
    private void setFieldsEnabled(boolean flag) {
        EditText suppRef = (EditText) findViewById(R.id.edit_supplier_ref);
        EditText conNo = (EditText) findViewById(R.id.edit_order_no);
        Button btnOk = (Button) findViewById(R.id.btn_ok);

        suppRef.setEnabled(flag);
        conNo.setEnabled(flag);
        editBin.setEnabled(flag);
        layoutAuditFields.setEnabled(flag);
        btnOk.setEnabled(flag);
    }

    /**
     * Button handler, since it takes a View. Nothing starts unless a consignment with a non-zero
     * keyfield is loaded.
     */
    public void beginReceipt(View view){

        EditText suppRef = (EditText) findViewById(R.id.edit_supplier_ref);

        if (Pophead.getKeyfield() != 0) {

            //validate user fields
            if (GRNAuditFields.UserFields != null && GRNAuditFields.UserFields.size() > 0) {
                String error = GRNAuditFields.ValidateUserFields(layoutAuditFields);
                if (!error.equals("")) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            //start web service call
            if (Common.InterruptThread(workerThread)) {
                workerThread = new Thread(null, LoadBatchref, "Load");
                workerThread.start();
            }

        } else {
            Toast.makeText(this, "No oconsignment loaded", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks the web service for the next POP control value and builds the reference, for example
     * "57" becomes "PGRN00000057".
     */
    private void getBatchRef() {
        WebService webserv = new WebService();

        Status = webserv.checkStatus(mURL, mDSN);
        // If the status is not "0", mBatch stays empty, and LoadBatchref reports that as a
        // connection failure.
        if (Status.equals("0")) {
            mBatch = webserv.SyscontrolIncrementValue(mURL, mDSN, mCompany, mUsernum, mDepot, "POP", 2);
            mBatch = "PGRN" + padLeft(mBatch, 8);
        }
    }

    /**
     * Collects the supplier reference, the upper-cased default bin and the audit header, then
     * opens the single-line receiving screen with request code 1, which onActivityResult checks.
     */
    private void openGRNLine() {

        EditText suppRef = (EditText) findViewById(R.id.edit_supplier_ref);
        mRef = suppRef.getText().toString();
        mBin = editBin.getText().toString().toUpperCase();

        mAuditHeader = GRNAuditFields.GetUserFields(layoutAuditFields, "");

        Intent intent = new Intent(this, POPGrnLine.class);
        intent.putExtra("mBatch", mBatch);
        intent.putExtra("mSuppRef", mRef);
        intent.putExtra("mKeyfield", Pophead.getKeyfield());
        // An empty part is passed in.
        intent.putExtra("mPart", "");
        intent.putExtra("stockcompany", mStockCompany);
        intent.putExtra("stockdepot", mStockDepot);
        intent.putExtra("barcodecompany", mBarcodeCompany);
        intent.putExtra("barcodedepot", mBarcodeDepot);
        intent.putExtra("binValidation", mBinValidation);
        intent.putExtra("PO", Pophead.getOrder());
        intent.putExtra("mode", 1);
        intent.putExtra("grndate", mCurrentDate);
        intent.putExtra("batchdate", mCurrentTime);
        intent.putExtra("defaultbin", mBin);
        intent.putExtra("auditheader", mAuditHeader);
        startActivityForResult(intent, 1);

    }

    /**
     * Same extras as openGRNLine except "mPart", but it opens the list screen instead.
     */
    private void openGRNLineList() {

        EditText suppRef = (EditText) findViewById(R.id.edit_supplier_ref);
        mRef = suppRef.getText().toString();
        mBin = editBin.getText().toString().toUpperCase();

        mAuditHeader = GRNAuditFields.GetUserFields(layoutAuditFields, "");

        Intent intent = new Intent(this, POPGrnLineList.class);
        intent.putExtra("mBatch", mBatch);
        intent.putExtra("mSuppRef", mRef);
        intent.putExtra("mKeyfield", Pophead.getKeyfield());
        intent.putExtra("stockcompany", mStockCompany);
        intent.putExtra("stockdepot", mStockDepot);
        intent.putExtra("barcodecompany", mBarcodeCompany);
        intent.putExtra("barcodedepot", mBarcodeDepot);
        intent.putExtra("binValidation", mBinValidation);
        intent.putExtra("PO", Pophead.getOrder());
        intent.putExtra("mode", 1);
        intent.putExtra("grndate", mCurrentDate);
        intent.putExtra("batchdate", mCurrentTime);
        intent.putExtra("defaultbin", mBin);
        intent.putExtra("auditheader", mAuditHeader);
        startActivityForResult(intent, 1);

    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent intent) {
        super.onActivityResult(requestcode, resultcode, intent);

        // Only a successful return with data and a recorded LastID releases the consignment, and
        // that happens in the background.
        if(requestcode == 1 && resultcode == RESULT_OK && intent != null)
        {
            if(LastID != 0) {
                if (Common.InterruptThread(workerThread)) {
                    workerThread = new Thread(null, UnlockConsignment2, "unlock");
                    workerThread.start();
                }
            }
        }
    }

    /**
     * Pads with leading zeros to width n, for example ("abc", 5) gives "00abc"; strings already n
     * or longer are returned unchanged.
     */
    private String padLeft(String s, int n) {
        StringBuilder str = new StringBuilder();
        int pad = n - s.length();
        while (pad > 0) {
            str.append('0');
            --pad;
        }

        str.append(s);
        return str.toString();
    }

    /**
     * Order matters: getConsignment fills Pophead and Status, and CheckRemainingMethod then reads
     * both to decide what the UI shows.
     */
    private Runnable LoadConsignment = new Runnable() {
        public void run() {

            //activity indicator
            runOnUiThread(new Runnable() {
                public void run() {
                    setFieldsEnabled(false);
                    pBar.setVisibility(ProgressBar.VISIBLE);
                }
            });

            //get consignment
            getConsignment();

            //check remaining lines
            CheckRemainingMethod();

            //method completed
            runOnUiThread(new Runnable() {
                public void run() {
                    pBar.setVisibility(ProgressBar.INVISIBLE);
                    setFieldsEnabled(true);
                }
            });
        }
    };

    /**
     * Started from onDestroy to release the last consignment after the screen is gone.
     */
    private Runnable UnlockConsignment1 = new Runnable() {
        public void run() {

            WebService webservice = new WebService();
            webservice.setPOPConsignmentLockStatus(mURL, mDSN, LastID, 0);
            LastID = 0;
        }
    };

    /**
     * Started after a line screen returns OK. LastID and LastConsignment are cleared only inside
     * the logging branch, so without logging LastID keeps its value.
     */
    private Runnable UnlockConsignment2 = new Runnable() {
        public void run() {

            WebService webservice = new WebService();
            webservice.setPOPConsignmentLockStatus(mURL, mDSN, LastID, 0);

            //system logging
            if (SystemLogging && !Consignment.equals("")) {
                webservice.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "POP", 33, Consignment, "Consignment GRN finished via Android");
                LastConsignment = "";
                LastID = 0;
            }
        }
    };

    /**
     * Runs on the worker thread. A batch reference is requested only once per screen instance, and
     * later receipts reuse it.
     */
    private Runnable LoadBatchref = new Runnable() {
        public void run() {

            //activity indicator
            runOnUiThread(new Runnable() {
                public void run() {
                    pBar.setVisibility(ProgressBar.VISIBLE);
                    setFieldsEnabled(false);
                }
            });

            //get batch ref
            if (mBatch.equals(""))
                getBatchRef();

            // Still empty means the status check or allocation failed, so the fields are
            // re-enabled and no line screen opens.
            if (mBatch.equals("")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "Unable to connect to Web Service", Toast.LENGTH_LONG).show();
                        pBar.setVisibility(ProgressBar.INVISIBLE);
                        setFieldsEnabled(true);
                    }
                });
                return;
            }

            //system logging
            if (SystemLogging) {
                WebService webservice = new WebService();
                String status = webservice.checkStatus(mURL, mDSN);
                if (status.equals("0"))
                    webservice.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "POP", 33, Pophead.getRef(), "Consignment GRN started via Android");
            }

            //method completed
            runOnUiThread(new Runnable() {
                public void run() {
                    pBar.setVisibility(ProgressBar.INVISIBLE);
                    setFieldsEnabled(true);
                }
            });

            // Recorded so that a later OK result or onDestroy releases this consignment.
            LastID = Pophead.getKeyfield();

            //open grn line
            if (BarcodeMode) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        openGRNLine();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        openGRNLineList();
                    }
                });
            }
        }
    };

    /**
     * Runs on the worker thread after getConsignment. It checks the lock flag first, then whether
     * a header was found, and only then asks the service whether any lines remain.
     */
    private void CheckRemainingMethod() {

        //activity indicator
        runOnUiThread(new Runnable() {
            public void run() {
                pBar.setVisibility(ProgressBar.VISIBLE);
                setFieldsEnabled(false);
            }
        });

        // A consignment with a lock flag above 0 is refused and the form is cleared.
        if(Pophead.getFlagLock() > 0) {

            //show error and clear screen
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, "Consignment is locked", Toast.LENGTH_LONG).show();
                    pBar.setVisibility(ProgressBar.INVISIBLE);
                    clearScreen();
                    setFieldsEnabled(true);
                }
            });

            return;
        }

        // No header loaded. A "0" status means the number was not found; any other status goes to
        // LoadValues, which shows the matching service message.
        if(Pophead.getKeyfield() == 0) {

            //show error and clear screen
            runOnUiThread(new Runnable() {
                public void run() {
                    if (Status.equals("0"))
                        Toast.makeText(mContext, "Consignment Not Found", Toast.LENGTH_LONG).show();
                    else
                        LoadValues();
                    pBar.setVisibility(ProgressBar.INVISIBLE);
                    clearScreen();
                    setFieldsEnabled(true);
                }
            });

            return;
        }

        WebService webservice = new WebService();
        String status = webservice.checkStatus(mURL, mDSN);

        // LinesRemain is only updated when the service is reachable.
        if(status.equals("0")) {

            //run method service
            LinesRemain = webservice.POPGRNConsignmentLinesRemaining(mURL, mDSN, mCompany, Pophead.getKeyfield());

        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, "Unable to connect to Web Service", Toast.LENGTH_LONG).show();
                }
            });
        }

        //method finish
        runOnUiThread(new Runnable() {
            public void run() {

                // No lines left resets the form for a new consignment; otherwise the supplier
                // details are displayed.
                if (!LinesRemain) {
                    Toast.makeText(mContext, "No Lines Remaining", Toast.LENGTH_LONG).show();
                    clearScreen();

                    EditText conNo = (EditText) findViewById(R.id.edit_order_no);
                    conNo.setEnabled(true);
                    conNo.requestFocus();
                } else {
                    LoadValues();
                }

                pBar.setVisibility(ProgressBar.INVISIBLE);
                setFieldsEnabled(true);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The release runs on a new thread only when Common.InterruptThread returns true, and it
        // uses whatever LastID holds at that moment.
        if(Common.InterruptThread(workerThread)) {
            workerThread = new Thread(null, UnlockConsignment1, "unlock");
            workerThread.start();
        }

        if(db != null) {
            db.closeDB();
        }
    }

    /**
     * With no batch started the screen simply closes. Otherwise OK marks the batch complete and
     * Cancel keeps the screen open.
     */
    private void confirmComplete() {

        if (!mBatch.equals("")) {
            final String title = "GRN";
            final String msg = "Are you sure you want to complete this receipt?";

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //complete
                    MarkComplete();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //cancel exit
                    dialog.cancel();
                }
            });

            builder.show();
        }
        else
            finish();
    }

    /**
     * Replaces whatever job workerThread holds with the Complete job.
     */
    private void MarkComplete() {
        //start web service call
        Common.InterruptThread(workerThread);
        workerThread = new Thread(null, Complete, "Listen");
        workerThread.start();
    }

    /**
     * A running bin load is interrupted first, and a new getAllBins thread is always started.
     */
    private void GetAllBins() {
        //kill any already running thread
        if(secondWorkerThread != null && secondWorkerThread.isAlive())
            secondWorkerThread.interrupt();
        {
            //start web service call
            secondWorkerThread = new Thread(null, getAllBins, "getAllBins");
            secondWorkerThread.start();
        }
    }

    /**
     * Marks the batch complete when the service status is "0". The last UI block calls finish
     * whether or not that call was made.
     */
    private Runnable Complete = new Runnable() {
        public void run() {

            //activity indicator
            runOnUiThread(new Runnable() {
                public void run() {
                    pBar.setVisibility(ProgressBar.VISIBLE);
                    setFieldsEnabled(false);
                }
            });

            WebService webservice = new WebService();

            String status = webservice.checkStatus(mURL, mDSN);

            if (status.equals("0")) {
                webservice.POPGRNMarkComplete(mURL, mDSN, mBatch);
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "Unable to connect to Web Service", Toast.LENGTH_LONG).show();
                    }
                });
            }

            //method completed
            runOnUiThread(new Runnable() {
                public void run() {
                    pBar.setVisibility(ProgressBar.INVISIBLE);
                    setFieldsEnabled(true);
                    finish();
                }
            });
        }
    };

    /**
     * Both lists are cleared and refilled together only when the status is "0", which keeps their
     * indexes paired.
     */
    private Runnable getAllBins = new Runnable() {
        public void run() {

            WebService webservice = new WebService();
            String status = webservice.checkStatus(mURL, mDSN);

            if(status.equals("0")) {
                if (mBins == null) mBins = new ArrayList<String>();
                mBins.clear();
                if (mBinsBarcodes == null) mBinsBarcodes = new ArrayList<String>();
                mBinsBarcodes.clear();

                //webservice
                List<Pair<String, String>> webservicebins = webservice.GetAllBinsWithBarcode(mURL, mDSN, mStockCompany, mStockDepot);

                for (int i = 0; i < webservicebins.size(); i++) {
                    mBins.add(webservicebins.get(i).first);
                    mBinsBarcodes.add(webservicebins.get(i).second);
                }
            }
        }
    };

    /**
     * Parses "company,depot" from the stock setting, for example "2,05" gives company 2 and depot
     * "05". A 0 or empty part falls back to the stock company or depot.
     */
    private Runnable getBarcodeSettings = new Runnable() {
        public void run() {

            WebService webservice = new WebService();
            String status = webservice.checkStatus(mURL, mDSN);

            if(status.equals("0")) {

                mBarcodeSettings = webservice.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 22);
                String params[] = mBarcodeSettings.split(",");

                mBarcodeCompany = mStockCompany;
                mBarcodeDepot = mStockDepot;

                if(params.length > 0) {
                    if(!params[0].equals("")) {
                        mBarcodeCompany = Integer.valueOf(params[0]);
                        if(mBarcodeCompany == 0) mBarcodeCompany = mStockCompany;
                    }
                    if(params.length > 1 && !params[1].equals("")) {
                        mBarcodeDepot = params[1].trim();
                        if(mBarcodeDepot.equals("0")) mBarcodeDepot = mStockDepot;
                    }

                }
            }
        }
    };

    /**
     * Started from onCreate on workerThread, so a consignment lookup started right away replaces
     * this job in that handle.
     */
    private void GetBarcodeSettings() {

        Common.InterruptThread(workerThread);
        //start web service call
        workerThread = new Thread(null, getBarcodeSettings, "getBarcodeSettings");
        workerThread.start();
    }

}
