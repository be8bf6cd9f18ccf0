/*
 * Lets the user type or scan a part code or barcode, resolves it to one stock record through a
 * remote web service that runs SQL, gathers that part's lots and bin min/max rows, and opens
 * StockEnquiry with the results. The keyboard Done/Next action, Enter/Tab keys, loss of focus, a
 * camera scan result and a part passed in the launching intent all lead to ValidatePart(), which
 * starts the ValidatePart runnable on workerThread. The flags mLoading and validatingPart are
 * shared between the UI thread and the worker and stop a second lookup while one is running. The
 * worker fills stockPart, PartStbatch, PartBinminmax and mFreeStockFormula before openStockEnquiry
 * reads them. When StockEnquiry returns and the screen was opened from a stocktake, picking,
 * transfer, bin enquiry or GRN flow, the activity finishes.
 */
package com.evvotix.merlinwarehouse;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StockSearch extends Activity {
	 
	/**
	 * mURL and mDSN go to every WebService call. mStockCompany and mStockDepot come from
	 * getStockCompanyDepot. The barcode company and depot come from a syscontrol setting read in
	 * the worker.
	 */
	private String mDSN,mStockDepot,mDepot,mURL,mBarcodeSettings,mBarcodeDepot;
	private int mCompany,mStockCompany,mBarcodeCompany,mUser;
	private Context mContext;
	/**
	 * Holds the current lookup thread. Each ValidatePart() call replaces it, and onBackPressed
	 * interrupts it while it is alive.
	 */
	Thread workerThread;
	/**
	 * mPart is a part code handed in by the caller. The worker uses it once and then clears it, so
	 * later lookups read the edit box instead.
	 */
	private String mPart,mSource,mFreeStockFormula;
	/**
	 * The mStocktake, mPicking, mBinTransfer, mBinEnquiry and mGRN flags record the calling
	 * workflow so that onActivityResult can finish after one enquiry. mScanPart stops onResume
	 * from clearing a code that was just scanned. mLoading is true while the worker runs.
	 */
	private boolean mStocktake,mPicking,mBinTransfer,mScanPart,mLoading = false,mBinEnquiry,mGRN;
	private Database db;
	private EditText editPart;
	private ProgressBar progressBar;
	private StructStbatch Stbatch;
	private StructBinMinMax Binminmax;
	private ArrayList<StructStbatch> PartStbatch;
	private ArrayList<StructBinMinMax> PartBinminmax;
	private StructStock Stock,stockPart;
	/**
	 * HideZeroLots defaults to true and removes lots whose effective quantity is zero from the lot
	 * query.
	 */
	private boolean HideZeroLots,SystemLogging;
	/**
	 * Rebuilt for each part from its decimal places. For example, dp 2 gives the pattern "#0.00".
	 */
	private DecimalFormat df;
	private boolean mUseFrontCamera = false;
	private Button btnScan;
	/**
	 * Set before a UI-triggered lookup starts and cleared when the worker ends. It stops Enter
	 * followed by focus loss, for example, from running the same lookup twice.
	 */
	private boolean validatingPart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_stock_search);
	    Bundle extras = getIntent().getExtras(); 
	    if (extras != null) {
	    	mCompany = extras.getInt("mCompany"); 
			mDepot = extras.getString("mDepot");	
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mUser = extras.getInt("mUsernum");
			// Defaults to the empty string, so the check at the end of onCreate works when the
			// caller passes no part.
			mPart = extras.getString("mPart","");
			mStocktake = extras.getBoolean("stocktake",false);
			mPicking = extras.getBoolean("picking",false);
			mBinTransfer = extras.getBoolean("transfer",false);
			mSource = extras.getString("source","");
			mBinEnquiry = extras.getBoolean("BinEnquiry",false);
			mGRN = extras.getBoolean("GRN",false);
	    }
	    ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);	    	    
		mContext = this;
		db = new Database(this);
		// Needs db, so it must run after the Database is created on the line above.
		getStockCompanyDepot();
		progressBar = (ProgressBar) findViewById(R.id.progressBar11);
		Stock = new StructStock();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    HideZeroLots = prefs.getBoolean("enquiry_zero_lots",true);
	    SystemLogging = prefs.getBoolean("system_logging", false);
	    mUseFrontCamera = prefs.getBoolean("front_camera",false);
	    btnScan = (Button) findViewById(R.id.btn_scan2);
	    // The code allows for the layout having no btn_scan2. The preference only chooses whether
	    // the button is shown.
	    if (btnScan != null)
		{
			if (prefs.getBoolean("scan_button_hidden", false))
				btnScan.setVisibility(View.GONE);
			else
				btnScan.setVisibility(View.VISIBLE);
		}
	    editPart = (EditText) findViewById(R.id.edit_part);
	    editPart.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// Key events pass only on ACTION_DOWN, so one key press starts one lookup. A null
            	// event comes from a soft-keyboard action and is handled.
            	if((event != null && (event.getAction() != KeyEvent.ACTION_DOWN)))
                    return false;
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
                {
                	v.setText(v.getText().toString().toUpperCase());
                	// Character 29 is the ASCII group separator that GS1-128 barcodes use between
                	// fields. Such a code is replaced by its GTIN. If parsing throws, the raw text
                	// stays and the error is logged.
                	if(v.getText().toString().contains(String.valueOf((char) 29)))
            		{
            			try
            			{
            				GS128Barcode gsBarcode = new GS128Barcode(v.getText().toString(),(char)29);
            				v.setText(gsBarcode.getGTIN());
            			}
            			catch (Exception e)
            			{
            				//Barcode is not a GS1 Barcode
            				Common.WriteLog(e, null);
            			}
            			finally{}
            		}
                	// Returns true, consuming the action, only when a lookup actually starts.
                	// Empty text or a lookup already in progress returns false.
                	if (!validatingPart)
                	{
                		if (!v.getText().toString().equals(""))
                		{
                			validatingPart = true;
                			ValidatePart();
                			return true;
                		}
                	}
                	return false;	
                }
                return false;    
            }
        });
	    editPart.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Handles Enter and Tab from hardware keys or keyboard-wedge scanners. It always
				// returns false, so the view still receives the key. The validatingPart check
				// keeps this from duplicating a lookup that the editor action has already started.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            switch (keyCode) {		            		           	            
		               case KeyEvent.KEYCODE_ENTER:
		               case KeyEvent.KEYCODE_TAB:
		            	   // Skips the lookup while a worker is running, so keys pressed during a
		            	   // lookup start nothing.
		            	   if(!mLoading){
		            		   if(editPart.getText().toString().contains(String.valueOf((char) 29)))
		                		{
		                			try
		                			{
		                				GS128Barcode gsBarcode = new GS128Barcode(editPart.getText().toString(),(char)29);
		                				editPart.setText(gsBarcode.getGTIN());		                				
		                			}
		                			catch (Exception e)
		                			{
		                				//Barcode is not a GS1 Barcode
		                				Common.WriteLog(e, null);
		                			}
		                			finally{}
		                		}
		            		   if (!validatingPart)
		                       {
			            		   	if (!editPart.getText().toString().equals(""))
			                		{
		            		   			validatingPart = true;
		            		   			ValidatePart();
			                		}
		                       }
		            	   }
		            	 break;
		            }
		        }
				return false;
			}
		});
	    editPart.setOnFocusChangeListener(new OnFocusChangeListener() {           
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            // Leaving the field also triggers a lookup. mLoading keeps focus changes that
	            // happen during a running lookup from starting another one.
	            if(!hasFocus && !mLoading)
	            {
	            	 if(editPart.getText().toString().contains(String.valueOf((char) 29)))
             		{
             			try
             			{
             				GS128Barcode gsBarcode = new GS128Barcode(editPart.getText().toString(),(char)29);
             				editPart.setText(gsBarcode.getGTIN());
             			}
             			catch (Exception e)
             			{
             				//Barcode is not a GS1 Barcode
             				Common.WriteLog(e, null);
             			}
             			finally{}
             		}
	            	 if (!validatingPart)
                 	 {
		                 if (!editPart.getText().toString().equals(""))
		             		{
		                 		validatingPart = true;
		                 		ValidatePart();
		             		}
                 	 }
	              }
	          }
	        });
	    // A part passed by the caller is looked up at once without waiting for user input. This
	    // path does not set validatingPart.
	    if(!mPart.equals(""))//If we have been passed a part, Validate it now
		{
			ValidatePart();
		}
		else
		{
			editPart.requestFocus();
		}
	}
	/**
	 * Asks the external scanner app for a barcode using request code 0, which onActivityResult
	 * handles. SCAN_CAMERA_ID 1 is added only when the front-camera preference is set. If no app
	 * handles the intent, the exception is caught and a toast is shown.
	 */
	public void Scan(View view)
	{
		try
		{
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.setPackage("com.google.zxing.client.android");
			intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
			intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE");
			if (mUseFrontCamera)
				intent.putExtra("SCAN_CAMERA_ID", 1);
			startActivityForResult(intent, 0);
		}
		catch (Exception e)
	 	{
		 Toast.makeText(this, "Barcode scanner not installed", Toast.LENGTH_LONG).show();
	 	}
	}
	/**
	 * Releases the local database opened in onCreate.
	 */
	@Override
	public void onDestroy() {		
		super.onDestroy();
		if(db != null){
			db.closeDB();
		}
	}
	/**
	 * While a lookup thread is alive, Back interrupts it instead of leaving the screen, and a
	 * later press leaves normally. The worker checks the interrupt only after all its queries, so
	 * an interrupt prevents the logging and the StockEnquiry launch.
	 */
	@Override
	public void onBackPressed() {
		if(workerThread != null && workerThread.isAlive()){
			workerThread.interrupt();
		}
		else
		{
			super.onBackPressed();
		}
	}
	@Override
	public void onResume() {
		// Clears and refocuses the box on every return, including coming back from StockEnquiry.
		// After a camera scan, onActivityResult runs before onResume and sets mScanPart, so the
		// scanned code is kept. The worker resets mScanPart to false.
		super.onResume();
		if(!mScanPart)
		{
			editPart.setText("");
			editPart.requestFocus();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Reads the stock company and depot mapped to the login company and depot from the local
	 * database. A zero company or empty depot falls back to the login value. For example,
	 * stockcompany 0 with stockdepot "" gives mCompany and mDepot.
	 */
	private void getStockCompanyDepot()
	{		
		HashMap<String, Object> CompDep = db.getStockCompanyDepot(mCompany, mDepot);
		int StockCompany =(int) CompDep.get("stockcompany");
		String StockDepot = (String) CompDep.get("stockdepot");
		if (StockCompany != 0){
			mStockCompany = StockCompany;
		}
		else
		{
			mStockCompany = mCompany;
		}
		if(!StockDepot.equals("")){
			mStockDepot = StockDepot;
		}
		else
		{
			mStockDepot = mDepot;
		}
	}
	
	/**
	 * Locks the code entry and scan button while the worker runs, so no second code can be
	 * submitted.
	 */
	private void setFieldsEnabled(boolean enabled)
	{
		editPart.setEnabled(enabled);
		if (btnScan != null)
			btnScan.setEnabled(enabled);
	}
	/**
	 * Interrupts any previous worker before starting a new thread named "ValidatePart" that runs
	 * the runnable field of the same name.
	 */
	private void ValidatePart()
	{
		Common.InterruptThread(workerThread);
        workerThread = new Thread(null,ValidatePart, "ValidatePart");
 	    workerThread.start();
	}
	private Runnable ValidatePart = new Runnable()
    {  
		@Override
	  	public void run()
	    { 
			// The worker changes views only through runOnUiThread. The flags are written directly
			// from this thread.
			mLoading = true;
			runOnUiThread(new Runnable(){
    	        public void run() {
    	        	setFieldsEnabled(false);
    	        	progressBar.setVisibility(View.VISIBLE);	    	        	
    	        }								
    	    });
			WebService wsSettings = new WebService();
			// The code treats a checkStatus result of "0" as the service being reachable.
			if(wsSettings.checkStatus(mURL, mDSN).equals("0"))
			{
				//get scanner barcode settings from syscontrol
				mBarcodeSettings = wsSettings.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "Stock", 22);			
				mBarcodeCompany = mStockCompany;
				mBarcodeDepot = mStockDepot;
				try{
					String[] companyDepot = mBarcodeSettings.split(",");
					if (companyDepot.length > 0){
		    			if (!companyDepot[0].equals(""))
		    			{
		    			mBarcodeCompany = Integer.valueOf(companyDepot[0]);
		    			if(mBarcodeCompany == 0)
		    				mBarcodeCompany = mStockCompany;
		    			}
		    			if (companyDepot.length > 1){
		    				if (!companyDepot[1].equals(""))
			    			{
			    				mBarcodeDepot = companyDepot[1].trim();	
			    				if(mBarcodeDepot.equals("0"))
									mBarcodeDepot = mStockDepot;
			    			}
		    			}
					}
				}
				catch (Exception e) 
				{
					//Failed to get Barcode settings
					Common.WriteLog(e, null);
				}
			}
			// Get the Free stock formula
			WebService wsFreeStock = new WebService();
			// Syscontrol Stock value 21 holds the free-stock formula that is passed to
			// StockEnquiry. When the service is unreachable, "H-A" is used instead.
			if(wsFreeStock.checkStatus(mURL, mDSN).equals("0"))
			{
				mFreeStockFormula = wsFreeStock.SyscontrolGetValue(mURL, mDSN, mCompany,mUser,mDepot,"Stock",21);			
			}
			else
			{
				mFreeStockFormula = "H-A";
			}
		
			WebService ws = new WebService();		      				
    		NodeList nl;
			PartStbatch = new ArrayList<StructStbatch>();
			PartBinminmax = new ArrayList<StructBinMinMax>();
    		String xpath;
			// The lookup code is the edit box text in upper case, unless a caller-supplied mPart
			// is still pending.
			String part = editPart.getText().toString().toUpperCase();
			if(!mPart.equals(""))
			{
				part = mPart;
				mPart = "";
			}
    		mScanPart = false;
			// The query is a union of single-row branches, each tagged with a sortorder, and the
			// outer ORDER BY sortorder LIMIT 1 keeps the best match. An exact barcode match scores
			// 0, a part number match 1, a main MPN match 2, an alternate MPN match 3, and a
			// barcode found only through the extra GetBarcodeQuery conditions 4. For example, a
			// code that is both a barcode and a part number returns the barcode row. barqty
			// becomes 1 when the barcode quantity is null or 0.
			String SQL = "SELECT * FROM (" +
    				"(SELECT stock.part, stock.desc1, stock.desc2, stock.desc3, stock.desc4, stock.desc5, " +
    				"stock.stock_type, stock.stockid, stock.wines_flag, stock.dp, stock.uoi, " +
    				"CASE WHEN barcode.quantity IS NULL OR barcode.quantity = 0 THEN 1 ELSE barcode.quantity END AS barqty, " +
    				"stock.duoi, stock.cost, stock.qty_hand, stock.qty_aloc, stock.qty_pick, " +
    				"stock.qty_order, stock.qty_prod, stock.qty_insp, stock.qty_fwd_aloc, " +
    				"stock.qty_tran, stock.bin, stock.units_fwd, stock.purch_fwd, stock.qty_wip, " +
    				" CASE WHEN barcode.barcode = " + Common.DBStr(part) + " THEN 0 ELSE 4 END AS sortorder, " +
    				"barcode.barcode " +
    				"FROM barcode " +
    				"INNER JOIN stock ON barcode.company = " + mBarcodeCompany + " AND barcode.depot = " + Common.DBStr(mBarcodeDepot) + " " +
    				"AND stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = barcode.part " +
    				"WHERE barcode.barcode = " + Common.DBStr(part) + Common.GetBarcodeQuery(part, db.getCompanySerial(mStockCompany))+ " " +			
    				"ORDER BY stock.part  LIMIT 1) " +
    				"UNION ALL (SELECT stock.part, stock.desc1, stock.desc2, stock.desc3, stock.desc4, stock.desc5, " +
    				"stock.stock_type, stock.stockid, stock.wines_flag, stock.dp, stock.uoi, 1 AS barqty, " +
    				"stock.duoi, stock.cost, stock.qty_hand, stock.qty_aloc, stock.qty_pick, " +
    				"stock.qty_order, stock.qty_prod, stock.qty_insp, stock.qty_fwd_aloc, " +
    				"stock.qty_tran, stock.bin, stock.units_fwd, stock.purch_fwd, stock.qty_wip, 1 AS sortorder, " +
    				"stock.part AS barcode FROM stock " +
    				"WHERE stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " " +
    				"AND stock.part = " + Common.DBStr(part) + " LIMIT 1)";
			// The MPN branches are added only for a non-empty code.
			if (!part.equals(""))
			{
				SQL += " UNION ALL (SELECT stock.part, stock.desc1, stock.desc2, stock.desc3, stock.desc4, stock.desc5, " +
						"stock.stock_type, stock.stockid, stock.wines_flag, stock.dp, stock.uoi, 1 AS barqty, " +
						"stock.duoi, stock.cost, stock.qty_hand, stock.qty_aloc, stock.qty_pick, " +
						"stock.qty_order, stock.qty_prod, stock.qty_insp, stock.qty_fwd_aloc, " +
						"stock.qty_tran, stock.bin, stock.units_fwd, stock.purch_fwd, stock.qty_wip, 2 AS sortorder, " +
						"stock.part AS barcode FROM stock " +
	    				"WHERE stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " " +
	    				"AND stock.main_mpn = " + Common.DBStr(part) + " LIMIT 1) " +
	    				"UNION ALL (SELECT stock.part, stock.desc1, stock.desc2, stock.desc3, stock.desc4, stock.desc5, " +
	    				"stock.stock_type, stock.stockid, stock.wines_flag, stock.dp, stock.uoi, 1 AS barqty, " +
	    				"stock.duoi, stock.cost, stock.qty_hand, stock.qty_aloc, stock.qty_pick, " +
	    				"stock.qty_order, stock.qty_prod, stock.qty_insp, stock.qty_fwd_aloc, " +
	    				"stock.qty_tran, stock.bin, stock.units_fwd, stock.purch_fwd, stock.qty_wip, 3 AS sortorder, " +
	    				"stock.part AS barcode FROM stock " +
	    				"WHERE stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " " +
	    				"AND stock.alt_mpn = " + Common.DBStr(part) + " LIMIT 1)";
			}
			// Closes the derived table and keeps only the lowest sortorder row.
			SQL += ") x ORDER BY sortorder LIMIT 1";
			if(ws.checkStatus(mURL, mDSN).equals("0"))
			{	
    			nl=ws.runSQL(mURL, mDSN, SQL);
	    		// When nothing matches, the box is cleared and refocused. The controls are
	    		// re-enabled by the common step at the end of the runnable.
	    		if(nl.getLength() == 0 )
	    		{
	    			//Part not found...
	    			runOnUiThread(new Runnable(){
	    	 	        public void run() {
	    	 	        	editPart.setText("");		
	    	 	        	editPart.setEnabled(true);
				    		editPart.requestFocus();
	    	 	        	Toast.makeText(getBaseContext(), "Part not found", Toast.LENGTH_LONG).show();  
	    	 	        }								
	    	 	    });
	    		}
	    		else
	    		{
	    			// Because of LIMIT 1 there is at most one element, so stockPart ends as that
	    			// single row.
	    			for(int i=0;i<nl.getLength();i++)
		    	    {
		    			Node n = nl.item(i);
		    	        if(n.getNodeType() == Node.ELEMENT_NODE)
		    	        {
		    	        	Element e = (Element) n;
		    	        	stockPart = new StructStock();// clears data
		    	        	xpath = "part";
		    	        	stockPart.setPart(ws.GetNode(e, xpath));
		    				xpath = "desc1";
		    				stockPart.setDesc1(ws.GetNode(e, xpath));
		    				xpath = "desc2";
		    				stockPart.setDesc2(ws.GetNode(e, xpath));
		    				xpath = "desc3";
		    				stockPart.setDesc3(ws.GetNode(e, xpath));
		    				xpath = "desc4";
		    				stockPart.setDesc4(ws.GetNode(e, xpath));
		    				xpath = "desc5";
		    				stockPart.setDesc5(ws.GetNode(e, xpath));
		    				xpath = "stockid";
		    				stockPart.setStockid(Integer.parseInt(ws.GetNode(e, xpath)));
		    				xpath = "wines_flag";
		    				stockPart.setWinesFlag(Integer.parseInt((ws.GetNode(e, xpath))));
		    				xpath = "uoi";
		    				stockPart.setUoi(Integer.parseInt(ws.GetNode(e, xpath)));
		    				xpath = "duoi";
		    				stockPart.setDuoi(ws.GetNode(e, xpath));
		    				xpath = "barqty";
		    				stockPart.setBarcodeQty(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "stock_type";
		    	        	stockPart.setStockType(Integer.parseInt((ws.GetNode(e, xpath))));
		    	        	xpath = "dp";
		    	        	stockPart.setDp(Integer.parseInt((ws.GetNode(e, xpath))));
		    	        	xpath = "qty_hand";
		    	        	stockPart.setQtyOnHand(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "qty_aloc";
		    	        	stockPart.setQtyAlloc(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "qty_pick";
		    	        	stockPart.setQtyPicked(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "qty_order";
		    	        	stockPart.setQtyOnOrder(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "qty_prod";
		    	        	stockPart.setQtyProduction(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "qty_insp";
		    	        	stockPart.setQtyQuarantine(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "qty_fwd_aloc";
		    	        	stockPart.setQtyForward(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "qty_tran";
		    	        	stockPart.setQtyInTransit(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "bin";
		    	        	stockPart.setBin(ws.GetNode(e, xpath)); 
		    	        	xpath = "units_fwd";
		    	        	stockPart.setUnitsFwd(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "purch_fwd";
		    	        	stockPart.setPurchFwd(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "qty_wip";
		    	        	stockPart.setQtyWIP(Common.ToDouble(ws.GetNode(e, xpath)));
		    	        	xpath = "barcode";
		    	        	stockPart.setBarcode(ws.GetNode(e, xpath));
		    	        	xpath = "cost";
		    	        	stockPart.setCost(Common.ToDouble(ws.GetNode(e, xpath)));		    	        	
		    	        	// Builds the quantity display pattern from dp. For example, dp 3 gives
		    	        	// "#0.000" and dp 0 gives "#0".
		    	        	String dps = "#0";
		    	        	if(stockPart.getDp() > 0){
		    	        		dps += ".";
		    	        		for(int c = 0; c < stockPart.getDp(); c++){
				        			dps += "0";
				        		}
		    	        	}
			        		df = new DecimalFormat(dps);

		    	        	WebService wsStbatch = new WebService();		      				
				    		NodeList nlStbatch;
							String StbatchSQL;
				    		String Stbatchxpath;	
							PartStbatch = new ArrayList<StructStbatch>();
							
							// Loads the part's lots, excluding those flagged 'M'. When a lot has a
							// quarantine quantity, that quantity is reported as qty_remain with
							// quarantine 1. For example, qty_insp 5 and qty_remain 20 give 5 with
							// quarantine 1. The expiry date is formatted as DD/MM/YYYY.
							StbatchSQL = "SELECT s.stockid, s.part, s.lot, s.bin, " +
									"CASE WHEN s.qty_insp <> 0 THEN s.qty_insp ELSE s.qty_remain END AS qty_remain, " +
									" CASE WHEN s.qty_insp <> 0 THEN 1 ELSE 0 END AS quarantine, " +
									"s.stbatchid, TO_CHAR(s.date_expire,'DD/MM/YYYY') AS date_exp, s.qty_aloc " +
									" FROM stbatch s " +
									" LEFT OUTER JOIN bins b ON s.company = b.company AND s.depot = b.depot " +
									"AND s.bin = b.bin " +
									"WHERE s.stockid = " + stockPart.getStockid() + " AND s.flag <> 'M'";
							
			    			// Applies the same effective-quantity expression as the select list,
			    			// so hidden lots are exactly those that would show zero.
			    			if (HideZeroLots){
			    				StbatchSQL += " AND CASE WHEN s.qty_insp <> 0 THEN s.qty_insp ELSE s.qty_remain END <> 0";
			    			}
			    			StbatchSQL +=  " ORDER BY s.bin, s.lot;";
			    			if(wsStbatch.checkStatus(mURL, mDSN).equals("0"))
			    			{	
			    				nlStbatch = wsStbatch.runSQL(mURL, mDSN, StbatchSQL);
								if(nlStbatch.getLength() != 0 )
								{
									for(int j=0;j<nlStbatch.getLength();j++)
									{
										Node nStbatch = nlStbatch.item(j);
										if(nStbatch.getNodeType() == Node.ELEMENT_NODE)
								    	{
											Element eStbatch = (Element) nStbatch;
								    		Stbatch = new StructStbatch();
								    		Stbatchxpath = "stockid";
							    			Stbatch.setStockid(Integer.parseInt((wsStbatch.GetNode(eStbatch, Stbatchxpath))));
							    			Stbatchxpath = "part";
							    			Stbatch.setPart(wsStbatch.GetNode(eStbatch, Stbatchxpath));
							    			Stbatchxpath = "bin";
							    			Stbatch.setBin(wsStbatch.GetNode(eStbatch, Stbatchxpath));
							    			Stbatchxpath = "lot";
							    			Stbatch.setLot(wsStbatch.GetNode(eStbatch, Stbatchxpath));
							    			Stbatchxpath = "qty_remain";
									    	Stbatch.setQtyRemain(Common.ToDouble(wsStbatch.GetNode(eStbatch, Stbatchxpath)));
									    	Stbatchxpath = "date_exp";
											Stbatch.setExpiryDate(wsStbatch.GetNode(eStbatch, Stbatchxpath));
											// Each lot takes the part's decimal places, unit of
											// issue and wines flag, which the lot query does not
											// return.
											Stbatch.setDp(stockPart.getDp());	
											Stbatch.setUoi(stockPart.getUoi());
											Stbatch.setWinesFlag(stockPart.getWinesFlag());
									    	Stbatchxpath = "qty_aloc";
									    	Stbatch.setQtyAlloc(Common.ToDouble(wsStbatch.GetNode(eStbatch, Stbatchxpath)));
									    	Stbatchxpath = "quarantine";
									    	Stbatch.setQuarantine(Integer.parseInt(wsStbatch.GetNode(eStbatch, Stbatchxpath)));
									    	Stbatchxpath = "stbatchid";
									    	Stbatch.setStbatchid(Common.ToInteger(wsStbatch.GetNode(eStbatch, Stbatchxpath)));
											PartStbatch.add(Stbatch);
								    	}
									}							
								}					
			    			}
			    			WebService wsBinMinMax = new WebService();		      				
				    		NodeList nlBinMinMax;
				    		String BinMinMaxxpath;	
							PartBinminmax = new ArrayList<StructBinMinMax>();
							// Lists the part's bin min/max rows ordered by bin. COALESCE gives an
							// empty bin type name when a bin has no type. This reuses the SQL
							// variable because the part query is already done.
							SQL = "SELECT bins.bin,bins.binsid,COALESCE(bintype.name, '') AS name,binminmax.min_stock,binminmax.max_stock,binminmax.binminmaxid, " +
									"bins.live_flag, binminmax.stockid " +
									" FROM binminmax" +
									" LEFT OUTER JOIN bins ON binminmax.binsid = bins.binsid " +
									" LEFT OUTER JOIN bintype ON bins.bintypeid = bintype.bintypeid" +
									" WHERE binminmax.stockid = " + stockPart.getStockid() + " ORDER BY bins.bin";			    							    					
			    			if(wsBinMinMax.checkStatus(mURL, mDSN).equals("0"))
			    			{	
			    				nlBinMinMax = wsBinMinMax.runSQL(mURL, mDSN, SQL);
								if(nlBinMinMax.getLength() != 0 )
								{
									for(int j=0;j<nlBinMinMax.getLength();j++)
									{
										Node nBinMinMax = nlBinMinMax.item(j);
										if(nBinMinMax.getNodeType() == Node.ELEMENT_NODE)
								    	{
											Element eBinMinMax = (Element) nBinMinMax;
											Binminmax = new StructBinMinMax();
											BinMinMaxxpath = "binminmaxid";
											Binminmax.setBinminmaxid(Integer.parseInt(wsBinMinMax.GetNode(eBinMinMax, BinMinMaxxpath)));
											BinMinMaxxpath = "stockid";
											Binminmax.setStockid(Integer.parseInt(wsBinMinMax.GetNode(eBinMinMax, BinMinMaxxpath)));
											BinMinMaxxpath = "binsid";
											Binminmax.setBinsid(Integer.parseInt(wsBinMinMax.GetNode(eBinMinMax, BinMinMaxxpath)));
											BinMinMaxxpath = "bin";
											Binminmax.setBin(wsBinMinMax.GetNode(eBinMinMax, BinMinMaxxpath));
											BinMinMaxxpath = "min_stock";
											Binminmax.setMinStock(Common.ToDouble(wsBinMinMax.GetNode(eBinMinMax, BinMinMaxxpath)));
											BinMinMaxxpath = "max_stock";
											Binminmax.setMaxStock(Common.ToDouble(wsBinMinMax.GetNode(eBinMinMax, BinMinMaxxpath)));
											BinMinMaxxpath = "live_flag";
											Binminmax.setLiveFlag(Integer.parseInt(wsBinMinMax.GetNode(eBinMinMax, BinMinMaxxpath)));
											BinMinMaxxpath = "name";//bintype name
											Binminmax.setBinType(wsBinMinMax.GetNode(eBinMinMax, BinMinMaxxpath));
											PartBinminmax.add(Binminmax);										
								    	}
									}							
								}					
			    			}
		    	        }
		    	    }	    			    			
					// If Back or a newer lookup interrupted this thread, the UI is restored and
					// the flags are cleared. The method then returns without logging or opening
					// the enquiry.
					boolean interrupted = Thread.currentThread().isInterrupted();
					if(interrupted)
					{
						runOnUiThread(new Runnable(){
		    	        	public void run() {
		    	            	setFieldsEnabled(true);
		    	            	progressBar.setVisibility(View.INVISIBLE);
		    	            }								
		    	        });
						mLoading = false;
						validatingPart = false;
						return;
					}
			    	WebService wsLog = new WebService();
			    	String Messagelog;
			    	// The log text names the calling source when there is one. A log entry is
			    	// written only when the system-logging preference is on and the service is
			    	// reachable.
			    	if(mSource.equals(""))
						Messagelog = "Stock enquiry via Android";
			    	else
			    		Messagelog = "Stock enquiry via Android - " + mSource;
					if(SystemLogging && wsLog.checkStatus(mURL, mDSN).equals("0"))
					{
						wsLog.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 33, stockPart.getPart(), Messagelog);
					}
					//now open/start the Stock Enquiry activity			
					openStockEnquiry();	    	        	
	    		}
	    	}
			// Checks the service again so that an unreachable service, including one that failed
			// the check before the part query, is reported to the user.
			if(!ws.checkStatus(mURL, mDSN).equals("0"))
			{
				//Webservice not available..
				runOnUiThread(new Runnable(){
	    	        public void run() {
	            		Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();	    	                   	        	
	    	        }								
	    	    });
			}
			// On every path except the interrupt return, the controls are re-enabled and both
			// flags are cleared so that a new lookup can start.
			runOnUiThread(new Runnable(){
    	        public void run() {
    	        	setFieldsEnabled(true);
    	            progressBar.setVisibility(View.INVISIBLE);
    	        }								
    	    });
			mLoading = false;
			validatingPart = false;
	    }
    };
    /**
     * Passes both the login and the stock company and depot, the lot and bin lists, the part
     * record, the free-stock formula and the source. The lists must already be built by the
     * worker.
     */
    private void openStockEnquiry()
    {
    	Intent intent = new Intent(this, StockEnquiry.class);
		intent.putExtra("mURL", mURL);
		intent.putExtra("mDSN", mDSN);
		intent.putExtra("mCompany", mCompany);
		intent.putExtra("mDepot", mDepot);
		intent.putExtra("mStockCompany", mStockCompany);
		intent.putExtra("mStockDepot", mStockDepot);
		intent.putExtra("mUsernum", mUser);
		intent.putParcelableArrayListExtra("stbatch", PartStbatch);  
		intent.putParcelableArrayListExtra("binminmax", PartBinminmax);
		intent.putExtra("part", stockPart);
		intent.putExtra("freestockformula", mFreeStockFormula);
		intent.putExtra("source", mSource);
		startActivityForResult(intent,1);
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After an enquiry, screens opened from a workflow return straight to their caller. A
		// plain search stays open, and onResume clears the box for the next code.
		if(requestCode == 1)
		{
			if(mStocktake || mPicking || mBinTransfer || mBinEnquiry || mGRN)//return straight away to the previous activity
				finish();
		}
		// A successful scan goes through the same GTIN extraction as typed input, then starts a
		// lookup unless one is already running. A cancelled scan does nothing.
		if (requestCode == 0 )	{ // BARCODE CAMERA
	        if (resultCode == RESULT_OK) {
	        	String Barcode = data.getStringExtra("SCAN_RESULT");
				editPart.setText(Barcode);
				if(Barcode.contains(String.valueOf((char) 29)))
        		{
        			try
        			{
        				GS128Barcode gsBarcode = new GS128Barcode(Barcode,(char)29);
        				editPart.setText(gsBarcode.getGTIN());        				
        			}
        			catch (Exception e)
        			{
        				//Barcode is not a GS1 Barcode
        				Common.WriteLog(e, null);
        			}
        			finally{}
        		}
				if (!editPart.getText().toString().equals(""))
				{
					// Set so that the onResume that follows this result keeps the scanned code in
					// the box.
					mScanPart = true;
					if (!validatingPart)
                 	 {
						 validatingPart = true;
						 ValidatePart();
                 	 }
				}
				
	        }
	    }
	}
}
