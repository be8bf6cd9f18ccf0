/*
 * Lists the lines still to be received for a purchase order, a consignment or a container, and
 * lets the user receive one line on a detail screen or post all of them at once. onCreate reads
 * the intent extras, loads the web service URL and DSN from the local database, and starts a
 * thread that fetches the dekit flag and the bin lists. Each onResume reloads the list on a
 * background thread, using SQL from linesSql for the current mode, and hands the parsed
 * StructPopdet rows to the adapter on the UI thread. Receive all posts every eligible line through
 * the web service, can log each post, and then reloads the list. When no lines remain, or the user
 * confirms completion, the order number is set as the result and the activity finishes.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class POPGrnLineList extends Activity
{
    /**
     * Local database: created in onCreate, read for the web service settings and the bin
     * validation flag, and closed in onDestroy.
     */
    private  Database db;
    /**
     * Company and user number sent with GRN and syscontrol calls. LoadWebServiceSettings takes the
     * user number from Common every time, but the company only when a settings row exists.
     */
    private Integer mUsernum = 1, mCompany =1;
    /**
     * Key of the record whose lines are listed: the purchase order header in mode 0, the
     * consignment header in mode 1 and the container in mode 2, as the WHERE clauses in linesSql
     * show.
     */
    private int mPopheadKeyfield=0;
    private Button btnReceiveAll;
    private String mDepot="01", mBatch="",mSuppRef ="",mURL, mDSN,mPO="";
    ProgressBar pBar;
    /**
     * listThread runs both the list load and receive all, so starting either one first passes the
     * old thread to Common.InterruptThread.
     */
    Thread  dataThread, listThread;
    private Runnable getData, receiveThread;
    /**
     * Line currently being worked on. A row click sets it before openGRNLine, and the receive all
     * loop sets it before each receiveLine call, which reads its container detail id and sales
     * order.
     */
    StructPopdet Popdet;
    /**
     * Lines shown in the list. The field shares its name with its element type and is replaced as
     * a whole on the UI thread after each load.
     */
    private List<StructPopdet>StructPopdet;
    /**
     * Receipt being posted. receiveAll builds it and receiveLine reads it, so it must be filled
     * before each receiveLine call.
     */
    private StructGRNReceipt GRN;
    /**
     * mBins and mBinsBarcodes are parallel lists: both entries at index i come from the same
     * bin/barcode pair. They stay null until GetData fills them, and it only does so when bin
     * validation is on.
     */
    private ArrayList<String> mBins;
    private ArrayList<String> mBinsBarcodes;
    private boolean AllowBinCreation;
    private boolean SystemLogging;
    private int mStockCompany, mBarcodeCompany;
    private String mStockDepot, mBarcodeDepot;
    private String Status = "";
    private POPGrnLineListAdapter listAdapter;
    private int mMode = 0; //0=Register receipt from the order, 1=Receive from a consignment, 2=Receive from a container
    /**
     * GRN reference taken from a syscontrol increment. It is fetched only while empty, so one
     * reference covers every reload and receipt made on this screen.
     */
    private String mGRNRef = "";
    /**
     * When true, lines that already have plhist rows in the current batch are flagged on load and
     * skipped by receive all. onCreate forces it off in consignment mode.
     */
    private boolean mReceiveAllAlt = false;
    private boolean mShowLineDueDate = false;
    /**
     * Batch date sent with each posted line. It comes from the extras or defaults to the current
     * time in onCreate.
     */
    private String mBatchDate = "";
    private String mGRNDate = "";
    private boolean mBinValidation = false;
    private String mMaxShelfLifeOptions = "";
    private String mDefaultBin="";
    /**
     * Set from a syscontrol value in GetData and copied into every receipt that receive all
     * builds.
     */
    private boolean mDekit = false;
    private String mAuditHeader = "";

    public void onCreate(Bundle savedInstanceState)
    {
        // Extras are read before LoadWebServiceSettings and GetData run, because the data thread
        // needs the stock company and depot.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grn_line_list);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
              mPopheadKeyfield = extras.getInt("mKeyfield");
              // getString without a default returns null when the key is missing, unlike the later
              // reads that supply "" as a default.
              mBatch = extras.getString("mBatch");
              mSuppRef = extras.getString("mSuppRef");
              AllowBinCreation = extras.getBoolean("allowbincreation",false);
              mStockCompany = extras.getInt("stockcompany");
              mStockDepot = extras.getString("stockdepot");
              mStockCompany = extras.getInt("stockcompany");
              mStockDepot = extras.getString("stockdepot");
              mBarcodeCompany = extras.getInt("barcodecompany");
              mBarcodeDepot = extras.getString("barcodedepot");
              mPO = extras.getString("PO","");
              mMode = extras.getInt("mode",0);
              mBatchDate = extras.getString("batchdate","");
              mGRNDate = extras.getString("grndate","");
              mMaxShelfLifeOptions = extras.getString("maxshelflifeoptions","");
              mDefaultBin = extras.getString("defaultbin","");
              mAuditHeader = extras.getString("auditheader","");

        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Order matters here: the database must exist before the settings are read, and mURL and
        // mDSN must be loaded before GetData uses them on its thread.
        db = new Database(this);
        LoadWebServiceSettings();
        GetData();   //Check for POP Bins
        Popdet = new StructPopdet();

        pBar = (ProgressBar) findViewById(R.id.progressBar1);
        btnReceiveAll = (Button) findViewById(R.id.btn_receive_all);
        if(mMode==1)//Receiving from a consignment
        {
            btnReceiveAll.setVisibility(View.GONE);
        }

        if(mBatchDate.equals(""))
        {
            // With no batch date passed in, the current time is formatted as yyyy-MM-dd HH:mm:ss
            // and used as the batch date.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = Calendar.getInstance().getTime();
            String reportDate = df.format(date);
            mBatchDate = reportDate;
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this );
        // list_grn names the column headers to show. Each header below whose name is absent from
        // the set is hidden.
        Set<String> grn = sharedPrefs.getStringSet("list_grn", null);
        SystemLogging = sharedPrefs.getBoolean("system_logging", false);
        mReceiveAllAlt = sharedPrefs.getBoolean("grn_receive_all_alt_behaviour",false);
        mShowLineDueDate = sharedPrefs.getBoolean("grn_show_line_due_date",false);

        if (mMode==1){  //Can't do this when receiving from a consignment
            mReceiveAllAlt=false;
        }

        // INVISIBLE keeps the header's space, so the other column headers stay where they are.
        if (!grn.contains("part")) {
            ((TextView) findViewById(R.id.txt_part)).setVisibility(View.INVISIBLE);
        }
        TextView tmpview = (TextView) findViewById(R.id.txt_qty_order);
        if(!grn.contains("qty_order")) {
            tmpview.setVisibility(View.INVISIBLE);
        }else{
            if (mMode == 1) tmpview.setText("Qty Adv"); //Consignment qty
            if (mMode == 2) tmpview.setText("Qty Cont"); //Container qty
        }
        if (!grn.contains("qty_rec")) {
            ((TextView) findViewById(R.id.txt_qty_rec)).setVisibility(View.INVISIBLE);  //Qty received
        }
        tmpview = (TextView) findViewById(R.id.txt_qty_os);
        if (!grn.contains("qty_os")) {
            tmpview.setVisibility(View.INVISIBLE);
        }else {
            if (mMode == 1 || mMode == 2) tmpview.setText("Qty Remain"); //Consignment qty outstanding or Container qty outstanding
        }

        tmpview = (TextView) findViewById(R.id.txt_mpn);
        // In consignment and container modes this header is relabelled "Order" whatever the mpn
        // preference says.
        if (mMode == 1 || mMode == 2) { //Consignment qty or container qty
            tmpview.setText("Order");
        }else{
            if(!grn.contains("mpn")) {
                tmpview.setVisibility(View.INVISIBLE);
            }
        }
        // The due date header appears only when the setting is on and the mode is 0. GONE removes
        // its space entirely.
        tmpview = (TextView) findViewById(R.id.txt_due_date);
        if(!mShowLineDueDate) {
            tmpview.setVisibility(View.GONE);
        }else{
            if (mMode == 1 || mMode == 2) { //Even if enabled in app settings, don't allow for consignment or container
                tmpview.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public void onResume(){
            super.onResume();
        // Reloads on every resume, including the return from POPGrnLine, so lines received there
        // drop out of the list.
        ListThread();
    }

    private void GetData()
    {
        // An earlier data thread that is still running is interrupted before a new one starts.
        if (dataThread != null && dataThread.isAlive()) dataThread.interrupt();
        getData = new Runnable(){
            public void run() {
                WebService ws = new WebService();
                String statusString = ws.checkStatus(mURL, mDSN);
                // Nothing is fetched unless the status check returns "0", so on a failed check
                // mDekit and the bin lists keep their earlier values.
                if (statusString.equals("0")  ) {
                    if (ws.SyscontrolGetValue(mURL,mDSN,mStockCompany, Common.getUsernum(), mStockDepot,"POP",27).equals("Y")){
                        mDekit = true;
                    }

                        // A nonzero local bin validation value for the stock company and depot
                        // triggers a full rebuild of both bin lists from the server.
                        if (db.getBinvalidation(mStockCompany,mStockDepot)!=0) { //Check to see if POP bins are enabled
                            mBinValidation = true;
                            if(mBins==null)
                            {  //Detect the first time the array list is created
                                mBins = new ArrayList<String>();
                            }
                            mBins.clear(); //We have to start again from fresh
                            if(mBinsBarcodes==null)
                            {  //Detect the first time the array list is created
                                mBinsBarcodes = new ArrayList<String>();
                            }
                            mBinsBarcodes.clear(); //We have to start again from fresh

                            // Each pair gives the bin as first and its barcode as second, and both
                            // are added in the same iteration. For example, pair 3 becomes
                            // mBins[3] and mBinsBarcodes[3].
                            List<Pair<String, String>> lb = ws.GetAllBinsWithBarcode(mURL, mDSN, mStockCompany, mStockDepot);
                            for (int i = 0; i < lb.size(); i++) {
                                mBins.add(lb.get(i).first);
                                mBinsBarcodes.add(lb.get(i).second);
                            }
                        }

                    }

            }
        };
        dataThread = new Thread(null, getData, "getData");
        dataThread.start();
    }

    @Override
    public void onBackPressed(){
        // Back does not leave at once: confirmComplete asks first and finishes only when OK is
        // pressed.
        confirmComplete(this, mMode, mPO);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home button goes through the same confirmation as Back.
                confirmComplete(this, mMode, mPO);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void LoadWebServiceSettings() {
        PreferenceManager.getDefaultSharedPreferences(this);
        Cursor cursor = db.settingsGetRecord();
        // The first settings row holds the URL in column 0 and the DSN in column 1. With no row,
        // mURL and mDSN stay null and the company and depot keep their defaults.
        if (cursor.moveToFirst()) {
            mURL = cursor.getString(0);
            mDSN = cursor.getString(1);

            mCompany = Common.getCompany();
            mDepot= Common.getDepot();
        }
        mUsernum = Common.getUsernum();
        cursor.close();
    }

    private void ListThread()
    {
        // receiveAll also uses this field, so a reload started here replaces any receive thread.
        Common.InterruptThread(listThread);
        listThread = new Thread(null, LoadList, "Listen"); //Define main thread
        listThread.start();  //And run it

    }

    private void SortPopdets()
    {
        // Sorts by part, ignoring case, then by sales order, also ignoring case. For example, two
        // "abc"/"ABC" lines on "PO2" and "PO10" come out PO10 first, because the comparison is by
        // text, not by number.
        Collections.sort(StructPopdet, new Comparator<StructPopdet>(){
            public int compare(StructPopdet lhs, StructPopdet rhs) {
                int result = lhs.getPart().compareToIgnoreCase(rhs.getPart());
                if(result != 0)
                    return result;
                else
                    return lhs.getSalesOrder().compareToIgnoreCase(rhs.getSalesOrder());
            }
        });
    }

    /** Also serves POPGrnLine, which takes a consignment's or a container's lines from it. */
    static String linesSql(int mMode, int mPopheadKeyfield, boolean mReceiveAllAlt, String mBatch) {
                    //Load all Receiving from PO transactions
                    //If mReceiveAllAlt set, we need to get a count of how many lines exist on POP line this for the current batch
                    //(if present, we'll skip those lines when in receive all mode)
                        String sql;

                        // Consignment mode is the union of two queries. The first matches stock by
                        // part, with sortorder 0, or 2 when no stock part matched. The second
                        // matches stock main_mpn for the same supplier, with sortorder 1. Both
                        // keep only lines where the advised and received quantities differ.
                        // Ordering by pcdid, then sortorder, puts the preferred match first for
                        // each consignment line. For example, a line with no stock part but an MPN
                        // match yields rows with sortorder 2 and 1, and the loader keeps the
                        // sortorder 1 row. Keyfield, cost, price and order_line are all 0 here.
                        if (mMode == 1){
                            //If in consignment mode, we want any unreceived qty in received qty and we also want any related purchase order lines not covered, too
                            sql = "SELECT * FROM (" +
                                    "SELECT COALESCE(s.part, pcd.part) as part, s.desc1 AS description, " +
                                    " pcd.qty_advised AS qty_order, pcd.qty_received AS qty_desp, 0 AS flag_delete, " +
                                    " pcd.part AS mpn, COALESCE(s.wines_flag, 0) AS wines_flag, COALESCE(s.uoi, 1) AS uoi, " +
                                    " COALESCE(s.dp, 2) AS dp, '' AS line_message, 'S' AS line_type , " +
                                    " CASE WHEN pcd.part = s.part THEN 0 ELSE 2 END AS sortorder, " +
                                    " s.bin, 0 AS order_line, 0 AS cost, 0 AS price, 0 AS keyfield, " +
                                    " pcd.purchase_order AS sales_order, COALESCE(s.stock_type, 0) AS stock_type, " +
                                    " s.bin AS stockbin, '' AS date_due, 0 AS lines, pcd.popconsignmentdetid AS pcdid, 0 AS popcontainerid, 0 AS popcontainerdetid" +
                                    " FROM popconsignmentdet pcd " +
                                    " INNER JOIN popconsignmenthead pch ON pcd.popconsignmentheadid = pch.popconsignmentheadid " +
                                    " LEFT OUTER JOIN stock s ON pcd.company = s.company AND pcd.depot = s.depot AND pcd.part = s.part " +
                                    " WHERE pcd.popconsignmentheadid = " + mPopheadKeyfield +
                                    " AND pcd.qty_advised <> pcd.qty_received " +
                                    " UNION " +
                                    " SELECT s.part, s.desc1 AS description, " +
                                    " pcd.qty_advised AS qty_order, pcd.qty_received AS qty_desp, 0 AS flag_delete, " +
                                    " pcd.part AS mpn, s.wines_flag, s.uoi, s.dp, " +
                                    " '' AS line_message, 'S' AS line_type , " +
                                    " 1 AS sortorder, s.bin, 0 AS order_line, 0 AS cost, 0 AS price, 0 AS keyfield, " +
                                    " pcd.purchase_order AS sales_order, s.stock_type, s.bin AS stockbin, " +
                                    " '' AS date_due, 0 AS lines, pcd.popconsignmentdetid AS pcdid, 0 AS popcontainerid, 0 AS popcontainerdetid" +
                                    " FROM popconsignmentdet pcd " +
                                    " INNER JOIN popconsignmenthead pch ON pcd.popconsignmentheadid = pch.popconsignmentheadid " +
                                    " INNER JOIN stock s ON pcd.company = s.company AND pcd.depot = s.depot AND pcd.part = s.main_mpn " +
                                    " AND pch.supplier = s.main_supplier" +
                                    " WHERE pcd.popconsignmentheadid = " + mPopheadKeyfield +
                                    " AND pcd.qty_advised <> pcd.qty_received" +
                                    ") x " +
                                    " ORDER BY x.pcdid, x.sortorder, x.part;";


                        }else if(mMode==2){ //Ignore lines already complete
                        //LEFT JOIN - do not exclude lines for current batch from list as we need to receive the same line to LOTs of the same GRN batch
                            sql = "SELECT";
                                // In container mode the quantities come from the container line,
                                // while part, keys, cost and price come from the linked order
                                // line.
                                sql+= " popdet.part,popdet.description,popcontainerdet.quantity AS qty_order,popcontainerdet.qty_received AS qty_desp," +"" +
                                    "popdet.flag_delete,popdet.mpn,stock.wines_flag,stock.uoi,stock.dp, " +
                                    "COALESCE(x.message, '') AS line_message, popdet.line_type, popdet.sales_order, popdet.keyfield, popdet.bin, popdet.order_line, popdet.cost, " +
                                    "popdet.price, TO_CHAR(popdet.date_due, 'dd/MM/yyyy') AS date_due, popcontainerdet.popcontainerid, popcontainerdet.popcontainerdetid, COALESCE(stock.stock_type, 0) AS stock_type";
                            // The lines column is always selected so the loader can read it. It
                            // holds a real count only in alt mode.
                            if (mReceiveAllAlt) sql += " , COALESCE(z.lines, 0) AS lines"; else sql += ", 0 AS lines";
                            // A LEFT join on stock keeps order lines that have no stock record,
                            // where order mode uses an INNER join.
                            sql +=" FROM popcontainerdet INNER JOIN popdet ON popcontainerdet.popdetid=popdet.keyfield LEFT OUTER JOIN stock ON popdet.company=stock.company AND stock.depot=popdet.depot AND popdet.part=stock.part";
                            if (mReceiveAllAlt) //If in alt mode, we need to join on grn pop line list to check for current batch
                            {
                                // Counts plhist rows in the current batch for each company, depot,
                                // part and order line. A line with a count above 0 is flagged on
                                // load and skipped by receive all.
                                sql += " LEFT OUTER JOIN (SELECT company, depot, part, order_line, batch, COUNT(*) AS lines FROM plhist WHERE batch = "+Common.DBStr(mBatch);
                                sql += " GROUP BY company, depot, part, order_line, batch) z ON popdet.company = z.company AND popdet.depot = z.depot" +
                                        " AND popdet.part = z.part AND popdet.order_line = z.order_line";
                            }

                            // Joins each order line's message-type-0 descriptions into one
                            // comma-separated line_message, or '' when there are none. The alias x
                            // is taken here, so the batch count uses z.
                            sql += " LEFT OUTER JOIN (SELECT sales_order, order_line, ARRAY_TO_STRING(ARRAY_AGG(description), ',') AS message " +
                                    "FROM popdesc WHERE message_type = 0 GROUP BY sales_order, order_line) x " +
                                    "ON popdet.sales_order = x.sales_order AND popdet.order_line = x.order_line" +
                                    " WHERE popcontainerdet.popcontainerid="+mPopheadKeyfield+
                                    " AND popdet.flag_direct<>'Y'"+ //Never return direct delivery lines for receiving
                                    " AND popcontainerdet.quantity <> popcontainerdet.qty_received AND (popdet.flag_delete=0 OR popdet.flag_delete=2) ORDER BY popdet.part, popdet.sales_order;";

                        }else{ //Receiving from the order
                            // Order mode reads the order lines of one purchase order header.
                            sql = "SELECT";

                            sql += " popdet.keyfield,popdet.part,popdet.description,popdet.qty_order,popdet.qty_desp," +
                                    "popdet.flag_delete,popdet.mpn,popdet.cost,popdet.price,popdet.bin," +
                                    "stock.wines_flag,stock.uoi ,stock.dp,popdet.order_line, popdet.sales_order, " +
                                    "stock.stock_type, stock.bin AS stockbin, TO_CHAR(popdet.date_due, 'dd/MM/yyyy') AS date_due"
                                    + ", 0 AS popcontainerid, 0 AS popcontainerdetid";
                            // Same lines column as in container mode, but aliased x, because this
                            // query has no message subquery.
                            if (mReceiveAllAlt) sql += " , COALESCE(x.lines, 0) AS lines"; else sql += ", 0 AS lines";
                            sql +=" FROM popdet INNER JOIN stock ON popdet.company=stock.company AND stock.depot=popdet.depot AND popdet.part=stock.part";
                            if (mReceiveAllAlt) //If in alt mode, we need to join on grn pop line list to check for current batch
                            {
                                sql += " LEFT OUTER JOIN (SELECT company, depot, part, order_line, batch, COUNT(*) AS lines FROM plhist WHERE batch = "+Common.DBStr(mBatch);
                                sql += " GROUP BY company, depot, part, order_line, batch) x ON popdet.company = x.company AND popdet.depot = x.depot" +
                                        " AND popdet.part = x.part AND popdet.order_line = x.order_line";
                            }
                            // Only stock lines (type 'S') that are not direct deliveries and have
                            // flag_delete 0 or 2 are listed, in order line order.
                            sql	+= " WHERE popdet.pophead_keyfield="+mPopheadKeyfield+" AND popdet.line_type='S' AND popdet.flag_direct<>'Y' AND (popdet.flag_delete=0 OR popdet.flag_delete=2) ORDER BY order_line;";
                        }
        return sql;
    }

    private Runnable LoadList = new Runnable(){
            public void run() {
                 final List<StructPopdet> lines = new ArrayList<StructPopdet>();
                // The GRN reference is fetched only while it is empty. If the fetch fails it stays
                // empty, and receiveAll tries again.
                if (mGRNRef.equals("")) {
                    WebService ws = new WebService();
                    if (ws.checkStatus(mURL, mDSN).equals("0")) {
                        mGRNRef = ws.SyscontrolIncrementValue(mURL, mDSN, mCompany, mUsernum, mDepot, "POP", 3);
                    }
                }

                WebService ws = new WebService(); //Open webservice session

                if (ws.checkStatus(mURL, mDSN).equals("0")) {

                        NodeList nl = ws.runSQL(mURL, mDSN, linesSql(mMode, mPopheadKeyfield, mReceiveAllAlt, mBatch));

                            // The consignment query orders rows by pcdid, then by sortorder.
                            // Keeping only the first row whenever pcdid changes therefore keeps
                            // the best stock match for each consignment line.
                            int lastPcdid = 0;
                                for (int i = 0; i < nl.getLength(); i++) {
                                    Node nd = nl.item(i);
                                    if (nd.getNodeType() == Node.ELEMENT_NODE) {
                                        Element row = (Element) nd;
                                        StructPopdet sp = new StructPopdet();
                                        // Numeric columns are parsed straight from the returned
                                        // text, so a non-numeric value throws on this background
                                        // thread.
                                        sp.setKeyfield(Integer.valueOf(ws.GetNode(row, "keyfield")));
                                        sp.setPart(ws.GetNode(row, "part"));
                                        sp.setDesc(ws.GetNode(row, "description"));
                                        sp.setQtyOrder(Double.valueOf(ws.GetNode(row, "qty_order")));
                                        sp.setQtyDesp(Double.valueOf(ws.GetNode(row, "qty_desp")));
                                        sp.setMPN(ws.GetNode(row, "mpn"));
                                        sp.setWinesFlag(Integer.valueOf(ws.GetNode(row, "wines_flag")));
                                        sp.setUOI(Integer.valueOf(ws.GetNode(row, "uoi")));
                                        sp.setDP(Integer.valueOf(ws.GetNode(row, "dp")));
                                        sp.setBin(ws.GetNode(row, "bin"));
                                        sp.setCost(Double.valueOf(ws.GetNode(row, "cost")));
                                        sp.setPrice(new Double(ws.GetNode(row, "price")));
                                        sp.setLineNo(Integer.valueOf(ws.GetNode(row, "order_line")));
                                        sp.setSalesOrder(ws.GetNode(row, "sales_order"));
                                        sp.setStockType(Integer.valueOf(ws.GetNode(row, "stock_type")));
                                        sp.setStockBin(ws.GetNode(row, "stockbin"));
                                        sp.setDueDate(ws.GetNode(row, "date_due"));
                                        sp.setContainerid(new Integer(ws.GetNode(row,"popcontainerid")));
                                        sp.setContainerdetid(new Integer(ws.GetNode(row,"popcontainerdetid")));
                                        // The flag is set only in alt mode, because outside it the
                                        // lines column is always 0.
                                        if (mReceiveAllAlt && Integer.parseInt(ws.GetNode(row, "lines")) > 0){
                                            //Flag up that there is already an existing line in the current batch
                                            //when in alt mode, we'll skip remaining lines where this is already the case
                                            sp.setGRNCurrentBatch(1);
                                        }
                                        if(mMode==1){ //If receiving from a consignment we need to check again for duplicates
                                            int currPcdid = Integer.parseInt(ws.GetNode(row, "pcdid"));
                                            if (currPcdid != lastPcdid){
                                                lines.add(sp);
                                                lastPcdid = currPcdid;
                                            }
                                        }else{
                                            lines.add(sp);
                                        }
                                    }

                                }

                    // Views can only be changed on the UI thread. If the status check failed,
                    // nothing is posted and the current list stays on screen.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            StructPopdet = lines;
                            if(mMode==1){
                                // The sort runs only after the pcdid de-duplication, which depends
                                // on the SQL row order. It reorders consignment lines by part and
                                // sales order for display.
                                SortPopdets();
                            }
                            LoadList();
                        }
                    });
                }
            }
        };

    private void LoadList() {
        // With no lines left, the user is told, the order is returned as the result and the
        // activity finishes. The adapter below is still built.
        if (StructPopdet.size() == 0)
        {
            Toast.makeText(this, "No lines remaining", Toast.LENGTH_LONG).show();
            getOrder(this, mPO);
            finish();
        }
        else
        {
            setFieldsEnabled(true);
        }
        listAdapter = new POPGrnLineListAdapter(this,R.layout.row_grn_remain, StructPopdet, mMode, false);
        ListView lv = (ListView) findViewById(R.id.listView_lines);
        lv.setAdapter(listAdapter);
        // listen for clicks on list items
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long locid) {
                // The clicked row becomes Popdet before the detail screen opens, so openGRNLine
                // sends that line's part and key.
                Popdet = StructPopdet.get((int)position);
                openGRNLine();
            }
        });
    }

    private void openGRNLine()
    {
        // Passes the whole receiving context to POPGrnLine, including the shared GRN reference, so
        // detail receipts post under the same reference. The bin lists are null if GetData has not
        // filled them.
        Intent i = new Intent(this, POPGrnLine.class);
        i.putExtra("mBatch",mBatch);
        i.putExtra("mSuppRef",mSuppRef);
        i.putExtra("mKeyfield",mPopheadKeyfield);
        i.putExtra("mPart",Popdet.getPart());
        i.putExtra("mPopdetKeyfield",Popdet.getKeyfield());
        i.putExtra("allowbincreation",AllowBinCreation);
        i.putExtra("stockcompany",mStockCompany);
        i.putExtra("stockdepot",mStockDepot);
        i.putExtra("barcodecompany",mBarcodeCompany);
        i.putExtra("barcodedepot",mBarcodeDepot);
        i.putStringArrayListExtra("mBins",mBins);
        i.putStringArrayListExtra("mBinsBarcodes",mBinsBarcodes);
        i.putExtra("PO", mPO);
        i.putExtra("mode",mMode);
        i.putExtra("GRNRef",mGRNRef);
        i.putExtra("batchdate",mBatchDate);
        i.putExtra("grndate",mGRNDate);
        i.putExtra("maxshelflifeoptions",mMaxShelfLifeOptions);
        i.putExtra("defaultbin",mDefaultBin);
        i.putExtra("auditheader",mAuditHeader);
        startActivity(i);
    }

    /** Also serves POPGrnLine, which ends the same way. */
    static void confirmComplete(final Activity activity, int mMode, final String mPO){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("GRN");

        // Container mode asks about the container; every other mode asks about the order.
        if (mMode==2){ // by container
            dialog.setMessage("Are you finished with this container?");
        }else{
            dialog.setMessage("Are you finished with this order?");

        }

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The result is set before finish, so the caller receives the order number.
                getOrder(activity, mPO);
                activity.finish();
                dialog.cancel();
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    static void getOrder(Activity activity, String mPO)
    {
        Intent returnIntent = new Intent();
        // Returns RESULT_OK with the order number under "order". No activity is finished here.
        returnIntent.putExtra("order",mPO);
        activity.setResult(RESULT_OK,returnIntent);
    }

    public void onDestroy()
    {
        super.onDestroy();
        // db may be null if onCreate did not get far enough to create it.
        if (db != null) {
            db.closeDB();
        }
    }

    public void receiveAll(View view)
    {
        {
            // The work runs on listThread: it disables the controls, gets a GRN reference if
            // needed, posts each eligible line, then reloads the list.
            receiveThread = new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setFieldsEnabled(false);
                            pBar.setVisibility(View.VISIBLE);
                        }
                    });
                    if (mGRNRef.equals("")) {
                        WebService ws = new WebService();
                        Status = ws.checkStatus(mURL, mDSN);
                        if (Status.equals("0")) {
                            mGRNRef = ws.SyscontrolIncrementValue(mURL, mDSN, mCompany, mUsernum, mDepot, "POP", 3);
                        }
                    }
                    // If no reference could be obtained, an error toast is shown and nothing is
                    // posted; the list still reloads below.
                    if(mGRNRef.equals("")) { //Still empty
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getBaseContext(), "An error occurred. Please try again", Toast.LENGTH_LONG).show();
                            }
                        });
                    }else { //We have a valid GRN batch
                        // Goes through the list that was last loaded. Popdet is set on each pass
                        // because receiveLine reads container and sales order details from it.
                        for (StructPopdet sp : StructPopdet) {
                            Popdet = sp;
                            // In alt mode, lines that already have history in this batch are left
                            // out of receive all.
                            if (mReceiveAllAlt && sp.getGRNCurrentBatch() == 1) {
                                //When in alt mode, don't receive existing lines in current batch using the receive all button
                            } else {
                                //This block doesn't need to run if user has already added LOTs in Alt mode
                                GRN = new StructGRNReceipt();
                                GRN.setPopdetid(sp.getKeyfield());
                                // Receives the outstanding quantity. For example, 10 ordered with
                                // 4 already received posts 6. In mode 2 these are the container
                                // line's quantity and qty_received.
                                GRN.setQty(sp.getQtyOrder() - sp.getQtyDesp());
                                // The lot is set from the line's bin column.
                                GRN.setLot(sp.getBin());
                                GRN.setBatch(mBatch);
                                GRN.setCost(sp.getPrice());
                                GRN.setExpiry("31/12/2200");
                                GRN.setManufacture("30/12/1899");
                                // Stock type 0 uses the stock record's bin. Other stock types use
                                // mDefaultBin when one was passed in, otherwise the line's bin,
                                // which is also the lot.
                                if (sp.getStockType() == 0) { //Use default bin from stock table
                                    GRN.setBin(sp.getStockBin());
                                } else {
                                    if (!mDefaultBin.equals("")){ //If provided as a parameter, use this
                                        GRN.setBin(mDefaultBin);
                                    }else { //Use same bin as lot number
                                        GRN.setBin(sp.getBin());
                                    }
                                }
                                GRN.setSuppRef(mSuppRef);

                                GRN.setRef("");

                                GRN.setGRNRef(mGRNRef);
                                GRN.setDekit(mDekit);
                                GRN.setAuditFields(mAuditHeader);

                                //We want the full quantity existing on the line for the current batch in this mode
                                double qty = GRN.getQty();
                                // The converted quantity goes only into the log message; the
                                // quantity posted is the one stored in GRN.
                                double scanqty = Common.setQty(qty, sp.getWinesFlag(), sp.getUOI(), sp.getDP());

                                receiveLine(sp.getPart(), sp.getLineNo(), scanqty);
                            }

                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The controls stay disabled while the reload runs; LoadList enables
                            // them again when lines remain.
                            setFieldsEnabled(false);
                            pBar.setVisibility(View.INVISIBLE);
                            ListThread();
                        }
                    });
                }

            };
        }

        // Any running list load is handed to Common.InterruptThread before the receive thread
        // takes over the field.
        Common.InterruptThread(listThread);
        listThread = new Thread(null, receiveThread, "Listen"); //Define main thread
        listThread.start();
    }

    private void receiveLine(String part, int lineno, double qty) {
        WebService ws = new WebService();
        Status = ws.checkStatus(mURL, mDSN);
        if (Status.equals("0")) {
            // Posts the receipt held in GRN together with the batch date. In container mode a
            // successful post also adds the posted quantity to that container line's qty_received.
            boolean status = ws.POPGrnLine(mURL, mDSN, mCompany, mDepot, mUsernum, GRN, mBatchDate);
            if (status && mMode == 2) { //Receiving from PO on container mode
                //Tally qty received on container line
                String sql = "SELECT TRUE; UPDATE popcontainerdet SET qty_received = qty_received + " + GRN.getQty() + " WHERE popcontainerdetid = " + Popdet.getContainerdetid() + "; SELECT TRUE;";
                ws.runSQL(mURL, mDSN, sql);
            }
            WebService loggingws = new WebService();
            // Logging uses its own session and is checked after the post, so a failed post is
            // logged as well, under a different mode code.
            if (SystemLogging && loggingws.checkStatus(mURL, mDSN).equals("0")) {
                String syslogRef = mPO;
                int mode;
                String logmsg;
                if (!status) {
                    mode = 32;
                    logmsg = "Failed GRN ";
                } else {
                    if (mMode == 2) { //Receiving from PO on container mode
                        // A successful container post is logged against the line's sales order
                        // rather than mPO.
                        syslogRef = Popdet.getSalesOrder();
                    }
                    mode = 31;
                    logmsg = "GRN posted ";
                }
                logmsg += "via Android - Line: " + lineno + "  Part: " + part + "  Qty: " + qty;
                // Bin and lot are appended only when not empty. For example: "GRN posted via
                // Android - Line: 3  Part: ABC  Qty: 6.0  Bin: A1".
                if (!GRN.getBin().equals("")) {
                    logmsg += "  Bin: " + GRN.getBin();
                }
                if (!GRN.getLot().equals("")) {
                    logmsg += "  Lot: " + GRN.getLot();
                }
                loggingws.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "POP", mode, syslogRef, logmsg);

            }
        }
    }

    private void setFieldsEnabled(boolean enabled) {
        Button button = (Button) findViewById(R.id.btn_receive_all);
        ListView lv = (ListView) findViewById(R.id.listView_lines);
        // The button and the list are toggled together, so no row can be opened while receive all
        // is running.
        button.setEnabled(enabled);
        lv.setEnabled(enabled);

    }
}
