/*
 * Screen that either creates a new stock-take snapshot batch on the server or, when started with a
 * non-zero "batch" extra, adds one part, bin and lot line to that existing batch. Intent extras
 * set the companies, depots, web-service URL and DSN, and may pre-fill part, bin, lot and pallet.
 * Part and supplier entries are checked by Runnables that run SQL through WebService on a
 * background thread and post UI changes back with runOnUiThread. The part lookup fills StockAdd,
 * which the amend path needs, and the OK button runs CreateSnapshot on the same single
 * workerThread slot. Back, home and every finish path hand the batch and entered codes back to the
 * caller through setRes.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StockTakeSnapshot extends Activity {

	private Context mContext;

	private Database db;
	/**
	 * Single slot shared by part validation, supplier validation and snapshot creation, so only
	 * one of them is started at a time through Common.InterruptThread.
	 */
	Thread workerThread;

	private String mBin;
	private String mPart;
	private String mLot;
	private String mPallet;
	private boolean mScanned;
	/**
	 * Company and depot of the logged-in user; they are used only to read the barcode settings
	 * value, while stock lookups and batch writes use mStockCompany and mStockDepot.
	 */
	private Integer mCompany;
	private Integer mStockCompany;
	private int mUsernum;
	private String mDepot;
	private String mStockDepot;

	/**
	 * Stock row from the last successful part lookup; null until a part is found, and the amend
	 * path refuses to write without it.
	 */
	private StructStock StockAdd;
	/**
	 * Batch number reported back by setRes on back or home; stays 0 unless a new snapshot is
	 * created.
	 */
	private int mBatch;

	private String mURL;
	private String mDSN;
	private boolean mLoading = false;
	
	/**
	 * Zero means a new snapshot is created; any other value is the batch being amended, which
	 * hides the redundant and zero options and sends OK down the add-part path.
	 */
	private int mAddToBatch;
	/**
	 * Company and depot whose barcode table is searched; they default to the stock company and
	 * depot and may be overridden by the settings value read in ValidatePart.
	 */
	private int mBarcodeCompany;
	private String mBarcodeDepot;
	private String mBarcodeSettings;

	private boolean SystemLogging;
	/**
	 * True only in amend mode with feature 406 active for the stock company; it shows cost and
	 * supplier entry and lets lot-tracked parts show lot and expiry.
	 */
	private boolean ExtraFields = false;
	/**
	 * Company serial read from the local database; a value of 1372 makes the part lookup take
	 * cost_average instead of cost.
	 */
	private int Serial = 0;

	TextView txtTitle;
	EditText txtBin;
	EditText txtPart;
	TextView txtDesc;
	EditText txtLot;
	EditText txtCost;
	EditText txtSupplier;
	TextView txtSupplierName;
	TextView txtExpiryDate;
	CheckBox checkRedundant;
	CheckBox checkZero;
	Button btnOk;
	ProgressBar progressBar1;
	LinearLayout layoutLot;
	LinearLayout layoutExpire;
	LinearLayout layoutRedundant;
	LinearLayout layoutZero;
	LinearLayout layoutExtraFields;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_snapshot);

		// Extras are read only when present; without them mPart, mBin, mPallet and mLot stay null,
		// and the later equals calls on them rely on the extras having been passed.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mStockCompany = extras.getInt("mStockCompany");
			mStockDepot = extras.getString("mStockDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mUsernum = extras.getInt("mUsernum");
			mPart = extras.getString("part","");
			mAddToBatch = extras.getInt("batch", 0);
			mScanned = extras.getBoolean("scanned", false);
			mBin = extras.getString("bin","");
			mPallet = extras.getString("pallet", "");
			mLot = extras.getString("lot", "");
		}
		mContext = this;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SystemLogging = prefs.getBoolean("system_logging", false);

		mBatch = 0;

		// Enable back in the action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);

		db = new Database(this);

		// Connect form fields to variables
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtBin = (EditText) findViewById(R.id.edit_bin);
		txtPart = (EditText) findViewById(R.id.edit_part);
		txtDesc = (TextView) findViewById(R.id.txt_desc);
		txtLot = (EditText) findViewById(R.id.edit_lot);
		txtCost = (EditText) findViewById(R.id.edit_cost);
		txtSupplier = (EditText) findViewById(R.id.edit_supplier);
		txtExpiryDate = (TextView) findViewById(R.id.txt_date_expiry);
		checkRedundant = (CheckBox) findViewById(R.id.check_redundant);
		checkZero = (CheckBox) findViewById(R.id.check_zero);
		btnOk = (Button) findViewById(R.id.btn_ok);
		txtSupplierName = (TextView) findViewById(R.id.txt_supplier_name);
		layoutLot = (LinearLayout) findViewById(R.id.layout_lot);
		layoutExpire = (LinearLayout) findViewById(R.id.layout_expire);
		layoutRedundant = (LinearLayout) findViewById(R.id.layout_redundant);
		layoutZero = (LinearLayout) findViewById(R.id.layout_zero);
		layoutExtraFields = (LinearLayout) findViewById(R.id.layout_extra_fields);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

		// Set default date
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Calendar c = Calendar.getInstance();

		// mCurrentDate starts as today in dd/MM/yyyy and seeds the date picker, while the expiry
		// field itself shows the fixed far-future default.
		mCurrentDate = sdf.format(c.getTime());
        txtExpiryDate.setText("31/12/2200");
		txtExpiryDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDate();
			}
		});

		// A part passed in by the caller is locked against editing and looked up at once, so the
		// user moves straight on to the bin.
		if (!mPart.equals(""))
		{
			txtPart.setText(mPart);
			txtPart.setEnabled(false);
			txtBin.requestFocus();
			ValidatePart();
		}
		
		if (mAddToBatch != 0)
		{
			txtTitle.setText("Amend Snapshot " + mAddToBatch);
			layoutRedundant.setVisibility(View.GONE);
			layoutZero.setVisibility(View.GONE);
		}
		else
		{
			layoutRedundant.setVisibility(View.VISIBLE);
			layoutZero.setVisibility(View.VISIBLE);
		}
        
        // Serial must be loaded before a part lookup result is applied, because it chooses which
        // cost column is used.
        Serial = db.getCompanySerial(mStockCompany);
        
        // getFeatures sets ExtraFields, so it has to run before the layouts below are shown or
        // hidden.
        getFeatures();
        if (ExtraFields)
        {
        	layoutExtraFields.setVisibility(View.VISIBLE);
        	layoutLot.setVisibility(View.GONE);
        	layoutExpire.setVisibility(View.GONE);
        }
        else
        {
        	layoutExtraFields.setVisibility(View.GONE);
        }
        
		txtPart.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					
					// Character 29 is the ASCII group separator used between GS1-128 fields; when
					// it is present the scan is reduced to its GTIN before the lookup, and a parse
					// failure is logged and the raw text kept.
					if (txtPart.getText().toString().contains(String.valueOf((char)29)))
					{
				    	try {
					    	GS128Barcode barcode = new GS128Barcode(txtPart.getText().toString(), ((char) 29));
					    	txtPart.setText(barcode.getGTIN());
				    	} catch (Exception e) {
				    		Common.WriteLog(e,  null);
					    }
					}
					if (!txtPart.getText().toString().equals("")){
						ValidatePart();
					}
					}
			}
		});

		txtSupplier
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Since && binds tighter than ||, a key event counts only when it is not
						// null, is Enter or Tab, and is ACTION_DOWN; IME Done or Next count on
						// their own.
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_NEXT
								|| event != null
								&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB)
								&& event.getAction() == KeyEvent.ACTION_DOWN) {

							// Clearing focus fires the focus listener below, which runs the
							// supplier check; returning true consumes every editor action so focus
							// never moves by itself.
							txtSupplier.clearFocus();
						}
						return true;
					}
				});

		txtSupplier.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!txtSupplier.getText().toString().equals(""))
						ValidateSupplier();
				}

			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createSnapshot();
			}

		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null)
			db.closeDB();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setRes(mBatch);
			finish();

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the result for the calling activity: the given batch plus the upper-cased part, bin
	 * and lot, and the pallet exactly as received.
	 */
	private void setRes(int batch)
	{
        Intent returnIntent = new Intent();
        returnIntent.putExtra("batch", batch);
        returnIntent.putExtra("part", txtPart.getText().toString().toUpperCase());
        returnIntent.putExtra("bin", txtBin.getText().toString().toUpperCase());
        returnIntent.putExtra("lot", txtLot.getText().toString().toUpperCase());
        returnIntent.putExtra("pallet", mPallet);
        setResult(RESULT_OK, returnIntent); 
	}

	@Override
	public void onBackPressed() {
		setRes(mBatch);
		finish();
	}

	/**
	 * Resets the form for the next entry: the expiry goes back to the far-future default and the
	 * zero box is ticked again.
	 */
	private void clearScreen() {
		// Clear previous entries;
		txtBin.setText("");
		txtPart.setText("");
		txtDesc.setText("");
		txtLot.setText("");
		txtSupplier.setText("");
		txtSupplierName.setText("");
		txtCost.setText("");
		txtExpiryDate.setText("31/12/2200");
		checkRedundant.setChecked(false);
		checkZero.setChecked(true);
		txtPart.requestFocus();
	}

	/**
	 * Locks or unlocks every input and the OK button while a worker thread is talking to the web
	 * service.
	 */
	private void setFieldsEnabled(boolean state) {
		txtBin.setEnabled(state);
		txtPart.setEnabled(state);
		txtLot.setEnabled(state);
		txtCost.setEnabled(state);
		txtSupplier.setEnabled(state);
		txtExpiryDate.setEnabled(state);
		checkRedundant.setEnabled(state);
		checkZero.setEnabled(state);
		btnOk.setEnabled(state);
	}

	/**
	 * Extra fields are enabled only when amending a batch and the local database reports feature
	 * 406 active for the stock company.
	 */
	private void getFeatures()
	{
		if (mAddToBatch != 0)
		{
			if (db.isFeatureActive(mStockCompany, 406))
			{
				ExtraFields = true;
			}
		}
	}
	
	/**
	 * Looks up the typed supplier account for the stock company; on a match it writes the stored
	 * account and name into the form and StockAdd, and on no match it clears the entry and shows a
	 * toast.
	 */
	private Runnable ValidateSupplier = new Runnable() {
		public void run() {

			mLoading = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFieldsEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			String result = "";
			WebService clsWebService = new WebService();

			// The supplier text is read on the worker thread, after the form has been disabled, so
			// it cannot change during the lookup.
			String account = txtSupplier.getText().toString().toUpperCase();

			String strSQL = "SELECT account, name" + " FROM supplier"
					+ " WHERE company = " + Common.DBInt(mStockCompany)
					+ " AND account = " + Common.DBStr(account) + " LIMIT 1";

			// A status of "0" is the only case in which the query runs; any other status skips
			// straight to re-enabling the form without a message.
			result = clsWebService.checkStatus(mURL, mDSN);

			if (result.equals("0")) {
				NodeList nl = clsWebService.runSQL(mURL, mDSN, strSQL);
				if (nl.getLength() == 0) {
					// NO ROWS
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Clear previous entries;
							txtSupplier.setText("");
							txtSupplierName.setText("");
							txtSupplier.requestFocus();
							if (StockAdd != null) {
								StockAdd.setDesc5("");
								StockAdd.setMainSupplier("");
							}
							Toast toast = Toast.makeText(getBaseContext(), "Supplier not found", Toast.LENGTH_LONG);
							toast.show();
						}
					});
				} else {
					String name = "";
					// code starts as the typed account so that a row without element nodes still
					// writes back what was entered.
					String code = account;
					for (int i = 0; i < nl.getLength(); i++) {
						Node NodR = nl.item(i);
						if (NodR.getNodeType() == Node.ELEMENT_NODE) {
							Element EleR = (Element) NodR;
							name = clsWebService.GetNode(EleR, "name");
							code = clsWebService.GetNode(EleR, "account");
							if (StockAdd != null) {
								StockAdd.setDesc5(name);
								StockAdd.setMainSupplier(code);
							}
						}
					}
					final String supplierName = name;
					final String supplierCode = code;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							txtSupplier.setText(supplierCode);
							txtSupplierName.setText(supplierName);
						}
					});

					// When the worker was interrupted, the form is re-enabled and the method
					// returns without reaching the mLoading reset at the end.
					if (Thread.currentThread().isInterrupted()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setFieldsEnabled(true);
								progressBar1.setVisibility(View.INVISIBLE);
							}
						});
						return;
					}
				}

			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFieldsEnabled(true);
					progressBar1.setVisibility(View.INVISIBLE);
				}
			});
			mLoading = false;
		}
	};

	/**
	 * Resolves the scanned or typed entry to one stock row, filling StockAdd and the form; when
	 * there is no match it clears the part, and in scanned amend mode it returns 0 to the caller
	 * and closes.
	 */
	private Runnable ValidatePart = new Runnable() {
		public void run() {

			mLoading = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFieldsEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			String result = "";
			
			mBarcodeCompany = mStockCompany;
			mBarcodeDepot = mStockDepot;
			
			WebService clsWebService = new WebService();
			
			// Check barcode depot and company
			result = clsWebService.checkStatus(mURL, mDSN);

			if (result.equals("0")) {
				// Settings value 22 of the "Stock" group holds "company,depot" for barcode
				// lookups; for example "5,A1" searches company 5 depot A1, "0,0" keeps the stock
				// company and depot, and ",A1" changes only the depot.
				mBarcodeSettings = clsWebService.SyscontrolGetValue(mURL, mDSN, mCompany, mUsernum, mDepot, "Stock", 22);
				try {
					String[] temp;
					temp = mBarcodeSettings.split(",");
					if (temp.length > 0)
					{
						if (!temp[0].equals(""))
						{
							mBarcodeCompany = Integer.valueOf(temp[0]);
							if (mBarcodeCompany == 0)
								mBarcodeCompany = mStockCompany;
						}
						if (temp.length > 1)
						{
							if (!temp[1].equals(""))
							{
								mBarcodeDepot = temp[1].trim();
								if (mBarcodeDepot.equals("0"))
									mBarcodeDepot = mStockDepot;
							}
						}
					}
				} catch (Exception e) {
					Common.WriteLog(e,  null);
				}
			}
			
			clsWebService = new WebService();

			String barcode = txtPart.getText().toString().toUpperCase();
			
			if (barcode.contains(String.valueOf((char) 29))) {
				GS128Barcode ClsBarcode = null;
				try {
					ClsBarcode = new GS128Barcode(barcode, (char) 29);
					barcode = ClsBarcode.getGTIN();
				} catch (Exception e) {
					Common.WriteLog(e,  null);
				}
			}

			// The first branch searches the barcode table, giving sortorder 0 to an exact barcode
			// match and 2 to rows brought in by Common.GetBarcodeQuery; the second branch treats
			// the entry as a part code and gives sortorder 1. The outer ORDER BY sortorder LIMIT 1
			// therefore prefers an exact barcode, then a part code, then any other barcode match.
			String strSQL = 
				"SELECT * FROM " +
				"((SELECT stock.part, stock.desc1, stock.stockid, stock.cost, stock.cost_average, stock.main_supplier, COALESCE(supplier.name, '') AS supplier_name, stock.stock_type, CASE WHEN barcode.barcode = " + Common.DBStr(barcode) + " THEN 0 ELSE 2 END AS sortorder " +					
				"FROM barcode INNER JOIN stock ON barcode.company = " + mBarcodeCompany + " AND barcode.depot = " + Common.DBStr(mBarcodeDepot) + " AND stock.company = " + String.valueOf(mStockCompany)  + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = barcode.part " +
				"LEFT OUTER JOIN supplier ON stock.company = supplier.company AND stock.main_supplier = supplier.account " +
				"WHERE barcode.barcode = " + Common.DBStr(barcode) + Common.GetBarcodeQuery(barcode, db.getCompanySerial(mStockCompany)) + " " +
				"ORDER BY stock.part LIMIT 1) " +
				"UNION ALL " +					
				"(SELECT stock.part, stock.desc1, stock.stockid, stock.cost, stock.cost_average, stock.main_supplier, COALESCE(supplier.name, '') AS supplier_name, stock.stock_type, 1 AS sortorder " +
				"FROM stock " +
				"LEFT OUTER JOIN supplier ON stock.company = supplier.company AND stock.main_supplier = supplier.account " +
				"WHERE stock.company = " + String.valueOf(mStockCompany) + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = " + Common.DBStr(barcode) + " " +
				"LIMIT 1)) x " +
				"ORDER BY sortorder LIMIT 1";

			result = clsWebService.checkStatus(mURL, mDSN);

			if (result.equals("0")) {
				NodeList nl = clsWebService.runSQL(mURL, mDSN, strSQL);
				if (nl.getLength() == 0) {
					// NO ROWS
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Clear previous entries;
							txtPart.setText("");
							txtDesc.setText("");
							txtPart.setEnabled(true);
							txtPart.requestFocus();
							Toast toast = Toast.makeText(getBaseContext(), "Part not found", Toast.LENGTH_LONG);
							toast.show();
						}
					});
					// A scanned entry in amend mode has no form for the user to correct, so the
					// screen returns batch 0 and closes.
					if (mAddToBatch != 0 && mScanned)
					{
						setRes(0);
						finish();
					}

				} else {
					for (int i = 0; i < nl.getLength(); i++) {
						Node NodR = nl.item(i);
						if (NodR.getNodeType() == Node.ELEMENT_NODE) {
							Element EleR = (Element) NodR;
							StockAdd = new StructStock();
							StockAdd.setPart(clsWebService.GetNode(EleR, "part"));
							StockAdd.setDesc1(clsWebService.GetNode(EleR, "desc1"));
							// stockid and stock_type are parsed with Integer.parseInt, so a row
							// with a missing or non-numeric value throws on this worker thread.
							StockAdd.setStockid(Integer.parseInt(clsWebService.GetNode(EleR, "stockid")));
							StockAdd.setStockType(Integer.parseInt(clsWebService.GetNode(EleR, "stock_type")));
							StockAdd.setDesc5(clsWebService.GetNode(EleR, "supplier_name"));
							// For serial 1372 the average cost is loaded into the cost field;
							// every other serial uses the plain cost column.
							if (Serial == 1372)
								StockAdd.setCost(Double.parseDouble(clsWebService.GetNode(EleR, "cost_average")));
							else
								StockAdd.setCost(Double.parseDouble(clsWebService.GetNode(EleR, "cost")));
							StockAdd.setMainSupplier(clsWebService.GetNode(EleR, "main_supplier"));
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							txtPart.setText(StockAdd.getPart());
							txtDesc.setText(StockAdd.getDesc1());
							txtCost.setText(String.valueOf(StockAdd.getCost()));
							if (ExtraFields)
							{
								txtSupplier.setText(StockAdd.getMainSupplier());
								txtSupplierName.setText(StockAdd.getDesc5());
							}
							txtExpiryDate.setText("31/12/2200");
							txtBin.requestFocus();
							if (!mBin.equals(""))
								txtBin.setText(mBin);
							// Lot and expiry entry appear only for stock type 1 when extra fields
							// are on; other parts get an empty lot, and the amend path then saves
							// the bin as the lot.
							if (StockAdd.getStockType() == 1 && ExtraFields) {
								layoutLot.setVisibility(View.VISIBLE);
								layoutExpire.setVisibility(View.VISIBLE);
								txtLot.setText(mLot);
							} else {
								txtLot.setText("");
								layoutLot.setVisibility(View.GONE);
								layoutExpire.setVisibility(View.GONE);
							}
							// A pallet passed by the caller makes the screen submit on its own as
							// soon as the part is resolved, with the zero option cleared.
							if (!mPallet.equals("")) {
								checkZero.setChecked(false);
								createSnapshot();
							}
						}
					});

					if (Thread.currentThread().isInterrupted()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setFieldsEnabled(true);
								progressBar1.setVisibility(View.INVISIBLE);
							}
						});
						return;
					}
				}

			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFieldsEnabled(true);
					progressBar1.setVisibility(View.INVISIBLE);
				}
			});
			mLoading = false;
		}
	};

	Calendar calendar;
	private String mCurrentDate;

	/**
	 * Starts the supplier check only when Common.InterruptThread reports that the current worker
	 * slot can be reused.
	 */
	private void ValidateSupplier() {
		if (Common.InterruptThread(workerThread)) {

			workerThread = new Thread(null, ValidateSupplier, "ValidateSupplier");
			workerThread.start();
		}
	}

	private void ValidatePart() {
		if (Common.InterruptThread(workerThread)) {

			workerThread = new Thread(null, ValidatePart, "ValidatePart");
			workerThread.start();
		}
	}

	/**
	 * Opens the date picker seeded from mCurrentDate.
	 */
	public void setDate() {
		showDialog(1, 0).show();
	}

	/**
	 * id 1 is the only id handled; any other id returns null, which setDate would dereference.
	 */
	protected Dialog showDialog(int id, int id_) {
		switch (id) {
		case 1:
			if (mCurrentDate.equals("")) {
				// get the current date
				calendar = Calendar.getInstance();
				// create a new DatePickerDialog with values you want to show
				DatePickerDialog datepickerdialog = new DatePickerDialog(this,
						myDateSetListener, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				return datepickerdialog;
			} else {
				// Reads fixed positions of dd/MM/yyyy: characters 0 to 1 are the day, 3 to 4 the
				// month and 6 to 9 the year; the month is reduced by one because DatePickerDialog
				// counts months from 0.
				int day = Integer.parseInt(mCurrentDate.substring(0, 2));
				int month = Integer.parseInt(mCurrentDate.substring(3, 5)) - 1;
				int year = Integer.parseInt(mCurrentDate.substring(6, 10));

				try {
					// create a new DatePickerDialog with values you want to show
					DatePickerDialog datepickerdialog = new DatePickerDialog(this,
							myDateSetListener,
							year, month, day);
					return datepickerdialog;
				} catch (Exception e) {
					calendar = Calendar.getInstance();
					// create a new DatePickerDialog with values you want to show
					DatePickerDialog datepickerdialog = new DatePickerDialog(this,
							myDateSetListener, calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
					return datepickerdialog;
				}
			}
		}
		return null;
	}

	DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker datepicker, int year, int month,
				int day) {
			// set selected date into textview
			month = month + 1;
			String day_string = String.valueOf(day);
			String month_string = String.valueOf(month);
			if (month < 10) {
				month_string = "0" + month;
			}
			if (day < 10) {

				day_string = "0" + day;
			}
			String year_string = String.valueOf(year);
			txtExpiryDate.setText(new StringBuilder().append(day_string)
					.append("/").append(month_string).append("/")
					.append(year_string));
			mCurrentDate = txtExpiryDate.getText().toString();
		}
	};

	/**
	 * Runs on workerThread after the OK button: with mAddToBatch 0 it asks the server to create a
	 * snapshot batch, otherwise it adds the looked-up part to mAddToBatch.
	 */
	private Runnable CreateSnapshot = new Runnable() {
		public void run() {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});

			// Part, bin and the two option boxes are read before the web calls so the request uses
			// the values shown when OK was pressed.
			String part = txtPart.getText().toString().toUpperCase();
			String bin = txtBin.getText().toString().toUpperCase();
			boolean redundant = checkRedundant.isChecked();
			boolean zero = checkZero.isChecked();

			WebService clsWebService = new WebService();

			String result = clsWebService.checkStatus(mURL, mDSN);

			if (result.equals("0")) {
				if (mAddToBatch == 0)
				{
					// The result is a batch number, with -2 meaning the snapshot could not be
					// created and -1 meaning the items are already in a stock take.
					int batch = clsWebService.StbatchSnapshot(mURL, mDSN,
							mStockCompany, mUsernum, mStockDepot, part, bin,
							redundant, zero, mAddToBatch);
					if (batch == -2) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(mContext,
										"Unable to create snapshot", 1);
								toast.show();
								progressBar1.setVisibility(View.GONE);
								setFieldsEnabled(true);
								clearScreen();
							}
						});
					} else {
						if (batch == -1) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast toast = Toast
											.makeText(
													mContext,
													"Items selected are already part of a stock take",
													1);
									toast.show();
									progressBar1.setVisibility(View.GONE);
									setFieldsEnabled(true);
									clearScreen();
								}
							});
						} else {
							if (batch != 0) {

								mBatch = batch;

								// The lot count goes into the message; -1 leaves the count out, so
								// a new batch reads only "Snapshot N created."
								int lots = clsWebService
										.StocktakeBatchCount(mURL, mDSN, mStockCompany,
												mStockDepot, batch, part);
								
								String msg;
								
								if (mAddToBatch == 0)
								{
									msg = "Snapshot " + batch + " created.  ";

									if (lots != -1)
										msg += lots + " lot(s) included";

									// When system logging is on, creation is recorded as "Stock"
									// event 36 with the batch number.
									if (SystemLogging) {
										WebService info = new WebService();
										info.SyslogCreate(mURL, mDSN, mStockCompany,
												Common.getUsernum(),
												mStockDepot,
												"Stock", 36, String.valueOf(mBatch),
												"Stock take snapshot for batch "
														+ mBatch + " via Android");
									}
								}
								else
								{
									// An amend that found no lots returns batch 0, while one with
									// lots returns the batch and logs event 35.
									if (lots == 0)
									{
										setRes(0);
										msg = "No lots found";
									}
									else
									{
										msg = "Snapshot updated.  " + lots + " lot(s) added";
										setRes(mBatch);
										if (SystemLogging) {
											WebService info = new WebService();
											info.SyslogCreate(mURL, mDSN, mStockCompany,
													Common.getUsernum(),
													mStockDepot,
													"Stock", 35, String.valueOf(mBatch),
													lots + " lot(s) added to stock take snapshot batch "
															+ mBatch + " via Android");
										}
									}
								}

								final String message = msg;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast toast = Toast.makeText(mContext,
												message,
												1);
										toast.show();
										progressBar1.setVisibility(View.GONE);
										setFieldsEnabled(true);
										clearScreen();
									}
								});
								
								if (mAddToBatch != 0)
									finish();
							}
						}
					}
				}
				else
				{
					String supplier = txtSupplier.getText().toString().toUpperCase();
					String expiry = txtExpiryDate.getText().toString().toUpperCase();
					double cost = Common.ToDouble(txtCost.getText().toString());
					
					// Adding to a batch needs the stock id from a successful part lookup, so
					// without StockAdd nothing is sent.
					if (StockAdd == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(mContext, "Part not found", Toast.LENGTH_LONG);
								toast.show();
								progressBar1.setVisibility(View.GONE);
								setFieldsEnabled(true);
							}
						});
						return;
					}
					
					String lot = txtLot.getText().toString().toUpperCase();
					// Parts that are not stock type 1 are not lot-tracked here, so the bin is sent
					// in the lot position.
					if (StockAdd.getStockType() != 1)
						lot = bin;
					boolean success = clsWebService.StbatchSnapshotAddPart(mURL, mDSN, mStockCompany,
							Common.getUsernum(), mStockDepot, StockAdd.getStockid(), bin, mAddToBatch, mPallet, lot, cost, supplier, expiry);
					if (success)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(mContext, "Snapshot updated", Toast.LENGTH_LONG);
								toast.show();
								progressBar1.setVisibility(View.GONE);
								setFieldsEnabled(true);
								clearScreen();
							}
						});
						
						// On success the amended batch number goes back to the caller and the
						// screen closes; on failure it stays open with a cleared form.
						setRes(mAddToBatch);
						finish();
					}
					else
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(mContext, "Unable to update snapshot", Toast.LENGTH_LONG);
								toast.show();
								progressBar1.setVisibility(View.GONE);
								setFieldsEnabled(true);
								clearScreen();
							}
						});
					}
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext,
								"Unable to connect to web services", 1);
						toast.show();
						progressBar1.setVisibility(View.GONE);
						setFieldsEnabled(true);
					}
				});

			}

		}
	};

	/**
	 * Needs a part or a bin before starting; otherwise it shows a toast and starts no worker.
	 * runOnUiThread is used because ValidatePart's pallet auto-submit calls this from a posted
	 * Runnable.
	 */
	public void createSnapshot() {

		if (txtBin.getText().toString().equals("")
				&& txtPart.getText().toString().equals("")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(mContext,
							"A part or bin number is required", 1);
					toast.show();
				}
			});
		} else {
			if (Common.InterruptThread(workerThread)) {

				// The snapshot work reuses workerThread, so it starts only when
				// Common.InterruptThread allows the slot to be replaced.
				workerThread = new Thread(null, CreateSnapshot, "Listen");
				workerThread.start();
			}

		}
	}

}
