/*
 * Looks up a tote reference typed or scanned into the entry field and shows the order that tote
 * was most recently picked for. Pressing Enter or Tab starts a worker thread that queries the web
 * service for that tote's latest batch, then fills three shared holders: the order header with its
 * delivery address, the picking batch with all its totes, and the pickable order lines. Results
 * are posted back to the UI thread, which either shows the details panel and line list or clears
 * the screen with a "Tote not in use" message. The mLoading flag keeps a new lookup from starting
 * while one is running, and onCreate must run first because it reads the company, profile URL and
 * DSN that every query uses.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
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

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPToteEnquiry extends Activity {
	/**
	 * Read from the launching intent; it stays null when the intent carries no extras, and it is
	 * the company the tote query filters on.
	 */
	private Integer mCompany;
	/**
	 * Web service address and data source name come from the current profile and are passed to
	 * every web service call.
	 */
	private String mURL;
	private String mDSN;
	private String mDepot;
	private StructProfile Profile;
	private Database db;
	private LinearLayout layoutToteDetails;
	private SOPToteEnquiryListItemAdapter listAdapter;
	EditText editTote;
	TextView txtSalesOrder;
	TextView txtBatchNumber;
	TextView txtAccount;
	TextView txtName;
	TextView txtAdd1;
	TextView txtAdd2;
	TextView txtCity;
	TextView txtCounty;
	TextView txtPostcode;
	TextView txtOrderTotes;
	ProgressBar progressBar1;
	/**
	 * The worker for the most recent lookup; getOrder passes it to Common.InterruptThread before
	 * replacing it.
	 */
	Thread thread = null;
	/**
	 * True while the worker runs; the key listener ignores Enter/Tab while it is set.
	 */
	boolean mLoading = false;
	/**
	 * Filled by the worker and read by showRecord; a Sopheadid of 0 means no header has been read
	 * yet.
	 */
	StructSophead Sophead = new StructSophead();
	/**
	 * Order lines from the last lookup, replaced with a new list on each lookup, so LoadList must
	 * rebind a new adapter rather than notify the old one.
	 */
	private ArrayList<StructSopdet> StructSopdet = new ArrayList<StructSopdet>();
	/**
	 * Batch number, batch ID and tote list for the found batch; a BatchID of 0 means nothing was
	 * found.
	 */
	StructSOPPickingBatch SOPPickingBatch = new StructSOPPickingBatch();
	/**
	 * Set by getFeatures from Common.getCompany(), not from mCompany.
	 */
	private int Serial = 0;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sop_tote_enquiry);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt gives 0 and getString gives null when a key is absent.
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
		}

		db = new Database(this);
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();
		getFeatures();

		PreferenceManager.getDefaultSharedPreferences(this);

		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		editTote = (EditText) findViewById(R.id.edit_tote);
		txtSalesOrder = (TextView) findViewById(R.id.txt_sales_order);
		txtBatchNumber = (TextView) findViewById(R.id.txt_batch_number);
		txtAccount = (TextView) findViewById(R.id.txt_account);
		txtName = (TextView) findViewById(R.id.txt_del_name);
		txtAdd1 = (TextView) findViewById(R.id.txt_del_add1);
		txtAdd2 = (TextView) findViewById(R.id.txt_del_add2);
		txtCity = (TextView) findViewById(R.id.txt_del_city);
		txtCounty = (TextView) findViewById(R.id.txt_del_county);
		txtPostcode = (TextView) findViewById(R.id.txt_del_postcode);
		txtOrderTotes = (TextView) findViewById(R.id.txt_order_totes);

		layoutToteDetails = (LinearLayout) findViewById(R.id.layout_tote_details);
		// The details panel stays hidden until a lookup succeeds.
		layoutToteDetails.setVisibility(View.GONE);

		editTote.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only the key-down of Enter or Tab triggers a lookup; the matching key-up and all
				// other keys fall through as unhandled.
				if (((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB))
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// Returning false while loading lets the key take its default action instead
					// of starting a second query.
					if (mLoading) {
						return false;
					}

					// The field is upper-cased in place before the lookup, so the query compares
					// the upper-cased reference.
					editTote.setText(editTote.getText().toString()
							.toUpperCase());

					// An empty field starts no lookup, but the event is still consumed and the
					// keyboard is still hidden.
					if (!editTote.getText().toString().equals("")) {
						if (!mLoading)
							getOrder();
					}

					InputMethodManager imm = (InputMethodManager) getSystemService(
							INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							editTote.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					return true;
				} else {
					return false;
				}
			}
		});

		Sophead = new StructSophead();

		editTote.requestFocus();
	}

	public void onResume() {
		super.onResume();

		// The entry field is re-enabled each time the screen returns to the foreground.
		editTote.setEnabled(true);
	}

	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the action bar.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void getFeatures() {
		Serial = db.getCompanySerial(Common.getCompany());
	}

	/**
	 * Runs on the UI thread after a successful lookup, copying the shared holders into the views
	 * and rebuilding the line list.
	 */
	private void showRecord() {
		txtSalesOrder.setText(Sophead.getSalesOrder());
		txtAccount.setText(Sophead.getDelAccount());
		txtName.setText(Sophead.getDelName());
		txtAdd1.setText(Sophead.getDelAdd1());
		txtAdd2.setText(Sophead.getDelAdd2());
		txtCity.setText(Sophead.getDelCity());
		txtCounty.setText(Sophead.getDelCounty());
		txtPostcode.setText(Sophead.getDelPostcode());

		txtBatchNumber.setText(String.valueOf(SOPPickingBatch.getBatch()));

		// Joins the batch totes one per line: totes T1, T2, T3 become "T1\nT2\nT3"; an empty list
		// leaves the field blank.
		boolean firstTote = true;
		String totes = "";
		for (int i = 0; i < SOPPickingBatch.getTotes().size(); i++) {
			if (firstTote) {
				totes = SOPPickingBatch.getTotes().get(i);
				firstTote = false;
			} else {
				totes += "\n" + SOPPickingBatch.getTotes().get(i);
			}
		}
		txtOrderTotes.setText(totes);

		layoutToteDetails.setVisibility(View.VISIBLE);

		// Must run after the worker has replaced StructSopdet, because the adapter is bound to
		// whichever list is current at this moment.
		LoadList();

		// Clearing and refocusing the field readies it for the next scan.
		editTote.setText("");
		editTote.requestFocus();
	}

	/**
	 * Resets the three result holders to new empty instances, blanks the entry field and the
	 * detail texts listed below, and hides the details panel.
	 */
	private void clearScreen() {
		Sophead = new StructSophead();
		StructSopdet = new ArrayList<StructSopdet>();
		SOPPickingBatch = new StructSOPPickingBatch();

		editTote.setText("");
		txtAccount.setText("");
		txtBatchNumber.setText("");
		txtName.setText("");
		txtAdd1.setText("");
		txtAdd2.setText("");
		txtCity.setText("");
		txtCounty.setText("");
		txtPostcode.setText("");
		txtOrderTotes.setText("");

		layoutToteDetails.setVisibility(View.GONE);

	}

	/**
	 * A new adapter is built on every call, because each lookup replaces StructSopdet with a new
	 * list that an old adapter would not see.
	 */
	private void LoadList() {
		listAdapter = new SOPToteEnquiryListItemAdapter(this,
				R.layout.listview_sop_tote_enquiry_row, StructSopdet);

		ListView LV1 = (ListView) findViewById(R.id.listView1);
		LV1.setAdapter(listAdapter);
		// When the order has no qualifying lines, the empty-list view is shown in place of rows.
		LV1.setEmptyView(findViewById(R.id.empty_list_item));

		LV1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> list, View view, int pos,
					long id) {
			}
		});
	}

	/**
	 * Used to grey out the detail fields while a lookup runs and to restore them afterwards; the
	 * entry field is not included.
	 */
	private void setFieldsEnabled(boolean enable) {
		txtSalesOrder.setEnabled(enable);
		txtBatchNumber.setEnabled(enable);
		txtAccount.setEnabled(enable);
		txtName.setEnabled(enable);
		txtAdd1.setEnabled(enable);
		txtAdd2.setEnabled(enable);
		txtCity.setEnabled(enable);
		txtCounty.setEnabled(enable);
		txtPostcode.setEnabled(enable);
		txtOrderTotes.setEnabled(enable);
	}

	private void getOrder() {

		// Any previous worker is handed to Common.InterruptThread before a new one is started with
		// the getOrder Runnable.
		Common.InterruptThread(thread);
		thread = new Thread(null, getOrder, "getOrder");
		thread.start();
	}

	/**
	 * Runs on the worker thread; every view change it makes is posted through runOnUiThread, since
	 * Android views may only be touched on the UI thread.
	 */
	private Runnable getOrder = new Runnable() {
		public void run() {
			mLoading = true;

			SOPToteEnquiry.this.runOnUiThread(new Runnable() {
				public void run() {
					setFieldsEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			WebService ws = new WebService();

			// Fresh holders make the zero-ID checks below treat the first returned row as the
			// source of batch and header.
			Sophead = new StructSophead();
			StructSopdet = new ArrayList<StructSopdet>();
			SOPPickingBatch = new StructSOPPickingBatch();
			String SQL = "";

			// The subquery finds the package header whose reference2 equals the tote for this
			// company with adesheadid <= 0, keeps only the one with the latest batch start, and
			// gathers every reference2 on that batch and order as a comma-joined tote list. The
			// outer part adds the order header and its 'S' lines that are not deleted and have a
			// pick quantity, with one row per line in order_line order. Because the WHERE clause
			// tests line columns, an order with no such lines returns no rows.
			SQL = "SELECT DISTINCT ON (sd.order_line, sd.sopdetid) x.batch, x.wmsheadid, x.totes,"
					+ " sh.del_account, sh.del_name, sh.del_add1, sh.del_add2, sh.del_city,"
					+ " sh.del_county, sh.del_postcode, sh.sales_order,"
					+ " sd.sopdetid, sd.order_line, sd.part, sd.description, sd.qty_pick1, sd.qty_pick2, sh.sopheadid"
					+ " FROM "
					+ " (SELECT sh.company, w.batch, w.wmsheadid, sh.sales_order, COALESCE((SELECT STRING_AGG(reference2, ',') AS totes FROM soppackagehead"
					+ " WHERE wmsheadid = w.wmsheadid AND sales_order = sh.sales_order), '') AS totes"
					+ " FROM soppackagehead sh"
					+ " INNER JOIN wmshead w ON sh.wmsheadid = w.wmsheadid"
					+ " WHERE sh.reference2 = "
					+ Common.DBStr(editTote.getText().toString())
					+ " AND sh.company = "
					+ Common.DBInt(mCompany)
					+ " AND sh.adesheadid <= 0 ORDER BY w.date_started DESC LIMIT 1) x"
					+ " INNER JOIN sophead sh ON x.company = sh.company AND x.sales_order = sh.sales_order"
					+ " LEFT OUTER JOIN sopdet sd ON sd.sopheadid = sh.sopheadid"
					+ " LEFT OUTER JOIN wmsdet wd ON sd.order_line = wd.order_line AND sd.part = wd.part AND x.wmsheadid = wd.wmsheadid"
					+ " WHERE sd.line_type = 'S' AND sh.flag_delete = 0 AND (sd.qty_pick1 > 0 OR sd.qty_pick2 > 0) ORDER BY sd.order_line";

			// Only a status of "0" goes on to query; any other value ends in the connection-error
			// toast.
			if (ws.checkStatus(mURL, mDSN).equals("0")) {
				Element table = null;

				NodeList nodes = ws.runSQL(mURL, mDSN, SQL);

				// A null result adds nothing, so it falls through to the "Tote not in use" branch.
				if (nodes != null) {
					for (int i = 0; i < nodes.getLength(); i++) {
						Node node = nodes.item(i);

						if (node.getNodeType() == Node.ELEMENT_NODE) {
							table = (Element) node;

							// Batch data is taken from the first element row only; later rows
							// repeat the same batch columns.
							if (SOPPickingBatch.getBatchID() == 0) {
								int batch = Integer.parseInt(ws.GetNode(table, "batch"));
								int batchID = Integer.parseInt(ws.GetNode(table, "wmsheadid"));
								String totes = ws.GetNode(table, "totes");
								
								SOPPickingBatch = new StructSOPPickingBatch();
								SOPPickingBatch.setBatch(batch);
								SOPPickingBatch.setBatchID(batchID);
								// "T1,T2" gives totes T1 and T2, while the empty string from
								// COALESCE splits into one empty entry.
								String[] toteArray = totes.split(",");
								for (int i1 = 0; i1 < toteArray.length; i1++) {
									SOPPickingBatch.getTotes().add(toteArray[i1]);
								}
							}

							// The header is likewise read once, from the first row, using a
							// Sopheadid of 0 as "not yet set".
							if (Sophead.getSopheadid() == 0) {
								Sophead = new StructSophead();
								Sophead.setSalesOrder(ws.GetNode(table, "sales_order"));
								Sophead.setDelAccount(ws.GetNode(table, "del_account"));
								Sophead.setDelName(ws.GetNode(table, "del_name"));
								Sophead.setDelAdd1(ws.GetNode(table, "del_add1"));
								Sophead.setDelAdd2(ws.GetNode(table, "del_add2"));
								Sophead.setDelCity(ws.GetNode(table, "del_city"));
								Sophead.setDelCounty(ws.GetNode(table, "del_county"));
								Sophead.setDelPostcode(ws.GetNode(table, "del_postcode"));
								Sophead.setSopheadid(Integer.parseInt(ws.GetNode(table, "sopheadid")));
							}

							// Only rows with a sopdetid greater than zero become order lines.
							if (Common.ToInteger(ws.GetNode(table, "sopdetid")) > 0) {
								StructSopdet sopdet = new StructSopdet();

								double qtyOrder = Double
										.parseDouble(ws.GetNode(table, "qty_pick1"));
								double qtyPicked = Double
										.parseDouble(ws.GetNode(table, "qty_pick2"));

								sopdet.setPart(ws.GetNode(table, "part"));
								sopdet.setDesc(ws.GetNode(table, "description"));
								// Quantity is qty_pick1 plus qty_pick2, picked is qty_pick2 and
								// outstanding is qty_pick1, so pick1 2 and pick2 5 give 7, 5 and
								// 2, which the line adapter shows as order, picked and skipped.
								sopdet.setQty(qtyOrder + qtyPicked);
								sopdet.setQtyPick(qtyPicked);
								sopdet.setQtyOS(qtyOrder);
								StructSopdet.add(sopdet);
							}
						}
					}
				}

				// A BatchID still at 0 means no row arrived, so the screen is cleared and the tote
				// is reported as not in use.
				if (SOPPickingBatch == null || SOPPickingBatch.getBatchID() == 0) {
					SOPToteEnquiry.this.runOnUiThread(new Runnable() {
						public void run() {
							clearScreen();

							editTote.setEnabled(true);
							editTote.requestFocus();

							Toast msg = Toast.makeText(getBaseContext(),
									"Tote not in use", Toast.LENGTH_LONG);
							msg.show();
						}
					});
				} else {
					// A batch was found: the fields are re-enabled and showRecord fills the panel
					// and list.
					SOPToteEnquiry.this.runOnUiThread(new Runnable() {
						public void run() {
							setFieldsEnabled(true);
							showRecord();
						}
					});
				}
			} else {
				SOPToteEnquiry.this.runOnUiThread(new Runnable() {
					public void run() {
						setFieldsEnabled(true);

						Toast msg = Toast.makeText(getBaseContext(),
								"Web Service connection error", Toast.LENGTH_LONG);
						msg.show();
					}
				});
			}

			// Posted after whichever branch ran, so the progress bar is hidden in all three
			// outcomes.
			SOPToteEnquiry.this.runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.INVISIBLE);
				}
			});

			mLoading = false;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For request code 1, a cancelled result closes this screen; RESULT_OK does nothing.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
			} else if (resultCode == RESULT_CANCELED) {
				finish();
			}
		}
	}

}
