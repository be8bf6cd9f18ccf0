/*
 * Lists open bin replenishment batches from the server, lets the user lock one and open it, or
 * create a new batch. onCreate reads the connection and company/depot extras and resolves the
 * stock company and depot to work on. Every onResume starts a background load that first releases
 * the batch named by the last child activity's result (LastBatch and ClearBatch, set in
 * onActivityResult), then queries unlocked batches and rebuilds the list on the UI thread. Tapping
 * a row starts a second background job that writes the user number into the batch's rows and then
 * opens the summary screen. Both jobs share the worker field, so starting one interrupts any job
 * still running.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StockBinReplenishmentSelect extends Activity {
	
	private String mURL;
	private String mDSN;
	private Integer mCompany;
	private String mDepot;
	private int mUsernum;
	/**
	 * Stock location whose bins are replenished, set by getStockCompanyDepot; it falls back to
	 * mCompany and mDepot when no separate location is stored.
	 */
	private int mStockCompany;
	private String mStockDepot;
	
	ProgressBar progressBar1;

	private StockBinReplenBatchItemAdapter adapter;
	/**
	 * Rows currently shown; replaced as a whole on the UI thread after each load, and indexed by
	 * row position when a row is clicked.
	 */
	ArrayList<StructStockBinReplenBatch> StructStockBinReplenBatch;
	/**
	 * Batch chosen by the last row click, read by both the lock job and binReplen.
	 */
	StructStockBinReplenBatch StockBinReplenBatch;
	
	/**
	 * Read from the local database for mCompany; only when it equals 1290 is each batch's first
	 * bin stored in its row.
	 */
	private int mSerial = 0;
	
	private boolean SystemLogging;

	private Database db;
	
	/**
	 * Shared by the list and lock jobs so that starting either interrupts the one before.
	 */
	Thread worker;
	private boolean mLoading = false;
	/**
	 * Non-zero means the next list load must first release this batch on the server, after which
	 * it is reset to 0 so the release runs once.
	 */
	private int LastBatch = 0;
	/**
	 * True makes the release also zero replen_batch and replen_qty, taking the rows out of the
	 * batch; false only clears replen_flag.
	 */
	private boolean ClearBatch = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Get data passed in
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mUsernum = extras.getInt("mUsernum");
		}
		
		db = new Database(this);
		
		mSerial = db.getCompanySerial(mCompany);
		
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = mySharedPreferences.getBoolean("system_logging", false);
		
		getStockCompanyDepot();
		
		setContentView(R.layout.activity_stock_bin_replenishment_select);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		
	}

	// Load menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_bin_replen_select, menu);
		return true;
	}

	// Deal with menu selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_create_batch:
				createBatch();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// Runs on first show and on every return from a child activity; onActivityResult is called
		// before onResume, so LastBatch is already set when this load reads it.
		ListThread();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null) {db.closeDB();}
    }
	
	private void createBatch() {
		Intent mIntent = new Intent(this, StockBinReplenBatch.class);
		mIntent.putExtra("mURL", mURL);
		mIntent.putExtra("mDSN", mDSN);
		mIntent.putExtra("mCompany", mCompany);
		mIntent.putExtra("mDepot", mDepot);
		mIntent.putExtra("mUsernum", mUsernum);
		mIntent.putExtra("mStockCompany", mStockCompany);
		mIntent.putExtra("mStockDepot", mStockDepot);
		// Request code 2 is handled the same way as the summary's code 1, so a batch made here is
		// released on return.
		startActivityForResult(mIntent, 2);
	}
	
	/**
	 * Requires the map to hold both keys, since unboxing a missing stockcompany throws. A stored
	 * company of 0 or an empty depot falls back to the user's own company or depot, each checked
	 * separately.
	 */
	private void getStockCompanyDepot() {
		HashMap<String, Object> resultMap = db.getStockCompanyDepot(mCompany, mDepot);
		int stockCompany = (Integer)resultMap.get("stockcompany");
		String stockDepot = (String)resultMap.get("stockdepot");
		if (stockCompany != 0) {
			mStockCompany = stockCompany;
		} else {
			mStockCompany = mCompany;
		}
		if (!stockDepot.equals("")) {
			mStockDepot = stockDepot;
		} else {
			mStockDepot = mDepot;
		}
	}
	
	// Enable/disable main controls
	private void setEnabled(boolean enabled) {
		ListView mListView = (ListView) findViewById(R.id.listview_batch);
		mListView.setEnabled(enabled);
	}

	// Run Processing in background
	private void ListThread() {
		// Stops any job still running before the new load starts, so two loads do not write the
		// shared list fields at once.
		Common.InterruptThread(worker);
		worker = new Thread(null, LoadList, "Listen");
		worker.start();
	}
	
	private Runnable LoadList = new Runnable() {
		public void run() {
			// Load list of replenishment batches
			mLoading = true;
			runOnUiThread(new Runnable() {
				public void run() {
					setEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			final ArrayList<StructStockBinReplenBatch> mList = new ArrayList<StructStockBinReplenBatch>();
			WebService ws = new WebService(); 
			// SQL is sent only when checkStatus returns "0"; any other result leaves mList empty
			// and the list shows its empty view.
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				// Release the last processed batch
				if (LastBatch != 0) {
					String sql = "";
					if (ClearBatch) {sql += " SELECT TRUE; UPDATE binminmax SET replen_flag = 0 , replen_batch = 0, replen_qty = 0";}
					else {sql += " SELECT TRUE; UPDATE binminmax SET replen_flag = 0 ";}
					// The release is limited to rows of this stock company and depot, so a batch
					// with the same number in another depot is untouched.
					sql += " FROM stock WHERE binminmax.stockid = stock.stockid AND replen_batch = " + Common.DBInt(LastBatch) + " AND stock.company = " + Common.DBInt(mStockCompany) + " AND stock.depot = " + Common.DBStr(mStockDepot) + ";";
					ws.runSQL(mURL, mDSN, sql);
					
					if (SystemLogging) { ws.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "Stock", 39, String.valueOf(LastBatch), "Bin replenishment finished via Android");}
					LastBatch = 0;
					ClearBatch = false;
				}
				
				String sql = "";
				// DISTINCT ON with ORDER BY replen_batch, bins.bin keeps one row per batch, the
				// one with the lowest bin: rows (5, A02), (5, A01), (7, B01) give batch 5 with A01
				// and batch 7 with B01. The filter replen_flag = 0 leaves out batches that hold a
				// user's lock.
				sql = "SELECT DISTINCT ON (replen_batch) replen_batch, bins.bin FROM binminmax INNER JOIN stock ON binminmax.stockid = stock.stockid INNER JOIN bins ON binminmax.binsid = bins.binsid WHERE replen_batch <> 0 AND replen_flag = 0 AND stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " ORDER BY replen_batch, bins.bin;";
				NodeList nl = ws.runSQL(mURL, mDSN, sql);
				for (int i = 0; i < nl.getLength(); i++) {
					Node n = nl.item(i);
				    // Only element nodes are rows; other node types in the result are skipped.
				    if (n.getNodeType() == Node.ELEMENT_NODE) {
				    	Element e = (Element) n;
				    	int mBatch = Integer.parseInt(ws.GetNode(e, "replen_batch"));	
				    	StructStockBinReplenBatch mStruct = new StructStockBinReplenBatch();
				    	mStruct.setBatch(mBatch);
				    	if (mSerial == 1290) {
				    		mStruct.setFirstBin(ws.GetNode(e, "bin"));
				    	}
				    	mList.add(mStruct);
					}														 
			  	}
            }
			// Redraw the adapter List
			runOnUiThread(new Runnable() {
				public void run() {
					// The field is replaced on the UI thread, so the adapter and the click handler
					// index the same list.
					StructStockBinReplenBatch = mList;
					LoadList();
					progressBar1.setVisibility(View.INVISIBLE);
					setEnabled(true);
				}
			});
			mLoading = false;
		}
	};
	
	/**
	 * Builds a new adapter over the current list on each call and sets the click listener again,
	 * so a click always refers to the latest load.
	 */
	private void LoadList() {
		adapter = new StockBinReplenBatchItemAdapter(this, R.layout.listview_bin_replen_batch_row, StructStockBinReplenBatch);
		ListView listView = (ListView) findViewById(R.id.listview_batch);
		listView.setEmptyView(findViewById(R.id.empty_list_item));
		listView.setAdapter(adapter);
		// Get row click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	        	StockBinReplenBatch = StructStockBinReplenBatch.get(position);
	        	LockBatch();
	        }
	    });
	}

	private void LockBatch() {
		Common.InterruptThread(worker);
		worker = new Thread(null, LockBatch, "Listen");
		worker.start();
	}

	private Runnable LockBatch = new Runnable() {
		public void run() {
			mLoading = true;
			runOnUiThread(new Runnable() {
				public void run() {progressBar1.setVisibility(View.VISIBLE);}
			});
			WebService ws = new WebService(); 
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				String sql = "";
				// Locks the batch by writing mUsernum into replen_flag; a non-zero flag keeps it
				// out of the list query until a later release sets it back to 0.
				sql = "SELECT TRUE; UPDATE binminmax SET replen_flag = " + Common.DBInt(mUsernum) + " FROM stock WHERE binminmax.stockid = stock.stockid AND replen_batch = " + Common.DBInt(StockBinReplenBatch.getBatch()) + " AND stock.company = " + Common.DBInt(mStockCompany) + " AND stock.depot = " + Common.DBStr(mStockDepot) + ";";
				ws.runSQL(mURL, mDSN, sql);
            }
			// Open the locked batch
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.INVISIBLE);
					// The summary opens whether or not the status check passed and the lock was
					// written.
					binReplen();
				}
			});
			mLoading = false;
		}
	};
	
	private void binReplen() {
    	Intent mIntent = new Intent(this, StockBinReplenSummary.class);
    	mIntent.putExtra("mURL", mURL);
    	mIntent.putExtra("mDSN", mDSN);
    	mIntent.putExtra("mCompany", mCompany);
		mIntent.putExtra("mDepot", mDepot);
		mIntent.putExtra("mUsernum", mUsernum);
		// The stock location goes under the keys StockCompany and StockDepot here, not the
		// m-prefixed keys that createBatch uses.
		mIntent.putExtra("BatchNo", StockBinReplenBatch.getBatch());
		mIntent.putExtra("StockCompany", mStockCompany);
		mIntent.putExtra("StockDepot", mStockDepot);
		startActivityForResult(mIntent, 1);
	}
	
	// Detect reponse from other activities
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) { 
	    super.onActivityResult(requestCode, resultCode, data); 
	    // Code 1 comes from the summary and code 2 from batch creation; with null data LastBatch
	    // and ClearBatch keep their earlier values, so nothing new is released.
	    if (requestCode == 1) {
	        if(data != null) {
	        	LastBatch = data.getIntExtra("batch", 0);
	        	ClearBatch = data.getBooleanExtra("clear", false);
	        }
	        
	    }
	    if (requestCode == 2) {
	        if(data != null) {
	        	LastBatch = data.getIntExtra("batch", 0);
	        	ClearBatch = data.getBooleanExtra("clear", false);
	        }
	        
	    }	    
	}
}
