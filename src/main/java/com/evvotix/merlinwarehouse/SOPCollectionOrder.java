/*
 * Looks up a sales order for collection and, once one with unloaded packages is shown, hands it to
 * the load-route screen. Pressing Enter or Tab in the order box, or calling setSalesOrder, runs
 * getOrder, which starts the getOrder runnable on a worker thread. That runnable disables the
 * fields, queries the web service, then posts one of three outcomes to the UI thread: not found,
 * no unloaded packages, or show the record. Sophead is the shared current order: clearScreen
 * resets it, the lookup replaces it, and the menu, notes dialog and LoadRoute read it.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPCollectionOrder extends Activity {
	
	/**
	 * Set true when a lookup thread is started and false at the end of the lookup runnable; the key listener checks
	 * it so a second Enter or Tab does not start another lookup while one is running.
	 */
	boolean mLoading = false;	
	/**
	 * Read from the intent extras; mCompany is placed in both WHERE clauses of the lookup query.
	 */
	private Integer mCompany;
	private String mDepot;
	EditText editOrder;
	TextView txtAccount;
	TextView txtName;
	TextView txtAdd1;
	TextView txtAdd2;
	TextView txtCity;
	TextView txtCounty;
	TextView txtPostcode;
	TextView txtDueDate;
	TextView txtQty;
	TextView txtQtyLabel;
	/**
	 * Current order header; a fresh StructSophead means nothing is loaded, and the lookup thread
	 * assigns a new one off the UI thread.
	 */
	StructSophead Sophead;
	/**
	 * Only filled by onActivityResult for request code 1.
	 */
	private ArrayList<StructSophead> SelectedOrders = new ArrayList<StructSophead>();

	Button btnOK;
	Thread thread;
	ProgressBar progressBar1;
	private Database db;
	private StructProfile Profile;
	private String mURL;
	private String mDSN;
	private boolean SystemLogging;
	private boolean ShowOrderNotes = false;
	private boolean ShowDelNotes = false;
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private SimpleDateFormat sdtf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	/**
	 * Set by getFeatures from the database's serial for the current company.
	 */
	private int Serial = 0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sop_collection_order);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
		}
		 
		// Load Data
		db = new Database(this);
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();
		
		// Must come after db is created because getFeatures reads from it.
		getFeatures();
		
		// Load Preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = prefs.getBoolean("system_logging", false);
		
		// These two preferences decide whether the notes menu item can appear and which notes the
		// dialog is opened for.
		ShowOrderNotes = prefs.getBoolean("show_order_notes", false);
		ShowDelNotes = prefs.getBoolean("show_del_notes", false);
		
		// CONTROLS
		progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
		txtAccount = (TextView)findViewById(R.id.txt_account);
		txtName = (TextView)findViewById(R.id.txt_del_name);
		txtAdd1 = (TextView)findViewById(R.id.txt_del_add1);
		txtAdd2 = (TextView)findViewById(R.id.txt_del_add2);
		txtCity = (TextView)findViewById(R.id.txt_del_city);
		txtCounty = (TextView)findViewById(R.id.txt_del_county);
		txtPostcode = (TextView)findViewById(R.id.txt_del_postcode);
		txtDueDate = (TextView)findViewById(R.id.txt_due_date);
		txtQty = (TextView)findViewById(R.id.txt_qty);
		txtQtyLabel= (TextView)findViewById(R.id.txt_qty_label);
		btnOK = (Button)findViewById(R.id.button_ok);
		
		editOrder = (EditText)findViewById(R.id.edit_sales_order);
		// Event Listeners
		editOrder.setOnKeyListener(new View.OnKeyListener() {
			// Handles only the key-down of Enter or Tab and consumes it by returning true; key-ups
			// and other keys fall through as unhandled.
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
		        if (((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB)) && (event.getAction() == KeyEvent.ACTION_DOWN))
		        {						
			        // Only run if control is not already busy
		        	if (!mLoading) {
		        		
		        		// Upper-cased first so both the empty check and the query use the
		        		// upper-case order number.
		        		editOrder.setText(editOrder.getText().toString().toUpperCase());
		        		
		        		if (!editOrder.getText().toString().equals("")) {
		        			if (!mLoading) {
		        				getOrder();
		        			}
		        		}
		        		
		        		// Hide the keyboard
				        InputMethodManager imm = (InputMethodManager)getSystemService(
										      Context.INPUT_METHOD_SERVICE);
					  imm.hideSoftInputFromWindow(editOrder.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		                return true;
		            }
		        }
		        return false;
			}
		});
		
		// LoadRoute only runs when Sophead carries a non-empty sales order, so a blank or cleared
		// screen does nothing.
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Sophead.getSalesOrder().equals("")) {
					LoadRoute();
				}
			}
		});
		
		// onResume runs clearScreen after this, which replaces Sophead again, so the OK listener
		// never sees it unset.
		Sophead = new StructSophead();

		editOrder.requestFocus();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		clearScreen();
		editOrder.setEnabled(true);
		editOrder.requestFocus();		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_sop_collection_order, menu);
		return true;
	}
	
	/**
	 * The notes item stays visible only when at least one enabled kind of note has text; for
	 * example, with order notes enabled, delivery notes disabled and empty order notes, it is
	 * hidden. showRecord calls invalidateOptionsMenu so this is re-run after each lookup.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Option to hide if no order / delivery notes
		if (!ShowDelNotes && !ShowOrderNotes) {
			menu.findItem(R.id.menu_order_notes).setVisible(false);
		}
	
		// If feature is enabled, may still need to hide if there are no notes
		if (Sophead != null) {
			if ((!ShowOrderNotes || Sophead.getOrderNotes().equals("")) && (!ShowDelNotes || Sophead.getDelNotes().equals(""))) {
				menu.findItem(R.id.menu_order_notes).setVisible(false);
			} 
		}
		
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_order_notes:
			// A sopheadid of 0 means no order has been loaded, so the dialog is not opened.
			if (Sophead.getSopheadid() != 0) {
				if ((ShowOrderNotes && !Sophead.getOrderNotes().equals("")) || (ShowDelNotes && !Sophead.getDelNotes().equals(""))) {
					DialogOrderNotes dialog = DialogOrderNotes.newInstance(Sophead.getOrderNotes(), Sophead.getDelNotes());
					dialog.show(getFragmentManager(), "dialog");
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
    private void getFeatures() {
    	
    	Serial = db.getCompanySerial(Common.getCompany());
    	
    }
    
    /**
     * Must run on the UI thread; the quantity shown is the unloaded package count stored by the
     * lookup, not the total.
     */
    private void showRecord() {
		// Show values in screen controls
		txtAccount.setText(Sophead.getDelAccount());
		txtName.setText(Sophead.getDelName());
		txtAdd1.setText(Sophead.getDelAdd1());
		txtAdd2.setText(Sophead.getDelAdd2());
		txtCity.setText(Sophead.getDelCity());
		txtCounty.setText(Sophead.getDelCounty());
		txtPostcode.setText(Sophead.getDelPostcode());
		txtDueDate.setText(Sophead.getDueDate());
		txtQty.setText(String.valueOf(Sophead.getPackages()));
		txtQtyLabel.setVisibility(View.VISIBLE);
		
		invalidateOptionsMenu();

	}
    
    /**
     * Replacing Sophead makes the OK button and the notes menu treat the screen as empty.
     */
    private void clearScreen() {

		Sophead = new StructSophead();
		
		editOrder.setText("");
		txtAccount.setText("");
		txtName.setText("");
		txtAdd1.setText("");
		txtAdd2.setText("");
		txtCity.setText("");
		txtCounty.setText("");
		txtPostcode.setText("");
		txtDueDate.setText("");
		txtQty.setText("");
		txtQtyLabel.setVisibility(View.INVISIBLE);

    }
    
	/**
	 * Covers only the display fields; editOrder is enabled or disabled separately.
	 */
	private void setFieldsEnabled(boolean enabled) {
		
		txtAccount.setEnabled(enabled);
		txtName.setEnabled(enabled);
		txtAdd1.setEnabled(enabled);
		txtAdd2.setEnabled(enabled);
		txtCity.setEnabled(enabled);
		txtCounty.setEnabled(enabled);
		txtPostcode.setEnabled(enabled);
		txtDueDate.setEnabled(enabled);
		txtQty.setEnabled(enabled);
		txtQtyLabel.setEnabled(enabled);

	}
	
	/**
	 * Unlike the key listener, this does not upper-case the text or check mLoading before starting
	 * the lookup.
	 */
	public void setSalesOrder(String order) {
		
		editOrder.setText(order);
		getOrder(); // Get the order immediately
		
	}
	
	public void updateSophead(String PickingNote) {
		
		Sophead.setPickingNotes(PickingNote);
		
	}
	
	public String getURL() {
		return mURL;
	}

	public String getDSN() {
		return mDSN;
	}
	public int getCompany() {
		return mCompany;
	}

	public String getDepot() {
		return mDepot;
	}
    
    /**
     * Any earlier lookup thread is passed to Common.InterruptThread first. mLoading is set before
     * start so the key listener sees the screen as busy at once.
     */
    private void getOrder() {

		Common.InterruptThread(thread);

    	thread = new Thread(null, getOrder, "getStock");
    	mLoading = true;
    	thread.start();
		
    }
    
    /**
     * Runs on the worker thread; every view change inside it goes through runOnUiThread.
     */
    private Runnable getOrder = new Runnable() {
        public void run() {		
            mLoading = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	setFieldsEnabled(false);
                	progressBar1.setVisibility(View.VISIBLE);
                }
            });  	
            
        	WebService s = new WebService();
	    	// The text is read here on the worker thread. The query below joins two SELECTs over
	    	// sophead and ainvhead with UNION ALL; the result column keeps the first half's name,
	    	// so ainvheadid is read back as sopheadid. The LIMIT applies to the combined result,
	    	// so an order found in both tables yields one row. Subquery x sums, as unloaded, the
	    	// packages whose date_loaded equals the fixed date in the query, and COALESCE gives 0
	    	// when an order has no package rows.
	    	String SOPOrder = editOrder.getText().toString();
	    	
	    	//Query db to get data        	
	    	String query = "SELECT sophead.sales_order,sophead.del_name,sophead.del_account,sophead.del_add1,sophead.del_add2,sophead.del_city,sophead.del_county,sophead.del_postcode "
	    					+ ", sophead.sopheadid,TO_CHAR(sophead.due_date,'YYYY-MM-DD') AS due_date,customer.stop_flag AS customer_stop_flag " 
	    					+ ", dc.stop_flag AS del_customer_stop_flag, sophead.order_notes, sophead.delivery_notes "
	    					+ ", COALESCE(x.unloaded, 0) AS unloaded, sophead.inv_account "
	    					+ "FROM sophead "
	    					+ " INNER JOIN customer ON sophead.company = customer.company AND sophead.inv_account = customer.account "
	    					+ "INNER JOIN customer dc ON sophead.company = dc.company AND sophead.del_account = dc.account "
	    					+ "LEFT OUTER JOIN  "
	    					+ "(SELECT company, sales_order, COUNT(reference) AS packages, SUM(CASE WHEN date_loaded::DATE = '1899-12-30'::DATE THEN 1 ELSE 0 END) AS unloaded "
	    					+ "FROM soppackagehead GROUP BY company, sales_order) x "
	    					+ "ON sophead.company = x.company AND sophead.sales_order = x.sales_order "
	    					+ "WHERE sophead.company = " + Common.DBInt(mCompany) + " AND sophead.sales_order = " + Common.DBStr(SOPOrder)    					
	    					+ " UNION ALL "
	    					+ "SELECT ainvhead.sales_order,ainvhead.del_name,ainvhead.del_account,ainvhead.del_add1,ainvhead.del_add2,ainvhead.del_city,ainvhead.del_county,ainvhead.del_postcode "
	    					+ ", ainvhead.ainvheadid,TO_CHAR(ainvhead.due_date,'YYYY-MM-DD') AS due_date,customer.stop_flag AS customer_stop_flag " 
	    					+ ", dc.stop_flag AS del_customer_stop_flag, ainvhead.order_notes, ainvhead.delivery_notes "
	    					+ ", COALESCE(x.unloaded, 0) AS unloaded, ainvhead.inv_account "
	    					+ "FROM ainvhead "
	    					+ " INNER JOIN customer ON ainvhead.company = customer.company AND ainvhead.inv_account = customer.account "
	    					+ "INNER JOIN customer dc ON ainvhead.company = dc.company AND ainvhead.del_account = dc.account "
	    					+ "LEFT OUTER JOIN  "
	    					+ "(SELECT company, sales_order, COUNT(reference) AS packages, SUM(CASE WHEN date_loaded::DATE = '1899-12-30'::DATE THEN 1 ELSE 0 END) AS unloaded "
	    					+ "FROM soppackagehead GROUP BY company, sales_order) x "
	    					+ "ON ainvhead.company = x.company AND ainvhead.sales_order = x.sales_order "
	    					+ "WHERE ainvhead.company = " + Common.DBInt(mCompany) + " AND ainvhead.sales_order = " + Common.DBStr(SOPOrder)    					
	    					+ " LIMIT 1;";
	    	
	    	String errMsg = "";
	    	String url = mURL;
	    	String dsn = mDSN;
	    	
	    	// Check connection status
	    	String connectionStatus = s.checkStatus(url, dsn);
	    	// Any status other than "0" shows a connection toast and skips the query; the progress
	    	// bar is still hidden by the final post below.
	    	if (!connectionStatus.equals("0")) {
    			runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	setFieldsEnabled(true);
	                	Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
	                }
	            });
    		} else {
	    	
		    	// Get resultsets from web service
		    	NodeList nodes = s.runSQL(url, dsn, query);
				
                // Becomes true for any returned row, including one with no unloaded packages, so
                // that case is reported as no packages rather than not found.
                boolean foundData = false;
                
				if (nodes != null) {
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node nNode = nodes.item(i);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        	Element e = (Element) nNode;
                        	
                        	@SuppressWarnings("unused")
							int custStop = Integer.parseInt(s.GetNode(e, "customer_stop_flag"));
                        	@SuppressWarnings("unused")
							int delCustStop = Integer.parseInt(s.GetNode(e, "del_customer_stop_flag"));
                        	// Example: an order with three packages, one of them loaded, gives
                        	// unloaded = 2, which becomes the quantity shown.
                        	int packages = Integer.parseInt(s.GetNode(e, "unloaded"));
                        	
			    			// Sophead is only replaced when there is something left to load;
			    			// otherwise it keeps its earlier value and errMsg is set.
			    			if (packages > 0) {
			    				
                        		Sophead = new StructSophead();
	                        	Sophead.setSalesOrder(s.GetNode(e, "sales_order"));	         
	        					Sophead.setInvAccount(s.GetNode(e, "inv_account"));
	        					Sophead.setDelAccount(s.GetNode(e, "del_account"));
	        					Sophead.setDelName(s.GetNode(e, "del_name"));
	        					Sophead.setDelAdd1(s.GetNode(e, "del_add1"));
	        					Sophead.setDelAdd2(s.GetNode(e, "del_add2"));
	        					Sophead.setDelCity(s.GetNode(e, "del_city"));
	        					Sophead.setDelCounty(s.GetNode(e, "del_county"));
	        					Sophead.setDelPostcode(s.GetNode(e, "del_postcode"));
	                        	Sophead.setSopheadid(Integer.parseInt(s.GetNode(e, "sopheadid")));
	                        	Sophead.setOrderNotes(s.GetNode(e, "order_notes"));
	                        	Sophead.setDelNotes(s.GetNode(e,  "delivery_notes"));
	                        	Sophead.setPackages(packages);
			    				
			    			} else {
	                    		errMsg = "No packages found for this order";
	                    	}
			    			
                        	foundData = true;
                        }
                    }
                }
				
				// No row ends in "Order not found", a row with zero unloaded ends in the errMsg
				// toast, and both clear the screen; only a row with unloaded packages shows the
				// record.
				if (!foundData) {
		    		runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	clearScreen();
		                	editOrder.setEnabled(true);
		                	editOrder.requestFocus();
		                	Toast.makeText(getBaseContext(), "Order not found", Toast.LENGTH_LONG).show();
		                }
		            });
		    	} else {
		    		if (!errMsg.equals("")) {
		    			final String msg = errMsg;
	                	runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			                	clearScreen();
			                	editOrder.setEnabled(true);
			                	editOrder.requestFocus();
			                	Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
			                }
			            });
		    		} else {

			        	// Set the controls to show the values
			            runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			                	setFieldsEnabled(true);
			                	showRecord();
			                }
			            });
		    		}
			    }
    		}
		    
		    // Posted on every path, after whichever outcome was posted above.
		    runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	progressBar1.setVisibility(View.INVISIBLE);
                }
            });
            
		    // Cleared on the worker thread, so the runnables posted above may still be waiting to
		    // run on the UI thread.
		    mLoading = false;
            
        }
    };
       
	
	/**
	 * For request code 1, an OK result takes the first returned order as Sophead, and a cancel
	 * closes this screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	    switch(requestCode) { 
	        case (1) : {
	        	if (resultCode == Activity.RESULT_OK) { 
	               SelectedOrders = data.getParcelableArrayListExtra("SelectedOrders");
	               Sophead = SelectedOrders.get(0);
	    		} else if (resultCode == Activity.RESULT_CANCELED) {
	    			finish();
	    		}
	            break; 
	        } 
	    } 

	} 
	
	/**
	 * Company and depot come from Common rather than from this screen's extras; Collection = true
	 * and LoadLocation = 0 are sent with the current Sophead.
	 */
	private void LoadRoute() {
		Intent intent = new Intent(this, SOPLoadRoute.class);
		intent.putExtra("mURL", mURL);
		intent.putExtra("mDSN", mDSN);
		intent.putExtra("mCompany", Common.getCompany());
		intent.putExtra("mDepot", Common.getDepot());
		intent.putExtra("LoadLocation", 0);
		intent.putExtra("Collection", true);
		intent.putExtra("Sophead", Sophead);
		startActivity(intent);
	}
	
	/**
	 * Read-only popup listing the order and delivery notes. The text travels through static fields
	 * set in newInstance and is also kept in the arguments bundle, from which onCreateDialog restores it.
	 */
	public static class DialogOrderNotes extends DialogFragment {

		TextView txtOrderNotes;
		TextView txtDelNotes;
		TextView editOrderNotes;
		TextView editDelNotes;

		static String OrderNotes;
		static String DelNotes;

		Database db;
		AlertDialog dialog;
		Thread thread;
		Context mContext;

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			this.mContext = context;
		}


		/**
		 * The static fields are shared by every instance of this dialog; the arguments bundle
		 * keeps each fragment's own copy, which onCreateDialog reads back.
		 */
		static DialogOrderNotes newInstance(String OrderNotesParam, String DelNotesParam) {
			DialogOrderNotes frag = new DialogOrderNotes();

			OrderNotes = OrderNotesParam;
			DelNotes = DelNotesParam;

			Bundle args = new Bundle();
			args.putString("OrderNotes", OrderNotesParam);
			args.putString("DelNotes", DelNotesParam);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			View inflatedView = layoutInflater.inflate(R.layout.dialog_order_notes, null);

			alertDialogBuilder.setTitle("Notes");

			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			alertDialogBuilder.setView(inflatedView);

			txtOrderNotes = (TextView)inflatedView.findViewById(R.id.txt_order_notes);
			txtDelNotes = (TextView)inflatedView.findViewById(R.id.txt_del_notes);
			editOrderNotes = (TextView)inflatedView.findViewById(R.id.edit_order_notes);
			editDelNotes = (TextView)inflatedView.findViewById(R.id.edit_del_notes);



			// Missing keys fall back to "", so showRecord's comparisons always have a string to
			// test.
			OrderNotes = getArguments().getString("OrderNotes", "");
			DelNotes = getArguments().getString("DelNotes", "");

			db = new Database(mContext);

			return alertDialogBuilder.create();

		}

		@Override
		public void onStart() {
			super.onStart();

			dialog = (AlertDialog) getDialog();
			// Runs after onCreateDialog has found the views, so showRecord can fill or hide them.
			showRecord();


		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Closes the Database opened in onCreateDialog.
			if (db != null) db.closeDB();
		}

		private void showRecord() {


			// An empty note hides both its label and its text view, so only notes with content
			// take up room.
			if (OrderNotes.equals("")) {
				txtOrderNotes.setVisibility(View.GONE);
				editOrderNotes.setVisibility(View.GONE);
			}else{
				editOrderNotes.setText(OrderNotes);
			}

			if (DelNotes.equals("")) {
				txtDelNotes.setVisibility(View.GONE);
				editDelNotes.setVisibility(View.GONE);
			}else{
				editDelNotes.setText(DelNotes);
			}

		}


		@Override
		public void onPause() {
			super.onPause();

		}

	}
	
}
