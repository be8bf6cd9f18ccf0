/*
 * Walks the user through allocated sales order lines one at a time. LoadLines queries sopaloc rows
 * on a worker thread, filtered by batch or order list, location and the quantity rules from the
 * extras and preferences, into Lines sorted by bin. ConfirmPick checks the typed bin and quantity
 * locally and can route through a serial-number or package dialog. PickLine then posts the pick to
 * the web service on a worker thread and moves Position on. Lines and Position are shared by the
 * activity, both dialogs and the summary round trip, which can return replaced lines, replaced
 * orders and a line to go back to. finishPicking returns SelectedOrders and records a held task
 * when lines remain unpicked outside a WMS batch.
 */
package com.evvotix.merlinwarehouse;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The picking screen: one allocated line at a time, with its suggested bin, lot and quantity.
 * Every picking entry screen ends here (request 1) and gets "SelectedOrders" (StructSophead list)
 * back, whatever the result. The summary (SOPPickSummary) is opened when the lines are done, from
 * the Complete button, or first when summaryFirst is set.
 */
public class SOPPickSuggested extends Activity {

	/**
	 * mDirection picks the bin sort order ("DESC" or anything else for ascending). LastBin is the
	 * bin of the most recent successful pick and goes back to the caller as "last_bin".
	 */
	private String mURL, mDSN, mDepot, mSalesOrder = "", mMarshallBin = "", mDirection = "ASC", LastBin = "";
	private int mCompany, WMSBatchID, WMSBatchNo, WMSType, PickLocation;
	private boolean summaryFirst, mDiscrepancyChecking, mPriorityPicking, mPackageDetails, mConsolidated, SystemLogging, mExcludeNegative, mHoldDespatch, mPrintOnlyPickingList;
	/**
	 * Handed back to the caller and to the summary; setPicked marks entries as picked when any of
	 * their lines has a quantity picked.
	 */
	private ArrayList<StructSophead> SelectedOrders = new ArrayList<StructSophead>();
	/**
	 * Shown as a "position: reference" list and passed on to the summary unchanged.
	 */
	private ArrayList<StructSOPPickingTote> Totes = new ArrayList<StructSOPPickingTote>();
	/**
	 * Package-private because the dialogs reach Lines and Position through the activity. A
	 * Position equal to Lines.size() means every line has been passed.
	 */
	ArrayList<StructSopdet> Lines = new ArrayList<StructSopdet>();
	int Position = 0;
	/**
	 * True while a worker thread is loading or picking; ConfirmPick ignores input while it is set.
	 */
	boolean mLoading = false;
	private Database db;
	private ProgressBar progressBar1;
	private TextView txtOrder, txtLines, txtPart, txtDesc, txtBin, txtLot, txtQtyToPick, txtMarshallBin, txtTotes;
	private EditText editBin, editQty;
	private Button btnConfirm, btnSkip, btnComplete;
	/**
	 * Up to four decimals with no trailing zeros; for example, 2.5 shows as "2.5" and 3.0 shows as
	 * "3".
	 */
	private final DecimalFormat df = new DecimalFormat("0.####");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mSalesOrder = extras.getString("mSalesOrder", "");
			summaryFirst = extras.getBoolean("summaryFirst", false);
			WMSBatchID = extras.getInt("WMSBatchID", 0);
			WMSBatchNo = extras.getInt("WMSBatchNo", 0);
			WMSType = extras.getInt("WMSType", 0);
			mDiscrepancyChecking = extras.getBoolean("DiscrepancyChecking", false);
			mPriorityPicking = extras.getBoolean("PriorityPicking", false);
			PickLocation = extras.getInt("PickLocation", 0);
			mMarshallBin = extras.getString("MarshallBin", "");
			mPackageDetails = extras.getBoolean("PackageDetails", false);
			mConsolidated = extras.getBoolean("Consolidated", false);
			mDirection = extras.getString("Direction", "ASC");
			// A list of orders wins; a single "Sophead" extra is used only when no list was
			// passed.
			if (extras.getParcelableArrayList("SelectedSophead") != null) {
				SelectedOrders = extras.getParcelableArrayList("SelectedSophead");
			}
			StructSophead sophead = extras.getParcelable("Sophead");
			if (SelectedOrders.isEmpty() && sophead != null) {
				SelectedOrders.add(sophead);
			}
			if (extras.getParcelableArrayList("totes") != null) {
				Totes = extras.getParcelableArrayList("totes");
			}
		}
		db = new Database(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = prefs.getBoolean("system_logging", false);
		mExcludeNegative = prefs.getBoolean("exclude_negative", false);
		mPrintOnlyPickingList = prefs.getBoolean("print_only_picking_list", false);
		mHoldDespatch = db.isFeatureActive(mCompany, 332); // SOP Hold on Despatch

		setContentView(R.layout.activity_sop_pick_suggested);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		txtOrder = (TextView) findViewById(R.id.txt_sales_order);
		txtLines = (TextView) findViewById(R.id.txt_lines_remain);
		txtPart = (TextView) findViewById(R.id.txt_part);
		txtDesc = (TextView) findViewById(R.id.txt_desc1);
		txtBin = (TextView) findViewById(R.id.txt_bin);
		txtLot = (TextView) findViewById(R.id.txt_lot);
		txtQtyToPick = (TextView) findViewById(R.id.txt_qty_to_pick);
		txtMarshallBin = (TextView) findViewById(R.id.txt_marshall_bin);
		txtTotes = (TextView) findViewById(R.id.txt_totes);
		editBin = (EditText) findViewById(R.id.edit_confirm_bin);
		editQty = (EditText) findViewById(R.id.edit_qty);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnSkip = (Button) findViewById(R.id.btn_skip);
		btnComplete = (Button) findViewById(R.id.btn_complete_lines);

		// The marshalling bin row is shown only when a bin was passed in.
		if (mMarshallBin.equals("")) {
			findViewById(R.id.layout_marshall_bin).setVisibility(View.GONE);
		} else {
			txtMarshallBin.setText(mMarshallBin);
		}
		if (Totes == null || Totes.isEmpty()) {
			findViewById(R.id.layout_totes).setVisibility(View.GONE);
		} else {
			// Totes at positions 1 and 2 with references T1 and T2 display as "1: T1, 2: T2".
			String refs = "";
			for (StructSOPPickingTote tote : Totes) {
				refs += (refs.equals("") ? "" : ", ") + tote.getPosition() + ": " + tote.getToteReference();
			}
			txtTotes.setText(refs);
		}

		editBin.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter or Tab on key-down upper-cases the bin and moves on to the quantity,
				// without checking the bin yet.
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_DOWN) {
					editBin.setText(editBin.getText().toString().toUpperCase());
					editQty.requestFocus();
					return true;
				}
				return false;
			}
		});
		editQty.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter or Tab in the quantity field confirms the pick, the same as the Confirm
				// button.
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_DOWN) {
					ConfirmPick();
					return true;
				}
				return false;
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { ConfirmPick(); }
		});
		btnSkip.setOnClickListener(new View.OnClickListener() {
			// Skipping leaves the line's picked total unchanged, so finishPicking still counts it
			// as unpicked.
			public void onClick(View v) { NextLine(); }
		});
		btnComplete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { openSummary(); }
		});

		// Loading starts straight away; LoadLines disables the fields until the lines arrive.
		new Thread(null, LoadLines, "LoadLines").start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) db.closeDB();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home and Back both go through finishPicking, so the caller always receives
			// SelectedOrders.
			finishPicking();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finishPicking();
	}

	/** The orders of this pick, as a comma list (the form the resume dialog splits). */
	private String salesOrders() {
		// Orders A1 and A2 give "A1,A2". With no selected orders, the mSalesOrder extra is used,
		// which may be empty.
		String orders = "";
		for (StructSophead sophead : SelectedOrders) {
			orders += (orders.equals("") ? "" : ",") + sophead.getSalesOrder();
		}
		if (orders.equals("")) orders = mSalesOrder;
		return orders;
	}

	/** The orders as a quoted SQL list, the way SOPPickSelectOrders builds it. */
	private String quotedOrders() {
		String quoted = "";
		// Each part is quoted through Common.DBStr; an empty salesOrders() splits to [""] and so
		// yields one quoted empty value.
		for (String order : salesOrders().split(",")) {
			quoted += (quoted.equals("") ? "" : ",") + Common.DBStr(order);
		}
		return quoted;
	}

	/** Sets picked = 1 on the order of a picked line: the callers read it on the SelectedOrders they get back. */
	private void setPicked(String salesOrder) {
		for (StructSophead sophead : SelectedOrders) {
			// Every entry with a matching order number is marked, not just the first.
			if (sophead.getSalesOrder().equals(salesOrder)) sophead.setPicked(1);
		}
	}

	/**
	 * Leaves the screen. Lines left unpicked are recorded as a held pick (local task type 1) so
	 * that the order list can resume them.
	 */
	private void finishPicking() {
		boolean unpicked = false;
		for (StructSopdet line : Lines) {
			// Any line whose picked total is below its quantity makes the pick count as held;
			// lines with a partial pick still mark their order as picked.
			if (line.getTotalQtyPick() < line.getQty()) unpicked = true;
			if (line.getTotalQtyPick() > 0) setPicked(line.getSalesOrder());
		}
		if (unpicked && WMSBatchID == 0 && !salesOrders().equals("")) {
			// The old task is deleted before the insert, so each order list keeps one held-pick
			// row. The order list is used both as the task key and as its text.
			db.deleteTask(Common.getCompany(), Common.getDepot(), Common.getUsernum(), 1, salesOrders());
			db.tasksInsert(Common.getCompany(), Common.getDepot(), Common.getUsernum(), 1, salesOrders(), salesOrders());
		}
		Intent returnIntent = new Intent();
		returnIntent.putParcelableArrayListExtra("SelectedOrders", SelectedOrders);
		returnIntent.putExtra("last_bin", LastBin);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private final Runnable LoadLines = new Runnable() {
		public void run() {
			mLoading = true;
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			// The quantity test keeps rows whose qty_pick1 is positive (when negatives are
			// excluded) or non-zero. With discrepancy checking, rows with qty_pick2 non-zero are
			// kept too. Otherwise, with hold on despatch, such rows are kept only when
			// sophead.hht_flag has bit 4 or bit 8 set. The bins join uses sopdet.bin when flag_nsu
			// is 1 or the allocation has no bin, and feeds only the location filter.
			String sql = "SELECT sopaloc.sopalocid, sopdet.sopdetid, sopdet.sopheadid, sophead.sales_order, sopdet.stockid, stock.part, stock.desc1, "
					+ "sopaloc.bin, COALESCE(sopaloc.lot, '') AS lot, sopaloc.qty_pick1, sopaloc.qty_pick2, stock.wines_flag, stock.uoi, stock.dp, stock.flag_serial "
					+ "FROM sopaloc INNER JOIN sopdet ON sopaloc.sopdetid = sopdet.sopdetid INNER JOIN sophead ON sopdet.sopheadid = sophead.sopheadid "
					+ "INNER JOIN stock ON sopdet.stockid = stock.stockid LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot "
					+ "WHERE sopaloc.flag_delete = 0 AND sopdet.flag_direct = 'N' AND sophead.company = " + Common.DBInt(mCompany) + " AND sopaloc.depot = " + Common.DBStr(mDepot)
					+ " AND (sopaloc.qty_pick1 " + (mExcludeNegative ? "> 0" : "<> 0") + (mDiscrepancyChecking ? " OR sopaloc.qty_pick2 <> 0)"
					: mHoldDespatch ? " OR (sopaloc.qty_pick2 <> 0 AND ((sophead.hht_flag & 4) = 4 OR (sophead.hht_flag & 8) = 8)))" : ")");
			if (mPrintOnlyPickingList) sql += " AND sopaloc.flag_print_only_pick > 0";
			if (PickLocation > 0) sql += " AND bins.locationid = " + Common.DBInt(PickLocation);
			// A WMS batch selects its own allocations. Otherwise the order list is used with
			// unbatched rows (pick_batch <= 0), narrowed to status 20 and batch 0 when WMS is
			// enabled.
			if (WMSBatchID != 0) {
				sql += " AND sopaloc.pick_batch = " + Common.DBInt(WMSBatchID);
			} else {
				sql += " AND sophead.sales_order IN (" + quotedOrders() + ") AND sopaloc.pick_batch <= 0";
				if (Common.isWMSEnabled()) sql += " AND sopaloc.flag_status = 20 AND sopaloc.pick_batch = 0";
			}
			// sopalocid breaks ties within a bin, so lines in the same bin keep a fixed order
			// between loads.
			sql += " ORDER BY sopaloc.bin " + (mDirection.equals("DESC") ? "DESC" : "ASC") + ", sopaloc.sopalocid;";
			final ArrayList<StructSopdet> lines = new ArrayList<StructSopdet>();
			WebService ws = new WebService();
			final boolean connected = ws.checkStatus(mURL, mDSN).equals("0");
			if (connected) {
				NodeList nodes = ws.runSQL(mURL, mDSN, sql);
				for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						lines.add(readLine(ws, (Element) node));
					}
				}
			}
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.INVISIBLE);
					// On a connection failure, Lines becomes the empty list, and ShowLine reports
					// "No lines to pick".
					if (!connected) {
						Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
					}
					Lines = lines;
					Position = 0;
					ShowLine();
					// The summary opens first only when there is something to summarise.
					if (summaryFirst && !Lines.isEmpty()) openSummary();
				}
			});
			mLoading = false;
		}
	};

	/** One loaded line: its quantity is qty_pick1 + qty_pick2, of which qty_pick2 is already picked. */
	StructSopdet readLine(WebService ws, Element elem) {
		StructSopdet line = new StructSopdet();
		line.setSopAlocID(Common.ToInteger(ws.GetNode(elem, "sopalocid")));
		// The allocation list starts with the line's own sopalocid.
		line.getSopalocids().add(line.getSopAlocID());
		line.setSopdetid(Common.ToInteger(ws.GetNode(elem, "sopdetid")));
		line.setSopheadid(Common.ToInteger(ws.GetNode(elem, "sopheadid")));
		line.setSalesOrder(ws.GetNode(elem, "sales_order"));
		line.setStockid(Common.ToInteger(ws.GetNode(elem, "stockid")));
		line.setPart(ws.GetNode(elem, "part"));
		line.setDesc(ws.GetNode(elem, "desc1"));
		line.setBin(ws.GetNode(elem, "bin"));
		line.setLot(ws.GetNode(elem, "lot"));
		// The line quantity is the whole allocation, and qty_pick2 counts as already picked. For
		// example, qty_pick1 3 and qty_pick2 2 give qty 5 with 2 picked, so ShowLine offers 3.
		line.setQty(Double.valueOf(ws.GetNode(elem, "qty_pick1")) + Double.valueOf(ws.GetNode(elem, "qty_pick2")));
		line.setTotalQtyPick(Double.valueOf(ws.GetNode(elem, "qty_pick2")));
		line.setWines(Common.ToInteger(ws.GetNode(elem, "wines_flag")));
		line.setUoi(Common.ToInteger(ws.GetNode(elem, "uoi")));
		line.setDp(Common.ToInteger(ws.GetNode(elem, "dp")));
		line.setFlagSerial(Common.ToInteger(ws.GetNode(elem, "flag_serial")));
		return line;
	}

	/** Shows the line at Position: part, suggested bin and lot, quantity still to pick. */
	void ShowLine() {
		editBin.setText("");
		editQty.setText("");
		// Past the last line, the details are blanked and the input is disabled. Complete is
		// re-enabled after setFieldsEnabled(false), and only when there are lines, so that order
		// of calls matters.
		if (Position >= Lines.size()) {
			txtOrder.setText(salesOrders());
			txtLines.setText(Lines.isEmpty() ? "No lines to pick" : "All lines processed");
			txtPart.setText("");
			txtDesc.setText("");
			txtBin.setText("");
			txtLot.setText("");
			txtQtyToPick.setText("");
			setFieldsEnabled(false);
			btnComplete.setEnabled(!Lines.isEmpty());
			return;
		}
		StructSopdet line = Lines.get(Position);
		txtOrder.setText(line.getSalesOrder());
		txtLines.setText("Line " + (Position + 1) + " of " + Lines.size());
		txtPart.setText(line.getPart());
		txtDesc.setText(line.getDesc());
		txtBin.setText(line.getBin());
		txtLot.setText(line.getLot());
		// Shown through Common.setQty with the line's wines, uoi and dp. ConfirmPick converts the
		// typed value back through Common.getQty with the same three values.
		txtQtyToPick.setText(df.format(Common.setQty(line.getQty() - line.getTotalQtyPick(), line.getWines(), line.getUoi(), line.getDp())));
		setFieldsEnabled(true);
		editBin.requestFocus();
	}

	void setFieldsEnabled(boolean enabled) {
		editBin.setEnabled(enabled);
		editQty.setEnabled(enabled);
		btnConfirm.setEnabled(enabled);
		btnSkip.setEnabled(enabled);
		btnComplete.setEnabled(enabled);
	}

	private void NextLine() {
		Position++;
		ShowLine();
		// Moving past the last line opens the summary at once; with no lines, nothing opens.
		if (Position >= Lines.size() && !Lines.isEmpty()) openSummary();
	}

	/** Local checks of the typed bin and quantity, then the serial or package dialog, or the pick. */
	private void ConfirmPick() {
		// Ignored while a load or pick is running, or once every line has been passed.
		if (mLoading || Position >= Lines.size()) return;
		StructSopdet line = Lines.get(Position);
		String bin = editBin.getText().toString().toUpperCase();
		double remain = line.getQty() - line.getTotalQtyPick();
		double qty;
		try {
			// Text that is not a number becomes 0, which the quantity check then rejects.
			qty = Common.getQty(Double.parseDouble(editQty.getText().toString()), line.getWines(), line.getUoi(), line.getDp());
		} catch (NumberFormatException e) {
			qty = 0;
		}
		// The typed bin must equal the suggested bin, ignoring case. With 3 remaining, a quantity
		// of 0 or 4 is rejected and 1 to 3 is accepted.
		if (!bin.equals(line.getBin().toUpperCase())) {
			Toast.makeText(getBaseContext(), "Invalid bin", Toast.LENGTH_LONG).show();
			editBin.setText("");
			editBin.requestFocus();
		} else if (qty <= 0 || qty > remain) {
			Toast.makeText(getBaseContext(), "Invalid quantity", Toast.LENGTH_LONG).show();
			editQty.setText("");
			editQty.requestFocus();
		} else if (line.getFlagSerial() == 1) {
			DialogShowSerialNumbers.newInstance(line, qty).show(getFragmentManager(), "dialog");
		} else if (mPackageDetails) {
			DialogShowPackages.newInstance(line, qty).show(getFragmentManager(), "dialog");
		} else {
			PickLine(qty, "");
		}
	}

	/** Picks qty of the current line from the typed bin on the server; serials for serial lines. */
	void PickLine(final double qty, final String serials) {
		// The bin is read again from editBin when the pick is sent, so the dialogs rely on the
		// field still holding the confirmed bin.
		final StructSopdet line = Lines.get(Position);
		final String bin = editBin.getText().toString().toUpperCase();
		setFieldsEnabled(false);
		progressBar1.setVisibility(View.VISIBLE);
		new Thread(null, new Runnable() {
			public void run() {
				mLoading = true;
				WebService ws = new WebService();
				if (ws.checkStatus(mURL, mDSN).equals("0")) {
					String result;
					if (serials.equals("")) {
						// A serial pick sends the ticked serial list and the quantity cast to an
						// int; any other pick sends the decimal quantity with the line's lot.
						result = ws.SopalocPickStbatch(mURL, mDSN, Common.getCompany(), Common.getDepot(), Common.getUsernum(), line.getSopAlocID(), line.getStockid(), bin, line.getSopdetid(), line.getLot(), qty, false, "");
					} else {
						result = ws.SopalocPickSerials(mURL, mDSN, Common.getCompany(), Common.getDepot(), Common.getUsernum(), line.getSopAlocID(), line.getPart(), serials, line.getLot(), (int) qty, bin, false, false);
					}
					// A result beginning "**" is treated as a failed pick, and nothing is recorded
					// on the line.
					if (result.startsWith("**")) {
						runOnUiThread(new CannotPickToast(SOPPickSuggested.this, qty));
					} else {
						// Package rows set by DialogShowPackages are sent only after the pick
						// succeeded.
						if (!line.getLastPackages().equals("")) {
							ws.SOPPackagedetCreate(mURL, mDSN, Common.getCompany(), Common.getDepot(), line.getSopdetid(), line.getLastPackages());
						}
						if (SystemLogging) {
							ws.SyslogCreateOrderPick(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "SOP", 50, qty, line.getSopdetid(), line.getSopAlocID());
						}
						// The bin and quantity are recorded on the line and added to its picked
						// total here, on the worker thread, before the UI runnable reads them.
						line.getPickQtys().add(qty);
						line.getPickBins().add(bin);
						line.setTotalQtyPick(line.getTotalQtyPick() + qty);
						LastBin = bin;
						runOnUiThread(new Runnable() {
							public void run() {
								// A line that is now fully picked moves on; a partial pick shows
								// the same line again with the smaller remainder.
								if (line.getTotalQtyPick() >= line.getQty()) {
									NextLine();
								} else {
									ShowLine();
								}
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							setFieldsEnabled(true);
							Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
						}
					});
				}
				runOnUiThread(new Runnable() {
					public void run() { progressBar1.setVisibility(View.INVISIBLE); }
				});
				mLoading = false;
			}
		}, "PickLine").start();
	}

	private void openSummary() {
		// Lines with any quantity picked mark their orders; lines with none picked go to the
		// summary as pending. All lines go as ProcessedSopdet.
		ArrayList<StructSopdet> pending = new ArrayList<StructSopdet>();
		for (StructSopdet line : Lines) {
			if (line.getTotalQtyPick() > 0) setPicked(line.getSalesOrder()); else pending.add(line);
		}
		Intent i = new Intent(this, SOPPickSummary.class);
		i.putParcelableArrayListExtra("ProcessedSopdet", Lines);
		i.putParcelableArrayListExtra("PendingSopdet", pending);
		i.putExtra("salesorders", quotedOrders());
		i.putParcelableArrayListExtra("SelectedOrders", SelectedOrders);
		i.putExtra("WMSBatchID", WMSBatchID);
		i.putExtra("WMSBatchNo", WMSBatchNo);
		i.putExtra("WMSType", WMSType);
		i.putExtra("LastPosition", Position);
		i.putExtra("PackageDetails", mPackageDetails);
		i.putExtra("DiscrepancyChecking", mDiscrepancyChecking);
		i.putExtra("PriorityPicking", mPriorityPicking);
		i.putExtra("PickLocation", PickLocation);
		i.putExtra("Consolidated", mConsolidated);
		i.putParcelableArrayListExtra("totes", Totes);
		// Request 1 is the only code that onActivityResult handles.
		startActivityForResult(i, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && data != null) {
			// The summary can replace both the orders and the lines, and later steps work on
			// whatever it returned.
			if (data.getParcelableArrayListExtra("Sopheads") != null) {
				SelectedOrders = data.getParcelableArrayListExtra("Sopheads");
			}
			if (data.getParcelableArrayListExtra("ProcessedSopdet") != null) {
				Lines = data.getParcelableArrayListExtra("ProcessedSopdet");
			}
			if (resultCode == RESULT_OK) {
				// back from the summary to a line (ReturnLine), or to the first line still to pick (-1)
				int line = data.getIntExtra("ReturnLine", -1);
				Position = 0;
				if (line >= 0 && line < Lines.size()) {
					Position = line;
				} else {
					while (Position < Lines.size() && Lines.get(Position).getTotalQtyPick() >= Lines.get(Position).getQty()) Position++;
				}
				ShowLine();
			} else {
				// picking ended, held or completed in the summary
				if (WMSBatchID == 0) db.deleteTask(Common.getCompany(), Common.getDepot(), Common.getUsernum(), 1, salesOrders());
				// Clearing Lines makes finishPicking find nothing unpicked, so the deleted task is
				// not inserted again.
				Lines.clear();
				finishPicking();
			}
		}
	}

	/** Splits the picked quantity of a line over packages, one row each, before it is picked. */
	public static class DialogShowPackages extends DialogFragment {
		Spinner spinType;
		private StructSopdet line;
		private double qty;
		private TextView txtCount;
		private Button btnConfirm;
		private SOPPickPackagesItemAdapter adapter;
		private final ArrayList<String> refs = new ArrayList<String>();
		private final DecimalFormat df = new DecimalFormat("0.####");

		/**
		 * The line and quantity travel in the arguments bundle, so they are restored with the
		 * fragment.
		 */
		static DialogShowPackages newInstance(StructSopdet line, double qty) {
			DialogShowPackages f = new DialogShowPackages();
			Bundle args = new Bundle();
			args.putParcelable("line", line);
			args.putDouble("qty", qty);
			f.setArguments(args);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			line = getArguments().getParcelable("line");
			qty = getArguments().getDouble("qty");
			final Context mContext = getActivity();
			View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_picking_packages, null);
			spinType = (Spinner) view.findViewById(R.id.spinner_type);
			ArrayList<String> typeList = new ArrayList<String>();
			// Package types are the local combo list 238 of the company; with none, a single blank
			// choice is offered.
			for (StructCombo combo : ((SOPPickSuggested) mContext).db.getAllCombos(238, ((SOPPickSuggested) mContext).mCompany)) typeList.add(combo.getComboText());
			if (typeList.isEmpty()) typeList.add("");
			ArrayAdapter<String> types = new ArrayAdapter<String>(mContext, R.layout.spinner_item, typeList);
			types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinType.setAdapter(types);
			txtCount = (TextView) view.findViewById(R.id.txt_picked_label);
			((TextView) view.findViewById(R.id.txt_qty_to_pick)).setText(line.getPart() + ": " + df.format(Common.setQty(qty, line.getWines(), line.getUoi(), line.getDp())));
			final EditText editPackages = (EditText) view.findViewById(R.id.edit_packages);
			final RecyclerView list = (RecyclerView) view.findViewById(R.id.listview_package_refs);
			list.setLayoutManager(new LinearLayoutManager(mContext));
			editPackages.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_DOWN) {
						// one row per package, the whole quantity on the first
						refs.clear();
						ArrayList<Double> totals = new ArrayList<Double>();
						ArrayList<Integer> boxes = new ArrayList<Integer>();
						// At least one row is built, so "0" or non-numeric text gives one. Three
						// packages for a quantity of 10 start as totals [10, 0, 0].
						int count = Math.max(1, Common.ToInteger(editPackages.getText().toString()));
						for (int i = 0; i < count; i++) {
							refs.add(line.getSalesOrder());
							totals.add(i == 0 ? qty : 0.0);
							boxes.add(0);
						}
						// The adapter is given this dialog along with the line's pack sizes and
						// quantity format.
						adapter = new SOPPickPackagesItemAdapter(mContext, R.layout.listview_picking_package_row, refs, totals, boxes, line.getQtyInner(), line.getQtyOuter(), line.getQtyPack(), line.getQtyPallet(), df, line.getDp(), line.getWines(), line.getUoi(), DialogShowPackages.this);
						list.setAdapter(adapter);
						return true;
					}
					return false;
				}
			});
			btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
			// Stays disabled until UpdatePickCount finds the package totals equal to the quantity.
			btnConfirm.setEnabled(false);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String packages = "";
					for (int i = 0; i < adapter.quantities.size(); i++) {
						// Each row becomes "quantity:boxes:type", joined by commas; for example,
						// 6.0 in 2 boxes of type Box gives "6.0:2:Box".
						packages += (packages.equals("") ? "" : ",") + adapter.quantities.get(i) + ":" + adapter.boxqtys.get(i) + ":" + spinType.getSelectedItem();
					}
					SOPPickSuggested activity = (SOPPickSuggested) getActivity();
					// The packages are stored on the activity's current line, the one PickLine
					// reads, and not on this dialog's argument line.
					activity.Lines.get(activity.Position).setLastPackages(packages);
					dismiss();
					activity.PickLine(qty, "");
				}
			});
			view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { dismiss(); }
			});
			Dialog dialog = new AlertDialog.Builder(mContext).setTitle("Packages").setView(view).create();
			return dialog;
		}

		/** Shows the packed total against the quantity; OK only when they match. */
		void UpdatePickCount(int zero) {
			// A zero argument of 1 only adds a warning; the total is recounted either way.
			if (zero == 1) {
				Toast.makeText(getActivity(), "Boxes cannot exceed the quantity", Toast.LENGTH_LONG).show();
			}
			double total = 0;
			for (int i = 0; i < adapter.quantities.size(); i++) total += adapter.quantities.get(i);
			txtCount.setText(df.format(Common.setQty(total, line.getWines(), line.getUoi(), line.getDp())));
			// Exact equality: rows totalling 9.5 against a quantity of 10 keep OK disabled.
			btnConfirm.setEnabled(total == qty);
		}

		/** Prints the label of one package row on the connected printer. */
		void PrintLabel(int position) {
			if (Common.getMessengerService() == null) {
				Toast.makeText(getActivity(), "No Printer Connected", Toast.LENGTH_LONG).show();
				return;
			}
			// Rows are numbered from the end; with three rows, row 0 gets suffix 3 and row 2 gets
			// suffix 1.
			String ref = refs.get(position) + "-" + (refs.size() - position);
			((MyApplication) getActivity().getApplication()).sendText("^XA^FO20,30^A0,40^FD" + ref + "^FS"
					+ "^FO20,70^BY3^BCN,90,N,,,A^FD" + ref + "^FS"
					+ "^FO20,170^A0,30^FD" + line.getPart() + " x " + df.format(adapter.quantities.get(position)) + "^FS^XZ");
		}
	}

	/** Ticks the serial numbers picked for a serial-tracked line; allocated ones are listed first. */
	public static class DialogShowSerialNumbers extends DialogFragment {
		private StructSopdet line;
		private double qty;
		private TextView txtCount;
		private Button btnConfirm;
		private ProgressBar progressBar1;
		private SOPPickSerialNumbersItemAdapter adapter;
		private final ArrayList<String> serials = new ArrayList<String>();
		private final ArrayList<String> allocations = new ArrayList<String>();

		static DialogShowSerialNumbers newInstance(StructSopdet line, double qty) {
			DialogShowSerialNumbers f = new DialogShowSerialNumbers();
			Bundle args = new Bundle();
			args.putParcelable("line", line);
			args.putDouble("qty", qty);
			f.setArguments(args);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			line = getArguments().getParcelable("line");
			qty = getArguments().getDouble("qty");
			final SOPPickSuggested activity = (SOPPickSuggested) getActivity();
			View view = LayoutInflater.from(activity).inflate(R.layout.dialog_picking_serial_numbers, null);
			((TextView) view.findViewById(R.id.txt_enter_serials)).setText("Select " + (int) qty + " serial numbers");
			txtCount = (TextView) view.findViewById(R.id.txt_picked_label);
			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
			final ListView list = (ListView) view.findViewById(R.id.listview_serial_numbers);
			btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
			// Enabled only by UpdatePickCount, once the ticked count equals the quantity.
			btnConfirm.setEnabled(false);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String ticked = "";
					for (int i = 0; i < serials.size(); i++) {
						// Ticked serials are joined with commas in list order, which is the form
						// PickLine passes to the serial pick.
						if (adapter.isChecked(i)) ticked += (ticked.equals("") ? "" : ",") + serials.get(i);
					}
					dismiss();
					activity.PickLine(qty, ticked);
				}
			});
			view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { dismiss(); }
			});
			new Thread(null, new Runnable() {
				public void run() {
					WebService ws = new WebService();
					if (ws.checkStatus(activity.mURL, activity.mDSN).equals("0")) {
						// Lists every serial of this stock item in the suggested bin. ORDER BY 2
						// DESC puts the 'Y' rows of this allocation before the others, then sorts
						// by serial number.
						String sql = "SELECT serial_number, CASE WHEN sopalocid = " + Common.DBInt(line.getSopAlocID()) + " THEN 'Y' ELSE '' END AS allocated FROM stserial "
								+ "WHERE stockid = " + Common.DBInt(line.getStockid()) + " AND bin = " + Common.DBStr(line.getBin()) + " ORDER BY 2 DESC, 1;";
						NodeList nodes = ws.runSQL(activity.mURL, activity.mDSN, sql);
						for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
							if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
								Element elem = (Element) nodes.item(i);
								serials.add(ws.GetNode(elem, "serial_number"));
								if (ws.GetNode(elem, "allocated").equals("Y")) allocations.add(ws.GetNode(elem, "serial_number"));
							}
						}
					} else {
						activity.runOnUiThread(new Runnable() {
							public void run() { Toast.makeText(activity, "Web Service connection error", Toast.LENGTH_LONG).show(); }
						});
					}
					activity.runOnUiThread(new Runnable() {
						public void run() {
							progressBar1.setVisibility(View.GONE);
							// The adapter is built even after a connection error, with an empty
							// list, so the dialog still opens.
							adapter = new SOPPickSerialNumbersItemAdapter(activity, R.layout.listview_picking_serial_number_row, serials, allocations, line.getFlagFixed(), null, DialogShowSerialNumbers.this);
							list.setAdapter(adapter);
							UpdatePickCount();
						}
					});
				}
			}, "LoadSerials").start();
			return new AlertDialog.Builder(activity).setTitle("Serial Numbers").setView(view).create();
		}

		/** Shows how many serials are ticked; OK only when it matches the quantity. */
		void UpdatePickCount() {
			int ticked = 0;
			for (int i = 0; i < serials.size(); i++) if (adapter.isChecked(i)) ticked++;
			txtCount.setText(ticked + " of " + (int) qty);
			// For a quantity of 3, exactly three ticks enable OK; two or four do not.
			btnConfirm.setEnabled(ticked == (int) qty);
		}
	}
}
