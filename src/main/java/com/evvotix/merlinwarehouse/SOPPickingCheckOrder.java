/*
 * Android screen where a picker enters a sales order or package reference, looks it up through web
 * service SQL on a worker thread, shows the delivery details, and then opens
 * SOPPickingCheckByPackage. Entering text or calling setSalesOrder starts the getOrder runnable,
 * which fills Sophead, SelectedOrders and mPackageRef and then posts UI updates back. The OK
 * button checks the loaded Sophead and either opens the check screen or, for a partly checked
 * order, offers Resume or New. New runs clearCounts first, which marks the order's open package
 * checks before opening the screen. The mLoading flag is shared by both runnables and the UI
 * handlers, and it blocks new input while a lookup or clear is running.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPPickingCheckOrder extends Activity {

	/**
	 * Connection settings and company/depot are read from the launching intent's extras, passed on
	 * unchanged to the check screen, and exposed through the public getters.
	 */
	private String mURL;
	private String mDSN;
	private Integer mCompany;
	private String mDepot;
	
	/**
	 * Set by the worker runnables while they run; volatile so the UI thread's key and click
	 * handlers see the worker's writes and ignore input meanwhile.
	 */
	volatile boolean mLoading = false;
	
	ProgressBar progressBar1;
	
	/**
	 * Order currently on screen; replaced with a fresh StructSophead by clearScreen and by each
	 * successful lookup, and a zero sopheadid is treated by the OK button as no order loaded.
	 */
	StructSophead Sophead;
	TextView txtAccount;
	TextView txtName;
	TextView txtAdd1;
	TextView txtAdd2;
	TextView txtCity;
	TextView txtCounty;
	TextView txtPostcode;
	TextView txtDueDate;
	TextView txtRoute;
	TextView txtRouteLabel;
	TextView txtOrderRefLabel;
	TextView txtPackages;
	TextView txtPackagesLabel;
	EditText editOrder;
	Button btnOK;
	/**
	 * Single worker slot shared by getOrder and clearCounts, so starting either one hands the
	 * previous thread to Common.InterruptThread first.
	 */
	Thread thread;
	private Database db;
	
	/**
	 * Holds only the order from the latest lookup and is sent to the check screen as a parcelable
	 * list extra.
	 */
	private ArrayList<StructSophead> SelectedOrders = new ArrayList<StructSophead>();
	
	/**
	 * Turned on by getFeatures when feature 274 is active for the company; together with ByPackage
	 * it decides whether package counts are displayed.
	 */
	private boolean mSOPPackages = false;
	
	/**
	 * Package reference handed to the check screen; reset to empty at the start of every lookup
	 * and set only from the lookup result.
	 */
	private String mPackageRef = "";
	/**
	 * Taken from the ByPackage extra, false if absent; it switches the label text, the OK button's
	 * package check and whether a missing package gets created.
	 */
	private boolean ByPackage = false;
	
	/**
	 * Read from the picking_check_resume shared preference, false by default; without it the OK
	 * button never offers to resume.
	 */
	private boolean mAllowResumeCheck = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sop_picking_check_order);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras(); 
												 
		if(extras != null) 
		{
			mCompany = extras.getInt("mCompany"); 
			mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			ByPackage = extras.getBoolean("ByPackage", false);
		}
		
		// init database
		db = new Database(this);	
		// Must run after db is created and mCompany is read from the extras, because it uses both.
		getFeatures();
		mAllowResumeCheck = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("picking_check_resume", false);
    	
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		txtAccount = (TextView) findViewById(R.id.txt_account);
		txtName = (TextView) findViewById(R.id.txt_del_name);
		txtAdd1 = (TextView) findViewById(R.id.txt_del_add1);
		txtAdd2 = (TextView) findViewById(R.id.txt_del_add2);
		txtCity = (TextView) findViewById(R.id.txt_del_city);
		txtCounty = (TextView) findViewById(R.id.txt_del_county);
		txtPostcode = (TextView) findViewById(R.id.txt_del_postcode);
		txtDueDate = (TextView) findViewById(R.id.txt_due_date);
		txtRoute = (TextView) findViewById(R.id.txt_route);
		txtRouteLabel = (TextView) findViewById(R.id.txt_route_label);
		txtPackages = (TextView) findViewById(R.id.txt_packages);
		txtPackagesLabel = (TextView) findViewById(R.id.txt_packages_label);
		btnOK = (Button) findViewById(R.id.btn_ok);
		txtOrderRefLabel = (TextView) findViewById(R.id.txt_sales_order_label);
		
		// Package fields are hidden only when both flags are off; showRecord makes the label
		// visible again only when both are on.
		if (!mSOPPackages && !ByPackage) {
			txtPackages.setVisibility(TextView.GONE);
			txtPackagesLabel.setVisibility(TextView.GONE);
		}
		
		// In package mode the label keeps the text from the layout.
		if (!ByPackage) 
			txtOrderRefLabel.setText("Sales Order");
		
		editOrder = (EditText) findViewById(R.id.edit_sales_order);
		// Enter or Tab key-down while idle uppercases the entry, starts a lookup if it is
		// non-empty and hides the keyboard. Returning true consumes that key-down, while key-up
		// and any key-down during loading return false.
		editOrder.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // If the event is a key-down event on the "enter" or "tab" button
	            if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB)) {
	            	if ((event.getAction() == KeyEvent.ACTION_DOWN) && (!mLoading)) {
	            		editOrder.setText(editOrder.getText().toString().toUpperCase());
	            		
	            		if (!editOrder.getText().toString().equals(""))
	            			getOrder();
	        			
	        			
	        			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        			inputManager.hideSoftInputFromWindow(editOrder.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        			
	        			return true;
	            	} else {
	            		return false;
	            	}
	            }
	            return false;
	        }
	    });
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (mLoading) {
					return;
				}
				// Checks run in order: no order, then no packages in package mode, then resume
				// offer, else open a fresh check.
				if (Sophead.getSopheadid() == 0) {
					CharSequence text = "No order found";
					Toast toast = Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG);
					toast.show();
				} else if (ByPackage && Sophead.getPackages() == 0) {
					CharSequence text = "No packages found";
					Toast toast = Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG);
					toast.show();
				} else if (mAllowResumeCheck && Sophead.getLinesChecked() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickingCheckOrder.this);
					
					builder.setTitle("Resume Check");
					builder.setMessage("Resume previous check or start new?");
					builder.setCancelable(false);
					
					// Resume uses the negative button slot and New the positive one; Resume
					// reopens with existing check data, and New first clears counts on a worker
					// thread.
					builder.setNegativeButton("Resume", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				                openSOPPickingCheckByPackage(true);
				           }
				    });
					
					builder.setPositiveButton("New", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				                clearCounts();
				           }
				    });
					
					builder.show();
				} else {
					openSOPPickingCheckByPackage(false);
				}
			}
		});
		
		// Starts with an empty record so the OK button has a non-null Sophead before any lookup.
		Sophead = new StructSophead();
		
		editOrder.requestFocus();
	}
	
	/**
	 * Runs on first start and on every return from the check screen, so a finished order is wiped
	 * and the entry box emptied.
	 */
	public void onResume() {
		super.onResume();
		
		clearScreen();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action bar's up arrow just closes this screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public boolean onPrepareOptionsMenu (Menu menu) {
	    return true;
	}
	
	private void getFeatures() 
	{	
		if (db.isFeatureActive(mCompany, 274))
			mSOPPackages = true;
	}
	
	/**
	 * Copies the loaded order into the views; it must run on the UI thread, which is why getOrder
	 * posts it through runOnUiThread.
	 */
	private void showRecord() {
		txtAccount.setText(Sophead.getDelAccount());
		txtName.setText(Sophead.getDelName());
		txtAdd1.setText(Sophead.getDelAdd1());
		txtAdd2.setText(Sophead.getDelAdd2());
		txtCity.setText(Sophead.getDelCity());
		txtCounty.setText(Sophead.getDelCounty());
		txtPostcode.setText(Sophead.getDelPostcode());
		txtDueDate.setText(Sophead.getDueDate());
		txtRoute.setText(Sophead.getRouteName());
		txtRouteLabel.setVisibility(TextView.VISIBLE);
		
		if (mSOPPackages && ByPackage) {
			txtPackages.setText(String.valueOf(Sophead.getPackages()));
			txtPackagesLabel.setVisibility(TextView.VISIBLE);
		}
	}
	
	/**
	 * Also replaces Sophead, so after a clear or a failed lookup the OK button reports "No order
	 * found". The labels use INVISIBLE here, keeping their layout space, unlike the GONE set in
	 * onCreate.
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
		txtRoute.setText("");
		txtPackages.setText("");
		txtPackagesLabel.setVisibility(TextView.INVISIBLE);
		txtRouteLabel.setVisibility(TextView.INVISIBLE);
	}
	
	/**
	 * Greys the detail views while a worker runs; editOrder is not in this set, so the not-found
	 * path enables it separately.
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
		txtRoute.setEnabled(enabled);
		txtRouteLabel.setEnabled(enabled);
		
		if (mSOPPackages && ByPackage) {
			txtPackages.setEnabled(enabled);
			txtPackagesLabel.setEnabled(enabled);
		}
	}
	
	/**
	 * Puts an order in from outside and looks it up; the worker uppercases the text itself, but no
	 * empty or mLoading check is made here.
	 */
	public void setSalesOrder(String order) {
		editOrder.setText(order);
		getOrder();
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
	 * Marks the order's unconfirmed package checks as confirmed on the server, then opens the
	 * check screen fresh.
	 */
	private Runnable clearCounts = new Runnable() {
		public void run()
		{
			mLoading = true;
			
			// Update UI
			runOnUiThread(new Runnable() {
                public void run() {
                	setFieldsEnabled(false);
        			progressBar1.setVisibility(ProgressBar.VISIBLE);
                }
            });
			
			WebService ws = new WebService();

			String strSQL = "";
			Integer count = 0;
			
			// Joins the order's package references, each passed through Common.DBStr, with commas;
			// two references P1 and P2 give DBStr(P1),DBStr(P2) for the IN list.
			for (String pref : Sophead.getPackageRefs()) {
				if (count > 0) strSQL += ","; 
				strSQL += Common.DBStr(pref); 
				count++;
			}
			
			// The update changes flag_confirmed from 0 to -1 for this order's packages in the
			// company, so the checks count that getOrder sums from rows with flag_confirmed = 0
			// drops to zero for them.
			String strWebSQL = "SELECT TRUE";
			strWebSQL += "; UPDATE soppackagecheck SET flag_confirmed = -1 FROM soppackagehead s WHERE s.reference IN (" + strSQL + ") AND soppackagecheck.flag_confirmed = 0 AND soppackagecheck.soppackageheadid = s.soppackageheadid AND s.company = " + Common.DBInt(mCompany) + ";";
			
			// A status of "0" is the only value treated as connected; otherwise no SQL is sent and
			// an error toast is shown.
			final boolean connected = ws.checkStatus(mURL, mDSN).equals("0");
			if (connected) {
            	ws.runSQL(mURL, mDSN, strWebSQL);
			} else {
				// Update UI
				runOnUiThread(new Runnable() {
					public void run() {
                		setFieldsEnabled(true);
						String strMessage = "Web Service connection error";
						Toast toast = Toast.makeText(getBaseContext(), strMessage, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
			
			// Update UI
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(ProgressBar.INVISIBLE);
					if (connected)
						openSOPPickingCheckByPackage(false);
				}
			});
			
			// Cleared on the worker after the UI updates are posted, so it may turn false before
			// those posts have run.
			mLoading = false;
		}
	};
	
	private void clearCounts() {
		Common.InterruptThread(thread);
			
		thread = new Thread(null, clearCounts, "clearCounts");
		thread.start();
	}
	
	/**
	 * Passes settings, the loaded order, its package reference, mode and id, and whether to load
	 * existing check data. Request code 1 is the one onActivityResult looks for.
	 */
	private void openSOPPickingCheckByPackage(boolean Resume) {
		Intent SOPPickingCheck = new Intent(this, SOPPickingCheckByPackage.class);
		SOPPickingCheck.putExtra("mURL", mURL);
		SOPPickingCheck.putExtra("mDSN", mDSN);
		SOPPickingCheck.putExtra("mCompany", mCompany);
		SOPPickingCheck.putExtra("mDepot", mDepot);
		SOPPickingCheck.putExtra("Sophead", Sophead);
		SOPPickingCheck.putExtra("package", mPackageRef);
		SOPPickingCheck.putExtra("ByPackage", ByPackage);
		SOPPickingCheck.putExtra("Sopheadids", String.valueOf(Sophead.getSopheadid()));
		SOPPickingCheck.putExtra("LoadExisting", Resume);
		SOPPickingCheck.putParcelableArrayListExtra("SelectedSophead", SelectedOrders);	
		startActivityForResult(SOPPickingCheck, 1);		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// A cancelled check also closes this screen; any other result returns here, where onResume
		// clears the form.
		if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
        }
	}
	
	/**
	 * Looks up the entered text on the server, fills Sophead, may create a first package, and then
	 * shows the record or a not-found message.
	 */
	private Runnable getOrder = new Runnable() {
		public void run()
		{
			mLoading = true;
			
			// Update UI
			runOnUiThread(new Runnable() {
                public void run() {
                	setFieldsEnabled(false);
        			progressBar1.setVisibility(ProgressBar.VISIBLE);
                }
            });
			
			WebService ws = new WebService();
			NodeList nl;
			Element elm;
			Node node;

			Boolean Passed = false;
			// Reset before the query, so a failed lookup never leaves the previous order's package
			// reference behind.
			mPackageRef = "";
			String order = editOrder.getText().toString().toUpperCase();
			// Finds at most one open order (order_type 'O') in the company whose sales_order or
			// any package reference equals the entry. Subquery x gives each order's package count,
			// comma-joined references and number of unconfirmed check rows, and COALESCE turns
			// missing packages into 0 and ''. Subquery x filters on Common.getCompany(), while the
			// outer query uses mCompany.
			String strSQL = "SELECT sophead.sales_order,sophead.del_name,sophead.del_account,sophead.del_add1,sophead.del_add2,sophead.del_city,sophead.del_county,sophead.del_postcode,"
					+ "sophead.delivery_code,sophead.sopheadid,TO_CHAR(sophead.due_date,'YYYY-MM-DD') AS due_date, sophead.delivery_notes,COALESCE(route.name, '') AS route_name "
					+ ",COALESCE(x.total_packages, 0) AS total_packages, COALESCE(x.package_refs, '') AS package_refs, COALESCE(x.checks, 0) AS checks "
					+ "FROM sophead LEFT OUTER JOIN soppackagehead p ON sophead.company = p.company AND sophead.depot = p.depot AND sophead.sales_order = p.sales_order AND sophead.sales_order_suffix = p.sales_order_suffix "
					+ "LEFT OUTER JOIN (SELECT company, sales_order, depot, sales_order_suffix, COUNT(*) AS total_packages, STRING_AGG(reference, ',') AS package_refs, SUM(c.checks) AS checks FROM soppackagehead "
					+ "LEFT OUTER JOIN (SELECT soppackageheadid, SUM(CASE WHEN flag_confirmed = 0 THEN 1 ELSE 0 END) AS checks FROM soppackagecheck WHERE flag_confirmed = 0 GROUP BY soppackageheadid) c ON soppackagehead.soppackageheadid = c.soppackageheadid WHERE company="+Common.getCompany()+" GROUP BY company, sales_order, depot, sales_order_suffix) x ON sophead.company = x.company AND sophead.sales_order = x.sales_order AND sophead.depot = x.depot AND sophead.sales_order_suffix = x.sales_order_suffix "
					+ "LEFT OUTER JOIN routedet ON sophead.sales_order = routedet.sales_order AND sophead.sales_order_suffix = routedet.sales_order_suffix "
					+ "LEFT OUTER JOIN routehead ON routedet.routeheadid = routehead.routeheadid "
					+ "LEFT OUTER JOIN route ON routehead.code = route.code AND routehead.company = route.company "
					+ "WHERE sophead.company="+String.valueOf(mCompany)+" AND sophead.order_type = 'O' AND (sophead.sales_order = "+Common.DBStr(order)+" OR p.reference = "+Common.DBStr(order)+") LIMIT 1;";
			
			Passed = false;
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
            	nl = ws.runSQL(mURL, mDSN, strSQL);
            
            	// A null result leaves Passed false, so it ends as "Order not found" just like
            	// zero rows.
            	if (nl != null) {
					for (int i = 0; i < nl.getLength(); i++)
					{
						node = nl.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE)
		                {
		                    elm = (Element) node;
		                    // Set on the first element node; with LIMIT 1 only one row is
		                    // expected.
		                    Passed = true;
		                    
		                    Sophead = new StructSophead();
		                    
		                    Sophead.setSalesOrder(ws.GetNode(elm, "sales_order"));
		                    Sophead.setDelAccount(ws.GetNode(elm, "del_account"));
		                    Sophead.setDelName(ws.GetNode(elm, "del_name"));
		                    Sophead.setDelAdd1(ws.GetNode(elm, "del_add1"));
		                    Sophead.setDelAdd2(ws.GetNode(elm, "del_add2"));
		                    Sophead.setDelCity(ws.GetNode(elm, "del_city"));
		                    Sophead.setDelCounty(ws.GetNode(elm, "del_county"));
		                    Sophead.setDelPostcode(ws.GetNode(elm, "del_postcode"));
		                    Sophead.setDeliveryCode(Integer.parseInt(ws.GetNode(elm, "delivery_code")));
		                    Sophead.setSopheadid(Integer.parseInt(ws.GetNode(elm, "sopheadid")));
		                    Sophead.setRouteName(ws.GetNode(elm, "route_name"));
		                    Sophead.setPackages(Integer.parseInt(ws.GetNode(elm, "total_packages")));
		                    Sophead.setDelNotes(ws.GetNode(elm, "delivery_notes"));
		                    Sophead.setLinesChecked(Integer.parseInt(ws.GetNode(elm, "checks")));

		                    // The comma-joined list is split back into separate entries, for
		                    // example "P1,P2" adds P1 and P2.
		                    for (String pref : ws.GetNode(elm, "package_refs").split(",")) {
		                    	Sophead.getPackageRefs().add(pref);
		                    }
		                    
		                    // A new list each time, so it holds only the order just found.
		                    SelectedOrders = new ArrayList<StructSophead>();
							SelectedOrders.add(Sophead);
		                    
		                    // If the returned sales_order differs from what was typed, the match
		                    // came through a package reference. Entering PK1 for order SO1 keeps
		                    // PK1 as mPackageRef; typing SO1 in order mode with packages uses the
		                    // first listed reference.
		                    if (!Sophead.getSalesOrder().equals(order)) {
		                    	// package reference entered
		                    	mPackageRef = order;
		                    } else if (!ByPackage && Sophead.getPackages() > 0 && Sophead.getPackageRefs().size() > 0) {
		                    	// order entered, use first package from package_refs
		                    	mPackageRef = Sophead.getPackageRefs().get(0);
		                    }
		                    
		                    // if there are no packages for this sales order, create one
		                    if (!ByPackage && Sophead.getPackages() == 0) {
		                    	// In order mode an order without packages gets one from
		                    	// fn_sophead_create_package. The returned package value becomes
		                    	// mPackageRef and is appended to the references, while the package
		                    	// count stays 0.
		                    	WebService ws2 = new WebService();
		                    	
		                    	if (ws2.checkStatus(mURL, mDSN).equals("0")) {
		                    		String strProc = "SELECT fn_sophead_create_package(" + Common.getUsernum() + "," + String.valueOf(mCompany) + "," + Common.DBStr(mDepot) + "," + Sophead.getSopheadid() + ", 1 ,'P', 13) AS package;";
		                    		
		                            NodeList nl2 = ws2.runSQL(mURL, mDSN, strProc);
		                            
		                            if (nl2 != null) {
		                            	// Any exception while reading the new package is dropped,
		                            	// leaving mPackageRef as it was.
		                            	try {
		    								for (int j = 0; j < nl2.getLength(); j++)
		    								{
		    									Node node2 = nl2.item(j);
		    									if (node2.getNodeType() == Node.ELEMENT_NODE)
		    					                {
		    					                    Element elm2 = (Element) node2;
		    					                
		    					                    mPackageRef = ws2.GetNode(elm2, "package");
		    					                    Sophead.getPackageRefs().add(mPackageRef);
		    					                }
		    								}    								
		    							} 
		    							catch (Exception ex) 
		    							{
		    								
		    							}
		                            }
		                    	}
		                    }
		                    
		                    // show the sales order in place of the entered reference
		                    runOnUiThread(new Runnable() {
		                    	public void run() {
		                    		// A scanned package reference is replaced in the box by its
		                    		// sales order.
		                    		editOrder.setText(Sophead.getSalesOrder());
		                    	}
		                    });
						}
					}
				}
			
	            // Success re-enables and fills the views; failure clears the form, which also
	            // resets Sophead, and puts focus back on the entry.
	            if (Passed) { 
				// Update UI
				runOnUiThread(new Runnable() {
					public void run() {
	                	setFieldsEnabled(true);
	                	showRecord();
					}
				});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							clearScreen();
							editOrder.setEnabled(true);
							editOrder.requestFocus();
							
							String strMessage = "Order not found";
							Toast toast = Toast.makeText(getBaseContext(), strMessage, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				}
			} else {
				// Update UI
				runOnUiThread(new Runnable() {
					public void run() {
                		// On a connection error the fields are re-enabled and the previous Sophead
                		// stays as it was.
                		setFieldsEnabled(true);
						String strMessage = "Web Service connection error";
						Toast toast = Toast.makeText(getBaseContext(), strMessage, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
			
			// Update UI
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(ProgressBar.INVISIBLE);
				}
			});
			
			mLoading = false;
		}
	};
	
	private void getOrder() {
		Common.InterruptThread(thread);
			
		// Interrupts any running lookup or clear through Common.InterruptThread before starting a
		// new worker with this runnable.
		thread = new Thread(null, getOrder, "getStock");
		thread.start();
	}
}
