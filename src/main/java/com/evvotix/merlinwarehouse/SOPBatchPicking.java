/*
 * Runs the batch-picking screen: it lists open picking batches, lets the user choose one by
 * tapping it or scanning its batch number or a tote, loads and locks that batch's sales orders,
 * then opens the picking screen and finishes the batch when that screen returns. Server work runs
 * on background threads (LoadList, GetSalesOrders, LockOrders, FinishBatchPicking) that send SQL
 * through WebService and post results back with runOnUiThread. The usual order is ListThread, then
 * getSalesOrders, then LockOrders, then openSopPickSuggested or openSopPickScanTotes, then
 * onActivityResult, then finishBatchPicking, and finally ListThread again. The threads share state
 * through fields: the selected batch in SOPPickingBatch, the order lists, the sopheadids id
 * string, LastBatch and the mLoading flag, which gates user actions while a thread runs.
 */
package com.evvotix.merlinwarehouse;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.evvotix.merlinwarehouse.able.BluetoothDeviceList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPBatchPicking extends Activity {

	/**
	 * Batches currently shown in the list. The LoadList runnable replaces it with a new list on
	 * each run, and positions in the adapter index straight into it.
	 */
	ArrayList<StructSOPPickingBatch> StructSOPPickingBatch;
	/**
	 * Batch chosen by tap or search. Later steps read it for its batch id, batch number and
	 * delivery.
	 */
	StructSOPPickingBatch SOPPickingBatch;
	
	private Integer mCompany;
	private String mDepot;
	private String mDSN;
	private String mURL;
	private boolean mLoading = false;
	private boolean mBinValidation = false;
	private int mUsernum;
	private int mStockCompany;
	private String mStockDepot;
	private Database db;
	/**
	 * Batch number of the batch whose picking screen was opened, and 0 otherwise. onActivityResult
	 * finishes a batch only when this is nonzero.
	 */
	private int LastBatch = 0;

	/**
	 * Orders of the selected batch. SelectedSalesOrders holds their order numbers in step with it,
	 * and LockOrders removes an order from both when it cannot be locked.
	 */
	private ArrayList<StructSophead> SelectedOrders = new ArrayList<StructSophead>();
	private ArrayList<String> SelectedSalesOrders = new ArrayList<String>();
	
	private SOPPickingBatchItemAdapter pickingAdapter;

	/**
	 * currentThread carries the list, order-load and finish work, and each new start interrupts
	 * the previous one through Common.InterruptThread. lockThread is kept apart so that locking
	 * can start while currentThread is still ending.
	 */
	private Thread currentThread, lockThread;

	/**
	 * Comma lists built by the LockOrders method. sopheadids is then used in SQL IN clauses and in
	 * syslog calls until the batch is finished.
	 */
	private String salesorders = "", sopheadids = "";
	ProgressBar progressBar1; 
	private EditText editSearch;
	
	private boolean SystemLogging, SummaryFirst;
	
	private boolean mDiscrepancyCheckingEnabled = false;
	
	/**
	 * Company serial from the local database. The value 1053 turns on BatchDelivery and sends
	 * picking to SOPPickSuggested.
	 */
	private int Serial = 0;
	private boolean mEnablePrinting = false, mPrintLabelBefore = false, mPrintLabelAfter = false, mNoRefresh = false, mDiscrepancyChecking = false, mAmendNotes = false, mAutoLoad = false, BatchDelivery = false;
	
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 100;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 200;
	private static final int REQUEST_ENABLE_BT = 300;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Company, depot and web service settings come from the launching intent. If there are no
		// extras they stay unset.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mDiscrepancyChecking = extras.getBoolean("DiscrepancyChecking", false);
		}		
				
		db = new Database(this);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = preferences.getBoolean("system_logging", false);
		SummaryFirst = preferences.getBoolean("summary_first", false);
		mAmendNotes = preferences.getBoolean("allow_amend_notes", false);
		mAutoLoad = preferences.getBoolean("auto_load_first_batch", false);

		getStockCompanyDepot();
		
		getFeatures();
		
		setContentView(R.layout.activity_sop_batch_picking);
		
		//enable the activity icon as a button to go home
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Label printing before or after picking needs both the printing feature (set by
		// getFeatures just above) and a matching entry in the multi-select preference.
		Set<String> pickingLabelPrint = preferences.getStringSet("picking_label_print", null);
		if (pickingLabelPrint != null) {
			if (mEnablePrinting && pickingLabelPrint.contains("before_picking")) {
				mPrintLabelBefore = true;
			}
			if (mEnablePrinting && pickingLabelPrint.contains("after_picking")) {
				mPrintLabelAfter = true;
			}
		}
		
		TextView tempTxtTitle = (TextView) this.findViewById(R.id.txt_title);
		if (mDiscrepancyChecking) {
			tempTxtTitle.setText("Batch Discrepancy Checking");
		}
		
		progressBar1 = (ProgressBar) this.findViewById(R.id.progressBar1);
		editSearch = (EditText) this.findViewById(R.id.edit_search);		
		editSearch.setSelectAllOnFocus(true);		

		editSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				//catch any key down events
				if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
					//if the key was the done or next key
					if  ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
						//convert to uppercase just in case it's off
				        v.setText(v.getText().toString().toUpperCase());
				        //search the batch list
				        SearchBatchList();
				        return true;
				      } else {
				        return false;
				      }
				} else {
					//any other event than "enter" pressed, return false
					return false;
				}				
			}
	    });
		
		editSearch.setOnKeyListener(new EditText.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Handles hardware Enter or Tab, such as a scanner suffix. The search is skipped
				// while a background load runs, and the key is then left unconsumed.
				if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB)) {
						//if the loading flag is set, don't bother performing the query
						if (!mLoading) {
							SearchBatchList();
							return true;
						}
				}
				return false;
			}
		});

		// Quiet mode: if a printer is already connected the user sees a toast, not a disconnect
		// dialog.
		if (mPrintLabelBefore || mPrintLabelAfter) {
			printerConnect(true);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// The connect-printer menu item shows only when some label printing is on.
		if (mPrintLabelBefore || mPrintLabelAfter) {
			MenuItem menuItem = (MenuItem) menu.findItem(R.id.menu_connect_printer);
			menuItem.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_sop_batch_picking, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	        case android.R.id.home:
	            this.finish();
	            return true;
	        case R.id.menu_orders_refresh:
	        	//call the listthread to refresh the list
	        	if (!mLoading) {
	        		ListThread();
	        	}
	            return true;
	        case R.id.menu_connect_printer:
				printerConnect(false);
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();

		//call the listthread to refresh the list
		if (!mNoRefresh) {
			ListThread();
		}
		mNoRefresh = false;	
	}
	
	private void getFeatures() {
		// Feature 469 is checked against Common.getCompany(), while feature 468 is checked against
		// the intent's mCompany.
		Serial = db.getCompanySerial(Common.getCompany());
		
		if (db.isFeatureActive(Common.getCompany(), 469)) {
			mDiscrepancyCheckingEnabled = true;
		}
		
		if (db.isFeatureActive(mCompany, 468)) {
			mEnablePrinting = true;
		}
		
		if (Serial == 1053) {
			BatchDelivery = true;
		}
	}
	
	/**
	 * Looks first for a batch whose number equals the text, and only then for a batch whose tote
	 * list holds the text. For example, "120" matches batch 120 before any tote named "120". Empty
	 * text does nothing, so the empty tote entry that LoadList stores for tote-less batches is
	 * never matched.
	 */
	private void SearchBatchList () {
		String search = editSearch.getText().toString().toUpperCase();
		
		if (!search.equals("")) {
			int tempBatch = -1;
			
			for (int i = 0; i < StructSOPPickingBatch.size(); i++) {
				if (String.valueOf(StructSOPPickingBatch.get(i).getBatch()).equals(search)) {
					tempBatch = i;
					break;
				}
			}
			
			View view = this.getCurrentFocus();
			if (view != null) {  
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			
			// Second pass over totes, run only when no batch number matched.
			if (tempBatch == -1) {
				for (int i = 0; i < StructSOPPickingBatch.size(); i++) {
					if (StructSOPPickingBatch.get(i).getTotes().contains(search)) {
						tempBatch = i;
						break;
					}
				}
			}

			// On a match, the batch becomes the selection and its orders are loaded. Otherwise the
			// field is cleared and refocused for another scan.
			if (tempBatch != -1) {
				SOPPickingBatch = StructSOPPickingBatch.get(tempBatch);
				editSearch.setText("");
				getSalesOrders();
			} else {			
				editSearch.setEnabled(true);
				editSearch.setText("");
				editSearch.requestFocus();
				Toast.makeText(getBaseContext(), "Batch not found", Toast.LENGTH_LONG).show();
			}
		}		
	}
	
	//runnable for finishing the batch
	private Runnable FinishBatchPicking = new Runnable() {
		// Builds one SQL script for all selected orders and sends it in a single runSQL call, then
		// clears down the WMS batch and reloads the list. SOPPickingBatch must still hold the
		// batch that was picked.
		public void run() {
			//set the loading flag to true
			mLoading = true;
			//set the progressbar to visible
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			
			//instantiate the webservice class
			WebService ws = new WebService();
			
			if (ws.checkStatus(mURL, mDSN).equals("0") && (SOPPickingBatch != null)) {
			
				// The script starts with a plain SELECT, and each order appends its own
				// statements.
				String insertSQL = "SELECT 0 AS tmp;";
				
				for (int i = 0; i < SelectedOrders.size(); i++) {
					//Check if any picking notes were added
					if (!SelectedOrders.get(i).getPickingNotes().equals("")) {
						// When amending is on, the notes were preloaded with the existing order
						// notes, so they replace them. Otherwise the new notes are prefixed with
						// the user number and put in front of the old text.
						if (mAmendNotes) {
							insertSQL += "UPDATE sophead SET order_notes = " + Common.DBStr(SelectedOrders.get(i).getPickingNotes()) + " WHERE sopheadid = " + SelectedOrders.get(i).getSopheadid() + "; ";
						} else {
							insertSQL += "UPDATE sophead SET order_notes = " + Common.DBStr("** User " + Common.getUsernum() + ": " + SelectedOrders.get(i).getPickingNotes()) + " || order_notes WHERE sopheadid = " + SelectedOrders.get(i).getSopheadid() + "; ";
						}
					}
					
					// Under feature 224, a fully picked order is put on the hold that the combo
					// table maps to PICKCHECK.
					if (db.isFeatureActive(Common.getCompany(), 224)) {
						if (SelectedOrders.get(i).getPicked() == 1) {
							insertSQL += "UPDATE sophead SET flag_hold = c.itemdata FROM combo c WHERE sophead.company = c.company AND c.comboid = 200 AND c.combo_value = 'PICKCHECK' AND sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";
						}
					}
					
					if (mDiscrepancyCheckingEnabled) {
						//check if part picked
						if (SelectedOrders.get(i).getPartPicked() == 1) {
							//check if in discrepancy checking mode
							if (mDiscrepancyChecking) {
								//get the hold flag for PICKHOLD
								
								insertSQL += "UPDATE sophead SET flag_hold = c.itemdata FROM combo c WHERE sophead.company = c.company AND c.comboid = 200 AND UPPER(c.combo_value) = 'PICKHOLD' AND sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";
							} else {
								//otherwise get the hold flag for PICKDISCREPANCY
								insertSQL += "UPDATE sophead SET flag_hold = c.itemdata FROM combo c WHERE sophead.company = c.company AND c.comboid = 200 AND UPPER(c.combo_value) = 'PICKDISCREPANCY' AND sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";
							}
						} else {
							//it's not partially picked, so remove the flag
							insertSQL += "UPDATE sophead SET flag_hold = 0 WHERE sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";
						}
					}
					
					// Build-version window for the lock function: 172.004 and above, or 171.013
					// through 172.0. For example, 171.5 uses fn_sophead_lock and 172.002 uses the
					// flag_lock update. LockOrders uses the same test, so orders are unlocked the
					// way they were locked.
					if ((Common.getBuildVersion() >= 172.004) || ((Common.getBuildVersion() >= 171.013) && (Common.getBuildVersion() <= 172.0))) {
						//new locking (fn_sophead_lock)
						insertSQL += "SELECT fn_sophead_lock(company, depot, " + Common.getUsernum() + ", sopheadid," + (SOPPickingBatch.getBatchID() * -1) + ", FALSE) FROM sophead";
					} else {
						//standard locking
						insertSQL += "UPDATE sophead SET flag_lock = 0 ";
					}

					// Supplies the WHERE clause for whichever unlock statement was appended just
					// above.
					insertSQL += " WHERE sopheadid = " + SelectedOrders.get(i).getSopheadid() + ";";

					// A value of 2 takes the order's allocations out of this batch. Otherwise only
					// the skipped allocations are set to status 35, which the LoadList query
					// filters out.
					if (SelectedOrders.get(i).getPartPicked() == 2) {
						insertSQL += "UPDATE sopaloc SET pick_batch = 0, flag_status = 0 WHERE sales_order = " + Common.DBStr(SelectedOrders.get(i).getSalesOrder()) + " AND pick_batch = " + SOPPickingBatch.getBatchID() + ";";
					} else {
						// Passes only the numeric ids into the IN clause. An empty result means no
						// skipped lines and no statement.
						String skippedSopaloc = toIdList(SelectedOrders.get(i).getSkippedSopaloc());
						if (!skippedSopaloc.equals("")) {
							insertSQL += "UPDATE sopaloc SET flag_status = 35 WHERE sales_order = " + Common.DBStr(SelectedOrders.get(i).getSalesOrder()) + " AND pick_batch = " + SOPPickingBatch.getBatchID() + " AND sopalocid IN (" + skippedSopaloc + ");";
						}
					}
				}
				
				// The after-picking label is sent before the SQL runs, so it reflects the
				// in-memory order state.
				if (mPrintLabelAfter) {
					printLabel(2);
				}
				
				ws.runSQL(mURL, mDSN, insertSQL);
				
				
				
				if (SystemLogging) {
					WebService ws1 = new WebService();
					if (ws1.checkStatus(mURL, mDSN).equals("0")) {
						ws1.SyslogCreateOrderRange(mURL, mDSN,  Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 49, sopheadids, "Picking finished via Android");
					}
				}
				
				// The last cleardown argument is 0 after discrepancy checking, 1 after a normal
				// pick with discrepancy checking enabled, and 2 when that feature is off.
				if (mDiscrepancyCheckingEnabled) {
					if (mDiscrepancyChecking) {
						ws.WMSCleardownBatch(mURL, mDSN,  Common.getCompany(), Common.getUsernum(), Common.getDepot(), SOPPickingBatch.getBatchID(), 0);
					} else {
						ws.WMSCleardownBatch(mURL, mDSN,  Common.getCompany(), Common.getUsernum(), Common.getDepot(), SOPPickingBatch.getBatchID(), 1);
					}
				} else {
					ws.WMSCleardownBatch(mURL, mDSN,  Common.getCompany(), Common.getUsernum(), Common.getDepot(), SOPPickingBatch.getBatchID(), 2);
				}

				if (SystemLogging) {
					ws.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "SOP", 49, String.valueOf(SOPPickingBatch.getBatch()), "Batch Picking finished via Android");
				}
			}
			
			// Clearing LastBatch stops a later result from finishing the same batch twice.
			LastBatch = 0;
			
			runOnUiThread(new Runnable() {
				public void run() {
					ListThread();
				}
			});
		}
	};
	
	//runnable for populating the list
	private Runnable LoadList = new Runnable() {
		// Runs the batch query and keeps only the batches that suit the current mode. It then
		// binds the list on the UI thread and clears mLoading.
		public void run() {
	    	//set the loading flag to true
	    	mLoading = true;
			//set the progressbar to visible
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
	    	
	    	//Initiate the struct object
			StructSOPPickingBatch = new ArrayList<StructSOPPickingBatch>();
	    	
	    	//instantiate the webservice class
	    	WebService ws = new WebService();
			
 			if (ws.checkStatus(mURL, mDSN).equals("0")) {

 				// DISTINCT ON keeps one row per batch, and the ORDER BY decides which row that is:
 				// the highest hold status of any order in the batch (2 before 1 before 0), then
 				// the first location name. For example, a batch with one PICKHOLD order reports
 				// hold 2.
 				String sqlStatement = "SELECT DISTINCT ON (wmshead.batch) wmshead.batch, wmshead.wmsheadid, " +
					"COALESCE(location.name, '') AS first_location, " +
					"COALESCE((SELECT STRING_AGG(reference2, ',') AS totes FROM soppackagehead WHERE wmsheadid = wmshead.wmsheadid), '') AS totes, " +
					"CASE WHEN UPPER(COALESCE(combo.combo_value, '')) = 'PICKDISCREPANCY' THEN 1 WHEN UPPER(COALESCE(combo.combo_value, '')) = 'PICKHOLD' THEN 2 ELSE 0 END AS hold_status, " + 
	    			"COALESCE((SELECT SUM(act_quantity) FROM wmsdet WHERE wmsheadid = wmshead.wmsheadid), 0) AS qty_picked " +
	    			"FROM wmshead " +
	    			"INNER JOIN sopaloc ON wmshead.wmsheadid = sopaloc.pick_batch " +
	    			"INNER JOIN sopdet ON sopaloc.sopdetid = sopdet.sopdetid " +
	    			"INNER JOIN sophead ON sopdet.sopheadid = sophead.sopheadid " +
	    			"LEFT OUTER JOIN combo ON sophead.company = combo.company AND comboid = 200 AND sophead.flag_hold = combo.itemdata " +
					"INNER JOIN bins ON sopaloc.company = bins.company AND sopaloc.depot = bins.depot AND sopaloc.bin = bins.bin " +
					"LEFT OUTER JOIN location ON bins.locationid = location.locationid " +
	    			"WHERE wmshead.company = " + Common.DBInt(Common.getCompany()) + " AND wmshead.depot = " + Common.DBStr(Common.getDepot()) + " " + 
					"AND wmshead.batch_type = 30 AND wmshead.flag_active = 0 AND wmshead.user_completed = 0 " +
	    			"AND sopaloc.qty_pick1 <> 0 AND sopaloc.flag_status <> 35 " +
	    			"ORDER BY wmshead.batch, CASE WHEN UPPER(COALESCE(combo.combo_value, '')) = 'PICKDISCREPANCY' THEN 1 WHEN UPPER(COALESCE(combo.combo_value, '')) = 'PICKHOLD' THEN 2 ELSE 0 END DESC, location.name";

	    	    NodeList nodes = ws.runSQL(mURL, mDSN, sqlStatement);
	    	    
	    	    for (int i = 0; i < nodes.getLength(); i++) {
		    		Node node = nodes.item(i);
		    		if (node.getNodeType() == Node.ELEMENT_NODE) {
		    	
		    			Element fstElmnt = (Element) node;
		    		
	    				int tempBatch = Integer.parseInt(ws.GetNode(fstElmnt, "batch"));	
	    				int tempBatchID = Integer.parseInt(ws.GetNode(fstElmnt, "wmsheadid"));
	    				String tempFirstLocation = ws.GetNode(fstElmnt, "first_location");
	    				String tempTotes = ws.GetNode(fstElmnt, "totes");
	    				int tempHold = Integer.parseInt(ws.GetNode(fstElmnt, "hold_status"));
	    				double tempQtyPicked = Common.ToDouble(ws.GetNode(fstElmnt, "qty_picked"));
	    				
	    				// Discrepancy mode lists only hold-1 batches and normal mode only hold-0
	    				// batches. A batch with hold 2 appears in neither.
	    				if ((mDiscrepancyChecking && (tempHold == 1)) || (!mDiscrepancyChecking && (tempHold == 0))) {
							//create the object
							StructSOPPickingBatch tempStructSaleOrder = new StructSOPPickingBatch();
							
							//set the struct attributes
							tempStructSaleOrder.setBatch(tempBatch);
							tempStructSaleOrder.setBatchID(tempBatchID);
							tempStructSaleOrder.setFirstLocation(tempFirstLocation);
							
							// Any picked quantity in the batch marks it as partly picked.
							if (tempQtyPicked > 0) {
								tempStructSaleOrder.setPartPicked(true);
							}
							
							// Splitting an empty totes string yields one empty entry, so a batch
							// with no totes still holds a one-item list.
							String[] strArray = tempTotes.split(",");
							for (int j = 0; j < strArray.length; j++) {
								tempStructSaleOrder.getTotes().add(strArray[j]);
							}

							//store in the struct
							StructSOPPickingBatch.add(tempStructSaleOrder);
							
							// With auto-load on, the list stops after the first matching batch.
							if (mAutoLoad) {
								break;
							}
	    				}
	    			}
	    		}
 			}
 			
 			runOnUiThread(new Runnable() {
    			public void run() {
    				LoadList();
    				progressBar1.setVisibility(View.INVISIBLE);
					editSearch.setEnabled(true);
					editSearch.requestFocus();
    			}
    		});
			
 			mLoading = false;
		}
	};
		
	//runnable for loading the sales orders of the selected batch
	private Runnable GetSalesOrders = new Runnable() {
		// Loads the orders of SOPPickingBatch into SelectedOrders and SelectedSalesOrders, marks
		// the WMS batch as active for this user, and then starts locking. If no orders are found
		// it reloads the batch list.
		public void run() {
	    	//set the loading flag to true
	    	mLoading = true;
			//set the progressbar to visible
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					editSearch.setEnabled(false);
				}
			});
	    	
	    	//empty the sales orders
	    	SelectedOrders.clear();
	    	SelectedSalesOrders.clear();
	    	
	    	//instantiate the webservice class
	    	WebService ws = new WebService();
	    	
	    	String tempDelivery = "";
	    	double tempHighestValue = 0;
	    	
 			if (ws.checkStatus(mURL, mDSN).equals("0")) {
 				
 				// The batch id passed near the end of the argument list limits the query to this
 				// batch's orders.
 				String sqlQuery = Common.GetSalesOrderListQuery(Common.getCompany(), mStockDepot, false, false, false, mDiscrepancyChecking, false, false, false, "", "", false, false, "", false, true, 0, false, false, false, false, false, 0, false, false, "", "", SOPPickingBatch.getBatchID(), BatchDelivery, "", false, "");
 				
 				
 				NodeList nodes = ws.runSQL(mURL, mDSN, sqlQuery);
	    	    
	    	    
	    	    
	    	    for (int i = 0; i < nodes.getLength(); i++) {
		    		Node node = nodes.item(i);
		    		if (node.getNodeType() == Node.ELEMENT_NODE) {
	    	
		    			Element fstElmnt = (Element) node;

			    		// The batch delivery is taken from the row with the highest rate_cost.
			    		// Because the test is >=, a tie goes to the later row: for rates 5, 8, 8
			    		// the last row's delivery wins.
			    		if (BatchDelivery) {
			    			double tempValue = Common.ToDouble(ws.GetNode(fstElmnt, "rate_cost"));
			    			if (tempValue >= tempHighestValue) {
			    				tempDelivery = ws.GetNode(fstElmnt, "delivery");
			    				tempHighestValue = tempValue;
			    			}
			    		}
		    			
		    			// Discrepancy mode keeps only orders whose hold maps to PICKDISCREPANCY.
		    			if (!mDiscrepancyChecking || ws.GetNode(fstElmnt, "combo_value").equals("PICKDISCREPANCY")) {
			    			StructSophead tempStructSophead = new StructSophead();

			    			tempStructSophead.setSalesOrder(ws.GetNode(fstElmnt, "sales_order"));
			    			tempStructSophead.setDelAccount(ws.GetNode(fstElmnt, "del_account"));
			    			tempStructSophead.setDelName(ws.GetNode(fstElmnt, "del_name"));
			    			tempStructSophead.setDelAdd1(ws.GetNode(fstElmnt, "del_add1"));
			    			tempStructSophead.setDelAdd2(ws.GetNode(fstElmnt, "del_add2"));
			    			tempStructSophead.setDelCity(ws.GetNode(fstElmnt, "del_city"));
			    			tempStructSophead.setDelCounty(ws.GetNode(fstElmnt, "del_county"));
			    			tempStructSophead.setDelPostcode(ws.GetNode(fstElmnt, "del_postcode"));
			    			tempStructSophead.setDueDate(ws.GetNode(fstElmnt, "due_date"));
			    			tempStructSophead.setDeliveryCode(Integer.parseInt(ws.GetNode(fstElmnt, "delivery_code")));
							tempStructSophead.setSldeliveryid(Integer.parseInt(ws.GetNode(fstElmnt, "sldeliveryid")));
			    			tempStructSophead.setSopheadid(Integer.parseInt(ws.GetNode(fstElmnt, "sopheadid")));
			    			tempStructSophead.setTotalWeight(Double.parseDouble(ws.GetNode(fstElmnt, "total_weight")));
			    			tempStructSophead.setTotalQty(Double.parseDouble(ws.GetNode(fstElmnt, "total_qty")));
			    			tempStructSophead.setOrderNotes(ws.GetNode(fstElmnt, "order_notes"));
			    			// Preloading the notes lets FinishBatchPicking overwrite them with the
			    			// edited text when amending is on.
			    			if (mAmendNotes) {
			    				tempStructSophead.setPickingNotes(ws.GetNode(fstElmnt, "order_notes"));
			    			}
			    			tempStructSophead.setDelNotes(ws.GetNode(fstElmnt, "delivery_notes"));
			    			tempStructSophead.setHHTFlag(Integer.parseInt(ws.GetNode(fstElmnt, "hht_flag")));
			    			tempStructSophead.setPalletDetails(Integer.parseInt(ws.GetNode(fstElmnt, "pallet_details")));
			    			tempStructSophead.setRouteName(ws.GetNode(fstElmnt, "route_name"));
			    			tempStructSophead.setRouteCode(ws.GetNode(fstElmnt, "route_code"));
			    			
			    			tempStructSophead.setDelivery(ws.GetNode(fstElmnt, "delivery"));
			    			
				    		tempStructSophead.setTotalLocations(Common.ToInteger(ws.GetNode(fstElmnt, "total_locations")));
				    		tempStructSophead.setPickedLocations(Common.ToInteger(ws.GetNode(fstElmnt, "picked_locations")));
				    		tempStructSophead.setSkippedSopaloc(ws.GetNode(fstElmnt, "skipped_sopaloc"));
			    			
				    		SelectedOrders.add(tempStructSophead);
				    		SelectedSalesOrders.add(tempStructSophead.getSalesOrder());
		    			}
	    			}
	    		}
 			}
 			
			if (SelectedOrders.size() > 0) {
				SOPPickingBatch.setDelivery(tempDelivery);
				WebService ws1 = new WebService();
				if (ws1.checkStatus(mURL, mDSN).equals("0")) {
					if (SystemLogging) {
						ws1.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "SOP", 49, String.valueOf(SOPPickingBatch.getBatch()), "Batch Picking started via Android");
					}
					
					// Sets the batch active for this user. user_started and date_started are set
					// only when still at their empty values (0 and the 1899-12-30 date), so the
					// first starter and start time are kept.
					String insertSQL = "SELECT TRUE; UPDATE wmshead SET flag_active = 1, user_active = " + Common.getUsernum() + ", user_started = CASE WHEN user_started = 0 THEN " + Common.getUsernum() + " ELSE user_started END, date_started = CASE WHEN date_started::DATE = '1899-12-30'::DATE THEN CURRENT_TIMESTAMP ELSE date_started END WHERE wmsheadid = " + Common.DBInt(SOPPickingBatch.getBatchID());
					ws1.runSQL(mURL, mDSN, insertSQL);
				}
			}
 			
    		runOnUiThread(new Runnable() {
    			public void run() {
    				// Locking runs only when orders were found. Otherwise LastBatch is reset and
    				// the list is reloaded.
    				if (SelectedOrders.size() > 0) {
	 					LockOrders();
 					} else {
 						LastBatch = 0;
    					Toast.makeText(getBaseContext(), "No orders found", Toast.LENGTH_LONG).show();
 						ListThread();
 					}
    				progressBar1.setVisibility(View.INVISIBLE);
					editSearch.setEnabled(true);
    			}
    		});
			
    		mLoading = false;
		}
	};
	
	//rebuild a comma separated list of ids from its numeric entries
	private static String toIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		if (ids == null) {
			return "";
		}
		for (String part : ids.split(",")) {
			String t = part.trim();
			if (t.isEmpty()) {
				continue;
			}
			try {
				long value = Long.parseLong(t);
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(value);
			} catch (NumberFormatException e) {
				//ignore entries that are not ids
			}
		}
		return sb.toString();
	}
	
	//start the thread that finishes the batch
	public void finishBatchPicking() {
		// A new finish thread starts only when Common.InterruptThread returns true for the current
		// thread.
		if (Common.InterruptThread(currentThread)) {
			currentThread = new Thread(null, FinishBatchPicking, "Load");
			currentThread.start();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.closeDB();
		}
	}
	
	private void getStockCompanyDepot() {
		// Stock company and depot fall back to the screen's own company and depot when the lookup
		// returns 0 or an empty string.
		HashMap<String, Object> stockCompDep = db.getStockCompanyDepot(mCompany, mDepot);
		int tempCompany = (Integer) stockCompDep.get("stockcompany");
		String tempDepot = (String) stockCompDep.get("stockdepot");
		
		if (tempCompany != 0) {
			mStockCompany = tempCompany;
		} else {
			mStockCompany = mCompany;
		}
		
		if (!tempDepot.equals("")) {
			mStockDepot = tempDepot;
		} else {
			mStockDepot = mDepot;
		}
	}
	
	/**
	 * Interrupts any running list, order or finish thread and disables search until the LoadList
	 * runnable turns it back on.
	 */
	private void ListThread() {
		Common.InterruptThread(currentThread);
		editSearch.setEnabled(false);
		currentThread = new Thread(null, LoadList, "Listen");
		currentThread.start();
	}
	
	/**
	 * Runs on the UI thread once the batch list has been rebuilt. The adapter wraps the current
	 * list, and taps are ignored while a thread is loading.
	 */
	private void LoadList() {
		pickingAdapter = new SOPPickingBatchItemAdapter(SOPBatchPicking.this, R.layout.listview_sop_picking_batch_row, StructSOPPickingBatch);
		
		ListView Orders = (ListView)findViewById(R.id.listview_batch);
		Orders.setEmptyView(findViewById(R.id.empty_list_item));
		Orders.setAdapter(pickingAdapter);
		
		Orders.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				if (!mLoading) {
					SOPPickingBatch = StructSOPPickingBatch.get(position);
					getSalesOrders();
				}
			}
		});
	}
	
	private void getSalesOrders() {
		// Picking cannot start without a connected printer when labels print before picking. The
		// user gets a dialog and no orders are loaded.
		if (mPrintLabelBefore && (((MyApplication)getApplication()).getDevice() == null)) {
			runOnUiThread(new Runnable() {
    			public void run() {
    				AlertDialog.Builder alert = new AlertDialog.Builder(SOPBatchPicking.this);
    				
    				alert.setTitle("No Printer Connected");
    				alert.setMessage("Connect printer before continuing");
    				
    				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						dialog.cancel();
    						return;
    					}
    				});
    				alert.show();
    			}
    		});
		} else {
			Common.InterruptThread(currentThread);
			currentThread = new Thread(null, GetSalesOrders, "Listen");
			currentThread.start();
		}
	}
	//runnable for locking the selected orders
	private Runnable LockOrders = new Runnable() {
		// Locks each order that was loaded and removes any that another user holds. It then opens
		// the picking screen that fits the company serial, or shows a connection error.
		public void run() {
	    	//set the loading flag to true
	    	mLoading = true;
			//set the progressbar to visible
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					editSearch.setEnabled(false);
				}
			});
			//instantiate the webservice class
			WebService ws = new WebService();

			String sqlStatement = "SELECT sophead.flag_lock, sophead.sales_order, sophead.sopheadid FROM sophead WHERE sophead.sopheadid IN (" + sopheadids + ");";
			boolean useLockFunction = false;
			// Same build-version window as in FinishBatchPicking. With the function, the lock is
			// attempted in the SELECT itself, and its result is read as flag_lock.
			if ((Common.getBuildVersion() >= 172.004) || ((Common.getBuildVersion() >= 171.013) && (Common.getBuildVersion() <= 172.0))) {
				useLockFunction = true;
				sqlStatement = "SELECT sophead.sales_order, sophead.sopheadid, " +
						"fn_sophead_lock(company, depot, " + Common.getUsernum() + ", sopheadid, " + (SOPPickingBatch.getBatchID() * -1) + ", TRUE) AS flag_lock" +
								" FROM sophead WHERE sophead.sopheadid IN (" + sopheadids + ");";
			}

			if (ws.checkStatus(mURL, mDSN).equals("0")) {
	    	    NodeList nodes = ws.runSQL(mURL, mDSN, sqlStatement);
	    	    String tempLocked = "";
	    	    
	    	    for (int i = 0; i < nodes.getLength(); i++) {
		    		Node node = nodes.item(i);
		    		if (node.getNodeType() == Node.ELEMENT_NODE) {
	    	
		    			Element fstElmnt = (Element) node;
		    			int tempOrderID = Integer.parseInt(ws.GetNode(fstElmnt, "sopheadid"));
		    			String tempOrderNo = ws.GetNode(fstElmnt, "sales_order"); 
		    			
		    			// A nonzero flag means the lock is held elsewhere. The order number is
		    			// added to the message, the id is passed through Common.replaceId to
		    			// rewrite sopheadids, and the order is removed from both lists.
		    			if (Common.ToInteger(ws.GetNode(fstElmnt, "flag_lock")) != 0) {
		    				tempLocked += tempOrderNo + " ";
			        		
                            sopheadids = Common.replaceId(sopheadids, tempOrderID);
     						SelectedSalesOrders.remove(tempOrderNo);
     						
     						int tempDeleteID = -1;
     						for (int j = 0; j < SelectedOrders.size(); j++) {
     							if (SelectedOrders.get(j).getSalesOrder().equals(tempOrderNo)) {
     								tempDeleteID = j;
     								break;
     							}
     						}
     						
     						if (tempDeleteID != -1) {
     							SelectedOrders.remove(tempDeleteID);
     						}
		    			} else {
			        		// Without the lock function, the conditional UPDATE only matches while
			        		// flag_lock is 0. If no sopheadid comes back, another user took the
			        		// lock between the read and this update, and the order is dropped as
			        		// locked.
			        		if (!useLockFunction) {
				        		//lock the record in the sophead table
				        		NodeList updatenodes = ws.fn_execupdatereturn(mURL, mDSN, "UPDATE sophead set flag_lock = 1 where sopheadid = " + Common.DBInt(tempOrderID) + " AND flag_lock = 0 RETURNING sopheadid", "sopheadid INTEGER");
			    	    		
			    	    		boolean tempContinue = false;
		
			    	    		if (updatenodes != null) {
				    	    		for (int l = 0; l < updatenodes.getLength(); l++) {
					    	    		Node updatenode = updatenodes.item(l);
					    	    		if (updatenode.getNodeType() == Node.ELEMENT_NODE) {
						    	    		Element updatefstElmnt = (Element) updatenode;
						    	    		if (Common.ToInteger(ws.GetNode(updatefstElmnt, "sopheadid")) > 0) {
						    	    			tempContinue = true;
						    	    		}
					    	    		}
				    	    		}
			    	    		}
			    	    		
			    	    		if (!tempContinue) {
			    	    			tempLocked += tempOrderNo + " ";
			    	        		
			                        sopheadids = Common.replaceId(sopheadids, tempOrderID);
			 						SelectedSalesOrders.remove(tempOrderNo);
			 						
			 						int tempDeleteID = -1;
			 						for (int j = 0; j < SelectedOrders.size(); j++) {
			 							if (SelectedOrders.get(j).getSalesOrder().equals(tempOrderNo)) {
			 								tempDeleteID = j;
			 								break;
			 							}
			 						}
			 						
			 						if (tempDeleteID != -1) {
			 							SelectedOrders.remove(tempDeleteID);
			 						}	 
			    	    		}	
		        			}     	    				    			
		    			}
	    			}  
	    	    }
	    	    
	    	    if (!tempLocked.equals("")) {
	    	    	final String locked = tempLocked;
    				runOnUiThread(new Runnable() {
    	    			public void run() {
	    	    			Toast.makeText(getBaseContext(), "Locked orders: " + locked, Toast.LENGTH_LONG).show();
    					}
    				});
	    	    }

	 			if (SystemLogging) {
	 				WebService ws1 = new WebService();
					if (ws1.checkStatus(mURL, mDSN).equals("0")) {
						ws1.SyslogCreateOrderRange(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 49, sopheadids, "Picking started via Android");
					}
	 			}
	 			
	 			// Sets flag_lock on every id still in sopheadids that is not yet locked. The loop
	 			// above may already have locked them.
	 			if (!useLockFunction) {
	 				WebService ws1 = new WebService();
	 				ws1.runSQL(mURL, mDSN, "SELECT 0 AS tmp; UPDATE sophead SET flag_lock=1 WHERE sopheadid IN (" + sopheadids + ") AND flag_lock = 0; SELECT 0 AS tmp;");
	 			}
				    			
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				// Serial 1053 picks by suggestion. Other serials start by scanning totes.
	    				if (Serial == 1053) {
	    					openSopPickSuggested();
	    				} else {
	    					openSopPickScanTotes();
	    				}
	    			}
	    		});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}

    		runOnUiThread(new Runnable() {
    			public void run() {
    				progressBar1.setVisibility(View.INVISIBLE);
					editSearch.setEnabled(true);
    			}
    		});
			
			//set the loading flag to false
    		mLoading = false;
		}
	};
	
	/**
	 * Builds the order lists from SelectedOrders before the thread reads them. For orders A1 (id
	 * 5) and A2 (id 9) it gives "'A1','A2'" and "5,9".
	 */
	private void LockOrders() {
		//populate the orders string
		salesorders = "";
		sopheadids = "";

		for (int i = 0; i < SelectedOrders.size(); i++) {
			//order number parameter
			if (i == (SelectedOrders.size() - 1)) {
				salesorders += "'" + SelectedOrders.get(i).getSalesOrder() + "'";
				sopheadids += SelectedOrders.get(i).getSopheadid();
			} else {
				salesorders += "'" + SelectedOrders.get(i).getSalesOrder() + "',";
				sopheadids += SelectedOrders.get(i).getSopheadid() + ",";
			}
		}

		// Locking runs on lockThread because this is called from within a currentThread task.
		Common.InterruptThread(lockThread);
		lockThread = new Thread(null, LockOrders, "LockOrder");
		lockThread.start();
	}
	
	private void openSopPickSuggested() {
		// Recording the batch lets onActivityResult finish it later.
		LastBatch = SOPPickingBatch.getBatch();
		
		if (mPrintLabelBefore) {
			printLabel(1);
		}
		
		Intent i = new Intent(this, SOPPickSuggested.class);
		i.putExtra("mURL", mURL);
		i.putExtra("mDSN", mDSN);
		//send over the company and depot that was selected 
		i.putExtra("mCompany", Common.getCompany());
		i.putExtra("mDepot", Common.getDepot());
		i.putExtra("summaryFirst", SummaryFirst);
		i.putExtra("WMSBatchID", SOPPickingBatch.getBatchID());
		i.putExtra("WMSBatchNo", SOPPickingBatch.getBatch());
		i.putExtra("DiscrepancyChecking", mDiscrepancyChecking);
		i.putParcelableArrayListExtra("SelectedSophead", SelectedOrders);
		i.putStringArrayListExtra("SelectedOrders", SelectedSalesOrders);
		i.putExtra("WMSType", 30);
		
		// Request code 1 is handled in onActivityResult, which finishes the batch on RESULT_OK.
		startActivityForResult(i, 1);
	}
	
	private void openSopPickScanTotes() {

		LastBatch = SOPPickingBatch.getBatch();
		
		if (mPrintLabelBefore) {
			printLabel(1);
		}
		
		Intent i = new Intent(this, SOPPickingScanTotes.class);
		i.putExtra("mURL", mURL);
		i.putExtra("mDSN", mDSN);
		//send over the company and depot that was selected 
		i.putExtra("mCompany", Common.getCompany());
		i.putExtra("mDepot", Common.getDepot());
		i.putExtra("summaryFirst", SummaryFirst);
		i.putExtra("WMSBatchID", SOPPickingBatch.getBatchID());
		i.putExtra("WMSBatchNo", SOPPickingBatch.getBatch());
		i.putExtra("DiscrepancyChecking", mDiscrepancyChecking);
		i.putParcelableArrayListExtra("SelectedSophead", SelectedOrders);
		i.putStringArrayListExtra("SelectedOrders", SelectedSalesOrders);
		i.putExtra("WMSType", 30);
		
		startActivityForResult(i, 1);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // On RESULT_OK the returned order list replaces SelectedOrders. The batch is then finished
        // only if a batch was opened from here. mNoRefresh stops onResume from starting a second
        // reload, because FinishBatchPicking reloads itself. RESULT_CANCELED closes this screen as
        // well.
        if (requestCode == 1) {
			if (resultCode == RESULT_OK) {	
				//get the sales order list back the user has just added to from this screen
				SelectedOrders = data.getParcelableArrayListExtra("SelectedOrders");

				if (LastBatch != 0) {
					//skip the list refresh on resume
					mNoRefresh = true;
					finishBatchPicking();
				}
			} else if (resultCode == RESULT_CANCELED) {
				finish();
			}
        } else if (requestCode == REQUEST_CONNECT_DEVICE_SECURE) {
	    	// Returning from the device list should not reload the batch list.
	    	mNoRefresh = true;
            //when the device returns
            if (resultCode == Activity.RESULT_OK) {
            	((MyApplication)getApplication()).connectDevice(data, true);
            }
        } else if (requestCode == REQUEST_CONNECT_DEVICE_INSECURE) {
    		mNoRefresh = true;
    		//when the device returns
            if (resultCode == Activity.RESULT_OK) {
            	((MyApplication)getApplication()).connectDevice(data, false);
            }
        } else if (requestCode == REQUEST_ENABLE_BT) {
    		//when the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
            	// After Bluetooth is turned on, device selection continues if no printer is
            	// connected yet.
            	if (((MyApplication)getApplication()).getDevice() == null) {
	            	//open the device list using the insecure service
	            	Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
	                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
            	}
            }
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 10 matches the request in printerConnect. Only the first grant result is
		// checked before retrying.
		if (requestCode == 10) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				printerConnect(false);
			} else {
				Toast.makeText(this, "Bluetooth permissions required", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void printerConnect(boolean quiet) {
		// Goes ahead if both Bluetooth permissions are granted, or on SDK levels below 31, which
		// lack these runtime permissions.
		if ( (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < 31) {

			// If Bluetooth is off, the user is asked to enable it. Device selection then resumes
			// in onActivityResult.
			if (!((MyApplication) getApplication()).getBluetoothAdapter().isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				return;
			}

			if (((MyApplication) getApplication()).getDevice() == null) {
				//open the device list using the insecure service
				Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
			} else {
				if (!quiet) {
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder alert = new AlertDialog.Builder(SOPBatchPicking.this);

							alert.setTitle("Printer Connected");
							alert.setMessage("Printer already connected. Disconnect?");

							alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
									((MyApplication) getApplication()).doUnbindService();
								}
							});
							alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
									return;
								}
							});
							alert.show();
						}
					});
				} else {
					Toast.makeText(getApplicationContext(), "Printer is connected", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// requestPermissions exists from API 23 (M) onward. Older devices only get a toast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 10);
			} else {
				Toast.makeText(getApplicationContext(), "No Bluetooth permission", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Builds a ZPL label (^XA to ^XZ) with the batch number as text and as a barcode, the first
	 * order's account and name, and the user name. It sends the label only when a messenger
	 * service exists. Type 1 is printed before picking and adds the delivery. Type 2 is printed
	 * after picking and adds totals.
	 */
	private void printLabel(int labelType) {
		if (Common.getMessengerService() != null) {
			String labelData = "^XA^FO20,30^A0,40^FD" + SOPPickingBatch.getBatch() + "^FS" +
					"^FO20,70^BY3" +
					"^BCN,90,N,,,A" +
					"^FD" + SOPPickingBatch.getBatch() + "^FS";	
			
			if (SelectedOrders.size() > 0) {
				labelData += "^FO20,170^A0,30^FD" + SelectedOrders.get(0).getDelAccount() + "^FS" +
						"^FO20,203^A0,30^FD" + SelectedOrders.get(0).getDelName() + "^FS";
			}
			
			labelData += "^FO20,241^A0,30^FD" + Common.getUsername() + "^FS";
			
			
			if (SelectedOrders.size() > 0) {
				String discrepancyOrders = "";
				int fullTotalParts = 0;
				double outstandingValue = 0;
				String deliveryNotes = "";
				int allPicked = 1;
				String routeName = "";
				
				// The label fields are read by position: 0 is a parts count, 1 is delivery notes,
				// 2 is a value and 4 is a route name. For example, fields ["3",""] and
				// ["2","Fragile","10.5"] give Parts 5, notes "Fragile" and Value 10.5. The route
				// comes from the last order that has more than four fields.
				for (int i = 0; i < SelectedOrders.size(); i++) {
					if (SelectedOrders.get(i).getPartPicked() == 1) {
						discrepancyOrders += SelectedOrders.get(i).getSalesOrder() + "  ";
						allPicked = 0;
					}
					
					if (SelectedOrders.get(i).getLabelFields() != null) {
						if (SelectedOrders.get(i).getLabelFields().size() > 1) {
							fullTotalParts += Common.ToInteger(SelectedOrders.get(i).getLabelFields().get(0));
							if (!SelectedOrders.get(i).getLabelFields().get(1).equals("")) {
								deliveryNotes += SelectedOrders.get(i).getLabelFields().get(1);
							}
						}
						
						if (SelectedOrders.get(i).getLabelFields().size() > 2) {
							outstandingValue += Common.ToDouble(SelectedOrders.get(i).getLabelFields().get(2));
						}
						
						if (SelectedOrders.get(i).getLabelFields().size() > 4) {
							routeName = SelectedOrders.get(i).getLabelFields().get(4);
						}
					}
				}
				
				if (labelType == 2) {
					// If any order is part-picked (1), the label shows DISCREPANCY and those order
					// numbers in place of the delivery.
					if (allPicked == 0) {
						labelData += "^FO20,275^A0,30^FDDISCREPANCY^FS";
						labelData += "^FO20,303^A0,30^FD" + discrepancyOrders + "^FS";
					} else {
						labelData += "^FO20,275^A0,30^FD" + SOPPickingBatch.getDelivery() + "^FS";
					}
					
					labelData += "^FO420,90^A0,30^FDParts: " + fullTotalParts + "^FS";
					labelData += "^FO20,328^A0,30^FD" + deliveryNotes + "^FS";
					labelData += "^FO420,130^A0,25^FDValue: " + outstandingValue + "^FS";
					labelData += "^FO325,30^A0,30^FD" + routeName + "^FS";
				} else {
					labelData += "^FO20,275^A0,30^FD" + SOPPickingBatch.getDelivery() + "^FS";
				}
			}
			
			labelData += "^XZ";
			((MyApplication) getApplication()).sendText(labelData);
		}
	}
}
