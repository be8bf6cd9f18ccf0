/*
 * Receives returned goods against a returns order, one return line at a time, reading and writing
 * the `retdet` table through `WebService` SQL calls. `LoadRetdet` first caches every open line of
 * the return in the `StructRetdet` list. Each scan or typed part then finds its cached line and
 * shows it through `LoadValues`. The receive button validates the quantity and calls `UpdateLine`,
 * which adds it to the line's `QtyThisGRN` and writes it back on a worker thread. The menu shows
 * the remaining lines. Back or home opens `confirmComplete`, which either completes the GRN on the
 * server or resets the received quantities, then closes the screen.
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
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReturnsGrnLine extends Activity {

	/**
	 * Local database used for web service settings and the company serial lookup; closed in
	 * `onDestroy`.
	 */
	private	Database db;
	
	/**
	 * Not read or written anywhere in this class.
	 */
	StructRethead Rethead;
	/**
	 * The line currently on screen. When a part is found it is the same object as the list entry,
	 * so `QtyThisGRN` changes made through it are kept in the cached list.
	 */
	StructRetdet Retdet;
	/**
	 * Cache of all open lines of this return, filled by `LoadRetdet` when `Part` is empty. Part
	 * lookups, the remaining-lines dialog and `CancelGRN` all read it.
	 */
	private List<StructRetdet> StructRetdet;
	
	private ReturnsGrnLineListAdapter adapter;
	
	/**
	 * Shared worker thread. Each new background job interrupts the previous one through
	 * `Common.InterruptThread` before replacing it.
	 */
	Thread thread;
	ProgressBar pBar;

	Button btnReceive;
	private Button btnScan;
	private Button btnStockEnquiry;
		
	private EditText editPart;	

	private LinearLayout layoutNotes;
	private LinearLayout layoutQuarantineBin;
	private LinearLayout layoutResellable;
	
	private TextView txtLot;
	private TextView txtType;
	private TextView txtDesc;
	private TextView txtReason;
	private TextView txtNotes;
	private TextView txtBin;
	private TextView txtQuarantineBin;
	private TextView txtQtyReturn;
	private TextView txtQtyOS;
	private TextView txtDUOI;
	private EditText editQty;
	private CheckBox checkResellable;
	private CheckBox checkIncorrectPick;
	private TextView txtReasonLabel;	
	
	private boolean mAllowStockEnquiry;
	/**
	 * Set while `LoadValues` fills the screen, so that `editPart` losing focus during that fill
	 * does not start another lookup.
	 */
	private boolean mLoading = false;
	
	// Preferences
	private int mStockCompany;
	private String mStockDepot;
	private int mBarcodeCompany;
	private String mBarcodeDepot;
	private boolean SystemLogging;
	
	/**
	 * Upper-cased part or barcode currently being looked up. An empty value makes `LoadRetdet`
	 * reload the whole line list instead of finding one line.
	 */
	private String Part = "";
	
	private DecimalFormat df;
	
	// Web service settings
	private String mURL;
	private String mDSN;
	private String Status = "";
	
	private Integer mUsernum;
	private Integer mCompany;
	private String mDepot;
	
	// Main
	private int mRetheadid;
	private int mRetdetid;
	private String mBatch = "";	
	/**
	 * Not read or written anywhere in this class.
	 */
	private boolean LinesRemain = true;
	private String mPO = "";
	private String mReturnsOrder = "";
	
	private boolean mUseFrontCamera;	
	private boolean mDefaultQty;
	
	private boolean HideScanButton;
	
	private Context mContext;
	
	/**
	 * Reads the return ids and the stock and barcode company/depot from the intent, applies
	 * preferences, starts the initial load of all lines, and wires the listeners that drive
	 * scanning, quantity entry and receiving.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_returns_grn_line);
		
		Bundle extras;
        extras = this.getIntent().getExtras();
        
        // Main
        this.mCompany = this.mUsernum = 1; 
        this.mDepot = "01";
        
        if (extras != null) {
	        this.mRetheadid = extras.getInt("mRetheadid", 0);
	        this.mRetdetid = extras.getInt("mRetdetid", 0);
	        this.mBatch = extras.getString("mBatch", "");
        	this.mStockCompany = extras.getInt("stockcompany"); 
        	this.mStockDepot = extras.getString("stockdepot");
        	this.mBarcodeCompany = extras.getInt("barcodecompany");
            this.mBarcodeDepot = extras.getString("barcodedepot");
            this.mReturnsOrder = extras.getString("ReturnsOrder");
        }

		getActionBar().setDisplayHomeAsUpEnabled(true);
       
		mContext = this;
		
		db = new Database(this);
        
		// Must run before any load, because every web service call uses `mURL` and `mDSN` read
		// here.
		LoadWebServiceSettings();
		
		getFeatures();

		Retdet = new StructRetdet();
		StructRetdet = new ArrayList<StructRetdet>();
		
		// ProgressBar
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
	
		// Layouts and buttons
		layoutNotes = (LinearLayout) findViewById(R.id.layout_notes);
		layoutQuarantineBin = (LinearLayout) findViewById(R.id.layout_quarantine_bin);
		layoutResellable = (LinearLayout) findViewById(R.id.layout_resellable);
		btnReceive = (Button) findViewById(R.id.btn_confirm);
		btnScan = (Button) findViewById(R.id.btn_scan);
		btnStockEnquiry = (Button) findViewById(R.id.btn_stock_enquiry);
		
		// Line
		editPart = (EditText) findViewById(R.id.edit_part);
		txtDesc = (TextView) findViewById(R.id.txt_part_desc);
		txtType = (TextView) findViewById(R.id.txt_type);
		txtReason = (TextView) findViewById(R.id.txt_reason);
		txtNotes = (TextView) findViewById(R.id.txt_notes);
		txtBin = (TextView) findViewById(R.id.txt_bin);
		txtQuarantineBin = (TextView) findViewById(R.id.txt_quarantine_bin);
		txtLot = (TextView) findViewById(R.id.txt_lot);
		txtQtyOS = (TextView) findViewById(R.id.txt_qty_os);
		txtQtyReturn = (TextView) findViewById(R.id.txt_qty_return);
		txtDUOI = (TextView) findViewById(R.id.txt_duoi);
		editQty = (EditText) findViewById(R.id.edit_qty);
		checkResellable = (CheckBox) findViewById(R.id.check_resellable);
		checkIncorrectPick = (CheckBox) findViewById(R.id.check_incorrect_pick);
		txtReasonLabel = (TextView) findViewById(R.id.txt_reason_label);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = sharedPrefs.getBoolean("system_logging", false);
		mUseFrontCamera = sharedPrefs.getBoolean("front_camera", false);
		mDefaultQty = sharedPrefs.getBoolean("grn_default_qty", false);
		mAllowStockEnquiry = sharedPrefs.getBoolean("grn_stock_enquiry", false);
		HideScanButton = sharedPrefs.getBoolean("scan_button_hidden", false);
		
		if (mAllowStockEnquiry == false){
			btnStockEnquiry.setVisibility(View.GONE);
		}
		else {
			btnStockEnquiry.setVisibility(View.VISIBLE);
		}
		
		if (HideScanButton == true){
			btnScan.setVisibility(View.INVISIBLE);
		}
		else {
			btnScan.setVisibility(View.VISIBLE);
		}
		
		// With `Part` empty, the first `GetLineDetails` call fetches and caches every open line of
		// the return rather than a single part.
		Part = "";
		
		GetLineDetails();
		
		txtReasonLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reasons can only be edited once a real line (non-zero id) is loaded, because the
				// dialog writes the reason to that `retdetid`.
				if (Retdet != null && Retdet.getRetdetid() > 0){
					showReasons();
				}			
			}
		});
		
		// Validates the typed quantity against what is still open on the line. Example with
		// `QtyOS` 10 and `QtyThisGRN` 3 (7 open): 8 is rejected, 5 asks for confirmation, and 7 is
		// received directly. A value of 0 passes every check and reaches the final branch, so it
		// is received as 0.
		btnReceive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Get the Qty
								
				if (Retdet.getRetdetid() != 0){
					try {
						double qty = 0;
						
						// Converts the display quantity into the stored quantity using the line's
						// wines flag, UOI and DP. A non-numeric entry throws here and is reported
						// by the catch below.
						qty = Common.getQty(Double.parseDouble(editQty.getText().toString()), Retdet.getWines(), Retdet.getUOI(), Retdet.getDP());
						
						// Check to see if they are trying to over receive
						if (qty != 0){
							if (qty > (Retdet.getQtyOS() - Retdet.getQtyThisGRN())){
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getBaseContext(), "Quantity entered is greater than outstanding", Toast.LENGTH_LONG).show();
										editQty.requestFocus();
									}
								});

								return;
							}
						}
						
						// Check to see if they are trying to under receive						
						if (qty < 0){
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getBaseContext(), "Quantity cannot be negative", Toast.LENGTH_LONG).show();
									editQty.requestFocus();
								}
							});

							return;
						}
						else if (qty > 0 && qty < (Retdet.getQtyOS() - Retdet.getQtyThisGRN())){
							final double tqty = qty;
							AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
							adb.setTitle("Returns GRN");
							adb.setMessage("Receiving less than the required quantity will still complete this return. Continue?");
							adb.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Call the thread
									// If the incorrect pick box is checked then transfer the stock first
									if (checkIncorrectPick.isChecked()){
                                        openStockBinTransfer();
									} else {
										UpdateLine(tqty);
									}
									dialog.cancel();
								}
							});

							adb.setNegativeButton("No", new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});

							adb.show();
						}
						else {
							// Check whether they have selected that they have picked up the
							// wrong item
							if (checkIncorrectPick.isChecked()){
                                openStockBinTransfer();
							}
							else{
								// Call the thread
								UpdateLine(qty);
							}
						}
					} 
					catch (Exception ex){
						// Quantity could not be read
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getBaseContext(), "Invalid quantity", Toast.LENGTH_LONG).show();
							}
						});
					}					 
				}
			}
		});
		
		// Manual entry
		editPart.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// `IME_ACTION_UNSPECIFIED` is accepted here as well, so that devices whose Enter
				// key reports no specific action still submit the part.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB)) {
					
					// Load the details into the screen
					if (!v.getText().toString().toUpperCase().equals(Part)){
						mRetdetid = 0;
					}
					
					Part = v.getText().toString().toUpperCase();
					v.setText(v.getText().toString().toUpperCase());
					// Clearing focus fires the focus listener below, which performs the actual
					// lookup.
					v.clearFocus();

					return true;
				}
				return false;
			}
		});
		
		// Loses focus
		editPart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false){
					// Skipped when the field is empty, or while `LoadValues` is writing into the
					// field and moving focus to the quantity box.
					if (!editPart.getText().toString().equals("") && mLoading == false){
						
						// Check to see whether the edit text contains GS
						if (editPart.getText().toString().contains(String.valueOf((char)29))){
							try
							{
								GS128Barcode barcode = new GS128Barcode(editPart.getText().toString(), (char)29);
								editPart.setText(barcode.getGTIN());
							}
							catch (Exception e)
							{
								Common.WriteLog(e, null);
							}
						}
						
						Part = editPart.getText().toString().toUpperCase();
						GetLineDetails();
					}
				}
			}
		});
		
		// Quantity Entry
		editQty.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB)) {
					
					try {
						Double value = Double.parseDouble(v.getText().toString());
						// Normalises a valid number to two decimals with a US decimal point. An
						// unparsable value leaves the text as it is and keeps focus.
						v.setText(String.format(Locale.US, "%.2f", value));						
					}
					catch (Exception e){
						v.requestFocus();
					}
					
					return true;
				}
				return false;
			}	
		});	
		
		// With default quantities on, `LoadValues` pre-fills the outstanding quantity, so
		// selecting it on focus lets a fresh entry replace it.
		if (mDefaultQty){
			// Select all text when focused
			editQty.setSelectAllOnFocus(true);
		}
		
		// Check the number of decimal places
		editQty.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			// Enforces the line's decimal places by dropping the last typed character. Example
			// with DP 2: typing "1.234" gives 3 digits after the point, so the text becomes
			// "1.23". The `setText` call re-enters this listener, but the shortened value then
			// passes.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String Value;
				
				Value = s.toString();
				
				if (Retdet != null){
					if (Value.contains(".")){
						if (Value.substring(Value.indexOf(".")+1).length() > Retdet.getDP()){
							editQty.setText(Value.substring(0, Value.length()-1));
							editQty.setSelection(editQty.getText().length());
						}
					}
				}
			}
			
		});
		
		btnStockEnquiry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A stock enquiry needs a part to search for.
				if (!Part.equals("")){
					openStockEnquiry();
				}
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Back does not simply close the screen; the user must complete or cancel the GRN first.
	 */
	@Override
	public void onBackPressed() {
		confirmComplete();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Close any open databases
		if (db != null){
			db.closeDB();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.activity_returns_grn_line, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
       // The remaining-lines item opens the line list dialog, and home goes through the same
       // complete/cancel prompt as back.
       switch(item.getItemId()){
	       case R.id.menu_returns_grn_remain:
	    	   GetRemainingLines();
	    	   return true;
	       case android.R.id.home:
	    	   confirmComplete();
	    	   return true;
       }
       
       return super.onOptionsItemSelected(item);
    }
	
	/**
	 * The first settings row supplies the URL (column 0) and DSN (column 1). The company and depot
	 * come from `Common` only when that row exists.
	 */
	private void LoadWebServiceSettings(){
		PreferenceManager.getDefaultSharedPreferences(this);
		Cursor c;
		
		c = db.settingsGetRecord();
		if (c.moveToFirst()){
			mURL = c.getString(0);
			mDSN = c.getString(1);
			mCompany = Common.getCompany();
			mDepot = Common.getDepot();
		}
		mUsernum = Common.getUsernum(); 
        
        c.close();
	}
	
	/**
	 * Searches stock in the user's company and depot for the current part, flagged as coming from
	 * the returns GRN.
	 */
	private void openStockEnquiry(){
		Intent intent = new Intent(this, StockSearch.class);
		intent.putExtra("mURL", mURL);
		intent.putExtra("mDSN", mDSN);
		intent.putExtra("mCompany", mCompany);
		intent.putExtra("mDepot", mDepot);
		intent.putExtra("mUsernum", mUsernum);
		intent.putExtra("mPart", Part);
		intent.putExtra("GRN", true);
		intent.putExtra("source","ReturnsGRN");
		startActivity(intent);
	}
	
	/**
	 * Opens the bin transfer in the stock company and depot with no part preset. Request code 30
	 * is matched in `onActivityResult`, which then receives the line.
	 */
	private void openStockBinTransfer(){
		Intent intent = new Intent(this, StockBinTransfer.class); 
    	intent.putExtra("mURL", mURL); 
    	intent.putExtra("mDSN", mDSN);  
    	intent.putExtra("mCompany", mStockCompany); 
    	intent.putExtra("mDepot", mStockDepot);    	
    	intent.putExtra("mUsernum", mUsernum);
    	intent.putExtra("Part", ""); 
    	intent.putExtra("FromReturns", true);
        startActivityForResult(intent, 30);
	}
	
	/**
	 * Interrupts any running job and starts `LoadRetdet` on the shared thread.
	 */
	private void GetLineDetails(){
		Common.InterruptThread(thread);

		thread = new Thread(null, LoadRetdet, "Load");

		thread.start();
	}
	
	/**
	 * Loads lines of return `mRetheadid` whose status is 0, 1 or 5. With no part, it rebuilds the
	 * cache with every field of each line. With a part, it queries a single row matched by barcode
	 * or part, reads only its `retdetid`, and then takes the cached line with that id.
	 */
	private Runnable LoadRetdet = new Runnable(){
		public synchronized void run(){
			// Snapshot of `Part`, so that later edits on the UI thread cannot change what this run
			// searches for or how it finishes.
			final String loadPart = Part;
			runOnUiThread(new Runnable(){
				public void run(){
					setFieldsEnabled(false);
					pBar.setVisibility(View.VISIBLE);
				}
			});
			
			WebService ws = new WebService();
			
			if (loadPart.equals("")){
				StructRetdet = new ArrayList<StructRetdet>();	
			}
			
			Retdet = new StructRetdet();
			
			// Any status other than "0" skips the query. In that case `Retdet` stays a new empty
			// line, which the UI step then reports as not found when a part was given.
			Status = ws.checkStatus(mURL, mDSN);
			if (Status.equals("0")){
				// Get all the details for the this Orders lines
				String sql = "SELECT DISTINCT ON (retdet.retdetid) retdet.retdetid, retdet.ainvdetid, retdet.line,";				
				sql = sql + " ainvdet.part, retdet.quantity, retdet.action, retdet.depot, retdet.flag_nsu, retdet.flag_quarantine,";
				sql = sql + " retdet.notes, retdet.reason, retdet.status, retdet.quantity_grn, retdet.supplier_qty_grn,";
				sql = sql + " stock.dp, stock.wines_flag, stock.uoi, ainvdet.description, stock.stock_type, COALESCE(supplier.account, '') AS supplier_account,";
				sql = sql + " COALESCE(supplier.name, '') AS supplier_name, stock.stockid, ainvdet.lot, stock.bin,";
				// Returns the first character of the stock bin as `quarantine_bin`.
				sql = sql + " LEFT(stock.bin, 1) AS quarantine_bin, ainvdet.duoi";
				sql = sql + " FROM retdet INNER JOIN ainvdet ON retdet.ainvdetid = ainvdet.ainvdetid";
				sql = sql + " INNER JOIN stock ON stock.stockid = ainvdet.stockid";
				sql = sql + " LEFT OUTER JOIN supplier ON retdet.supplierid = supplier.keyfield";
				// The outer join on barcode is scoped to the barcode company and depot passed in
				// the intent, so scanned barcodes are matched only within that scope.
				sql = sql + " LEFT OUTER JOIN barcode ON barcode.company=" + mBarcodeCompany + " AND barcode.depot=" + Common.DBStr(mBarcodeDepot) + " AND barcode.part=ainvdet.part";
				sql = sql + " WHERE retdet.retheadid = " + mRetheadid + " AND retdet.status IN (0, 1, 5)";
				
				if (!loadPart.equals("")){
					// Quote the entered part
					String part = Common.DBStr(loadPart);
					sql = sql + " AND (barcode.barcode = " + part + " OR ainvdet.part = " + part + ")";
				}
				
				sql = sql + " ORDER BY retdet.retdetid";
				
				// `DISTINCT ON` with `ORDER BY retdetid` plus `LIMIT 1` means a part that appears
				// on several lines always resolves to the lowest open `retdetid`.
				if (!loadPart.equals("")){
					sql = sql + " LIMIT 1";
				}
				
				NodeList nl = ws.runSQL(mURL, mDSN, sql);
				
				for (int i = 0;i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element fstElmnt = (Element) node;
						Retdet = new StructRetdet();
						
						Retdet.setRetdetid(new Integer(ws.GetNode(fstElmnt, "retdetid")));
						
						// When a part is scanned load only this part increasing efficiency
						if (loadPart.equals("")){
							Retdet.setAinvdetid(new Integer(ws.GetNode(fstElmnt, "ainvdetid")));
							Retdet.setOrderLine(new Integer(ws.GetNode(fstElmnt, "line")));
							Retdet.setPart(ws.GetNode(fstElmnt, "part"));
							Retdet.setQty(new Double(ws.GetNode(fstElmnt, "quantity")));
							Retdet.setAction(new Integer(ws.GetNode(fstElmnt, "action")));
							Retdet.setDepot(ws.GetNode(fstElmnt, "depot"));
							Retdet.setFlagNSU(new Integer(ws.GetNode(fstElmnt, "flag_nsu")));
							Retdet.setFlagQuarantine(new Integer(ws.GetNode(fstElmnt, "flag_quarantine")));
							Retdet.setNotes(ws.GetNode(fstElmnt, "notes"));
							Retdet.setReason(ws.GetNode(fstElmnt, "reason"));
							Retdet.setStatus(new Integer(ws.GetNode(fstElmnt, "status")));
							Retdet.setQtyGRN(new Double(ws.GetNode(fstElmnt, "quantity_grn")));
							Retdet.setSupplierQtyGRN(new Double(ws.GetNode(fstElmnt, "supplier_qty_grn")));
							Retdet.setDP(new Integer(ws.GetNode(fstElmnt, "dp")));
							Retdet.setWines(new Integer(ws.GetNode(fstElmnt, "wines_flag")));
							Retdet.setUOI(new Integer(ws.GetNode(fstElmnt, "uoi")));
							Retdet.setDesc(ws.GetNode(fstElmnt, "description"));
							Retdet.setStockType(new Integer(ws.GetNode(fstElmnt, "stock_type")));
							Retdet.setSupplierAccount(ws.GetNode(fstElmnt, "supplier_account"));
							Retdet.setSupplierName(ws.GetNode(fstElmnt, "supplier_name"));
							Retdet.setStockid(new Integer(ws.GetNode(fstElmnt, "stockid")));
							Retdet.setLot(ws.GetNode(fstElmnt, "lot"));
							Retdet.setBin(ws.GetNode(fstElmnt, "bin"));
							Retdet.setQuarantineBin(ws.GetNode(fstElmnt, "quarantine_bin"));
							Retdet.setDUOI(ws.GetNode(fstElmnt, "duoi"));
							
							// Status 5 lines track supplier receipts. Example: `supplier_qty_grn`
							// 6 and `quantity_grn` 2 give 4 outstanding. Other lines use
							// `quantity` minus `quantity_grn`, so 10 - 4 gives 6.
							if (Retdet.getStatus() == 5){
								Retdet.setQtyOS(Retdet.getSupplierQtyGRN() - Retdet.getQtyGRN());										
							}
							else{
								Retdet.setQtyOS(Retdet.getQty() - Retdet.getQtyGRN());
							}
							
							StructRetdet.add(Retdet);
						}
						else{
							// If the id is not in the cached list, `Retdet` keeps only the id read
							// from the row, and `LoadValues` works with that partial line.
							for (int j=0;j<StructRetdet.size();j++){
								if (StructRetdet.get(j).getRetdetid() == Retdet.getRetdetid()){
									Retdet = StructRetdet.get(j);
								}
							}						
						}
					}
				}
			}
			
			runOnUiThread(new Runnable(){
				public void run(){
					// After a part lookup the line is shown. After a full reload the screen stays
					// empty, with the part field ready for input.
					if (!loadPart.equals("") && Retdet != null){
						LoadValues();
					}
					else {
						Retdet = new StructRetdet();
						editPart.setEnabled(true);
						editPart.requestFocus();
					}
					
					pBar.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
				}
			});
			
		}
	};
	
	private void setFieldsEnabled(boolean enabled) {
		editPart.setEnabled(enabled);
		editQty.setEnabled(enabled);
		btnReceive.setEnabled(enabled);
		btnStockEnquiry.setEnabled(enabled);
		txtReasonLabel.setEnabled(enabled);
	}

	/**
	 * Fills the screen from `Retdet`. `clearScreen` runs first and resets `Part`, which is why
	 * `Part` is set again at the end from the line's own part code. A line with nothing left open,
	 * or one with id 0, is rejected with a message.
	 */
	private void LoadValues(){
		mLoading = true;
		clearScreen();
		
		if (Retdet.getRetdetid() != 0){	
			// The open amount excludes what has already been received in this session, so a fully
			// received line cannot be picked again.
			if ((Retdet.getQtyOS() - Retdet.getQtyThisGRN()) != 0){				
				editPart.setText(Retdet.getPart());
				txtDesc.setText(Retdet.getDesc());
				txtBin.setText(Retdet.getBin());
				txtLot.setText(Retdet.getLot());
				txtQuarantineBin.setText(Retdet.getQuarantineBin());
				txtDUOI.setText(Retdet.getDUOI());
				
				// Check to see whether this return is re-sellable
				if (Retdet.getAction() == 4 || Retdet.getAction() == 5) {
					layoutResellable.setVisibility(View.GONE);
				}
				else {
					layoutResellable.setVisibility(View.VISIBLE);
					// The flag_quarantine setting of 2 indicates an item has been returned not re-sellable.		
					if ((Retdet.getFlagQuarantine() & 2) == 2){
						checkResellable.setChecked(false);
					}
					else {
						checkResellable.setChecked(true);
					}
				}
				
				switch (Retdet.getAction()){
				case 1:
					txtType.setText("Price Credit");
					break;
				case 2:
					txtType.setText("Credit");
					break;
				case 3:
					txtType.setText("Exchange");
					break;
				case 4:
					txtType.setText("Repair");
					break;
				case 5:
					txtType.setText("Return to Supplier");
					break;
				default:
					txtType.setText("");
					break;
				}
				
				txtReason.setText(Retdet.getReason());
				
				SpannableString ss = new SpannableString("Reason"); 
				ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
				txtReasonLabel.setText(ss);
			
				if (Retdet.getNotes().equals("")){
					layoutNotes.setVisibility(View.GONE);
				}
				else {
					layoutNotes.setVisibility(View.VISIBLE);
					txtNotes.setText(Retdet.getNotes());
				}
				
				// Builds the display pattern from the line's decimal places. DP 0 gives "#0", and
				// DP 2 gives "#0.00"; US symbols keep the point as the separator.
				String dpstr = "#0";
				if (Retdet.getDP() > 0){
					dpstr = dpstr + ".";
					
					for (int i=0;i < Retdet.getDP();i++){
						dpstr = dpstr + "0";
					}
				}
			
				df = new DecimalFormat(dpstr, DecimalFormatSymbols.getInstance(Locale.US));
				
				// The return quantity shows the whole outstanding amount, while the outstanding
				// box subtracts this session's receipts. `Common.setQty` converts stored units
				// back for display.
				txtQtyReturn.setText(df.format(Common.setQty(Retdet.getQtyOS(), Retdet.getWines(), Retdet.getUOI(), Retdet.getDP())));
				txtQtyOS.setText(df.format(Common.setQty((Retdet.getQtyOS() - Retdet.getQtyThisGRN()), Retdet.getWines(), Retdet.getUOI(), Retdet.getDP())));
				
				editQty.requestFocus();
				
				if (mDefaultQty){
					editQty.setText(txtQtyOS.getText());
					editQty.selectAll();
				}
				else {
					editQty.setText("");
				}
				
				checkIncorrectPick.setEnabled(true);
				
				Part = Retdet.getPart();
			}
			else {
				Toast.makeText(this, "Quantity outstanding is zero", Toast.LENGTH_LONG).show();
				txtReasonLabel.setText("Reason");
				Retdet = new StructRetdet();	
				editPart.setText("");
				Part = "";
				editPart.requestFocus();
			}
		}
		else {
			Toast.makeText(this, "Part not found", Toast.LENGTH_LONG).show();
			txtReasonLabel.setText("Reason");
			editPart.setText("");
			Part = "";
			editPart.requestFocus();
		}
		
		mLoading = false;
	}
	
	/**
	 * Launches an external barcode scanner app through its scan intent with request code 0. A
	 * failure to start it, for example when the app is not installed, is reported as a toast
	 * instead of crashing.
	 */
	public void Scan(View v) {

        try {
        	Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
    		intentScan.setPackage("com.google.zxing.client.android");
    		intentScan.putExtra("SCAN_MODE", "PRODUCT_MODE");
    		intentScan.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE");

            if (mUseFrontCamera) {
                intentScan.putExtra("SCAN_CAMERA_ID", 1);
            }

    		startActivityForResult(intentScan, 0);
        } catch (Exception anfe) {

        	Toast.makeText(this, "Barcode scanner not installed", Toast.LENGTH_LONG).show();
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A scan result replaces `Part` directly, stripping GS1 data to its GTIN, and then starts
		// a lookup.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				Part = intent.getStringExtra("SCAN_RESULT");

				// Check to see whether the scan contains GS
				if (Part.contains(String.valueOf((char)29))){
					try
					{
						GS128Barcode barcode = new GS128Barcode(Part, (char)29);
						Part = barcode.getGTIN();
					}
					catch (Exception e)
					{
						Common.WriteLog(e, null);
					}
				}
				
				GetLineDetails();
			} 
		}
		
		// Returning from the bin transfer receives the line using the quantity still in the edit
		// box. It is converted the same way as in the receive button handler.
		if (requestCode == 30) {
			if (resultCode == RESULT_OK) {
				// Call the thread
				UpdateLine(Common.getQty(Double.parseDouble(editQty.getText().toString()), Retdet.getWines(), Retdet.getUOI(), Retdet.getDP()));
			}
		}
	}	
	
	
	/**
	 * Uses the deprecated managed-dialog API: dialog id 1 is built once by `onCreateDialog` and
	 * refreshed by `onPrepareDialog` each time it is shown.
	 */
	@SuppressWarnings("deprecation")
	private void ViewRemainingLines(){		
		   showDialog(1);
	}
	   
	@Override
	protected Dialog onCreateDialog(int id) {
		 AlertDialog.Builder builder;
		 AlertDialog alertDialog;
				 
		 View layout = LayoutInflater.from(this).inflate(R.layout.listview_returns_grn_details, null);
			    
		 builder = new AlertDialog.Builder(this);
		 builder.setTitle("Return " + mReturnsOrder);
		 	
		 builder.setView(layout);
		 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
	      	}
		 });
		 	
		 alertDialog = builder.create();				  
		 return alertDialog;
	}
	
	/**
	 * Rebinds the list to the current cache on every show, so receipts made since the last show
	 * are reflected. Tapping a row with a part loads that line and closes the dialog.
	 */
	@Override
	protected void onPrepareDialog (int id, final Dialog dialog){    
		if (id == 1) {
			ListView lv;
			
			lv = (ListView) dialog.findViewById(R.id.listView_lines);
			
			dialog.setTitle("Return " + mReturnsOrder);
			
			adapter = new ReturnsGrnLineListAdapter(this, R.layout.row_returns_grn_line, StructRetdet);
						
			try {
				lv.setAdapter(adapter);
			} catch (Exception ex) {
				Common.WriteLog(ex, null);
			}			
						
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					Retdet = StructRetdet.get(position);
					if (!Retdet.getPart().equals("")) {
						LoadValues();							
						dialog.dismiss();
					}
				}
			});
		}
	}
	
	private void GetRemainingLines(){
		ViewRemainingLines();
	}
	
	/**
	 * Resets every field to its empty state, clears `Part`, and disables the incorrect-pick box
	 * until the next line is loaded.
	 */
	private void clearScreen(){
		editPart.setText("");
		txtDesc.setText("");
		txtType.setText("");
		txtReason.setText("");
		txtNotes.setText("");
		txtBin.setText("");
		txtQuarantineBin.setText("");
		txtQtyReturn.setText("0.00");
		txtQtyOS.setText("0.00");
		txtDUOI.setText("");
		txtLot.setText("");
		checkResellable.setChecked(true);
		editQty.setText("");
		txtReasonLabel.setText("Reason");
		
		Part = "";

		// Set the check incorrect pick/location check box to the default values
		checkIncorrectPick.setChecked(false);
		checkIncorrectPick.setEnabled(false);

		editPart.requestFocus();
	}
	
	/**
	 * Adds `Qty` to the line's session total, sets the quarantine flag from the resellable box for
	 * credit (2) and exchange (3) lines, and saves on the shared thread. The thread object is
	 * created before the optional prompt, so the prompt's buttons start that same thread.
	 */
	public void UpdateLine(double Qty){
		Retdet.setQtyThisGRN(Retdet.getQtyThisGRN() + Qty);
		
		// If either credit or exchange has been selected then set the flag
		if (!checkIncorrectPick.isChecked()){
			if (Retdet.getAction() == 2 || Retdet.getAction() == 3){
				if (checkResellable.isChecked()){
					Retdet.setFlagQuarantine(0);
				}
				else {
					Retdet.setFlagQuarantine(2);
				}
			}
		}
		
		Common.InterruptThread(thread);

        thread =  new Thread(null, updateThread, "Listen");

    	// A not-resellable credit line asks whether to credit the customer. Yes clears bit 4 and
    	// No sets it; each check prevents adding or removing the bit twice.
    	if (Retdet.getFlagQuarantine() == 2 && Retdet.getAction() == 2) {
            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            adb.setTitle("Credit");
            adb.setMessage("Items are not re-sellable. Do you want to credit the customer?");
            adb.setCancelable(false);
            adb.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ((Retdet.getFlagQuarantine() & 4) == 4) {
                        Retdet.setFlagQuarantine(Retdet.getFlagQuarantine() - 4);
                    }
                    thread.start();
                    dialog.cancel();
                }
            });

            adb.setNegativeButton("No", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ((Retdet.getFlagQuarantine() & 4) != 4) {
                        Retdet.setFlagQuarantine(Retdet.getFlagQuarantine() + 4);
                    }
                    thread.start();
                    dialog.cancel();
                }
            });

            adb.show();
        }
        else {
            thread.start();
        }
	}
	
	/**
	 * Saves the running session total of the current line. Status 5 lines update only
	 * `supplier_qty_grn`; other lines also write the quarantine flag. The screen is then cleared
	 * for the next part.
	 */
	private Runnable updateThread = new Runnable(){
		public void run(){
			runOnUiThread(new Runnable(){
				public void run(){
					pBar.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			
			String sql;
			
			if (Retdet.getStatus() == 5){
				// The value written is the session total `QtyThisGRN` itself, not an amount added
				// to the stored column.
				sql = "SELECT TRUE; UPDATE retdet SET supplier_qty_grn = " + Retdet.getQtyThisGRN() + " WHERE retdetid = " + Common.DBInt(Retdet.getRetdetid());
			}
			else{
			    sql = "SELECT TRUE; UPDATE retdet SET quantity_grn = " + Retdet.getQtyThisGRN() + ", flag_quarantine = " + Retdet.getFlagQuarantine() + " WHERE retdetid = " + Common.DBInt(Retdet.getRetdetid());
			}
			
			WebService ws = new WebService(); 
			
			if (ws.checkStatus(mURL, mDSN).equals("0")){
				ws.runSQL(mURL, mDSN, sql);
			}
			
			runOnUiThread(new Runnable(){
				public void run(){
					pBar.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
					
					Retdet = new StructRetdet();
					clearScreen();
					editPart.setEnabled(true);
					editPart.requestFocus();	
				}
			});
			
		}
	};	
	
	/**
	 * Starts the completion job on the shared thread.
	 */
	public void CompleteGRN(){
		Common.InterruptThread(thread);

        thread =  new Thread(null, completeThread, "Listen");
		
		thread.start();		
	}
	
	/**
	 * Asks the server to create the orders for this return. A result of 0, including the case
	 * where the status check fails, leaves the screen open with an error message. Otherwise it
	 * optionally logs and then closes the activity.
	 */
	private Runnable completeThread = new Runnable(){
		public void run(){
			runOnUiThread(new Runnable(){
				public void run(){
					pBar.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			
			WebService ws;
			int result = 0;
			
			ws = new WebService();
			
			if (ws.checkStatus(mURL, mDSN).equals("0")){
				result = ws.ReturnsGRNCreateOrders(mURL, mDSN, Common.getCompany(), Common.getDepot(), Common.getUsernum(), mRetheadid);
			}
			
			if (result == 0){
				runOnUiThread(new Runnable(){
					public void run(){
						Toast.makeText(mContext, "An error occurred. Returns GRN could not be completed", Toast.LENGTH_LONG).show();
						
						pBar.setVisibility(View.INVISIBLE);
						setFieldsEnabled(true);
					}
				});
				
				return;
			}
			
			// Log this GRN in Syslog
			if (SystemLogging){
				ws = new WebService();
				
				if (ws.checkStatus(mURL, mDSN).equals("0")){
					// Create a downtime tracker log off for company serial 1290
                    if (db.getCompanySerial(mStockCompany) == 1290){
					    ws.LogoffDowntime(mURL, mDSN, mStockCompany, mStockDepot, Common.getUsernum(), "");
                    }
					ws.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "SOP", 62, mReturnsOrder, "Returns GRN finished via Android");
				}
			}
			
			runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(getBaseContext(), "Returns GRN complete", Toast.LENGTH_LONG).show();
									
					finish();
				}
			});
	
			runOnUiThread(new Runnable(){
				public void run(){				
					pBar.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
				}
			});
		}
	};	
	
	/**
	 * Starts the undo job on the shared thread, which resets received quantities without creating
	 * orders.
	 */
	public void CancelGRN(){
		// We wont create an Order with this, only undo the received quantities
		Common.InterruptThread(thread);

        thread =  new Thread(null, cancelThread, "Listen");
		
		thread.start();		
	}
	
	/**
	 * Builds one batch that zeroes the received columns of every cached line touched in this
	 * session, then closes the screen. With no touched lines, the batch is only "SELECT TRUE;".
	 */
	private Runnable cancelThread = new Runnable(){
		public void run(){
			runOnUiThread(new Runnable(){
				public void run(){
					pBar.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			
			WebService ws = new WebService(); 
				
			String sql = "SELECT TRUE;";
			
			for (int i=0;i<StructRetdet.size();i++){
				if (StructRetdet.get(i).getQtyThisGRN() != 0){
					if (StructRetdet.get(i).getStatus() == 5){
						sql = sql + "UPDATE retdet SET supplier_qty_grn = 0 WHERE retdetid = " + StructRetdet.get(i).getRetdetid() + ";";
					}
					else {
						sql = sql + "UPDATE retdet SET quantity_grn = 0, flag_quarantine = 0 WHERE retdetid = " + StructRetdet.get(i).getRetdetid() + ";";
					}
				}
			}
			
			if (ws.checkStatus(mURL, mDSN).equals("0")){
				ws.runSQL(mURL, mDSN, sql);
			}
			
			if (SystemLogging){
				ws = new WebService();
				
				if (ws.checkStatus(mURL, mDSN).equals("0")){
					// Create a downtime tracker log off for company serial 1290
                    if (db.getCompanySerial(mStockCompany) == 1290){
					    ws.LogoffDowntime(mURL, mDSN, mStockCompany, mStockDepot, Common.getUsernum(), "");
                    }
					ws.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "SOP", 62, mReturnsOrder, "Returns GRN finished via Android");
				}
			}
			
			runOnUiThread(new Runnable(){
				public void run(){
					Toast.makeText(getBaseContext(), "Returns GRN cancelled", Toast.LENGTH_LONG).show();
									
					finish();
				}
			});		
		}
	};
	
	/**
	 * Back and home both come here. Button roles are swapped relative to their labels: positive
	 * "Cancel" only dismisses, neutral "No" undoes the receipts, and negative "Yes" completes the
	 * GRN.
	 */
	private void confirmComplete(){
		AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
		adb.setTitle("Returns GRN");
		adb.setMessage("Complete Returns GRN?");
		adb.setCancelable(false);
		adb.setPositiveButton("Cancel", new android.content.DialogInterface.OnClickListener() {
		
		
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		adb.setNeutralButton("No", new android.content.DialogInterface.OnClickListener() {
			
			
			public void onClick(DialogInterface dialog, int which) {
				CancelGRN();
				dialog.cancel();
			}
		});
		
		adb.setNegativeButton("Yes", new android.content.DialogInterface.OnClickListener() {
			
			
			public void onClick(DialogInterface dialog, int which) {
				CompleteGRN();
				dialog.cancel();
			}
		});
		
		adb.show();
	}
	
	/**
	 * Called by the reason dialog after the server update has been started, to keep the cached
	 * line and the label in step.
	 */
	private void setReason(final String Reason){
		Retdet.setReason(Reason);
		txtReason.setText(Reason);
	}
	
	/**
	 * Passes the current line and web service settings into the dialog's static fields before
	 * showing it.
	 */
	private void showReasons(){
		DialogShowReasons d = DialogShowReasons.newInstance(Retdet, mURL, mDSN);
		d.setCancelable(false);
		d.show(ReturnsGrnLine.this.getFragmentManager(), "dialog");
	}
	
	/** Reason Dialog**/
	public static class DialogShowReasons extends DialogFragment {	
		Context mContext;
		Database db;
		
		AlertDialog dialog;
		ProgressBar progressBar1;
		
		private Spinner spinReason;
		private List<String> list1 = new ArrayList<String>();	
		
		
		/**
		 * Static, so these values are shared by every instance and are set only through
		 * `newInstance`; the arguments bundle stays empty.
		 */
		private static StructRetdet Retdet; 
		private static String mURL = "";
		private static String mDSN = "";
		
		private ArrayList<StructCombo> StructCombo = new ArrayList<StructCombo>();
		
		@Override
		public void onAttach(Context context){
			super.onAttach(context);
			mContext = context;	
		}
		
		static DialogShowReasons newInstance(StructRetdet tdet, String URL, String DSN) {
	    	DialogShowReasons f = new DialogShowReasons();
	    	
	    	Bundle args = new Bundle();
	    	f.setArguments(args);
	    	
	    	Retdet = tdet;
	    	mURL = URL;
	    	mDSN = DSN;
	        return f;
	    }
	    
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder;
			LayoutInflater li;
			View v;	
			
			builder = new AlertDialog.Builder(mContext);

			li = LayoutInflater.from(mContext);
			v = li.inflate(R.layout.dialog_sop_picking_reason, null);
			
			// Get the Spinner
			spinReason = (Spinner) v.findViewById(R.id.spinner_reason);
			
			db = new Database(mContext);
			
			builder.setTitle("Select Reason");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	
	            	   // The server update runs on its own thread, while the activity is updated
	            	   // at once from the spinner selection.
	            	   UpdateReason();
	            	   
	            	   if (spinReason.getSelectedItem() != null){
		            	   String Reason = spinReason.getSelectedItem().toString();
		            	   
		            	   ((ReturnsGrnLine)getActivity()).setReason(Reason);
	            	   }
	            	   
		               dialog.cancel();
	               }
		    });
	
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	        });
	        
	        builder.setView(v);
	        
	        progressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);
	        
	        // Reasons are read from the local database synchronously, so the database can be
	        // closed straight after.
	        LoadReasons();
	        db.closeDB();
	
	     	return builder.create();
		}
	
		@Override
		public void onStart() {
		    super.onStart();
		    dialog = (AlertDialog)getDialog();
		}
	
		@Override
		public void onPause() {
			super.onPause();
		}
	
		/**
		 * Maps the line's action to a type code (unknown actions count as credit) and loads combo
		 * list 202 for the company and type. It preselects the entry matching the current reason;
		 * if none matches, the first entry is selected.
		 */
		private void LoadReasons(){
			int ReasonSelected = 0;
			
			list1.clear();
			
			// Order Type
			String Type = "";
				
			// 1 = PC, 2 = Credit, 3 = Exchange, 4 = Repair, 5 = RTS
			switch (Retdet.getAction()){
			case 1:
				Type = "PC";
				break;
			case 2: 
				Type = "C";
				break;
			case 3:
				Type = "E";
				break;
			case 4:
				Type = "R";
				break;
			case 5:
				Type = "RTS";
				break;
			default:
				Type = "C";
				break;
			}
				
			StructCombo = (ArrayList<StructCombo>) db.getAllCombos(202, Common.getCompany(), Type);
				
			for (int i = 0; i < StructCombo.size(); i++){				
				list1.add(StructCombo.get(i).getComboText());
								
				if (Retdet.getReason().equals(StructCombo.get(i).getComboText())){
					ReasonSelected = i;
				}
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, list1);
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    
		    spinReason.setAdapter(adapter);
		    
		    if (list1.size() > 0){
		    	spinReason.setSelection(ReasonSelected);
		    }
		}
		
		/**
		 * Writes the selected reason to the line's `retdet` row when the server status check
		 * returns "0". With no selection, nothing is sent.
		 */
		private Runnable UpdateReason = new Runnable(){
			public void run(){
				String sql = "";
				
				WebService ws;
				
				ws = new WebService();
				
				if (spinReason.getSelectedItem() != null){
					sql = "SELECT TRUE; UPDATE retdet SET reason = " + Common.DBStr(spinReason.getSelectedItem().toString()) + " WHERE retdetid = " + Common.DBInt(Retdet.getRetdetid());
									
					String Status = ws.checkStatus(mURL, mDSN);
					if (Status.equals("0")){
						ws.runSQL(mURL, mDSN, sql);
					}
				}
			}
		};
		
		private void UpdateReason(){
			new Thread(null, UpdateReason, "Listen").start();
		}
	}

	private void getFeatures(){

    }
}
