/*
 * Shows the sales lines of one order for a final picking check and then releases the order's lock
 * through a web service. onCreate reads the URL and DSN from the current profile, and the order
 * header, company and depot from the intent. It then starts LoadList on a worker thread, which
 * queries the lines, builds StructSopdet items and binds them to the list on the UI thread. Either
 * button records mConfirmed and starts UnlockOrder in the same workerThread slot; that run clears
 * flag_lock, also clears flag_hold and may write a syslog entry when confirmed, then finishes with
 * RESULT_OK.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

public class SOPPickingCheckSummary extends Activity {
	
	boolean mLoading = false;
	/**
	 * One slot holds both the list loader and the unlock runner; starting either passes the
	 * previous thread to Common.InterruptThread first.
	 */
	Thread workerThread;
	private StructProfile Profile;
	private String mURL;
	private String mDSN;
	/**
	 * Written by the buttons on the UI thread; UnlockOrder copies it into a local when it starts,
	 * so the UPDATE and the logging decision read the same value.
	 */
	private boolean mConfirmed = false;
	/**
	 * Stays null unless the intent carries a "Sophead" parcelable, and both runnables dereference
	 * it, so the caller must supply it.
	 */
	private StructSophead Sophead = null;
	/**
	 * Without any extras this stays 0 and mStockDepot stays null; with extras, missing keys fall
	 * back to Common's values.
	 */
	private int mStockCompany;
    private String mStockDepot;
    private boolean SystemLogging;
	/**
	 * Each LoadList run replaces this with a new list, which is then handed to the adapter.
	 */
	private ArrayList<StructSopdet> StructSopdet;
    private SOPPickCheckSummaryListItemAdapter listAdapter;
    private ProgressBar progressBar1;
    private Database db;    
	private Button btnOk, btnReturn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		//Get Profile Data
		db = new Database(this);	
		// The database is used here only to read the profile; it is closed in onDestroy.
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
	    mDSN = Profile.getDSN();
		
		Bundle extras = getIntent().getExtras(); 
	    if(extras != null) { 
	    	Sophead = extras.getParcelable("Sophead");
	    	mStockCompany = extras.getInt("mCompany", Common.getCompany());
		    mStockDepot = extras.getString("mDepot", Common.getDepot());
	    }
	    
	    // Check preferences for system logging option
	    SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    // Only confirmed unlocks check this flag, to decide whether to write the syslog entry.
	    SystemLogging = mPreferences.getBoolean("system_logging", false);
	    
		setContentView(R.layout.activity_sop_picking_check_summary);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
	    
	    ListView listView = (ListView ) findViewById(R.id.listView_pick_check_lines);
				
		// Setup the confirm button
        btnOk = (Button) findViewById(R.id.btn_ok);
        // Confirming makes the unlock also clear flag_hold and allows the syslog entry.
        btnOk.setOnClickListener(new OnClickListener()
        { 
          public void onClick(View view)
          {
        	  mConfirmed = true;
        	  UnlockOrder();
          }
        });
        
        // Setup the return button
        btnReturn = (Button) findViewById(R.id.btn_return);
        // Returning clears only flag_lock and writes no log.
        btnReturn.setOnClickListener(new OnClickListener()
        { 
          public void onClick(View view)
          {
        	  mConfirmed = false;
        	  UnlockOrder();
          }
        });
        
        // Runs last because the loader touches progressBar1 and btnOk, which are only assigned
        // above.
        ListThread();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The home button finishes directly with RESULT_OK; unlike the two buttons, it does not
		// start UnlockOrder.
		if (item.getItemId() == android.R.id.home) {
		
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_OK, returnIntent);
        	finish();
        	return true;
        	
		}
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Back is ignored, so the page is left only through the buttons or the home button.
	 */
	@Override
	public void onBackPressed() {
	  // Do nothing
	}
	
	@Override
	public void onResume(){
	  super.onResume();
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		//Close the database when the activity is destroyed
		if (db != null) db.closeDB();
	}
	
	/**
	 * Only the OK button is toggled; Return stays clickable while work runs.
	 */
	private void setFieldsEnabled(boolean enabled)
    {
		btnOk.setEnabled(enabled);
    }
	
	// Load listview thread
    private void ListThread() {
    	Common.InterruptThread(workerThread);
    	workerThread = new Thread(null, LoadList, "LoadList");
    	workerThread.start();
    }
    
    // Unlock order thread
    private void UnlockOrder() {
    	Common.InterruptThread(workerThread);
    	workerThread = new Thread(null, UnlockOrder, "UnlockOrder");
    	workerThread.start();
    }
	
	// Loads the list  
    private Runnable LoadList = new Runnable() {
		@SuppressWarnings("unchecked")
        @Override
	    public void run() {
        	
        	// Disables OK and shows progress before the network calls begin.
        	runOnUiThread(new Runnable() {
                public void run() {                	
                	setFieldsEnabled(false);
                	progressBar1.setVisibility(View.VISIBLE);                	
                }
            });
                  
        	// Create the list of order lines
        	StructSopdet = new ArrayList();
        	// Load the sales order lines
        	String sql = "SELECT sopdet.sales_order, sopdet.part, sopdet.description, sopdet.qty_pick2, "
        			+ "sopdet.qty_pick1 + sopdet.qty_pick2 as qty_aloc, sopdet.qty_order - sopdet.qty_desp - sopdet.qty_inv as qty_os, "
        			+ "sopdet.sopheadid, stock.dp, stock.wines_flag, stock.uoi, stock.main_mpn FROM sopdet "
        			+ "INNER JOIN stock ON sopdet.stockid = stock.stockid "
        			+ "WHERE sopdet.sopheadid = " + Common.DBInt(Sophead.getSopheadid())
        			+ " AND sopdet.line_type = 'S' ORDER BY sopdet.order_line";
            // The query returns the 'S' lines of this header in order_line order. If checkStatus
            // does not return "0", no rows are added and the list is still bound, showing the
            // empty view.
            WebService service = new WebService();
            if (service.checkStatus(mURL, mDSN).equals("0")) {
            	
            	// Parse the order lines data 
			    org.w3c.dom.NodeList nodes = service.runSQL(mURL, mDSN, sql);	 
	      	    // If there are results
	      	    if (nodes != null)
	      	    {
		      	    // For each order line	
		      	    for (int i = 0; i < nodes.getLength(); i++) {
		      	      // Child nodes that are not elements, such as text between rows, are skipped.
		      	      org.w3c.dom.Node thisNode = nodes.item(i);
		      	      if (thisNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
		      	        org.w3c.dom.Element element1 = (org.w3c.dom.Element)thisNode;		      	           
		      	        StructSopdet Sopdet = new StructSopdet();
		      	        // A missing element that raises NullPointerException also drops the line;
		      	        // only the discarded Sopdet has received the earlier setters.
		      	        try {
		      	        Sopdet.setSalesOrder(service.GetNode(element1, "sales_order"));
		      	        Sopdet.setPart(service.GetNode(element1, "part"));
		      	        Sopdet.setDesc(service.GetNode(element1, "description"));
		      	        // qty_os is ordered minus despatched minus invoiced, for example 10 - 3 -
		      	        // 2 = 5. qty_aloc is pick1 + pick2, for example 2 + 3 = 5. A blank or
		      	        // non-numeric value skips the line.
		      	        Sopdet.setTotalQty(Double.parseDouble(service.GetNode(element1, "qty_os")));
		      	        // The picked quantity is qty_pick2 alone, while the allocated quantity is
		      	        // the sum; for example, 3 picked out of 5 allocated.
		      	        Sopdet.setQtyPick(Double.parseDouble(service.GetNode(element1, "qty_pick2")));
		      	        Sopdet.setQty(Double.parseDouble(service.GetNode(element1, "qty_aloc")));
		      	        Sopdet.setSopheadid(Integer.parseInt(service.GetNode(element1, "sopheadid")));
		      	        Sopdet.setDp(Integer.parseInt(service.GetNode(element1, "dp")));
		      	        Sopdet.setUoi(Integer.parseInt(service.GetNode(element1, "uoi")));
		      	        Sopdet.setWines(Integer.parseInt(service.GetNode(element1, "wines_flag")));
		      	        Sopdet.setMPN(service.GetNode(element1, "main_mpn"));
		      	        StructSopdet.add(Sopdet);
		      	        } catch (NumberFormatException e) {
		      	        } catch (NullPointerException e) {
		      	        }
		      	         
		      	      }
		      	    }	      	    	
	      	    }
            }
      	    // Binding happens on the UI thread after the loop has finished, so the adapter gets
      	    // the complete list.
      	    SOPPickingCheckSummary.this.runOnUiThread(new Runnable() {
               public void run() {
            	    ListView list = (ListView ) findViewById(R.id.listView_pick_check_lines);            	    
	                listAdapter = new SOPPickCheckSummaryListItemAdapter(SOPPickingCheckSummary.this, R.layout.listview_sop_pick_check_summary_row, StructSopdet);
	                list.setEmptyView(((SOPPickingCheckSummary)SOPPickingCheckSummary.this).findViewById(R.id.empty_list_item));
	                list.setAdapter(listAdapter); 	   
	                progressBar1.setVisibility(View.INVISIBLE); 
	            	setFieldsEnabled(true);
               }
            });   	    
        }
    };
    
    // Unlocks the order and closes the page
    private Runnable UnlockOrder = new Runnable() {
		@SuppressWarnings("unchecked")
        @Override
	    public void run() {
        	
        	mLoading = true;
        	// Read once here so the SQL text and the log check agree even if a button sets
        	// mConfirmed again.
        	final boolean confirmed = mConfirmed;
        	
        	runOnUiThread(new Runnable() {
                public void run() {                	
                	setFieldsEnabled(false);
                	progressBar1.setVisibility(View.VISIBLE);                	
                }
            });
                  
        	// Build the unlock statement, also releasing the hold when confirmed
        	String sql="SELECT 0 AS tmp; ";
        	// For sopheadid 42 and not confirmed, the text becomes "SELECT 0 AS tmp; UPDATE
        	// sophead SET flag_lock = 0 WHERE sopheadid=42; SELECT 0 AS tmp;".
        	if(confirmed)
        	    sql +="UPDATE sophead SET flag_lock = 0, flag_hold = '0' ";
        	else
        		sql +="UPDATE sophead SET flag_lock = 0";
        	sql += " WHERE sopheadid=" + Sophead.getSopheadid() + "; SELECT 0 AS tmp;";
        	WebService service = new WebService();
	        // Do next if there is no fault from the connection check
	        if (service.checkStatus(mURL, mDSN).equals("0"))        
	        {
	        	// Perform the action
	        	service.runSQL(mURL, mDSN, sql);
	         
	        	// Log the activity
			    if (confirmed && SystemLogging) 
	            // If the connection is okay, set the action in the syslog
	            {
	                // A fresh service and status check run before the log call, which records
	                // module "SOP", code 55 and the order's sales order number.
	                WebService service2 = new WebService();   
	          	    if (service2.checkStatus(mURL, mDSN).equals("0"))        
	          	    {
		              // Log the Order
		        	  service2.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "SOP", 55, Sophead.getSalesOrder(), "Picking check completed via Android");	          								             	                                
	          	    }    
		        }
	        	SOPPickingCheckSummary.this.runOnUiThread(new Runnable() {
	               public void run() {             
	                  setFieldsEnabled(true);
	               }
	            });   	
	        }
	        else
	        {
	        	// After a failed check only a toast is shown; no UPDATE runs, yet the page still
	        	// closes below.
	        	SOPPickingCheckSummary.this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
                 }
              });
	        }
	        
	        // Hides the progress bar after either branch.
	        SOPPickingCheckSummary.this.runOnUiThread(new Runnable() {
               public void run() {             
            	    progressBar1.setVisibility(View.INVISIBLE); 
               }
            });
	        
	        mLoading = false;
    		// Close the page
			Intent returnIntent = new Intent();
			// This runs on the worker thread after the UI posts are queued; the result is
			// RESULT_OK whether or not the unlock reached the server, so the caller cannot tell
			// the two outcomes apart.
			setResult(Activity.RESULT_OK, returnIntent);
        	finish();
        	return;
        }
    };
	
}
