/*
 * Lets the user type, pick from a list or scan a bin, then checks it against the stock batches
 * held in that bin. The check runs on a worker thread that queries the web service and turns the
 * result rows into StructStbatch objects. It then opens StockBinEnquiry with those batches.
 * mLoading is shared between the UI thread and the worker and stops a second load or check from
 * starting. mBin carries a bin passed in or already checked, and mScanBin keeps a scanned bin from
 * being wiped in onResume. The company and depot are first switched to any stock override.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BinSearch extends Activity {

	/**
	 * mStockCompany and mStockDepot hold the values used in every query: the override when one is
	 * set, otherwise the values passed in.
	 */
	private int mCompany, mStockCompany, mUser;
	private String mDepot, mDSN, mURL, mSource, mBin, mStockDepot;
	Thread workerThread;
	private boolean mScanBin;
	boolean mLoading = false;  // to stop multiple events in PDA's
	private boolean SystemLogging;
	private boolean mUseFrontCamera = false;
	/**
	 * Chooses the spinner of loaded bins over the free-text bin field.
	 */
	private boolean mBinsList = false; 
	
	private ArrayList<StructStbatch> BinStbatch;
	private StructStbatch Stbatch;
	/**
	 * Once loaded, index 0 is a blank entry, so spinner position 0 means no bin was picked.
	 */
	private ArrayList<String> bins = new ArrayList<String>();
	private Database db;
	private ProgressBar progressBar;
	private EditText editBin;
	private Spinner spinBin;
	private Button btnScan;
	private DecimalFormat df;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bin_search);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mUser = extras.getInt("mUsernum");
			// An empty value means no bin came from the previous screen.
			mBin = extras.getString("mBin", "");
			mSource = extras.getString("source", "");
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		db = new Database(this);  
		// Must run after db is created and the extras are read, because it uses mCompany and
		// mDepot.
		getStockCompanyDepot();
		getFeatures();

		progressBar = (ProgressBar)findViewById(R.id.progressBar11);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = settings.getBoolean("system_logging", false);
		mUseFrontCamera = settings.getBoolean("front_camera", false);
		mBinsList = settings.getBoolean("bin_enquiry_bins_list", false);
		
		btnScan = (Button)findViewById(R.id.btn_scan2);
		// btnScan can be null, so each use checks it first.
		if (btnScan != null) {
			if (settings.getBoolean("scan_button_hidden", false)) {
				btnScan.setVisibility(Button.GONE);
			} else {
				btnScan.setVisibility(Button.VISIBLE);
			}
		}
		
		editBin = (EditText)findViewById(R.id.edit_bin);
		spinBin = (Spinner) findViewById(R.id.spinner_bin);

		if (!mBinsList) {
			spinBin.setVisibility(Spinner.GONE);
			editBin.setVisibility(EditText.VISIBLE);
		} else {
			spinBin.setVisibility(Spinner.VISIBLE);
			editBin.setVisibility(EditText.GONE);
			loadBins();
		}
		
		spinBin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A Spinner reports position 0 when its adapter is first set, so the blank entry
				// guard also stops a check from starting on its own.
				if (position > 0) {
					// The bin is copied into the hidden text field because the check reads the bin
					// from editBin.
					editBin.setText(bins.get(position).toUpperCase());
					ValidateBin();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		

		editBin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
	        	// A hardware Enter sends both a down and an up event, so only the down event is
	        	// handled. A soft keyboard action arrives with a null event.
	        	if (event != null) {
	        		if (event.getAction() != KeyEvent.ACTION_DOWN) {
	        			return false;
	        		}
	        	}
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                	if (!mLoading) {
                		view.setText(view.getText().toString().toUpperCase());
                		ValidateBin();
                		return true;
                	} else {
                		return false;
                	}
                } else {
                	return false;
                }
	        }
	    });

		editBin.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// This listener can fire together with the editor action and focus listeners for
				// one Enter. The extra calls return early because ValidateBin sets mLoading before
				// it starts its thread. Returning false lets the editor action still run.
				if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
				if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB)) {
					if (!mLoading) {
						ValidateBin();
					}
				}
				return false;
			}
		});
		
		editBin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field also starts a check, under the same mLoading guard.
				if (!hasFocus) ValidateBin();
			}
		});
		
		// ValidateBin uses mBin in place of the field text whenever mBin is set.
		if (!mBin.equals("")) {  // user has entered bin on previous form
			ValidateBin();
		} else {
			editBin.requestFocus();  
		}
	}

    // bring up the barcode scanner installed for standard apps
    public void Scan(View v) {
    	try {
	    	Intent i = new Intent("com.google.zxing.client.android.SCAN");
	    	i.setPackage("com.google.zxing.client.android");  // setting this prevents the barcode program from doing a chooser
	    	i.putExtra("SCAN_MODE", "PRODUCT_MODE");
	    	i.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE");
	    	// Camera id 1 asks the scanner for the front camera.
	    	if (mUseFrontCamera) i.putExtra("SCAN_CAMERA_ID", 1);
	    	// Request code 0 marks a scanner result, apart from code 1 for the bin enquiry.
	    	startActivityForResult(i, 0);
		}
    	catch (Exception e) {
    		// startActivityForResult throws ActivityNotFoundException when no app handles the scan
    		// action, which lands here.
    		Toast.makeText(this, "Barcode scanner not installed", Toast.LENGTH_LONG).show();  		
    	}
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) db.closeDB();  
	}

	@Override
	public void onBackPressed()
	{
		// While a worker runs, Back interrupts it instead of leaving. The bin check looks for the
		// interrupt after parsing its rows and then stops before opening the enquiry.
		if ((workerThread != null) && (workerThread.isAlive())) {
			workerThread.interrupt();
		}
		else {
			super.onBackPressed();
		}
	}	
	
	@Override
    public void onResume() {
        super.onResume();
        // not fresh load
		if (!mScanBin) {
	        editBin.setText("");
			editBin.requestFocus();
		}
		// On first start with a bin passed in, ValidateBin has already set mLoading, so mBin
		// survives. Otherwise it is cleared, so the next check reads the field.
		if (!mLoading) mBin = "";   // don't want already validated bin
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
               finish();
               return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	// this is required to see if there is a master company / depot override
    private void getStockCompanyDepot(){
    	// The map is expected to hold both keys. A value of 0 or an empty string means no
    	// override. For example, company 5 with an override of 12 queries company 12, and an
    	// override of 0 keeps 5.
    	HashMap<String, Object> values = db.getStockCompanyDepot(mCompany, mDepot);
    	int i = (Integer)values.get("stockcompany");
    	String s = (String)values.get("stockdepot");
    	if (i != 0) {
    		mStockCompany = i;
    	} else {
    		mStockCompany = mCompany;
    	}
    	if (!s.equals("")) {
    		mStockDepot = s;
    	} else {
    		mStockDepot = mDepot;
    	}
    }    
    
    private void getFeatures() {
    }
    
	private Runnable LoadBins = new Runnable() {
		
		public void run() {
			try {

				// Set here so that input arriving during the load cannot start a bin check.
				mLoading = true;	

				runOnUiThread(new Runnable() {
					public void run() {
						setFieldsEnabled(false);
					}
				});

				WebService NS = new WebService();
				// bins is replaced with a new list on success, so the clear only matters on a
				// connection error, where the spinner gets an empty list.
				bins.clear();
				if (NS.checkStatus(mURL, mDSN).equals("0")) {
					// class bin declared as global variable
					bins = NS.LoadAllBins(mURL, mDSN, mStockCompany, mStockDepot, Common.getUsernum());
					// The blank first entry matches the position > 0 check in the spinner
					// listener.
					bins.add(0,"");
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							setFieldsEnabled(true);
							Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
						}
					});
				}

				// Update spinner here
				runOnUiThread(new Runnable() {
					public void run() {
						if (spinBin != null && mBinsList) {
							// A new adapter is built each time because bins is reassigned rather
							// than filled in place.
							ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(BinSearch.this, android.R.layout.simple_spinner_item, bins);
							dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinBin.setAdapter(dataAdapter);
						}
						setFieldsEnabled(true);
					}
				});
				
				mLoading = false;
			}
			catch (Exception e)
			{
				Common.WriteLog(e, getBaseContext());
				e.getMessage();
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Error - Logged to file", Toast.LENGTH_LONG).show();
						setFieldsEnabled(true);
					}
				});
				mLoading = false;
			}
		}	    
	};
	
	private void loadBins() {
		// If thread is currently running then interrupt it
		Common.InterruptThread(workerThread);
		
		// The reference is kept so Back or the next load can interrupt this thread.
		workerThread = new Thread(null, LoadBins, "loadBins");
		workerThread.start();  
	}
    
    
	private void setFieldsEnabled(boolean Enable)
	{
			editBin.setEnabled(Enable);
			if (btnScan != null) btnScan.setEnabled(Enable);
	}

	private void ValidateBin() {
		// mLoading is set on the UI thread before the worker exists, so triggers fired at the same
		// moment return here.
		if (mLoading) return;
		mLoading = true;
		
		// If thread is currently running then interrupt it
		Common.InterruptThread(workerThread);
		
		workerThread = new Thread(null, ValidateBin, "ValidateBin");
		workerThread.start(); 
	}
	
	private Runnable ValidateBin = new Runnable()
	{	    
		public void run()
		{	    	
			mLoading = true;
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					setFieldsEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
				}
			});

			WebService NS = new WebService();
			BinStbatch = new ArrayList<StructStbatch>();

			// get bin no
			String binNo = editBin.getText().toString().toUpperCase();
			// A bin from the previous screen wins over the uppercased field text.
			if (!mBin.equals("")) {  // user has entered bin on previous form
				binNo = mBin;
			}
			
			// Cleared so a later onResume empties the field again.
			mScanBin = false;  // reset indicator
			
			// get all the stock items
			String strSQL = 
					"SELECT s.stockid, s.part, s.lot, s.bin, CASE WHEN s.qty_insp <> 0 THEN s.qty_insp ELSE s.qty_remain END AS qty_remain,  " +
					"CASE WHEN s.qty_insp <> 0 THEN 1 ELSE 0 END AS quarantine, COALESCE(t.name, '') AS bin_type, TO_CHAR(s.date_expire,'DD-MM-YYYY') AS date_exp, s.qty_aloc, " +
					"k.desc1, k.dp, k.uoi, k.wines_flag " +
					" FROM stbatch s " +
					" INNER JOIN stock k ON s.stockid = k.stockid " +
					 "LEFT OUTER JOIN bins b ON s.company = b.company AND s.depot = b.depot AND s.bin = b.bin " +
					"LEFT OUTER JOIN bintype t ON b.bintypeid = t.bintypeid " +
					"WHERE (s.bin = " + Common.DBStr(binNo) + " OR "
					+ " s.bin = "
					+ "(SELECT bin FROM   bins WHERE  barcode = " + Common.DBStr(binNo) + " AND    " + "company = " + Common.DBInt(mStockCompany) + " AND    " + "depot = " + Common.DBStr(mStockDepot) + " limit 1)) AND " +
					"s.flag <> 'M' AND " + "s.company = " + Common.DBInt(mStockCompany) + " AND " +"s.depot = " + Common.DBStr(mStockDepot) + " " +
					"AND CASE WHEN s.qty_insp <> 0 THEN s.qty_insp ELSE s.qty_remain END <> 0 " +
					"ORDER BY s.part;";

			// The query matches either the bin code or a bin whose barcode equals the input, in
			// the stock company and depot. It leaves out flag 'M' and zero-quantity rows. When
			// qty_insp is nonzero it is reported as qty_remain with quarantine 1, so qty_insp 3
			// with qty_remain 10 gives 3 and 1.
			if (NS.checkStatus(mURL, mDSN).equals("0")) {
				// use this to see if the bin is an empty one and validate
				NodeList rows = NS.runSQL(mURL, mDSN, strSQL);
				// With no rows, the enquiry opens for the typed text with an empty batch list.
				if (rows.getLength() == 0) {  // bin is empty but it is valid !
					mBin = binNo;
					openBinEnquiry();
				} else {
					for (int i = 0; i < rows.getLength(); i++) {
						Node nNode = rows.item(i);
						// Only element nodes become batches, so whitespace text nodes between rows
						// are skipped.
						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) nNode;
							Stbatch = new StructStbatch();
							Stbatch.setPart(NS.GetNode(eElement,"part"));
							Stbatch.setDesc1(NS.GetNode(eElement,"desc1"));
							Stbatch.setStockid(Integer.parseInt(NS.GetNode(eElement,"stockid")));	
					    	Stbatch.setWinesFlag(Integer.parseInt(NS.GetNode(eElement,"wines_flag")));  
					    	Stbatch.setUoi((Integer.parseInt(NS.GetNode(eElement,"uoi"))));
							Stbatch.setDp(Integer.parseInt(NS.GetNode(eElement,"dp")));
							Stbatch.setQtyRemain(Common.ToDouble(NS.GetNode(eElement,"qty_remain")));
							Stbatch.setQtyAlloc(Common.ToDouble(NS.GetNode(eElement,"qty_aloc")));
							Stbatch.setQuarantine(Integer.parseInt(NS.GetNode(eElement,"quarantine")));
							Stbatch.setBin(NS.GetNode(eElement,"bin"));
							Stbatch.setLot(NS.GetNode(eElement,"lot"));
							Stbatch.setExpiryDate(NS.GetNode(eElement,"date_exp"));
							Stbatch.setBinType(NS.GetNode(eElement,"bin_type"));

							// The pattern gets dp zeros after the point: dp 2 gives "#0.00" and dp
							// 0 gives "#0". Each row overwrites df, so it ends with the last row's
							// pattern.
							String dps = "#0";
							if (Stbatch.getDp() > 0) {
								dps += ".";
								for (int j = 0; j < Stbatch.getDp(); j++) {
									dps += "0";
								} 
							}
							df = new DecimalFormat(dps);

							BinStbatch.add(Stbatch);
						}
					}

					// An interrupt from Back re-enables the fields and stops without logging or
					// opening the enquiry.
					if (Thread.currentThread().isInterrupted()) {
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								setFieldsEnabled(true);
								progressBar.setVisibility(View.INVISIBLE);
							}
						});
						mLoading = false;
						return;
					}  

					WebService SysService = new WebService();
					String SysDescription = "Bin enquiry via Android";
					if (!mSource.equals("")) {
						SysDescription += " - " + mSource; 
					}
					// The log entry needs both the setting and a live service. It records the last
					// parsed row's bin.
					if ((SystemLogging) && (SysService.checkStatus(mURL, mDSN).equals("0"))) {
						SysService.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 33, Stbatch.getBin(), SysDescription);
					}

					// When a barcode was entered, the rows carry the real bin code, so mBin
					// becomes that code.
					mBin = Stbatch.getBin();  // was edit box text if not called from another screen
					openBinEnquiry();
				}  // it's not an empty bin
			}
			// Checks the service status again, so a failed first check and a later drop both show
			// the error.
			if (!NS.checkStatus(mURL, mDSN).equals("0")) {
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					setFieldsEnabled(true);
					progressBar.setVisibility(View.INVISIBLE);
				}
			}); 
			mLoading = false;
		}
	};
    
	private void openBinEnquiry()
	{		
	    final Intent i = new Intent(this, StockBinEnquiry.class);
		i.putExtra("mURL", mURL);
		i.putExtra("mDSN", mDSN);
		// The stock override values are passed on, not the original company and depot.
		i.putExtra("mCompany", mStockCompany);
		i.putExtra("mDepot", mStockDepot);
		i.putExtra("mUsernum", mUser);
		i.putParcelableArrayListExtra("stbatch", BinStbatch);
		i.putExtra("bin", mBin);
		i.putExtra("source", mSource);
		// Request code 1 makes onActivityResult clear mBin when the enquiry closes.
		startActivityForResult(i, 1);
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// the return from the bin enquiry page
		if (requestCode == 1) {
			// Clearing mBin makes the next check read the field instead of the bin just shown.
			mBin = "";  // reset when returning from Bin enquiry screen
		}
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String sb = intent.getStringExtra("SCAN_RESULT");
			// get the data - use it !
			editBin.setText(sb);
			// An empty scan is ignored. Otherwise mScanBin keeps onResume from wiping the scanned
			// text.
			if (!editBin.getText().toString().equals("")) {
				mScanBin = true;
				ValidateBin();
			}
		}
	} 
}
