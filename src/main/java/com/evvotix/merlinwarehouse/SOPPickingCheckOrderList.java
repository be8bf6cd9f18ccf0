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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lists unlocked sales orders held for pick checking in the current stock company and depot. An
 * order is chosen by tapping it or typing its number, and is then locked before the check summary
 * opens.
 */
public class SOPPickingCheckOrderList extends Activity {
	
	Thread worker, spareThread;
	private Database db;
	private SOPPickOrderListItemAdapter orderAdapter;
	private StructProfile Profile;
    private String mURL, mDSN, mStockDepot;
    private StructSophead Sophead; 
    private int mStockCompany; 
	private ArrayList<StructSophead> StructSophead = new ArrayList<StructSophead>();
	boolean mLoading = false;
	private ListView orderList;
	private EditText editOrder;
	private ProgressBar progressBar1;
	private String sortOrder = "";
	private boolean isProcessing = false, SystemLogging;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sop_picking_check_order_list);
 		// The database must be open before the next calls, which both read from it. The company
 		// and depot they set filter every list query.
 		db = new Database(this);

 	    // Get Profile
 	 	getStockCompanyDepot();
		Profile = db.getCurrentProfile();
    	mURL = Profile.getURL();
    	mDSN = Profile.getDSN();

        // Unpack and set list sort order
 	 	SharedPreferences mSettingsFile = PreferenceManager.getDefaultSharedPreferences(this);
 	 	// sortOrder is used as a sophead column name in ORDER BY. An empty value falls back to due
 	 	// date, then order number.
 	 	sortOrder = mSettingsFile.getString("list_sort_order", "");
 	 	SystemLogging = mSettingsFile.getBoolean("system_logging", false);

 	 	orderList = (ListView) findViewById(R.id.listView1);
 	 	progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);	    	 	

 	 	editOrder = (EditText)findViewById(R.id.edit_order);
 	 	// Select all currently entered text
 	 	editOrder.setSelectAllOnFocus(true);
 	 	
		// Enable back button on action bar 
		getActionBar().setDisplayHomeAsUpEnabled(true);	
		
	 	editOrder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hardware keys send both down and up events, so only the down acts and one press
                // gives one search. A null event (soft keyboard action) always proceeds.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                	// Convert to uppercase
                    v.setText(v.getText().toString().toUpperCase());
                    SearchOrderList();
                    return true;
                } else
                    return false;
            }
        });
	 	
	 	editOrder.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            if (event.getAction() != KeyEvent.ACTION_DOWN)
	                return false;
	            // Enter or Tab is ignored while LockOrder runs, so a second scan cannot start
	            // another lock thread over the first.
	            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && !mLoading) {
	                SearchOrderList();
	                return true;
	            }
	            return false;
	        }
	    });
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.closeDB();
		}
	}
	
    @Override
    public void onResume() {
        // Reloads every time the screen returns to the foreground. onActivityResult also reloads
        // after the summary closes.
        super.onResume();
	    // Run Select Order List
	    ListThread();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_select_orders, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem mItem) {
		int id = mItem.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.menu_orders_refresh) {
  	    	// Refresh is ignored while a list load is still running.
  	    	if (!isProcessing) {
  	    	    ListThread();
  	    	}
			return true;
		} 
		return super.onOptionsItemSelected(mItem);
	}
	
	/**
	 * Looks for an exact match of the uppercased text against getSalesOrder, and the first match
	 * wins. Blank input does nothing and leaves the field as it is.
	 */
	private void SearchOrderList() {
		int i = -1;
		// Get order to search
		String mSearchOrder = editOrder.getText().toString().toUpperCase();
		// Only execute if the mSearchOrder variable is not blank
		if (!mSearchOrder.equals("")) {
			// Search mSearchOrder in sales order ArrayList
			for (i = 0; i < StructSophead.size(); i++) {
				if (StructSophead.get(i).getSalesOrder().equals(mSearchOrder)) {
					break;
				}
			}
			// Not found
			if (i >= StructSophead.size()) {
				// When the loop finishes without a match, i equals size, so it is reset to -1 as
				// the not-found marker.
				i = -1;
			}
		    // Close keyboard
		    View mView = this.getCurrentFocus();
		    if (mView != null) {
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
		    }
			// Check if mSearchOrder was found
			if (i != -1) {
				// Get Sophead information
	    		Sophead = StructSophead.get(i);
				
				// Lock the order and open the check summary
				LockOrder();
			} else {
				// This method already runs on the UI thread, so runOnUiThread shows the toast
				// straight away.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Order not found", Toast.LENGTH_LONG).show();
					}
				});
			}
			// The field is cleared and refocused whether or not the order was found, ready for the
			// next scan.
			editOrder.setText("");
			editOrder.requestFocus();
		}
	}	

	// Get sales order list
    private void ListThread() {
		// Close current thread
    	if (Common.InterruptThread(worker)) {
    		// A load starts only when Common.InterruptThread returns true. Input stays disabled
    		// until the posted UI step re-enables it.
    		editOrder.setEnabled(false);
			worker = new Thread(null, LoadList, "Listen");			
			worker.start();
    	}
	}
	/**
	 * Runs on the worker thread. It queries, fills a fresh list, then posts the adapter rebuild to
	 * the UI thread.
	 */
	private Runnable LoadList = new Runnable() {
		public void run() {
			// Set processing flag to true
			isProcessing = true;
			
			runOnUiThread(new Runnable() {
				public void run() {
					// Show progress circle
					progressBar1.setVisibility(ProgressBar.VISIBLE);
				}
			});
			
			// Create structure array
			final ArrayList<StructSophead> mList = new ArrayList<StructSophead>();
			// Build SQL statement
			String mSQL = "SELECT DISTINCT sophead.sales_order,sophead.del_account,sophead.del_name," +
					"sophead.del_add1, sophead.del_add2, sophead.del_city, " +
					" sophead.del_county, sophead.del_postcode, " +
					"TO_CHAR(sophead.due_date,'DD-MM-YYYY') AS due_date, sophead.delivery_code, sophead.sldeliveryid, " +
					"sophead.sopheadid, sophead.due_date " +
					"FROM sophead " +
					"INNER JOIN combo ON sophead.flag_hold = combo.itemdata AND sophead.company = combo.company AND combo.comboid = 200 " +
					"WHERE sophead.flag_lock=0 " + 
					"AND sophead.company = "	+ Common.DBInt(mStockCompany) +
					" AND sophead.depot = "+ Common.DBStr(mStockDepot) +
					" AND sophead.order_type = 'O' " +
					"AND UPPER(combo.combo_value) = 'PICKCHECK'";
			
			// Check list sort order
			if (!sortOrder.equals("")) {
				// The query returns only unlocked 'O' orders whose hold flag maps, through combo
				// 200, to PICKCHECK (case-insensitive). sortOrder is sorted ascending.
				mSQL += " ORDER BY sophead." + sortOrder + " ASC";
			} else {
				// Default order: earliest due date first, then sales order number.
				mSQL += " ORDER BY sophead.due_date,sophead.sales_order";
			}								
			
			// Connect to the webservice
			WebService mWebService = new WebService();
			String testConnection = mWebService.checkStatus(mURL, mDSN);
			// The query runs only when the status check returns "0". Any other status leaves the
			// list empty and shows no message.
			if (testConnection.equals("0")) {
				// Run web service
				NodeList mNodeList = mWebService.runSQL(mURL, mDSN, mSQL);
				// Check list is not null
				if (mNodeList != null) {
					// Loop through xml
					Node mNode;
					Element mElement;
					for (int i = 0; i < mNodeList.getLength(); i++) {
						mNode = mNodeList.item(i);
						if (mNode.getNodeType() == Node.ELEMENT_NODE) {
							mElement = (Element) mNode;
							// This local shadows the list field. Rows go into mList, which replaces
							// the field on the UI thread.
							StructSophead StructSophead = new StructSophead();
							// Pack Array
							StructSophead.setSalesOrder(mWebService.GetNode(mElement, "sales_order"));
							StructSophead.setDelAccount(mWebService.GetNode(mElement, "del_account"));
							StructSophead.setDelName(mWebService.GetNode(mElement, "del_name"));
							StructSophead.setDueDate(mWebService.GetNode(mElement, "due_date"));
							// parseInt throws NumberFormatException if sopheadid is missing or not
							// an integer.
							StructSophead.setSopheadid(Integer.parseInt(mWebService.GetNode(mElement, "sopheadid")));
							// Add array to list
							mList.add(StructSophead);
						}
					}
				}
			}		
			
			// Rebuilds the adapter from the new list before clearing isProcessing and re-enabling
			// input.
			runOnUiThread(new Runnable() {
				public void run() {
					// Build orderList
					StructSophead = mList;
					LoadList();
					// Hide progress circle
					progressBar1.setVisibility(ProgressBar.INVISIBLE);
					// Set processing flag to false
					isProcessing = false;		
					editOrder.setEnabled(true);
					editOrder.requestFocus();
				}
			});
		}
	};
	
	// Build sales order list
	private void LoadList() {
		// Build orderList array adapter
		orderAdapter = new SOPPickOrderListItemAdapter(SOPPickingCheckOrderList.this, R.layout.listview_sop_pick_row, StructSophead);
		// A new adapter is created on every load, wrapping the list built by the latest LoadList
		// run.
		ListView list = (ListView) findViewById(R.id.listView1);
		// Set view for empty list
		list.setEmptyView(findViewById(R.id.empty_list_item));			
		list.setAdapter(orderAdapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (mLoading)
					return;
				// Get ArrayList item
	    		Sophead = StructSophead.get(position);

	    		// A tap takes the same path as a typed order. position indexes StructSophead
	    		// directly, because the adapter wraps that same list.
	    		LockOrder();
			}
		});
	}
	
	// Load SOP picking check screen
	private void openSOPPickCheckSummary() {
        // Request code 1 makes onActivityResult reload the list when the summary closes.
        Intent intent = new Intent(this, SOPPickingCheckSummary.class);
        // Pass URL, DSN, company and depot to new activity
        intent.putExtra("mURL",mURL);
        intent.putExtra("mDSN",mDSN);
        intent.putExtra("mCompany",mStockCompany);
        intent.putExtra("mDepot",mStockDepot);	        
        intent.putExtra("Sophead", Sophead);
        // Start SOP Picking check activity
        startActivityForResult( intent, 1 );		
	}

	// Returned to activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code, including a cancel, triggers a reload.
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode 1 = SOPPickingCheckSummary
		if (requestCode == 1) {
			// Refresh order list
			ListThread();
		}
	}	
	
	// Get stock company and depot
	private void getStockCompanyDepot() {
		// Get stock company and depot
		HashMap<String, Object> mHashMap = db.getStockCompanyDepot(Common.getCompany(), Common.getDepot());
		// The map must hold both keys with non-null values. Otherwise unboxing here, or equals
		// below, throws NullPointerException.
		int mCompany = (Integer) mHashMap.get("stockcompany");
		String mDepot = (String) mHashMap.get("stockdepot");
		// Set the ID to global variables
		if (mCompany != 0) {
			// A company of 0 or an empty depot falls back to Common's values. For example,
			// stockcompany 0 uses Common.getCompany().
			mStockCompany = mCompany;
		} else {
			mStockCompany = Common.getCompany();
		}
		if (!mDepot.equals("")) {
			mStockDepot = mDepot;
		} else {
			mStockDepot = Common.getDepot();
		}
	}	

	/**
	 * Unlike ListThread, this always starts a new worker, whatever InterruptThread returns, and
	 * reuses the worker field.
	 */
	private void LockOrder() {
		// Close current thread
		Common.InterruptThread(worker);
		// Start thread
		mLoading = true;
		worker = new Thread(null, LockOrder, "LockOrder");
		worker.start();
	}
	
	private Runnable LockOrder = new Runnable() {
		public void run() {
			// Blocks Enter and Tab searches and row taps until the lock attempt finishes.
			mLoading = true;
			runOnUiThread(new Runnable() {
				public void run() {
					// Show progress circle
					progressBar1.setVisibility(ProgressBar.VISIBLE);
				}
			});

			// Connect to the webservice
			WebService mWebService = new WebService();
			String testConnection = mWebService.checkStatus(mURL, mDSN);
			// flag_lock 0 sets the lock and opens the summary. A value above 0 shows "locked by
			// another user". No row leaves -1, and nothing is shown.
			if (testConnection.equals("0")) {
				// Query to find lock flag
				String mSQL = "SELECT sophead.flag_lock " +
						"FROM sophead " +
						"WHERE sophead.sopheadid=" + Sophead.getSopheadid() + " " +
				        "LIMIT 1;"; 				
				// Update sophead lock flag and check results
				String mSQL2 = "SELECT 0 AS tmp" + 
						"; UPDATE sophead " +
						"SET flag_lock=1 " +
				        "WHERE sopheadid=" + Sophead.getSopheadid() +
				        "; SELECT 0 AS tmp;" ;				
				// Run web service
				NodeList mNodeList = mWebService.runSQL(mURL, mDSN, mSQL);
				// Stays -1 when no row comes back, so neither branch below fires.
				int mTmpFlagLock = -1;
				// Check list is not null 
				if (mNodeList != null) {
					// Loop through xml 
					Node mNode;
					Element mElement;
					for (int i = 0; i < mNodeList.getLength(); i++) {
						mNode = mNodeList.item(i);
						if (mNode.getNodeType() == Node.ELEMENT_NODE) {
							mElement = (Element) mNode;
				        	// LIMIT 1 means at most one element, so the last parsed value is the
				        	// one used.
				        	mTmpFlagLock = Integer.parseInt(mWebService.GetNode(mElement, "flag_lock"));
						}
					}   		
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
						}
					});
				}
				// Check if sales order is not locked
				if (mNodeList != null) {
					// flag_lock is set to 1 before the summary opens, so the list query and this
					// check treat the order as taken.
					if (mTmpFlagLock == 0) {
						// Set lock flag
						mNodeList = mWebService.runSQL(mURL, mDSN,mSQL2);
						// Run screen where order can be verified and processed
						runOnUiThread(new Runnable() {
							public void run() {
								openSOPPickCheckSummary();
							}
						});
					} else if (mTmpFlagLock > 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getBaseContext(), "Order locked by another user", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// Hide progress circle
					progressBar1.setVisibility(ProgressBar.INVISIBLE);
				}
			});
			// Cleared on the worker thread after the hide is posted.
			mLoading = false;
		}	
	};	
	
}
