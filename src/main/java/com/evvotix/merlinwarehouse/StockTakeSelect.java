/*
 * Lists the stock take batches for a company and depot so the user can pick one and open the count
 * screen. onCreate reads the launch extras, the settings and the local database, and resolves the
 * stock company and depot that the queries use. Entering initials (or, for one company serial,
 * starting at once) runs LoadList on a worker thread. LoadList builds SQL that depends on the
 * server build and on recount mode, runs it through WebService and turns each row into a
 * StructStockTakeBatch. The UI thread then binds that list to the ListView. Tapping a row stores
 * it in StockTakeBatch and launches StockTakeInput, and when that screen returns a batch with
 * logging on, onResume posts a finish entry to the server log.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StockTakeSelect extends Activity {
	// Variables
	private String mURL;								// Web server
	private String mDSN;								// Database
	private Integer mCompany;							// Company number
	private String mDepot;								// Depot
	private int mUsernum;								// User number
	private int mStockCompany;							// Stock company
	private String mStockDepot;							// Stock depot
	/**
	 * Method 2 switches the list to open recounts and hides the options menu; within this class
	 * other values behave alike.
	 */
	private int method;									// Stock take method
	/**
	 * Rebuilt by each LoadList run on the worker thread and bound to the ListView afterwards on
	 * the UI thread.
	 */
	ArrayList <StructStockTakeBatch> StructStockTakeBatch;
	/**
	 * Row the user last tapped; stockTake reads it for the extras and FinishStockTake for the
	 * batch number it logs.
	 */
	StructStockTakeBatch StockTakeBatch;
	
	// Local variables
	private boolean mLoading = false;					// Is it already loading a list?
	private BatchItemAdapter batchAdapter;
	private EditText editInitials;
	private Database db;								// Local database
	private boolean SystemLogging;						// Are we logging?
	private boolean AllowCreateSnapshot;
	private boolean mBinValidation = false;				// Bin validation
	/**
	 * Set from the batch extra returned by StockTakeInput; a non-empty value makes onResume log a
	 * finish, and FinishStockTake resets it to empty.
	 */
	private String LastBatch = "";						// Used to log completion
	/**
	 * Read from the local database for mCompany; the value 1062 fills and locks the initials field
	 * in onCreate.
	 */
	private int Serial = 0;								// Company serial number
	private boolean Recounts = false;
	private boolean UserFilter = false;
	/*
	 * Init main Activity
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras, the connection, company and method fields keep their defaults; method
		// defaults to 0 and recounts to false.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mUsernum = extras.getInt("mUsernum");
			method = extras.getInt("method", 0);	// Stock take method
			Recounts = extras.getBoolean("recounts", false);
		}
		// The database must be open before getStockCompanyDepot and getCompanySerial below,
		// because both read from it.
		db = new Database(this);
		
		// Get settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = prefs.getBoolean("system_logging", false);		
		AllowCreateSnapshot = prefs.getBoolean("stocktake_create_snapshot", false);
		UserFilter = prefs.getBoolean("stocktake_user_filter", false);		
		
		// Get stock company and depot
		getStockCompanyDepot();
		
		Serial = db.getCompanySerial(mCompany);
		
		// Init Views
		setContentView(R.layout.activity_stock_take_select);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		
		
		editInitials = (EditText) findViewById(R.id.edit_initials);

		// Enter or tab key event for Initials
		editInitials.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
	            // Only the key-down of Enter or Tab acts, so the matching key-up does not start a
	            // second load; while a load runs, the key is not consumed and is handled normally.
	            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB)
	                    && event.getAction() == KeyEvent.ACTION_DOWN) {
	            	if (!mLoading) {
	            		// Initials are uppercased before the load so that stockTake later passes
	            		// them on in that form.
	            		editInitials.setText(editInitials.getText().toString().toUpperCase());
	            		ListThread();
	            		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editInitials.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	            		return true;
	            	}
	            }
	            return false;
	        }
	    });
		
		// For company serial 1062, the user number stands in for initials, the field is locked and
		// the batch list loads immediately; any other serial waits for typed initials.
		if (Serial == 1062) {
			editInitials.setText(String.valueOf(Common.getUsernum()));
			editInitials.setEnabled(false);
			ListThread();
		} else {
		    editInitials.requestFocus();
		}
	}
	
	/**
	 * The menu is inflated only when snapshots are allowed in settings and the method is not 2;
	 * true is returned either way.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (AllowCreateSnapshot && method != 2) {
			getMenuInflater().inflate(R.menu.activity_stock_take_select, menu);
		}
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	case R.id.menu_create_snapshot:
        		createSnapshot();
        		return true;
    		case R.id.menu_refresh:
                ListThread();
                return true;
    		case android.R.id.home:
    			finish();
    			return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }	
	
	/*
	 * onResume() activity is recalled, if logging is enabled and a batch was returned, log the stock take as finished
	 */
	@Override
    public void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so LastBatch set from a StockTakeInput result is
		// already in place here and the finish is logged on the way back.
		if (SystemLogging) {
			if (!LastBatch.equals("")) {
				finishStockTake();
			}
		}
		editInitials.requestFocus();
	}
 
	Thread workerThread;		// Thread used for web services
		
	/*
	 * Log stock take complete
	 */
	public void finishStockTake() {
		// Unlike ListThread, a thread is started only when Common.InterruptThread returns true;
		// otherwise nothing is posted and LastBatch stays set.
		if (Common.InterruptThread(workerThread)) {
			workerThread = new Thread(null, FinishStockTake, "Load");
			workerThread.start();
		}
	}
	
	/*
	 * Thread used to log stock take complete
	 */
	private Runnable FinishStockTake = new Runnable() {
        public void run() {
			WebService ws = new WebService();
			// The entry is posted only when checkStatus returns "0", and it records
			// StockTakeBatch's batch number, with LastBatch serving only as the trigger.
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				if (StockTakeBatch != null) {
					ws.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "Stock", 34, String.valueOf(StockTakeBatch.getBatch()), "Stock take finished via Android");
				}
			}
			// Cleared whether or not anything was posted, so each returned batch triggers at most
			// one attempt.
			LastBatch = "";
		}
	};

	/*
	 * Clean
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null) db.closeDB();
	}
	
	/**
	 * A local override wins when set, else the session values are used. For example, stored 0 and
	 * "" give mCompany and mDepot, while stored 3 and "B" give 3 and "B". Both map entries must be
	 * present and non-null, since the company is unboxed for the comparison with 0 and equals is
	 * called on the depot.
	 */
	private void getStockCompanyDepot() {
		// Get stock company and depot
		Integer StockCompany = 0;											// Stockcompany stored on Local DB
		String StockDepot = "";												// Stockdepot stored on Local DB
		
		// Get from database to see if we have alternative company and depot
		HashMap<String, Object> map = db.getStockCompanyDepot(mCompany, mDepot);
		StockCompany = (Integer) map.get("stockcompany");
		StockDepot = (String) map.get("stockdepot");
		
		// Set to alternative or default to given if not set
		if (StockCompany != 0) {
			mStockCompany = StockCompany;
		} else {
			mStockCompany = mCompany;
		}
		
		if (!StockDepot.equals("")) {
			mStockDepot = StockDepot;
		} else {
			mStockDepot = mDepot;
		}		
	}
	
	
	/*
	 * Call the run() function to load the batch list
	 * @see private Runnable LoadList
	 */
	private void ListThread() {
		// The result of InterruptThread is ignored here, so a reload always starts a new thread
		// and replaces workerThread.
		Common.InterruptThread(workerThread);
		// Start new thread
		workerThread = new Thread(null, LoadList, "Listen");
		workerThread.start();
	}
	
	/*
	 * Get batches as an arraylist and then run LoadList() to pass output to ListView
	 * @see private void LoadList
	 */
	ProgressBar progressBar1;
	private Runnable LoadList = new Runnable() {
		public void run() {
			// Raised on the worker thread before any network call; while it is true, the initials
			// key listener ignores Enter and Tab.
			mLoading = true;
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	progressBar1.setVisibility(View.VISIBLE);
                }
            });
			// A fresh list is built on each run, so if the status check below fails, the UI step
			// binds an empty list and the ListView shows its empty view.
			StructStockTakeBatch = new ArrayList<StructStockTakeBatch>();
			WebService ws = new WebService();
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				String SQL = "";
				// Newer server builds get a query that separates bins by sttake_flag; other builds
				// use plain MIN and MAX of the bin and a constant flag of 0, so their batches are
				// never marked full stocktake.
				if (Common.getBuildVersion() >= 157.004 || (Common.getBuildVersion() >= 156.014 && Common.getBuildVersion() < 157.001)) {
					// primary_bin and last_bin span uncounted bins with flag 0 or 10, plus the
					// first character of flag-2 bins whose bins row has live_flag 0 or is missing.
					// other_bin is the lowest uncounted bin with flag 1 or 11. Rows matching
					// neither give 'ZZZZZZZZZZZZ' to MIN, so a real bin wins whenever one exists,
					// and '' to MAX.
					SQL += "SELECT " +
							"DISTINCT(sttake_batch), " +
							"SUM(CASE WHEN sttake_counted = 99999999 then 1 else 0 END) as uncounted , " +
							"MIN(CASE WHEN sttake_flag IN (0, 10) AND sttake_counted = 99999999 THEN stbatch.bin WHEN sttake_flag = " + 2 + " AND COALESCE(b.live_flag, 0) = 0 THEN LEFT(stbatch.bin, 1) ELSE 'ZZZZZZZZZZZZ' END) AS primary_bin, " +
							"MAX(CASE WHEN sttake_flag IN (0, 10) AND sttake_counted = 99999999 THEN stbatch.bin WHEN sttake_flag = " + 2 + " AND COALESCE(b.live_flag, 0) = 0 THEN LEFT(stbatch.bin, 1) ELSE '' END) AS last_bin, " +
							"MIN(CASE WHEN sttake_flag IN (1, 11) AND sttake_counted = 99999999 THEN stbatch.bin ELSE 'ZZZZZZZZZZZZ' END) AS other_bin, " +
							"MAX(sttake_flag) AS sttake_flag";
				} else {
					SQL += "SELECT DISTINCT(sttake_batch), " +
						   "SUM(CASE WHEN sttake_counted = 99999999 then 1 else 0 END) as uncounted , " +
						   "MIN(stbatch.bin) AS primary_bin, " +
						   "MAX(stbatch.bin) AS last_bin, " +
						   "MIN(stbatch.bin) AS other_bin, " +
						   "0 AS sttake_flag";
				}
				// Without recounts, every batch above 0 at the stock company and depot is listed
				// once, with recount 0.
				if (!Recounts) {
					SQL += ", 0 AS recount"; 
					SQL += " FROM stbatch LEFT OUTER JOIN bins b ON stbatch.bin = b.bin AND stbatch.company = b.company AND stbatch.depot = b.depot";
					// Where
					SQL += " WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + quoteLiteral(mStockDepot) + "'";
					SQL += " AND sttake_batch > 0";
					// Group by
					SQL += " GROUP BY sttake_batch";
					SQL += " ORDER BY sttake_batch";
				} else {
					// For methods other than 2 in recount mode, only original counts are listed:
					// rows tied to a nonzero recount are dropped, and HAVING drops any batch that
					// still has an incomplete recount in sttake_control.
					if (method != 2) {
						SQL += ", 0 AS recount";
						SQL += " FROM stbatch LEFT OUTER JOIN bins b ON stbatch.bin = b.bin AND stbatch.company = b.company AND stbatch.depot = b.depot";
						SQL += " LEFT OUTER JOIN sttake_control ON stbatch.company = sttake_control.company AND stbatch.depot = sttake_control.depot AND stbatch.sttake_batch = sttake_control.batch";
						// Where
						SQL += " WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + quoteLiteral(mStockDepot) + "'";
						SQL += " AND sttake_batch > 0";
						// With the user filter on, batches without a control row stay listed, and
						// the rest stay only if assigned to the current user, where a missing
						// assignee counts as 0.
						if (UserFilter) SQL += " AND CASE WHEN sttakecontrolid IS NULL THEN TRUE ELSE COALESCE(sttake_control.user_assigned, 0) = " + Common.ToInteger(Common.getUsernum()) + " END";
						SQL += " AND COALESCE(sttake_control.recount, 0) = 0";
						// Group by
						SQL += " GROUP BY sttake_batch";
						SQL += " HAVING MAX(COALESCE((SELECT MAX(recount) FROM sttake_control WHERE company = stbatch.company AND depot = stbatch.depot AND batch = stbatch.sttake_batch AND flag_complete = 0), 0)) = 0";
						SQL += " ORDER BY sttake_batch";
					} else {
						// Method 2 lists open recounts instead. The control join also matches the
						// recount number, only rows with a recount above 0 that are not complete
						// are kept, and grouping by batch and recount can list one batch several
						// times, once per recount.
						SQL += ", COALESCE(sttake_control.recount, 0) AS recount";
						SQL += " FROM stbatch LEFT OUTER JOIN bins b ON stbatch.bin = b.bin AND stbatch.company = b.company AND stbatch.depot = b.depot";
						SQL += " LEFT OUTER JOIN sttake_control ON stbatch.company = sttake_control.company AND stbatch.depot = sttake_control.depot AND stbatch.sttake_batch = sttake_control.batch AND stbatch.sttake_recount = sttake_control.recount";
						// Where
						SQL += " WHERE stbatch.company=" + mStockCompany + " AND stbatch.depot='" + quoteLiteral(mStockDepot) + "'";
						SQL += " AND sttake_batch > 0";
						if (UserFilter) SQL += " AND CASE WHEN sttakecontrolid IS NULL THEN TRUE ELSE COALESCE(sttake_control.user_assigned, 0) = " + Common.ToInteger(Common.getUsernum()) + " END";
						SQL += " AND COALESCE(sttake_control.recount, 0) > 0 AND COALESCE(sttake_control.flag_complete, 0) = 0";
						// Group by
						SQL += " GROUP BY sttake_batch, COALESCE(sttake_control.recount, 0)";
						SQL += " ORDER BY sttake_batch, COALESCE(sttake_control.recount, 0)";
					}
				}
				
				// Only element nodes become rows; Integer.parseInt throws if sttake_batch,
				// uncounted or sttake_flag is not a plain integer.
				NodeList nl = ws.runSQL(mURL, mDSN, SQL);
				int BatchNumber;
				int Count;
				String FirstBin;
				String LastBin;
				String OtherBin;
				int Flag;
				int Recount;
				for (int i = 0; i < nl.getLength(); i++) {
					// get node
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element e = (Element) node;
						BatchNumber = Integer.parseInt(ws.GetNode(e, "sttake_batch"));
						Count = Integer.parseInt(ws.GetNode(e, "uncounted"));
						FirstBin = ws.GetNode(e, "primary_bin");
						LastBin = ws.GetNode(e, "last_bin");
						OtherBin = ws.GetNode(e, "other_bin");
						Flag = Integer.parseInt(ws.GetNode(e, "sttake_flag"));
						Recount = Common.ToInteger(ws.GetNode(e, "recount"));
						
						StructStockTakeBatch BatchLoop = new StructStockTakeBatch();
						
						BatchLoop.setBatch(BatchNumber);
						// The first bin falls back to other_bin when primary_bin holds the
						// 'ZZZZZZZZZZZZ' default, and stays unset when both do; last_bin's default
						// of '' passes the check below and is stored.
						if (!FirstBin.equals("ZZZZZZZZZZZZ")) {
							BatchLoop.setFirstBin(FirstBin);
						} else if (!OtherBin.equals("ZZZZZZZZZZZZ")) {
							BatchLoop.setFirstBin(OtherBin);
						}
						if (!LastBin.equals("ZZZZZZZZZZZZ")) BatchLoop.setLastBin(LastBin);
						// A batch with 0 uncounted rows is all counted; a MAX(sttake_flag) above 9
						// marks a full stocktake, for example flags 0 and 10 give 10.
						if (Count == 0) { BatchLoop.setAllCounted(true); } else { BatchLoop.setAllCounted(false); }
						if (Flag > 9) { BatchLoop.setFullStocktake(true); } else { BatchLoop.setFullStocktake(false); };
						BatchLoop.setRecount(Recount);
						StructStockTakeBatch.add(BatchLoop);
					}
				}
			}

			// Binding the list and hiding the progress bar touch views, so they run on the UI
			// thread once the list is complete.
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
	    			LoadList();
	    			progressBar1.setVisibility(View.INVISIBLE);
	    			// Cleared once the UI runnable has filled the list, so a new load cannot start
	    			// while the view is still being updated.
	    			mLoading = false;
                }
			});
		}
	};
	
	/*
	 * Escape a value for use inside a quoted SQL string literal
	 */
	private static String quoteLiteral(String value) {
		// Doubles each single quote, so a depot such as A'B is sent as 'A''B' inside the literal;
		// null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/*
	 * Pass batch output to batch ListView
	 */
	private void LoadList() {
		// Create adapter and populate ListView
		final ArrayList<StructStockTakeBatch> batches = StructStockTakeBatch;
		// The adapter and the click listener share the local batches reference, so a click indexes
		// exactly the list this call bound.
		batchAdapter = new BatchItemAdapter(this,R.layout.listview_batch_row,batches);
		
		final ListView listView1 = (ListView) findViewById(R.id.listview_batch);
		listView1.setEmptyView(findViewById(R.id.empty_list_item));		
		listView1.setAdapter(batchAdapter);
		
		// Listen for the items
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The tapped batch is kept in StockTakeBatch so that FinishStockTake can log it
				// after StockTakeInput returns.
				StockTakeBatch = batches.get(position);
				stockTake();
			}
		});		
	}
	
	private void stockTake() {

		// Opens the count screen with request code 1. It passes the session and resolved stock
		// company and depot, the initials as currently shown, and the tapped batch's number,
		// counted state, full flag and recount.
		Intent stockTake = new Intent(this, StockTakeInput.class);
		stockTake.putExtra("mURL", mURL);
		stockTake.putExtra("mDSN", mDSN);
		stockTake.putExtra("mCompany", mCompany);
		stockTake.putExtra("mDepot", mDepot);
		stockTake.putExtra("mUsernum", mUsernum);
		stockTake.putExtra("mBatch", StockTakeBatch.getBatch());
		EditText editText;
		editText = (EditText) findViewById(R.id.edit_initials);		
		stockTake.putExtra("mInitials", editText.getText().toString());
		stockTake.putExtra("mStockCompany", mStockCompany);
		stockTake.putExtra("mStockDepot", mStockDepot);
		stockTake.putExtra("binValidation", mBinValidation);
		stockTake.putExtra("mAllCounted", StockTakeBatch.isAllCounted());
		stockTake.putExtra("full", StockTakeBatch.isFullStocktake());
		stockTake.putExtra("method", method);
		stockTake.putExtra("recount", StockTakeBatch.getRecount());
		startActivityForResult(stockTake,1);		
	}
	
	private void createSnapshot() {
		// Request code 2 lets onActivityResult tell this screen's result apart from the count
		// screen's.
		Intent snapshot = new Intent(this, StockTakeSnapshot.class);
		snapshot.putExtra("mURL", mURL);
		snapshot.putExtra("mDSN", mDSN);
		snapshot.putExtra("mCompany", mCompany);
		snapshot.putExtra("mDepot", mDepot);
		snapshot.putExtra("mUsernum", mUsernum);
		snapshot.putExtra("mStockCompany", mStockCompany);
		snapshot.putExtra("mStockDepot", mStockDepot);
		startActivityForResult(snapshot,2);
	}
	/*
	 * onActivityResult
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// From the count screen, any returned data replaces LastBatch with its batch extra, which
		// onResume then logs; result code 100 reloads the list, but only if initials have been
		// entered.
		if (requestCode == 1) {
			if (data!=null) {
				LastBatch = data.getStringExtra("batch");
			}
			if (resultCode == 100) {
				EditText editText;
				editText = (EditText) findViewById(R.id.edit_initials);
				if (!editText.getText().toString().equals("")) {
					ListThread();
				}
			}
		}
		// From the snapshot screen, the list reloads only when a snapshot id above 0 came back and
		// initials are present; a missing extra reads as 0.
		if (requestCode == 2) {
			if (data != null) {
				int snapShotID = data.getIntExtra("batch", 0);
				if (snapShotID > 0) {
					EditText editText;
					editText = (EditText) findViewById(R.id.edit_initials);
					if (!editText.getText().toString().equals("")) {
						ListThread();
					}
				}
			}			
		}
	}
}
