/*
 * Shows a sales-order pick summary after lines have been picked, and leads the user through ending
 * the pick. onCreate reads the pick state from the launching intent, and feature flags from the
 * local Database and preferences. ListThread then runs LoadList on a worker thread, which may
 * check prime-bin stock and count locations through WebService SQL before filling the list on the
 * UI thread. OK runs the discrepancy-reason chain, the tote summary or EndPicking directly.
 * EndPicking ends in package handling, SOPPickConfirmOrder or a return to the caller with Sopheads
 * and ProcessedSopdet extras. Most background tasks share the worker field, and each one
 * interrupts the previous task before starting.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPPickSummary extends Activity {

	/**
	 * Local database used for the profile, feature flags, location counts, company serial and
	 * reason combos; it is closed in onDestroy.
	 */
	private Database db;
	/**
	 * Single background thread slot shared by list loading, line reversal, label checks and
	 * package updates. Each starter calls Common.InterruptThread on it before replacing it.
	 */
	Thread worker;
	/**
	 * Server address and data source from the current profile, passed to every WebService call and
	 * to the dialogs and activity opened from here.
	 */
	private String mURL;
	private String mDSN;
	private StructProfile Profile;
	private ProgressBar progressBar1;
	private TextView txtLocations, txtLocationsLabel, txtWMSBatch, txtOrder;
	private LinearLayout layoutLocations;
    private SOPPickSummaryListItemAdapter pickAdapter;
    
	/**
	 * ProcessedSopdet holds the lines shown in the list, handed back to the caller on every exit.
	 * PendingSopdet is read only by showToteSummary.
	 */
	private ArrayList<StructSopdet> ProcessedSopdet, PendingSopdet;
	/**
	 * Order headers for this pick; EndPicking writes label fields into them, and showToteSummary
	 * writes part-picked state and skipped allocation ids into them.
	 */
	private ArrayList<StructSophead> SelectedOrders;
	private ArrayList<StructPackage> ActivePackages;
	/**
	 * salesorders is pasted directly into SQL IN (...) clauses, so it must already be a
	 * comma-separated list of SQL values. mAllocateByPrimeBin uses "0" for off.
	 */
	private String salesorders, maxDueDate, mAllocateByPrimeBin;
	/**
	 * A non-zero WMSBatchID selects the WMS layout and row layout, unless WMSType is 30.
	 */
	private int WMSBatchID, WMSBatchNo;
	private int WMSType = 0;
	boolean mLoading = false;
	private boolean mConfirmDelivery, SystemLogging, mShowMPN = false, mShowDueDate = false, mShowForced = false, mShowPartPicked = false, mShowCustomer = false, mFlagLineComplete = true, mPackageDetails = false, PrintBoxes = false, mDisablePrimeBinCheck = false, mShowRouteName = false, mDiscrepancyChecking = false;
	/**
	 * LastLinePosition is reselected after the list loads. Reportsid is the report chosen for box
	 * labels. PickLocation is passed to the confirm activity and the locations dialog.
	 */
	private int LastLinePosition = 0, Reportsid = 0, PickLocation = 0;
	private Button btnOk, btnReturn, btnHold;
    /**
     * 0 until a choice is made, 1 when picking is held, 2 when the pick is completed; sent to
     * SOPPickConfirmOrder as CompletePick.
     */
    private int mCompletePick = 0;
    /**
     * PrintChecked and CompleteChecked are written by the package dialog's Ok button and decide
     * what the Update runnable changes and whether it moves on afterwards.
     */
    private boolean PrintChecked = false, CompleteChecked = false, mPriorityPicking = false, mPrintLabelAfter = false, mPickingLabels = false, mCarrierLabelDetails = false, mShowLocationDetails = false, mHoldDespatch = false;
    boolean mAllowDespatch = false;
    /**
     * Comma-separated soppackageheadid values, for example "41,37". An empty string means no
     * package update is run.
     */
    private String CheckedPackages = "";
    /**
     * Per-key quantities taken from the intent and handed unchanged to the list adapter.
     */
    private HashMap<Integer,Double> SalesBinQtys = new HashMap<Integer, Double>();
    private boolean mShowLocation = false;
    /**
     * When this list holds any totes, OK shows the tote summary before EndPicking.
     */
    ArrayList<StructSOPPickingTote> Totes = new ArrayList<StructSOPPickingTote>();
    private boolean mConsolidatedPicking = false;
    
    /**
     * mEnableHoldPicking shows the Hold button. HoldPicking becomes true only after Hold is
     * confirmed, and it sends EndPicking straight to the confirm activity.
     */
    private boolean mEnableHoldPicking  = false, HoldPicking = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new Database(this);
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			ProcessedSopdet = bundle.getParcelableArrayList("ProcessedSopdet");
			salesorders = bundle.getString("salesorders");
			SelectedOrders = bundle.getParcelableArrayList("SelectedOrders");
			mAllocateByPrimeBin = bundle.getString("AllocByPrimeBin");
			// A missing extra becomes "0" so the later equals("0") checks have a value to compare.
			if (mAllocateByPrimeBin == null) {
				mAllocateByPrimeBin = "0"; 
			}
			mConfirmDelivery = bundle.getBoolean("ConfirmDelivery", false);
			WMSBatchID = bundle.getInt("WMSBatchID", 0);
			WMSBatchNo = bundle.getInt("WMSBatchNo", 0);
			WMSType = bundle.getInt("WMSType", 0);
			mShowMPN = bundle.getBoolean("ShowMPN", false);
			mShowDueDate = bundle.getBoolean("ShowDueDate", false);
			mShowForced = bundle.getBoolean("ShowForced", false);
			mShowPartPicked = bundle.getBoolean("ShowPartPicked", false);
			mShowCustomer = bundle.getBoolean("ShowCustomer", false);
			maxDueDate = bundle.getString("MaxDueDate", "");
			mFlagLineComplete = bundle.getBoolean("FlagLineComplete", false);
			LastLinePosition = bundle.getInt("LastPosition", 0);
			mPackageDetails = bundle.getBoolean("PackageDetails", false);
			mDiscrepancyChecking = bundle.getBoolean("DiscrepancyChecking", false);
			mPriorityPicking = bundle.getBoolean("PriorityPicking", false);
			PickLocation = bundle.getInt("PickLocation", 0);
			mConsolidatedPicking = bundle.getBoolean("Consolidated", false);
			// The map comes back as a plain Object and is cast; if the cast throws, an empty map
			// is used instead.
			try {
				SalesBinQtys = (HashMap<Integer,Double>)bundle.get("SalesBinQtys");
			} catch (Exception e) {
				SalesBinQtys = new HashMap<Integer,Double>();
			}
			try {
				Totes = bundle.getParcelableArrayList("totes");
			} catch (Exception e) {
				Totes = new ArrayList<StructSOPPickingTote>();
			}
			try {
				PendingSopdet = bundle.getParcelableArrayList("PendingSopdet");	
			} catch (Exception e) {
				PendingSopdet = new ArrayList<StructSopdet>();
			}
		}

		// Must run after the bundle is read, because getFeatures uses mConfirmDelivery and
		// SelectedOrders.
		getFeatures();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		mDisablePrimeBinCheck = settings.getBoolean("disable_prime_available", false);
		mShowLocationDetails = settings.getBoolean("show_location_details_summary", false);
		mShowLocation = settings.getBoolean("show_location", false);
		SystemLogging = settings.getBoolean("system_logging", false); 

		// Location details stay on only when the local database has locations for this company and
		// depot, and the build version is at least 172.004 or lies in 171.013–172.000. For
		// example, 171.5 keeps them and 170.9 turns them off.
		if (db.getLocationCount(Common.getCompany(), Common.getDepot()) == 0 || (!(Common.getBuildVersion() >= 172.004) && !(Common.getBuildVersion() >= 171.013 && Common.getBuildVersion() <= 172.000))) {
			mShowLocationDetails = false;
		}

		// A picking_label_print set containing "after_picking" makes EndPicking compute label
		// fields for each order.
		Set<String> printSet = settings.getStringSet("picking_label_print", null);
		if (printSet != null && printSet.contains("after_picking")) {
			mPrintLabelAfter = true;
		}

		// WMS batches, except type 30, use their own layout and never show the location summary.
		if (WMSBatchID != 0 && WMSType != 30) {
			setContentView(R.layout.activity_wms_pick_summary);
			mShowLocationDetails = false;
		} else {
			setContentView(R.layout.activity_sop_pick_summary);
		}
		
		if (Common.isWMSEnabled()) {
			mShowRouteName = true;
		} 
		
		txtWMSBatch = (TextView) findViewById(R.id.txt_wms_batch);
		// The batch header appears only when a batch id was passed in.
		if (WMSBatchID == 0) {
			txtWMSBatch.setVisibility(View.GONE);
		} else {
			txtWMSBatch.setVisibility(View.VISIBLE);
			txtWMSBatch.setText("Batch: " + WMSBatchNo);
		}

		// The prime-bin note is hidden under the same conditions that stop LoadList from calling
		// CheckAvailable.
		if (mAllocateByPrimeBin.equals("0") || mDisablePrimeBinCheck) {
			TextView txtNote = (TextView) findViewById(R.id.txt_pick_summary_note);
			txtNote.setVisibility(View.GONE);
		}
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		layoutLocations = (LinearLayout) findViewById(R.id.layout_locations);
		txtLocations = (TextView) findViewById(R.id.txt_locations);
		txtLocationsLabel = (TextView) findViewById(R.id.txt_locations_label);
		txtOrder = (TextView) findViewById(R.id.txt_order);
		// With consolidated picking over more than one order, the single-order text is hidden.
		if (mConsolidatedPicking && SelectedOrders != null && SelectedOrders.size() > 1) {
			txtOrder.setVisibility(View.GONE);
		}

		if (mShowLocationDetails) {
			layoutLocations.setVisibility(View.VISIBLE);
			txtLocations.setText("");
		} else {
			layoutLocations.setVisibility(View.GONE);
		}

		btnHold = (Button) findViewById(R.id.btn_hold);
        if (mEnableHoldPicking) {
        	btnHold.setVisibility(View.VISIBLE);
        } else {
        	btnHold.setVisibility(View.GONE);
        }
        
		// HoldPicking is reset on every tap, so answering No leaves the normal path. Yes sets it
		// and runs EndPicking at once.
		btnHold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HoldPicking = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickSummary.this);
				builder.setTitle("Hold");
				builder.setMessage("Hold picking for these orders?");
				builder.setCancelable(false);
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();	
						HoldPicking = true;
						EndPicking();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel(); 
					} 
				});  
				builder.show();
			}
		});
		
		// With exactly one order, the locations dialog is opened by sopheadid with an empty order
		// string. Otherwise it gets id 0 and the whole salesorders list. The hold-despatch
		// argument needs both the feature and a positive PickLocation.
		txtLocationsLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (SelectedOrders.size() == 1 && SelectedOrders.get(0) != null){
					SOPPickLocationsDialog dlg = SOPPickLocationsDialog.newInstance(mURL, mDSN, SelectedOrders.get(0).getSopheadid(), (mHoldDespatch && PickLocation > 0), false, "", true, mAllowDespatch);
					dlg.setCancelable(false);
					dlg.show(getFragmentManager(), "dialog");
				} else {
					SOPPickLocationsDialog dlg = SOPPickLocationsDialog.newInstance(mURL, mDSN, 0, (mHoldDespatch && PickLocation > 0), false, salesorders, true, mAllowDespatch);
					dlg.setCancelable(false);
					dlg.show(getFragmentManager(), "dialog");			
				}
			}
		});

		ListView pickList = (ListView) findViewById(R.id.listView_pick_lines);
		// A tap returns to the picking screen only for a line that is not fully picked or has more
		// than one allocation. For example, ordered 5 and picked 3 returns with ReturnLine set to
		// the tapped position; ordered 5, picked 5 with one allocation does nothing.
		pickList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				StructSopdet sopdet = ProcessedSopdet.get(position);
				if (!sopdet.getQty().equals(sopdet.getTotalQtyPick()) || (sopdet.getSopalocids() != null && sopdet.getSopalocids().size() > 1)) {
					Intent returnIntent = new Intent();
					returnIntent.putParcelableArrayListExtra("Sopheads", SelectedOrders);
					returnIntent.putParcelableArrayListExtra("ProcessedSopdet", ProcessedSopdet);
					returnIntent.putExtra("ReturnLine", position);
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			}
		});
		
		pickList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
				StructSopdet sopdet = ProcessedSopdet.get(position);
				// Reversal is offered only when the company serial is 1290 and the line has an
				// allocation id. The line must also have a positive quantity, be fully picked and
				// have at most one allocation, which are the lines a normal tap ignores.
				if (db.getCompanySerial(Common.getCompany()) == 1290 && sopdet.getSopAlocID() > 0 && sopdet.getQty() > 0 && sopdet.getQty().equals(sopdet.getTotalQtyPick()) && (sopdet.getSopalocids() == null || (sopdet.getSopalocids() != null && sopdet.getSopalocids().size() == 1))) {
					//reset picked quantity
					AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickSummary.this);
					builder.setTitle("Reverse Pick");
					builder.setMessage("Reverse last picked quantity?");
					builder.setCancelable(false);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();	
							resetLine(position);
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel(); 
						} 
					});  
					builder.show();
				}
				return false;
			}
		});
		
		btnOk = (Button) findViewById(R.id.btn_ok);
		// Discrepancy checking takes priority. Its reason chain ends in EndPicking, so the tote
		// summary is not shown on that path. Otherwise totes lead to the tote summary, whose Ok
		// also calls EndPicking.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mDiscrepancyChecking) {
					showReasons();
				} else if (Totes != null && Totes.size() > 0) {
					showToteSummary();					
				} else {
					EndPicking();
				}
			}
		});

		btnReturn = (Button) findViewById(R.id.btn_return);
		// ReturnLine -1 tells the caller that no particular line was chosen; the current orders
		// and lines go back with RESULT_OK.
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("ReturnLine", -1);
				returnIntent.putParcelableArrayListExtra("Sopheads", SelectedOrders);
				returnIntent.putParcelableArrayListExtra("ProcessedSopdet", ProcessedSopdet);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		ListThread();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The database opened in onCreate is closed with the activity.
		if (db != null) db.closeDB();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_sop_pick_summary, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each menu item is hidden when its feature is off.
		if (!mPackageDetails) menu.findItem(R.id.menu_package_list).setVisible(false);
		if (!mPickingLabels) menu.findItem(R.id.menu_picking_labels).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent returnIntent;
		// Handle item selection
		switch (item.getItemId()) {
		// Home hands back the current lists with RESULT_CANCELED, the same result EndPicking uses
		// when no confirm step is needed.
		case android.R.id.home:
			returnIntent = new Intent();
			returnIntent.putParcelableArrayListExtra("Sopheads", SelectedOrders);
			returnIntent.putParcelableArrayListExtra("ProcessedSopdet", ProcessedSopdet);
			setResult(RESULT_CANCELED, returnIntent);
			finish();			
			return true;
		case R.id.menu_package_list:
			// Mode 1 lists packages in the selection dialog without preselecting them.
			getPackages(1);
			return true;
		case R.id.menu_picking_labels:
			PickingLabelCheck();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called around background work so no second action can start while a thread is using the
	 * shared state.
	 */
	private void setFieldsEnabled(boolean Enabled) {
		btnOk.setEnabled(Enabled);
		btnReturn.setEnabled(Enabled);
		btnHold.setEnabled(Enabled);
		txtLocationsLabel.setEnabled(Enabled);
	}

	/**
	 * Reads feature flags from the local database for the current company.
	 */
	private void getFeatures() {
		if (db.isFeatureActive(Common.getCompany(), 492)) {
			mPickingLabels = true;
		}

		if (db.isFeatureActive(Common.getCompany(), 500)) {
			mCarrierLabelDetails = true;
		}

		if (db.isFeatureActive(Common.getCompany(), 332)) {
			mHoldDespatch = true;
		}
		
		// The Hold button needs the hold-despatch feature, confirm delivery and more than one
		// selected order.
		if (mHoldDespatch && mConfirmDelivery && SelectedOrders.size() > 1) {
			mEnableHoldPicking = true;
		}
	}
	
	/**
	 * Interrupts any running task before starting a new load of the list.
	 */
	private void ListThread() {
		Common.InterruptThread(worker);
		worker = new Thread(null, LoadList, "LoadList");
		worker.start();
	}

	/**
	 * Runs off the UI thread; every view change is posted back with runOnUiThread.
	 */
	private Runnable LoadList = new Runnable()
	{
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFieldsEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			// Prime-bin checks run only outside WMS batches, with allocation by prime bin on and
			// the check not disabled in settings. CheckAvailable makes one WebService call per
			// unpicked line on this thread.
			if (WMSBatchID == 0 && !mAllocateByPrimeBin.equals("0") && !mDisablePrimeBinCheck) {
				//check availability to prime bin
				CheckAvailable();
			}

			int totalLocations = 0, pickedLocations = 0;

			// Returns one row (LIMIT 1 on sophead) with two counts of distinct location ids. The
			// first counts allocations with any pick quantity, the second those with qty_pick2
			// set. The bin comes from sopdet when flag_nsu is 1 or the allocation bin is empty.
			// Bins with no location count as location 0.
			if (mShowLocationDetails) {
				String query = "SELECT sopheadid, COALESCE((SELECT COUNT(DISTINCT(COALESCE(bins.locationid, 0))) FROM sopaloc  INNER JOIN sopdet ON sopaloc.sopdetid=sopdet.sopdetid LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot LEFT OUTER JOIN location ON bins.locationid = location.locationid WHERE sopdet.sales_order IN (" + salesorders + ") AND sopdet.company = " + Common.DBInt(Common.getCompany()) + " AND sopaloc.flag_delete=0 AND sopdet.flag_direct='N' AND ((sopdet.flag_kit = 1 AND sopdet.order_line_link = 'B') OR (sopdet.flag_kit = 2 AND sopdet.order_line_link = 'C') OR sopdet.order_line_link NOT IN ('B','C')) AND (sopaloc.qty_pick1 <> 0 OR sopaloc.qty_pick2 <> 0)), 0) AS total_locations, COALESCE((SELECT COUNT(DISTINCT(COALESCE(bins.locationid, 0))) FROM sopaloc  INNER JOIN sopdet ON sopaloc.sopdetid=sopdet.sopdetid LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot LEFT OUTER JOIN location ON bins.locationid = location.locationid WHERE sopdet.sales_order IN (" + salesorders + ") AND sopdet.company = " + Common.DBInt(Common.getCompany()) + " AND sopaloc.flag_delete=0 AND sopdet.flag_direct='N' AND ((sopdet.flag_kit = 1 AND sopdet.order_line_link = 'B') OR (sopdet.flag_kit = 2 AND sopdet.order_line_link = 'C') OR sopdet.order_line_link NOT IN ('B','C')) AND sopaloc.qty_pick2 <> 0), 0) AS picked_locations FROM sophead LIMIT 1";
				WebService ws = new WebService();
				if (ws.checkStatus(mURL, mDSN).equals("0")) {
					NodeList locations = ws.runSQL(mURL, mDSN, query);
					if (locations != null) {
						// If several rows arrive, the last one wins. On a failed status or a null
						// result both counts stay 0.
						for (int i = 0; i < locations.getLength(); i++) {
							Node pData = locations.item(i);
							if (pData.getNodeType() == Node.ELEMENT_NODE) {
								Element locs = (Element) pData;
								totalLocations = Common.ToInteger(ws.GetNode(locs, "total_locations"));
								pickedLocations = Common.ToInteger(ws.GetNode(locs, "picked_locations"));
							}
						}
					}
				}
			}

			// For example, 3 picked of 7 locations gives "3/7". The text is set even when the
			// location row is hidden.
			final String locations = pickedLocations + "/" + totalLocations;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtLocations.setText(locations);
					final ListView pickList = (ListView) findViewById(R.id.listView_pick_lines);
					boolean mConsolidatedShow = false;
					if (mConsolidatedPicking && SelectedOrders != null && SelectedOrders.size() > 1) {
						mConsolidatedShow = true;
					}
					// The row layout follows the same batch test that chose the activity layout in
					// onCreate.
					if (WMSBatchID == 0 || WMSType == 30) {
						pickAdapter = new SOPPickSummaryListItemAdapter(SOPPickSummary.this, R.layout.listview_sop_pick_summary_row, ProcessedSopdet, WMSBatchID, mShowMPN, mShowDueDate, mShowForced, mShowPartPicked, mShowCustomer, maxDueDate, mFlagLineComplete, mShowRouteName, SalesBinQtys, mShowLocation, mConsolidatedShow);
					} else {
						pickAdapter = new SOPPickSummaryListItemAdapter(SOPPickSummary.this, R.layout.listview_wms_pick_summary_row, ProcessedSopdet, WMSBatchID, mShowMPN, mShowDueDate, mShowForced, mShowPartPicked, mShowCustomer, maxDueDate, mFlagLineComplete, mShowRouteName, SalesBinQtys, mShowLocation, mConsolidatedShow);
					}
					pickList.setEmptyView(findViewById(R.id.empty_list_item));
					pickList.setAdapter(pickAdapter);
					// The saved position is restored only if it is inside the list. For example,
					// position 12 with 10 lines leaves the selection alone.
					if (LastLinePosition > -1 && ProcessedSopdet.size() > LastLinePosition) pickList.setSelection(LastLinePosition);
					progressBar1.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
				}
			});
		}
	};

	/**
	 * Interrupts any running task before starting the reversal of the line at this position.
	 */
	private void resetLine(int position) {
		Common.InterruptThread(worker);
		worker = new Thread(new ResetPickedLine(position));
		worker.start();
	}

	/**
	 * Carries the list position into the reversal thread.
	 */
	class ResetPickedLine implements Runnable {
		int value;
		ResetPickedLine(int position) {
			value = position;
		}
		public void run() {
			ResetLine(value);
		}
	}

	/**
	 * Runs on the worker thread. mLoading marks the reversal as in progress until the end.
	 */
	private void ResetLine(int position) {
		mLoading = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setFieldsEnabled(false);
				progressBar1.setVisibility(View.VISIBLE);
			}
		});
		StructSopdet ps = ProcessedSopdet.get(position);
		// Calls the server function sopupdatepick2line with the negated qty_pick2 of the line's
		// allocation, so the whole picked quantity is reversed. The function's result is read back
		// as an allocation id.
		String ResetQuery = "SELECT sopupdatepick2line(s.sopalocid, s.qty_pick2 * -1, s.sopdetid, s.stbatchid," + Common.DBInt(Common.getUsernum()) + "," + Common.getCompany() + ") FROM sopaloc s WHERE sopalocid = " + Common.DBInt(ps.getSopAlocID()) + ";";

		String alid = "";
		WebService ws = new WebService();
		int mSopAlid = 0;
		if (ws.checkStatus(mURL, mDSN).equals("0")) {
			NodeList mRows = ws.runSQL(mURL, mDSN, ResetQuery);
			if (mRows != null) {
				for (int i = 0; i < mRows.getLength(); i++) {
					Node pData = mRows.item(i);
					if (pData.getNodeType() == Node.ELEMENT_NODE) {
						Element lineData = (Element) pData;
						alid = ws.GetNode(lineData, "sopupdatepick2line");
						mSopAlid = Integer.valueOf(alid);
					}
				}
			}
		}
		double mQty = 0;
		String mBin = "";
		int sopdetid = 0;
		// Only a positive returned allocation id counts as success; anything else shows the
		// "Unable to reverse" toast.
		if (mSopAlid > 0) {
			// Reads the quantity, bin and owning sopdetid of the allocation returned by the server
			// function.
			String getQtyQuery = "SELECT qty_pick1, bin, sopdetid FROM sopaloc WHERE sopalocid = " + Common.DBInt(mSopAlid) + " LIMIT 1;";
			NodeList mRows = ws.runSQL(mURL, mDSN, getQtyQuery);
			if (mRows != null) {
				for (int i = 0; i < mRows.getLength(); i++) {
					Node pData = mRows.item(i);
					if (pData.getNodeType() == Node.ELEMENT_NODE) {
						Element lineData = (Element) pData;
						mQty = Double.valueOf(ws.GetNode(lineData, "qty_pick1"));
						mBin = ws.GetNode(lineData, "bin");
						sopdetid = Common.ToInteger(ws.GetNode(lineData, "sopdetid"));
					}
				}
			}
			// The line's last packages are recreated only when the returned allocation belongs to
			// this same sopdet and the line has packages recorded.
			if (ps.getSopdetid() == sopdetid && !ps.getLastPackages().equals("")) {
				ws.SOPPackagedetCreate(mURL, mDSN, Common.getCompany(), Common.getDepot(), ps.getSopdetid(), ps.getLastPackages());
			}
			// Logs the reversal with code 50 and the quantity negated.
			if (SystemLogging) {
				ws.SyslogCreateOrderPick(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 50, Common.setQty(mQty * -1, ps.getWines(), ps.getUoi(), ps.getDp()), sopdetid, ps.getSopAlocID());
			}
			// Final copies are needed because the UI runnable cannot read the changing locals.
			final StructSopdet fPs = ps;
			final int fPosition = position, fSopAlid = mSopAlid;
			final double fQty = mQty;
			final String fBin = mBin;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Updates the line on the UI thread. It stores the new allocation id, appends
					// a negative entry to the pick history and lowers the total. For example, a
					// total of 5 with fQty 5 becomes 0.
					fPs.setSopAlocID(fSopAlid);
					fPs.getPickQtys().add(fQty * -1);
					fPs.getPickBins().add(fBin);
					fPs.setTotalQtyPick(fPs.getTotalQtyPick() - fQty);
					// Removing and re-adding at the same index keeps the list order.
					ProcessedSopdet.remove(fPosition);
					ProcessedSopdet.add(fPosition, fPs);
					pickAdapter.notifyDataSetChanged();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(getBaseContext(), "Unable to reverse picked quantity", Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}

		// Runs whether or not the reversal worked, so the controls are always re-enabled.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar1.setVisibility(View.INVISIBLE);
				setFieldsEnabled(true);
				pickAdapter.notifyDataSetChanged();
			}
		});
		mLoading = false;
	}
	
	/**
	 * Interrupts any running task, then checks on the worker thread which orders already had
	 * picking labels printed.
	 */
	private void PickingLabelCheck() {
		Common.InterruptThread(worker);
		worker = new Thread(null, PickingLabelCheck, "Listen");
		worker.start();
	}

	/**
	 * Any exception in the lookup is swallowed, which leaves the order list empty and the dialog
	 * without its "already printed" part.
	 */
	private Runnable PickingLabelCheck = new Runnable()
	{
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			WebService ws = new WebService();
			String OrderList = "";
			String query = "";
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				try {
					// Counts syslog entries with code 66 logged after the start of today for these
					// orders, joined into one string.
					query = "SELECT STRING_AGG(DISTINCT(recordkey), ', ') AS orders FROM syslog WHERE company = " + Common.DBInt(Common.getCompany()) + " AND depot = " + Common.DBStr(Common.getDepot()) + " AND package = 'SOP' AND code = 66 AND sysdate > CURRENT_DATE AND recordkey IN (" + salesorders + ");";
					if (ws.checkStatus(mURL, mDSN).equals("0")) {
						NodeList accounts = ws.runSQL(mURL, mDSN, query);
						if (accounts != null) {
							for (int i = 0; i < accounts.getLength(); i++) {
								Node pData = accounts.item(i);
								if (pData.getNodeType() == Node.ELEMENT_NODE) {
									Element orders = (Element) pData;
									OrderList = ws.GetNode(orders, "orders");
								}
							}
						}
					}
				} catch (Exception e) {}
			}
			// Final copy of the found order list for use in the UI runnable.
			final String orders = OrderList;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar1.setVisibility(View.INVISIBLE);
					AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickSummary.this);
					builder.setTitle("Picking Labels");
					builder.setCancelable(false);
					// For example, orders "A1, B2" give "Labels already printed for: A1, B2. Print
					// picking labels?"; with none found only the question is shown.
					builder.setMessage((!orders.equals("") ? "Labels already printed for: " + orders + ". " : "") + "Print picking labels?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();	
							printPickingLabels();
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel(); 
						} 
					});  
					builder.show();
				}
			});
		}
	};
	
	/**
	 * Interrupts any running task and starts the picking-label update on the worker thread.
	 */
	private void printPickingLabels() {
		Common.InterruptThread(worker);
		worker = new Thread(null, PrintPickingLabels, "PrintPickingLabels");
		worker.start();
	}
	
	/**
	 * Marks the orders for picking labels; the controls are disabled until the update returns.
	 */
	private Runnable PrintPickingLabels = new Runnable()
	{
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFieldsEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			WebService ws = new WebService();
			// Adds 16 to hht_flag only where that bit is not yet set, and records the user. For
			// example, 3 becomes 19, and an order already at 19 is left unchanged.
			String query = "SELECT 0 AS tmp; UPDATE sophead SET hht_flag = hht_flag + 16, user_picked = " + Common.getUsernum() + " WHERE sales_order IN (" + salesorders + ") " + " AND company = " + Common.getCompany() + " AND (hht_flag & 16) = 0;";
			ws.runSQL(mURL, mDSN, query);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar1.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
				}
			});
		}
	};

	private void EndPicking() {
		// Label fields are computed only when labels print after picking or carrier label details
		// are active.
		if (mPrintLabelAfter || mCarrierLabelDetails) {
			//calculate and save order summary fields to use on the picking labels

			for (int i = 0; i < SelectedOrders.size(); i++) {
				// Summary values for one selected order, rebuilt for each order in turn.
				ArrayList<String> partlist = new ArrayList<String>();
				int partcount = 0;
				double weight = 0, value = 0;
				String locations = "";
				for (int x = 0; x < ProcessedSopdet.size(); x++) {
					if (ProcessedSopdet.get(x).getSalesOrder().equals(SelectedOrders.get(i).getSalesOrder())) {
						// A part is counted once, and only if that line has a picked quantity.
						// Parts with stock type 3 are also listed by name in the locations field.
						if (!partlist.contains(ProcessedSopdet.get(x).getPart()) && ProcessedSopdet.get(x).getTotalQtyPick() > 0) {
							partlist.add(ProcessedSopdet.get(x).getPart());
							partcount++;
							if (ProcessedSopdet.get(x).getStockType() == 3) {
								if (!locations.equals("")) {
									locations += ", ";
								}
								locations += ProcessedSopdet.get(x).getPart();
							}
						}
						// Value uses the ordered quantity, weight uses the picked quantity, both
						// divided by the unit size. For example, qty 12 at price 2.50 with uoi 6
						// adds 5.00 to the value.
						value += (ProcessedSopdet.get(x).getQty() * ProcessedSopdet.get(x).getPrice())/ProcessedSopdet.get(x).getUoi();
						weight += (ProcessedSopdet.get(x).getTotalQtyPick() * ProcessedSopdet.get(x).getWeight())/ProcessedSopdet.get(x).getUoi();
					}
				}

				// Value and weight are formatted to two decimals, and the time stamp is the
				// current local time.
				DecimalFormat df = new DecimalFormat("#0.00");
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String sysdate = sdf.format(Calendar.getInstance().getTime());

				// Field order: part count, stock-type-3 parts, value, weight, time stamp.
				ArrayList<String> fields = new ArrayList<String>();
				fields.add(0, String.valueOf(partcount));
				fields.add(1, locations);
				fields.add(2, String.valueOf(df.format(value)));
				fields.add(3, String.valueOf(df.format(weight)));
				fields.add(4, sysdate);
				SelectedOrders.get(i).setLabelFields(fields);
			}
		}

		// Package handling applies only when package details are on.
		if (mPackageDetails) {
			// A confirmed Hold skips the package dialog: the pick is held with no packages and no
			// report.
			if (HoldPicking) {
                mCompletePick = 1;
    			CheckedPackages = "";
    			Reportsid = 0;
    			openSopPickConfirmOrder();
			} else {
				// Complete sets 2 and preselects every open package through getPackages(0). Hold
				// sets 1 and goes to the confirm activity or back to the caller.
				AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickSummary.this);
				builder.setTitle("Complete Pick");
				builder.setMessage("Complete pick and print despatch notes?");
				builder.setPositiveButton("Complete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						mCompletePick = 2;
						getPackages(0);
					}
				});
				builder.setNegativeButton("Hold", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						mCompletePick = 1;
						CheckedPackages = "";
						Reportsid = 0;
						if (mConfirmDelivery || db.getCompanySerial(Common.getCompany()) == 1154) {
							openSopPickConfirmOrder();
						} else {
							Intent returnIntent = new Intent();
							returnIntent.putParcelableArrayListExtra("Sopheads", SelectedOrders);
							returnIntent.putParcelableArrayListExtra("ProcessedSopdet", ProcessedSopdet);
							setResult(RESULT_CANCELED, returnIntent);
							finish();
						}
					}
				});
				builder.show();
			}
		} else {
			// Without package details, confirm delivery or company serial 1154 opens the confirm
			// activity; otherwise the caller gets the lists back with RESULT_CANCELED.
			if (!mConfirmDelivery && db.getCompanySerial(Common.getCompany()) != 1154) {
				Intent returnIntent = new Intent();
				returnIntent.putParcelableArrayListExtra("Sopheads", SelectedOrders);
				returnIntent.putParcelableArrayListExtra("ProcessedSopdet", ProcessedSopdet);
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			} else {
				openSopPickConfirmOrder();
			}
		}
	}

	/**
	 * Records the prime-bin result on each line still short of its ordered quantity. Fully picked
	 * lines keep their previous value, and no call is made when the service status check fails.
	 */
	private void CheckAvailable() {
		int primebin = 0;
		for (int i = 0; i < ProcessedSopdet.size(); i++) {
			// Only lines with quantity still to pick are checked.
			if (ProcessedSopdet.get(i).getTotalQtyPick() < ProcessedSopdet.get(i).getQty()) {
				//still need to pick quantity so check prime bin for available stock
				WebService ws = new WebService();
				if (ws.checkStatus(mURL, mDSN).equals("0")) {
					primebin = ws.CheckPrimeBin(mURL, mDSN, Common.getCompany(), Common.getDepot(), ProcessedSopdet.get(i).getSopdetid(), ProcessedSopdet.get(i).getPart());
					ProcessedSopdet.get(i).setAvailablePrimeBin(primebin);
				}
			}
		}
	}

	/**
	 * Starts the confirm activity with request code 1, which onActivityResult matches.
	 */
	private void openSopPickConfirmOrder() {
		Intent i = new Intent(this, SOPPickConfirmOrder.class);
		i.putExtra("mURL", mURL);
		i.putExtra("mDSN", mDSN);
		i.putExtra("mCompany", Common.getCompany());
		i.putExtra("mDepot", Common.getDepot());
		i.putParcelableArrayListExtra("SelectedOrders", SelectedOrders);
		i.putExtra("salesorders", salesorders);
		i.putExtra("confirmDelivery", mConfirmDelivery);
		i.putExtra("CompletePick", mCompletePick);
		i.putExtra("CompletePackages", CheckedPackages);
		i.putExtra("PickLocation", PickLocation);
		i.putExtra("AllowDespatch", mAllowDespatch);
		i.putExtra("HoldPicking", HoldPicking);
		startActivityForResult(i, 1);
	}

	/**
	 * OK keeps the updated headers and stays on the summary. Cancel passes the headers back to the
	 * caller and closes this screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 1) {
			if(resultCode == RESULT_OK) {	
				SelectedOrders = intent.getParcelableArrayListExtra("Sopheads");
			} else if (resultCode == RESULT_CANCELED) {
				SelectedOrders = intent.getParcelableArrayListExtra("Sopheads");
				Intent returnIntent = new Intent();
				returnIntent.putParcelableArrayListExtra("Sopheads", SelectedOrders);
				returnIntent.putParcelableArrayListExtra("ProcessedSopdet", ProcessedSopdet);
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		}
	}

	/**
	 * Back is ignored; the screen is left through Return, Home or the end-of-pick flow.
	 */
	@Override
	public void onBackPressed() {}

	/**
	 * Clears the print and complete choices so a previous dialog's answers don't carry over. This
	 * thread is not stored in worker, so later tasks don't interrupt it.
	 */
	void getPackages(final int mode) {
		CompleteChecked = false;
		PrintChecked = false;
		PrintBoxes = false;
		class GetPackages implements Runnable {
			int mode = 0;
			GetPackages(int i) {
				mode = i;
			}
			public void run() {
				showPackages(mode);
			}
		}
		Thread thread = new Thread(new GetPackages(mode));
		thread.start();
	}

	/**
	 * Runs on a background thread.
	 */
	private void showPackages(final int mode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setFieldsEnabled(false);
				progressBar1.setVisibility(View.VISIBLE);
			}
		});
		ActivePackages = new ArrayList<StructPackage>();
		CheckedPackages = "";
		Reportsid = 0;
		// Finds packages not yet despatched (adesheadid 0) whose delivery account and postcode
		// match any selected order, newest reference first.
		String query = " SELECT h.soppackageheadid, h.del_account, h.reference, h.del_postcode FROM soppackagehead h WHERE (h.del_account, h.del_postcode) IN " + " (SELECT del_account, del_postcode FROM sophead WHERE sales_order IN (" + salesorders + ")" + "  AND company = " + Common.getCompany() + ")" + " AND adesheadid = 0 ORDER BY h.reference DESC;";
		WebService ws = new WebService();
		boolean mSelect = true;
		if (ws.checkStatus(mURL, mDSN).equals("0")) {
			NodeList accounts = ws.runSQL(mURL, mDSN, query);
			for (int i = 0; accounts != null && i < accounts.getLength(); i++) {
				Node pData = accounts.item(i);
				if (pData.getNodeType() == Node.ELEMENT_NODE) {
					Element packages = (Element) pData;
					StructPackage tmpPkg = new StructPackage();
					tmpPkg.setSoppackageheadid(Integer.parseInt(ws.GetNode(packages, "soppackageheadid")));
					tmpPkg.setDelAccount(ws.GetNode(packages, "del_account"));
					tmpPkg.setDelPostcode(ws.GetNode(packages,"del_postcode"));
					tmpPkg.setReference(ws.GetNode(packages,"reference"));
					ActivePackages.add(tmpPkg);
					// In mode 0 every package found is preselected, for example "41,40,37".
					if (mode == 0) {
						if (!mSelect) {
							CheckedPackages += ",";
						} else {
							mSelect = false;
						}
						CheckedPackages += tmpPkg.getSoppackageheadid();
					}
				}
			}

		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setFieldsEnabled(true);
				progressBar1.setVisibility(View.GONE);
				// Mode 1 opens the selection dialog. Mode 0 goes straight to the confirm activity,
				// passing CheckedPackages, or back to the caller, without running Update.
				if (mode == 1) {
					DialogShowPackages dlg = DialogShowPackages.newInstance(ActivePackages, mode);
					dlg.setCancelable(false);
					dlg.show(getFragmentManager(), "dialog");		
				} else {
					if (mConfirmDelivery || db.getCompanySerial(Common.getCompany()) == 1154) {
						openSopPickConfirmOrder();
					} else {
						Intent returnIntent = new Intent();
						returnIntent.putParcelableArrayListExtra("Sopheads", SelectedOrders);
						returnIntent.putParcelableArrayListExtra("ProcessedSopdet", ProcessedSopdet);
						setResult(RESULT_CANCELED, returnIntent);
						finish();
					}
				}
			}
		});
	}

	/**
	 * Lets the user tick packages and pick a printer, then writes the choices into the activity's
	 * fields and calls PackageSelectionComplete.
	 */
	public static class DialogShowPackages extends DialogFragment implements View.OnClickListener {

		/**
		 * Mode and ActivePackages are static and set by newInstance; the dialog reads them when it
		 * is built.
		 */
		static int Mode = 0;
		Context mContext;
		Thread worker;
		ProgressBar progressBar1;
		TextView txtPrint;
		CheckBox chkPrint, chkPrintAll;
		int Selected = 0;
		Spinner spinPrinter;
		AlertDialog dialog;
		static ArrayList<StructPackage> ActivePackages = new ArrayList<StructPackage>();
		private boolean mLoading = false;
		private StructPackage Pkg;
		private SOPCompletePackagesItemAdapter packagesAdapter;
		ArrayList<Integer> Reportsids = new ArrayList<Integer>();
		ArrayList<String> Printers = new ArrayList<String>();
		LinearLayout layoutPrint, layoutHeader, layoutPrinter;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mContext = activity;
		}

		/**
		 * Stores the package list and mode, then creates the fragment with an empty arguments
		 * bundle.
		 */
		static DialogShowPackages newInstance(ArrayList<StructPackage> Packages, int mode) {
			DialogShowPackages mDlg = new DialogShowPackages();
			ActivePackages = Packages;
			Mode = mode;
			mDlg.setArguments(new Bundle());
			return mDlg;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_complete_packages, null);
			layoutPrint = (LinearLayout) view.findViewById(R.id.layout_print);
			layoutHeader = (LinearLayout) view.findViewById(R.id.layout_header);
			layoutPrinter = (LinearLayout) view.findViewById(R.id.layout_printer);
			chkPrint = (CheckBox) view.findViewById(R.id.check_print);
			chkPrintAll = (CheckBox) view.findViewById(R.id.check_print_all);
			txtPrint = (TextView) view.findViewById(R.id.txt_print);
			spinPrinter = (Spinner) view.findViewById(R.id.spin_printer);
			layoutPrinter.setVisibility(View.GONE);
			Selected = 0;
			// Mode 0 is for completing pallets, where the checkbox means pallet labels. Otherwise
			// the dialog is for printing, and the checkbox means box labels.
			if (Mode == 0) {
				//select packages to mark complete
				builder.setTitle("Complete Pallets");
				layoutPrint.setVisibility(View.VISIBLE);
				layoutHeader.setVisibility(View.VISIBLE);
				txtPrint.setText("Print Pallet Labels");
			} else {
				//select packages to print labels
				builder.setTitle("Print Pallet Labels");
				layoutPrint.setVisibility(View.VISIBLE);
				layoutHeader.setVisibility(View.VISIBLE);
				txtPrint.setText("Print Box Labels");
			}
			builder.setCancelable(false);
			// Cancel passes 0, so PackageSelectionComplete does nothing.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					((SOPPickSummary) mContext).PackageSelectionComplete(0);
				}
			});

			// Ignored while mLoading is set. Builds the ticked ids by adapter position, for
			// example positions 0 and 2 of 41,40,37 give "41,37".
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (!mLoading) {
						dialog.cancel();
						String values = "";						
						boolean mSelect = true; 
						// CheckStates is indexed in the same order as ActivePackages.
						for (int i = 0; i < packagesAdapter.CheckStates.size(); i++) {
							if (packagesAdapter.CheckStates.get(i)) {
								if (!mSelect) {
									values += ",";
								} else {
									mSelect = false;
								}
								values += ActivePackages.get(i).getSoppackageheadid();	
							}
						}

						((SOPPickSummary) mContext).PrintChecked = (chkPrint.isChecked() || Mode == 1);
						((SOPPickSummary) mContext).PrintBoxes = (chkPrint.isChecked() && Mode == 1);
						((SOPPickSummary) mContext).CompleteChecked = (Mode == 0);
						((SOPPickSummary) mContext).CheckedPackages = values;
						
						// The report id is taken from the spinner only when the printer row is
						// visible; otherwise it is 0 and no reportsid is written.
						if (layoutPrinter.getVisibility() == View.VISIBLE && spinPrinter != null && spinPrinter.getSelectedItemPosition() > -1) {
							((SOPPickSummary) mContext).Reportsid = Reportsids.get(spinPrinter.getSelectedItemPosition());
						} else {
							((SOPPickSummary) mContext).Reportsid = 0;
						}
						((SOPPickSummary) mContext).PackageSelectionComplete(1);
					}
				}
			});

			// Ticks or clears every row and sets the Ticked count to match. The mLoading guard
			// stops UpdateSelectAll's own setChecked call from wiping the user's individual ticks.
			chkPrintAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!mLoading) {
						if(isChecked) {
							for (int i = 0; i < packagesAdapter.CheckStates.size(); i++) {
								packagesAdapter.CheckStates.put(i, true);
							}
							packagesAdapter.Ticked = packagesAdapter.CheckStates.size();
						} else {
							for (int i = 0; i < packagesAdapter.CheckStates.size(); i++) {
								packagesAdapter.CheckStates.put(i, false);
							}
							packagesAdapter.Ticked = 0;
						}
						packagesAdapter.notifyDataSetChanged();
					}
				}
			});

			builder.setView(view);
			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
			return builder.create();
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.txt_package_ref) {
				((Integer) v.getTag()).intValue();
			}
		}

		/**
		 * The dialog reference must be set before LoadPrinters, because LoadList finds the list
		 * view through it.
		 */
		@Override
		public void onStart() {
			super.onStart();
			dialog = (AlertDialog) getDialog();
			LoadPrinters();
		}

		@Override
        public void onPause() {
            super.onPause();
        }
		
		private void LoadPrinters() {
			Thread workerThread = new Thread(null, LoadPrinters, "LoadPrinters");
		    workerThread.start();
		}

		/**
		 * Loads printers on a background thread, then builds the package list and printer spinner
		 * on the UI thread.
		 */
		private Runnable LoadPrinters = new Runnable() {
			@Override
			public void run() {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar1.setVisibility(View.VISIBLE);
					}
				});
				int i = 0;
				WebService ws = new WebService();
				NodeList reports;
				Reportsids = new ArrayList<Integer>();
				Printers = new ArrayList<String>();
				// Takes report type 1431 for the company or 0 and the depot or blank. Company- and
				// depot-specific rows come first, then the current user's rows.
				String query = "SELECT reportsid, default_printer FROM reports WHERE company IN (0, " + Common.DBInt(Common.getCompany()) + ") AND depot IN ('', " + Common.DBStr(Common.getDepot()) + ") AND type = 1431 ORDER BY company DESC, depot DESC, " + "CASE WHEN usernum = " + Common.DBInt(Common.getUsernum()) + " THEN 0 ELSE 1 END";
				if (ws.checkStatus(((SOPPickSummary) mContext).mURL, ((SOPPickSummary) mContext).mDSN).equals("0")) {											
					reports = ws.runSQL(((SOPPickSummary) mContext).mURL, ((SOPPickSummary) mContext).mDSN, query);
					for (i = 0; reports != null && i < reports.getLength(); i++) {
						Node pData = reports.item(i);
						if (pData.getNodeType() == Node.ELEMENT_NODE) {
							Element report = (Element) pData;
							int reportsid = Common.ToInteger(ws.GetNode(report,"reportsid"));
							String printer = ws.GetNode(report,"default_printer");
							// The first report seen for each printer name is kept and blank names
							// are skipped. Reportsids and Printers stay parallel and are indexed
							// by spinner position.
							if (!Printers.contains(printer) && !printer.equals("")) {
								Reportsids.add(reportsid);
								Printers.add(printer);
							}
						}
					}
				}
				if (mContext != null) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The package list is built here, after the printer query, so the
							// dialog reference from onStart is in place.
							LoadList();
							// The printer row is shown only with at least one printer and a build
							// version of 186.003 or later.
							if (Printers.size() > 0 && Common.getBuildVersion() >= 186.003) {
								setCombo();
								layoutPrinter.setVisibility(View.VISIBLE);
							} else {
								layoutPrinter.setVisibility(View.GONE);
							}
							progressBar1.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		};
		
		/**
		 * Fills the spinner with printer names.
		 */
		private void setCombo() {
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, Printers);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
			spinPrinter.setAdapter(spinnerArrayAdapter);
			if (Printers.size() > 0) {
				// Reselects the last report used, if it is still in the list; otherwise the first
				// printer.
				if (Common.getLastReportsid() > 0 && Reportsids.contains(Common.getLastReportsid())) {
					spinPrinter.setSelection(Reportsids.indexOf(Common.getLastReportsid()));
				} else {
					spinPrinter.setSelection(0);
				}
			}
		}
		
		/**
		 * The dialog is passed to the adapter both as context holder and as click listener.
		 */
		private void LoadList() { 
			packagesAdapter = new SOPCompletePackagesItemAdapter(mContext, R.layout.listview_complete_package_row, ActivePackages, this, this);
			ListView packageList = (ListView)dialog.findViewById(R.id.listview_complete_packages);
			packageList.setEmptyView(dialog.findViewById(R.id.empty_list_item));
            packageList.setItemsCanFocus(true);
			packageList.setAdapter(packagesAdapter);

			packageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					Pkg = ActivePackages.get(position);
				}
			});
			// Leaves mLoading false so Ok and select-all respond.
			mLoading = false;
		}

		/**
		 * Keeps the select-all box in step with the ticked rows, for example 3 of 3 ticked checks
		 * it. mLoading stops its listener from changing the rows.
		 */
		public void UpdateSelectAll() {
			mLoading = true;
			if (packagesAdapter.Ticked == packagesAdapter.CheckStates.size()) {
				chkPrintAll.setChecked(true);
			} else {
				chkPrintAll.setChecked(false);
			}
			mLoading = false;
		}
	}

	/**
	 * Receives 0 from Cancel and 1 from Ok in the package dialog.
	 */
	private void PackageSelectionComplete(int update) {
		// Any ticked package on Ok triggers the database update. With nothing ticked, only a
		// completing selection moves on, and a print-only selection just stays on the summary.
		if (!CheckedPackages.equals("") && update == 1) {
			//need to update packages
			UpdatePackages();
		} else if (update != 0 && CompleteChecked) {
			if (mConfirmDelivery || db.getCompanySerial(Common.getCompany()) == 1154) {
				openSopPickConfirmOrder();
			} else {
				Intent returnIntent = new Intent();
				returnIntent.putParcelableArrayListExtra("Sopheads", SelectedOrders);
				returnIntent.putParcelableArrayListExtra("ProcessedSopdet", ProcessedSopdet);
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		}
	}

	/**
	 * Interrupts any running task and starts the package update on the worker thread.
	 */
	private void UpdatePackages() {
		Common.InterruptThread(worker);
		worker = new Thread(null, Update, "Listen");
		worker.start();
	}

	/**
	 * Any exception while building or running the SQL is swallowed, and the UI step still runs.
	 */
	private Runnable Update = new Runnable()
	{
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			WebService ws = new WebService();
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				try {
					// Completing sets adesheadid to -1; when labels are also printed, a comma
					// joins the two SET parts.
					String query = "SELECT TRUE; UPDATE soppackagehead SET ";
					if (CompleteChecked) {
						query = "SELECT TRUE; UPDATE soppackagehead SET " +
						" adesheadid = -1";
						if (PrintChecked) {
							query += ", ";
						}
					}
					if (PrintChecked) {
						// Sets bit 2 of label_printed once; for example 1 becomes 3, and 3 stays
						// 3.
						query += " label_printed = CASE WHEN (label_printed & 2) = 0 THEN label_printed + 2 ELSE label_printed END";
					}
					query += " WHERE soppackageheadid IN (" + CheckedPackages + ");";
					// Box labels set detail rows to 2, except rows already at 3. A chosen report
					// is also written and saved as the last one, so setCombo reselects it next
					// time.
					if (PrintBoxes) {
						query += " UPDATE soppackagedet SET label_printed = 2";
						if (Reportsid > 0) {
							Common.setLastReportsid(Reportsid);
							query += ", reportsid = " + Common.DBInt(Reportsid);
						}
						query += " WHERE soppackageheadid IN (" + CheckedPackages + ") AND label_printed <> 3;";
					}
					// All statements go to the server as one request.
					ws.runSQL(mURL, mDSN, query);
				} catch (Exception e) {}
			}


			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar1.setVisibility(View.INVISIBLE);
					// Only completing moves on to the confirm activity or the caller; printing
					// alone leaves the summary open.
					if (CompleteChecked) {
						if (mConfirmDelivery || db.getCompanySerial(Common.getCompany()) == 1154) {
							openSopPickConfirmOrder();
						} else {
							Intent returnIntent = new Intent();
							returnIntent.putParcelableArrayListExtra("Sopheads", SelectedOrders);
							returnIntent.putParcelableArrayListExtra("ProcessedSopdet", ProcessedSopdet);
							setResult(RESULT_CANCELED, returnIntent);
							finish();
						}
					}
				}
			});
		}
	};
		
	/**
	 * Collects the order numbers and opens one reason dialog per order. With no selected orders
	 * nothing opens and EndPicking is not reached.
	 */
	private void showReasons() {
		ArrayList<String> orders = new ArrayList<String>();
		for (int x = 0; x < SelectedOrders.size(); x++) {
			orders.add(SelectedOrders.get(x).getSalesOrder());
		}

		// The chain starts at the first order.
		if (orders.size() > 0) {
			selectReason(0, orders);
		}
	}

	/**
	 * Positions past the end close the chain. For example, with 3 orders dialogs open for 0, 1 and
	 * 2, and position 3 calls EndPicking.
	 */
	private void selectReason(int position, ArrayList<String> orders) {
		if (position > -1 && position < orders.size()) {
			DialogShowReasons dlg = DialogShowReasons.newInstance(orders.get(position), mURL, mDSN, position, orders);
			dlg.setCancelable(false);
			dlg.show(getFragmentManager(), "dialog");
		} else {
			EndPicking();
		}
	}

	/**
	 * Asks for a discrepancy reason for one order, logs it and opens the dialog for the next
	 * order.
	 */
	public static class DialogShowReasons extends DialogFragment {

		private static String SalesOrder = "", mURL = "", mDSN = "";
		Context mContext;
		Database db;
		AlertDialog dialog;
		private Spinner spinReason;
		private TextView txtSalesOrder;
		private List<String> list1 = new ArrayList<String>();
		private ArrayList<StructCombo> StructCombo = new ArrayList<StructCombo>();
		ProgressBar progressBar1;
		private static ArrayList<String> Orders = new ArrayList<String>();
		private static int Position = 0;
		
		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);
			mContext = activity;
		}

		/**
		 * Order, server, position and list are kept in static fields that the dialog reads when it
		 * is built.
		 */
		static DialogShowReasons newInstance(String order, String currentURL, String currentDSN, int position, ArrayList<String> list) {
			DialogShowReasons mDlg = new DialogShowReasons();
			SalesOrder = order;
			mURL = currentURL;
			mDSN = currentDSN;
			Position = position;
			Orders = list;
			mDlg.setArguments(new Bundle());
			return mDlg;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_sop_picking_reason, null);
			spinReason = (Spinner) view.findViewById(R.id.spinner_reason);
			txtSalesOrder = (TextView) view.findViewById(R.id.txt_sales_order);
			txtSalesOrder.setText(SalesOrder);
			db = new Database(mContext);
			builder.setTitle("Select Reason");
			// Starts logging the chosen reason, then advances to the next order.
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					LogReason();
					((SOPPickSummary) getActivity()).selectReason(Position + 1, Orders);
					dialog.cancel();
				}
			});
			// Cancel closes without advancing, so the chain stops and picking does not end.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setView(view);
			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
			LoadReasons();
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();
			dialog = (AlertDialog) getDialog();	
		}

		@Override
        public void onPause() {
            super.onPause();
        }

		/**
		 * Reasons come from the local combo list 239 for the current company; the first is
		 * preselected when any exist.
		 */
		private void LoadReasons() {
			list1.clear();
			// The result is cast to an ArrayList of StructCombo.
			StructCombo = (ArrayList<StructCombo>) db.getAllCombos(239, Common.getCompany());
			for (int i = 0; i < StructCombo.size(); i++){ 
				list1.add(StructCombo.get(i).getComboText());
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, list1);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
			spinReason.setAdapter(adapter); 
			if (list1.size() > 0) {
				spinReason.setSelection(0);
			}
		}

		private void LogReason() {
			Thread worker = new Thread(null, LogReason, "Listen");
			worker.start();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (db != null) db.closeDB();
		}

		/**
		 * Nothing is logged when no reason is selected or the service status check fails.
		 */
		private Runnable LogReason = new Runnable() {
			public void run() {
				String Reason = "";
				WebService ws = new WebService();
				if (spinReason.getSelectedItem() != null) {
					Reason = spinReason.getSelectedItem().toString();
					if (ws.checkStatus(mURL, mDSN).equals("0")) {
						// Writes code 21 for the order with the text "Discrepancy check  Reason: "
						// plus the reason; the two parts leave a double space.
						ws.SyslogCreate(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 21, txtSalesOrder.getText().toString(), "Discrepancy check " + " Reason: " + Reason);
					}
				}
			}
		};
	}
	
	/**
	 * For each order, works out whether it is complete, held for QC or still needs picking. It
	 * stores the result on the order and its totes, then shows the tote summary.
	 */
	private void showToteSummary() {
        for (int i = 0; i < SelectedOrders.size(); i++) {
        	ArrayList<String> locations = new ArrayList<String>();
        	ArrayList<String> pendingLocations = new ArrayList<String>();
        	boolean mComplete = true;

            ArrayList<Integer> skippedIds = new ArrayList<Integer>();
            boolean mPacked = false;
            // Earlier skipped allocation ids come as a comma list; entries that do not convert to
            // a positive number are ignored.
            String tmpSkippedSopaloc = SelectedOrders.get(i).getSkippedSopaloc();
            String[] SkippedSopalocids = tmpSkippedSopaloc.split(",");
            for (String Alocid : SkippedSopalocids) {
            	if (Common.ToInteger(Alocid) > 0) {
            		skippedIds.add(Common.ToInteger(Alocid));	
            	}
            }
        	
			// Only this order's lines are considered.
			for (int x = 0; x < ProcessedSopdet.size(); x++) {
				if (ProcessedSopdet.get(x).getSalesOrder().equals(SelectedOrders.get(i).getSalesOrder())) {
					// A line with quantity still outstanding adds its location and makes the order
					// incomplete.
					if (ProcessedSopdet.get(x).getQty() - ProcessedSopdet.get(x).getTotalQtyPick() != 0) {
						if (!locations.contains(ProcessedSopdet.get(x).getLocation())) {
							locations.add(ProcessedSopdet.get(x).getLocation());
						}
						// A short line with a skip reason is recorded as skipped and marks the
						// order as packed for QC.
						if (!ProcessedSopdet.get(x).getSkipReason().equals("")) {
	                		skippedIds.add(ProcessedSopdet.get(x).getSopAlocID());	
	                		mComplete = false;
	                		mPacked = true;
	                	} else {
							mComplete = false;
	                	}
					} else {
		            	// A fully picked line clears its allocation from the skipped list.
		            	// Integer.valueOf makes this remove by value, not by index.
		            	if (ProcessedSopdet.get(x).getSopAlocID() > 0) {
		            		skippedIds.remove(Integer.valueOf(ProcessedSopdet.get(x).getSopAlocID()));	
		            	}
	                }
				}
			}
			
        	// Any pending line for the order adds its location and makes the order incomplete.
        	if (PendingSopdet != null && PendingSopdet.size() > 0) {
				for (int x = 0; x < PendingSopdet.size(); x++) {
					if (PendingSopdet.get(x).getSalesOrder().equals(SelectedOrders.get(i).getSalesOrder())) {
						if (!pendingLocations.contains(PendingSopdet.get(x).getLocation())) {
							pendingLocations.add(PendingSopdet.get(x).getLocation());
						}
						mComplete = false;
					}
				}
        	}
			
        	// Any skipped allocation left, old or new, makes the order incomplete and packed.
        	if (skippedIds.size() > 0) {
        		mComplete = false;
        		mPacked = true;
        	}
        	
			// Part-picked is 0 for complete, 2 for packed with no pending locations, and 1
			// otherwise.
			if (mComplete) {
				SelectedOrders.get(i).setPartPicked(0);
			} else {
				if (mPacked && pendingLocations.size() == 0) {
					SelectedOrders.get(i).setPartPicked(2);
				} else {
					SelectedOrders.get(i).setPartPicked(1);
				}
			}
			// Stores the skipped ids back, for example [101, 205] becomes "101,205".
			SelectedOrders.get(i).setSkippedSopaloc(TextUtils.join(",", skippedIds));
			
			// Sorting makes the first location the alphabetically lowest one.
			Collections.sort(locations);
			Collections.sort(pendingLocations);
			
			// Tote status is Despatch, QC, the first pending location, or the first outstanding
			// location. For example, short lines at "L2" and "L1" with no skip reasons give "L1".
			for (int x = 0; x < Totes.size(); x++) {
				if (Totes.get(x).getSalesOrder().equals(SelectedOrders.get(i).getSalesOrder())) {
					if(mComplete) {
						Totes.get(x).setStatus("Despatch");
					} else {
						if (mPacked && pendingLocations.size() == 0) {
							Totes.get(x).setStatus("QC");
						} else {
							if (pendingLocations.size() > 0) {
								Totes.get(x).setStatus(pendingLocations.get(0));
							} else {
								Totes.get(x).setStatus(locations.get(0));
							}
						}
					}
				}
			}
        }

        // Ok in this dialog calls EndPicking; Cancel returns to the summary.
        DialogShowToteSummary dlg = DialogShowToteSummary.newInstance(mURL, mDSN, Totes);
        dlg.setCancelable(false);
        dlg.show(getFragmentManager(), "dialog");
    }
	
	/**
	 * Lists the totes with their new statuses; Ok ends picking through the activity's EndPicking.
	 */
	public static class DialogShowToteSummary extends DialogFragment {

		private static String mURL = "", mDSN = "";
		Context mContext;
		Database db;
		AlertDialog dialog;
		ListView totesList;
		private static ArrayList<StructSOPPickingTote> StructTotes = new ArrayList<StructSOPPickingTote>();
		ProgressBar progressBar1;
		private SOPToteSummaryListItemAdapter toteAdapter;
		
		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);
			mContext = activity;
		}

		/**
		 * Stores the tote list and server details in static fields read when the dialog is built.
		 */
		static DialogShowToteSummary newInstance(String currentURL, String currentDSN, ArrayList<StructSOPPickingTote> Totes) {
			DialogShowToteSummary mDlg = new DialogShowToteSummary();
			StructTotes = Totes;
			mURL = currentURL;
			mDSN = currentDSN;
			mDlg.setArguments(new Bundle());
			return mDlg;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_sop_tote_summary, null);
			db = new Database(mContext);
			builder.setTitle("Tote Summary");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((SOPPickSummary) getActivity()).EndPicking();
					dialog.cancel();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setView(view);
			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
			totesList = (ListView)view.findViewById(R.id.listView_totes); 
			LoadTotes();
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();
			dialog = (AlertDialog) getDialog();	
		}

		@Override
        public void onPause() {
            super.onPause();
        }

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (db != null) db.closeDB();
		}

		/**
		 * Binds the tote list to the adapter; tapping a row does nothing.
		 */
		private void LoadTotes() {
			toteAdapter = new SOPToteSummaryListItemAdapter(mContext, R.layout.listview_sop_pick_tote_summary_row, StructTotes);
			totesList.setAdapter(toteAdapter);
			totesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				}
			});
		}
	}
}
