/*
 * Shows the stock lots (bin and lot rows) of one part from a list passed in the fragment
 * arguments, and lets the user add or delete a bin for stock type 2 parts or open a bin transfer
 * screen. Adding a bin goes from the add button to DialogAddBin, which writes mNewBin into this
 * fragment and calls its onActivityResult with request code 1; AddBin then checks for a duplicate
 * and runs addBin on a background thread, and a success reloads the list through GetLots. Tapping
 * a row opens a popup whose delete item runs deleteBin, which also reloads afterwards. All
 * background jobs share the single worker field, and each start passes the previous thread to
 * Common.InterruptThread first. Results reach the list on the UI thread through runOnUiThread.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StockLots extends Fragment {
	Context mContext;
	
	/**
	 * The same list object the adapter wraps, so getLots refreshes the screen by clearing and
	 * refilling it in place rather than replacing it.
	 */
	private ArrayList<StructStbatch> PartStbatch;
	private StockLotsListItemAdapter adapter;
	private ListView list;
	
	/**
	 * When true, which is the default if the argument is absent, getLots leaves out rows whose
	 * shown quantity is zero.
	 */
	private boolean HideZeroLots;
	private boolean ShowBinTransfer = false;

	private ImageButton btnAddBin;
	private ImageButton btnBinTransfer;

	ProgressBar progressBar1;

	/**
	 * One thread slot shared by addBin, getLots and deleteBin.
	 */
	Thread worker;

	private String mURL;
	private String mDSN;
	private int mStockCompany;
	private String mStockDepot;
	
	private StructStock stockPart;
	/**
	 * The row last tapped, set before the popup opens and read by the delete check and by
	 * deleteBin.
	 */
	private StructStbatch Stbatch;
	
	private View rootView;

	public StockLots() {}


	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);
		mContext = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_stock_lots, container, false);
		
		Bundle args = getArguments();
		
		PartStbatch = args.getParcelableArrayList("lots");
		
		mURL = args.getString("URL");
		mDSN = args.getString("DSN");
		// Defaults are company 1 and an empty depot when the arguments lack them.
		mStockCompany = args.getInt("mStockCompany", 1);
		mStockDepot = args.getString("mStockDepot", "");
		stockPart = args.getParcelable("part");
		
		HideZeroLots = args.getBoolean("hidezerolots", true);
		ShowBinTransfer = args.getBoolean("showbintransfer", false);
		
		final FragmentManager ffm = getFragmentManager();

		list = (ListView) rootView.findViewById(R.id.listView1);
		adapter = new StockLotsListItemAdapter(mContext, R.layout.listview_stock_enquiry_row, PartStbatch);
		list.setEmptyView(rootView.findViewById(R.id.empty_list_item));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only stock type 2 parts get the row popup; taps on other types do nothing.
				if(stockPart.getStockType() == 2) {
					Stbatch = PartStbatch.get(position);
					showMenu(v, position);
				}
			}
		});

		progressBar1 = (ProgressBar) rootView.findViewById(R.id.progressBar1);

		btnAddBin = (ImageButton) rootView.findViewById(R.id.image_add);
		if(stockPart.getStockType() == 2)       btnAddBin.setVisibility(View.VISIBLE);
		else                                    btnAddBin.setVisibility(View.GONE);
		
		// Held so the listener below can make this fragment the dialog's target; request code 1
		// routes the dialog's answer to case 1 of onActivityResult.
		final StockLots fragment = this;
		btnAddBin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any earlier entry before the dialog writes a new one.
				mNewBin = "";
				DialogAddBin dialogAddBin = DialogAddBin.newInstance(mURL, mDSN, stockPart.getPart());
				dialogAddBin.setTargetFragment(fragment, 1);
	    		// With cancel disabled, the dialog closes through Cancel, OK, Enter or Tab, or a
	    		// scan result, and each of these reports back to this fragment.
	    		dialogAddBin.setCancelable(false);
	    		dialogAddBin.show(ffm, "dialog");
			}
		});
		
		btnBinTransfer = (ImageButton) rootView.findViewById(R.id.image_bin_transfer);
		// Bin transfer needs both the showbintransfer argument and a stock type of 1 or 2.
		if(ShowBinTransfer && (stockPart.getStockType() == 2 || stockPart.getStockType() == 1))   btnBinTransfer.setVisibility(View.VISIBLE);
		else                                                                                      btnBinTransfer.setVisibility(View.GONE);
		btnBinTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStockBinTransfer();
			}
		});
		
		return rootView;
	}

	public void showMenu(View v, int position) {
		PopupMenu popup = new PopupMenu(mContext, v);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_delete_bin:
					// Both quantities must be exactly zero; the delete SQL checks the stored
					// quantities again on the server.
					if(Stbatch.getQtyRemain() == 0 && Stbatch.getQtyAlloc() == 0)   DeleteBin();
					else                                                            Toast.makeText(mContext, "Only bins with zero quantities can be deleted", Toast.LENGTH_LONG).show();
					return true;
				default:
					return false;
				}
			}
		});
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.activity_stock_lots, popup.getMenu());
		popup.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adapter != null)   adapter.notifyDataSetChanged();
	}
	
	/**
	 * Code 1 comes from DialogAddBin calling this method directly, and an OK with an empty mNewBin
	 * adds nothing. Code 2 comes back from StockBinTransfer and reloads the lots whatever the
	 * result code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 1:
			if(resultCode == Activity.RESULT_OK){
				if(! mNewBin.equals(""))   AddBin();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				mNewBin = "";
			}
			break;
		case 2:
			GetLots();
			break;
		}
	}


	private java.lang.Runnable addBin = new Runnable() {
		@Override
		public void run() {
			// 0 = failed, 1 = invalid bin, 2 = bin added, 3 = bin not added
			int status = 0;
			
			WebService ws = new WebService();

			// Copied once so both SQL calls use the same bin even if the field changes while the
			// thread runs.
			String newBin = mNewBin;
			
			// fn_validate_bins decides, for this user, company, depot and part, whether the bin
			// may be used, and the CASE turns its result into 'Y' or 'N'.
			String sql = "SELECT CASE WHEN fn_validate_bins(" + Common.DBInt(Common.getUsernum()) + "," + Common.DBInt(mStockCompany) + "," + Common.DBStr(mStockDepot) + "," + Common.DBInt(stockPart.getStockid()) + "," + Common.DBStr(newBin) + ") THEN'Y' ELSE 'N' END AS fn_validate_bins";
			
			String wsStatus = ws.checkStatus(mURL, mDSN);
			// Any status other than "0" leaves status at 0, which ends in the "Unable to add bin"
			// message.
			if(wsStatus.equals("0")) {
				NodeList nl = ws.runSQL(mURL, mDSN, sql);
				
				for(int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element fstElmnt = (Element) node;
						if(ws.GetNode(fstElmnt, "fn_validate_bins").equals("Y")) {
							// The bin is passed as both bin and lot, with the part's cost, which
							// is how AddBin's duplicate check can match on bin and lot together.
							sql = "SELECT fn_stock_update_stock(" + Common.DBInt(Common.getUsernum()) + ", 0, 0, 0, " + Common.DBStr(newBin) + "," + Common.DBStr(newBin) + ", 'STGRN', CURRENT_TIMESTAMP, '', '', " + stockPart.getCost() + ", 0, 'N', '2200-12-31'::DATE, " + Common.DBInt(stockPart.getStockid()) + ", 0, 0, 0, '', 0, '', 1, '', '', 1, '', '', 0) AS result;";
							
							ws = new WebService();

							wsStatus = ws.checkStatus(mURL, mDSN);
							if(wsStatus.equals("0")) {
								NodeList nlResult = ws.runSQL(mURL, mDSN, sql);
								for(int j = 0; j < nlResult.getLength(); j++) {
									Node nodeResult = nlResult.item(j);
									if (nodeResult.getNodeType() == Node.ELEMENT_NODE) {
										Element eltResult = (Element) nodeResult;
										int stbatchid = Common.ToInteger(ws.GetNode(eltResult, "result"));
										// The function returns the new stbatch id, so a result of
										// 57 gives status 2 and a reload, while 0 gives status 3,
										// which shows no message.
										status = stbatchid > 0 ? 2 : 3;
									}
								}
							}
						} else {
							status = 1;
						}
					}
				}
			}
					
			// The activity can be null if the fragment was detached during the calls; the messages
			// are then skipped.
			final Activity activity = getActivity();
			switch(status) {
			case 0:
				if(activity != null)   activity.runOnUiThread(new Runnable() { public void run() { Toast.makeText(mContext, "Unable to add bin", Toast.LENGTH_LONG).show(); } });
				break;
			case 1:
				if(activity != null)   activity.runOnUiThread(new Runnable() { public void run() { Toast.makeText(mContext, "Invalid bin", Toast.LENGTH_LONG).show(); } });
				break;
			case 2:
				GetLots();
				break;
			}
			
			// Reset after every attempt so a later OK without new input adds nothing.
			mNewBin = "";
		}
	};

	/**
	 * Duplicate check against the loaded rows: entering A1 is refused when a row has bin A1 and
	 * lot A1, but a row with bin A1 and lot L5 does not block it. The comparison is case
	 * sensitive, and the dialog uppercases its input.
	 */
	private void AddBin() {
		
		int index = -1;
		for(int i = 0; i < PartStbatch.size(); i++) {
			if(PartStbatch.get(i).getBin().equals(mNewBin) && PartStbatch.get(i).getLot().equals(mNewBin)) {
				index = i;
				break;
			}
		}
		if(index > -1) {
			Toast.makeText(mContext, "Bin already exists", Toast.LENGTH_LONG).show();
			mNewBin = "";
		} else {
			Common.InterruptThread(worker);
			worker = new Thread(null, addBin, "addBin");
			worker.start();
		}
		
	}

	/**
	 * Rows are built into a local list and swapped into PartStbatch in one step on the UI thread,
	 * so the adapter never sees a half-filled list. If checkStatus does not return "0", the local
	 * list stays empty and the screen is cleared.
	 */
	private java.lang.Runnable getLots = new Runnable() {
		public void run() {
			getActivity().runOnUiThread(new Runnable() { public void run() { progressBar1.setVisibility(View.VISIBLE); } });

			WebService ws = new WebService();

			final ArrayList<StructStbatch> lots = new ArrayList<StructStbatch>();
			
			// Quarantined stock is shown in place of the remaining quantity: with qty_insp 5 and
			// qty_remain 20, the row shows 5 with quarantine 1. Rows flagged 'M' are left out.
			String sql = 	"SELECT s.stockid, s.part, s.lot, s.bin, CASE WHEN s.qty_insp <> 0 THEN s.qty_insp ELSE s.qty_remain END AS qty_remain, " +
			" CASE WHEN s.qty_insp <> 0 THEN 1 ELSE 0 END AS quarantine, s.stbatchid, TO_CHAR(s.date_expire,'DD/MM/YYYY') AS date_exp, s.qty_aloc " + 
			" FROM stbatch s " +
					" LEFT OUTER JOIN bins b ON s.company = b.company AND s.depot = b.depot AND s.bin = b.bin" +
			" WHERE s.stockid = " + stockPart.getStockid() +
			" AND s.flag <> 'M'";

			if(HideZeroLots)    sql += " AND CASE WHEN s.qty_insp <> 0 THEN s.qty_insp ELSE s.qty_remain END <> 0";
			sql += " ORDER BY s.bin, s.lot;";
			
			String wsStatus = ws.checkStatus(mURL, mDSN);
			if(wsStatus.equals("0")) {
				NodeList nl = ws.runSQL(mURL, mDSN, sql);
				if(nl.getLength() != 0) {
					for(int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element fstElmnt = (Element) node;

							StructStbatch stbatch = new StructStbatch();
							stbatch.setStockid(Integer.parseInt(ws.GetNode(fstElmnt, "stockid")));
							stbatch.setPart(ws.GetNode(fstElmnt, "part"));
							stbatch.setBin(ws.GetNode(fstElmnt, "bin"));
							stbatch.setLot(ws.GetNode(fstElmnt, "lot"));
							stbatch.setQtyRemain(Common.ToDouble(ws.GetNode(fstElmnt, "qty_remain")));
							stbatch.setExpiryDate(ws.GetNode(fstElmnt, "date_exp"));
							// Decimal places, unit of issue and wines flag are not in the query,
							// so each row takes them from the part for the adapter's formatting.
							stbatch.setDp(stockPart.getDp());
							stbatch.setUoi(stockPart.getUoi());
							stbatch.setWinesFlag(stockPart.getWinesFlag());
							stbatch.setQtyAlloc(Common.ToDouble(ws.GetNode(fstElmnt, "qty_aloc")));
							stbatch.setQuarantine(Integer.parseInt(ws.GetNode(fstElmnt, "quarantine")));
							stbatch.setStbatchid(Common.ToInteger(ws.GetNode(fstElmnt, "stbatchid")));

							lots.add(stbatch);
						}
					}
				}
			}
			
			final Activity activity = getActivity();
			if(activity != null)   activity.runOnUiThread(new Runnable() {
				public void run() {
					PartStbatch.clear();
					PartStbatch.addAll(lots);
					adapter.notifyDataSetChanged();
					progressBar1.setVisibility(View.INVISIBLE);
				}
			});
		}
	};

	/**
	 * Starts a fresh worker for getLots.
	 */
	private void GetLots() {
		Common.InterruptThread(worker);
		worker = new Thread(null, getLots, "getLots");
		worker.start();
	}

	private void DeleteBin() {
		Common.InterruptThread(worker);
		worker = new Thread(null, deleteBin, "deleteBin");
		worker.start();
	}

	/**
	 * The DELETE removes the row only when all its stored quantities are zero and no sopaloc row
	 * with flag_delete 0 points at it. Its outcome is not read; the reload that follows shows
	 * whether the row was removed.
	 */
	private java.lang.Runnable deleteBin = new Runnable() {
		public void run() {
			getActivity().runOnUiThread(new Runnable() { public void run() { progressBar1.setVisibility(View.VISIBLE); } });

			WebService ws = new WebService();

			String sql = "SELECT TRUE; DELETE FROM stbatch WHERE stbatchid = " + Common.DBInt(Stbatch.getStbatchid()) + " AND qty_remain = 0 AND qty_insp = 0 AND qty_aloc = 0 AND " +
			             "COALESCE((SELECT COUNT(sopalocid) FROM sopaloc WHERE stbatchid = " + Common.DBInt(Stbatch.getStbatchid()) + " AND flag_delete = 0), 0) = 0;";

			String wsStatus = ws.checkStatus(mURL, mDSN);
			if(wsStatus.equals("0"))   ws.runSQL(mURL, mDSN, sql);
			
			final Activity activity = getActivity();
			if(activity != null)   activity.runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.INVISIBLE);

					GetLots();
				}
			});
		}
	};

	/**
	 * Request code 2 makes onActivityResult reload the lots when the transfer screen returns.
	 */
	private void openStockBinTransfer() {
		Intent i = new Intent(mContext, StockBinTransfer.class);
		i.putExtra("mURL", mURL);
		i.putExtra("mDSN", mDSN);
		i.putExtra("mCompany", mStockCompany);
		i.putExtra("mDepot", mStockDepot);
		i.putExtra("mUsernum", Common.getUsernum());
		i.putExtra("Part", stockPart.getPart());
		startActivityForResult(i, 2);
	}

	/**
	 * Written by DialogAddBin just before it calls onActivityResult, and read by AddBin and
	 * addBin.
	 */
	public String mNewBin = "";
	/**
	 * Asks for a bin code, typed or scanned, uppercases it, stores it in the target StockLots and
	 * calls the target's onActivityResult with the target request code.
	 */
	public static class DialogAddBin extends DialogFragment {
		/**
		 * Static, so every instance shares these and the last newInstance call sets them; the
		 * arguments bundle stays empty.
		 */
		static String mURL;
		static String mDSN;
		static String mPart;

		ProgressBar progressBar1;
		AlertDialog dialog;
		Database db;
		Thread worker;
		EditText editBin;
		ImageButton btnScan;

		private boolean HideScanButton = true;
		private boolean mUseFrontCamera = false;
		
		Context mContext;

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			this.mContext = context;
		}

		static DialogAddBin newInstance(String URL, String DSN, String Part) {      
			DialogAddBin f = new DialogAddBin();
			mURL = URL;
			mDSN = DSN;
			mPart = Part;

			Bundle args = new Bundle();
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			// The scan button is hidden unless the preference turns it on.
			HideScanButton = prefs.getBoolean("scan_button_hidden", true);
			mUseFrontCamera = prefs.getBoolean("front_camera", false);
			
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.dialog_add_bin, null);

			builder.setTitle(mPart);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The host activity's intent is passed only to fill the data parameter.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, ((Activity) mContext).getIntent());
					dialog.cancel();
				}
			});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// get the result and set it in the target fragment
					((StockLots) getTargetFragment()).mNewBin = editBin.getText().toString().toUpperCase();
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, ((Activity) mContext).getIntent());
					dialog.cancel();
				}
			});
			builder.setView(v);

			progressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);
			editBin = (EditText) v.findViewById(R.id.edit_bin);
			btnScan = (ImageButton) v.findViewById(R.id.image_scan);
			
			if(HideScanButton)	btnScan.setVisibility(View.GONE);
			else            	btnScan.setVisibility(View.VISIBLE);
			
			btnScan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Scan(v);

				}
			});

			// Enter or Tab on key down submits the same way as OK; returning false lets the key
			// event carry on.
			editBin.setOnKeyListener(new View.OnKeyListener() {
			    @Override
			    public boolean onKey(View v, int keyCode, KeyEvent event) {
			    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
			    		switch (keyCode) {
			    		case KeyEvent.KEYCODE_ENTER:
			    		case KeyEvent.KEYCODE_TAB:
							((StockLots) getTargetFragment()).mNewBin = editBin.getText().toString().toUpperCase();
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, ((Activity) mContext).getIntent());
							dialog.cancel();
			    			break;
			    		}
			    	}
			        return false;
			    }
			});

			
			// Closed again in onDestroy.
			db = new Database(mContext);
			
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();

			// Kept here because getDialog only returns the dialog once it exists; the key listener
			// and the scan result use it to close.
			dialog = (AlertDialog) getDialog();

			showRecord();

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (db != null) db.closeDB();
		}

		/**
		 * Starts each showing with an empty, focused field.
		 */
		private void showRecord() {
			editBin.setText("");
			editBin.requestFocus();
		}

		/**
		 * Asks the ZXing scanner app for a barcode under request code 50. If no app handles the
		 * intent, the exception is caught and a message shown. SCAN_CAMERA_ID 1 is added when the
		 * front camera preference is set.
		 */
		public void Scan(View v) {
			try {
				Intent i = new Intent("com.google.zxing.client.android.SCAN");
				i.setPackage("com.google.zxing.client.android");
				i.putExtra("SCAN_MODE", "PRODUCT_MODE");
				i.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE");
				if(mUseFrontCamera)		i.putExtra("SCAN_CAMERA_ID",1);	
				startActivityForResult(i, 50);
			} catch (Exception e) {
				Toast.makeText(mContext, "Barcode scanner not installed", Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * A successful scan under code 50 is submitted at once as the bin, without waiting for OK;
		 * other results are ignored.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			if (resultCode == Activity.RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				if(requestCode == 50) {
					editBin.setText(contents.toUpperCase());
					((StockLots) getTargetFragment()).mNewBin = contents.toUpperCase();
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, ((Activity) mContext).getIntent());
					dialog.cancel();
				}
			}
		}

		@Override
		public void onPause() {
			super.onPause();
		}

	}

}
