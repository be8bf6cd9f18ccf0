package com.evvotix.merlinwarehouse;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Screen where the user enters a bin. Once the bin is found to hold quarantined stock, the
 * put-away summary opens for it.
 */
public class POPPutAway extends Activity {
	private int mCompany;
	private String mDepot;
	private int mUser;
	private String mURL;
	private String mDSN;
	private Context mContext;

	Thread workThread;
	private Database db;
	private ProgressBar progressBar;
	boolean mLoading=false;
	private boolean SystemLogging;
	private int mStockCompany;
	private String mStockDepot;
	private String mBin;
	private boolean mScanBin;
	private EditText editBin;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop_put_away);
		
		// Get passed variables
		Bundle extras = getIntent().getExtras();
		// LoadWebServiceSettings below overwrites these values: mUser always, and the others
		// whenever a settings record exists.
		if (extras != null) {
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mUser = extras.getInt("mUser");
		} 

		// Enable the up navigation button
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mContext=this;
		
		// Get local database
		db = new Database(this);		
		
		// Get web service connection details from the local database
		LoadWebServiceSettings();
		
		// This must run after LoadWebServiceSettings, because the mapping lookup uses mCompany and
		// mDepot.
		getStockCompanyDepot();
		
		progressBar = findViewById(R.id.progressBar11);
		
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = SP.getBoolean("system_logging", false);
		
		editBin = findViewById(R.id.edit_bin);
		
		editBin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // For a hardware key event only the key-down is handled, so one key press does not
		        // validate twice.
		        if  (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
		            return false;
		        } else if(!mLoading && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)){
		        	v.setText(v.getText().toString().toUpperCase());
		        	ValidateBin();
		        	return true;
		        }
		        return false;
		    }
		});

		editBin.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey( View v, int keyCode, KeyEvent event) {
		    	if(event.getAction() != KeyEvent.ACTION_DOWN) {
		    		return false;
		    	} else {
		            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && !mLoading) {
		            	ValidateBin();
		            }
		            // Returning false leaves the key to the EditText's own handling.
		            return false;
		    	}
		    }
		});
		
		editBin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
			    // Leaving the field also validates. mLoading stops a second check from starting
			    // while one is running.
			    if (!hasFocus && !mLoading) {
			    	ValidateBin();
			    }
		    }
		});
	}
	
	/**
	 * Close the local database
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(db != null) {
			db.closeDB();
		}
	}

	/**
	 * Interrupt a running work thread on pressing the back key; otherwise go back as normal.
	 */
	@Override
	public void onBackPressed() {
		// While a work thread is alive, Back only interrupts it. The activity closes on a later
		// Back press once the thread has ended.
		if (workThread != null) {
			if (workThread.isAlive()) {
				workThread.interrupt();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Reset the bin field to be empty on resume of activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Don't reset bin if we scan an item and the activity loses then gains focus again
		if(!mScanBin) { 
			editBin.setText("");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up button in action bar closes this activity
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Load web service connection settings (URL, DSN, company, depot and user number)
	 */
	private void LoadWebServiceSettings() {
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);

		// Get server settings
		Cursor curLogin = db.settingsGetRecord();
		if (curLogin.moveToFirst()) {
			mURL = curLogin.getString(0);
			mDSN = curLogin.getString(1);
			mCompany = Common.getCompany();
			mDepot = Common.getDepot();
		}
		
		// Retrieve username number from application
		mUser = Common.getUsernum();
		
		curLogin.close();
	}
	
	/**
	 * Get the stock company and depot that this company and depot combination maps to.
	 */
	private void getStockCompanyDepot() {
		HashMap<String, Object> StockCompanyDepot = db.getStockCompanyDepot(mCompany, mDepot);
		// The cast unboxes the value, so the map must hold a non-null Integer under
		// "stockcompany".
		int StockCompany = (int) StockCompanyDepot.get("stockcompany");
		String StockDepot = (String) StockCompanyDepot.get("stockdepot");
		
		// If the retrieved stock company and depot are not blank, populate the mStockCompany and
		// mStockDepot variables with the company and depot to use instead (otherwise, just
		// use the normal company and depot)
		if (StockCompany !=0 ) {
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
	
	private void setFieldsEnabled(boolean enabled) {
		editBin.setEnabled(enabled);
	}
	
	/**
	 * Start bin validation on a new thread, interrupting any previous one.
	 */
	private void ValidateBin() {
		// Any earlier validation thread is passed to Common.InterruptThread before the field is
		// replaced.
		Common.InterruptThread(workThread);
		workThread = new Thread(null, ValidateBin, "ValidateBin");
		workThread.start();
	}
	
	/**
	 * Validate the bin number entered to make sure it exists and that at least one item
	 * is quarantined in that bin.
	 */
	private Runnable ValidateBin = new Runnable(){
		@Override
		public void run() {	
			// mLoading is set on the worker thread and keeps the key, editor and focus listeners
			// from starting another validation.
			mLoading = true;
			
			runOnUiThread(new Runnable() { 
				@Override 
				public void run() { 
					setFieldsEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
				}
			});

			WebService WebSvc = new WebService();
			
			// The text is read on the worker thread and upper-cased the same way as in the editor
			// listener.
			String strBin = editBin.getText().toString().toUpperCase();
			// Clearing mBin here means a failed check leaves no bin from an earlier entry.
			mScanBin = false;
			mBin = "";
			
			// Check whether the entered bin exists
			String query = "select bins.bin, " +
							"SUM(COALESCE(stbatch.qty_insp, 0)) AS quarantine_qty " +
							"FROM bins " +
							"LEFT OUTER join stbatch on bins.bin = stbatch.bin " +
							"AND bins.company = stbatch.company " +
							"AND bins.depot = stbatch.depot " +
							"WHERE bins.live_flag = 1 " +
							"AND bins.company = " + Common.DBInt(mStockCompany) + " " +
							"AND bins.depot = " + Common.DBStr(mStockDepot) + " " +
							"AND bins.bin = " + Common.DBStr(strBin) + " " +
							"AND stbatch.qty_insp > 0 " +
							"GROUP by bins.bin;";
			
			if (WebSvc.checkStatus(mURL, mDSN).equals("0")) {
				NodeList nl = WebSvc.runSQL(mURL, mDSN, query);
				Double QuarantineQty = 0.00;
				
				if (nl.getLength() == 0) {
					// Bin not found
					runOnUiThread(new Runnable() { 
						@Override 
						public void run() { 
							editBin.setText("");
							editBin.setEnabled(true);
							editBin.requestFocus();
							Toast.makeText(getBaseContext(), "Bin not found", Toast.LENGTH_LONG).show();
						}
					});
				} else {
					// With GROUP BY bin, at most one row is expected. The loop keeps the quantity
					// of the last element node.
					for(int i=0;i<nl.getLength(); i++) {
						Node node = nl.item(i);
						if(node.getNodeType()==Node.ELEMENT_NODE) {
							Element ele = (Element) node;
							QuarantineQty = new Double(WebSvc.GetNode(ele, "quarantine_qty"));
						}
					}
					
					if (QuarantineQty > 0.00) {
						// Bin is valid and contains at least one item sitting in
						// quarantine that needs put away
						
						// Syslog this action
						WebService WebSvc2 = new WebService();
						// The start entry is logged against the signed-in company and depot.
						if (SystemLogging) {
							if (WebSvc2.checkStatus(mURL, mDSN).equals("0")) {
								WebSvc2.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "POP", 34, strBin, "Put Away started via Android");
							}
						}
						
						mBin = strBin;
						// This is called from the worker thread. mBin must be set first, because
						// it is passed to the summary screen as an extra.
						openPOPPutAwaySummary();
					} else {
						// There is nothing in this bin waiting for put away
						runOnUiThread(new Runnable() { 
							@Override 
							public void run() { 
								editBin.setText("");
								editBin.setEnabled(true);
								editBin.requestFocus();
								Toast.makeText(getBaseContext(), "Nothing to put away", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} 
			
			// The status is checked again here, so the error toast reflects the connection after
			// the work, not the first check.
			if(!WebSvc.checkStatus(mURL, mDSN).equals("0")){
				runOnUiThread(new Runnable() { 
					@Override 
					public void run() { 
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}

			// This always runs whatever the outcome, re-enabling the field and hiding the progress
			// bar.
			runOnUiThread(new Runnable() { 
				@Override 
				public void run() { 
					setFieldsEnabled(true);
					progressBar.setVisibility(View.INVISIBLE);
				}
			});
			
			mLoading = false;
		}
	};
	
	/**
	 * Thread to complete the put away process. An end syslog entry is written if syslogging is enabled.
	 */
	private Runnable CompletePutAway = new Runnable() {
		@Override
		public void run() {
			// Create a syslog record
			if (SystemLogging) {
				WebService WebSvc = new WebService();
				// The finish entry is logged against the stock company and depot, with the bin set
				// by ValidateBin.
				WebSvc.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "POP", 35, mBin, "Put Away finished via Android");
			}
		}
	};
	
	/**
	 * When we return from the POPPutAwaySummary activity, start the completion thread
	 * and close this activity.
	 * 
	 * @param requestCode
	 *            - the code we passed through when getting the result
	 * @param resultCode
	 *            - the result code returned by the activity
	 * @param data
	 *            - the returned intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Determine which activity is returning this result
		switch (requestCode) {
			// Request code 1 comes from openPOPPutAwaySummary. This activity finishes whatever
			// result code is returned.
			case (1): {
				// The completion thread starts only when Common.InterruptThread returns true.
				if (Common.InterruptThread(workThread)) {
					workThread = new Thread(null, CompletePutAway, "complete"); 
					workThread.start();
				}
				
				finish();
    		}
		}
	}	
	
	/**
	 * Open the Put Away Summary screen.
	 */
	private void openPOPPutAwaySummary() {
		Intent intent = new Intent(POPPutAway.this, POPPutAwaySummary.class);

		// passing variables
		intent.putExtra("mURL", mURL);
		intent.putExtra("mDSN", mDSN);
		intent.putExtra("mStockCompany", mStockCompany);
		intent.putExtra("mStockDepot", mStockDepot);
		intent.putExtra("mUsernum", mUser);
		intent.putExtra("mBin", mBin);

		// The result comes back to onActivityResult with request code 1.
		startActivityForResult(intent, 1);
	}
}
