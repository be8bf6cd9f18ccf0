/*
 * Lists sales orders that have picked (or despatched) lines and lets the user tick one or more of
 * them, then opens the package-check screen with the ticked orders. Each time the screen resumes,
 * unless a scan result has just come back, a worker thread queries the web service, fills a fresh
 * StructSophead list and rebinds the adapter on the UI thread. Typing or scanning an order number
 * ticks its row, with a warning if its delivery account differs from rows already ticked. OK
 * collects the ticked rows, and may first ask whether to resume earlier checks or start new ones.
 * Choosing new runs a background update before the check screen opens.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPPickingCheckSelectOrders extends Activity {
	// Web Service
	private String mURL, mDSN;
	private StructProfile Profile;
	
	// Database
	private Database db;
	
	// Company and Depot
	private int mStockCompany;
	private String mStockDepot;
	
	// Order lists
	private ArrayList<StructSophead> StructSophead= new ArrayList<StructSophead>();
	/**
	 * Rebuilt on each OK press from the ticked rows, passed to the check screen, and read by the
	 * clearCounts runnable for package references.
	 */
	private ArrayList<StructSophead> SelectedOrders = new ArrayList<StructSophead>();
	/**
	 * Holds list positions of ticked rows; only its emptiness is tested.
	 */
	private List <Integer> SelectedSopheads = new ArrayList<Integer>();
	/**
	 * True while the clearCounts runnable runs; the hardware Enter/Tab handler does not search
	 * while it is set.
	 */
	boolean mLoading = false;
	
	// Sales Orders
	private ArrayList<String> SelectedSalesOrders = new ArrayList<String>();
	
	// Controls
	private Button okButton;
	private EditText editOrder;
	private ListView orderList;
	private SOPPickingCheckSelectOrderListItemAdapter aa;
	private ProgressBar progressBar1;
	
	// Threading
	Thread thread; 
	Thread thread1; 
	
	// Settings
	private String sortOrder = "";
	private boolean SystemLogging;
	/**
	 * Set while the LoadList runnable runs; the refresh menu item does nothing while it is true.
	 */
	private boolean isProcessing = false; 
	private boolean HideScanButton = false;
	private boolean mUseFrontCamera = false;
	/**
	 * Set when a scan result arrives. The onResume that follows then skips the reload, which would
	 * build a new adapter and drop the tick the scan just made.
	 */
	private boolean mNoRefresh = false;
	
	// Features
	private int Serial = 0;
	private boolean ByPackage = false;
	/**
	 * Comma-separated ids of the ticked orders in list order, e.g. ticked rows with ids 12 and 40
	 * give "12,40".
	 */
	private String sopheadids = "";
	private boolean mUseDespatchQty = false;
	
	// Resume
	private boolean mAllowResumeCheck = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The database is opened before getStockCompanyDepot and getFeatures, because both of them
		// query it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sop_picking_check_select_orders);
	  
	    // Set up a reference to the database used to get the connection and current profile details
	    db = new Database(this);
	    
	    // Get references to company and depot for stock
        getStockCompanyDepot();
	    
	    // Retrieve details of the profile
	    Profile = db.getCurrentProfile();
		
		// Set up features
		getFeatures();
		
		// Get shared preferences 
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty value gives the default due-date ordering, "picking_list_date" gives the
		// syslog-based ordering, and any other value is used as a sophead column name.
		sortOrder = preferences.getString("list_sort_order", "");
		SystemLogging = preferences.getBoolean("system_logging", false);
		mUseFrontCamera = preferences.getBoolean("front_camera", false);
		mAllowResumeCheck = preferences.getBoolean("picking_check_resume", false);
		HideScanButton = preferences.getBoolean("scan_button_hidden", false);
		
		// Set scan button visibility
		Button scanButton = (Button) findViewById(R.id.btn_scan);
		if (HideScanButton){
			scanButton.setVisibility(View.GONE);
		} else {
			scanButton.setVisibility(View.VISIBLE);
		}
		
		// Get bundle extras
		Bundle extras = getIntent().getExtras();
		// Without extras, mURL and mDSN stay null, and the status checks in the worker threads
		// receive nulls.
		if( extras != null )
		{
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			ByPackage = extras.getBoolean("ByPackage", false);
		}
		
		// Get references to controls
		orderList = (ListView) findViewById(R.id.list_picking_check_orders);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        
	    // Get reference to Order edittext
	    editOrder = (EditText) findViewById(R.id.edit_order);
		editOrder.setSelectAllOnFocus(true);
		
		// show up navigation
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Get the OK button
		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Clear selected orders list
				SelectedOrders.clear();
				SelectedSopheads.clear();
				sopheadids = "";
				// Iterate through checked orders
				boolean first = true;
				boolean resume = false;
				// CheckStates is indexed in step with StructSophead, because LoadList builds the
				// adapter over that same list. Position i therefore names the same order in both.
				for (int i = 0; i < aa.CheckStates.size(); i++) {
					if (aa.CheckStates.get(i)) {
						// Resume is only offered when the preference is on and at least one ticked
						// order reports unconfirmed check rows (LinesChecked above zero).
						if (mAllowResumeCheck) {
							if (StructSophead.get(i).getLinesChecked() > 0) {
								resume = true;
							}
						}
						// Add checked item to list
						SelectedOrders.add(StructSophead.get(i));
						SelectedSopheads.add(i);
						if (first) {
							sopheadids += StructSophead.get(i).getSopheadid();
							first = false;
						} else {
							sopheadids += "," + StructSophead.get(i).getSopheadid();
						}
					}
				}
				// Open SOP Picking check activity if order selected
				if (SelectedSopheads.isEmpty()) {
					runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(getBaseContext(), "No orders selected", Toast.LENGTH_LONG).show();
						}
					});
				} else {
					if (resume) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								SOPPickingCheckSelectOrders.this);
						alertDialogBuilder.setTitle("Resume Check");
						alertDialogBuilder.setMessage("Resume previous check or start new?");
						alertDialogBuilder.setCancelable(false);
						// "Resume" opens the check screen with loadExisting true. "New" first runs
						// clearCounts on a worker thread, which opens the screen itself with false
						// once the update has been sent.
						alertDialogBuilder.setNegativeButton("Resume",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										openSopPickingCheckByPackage(true);
									}
								});
						alertDialogBuilder.setPositiveButton("New",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								clearCounts();
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					} else {
						openSopPickingCheckByPackage(false);
					}
				}
			}
		});
		
		// Set code to run when enter key pressed
	    editOrder.setOnEditorActionListener(new OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // A non-null event that is not a key-down is ignored, so one physical key press
	            // does not search twice.
	            if (event != null&& (event.getAction() != KeyEvent.ACTION_DOWN)) {
	                return false;
	            }
	            // The box text is upper-cased before the search, so the user sees the form that
	            // was matched.
	            if ((actionId == EditorInfo.IME_ACTION_DONE)||(actionId == EditorInfo.IME_ACTION_NEXT)) {
	            	v.setText(v.getText().toString().toUpperCase());
	            	SearchOrderList();
                	return true;
	            }
	            return false;
	        }
	    });

		// Set code to run when key pressed on Order edit textbox
		editOrder.setOnKeyListener(new OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only handle key-down events
		        if (event.getAction() != KeyEvent.ACTION_DOWN) {
		        	return false;
		        }
		        // Enter or Tab from a hardware keyboard or wedge scanner triggers the search.
		        // Returning false lets the default key handling run.
		        if ((keyCode == KeyEvent.KEYCODE_ENTER)||(keyCode == KeyEvent.KEYCODE_TAB)) {
		        	if (!mLoading) {
		        		SearchOrderList();
		        		return true;
		        	}
		        }
		        return false;
		     }
		});
	}
	
	public void onDestroy() 
	{
		super.onDestroy();
		// Close database
		if (db != null) db.closeDB();
	}
	
	public void onResume() 
	{
		super.onResume();
		// Load orders list
		if (!mNoRefresh) {
			ListThread();
		}
		mNoRefresh = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_picking_check_select_orders, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Action bar Up button - close this screen
		case android.R.id.home:
			finish();
			return true;
			// Menu refresh button pressed - reload orders
		case R.id.menu_orders_refresh:
			// Ignored while a load is in progress, so two LoadList runs do not fill the list at
			// once.
			if (!isProcessing) ListThread();
			return true;
		default:
			// Otherwise let the system handle it
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void getFeatures() 
	{
		// Serial
		Serial = db.getCompanySerial(Common.getCompany());
		// Serial 1397 uses despatch quantities
		if (Serial == 1397) mUseDespatchQty = true; else mUseDespatchQty = false;
	}
	
	public void Scan(View v)
	{
		try {
			// Sends an implicit intent to an external barcode scanner app. If none is installed,
			// startActivityForResult throws and the toast is shown. Request code 10 is handled in
			// onActivityResult.
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.setPackage("com.google.zxing.client.android");
			intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
			intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE");
			// Camera index 1 is requested only when the front-camera preference is on.
			if (mUseFrontCamera) intent.putExtra("SCAN_CAMERA_ID", 1);
			startActivityForResult(intent, 10);
		} catch (Exception e) {
			Toast.makeText(this, "Barcode scanner not installed", Toast.LENGTH_LONG).show();
		}		
	}	
	
	/**
	 * Finds the first row whose sales order equals the upper-cased text exactly. Empty text does
	 * nothing, not even hiding the keyboard.
	 */
	private void SearchOrderList()
	{
		// Get order number typed
		String so = editOrder.getText().toString().toUpperCase();
		// Search list
		if (!so.equals("")) {
			int i = -1;
			for (int k = 0; k < StructSophead.size(); k++) {
				if (StructSophead.get(k).getSalesOrder().equals(so)) {
					i = k;
					break;
				}
			}
			// Hide keyboard
			View currentFocus = getCurrentFocus();
			if (currentFocus != null) {
				InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),0);
			}
			// Before ticking, every already ticked row is compared by delivery account, and the
			// first mismatch shows a dialog and stops here. For example, with rows for account A
			// ticked and an order for B scanned, "Yes" still ticks the B row and "No" clears the
			// box. If nothing is ticked, the row is ticked directly.
			if (i != -1) { 
				// Check delivery account against selected orders
				for (int k = 0; k < aa.CheckStates.size(); k++) {
					if (aa.CheckStates.get(k)) {
						if (!StructSophead.get(k).getDelAccount().equals(StructSophead.get(i).getDelAccount())) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SOPPickingCheckSelectOrders.this);
							alertDialogBuilder.setTitle("Delivery Account");
							alertDialogBuilder.setMessage("This order is for a different delivery account. Continue?");
							alertDialogBuilder.setCancelable(false);
							// The found index is copied into a final local so the dialog listener
							// can use it.
							final int position = i;
							alertDialogBuilder.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											SelectOrder(position);
										}
									});
							alertDialogBuilder.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											editOrder.setText("");
											editOrder.requestFocus();
										}
									});

							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
							// Return
							return;
						}
					}
				}
				SelectOrder(i);
			} else {
				Toast.makeText(getBaseContext(), "Order not found", Toast.LENGTH_LONG).show();
				editOrder.setText("");
				editOrder.requestFocus();
			}
		}
	}
	
	/**
	 * Only ever sets the tick, never clears it, so scanning an order twice leaves it ticked. The
	 * scroll is posted so it runs after the list has redrawn.
	 */
	private void SelectOrder(final int pos)
	{
		// Check the current position
		aa.setChecked(pos, true);
		// Redraw the list
		aa.notifyDataSetChanged();
		// Scroll to position
		orderList.post(new Runnable() {        
			@Override
			public void run() {
				orderList.setSelection(pos);
			}
		});
		// Clear the edittext text box
		editOrder.setText("");
		editOrder.requestFocus();
	}
	
	/**
	 * A new load starts only when Common.InterruptThread returns true. The OK button and order box
	 * stay disabled until the load's UI step enables them again.
	 */
	public void ListThread() 
	{
		if (Common.InterruptThread(thread)) {
			// Disable buttons
			okButton.setEnabled(false);
			// Prevent order from being edited
			editOrder.setEnabled(false);
    		thread = new Thread(null, LoadList, "Listen");
    		thread.start();
		}
	}
	
    /**
     * Runs on the worker thread. It builds the query, reads rows from the web service into a new
     * list, and then posts the adapter rebind and control re-enabling to the UI thread.
     */
    private Runnable LoadList = new Runnable() 
    { 
		@Override
		public void run() {
			isProcessing = true;
			runOnUiThread(new Runnable(){
				public void run() {
					// Show progress bar
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			
			// Clear the list
	    	StructSophead = new ArrayList<StructSophead>();
	    	
	    	
	    	// Create string query
	    			String query = "SELECT sophead.sales_order,sophead.del_name,sophead.del_account,sophead.del_add1,sophead.del_add2,"
	    				+ "sophead.del_city,sophead.del_county,sophead.del_postcode,sophead.delivery_code,sophead.sopheadid,"
	    				+ "TO_CHAR(sophead.due_date,'YYYY-MM-DD') AS due_date, sophead.delivery_notes, COALESCE(route.name, '') AS route_name, delivery.name AS delivery, COALESCE(STRING_AGG(DISTINCT p.reference, ',' ORDER BY p.reference DESC), '') AS package_ref, "
	    				+ "COALESCE(SUM(CASE WHEN c.flag_confirmed = 0 THEN 1 ELSE 0 END), 0) AS checks "
	    				+ "FROM sophead INNER JOIN sopdet ON sophead.sopheadid = sopdet.sopheadid "
	    				+ "LEFT OUTER JOIN soppackagehead p ON sophead.company = p.company AND sophead.depot = p.depot AND sophead.sales_order = p.sales_order AND sophead.sales_order_suffix = p.sales_order_suffix "
	    				+ "LEFT OUTER JOIN routedet ON sophead.sales_order = routedet.sales_order AND sophead.sales_order_suffix = routedet.sales_order_suffix "
	    				+ "LEFT OUTER JOIN routehead ON routedet.routeheadid = routehead.routeheadid "
	    				+ "LEFT OUTER JOIN route ON routehead.code = route.code AND routehead.company = route.company "
	    				+ "LEFT OUTER JOIN delivery ON sophead.company = delivery.company AND sophead.delivery_code = delivery.code "
	    				+ "LEFT OUTER JOIN soppackagecheck c ON p.soppackageheadid = c.soppackageheadid AND sopdet.part = c.part "
	    				+ "WHERE sophead.company="+Common.getCompany()+" AND sophead.depot = "+Common.DBStr(Common.getDepot())+" AND sophead.order_type = 'O'";

	    	// Use despatch qty if enabled for this serial
	    	if (mUseDespatchQty) {
	    		// Add to query
	    		query += " AND sopdet.qty_desp > 0";
	    	} else {
	    		// Add to query
	    		query += " AND sopdet.qty_pick2 > 0";
	    	}
	    	
    		// Group by
    		query += " GROUP BY sophead.sales_order,sophead.del_name,sophead.del_account,sophead.del_add1,sophead.del_add2,"
    			+ "sophead.del_city,sophead.del_county,sophead.del_postcode,sophead.delivery_code,sophead.sopheadid,TO_CHAR(sophead.due_date,'YYYY-MM-DD'), sophead.delivery_notes, COALESCE(route.name, ''), delivery.name";
    			
    		// Add sort order if preference set
    		if (!sortOrder.equals("")) {
    			// The picking_list_date ordering takes one syslog time per order through a
    			// correlated subquery. Today's entries come first, earliest first; other entries
    			// sort after them, latest first.
    			if (sortOrder.equals("picking_list_date")) {
    				// Special case for picking_list_date
    				query += " ORDER BY  (SELECT sysdate FROM syslog WHERE package = 'SOP' AND code = 15 AND company = sophead.company AND recordkey = sophead.sales_order ORDER BY CASE WHEN sysdate::DATE = CURRENT_DATE THEN sysdate ELSE '2200-12-31'::DATE END ASC, sysdate DESC LIMIT 1)"; 
    			} else {
    				// Any other preference value is appended as a sophead column name in ascending
    				// order.
    				query += " ORDER BY  sophead." + sortOrder + " ASC";
    			}
    		} else {
    			// default order
    			query += " ORDER BY  sophead.due_date, sophead.sales_order";
    		}
    		
			// Create a new web service object
			WebService ws = new WebService();
			// Check service is running
			String ret = ws.checkStatus(mURL, mDSN);
			// The query returns one row per order with at least one line having picked quantity
			// (or despatch quantity when mUseDespatchQty is set). Each row carries its package
			// references joined by commas and the count of unconfirmed check rows as checks. A
			// status other than "0" skips the read, leaving the new list empty so the empty view
			// shows.
			if (ret.equals("0")) {
				NodeList nodes = ws.runSQL(mURL, mDSN, query);
				// A null node list also leaves the list empty.
				if(nodes!=null)
					for (int i = 0; i <nodes.getLength(); i++) 
					{
						Node n = nodes.item(i);
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							Element e = (Element) n;
				            // Add to struct
				            StructSophead sh = new StructSophead();
				            sh.setSalesOrder(ws.GetNode(e, "sales_order"));
				            sh.setDelAccount(ws.GetNode(e, "del_account"));
				            sh.setDelName(ws.GetNode(e, "del_name"));
				            sh.setDelAdd1(ws.GetNode(e, "del_add1"));
				            sh.setDelAdd2(ws.GetNode(e, "del_add2"));
				            sh.setDelCity(ws.GetNode(e, "del_city"));
				            sh.setDelCounty(ws.GetNode(e, "del_county"));
				            sh.setDelPostcode(ws.GetNode(e, "del_postcode"));
				            sh.setDueDate(ws.GetNode(e, "due_date"));
				            // delivery_code and sopheadid must be numeric text, or parseInt throws
				            // here.
				            sh.setDeliveryCode(Integer.parseInt(ws.GetNode(e, "delivery_code")));
				            sh.setSopheadid(Integer.parseInt(ws.GetNode(e, "sopheadid")));
				            sh.setDelNotes(ws.GetNode(e, "delivery_notes"));
				            sh.setRouteName(ws.GetNode(e, "route_name"));
				            sh.setDelivery(ws.GetNode(e, "delivery"));
				            // The references arrive in descending order, e.g. "P2,P1" gives [P2,
				            // P1]. An order with no packages arrives as "", and splitting that
				            // yields one empty reference.
				            for (String ref : ws.GetNode(e, "package_ref").split(",")) {
				            	sh.getPackageRefs().add(ref);
				            }
				            // LinesChecked receives the count of unconfirmed check rows, which the
				            // OK handler uses to decide whether to offer resume.
				            sh.setLinesChecked(Integer.parseInt(ws.GetNode(e, "checks")));
				        	StructSophead.add(sh);
				        }
					}
			}
			// The rebind and re-enabling run on the UI thread, whether or not the service
			// answered.
			runOnUiThread(new Runnable(){
				public void run() {
					// Load list
					LoadList();
					// Hide progress bar
					progressBar1.setVisibility(View.INVISIBLE);
					isProcessing = false;
					
					// Re-enable order from being edited
					editOrder.setEnabled(true);
					// focus edit textbox
					editOrder.requestFocus();
					// Enable button
					okButton.setEnabled(true);
				}
			});
    	}
    };
	
	/**
	 * Each call creates a new adapter over the current StructSophead list, so ticks held by the
	 * previous adapter no longer apply after a reload.
	 */
	private void LoadList()
	{
		// Get reference to listview
		ListView lv = (ListView) findViewById(R.id.list_picking_check_orders);
		// Setup listview adapter
		aa = new SOPPickingCheckSelectOrderListItemAdapter(this, R.layout.listview_sop_picking_check_order_row, StructSophead);
		// Set the adapter
		lv.setEmptyView(findViewById(R.id.empty_list_item));
		lv.setAdapter(aa);		
	}
	
	/**
	 * Runs on the worker thread. It marks the unconfirmed check rows for the selected orders'
	 * packages in the current company as flag_confirmed -1, then opens the check screen for a
	 * fresh check.
	 */
	private Runnable clearCounts = new Runnable() 
	{ 
		@Override
		public void run() {
			mLoading = true;
			runOnUiThread(new Runnable(){
				public void run() {
					// Show progress bar
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			
			WebService ws = new WebService();
			
			boolean firstSopheadid = true;
			String sql = "SELECT TRUE;"
					+ " UPDATE soppackagecheck"
					+ " SET flag_confirmed = -1"
					+ " FROM soppackagehead s"
					+ " WHERE s.reference IN ("; 
			
			// Every package reference of every selected order goes into the IN list, each passed
			// through Common.DBStr and separated by commas. For example, orders with references
			// [P1, P2] and [P3] give three entries.
			for (StructSophead struct: SelectedOrders) {
				for (String reference: struct.getPackageRefs()) {
					if (!firstSopheadid) {
						sql += ",";
					}
					sql += Common.DBStr(reference);
					firstSopheadid=false;
				}
			}
			
			sql += ") AND soppackagecheck.flag_confirmed = 0"
					+ " AND soppackagecheck.soppackageheadid = s.soppackageheadid"
					+ " AND s.company = " + Common.DBInt(Common.getCompany()) + ";";
			
			// Check web service url
			final String ret = ws.checkStatus(mURL, mDSN);
			// Check service is running
			if (ret.equals("0")) {
				// The result of the update is not read. Only the earlier status value decides
				// whether the check screen opens.
				ws.runSQL(mURL, mDSN, sql);
			} else {
				runOnUiThread(new Runnable(){
					public void run() {
						// Show connection error
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}
					
			runOnUiThread(new Runnable(){
				public void run() {
					// Hide progress bar
					progressBar1.setVisibility(View.INVISIBLE);
					// Open pick activity
					if (ret.equals("0")) openSopPickingCheckByPackage(false);
				}
			});
			// The flag is cleared once the UI step has been posted, which can happen before that
			// step has run.
			mLoading = false;
    	}
    };
	
    /**
     * Reuses the thread field, so a later ListThread passes this thread to Common.InterruptThread.
     */
    private void clearCounts() {
    	// Stop any running thread
    	Common.InterruptThread(thread);
       	// Start the clear counts thread
    	thread = new Thread(null, clearCounts,
				"clearCounts");
    	thread.start();
    	
	}
    
    /**
     * Opens the check screen with request code 1. loadExisting tells it whether to resume earlier
     * checks.
     */
    private void openSopPickingCheckByPackage(boolean loadExisting) {
    	// Open SOP Picking check activity
		Intent intent = new Intent(this, SOPPickingCheckByPackage.class);
		intent.putExtra("mURL", mURL);
		intent.putExtra("mDSN", mDSN);
		intent.putExtra("mCompany", Common.getCompany());
		intent.putExtra("mDepot", Common.getDepot());
		intent.putExtra("ByPackage", ByPackage);
		intent.putExtra("Sopheadids", sopheadids);
		// The selected orders travel as a parcelable list alongside the comma-separated id string.
		intent.putParcelableArrayListExtra("SelectedSophead", SelectedOrders);
		intent.putExtra("UseDespatchQty", mUseDespatchQty);
		intent.putExtra("LoadExisting", loadExisting);
		startActivityForResult(intent, 1);
    }

	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
	   super.onActivityResult(requestCode, resultCode, intent);
	   switch (requestCode)
	   {
		   // If the check screen returns cancelled, this screen also finishes. RESULT_OK does
		   // nothing here, so the following onResume reloads the list.
		   case 1:
		   if (resultCode == RESULT_OK) {
		   } else if (resultCode == RESULT_CANCELED) {
			   finish();
		   }
		   break;
		   case 10:
			   if (resultCode == RESULT_OK) {
				   // Set before the search so the onResume that follows keeps the tick made by
				   // SearchOrderList.
				   mNoRefresh = true;
				   String Barcode = intent.getStringExtra("SCAN_RESULT");
				   editOrder.setText(Barcode);
				   SearchOrderList();
			   }
			   break;
	   }
	}
	
	/**
	 * A stock company of zero or an empty stock depot falls back to the current company or depot.
	 * Both keys must be present in the map, because the int unboxing and the equals call fail on
	 * null.
	 */
	private void getStockCompanyDepot() {
		HashMap<String, Object> r = db.getStockCompanyDepot(Common.getCompany(), Common.getDepot());
		int stockcompany = (Integer) r.get("stockcompany");
		String stockdepot = (String) r.get("stockdepot");
		// set properties
		if (stockcompany != 0) {
			mStockCompany = stockcompany;
		} else {
			mStockCompany = Common.getCompany();
		}
		if (!stockdepot.equals("")) {
			mStockDepot = stockdepot;
		} else {
			mStockDepot = Common.getDepot();
		}
	}
	
	/**
	 * Returns true with no changes, so the inflated menu is shown every time.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) 
	{
		return true;
	}

}
