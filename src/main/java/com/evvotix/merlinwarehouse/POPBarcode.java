/*
 * Links a barcode to a stock part. The user enters a part code, and a background thread looks it
 * up through the web service's SQL call and fills in the description. The user then types or scans
 * a barcode, where a GS1 group separator makes the code keep only the GTIN, and enters a pack
 * size. CreateBarcode then sends the link through POPCreateBarcode. Stock holds the last looked-up
 * part and workerThread holds the single current background job, which is handed to
 * Common.InterruptThread before each replacement. When the screen is opened with an order header
 * keyfield, the menu offers a dialog of that order's remaining lines, and tapping a line loads its
 * part.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class POPBarcode extends Activity {

	private Context mContext;
	private String mURL;
	private String mDSN;
	private Integer mCompany;
	private String mDepot;
	private Integer mUsernum;
	/**
	 * Part is the upper-cased code that GetPart queries. It is set from the "mPart" extra, from
	 * the part field or from a tapped remaining line, and GetPartDetails starts no lookup while it
	 * is empty.
	 */
	private String Part = "";
	private Database db;
	/**
	 * A new empty StructStock is put here at the start of each lookup. A non-zero stockid means
	 * the last lookup found the part, and CreateBarcode requires that.
	 */
	private StructStock Stock;
	private boolean HideScanButton = false;
	private boolean mUseFrontCamera = false;
	private boolean SystemLogging;
	// Progress Wheel
	ProgressBar pBar;
	// Remaining Lines Stuff
	private List<StructPopdet> StructPopdet;
	private POPGrnLineListAdapter remainLinesAdapter;
	/**
	 * Stays 0 when no "mKeyfield" extra is passed, which hides the remaining-lines menu item.
	 * Otherwise it selects the order whose popdet lines are listed.
	 */
	private int mPopheadKeyfield = 0;
	StructPopdet Popdet;
	// Background worker
	Thread workerThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_barcode);

		// Get the variables if there are some
		Bundle myBundle = getIntent().getExtras();
		// Without extras, Part stays empty and no lookup runs at start.
		if (myBundle != null) {
			// Pick up the variables
			mPopheadKeyfield = myBundle.getInt("mKeyfield");
			Part = myBundle.getString("mPart", "");
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mContext = this;
		// These are defaults. LoadWebServiceSettings replaces company and depot only when a
		// settings row exists, and always replaces the user number.
		mCompany = mUsernum = 1;
		mDepot = "01";
		db = new Database(this);
		LoadWebServiceSettings();

		pBar = (ProgressBar) findViewById(R.id.progressBar1);

		Stock = new StructStock();
		// Remaining Lines Stuff
		StructPopdet = new ArrayList<StructPopdet>();

		// Preference Settings
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// INVISIBLE hides the scan button but keeps its space in the layout.
		HideScanButton = sharedPrefs.getBoolean("scan_button_hidden", false);
		Button btn_scanbarcode = (Button) findViewById(R.id.btn_scan);
		if (HideScanButton) {
			btn_scanbarcode.setVisibility(View.INVISIBLE);
		} else {
			btn_scanbarcode.setVisibility(View.VISIBLE);
		}

		SystemLogging = sharedPrefs.getBoolean("system_logging", false);
		mUseFrontCamera = sharedPrefs.getBoolean("front_camera", false);

		// Events
		EditText edit_barcode_part = (EditText) findViewById(R.id.edit_barcode_part);

		edit_barcode_part
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Caters for both the "Done" and "Next" actions on
						// the keypad
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_NEXT) {
							// The field is rewritten in upper case so the text on screen matches
							// the part code being queried.
							Part = v.getText().toString().toUpperCase();
							v.setText(v.getText().toString().toUpperCase());
							GetPartDetails();
							return true;
						}
						return false;
					}
				});

		edit_barcode_part
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// Leaving the part field also starts a lookup, so tabbing away acts like
						// Done. Each new lookup replaces the previous worker thread.
						if (hasFocus == false) {
							// Go do the check for the part now
							Part = ((TextView) v).getText().toString()
									.toUpperCase();
							((TextView) v).setText(((TextView) v).getText()
									.toString().toUpperCase());
							GetPartDetails();
						}
					}
				});

		final EditText editBarcode = (EditText) findViewById(R.id.edit_barcode);
		editBarcode
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Caters for both the "Done" and "Next" actions on
						// the keypad
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_NEXT) {
							// Clearing focus runs the focus listener below, which upper-cases the
							// text and extracts the GTIN.
							editBarcode.clearFocus();
							return true;
						}
						return false;
					}
				});

		editBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				// Char 29 is the GS1 group separator that stands for FNC1. When present, the text
				// is parsed with GS128Barcode and replaced by its GTIN. A parse failure is logged
				// and the raw text is kept.
				if (hasFocus == false) {
					// Auto convert the text to uppercase
					((EditText) v).setText(((EditText) v).getText().toString()
							.toUpperCase());

					// Handle the GS1 FNC1 char
					if (((EditText) v).getText().toString()
							.contains(String.valueOf((char) 29))) {
						try {
							GS128Barcode gs = new GS128Barcode(
									((EditText) v).getText().toString(),
									(char) 29);
							((EditText) v).setText(gs.getGTIN());
						} catch (Exception e) {
							Common.WriteLog(e, null);
						}
					}
				}
			}
		});

		EditText editPackSize = (EditText) findViewById(R.id.edit_barcode_pack_size);
		editPackSize
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Caters for both the "Done" and "Next" actions on
						// the keypad
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_NEXT) {
							// Locale.US forces a dot separator, so a value that parses to 3 is
							// shown as "3.00". Focus then moves back to the part field.
							v.setText(String.format(Locale.US, "%.2f",
									Common.ToDouble(v.getText()
											.toString())));
							// Focus the part
							EditText partEdit = (EditText) findViewById(R.id.edit_barcode_part);
							partEdit.requestFocus();
							return true;
						}
						return false;
					}
				});

		// Now if anything was passed in, then get going
		if (!Part.equals("")) {
			GetPartDetails();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_pop_barcode, menu);
		// Toggle remaining lines
		MenuItem remaining = menu.findItem(R.id.menu_barcode_remain);
		// Without an order header there are no lines to list, so the menu item is hidden.
		if (mPopheadKeyfield == 0) {
			remaining.setVisible(false);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.closeDB();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_barcode_remain:
			// After break, the call still falls through to the superclass handler and returns its
			// result.
			GetRemainingLines();
			break;
		}
		return super.onOptionsItemSelected(item);

	}

	private void LoadWebServiceSettings() {
		PreferenceManager.getDefaultSharedPreferences(this);
		// From the first settings row, column 0 is the service URL and column 1 is the DSN. With
		// no row, both stay null.
		Cursor c = db.settingsGetRecord();
		if (c.moveToFirst()) {
			mURL = c.getString(0);
			mDSN = c.getString(1);
			mCompany = Common.getCompany();
			mDepot = Common.getDepot();			
		}
		mUsernum = Common.getUsernum();
		c.close();
	}

	public void Scan(View view) {
		try {
			// Sends the scan request to the external ZXing scanner app. If starting it throws, for
			// example because the app is not installed, a toast is shown instead. Request code 0
			// is what onActivityResult checks for.
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.setPackage("com.google.zxing.client.android");
			intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
			// Add some extra formats
			intent.putExtra("SCAN_FORMATS",
					"CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE");
			// Check for front camera
			if (mUseFrontCamera) {
				// Camera id 1 is requested only when the front-camera preference is on.
				intent.putExtra("SCAN_CAMERA_ID", 1);
			}
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			Toast.makeText(this, "Barcode scanner not installed",
					Toast.LENGTH_LONG).show();
		}
	}

	private void LoadValues() {
		// Check to see if we found a part or not
		if (Stock.getStockid() != 0) {
			TextView partDesc = (TextView) findViewById(R.id.txt_part_desc);
			partDesc.setText(Stock.getDesc1());
			((EditText) findViewById(R.id.edit_barcode_part)).setText(Stock
					.getPart());
			EditText packSize = (EditText) findViewById(R.id.edit_barcode_pack_size);
			EditText barcode = (EditText) findViewById(R.id.edit_barcode);
			if (barcode.getText().toString().equals("")) {
				// Focus the barcode
				barcode.requestFocus();
			} else {
				// Focus the pack size
				packSize.requestFocus();
			}
		} else {
			Toast.makeText(mContext, "Part not found", Toast.LENGTH_LONG)
					.show();
			clearScreen();
			// Focus the barcode
			EditText barcode = (EditText) findViewById(R.id.edit_barcode);
			barcode.setEnabled(true);
			barcode.requestFocus();
		}
	}

	private void clearScreen() {
		TextView partDesc = (TextView) findViewById(R.id.txt_part_desc);
		EditText barcode = (EditText) findViewById(R.id.edit_barcode);
		EditText packSize = (EditText) findViewById(R.id.edit_barcode_pack_size);
		EditText part = (EditText) findViewById(R.id.edit_barcode_part);

		partDesc.setText("");
		barcode.setText("");
		// The pack size goes back to its default of 1.00.
		packSize.setText("1.00");
		part.setText("");
	}

	/**
	 * Locks all three inputs while a background job runs, so their values cannot change
	 * mid-request.
	 */
	private void setFieldsEnabled(boolean TF) {
		EditText barcode = (EditText) findViewById(R.id.edit_barcode);
		EditText part = (EditText) findViewById(R.id.edit_barcode_part);
		EditText packSize = (EditText) findViewById(R.id.edit_barcode_pack_size);

		barcode.setEnabled(TF);
		part.setEnabled(TF);
		packSize.setEnabled(TF);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results for request 0 from Scan are handled. A cancelled scan leaves the barcode
		// field unchanged, and the scanned text goes through the same GS1 handling as typed input.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				EditText quantity = (EditText) findViewById(R.id.edit_barcode);
				quantity.setText(contents);

				// Extract the GTIN from a GS1 barcode
				if (quantity.getText().toString()
						.contains(String.valueOf((char) 29))) {
					try {
						GS128Barcode gs = new GS128Barcode(quantity.getText()
								.toString(), (char) 29);
						quantity.setText(gs.getGTIN());
					} catch (Exception e) {
						Common.WriteLog(e, null);
					}
				}

			}
		}
	}

	private void GetPartDetails() {
		// Clear the part everytime anyway so we can check if its changed
		Stock = new StructStock();

		if (!Part.equals("")) {
			// Interrupt thread if already running
			Common.InterruptThread(workerThread);
			// Start some work in a background thread
			workerThread = new Thread(null, GetPart, "Load");
			workerThread.start();
		}
	}

	public void CreateBarcode(View view) {
		EditText lblDocNumber = (EditText) findViewById(R.id.edit_barcode);
		// Check we have a part and a barcode
		if (Stock.getStockid() != 0) {
			if (!lblDocNumber.getText().toString().equals("")) {
				// Interrupt thread if already running
				Common.InterruptThread(workerThread);
				// Start some work in a background thread
				workerThread = new Thread(null, AddBarcode, "Load");
				workerThread.start();
			}
		}
	}

	private Runnable GetPart = new Runnable() {
		public void run() {

			// The inputs are locked and the progress wheel shown before any network work starts.
			runOnUiThread(new Runnable() {
				public void run() {
					// Disable Fields
					setFieldsEnabled(false);
					// Start the progress wheel
					pBar.setVisibility(View.VISIBLE);
				}
			});

			WebService host = new WebService();
			// Lookup result, handed to the UI thread when done
			final Thread self = Thread.currentThread();
			StructStock found = new StructStock();
			// Check the status
			String c = host.checkStatus(mURL, mDSN);
			final boolean connected = c.equals("0");
			if (connected) {
				NodeList NodeLst;
				// Escape quotes in the part so it stays a literal
				String SQL = "SELECT stockid, part, desc1 " + "FROM stock "
						+ "WHERE company=" + String.valueOf(mCompany)
						+ " AND depot='" + mDepot + "' " + "AND part='"
						+ Part.replace("'", "''")
						+ "' " + "LIMIT 1;";

				NodeLst = host.runSQL(mURL, mDSN, SQL);

				// With LIMIT 1 at most one row is expected. If more elements come back, the last
				// one wins. With none, found stays a fresh StructStock, which LoadValues treats as
				// not found.
				for (int loop = 0; loop < NodeLst.getLength(); loop++) {
					final Node n = NodeLst.item(loop);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						final Element e = (Element) n;
						// Load the stock
						found = new StructStock();
						// Load the part details
						found.setStockid(new Integer(host.GetNode(e, "stockid")));
						found.setPart(host.GetNode(e, "part"));
						found.setDesc1(host.GetNode(e, "desc1"));
					}
				}
			}

			final StructStock result = found;
			runOnUiThread(new Runnable() {
				public void run() {
					// Only the latest lookup updates the screen
					if (self == workerThread) {
						if (!connected) {
							Toast.makeText(mContext,
									"Unable to connect to the web service",
									Toast.LENGTH_LONG).show();
						}
						Stock = result;
						// Load UI
						LoadValues();
					}
					// Stop the progress wheel
					pBar.setVisibility(View.INVISIBLE);
					// Enable Fields
					setFieldsEnabled(true);
				}
			});
		}
	};

	private Runnable AddBarcode = new Runnable() {
		public void run() {

			runOnUiThread(new Runnable() {
				public void run() {
					// Disable Fields
					setFieldsEnabled(false);
					// Start the progress wheel
					pBar.setVisibility(View.VISIBLE);
				}
			});

			WebService host = new WebService();
			// Check the status
			String c = host.checkStatus(mURL, mDSN);
			// The barcode and pack size are read as submitted. The fields were disabled at the
			// start of the job, so they cannot change during it.
			if (c.equals("0")) {
				// Pick up the barcode and pack size
				EditText editBarcode = (EditText) findViewById(R.id.edit_barcode);
				String Barcode = editBarcode.getText().toString();
				EditText editPackSize = (EditText) findViewById(R.id.edit_barcode_pack_size);
				Double PackSize = Common.ToDouble(editPackSize.getText()
						.toString());

				// On success the screen is cleared for the next barcode. On failure the entries
				// are kept so the user can retry.
				if (host.POPCreateBarcode(mURL, mDSN, mCompany, mDepot,
						mUsernum, Stock.getPart(), Barcode, PackSize,
						SystemLogging)) {
					runOnUiThread(new Runnable() {
						public void run() {
							// CLEAR the screen
							clearScreen();
							// Focus the barcode
							EditText barcode = (EditText) findViewById(R.id.edit_barcode);
							barcode.setEnabled(true);
							barcode.requestFocus();
							Toast.makeText(mContext, "Barcode Created",
									Toast.LENGTH_LONG).show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext,
									"Unable to create barcode",
									Toast.LENGTH_LONG).show();
						}
					});
				}

			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext,
								"Unable to connect to the web service",
								Toast.LENGTH_LONG).show();
					}
				});
			}

			// This post is queued after the outcome post, so the wheel stops and the fields unlock
			// after the toast in every branch.
			runOnUiThread(new Runnable() {
				public void run() {
					// Stop the progress wheel
					pBar.setVisibility(View.INVISIBLE);
					// Enable Fields
					setFieldsEnabled(true);
				}
			});
		}
	};

	private void ViewRemainingLines() {

		// Dialog 1 is built once by onCreateDialog, and onPrepareDialog refreshes it each time it
		// is shown.
		showDialog(1);

	}

	/**
	 * On each showing, a new adapter is built over the current StructPopdet list, and a click
	 * listener bound to this dialog instance is attached.
	 */
	protected void onPrepareDialog(int id, final Dialog dialog) {
		switch (id) {
		case 1:
			ListView lv;
			lv = (ListView) dialog.findViewById(R.id.listView_lines);
			remainLinesAdapter = new POPGrnLineListAdapter(this,
					R.layout.row_grn_remain, StructPopdet, 0, false);
			try {
				lv.setAdapter(remainLinesAdapter);
			} catch (Exception e) {
				Common.WriteLog(e, null);
			}
			// enable single-click selection
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Params: The AdapterView where the click happened, The view
				// within the AdapterView that was clicked, The position of the
				// view in the adapter, The row id of the item that was clicked
				@Override
				public void onItemClick(AdapterView<?> av, View v, int position,
						long id) {
					// Tapping a line fills in its part, starts the lookup and closes the dialog.
					Popdet = StructPopdet.get(position);
					Part = Popdet.getPart();
					// Populate the Part
					((EditText) findViewById(R.id.edit_barcode_part))
							.setText(Part);
					GetPartDetails();
					// Dismiss the dialog
					dialog.dismiss();

				}

			});

			break;
		}
	}

	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(
				R.layout.listview_grn_remain, null);
		builder.setTitle("Remaining Lines");
		builder.setView(view);
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	/**
	 * getRemainPopdet posts its list update before this post, and UI posts run in order, so the
	 * dialog shows the refreshed lines. When the connection fails, the dialog still opens with the
	 * list that GetRemainingLines cleared.
	 */
	private Runnable LoadWebService = new Runnable() {
		public void run() {
			getRemainPopdet();
			runOnUiThread(new Runnable() {
				public void run() {
					ViewRemainingLines();
				}
			});
		}
	};

	private void GetRemainingLines() {
		if (StructPopdet != null) {
			// Clearing first means a failed fetch shows an empty list rather than stale lines.
			StructPopdet.clear();
		}

		// Interrupt thread if already running
		Common.InterruptThread(workerThread);
		// Start some work in a background thread
		workerThread = new Thread(null, LoadWebService, "Listen");
		workerThread.start();
	}

	private void getRemainPopdet() {
		WebService host = new WebService();
		// Check the status
		String c = host.checkStatus(mURL, mDSN);
		if (c.equals("0")) {

			final List<StructPopdet> lines = new ArrayList<StructPopdet>();
			NodeList NodeLst;
			// Selects this order's stock lines ('S') that are not direct and whose flag_delete is
			// 0 or 2, in order_line order. Each line is joined to stock on company, depot and part
			// to get wines_flag, uoi and dp.
			String SQL = "SELECT popdet.part,popdet.qty_order,popdet.qty_desp,popdet.flag_delete,popdet.mpn,stock.wines_flag,stock.uoi,stock.dp FROM popdet "
					+ "INNER JOIN stock ON popdet.company=stock.company AND stock.depot=popdet.depot AND popdet.part=stock.part "
					+ "WHERE popdet.pophead_keyfield="
					+ mPopheadKeyfield
					+ " AND popdet.line_type='S' AND popdet.flag_direct<>'Y' AND (popdet.flag_delete=0 OR popdet.flag_delete=2)"
					+ " ORDER BY order_line;";

			NodeLst = host.runSQL(mURL, mDSN, SQL);

			for (int loop = 0; loop < NodeLst.getLength(); loop++) {
				final Node n = NodeLst.item(loop);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					final Element e = (Element) n;
					// Load the Popdet
					StructPopdet Popdet = new StructPopdet();
					// Load the part details
					Popdet.setPart(host.GetNode(e, "part"));
					// new Double and new Integer throw on text that is not numeric.
					Popdet.setQtyOrder(new Double(host.GetNode(e, "qty_order")));
					Popdet.setQtyDesp(new Double(host.GetNode(e, "qty_desp")));
					Popdet.setMPN(host.GetNode(e, "mpn"));
					Popdet.setWinesFlag(new Integer(host.GetNode(e,
							"wines_flag")));
					Popdet.setUOI(new Integer(host.GetNode(e, "uoi")));
					Popdet.setDP(new Integer(host.GetNode(e, "dp")));
					// Add to array
					lines.add(Popdet);
				}
			}
			// The lines are built in a local list and swapped in on the UI thread, so the list
			// behind the adapter only changes there.
			runOnUiThread(new Runnable() {
				public void run() {
					StructPopdet.clear();
					StructPopdet.addAll(lines);
				}
			});

		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mContext,
							"Unable to connect to the web service",
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

}
