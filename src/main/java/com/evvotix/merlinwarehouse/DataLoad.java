/*
 * Downloads reference data from a web service into the local database on a background thread,
 * while the screen shows stage text and a progress bar. onResume starts run() on a new thread
 * unless this instance already has a live worker or the "thread_active" preference is set. run
 * checks the service status, stores the build version and WMS flag in Common, then calls eight
 * loaders in a fixed order. Each loader clears its local table, pages through a remote SQL query
 * 2000 rows at a time and inserts each row. run records an outcome in Status and calls finish();
 * onDestroy then resets the preference and shows a toast for that outcome.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Silences deprecation warnings for the no-argument Handler constructor and the Integer
 * constructors used throughout the loaders.
 */
@SuppressWarnings("deprecation")

public class DataLoad extends Activity implements Runnable {

    /**
     * mURL and mDSN are passed unchanged to every WebService call in run, getCount and the
     * loaders.
     */
    private String mURL, mDSN, mDepot, Orders = "";
    /**
     * Filled from intent extras in onCreate; Bundle.getInt yields 0 when a key is missing.
     */
    private Integer mCompany, mCustomerid, mType, mStockid;

    private Handler h;

    /**
     * Mirrors the "thread_active" preference; onResume reads the stored value and will not start a
     * load while it is true.
     */
    private boolean mThreadActive = false;
    private Thread currentThread;

    private SharedPreferences mPrefs;

    /**
     * Total shown in each "Stage n of m" message; run sets it to 8 before the first loader posts
     * any text.
     */
    private int Stages = 0;

    /**
     * Outcome read by onDestroy: 0 shows no toast, 1 is a failed status check or any exception, 2
     * is success, 3 is status "54", 4 is status "14".
     */
    private int Status = 0;

    TextView textView1;
    ProgressBar progressBar1;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread and may touch the TextView; stages 1 to 3 send their text through it from the
     * worker thread.
     */
    private Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextView tv = (TextView) findViewById(R.id.textView1);
            // msg.obj must not be null; every sender sets it to the stage string.
            tv.setText(msg.obj.toString());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_load);
        //Keeps the device from sleeping when the activity has been idle.

        //Prevent the screen for sleeping
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get the message from the intent
        Bundle extras = getIntent().getExtras();
        // Without extras, mURL and mDSN stay null and are passed as null to the WebService calls.
        if(extras != null)
        {
            mURL = extras.getString("mURL");
            mDSN = extras.getString("mDSN");
            mCompany = extras.getInt("mCompany");
            mDepot = extras.getString("mDepot");
            mCustomerid = extras.getInt("mCustomerid");
            mType =  extras.getInt("mType");
            mStockid = extras.getInt("mStockid");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Same "DataLoad" preference file that run and onDestroy write.
        mPrefs = getSharedPreferences("DataLoad", MODE_PRIVATE);
        mThreadActive = mPrefs.getBoolean("thread_active", false);

        textView1 =  (TextView)findViewById(R.id.textView1);
        progressBar1 =   (ProgressBar)findViewById(R.id.progressBar2);

        // Reopening the screen while the worker is still alive does not start a second load,
        // because the isAlive check fails.
        if (!mThreadActive && (currentThread == null || !currentThread.isAlive()))
        {
            h = new Handler();
            currentThread = new Thread(this);
            currentThread.start();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        SharedPreferences.Editor ed;
        // The flag is cleared on every destroy, whatever the outcome, so the next time the screen
        // opens a fresh load can start.
        mPrefs = getSharedPreferences("DataLoad", MODE_PRIVATE);

        //Remember that thread has stopped
        ed = mPrefs.edit();
        ed.putBoolean("thread_active", false);
        ed.commit();

        // run sets Status before calling finish(), so by the time onDestroy runs the value
        // reflects the finished load.
        if (Status == 1)
            Toast.makeText(this, "Unable to connect to web service.", Toast.LENGTH_LONG) .show();
        else if (Status == 2)
            Toast.makeText(this, "Data successfully loaded.", Toast.LENGTH_LONG) .show();
        else if (Status == 3)
            Toast.makeText(this, "Feature not enabled, please contact support.", Toast.LENGTH_LONG) .show();
        else if (Status == 4)
            Toast.makeText(this, "Version mismatch, please contact support.", Toast.LENGTH_LONG) .show();
            
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs on the worker thread started in onResume. Opens the local Database, asks the service
     * for a status code, and only on "0" runs the loaders; every exit path sets Status and calls
     * finish(), and the finally block closes the database.
     */
    public void run() {
        WebService oWebservice;
        String strCount;
        Database DB;
        DB = null;

        // Only the field is set here; the preference is written false after a successful load and
        // again in onDestroy.
        mThreadActive = true;

        try {
            DB = new Database(this);
            oWebservice = new WebService();

            // The returned code selects the branch: "0" loads data, "54" gives Status 3, "14"
            // gives Status 4, and any other string gives Status 1.
            strCount = oWebservice.checkStatus(mURL, mDSN);

            if (strCount.equals("0"))
            {
               // Stored before any loader runs, because loadUsers chooses its column list from
               // Common.getBuildVersion.
               Common.setBuildVersion(Common.ToDouble(oWebservice.getBuildVersion(mURL, mDSN)));

                // WMS is enabled in Common only when ValidateFeature returns exactly "0".
                if (oWebservice.ValidateFeature(mURL, mDSN, "WMS").equals("0"))
                {
                    Common.setWMSEnabled(true);
                }
                else
                {
                    Common.setWMSEnabled(false);
                }

                Stages = 8;

                // Each loader clears its own table before fetching, so a failure partway leaves
                // the earlier tables reloaded, the failing table partly filled and the later ones
                // untouched. Features are refreshed in stage 4, before stage 5 calls
                // DB.isFeatureActive.
                loadUsers(oWebservice, DB, 1);
                loadCompanies(oWebservice, DB, 2);
                loadDepots(oWebservice, DB, 3);
                loadFeatureList(oWebservice, DB, 4);
                loadDeliveryMethods(oWebservice, DB, 5);
                loadLocations(oWebservice, DB, 6);
                loadCombos(oWebservice, DB, 7);
                loadUserFields(oWebservice, DB, 8);

                //Stop handler messages
                threadHandler.removeCallbacksAndMessages(null);

                //Return from thread cleanly restore defaults
                mThreadActive = false;
                //Remember that thread has stopped
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putBoolean("thread_active", mThreadActive);
                ed.commit();

                // Set before finish so that onDestroy shows the success toast.
                Status = 2;
                finish();

            }
            else if (strCount.equals("54"))
            {
                Status = 3;
                finish();
            }
            else if (strCount.equals("14"))
            {
                Status = 4;
                finish();
            }
            else
            {
                Status = 1;
                finish();
            }
        } catch (Exception e) {
            // Any exception, including a NumberFormatException from a non-numeric field parsed
            // with new Integer in a loader, ends here with Status 1.
            Status = 1;
            finish();
        } finally {
            // DB stays null when the Database constructor throws, so closeDB is only called on an
            // opened database.
            if (DB !=null) {
                DB.closeDB();
            }
        }
    }

    /**
     * Prepends "SELECT count(*) as cnt " to the FROM clause passed in, reads cnt from the first
     * row and returns at least 100. Callers divide the result by 100 to get a progress step; for
     * example, 1234 rows gives a step of 12, while 40 rows is raised to 100 and gives a step of 1.
     */
    private Integer getCount(String SQL, WebService oWebservice, Database DB)
    {
        NodeList ds;
        Integer lngCount = 0;

        ds = oWebservice.runSQL(mURL, mDSN, "SELECT count(*) as cnt " + SQL);

        if (ds.getLength() >= 0) {
            Node nNode = ds.item(0);
            // An empty result has no first item, so lngCount stays 0 and is then raised to 100.
            if (nNode != null)
            {
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;

                    lngCount = new Integer(oWebservice.GetNode(eElement, "cnt"));
                }
            }
        }
        // The floor keeps lngCount / 100 at 1 or more, so the modulo in loadCombos and
        // loadUserFields never divides by zero.
        if (lngCount < 100)
        {
            lngCount = 100;
        }
        return lngCount;
    }

    /**
     * Stage text goes through threadHandler. The local sysuser data is cleared first, then every
     * remote user row is inserted page by page.
     */
    private void loadUsers(WebService oWebservice, Database DB, int intStage)
    {
        NodeList ds;
        Integer lngCurrent, lngBlock = 2000;
        String SQL;
        int intCount;
        int intThreshold;

        Message m;
        m = Message.obtain(threadHandler);
        m.obj = "Loading users ... " + System.getProperty("line.separator") + System.getProperty("line.separator") + "Stage " + intStage + " of " + Stages;
        threadHandler.sendMessage(m);

        progressBar1.setProgress(0);

        DB.clearSysuser();

        lngCurrent = 0;
        // intCount is fixed at 100, so intCount / 100 is 1 and the progress bar advances on every
        // row.
        intCount = 100;

        // lngBlock starts at 2000 only so the loop is entered; it repeats while a page returns
        // exactly 2000 element rows. With 4500 rows, queries at offsets 0, 2000 and 4000 return
        // 2000, 2000 and 500; with exactly 4000 rows, a third query returns 0 and ends the loop.
        while (lngBlock == 2000)
        {
            SQL = "SELECT usernum, name, passwd, company, flag_adminuser, reset_date, '' as android_access FROM sysuser limit 2000 offset " + Common.DBInt(lngCurrent) + ";";
            // Only a build version of exactly 152, or 153 and above, reads the real android_access
            // column; otherwise an empty literal under the same alias keeps the row shape for
            // GetNode.
            if (Common.getBuildVersion() == 152 || Common.getBuildVersion() >= 153)
            {
                SQL = "SELECT usernum, name, passwd, company, flag_adminuser, reset_date, android_access FROM sysuser limit 2000 offset " + Common.DBInt(lngCurrent) + ";";
            }

            ds = oWebservice.runSQL(mURL, mDSN, SQL);

            lngBlock = 0;
            // intThreshold restarts on every page, so the progress modulo counts rows within the
            // current page.
            intThreshold = 0;

            for (int i = 0; i < ds.getLength(); i++) {
                Node nNode = ds.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    if (intThreshold % (new Integer(intCount / 100)) == 0)
                    {
                        progressBar1.incrementProgressBy(1);
                    }

                    // Only reset_date exactly equal to "18991230" stores 0; any other value,
                    // including an empty one, stores 1.
                    boolean PasswordChangeRequired = true;

                    String TestDate = oWebservice.GetNode(eElement, "reset_date");
                    if (TestDate.equals("18991230"))
                    {
                       PasswordChangeRequired = false;
                    }

                    Integer lngUsernum = new Integer(oWebservice.GetNode(eElement, "usernum"));

                    String Name = oWebservice.GetNode(eElement, "name");

                    String Password = oWebservice.GetNode(eElement, "passwd");

                    Integer lngCompany = new Integer(oWebservice.GetNode(eElement, "company"));

                    Integer flag_admin = new Integer(oWebservice.GetNode(eElement, "flag_adminuser"));
                    String lngAndroidAccess = oWebservice.GetNode(eElement, "android_access");

                    DB.userInsert(lngUsernum, Name, Password, lngCompany, flag_admin, PasswordChangeRequired ? 1 : 0, lngAndroidAccess);

                    // Only element nodes are counted, so the offset advances by the number of rows
                    // actually inserted.
                    lngBlock += 1;
                    intThreshold += 1;
                }
            }
            lngCurrent += lngBlock;
        }
    }

    /**
     * Same paging as loadUsers over companyaddress; company and serial are parsed with new
     * Integer, so a non-numeric value aborts the whole load with Status 1.
     */
    private void loadCompanies(WebService oWebservice, Database DB, int intStage)
    {
        NodeList ds;
        Integer lngCurrent, lngBlock = 2000;
        String SQL;
        int intCount;
        int intThreshold;

        Message m;
        m = Message.obtain(threadHandler);
        m.obj = "Loading companies ... " + System.getProperty("line.separator") + System.getProperty("line.separator") + "Stage " + intStage + " of " + Stages;
        threadHandler.sendMessage(m);

        progressBar1.setProgress(0);

        DB.clearCompanyaddress();

        lngCurrent = 0;
        intCount = 100;

        while (lngBlock == 2000)
        {
            SQL = "SELECT name, add1, add2, city, county, postcode, company, serial FROM companyaddress limit 2000 offset " + Common.DBInt(lngCurrent) + ";";
            ds = oWebservice.runSQL(mURL, mDSN, SQL);

            lngBlock = 0;
            intThreshold = 0;

            for (int i = 0; i < ds.getLength(); i++) {
                Node nNode = ds.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    if (intThreshold % (new Integer(intCount / 100)) == 0)
                    {
                        progressBar1.incrementProgressBy(1);
                    }

                    String name = oWebservice.GetNode(eElement, "name");
                    String add1 = oWebservice.GetNode(eElement, "add1");
                    String add2 = oWebservice.GetNode(eElement, "add2");
                    String city = oWebservice.GetNode(eElement, "city");
                    String county = oWebservice.GetNode(eElement, "county");
                    String postcode = oWebservice.GetNode(eElement, "postcode");
                    Integer lngCompany = new Integer(oWebservice.GetNode(eElement, "company"));
                    Integer lngSerial = new Integer(oWebservice.GetNode(eElement, "serial"));

                    DB.companyInsert(name, add1, add2, city, county, postcode, lngCompany, lngSerial);

                    lngBlock += 1;
                    intThreshold += 1;
                }
            }
            lngCurrent += lngBlock;
        }
    }

    /**
     * Same paging over depot; the depot code stays a string, while company and flag_bins must
     * parse as integers.
     */
    private void loadDepots(WebService oWebservice, Database DB, int intStage)
    {
        NodeList ds;
        Integer lngCurrent, lngBlock = 2000;
        String SQL;
        int intCount;
        int intThreshold;

        Message m;
        m = Message.obtain(threadHandler);
        m.obj = "Loading depots ... " + System.getProperty("line.separator") + System.getProperty("line.separator") + "Stage " + intStage + " of " + Stages;
        threadHandler.sendMessage(m);

        progressBar1.setProgress(0);

        DB.clearDepot();

        lngCurrent = 0;
        intCount = 100;

        while (lngBlock == 2000)
        {
            SQL = "SELECT depot, company, name, add1, add2, city, county, postcode, flag_bins FROM depot limit 2000 offset " + Common.DBInt(lngCurrent) + ";";
            ds = oWebservice.runSQL(mURL, mDSN, SQL);

            lngBlock = 0;
            intThreshold = 0;

            for (int i = 0; i < ds.getLength(); i++) {
                Node nNode = ds.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    if (intThreshold % (new Integer(intCount / 100)) == 0)
                    {
                        progressBar1.incrementProgressBy(1);
                    }

                    String depot = oWebservice.GetNode(eElement, "depot");
                    Integer lngCompany = new Integer(oWebservice.GetNode(eElement, "company"));
                    String name = oWebservice.GetNode(eElement, "name");
                    String add1 = oWebservice.GetNode(eElement, "add1");
                    String add2 = oWebservice.GetNode(eElement, "add2");
                    String city = oWebservice.GetNode(eElement, "city");
                    String county = oWebservice.GetNode(eElement, "county");
                    String postcode = oWebservice.GetNode(eElement, "postcode");
                    Integer flag_bins = new Integer(oWebservice.GetNode(eElement, "flag_bins"));

                    DB.depotInsert(depot, lngCompany, name, add1, add2, city, county, postcode, flag_bins);

                    lngBlock += 1;
                    intThreshold += 1;
                }
            }
            lngCurrent += lngBlock;
        }
    }

    /**
     * Stage text is posted with textView1.post instead of threadHandler; both routes run the
     * update on the UI thread.
     */
    private void loadDeliveryMethods(WebService oWebservice, Database DB, int intStage)
    {
        NodeList ds;
        Integer lngCurrent, lngBlock = 2000;
        String SQL;
        int intCount;
        int intThreshold;


        textView1.post(new Runnable() {
            @Override
            public void run() {
                textView1.setText("Loading delivery methods ... " + System.getProperty("line.separator") + System.getProperty("line.separator") + "Stage " + intStage + " of " + Stages);
            }
        });

        progressBar1.setProgress(0);

        DB.clearDelivery();

        lngCurrent = 0;
        intCount = 100;

        while (lngBlock == 2000)
        {
            // The query is rebuilt on each page. When feature 470 is active for
            // Common.getCompany(), the real flag_priority_picking column is read; otherwise every
            // row gets the constant 0.
            if (DB.isFeatureActive(Common.getCompany(), 470))
            {
                SQL = "SELECT deliveryid, company, code, name, flag_priority_picking";
            }
            else
            {
                SQL = "SELECT deliveryid, company, code, name, 0 AS flag_priority_picking";
            }
            if (DB.isFeatureActive(Common.getCompany(), 274))
            {
                // flag_loading is 1 when notes contains {LOADING} or {PICKLABELS}, matched without
                // regard to case through ILIKE; when feature 274 is inactive, every row gets 0.
                SQL += ", CASE WHEN (notes ILIKE '%{LOADING}%' OR notes ILIKE '%{PICKLABELS}%') THEN 1 ELSE 0 END AS flag_loading";
            }
            else
            {
                SQL += ", 0 AS flag_loading";
            }
            SQL += " FROM delivery limit 2000 offset " + Common.DBInt(lngCurrent) + ";";
            ds = oWebservice.runSQL(mURL, mDSN, SQL);

            lngBlock = 0;
            intThreshold = 0;

            for (int i = 0; i < ds.getLength(); i++) {
                Node nNode = ds.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    if (intThreshold % (new Integer(intCount / 100)) == 0)
                    {
                        progressBar1.incrementProgressBy(1);
                    }

                    Integer deliveryid = new Integer(oWebservice.GetNode(eElement, "deliveryid"));
                    Integer lngCompany = new Integer(oWebservice.GetNode(eElement, "company"));
                    // code is parsed as an Integer, so a delivery code that is not numeric throws
                    // and ends the load with Status 1.
                    Integer Code = new Integer(oWebservice.GetNode(eElement, "code"));
                    String Name = oWebservice.GetNode(eElement, "name");
                    Integer flag_priority_picking = new Integer(oWebservice.GetNode(eElement, "flag_priority_picking"));
                    Integer flag_loading = new Integer(oWebservice.GetNode(eElement, "flag_loading"));

                    DB.deliveryInsert(deliveryid, lngCompany, Code, Name, flag_priority_picking, flag_loading);

                    lngBlock += 1;
                    intThreshold += 1;
                }
            }
            lngCurrent += lngBlock;
        }
    }

    /**
     * Loads stock locations joined to their depot, so each row carries the depot's company and
     * depot code instead of the depot id.
     */
    private void loadLocations(WebService oWebservice, Database DB, int intStage)
    {
        NodeList ds;
        Integer lngCurrent, lngBlock = 2000;
        String SQL;
        int intCount;
        int intThreshold;

        textView1.post(new Runnable() {
            @Override
            public void run() {
                textView1.setText("Loading stock locations ... " + System.getProperty("line.separator") + System.getProperty("line.separator") + "Stage " + intStage + " of " + Stages);
            }
        });

        progressBar1.setProgress(0);

        DB.clearLocation();

        lngCurrent = 0;
        intCount = 100;

        while (lngBlock == 2000)
        {
            // The CASE turns the boolean isdefault into 1 or 0 so it parses as an Integer. ORDER
            // BY pick_sequence, name fixes the row order across pages, so successive offsets
            // continue from where the previous page ended.
            SQL = "SELECT l.locationid, d.company, d.depot, l.name, CASE WHEN l.isdefault = TRUE THEN 1 ELSE 0 END AS isdefault, l.pick_sequence FROM location l INNER JOIN depot d ON l.depotid = d.depotid ORDER BY l.pick_sequence, l.name limit 2000 offset " + Common.DBInt(lngCurrent) + ";";
            ds = oWebservice.runSQL(mURL, mDSN, SQL);

            lngBlock = 0;
            intThreshold = 0;

            for (int i = 0; i < ds.getLength(); i++) {
                Node nNode = ds.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    if (intThreshold % (new Integer(intCount / 100)) == 0)
                    {
                        progressBar1.incrementProgressBy(1);
                    }

                    Integer locationid = new Integer(oWebservice.GetNode(eElement, "locationid"));
                    Integer lngCompany = new Integer(oWebservice.GetNode(eElement, "company"));
                    String depot = oWebservice.GetNode(eElement, "depot");
                    String name = oWebservice.GetNode(eElement, "name");
                    Integer isdefault = new Integer(oWebservice.GetNode(eElement, "isdefault"));
                    Integer pick_sequence = new Integer(oWebservice.GetNode(eElement, "pick_sequence"));

                    DB.locationInsert(locationid, lngCompany, depot, name, isdefault, pick_sequence);

                    lngBlock += 1;
                    intThreshold += 1;
                }
            }
            lngCurrent += lngBlock;
        }
    }

    /**
     * Rebuilds the local feature list that stage 5 consults through DB.isFeatureActive.
     */
    private void loadFeatureList(WebService oWebservice, Database DB, int intStage)
    {
        NodeList ds;
        Integer lngCurrent, lngBlock = 2000;
        String SQL;
        int intCount;
        int intThreshold;

        textView1.post(new Runnable() {
            @Override
            public void run() {
                textView1.setText("Loading features ... " + System.getProperty("line.separator") + System.getProperty("line.separator") + "Stage " + intStage + " of " + Stages);
            }
        });

        progressBar1.setProgress(0);

        DB.clearFeatureList();

        lngCurrent = 0;
        intCount = 100;

        while (lngBlock == 2000)
        {
            // The join keeps a feature for a company when the feature's serials array contains
            // that company's serial (the @> containment test); DISTINCT ON keeps one row per
            // feature id and company.
            SQL = "SELECT DISTINCT ON (f.id, f.company) f.id, f.description, f.company FROM feature_list f INNER JOIN companyaddress c ON f.serials @> ARRAY[c.serial] limit 2000 offset " + Common.DBInt(lngCurrent) + ";";
            ds = oWebservice.runSQL(mURL, mDSN, SQL);

            lngBlock = 0;
            intThreshold = 0;

            for (int i = 0; i < ds.getLength(); i++) {
                Node nNode = ds.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    if (intThreshold % (new Integer(intCount / 100)) == 0)
                    {
                        progressBar1.incrementProgressBy(1);
                    }

                    Integer id = new Integer(oWebservice.GetNode(eElement, "id"));
                    String description = oWebservice.GetNode(eElement, "description");
                    Integer lngCompany = new Integer(oWebservice.GetNode(eElement, "company"));


                    DB.featureListInsert(id, description, lngCompany);

                    lngBlock += 1;
                    intThreshold += 1;
                }
            }
            lngCurrent += lngBlock;
        }
    }

    /**
     * Loads only the combo rows whose comboid is in the fixed list. Unlike the earlier loaders, it
     * counts them first with getCount so the progress step scales with the data.
     */
    private void loadCombos(WebService oWebservice, Database DB, int intStage)
    {
        NodeList ds;
        Integer lngCurrent, lngBlock = 2000, lngCount;
        String SQL;
        int intThreshold;

        textView1.post(new Runnable() {
            @Override
            public void run() {
                textView1.setText("Loading combos ... " + System.getProperty("line.separator") + System.getProperty("line.separator") + "Stage " + intStage + " of " + Stages);
            }
        });

        progressBar1.setProgress(0);

        DB.comboDelete();

        lngCurrent = 0;
        lngBlock = 2000;

        // The WHERE clause must match the one in the page query below, or the progress step will
        // not fit the rows fetched.
        lngCount = getCount("FROM combo where comboid in (238, 239, 303, 243, 202)", oWebservice, DB);

        lngCurrent = 0;

        while (lngBlock == 2000)
        {
            SQL = "SELECT company,comboid,item,text,itemdata,combo_value,seq,combo_id from combo where comboid in (238, 239, 303, 243, 202) limit 2000 offset " + Common.DBInt(lngCurrent) + ";";
            ds = oWebservice.runSQL(mURL, mDSN, SQL);

            lngBlock = 0;
            intThreshold = 0;

            // A null result skips the page; lngBlock stays 0, so the loop ends there.
            if (ds != null)
            {
                for (int i = 0; i < ds.getLength(); i++) {
                    Node nNode = ds.item(i);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                        Element eElement = (Element) nNode;

                        // Example: with 1234 matching rows the step is 12, so the bar advances on
                        // rows 0, 12, 24 and so on within each page.
                        if (intThreshold % (new Integer(lngCount / 100)) == 0)
                        {
                            progressBar1.incrementProgressBy(1);
                        }

                        DB.comboInsert(new Integer(oWebservice.GetNode(eElement, "company")), new Integer(oWebservice.GetNode(eElement, "comboid")), new Integer(oWebservice.GetNode(eElement, "item")), oWebservice.GetNode(eElement, "text"), oWebservice.GetNode(eElement, "itemdata"), oWebservice.GetNode(eElement, "combo_value"), new Integer(oWebservice.GetNode(eElement, "seq")), new Integer(oWebservice.GetNode(eElement, "combo_id")));

                        lngBlock += 1;
                        intThreshold += 1;
                    }
                }
            }
            lngCurrent += lngBlock;
        }
    }

    /**
     * Loads the user-field definitions for the popgrnaudit table. Their attributes are held as XML
     * in the properties column and are split into columns on the server.
     */
    private void loadUserFields(WebService oWebservice, Database DB, int intStage)
    {
        NodeList ds;
        Integer lngCurrent, lngBlock = 2000, lngCount;
        String SQL;
        int intThreshold;

        textView1.post(new Runnable() {
            @Override
            public void run() {
                textView1.setText("Loading user fields ... " + System.getProperty("line.separator") + System.getProperty("line.separator") + "Stage " + intStage + " of " + Stages);
            }
        });

        progressBar1.setProgress(0);

        DB.userFieldsDelete();

        lngCurrent = 0;
        lngBlock = 2000;

        lngCount = getCount("FROM userfields where tablename IN ('popgrnaudit')", oWebservice, DB);

        lngCurrent = 0;

        while (lngBlock == 2000)
        {
            // Each attribute is the first text node at its xpath inside properties cast to xml; an
            // absent element yields NULL, and level alone defaults to '0' through COALESCE.
            SQL = "SELECT userfieldsid, company, tablename, fieldname, index, (xpath('/field/type/text()', properties::xml))[1]::TEXT AS type, (xpath('/field/size/text()', properties::xml))[1]::TEXT AS size, ";
            SQL += "(xpath('/field/dp/text()', properties::xml))[1]::TEXT AS dp, (xpath('/field/defaultval/text()', properties::xml))[1]::TEXT AS default_value, ";
            SQL += "(xpath('/field/desc/text()', properties::xml))[1]::TEXT AS label, (xpath('/field/required/text()', properties::xml))[1]::TEXT AS required, (xpath('/field/validation/text()', properties::xml))[1]::TEXT AS validation, ";
            SQL += "COALESCE((xpath('/field/level/text()', properties::xml))[1]::TEXT, '0') AS level FROM userfields WHERE tablename IN ('popgrnaudit') ORDER BY tablename, index, fieldname limit 2000 offset " + Common.DBInt(lngCurrent) + ";";
            ds = oWebservice.runSQL(mURL, mDSN, SQL);

            lngBlock = 0;
            intThreshold = 0;

            if (ds != null)
            {
                for (int i = 0; i < ds.getLength(); i++) {
                    Node nNode = ds.item(i);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                        Element eElement = (Element) nNode;

                        // lngCount comes from getCount with the same tablename filter as the page
                        // query, and it is at least 100, so the divisor is at least 1.
                        if (intThreshold % (new Integer(lngCount / 100)) == 0)
                        {
                            progressBar1.incrementProgressBy(1);
                        }

                        int intSize = Common.ToInteger(oWebservice.GetNode(eElement, "size"));
                        String strType = oWebservice.GetNode(eElement, "type");
                        // Maps the server type name to a code: integer 1, numeric 2, date 3,
                        // boolean 4, timestamp with time zone 5; any other name stays 0.
                        int intType = 0;

                        if (strType.equals("integer")) intType = 1;

                        if (strType.equals("numeric")) intType = 2;

                        if (strType.equals("date"))
                        {
                            intType = 3;
                            // Date fields always store size 10, whatever size the properties XML
                            // holds.
                            intSize = 10;
                        }

                        if (strType.equals("boolean")) intType = 4;

                        if (strType.equals("timestamp with time zone")) intType = 5;

                        // These numeric fields are converted with Common.ToInteger rather than new
                        // Integer, unlike the other loaders.
                        DB.userFieldsInsert(Common.ToInteger(oWebservice.GetNode(eElement, "company")), Common.ToInteger(oWebservice.GetNode(eElement, "userfieldsid")), oWebservice.GetNode(eElement, "tablename"), oWebservice.GetNode(eElement, "fieldname"), Common.ToInteger(intType), Common.ToInteger(intSize), Common.ToInteger(oWebservice.GetNode(eElement, "dp")), oWebservice.GetNode(eElement, "default_value"), oWebservice.GetNode(eElement, "label"), Common.ToInteger(oWebservice.GetNode(eElement, "index")),Common.ToInteger(oWebservice.GetNode(eElement, "required")), oWebservice.GetNode(eElement, "validation"), Common.ToInteger(oWebservice.GetNode(eElement, "level")));

                        lngBlock += 1;
                        intThreshold += 1;
                    }
                }
            }
            lngCurrent += lngBlock;
        }
    }

}
