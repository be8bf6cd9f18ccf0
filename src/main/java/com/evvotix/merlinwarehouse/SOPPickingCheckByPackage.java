/*
 * Lets a user count and record stock that has been picked or despatched against one or more sales
 * orders, optionally tied to a package reference, and saves each count through a web service.
 * onCreate reads intent extras and preferences, then starts LoadLines on a worker thread, which
 * builds one list entry per stock item from the orders and folds in unconfirmed checks from
 * earlier sessions. Scanning a part runs ValidatePart, which picks the current line and leads
 * through showQty and DialogQty to RecordCheck and saveCheck, where the counted quantity is split
 * across the orders and each saved check id is kept in CheckIDs. Leaving the screen offers to
 * confirm those ids through ConfirmChecks. Worker threads and the UI thread share the line list,
 * the current line Sopdet and the single thread field t, and the nested dialog fragments take
 * their inputs through static fields and call back into the activity.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CommitChecks, UpdateDelNotes, UpdatePackageNotes and ListThread start their task only when
 * Common.InterruptThread(t) returns true, while RecordCheck and ValidatePart ignore its result and
 * start their thread regardless.
 */
public class SOPPickingCheckByPackage extends Activity {

	private Database db;
	/**
	 * Holds the most recently started worker thread; every launcher overwrites it with the thread
	 * it starts.
	 */
	Thread t;
	/**
	 * Company serial read from the local database in getFeatures; particular values change the
	 * exit prompt wording and turn on hide-until-counted and direct recording.
	 */
	private int Serial;
	/**
	 * True while the ValidatePart task is running, on both its normal and its error path.
	 */
	boolean mLoading = false;
	private Integer mCompany;
	private String mDepot;
	/**
	 * Company and depot used for barcode lookups; LoadLines takes them from a comma-separated
	 * system setting and falls back to the stock company and depot when a part is empty or zero.
	 */
	private int mBarcodeCompany, mStockCompany;
	private String mBarcodeDepot, mStockDepot, mBarcodeSettings;
	private String mURL;
	private String mDSN;
	/**
	 * Package the counts are booked to; an empty string means none is chosen yet, which in package
	 * mode keeps part entry disabled until ValidatePackage accepts one.
	 */
	private String mPackageRef;
	private boolean mUseBarcodeQty;
	private EditText editPart, editPackage;
	private ListView lineList;
	private LinearLayout layoutPackage, layoutRef;
	private ProgressBar progressBar1;
	private TextView txtPickedQty, txtAllocQty, txtPackage;
	private StructRoute Route;
	private StructProfile Profile;
	private ArrayList<StructPackage> StructPackage = new ArrayList<StructPackage>();
	/**
	 * One entry per stock item; its per-order lists (Sopheadids, AlocQtys, AllocatedQtys,
	 * CheckQtys) are parallel, so index i in each refers to the same order.
	 */
	private ArrayList<StructSopdet> StructSopdet = new ArrayList<StructSopdet>();
	/**
	 * Lines shown instead of the full list when mHideUntilCounted is set; a line joins it once it
	 * has a check.
	 */
	private ArrayList<StructSopdet> StructCountedSopdet = new ArrayList<StructSopdet>();
	/**
	 * The line being counted, set by ValidatePart or a long click and read later by showQty,
	 * RecordCheck and saveCheck, partly on another thread.
	 */
	private StructSopdet Sopdet;
	/**
	 * Order used for single-order checks, package validation and the despatch note; onCreate
	 * replaces it with the first selected order or a blank order when none was passed, and the
	 * menu replaces it with the chosen order when a despatch note is opened.
	 */
	private StructSophead Sophead = new StructSophead();
	/**
	 * Order currently being processed inside the LoadLines and saveCheck loops.
	 */
	private StructSophead TmpSophead = new StructSophead();
	private SOPPickingCheckPackageItemAdapter aa;

	private boolean isProcessing = false, SystemLogging;
	/**
	 * Multiplier applied to the typed quantity; reset to 1 for each scan and set from the
	 * barcode's quantity when the scan matched a barcode.
	 */
	private double mBarcodeQty = 1;
	/**
	 * Guards against the focus listener and the editor action both validating the same package
	 * entry.
	 */
	private boolean ValidatingPackage = false;
	/**
	 * Ids of check records booked this session plus unconfirmed ones loaded from earlier sessions;
	 * a non-empty list makes leaving the screen ask for confirmation.
	 */
	private ArrayList<Integer> CheckIDs = new ArrayList<Integer>();

	private boolean ByPackage = false, mPickKitsByComponent = false;
	/**
	 * Comma-separated order ids placed directly inside the SQL IN lists; onCreate passes it
	 * through toIdList so only numeric ids remain.
	 */
	private String Sopheadids = "";
	/**
	 * When non-empty the screen works in multi-order mode: counts are split across these orders
	 * and the despatch note menu gets one submenu entry per order.
	 */
	private ArrayList<StructSophead> SelectedOrders = new ArrayList<StructSophead>();
	/**
	 * Options from the intent (despatch quantities, loading earlier checks) and from getFeatures
	 * (hide until counted, record without asking for a quantity); onCreate reads LoadExisting with
	 * a false default whenever extras are present.
	 */
	private boolean mUseDespatchQty = false, mHideUntilCounted = false, mDefaultQtyTo1 = false, mLoadExisting = true;
	/**
	 * Package note text edited through DialogPackageNote and written to every package of the
	 * selected orders.
	 */
	private String GeneralNotes = "";
	
	/**
	 * When set, confirmation also adjusts picked quantities on the server; onCreate clears it for
	 * older builds, despatch mode and package mode.
	 */
	private boolean mAdjustPickedQty = false;

	// Run on separate thread so app doesn't freeze
	private Runnable ConfirmChecks = new Runnable() {

		// Joins CheckIDs into a plain comma list, e.g. [5, 9] becomes "5,9", and marks those check
		// rows confirmed in one statement. It runs only from the exit dialog, which appears only
		// while CheckIDs is non-empty, so the list holds at least one id.
		public void run() {
			String checkIds = "", Sql;
			int i;

			for (i = 0; i < CheckIDs.size(); i++) {
				checkIds += CheckIDs.get(i);
				if (i < CheckIDs.size() - 1) {
					checkIds += ",";
				}
			}
			Sql = "SELECT TRUE; UPDATE soppackagecheck SET flag_confirmed = 1 WHERE soppackagecheckid IN (" + checkIds + ");";
			// With picked-quantity adjustment on, a server function receives the user, company,
			// depot and the id list as one quoted string instead of the plain flag update.
			if (mAdjustPickedQty) {
				Sql = "SELECT fn_soppackagecheck_confirm(" + Common.DBInt(Common.getUsernum()) + "," + Common.DBInt(Common.getCompany()) + "," + Common.DBStr(Common.getDepot()) + "," + Common.DBStr(checkIds) + ");";
			}
			WebService ws = new WebService();
			// A status of "0" is treated as a live connection throughout this class; any other
			// value skips the statement without telling the user.
			String Status = ws.checkStatus(mURL, mDSN);
			if (Status.equals("0")) {
				ws.runSQL(mURL, mDSN, Sql);
			}
		}
	};
	
	// Run on separate thread so app doesn't freeze
	private Runnable UpdateDelNotes = new Runnable() {

		// Writes the delivery notes of the current Sophead back to its order row;
		// DialogDespatchNote sets the notes, and the menu sets which order Sophead is, before this
		// runs.
		public void run() {
			String Sql = "SELECT TRUE; UPDATE sophead SET delivery_notes = " + Common.DBStr(Sophead.getDelNotes()) + " WHERE sopheadid = " + Common.DBInt(Sophead.getSopheadid()) + ";";
			WebService ws = new WebService();
			String Status = ws.checkStatus(mURL, mDSN);
			if (Status.equals("0")) {
				ws.runSQL(mURL, mDSN, Sql);
			}
		}
	};
	
	// Run on separate thread so app doesn't freeze
	private Runnable UpdatePackageNotes = new Runnable() {

		public void run() {
			// skip suppresses the comma before the first reference, so references P1 and P2 become
			// 'P1','P2' as quoted by Common.DBStr, collected from every reference of every
			// selected order.
			boolean skip = true;
			String packageRefs = "", Sql = "";
			
			for (StructSophead SortedOrder : SelectedOrders) {
				for (String s : SortedOrder.getPackageRefs()) {
					if (!skip) {
						packageRefs += ",";
					}
					packageRefs += Common.DBStr(s);
					skip = false;
				}
			}
			// Every package of the selected orders in this company receives the same GeneralNotes
			// text.
			Sql = "SELECT TRUE; UPDATE soppackagehead SET notes = " + Common.DBStr(GeneralNotes) + " WHERE reference IN (" + packageRefs + ") AND company = " + Common.DBInt(mCompany);

			WebService ws = new WebService();
			String Status = ws.checkStatus(mURL, mDSN);
			if (Status.equals("0")) {
				ws.runSQL(mURL, mDSN, Sql);
			}
		}
	};

	// Run on separate thread so app doesn't freeze
	private Runnable LoadLines = new Runnable() {

		// Rebuilds the line list from scratch: reads the barcode settings, loads and merges order
		// lines, then for each selected order either creates its package or applies its
		// unconfirmed checks, and finally binds the list on the UI thread.
		public void run() {
			String Sql, packageNumbers, Status;
			Double qtyalloc, qty;
			WebService ws;
			
			// isProcessing is cleared only in the final UI-thread block.
			isProcessing = true;
			runOnUiThread(new Runnable() {
				public void run() {
					setFieldsEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
				}
			});

			// Cleared before reloading so a repeated load does not double quantities or check ids.
			StructSopdet.clear();
			StructCountedSopdet.clear();
			CheckIDs.clear();
			
			// Get barcode defaults
			ws = new WebService();
			Status = ws.checkStatus(mURL, mDSN);
			if (Status.equals("0")) {
				// The setting holds company and depot separated by a comma. For example "2,D1"
				// gives company 2 and depot D1, while "0,0", an empty company part or an empty
				// setting keeps the stock company and depot.
				mBarcodeSettings = ws.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 22);
				String[] barcodesettings = mBarcodeSettings.split(",");
				mBarcodeCompany = mStockCompany;
				mBarcodeDepot = mStockDepot;
				if (barcodesettings.length > 0) {
					if (!barcodesettings[0].equals("")) {
						mBarcodeCompany = Integer.valueOf(barcodesettings[0]);
						if (mBarcodeCompany == 0) {
							mBarcodeCompany = mStockCompany;
						}
					}
					if (barcodesettings.length > 1) {
						if (!barcodesettings[1].equals("")) {
							mBarcodeDepot = barcodesettings[1].trim();
							if (mBarcodeDepot.equals("0")) {
								mBarcodeDepot = mStockDepot;
							}
						}
					}
				}
			}

			// qty_alloc sums qty_pick1 and qty_pick2 for each order and stock item, and becomes
			// the line's QtyOS and AllocatedQtys below.
			Sql = "SELECT sd.sopheadid, sd.stockid, MAX(sd.description) AS description, SUM(qty_pick1 + qty_pick2) AS qty_alloc, SUM(sd.qty_pick2) AS qty_pick2, SUM(sd.qty_desp) AS qty_desp,  MAX(s.uoi) AS uoi, MAX(s.wines_flag) AS wines_flag, MAX(s.dp) AS dp, sd.part FROM sopdet sd INNER JOIN stock s ON sd.stockid = s.stockid WHERE sd.line_type = 'S' AND sopheadid IN (" + Sopheadids + ")";
			// Only lines with something picked, or something despatched in despatch mode, are
			// loaded.
			if (mUseDespatchQty) {
				Sql += " AND (sd.qty_desp <> 0)";
			} else {
				Sql += " AND (sd.qty_pick2 <> 0)";
			}
			if (mPickKitsByComponent) {
				Sql += " AND ((sd.flag_kit = 2 AND sd.order_line_link = 'B') OR (sd.flag_kit = 2 AND sd.order_line_link = 'C') OR sd.order_line_link NOT IN ('B','C'))"; // Select kit components and non-kits
			} else {
				Sql += " AND ((sd.flag_kit = 1 AND sd.order_line_link = 'B') OR (sd.flag_kit = 2 AND sd.order_line_link = 'C') OR sd.order_line_link NOT IN ('B','C'))"; // Select kits and non-kits
			}
			// Sorting by part and stock id keeps all rows for one stock item adjacent, which the
			// merge below relies on.
			Sql += " GROUP BY sd.part, sd.stockid, sd.sopheadid ";
			Sql += " ORDER BY sd.part, sd.stockid, sd.sopheadid;";

			ws = new WebService();
			Status = ws.checkStatus(mURL, mDSN);
			if (Status.equals("0")) {
				// stockid holds the stock id of the last line added, starting at 0.
				int i, id, stockid = 0;
				NodeList nodes = ws.runSQL(mURL, mDSN, Sql);
				int linked_stockid;
				if (nodes != null) {
					for (i = 0; i < nodes.getLength(); i++) {
						Node n = nodes.item(i);
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							Element e = (Element) n;
							StructSopdet line = new StructSopdet();

							id = Integer.parseInt(ws.GetNode(e, "sopheadid"));
							linked_stockid = Integer.parseInt(ws.GetNode(e, "stockid"));
							qty = Double.parseDouble(ws.GetNode(e, "qty_pick2"));
							qtyalloc = Double.parseDouble(ws.GetNode(e, "qty_alloc"));
							// In despatch mode the despatched quantity replaces the picked
							// quantity as the line's target.
							if (mUseDespatchQty) {
								qty = Double.parseDouble(ws.GetNode(e, "qty_desp"));
							}

							// Update existing stock line
							if (stockid == linked_stockid && StructSopdet.size() > 0) {
								StructSopdet.get(StructSopdet.size() - 1).getSopheadids().add(id);
								StructSopdet.get(StructSopdet.size() - 1).getAlocQtys().add(qty);
								StructSopdet.get(StructSopdet.size() - 1).setQtyPick(StructSopdet.get(StructSopdet.size() - 1).getQtyPick() + qty);
								StructSopdet.get(StructSopdet.size() - 1).getAllocatedQtys().add(qtyalloc);
								StructSopdet.get(StructSopdet.size() - 1).setQtyOS(StructSopdet.get(StructSopdet.size() - 1).getQtyOS() + qtyalloc);
								StructSopdet.get(StructSopdet.size() - 1).getCheckQtys().add(0.0);
							} else {
								// A new stock item starts a line whose four per-order lists each
								// hold one entry for this order, with the check quantity at zero.
								stockid = linked_stockid;
								line.setPart(ws.GetNode(e, "part"));
								line.setDesc(ws.GetNode(e, "description"));
								line.setStockid(linked_stockid);
								line.setDp(Integer.parseInt(ws.GetNode(e, "dp")));
								line.setUoi(Integer.parseInt(ws.GetNode(e, "uoi")));
								line.setWines(Integer.parseInt(ws.GetNode(e, "wines_flag")));
								line.setQtyOS(qtyalloc);
								line.setQtyPick(qty);
								line.getSopheadids().add(id);
								line.getAlocQtys().add(qty);
								line.getAllocatedQtys().add(qtyalloc);
								line.getCheckQtys().add(0.0);

								StructSopdet.add(line);
							}

						}
					}
				}
			}
			
			if (SelectedOrders != null && SelectedOrders.size() > 0) {
				for (int x = 0; x < SelectedOrders.size(); x++) {
					// Each selected order must carry at least one package reference entry; an
					// empty first entry means it has no package yet, so a server function creates
					// one.
					if (SelectedOrders.get(x).getPackageRefs().get(0).equals("")) {
						ws = new WebService();
						Status = ws.checkStatus(mURL, mDSN);
						if (Status.equals("0")) {
							// The new package reference is read back from the column aliased
							// package.
							Sql = "SELECT fn_sophead_create_package(" + Common.getUsernum() + "," + mCompany + "," + Common.DBStr(mDepot) + ","
									+ SelectedOrders.get(x).getSopheadid() + ", " + 1 + ",'P', " + 13 + ") AS package;";

							// Store the created package reference against the order
							NodeList nodes = ws.runSQL(mURL, mDSN, Sql);
							if (nodes != null) {
								try {
									for (int i = 0; i < nodes.getLength(); i++) {
										Node n = nodes.item(i);
										if (n.getNodeType() == Node.ELEMENT_NODE) {
											Element e = (Element) n;
											packageNumbers = ws.GetNode(e, "package");
											
											// Only the first reference is replaced; any failure
											// while reading is swallowed, leaving that order's
											// reference empty.
											SelectedOrders.get(x).getPackageRefs().set(0, packageNumbers);

										}
									}
								} catch (Exception e) {
								}
							}
						}
					} else if (mLoadExisting) {
						// Orders that already have a package may hold unconfirmed checks from an
						// earlier session, which are loaded only when mLoadExisting is set.
						TmpSophead = SelectedOrders.get(x);
						Sql = "SELECT c.soppackagecheckid, c.part, c.qty_check, k.stockid, k.desc1, k.dp, k.uoi, k.wines_flag ";
						Sql += "FROM soppackagehead h ";
						Sql += "INNER JOIN soppackagecheck c ON h.soppackageheadid = c.soppackageheadid ";
						Sql += "INNER JOIN stock k ON h.company = k.company AND h.depot = k.depot AND c.part = k.part ";
						// Only checks not yet confirmed are read, for this order's first package
						// in the current company.
						Sql += "WHERE h.reference = " + Common.DBStr(SelectedOrders.get(x).getPackageRefs().get(0)) + " AND h.company = " + Common.DBInt(mCompany) + " AND c.flag_confirmed = 0;";

						ws = new WebService();
						Status = ws.checkStatus(mURL, mDSN);
						if (Status.equals("0")) {

							// Apply the existing unconfirmed checks to the lines
							NodeList nodes = ws.runSQL(mURL, mDSN, Sql);
							if (nodes != null) {
								try {
									for (int i = 0; i < nodes.getLength(); i++) {
										Node n = nodes.item(i);
										if (n.getNodeType() == Node.ELEMENT_NODE) {
											Element e = (Element) n;
											boolean found = false;
											String part;
											Integer checkqty_id = 0;
											double checkqty = 0;

											part = ws.GetNode(e, "part");
											checkqty_id = Common.ToInteger(ws.GetNode(e, "soppackagecheckid"));
											checkqty = Common.ToDouble(ws.GetNode(e, "qty_check"));
											// See if the part exists in the order
											for (int a = 0; a < StructSopdet.size(); a++) {
												// Matches by part code; if several lines share a
												// part, the last one wins.
												if (StructSopdet.get(a).getPart().equals(part)) {
													Sopdet = StructSopdet.get(a);
													found = true;
												}
											}
											// A checked part that is on no loaded line gets a
											// zero-quantity line for this order so the earlier
											// count still appears.
											if (!found) {
												// No matching line in the order
												Sopdet = new StructSopdet();
												Sopdet.setPart(ws.GetNode(e, "part"));
												Sopdet.setDesc(ws.GetNode(e, "desc1"));
												Sopdet.setStockid(Integer.parseInt(ws.GetNode(e, "stockid")));
												Sopdet.setDp(Integer.parseInt(ws.GetNode(e, "dp")));
												Sopdet.setUoi(Integer.parseInt(ws.GetNode(e, "uoi")));
												Sopdet.setWines(Integer.parseInt(ws.GetNode(e, "wines_flag")));
												Sopdet.setQtyPick(0.0);
												Sopdet.setQtyOS(0.0);
												Sopdet.setSopheadid(TmpSophead.getSopheadid());
												Sopdet.getSopheadids().add(TmpSophead.getSopheadid());
												Sopdet.setReference("");
												Sopdet.getAlocQtys().add(0.0);
												Sopdet.getCheckQtys().add(0.0);
												Sopdet.getAllocatedQtys().add(0.0);
												StructSopdet.add(Sopdet);
												found = true;
											}
											
											if (found) {
												int id = -1;
												// Finds this order's position in the line's
												// per-order lists; a line that does not include this
												// order leaves id at -1 and the check is ignored,
												// not even added to CheckIDs.
												for (int b = 0; b < Sopdet.getSopheadids().size(); b++) {
													if (TmpSophead.getSopheadid() == Sopdet.getSopheadids().get(b)) {
														id = b;
													}
												}
												if (id > -1) {
													// Loaded check ids join CheckIDs so they are
													// confirmed together with this session's checks on
													// exit.
													CheckIDs.add(checkqty_id);
													Sopdet.setTotalQty(Sopdet.getTotalQty() + checkqty);
													Sopdet.getCheckQtys().set(id, Sopdet.getCheckQtys().get(id) + checkqty);
													Sopdet.setFlagChecked(1);

													if (mHideUntilCounted) {
														if (!StructCountedSopdet.contains(Sopdet)) {
															StructCountedSopdet.add(Sopdet);
														}
													}

													// PickBins and PickQtys are parallel lists keeping a
													// running total per package reference;
													// DialogShowPackages lists them.
													if (Sopdet.getPickBins().contains(TmpSophead.getPackageRefs().get(0))) {
														Sopdet.getPickQtys().set(Sopdet.getPickBins().indexOf(TmpSophead.getPackageRefs().get(0)), Sopdet.getPickQtys().get(Sopdet.getPickBins().indexOf(TmpSophead.getPackageRefs().get(0))) + checkqty);
													} else {
														Sopdet.getPickBins().add(TmpSophead.getPackageRefs().get(0));
														Sopdet.getPickQtys().add(checkqty);
													}
												}
											}
											
										}
									}
								} catch (Exception e) {
								}
							}
						}

					}
				}
			}
			
			// Binding happens on the UI thread once all loading is done. In package mode with no
			// package chosen, part entry stays disabled and focus goes to the package field.
			runOnUiThread(new Runnable() {
				public void run() {
					LoadList();
					progressBar1.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
					if (ByPackage && mPackageRef.equals("")) {
						editPart.setEnabled(false);
						editPackage.requestFocus();
					} else {
						editPart.requestFocus();
					}
					isProcessing = false;
				}
			});
		}
	};

	// Run on separate thread so app doesn't freeze
	private Runnable ValidatePart = new Runnable() {
		// Looks up the scanned text as a barcode or part code within the orders, chooses the
		// current line and then opens quantity entry through showQty.
		public void run() {
			String Sql, Status;
			WebService ws;
			boolean found = false;
			int sopdetid, stockid;
			double qtypick, qtydesp, barqty;

			try {
				mLoading = true;
				runOnUiThread(new Runnable() {
					public void run() {
						setFieldsEnabled(false);
						progressBar1.setVisibility(View.VISIBLE);
					}
				});

				// Reset so a part-code scan uses 1 unless a barcode match sets another value.
				mBarcodeQty = 1;
				ws = new WebService();
				// Closes each inner query; LIMIT 1 keeps the order line with the largest picked,
				// or in despatch mode despatched, quantity for that branch.
				String ReportOn = " ORDER BY stock.part, sopdet.qty_pick2 DESC LIMIT 1)";

				if (mUseDespatchQty) {
					ReportOn = " ORDER BY stock.part, sopdet.qty_desp DESC LIMIT 1)";
				}
				String KitFilter = "AND ((sopdet.flag_kit = 1 AND sopdet.order_line_link = 'B') OR (sopdet.flag_kit = 2 AND sopdet.order_line_link = 'C') OR sopdet.order_line_link NOT IN ('B','C')) "; // Select kits and non-kits
				if (mPickKitsByComponent) {
					KitFilter = "AND ((sopdet.flag_kit = 2 AND sopdet.order_line_link = 'B') OR (sopdet.flag_kit = 2 AND sopdet.order_line_link = 'C') OR sopdet.order_line_link NOT IN ('B','C')) "; // Select kit components and non-kits
				}
				
				// Three branches are unioned with sortorder 0, 1 and 2: a barcode match on the
				// orders, a part-code match on the orders, and the part merely existing in stock
				// with sopdetid 0. The outer ORDER BY sortorder LIMIT 1 keeps the first branch
				// that matched, so a barcode wins over a part code.
				Sql = "SELECT * ";
				Sql += "FROM ( ";
				// A barcode quantity that is null or 0 counts as 1.
				Sql += "(SELECT stock.part, stock.stockid, sopdet.sopdetid, sopdet.qty_pick2, CASE WHEN barcode.quantity IS NULL OR barcode.quantity = 0 THEN 1 ELSE barcode.quantity END AS barqty, 0 AS sortorder, stock.desc1, stock.dp, stock.uoi, stock.wines_flag, sopdet.qty_desp FROM barcode  ";
				Sql += "INNER JOIN stock ON barcode.company =" + mBarcodeCompany + " AND barcode.depot = " + Common.DBStr(mBarcodeDepot) + " AND stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND barcode.part = stock.part ";
				Sql += "INNER JOIN sopdet ON stock.stockid = sopdet.stockid ";
				// Scanned text is uppercased before comparison in every branch.
				Sql += "WHERE barcode.barcode = " + Common.DBStr(editPart.getText().toString().toUpperCase()) + " AND sopdet.sopheadid IN ( " + Sopheadids + ") ";
				Sql += KitFilter;
				Sql += ReportOn;
				Sql += " UNION ALL ";
				Sql += "(SELECT stock.part, stock.stockid, sopdet.sopdetid, sopdet.qty_pick2 AS qty_pick2, 1 AS barqty, 1 AS sortorder, stock.desc1, stock.dp, stock.uoi, stock.wines_flag, sopdet.qty_desp FROM stock ";
				Sql += "INNER JOIN sopdet ON stock.stockid = sopdet.stockid ";
				Sql += "WHERE stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = " + Common.DBStr(editPart.getText().toString().toUpperCase()) + " AND sopdet.sopheadid IN ( " + Sopheadids + ") ";
				Sql += KitFilter;
				Sql += ReportOn;
				Sql += " UNION ALL ";
				Sql += "(SELECT stock.part, stock.stockid, 0 AS sopdetid, 0 AS qty_pick2, 1 AS barqty, 2 AS sortorder, stock.desc1, stock.dp, stock.uoi, stock.wines_flag, 0 AS qty_desp FROM stock ";
				Sql += "WHERE stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = " + Common.DBStr(editPart.getText().toString().toUpperCase()) + " LIMIT 1) ";
				Sql += ") x ORDER BY sortorder LIMIT 1";

				Status = ws.checkStatus(mURL, mDSN);
				if (Status.equals("0")) {
					NodeList nodes = ws.runSQL(mURL, mDSN, Sql);

					// No row from any branch means the text is neither a known barcode nor a part
					// code in the stock depot.
					if (nodes.getLength() == 0) {
						playBeep();

						runOnUiThread(new Runnable() {
							public void run() {
								editPart.setText("");
								editPart.setEnabled(true);
								editPart.requestFocus();
								Toast.makeText(getBaseContext(), "Invalid part", Toast.LENGTH_LONG).show();
							}
						});
					} else {
						String errorMessage = "";
						for (int i = 0; i < nodes.getLength(); i++) {
							Node n = nodes.item(i);
							if (n.getNodeType() == Node.ELEMENT_NODE) {
								Element e = (Element) n;
								boolean inGrid = false;
								sopdetid = Integer.parseInt(ws.GetNode(e, "sopdetid"));
								qtypick = Double.parseDouble(ws.GetNode(e, "qty_pick2"));
								qtydesp = Double.parseDouble(ws.GetNode(e, "qty_desp"));
								barqty = Double.parseDouble(ws.GetNode(e, "barqty"));
								stockid = Integer.parseInt(ws.GetNode(e, "stockid"));
								// sopdetid 0 comes only from the third branch, so the part exists
								// but is on none of the orders; otherwise a zero despatched or
								// picked quantity is reported.
								if (sopdetid == 0) {
									errorMessage = "Part not found on this order";
								} else {
									if (mUseDespatchQty && qtydesp == 0) {
										errorMessage = "Part has not been despatched";
									} else if (qtypick == 0) {
										errorMessage = "Part has not been picked";
									}
								}

								// Check to see if the part is already in the grid
								for (int a = 0; a < StructSopdet.size(); a++) {
									// Matching is by stock id against the loaded lines; a match
									// becomes the current line and any error text is then not
									// used.
									if (StructSopdet.get(a).getStockid() == stockid) {
										inGrid = true;
										Sopdet = StructSopdet.get(a);
										mBarcodeQty = barqty;
									}
								}
								// A part that cannot be counted and is not listed gets a new zero
								// line carrying the message as its reference, attached to Sophead;
								// saveCheck later shows that reference as its warning text.
								if (!errorMessage.equals("") && !inGrid) {
									Sopdet = new StructSopdet();
									Sopdet.setPart(ws.GetNode(e, "part"));
									Sopdet.setDesc(ws.GetNode(e, "desc1"));
									Sopdet.setStockid(Integer.parseInt(ws.GetNode(e, "stockid")));
									Sopdet.setDp(Integer.parseInt(ws.GetNode(e, "dp")));
									Sopdet.setUoi(Integer.parseInt(ws.GetNode(e, "uoi")));
									Sopdet.setWines(Integer.parseInt(ws.GetNode(e, "wines_flag")));
									Sopdet.setQtyPick(0.0);
									Sopdet.setQtyOS(0.0);
									Sopdet.setSopheadid(Sophead.getSopheadid());
									Sopdet.getSopheadids().add(Sophead.getSopheadid());
									Sopdet.setReference(errorMessage);
									Sopdet.getAlocQtys().add(0.0);
									Sopdet.getAllocatedQtys().add(0.0);
									Sopdet.getCheckQtys().add(0.0);
									final StructSopdet NewLine = Sopdet;
									// The list is added to on the UI thread because the adapter
									// reads it there.
									runOnUiThread(new Runnable() {
										public void run() {
											StructSopdet.add(NewLine);
											aa.notifyDataSetChanged();
										}
									});
									mBarcodeQty = barqty;
								}

								// Any returned row counts as found; with the outer LIMIT 1 there
								// is at most one.
								found = true;
							}
						}
					}

					if (found) {
						// Mode 0 means a new count added to the line, not an edit of its total.
						showQty(0);
					}

				}

				// The status is checked again only to tell the user about a lost connection.
				Status = ws.checkStatus(mURL, mDSN);
				if (!Status.equals("0")) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
						}
					});
				}

				runOnUiThread(new Runnable() {
					public void run() {
						setFieldsEnabled(true);
						progressBar1.setVisibility(View.INVISIBLE);
					}
				});

			} catch (Exception e) {
				// Any failure, including a number the web service returned that does not parse, is
				// written to the log file and the fields are re-enabled.
				Common.WriteLog(e, getBaseContext());
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Error - Logged to file", Toast.LENGTH_LONG).show();
						setFieldsEnabled(true);
						progressBar1.setVisibility(View.INVISIBLE);
					}
				});
			}
			// Reached on both the normal and the error path.
			mLoading = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sop_picking_check_package);
		db = new Database(this);
		Profile = db.getCurrentProfile();

		// Get preferences
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		mUseBarcodeQty = preferences.getBoolean("use_barcode_qty", false);
		SystemLogging = preferences.getBoolean("system_logging", false);
		// Adjustment may still be turned off below regardless of this preference.
		mAdjustPickedQty = preferences.getBoolean("picking_check_adjust_picked_qty", false);

		// Get passed parameters
		Bundle extras = getIntent().getExtras();
		// Without extras the company, depot and web-service address stay null.
		if (extras != null) {
			Route = extras.getParcelable("route");
			mPackageRef = extras.getString("package", "");
			Sophead = extras.getParcelable("Sophead");
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			ByPackage = extras.getBoolean("ByPackage", false);
			Sopheadids = extras.getString("Sopheadids", "");
			// SelectedOrders can be null when the extra is missing; later code checks for that.
			SelectedOrders = extras.getParcelableArrayList("SelectedSophead");
			mUseDespatchQty = extras.getBoolean("UseDespatchQty", false);
			mLoadExisting = extras.getBoolean("LoadExisting", false);
		}
		
		// Picked-quantity adjustment is off for builds below the given version, for despatch
		// quantities and for package mode, whatever the preference says.
		if (Common.getBuildVersion() < 179f || mUseDespatchQty || ByPackage) {
			mAdjustPickedQty = false;
		}

		// Both need mCompany and mDepot from the extras, and the stock company and depot must be
		// set before LoadLines builds its queries.
		getStockCompanyDepot();
		getFeatures();
		
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		TextView txtHeader = (TextView) findViewById(R.id.txt_header);
		// With no order passed, the first selected order stands in for Sophead so package
		// validation and notes have an order to use.
		if (Sophead == null) {
			if (SelectedOrders != null && SelectedOrders.size() > 0) {
				Sophead = SelectedOrders.get(0);
			} else {
				Sophead = new StructSophead();
			}
			txtHeader.setText("Picking Check");
		} else {
			txtHeader.setText("Picking Check - " + Sophead.getSalesOrder());
		}
		txtPackage = (TextView) findViewById(R.id.txt_package);
		editPart = (EditText) findViewById(R.id.edit_part);
		editPackage = (EditText) findViewById(R.id.edit_package);
		lineList = (ListView) findViewById(R.id.listview_lines);
		layoutRef = (LinearLayout) findViewById(R.id.layout_ref);
		layoutPackage = (LinearLayout) findViewById(R.id.layout_package);
		txtPickedQty = (TextView) findViewById(R.id.txt_pick_qty);
		txtAllocQty = (TextView) findViewById(R.id.txt_alloc_qty);

		txtPackage.setText(mPackageRef);

		// Package entry and reference rows only apply in package mode.
		if (!ByPackage) {
			layoutPackage.setVisibility(View.GONE);
			layoutRef.setVisibility(View.GONE);
		}
		
		if (mUseDespatchQty) {
			txtPickedQty.setText("Qty Desp");
		} else {
			txtPickedQty.setText("Picked");
		}
		
		// The allocated quantity column is shown only when picked quantities will be adjusted.
		if (mAdjustPickedQty) {
			txtAllocQty.setVisibility(View.VISIBLE);
		} else {
			txtAllocQty.setVisibility(View.GONE);
		}

		// A single passed order supplies the id list when none was given; toIdList then drops
		// blanks and non-numeric parts.
		if (Sopheadids.length() == 0) {
			Sopheadids = String.valueOf(Sophead.getSopheadid());
		}
		Sopheadids = toIdList(Sopheadids);

		// Enable action bar back button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		CheckIDs.clear();
		
		// Validation runs when the part field loses focus with text in it; the editor action below
		// only clears focus, so keyboard submits and focus changes both reach ValidatePart through
		// this one listener.
		editPart.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					if (editPart.getText().toString().equals("") == false) {
						ValidatePart();
					}
				}
			}
		});

		editPart.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done, Next, or a released Enter or Tab key all end entry.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_UP)) {
					editPart.clearFocus();
				}
				return true;
			}
		});

		// ValidatingPackage stops a second validation while one is in progress; ValidatePackage
		// runs on the UI thread and resets it.
		editPackage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					if (!ValidatingPackage) {
						if (editPackage.getText().toString().equals("") == false) {
							ValidatingPackage = true;
							ValidatePackage();
						}
					}
				}	
			}
		});

		editPackage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_UP)) {
					if (!ValidatingPackage) {
						if (editPackage.getText().toString().equals("") == false) {
							ValidatingPackage = true;
							ValidatePackage();
						}
					}
				}
				return true;
			}
		});

		// A long click reopens the line's total for editing, but only while no background task is
		// showing the progress bar.
		lineList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (progressBar1.getVisibility() == View.INVISIBLE) {
					Sopdet = StructSopdet.get(position);
					showQty(1);
				}
				return true;
			}
		});

		// Create thread to load the stock
		ListThread();
	}

	@Override
	public void onDestroy() {
		// Closes the local database opened in onCreate.
		super.onDestroy();
		if (db != null) {
			db.closeDB();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_sop_picking_check_by_package, menu);
		int i;
		
		// In package mode the despatch note and items list are hidden; otherwise the package list
		// is hidden and, with selected orders, the despatch submenu gets item id 0 for general
		// notes and ids 1 to n for the orders.
		if (ByPackage) {
			menu.findItem(R.id.menu_despatch_note).setVisible(false);
			menu.findItem(R.id.menu_items_list).setVisible(false);
		} else {
			menu.findItem(R.id.menu_package_list).setVisible(false);
			if (SelectedOrders != null && SelectedOrders.size() > 0) {
				SubMenu menuDespatch = menu.findItem(R.id.menu_despatch_note).getSubMenu();
				
				menuDespatch.add(1, 0, 0, "General");
				for (i = 0; i < SelectedOrders.size(); i++) {
					menuDespatch.add(1, i + 1, i + 1, SelectedOrders.get(i).getSalesOrder());
				}
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Submenu ids are handled first: 0 opens the general package note, and id k opens the
		// delivery note of the k-th selected order.
		if (SelectedOrders != null && SelectedOrders.size() > 0 && item.getItemId() >= 0 && item.getItemId() < SelectedOrders.size() + 1) {
			DialogPackageNote dialog;
			DialogDespatchNote dialog1;
			if (item.getItemId() == 0) {
				dialog = DialogPackageNote.newInstance(GeneralNotes);
				dialog.setCancelable(false);
				dialog.show(getFragmentManager(), "dialog");
			} else {
				// Sophead is switched to the chosen order so UpdateDelNotes writes to it, and it
				// stays switched afterwards.
				Sophead = SelectedOrders.get(item.getItemId() - 1);
				dialog1 = DialogDespatchNote.newInstance(Sophead);
				dialog1.setCancelable(false);
				dialog1.show(getFragmentManager(), "dialog");
			}
			return true;
		}
		
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.menu_despatch_note:
			// With selected orders the top item only opens its submenu.
			if (SelectedOrders == null || SelectedOrders.size() == 0) {
				DialogDespatchNote dialog1 = DialogDespatchNote.newInstance(Sophead);
				dialog1.setCancelable(false);
				dialog1.show(getFragmentManager(), "dialog");
			}
			return true;
		case R.id.menu_items_list:
			showSummary();
			return true;
		case R.id.menu_package_list:
			showPackages();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Asks only when checks were booked or loaded; with none the screen simply closes.
		if (CheckIDs.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Exit Picking Check");
			builder.setCancelable(false);
			// For one company serial only the prompt wording differs; the buttons act the same.
			if (Serial == 1372) {
				builder.setMessage("Commit to official record?");
			} else if (mAdjustPickedQty) {
				builder.setMessage("Adjust picked quantities and confirm counts?");
			} else {
				builder.setMessage("Confirm counts?");
			}
			// Yes with adjustment goes through CheckAllChecked and CheckOverpicks, which may stop
			// the exit; otherwise the checks are confirmed and the screen closes.
			builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (mAdjustPickedQty) {
						CheckAllChecked();
						dialog.cancel();
					} else {
						CommitChecks();
						dialog.cancel();
						finish();
					}
				}
			});
			// No leaves without confirming; those checks stay unconfirmed on the server and can be
			// loaded again when LoadExisting is passed.
			builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
			// Cancel keeps the user on the screen.
			builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} else {
			finish();
		}
	}

	/**
	 * Splits on commas, trims, drops blanks and anything that is not a whole number, and rejoins
	 * with plain commas. For example " 12, ,abc,7" becomes "12,7", and an input with no valid id
	 * gives an empty string.
	 */
	private static String toIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String s : ids.split(",")) {
			String v = s.trim();
			if (v.equals("")) {
				continue;
			}
			try {
				long id = Long.parseLong(v);
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(id);
			} catch (NumberFormatException e) {
			}
		}
		return sb.toString();
	}

	/**
	 * Takes the stock company and depot stored locally for the current company and depot, falling
	 * back to the current company when it returns 0 and to the current depot when it returns an
	 * empty string.
	 */
	private void getStockCompanyDepot() {
		int stockcompany = 0;
		String stockdepot = "";
		HashMap<String, Object> newValues = db.getStockCompanyDepot(mCompany, mDepot);
		stockcompany = (Integer) newValues.get("stockcompany");
		stockdepot = (String) newValues.get("stockdepot");
			
		if (stockcompany != 0) {
			mStockCompany = stockcompany;
		} else {
			mStockCompany = mCompany;
		}
		
		if (!stockdepot.equals("")) {
			mStockDepot = stockdepot;
		} else {
			mStockDepot = mDepot;
		}
		
	}

	/**
	 * Reads the company serial and a feature flag from the local database; the flag makes the line
	 * queries select kit components instead of whole kits, and one serial turns on
	 * hide-until-counted and recording the scanned quantity without a dialog.
	 */
	private void getFeatures() {
		Serial = db.getCompanySerial(mCompany);
		
		if (db.isFeatureActive(mCompany, 399)) {
			mPickKitsByComponent = true;
		}
		
		if (Serial == 1397) {
			mHideUntilCounted = true;
			mDefaultQtyTo1 = true;
		}
	}
	
	/**
	 * Any line counted above its QtyOS, the summed qty_alloc, counts as overpicked; e.g. 6 counted
	 * against 4 triggers the prompt when adjusting. Yes confirms and closes, No returns to the
	 * screen.
	 */
	private void CheckOverpicks() {
		boolean found = false;
		
		for (int x = 0; x < StructSopdet.size(); x++) {
			if (StructSopdet.get(x).getTotalQty() > StructSopdet.get(x).getQtyOS()) {
				found = true;
			}
		}
		
		if (found && mAdjustPickedQty) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickingCheckByPackage.this);
			builder.setTitle("Overpicked");
			builder.setCancelable(false);
			builder.setMessage("Counted quantity is greater than allocated quantity on some lines. Picked quantities will only be adjusted up to the allocated quantities. Continue anyway?");
			builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					CommitChecks();
					dialog.cancel();
					finish();
				}
			});
			builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} else {
			CommitChecks();
			finish();
		}
	}
	
	/**
	 * With adjustment on, every line must have been checked at least once; one unchecked line
	 * shows a blocking message, otherwise the overpick check follows. An empty list passes.
	 */
	private void CheckAllChecked() {
		boolean found = true;
		
		for (int x = 0; x < StructSopdet.size(); x++) {
			if (StructSopdet.get(x).getFlagChecked() == 0) {
				found = false;
			}
		}
		
		if (mAdjustPickedQty && !found) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickingCheckByPackage.this);
			builder.setTitle("Unchecked Lines");
			builder.setCancelable(false);
			builder.setMessage("All lines must be checked before counts can be confirmed");
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		} else {
			CheckOverpicks();
		}
	}
	
	/**
	 * Starts ConfirmChecks; callers finish the activity straight after, so the thread carries on
	 * after the screen closes.
	 */
	private void CommitChecks() {
		// Run the TCP/IP processes in a separate thread so the app doesn't freeze
		if (Common.InterruptThread(t)) {
			t = new Thread(null, ConfirmChecks, "Listen");
			t.start();
		}
	}
	
	/**
	 * Started by DialogDespatchNote after it sets Sophead's notes.
	 */
	private void UpdateDelNotes() {
		// Run the TCP/IP processes in a separate thread so the app doesn't freeze
		if (Common.InterruptThread(t)) {
			t = new Thread(null, UpdateDelNotes, "Listen");
			t.start();
		}
	}
	
	/**
	 * Started by DialogPackageNote after it sets GeneralNotes.
	 */
	private void UpdatePackageNotes() {
		// Run the TCP/IP processes in a separate thread so the app doesn't freeze
		if (Common.InterruptThread(t)) {
			t = new Thread(null, UpdatePackageNotes, "Listen");
			t.start();
		}
	}

	/**
	 * Called once from onCreate to fill the list.
	 */
	private void ListThread() {
		// Run the TCP/IP processes in a separate thread so the app doesn't freeze
		if (Common.InterruptThread(t)) {
			t = new Thread(null, LoadLines, "Listen");
			t.start();
		}
	}

	/**
	 * Accepts the entry only if, uppercased, it is one of Sophead's package references; it then
	 * becomes mPackageRef and part entry is enabled. An invalid entry is cleared with a message.
	 */
	private void ValidatePackage() {
		if (Sophead.getPackageRefs().contains(editPackage.getText().toString().toUpperCase())) {
			txtPackage.setText(editPackage.getText().toString().toUpperCase());
			mPackageRef = editPackage.getText().toString().toUpperCase();
			editPackage.setText("");
			editPart.setEnabled(true);
			editPart.requestFocus();
		} else {
			editPackage.setText("");
			editPackage.requestFocus();
			Toast.makeText(getBaseContext(), "Invalid package reference", Toast.LENGTH_LONG).show();
		}
		ValidatingPackage = false;
	}

	/**
	 * Mode 0 is a new scan: with mDefaultQtyTo1 the barcode quantity is recorded at once,
	 * otherwise the dialog opens empty with mBarcodeQty as multiplier. Mode 1 edits the line
	 * total: the dialog starts at the current total with a multiplier of 1.
	 */
	private void showQty(int mode) {
		// Bring up quantity dialog
		DialogQty dialogQty;
		if (mode == 0) {
			if (mDefaultQtyTo1) {
				RecordCheck(mBarcodeQty, mode, false);
			} else { 
				dialogQty = DialogQty.newInstance(Sopdet.getPart(), Sopdet.getDesc(), 0.0, mBarcodeQty, mode);
				dialogQty.setCancelable(false);
				dialogQty.show(getFragmentManager(), "dialog");
			}
		} else {
			dialogQty = DialogQty.newInstance(Sopdet.getPart(), Sopdet.getDesc(), Sopdet.getTotalQty(), 1.0, mode);
			dialogQty.setCancelable(false);
			dialogQty.show(getFragmentManager(), "dialog");
		}
	}

	/**
	 * Called by DialogQty or showQty. Reset, from the dialog's Cancel, only clears the entry. A
	 * change that would leave the line total below zero is refused, e.g. total 3 plus -5 gives -2;
	 * otherwise saveCheck runs on a new thread.
	 */
	public void RecordCheck(Double Qty, int Mode, boolean Reset) {

		if (Reset) {
			editPart.setText("");
			editPart.requestFocus();
		} else if ((Sopdet.getTotalQty() + Common.getQty(Qty, Sopdet.getWines(), Sopdet.getUoi(), Sopdet.getDp())) < 0) {
			Toast.makeText(getBaseContext(), "Total checked quantity cannot be less than zero", Toast.LENGTH_LONG).show();
			editPart.setText("");
			editPart.requestFocus();
		} else {
			Common.InterruptThread(t);
			// Carries the quantity and mode into the worker thread.
			class DoCheck implements Runnable {
				Double d;
				int m;

				DoCheck(Double d, int m) {
					this.d = d;
					this.m = m;
				}

				public void run() {
					saveCheck(d, m);
				}
			}
			// Run the TCP/IP processes in a separate thread so the app doesn't freeze
			t = new Thread(new DoCheck(Qty, Mode));
			t.start();
		}
	}

	/**
	 * Converts the entered quantity with Common.getQty using the line's wines, uoi and dp values,
	 * books it as one or more check records and updates the line and list. In mode 1 the entry is
	 * the wanted total, so the current total is subtracted: total 5 and entry 8 give a change of
	 * 3.
	 */
	private void saveCheck(Double Qty, int Mode) {
		String Status;
		int checkqty_id = 0, i, x;
		WebService ws;
		double rogueQTY, OriginalQty, QtyAdj, excessQty, reduceQty, overCheckedQty;

		runOnUiThread(new Runnable() {
			public void run() {
				progressBar1.setVisibility(View.VISIBLE);
				setFieldsEnabled(false);
			}
		});
		ws = new WebService();
		
		Status = ws.checkStatus(mURL, mDSN);

		// rogueQTY is the whole change for the single-order path; OriginalQty is what remains to
		// spread over orders.
		rogueQTY = Common.getQty(Qty, Sopdet.getWines(), Sopdet.getUoi(), Sopdet.getDp());
		OriginalQty = Common.getQty(Qty, Sopdet.getWines(), Sopdet.getUoi(), Sopdet.getDp());
		if (Mode == 1) {
			OriginalQty -= Sopdet.getTotalQty();
			rogueQTY -= Sopdet.getTotalQty();
		}
		// Multi-order path: the change is spread over the line's orders in list order; each
		// order's share QtyAdj is posted separately and subtracted from what remains.
		if (SelectedOrders != null && SelectedOrders.size() > 0 && Sopdet.getSopheadids().size() > 0) {
			for (i = 0; i < Sopdet.getSopheadids().size(); i++) {
				// Once nothing remains, later orders are skipped, unless adjustment is on, in
				// which case every order is still posted, possibly with zero.
				if (OriginalQty != 0 || mAdjustPickedQty) {
					for (x = 0; x < SelectedOrders.size(); x++) {
						// Finds the order record for this entry; if none matches, TmpSophead keeps
						// its previous value.
						if (SelectedOrders.get(x).getSopheadid() == Sopdet.getSopheadids().get(i)) {
							TmpSophead = SelectedOrders.get(x);
						}
					}
						
					if (OriginalQty > 0) {
						if (i < Sopdet.getSopheadids().size() - 1) {
							// If there are still more orders to check against then adjust the totals to either suit the picked qty of this order or the allocated qty
							excessQty = Sopdet.getTotalQty() + OriginalQty - Sopdet.getQtyPick();
							if (excessQty < 0) {
								excessQty = 0;
							}
							// Example with order A picked 2 and qty_alloc 4, order B picked 3,
							// nothing checked and entry 7: excessQty is 0 + 7 - 5 = 2, A's room is
							// 2, and because A's qty_alloc exceeds its pick by 2, A gets 2 + 2 = 4
							// and B, the last order, gets the remaining 3.
							if (OriginalQty > (Sopdet.getAlocQtys().get(i) - Sopdet.getCheckQtys().get(i))) {
								QtyAdj = Sopdet.getAlocQtys().get(i) - Sopdet.getCheckQtys().get(i);
								// The extra above this order's pick is capped at its qty_alloc
								// minus its pick.
								if (excessQty > 0 && Sopdet.getAllocatedQtys().get(i) > Sopdet.getAlocQtys().get(i)) {
									if (!((Sopdet.getAllocatedQtys().get(i) - Sopdet.getAlocQtys().get(i)) >= excessQty)) {
										excessQty = Sopdet.getAllocatedQtys().get(i) - Sopdet.getAlocQtys().get(i);
									}
									QtyAdj += excessQty;
								}
							} else {
								QtyAdj = OriginalQty;
							}
						} else {
							// This is the last order in the array so use remaining quantity without regard for checking against an order
							QtyAdj = OriginalQty;
						}
					} else if (OriginalQty < 0 && i < Sopdet.getSopheadids().size() - 1) {
						// If there are still more orders to check against then only reduce this order by what it can give up
						excessQty = Sopdet.getTotalQty() - Sopdet.getQtyPick();
						if (excessQty < 0) {
							excessQty = 0;
						}
						// The order never gives up more than the reduction asked for; e.g. a
						// reduction of 1 with excess 3 sets excess to 1, so reduceQty becomes 0.
						if (OriginalQty + excessQty > 0) {
							excessQty = OriginalQty * -1;
						}
						// Example with order A picked 2 and checked 2, order B picked 3 and
						// checked 4, total 6 against 5 picked and entry -2: excess is 1, reduceQty
						// is -1, A's check does not exceed its pick so overCheckedQty is 0, A
						// takes -1 and the last order B takes the remaining -1.
						reduceQty = OriginalQty + excessQty;
						// Only checks above this order's pick can be taken back as over-checked
						// quantity, and no more than that surplus.
						if (excessQty > 0 && Sopdet.getCheckQtys().get(i) > Sopdet.getAlocQtys().get(i)) {
							if (!((Sopdet.getCheckQtys().get(i) - Sopdet.getAlocQtys().get(i)) >= excessQty)) {
								excessQty = Sopdet.getCheckQtys().get(i) - Sopdet.getAlocQtys().get(i);
							}
							overCheckedQty = excessQty * -1;
						} else {
							overCheckedQty = 0;
						}
						// Never take the checked quantity of this order below zero
						if (Sopdet.getCheckQtys().get(i) + overCheckedQty + reduceQty < 0) {
							QtyAdj = Sopdet.getCheckQtys().get(i) * -1;
						} else {
							QtyAdj = overCheckedQty + reduceQty;
						}
					} else {
						// A zero change, or a reduction on the last order, applies what remains in
						// full.
						QtyAdj = OriginalQty;
					}
			
					// SOPPackageCheck receives the order's picked quantity, the share, the order
					// number and its first package reference, and returns the new check id.
					if (QtyAdj != 0 || mAdjustPickedQty) {
						if (Status.equals("0")) {
							checkqty_id = ws.SOPPackageCheck(mURL, mDSN, mCompany, mDepot, Common.getUsernum(), Sopdet.getPart(), Sopdet.getAlocQtys().get(i), QtyAdj, TmpSophead.getSalesOrder(), TmpSophead.getPackageRefs().get(0));
						}
						
						// A zero id counts as failure: an error is shown and the method returns,
						// leaving the shares already booked for earlier orders in place.
						if (checkqty_id != 0) {
							if (SystemLogging) {
								String Desc = "Pick checked via Android - Package: " + TmpSophead.getPackageRefs().get(0) + "  Part: " + Sopdet.getPart() + "  Qty: " + Common.setQty(QtyAdj, Sopdet.getWines(), Sopdet.getUoi(), Sopdet.getDp());
								ws.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "SOP", 55, TmpSophead.getSalesOrder(), Desc);
							}
							// The id is kept for confirmation on exit, and both the line total and
							// this order's check quantity move by the share.
							CheckIDs.add(checkqty_id);
							Sopdet.setTotalQty(Sopdet.getTotalQty() + QtyAdj);
							Sopdet.getCheckQtys().set(i, Sopdet.getCheckQtys().get(i) + QtyAdj);
							Sopdet.setFlagChecked(1);
							
							// In hide-until-counted mode the line is made visible on the UI thread
							// once it has been counted.
							if (mHideUntilCounted) {
								final StructSopdet CountedLine = Sopdet;
								runOnUiThread(new Runnable() {
									public void run() {
										if (!StructCountedSopdet.contains(CountedLine)) {
											StructCountedSopdet.add(CountedLine);
											aa.notifyDataSetChanged();
										}
									}
								});
							}

							// The per-package tally is kept only when a package is chosen, and it
							// is keyed by the order's own first package reference.
							if (this.mPackageRef.equals("") == false) {
								if (Sopdet.getPickBins().contains(TmpSophead.getPackageRefs().get(0))) {
									Sopdet.getPickQtys().set(Sopdet.getPickBins().indexOf(TmpSophead.getPackageRefs().get(0)), Sopdet.getPickQtys().get(Sopdet.getPickBins().indexOf(TmpSophead.getPackageRefs().get(0))) + QtyAdj);
								} else {
									Sopdet.getPickBins().add(TmpSophead.getPackageRefs().get(0));
									Sopdet.getPickQtys().add(QtyAdj);
								}
							}
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getBaseContext(), "An error occurred. Please try again", Toast.LENGTH_LONG).show();
									progressBar1.setVisibility(View.INVISIBLE);
									setFieldsEnabled(true);
								}
							});
							return;
						}
					}
					// What this order took is removed before moving to the next order.
					OriginalQty -= QtyAdj; 
				}
			}
		} else {
			// Single-order path: the whole change is posted against Sophead and mPackageRef with
			// the line's total picked quantity, and CheckQtys is left unchanged.
			if (Status.equals("0")) {
				checkqty_id = ws.SOPPackageCheck(mURL, mDSN, mCompany, mDepot, Common.getUsernum(), Sopdet.getPart(), Sopdet.getQtyPick(), rogueQTY, Sophead.getSalesOrder(), mPackageRef);
			}
			
			if (checkqty_id != 0) {
				if (SystemLogging) {
					String Desc = "Pick checked via Android - Package: " + mPackageRef + "  Part: " + Sopdet.getPart() + "  Qty: " + Common.setQty(rogueQTY, Sopdet.getWines(), Sopdet.getUoi(), Sopdet.getDp());
					ws.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "SOP", 55, Sophead.getSalesOrder(), Desc);
				}
				CheckIDs.add(checkqty_id);
				Sopdet.setTotalQty(Sopdet.getTotalQty() + rogueQTY);
				Sopdet.setFlagChecked(1);

				if (this.mPackageRef.equals("") == false) {
					if (Sopdet.getPickBins().contains(mPackageRef)) {
						Sopdet.getPickQtys().set(Sopdet.getPickBins().indexOf(mPackageRef), Sopdet.getPickQtys().get(Sopdet.getPickBins().indexOf(mPackageRef)) + rogueQTY);
					} else {
						Sopdet.getPickBins().add(mPackageRef);
						Sopdet.getPickQtys().add(rogueQTY);
					}
				}
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "An error occurred. Please try again", Toast.LENGTH_LONG).show();
						progressBar1.setVisibility(View.INVISIBLE);
						setFieldsEnabled(true);
					}
				});
				return;
			}
		}

		// Counting more than was picked beeps here and warns below. A line added by ValidatePart
		// has a picked quantity of 0, so any positive count shows its reference text, such as
		// "Part not found on this order", instead of the default message.
		if (Sopdet.getTotalQty() > Sopdet.getQtyPick()) {
			playBeep();
		}
		
		runOnUiThread(new Runnable() {
			public void run() {
				if (Sopdet.getTotalQty() > Sopdet.getQtyPick()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickingCheckByPackage.this);
					builder.setTitle("Warning");
					builder.setCancelable(false);
					if (Sopdet.getReference().equals("")) {
						builder.setMessage("Checked quantity exceeds picked quantity");
					} else {
						builder.setMessage(Sopdet.getReference());
					}
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					builder.show();
				}
				
				// Re-enables entry and refreshes the list for the next scan whether or not a
				// warning was shown.
				progressBar1.setVisibility(View.INVISIBLE);
				setFieldsEnabled(true);
				aa.notifyDataSetChanged();
				editPart.setText("");
				editPart.requestFocus();
			}
		});

	}

	/**
	 * mHideUntilCounted decides whether only counted lines or all lines are bound; both lists keep
	 * being updated either way.
	 */
	private void LoadList() {
		// Populate the listview with the stock to be picked

		if (mHideUntilCounted) {
			aa = new SOPPickingCheckPackageItemAdapter(this, R.layout.listview_picking_check_package_row, StructCountedSopdet, ByPackage, mUseDespatchQty, mAdjustPickedQty);
		} else {
			aa = new SOPPickingCheckPackageItemAdapter(this, R.layout.listview_picking_check_package_row, StructSopdet, ByPackage, mUseDespatchQty, mAdjustPickedQty);
		}
		lineList.setEmptyView(findViewById(R.id.empty_list_item));
		lineList.setAdapter(aa);
	}

	/**
	 * Only the part and package fields are toggled; the list stays usable.
	 */
	private void setFieldsEnabled(boolean Enabled) {
		// Enable or disable fields

		editPart.setEnabled(Enabled);
		editPackage.setEnabled(Enabled);
	}

	/**
	 * Each beep creates its own player and releases it when playback ends.
	 */
	private void playBeep() {
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.beep);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}

	/**
	 * The previous thread is interrupted, but the new one starts whatever Common.InterruptThread
	 * returns.
	 */
	private void ValidatePart() {
		Common.InterruptThread(t);
		t = new Thread(null, ValidatePart, "ValidatePart");
		t.start();
	}
	
	/**
	 * Passes the live line list and Sophead; the dialog builds its rows from them on its own
	 * thread.
	 */
	private void showPackages() {
		DialogShowPackages dialog = DialogShowPackages.newInstance(StructSopdet, Sophead);
		dialog.show(getFragmentManager(), "dialog");
	}
	
	/**
	 * Passes the live line list; the dialog shows only lines with a picked quantity.
	 */
	private void showSummary() {
		DialogShowSummary dialog = DialogShowSummary.newInstance(StructSopdet, Sophead, mUseDespatchQty);
		dialog.show(getFragmentManager(), "dialog");
	}

	/******************************************************************************************************/

	public static class DialogPackageNote extends DialogFragment {
		Database db;
		Thread t;
		AlertDialog dialog;
		EditText editNote;
		ProgressBar progressBar1;
		Context mContext;
		/**
		 * Static so the static newInstance can hand the note over; it is shared by every instance
		 * and not kept in the arguments bundle.
		 */
		static String mNote;

		// Keep a reference to the host activity
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The host must be this activity, because saveRecord casts mContext to it.
			this.mContext = activity;
		}

		static DialogPackageNote newInstance(String Note) {
			DialogPackageNote f = new DialogPackageNote();
			f.setArguments(new Bundle());
			mNote = Note;
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((SOPPickingCheckByPackage) mContext);
			LayoutInflater inflater = LayoutInflater.from(mContext);

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			final View view = inflater.inflate(R.layout.dialog_picking_note, null);
			builder.setTitle("General Notes");
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					saveRecord();
					dialog.cancel();
				}
			});
			builder.setView(view);

			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
			editNote = (EditText) view.findViewById(R.id.edit_picking_note);

			db = new Database(mContext);

			// Create the AlertDialog object and return it
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();

			dialog = (AlertDialog) getDialog();

			// Load the note
			showRecord();
		}

		/**
		 * Runs from onStart, so the note is refilled each time the dialog starts.
		 */
		private void showRecord() {
			// Show the current note
			editNote.setText(mNote);
		}

		/**
		 * Stores the text on the host and starts the background update of the package notes.
		 */
		private void saveRecord() {
			((SOPPickingCheckByPackage) mContext).GeneralNotes = editNote.getText().toString();
			((SOPPickingCheckByPackage) mContext).UpdatePackageNotes();
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Closes the local database connection opened in onCreateDialog.
			if (db != null) db.closeDB();
		}
	}

	/******************************************************************************************************/

	public static class DialogDespatchNote extends DialogFragment {
		Database db;
		Thread t;
		AlertDialog dialog;
		EditText editNote;
		/**
		 * Static, so setting it through the instance in newInstance replaces it for every
		 * instance.
		 */
		static StructSophead Sophead;
		ProgressBar progressBar1;
		Context mContext;

		// Keep a reference to the host activity
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			this.mContext = activity;
		}

		static DialogDespatchNote newInstance(StructSophead sophead) {
			DialogDespatchNote f = new DialogDespatchNote();
			f.Sophead = sophead;
			f.setArguments(new Bundle());
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((SOPPickingCheckByPackage) mContext);
			LayoutInflater inflater = LayoutInflater.from(mContext);

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			final View view = inflater.inflate(R.layout.dialog_picking_note, null);
			builder.setTitle("Delivery Notes");
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					saveRecord();
					dialog.cancel();
				}
			});
			builder.setView(view);

			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
			editNote = (EditText) view.findViewById(R.id.edit_picking_note);

			db = new Database(mContext);

			// Create the AlertDialog object and return it
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();

			dialog = (AlertDialog) getDialog();
			
			// Load the note
			if (Sophead.getSopheadid() != 0) {
				// Orders with id 0, such as the blank order onCreate may create, start with an
				// empty field.
				showRecord();
			}
		}

		private void showRecord() {
			// Show the details if one was selected
			editNote.setText(Sophead.getDelNotes());
		}

		/**
		 * Ensures the notes end with the system line separator, so "Fragile" is saved with one
		 * separator added while text already ending in one is kept as is; the host's Sophead, the
		 * same order the dialog was opened for, takes the notes before the update thread starts.
		 */
		private void saveRecord() {
			String Note = editNote.getText().toString();
			if (!Note.endsWith(System.getProperty("line.separator"))) {
				Note += System.getProperty("line.separator");
			}
			((SOPPickingCheckByPackage) mContext).Sophead.setDelNotes(Note);
			((SOPPickingCheckByPackage) mContext).UpdateDelNotes();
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
	}

	/******************************************************************************************************/

	public static class DialogQty extends DialogFragment {
		AlertDialog dialog;
		Context mContext;
		/**
		 * Static fields carry the values from the static newInstance, so each newInstance call
		 * overwrites them for any open dialog.
		 */
		static String Part;
		static Double Qty, BarcodeQty;
		static String Desc;
		static int Mode;
		EditText editQty;
		ProgressBar progressBar1;
		Thread t;
		private SOPPickOrderListItemAdapter aa;

		// Keep a reference to the host activity
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			this.mContext = activity;
		}

		static DialogQty newInstance(String Part, String Desc, Double Qty, Double BarcodeQty, int Mode) {
			DialogQty f = new DialogQty();

			f.setArguments(new Bundle());

			f.Part = Part;
			f.Qty = Qty;
			f.Desc = Desc;
			f.BarcodeQty = BarcodeQty;
			f.Mode = Mode;

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			LayoutInflater inflater = LayoutInflater.from(mContext);
			final View view = inflater.inflate(R.layout.dialog_sop_picking_check_qty, null);

			// Set the fields
			builder.setTitle(Part);

			editQty = (EditText) view.findViewById(R.id.edit_qty);
			
			// Mode 0 starts empty for a fresh count; mode 1 shows the current total selected so
			// typing replaces it.
			if (Mode == 0) {
				editQty.setText("");
			} else {
				editQty.setText(String.valueOf(Qty));
				editQty.selectAll();
			}
			
			((TextView) view.findViewById(R.id.txt_desc1)).setText(Desc);
			
			editQty.requestFocus();
			
			editQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done, Next, or a released Enter or Tab key submits the same way as Ok.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_TAB) && event.getAction() == KeyEvent.ACTION_UP)) {
						UpdateSopdet(false);
						dialog.cancel();
					}
					return true;
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancel still calls back, with Reset set, so the activity clears the part
					// entry.
					UpdateSopdet(true);
					dialog.cancel();
				}
			});

			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					UpdateSopdet(false);
					dialog.cancel();
				}
			});
			builder.setView(view);

			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);

			// Create the AlertDialog object and return it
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
		 * Empty input counts as 0 and unparsable input as 0.0; the value is multiplied by
		 * BarcodeQty, so 2 of a barcode with quantity 6 sends 12.
		 */
		private void UpdateSopdet(boolean Reset) {

			if (editQty.getText().toString().equals("")) {
				editQty.setText("0.0");
			}
			double EnteredQty;
			try {
				EnteredQty = Double.parseDouble(editQty.getText().toString());
			} catch (NumberFormatException e) {
				EnteredQty = 0.0;
			}
			((SOPPickingCheckByPackage) mContext).RecordCheck(BarcodeQty * EnteredQty, Mode, Reset);
		}
	}
	
	/******************************************************************************************************/

	public static class DialogShowPackages extends DialogFragment {
		Context mContext;
		/**
		 * Static fields set from newInstance; the list is the activity's live line list.
		 */
		static ArrayList<StructSopdet> StructSopdet;
		static StructSophead Sophead;
		Thread t;
		AlertDialog dialog;
		StructSopdet Sopdet;
		ProgressBar progressBar1;
		private SOPPackagesItemAdapter aa;
		
		ArrayList<StructSopdet> PackagesSopdet;

		// Keep a reference to the host activity
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			this.mContext = activity;
		}

		static DialogShowPackages newInstance(ArrayList<StructSopdet> Lines, StructSophead Sophead) {
			DialogShowPackages f = new DialogShowPackages();

			f.StructSopdet = Lines;
			f.Sophead = Sophead;
			f.setArguments(new Bundle());

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(R.layout.activity_sop_packages, null);

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builder.setView(view);

			// Rebuilt whenever the dialog is created, so reopening does not duplicate rows.
			PackagesSopdet = new ArrayList<StructSopdet>();
			
			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);

			// Load list of packages in separate thread
			ListThread();

			// Create the AlertDialog object and return it
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();

			dialog = (AlertDialog) getDialog();

			loadPreferences();
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		private void ListThread() {
			Thread t = new Thread(null, LoadList, "Listen");
			t.start();
		}
		
		private Runnable LoadList = new Runnable() {

			public void run() {
				int i;

				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						progressBar1.setVisibility(View.VISIBLE);
					}
				});

				// Each package tally on each line becomes one row carrying that package's
				// quantity.
				for (StructSopdet Line : StructSopdet) {
					if (Line.getPickBins().size() > 0) {
						for (i = 0; i < Line.getPickBins().size(); i++) {
							Sopdet = new StructSopdet();
							Sopdet.setPalletRef(Line.getPickBins().get(i));
							Sopdet.setPart(Line.getPart());
							Sopdet.setDesc(Line.getDesc());
							Sopdet.setQty(Line.getPickQtys().get(i));
							Sopdet.setWines(Line.getWines());
							Sopdet.setDp(Line.getDp());
							Sopdet.setUoi(Line.getUoi());
							PackagesSopdet.add(Sopdet);
						}
					}
				}
				
				// Each package reference of Sophead also gets a row with only the reference set.
				for (String packageRef : Sophead.getPackageRefs()) {
					Sopdet = new StructSopdet();
					Sopdet.setPalletRef(packageRef);
					PackagesSopdet.add(Sopdet);
				}

				// Sort by package reference, then by part
				Collections.sort(PackagesSopdet, new Comparator<StructSopdet>() {

					@Override
					public int compare(StructSopdet lhs, StructSopdet rhs) {
						int diff = lhs.getPalletRef().compareToIgnoreCase(rhs.getPalletRef());
						if (diff != 0)
							return diff;
						else
							return lhs.getPart().compareToIgnoreCase(rhs.getPart());
					}
				});
				
				// Skips binding if the host has gone; LoadList reads dialog, which onStart
				// assigns.
				if (mContext != null) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {
							LoadList();
							progressBar1.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		};

		private void LoadList() {
			// Populate the listview with the package contents
			aa = new SOPPackagesItemAdapter(mContext, R.layout.listview_sop_packages_row, PackagesSopdet);
			ListView ll = (ListView) dialog.findViewById(R.id.listview_package_details);
			ll.setEmptyView(dialog.findViewById(R.id.empty_list_item));
			ll.setAdapter(aa);

			ll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				}
			});
		}

		private void loadPreferences() {
		}
	}
	
	/******************************************************************************************************/

	public static class DialogShowSummary extends DialogFragment {
		Context mContext;
		/**
		 * Static fields set from newInstance; the list is the activity's live line list, and
		 * StructSopdet1 is the filtered copy bound to the view.
		 */
		static ArrayList<StructSopdet> StructSopdet;
		private ArrayList<StructSopdet> StructSopdet1 = new ArrayList<StructSopdet>();
		static boolean mUseDespQty;
		static StructSophead Sophead;
		Thread t;
		AlertDialog dialog;
		ProgressBar progressBar1;
		private SOPPickingCheckItemsSummaryItemAdapter aa;

		// Keep a reference to the host activity
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			this.mContext = activity;
		}

		static DialogShowSummary newInstance(ArrayList<StructSopdet> Lines, StructSophead Sophead,  boolean UseDespQty) {
			DialogShowSummary f = new DialogShowSummary();

			f.StructSopdet = Lines;
			f.Sophead = Sophead;
			f.mUseDespQty = UseDespQty;
			f.setArguments(new Bundle());

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(R.layout.activity_sop_picking_check_items, null);

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builder.setView(view);

			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);

			// Load list of picked lines in separate thread
			ListThread();

			// Create the AlertDialog object and return it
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

		private void ListThread() {
			Thread t = new Thread(null, LoadList, "Listen");
			t.start();
		}
		
		private Runnable LoadList = new Runnable() {

			public void run() {
				int i;
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						progressBar1.setVisibility(View.VISIBLE);
					}
				});
				
				// Lines with a zero picked quantity, such as ones ValidatePart added for parts not
				// on the order, are left out.
				StructSopdet1 = new ArrayList<StructSopdet>();
				
				for (i = 0; i < StructSopdet.size(); i++) {
					if (StructSopdet.get(i).getQtyPick() != 0) {
						StructSopdet1.add(StructSopdet.get(i));
					}
				}
				
				if (mContext != null) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {
							LoadList();
							progressBar1.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		};

		private void LoadList() {
			
			// Populate the listview with the stock to be picked
			aa = new SOPPickingCheckItemsSummaryItemAdapter(mContext, R.layout.listview_picking_check_items_summary_row, StructSopdet1);
			ListView ll = (ListView) dialog.findViewById(R.id.listView_picking_check_items);
			ll.setEmptyView(dialog.findViewById(R.id.empty_list_item));
			ll.setAdapter(aa);
			
			TextView txtPicked = (TextView) dialog.findViewById(R.id.txt_picked);
			
			// Despatch mode relabels the picked column header.
			if (mUseDespQty) {
				txtPicked.setText("Qty Desp");
			}

			ll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				}
			});
		}
	}
}
