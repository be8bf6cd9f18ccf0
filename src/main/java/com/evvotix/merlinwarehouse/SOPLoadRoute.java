/*
 * Runs a scan-to-load screen for a delivery route, or for one sales order being collected.
 * Packages move from a remaining list to a loaded list, and each move is written back to
 * soppackagehead on the server. The LoadList worker queries package rows through WebService and
 * splits them into remaining, loaded and per order/bin lists. The UI thread then swaps those lists
 * in, and LoadList() redraws the header counters and the loaded ListView. Scans typed into
 * editPackage are checked against those lists, and each accepted package or bin starts a
 * background update that shares the single thread field. Back navigation leaves, despatches fully
 * loaded orders or opens a signature screen; two nested dialog fragments list the remaining
 * packages or the orders with their picked parts.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The activity is handed to the loaded-list adapter as its click listener, so onClick receives the
 * row and delete-icon taps.
 */
public class SOPLoadRoute extends Activity implements View.OnClickListener{
	
	/**
	 * Opened in onCreate and closed in onDestroy; it supplies the profile, the company serial and
	 * feature flags.
	 */
	private Database db;
	private StructProfile Profile;
	private String mURL;
	private String mDSN;
	private ProgressBar progressBar1;
	/**
	 * In collection mode this is a freshly constructed StructRoute, yet its routeheadid and name
	 * still go into the load SQL and the log text.
	 */
	private StructRoute Route;
	/**
	 * Remaining, not-yet-loaded packages, kept in descending sequence order; element 0 decides the
	 * current order shown in txtOrder and the header counters.
	 */
	private ArrayList<StructPackage> StructPackage = new ArrayList<StructPackage>();
	/**
	 * Packages already loaded. The ListView shows this list, and onClick uses a view tag as an
	 * index into it.
	 */
	private ArrayList<StructPackage> StructLoadedPackage = new ArrayList<StructPackage>();
	/**
	 * Holds one row per run of consecutive query rows sharing a sales order and bin; it is passed
	 * to DialogShowOrders.
	 */
	private ArrayList<StructPackage> StructPackageOrders = new ArrayList<StructPackage>();
	/**
	 * The package that the single-package load and unload workers act on; LoadBin leaves it set to
	 * the last package it moved.
	 */
	private StructPackage Package;
	/**
	 * Shared by every worker in this activity; a new worker starts only when
	 * Common.InterruptThread accepts the previous one.
	 */
	Thread thread;
	/**
	 * Non-empty only after LoadBin. The scan handler clears it first, so a single scan makes
	 * LoadPackage fall back to Package.
	 */
	private List<Integer> LoadIDs = new ArrayList<Integer>();
	/**
	 * Set true while a worker runs and reset when its UI-thread completion block finishes.
	 */
	private boolean isProcessing = false;
	private EditText editPackage;
	Calendar calendar;
	private TextView txtQtyRequired,txtQtyLoaded,txtOrder,txtQtyRequiredOrder,txtQtyLoadedOrder,txt2,txtRoute,txtHeader,txtHeader2;
	/**
	 * References already loaded. A scan is checked against this list first, so scanning the same
	 * package again is rejected.
	 */
	private List<String> LoadedRefs = new ArrayList<String>();
	/**
	 * References of every row in the last query, loaded or not.
	 */
	private List<String> AllRefs = new ArrayList<String>();
	/**
	 * Distinct sales orders from the last query; Despatch checks each one against the remaining
	 * list.
	 */
	private List<String> SalesOrders = new ArrayList<String>();
	private TextView txtBin,txtQtyRequiredBin,txtQtyLoadedBin,txt3;
	/**
	 * Distinct bins from the last query. In the non-bin query every row has an empty bin, so this
	 * list then holds only the empty string.
	 */
	private List<String> AllBins = new ArrayList<String>();
	/**
	 * A value of 0 turns off the location filter in the queries, through their CASE WHEN 0 THEN
	 * TRUE clauses.
	 */
	private int mLocationid=0;
	/**
	 * Chosen in getFeatures from the company serial; it selects the bin-aware query and the
	 * adapter layouts.
	 */
	private boolean mLoadBybin=false;
	/**
	 * Also written into the ORDER BY clause of the collection and bin queries.
	 */
	private int Serial=0;
	private SOPLoadRouteItemAdapter itemAdapter;
	/**
	 * When set, a scan may load a package from any order, and back navigation offers despatch
	 * instead of a plain exit.
	 */
	private boolean mDespatchOrders=false;
	/**
	 * When set, the list worker first runs fn_route_selection for earlier dates of the same route.
	 */
	private boolean mIncludeEarlierRoutes=false;
	/**
	 * Collection mode works on one sales order (Sophead) instead of a route and ends at the
	 * signature screen.
	 */
	private boolean Collection=false;
	private StructSophead Sophead = new StructSophead();
	/**
	 * Read from default shared preferences; when true, every load and unload also writes a Syslog
	 * entry.
	 */
	private boolean SystemLogging;

	/**
	 * Profile, feature flags and extras are read before the views, because the header text and
	 * counters depend on Collection and Route. A collection list loads once, at the end of this
	 * method; a route list loads in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sop_load_route);
		
		db = new Database(this);
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();
		
		getFeatures();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = prefs.getBoolean("system_logging", false);
		
		// Collection decides which parcelable is read. A collection reads Sophead, a route reads
		// route, and the other field gets an empty object.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Collection = extras.getBoolean("Collection", false);
			if (Collection){
				Route = new StructRoute();
				Sophead = extras.getParcelable("Sophead");
			} else {
				Route = extras.getParcelable("route");
				Sophead = new StructSophead();
			}
			mLocationid = extras.getInt("LoadLocation",0);
			mIncludeEarlierRoutes = extras.getBoolean("IncludeEarlierRoutes",false);
        }
		
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		txtHeader = (TextView) findViewById(R.id.txt_header);
		txtHeader2 = (TextView) findViewById(R.id.txt_header2);
		txtQtyRequired = (TextView) findViewById(R.id.txt_qty_required);
		txtQtyLoaded = (TextView) findViewById(R.id.txt_qty_loaded);
		txtQtyRequiredOrder = (TextView) findViewById(R.id.txt_qty_required_order);
		txtQtyLoadedOrder = (TextView) findViewById(R.id.txt_qty_loaded_order);
		txtOrder = (TextView) findViewById(R.id.txt_order);
		txt2 = (TextView) findViewById(R.id.txt_2);
		txtQtyRequiredBin = (TextView) findViewById(R.id.txt_qty_required_bin);
		txtQtyLoadedBin = (TextView) findViewById(R.id.txt_qty_loaded_bin);
		txtBin = (TextView) findViewById(R.id.txt_bin);
		txt3 = (TextView) findViewById(R.id.txt_3);
		
		// These starting counters come from the route parcel. The list worker later replaces
		// txtQtyRequired with remaining plus loaded.
		txtQtyRequired.setText(String.valueOf(Route.getPackages()));
		txtQtyLoaded.setText(String.valueOf(Route.getLoadedPackages()));
		
		editPackage = (EditText) findViewById(R.id.edit_package);
		
		txtRoute = (TextView) findViewById(R.id.txt_route);
		if (Collection){
			txtHeader.setText("Collect Order   :");
			txtHeader2.setText("Scanned");
			txtRoute.setText(Sophead.getSalesOrder());
		} else {
			txtRoute.setText(Route.getCode() + " - " + Route.getName());
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Bin fields stay hidden until LoadList() finds a head package with a non-empty bin.
		ShowBinFields(false);
		
		editPackage.requestFocus();
		
		// Long-pressing the current order offers to skip it: Next passes 1 to Skip and Last passes
		// 2.
		txtOrder.setOnLongClickListener(new View.OnLongClickListener(){
	        @Override
	        public boolean onLongClick(View view) {

		        // Prepare dialog
		        AlertDialog.Builder builder = new AlertDialog.Builder(SOPLoadRoute.this);
		        builder.setTitle("Skip Order");
		        builder.setMessage("Load skipped packages after next order or after last order?");
		        builder.setNegativeButton("Next", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	Skip(1);
		                dialog.cancel();
		            }
		        });
		        builder.setNeutralButton("Last", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	Skip(2);
		            	dialog.cancel();
		            }
		        });	        
		        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.cancel();
		            }
		        });
		        builder.show();
		        
		        return false;
	        }
	    });
		
		editPackage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

		// Fires on Done or Next from the soft keyboard, or on an Enter or Tab key-down, so
		// hardware keyboards that end input with Enter or Tab also submit a scan.
		editPackage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,  KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null 
						&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_DOWN)){
					// Cleared so that a single scan cannot reuse IDs left over from an earlier bin
					// load.
					LoadIDs.clear();
					int index = -1;
					if (!editPackage.getText().toString().equals("")) {
						// Checks run in this order: already loaded, known package reference, known
						// bin, otherwise reject. Each lookup compares the upper-cased scan text
						// with references exactly as the server returned them.
						if (LoadedRefs.contains(editPackage.getText().toString().toUpperCase())){
							// The handler already runs on the UI thread, so runOnUiThread shows
							// the dialog straight away, and the field is cleared right after.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(SOPLoadRoute.this);
									builder.setTitle("Warning");
									builder.setCancelable(false);
									builder.setMessage("Package already scanned");
									builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
									builder.show();
								}
							});
							editPackage.setText("");
						} else {
							if (AllRefs.contains(editPackage.getText().toString().toUpperCase())){
								// Finds the reference in the remaining list. index stays -1 when
								// the reference came from the last query but no remaining package
								// has it.
								for (int i=0;i<StructPackage.size();i++){
									if (StructPackage.get(i).getReference().equals(editPackage.getText().toString().toUpperCase())){
										index = i;
										break;
									}
								}
								if (index == -1){
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(SOPLoadRoute.this);
											builder.setTitle("Warning");
											builder.setCancelable(false);
											builder.setMessage("Package not found");
											builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
												}
											});
											builder.show();
										}
									});
									editPackage.setText("");
								} else {
									// Unless the despatch feature is on, only packages of the
									// order currently shown in txtOrder (the head of the remaining
									// list) are accepted.
									if (!StructPackage.get(index).getSalesOrder().equals(txtOrder.getText().toString()) && !mDespatchOrders){
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder builder = new AlertDialog.Builder(SOPLoadRoute.this);
												builder.setTitle("Warning");
												builder.setCancelable(false);
												builder.setMessage("Package is not allocated to this sales order");
												builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.cancel();
													}
												});
												builder.show();
											}
										});
										editPackage.setText("");
									} else {
										// Add to list of scanned packages
										LoadedRefs.add(editPackage.getText().toString().toUpperCase());
										
										// Set sequence of loaded package to original order
										StructPackage.get(index).setSequence(StructPackage.get(index).getOrigSequence());
										
										editPackage.setText("");
										// Package must be set before loadPackage, because
										// LoadPackage reads it whenever LoadIDs is empty.
										Package = StructPackage.get(index);
										// Moving the package can change the head of the remaining
										// list; txtOrder and the counters update when the worker
										// calls LoadList().
										StructLoadedPackage.add(StructPackage.get(index));
										StructPackage.remove(index);
										txtQtyLoaded.setText(String.valueOf(StructLoadedPackage.size()));
										loadPackage();
									}
								}
							} else {
								if (AllBins.contains(editPackage.getText().toString().toUpperCase())){
									// Load bin
									int BinCount = 0;
									int noLoadCount = 0;
									// Counts the remaining packages in this bin and how many of
									// them are flagged NOLOAD; only flagged packages can be loaded
									// by a bin scan. With 3 remaining and 2 flagged, the prompt
									// offers 2. With 3 remaining and none flagged, they must be
									// scanned one by one. With none remaining, the bin is reported
									// empty.
									for (int i=0;i<StructPackage.size();i++){
										if (StructPackage.get(i).getBin().equals(editPackage.getText().toString().toUpperCase())){
											BinCount = BinCount + 1;
											if (StructPackage.get(i).getNoLoad()==1){
												noLoadCount = noLoadCount + 1;
											}
										}
									}
									if (noLoadCount > 0){
										// The field is left uncleared in this branch because the
										// Yes handler reads the bin code from it, and LoadBin
										// clears it afterwards.
										final String message = "Load " + noLoadCount + " package(s) from bin " + editPackage.getText().toString().toUpperCase() + "?";
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder builder = new AlertDialog.Builder(SOPLoadRoute.this);
												builder.setTitle("Load Packages");
												builder.setCancelable(false);
												builder.setMessage(message);
												builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														LoadBin(editPackage.getText().toString().toUpperCase());
														dialog.cancel();
													}
												});
												builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.cancel();
													}
												});
												builder.show();
											}
										});
									} else {
										final String message;
										if (BinCount==0){
											message = "No packages remaining in this bin";
										} else {
											message = "Remaining packages in this bin must be scanned individually";
										}
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder builder = new AlertDialog.Builder(SOPLoadRoute.this);
												builder.setTitle("Warning");
												builder.setCancelable(false);
												builder.setMessage(message);
												builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.cancel();
													}
												});
												builder.show();
											}
										});
										editPackage.setText("");
									}
								} else {
									// Neither a package reference nor a bin from the last query,
									// so the wording of the warning depends on the mode.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(SOPLoadRoute.this);
											builder.setTitle("Warning");
											builder.setCancelable(false);
											if (Collection){
												builder.setMessage("Package is not allocated to this order, or has already been delivered/collected");
											} else {
												builder.setMessage("Package is not allocated to this route");
											}
											builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
												}
											});
											builder.show();
										}
									});
									editPackage.setText("");
								}
							}
						}
					}
				}
				// Returns true for every editor action, including empty input, so the event is
				// consumed and focus goes back to the scan field.
				editPackage.requestFocus();
				return true;
			}
		});
		
		if (Collection){
			ListThread();
		}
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
		super.onResume();
		// A route list reloads from the server each time the activity resumes, so coming back from
		// another screen shows current load state.
		if (!Collection){
			ListThread();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_sop_load_route, menu);
		return true;
	}
	
	/**
	 * Remove All asks for confirmation only when something is loaded; otherwise the menu press is
	 * consumed with no effect.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		case R.id.menu_orders_list:
			showOrders();
			result = true;
			break;
		case R.id.menu_remove_all:
			if (StructLoadedPackage.size() > 0){
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Remove All");
				builder.setMessage("Remove all packages?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						unloadAll();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
    		} 
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Exit depends on what is left. With packages remaining: in despatch mode it shows the
	 * remaining packages; a collection with something loaded asks whether to go to signature; a
	 * route asks whether to leave. With nothing remaining it despatches, opens signature, or
	 * finishes. super is never called, so leaving only happens through finish().
	 */
	public void onBackPressed() {
		if (StructPackage.size() > 0){
    		if (mDespatchOrders){
    			final FragmentTransaction ft = getFragmentManager().beginTransaction();
    			// The tag lookup stops repeated back presses from stacking a second copy of the
    			// dialog.
    			if (getFragmentManager().findFragmentByTag("TAG_DIALOG") == null){
    				// Add the transaction to the back stack so the user can navigate back
    				ft.addToBackStack(null);
    				// Passes the live remaining list object, not a copy built here.
    				DialogFragment newFragment = DialogShowPackages.newInstance(StructPackage, mURL, mDSN, mLocationid, mLoadBybin);
    	            newFragment.setCancelable(false);
    				newFragment.show(ft, "TAG_DIALOG");
    			}
    		} else {
    			if (Collection){
    				// A collection with nothing loaded yet finishes without asking for a
    				// signature.
    				if (StructLoadedPackage.size() > 0){
    					AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    			builder.setTitle("Warning");
    	    			builder.setMessage("Not all packages have been scanned. Continue to signature?");
    	    			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	    				public void onClick(DialogInterface dialog, int which) {
    	    					StartSignature();
    	    					dialog.cancel();
    	    				}
    	    			});
    	    			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
    	    				public void onClick(DialogInterface dialog, int which) {
    	    					dialog.cancel();
    	    				}
    	    			});
    	    			builder.show();
    				} else {
    					finish();
    				}
    			} else {
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			builder.setTitle("Warning");
	    			builder.setMessage("Route is not fully loaded. Continue?");
	    			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.cancel();
	    					finish();
	    				}
	    			});
	    			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.cancel();
	    				}
	    			});
	    			builder.show();
    			}
    		}
    	} else {
    		if (mDespatchOrders){
    			DespatchOrders();
    		} else {
    			if (Collection){
    				StartSignature();
    			} else {
    				finish();
    			}
    		}
    	}
	}
	
	/**
	 * Request code 10 is matched in onActivityResult.
	 */
	private void StartSignature(){
		Intent intent = new Intent(this, Signature.class);
        intent.putExtra("Sophead",Sophead);
        startActivityForResult(intent,10); 
	}
	
	/**
	 * A signature that returns OK closes this screen too; a cancel keeps the scan open and
	 * refocuses the field.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    switch(requestCode){
	    	case 10: // Signature
	    		if (resultCode == RESULT_OK){
	    			finish();
	    		} else if (resultCode == RESULT_CANCELED){
	    			editPackage.requestFocus();
	    		}
	    		break;
	    }
	}
	
	/**
	 * Yes despatches the fully loaded orders and then finishes (inside the Despatch worker); No
	 * finishes without despatching.
	 */
	public void DespatchOrders(){
		// Prepare dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Despatch Route");
        builder.setMessage("Despatch fully loaded orders?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
            	// Update flag and finish
            	Despatch();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
            	// Cancel and finish
            	finish();
            }
        });
        builder.show();
	}
	
	/**
	 * Both flags come from the local database for the current company; the serial and feature
	 * constants are used as given.
	 */
	private void getFeatures(){
		Serial = db.getCompanySerial(Common.getCompany());
		if (Serial==1058 || Serial==1041) {
			mLoadBybin = true;
		} else {
			mLoadBybin = false;
		}
		
		if (db.isFeatureActive(Common.getCompany(), 540)){
			mDespatchOrders = true;
		}
	}
	
	private void ShowBinFields(boolean show) {
		if (show) {
		     txtBin.setVisibility(View.VISIBLE);
		     txtQtyLoadedBin.setVisibility(View.VISIBLE);
		     txt3.setVisibility(View.VISIBLE);
		     txtQtyRequiredBin.setVisibility(View.VISIBLE);
		} else {
		     txtBin.setVisibility(View.GONE);
		     txtQtyLoadedBin.setVisibility(View.GONE);
		     txt3.setVisibility(View.GONE);
		     txtQtyRequiredBin.setVisibility(View.GONE);
		}
	}

	/**
	 * Reorders the remaining list by rewriting sequences, then re-sorts and redraws. For Next: if
	 * the current order A has sequence 5 and the following order B has 4, B's packages become 6,
	 * so the sort puts B first and A next. For Last: the current order's packages get the last
	 * package's sequence minus one, which sends them to the end.
	 */
	private void Skip(int pos){
		if (pos==1 && StructPackage.size() > 0){
			String order = "";
			int nextSeq;
			
			// Because the list is sorted in descending order, element 0 carries the highest
			// remaining sequence, which is the current order's.
			nextSeq = StructPackage.get(0).getSequence();
			
			// The first package with a different order in the sorted list belongs to the next
			// order; if none exists, order stays empty and nothing moves.
			for (int i=0;i<StructPackage.size();i++){
				if (!StructPackage.get(i).getSalesOrder().equals(txtOrder.getText().toString())){
					order = StructPackage.get(i).getSalesOrder();
					break;
				}
			}
			if (!order.equals("")){
				for (int i=0;i<StructPackage.size();i++){
					if (StructPackage.get(i).getSalesOrder().equals(order)){
						// Estimate where to place back in list
						StructPackage.get(i).setSequence(nextSeq + 1);
					}
				}
			}
		}
		if (pos==2){
			// Move to last order
			for (int i=0;i<StructPackage.size();i++){
				if (StructPackage.get(i).getSalesOrder().equals(txtOrder.getText().toString())){
					StructPackage.get(i).setSequence(StructPackage.get(StructPackage.size() - 1).getSequence() - 1);
				}
			}
		}
		SortRemaining();
		LoadList();
	}
	
	/**
	 * Sorts by descending sequence, then by sales order ignoring case. Comparing sequence 3 with 5
	 * gives 5 - 3 = 2, so the package with 5 comes first.
	 */
	private void SortRemaining(){
		Collections.sort(StructPackage, new Comparator<StructPackage>() {
			@Override
				public int compare(StructPackage struct, StructPackage struct1){
				int result = struct1.getSequence() - struct.getSequence();
				if (result != 0) { return result;		}
				return struct.getSalesOrder().compareToIgnoreCase(struct1.getSalesOrder());
			}
		});
	}
	
	/**
	 * Uses the same key as SortRemaining. Loaded packages have their original sequence restored,
	 * so skips never affect where they sit in this list.
	 */
	private void SortLoaded(){
		Collections.sort(StructLoadedPackage, new Comparator<StructPackage>() {
			@Override
				public int compare(StructPackage struct, StructPackage struct1){
				int result = struct1.getSequence() - struct.getSequence();
				if (result != 0) { return result;		}
				return struct.getSalesOrder().compareToIgnoreCase(struct1.getSalesOrder());
			}
		});
	}
	
	/**
	 * Walks backwards so that removing index i does not shift packages not yet visited. With
	 * remaining indexes 0 to 3 and NOLOAD packages of this bin at 1 and 3, it removes 3 and then
	 * 1, leaving LoadIDs as [id of 3, id of 1] and Package as the one from index 1.
	 */
	private void LoadBin(String bin){
		LoadIDs.clear();
		
		int i = StructPackage.size()-1;
		while (i > -1){
			if (StructPackage.get(i).getBin().equals(bin)){
				if (StructPackage.get(i).getNoLoad()==1){
					// Add to list of scanned packages
                    LoadedRefs.add(StructPackage.get(i).getReference());
                    
                    StructPackage.get(i).setSequence(StructPackage.get(i).getOrigSequence());
                    
                    Package = StructPackage.get(i);
                    
                    StructLoadedPackage.add(StructPackage.get(i));
                    LoadIDs.add(StructPackage.get(i).getSoppackageheadid());
                    
                    // Delete current package
                    StructPackage.remove(i);
				}
			}
			i = i - 1;
		}
		
		editPackage.setText("");
		txtQtyLoaded.setText(String.valueOf(StructLoadedPackage.size()));
		loadPackage();
	}
	
	/**
	 * Starts LoadPackage on the shared thread field; when Common.InterruptThread returns false,
	 * this call starts no worker.
	 */
	private void loadPackage(){
		if (Common.InterruptThread(thread)) {
			thread = new Thread(null, LoadPackage, "Listen");
			thread.start();
		}
	}
	
	/**
	 * Writes the load to the server and then redraws from the local lists, which the caller has
	 * already updated; no re-query follows.
	 */
	private Runnable LoadPackage = new Runnable() {
		@Override
		public void run() {
			isProcessing=true;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			
			// Stamps the load time, the current user and this route's routeheadid on the package
			// row or rows.
			String SQL = "SELECT TRUE; UPDATE soppackagehead SET date_loaded = CURRENT_TIMESTAMP, user_loaded = " + Common.DBInt(Common.getUsernum()) + 
					" , routeheadid = " + Route.getRouteheadid();
			// A bin load updates every ID gathered in LoadIDs with one IN list; a single scan
			// updates only Package.
			if (LoadIDs.size() > 0){
				SQL += " WHERE soppackageheadid IN (" + TextUtils.join(",", LoadIDs) + ");";
			} else {
				SQL += " WHERE soppackageheadid = " + Common.DBInt(Package.getSoppackageheadid()) + ";";
			}
			
			WebService ws = new WebService();
			
			// The update and the log entry happen only when checkStatus returns "0"; either way
			// the completion block re-enables the field.
			if (ws.checkStatus(mURL, mDSN).equals("0")){
				ws.runSQL(mURL, mDSN, SQL);
				if (SystemLogging){
					// Write system log entry
					if (LoadIDs.size() > 0){
						ws.SyslogLoadPackages(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 68, TextUtils.join(",", LoadIDs), "Package loaded onto route " + Route.getName());
					} else {
						ws.SyslogCreate(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 68, Package.getReference(), "Package loaded onto route " + Route.getName());
					}
				}
			}
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// This calls the LoadList() method, not the LoadList runnable, so it only
					// redraws.
					LoadList();
					progressBar1.setVisibility(View.INVISIBLE);
					isProcessing = false;
					setFieldsEnabled(true);
				}
			});
			
		}
	};

	private void unloadPackage(){
		if (Common.InterruptThread(thread)) {
			thread = new Thread(null, UnloadPackage, "Listen");
			thread.start();
		}
	}
	
	/**
	 * Resets Package to the placeholder date that the list queries read as not loaded, and clears
	 * the user and route.
	 */
	private Runnable UnloadPackage = new Runnable() {
		@Override
		public void run() {
			isProcessing=true;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			
			String SQL = "SELECT TRUE; ";
			SQL = SQL + " UPDATE soppackagehead SET date_loaded = '1899-12-30'::TIMESTAMP, user_loaded = 0, routeheadid = 0 WHERE soppackageheadid = " + Common.DBInt(Package.getSoppackageheadid()) + ";"; 
			
			WebService ws = new WebService();
			
			if (ws.checkStatus(mURL, mDSN).equals("0")){
				ws.runSQL(mURL, mDSN, SQL);
				if (SystemLogging){
					// Write system log entry
					ws.SyslogCreate(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 69, Package.getReference(), "Package unloaded from route " + Route.getName());
				}
			}
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					LoadList();
					progressBar1.setVisibility(View.INVISIBLE);
					isProcessing = false;
					setFieldsEnabled(true);
				}
			});
			
		}
	};
	
	private void unloadAll(){
		if (Common.InterruptThread(thread)) {
			thread = new Thread(null, UnloadAll, "Listen");
			thread.start();
		}
	}
	
	/**
	 * Resets every package in the loaded list in one statement. IDs ends with 0, so the IN list is
	 * never empty: IDs 12 and 15 give 12,15,0, and an empty list gives just 0.
	 */
	private Runnable UnloadAll = new Runnable() {
		@Override
		public void run() {
			isProcessing=true;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			
			String SQL = "SELECT TRUE; ";
			String IDs = "";
			for (int i = 0;i<StructLoadedPackage.size();i++){
				IDs = IDs + StructLoadedPackage.get(i).getSoppackageheadid() + ",";
			}
			IDs = IDs + "0";
			
			SQL = SQL + " UPDATE soppackagehead SET date_loaded = '1899-12-30'::TIMESTAMP, user_loaded = 0, routeheadid = 0 WHERE soppackageheadid IN (" + IDs + ");"; 
			
			WebService ws = new WebService();
			
			if (ws.checkStatus(mURL, mDSN).equals("0")){
				ws.runSQL(mURL, mDSN, SQL);
				if (SystemLogging){
					// Write system log entry
					ws.SyslogLoadPackages(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 69, IDs, "Package unloaded from route " + Route.getName());
				}
			}
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					progressBar1.setVisibility(View.INVISIBLE);
					isProcessing = false;
					// The loaded list is cleared before ListThread refetches both lists from the
					// server.
					StructLoadedPackage.clear();
					LoadList();
					ListThread();
					txtQtyLoaded.setText("0");
					setFieldsEnabled(true);
				}
			});
			
		}
	};
		
	//----------------------------------------------------------------------------------------------
	
	private void ListThread(){
		if (Common.InterruptThread(thread)) {
			thread = new Thread(null, LoadList, "Listen");
			thread.start();
		}
	}
	
	/**
	 * Queries the server for the package rows, builds fresh lists off the UI thread, and swaps
	 * them in on the UI thread in one step.
	 */
	private Runnable LoadList = new Runnable() {
		@Override
		public void run() {
			isProcessing=true;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			
			// Include earlier routes
			if (mIncludeEarlierRoutes){
				// Runs fn_route_selection once per distinct route detail on earlier, incomplete,
				// unlocked route dates with the same route code, for details not yet received. The
				// rows it returns are never read.
				String SQL;
				SQL = "SELECT DISTINCT ON (d.routedetid) fn_route_selection(" + Common.DBInt(Common.getUsernum()) +
						", " + Common.DBInt(Common.getCompany()) +
						", " + Common.DBStr(Common.getDepot()) + 
						", d.sopheadid, x.code, x.route_date, d.routedetid, TRUE) " +	
						"FROM soppackagehead s " +
							" INNER JOIN routedet d ON d.sales_order = s.sales_order AND d.sales_order_suffix = s.sales_order_suffix AND d.company = s.company " + 
							" INNER JOIN routehead h ON d.routeheadid = h.routeheadid " +
							" INNER JOIN route r ON h.code = r.code AND h.company = r.company " +
							" INNER JOIN sophead sh ON d.sopheadid = sh.sopheadid " +
							"INNER JOIN (SELECT company, code, route_date FROM routehead WHERE routeheadid = " + Common.DBInt(Route.getRouteheadid()) + ") x ON h.company = x.company AND h.code = x.code " +
						"WHERE d.flag_received = 0 AND h.flag_complete = FALSE AND h.flag_lock = FALSE AND h.route_date < x.route_date;";
				WebService ws = new WebService();	
				if (ws.checkStatus(mURL, mDSN).equals("0")){
					ws.runSQL(mURL, mDSN, SQL);
				}
			}
			
			// These shared lists are refilled directly by this worker, while the three package
			// lists are built locally and swapped in later.
			AllRefs.clear();
			AllBins.clear();
			LoadedRefs.clear();
			final ArrayList<StructPackage> newPackages = new ArrayList<StructPackage>();
			final ArrayList<StructPackage> newLoaded = new ArrayList<StructPackage>();
			final ArrayList<StructPackage> newOrders = new ArrayList<StructPackage>();
			SalesOrders.clear();
			
			String SQL = "";
			
			if (Collection){
				// Collection query: packages of this sales order not yet loaded, with sequence
				// fixed at 0. Its counts cover only unloaded packages, total_packages is limited
				// by location, and each row carries a combo_value used for the NOLOAD check.
				SQL = "SELECT s.soppackageheadid, s.reference, s.sales_order, s.company, s.depot, CASE WHEN date_loaded::DATE = '1899-12-30'::DATE THEN 0 ELSE 1 END AS loaded " +
					", 0 AS sequence, x.total_packages, s.bin, y.bin_packages, " +
					"COALESCE((SELECT combo_value FROM combo WHERE company = s.company AND comboid = 238 AND text = s.package_type LIMIT 1), '') AS combo_value " + 
					"FROM soppackagehead s " +
					"LEFT OUTER JOIN (SELECT sh.company, sh.sales_order, COUNT(sh.reference) AS total_packages " +
							  "FROM soppackagehead sh " +
							  "LEFT OUTER JOIN bins b ON sh.bin = b.bin AND sh.company = b.company AND sh.depot = b.depot " +
							  "WHERE CASE WHEN " + mLocationid + " = 0 THEN TRUE ELSE b.locationid = " + mLocationid + " END " +
							  "AND sh.date_loaded::DATE = '1899-12-30'::DATE " +
							  "GROUP BY sh.company, sh.sales_order) x ON s.sales_order = x.sales_order AND s.company = x.company " +
					"LEFT OUTER JOIN (SELECT company, sales_order, bin, COUNT(reference) AS bin_packages FROM soppackagehead WHERE date_loaded::DATE = '1899-12-30'::DATE GROUP BY company, sales_order, bin) y ON s.sales_order = y.sales_order AND s.company = y.company AND s.bin = y.bin " +
					"LEFT OUTER JOIN bins b ON s.bin = b.bin AND s.company = b.company AND s.depot = b.depot " +
					"LEFT OUTER JOIN location l ON b.locationid = l.locationid " +
					"WHERE CASE WHEN " + mLocationid + " = 0 THEN TRUE ELSE b.locationid = " + mLocationid + " END " +
					"AND s.company = " + Common.DBInt(Common.getCompany()) + 
					" AND s.sales_order = " + Common.DBStr(Sophead.getSalesOrder()) + 
					" AND s.date_loaded::DATE = '1899-12-30'::DATE " +
					"ORDER BY CASE WHEN (" + Serial + " = 1058 AND " + mLocationid + " <> 0 AND COALESCE(l.name, '') = 'WF') THEN s.bin ELSE '' END" +
					", s.sales_order, s.bin, s.reference;";
			} else {
				// Bin route query: every package on this route's details, loaded or not, with
				// sequence taken from routedet. total_packages is limited by location, and
				// bin_packages counts per order, suffix and bin.
				if (mLoadBybin){
					// Process by bin
					SQL = "SELECT s.soppackageheadid, s.reference, s.sales_order, s.company, s.depot, CASE WHEN date_loaded::DATE = '1899-12-30'::DATE THEN 0 ELSE 1 END AS loaded " +
							", d.sequence, x.total_packages, s.bin, y.bin_packages, " +
							"COALESCE((SELECT combo_value FROM combo WHERE company = s.company AND comboid = 238 AND text = s.package_type LIMIT 1), '') AS combo_value " + 
							"FROM soppackagehead s " +
							"INNER JOIN routedet d ON d.sales_order = s.sales_order AND d.sales_order_suffix = s.sales_order_suffix AND d.company = s.company " +
							"LEFT OUTER JOIN (SELECT sh.company, sh.sales_order, sh.sales_order_suffix, COUNT(sh.reference) AS total_packages " +
											  "FROM soppackagehead sh " +
											  "LEFT OUTER JOIN bins b ON sh.bin = b.bin AND sh.company = b.company AND sh.depot = b.depot " +
											  "WHERE CASE WHEN " + mLocationid + " = 0 THEN TRUE ELSE b.locationid = " + mLocationid + " END " +
											  "GROUP BY sh.company, sh.sales_order, sh.sales_order_suffix) x ON d.sales_order = x.sales_order AND d.sales_order_suffix = x.sales_order_suffix AND d.company = x.company " +
							"LEFT OUTER JOIN (SELECT company, sales_order, sales_order_suffix, bin, COUNT(reference) AS bin_packages FROM soppackagehead GROUP BY company, sales_order, sales_order_suffix, bin) y ON d.sales_order = y.sales_order AND d.sales_order_suffix = y.sales_order_suffix AND d.company = y.company AND s.bin = y.bin " +
							"LEFT OUTER JOIN bins b ON s.bin = b.bin AND s.company = b.company AND s.depot = b.depot " +
							"LEFT OUTER JOIN location l ON b.locationid = l.locationid " +
							"WHERE CASE WHEN " + mLocationid + " = 0 THEN TRUE ELSE b.locationid = " + mLocationid + " END " +
							"AND d.routeheadid = " + Common.DBInt(Route.getRouteheadid()) + " " +
							"ORDER BY CASE WHEN (" + Serial + " = 1058 AND " + mLocationid + " <> 0 AND COALESCE(l.name, '') = 'WF') THEN s.bin ELSE '' END" +
							", d.sequence DESC, s.sales_order, s.bin, s.reference;";
				} else {
					// Plain route query: the same route rows with an empty bin and zero
					// bin_packages, and no combo_value column.
					SQL = "SELECT s.soppackageheadid, s.reference, s.sales_order, s.company, s.depot, CASE WHEN date_loaded::DATE = '1899-12-30'::DATE THEN 0 ELSE 1 END AS loaded " +
							", d.sequence, x.total_packages, '' AS bin, 0 AS bin_packages " +
							"FROM soppackagehead s " +
							"INNER JOIN routedet d ON d.sales_order = s.sales_order AND d.sales_order_suffix = s.sales_order_suffix AND d.company = s.company " +
							"LEFT OUTER JOIN (SELECT company, sales_order, sales_order_suffix, COUNT(reference) AS total_packages " +
											  "FROM soppackagehead " +
											  "GROUP BY company, sales_order, sales_order_suffix) x ON d.sales_order = x.sales_order AND d.sales_order_suffix = x.sales_order_suffix AND d.company = x.company " +
							"WHERE d.routeheadid = " + Common.DBInt(Route.getRouteheadid()) + " " +
							"ORDER BY d.sequence DESC, s.sales_order, s.reference;";
				}
			}
			NodeList nl;
			WebService ws = new WebService();
			
			if (ws.checkStatus(mURL, mDSN).equals("0")){
				nl = ws.runSQL(mURL, mDSN, SQL);
			
				if (nl!=null){
					String SalesOrder = "";
					String Bin = "";
					int loaded;
					
					for(int i=0; i<nl.getLength(); i++){
						Node n = nl.item(i);
						if(n.getNodeType()==Node.ELEMENT_NODE){
							Element e = (Element) n;
							StructPackage data = new StructPackage();
							
							// loaded is 1 when date_loaded differs from the placeholder date, and
							// it decides which list the row joins.
							loaded = Integer.parseInt(ws.GetNode(e,"loaded"));
							data.setSoppackageheadid(Integer.parseInt(ws.GetNode(e,"soppackageheadid")));
							data.setReference(ws.GetNode(e,"reference"));
							data.setSalesOrder(ws.GetNode(e,"sales_order"));
							data.setLoaded(loaded);
							data.setCompany(Integer.parseInt(ws.GetNode(e,"company")));
							data.setDepot(ws.GetNode(e,"depot"));
							data.setSequence(Integer.parseInt(ws.GetNode(e,"sequence")));
							data.setOrderCount(Integer.parseInt(ws.GetNode(e,"total_packages")));
							// The original sequence is kept apart so that Skip can change sequence
							// and a loaded package can have it restored.
							data.setOrigSequence(Integer.parseInt(ws.GetNode(e,"sequence")));
							data.setBin(ws.GetNode(e,"bin"));
							data.setOrderBinCount(Integer.parseInt(ws.GetNode(e,"bin_packages")));
							
							// Packages that may be loaded by scanning their bin
							if (ws.GetNode(e,"combo_value").contains("NOLOAD")){
								data.setNoLoad(1);
							}
							
							// List of refs
							AllRefs.add(ws.GetNode(e,"reference"));
							
							// List of bins
							if (!AllBins.contains(data.getBin())){
								AllBins.add(data.getBin());
							}
							
							if (!SalesOrders.contains(ws.GetNode(e,"sales_order"))){
								SalesOrders.add(ws.GetNode(e,"sales_order"));
							}
							
							// Loaded rows go to the loaded list and their references to
							// LoadedRefs; the rest become the remaining list.
							if (loaded == 1){
								// List of scanned packages
								LoadedRefs.add(ws.GetNode(e,"reference"));
								newLoaded.add(data);
							} else {
								newPackages.add(data);
							}
							
							// List of orders
							if (!data.getSalesOrder().equals(SalesOrder)){
								// Adds a row whenever the order changes, or the bin changes within
								// the same order. Rows A/B1, A/B1, A/B2, B/B1 give A/B1, A/B2,
								// B/B1. Only consecutive rows merge, so A/B1, A/B2, A/B1 gives
								// three entries.
								newOrders.add(data);
								SalesOrder = data.getSalesOrder();
								Bin = data.getBin();
							} else {
								if (!data.getBin().equals(Bin)){
									newOrders.add(data);
									SalesOrder = data.getSalesOrder();
									Bin = data.getBin();
								}
							}
						}
					}
				}
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The lists are replaced on the UI thread, so the adapters and the scan
					// handler never see a half-built list.
					StructPackage.clear();
					StructPackage.addAll(newPackages);
					StructLoadedPackage.clear();
					StructLoadedPackage.addAll(newLoaded);
					StructPackageOrders.clear();
					StructPackageOrders.addAll(newOrders);
					LoadList();
					// Required is recounted as remaining plus loaded from this query, which
					// replaces the value the route parcel gave in onCreate.
					txtQtyRequired.setText(String.valueOf(StructPackage.size() + StructLoadedPackage.size()));
					progressBar1.setVisibility(View.INVISIBLE);
					isProcessing=false;
					setFieldsEnabled(true);
				}
			});
			
		}
	};
	
	/**
	 * Disabling the field during a worker blocks new scans; enabling it moves focus back to the
	 * field.
	 */
	private void setFieldsEnabled(boolean state) {
	    editPackage.setEnabled(state);
	    if (state){
	    	editPackage.requestFocus();
	    }
	}
	
	/**
	 * Redraws the header from the head of the remaining list and rebuilds the loaded ListView. For
	 * example, if the head is order A with OrderCount 4 and 2 loaded packages belong to A, it
	 * shows 2 / 4. The bin line counts only loaded packages that match both A and the head's bin.
	 */
	private void LoadList() {
		if (StructPackage.size() > 0){
			txtOrder.setText(StructPackage.get(0).getSalesOrder());
			txtQtyRequiredOrder.setText(String.valueOf(StructPackage.get(0).getOrderCount()));
			int i;
			int qty=0;
			for (i=0;i<StructLoadedPackage.size();i++) {
				if (StructLoadedPackage.get(i).getSalesOrder().equals(StructPackage.get(0).getSalesOrder())){
					qty = qty + 1;
				}
			}
			txtQtyLoadedOrder.setText(String.valueOf(qty));
			txt2.setText(" / ");
			
			if (!StructPackage.get(0).getBin().toString().equals("")){
				ShowBinFields(true);
				
				qty = 0;
				for (i=0;i<StructLoadedPackage.size();i++) {
					if (StructLoadedPackage.get(i).getBin().equals(StructPackage.get(0).getBin())){
						if (StructLoadedPackage.get(i).getSalesOrder().equals(StructPackage.get(0).getSalesOrder())){
							qty = qty + 1;
						}
					}
				}
				
				txtBin.setText(StructPackage.get(0).getBin());
				txtQtyRequiredBin.setText(String.valueOf(StructPackage.get(0).getOrderBinCount()));
				txtQtyLoadedBin.setText(String.valueOf(qty));
				txt3.setText(" / ");
			} else {
				// Bin fields hide when the head package has no bin. When nothing remains, the
				// order line is blanked, but the bin fields keep their last state.
				ShowBinFields(false);
			}
		} else {
			txtOrder.setText("");
			txtQtyRequiredOrder.setText("");
			txtQtyLoadedOrder.setText("");
			txt2.setText("");
		}
		editPackage.setText("");
		editPackage.requestFocus();
			
		// The loaded list is sorted before the adapter is built, because onClick treats a view's
		// tag as an index into this sorted list.
		SortLoaded();
		
		// A new adapter is built on every redraw, with this activity as the click listener for its
		// rows.
		itemAdapter = new SOPLoadRouteItemAdapter(this, R.layout.listview_load_route_row, StructLoadedPackage, this, mLoadBybin);
		ListView listView = (ListView) findViewById(R.id.listview_packages);
		// Assign adapter to ListView
		listView.setEmptyView(findViewById(R.id.empty_list_item));
		listView.setAdapter(itemAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
			}
		});
	}
	
	/**
	 * Passes the live order/bin and loaded lists to the dialog, not copies.
	 */
	private void showOrders(){
		DialogFragment newFragment = DialogShowOrders.newInstance(StructPackageOrders, StructLoadedPackage, mURL, mDSN, mLocationid, mLoadBybin);
	    newFragment.setCancelable(false);
	    newFragment.show(getFragmentManager(), "dialog");
	}
	
	private void Despatch(){
		if (Common.InterruptThread(thread)) {
			thread = new Thread(null, Despatch, "Listen");
			thread.start();
		}
	}
	
	/**
	 * Marks only the sales orders that have no package left in the remaining list, then finishes
	 * the activity whether or not the server accepted the update.
	 */
	private Runnable Despatch = new Runnable() {
		@Override
		public void run() {
			isProcessing=true;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			
			boolean found;
			String SQL="";
			// Orders starts with an empty string literal so the IN list is never empty. With
			// SalesOrders [A, B] and B still remaining, it becomes '', then A as formatted by
			// Common.DBStr.
			String Orders="''";
			
			// Only orders with no packages left to load
			for (int j=0;j<SalesOrders.size();j++){
				found = true;
				for (int i=0;i<StructPackage.size();i++){
					if ((SalesOrders.get(j)).equals(StructPackage.get(i).getSalesOrder())){
						found = false;
					}
				}
				if (found){
					Orders = Orders + ","+ Common.DBStr(SalesOrders.get(j));
				}
			}
			
			// Flag is only added where it has not been set already
			SQL = "SELECT TRUE; UPDATE sophead SET hht_flag = hht_flag + 32 WHERE company = " + Common.DBInt(Common.getCompany()) + " AND sales_order IN (" + Orders + ") AND (hht_flag & 32) <> 32;";
			
			// Adds 8 to label_printed only when that bit is clear, for this route's packages of
			// the despatched orders. A value of 1 becomes 9, while 9 stays 9 instead of carrying
			// into 16.
			SQL = SQL + " UPDATE soppackagehead SET label_printed = CASE WHEN (label_printed & 8) = 0 THEN label_printed + 8 ELSE label_printed END WHERE routeheadid = " + Common.DBInt(Route.getRouteheadid()) + " AND sales_order IN (" + Orders + ") "
					+ " AND company = " + Common.DBInt(Common.getCompany()) + ";"; 
			
			WebService ws = new WebService();
			
			// If checkStatus does not return "0", neither update runs, but the completion block
			// still calls finish().
			if (ws.checkStatus(mURL, mDSN).equals("0")){
				ws.runSQL(mURL, mDSN, SQL);
			}
			
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					progressBar1.setVisibility(View.INVISIBLE);
					isProcessing = false;
					setFieldsEnabled(true);
					finish();
				}
			});
		}
	};
	
	/**
	 * Confirmation dialog listing the remaining packages when leaving in despatch mode; Yes hands
	 * over to the host's DespatchOrders.
	 */
	public static class DialogShowPackages extends DialogFragment{
		private SOPRoutePackageListItemAdapter packageAdapter;
		LinearLayout layoutPackages;
		Database db;
		AlertDialog dialog;
		Context mContext;
		Thread thread;
		ProgressBar progressBar1;
		StructPackage Package;
		/**
		 * The inputs sit in static fields, not in the arguments Bundle, so all instances share the
		 * values from the latest newInstance call.
		 */
		static ArrayList<StructPackage> StructPackage;
		static String mURL;
		static String mDSN;
		static int mLocationid;
		static boolean mLoadByBin;
		
		@Override
		public void onAttach(Context context) {
			
			super.onAttach(context);
			mContext = context;
			db = new Database(mContext);
	    }

		/**
		 * Stores the inputs in the static fields and attaches an empty Bundle as arguments.
		 */
		static DialogShowPackages newInstance(ArrayList<StructPackage> data, String url, String dsn, int locationid, boolean loadByBin) {
			DialogShowPackages f = new DialogShowPackages();
			StructPackage = data;
			mURL = url;
			mDSN = dsn;
			mLocationid = locationid;
			mLoadByBin = loadByBin;
	        Bundle args = new Bundle();
	        f.setArguments(args);
	        return f;
	    }
	   
	    /**
	     * Builds the dialog around the package list layout. The bin column shows only in bin mode,
	     * and the list is filled later by ListThread.
	     */
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        LayoutInflater inflater = LayoutInflater.from(mContext);
	        // Inflate dialog view
        	final View view = inflater.inflate(R.layout.activity_sop_load_route_packages, null);
        	// setup alert builder
        	builder.setTitle("Warning");
        	
        	layoutPackages = (LinearLayout) view.findViewById(R.id.layout_packages);
        	
        	final TextView txtBin = (TextView) view.findViewById(R.id.txt_bin);
        	
    		if (mLoadByBin){
    			txtBin.setVisibility(View.VISIBLE);
    		} else {
    			txtBin.setVisibility(View.GONE);
    		}
        	
    		// Despatch button
	        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            // The cast requires the host activity to be SOPLoadRoute. Despatch then decides
	            // itself which orders are fully loaded.
	            public void onClick(DialogInterface dialog, int id) {
	            	((SOPLoadRoute)mContext).DespatchOrders();
            		dismiss();
	            }
	        });
	        // Cancel button
	        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	dismiss();
	            }
	        });
	        builder.setView(view);
	        
	        progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
	        
	        ListThread();
	        
	        return builder.create();
	    }
	    
	    @Override
	    public void onResume() {
	        super.onResume();
	    }

	    @Override
		public void onStart() {
			super.onStart();
			dialog = (AlertDialog) getDialog();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (db != null) db.closeDB();
		}
	    
	    @Override
	    public void onPause() {
	        super.onPause();
	        
	    }
	    
	    /**
	     * The worker thread only posts back to the UI thread, so the list is built later, when
	     * that message runs.
	     */
	    private void ListThread(){
			new Thread(null, LoadList, "Listen").start();
		}
		
		private Runnable LoadList = new Runnable() {
			@Override
			public void run() {
				((Activity) mContext).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						progressBar1.setVisibility(View.VISIBLE);
						LoadList();
						progressBar1.setVisibility(View.INVISIBLE);
					}
				});
			}
		};
		
		/**
		 * Reads the dialog field that onStart assigns; the deferred post from ListThread runs
		 * after that. Builds the remaining-package list into the dialog's ListView.
		 */
		private void LoadList() {
			packageAdapter = new SOPRoutePackageListItemAdapter(mContext, R.layout.listview_sop_route_package_list_row, StructPackage, mLoadByBin);
			ListView listView = (ListView) dialog.findViewById(R.id.listview_package_details);
			// Assign adapter to ListView
			listView.setEmptyView(dialog.findViewById(R.id.empty_list_item));
			listView.setAdapter(packageAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int i, long id) {
					Package = StructPackage.get(i);
				}
			});
		}
	}
	
	/**
	 * Lists orders with their loaded counts. In bin mode, tapping an order swaps to a second panel
	 * showing its picked parts, and the negative button becomes Back.
	 */
	public static class DialogShowOrders extends DialogFragment{
		private SOPRouteListItemAdapter orderAdapter;
		private SOPRouteListOrderDetailsItemAdapter orderDetailsAdapter;
		LinearLayout layoutOrders, layoutOrderDetails;
		Database db;
		AlertDialog dialog;
		Context mContext;
		Thread thread;
		ProgressBar progressBar1,progressBar2;
		StructPackage Package;
		TextView txtSalesOrder;
		/**
		 * Here StructPackage is the activity's per order/bin list, so list positions index rows of
		 * that list, not packages.
		 */
		static ArrayList<StructPackage> StructPackage;
		static ArrayList<StructPackage> StructLoadedPackage;
		ArrayList<StructSopdet> StructSopdet;
		static String mURL;
		static String mDSN;
		static int mLocationid;
		static boolean mLoadByBin;
		boolean ShowOrderDetails=false;
		 
		@Override
		public void onAttach(Context context) {
			
			super.onAttach(context);
			mContext = context;
			db = new Database(mContext);
	    }

		static DialogShowOrders newInstance(ArrayList<StructPackage> data, ArrayList<StructPackage> loadData, String url, String dsn, int locationid, boolean loadByBin) {
			DialogShowOrders f = new DialogShowOrders();
			StructPackage = data;
			StructLoadedPackage = loadData;
			mURL = url;
			mDSN = dsn;
			mLocationid = locationid;
			mLoadByBin = loadByBin;
	        Bundle args = new Bundle();
	        f.setArguments(args);
	        return f;
	    }
	   
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        LayoutInflater inflater = LayoutInflater.from(mContext);
	        // Inflate dialog view
	        final View view = inflater.inflate(R.layout.activity_sop_load_route_orders, null);
	        // Setup alert builder
	        
	        layoutOrders = (LinearLayout) view.findViewById(R.id.layout_orders);
	        layoutOrderDetails = (LinearLayout) view.findViewById(R.id.layout_order_details);
        	final TextView txtBin = (TextView) view.findViewById(R.id.txt_bin);
        	final TextView txtPackages = (TextView) view.findViewById(R.id.txt_packages);
        	txtSalesOrder = (TextView) view.findViewById(R.id.txt_sales_order);
        	
        	layoutOrders.setVisibility(View.VISIBLE);
	        layoutOrderDetails.setVisibility(View.GONE);
        	
        	StructSopdet = new ArrayList<StructSopdet>();
        	
    		// Order details open only in bin mode; in the other mode, tapping a row just records
    		// Package.
    		if (mLoadByBin){
    			txtBin.setVisibility(View.VISIBLE);
    			txtPackages.setText("Loaded");
    			ShowOrderDetails = true;
    		} else {
    			txtBin.setVisibility(View.GONE);
    			txtPackages.setText("Packages");
    		}
    		// Close button
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            // Left empty on purpose. onResume replaces the button's own click listener, which
	            // stops the automatic dismiss and allows a Back step.
	            public void onClick(DialogInterface dialog, int id) {
	                
	            }
	        });
	        builder.setView(view);
	        
	        progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
	        progressBar2 = (ProgressBar) view.findViewById(R.id.progressBar2);
	        
	        ListThread();
	        
	        return builder.create();
	    }
	    
	    /**
	     * Once the dialog is shown, the negative button closes it from the order list, or goes
	     * back from the details panel to the order list and restores the Cancel label.
	     */
	    @Override
	    public void onResume() {
	        super.onResume();
	        final AlertDialog d = (AlertDialog) getDialog();
	        if(d != null){
	        	final Button btnCancel = d.getButton(Dialog.BUTTON_NEGATIVE);
	        	btnCancel.setOnClickListener(new View.OnClickListener(){
	                @Override
	                public void onClick(View view) {
	                	if (layoutOrders.getVisibility()==View.VISIBLE){
	                		d.dismiss();
	                	} else {
	                		layoutOrders.setVisibility(View.VISIBLE);
	                		layoutOrderDetails.setVisibility(View.GONE);
	                		txtSalesOrder.setText("");
	                		btnCancel.setText("Cancel");
	                	}	
	                }
	        	});
	        }
	    }

	    @Override
		public void onStart() {
			super.onStart();
			dialog = (AlertDialog) getDialog();
			loadPreferences();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (db != null) db.closeDB();
		}
	    
	    @Override
	    public void onPause() {
	        super.onPause();
	        
	    }
	    
	    private void ListThread(){
			new Thread(null, LoadList, "Listen").start();
		}
		
		private Runnable LoadList = new Runnable() {
			@Override
			public void run() {
				((Activity) mContext).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						progressBar1.setVisibility(View.VISIBLE);
						LoadList();
						progressBar1.setVisibility(View.INVISIBLE);
					}
				});
			}
		};
		
		/**
		 * A row tap picks the order entry at that position and, in bin mode, loads its part
		 * details.
		 */
		private void LoadList() {
			orderAdapter = new SOPRouteListItemAdapter(mContext, R.layout.listview_sop_route_list_row, StructPackage, StructLoadedPackage, mLoadByBin);
			ListView listView = (ListView) dialog.findViewById(R.id.listview_route_details);
			// Assign adapter to ListView
			listView.setEmptyView(dialog.findViewById(R.id.empty_list_item));
			listView.setAdapter(orderAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int i, long id) {
					Package = StructPackage.get(i);
					if (ShowOrderDetails){
						if (Package != null){
							ListThread2();
						}
					}
				}
			});
		}
		
		private void ListThread2(){
			new Thread(null, LoadList2, "Listen").start();
		}
		
		/**
		 * Switches to the details panel, queries picked part quantities for Package's sales order
		 * on this worker thread, and fills the details list on the UI thread.
		 */
		private Runnable LoadList2 = new Runnable() {
			@Override
			public void run() {
				((Activity) mContext).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						layoutOrders.setVisibility(View.GONE);
						layoutOrderDetails.setVisibility(View.VISIBLE);
						progressBar2.setVisibility(View.VISIBLE);
					}
				});
				
				NodeList nl;
				WebService ws = new WebService();
				String sql="";
				StructSopdet Sopdet;
				
				StructSopdet = new ArrayList<StructSopdet>();
				
				// Sums qty_pick2 plus qty_desp per part, counting only non-zero allocations, stock
				// lines and the kit rows the filter allows. Each row is tagged with the bin's
				// location only when it equals mLocationid and mLocationid is positive, otherwise
				// 0. With mLocationid 3 and bins at locations 3 and 5, a part gives one row for 3
				// and one for 0.
				sql = "SELECT sopdet.part, COALESCE(CASE WHEN (" + mLocationid + " = COALESCE(bins.locationid, 0) AND " + mLocationid + " > 0) THEN bins.locationid ELSE 0 END, 0) AS locationid, MAX(sopdet.description) AS description, SUM(sopaloc.qty_pick2 + sopaloc.qty_desp) AS qty_picked " +
						"FROM sopaloc " +
						"INNER JOIN sopdet sopdet ON sopdet.sopdetid = sopaloc.sopdetid " +
						"LEFT OUTER JOIN bins ON sopaloc.company = bins.company AND sopaloc.depot = bins.depot AND sopaloc.bin = bins.bin " +
						"WHERE sopaloc.sales_order = " + Common.DBStr(Package.getSalesOrder()) + " " +
						"AND sopaloc.company = " + Common.ToInteger(Common.getCompany()) + " " +
						"AND sopaloc.qty_pick2 + sopaloc.qty_desp <> 0 " +
						"AND sopdet.line_type = 'S' " +
						"AND ((sopdet.flag_kit = 1 AND sopdet.order_line_link = 'B') OR (sopdet.flag_kit = 2 AND sopdet.order_line_link = 'C') OR sopdet.order_line_link NOT IN ('B','C')) " +
						"GROUP BY sopdet.part, CASE WHEN (" + mLocationid + " = COALESCE(bins.locationid, 0) AND " + mLocationid + " > 0) THEN bins.locationid ELSE 0 END " + 
						"ORDER BY sopdet.part, CASE WHEN (" + mLocationid + " = COALESCE(bins.locationid, 0) AND " + mLocationid + " > 0) THEN bins.locationid ELSE 0 END" + 
						";";
				
				if (ws.checkStatus(mURL, mDSN).equals("0")){
					nl = ws.runSQL(mURL, mDSN, sql);
					
					if (nl!=null){
						for(int i=0; i<nl.getLength(); i++){
							Node n = nl.item(i);
							if(n.getNodeType()==Node.ELEMENT_NODE){
								Element e = (Element) n;
								Sopdet = new StructSopdet();
								Sopdet.setPart(ws.GetNode(e,"part"));
								Sopdet.setDesc(ws.GetNode(e,"description"));
								Sopdet.setQtyPick(Common.ToDouble(ws.GetNode(e,"qty_picked")));
								// The location value is stored through setPackageType, and the
								// details adapter receives mLocationid to compare against it.
								Sopdet.setPackageType(Common.ToInteger(ws.GetNode(e,"locationid")));
								StructSopdet.add(Sopdet);
							}
						}
					}
				}
				
				((Activity) mContext).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// Setting the label to Back lets the onResume handler recognise the
						// details panel by which layout is visible.
						LoadList2();
						dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Back");
						txtSalesOrder.setText(Package.getSalesOrder());
						progressBar2.setVisibility(View.INVISIBLE);
					}
				});
			}
		};
		
		/**
		 * A new adapter is built for each order opened; row taps do nothing.
		 */
		private void LoadList2() {
			orderDetailsAdapter = new SOPRouteListOrderDetailsItemAdapter(mContext, R.layout.listview_sop_route_order_details_list_row, StructSopdet, mLocationid);
			ListView listView = (ListView) dialog.findViewById(R.id.listview_order_details);
			// Assign adapter to ListView
			listView.setEmptyView(dialog.findViewById(R.id.empty_list_item1));
			listView.setAdapter(orderDetailsAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				}
			});
		}
		
		private void loadPreferences(){

			
		}
	}

	/**
	 * Positions come from the view tag and index the loaded list as sorted by LoadList().
	 */
	@Override
	public void onClick(View v) {
		final int position;
		switch (v.getId()){
		case R.id.layout_package:
			position = (Integer) v.getTag();
			break;
		case R.id.image_delete:
			position = (Integer) v.getTag();
			
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Delete");
            builder.setMessage("Are you sure you want to remove this package?");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // Steps run in this order: drop the reference, set Package, move the package back,
            // re-sort, then unload, because UnloadPackage reads Package. Loading restored the
            // original sequence, so SortRemaining puts the package back in its route position.
            public void onClick(DialogInterface dialog, int which) {
                // Move package back to the remaining list
            	
            	LoadedRefs.remove(StructLoadedPackage.get(position).getReference());
            	Package = StructLoadedPackage.get(position);
            	
            	StructPackage.add(StructLoadedPackage.get(position));
            	StructLoadedPackage.remove(position);
            	txtQtyLoaded.setText(String.valueOf(StructLoadedPackage.size()));
            	
            	SortRemaining();
            	
            	unloadPackage();
            }
          });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	          }
            });
            builder.show();
			break;
		}
	}
}
