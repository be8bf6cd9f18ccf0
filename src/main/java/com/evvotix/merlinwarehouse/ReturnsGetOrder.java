/*
 * Loads a customer return that still has lines to receive, shows its invoice address, contact and
 * date, and passes it to ReturnsGrnLine. Connection details and the company and depot come from
 * the intent extras, and the stock company and depot are resolved once from the local database.
 * Typing an order number, or choosing the menu list, starts the getReturn thread. That thread
 * checks the connection, reads the barcode setting and queries rethead, then either fills the
 * screen or opens a pick-list dialog. Rethead, Retheads, ReturnsOrder, mBarcodeSettings and
 * mLoading are written by the worker and read on the UI thread. OK is refused until a return with
 * a non-zero retheadid has been loaded, so the barcode setting has always been read by the time it
 * is split.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Returns GRN header screen: the user enters a customer return (or picks one from the list of
 * returns with lines still to receive), checks the customer, then opens ReturnsGrnLine for it.
 */
public class ReturnsGetOrder extends Activity {

	/**
	 * Only mBarcodeSettings starts as an empty string; each successful load refills it from the
	 * server, and openReturnsGrnLine splits it.
	 */
	private String mURL, mDSN, mDepot, mStockDepot, mBarcodeSettings = "";
	private int mCompany, mStockCompany;
	private EditText editOrder, editContact, editDateRaised;
	private TextView txtAccount, txtName, txtAdd1, txtAdd2, txtCity, txtCounty, txtCountry, txtPostcode;
	private ProgressBar progressBar1;
	private Button btnOk;
	private Database db;
	private boolean mLoading = false;
	/**
	 * The return on screen. clearScreen replaces it with a new StructRethead, and the OK button
	 * treats a retheadid of 0 as no return loaded.
	 */
	private StructRethead Rethead = new StructRethead();
	private ArrayList<StructRethead> Retheads = new ArrayList<StructRethead>();
	/**
	 * The order number the load thread searches for; an empty value makes the load return every
	 * open return and show them as a list.
	 */
	private String ReturnsOrder = "";
	private AlertDialog listDialog;
	/**
	 * The load thread that is running; getReturn hands it to Common.InterruptThread before it
	 * starts a new one.
	 */
	Thread thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_returns_get_order);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
		}

		db = new Database(this);
		// Needs db, so it must run after the Database is opened.
		getStockCompanyDepot();

		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		editOrder = (EditText) findViewById(R.id.edit_order_no);
		txtAccount = (TextView) findViewById(R.id.txt_customer_account);
		txtName = (TextView) findViewById(R.id.txt_customer_name);
		txtAdd1 = (TextView) findViewById(R.id.txt_customer_add1);
		txtAdd2 = (TextView) findViewById(R.id.txt_customer_add2);
		txtCity = (TextView) findViewById(R.id.txt_customer_city);
		txtCounty = (TextView) findViewById(R.id.txt_customer_county);
		txtCountry = (TextView) findViewById(R.id.txt_customer_country);
		txtPostcode = (TextView) findViewById(R.id.txt_customer_postcode);
		editContact = (EditText) findViewById(R.id.edit_customer_contact);
		editDateRaised = (EditText) findViewById(R.id.edit_date_raised);
		btnOk = (Button) findViewById(R.id.btn_ok);

		editOrder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done or Next from the soft keyboard, or an Enter or Tab key-down, all count as
				// submitting the order number.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null
						&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_DOWN)) {
					v.setText(v.getText().toString().toUpperCase());
					// An empty entry, or a load already running, is upper-cased but not searched;
					// returning true still consumes the key.
					if (!v.getText().toString().equals("") && !mLoading) {
						ReturnsOrder = v.getText().toString();
						getReturn();
					}
					return true;
				}
				return false;
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stops a new or cleared screen from opening the line screen with no return.
				if (Rethead.getRetheadid() == 0) {
					Toast.makeText(getBaseContext(), "No order loaded", Toast.LENGTH_LONG).show();
				} else {
					openReturnsGrnLine();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back from the line screen the next return starts on a clear screen
		clearScreen();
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
		getMenuInflater().inflate(R.menu.activity_returns_get_order, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_orders_list:
			// Clears the order number so that the load lists every open return instead of one.
			if (!mLoading) {
				ReturnsOrder = "";
				getReturn();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void getStockCompanyDepot() {
		HashMap<String, Object> stockdetails = db.getStockCompanyDepot(mCompany, mDepot);
		int tmpCompany = (Integer) stockdetails.get("stockcompany");
		String tmpDepot = (String) stockdetails.get("stockdepot");
		// A zero stock company or an empty stock depot falls back to the login values; for
		// example, stockcompany 0 with stockdepot "B" gives mStockCompany = mCompany and
		// mStockDepot "B".
		if (tmpCompany != 0) mStockCompany = tmpCompany;
		else mStockCompany = mCompany;
		if (!tmpDepot.equals("")) mStockDepot = tmpDepot;
		else mStockDepot = mDepot;
	}

	private void clearScreen() {
		Rethead = new StructRethead();
		ReturnsOrder = "";
		editOrder.setText("");
		showRecord();
		editOrder.setEnabled(true);
		editOrder.requestFocus();
	}

	private void showRecord() {
		txtAccount.setText(Rethead.getInvAccount());
		txtName.setText(Rethead.getInvName());
		txtAdd1.setText(Rethead.getInvAdd1());
		txtAdd2.setText(Rethead.getInvAdd2());
		txtCity.setText(Rethead.getInvCity());
		txtCounty.setText(Rethead.getInvCounty());
		txtCountry.setText(Rethead.getInvCountry());
		txtPostcode.setText(Rethead.getInvPostcode());
		editContact.setText(Rethead.getContactName());
		editDateRaised.setText(Rethead.getDateRaised());
	}

	private void setFieldsEnabled(boolean enabled) {
		editOrder.setEnabled(enabled);
		btnOk.setEnabled(enabled);
	}

	private void openReturnsGrnLine() {
		Intent intent = new Intent(this, ReturnsGrnLine.class);
		intent.putExtra("mRetheadid", Rethead.getRetheadid());
		intent.putExtra("mRetdetid", 0);
		intent.putExtra("mBatch", "");
		intent.putExtra("stockcompany", mStockCompany);
		intent.putExtra("stockdepot", mStockDepot);
		// The Stock/22 setting reads "company,depot"; 0 or empty takes the stock company/depot
		String[] barcode = mBarcodeSettings.split(",");
		// Traced: a setting of "2, B " gives barcode company 2 and depot "B". An empty setting
		// splits to [""], which gives the stock company, and with length 1 the stock depot. "0,"
		// splits to ["0"] because the trailing empty part is dropped, so the stock values are used
		// for both.
		intent.putExtra("barcodecompany", barcode.length < 1 || barcode[0].equals("") || Integer.valueOf(barcode[0]) == 0 ? mStockCompany : Integer.valueOf(barcode[0]));
		intent.putExtra("barcodedepot", barcode.length < 2 || barcode[1].trim().equals("") || barcode[1].trim().equals("0") ? mStockDepot : barcode[1].trim());
		intent.putExtra("ReturnsOrder", Rethead.getReturnsOrder());
		startActivity(intent);
	}

	/**
	 * Returns of this company that still have lines to receive (the statuses ReturnsGrnLine loads),
	 * all of them or the one entered.
	 */
	private ArrayList<StructRethead> loadRetheads(String returnsOrder) {
		ArrayList<StructRethead> list = new ArrayList<StructRethead>();
		// The EXISTS test keeps only returns with at least one retdet row in status 0, 1 or 5.
		// date_raised comes back already formatted as DD/MM/YYYY text.
		String sql = "SELECT rethead.retheadid, rethead.returns_order, rethead.inv_account, rethead.inv_name, rethead.inv_add1, rethead.inv_add2,"
				+ " rethead.inv_city, rethead.inv_county, rethead.inv_country, rethead.inv_postcode, TO_CHAR(rethead.date_raised,'DD/MM/YYYY') AS date_raised,"
				+ " rethead.invoice, rethead.contact_name, rethead.slcnameid, rethead.ainvheadid FROM rethead"
				+ " WHERE rethead.company = " + Common.DBInt(mCompany)
				+ " AND EXISTS (SELECT 1 FROM retdet WHERE retdet.retheadid = rethead.retheadid AND retdet.status IN (0, 1, 5))";
		// With no order number, every matching return of the company is returned, sorted by return
		// number.
		if (!returnsOrder.equals("")) {
			sql += " AND rethead.returns_order = " + Common.DBStr(returnsOrder);
		}
		sql += " ORDER BY rethead.returns_order;";

		WebService ws = new WebService();
		NodeList nl = ws.runSQL(mURL, mDSN, sql);
		// A null result yields an empty list. Only element nodes become StructRethead rows.
		if (nl != null) {
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elm = (Element) node;
					StructRethead rethead = new StructRethead();
					rethead.setRetheadid(Common.ToInteger(ws.GetNode(elm, "retheadid")));
					rethead.setReturnsOrder(ws.GetNode(elm, "returns_order"));
					rethead.setInvAccount(ws.GetNode(elm, "inv_account"));
					rethead.setInvName(ws.GetNode(elm, "inv_name"));
					rethead.setInvAdd1(ws.GetNode(elm, "inv_add1"));
					rethead.setInvAdd2(ws.GetNode(elm, "inv_add2"));
					rethead.setInvCity(ws.GetNode(elm, "inv_city"));
					rethead.setInvCounty(ws.GetNode(elm, "inv_county"));
					rethead.setInvCountry(ws.GetNode(elm, "inv_country"));
					rethead.setInvPostcode(ws.GetNode(elm, "inv_postcode"));
					rethead.setDateRaised(ws.GetNode(elm, "date_raised"));
					rethead.setInvoice(ws.GetNode(elm, "invoice"));
					rethead.setContactName(ws.GetNode(elm, "contact_name"));
					rethead.setSlcnameid(Common.ToInteger(ws.GetNode(elm, "slcnameid")));
					rethead.setAinvheadid(Common.ToInteger(ws.GetNode(elm, "ainvheadid")));
					list.add(rethead);
				}
			}
		}
		return list;
	}

	/**
	 * Loads the return entered, or with none entered (the menu's list) every open return.
	 */
	private Runnable getReturn = new Runnable() {
		public void run() {
			// Set on the worker thread; the editor listener and the menu check it so that two
			// loads do not overlap.
			mLoading = true;
			runOnUiThread(new Runnable() {
				public void run() {
					setFieldsEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			WebService ws = new WebService();
			// A status of "0" is taken as connected; any other value skips the load and shows the
			// connection error.
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				// The barcode company and depot setting (Stock, 22) is refreshed on every load,
				// before the returns are read.
				mBarcodeSettings = ws.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 22);
				final ArrayList<StructRethead> found = loadRetheads(ReturnsOrder);
				runOnUiThread(new Runnable() {
					public void run() {
						// The activity may have been closed while the query ran, and its views
						// must not be touched then.
						if (isDestroyed()) return;
						// An empty ReturnsOrder shows the list dialog, even when it is empty.
						// Otherwise the first match is shown, or the screen is cleared when
						// nothing matched.
						if (ReturnsOrder.equals("")) {
							Retheads = found;
							showReturnsList();
						} else if (found.size() > 0) {
							Rethead = found.get(0);
							showRecord();
						} else {
							clearScreen();
							Toast.makeText(getBaseContext(), "Order not found", Toast.LENGTH_LONG).show();
						}
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
				});
			}

			// Runs after success and failure alike, so the fields are never left disabled.
			runOnUiThread(new Runnable() {
				public void run() {
					setFieldsEnabled(true);
					progressBar1.setVisibility(View.INVISIBLE);
				}
			});
			mLoading = false;
		}
	};

	private void getReturn() {
		Common.InterruptThread(thread);
		thread = new Thread(null, getReturn, "getReturn");
		thread.start();
	}

	private void showReturnsList() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_returns_order_list, null);
		ListView list = (ListView) view.findViewById(R.id.listView1);
		list.setEmptyView(view.findViewById(R.id.empty_list_item));
		// The adapter and the click handler both use Retheads, so a clicked position indexes the
		// same row the dialog displayed.
		list.setAdapter(new ReturnsOrderListItemAdapter(this, R.layout.listview_returns_order_row, Retheads));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Rethead = Retheads.get(position);
				editOrder.setText(Rethead.getReturnsOrder());
				showRecord();
				listDialog.dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Returns");
		builder.setView(view);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Kept so that the item click can dismiss the dialog once a return is chosen.
		listDialog = builder.show();
	}
}
