/*
 * Lets a picker enter or choose a sales order, checks it on the server against stop, allocation,
 * hold, priority and location rules, and shows its delivery details. It then locks the order and
 * opens SOPPickSuggested for picking. onCreate reads launch extras, company feature flags and
 * preferences into fields that the worker Runnables later splice into SQL sent through WebService.
 * Each network step runs on the single Thread held in t, marks itself busy with mLoading, and
 * posts its UI changes back with runOnUiThread. The normal order is getOrder, then
 * SOPPickPrecheck, then LockOrder, which opens the picking screen. When that screen returns,
 * onResume calls UnlockOrder, which saves notes and hold flags and clears the screen for the next
 * order.
 */
package com.evvotix.merlinwarehouse;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.evvotix.merlinwarehouse.able.BluetoothDeviceList;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Activity for one order at a time. Its fields are read and written both on the UI thread and on
 * the worker Runnables, so every network step goes through the shared thread handle t and the
 * mLoading flag. The nested dialog classes call back into it by casting their context to
 * SOPPickOrder, so they must be shown from this activity.
 */
public class SOPPickOrder extends Activity {
	EditText editOrder;
	LinearLayout layoutDelivery;
	LinearLayout layoutRoute;
	TextView txtAccount;
	TextView txtName;
	TextView txtAdd1;
	TextView txtAdd2;
	TextView txtCity;
	TextView txtCounty;
	TextView txtPostcode;
	TextView txtDueDate;
	TextView txtDelivery;
	TextView txtWeight;
	TextView txtQty;
	TextView txtWeightLabel;
	TextView txtQtyLabel;
	TextView txtRoute;
	ProgressBar progressBar1;
	private StructProfile Profile;
	private Database db;
	private String mURL;
	private String mDSN;
	private Integer mCompany;
	private String mDepot;
	/**
	 * Each worker Runnable sets this to true when it starts and back to false when it ends. The
	 * key listener and SOPPickPrecheck read it and refuse to start new work while it is true.
	 */
	boolean mLoading = false;
	/**
	 * Comma-joined delivery codes built from SelectedDelivery in onCreate. An empty string means
	 * no delivery filter; otherwise it goes into an IN clause in getOrder and is handed to the
	 * order list dialog.
	 */
	private String delCodes = "";
	private boolean summaryFirst = false;
	private boolean excSoftStop = false;
	/**
	 * The order currently on screen. A fresh StructSophead with sopheadid 0 means no order is
	 * loaded. getOrder replaces it on success, clearScreen resets it, and onActivityResult swaps
	 * in the copy returned by the picking screen.
	 */
	StructSophead Sophead;
	/**
	 * A one-element list that getOrder rebuilds for each accepted order. It is passed to
	 * SOPPickSuggested, and the list that screen returns replaces it.
	 */
	private ArrayList<StructSophead> SelectedOrders = new ArrayList<>();
	private boolean AllowNotes = false;
	private boolean SystemLogging = false;
	private boolean checkSOCFlag = false;
	private boolean WMSEnabled = false;
	/**
	 * WMS pick batch id and number returned by WMSPickBatch in LockOrder. A non-zero mBatchID
	 * makes onActivityResult run cleardownBatch after picking.
	 */
	private int mBatchID;
	private int mBatchNo;
	private boolean mOrderByWeight = false;
	private boolean ShowOrderNotes = false;
	private boolean ShowDelNotes = false;
	private boolean ShowPopUpNotes = false;
	private boolean mExcludeNegative = false;
	private String mExcludeSalesmen = "";
	/**
	 * Quoted, comma-separated list of excluded salesmen built from the exclude_salesman
	 * preference. It is used in a NOT IN filter and passed on to the list dialog.
	 */
	private String SalesmanList = "";
	private boolean mExcludeNSU = false;
	private boolean mExcludeOnHold = false;
	private boolean mHoldDespatch = false;
	private boolean mEnablePrinting = false;
	private boolean mPrintLabelBefore = false;
	private boolean mPrintLabelAfter = false;
	/**
	 * Delivery methods loaded from the local database by LoadDelMethods. printLabel searches it
	 * for the name that matches the order's delivery code.
	 */
	private ArrayList<StructDelivery> StructDelivery = new ArrayList<>();
	private boolean mDiscrepancyChecking = false;
	private boolean mPriorityPicking = false;
	private boolean mHideOrderList = false;
	private boolean mAutoLoadFirst = true;
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private SimpleDateFormat sdtf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	/**
	 * The one worker thread handle shared by every background step. Each starter calls
	 * Common.InterruptThread on the previous thread before replacing it.
	 */
	Thread t;
	private ArrayList<StructDelivery> SelectedDelivery;
	private TextView txtLocations;
	private TextView txtLocationsLabel;
	private LinearLayout layoutLocations;
	private boolean mPrintOnlyPickingList = false;
	private boolean mPriorityPickingEnabled = false;
	private boolean mDiscrepancyCheckingEnabled = false;
	private boolean mUseBinPickSequence = false;
	/**
	 * Last bin reported by the picking screen. It is handed to the order list dialog for the next
	 * order query.
	 */
	private String LastBin = "";
	/**
	 * When true, the next onResume skips its unlock or clear step; onResume then resets it. It is
	 * set after the list is opened from onCreate, so the first resume does not clear the screen
	 * and open the list a second time. It is also set when returning from the Bluetooth device
	 * picker.
	 */
	private boolean mNoRefresh = false;
	/**
	 * True only after LockOrder has locked the order and opened picking. onResume unlocks only
	 * while this is set, and UnlockOrder clears it before its thread starts, so a second resume
	 * does not unlock twice.
	 */
	private boolean mOrderLocked = false;
	private boolean mPickByLocationOrder = false;
	/**
	 * Location to pick from; 0 means no location restriction. When it is above 0, the lock call,
	 * the precheck count and the getOrder location rules are limited to it. getFeatures resets it
	 * to 0 when pick-by-location conflicts with discrepancy or priority picking.
	 */
	private int PickLocation = 0;
	/**
	 * Company serial from the local database. Particular values switch on extra rules in getOrder,
	 * SOPPickPrecheck and LockOrder.
	 */
	private int Serial = 0;
	private boolean mPickingLabels = false;
	private boolean mShowLocationDetails = false;
	private boolean mAmendNotes = false;
	private String mRouteheadids = "";
	private String mMarshallBin = "";
	/**
	 * Request codes that route results from the Bluetooth device list and the enable-Bluetooth
	 * prompt in onActivityResult. Code 1 is used for the picking screen.
	 */
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 100;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 200;
	private static final int REQUEST_ENABLE_BT = 300;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sop_pick_order);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			SelectedDelivery = extras.getParcelableArrayList("SelectedDelivery");
			mDiscrepancyChecking = extras.getBoolean("DiscrepancyChecking", false);
			mPriorityPicking = extras.getBoolean("PriorityPicking", false);
			PickLocation = extras.getInt("PickLocation", 0);
			mPickByLocationOrder = extras.getBoolean("LocationByOrder", false);
			mRouteheadids = extras.getString("Routeheadids", "");
			mMarshallBin = extras.getString("MarshallBin", "");
		}

		//Database Setup
		db = new Database(this);
		// The current profile supplies the web service URL and DSN used by every WebService call
		// in this activity and its dialogs.
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();

		// Must run before the printing block below, because mEnablePrinting is set here and gates
		// mPrintLabelBefore and mPrintLabelAfter. It also sees the extras just read, so it can
		// override mPickByLocationOrder and PickLocation.
		getFeatures();

		WMSEnabled = Common.isWMSEnabled();

		mBatchID=0;
		mBatchNo = 0;

		// Loads delivery names now, so printLabel can look them up without a database call on a
		// worker thread.
		LoadDelMethods();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		summaryFirst = prefs.getBoolean("summary_first", false);
		excSoftStop = prefs.getBoolean("exclude_soft_stop", false);
		AllowNotes = prefs.getBoolean("allow_picking_notes", false);
		mAmendNotes = prefs.getBoolean("allow_amend_notes",false);
		SystemLogging = prefs.getBoolean("system_logging", false);
		checkSOCFlag = prefs.getBoolean("check_soc_flag", false);
		ShowOrderNotes = prefs.getBoolean("show_order_notes", false);
		ShowDelNotes = prefs.getBoolean("show_del_notes", false);
		ShowPopUpNotes = prefs.getBoolean("show_pop_up_notes", false);
		mExcludeNegative = prefs.getBoolean("exclude_negative", false);
		mExcludeSalesmen = prefs.getString("exclude_salesman", "");
		mExcludeNSU = prefs.getBoolean("exclude_nsu", false);
		mExcludeOnHold = prefs.getBoolean("exclude_held_orders", false);
		mHideOrderList = prefs.getBoolean("hide_order_list", false);
		mAutoLoadFirst = prefs.getBoolean("auto_load_first_order", false);
		mPrintOnlyPickingList = prefs.getBoolean("print_only_picking_list", false);
		mShowLocationDetails = prefs.getBoolean("show_location_details", false);

		// Location details stay on only when the local database has locations for the current
		// company and depot, and the server build is in the same range that LockOrder and
		// UnlockOrder use for fn_sophead_lock. For example, 172.010 passes the first test and
		// 171.020 passes the second. 172.002 fails both (below 172.004 and above 172.0), so
		// location details are hidden.
		if (db.getLocationCount(Common.getCompany(), Common.getDepot()) == 0 || !((Common.getBuildVersion() >= 172.004) || (Common.getBuildVersion() >= 171.013 && Common.getBuildVersion()<=172.0))) {
			mShowLocationDetails = false;
		}

		//Location details
		layoutLocations = (LinearLayout) findViewById(R.id.layout_locations);
		txtLocations = (TextView) findViewById(R.id.txt_locations);
		txtLocationsLabel = (TextView) findViewById(R.id.txt_locations_label);

		if (mShowLocationDetails) {
			layoutLocations.setVisibility(View.VISIBLE);
			txtLocations.setText("");
		} else {
			layoutLocations.setVisibility(View.GONE);
		}

		// Tapping the locations label opens the locations dialog for the current order's
		// sopheadid, using this activity's URL, DSN and hold-despatch setting.
		txtLocationsLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Sophead != null) {
					DialogFragment frag = SOPPickLocationsDialog.newInstance(mURL, mDSN, Sophead.getSopheadid(), mHoldDespatch, false, "", false, false);
					frag.setCancelable(false);
					frag.show(getFragmentManager(), "dialog");
				}
			}
		});

		// Printing options
		Set<String> sett = prefs.getStringSet("picking_label_print", null);
		// picking_label_print is a multi-select preference. Each choice takes effect only when the
		// order labelling feature set mEnablePrinting.
		if (sett != null) {
			if (mEnablePrinting && sett.contains("before_picking")) {
				mPrintLabelBefore = true;
			}
			if (mEnablePrinting && sett.contains("after_picking")) {
				mPrintLabelAfter = true;
			}
		}

		// Joins the codes with commas but leaves none after the last one. For example, codes 3, 7
		// and 9 give "3,7,9", and one code 5 gives "5".
		if (SelectedDelivery != null && SelectedDelivery.size()>0) {
			for (int i = 0; i < SelectedDelivery.size(); i++) {
				if (i == (SelectedDelivery.size()-1)) {
					delCodes+=SelectedDelivery.get(i).getCode();
				} else {
					delCodes+=SelectedDelivery.get(i).getCode()+",";
				}
			}
		}

		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		txtAccount = (TextView) findViewById(R.id.txt_account);
		txtName = (TextView) findViewById(R.id.txt_del_name);
		txtAdd1 = (TextView) findViewById(R.id.txt_del_add1);
		txtAdd2 = (TextView) findViewById(R.id.txt_del_add2);
		txtCity = (TextView) findViewById(R.id.txt_del_city);
		txtCounty = (TextView) findViewById(R.id.txt_del_county);
		txtPostcode = (TextView) findViewById(R.id.txt_del_postcode);
		txtDueDate = (TextView) findViewById(R.id.txt_due_date);
		layoutDelivery = (LinearLayout) findViewById(R.id.layout_delivery);
		txtDelivery = (TextView) findViewById(R.id.txt_delivery);
		txtWeight = (TextView) findViewById(R.id.txt_weight);
		txtQty = (TextView) findViewById(R.id.txt_qty);
		txtWeightLabel = (TextView) findViewById(R.id.txt_weight_label);
		txtQtyLabel = (TextView) findViewById(R.id.txt_qty_label);
		layoutRoute = (LinearLayout) findViewById(R.id.layout_route);
		txtRoute = (TextView) findViewById(R.id.txt_route);

		// Weight and quantity are hidden unless order-by-weight is on. showRecord shows the labels
		// again when that feature is active.
		if (!mOrderByWeight) {
			txtWeight.setVisibility(View.GONE);
			txtQty.setVisibility(View.GONE);
			txtWeightLabel.setVisibility(View.GONE);
			txtQtyLabel.setVisibility(View.GONE);
		}

		// Each name is quoted by Common.DBStr before joining. For example, "AB,CD" becomes
		// DBStr("AB") + "," + DBStr("CD"), ready for the NOT IN clause.
		if (!mExcludeSalesmen.equals("")) {
			String sm[] = mExcludeSalesmen.split(",");
			for (int i = 0; i < sm.length; i++) {
				if (i == sm.length - 1) {
					SalesmanList = SalesmanList + Common.DBStr(sm[i]);
				} else {
					SalesmanList = SalesmanList + Common.DBStr(sm[i]) + ",";
				}
			}
		}

		editOrder = (EditText)findViewById(R.id.edit_sales_order);
		// On the key-down of Enter or Tab, the text is uppercased and the order loaded, unless a
		// load is already running. Returning true consumes the key, so Tab does not move focus.
		// The soft keyboard is hidden even when the field is empty.
		editOrder.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" or "tab" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB)
						&& event.getAction() == KeyEvent.ACTION_DOWN && !mLoading) {
					editOrder.setText(editOrder.getText().toString().toUpperCase());
					if (!editOrder.getText().toString().equals("") && !mLoading) {
						getOrder();
					}
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editOrder.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});

		// Starts with a blank order so every later check on getSopheadid sees 0 until an order is
		// loaded.
		Sophead = new StructSophead();
		editOrder.requestFocus();

		// Printer setup takes precedence: when label printing is on, the order list is not opened
		// here. In that case the first onResume clears the screen, and clearScreen opens the list
		// when auto-load is set.
		if (mPrintLabelBefore || mPrintLabelAfter) {
			printerConnect(true);
		} else if (mAutoLoadFirst) {
			ShowRemaining();
			mNoRefresh = true;
		}
	}
	@Override
	public void onResume() {
		super.onResume();

		// An order that is loaded and locked means the picking screen has just returned, so it is
		// unlocked; UnlockOrder also clears the screen. With no order loaded, the screen is
		// cleared. A loaded order that is not locked stays on screen untouched.
		if (!mNoRefresh) {
			if (Sophead != null && Sophead.getSopheadid() != 0) {
				if (mOrderLocked) {
					UnlockOrder();
				}
			} else {
				clearScreen();
			}

			editOrder.setEnabled(true);
			editOrder.requestFocus();
		}

		mNoRefresh = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_sop_pick_order, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

    	// The picking-note item is hidden unless picking notes or amending notes is allowed.
    	if (!AllowNotes && !mAmendNotes) {
    	    	menu.findItem(R.id.menu_order_note).setVisible(false);
    	}

    	if (!ShowDelNotes && !ShowOrderNotes) {
    	    	menu.findItem(R.id.menu_order_notes).setVisible(false);
    	}

    	// The view-notes item is also hidden when the current order has no notes of any enabled
    	// kind. showRecord calls invalidateOptionsMenu, so this check runs again for each loaded
    	// order.
    	if (Sophead != null) {
    		if (!ShowOrderNotes || Sophead.getOrderNotes().equals("")) {
    			if (!ShowDelNotes || Sophead.getDelNotes().equals("")) {
        	    	menu.findItem(R.id.menu_order_notes).setVisible(false);
    			}
    		}
    	}

    	// The connect-printer item only appears when labels print before or after picking.
    	if (mPrintLabelBefore || mPrintLabelAfter) {
	    	menu.findItem(R.id.menu_connect_printer).setVisible(true);
    	}

    	if (mHideOrderList) {
	    	menu.findItem(R.id.menu_order_list).setVisible(false);
    	}

    	return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	return true;
	    	case R.id.menu_order_list:
	    		ShowRemaining();
	            return true;
	    	case R.id.menu_order_note:
	    		// Does nothing until an order is loaded (sopheadid non-zero).
	    		if (Sophead.getSopheadid() != 0) {
	    			DialogFragment frag = DialogPickingNote.newInstance(Sophead);
	    			frag.show(getFragmentManager(), "dialog");
	    		}
	            return true;
	    	case R.id.menu_order_notes:
	    		if (Sophead.getSopheadid() != 0) {
	    			// Uses the same rule as the menu visibility check. The dialog is opened with
	    			// LockOrder false, so its OK button only closes it.
	    			if ((ShowOrderNotes && !Sophead.getOrderNotes().equals("")) || (ShowDelNotes && !Sophead.getDelNotes().equals(""))) {
	    				DialogFragment frag = DialogOrderNotes.newInstance(Sophead.getOrderNotes(), Sophead.getDelNotes(), false);
	    				frag.show(getFragmentManager(), "dialog");
	    			}
	    		}
	            return true;
	    	case R.id.menu_connect_printer:
				printerConnect(false);
	    		return true;
    		default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Some settings go through newInstance, which stores them in the dialog's static fields. The
     * rest are set on public instance fields before show, so they must be assigned before the
     * dialog builds its query.
     */
    private void ShowRemaining() {
        DialogFragment frag = DialogShowRemaining.newInstance(mHoldDespatch, mDiscrepancyChecking, mPriorityPicking, mPriorityPickingEnabled, mUseBinPickSequence, LastBin, mPickByLocationOrder, PickLocation, mRouteheadids, mMarshallBin);
        ((DialogShowRemaining)frag).deliveryCodes = delCodes;
        ((DialogShowRemaining)frag).SalesmanList = SalesmanList;
        ((DialogShowRemaining)frag).URL = mURL;
        ((DialogShowRemaining)frag).DSN = mDSN;
        frag.show(getFragmentManager(), "dialog");
    }

    /**
     * Sets capability flags from the company's active features in the local database. Each flag
     * only turns on here, because the fields start false.
     */
    private void getFeatures() {
		Serial = db.getCompanySerial(Common.getCompany());

		if (db.isFeatureActive(mCompany, 272)) { // SOP Order By Weight
			mOrderByWeight = true;
		}

		if (db.isFeatureActive(mCompany, 332)) { // SOP Hold on Despatch
			mHoldDespatch = true;
		}
		
		if (db.isFeatureActive(mCompany, 458)) { // SOP Bin Picking order
			mUseBinPickSequence = true;
		}

		if (db.isFeatureActive(mCompany, 468)) { // SOP Order Labelling
			mEnablePrinting = true;
		}

		if (db.isFeatureActive(mCompany, 469)) { // SOP Pick discrepancy checking
			mDiscrepancyCheckingEnabled = true;
		}

		if (db.isFeatureActive(mCompany, 470)) { // SOP Priority picking
			mPriorityPickingEnabled = true;
		}

		// Pick-by-location is dropped whenever discrepancy or priority picking was requested, and
		// the location falls back to 0 (no restriction).
		if (mPickByLocationOrder && (mDiscrepancyChecking || mPriorityPicking)) {
			mPickByLocationOrder = false;
			PickLocation = 0;
		}

		if (db.isFeatureActive(mCompany, 492)) { // SOP Sales order label printing
			mPickingLabels = true;
		}
	}

    /**
     * Edits the picking note for an order. The order is held in a static field set by newInstance,
     * not in the arguments bundle, so it is the object from the most recent call.
     */
    public static class DialogPickingNote extends DialogFragment {
    	Database db;
    	Thread t;
    	EditText editNote;
    	AlertDialog dialog;
    	static StructSophead Sophead;
    	Context mContext;
    	ProgressBar progressBar1;

    	@Override
    	public void onAttach(Context context) {
    		super.onAttach(context);
    		mContext = context;
    	}
    	
        static DialogPickingNote newInstance(StructSophead mSophead) {
        	DialogPickingNote f = new DialogPickingNote();
            Sophead = mSophead;
            Bundle args = new Bundle();
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((SOPPickOrder)mContext);
            View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_picking_note, null);
            dialog.setTitle("Picking Note");
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		dialog.cancel();
            	}
            });
            // OK writes the text into the activity's current order through updateSophead. Nothing
            // is sent to the server until UnlockOrder runs after picking.
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
                	saveRecord();
        			dialog.cancel();
            	}
            });
            dialog.setView(layout);

			progressBar1 = (ProgressBar) layout.findViewById(R.id.progressBar1);
			editNote = (EditText) layout.findViewById(R.id.edit_picking_note);

            db = new Database(mContext);
            return dialog.create();                
        }

        @Override
		public void onStart() {
			super.onStart();
			dialog = (AlertDialog) getDialog();
			// Prefills the note only for a real order (non-zero sopheadid).
			if (Sophead.getSopheadid() != 0) {
			    showRecord();
			}
		}

		private void showRecord() {
			editNote.setText(Sophead.getPickingNotes());
		}

	    private void saveRecord() {
			((SOPPickOrder)mContext).updateSophead(editNote.getText().toString());
	    }

        @Override
		public void onPause() {
	    	super.onPause();
	    }

        @Override
		public void onDestroy() {
	    	super.onDestroy();
	    	if (db != null) { db.closeDB(); }
	    }
    }

    /**
     * Shows order and delivery notes. When LockOrder is true, as when opened from the precheck, OK
     * continues on to lock the order. Dismissing the dialog any other way does not lock, because
     * only the OK handler calls LockOrder.
     */
    public static class DialogOrderNotes extends DialogFragment {
    	Database db;
    	Thread t;
    	TextView txtOrderNotes;
    	TextView txtDelNotes;
    	TextView editOrderNotes;
    	TextView editDelNotes;
    	AlertDialog dialog;
    	static String OrderNotes;
    	static String DelNotes;
    	static boolean LockOrder = false;
    	Context mContext;

    	@Override
    	public void onAttach(Context context) {
    		super.onAttach(context);
    		mContext = context;
    	}
    	
        static DialogOrderNotes newInstance(String mOrderNotes, String mDelNotes, boolean mLockOrder) {
        	DialogOrderNotes f = new DialogOrderNotes();
            OrderNotes = mOrderNotes;
            DelNotes = mDelNotes;
            LockOrder = mLockOrder;
            Bundle args = new Bundle();
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_order_notes, null);
            dialog.setTitle("Notes");

            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		if (LockOrder) {
            			((SOPPickOrder)mContext).LockOrder();
            		}
        			dialog.cancel();
            	}
            });
            dialog.setView(layout);

			txtOrderNotes = (TextView) layout.findViewById(R.id.txt_order_notes);
			txtDelNotes = (TextView) layout.findViewById(R.id.txt_del_notes);
			editOrderNotes = (TextView) layout.findViewById(R.id.edit_order_notes);
			editDelNotes = (TextView) layout.findViewById(R.id.edit_del_notes);

            db = new Database(mContext);
            return dialog.create();                
        }

        @Override
		public void onStart() {
			super.onStart();
			dialog = (AlertDialog) getDialog();
			showRecord();
		}

		private void showRecord() {
			// An empty note hides both its caption and its text, so only notes that have content
			// are shown.
			if (OrderNotes.equals("")) {
				txtOrderNotes.setVisibility(View.GONE);
				editOrderNotes.setVisibility(View.GONE);
			} else {
				editOrderNotes.setText(OrderNotes);
			}
			if (DelNotes.equals("")) {
				txtDelNotes.setVisibility(View.GONE);
				editDelNotes.setVisibility(View.GONE);
			} else {
				editDelNotes.setText(DelNotes);
			}
		}

        @Override
		public void onPause() {
	    	super.onPause();
	    }

        @Override
		public void onDestroy() {
	    	super.onDestroy();
	    	if (db != null) { db.closeDB(); }
	    }
    }

    /**
     * Lists remaining orders that can be picked, or picks the first one automatically. It reads
     * filters from preferences and static fields, builds the query through
     * Common.GetSalesOrderListQuery, and returns the chosen order number to the activity.
     */
    public static class DialogShowRemaining extends DialogFragment {
    	Context mContext;
    	Database db;
		AlertDialog dialog;
		ArrayList<StructSophead> StructSophead;
		StructSophead Sophead;
		private SOPPickOrderListItemAdapter adapter;
		public String URL;
		public String DSN;
		public String deliveryCodes;
		public String SalesmanList;
		private boolean excSoftStop = false;
		private String sortOrder = "";
		private boolean checkSOCFlag = false;
		private String dueDays = "";
		private boolean excludeNegative = false;
		private boolean excludeNSU = false;
		private boolean excludeOnHold = false;
		private boolean mAutoLoadFirst = false;
		private boolean mPrintOnlyPickingList = false;
		private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		private SimpleDateFormat sdtf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		private static boolean mHoldDespatch = false;
		private static boolean mDiscrepancyChecking = false;
		private static boolean mPriorityPicking = false;
		private boolean mPrioritiseCollections = false;
		private static boolean mPriorityPickingEnabled = false;
		Thread t;
		ProgressBar progressBar1;
		private int Serial = 0;
		private static boolean mUseBinPickSequence = false;
		private static String mLastBin = "";
		private static String mRouteheadids = "";
		private static String mMarshallBin = "";
		private static boolean mPickByLocationOrder = false;
		private static int mPickLocation = 0;
		private boolean OrderByRouteSequence = false;

    	@Override
    	public void onAttach(Context context) {
    		super.onAttach(context);
    		mContext = context;
    	}

		/**
		 * Settings are stored in static fields, so they apply to whichever instance builds its
		 * list next.
		 */
		static DialogShowRemaining newInstance(boolean holdDespatch, boolean mPickDiscrepancyChecking, boolean priorityPicking, boolean priorityPickingEnabled, boolean binPickSequence, String LastBin, boolean pickByLocationOrder, int PickLocation, String mRouteheadids, String marshallBin) {
    		DialogShowRemaining f = new DialogShowRemaining();

            Bundle args = new Bundle();
            f.setArguments(args);

            mHoldDespatch = holdDespatch;
            mDiscrepancyChecking = mPickDiscrepancyChecking;
            mPriorityPicking = priorityPicking;
            mPriorityPickingEnabled = priorityPickingEnabled;
            mUseBinPickSequence = binPickSequence;
            mLastBin = LastBin;
            mPickByLocationOrder = pickByLocationOrder;
            mPickLocation = PickLocation;
            DialogShowRemaining.mRouteheadids = mRouteheadids;
            mMarshallBin = marshallBin;
            
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((SOPPickOrder)mContext);
    		excSoftStop = prefs.getBoolean("exclude_soft_stop", false);
    		sortOrder = prefs.getString("list_sort_order", "");
    		checkSOCFlag = prefs.getBoolean("check_soc_flag", false);
    		excludeNegative = prefs.getBoolean("exclude_negative", false);
    		excludeNSU = prefs.getBoolean("exclude_nsu", false);
    		excludeOnHold = prefs.getBoolean("exclude_held_orders", false);
    		mPrintOnlyPickingList = prefs.getBoolean("print_only_picking_list", false);
    		mAutoLoadFirst = prefs.getBoolean("auto_load_first_order", false);
    		mPrioritiseCollections = prefs.getBoolean("select_orders_prioritise_collections", false);
    		dueDays = prefs.getString("number_days_orders", "");
    		Set<String> setDays = prefs.getStringSet("list_non_working_days", null);
    		OrderByRouteSequence = prefs.getBoolean("pick_route_sequence", false);
    		
			// With one to six non-working days set, the due-day window is pushed past them. The
			// cap of seven is needed because with every day excluded the loop would never end. For
			// example, with dueDays "1" on a Friday and {saturday, sunday}, the loop steps
			// Saturday to Sunday to Monday, giving "3". A parse failure, such as an empty dueDays,
			// resets it to "".
			if (setDays != null && setDays.size()>0 && setDays.size()<7) {
				try {
					Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.add(Calendar.DATE, Integer.parseInt(dueDays));
					int dd = Integer.parseInt(dueDays);
		
					while (setDays.contains(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).toLowerCase())) {
			    		c.add(Calendar.DATE, 1);
		    			dd++;
		    		}
					dueDays = String.valueOf(dd);
	    		} catch (Exception ex) {
	    			dueDays = "";
	    		}
			}    		

			// Only the company serial is needed here, so the database is closed right after
			// reading it.
			db = new Database(mContext);
			Serial = db.getCompanySerial(Common.getCompany());
			db.closeDB();
            View layout = LayoutInflater.from(mContext).inflate(R.layout.activity_sop_pick_order_list, null);
            // In auto-load mode the list and its header are hidden and the title says it is
            // searching. LoadList then chooses the first row itself.
            if (mAutoLoadFirst) {
				dialog.setTitle("Finding next order");
	            ListView listView1 = (ListView) layout.findViewById(R.id.listView1);
	            listView1.setVisibility(View.GONE);
	            LinearLayout layoutHeader = (LinearLayout) layout.findViewById(R.id.layout_list_header);
	            layoutHeader.setVisibility(View.GONE);
            } else {
				dialog.setTitle("Orders");
            }
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
        			dialog.cancel();
            	}
            });

            dialog.setView(layout);

			progressBar1 = (ProgressBar) layout.findViewById(R.id.progressBar1);

			// Loading starts while the dialog is still being built. LoadList later finds its views
			// through the dialog field, which onStart sets before the worker posts back.
			ListThread();

            return dialog.create();                
        }

        @Override
		public void onStart() {
			super.onStart();
			dialog = (AlertDialog) getDialog();
		}

        private void ListThread() {
			t = new Thread(null, LoadList, "Listen");
			t.start();
        }

	    /**
	     * Priority cutoff: the server value is appended to today's date, parsed as dd/MM/yyyy
	     * HH:mm, and compared with now. For example, a cutoff of "14:00" checked at 15:10 counts
	     * as passed. An empty value or a parse failure leaves the cutoff not passed.
	     */
	    private Runnable LoadList = new Runnable() {
	        public void run() {
				((Activity)mContext).runOnUiThread(new Runnable() {
	    	        public void run() {
	    				progressBar1.setVisibility(View.VISIBLE);
	    	        }
	    	    });

				StructSophead = new ArrayList<StructSophead>();

				boolean priorityCutoffPassed = false;

				if (mPriorityPickingEnabled) {
					WebService serv = new WebService();
					if (serv.checkStatus(((SOPPickOrder)mContext).getURL(), ((SOPPickOrder)mContext).getDSN()).equals("0")) {
						String cutoff = serv.SyscontrolGetValue(((SOPPickOrder)mContext).getURL(), ((SOPPickOrder)mContext).getDSN(), Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 264);
						if (!cutoff.equals("")) {
							try {
								Date d = new Date();
								Date ct = sdtf.parse(sdf.format(d) + " " + cutoff);
								if (d.getTime()>ct.getTime()) {
									priorityCutoffPassed = true;
								}
							} catch (Exception ex) {

							}
						}
					}
				}

	    		WebService serv = new WebService();
					String sql = Common.GetSalesOrderListQuery(((SOPPickOrder)mContext).getCompany(), ((SOPPickOrder)mContext).getDepot(), false, ((SOPPickOrder)mContext).WMSEnabled, excludeNegative, mDiscrepancyChecking, mHoldDespatch, excludeNSU, mPrintOnlyPickingList, deliveryCodes, SalesmanList, excSoftStop, excludeOnHold, dueDays, checkSOCFlag, false, mPickLocation, mPickByLocationOrder, mPriorityPicking, mPriorityPickingEnabled, priorityCutoffPassed, mPrioritiseCollections, Serial, mUseBinPickSequence, mAutoLoadFirst, mLastBin, sortOrder, 0, false, mRouteheadids, OrderByRouteSequence, mMarshallBin);

					// In priority-picking mode, once the cutoff has passed, no query runs and the
					// list stays empty.
					if (!mPriorityPicking || !priorityCutoffPassed) {
						if (serv.checkStatus(((SOPPickOrder)mContext).getURL(), ((SOPPickOrder)mContext).getDSN()).equals("0")) {
			                NodeList oNodeList = (NodeList) serv.runSQL(((SOPPickOrder)mContext).getURL(), ((SOPPickOrder)mContext).getDSN(), sql);

			                for ( int i = 0; oNodeList != null && i < oNodeList.getLength(); i++) {
								Node oNode = oNodeList.item(i);
								if ( oNode.getNodeType() == Node.ELEMENT_NODE) {
								    StructSophead Sophead = new StructSophead();
								    Element oElement = (Element)oNode;
								    Sophead.setSalesOrder(serv.GetNode(oElement, "sales_order"));
								    Sophead.setDelAccount(serv.GetNode(oElement, "del_account"));
								    Sophead.setDelName(serv.GetNode(oElement, "del_name"));
								    Sophead.setDueDate(serv.GetNode(oElement, "due_date"));
								    Sophead.setHHTFlag(Integer.parseInt(serv.GetNode(oElement, "hht_flag")));
								    StructSophead.add(Sophead);
			                   }
			                }
			            }
					}

					// Results are posted to the UI thread only while a context is attached.
					if (mContext!=null) {
						((Activity)mContext).runOnUiThread(new Runnable() {
							public void run() {
								LoadList();
								progressBar1.setVisibility(View.INVISIBLE);
							}
						});
					}
	        }
	    };

        /**
         * Fills the list from the rows just loaded. Tapping a row passes its order number to
         * setSalesOrder, which starts getOrder, and closes the dialog. In auto-load mode the first
         * row is taken at once. If there are no rows, the dialog stays open showing its empty
         * view.
         */
        private void LoadList() {
        	//populate listview with ArrayAdapter
        	adapter = new SOPPickOrderListItemAdapter(mContext, R.layout.listview_sop_pick_row, StructSophead);
			ListView listView1 = (ListView) dialog.findViewById(R.id.listView1);
			listView1.setEmptyView(dialog.findViewById(R.id.empty_list_item));
			listView1.setAdapter(adapter);

			// Attaching the on item click listener
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
	            	Sophead = StructSophead.get(position);
	            	((SOPPickOrder)mContext).setSalesOrder(Sophead.getSalesOrder());
					dialog.dismiss();
	            }
	        });

			if (mAutoLoadFirst) {
				if (StructSophead.size() > 0) {
					Sophead = StructSophead.get(0);
	            	((SOPPickOrder)mContext).setSalesOrder(Sophead.getSalesOrder());
					dialog.dismiss();
				}
			}
        }

        @Override
		public void onPause() {
	    	super.onPause();
	    }
    }
    
    /**
     * Copies the loaded order into the screen fields. Weight and quantity use "#0.00", so 12.5
     * shows as "12.50" and 0.456 as "0.46".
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
		DecimalFormat df = new DecimalFormat("#0.00");

		if (mOrderByWeight) {
			txtWeight.setText(df.format(Sophead.getTotalWeight()));
			txtQty.setText(df.format(Sophead.getTotalQty()));
			txtWeightLabel.setVisibility(View.VISIBLE);
			txtQtyLabel.setVisibility(View.VISIBLE);
		}

		if (Sophead.getDelivery().equals("")) {
			layoutDelivery.setVisibility(View.GONE);
		} else {
			layoutDelivery.setVisibility(View.VISIBLE);
			txtDelivery.setText(Sophead.getDelivery());
		}

		if (Sophead.getRouteName().equals("")) {
			layoutRoute.setVisibility(View.GONE);
		} else {
			layoutRoute.setVisibility(View.VISIBLE);
			txtRoute.setText(Sophead.getRouteName());
		}
		
		if (mShowLocationDetails) {
		    layoutLocations.setVisibility(View.VISIBLE);
			// Shows picked locations over total locations. For example, 3 of 5 locations with
			// picked quantity shows "3/5".
			txtLocations.setText(Sophead.getPickedLocations() + "/" + Sophead.getTotalLocations());
		} else {
		    layoutLocations.setVisibility(View.GONE);
		}
		
        // Re-runs onPrepareOptionsMenu so the notes items follow the new order.
        invalidateOptionsMenu();
    }

    /**
     * Drops the current order and blanks every field. With auto-load on, it also opens the list,
     * so each finished or rejected order leads straight to the next one.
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
		txtDelivery.setText("");
		layoutDelivery.setVisibility(View.GONE);
		txtWeight.setText("");
		txtQty.setText("");
		txtWeightLabel.setVisibility(View.INVISIBLE);
		txtQtyLabel.setVisibility(View.INVISIBLE);
		txtRoute.setText("");
		layoutRoute.setVisibility(View.GONE);
	    layoutLocations.setVisibility(View.GONE);
		
		if (mAutoLoadFirst) {
			ShowRemaining();
		}
    }

    private void setFieldsEnabled(boolean enabled) {
		txtAccount.setEnabled(enabled);
		txtName.setEnabled(enabled);
		txtAdd1.setEnabled(enabled);
		txtAdd2.setEnabled(enabled);
		txtCity.setEnabled(enabled);
		txtCounty.setEnabled(enabled);
		txtPostcode.setEnabled(enabled);
		txtDueDate.setEnabled(enabled);
		txtDelivery.setEnabled(enabled);
		txtRoute.setEnabled(enabled);
		if (mOrderByWeight) {
			txtWeight.setEnabled(enabled);
			txtQty.setEnabled(enabled);
			txtWeightLabel.setEnabled(enabled);
			txtQtyLabel.setEnabled(enabled);
		}
    }

    /**
     * Called by the order list dialog. It puts the chosen number into the order field, which
     * getOrder reads, before loading.
     */
    public void setSalesOrder(String order) {
    	editOrder.setText(order);
    	getOrder();
    }
    
    /**
     * Stores the note only on the local order. With amend notes on, it also replaces the order
     * notes. UnlockOrder writes the note to the server.
     */
    public void updateSophead(String order) {
    	Sophead.setPickingNotes(order);
    	if (mAmendNotes) {
    	    Sophead.setOrderNotes(order);
    	}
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
     * Interrupts any running step, then loads the order typed in editOrder on a new worker thread.
     */
    private void getOrder() {
		Common.InterruptThread(t);
		t = new Thread(null, getOrder, "getStock");
		t.start();
    }

	private Runnable getOrder = new Runnable() {
        public void run() {
        	mLoading = true;

			SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
    				setFieldsEnabled(false);
    				progressBar1.setVisibility(View.VISIBLE);
    	        }
    	    });

	    	WebService serv = new WebService();

			String OrderNumber = editOrder.getText().toString();
			// Fetches one row with the order's address, the invoice and delivery customers' stop
			// flags, notes, hold and type flags, and the first character of fn_despatchprecheck as
			// soc_check. priority_cutoff is today's date with a trailing space, followed by the
			// server's cutoff value, so it matches sdtf when parsed later.
			String sql = "SELECT sophead.sales_order,sophead.del_name,sophead.del_account,sophead.del_add1,sophead.del_add2," +
					"sophead.del_city,sophead.del_county,sophead.del_postcode , sophead.delivery_code," +
					"sophead.sopheadid,sophead.flag_lock," +
					"TO_CHAR(sophead.due_date,'YYYY-MM-DD') AS due_date,sophead.flag_stop," +
					"customer.stop_flag AS customer_stop_flag , dc.stop_flag AS del_customer_stop_flag ," +
					" sophead.order_notes, sophead.delivery_notes, sophead.flag_hold, sophead.hht_flag, sophead.flag_ordertype," +
					" COALESCE(delivery.name, '') AS delivery ," + 
					" CASE WHEN COALESCE(delivery.flag_collected, FALSE) = TRUE THEN 1 ELSE 0 END AS flag_collected ," + 
					" LEFT(fn_despatchprecheck(sophead.sopheadid), 1) as soc_check," + 
					" COALESCE(route.name, '') AS route_name, COALESCE(route.code, '') AS route_code ," +
					" COALESCE(x.total_weight, 0) AS total_weight, COALESCE(x.total_qty, 0) AS total_qty ," +
					" COALESCE(x.location_flag, 0) AS location_flag ," +
					" COALESCE(x.no_locations, 0) AS no_locations ," +
					" COALESCE(x.max_location, 0) AS max_location ," +
					" COALESCE(x.location_lines, 0) AS location_lines ," +
					" TO_CHAR(CURRENT_DATE, 'dd/mm/yyyy ') || syscontrolgetvalue(sophead.company," + Common.getUsernum() +", sophead.depot,'SOP',264) AS priority_cutoff";

			// The priority value adds the delivery method's priority flag to the count of lines in
			// priority locations. In discrepancy mode, or without the feature, it is always 0.
			if (mPriorityPickingEnabled && !mDiscrepancyChecking) {
				sql = sql + ", COALESCE(delivery.flag_priority_picking, 0) + COALESCE(x.priority_location, 0) AS priority";				
			} else {
				sql = sql + ", 0 AS priority";
			}

			// total_locations counts distinct locations of this order's lines that still have any
			// pick quantity; picked_locations counts those with qty_pick2 set. The bin comes from
			// the order line when it is NSU or the allocation bin is blank, and from the
			// allocation otherwise. The same rule is used in subquery x and in the precheck.
			if (mShowLocationDetails) {
				sql = sql + ", COALESCE((SELECT COUNT(DISTINCT(COALESCE(bins.locationid, 0))) FROM sopaloc " + 
						" INNER JOIN sopdet ON sopaloc.sopdetid=sopdet.sopdetid" + 
						" LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot " + 
						" LEFT OUTER JOIN location ON bins.locationid = location.locationid " +
						" WHERE sopdet.sopheadid = sophead.sopheadid AND sopaloc.flag_delete=0 AND sopdet.flag_direct='N'" + 
	                    " AND ((sopdet.flag_kit = 1 AND sopdet.order_line_link = 'B') OR (sopdet.flag_kit = 2 AND sopdet.order_line_link = 'C') OR sopdet.order_line_link NOT IN ('B','C'))" +
	                    " AND (sopaloc.qty_pick1 <> 0 OR sopaloc.qty_pick2 <> 0)), 0) AS total_locations";
				sql = sql + ", COALESCE((SELECT COUNT(DISTINCT(COALESCE(bins.locationid, 0))) FROM sopaloc " + 
						" INNER JOIN sopdet ON sopaloc.sopdetid=sopdet.sopdetid" + 
						" LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot " +
						" LEFT OUTER JOIN location ON bins.locationid = location.locationid " +
						" WHERE sopdet.sopheadid = sophead.sopheadid AND sopaloc.flag_delete=0 AND sopdet.flag_direct='N'" + 
	                    " AND ((sopdet.flag_kit = 1 AND sopdet.order_line_link = 'B') OR (sopdet.flag_kit = 2 AND sopdet.order_line_link = 'C') OR sopdet.order_line_link NOT IN ('B','C'))" +
	                    " AND sopaloc.qty_pick2 <> 0), 0) AS picked_locations";
			}

			// Subquery x totals this order's open allocation lines. Weight is qty_pick1 × weight /
			// uoi, summed and rounded to 2 places. For PickLocation 4 with lines in locations 4, 4
			// and 6, location_flag is 1, location_lines is 2 and no_locations is 2. max_location
			// drops to 0 once the server time is past 17:30.
			sql = sql + " FROM sophead INNER JOIN customer ON sophead.company=customer.company AND sophead.inv_account=customer.account" +
					" INNER JOIN customer dc ON sophead.company = dc.company AND sophead.del_account = dc.account" +
					" LEFT OUTER JOIN (SELECT sopaloc.company, sopaloc.sales_order, ROUND(SUM((sopaloc.qty_pick1 * sopdet.weight) / sopdet.uoi), 2) AS total_weight, SUM(sopaloc.qty_pick1) AS total_qty," +
					" SUM(CASE WHEN " + PickLocation + " = COALESCE(bins.locationid, 0) THEN 0 ELSE 1 END) AS location_flag," +
					" COUNT(DISTINCT(COALESCE(bins.locationid, 0))) AS no_locations," +
					" MAX(CASE WHEN '17:30'::TIME < CURRENT_TIME THEN 0 ELSE COALESCE(bins.locationid, 0) END) AS max_location," +
					" SUM(CASE WHEN " + PickLocation + " = COALESCE(bins.locationid, 0) THEN 1 ELSE 0 END) AS location_lines";
			if (mPriorityPickingEnabled && !mDiscrepancyChecking) {
				sql = sql + ", SUM(COALESCE(location.flag_priority_picking, 0)) AS priority_location";				
			} else {
				sql = sql + ", 0 AS priority_location";
			}
			sql = sql + " FROM sopaloc" +
					" INNER JOIN sopdet ON sopaloc.sopdetid=sopdet.sopdetid" +
					" INNER JOIN sophead ON sopdet.sopheadid = sophead.sopheadid" +
					" INNER JOIN stock ON sopdet.stockid = stock.stockid" + 
					" LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot" +
					" LEFT OUTER JOIN location ON bins.locationid = location.locationid " +
					" WHERE sopaloc.company=" + Common.getCompany() + " AND sopaloc.sales_order = " + Common.DBStr(OrderNumber) +
						" AND sopdet.flag_direct='N' AND sopaloc.pick_batch <= 0 AND sopaloc.flag_delete=0";

			// A line is pickable when qty_pick1 is above zero (excluding negatives) or non-zero.
			// The clause after this adds alternatives based on qty_pick2, and SOPPickPrecheck
			// repeats the same rule.
			if (mExcludeNegative) {
				sql = sql + " AND (sopaloc.qty_pick1>0";
			} else {
				sql = sql + " AND (sopaloc.qty_pick1<>0";
			}

			if (mDiscrepancyChecking) {
				sql = sql + " OR sopaloc.qty_pick2 <> 0)";
			} else if (mHoldDespatch) {
				// With hold-on-despatch, lines that already have qty_pick2 also count when
				// hht_flag has bit 4 or bit 8 set. For example, hht_flag 12 has both bits.
				sql = sql + " OR (sopaloc.qty_pick2 <> 0 AND ((sophead.hht_flag & 4) = 4 OR (sophead.hht_flag & 8) = 8)))";
			} else {
				sql = sql + ")";
			}

			if (mExcludeNSU) {
				sql = sql + " AND sopdet.flag_nsu = 0";
			}

			if (mPrintOnlyPickingList) {
				sql = sql + " AND sopaloc.flag_print_only_pick > 0";
			}

			// x is left-joined, so an order with no qualifying lines still returns a row, with
			// zero totals from COALESCE.
			sql = sql + " GROUP BY sopaloc.company, sopaloc.sales_order) x ON sophead.company = x.company AND sophead.sales_order = x.sales_order" +
					" LEFT OUTER JOIN routedet ON sophead.sales_order = routedet.sales_order AND sophead.sales_order_suffix = routedet.sales_order_suffix" +
					" LEFT OUTER JOIN routehead ON routedet.routeheadid = routehead.routeheadid" +
					" LEFT OUTER JOIN route ON routehead.code = route.code AND routehead.company = route.company" +
					" LEFT OUTER JOIN combo ON sophead.company = combo.company AND comboid = 200 AND sophead.flag_hold = combo.itemdata" +
					" LEFT OUTER JOIN delivery ON sophead.company = delivery.company AND sophead.delivery_code = delivery.code" +
					" WHERE sophead.company=" + String.valueOf(mCompany) + " AND sophead.order_type = 'O' AND sophead.sales_order=" + Common.DBStr(OrderNumber);

			if (!delCodes.equals("")) {
				sql=sql + " AND sophead.delivery_code IN (" + delCodes + ")";
			}
			if (!mRouteheadids.equals("")) {
				sql=sql + " AND routehead.routeheadid IN (" + mRouteheadids + ")";
			}
			if (!SalesmanList.equals("")) {
				sql=sql + " AND sophead.salesman NOT IN (" + SalesmanList + ")";
			}
			// With the discrepancy feature, discrepancy mode only accepts orders held as
			// PICKDISCREPANCY, and normal mode only accepts orders that are not.
			if (mDiscrepancyCheckingEnabled) {
				if (mDiscrepancyChecking) {
					sql=sql + " AND UPPER(COALESCE(combo.combo_value, '')) = 'PICKDISCREPANCY'";
				} else {
					sql=sql + " AND UPPER(COALESCE(combo.combo_value, '')) <> 'PICKDISCREPANCY'";
				}
			}

			// Order numbers are matched by equality, so at most one row is read.
			sql = sql + " LIMIT 1;";
	    	
	    	if (serv.checkStatus(mURL, mDSN).equals("0")) {
	             NodeList oNodeList = (NodeList) serv.runSQL(mURL, mDSN, sql);

	             boolean found = false;
	             String message = "";

	             if (oNodeList != null) {
		             for ( int i = 0; i < oNodeList.getLength(); i++) {
						Node oNode = oNodeList.item(i);
						if ( oNode.getNodeType() == Node.ELEMENT_NODE) {
							Element oElement = (Element)oNode;
							int cus_stop = Integer.parseInt(serv.GetNode(oElement, "customer_stop_flag"));
							int del_cus_stop = Integer.parseInt(serv.GetNode(oElement, "del_customer_stop_flag"));
							int fl_stop = Integer.parseInt(serv.GetNode(oElement, "flag_stop"));
							String soc_check = serv.GetNode(oElement, "soc_check");
							String flag_hold = serv.GetNode(oElement, "flag_hold");
							int flag_priority = Integer.parseInt(serv.GetNode(oElement, "priority"));

							int flag_locationPick = Integer.parseInt(serv.GetNode(oElement, "location_flag"));
							int noLocations = Integer.parseInt(serv.GetNode(oElement, "no_locations"));
							int maxLocation = Integer.parseInt(serv.GetNode(oElement, "max_location"));
							int locationLines = Integer.parseInt(serv.GetNode(oElement, "location_lines"));

							int orderType = Integer.parseInt(serv.GetNode(oElement, "flag_ordertype"));
							int collect = Common.ToInteger(serv.GetNode(oElement, "flag_collected"));

							// Priority cutoff from the row. If the cutoff setting is empty, the
							// string is only the date and a space, parsing fails, and the cutoff
							// stays not passed.
							boolean priorityCutoffPassed = false;

							if (mPriorityPickingEnabled) {
								String cutoffTime = serv.GetNode(oElement, "priority_cutoff");
								if (!cutoffTime.equals("")) {
									try {
										Date ct = sdtf.parse(cutoffTime);
										Date d = new Date();
										if (d.getTime()>ct.getTime()) {
											priorityCutoffPassed = true;
										}
									} catch (Exception ex) {

									}
								}
							}

							// Rules are checked in order, and the first one that fails sets the
							// message. For the stop rule, both customers' stop flags must be below
							// 2, and with excSoftStop neither may be 1; a non-zero order flag_stop
							// overrides this. For example, flags 1 and 0 with excSoftStop on give
							// "Customer on stop" unless flag_stop is set.
							if (orderType == 2) {
								message = "Plant hire order";
							} else if ((cus_stop < 2 && del_cus_stop < 2 && ((cus_stop != 1 && del_cus_stop != 1) || !excSoftStop)) || fl_stop != 0) {
								// With SOC checking on, a precheck result of "2" rejects the
								// order.
								if (!checkSOCFlag || !soc_check.equals("2")) {
									// Held orders are rejected only when excluding held orders,
									// and never in discrepancy mode.
									if (!mExcludeOnHold || flag_hold.equals("0") || mDiscrepancyChecking) {
										// In priority mode only priority orders are accepted.
										// Outside priority mode, a priority order is refused until
										// its cutoff has passed.
										if (!mPriorityPicking || flag_priority != 0) {
											if (mPriorityPicking && priorityCutoffPassed && flag_priority > 0) {
												message = "Priority cut off time has passed";
											} else if (!priorityCutoffPassed && flag_priority > 0 && !mPriorityPicking) {
												message = "Priority order";
											} else {
												// For that serial, with no location chosen and
												// outside priority and discrepancy modes, a
												// non-collection order whose lines all sit in one
												// non-zero location must be picked by location
												// instead.
												if (Serial == 1053 && PickLocation == 0 && maxLocation > 0 && noLocations == 1 && !mPriorityPicking && !mDiscrepancyChecking && collect == 0) {
													message = "Order to be picked by location";
												} else if (mPickByLocationOrder && PickLocation > 0 && flag_locationPick > 0) {
													message = "Order is allocated to a different location";
												} else if (PickLocation > 0 && locationLines == 0) {
													message = "No lines in this location";
												} else {
													// The order is built only when every rule passes. An
													// empty message then means success.
													Sophead = new StructSophead();
													Sophead.setSalesOrder(serv.GetNode(oElement, "sales_order"));
													Sophead.setDelAccount(serv.GetNode(oElement, "del_account"));
													Sophead.setDelName(serv.GetNode(oElement, "del_name"));
													Sophead.setDelAdd1(serv.GetNode(oElement, "del_add1"));
													Sophead.setDelAdd2(serv.GetNode(oElement, "del_add2"));
													Sophead.setDelCity(serv.GetNode(oElement, "del_city"));
													Sophead.setDelCounty(serv.GetNode(oElement, "del_county"));
													Sophead.setDelPostcode(serv.GetNode(oElement, "del_postcode"));
													Sophead.setDeliveryCode(Integer.parseInt(serv.GetNode(oElement, "delivery_code")));
													Sophead.setSopheadid(Integer.parseInt(serv.GetNode(oElement, "sopheadid")));
													Sophead.setRouteName(serv.GetNode(oElement, "route_name"));
													Sophead.setRouteCode(serv.GetNode(oElement, "route_code"));
													Sophead.setTotalWeight(Double.parseDouble(serv.GetNode(oElement, "total_weight")));
													Sophead.setTotalQty(Double.parseDouble(serv.GetNode(oElement, "total_qty")));
													Sophead.setOrderNotes(serv.GetNode(oElement, "order_notes"));
													if (mAmendNotes) {
														Sophead.setPickingNotes(serv.GetNode(oElement, "order_notes"));                                        
													}
													Sophead.setDelNotes(serv.GetNode(oElement, "delivery_notes"));
													Sophead.setHHTFlag(Integer.parseInt(serv.GetNode(oElement, "hht_flag")));
													Sophead.setDelivery(serv.GetNode(oElement, "delivery"));

													if (mShowLocationDetails) {
														Sophead.setTotalLocations(Common.ToInteger(serv.GetNode(oElement, "total_locations")));
														Sophead.setPickedLocations(Common.ToInteger(serv.GetNode(oElement, "picked_locations")));
													}

													SelectedOrders = new ArrayList<StructSophead>();
													SelectedOrders.add(Sophead);
												}
											}
										} else {
											message = "Not a priority order";
										}
									} else {
										message = "Order is on hold";
									}
								} else {
									message = "Order is not fully allocated";
								}
							} else {
								message = "Customer on stop";
							}
							// found is true even for a rejected order, so a rejection shows its
							// own message instead of "Order not found".
							found = true;
						}
					 }
	             }
				
				if (!found) {
					SOPPickOrder.this.runOnUiThread(new Runnable() {
	        	        public void run() {
	    					clearScreen();
							editOrder.setEnabled(true);
		        			editOrder.requestFocus();
	    					Toast.makeText(getBaseContext(), "Order not found", Toast.LENGTH_LONG).show();;
	        	        }
	        	    });
				} else {
					if (!message.equals("")) {
						final String msg = message;
						SOPPickOrder.this.runOnUiThread(new Runnable() {
		        	        public void run() {
		    					clearScreen();
								editOrder.setEnabled(true);
			        			editOrder.requestFocus();
								Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
		        	        }
		        	    });
					} else {
						SOPPickOrder.this.runOnUiThread(new Runnable() {
		        	        public void run() {
		    					setFieldsEnabled(true);

								showRecord();
		        	        }
		        	    });
					}
				}
	            
	    	} else {
				// On a connection error the fields are re-enabled, and any order already on screen
				// is left in place.
				SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
    				setFieldsEnabled(true);
					Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
    	        }
    	    });
	    	}

			SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
    				progressBar1.setVisibility(View.INVISIBLE);
    	        }
    	    });

		mLoading = false;
        }
    };

    /**
     * Button handler for starting to pick. It needs a loaded order and no running step. For that
     * serial with labels before picking, a connected printer is required first.
     */
    public void SOPPickPrecheck(View view) {
    	if (Sophead.getSopheadid() != 0 && !mLoading) {
	    	if (Serial == 1053 && mPrintLabelBefore &&((MyApplication)getApplication()).getDevice() == null) {
	        	SOPPickOrder.this.runOnUiThread(new Runnable() {
	    	        public void run() {
	    	            AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickOrder.this);
	    	            builder.setTitle("No Printer Connected");
	    	            builder.setMessage("Connect printer before continuing");
	    	            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	                public void onClick(DialogInterface dialog, int id) {
	    	                    dialog.cancel();
	    	                }
	    	            });
	    	            builder.show();	
	    			}
	    	    });
	    	} else {
		        Common.InterruptThread(t);
		    	t = new Thread(null, SOPPickPrecheck, "SOPPickPrecheck");
		        t.start();
	    	}
    	}
    }
     
    /**
     * Counts the order's pickable lines in this depot, using the same quantity rules as getOrder.
     * It adds WMS status and batch checks, the print-only filter and PickLocation. A count of 0
     * clears the screen. Otherwise it shows pop-up notes, whose OK locks the order, or locks it
     * directly.
     */
    private Runnable SOPPickPrecheck = new Runnable() {
        public void run() {
        	mLoading = true;

			SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
    				setFieldsEnabled(false);
    				progressBar1.setVisibility(View.VISIBLE);
    	        }
    	    });

	    	WebService serv = new WebService();
			
	    	if (serv.checkStatus(mURL, mDSN).equals("0")) {
				String sql = "SELECT COUNT(sopaloc.sopalocid) AS count FROM sopaloc" +
						" INNER JOIN sopdet ON sopaloc.sopdetid = sopdet.sopdetid" +
						" INNER JOIN sophead ON sopdet.sopheadid = sophead.sopheadid" +
						" INNER JOIN stock ON sopdet.stockid = stock.stockid" +
						" LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot" +
						" WHERE sopaloc.company=" + String.valueOf(mCompany) + " AND sopaloc.depot=" + Common.DBStr(mDepot) +
						" AND sopdet.flag_direct='N' AND sopaloc.pick_batch <= 0 AND sopaloc.sales_order=" + Common.DBStr(Sophead.getSalesOrder());

				if (mExcludeNegative) {
					sql = sql + " AND (sopaloc.qty_pick1>0";
				} else {
					sql = sql + " AND (sopaloc.qty_pick1<>0";
				}

				if (mDiscrepancyChecking) {
					sql = sql + " OR sopaloc.qty_pick2 <> 0)";
				} else if (mHoldDespatch) {
					sql = sql + " OR (sopaloc.qty_pick2 <> 0 AND ((sophead.hht_flag & 4) = 4 OR (sophead.hht_flag & 8) = 8)))";
				} else {
					sql = sql + ")";
				}

				if (WMSEnabled) {
					sql = sql + " AND sopaloc.flag_status = 20 AND sopaloc.pick_batch = 0";
				}

				if (mPrintOnlyPickingList) {
					sql = sql + " AND sopaloc.flag_print_only_pick > 0";
				}

				if (PickLocation > 0) {
					sql = sql + " AND bins.locationid = " + PickLocation;
				}

	             NodeList oNodeList = (NodeList) serv.runSQL(mURL, mDSN, sql);

	             int Count = 0;

        	     // mLoading is reset inside this UI post because the early return skips the reset
        	     // at the end of the run.
        	     if (oNodeList == null) {
					SOPPickOrder.this.runOnUiThread(new Runnable() {
		        	        public void run() {
		    					Toast.makeText(getBaseContext(), "No data received - Please try again", Toast.LENGTH_LONG).show();
						        setFieldsEnabled(true);
				    			progressBar1.setVisibility(View.INVISIBLE);
		            			mLoading = false;
		        	        }
		        	    });

					return;
	    	     }

	             for ( int i = 0; i < oNodeList.getLength(); i++) {
					Node oNode = oNodeList.item(i);
					if ( oNode.getNodeType() == Node.ELEMENT_NODE) {
						Element oElement = (Element)oNode;
							Count = Integer.parseInt(serv.GetNode(oElement, "count"));
					 }
				 }
				
				if (Count == 0) {
					SOPPickOrder.this.runOnUiThread(new Runnable() {
	        	        public void run() {
	    					clearScreen();
	    					Toast.makeText(getBaseContext(), "No order lines to pick", Toast.LENGTH_LONG).show();;
	        	        }
	        	    });
				} else {
					SOPPickOrder.this.runOnUiThread(new Runnable() {
	        	        public void run() {
	    					setFieldsEnabled(true);
	        	            if (ShowPopUpNotes && ((ShowOrderNotes && !Sophead.getOrderNotes().equals("")) || (ShowDelNotes && !Sophead.getDelNotes().equals("")))) {
	        	    			DialogFragment frag = DialogOrderNotes.newInstance(Sophead.getOrderNotes(), Sophead.getDelNotes(), true);
	        	    			frag.show(getFragmentManager(), "dialog");
	        	            } else {
				    			LockOrder();
	        	            }
	        	        }
	        	    });
				}
	            
	    	} else {
				SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
					Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
    	        }
    	    });
	    	}

			SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
    				progressBar1.setVisibility(View.INVISIBLE);
    	        }
    	    });

			mLoading = false;
        }
    };
    
    /**
     * Interrupts the running step and locks the current order on a new worker thread.
     */
    private void LockOrder() {
        Common.InterruptThread(t);
    	t = new Thread(null, LockOrder, "LockOrder");
        t.start();
    }
     
    private Runnable LockOrder = new Runnable() {
        public void run() {
        	mLoading = true;

			SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
    				setFieldsEnabled(false);
    				progressBar1.setVisibility(View.VISIBLE);
    	        }
    	    });

	    	WebService serv = new WebService();
			
	    	if (serv.checkStatus(mURL, mDSN).equals("0")) {
    			// By default this only reads flag_lock. In the two cases below, fn_sophead_lock
    			// both checks and sets the lock: with location 0 for pick-by-location, or with
    			// PickLocation on the supported builds. updateNeeded marks that case, so the
    			// UPDATE below is skipped.
    			String sql = "SELECT sophead.flag_lock FROM sophead WHERE sophead.sopheadid=" + Sophead.getSopheadid() + " LIMIT 1;";

                boolean updateNeeded = false;

                if (mPickByLocationOrder) {
    				sql = "SELECT fn_sophead_lock(" + String.valueOf(mCompany) + ", " + Common.DBStr(mDepot) + ", " + Common.getUsernum() + ", " + Sophead.getSopheadid() + ", 0, TRUE) AS flag_lock;";     

    				updateNeeded = true;
    			} else if (Common.getBuildVersion() >= 172.004 || (Common.getBuildVersion() >= 171.013 && Common.getBuildVersion()<=172.0)) {
    				sql = "SELECT fn_sophead_lock(" + String.valueOf(mCompany) + ", " + Common.DBStr(mDepot) + ", " + Common.getUsernum() + ", " + Sophead.getSopheadid() + ", " + PickLocation + ", TRUE) AS flag_lock;";     

    				updateNeeded = true;
    			}

				String lock = "";

	             NodeList oNodeList = (NodeList) serv.runSQL(mURL, mDSN, sql);

				if (oNodeList != null) {
		             for ( int i = 0; i < oNodeList.getLength(); i++) {
						Node oNode = oNodeList.item(i);
						if ( oNode.getNodeType() == Node.ELEMENT_NODE) {
							Element oElement = (Element)oNode;
							lock = serv.GetNode(oElement, "flag_lock");
						}
					}
				} else {
					SOPPickOrder.this.runOnUiThread(new Runnable() {
	        	        public void run() {
	    					Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
	        	        }
	        	    });
				}
				
				if (oNodeList != null) {
	    			// "0" means the lock was free and is now taken. A positive value means another
	    			// user holds the order. Any other non-zero result leaves the order on screen
	    			// and does not open picking.
	    			if (!lock.equals("0")) {
						if (!lock.equals("") && Integer.parseInt(lock)>0) {
							SOPPickOrder.this.runOnUiThread(new Runnable() {
			        	        public void run() {
			    					clearScreen();
			    					Toast.makeText(getBaseContext(), "Order locked by another user", Toast.LENGTH_LONG).show();
			        	        }
			        	    });
						}
			    	} else {
                        if (!updateNeeded) {
        					sql = "SELECT 0 AS tmp; UPDATE sophead SET flag_lock=1 WHERE sopheadid=" + Sophead.getSopheadid() + "; SELECT 0 AS tmp;";

        					serv.runSQL(mURL, mDSN, sql);
                        }
						if (WMSEnabled) {
							mBatchID=0;
					     	mBatchNo = 0;
					     	WebService servwms = new WebService();
							if (servwms.checkStatus(mURL, mDSN).equals("0")) {
								// WMSPickBatch returns id and number separated by "~,~". For
								// example, "512~,~7" gives batch id 512 and number 7.
								String wmsBatch = servwms.WMSPickBatch(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "", "", 0, 20, String.valueOf(Sophead.getSopheadid()), "", "", "30/12/1899");
								String[] batchsplit = wmsBatch.split("~,~");
				              	mBatchID = Integer.valueOf(batchsplit[0]);
				            	mBatchNo = Integer.valueOf(batchsplit[1]);
							}
						}
						if (SystemLogging) {
							WebService servlog = new WebService();
							if (servlog.checkStatus(mURL, mDSN).equals("0")) {
								if (db.getCompanySerial(mCompany)== 1290) {
					    			//XML Webservice call
									servlog.LogoffDowntime(mURL, mDSN, mCompany, mDepot, Common.getUsernum(), "");
								}
								servlog.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "SOP", 49, Sophead.getSalesOrder(), "Picking started via Android");
							}
						}

						// Set before opening picking, so the onResume after picking unlocks the
						// order.
						mOrderLocked = true;
						SOPPickOrder.this.runOnUiThread(new Runnable() {
		        	        public void run() {
		    					setFieldsEnabled(true);
				    			openSopPickSuggested();
		        	        }
		        	    });
					}
				} else {
					SOPPickOrder.this.runOnUiThread(new Runnable() {
		        	        public void run() {
		    					setFieldsEnabled(true);
		        	        }
		        	    });
				}
	            
	    	} else {
				SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
					Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
    	        }
    	    });
	    	}

			SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
    				progressBar1.setVisibility(View.INVISIBLE);
    	        }
    	    });

		mLoading = false;
        }
    };

    /**
     * The flag is cleared on the UI thread before the worker starts, so a later onResume does not
     * start a second unlock.
     */
    private void UnlockOrder() {
        mOrderLocked = false;
        Common.InterruptThread(t);
    	t = new Thread(null, UnlockOrder, "LockOrder");
        t.start();
    }
     
    private Runnable UnlockOrder = new Runnable() {
        public void run() {
        	mLoading = true;

			SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
    				setFieldsEnabled(false);
    				progressBar1.setVisibility(View.VISIBLE);
    	        }
    	    });

	    	WebService serv = new WebService();
	    	
			// By default this clears flag_lock. It uses the same branch order as LockOrder,
			// replacing the UPDATE with fn_sophead_lock(..., FALSE) when that function took the
			// lock.
			String sql = "SELECT 0 AS tmp; UPDATE sophead SET flag_lock=0 WHERE sopheadid=" + Sophead.getSopheadid() + "; SELECT 0 AS tmp;";

			if (mPickByLocationOrder) {
				sql = "SELECT fn_sophead_lock(" + String.valueOf(mCompany) + ", " + Common.DBStr(mDepot) + ", " + Common.getUsernum() + ", " + Sophead.getSopheadid() + ", 0, FALSE) AS flag_lock;";
			} else if (Common.getBuildVersion() >= 172.004 || (Common.getBuildVersion() >= 171.013 && Common.getBuildVersion()<=172.0)) {
				sql = "SELECT fn_sophead_lock(" + String.valueOf(mCompany) + ", " + Common.DBStr(mDepot) + ", " + Common.getUsernum() + ", " + Sophead.getSopheadid() + ", " + PickLocation + ", FALSE) AS flag_lock;";
			}

			// With amend notes on, the note replaces order_notes. Otherwise it is put in front of
			// the existing notes: user 12 noting "short 2" gives "** User 12: short 2" followed by
			// the old notes.
			if (!Sophead.getPickingNotes().equals("")) {
                    if (mAmendNotes) {
	                     sql +="UPDATE sophead SET order_notes = " + Common.DBStr(Sophead.getPickingNotes()) + " WHERE sopheadid = " + Sophead.getSopheadid() + "; SELECT 0 AS tmp;";                       
                    } else {
	                     sql +="UPDATE sophead SET order_notes = '** User ' || " + Common.DBStr(Common.getUsernum() + ": " + Sophead.getPickingNotes()) + " || order_notes WHERE sopheadid = " + Sophead.getSopheadid() + "; SELECT 0 AS tmp;";
                    }
			}

			// Feature 224 puts a fully picked order on the PICKCHECK hold.
			if (db.isFeatureActive(mCompany, 224)) {
				if (Sophead.getPicked() == 1) {
					sql +="UPDATE sophead SET flag_hold = c.itemdata FROM combo c" +
							" WHERE sophead.company = c.company AND c.comboid = 200 AND c.combo_value = 'PICKCHECK'" +
							" AND sopheadid = " + Sophead.getSopheadid() + ";";
				}
			}

			// Statements run in the order they are appended. When both features apply, this hold
			// update runs last and wins. A part-picked order gets PICKHOLD in discrepancy mode and
			// PICKDISCREPANCY otherwise; any other order has its hold cleared to 0.
			if (mDiscrepancyCheckingEnabled) {
				//PICKDISCREPANCY
				if (Sophead.getPartPicked() == 1) {
					if (mDiscrepancyChecking) {
						sql +="UPDATE sophead SET flag_hold = c.itemdata FROM combo c" +
								" WHERE sophead.company = c.company AND c.comboid = 200 AND UPPER(c.combo_value) = 'PICKHOLD'" +
								" AND sopheadid = " + Sophead.getSopheadid() + ";";
					} else {
						sql +="UPDATE sophead SET flag_hold = c.itemdata FROM combo c" +
								" WHERE sophead.company = c.company AND c.comboid = 200 AND UPPER(c.combo_value) = 'PICKDISCREPANCY'" +
								" AND sopheadid = " + Sophead.getSopheadid() + ";";
					}
				} else {
					sql +="UPDATE sophead SET flag_hold = 0 WHERE sopheadid = " + Sophead.getSopheadid() + ";";
				}
			}

			// The after-picking label is printed before the server check, so it is sent even when
			// the updates below cannot run.
			if (mPrintLabelAfter) {
				printLabel(2);
			}
	    	
	    	if (serv.checkStatus(mURL, mDSN).equals("0")) {
	    		serv.runSQL(mURL, mDSN, sql);

				if (SystemLogging) {
					WebService servlog = new WebService();
					if (servlog.checkStatus(mURL, mDSN).equals("0")) {
						servlog.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "SOP", 49, Sophead.getSalesOrder(), "Picking finished via Android");
					}
				}

				SOPPickOrder.this.runOnUiThread(new Runnable() {
        	        public void run() {
    					setFieldsEnabled(true);
        	        }
        	    });
	            
	    	} else {
				SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
					Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
    	        }
    	    });
	    	}

			// The screen is cleared whether or not the updates ran. With auto-load on, this also
			// opens the list for the next order.
			SOPPickOrder.this.runOnUiThread(new Runnable() {
    	        public void run() {
					clearScreen();
    				progressBar1.setVisibility(View.INVISIBLE);
    	        }
    	    });

		mLoading = false;
        }
    };

    /**
     * Prints the before-picking label, then passes the order, the settings and the WMS batch to
     * the picking screen. Request code 1 brings its result back to onActivityResult.
     */
    private void openSopPickSuggested() {
		if (mPrintLabelBefore) {
			printLabel(1);
		}

		Intent intent = new Intent(this, SOPPickSuggested.class);
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", mCompany);
        intent.putExtra("mDepot", mDepot);
        intent.putExtra("mSalesOrder", Sophead.getSalesOrder());
        intent.putParcelableArrayListExtra("SelectedSophead", SelectedOrders);
        intent.putExtra("DiscrepancyChecking", mDiscrepancyChecking);
        intent.putExtra("PriorityPicking", mPriorityPicking);
        intent.putExtra("Sophead", Sophead);
        intent.putExtra("summaryFirst",summaryFirst);
        intent.putExtra("WMSBatchID", mBatchID);
        intent.putExtra("WMSBatchNo", mBatchNo);
        intent.putExtra("WMSType", 20);
		intent.putExtra("PickLocation", PickLocation);
		intent.putExtra("MarshallBin", mMarshallBin);
		startActivityForResult(intent, 1);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// See which child activity is calling us back.
		switch (requestCode) {
			// On success, the first returned order becomes Sophead, so UnlockOrder works from the
			// picked flags and notes set during picking. A cancelled picking screen closes this
			// activity too.
			case 1: // sop_pick_suggested
				if (resultCode == RESULT_OK) {
					SelectedOrders = data.getParcelableArrayListExtra("SelectedOrders");
					Sophead = SelectedOrders.get(0);

					try {
						LastBin = data.getStringExtra("last_bin");
					} catch (Exception e) {
						LastBin = "";
					}

					// A WMS batch made in LockOrder is cleared down once picking returns.
					if (mBatchID != 0) {
						cleardownBatch();
					}
				} else if (resultCode == RESULT_CANCELED) {
					finish();
				}
				break;
			case REQUEST_CONNECT_DEVICE_SECURE:
				// Returning from the device list must not clear the screen or unlock the order, so
				// the next onResume is skipped.
				mNoRefresh = true;
				if (resultCode == Activity.RESULT_OK) {
					((MyApplication)getApplication()).connectDevice(data, true);
				}
				break;
			case REQUEST_CONNECT_DEVICE_INSECURE:
				mNoRefresh = true;
				if (resultCode == Activity.RESULT_OK) {
					((MyApplication)getApplication()).connectDevice(data, false);
				}
				break;
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (((MyApplication)getApplication()).getDevice() == null && resultCode == Activity.RESULT_OK) {
					Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
				} 
				break;
		}
		
		
    }
	
	/**
	 * The cleardown thread starts only when Common.InterruptThread reports true for the current
	 * thread. Otherwise no cleardown runs for this batch.
	 */
	public void cleardownBatch() {
		if (Common.InterruptThread(t)) {
			t = new Thread(null, CleardownBatch, "Listen");
			t.start();
		}
	}
 
	private Runnable CleardownBatch = new Runnable() {
	    public void run() {
			SOPPickOrder.this.runOnUiThread(new Runnable() {
	    	   public void run() {
	    		   progressBar1.setVisibility(View.VISIBLE);
	    		   setFieldsEnabled(false);
	    	    }
	    	});

	        WebService servwms = new WebService();
	    	if (servwms.checkStatus(mURL, mDSN).equals("0")) {
			    servwms.WMSCleardownBatch(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), mBatchID, 0);
	    	} else {
		    	SOPPickOrder.this.runOnUiThread(new Runnable() {
		    		public void run() {
		    			Toast.makeText(getBaseContext(), "Unable to connect to web services", Toast.LENGTH_LONG).show();
			    		progressBar1.setVisibility(View.GONE);
			    		setFieldsEnabled(true);
		    		}
		    	});
	    	}
			SOPPickOrder.this.runOnUiThread(new Runnable() {
	    		public void run() {
					progressBar1.setVisibility(View.GONE);
					setFieldsEnabled(true);
	    		}
	    	});
	    }
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 10 comes from printerConnect. Only the first result is checked before
		// trying to connect again.
		if (requestCode == 10) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				printerConnect(false);
			} else {
				Toast.makeText(this, "Bluetooth permissions required", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Connects the label printer in steps: check permissions (on Android 12 and later, both
	 * connect and scan are needed), turn on Bluetooth, then choose a device. When a printer is
	 * already connected, quiet mode shows a toast instead of asking whether to disconnect.
	 */
	private void printerConnect(boolean quiet) {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				hasPermission = false;
			}
		}

		if (hasPermission) {
			if (!((MyApplication) getApplication()).getBluetoothAdapter().isEnabled()) { // Bluetooth Enabled?
				Intent bluetoothOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(bluetoothOn, REQUEST_ENABLE_BT);
				return;
			}
			if (((MyApplication) getApplication()).getDevice() == null) { //Printer Connected?
				Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
			} else { //Printer already connected - disconnect?
				if (!quiet) {
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickOrder.this);
							builder.setTitle("Printer Connected");
							builder.setMessage("Printer already connected. Disconnect?");
							builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									((MyApplication) getApplication()).doUnbindService();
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
				} else {
					Toast.makeText(getApplicationContext(), "Printer is connected", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 10);
			} else {
				Toast.makeText(getApplicationContext(), "No Bluetooth permission", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * labelType is 1 for the label printed before picking and 2 for the one after. The delivery
	 * name falls back to "" when no code matches. Nothing is sent without a messenger service or
	 * when Common.GetLabelData returns empty text.
	 */
	private void printLabel(int labelType) {
		if (Common.getMessengerService() != null) {
			String delName = "";
			for (int i = 0; i < StructDelivery.size(); i++) {
				if (StructDelivery.get(i).getCode() == Sophead.getDeliveryCode()) {
					delName = StructDelivery.get(i).getName();
					break;
				}
			}

			String labelText = Common.GetLabelData(Sophead, delName, labelType, Serial);
			if (!labelText.equals("")) {
				((MyApplication) getApplication()).sendText(labelText);
			}
		}
	}
	
	private void LoadDelMethods() {
		StructDelivery = (ArrayList<StructDelivery>) db.getAllDelivery(false);
	}
}
