/*
 * Collects one tote label per package of a picking batch, then writes the labels to the server and
 * moves on to the suggested-pick screen. onCreate reads the batch and order selection from the
 * intent, wires up the scanner input and starts LoadList on a worker thread. LoadList fetches the
 * batch's packages into StructSOPPickingTote, with Totes as a parallel list of labels. Each scan
 * runs ValidateTote in the background, which turns away a label already used in another unfinished
 * batch before appending it. OK needs Totes and StructSOPPickingTote to be the same length;
 * AssignTotes then copies Totes onto the packages by index, sends the updates and opens
 * SOPPickSuggested, whose result, like cancelling, returns the selected orders to the caller.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPPickingScanTotes extends Activity {
	
	private Integer mCompany;
    private String mDepot, mURL, mDSN;
    /**
     * Set to true by the worker runnables while they run; the scan and OK handlers do nothing
     * while it is true, so input cannot change Totes during a load or an assignment.
     */
    private boolean mLoading = false;
	/**
	 * Parcelable order headers passed on to the next screen and back to the caller as the activity
	 * result; replaced by the next screen's result in onActivityResult.
	 */
	private ArrayList<StructSophead> SelectedOrders;
	/**
	 * Sales order numbers chosen by the caller; only packages whose order is in this list count
	 * towards the required number of totes.
	 */
	private ArrayList<String> SelectedSalesOrders;
	StructSOPPickingTote SOPPickingTote;
	/**
	 * Packages of the batch in soppackageheadid order; index x here pairs with index x in Totes,
	 * and AssignTotes relies on that pairing.
	 */
	ArrayList<StructSOPPickingTote> StructSOPPickingTote;
	private int Serial;
	private boolean summaryFirst;
	private int WMSBatchID, WMSBatchNo, WMSType;
    private TextView txtPosition;
    private EditText editTote;
    private Button btnOK, btnCancel;
    /**
     * Upper-cased tote labels; after loading it holds either one entry per package or nothing, and
     * scans add to it one at a time.
     */
    private ArrayList<String> Totes;
    private TextView txtRequired;
    private Database db;
    private boolean SystemLogging;
    ProgressBar progressBar1;
    Thread workerThread, assignThread;
    private SOPPickScanTotesItemAdapter toteAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SelectedOrders = new ArrayList<StructSophead>();
		SelectedSalesOrders = new ArrayList<String>();
		Serial = 0;
		summaryFirst = false;
		WMSBatchID = 0;
		WMSBatchNo = 0;
		WMSType = 0;
		Totes = new ArrayList<String>();
		
		// Extras are read only when present; without them the order lists stay as the empty lists
		// created above.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCompany = extras.getInt("mCompany");
	        mDepot = extras.getString("mDepot");
	        mURL = extras.getString("mURL");
	        mDSN = extras.getString("mDSN");
	        WMSBatchID = extras.getInt("WMSBatchID", 0);
	        summaryFirst = extras.getBoolean("summaryFirst", false);
	        WMSBatchNo = extras.getInt("WMSBatchNo", 0);
	        WMSType = extras.getInt("WMSType", 0);
			SelectedSalesOrders = extras.getStringArrayList("SelectedOrders");
			SelectedOrders = extras.getParcelableArrayList("SelectedSophead");
		}
		
		db = new Database(this);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = sharedPrefs.getBoolean("system_logging", false);
		setContentView(R.layout.activity_sop_pick_scan_totes);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        btnOK = (Button) findViewById(R.id.btn_ok);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
		
		editTote = (EditText) findViewById(R.id.edit_tote);
        txtRequired = (TextView) findViewById(R.id.txt_totes_required);
		
		editTote.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
            @Override        
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {            
            	// Only key-down events, or IME actions that come with no event, get through; the
            	// matching key-up returns false, so one Enter press does not validate twice.
            	if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            		return false;
                } else if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
	               	 // Upper-cases the field so that the duplicate check and the stored label
	               	 // match the upper-cased entries in Totes.
	               	 v.setText(v.getText().toString().toUpperCase());
	               	 if (!mLoading) {
	               		 ValidateTote();
	               		 editTote.requestFocus();
	               	 }
	               	 return true;
                } else {
                	editTote.requestFocus();  
               	 	return true;
                }   
            }    
        });
		
		// Scanners that send Enter or Tab as key presses trigger validation here too; returning
		// false lets the key carry on to other handlers.
		editTote.setOnKeyListener(new View.OnKeyListener() {
			@Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB)) {
						if (!mLoading) {
							ValidateTote();
							editTote.requestFocus();
						}
						return false;
					}
		        }
					return false;
				}
		});
	
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns the unchanged order selection to the caller before closing.
				getOrders();
				finish();
			}
		});
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				if (!mLoading) {
					// Totes must hold exactly one entry per package; for example, with 4 packages
					// and 3 scans the user is told to keep scanning.
					if (Totes.size() != StructSOPPickingTote.size()) {
						Toast toast1 = Toast.makeText(getBaseContext(), "The required number of totes have not been scanned", Toast.LENGTH_LONG);
				        toast1.show();
						editTote.setText("");
						editTote.requestFocus();
					} else {
						assignTotes();
					}
				}
				
			}
		});
	
		// Loads the batch's packages in the background; once the load starts, mLoading blocks
		// scans and OK.
		ListThread();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	getOrders();
	        	finish();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	private void getFeatures(){
		
		// Reads the serial for the current company from the local database into Serial.
		Serial = db.getCompanySerial(Common.getCompany());
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the local database opened in onCreate.
        if (db != null) {
            db.closeDB();
        }
    }
    
    private void ValidateTote() {
    	
    	// Empty input is ignored. The size check comes before the duplicate check, so once the
    	// list is full every label is turned away.
    	if (!editTote.getText().toString().equals("")) {
	    	if (Totes.size() == StructSOPPickingTote.size()) {
	    		Toast toast1 = Toast.makeText(getBaseContext(), "Required number of totes have already been scanned", Toast.LENGTH_LONG);
		        toast1.show();
				editTote.setText("");
				editTote.requestFocus();
	    	} else if (Totes.contains(editTote.getText().toString().toUpperCase())) {
	    		Toast toast1 = Toast.makeText(getBaseContext(), "Tote has already been scanned", Toast.LENGTH_LONG);
		        toast1.show();
				editTote.setText("");
				editTote.requestFocus();
	    	} else {
				// The server lookup runs off the UI thread, and the field is disabled while it
				// runs.
				Thread thread =  new Thread(null, ValidateTote, "Listen");
				thread.start();
	    	}
    	}

    }
    
    /**
     * Checks whether the scanned label is already stored as a package's reference2 in a batch that
     * the completion-date filter treats as open. Batch number 0 means no such batch was found, or
     * the service was not reachable, and in both cases the label is accepted.
     */
    private Runnable ValidateTote = new Runnable() {
		
		@Override
		public void run() {
			
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					editTote.setEnabled(false);
				}
			});
			
			WebService ws = new WebService();
			int batchno = 0;
			// LIMIT 1 returns at most one batch; the label is read from the field again here, on
			// the worker thread.
			String SQL = "SELECT w.batch FROM soppackagehead s INNER JOIN wmshead w ON s.wmsheadid = w.wmsheadid WHERE s.reference2 = " + Common.DBStr(editTote.getText().toString().toUpperCase()) + " AND w.date_completed < '2000-01-01'::DATE LIMIT 1";
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				NodeList nodes = ws.runSQL(mURL, mDSN, SQL);
				for (int x=0; x<nodes.getLength(); x++) {
					Node nod = nodes.item(x);
					if (nod.getNodeType() == Node.ELEMENT_NODE) {
						Element elem = (Element) nod;
						batchno = Common.ToInteger(ws.GetNode(elem, "batch"));
					}
				}
			}
			
			// Copied into a final local so that the UI runnable can read it.
			final int batchno2 = batchno;
		
			runOnUiThread(new Runnable() {
			    public void run() {
			    	
			    	if (batchno2 == 0) {
			    		// Appends the label, then LoadList rebuilds the adapter so that the new
			    		// row shows.
			    		Totes.add(editTote.getText().toString().toUpperCase());
			    		editTote.setText("");
						editTote.setEnabled(true);
						editTote.requestFocus();
				        LoadList();
			    	} else {
			    		Toast toast1 = Toast.makeText(getBaseContext(), "This tote is already included in batch " + batchno2, Toast.LENGTH_LONG);
				        toast1.show();
						editTote.setText("");
						editTote.setEnabled(true);
						editTote.requestFocus();
			    	}
			    	progressBar1.setVisibility(View.INVISIBLE);
			    }
			});
			
		}
    };
    
    private void ListThread() {
    	
	    // Interrupts any earlier worker before starting the load, so workerThread always refers to
	    // the newest thread.
	    Common.InterruptThread(workerThread);
		workerThread = new Thread(null, LoadList, "Listen");
		workerThread.start();

	}
	
	/**
	 * Rebuilds StructSOPPickingTote and Totes from the server, numbering the packages from 1 in
	 * soppackageheadid order.
	 */
	private Runnable LoadList = new Runnable() {
		
		@Override
		public void run() {
			
			mLoading = true;
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			
			// Both lists are replaced before the query, so if the service check fails they stay
			// empty and Required shows 0.
			StructSOPPickingTote = new ArrayList<StructSOPPickingTote>();
			Totes = new ArrayList<String>();
			
			WebService ws = new WebService();
			int required = 0;
			boolean anyTote = false;
			
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				// The carrier name is taken from the {CARRIERNAME:...} tag in the delivery notes
				String SQL = "SELECT sh.soppackageheadid, sh.reference, sh.reference2, sh.sales_order, CASE WHEN position('{CARRIERNAME:' IN d.notes) > 0 THEN substring(d.notes, position('{CARRIERNAME:' IN d.notes) + 13,  CASE WHEN position('}' IN substring(d.notes, position('{CARRIERNAME:' IN d.notes) + 13)) > 0  THEN position('}' IN substring(d.notes, position('{CARRIERNAME:' IN d.notes) + 13)) ELSE 1 END - 1) ELSE '' END AS carrier  FROM soppackagehead sh INNER JOIN sophead s ON sh.company = s.company AND sh.sales_order = s.sales_order INNER JOIN delivery d ON s.company = d.company AND s.delivery_code = d.code WHERE wmsheadid = " + Common.DBInt(WMSBatchID) + " ORDER BY soppackageheadid";
				NodeList nodes = ws.runSQL(mURL, mDSN, SQL);
				int position = 1;
				for (int x=0; x<nodes.getLength(); x++) {
					Node nod = nodes.item(x);
					if (nod.getNodeType() == Node.ELEMENT_NODE) {
						Element elem = (Element) nod;
						int soppackageheadid = Integer.parseInt(ws.GetNode(elem, "soppackageheadid"));
						String reference = ws.GetNode(elem, "reference");
						String reference2 = ws.GetNode(elem, "reference2");
						String salesOrder = ws.GetNode(elem, "sales_order");
						String carrier = ws.GetNode(elem, "carrier");
						
						StructSOPPickingTote tote = new StructSOPPickingTote();
						tote.setBatchID(WMSBatchID);
						tote.setSOPPackageheadID(soppackageheadid);
						tote.setReference(reference);
						tote.setPosition(position);
						tote.setCarrier(carrier);
						// Only packages of selected orders keep their stored tote and count as
						// required; every other package gets an empty entry so that the positions
						// stay aligned.
						if (SelectedSalesOrders.contains(salesOrder)) {
							tote.setToteReference(reference2);
							tote.setSalesOrder(salesOrder);
							required++;
						} else {
							reference2 = "";
						}
						// Every package is added, selected or not, so Totes and
						// StructSOPPickingTote grow together.
						StructSOPPickingTote.add(tote);
						Totes.add(reference2);
						if (!reference2.equals("")) {
							anyTote = true;
						}
						position++;
					}
				}
			}
			
			// Existing tote references are only kept when at least one package already has one
			if (!anyTote) {
				// For example, 3 packages with no stored labels give an empty Totes, which then
				// fills by scanning; if any label was stored, Totes already has one entry per
				// package, so OK can go ahead without a scan.
				Totes.clear();
			}
			
			final int required2 = required;
			
			runOnUiThread(new Runnable() {
				public void run() {
					// Calls the LoadList method, not the runnable field of the same name, to bind
					// the refreshed Totes.
					LoadList();
					progressBar1.setVisibility(View.INVISIBLE);
					txtRequired.setText("Required: " + required2);
				}
			});
			
			// Cleared on the worker thread, which can happen before the UI runnable above has run.
			mLoading = false;
			
		}
	};
	
	private void LoadList() {
		
		// Each call builds a new adapter around the current Totes list, because the loading
		// runnable replaces that list rather than changing it.
		toteAdapter = new SOPPickScanTotesItemAdapter(this, R.layout.listview_sop_pick_scan_totes_row, Totes);
		ListView listView1 = (ListView) findViewById(R.id.listView_totes);
	    listView1.setEmptyView(findViewById(R.id.empty_list_item));
		listView1.setAdapter(toteAdapter);
		editTote.requestFocus();
		// Tapping a row does nothing.
		listView1.setOnItemClickListener(new OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	}
		});

	}
	
	private void assignTotes() {
	    // Reuses workerThread, interrupting any earlier load first.
	    Common.InterruptThread(workerThread);
		workerThread = new Thread(null, AssignTotes, "Listen");
		workerThread.start();
	}
	
	private Runnable AssignTotes = new Runnable() {
		
		@Override
		public void run() {
			
			mLoading = true;
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			
			WebService ws = new WebService();
			
			// Copies the labels onto the packages by index, which relies on the OK check that both
			// lists have the same size; packages of unselected orders get an empty reference.
			for (int x=0; x<StructSOPPickingTote.size(); x++) {
				StructSOPPickingTote.get(x).setToteReference(Totes.get(x));
			}
			
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				// Starts with a statement that does nothing, so the batch is valid even when no
				// package has a label; one UPDATE is appended for each non-empty label, and all of
				// them are sent in one call.
				String SQL = "SELECT TRUE;";
				for (int x=0; x<StructSOPPickingTote.size(); x++) {
					if (!StructSOPPickingTote.get(x).getToteReference().equals("")) {
						SQL = SQL + " UPDATE soppackagehead SET reference2 = " + Common.DBStr(StructSOPPickingTote.get(x).getToteReference()) + " WHERE soppackageheadid = " + Common.DBInt(StructSOPPickingTote.get(x).getSOPPackageheadID()) + ";";
					}
				}
				// The result is not read; the next screen opens once the call returns.
				ws.runSQL(mURL, mDSN, SQL);
				
				runOnUiThread(new Runnable() {
					public void run() {
						progressBar1.setVisibility(View.INVISIBLE);
						openSopPickSuggested();
					}
				});
				
			} else {
		
				runOnUiThread(new Runnable() {
					public void run() {
						Toast toast1 = Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG);
				        toast1.show();
						progressBar1.setVisibility(View.INVISIBLE);
					}
				});	
					
			}
			
			mLoading = false;
						
		}
	};
	

	private void getOrders() {
		Intent data = new Intent();
	    data.putParcelableArrayListExtra("SelectedOrders", SelectedOrders);
	    setResult(RESULT_OK, data);
	}
	
	private void openSopPickSuggested() {
		Intent openSopPickSuggested = new Intent(this, SOPPickSuggested.class);
		openSopPickSuggested.putExtra("mURL", mURL);
		openSopPickSuggested.putExtra("mDSN", mDSN);
		openSopPickSuggested.putExtra("mCompany", Common.getCompany());
		openSopPickSuggested.putExtra("mDepot", Common.getDepot());
		openSopPickSuggested.putExtra("summaryFirst", summaryFirst);
		openSopPickSuggested.putExtra("WMSBatchID", WMSBatchID);
		openSopPickSuggested.putExtra("WMSBatchNo", WMSBatchNo);
		openSopPickSuggested.putParcelableArrayListExtra("SelectedSophead", SelectedOrders);
		openSopPickSuggested.putStringArrayListExtra("SelectedOrders", SelectedSalesOrders);
		// Passes on the packages together with their tote references, positions and carriers.
		openSopPickSuggested.putParcelableArrayListExtra("totes", StructSOPPickingTote);
		openSopPickSuggested.putExtra("WMSType", WMSType);
	    // Request code 1 is the one matched in onActivityResult.
	    startActivityForResult(openSopPickSuggested, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Whatever the result code, the orders from SOPPickSuggested are returned to the caller
	    // and this screen closes.
	    if (requestCode == 1) {
	    	SelectedOrders = data.getParcelableArrayListExtra("SelectedOrders");
	    	getOrders();
	    	finish();
	    }
	}

}
