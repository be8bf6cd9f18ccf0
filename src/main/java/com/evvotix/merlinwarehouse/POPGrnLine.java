/*
 * Splits its work between background threads, which query and post to the web service, and UI
 * steps they hand back through runOnUiThread. onCreate reads the extras and settings, then starts
 * getSettings for the dekit flag and bin lists and LoadLines for the lines. LoadLines fetches rows
 * with loadLines, keeps them in Popdets when Part is empty or in Lines otherwise, and LoadValues
 * fills the screen from Lines. Typing, scanning or picking a remaining line all end in
 * GetLineDetails. Receive checks the input with CheckLine, collects serials if needed, and
 * receiveThread spreads the quantity over Lines, posts it, then reloads or returns to the line
 * list.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Goods-received line screen: the user enters a part (or picks a remaining line), a quantity, a bin
 * and the lot details, and the quantity is booked against the outstanding lines.
 * Opened by POPGrnGetOrder (mode 0), POPGrnGetConsignment (1), POPGrnGetContainer (2),
 * POPGRNSelectOrders (3, several orders) and POPGrnLineList (one line, mPopdetKeyfield). On leaving
 * it returns RESULT_OK with the purchase order in "order".
 */
public class POPGrnLine extends Activity {

	/**
	 * Opened in onCreate and closed in onDestroy; here it is read only by LoadWebServiceSettings.
	 */
	private Database db;
	private Context mContext;
	/**
	 * thread carries one line load or one receipt at a time, as GetLineDetails and ReceiveLine
	 * hand the previous one to Common.InterruptThread before replacing it; binThread runs
	 * getSettings once.
	 */
	Thread thread, binThread;
	ProgressBar pBar;

	private EditText editPart, editQty, editBin, editLot, editExpiry, editManufacture, editLabels;
	private TextView txtDesc, txtQtyOS;
	private CheckBox checkAFR, checkDekit;
	private Button btnReceive;
	private LinearLayout layoutAuditFields;
	private POPGRNAuditFields GRNAuditFields;

	// Web service settings
	private String mURL, mDSN, Status = "";
	/**
	 * Defaults kept when the settings table has no record; LoadWebServiceSettings then replaces
	 * company and depot from Common, and the user number in every case.
	 */
	private Integer mUsernum = 1, mCompany = 1;
	private String mDepot = "01";

	// Passed in by the caller
	private String mBatch = "", mSuppRef = "", mPart = "", mPO = "", mGRNRef = "", mBatchDate = "",
			mDefaultBin = "", mOrders = "", mAuditHeader = "", mStockDepot, mBarcodeDepot;
	/**
	 * A non-zero mPopdetKeyfield narrows every load to that one popdet line and, after a receipt,
	 * sends the user back to the line list.
	 */
	private int mPopheadKeyfield, mPopdetKeyfield, mStockCompany, mBarcodeCompany;
	private int mMode = 0; //0=Receipt from the order, 1=from a consignment, 2=from a container, 3=from several orders
	/**
	 * mLoading is true from the start of a load until its UI step ends; the part field's focus
	 * listener checks it so focus moves made by the load itself do not start another.
	 */
	private boolean AllowBinCreation, mBinValidation, mDekit = false, SystemLogging, mUseFrontCamera, mLoading = false;
	/**
	 * Parallel lists, index for index: a bin barcode at position i stands for the bin at i. While
	 * mBins is null, CheckLine accepts any bin.
	 */
	private ArrayList<String> mBins, mBinsBarcodes;

	// Lines: all outstanding lines, and the lines of the part on screen
	private String Part = "";
	/**
	 * Popdets is filled only by a load with Part empty and feeds the remaining-lines dialog; Lines
	 * holds the rows of the part on screen, ordered by sales order and line in modes 0 and 3, and
	 * is what CheckLine and receiveThread book against.
	 */
	private List<StructPopdet> Popdets = new ArrayList<StructPopdet>();
	private List<StructPopdet> Lines = new ArrayList<StructPopdet>();
	/**
	 * The last receipt built by receiveThread; each pass of its loop replaces it.
	 */
	private StructGRNReceipt GRN;
	/**
	 * Serial numbers for the part on screen; emptied on a new part, on clearScreen and when the
	 * serial dialog opens, and joined with commas into each receipt.
	 */
	private ArrayList<String> Serials = new ArrayList<String>();
	/**
	 * Set by CheckLine after Common.getQty has converted it, and read by receiveThread.
	 */
	private double mQty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grn_line);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mBatch = extras.getString("mBatch", "");
			mSuppRef = extras.getString("mSuppRef", "");
			mPopheadKeyfield = extras.getInt("mKeyfield", 0);
			mPart = extras.getString("mPart", "");
			mPopdetKeyfield = extras.getInt("mPopdetKeyfield", 0);
			AllowBinCreation = extras.getBoolean("allowbincreation", false);
			mStockCompany = extras.getInt("stockcompany");
			mStockDepot = extras.getString("stockdepot");
			mBarcodeCompany = extras.getInt("barcodecompany");
			mBarcodeDepot = extras.getString("barcodedepot");
			mBinValidation = extras.getBoolean("binValidation", false);
			mBins = extras.getStringArrayList("mBins");
			mBinsBarcodes = extras.getStringArrayList("mBinsBarcodes");
			mPO = extras.getString("PO", "");
			mMode = extras.getInt("mode", 0);
			mGRNRef = extras.getString("GRNRef", "");
			mBatchDate = extras.getString("batchdate", "");
			mDefaultBin = extras.getString("defaultbin", "");
			mOrders = extras.getString("orders", "");
			mAuditHeader = extras.getString("auditheader", "");
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		db = new Database(this);
		// Must run before the audit fields and the threads below, as they read mURL, mDSN,
		// mCompany and mDepot.
		LoadWebServiceSettings();

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = sharedPrefs.getBoolean("system_logging", false);
		mUseFrontCamera = sharedPrefs.getBoolean("front_camera", false);
		if (sharedPrefs.getBoolean("scan_button_hidden", false)) {
			findViewById(R.id.btn_scan).setVisibility(View.INVISIBLE);
		}

		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		editPart = (EditText) findViewById(R.id.edit_part);
		txtDesc = (TextView) findViewById(R.id.txt_part_desc);
		txtQtyOS = (TextView) findViewById(R.id.txt_os_qty);
		editQty = (EditText) findViewById(R.id.edit_qty);
		editBin = (EditText) findViewById(R.id.edit_bin);
		editLot = (EditText) findViewById(R.id.edit_lot);
		editExpiry = (EditText) findViewById(R.id.edit_expiry);
		editManufacture = (EditText) findViewById(R.id.edit_manufacture);
		editLabels = (EditText) findViewById(R.id.edit_label_qty);
		checkAFR = (CheckBox) findViewById(R.id.check_afr);
		checkDekit = (CheckBox) findViewById(R.id.check_dekit);
		btnReceive = (Button) findViewById(R.id.btn_confirm);

		// Line level audit fields; the header's fields (auditheader) are added to them on receipt
		layoutAuditFields = (LinearLayout) findViewById(R.id.layout_audit);
		GRNAuditFields = new POPGRNAuditFields(this, mCompany, 2);
		GRNAuditFields.AddUserFields(layoutAuditFields);

		editPart.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done, Next, Enter or Tab upper-cases the part and drops focus, which hands over
				// to the focus listener below to load it.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
						|| (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB))) {
					v.setText(v.getText().toString().toUpperCase());
					v.clearFocus();
					return true;
				}
				return false;
			}
		});

		// Loses focus: load the part's lines
		editPart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The mLoading test keeps the focus moves that setFieldsEnabled and LoadValues
				// make during a load from starting a second load.
				if (!hasFocus && !mLoading && !editPart.getText().toString().equals("")) {
					// Check to see whether the edit text contains GS
					if (editPart.getText().toString().contains(String.valueOf((char) 29))) {
						// If the GS1 string cannot be parsed the error is logged and the raw text
						// is looked up as it stands.
						try {
							GS128Barcode barcode = new GS128Barcode(editPart.getText().toString(), (char) 29);
							editPart.setText(barcode.getGTIN());
						} catch (Exception e) {
							Common.WriteLog(e, null);
						}
					}
					// Reloads only for a different part, compared upper-cased, or when the last
					// load found nothing, so leaving an unchanged part does not query again.
					if (!editPart.getText().toString().toUpperCase().equals(Part) || Lines.size() == 0) {
						Part = editPart.getText().toString().toUpperCase();
						GetLineDetails();
					}
				}
			}
		});

		btnReceive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Receive();
			}
		});

		// The settings thread runs alongside the line load started below.
		GetSettings();
		// Load the outstanding lines, or the line passed in by the line list
		Part = mPart;
		// With mPart empty this fills Popdets with every outstanding line and leaves the screen
		// blank; otherwise it loads and shows that part.
		GetLineDetails();
	}

	@Override
	public void onBackPressed() {
		// Back and Up both go through POPGrnLineList.confirmComplete instead of closing the screen
		// directly.
		POPGrnLineList.confirmComplete(this, mMode, mPO);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.closeDB();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_grn_line, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_grn_remain:
				showDialog(1);
				return true;
			case R.id.menu_grn_barcode:
				openBarcode();
				return true;
			case R.id.menu_grn_complete:
				// Complete goes to the line list's order at once, without that confirmation.
				POPGrnLineList.getOrder(this, mPO);
				finish();
				return true;
			case android.R.id.home:
				POPGrnLineList.confirmComplete(this, mMode, mPO);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void LoadWebServiceSettings() {
		Cursor c = db.settingsGetRecord();
		// Only with a settings record are the URL, DSN, company and depot set; the user number
		// comes from Common either way.
		if (c.moveToFirst()) {
			mURL = c.getString(0);
			mDSN = c.getString(1);
			mCompany = Common.getCompany();
			mDepot = Common.getDepot();
		}
		mUsernum = Common.getUsernum();
		c.close();
	}

	/**
	 * Disabled during a load or receipt so the part, quantity and bin cannot change while a worker
	 * thread is using them.
	 */
	private void setFieldsEnabled(boolean enabled) {
		editPart.setEnabled(enabled);
		editQty.setEnabled(enabled);
		editBin.setEnabled(enabled);
		btnReceive.setEnabled(enabled);
	}

	private void GetSettings() {
		binThread = new Thread(null, getSettings, "getSettings");
		binThread.start();
	}

	/**
	 * Dekit setting, and the bins for bin validation when the caller did not pass them.
	 */
	private Runnable getSettings = new Runnable() {
		// When the status check fails nothing is read, mDekit stays false and the dekit row keeps
		// its layout visibility.
		public void run() {
			WebService ws = new WebService();
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				// The dekit flag is read for the stock company and depot passed in, not the
				// session's.
				mDekit = ws.SyscontrolGetValue(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "POP", 27).equals("Y");
				// Bins are fetched only when validation is on and the caller passed none; both
				// lists are built from the same pairs, so their indexes stay matched.
				if (mBinValidation && mBins == null) {
					ArrayList<String> bins = new ArrayList<String>();
					ArrayList<String> barcodes = new ArrayList<String>();
					List<Pair<String, String>> result = ws.GetAllBinsWithBarcode(mURL, mDSN, mStockCompany, mStockDepot);
					for (int i = 0; i < result.size(); i++) {
						bins.add(result.get(i).first);
						barcodes.add(result.get(i).second);
					}
					mBinsBarcodes = barcodes;
					mBins = bins;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.layout_dekit).setVisibility(mDekit ? View.VISIBLE : View.GONE);
					}
				});
			}
		}
	};

	private void GetLineDetails() {
		Common.InterruptThread(thread);
		thread = new Thread(null, LoadLines, "Load");
		thread.start();
	}

	/**
	 * With Part "" all the outstanding lines are loaded (remaining lines); otherwise the lines of
	 * that part, matched by part, barcode or MPN (from a consignment or container by part or MPN, or by the
	 * stock part that the part, its main MPN or its barcode names).
	 */
	private Runnable LoadLines = new Runnable() {
		public void run() {
			// Set on the worker thread before the UI step that disables the fields is posted, so
			// the focus loss that disabling editPart causes is ignored.
			mLoading = true;
			runOnUiThread(new Runnable() {
				public void run() {
					setFieldsEnabled(false);
					pBar.setVisibility(View.VISIBLE);
				}
			});

			// Part is copied so the UI step below chooses between Popdets and Lines by the part
			// this load used, even if Part changes meanwhile.
			final String part = Part;
			List<StructPopdet> lines = new ArrayList<StructPopdet>();
			WebService ws = new WebService();
			Status = ws.checkStatus(mURL, mDSN);
			if (Status.equals("0")) {
				// With a failed status the list stays empty; for a part LoadValues then shows the
				// status message, while an empty-part load just empties Popdets.
				lines = loadLines(ws, part);
			}
			final List<StructPopdet> loaded = lines;

			runOnUiThread(new Runnable() {
				public void run() {
					if (part.equals("")) {
						Popdets = loaded;
					} else {
						Lines = loaded;
						Serials = new ArrayList<String>(); //A new part's serials
						LoadValues();
					}
					pBar.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
					// Cleared last, after LoadValues has moved focus to the quantity field, so
					// that move does not reload the part.
					mLoading = false;
				}
			});
		}
	};

	/** LoadLines' lines of the part from the server, once it has checked the status. */
	List<StructPopdet> loadLines(WebService ws, String part) {
		List<StructPopdet> lines = new ArrayList<StructPopdet>();
		String sql;
		// Set only in modes 1 and 2 with a part entered: the single stock row whose part, main MPN
		// or barcode equals the entry.
		Element stock = null;
		if (mMode == 1 || mMode == 2) { //The line list's consignment or container lines, matched to the part below
			// Reuses POPGrnLineList.linesSql so this screen reads the same consignment or
			// container rows as the line list; the part filter is applied row by row below.
			sql = POPGrnLineList.linesSql(mMode, mPopheadKeyfield, false, "");
			if (!part.equals("")) { //The stock part that the part names, as the order's lines join it
				// stock is matched on the session's company and depot, the barcode join on the
				// barcode company and depot; LIMIT 1 keeps one row when several stock parts fit.
				NodeList sl = ws.runSQL(mURL, mDSN, "SELECT stock.part, stock.flag_serial, stock.bin FROM stock"
						+ " LEFT OUTER JOIN barcode ON barcode.company = " + Common.DBInt(mBarcodeCompany) + " AND barcode.depot = " + Common.DBStr(mBarcodeDepot) + " AND barcode.part = stock.part"
						+ " WHERE stock.company = " + Common.DBInt(mCompany) + " AND stock.depot = " + Common.DBStr(mDepot)
						+ " AND (stock.part = " + Common.DBStr(part) + " OR stock.main_mpn = " + Common.DBStr(part) + " OR barcode.barcode = " + Common.DBStr(part) + ") LIMIT 1;");
				// A failed query leaves stock null, and an empty result gives null from item(0),
				// so only the part and MPN tests below can then match.
				stock = sl == null ? null : (Element) sl.item(0);
			}
		} else {
			// DISTINCT collapses the extra rows the barcode join gives a part with several
			// barcodes, as no barcode column is selected.
			sql = "SELECT DISTINCT popdet.keyfield, popdet.part, popdet.description, popdet.qty_order, popdet.qty_desp, popdet.price,"
					+ " popdet.bin, popdet.mpn, popdet.order_line, popdet.sales_order, stock.bin AS stockbin, stock.stock_type, stock.wines_flag,"
					+ " stock.uoi, stock.dp, stock.flag_serial"
					+ " FROM popdet INNER JOIN stock ON popdet.company = stock.company AND popdet.depot = stock.depot AND popdet.part = stock.part"
					+ " LEFT OUTER JOIN barcode ON barcode.company = " + Common.DBInt(mBarcodeCompany) + " AND barcode.depot = " + Common.DBStr(mBarcodeDepot) + " AND barcode.part = popdet.part"
					+ " WHERE popdet.line_type = 'S' AND popdet.flag_direct <> 'Y' AND (popdet.flag_delete = 0 OR popdet.flag_delete = 2) AND popdet.qty_order > popdet.qty_desp";
			if (mMode == 3) {
				// Mode 3 spans several orders, so it filters by company, depot and the caller's
				// orders extra as the IN list instead of one pophead.
				sql += " AND popdet.company = " + Common.DBInt(mCompany) + " AND popdet.depot = " + Common.DBStr(mDepot) + " AND popdet.sales_order IN (" + mOrders + ")";
			} else {
				sql += " AND popdet.pophead_keyfield = " + Common.DBInt(mPopheadKeyfield);
			}
			// A single line from the line list narrows the query to that keyfield as well.
			if (mPopdetKeyfield != 0) {
				sql += " AND popdet.keyfield = " + Common.DBInt(mPopdetKeyfield);
			}
			if (!part.equals("")) {
				// The entry may be the part, the line's MPN or any of the part's barcodes.
				sql += " AND (popdet.part = " + Common.DBStr(part) + " OR popdet.mpn = " + Common.DBStr(part) + " OR barcode.barcode = " + Common.DBStr(part) + ")";
			}
			sql += " ORDER BY popdet.sales_order, popdet.order_line;";
		}

		NodeList nl = ws.runSQL(mURL, mDSN, sql);
		// The consignment line of the previous kept row, used by the mode 1 collapse below.
		int lastPcdid = 0;
		for (int i = 0; nl != null && i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element row = (Element) node;
				int pcdid = Common.ToInteger(ws.GetNode(row, "pcdid"));
				StructPopdet sp = new StructPopdet();
				sp.setKeyfield(Common.ToInteger(ws.GetNode(row, "keyfield")));
				sp.setPart(ws.GetNode(row, "part"));
				sp.setDesc(ws.GetNode(row, "description"));
				sp.setQtyOrder(Common.ToDouble(ws.GetNode(row, "qty_order")));
				sp.setQtyDesp(Common.ToDouble(ws.GetNode(row, "qty_desp")));
				sp.setPrice(Common.ToDouble(ws.GetNode(row, "price")));
				sp.setBin(ws.GetNode(row, "bin"));
				sp.setMPN(ws.GetNode(row, "mpn"));
				sp.setLineNo(Common.ToInteger(ws.GetNode(row, "order_line")));
				sp.setSalesOrder(ws.GetNode(row, "sales_order"));
				sp.setStockBin(ws.GetNode(row, "stockbin"));
				sp.setStockType(Common.ToInteger(ws.GetNode(row, "stock_type")));
				sp.setWinesFlag(Common.ToInteger(ws.GetNode(row, "wines_flag")));
				sp.setUOI(Common.ToInteger(ws.GetNode(row, "uoi")));
				sp.setDP(Common.ToInteger(ws.GetNode(row, "dp")));
				sp.setFlagSerial(Common.ToInteger(ws.GetNode(row, "flag_serial")));
				sp.setContainerdetid(Common.ToInteger(ws.GetNode(row, "popcontainerdetid")));
				sp.setConsignmentdetid(pcdid);
				// A row is the stock part when its part equals the part the stock lookup found.
				boolean stockPart = stock != null && ws.GetNode(stock, "part").equals(sp.getPart());
				if (stockPart) { //The line list's SQL gives no flag_serial, nor in mode 2 a stock bin
					sp.setFlagSerial(Common.ToInteger(ws.GetNode(stock, "flag_serial")));
					sp.setStockBin(ws.GetNode(stock, "bin"));
				}
				// In modes 1 and 2 a row is dropped when a part was entered and it matches neither
				// the part, its MPN nor the stock lookup, or when one line was asked for and this
				// is another; in modes 0 and 3 the SQL has already filtered.
				if ((mMode == 1 || mMode == 2) && (!part.equals("") && !part.equals(sp.getPart()) && !part.equals(sp.getMPN()) && !stockPart
						|| mPopdetKeyfield != 0 && mPopdetKeyfield != sp.getKeyfield())) {
					continue; //Not the part or line asked for
				}
				if (mMode == 1 && pcdid == lastPcdid) { //One line a consignment line, as the line list has it: its stock part's row where it has one
					// Consecutive rows of one consignment line collapse to one entry, replaced by
					// a later row that is the stock part's: for pcdids 7, 7, 9 where the second 7
					// is the stock part, the list ends with that second 7 and the 9.
					if (stockPart) {
						lines.set(lines.size() - 1, sp);
					}
					continue;
				}
				lastPcdid = pcdid;
				lines.add(sp);
			}
		}
		return lines;
	}

	/**
	 * Sums qty_order minus qty_desp over Lines: lines outstanding 5 and 3 give 8. CheckLine
	 * compares against this raw figure, and LoadValues shows it through Common.setQty.
	 */
	private double outstanding() {
		double os = 0;
		for (StructPopdet sp : Lines) {
			os += sp.getQtyOrder() - sp.getQtyDesp();
		}
		return os;
	}

	private void LoadValues() {
		// Status is tested before Lines, so a failed connection is not reported as a missing part.
		if (!Status.equals("0")) {
			if (Status.equals("54")) {
				Toast.makeText(this, "Feature not enabled", Toast.LENGTH_LONG).show();
			} else if (Status.equals("14")) {
				Toast.makeText(this, "Version mismatch", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Unable to connect to web service", Toast.LENGTH_LONG).show();
			}
		} else if (Lines.size() == 0) {
			Toast.makeText(this, "Part not found", Toast.LENGTH_LONG).show();
			clearScreen();
		} else {
			// The first line supplies the part code, description, decimals and default bin for all
			// lines of the part.
			StructPopdet sp = Lines.get(0);
			// Part becomes the stock part code even when a barcode or MPN was entered, so a later
			// focus change finds the same text and does not reload.
			Part = sp.getPart();
			editPart.setText(sp.getPart());
			txtDesc.setText(sp.getDesc());
			// One zero per decimal place: DP 2 gives "#0.00", so 12.5 shows as 12.50; DP 0 gives
			// "#0".
			String dpstr = "#0";
			if (sp.getDP() > 0) {
				dpstr = dpstr + ".";
				for (int i = 0; i < sp.getDP(); i++) {
					dpstr = dpstr + "0";
				}
			}
			txtQtyOS.setText(new DecimalFormat(dpstr).format(Common.setQty(outstanding(), sp.getWinesFlag(), sp.getUOI(), sp.getDP())));
			// Default bin and lot as the receive-all of the line list sets them
			if (sp.getStockType() == 0) {
				editBin.setText(sp.getStockBin());
			} else if (!mDefaultBin.equals("")) {
				editBin.setText(mDefaultBin);
			} else {
				editBin.setText(sp.getBin());
			}
			editLot.setText(sp.getBin());
			// Moving focus to quantity also takes it off the part field while mLoading is still
			// set.
			editQty.requestFocus();
		}
	}

	private void clearScreen() {
		// Resets the state behind the fields as well, so a following GetLineDetails with Part
		// empty reloads the remaining lines rather than a part.
		Part = "";
		Lines = new ArrayList<StructPopdet>();
		Serials = new ArrayList<String>();
		editPart.setText("");
		txtDesc.setText("");
		txtQtyOS.setText("");
		editQty.setText("");
		editBin.setText("");
		editLot.setText("");
		editExpiry.setText("");
		editManufacture.setText("");
		editLabels.setText("");
		checkAFR.setChecked(true);
		checkDekit.setChecked(false);
		GRNAuditFields.ResetUserFields(layoutAuditFields);
		editPart.requestFocus();
	}

	private boolean validDate(String date) {
		// Non-lenient parsing rejects impossible days and months; the length test then rejects
		// one-digit days or months and trailing text, which parse(String) would let through.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		format.setLenient(false);
		try {
			format.parse(date);
			return date.length() == 10;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The local checks, in screen order, then the checks against the loaded lines. Returns the
	 * message to show, or "" when the line can be received (mQty then holds the quantity).
	 */
	private String CheckLine() {
		// Upper-cased before the list checks and written back to the field later, so the receipt
		// uses the checked form.
		String bin = editBin.getText().toString().toUpperCase();
		if (editPart.getText().toString().equals("")) {
			return "Part required";
		}
		if (editQty.getText().toString().equals("")) {
			return "Quantity required";
		}
		try {
			mQty = Double.parseDouble(editQty.getText().toString());
		} catch (Exception e) {
			return "Invalid quantity";
		}
		if (mQty < 0) {
			return "Quantity cannot be negative";
		}
		// Zero gets the same message as an empty field.
		if (mQty == 0) {
			return "Quantity required";
		}
		if (bin.equals("")) {
			return "Bin required";
		}
		// With bin creation off and a bin list known, an unknown bin is accepted only as a bin
		// barcode and replaced by its bin: a scan found at index 4 of mBinsBarcodes becomes
		// mBins.get(4).
		if (!AllowBinCreation && mBins != null && !mBins.contains(bin)) {
			// A scanned bin barcode stands for its bin
			int i = mBinsBarcodes == null ? -1 : mBinsBarcodes.indexOf(bin);
			if (i == -1) {
				return "Bin not found";
			}
			bin = mBins.get(i);
		}
		editBin.setText(bin);
		// Both dates are optional; a filled one must pass validDate.
		if ((!editExpiry.getText().toString().equals("") && !validDate(editExpiry.getText().toString()))
				|| (!editManufacture.getText().toString().equals("") && !validDate(editManufacture.getText().toString()))) {
			return "Invalid date - format must be dd/mm/yyyy";
		}
		// Only configured user fields are validated, and the first message they return stops the
		// check.
		if (GRNAuditFields.UserFields != null && GRNAuditFields.UserFields.size() > 0) {
			String message = GRNAuditFields.ValidateUserFields(layoutAuditFields);
			if (!message.equals("")) {
				return message;
			}
		}
		// Checks that need loaded lines come after every field check.
		if (Lines.size() == 0) {
			return "Part not found";
		}
		StructPopdet sp = Lines.get(0);
		// From here mQty is the converted quantity; the outstanding test, the serial count and the
		// booking all use it.
		mQty = Common.getQty(mQty, sp.getWinesFlag(), sp.getUOI(), sp.getDP());
		if (mQty > outstanding()) {
			return "Quantity entered is greater than outstanding";
		}
		return "";
	}

	private void Receive() {
		String message = CheckLine();
		if (!message.equals("")) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else if (Lines.get(0).getFlagSerial() == 1 && Serials.size() != (int) mQty) {
			showSerialNumbers((int) mQty);
		} else {
			ReceiveLine(mQty);
		}
	}

	private void ReceiveLine(double qty) {
		// Stored again because the serial dialog calls this with its own whole-number count.
		mQty = qty;
		Common.InterruptThread(thread);
		thread = new Thread(null, receiveThread, "Listen");
		thread.start();
	}

	/**
	 * Books the quantity against the part's lines in order, each line up to its outstanding
	 * quantity and the last line taking what is left, and posts the receipts together.
	 */
	private Runnable receiveThread = new Runnable() {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					pBar.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			WebService ws = new WebService();
			// A GRN reference is fetched only when none was passed or taken before; it stays in
			// mGRNRef, so later receipts on this screen reuse it.
			if (mGRNRef.equals("") && ws.checkStatus(mURL, mDSN).equals("0")) {
				mGRNRef = ws.SyscontrolIncrementValue(mURL, mDSN, mCompany, mUsernum, mDepot, "POP", 3);
			}
			// Without a reference no receipt is built, POPGrnLines is not called and the user sees
			// the error message.
			boolean ok = !mGRNRef.equals("");
			List<StructGRNReceipt> receipts = new ArrayList<StructGRNReceipt>();
			List<StructPopdet> booked = new ArrayList<StructPopdet>();
			double remaining = mQty;
			// Stops once the quantity is used up, so later lines get no receipt.
			for (int i = 0; ok && i < Lines.size() && remaining > 0; i++) {
				StructPopdet sp = Lines.get(i);
				// Each line but the last takes at most its outstanding quantity and the last takes
				// the rest: with outstanding 5 and 3 and 7 received, the first gets 5 and the
				// second 2; with 3 received only the first gets a receipt.
				double q = (i == Lines.size() - 1) ? remaining : Math.min(remaining, sp.getQtyOrder() - sp.getQtyDesp());
				// A line before the last with nothing outstanding is passed over.
				if (q <= 0) {
					continue;
				}
				GRN = new StructGRNReceipt();
				GRN.setPopdetid(sp.getKeyfield());
				GRN.setQty(q);
				GRN.setCost(sp.getPrice());
				GRN.setLot(editLot.getText().toString().toUpperCase());
				// The bin field holds the form that CheckLine wrote back.
				GRN.setBin(editBin.getText().toString());
				// Empty dates are sent as the fixed dates below rather than as empty text.
				GRN.setExpiry(editExpiry.getText().toString().equals("") ? "31/12/2200" : editExpiry.getText().toString());
				GRN.setManufacture(editManufacture.getText().toString().equals("") ? "30/12/1899" : editManufacture.getText().toString());
				GRN.setSuppRef(mSuppRef);
				GRN.setBatch(mBatch);
				GRN.setRef("");
				GRN.setGRNRef(mGRNRef);
				GRN.setAFR(checkAFR.isChecked());
				GRN.setDekit(mDekit && checkDekit.isChecked());
				GRN.setLabels(Common.ToInteger(editLabels.getText().toString()));
				GRN.setSerials(android.text.TextUtils.join(",", Serials));
				GRN.setAuditFields(GRNAuditFields.GetUserFields(layoutAuditFields, mAuditHeader));
				GRN.setLineNo(sp.getLineNo());
				GRN.setOrder(sp.getSalesOrder());
				GRN.setConsignmentid(sp.getConsignmentdetid());
				receipts.add(GRN);
				booked.add(sp);
				remaining -= q;
			}
			//POPGrnLines sends its "expiry" where POPGrnLine sends the GRN ref
			ok = ok && ws.checkStatus(mURL, mDSN).equals("0") && ws.POPGrnLines(mURL, mDSN, mCompany, mDepot, mUsernum, receipts, mGRNRef, mBatchDate);
			// Runs after a failed post too, so each line is logged as failed; container quantities
			// are updated only after success, one statement per receipt.
			for (int i = 0; i < receipts.size(); i++) {
				StructPopdet sp = booked.get(i);
				GRN = receipts.get(i);
				if (ok && mMode == 2) { //Tally qty received on the container line
					ws.runSQL(mURL, mDSN, "SELECT TRUE; UPDATE popcontainerdet SET qty_received = qty_received + " + GRN.getQty() + " WHERE popcontainerdetid = " + Common.DBInt(sp.getContainerdetid()) + "; SELECT TRUE;");
				}
				if (SystemLogging) {
					String logmsg = (ok ? "GRN posted " : "Failed GRN ") + "via Android - Line: " + sp.getLineNo() + "  Part: " + sp.getPart() + "  Qty: " + GRN.getQty() + "  Bin: " + GRN.getBin();
					ws.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "POP", ok ? 31 : 32, sp.getSalesOrder(), logmsg);
				}
			}
			final boolean received = ok;
			runOnUiThread(new Runnable() {
				public void run() {
					pBar.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
					// On failure the fields are enabled again with the entries kept, so the user
					// can retry.
					if (!received) {
						Toast.makeText(mContext, "An error occurred. Please try again", Toast.LENGTH_LONG).show();
					} else if (mPopdetKeyfield != 0) {
						// Opened for one line of the line list: back to the list
						POPGrnLineList.getOrder(POPGrnLine.this, mPO);
						finish();
					} else {
						// clearScreen empties Part, so this reload refreshes Popdets for the
						// remaining-lines dialog and leaves the screen ready for the next part.
						clearScreen();
						GetLineDetails();
					}
				}
			});
		}
	};

	/**
	 * Serial numbers for a serialised part: one per unit received.
	 */
	private void showSerialNumbers(final int qty) {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_grn_serial_numbers, null);
		final EditText editSerial = (EditText) view.findViewById(R.id.edit_serial_number);
		final TextView txtSelected = (TextView) view.findViewById(R.id.txt_qty_selected);
		final ListView lv = (ListView) view.findViewById(R.id.listview_serial_numbers);
		// Restarts empty each time the dialog opens; the adapter shows this same list, so adds and
		// removes appear at once.
		Serials = new ArrayList<String>();
		final GRNSerialNumbersItemAdapter adapter = new GRNSerialNumbersItemAdapter(this, R.layout.listview_serial_number_row, Serials, new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.image_delete) {
					// The delete icon's tag is read as the index into Serials.
					Serials.remove(((Integer) v.getTag()).intValue());
					((GRNSerialNumbersItemAdapter) lv.getAdapter()).notifyDataSetChanged();
					txtSelected.setText(Serials.size() + " of " + qty);
				}
			}
		});
		lv.setAdapter(adapter);
		txtSelected.setText("0 of " + qty);
		editSerial.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action adds the upper-cased entry; a duplicate is refused, and the
				// field is cleared either way for the next scan.
				String serial = v.getText().toString().toUpperCase();
				if (!serial.equals("")) {
					if (Serials.contains(serial)) {
						Toast.makeText(mContext, "Serial number already exists", Toast.LENGTH_LONG).show();
					} else {
						Serials.add(serial);
						adapter.notifyDataSetChanged();
						txtSelected.setText(Serials.size() + " of " + qty);
					}
					v.setText("");
				}
				return true;
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Serial Numbers");
		builder.setView(view);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Receives only when the count equals qty; the dialog closes either way, and after
				// a wrong count a new tap on Receive opens it afresh.
				if (Serials.size() == qty) {
					ReceiveLine(qty);
				} else {
					Toast.makeText(mContext, "Selected quantity does not match the received quantity", Toast.LENGTH_LONG).show();
				}
				dialog.cancel();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	public void Scan(View v) {
		try {
			// Scanning is handed to the ZXing app by intent; if it is not installed
			// startActivityForResult throws and a message is shown instead, and request code 0 is
			// what onActivityResult matches.
			Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
			intentScan.setPackage("com.google.zxing.client.android");
			intentScan.putExtra("SCAN_MODE", "PRODUCT_MODE");
			intentScan.putExtra("SCAN_FORMATS", Common.BAR_FORMATS);
			if (mUseFrontCamera) {
				intentScan.putExtra("SCAN_CAMERA_ID", 1);
			}
			startActivityForResult(intentScan, 0);
		} catch (Exception e) {
			Toast.makeText(this, "Barcode scanner not installed", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// A scan bypasses the part field's focus listener and loads directly; a GS1 string is
			// reduced to its GTIN first, or kept raw if it cannot be parsed.
			Part = intent.getStringExtra("SCAN_RESULT");
			if (Part.contains(String.valueOf((char) 29))) {
				try {
					Part = new GS128Barcode(Part, (char) 29).getGTIN();
				} catch (Exception e) {
					Common.WriteLog(e, null);
				}
			}
			editPart.setText(Part);
			GetLineDetails();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Built once for showDialog(1); onPrepareDialog refills its list every time it is shown.
		View layout = LayoutInflater.from(this).inflate(R.layout.listview_grn_remain, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Remaining Lines");
		builder.setView(layout);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		ListView lv = (ListView) dialog.findViewById(R.id.listView_lines);
		// A new adapter on each showing picks up Popdets as the last empty-part load left it.
		lv.setAdapter(new POPGrnLineListAdapter(this, R.layout.row_grn_remain, Popdets, mMode, false));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Choosing a line loads its part into the screen, as typing it would.
				Part = Popdets.get(position).getPart();
				editPart.setText(Part);
				GetLineDetails();
				dialog.dismiss();
			}
		});
	}

	private void openBarcode() {
		Intent intent = new Intent(this, POPBarcode.class);
		intent.putExtra("mKeyfield", mMode == 0 ? mPopheadKeyfield : 0); //Else a consignment, container or no order
		intent.putExtra("mPart", Part);
		startActivity(intent);
	}
}
