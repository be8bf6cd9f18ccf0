/*
 * Shows a stock enquiry for one part passed in the starting intent: a header with the part number,
 * non-empty descriptions, units and bin, above a four-page pager of levels, lots, bins and history
 * fragments chosen by four buttons. onCreate reads the extras, the user access XML and the feature
 * flags, builds the pager and then calls ShowPart. When a history row limit is set, ShowPart
 * starts a worker thread that queries the web service and, on the UI thread, refills the history
 * list that the history page is given. The options menu opens the barcode screen and prints a part
 * label over Bluetooth, first asking for permissions, enabling Bluetooth or picking a device when
 * needed.
 */
package com.evvotix.merlinwarehouse;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evvotix.merlinwarehouse.able.BluetoothDeviceList;

import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StockEnquiry extends FragmentActivity {

	/**
	 * The four page titles in pager order; getPageTitle returns the same strings from its own
	 * literals.
	 */
	static String []	tabs = {"Stock Levels", "Lots", "Bins", "History"};
	/**
	 * Page count reported by MyAdapter.getCount; it matches the four cases in getItem, so the
	 * pager never asks for the null default there.
	 */
	static int			ITEMS = 4;
	/**
	 * Set while ShowPart and the history worker run, and cleared when the worker has posted its
	 * results or when no history is to be loaded.
	 */
	boolean				mLoading = false;
	private String		mURL;
	private String		mDSN;
	private Integer		mCompany;
	private String		mDepot;
	private int			mStockCompany;
	private String		mStockDepot;
	private Integer		mUser;
	private String		mPart;
	private StructStock	stockPart;
	private ArrayList<StructStbatch> PartStbatch;
	private ArrayList<StructBinMinMax> PartBinminmax;
	private DecimalFormat   df;
	private String          FreeStockFormula;
	/**
	 * History rows for the history page; created once in onCreate and only ever cleared and
	 * refilled, on the UI thread, by the worker's result step.
	 */
	private ArrayList<StructStockHistory>	StructStockHistory;
	private MyAdapter		mAdapter;
	private CustomViewPager	viewPager;
	private boolean			HideZeroLots;
	private TextView            txtPart;
	private TextView            txtDesc1;
	private TextView            txtDesc2;
	private TextView            txtDesc3;
	private TextView            txtDesc4;
	private TextView            txtDesc5;
	private TextView            txtUOI;
	private TextView            txtBin;
	private Button              btnLevels, btnLots, btnBins, btnHistory;
	private Typeface tf;
	/**
	 * Defaults to true; GetAccess clears it only when the access XML gives exactly "False" for the
	 * barcode setting.
	 */
	private boolean             mShowPOPCreateBarcode = true;
	private Database db;
	/**
	 * Maximum number of history rows to fetch; 0 means no history load at all.
	 */
	private int					mStockHistoryRecords = 0;
	private boolean				mEnablePrinting = false;
	private boolean				mAllowBinTransfer = false;

	private static final int REQUEST_CONNECT_DEVICE_SECURE = 100;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 200;
	private static final int REQUEST_ENABLE_BT = 300;

	/**
	 * Runs LoadHistory; openBarcode checks whether it is alive and loadHistory hands it to
	 * Common.InterruptThread before replacing it.
	 */
	Thread workerThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_enquiry);
		
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Read with defaults where given: mStockCompany falls back to 1, mStockDepot to an empty
		// string and the free stock formula to "H-A".
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mStockCompany = extras.getInt("mStockCompany", 1);
			mStockDepot = extras.getString("mStockDepot", "");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mUser = extras.getInt("mUsernum");
			stockPart = extras.getParcelable("part");
			PartStbatch = extras.getParcelableArrayList("stbatch");
			PartBinminmax = extras.getParcelableArrayList("binminmax");
			FreeStockFormula = extras.getString("freestockformula", "H-A");
		}

		// The database is opened before GetAccess and getFeatures, which both read from it to set
		// the flags onCreateOptionsMenu uses.
		db = new Database(this);
		GetAccess();
		getFeatures();

		// Created before ShowPart can start the history worker, whose UI-thread step clears and
		// refills this list, and before any history page is built from it.
		StructStockHistory = new ArrayList<StructStockHistory>();
		viewPager = (CustomViewPager)findViewById(R.id.pager);
		mAdapter = new MyAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		// Pages are changed through the four buttons below, each calling setCurrentItem and
		// bolding only its own label.
		viewPager.setPagingEnabled(false);

		txtPart = (TextView) findViewById(R.id.txt_part);
		txtDesc1 = (TextView) findViewById(R.id.txt_desc1);
		txtDesc2 = (TextView) findViewById(R.id.txt_desc2);
		txtDesc3 = (TextView) findViewById(R.id.txt_desc3);
		txtDesc4 = (TextView) findViewById(R.id.txt_desc4);
		txtDesc5 = (TextView) findViewById(R.id.txt_desc5);
		txtBin = (TextView) findViewById(R.id.txt_bin);
		txtUOI = (TextView) findViewById(R.id.txt_uoi);

		btnLevels = (Button)findViewById(R.id.btn_stock_levels);
		btnLots = (Button)findViewById(R.id.btn_lots);
		btnBins = (Button)findViewById(R.id.btn_bins);
		btnHistory = (Button)findViewById(R.id.btn_history);

		// The button's starting typeface is kept so every click can reapply it with either BOLD or
		// NORMAL style.
		tf = btnLevels.getTypeface();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		HideZeroLots = prefs.getBoolean("enquiry_zero_lots", true);
		mAllowBinTransfer = prefs.getBoolean("stock_enquiry_bin_transfer", false);

		// A preference that is not a whole number, such as "abc", falls back to 0, which turns
		// history loading off.
		try {
			mStockHistoryRecords = Integer.parseInt(prefs.getString("stock_history_records", "0"));
		} catch (Exception e) {
			mStockHistoryRecords = 0;
		}

		// Runs after the preferences are read, since it checks mStockHistoryRecords to decide
		// whether to load history.
		ShowPart();

		btnLevels.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
				btnLevels.setTypeface(tf, Typeface.BOLD);
				btnLots.setTypeface(tf, Typeface.NORMAL);
				btnBins.setTypeface(tf, Typeface.NORMAL);
				btnHistory.setTypeface(tf, Typeface.NORMAL);
			}
		});

		btnLots.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
				btnLevels.setTypeface(tf, Typeface.NORMAL);
				btnLots.setTypeface(tf, Typeface.BOLD);
				btnBins.setTypeface(tf, Typeface.NORMAL);
				btnHistory.setTypeface(tf, Typeface.NORMAL);
			}
		});

		btnBins.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(2);
				btnLevels.setTypeface(tf, Typeface.NORMAL);
				btnLots.setTypeface(tf, Typeface.NORMAL);
				btnBins.setTypeface(tf, Typeface.BOLD);
				btnHistory.setTypeface(tf, Typeface.NORMAL);
			}
		});

		btnHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(3);
				btnLevels.setTypeface(tf, Typeface.NORMAL);
				btnLots.setTypeface(tf, Typeface.NORMAL);
				btnBins.setTypeface(tf, Typeface.NORMAL);
				btnHistory.setTypeface(tf, Typeface.BOLD);
			}
		});
		// The pager opens on page 0, so the levels button starts bold.
		btnLevels.setTypeface(tf, Typeface.BOLD);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_stock_enquiry, menu);
		if (!mShowPOPCreateBarcode) {
			menu.findItem(R.id.menu_barcode).setVisible(false);
		}
		if (!mEnablePrinting) {
			menu.findItem(R.id.menu_stock_label).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		// Opens the barcode screen and then, when label printing is enabled, goes on to print a
		// label, or to connect a printer first.
		case R.id.menu_barcode:
			openBarcode();
			if (mEnablePrinting && Common.getMessengerService() != null) {
				printLabel();
			} else if (mEnablePrinting) {
				printerConnect();
			}
			return super.onOptionsItemSelected(item);
		case R.id.menu_stock_label:
			if (Common.getMessengerService() != null) {
				printLabel();
			} else {
				printerConnect();
			}
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only turns printing on; mEnablePrinting starts false, so an inactive feature leaves the
	 * label menu item hidden.
	 */
	private void getFeatures() {
    	// 468: label printing feature
    	if (db.isFeatureActive(mCompany, 468)) {
    		mEnablePrinting = true;
    	}
	}

	/**
	 * Reads the access XML for Common.getUsernum() and hides the barcode menu item only when the
	 * CreateBarcode Enabled attribute reads exactly "False"; an empty access string skips parsing,
	 * and a missing attribute evaluates to an empty string, so both keep the item shown.
	 */
	private void GetAccess() {
		String xmlAccess = db.getUserAccess(Common.getUsernum());

		if (!xmlAccess.equals("")) {
			DocumentBuilderFactory dbFactory;
			try {
				dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(xmlAccess));
				try {
					Document doc = dBuilder.parse(is);
					XPath xPath = XPathFactory.newInstance().newXPath();
					String actRes = "False";
					try {
						actRes = (String)xPath.compile("/android/Warehouse/POP/CreateBarcode/@Enabled").evaluate(doc, XPathConstants.STRING);
						if (actRes.equals("False")) {
							mShowPOPCreateBarcode = false;
						}
					} catch (XPathExpressionException e) {
						Common.WriteLog(e,null);
					}			
				} catch (SAXException e) {
					Common.WriteLog(e,null);
				} catch (IOException e) {
					Common.WriteLog(e,null);
				}
			} catch (ParserConfigurationException e1) {
				Common.WriteLog(e1,null);
			}
		}
	}

	/**
	 * Builds the number format from the part's decimal places, fills the header on the UI thread,
	 * then either starts the history load or clears mLoading at once.
	 */
	private void ShowPart() {
		mLoading = true;
		String typeDef = "";
		// For example 3 decimal places gives the pattern "#0.000", and 0 gives "#0".
		if (stockPart.getDp() > 0) {
			typeDef = "#0.";
			for (int i = 0; i<stockPart.getDp(); i++) {
				typeDef = typeDef + "0";
			}
		} else {
			typeDef = "#0";
		}
		df = new DecimalFormat(typeDef);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				txtDesc1.setText(stockPart.getDesc1());
				txtDesc2.setText(stockPart.getDesc2());
				txtDesc3.setText(stockPart.getDesc3());
				txtDesc4.setText(stockPart.getDesc4());
				txtDesc5.setText(stockPart.getDesc5());
				txtPart.setText(stockPart.getPart());
				// An empty description line is hidden so it takes no space; a non-empty one is
				// made visible again.
				if (txtDesc1.getText().toString().equals("")) {
					txtDesc1.setVisibility(View.GONE);
				} else {
					txtDesc1.setVisibility(View.VISIBLE);
				}
				if (txtDesc2.getText().toString().equals("")) {
					txtDesc2.setVisibility(View.GONE);
				} else {
					txtDesc2.setVisibility(View.VISIBLE);
				}
				if (txtDesc3.getText().toString().equals("")) {
					txtDesc3.setVisibility(View.GONE);
				} else {
					txtDesc3.setVisibility(View.VISIBLE);
				}
				if (txtDesc4.getText().toString().equals("")) {
					txtDesc4.setVisibility(View.GONE);
				} else {
					txtDesc4.setVisibility(View.VISIBLE);
				}
				if (txtDesc5.getText().toString().equals("")) {
					txtDesc5.setVisibility(View.GONE);
				} else {
					txtDesc5.setVisibility(View.VISIBLE);
				}
				// Shown as the two unit values joined by a slash.
				txtUOI.setText(stockPart.getUoi() + "/" + stockPart.getDuoi());
				txtBin.setText(stockPart.getBin());
			}
		});
		// A limit of 0 or below loads nothing.
		if (mStockHistoryRecords > 0) {
			loadHistory();
		} else {
			mLoading = false;
		}
	}

	/**
	 * Does nothing while the history worker is still running; otherwise opens the barcode screen
	 * for this part number.
	 */
	private void openBarcode() {
		if (workerThread != null) {
			if (workerThread.isAlive()) {
				return;
			}
		}
		Intent i = new Intent(this, POPBarcode.class);
		i.putExtra("mPart", stockPart.getPart());
		startActivity(i);
	}

	private void loadHistory() {
		// A new worker starts only when Common.InterruptThread returns true for the current one.
		if (Common.InterruptThread(workerThread)) {
			workerThread = new Thread(null, LoadHistory, "LoadHistory");
			workerThread.start();
		}
	}

	private Runnable LoadHistory = new Runnable() {
		@Override
		public void run() {
			mLoading = true;

			// Returns up to mStockHistoryRecords rows for this stock id, newest by sys_date and
			// then sthistid. A non-zero qty_insp replaces the quantity and flags the row as
			// quarantine: qty 12 with qty_insp 0 gives qty 12, flag 0, while qty_insp 5 gives qty
			// 5, flag 1.
			String SQLGetStockHistory = "SELECT sthistid, stockid, part, TO_CHAR(tran_date, 'dd/MM/yyyy') AS tran_date, TO_CHAR(tran_date, 'HH24:MI:SS') AS tran_time, tran_type, bin, lot, CASE WHEN qty_insp = 0 THEN qty ELSE qty_insp END AS qty, CASE WHEN qty_insp = 0 THEN 0 ELSE 1 END AS flag_quarantine, reference FROM sthist WHERE stockid = " + Common.DBInt(stockPart.getStockid()) + " AND tran_type::character>'0000' ORDER by sys_date DESC, sthistid DESC  LIMIT " + mStockHistoryRecords + ";";
			WebService ws = new WebService();
			// The rows are gathered in a new list and, once it is complete, copied on the UI thread
			// into the list the history page is given; a page already shown is then redrawn.
			final ArrayList<StructStockHistory> history = new ArrayList<StructStockHistory>();
			// The SQL runs only when the status check returns "0"; any other status leaves the new
			// list empty, so the UI step still clears the shown history.
			String result = ws.checkStatus(mURL, mDSN);
			if (result.equals("0")) {
				NodeList elements = ws.runSQL(mURL, mDSN, SQLGetStockHistory);
				for (int i=0; i<elements.getLength(); i++) {
					Node node = elements.item(i);
					// Non-element nodes in the result are skipped.
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element item = (Element) node;
						int sthistid = Integer.parseInt(ws.GetNode(item, "sthistid"));
						int stockid = Integer.parseInt(ws.GetNode(item, "stockid"));
						String part = ws.GetNode(item,"part");
						String trandate = ws.GetNode(item, "tran_date");
						String trantime = ws.GetNode(item, "tran_time");
						String trantype = ws.GetNode(item, "tran_type");
						String bin = ws.GetNode(item, "bin");
						String lot = ws.GetNode(item, "lot");
						Double qty = Double.parseDouble(ws.GetNode(item, "qty"));
						int flagquarantine = Integer.parseInt(ws.GetNode(item, "flag_quarantine"));
						String reference = ws.GetNode(item, "reference");

						StructStockHistory stockHistory = new StructStockHistory();
						stockHistory.setSthistid(sthistid);
						stockHistory.setStockid(stockid);
						stockHistory.setPart(part);
						stockHistory.setTranDate(trandate);
						stockHistory.setTranTime(trantime);
						stockHistory.setTranType(trantype);
						stockHistory.setBin(bin);
						stockHistory.setLot(lot);
						stockHistory.setQty(qty);
						stockHistory.setFlagQuarantine(flagquarantine);
						stockHistory.setReference(reference);
						// Each row also takes the part's decimal places, unit and wines flag,
						// which the query does not return.
						stockHistory.setDp(stockPart.getDp());
						stockHistory.setUOI(stockPart.getUoi());
						stockHistory.setWinesFlag(stockPart.getWinesFlag());

						history.add(stockHistory);
					}
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					StructStockHistory.clear();
					StructStockHistory.addAll(history);
					// The row adapter of each live history page is taken from its listView1.
					for (Fragment page : getSupportFragmentManager().getFragments()) {
						if (page instanceof StockHistory && page.getView() != null) {
							((ArrayAdapter<?>) ((ListView) page.getView().findViewById(R.id.listView1)).getAdapter()).notifyDataSetChanged();
						}
					}
				}
			});
			// Cleared once the UI step is posted, which may be before that step has run.
			mLoading = false;
		}
	};

	/**
	 * Prints nothing unless the messenger service exists. A first description longer than 25
	 * characters is split at the last space in its first 24: "STAINLESS STEEL HEX BOLT M8 X 40"
	 * has that space at 19, giving "STAINLESS STEEL HEX" and "BOLT M8 X 40"; with no space the cut
	 * falls at 24, and exactly 25 characters stay on one line.
	 */
	private void printLabel() {
		if (Common.getMessengerService() != null) {
			String printLine1 = "";
			String printLine2 = "";

			String printDes = stockPart.getDesc1();
			if (printDes.length() > 25) {
				int spaceLoc = printDes.substring(0, 24).lastIndexOf(" ");
				if (spaceLoc != -1) {
					printLine2 = printDes.substring(spaceLoc + 1);
					printLine1 = printDes.substring(0, spaceLoc);
				} else {
					printLine2 = printDes.substring(24);
					printLine1 = printDes.substring(0, 24);
				}
			} else {
				printLine1 = printDes;
			}
			// The label carries the part number, the first description line, the second line only
			// when non-empty, then a barcode of the part's barcode value, and is sent through the
			// application.
			String label = "^XA^FO40,50^A0,50^FD" + stockPart.getPart() + "^FS^FO40,100^A0,40^FD" + printLine1 + "^FS";
			if (! printLine2.equals("")) {
				label = label + "^FO40,150^A0,40^FD" + printLine2 + "^FS";
			}
			label = label + "^FO40,200^BY3^BCN,100,N,,,A^FD" + stockPart.getBarcode() + "^FS^XZ";
			((MyApplication)getApplication()).sendText(label);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 10 is the request code printerConnect uses when asking for the Bluetooth permissions;
		// only the first grant result is checked.
		switch (requestCode) {
			// Will connect to Printer
			case 10:
				// If request is accepted, connect to the printer
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// With permission granted, printerConnect runs again and goes on to the
					// Bluetooth and device checks.
					printerConnect();
				} else {
					Toast.makeText(this, "Bluetooth permissions required", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/**
	 * Goes on toward printing when both Bluetooth connect and scan permissions are granted, or on
	 * versions before Android 12, which lack those runtime permissions; otherwise it asks for them
	 * with request code 10.
	 */
	private void printerConnect() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			// When Bluetooth is off, the enable request is made and the device check is left to
			// its result in onActivityResult.
			if (!((MyApplication)getApplication()).getBluetoothAdapter().isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				return;
			}
			// With no stored device the user picks one through BluetoothDeviceList, whose result
			// comes back to onActivityResult; with one, the label prints.
			if (((MyApplication)getApplication()).getDevice() == null) {
				Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
			} else {
				printLabel();
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 10);
			} else {
				Toast.makeText(getApplicationContext(), "No Bluetooth permission", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Chosen devices are passed to connectDevice with its secure flag matching the request
		// code.
		switch (requestCode) {
			case REQUEST_CONNECT_DEVICE_SECURE:
				// When BluetoothDeviceList returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					((MyApplication)getApplication()).connectDevice(data, true);
				}
				break;
			case REQUEST_CONNECT_DEVICE_INSECURE:
				// When BluetoothDeviceList returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					((MyApplication)getApplication()).connectDevice(data, false);
				}
				break;
			// After the enable request, the device list opens only when no device is stored and
			// the user accepted.
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (((MyApplication)getApplication()).getDevice() == null) {
					// Bluetooth is now enabled, so set up
					if (resultCode == Activity.RESULT_OK) {
						Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
						startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
					}
				}
		}
	}

	/**
	 * Builds each page as a new fragment whose arguments carry the part and the data that page
	 * needs.
	 */
	public class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Initialize a new Fragment instance for the pager
			switch (position) {
				// Levels get the part and free stock formula; lots also get the web service
				// details and the hide-zero-lots and bin transfer settings; bins get the bin list
				// with stock company and depot.
				case 0:
					StockLevels levels = new StockLevels();
					Bundle bun1 = new Bundle();
					bun1.putParcelable("part", stockPart);
					bun1.putString("freestockformula", FreeStockFormula);
					levels.setArguments(bun1);
					return levels;
				case 1:
					StockLots lots = new StockLots();
					Bundle bun2 = new Bundle();
					bun2.putParcelableArrayList("lots", PartStbatch);
					bun2.putParcelable("part", stockPart);
					bun2.putString("URL", mURL);
					bun2.putString("DSN", mDSN);
					bun2.putBoolean("hidezerolots", HideZeroLots);
					bun2.putInt("mStockCompany", mStockCompany);
					bun2.putString("mStockDepot", mStockDepot);
					bun2.putBoolean("showbintransfer", mAllowBinTransfer);
					lots.setArguments(bun2);
					return lots;
				case 2:
					StockBins bins = new StockBins();
					Bundle bun3 = new Bundle();
					bun3.putParcelableArrayList("bins", PartBinminmax);
					bun3.putString("URL", mURL);
					bun3.putString("DSN", mDSN);
					bun3.putParcelable("part", stockPart);
					bun3.putInt("mStockCompany", mStockCompany);
					bun3.putString("mStockDepot", mStockDepot);
					bins.setArguments(bun3);
					return bins;
				case 3:
					StockHistory history = new StockHistory();
					Bundle bun4 = new Bundle();
					bun4.putString("URL", mURL);
					bun4.putString("DSN", mDSN);
					bun4.putInt("stockid", stockPart.getStockid());
					// The history page is given the activity's list, the one the worker clears and
					// refills.
					bun4.putParcelableArrayList("history", StockEnquiry.this.StructStockHistory);
					history.setArguments(bun4);
					return history;
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			return ITEMS;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return "Stock Levels";
				case 1:
					return "Lots";
				case 2:
					return "Bins";
				case 3:
					return "History";
				default:
					return "";
			}
		}
	}

}
