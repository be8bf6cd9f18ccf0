/*
 * Lists the stock transfers that make up one bin replenishment batch for the current user and
 * returns the batch result to the screen that started it. onResume and taps on the part and
 * from-bin headers call ListThread. ListThread runs LoadList on a worker thread, which sends one
 * of two SQL queries through WebService (chosen by the company serial) and splits each row's
 * overflow string into transfers until the required quantity is covered. It then sorts the
 * transfers and binds them to the list adapter on the UI thread. Tapping a row opens
 * StockBinTransfer. The home button and Clear Batch store the batch number and the ClearBatch flag
 * as the result and finish. BinTransfers and ClearBatch are written by the worker thread and read
 * on the UI thread.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StockBinReplenSummary extends Activity {

  private StructProfile	Profile;
  private Database db; 
	private String mURL;
	private String mDSN;
	private TextView txtBatch;
	private TextView txtPart;
	private TextView txtFromBin;
	private ProgressBar	progressBar1;
	private	ListView lineList;
  /**
   * Replaced by a new list at the start of every load, then sorted and handed to a new adapter
   * once that load finishes.
   */
  private ArrayList<StructBinReplen> BinTransfers;
  private StockBinReplenSummaryListItemAdapter listAdapter;
	Thread workerThread;
  private boolean SystemLogging = false;
  boolean	mLoading = false;
  private int	BatchNo;
  /**
   * Cleared at the start of each load. Set when a load fetched rows but produced no transfers, or
   * when the user confirms Clear Batch. getBatch returns it as the "clear" extra.
   */
  private boolean ClearBatch = false;
  /**
   * Holds the row currently being parsed in LoadList. Each transfer built from that row copies its
   * fields.
   */
  private StructBinReplen StructBinReplen;
  private int mStockCompany;
  private String mStockDepot;
  /**
   * Company serial, read once in onCreate. LoadList uses it to choose between its two queries.
   */
  private int Serial = 0;
  private boolean mAllowDelete = true;
  /**
   * Set by the header taps. True sorts by part and then from-bin; false sorts by from-bin and then
   * part.
   */
  private boolean mOrderByPart = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    db = new Database(this);
    Profile = db.getCurrentProfile();
    mURL = Profile.getURL();
    mDSN = Profile.getDSN();
        
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
    	// Without extras, BatchNo and mStockCompany stay 0 and mStockDepot stays null, and those
    	// values are then used in the serial lookup and the queries.
    	BatchNo = extras.getInt("BatchNo", 0);
    	mStockCompany = extras.getInt("StockCompany", 0);
    	mStockDepot = extras.getString("StockDepot", "");
    }
    
    // Must run after the company is known and before the first load, because LoadList branches on
    // this value.
    this.Serial = this.db.getCompanySerial(mStockCompany);
    
    setContentView(R.layout.activity_bin_replen_summary);
    
		//	Enable up navigation in the action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.mAllowDelete = prefs.getBoolean("binreplen_allow_delete", true); 
		this.SystemLogging = prefs.getBoolean("system_logging", false);

		txtBatch = (TextView) findViewById(R.id.txt_batch);
		txtPart = (TextView) findViewById(R.id.txt_part);
		txtFromBin = (TextView) findViewById(R.id.txt_from_bin);
		
		txtBatch.setText("Batch: " + String.valueOf(this.BatchNo));
			
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		LinearLayout llPartSearch = (LinearLayout) findViewById(R.id.layout_part_search);
		llPartSearch.setVisibility(View.GONE);
		
		//  set up the lines listview
		this.lineList = (ListView) findViewById(R.id.listView_bin_replen_lines);
		// Rows map one-to-one to BinTransfers by position, because the adapter is built directly
		// on that list.
		this.lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Taps are ignored during a load. The progress bar is visible from the start of
				// LoadList until the new adapter is set, which is also when BinTransfers is being
				// rebuilt.
				if (progressBar1.getVisibility() == View.INVISIBLE) {
					StructBinReplen h = BinTransfers.get(position);
					openStockBinTransfer(h);
				}
			}
        	
        });
        
		txtPart.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Choosing an order reruns the whole query rather than only re-sorting the
					// current list.
					mOrderByPart = true;
					ListThread();
				}
			});
			
		txtFromBin.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mOrderByPart = false;
					ListThread();
				}
			});

		// With system logging on, a syslog entry for the batch start is written once, when the
		// screen is created.
		if (this.SystemLogging) {
			this.startBinReplen();
		}

	}
  
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Reloads on every resume, including the return from StockBinTransfer, so the list
		// reflects the server's current state.
		this.ListThread();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if (this.db != null)
	    	this.db.closeDB();
	}
	
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_bin_replen_summary, menu);
    
    // Hides Clear Batch when the binreplen_allow_delete preference is off. The preference defaults
    // to true.
    if (this.mAllowDelete != true)
    	menu.findItem(R.id.menu_clear_batch).setVisible(false);
    
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	
  	switch (item.getItemId()) {
  	case R.id.menu_clear_batch:

  		AlertDialog.Builder alert = new AlertDialog.Builder(this);

  		alert.setTitle("Clear Batch");
  		alert.setMessage("All remaining transfers will be cleared. Continue?");
  					
  		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog,int whichButton) {
  				dialog.cancel();
  				// The flag must be set before getBatch so that the result carries clear=true.
  				ClearBatch = true;
  				getBatch();
  				finish();
  			}
  		});

  		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int whichButton) {
  				dialog.cancel();
  			}
  		});
  		
  		alert.show();
  			
  		return true;
  	case android.R.id.home:
  		
			// Returns whatever ClearBatch the last load left. That is true only if the load
			// fetched rows but produced no transfers.
			getBatch();
			
			finish();
			
			return true;
			
  	}
  	
  	return super.onOptionsItemSelected(item);
  }
  
  /**
   * Back is swallowed, so this screen can only be left through home or Clear Batch, both of which
   * set a result first.
   */
  @Override
  public void onBackPressed() {
  }
  
  private void setEnabled(boolean enable)
  {
  	lineList.setEnabled(enable);
  }
  
	public void	startBinReplen() {

		// Unlike ListThread, a new thread starts here only when Common.InterruptThread returns
		// true for the current worker.
		if (Common.InterruptThread(workerThread)) {

			workerThread = new Thread(null,StartBinReplen,"Load");
			workerThread.start();
		}
	
	}

	private Runnable StartBinReplen = new Runnable() {
		
		public void run() {
			
			WebService wse = new WebService();
			String sStatus = wse.checkStatus(mURL, mDSN);
			
			// Both server calls run only when checkStatus returns "0". Any other status skips them
			// silently.
			if (sStatus.equals("0"))
			{
				// The downtime logoff call is made only for company serial 1290, and it always
				// comes before the syslog entry.
				if (db.getCompanySerial(mStockCompany) == 1290) {
					wse.LogoffDowntime(mURL, mDSN, mStockCompany, mStockDepot, Common.getUsernum(), "");
				}
				
				wse.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "Stock", 39, String.valueOf(BatchNo), "Bin replenishment started via Android");
			}
		}
  	
	};

	private void ListThread() {

		// The result of the interrupt is ignored, so a new load always starts, even if an earlier
		// worker is still running.
		Common.InterruptThread(workerThread);

		this.workerThread = new Thread(null, this.LoadList,"LoadList");
		this.workerThread.start();		
	}
  
	private Runnable LoadList = new Runnable() {
  	
  	public void run() {

  		// Disables the list and shows progress before any network work. The click guard depends on
  		// this progress bar.
  		runOnUiThread(new Runnable() {
				
			@Override
			public void run() {
				setEnabled(false);
				progressBar1.setVisibility(View.VISIBLE);
			}
		});
  		
		BinTransfers = new ArrayList<StructBinReplen>();
		boolean bTransfers = false;
		boolean bFetched = false;
		// Reset so that the flag reflects only the outcome of this load.
		ClearBatch = false;
  		
	  	//	Building the query string.
	  	Double dQtyReq;
	  	String sQueryString = "";
	  	
			// For serial 1290: a target bin of 'TC' resolves to the live bin starting with TC that
			// holds the most stock. The required quantity comes from binminmax.replen_qty.
			// Overflows carry free quantity (remain minus allocated) from bins with live_flag 0 or
			// 2, excluding TC, Z and target-prefixed bins. Each overflow also carries a fourth
			// field, the bin type.
			if (Serial == 1290) {
					double dQtyAvail;
					double dQtyTransfer;
					StructBinReplen transfer;

					sQueryString ="SELECT s.stockid, s.part, CASE WHEN b.bin = 'TC' THEN COALESCE((SELECT stbatch.bin FROM stbatch INNER JOIN bins ON stbatch.company = bins.company AND stbatch.depot = bins.depot AND stbatch.bin = bins.bin WHERE stbatch.stockid = s.stockid AND bins.live_flag = 0 AND stbatch.bin ILIKE b.bin || '%' ORDER BY stbatch.qty_remain DESC, stbatch.bin LIMIT 1), b.bin) ELSE b.bin END AS to_bin, CASE WHEN b.bin = 'TC' THEN COALESCE((SELECT bintype.name FROM stbatch INNER JOIN bins ON stbatch.company = bins.company AND stbatch.depot = bins.depot AND stbatch.bin = bins.bin " +
				                	"LEFT OUTER JOIN bintype ON bins.bintypeid = bintype.bintypeid " +
				                	"WHERE stbatch.stockid = s.stockid AND bins.live_flag = 0 AND stbatch.bin ILIKE b.bin || '%' ORDER BY stbatch.qty_remain DESC, stbatch.bin LIMIT 1), COALESCE(MAX(t.name), '')) ELSE COALESCE(MAX(t.name), '') END AS to_bin_type, " +
				                	"s.desc1, MAX(s.wines_flag) AS wines, MAX(s.uoi) AS uoi, MAX(s.dp) AS dp, m.max_stock, MAX(s.main_mpn) AS main_mpn, SUM(sb.qty_remain) AS qty_remain, MAX(m.replen_qty) AS qty_required, MAX(m.binminmaxid) AS binminmaxid, ARRAY_TO_STRING(" +
				                	"ARRAY(SELECT stbatch.bin || ',' || qty_remain - qty_aloc || ',' || stbatch.lot || ',' || COALESCE(t1.name, '') FROM stbatch " +
				                	"INNER JOIN bins b1 ON stbatch.bin = b1.bin AND stbatch.company = b1.company AND stbatch.depot = b1.depot " +
				                	"LEFT OUTER JOIN bintype t1 ON b1.bintypeid = t1.bintypeid " +
				                	"WHERE stockid = s.stockid AND b1.live_flag IN (0, 2) AND b1.bin NOT ILIKE 'TC%' AND b1.bin NOT ILIKE 'Z%' AND qty_remain - qty_aloc > 0 AND b1.bin NOT ILIKE b.bin || '%' ORDER BY b1.live_flag, stbatch.bin ASC), ';') AS overflows "  +
				                	"FROM stock s " +
				                	"INNER JOIN binminmax m ON s.stockid = m.stockid " +
				                	"INNER JOIN bins b ON m.binsid = b.binsid " +
				                	"LEFT OUTER JOIN bintype t ON b.bintypeid = t.bintypeid " +
				                	"LEFT OUTER JOIN stbatch sb ON s.stockid = sb.stockid AND b.bin = sb.bin " +
				                	"WHERE s.company = " + Common.DBInt(mStockCompany) + " AND s.depot = " + Common.DBStr(mStockDepot) + " AND b.live_flag = 0 AND m.replen_batch = "+Common.DBInt(BatchNo)+" AND m.replen_flag = "+ Common.getUsernum() +" GROUP BY s.stockid, s.part, b.bin, s.desc1, m.max_stock ORDER BY b.bin;";
  				
					WebService wse = new WebService();
					String sStatus = wse.checkStatus(mURL, mDSN);
					
					if (sStatus.equals("0"))
					{
						NodeList nl = wse.runSQL(mURL, mDSN, sQueryString);
						// True whenever the service returned a node list, even an empty one. A
						// failed status or a null result leaves it false.
						bFetched = nl != null;
	
						if (nl != null) {
		  					//  Cycle through the record set and populate a collection of objects
		  					for(int i = 0; i < nl.getLength(); i++) {
		  						Node node = nl.item(i);
		  						if (node.getNodeType() == Node.ELEMENT_NODE) {
		  							Element e = (Element) node;
		  
		  							StructBinReplen = new StructBinReplen();
		  							// Numeric columns go through Integer.parseInt and
		  							// Double.parseDouble, so an empty or non-numeric value throws
		  							// and ends the worker before the list is shown.
		  							StructBinReplen.setStockid(Integer.parseInt(wse.GetNode(e,"stockid")));  							
		  							StructBinReplen.setPart(wse.GetNode(e,"part")); 
		  							StructBinReplen.setToBin(wse.GetNode(e,"to_bin")); 
		  							StructBinReplen.setWines(Integer.parseInt(wse.GetNode(e,"wines"))); 
		  							StructBinReplen.setUoi(Integer.parseInt(wse.GetNode(e,"uoi"))); 
		  							StructBinReplen.setDp(Integer.parseInt(wse.GetNode(e,"dp"))); 
		  							StructBinReplen.setDesc(wse.GetNode(e,"desc1")); 	
		  							StructBinReplen.setMPN(wse.GetNode(e,"main_mpn")); 
		  							StructBinReplen.setBinminmaxid(Integer.parseInt(wse.GetNode(e,"binminmaxid"))); 
		  							StructBinReplen.setToBinType(wse.GetNode(e,"to_bin_type")); 
		  
		  							dQtyReq = Double.parseDouble(wse.GetNode(e,"qty_required"));
		  							String sOverflows = wse.GetNode(e, "overflows");
		  				 
		  				 			// Overflow entries are separated by ';' and their fields by
		  				 			// ','. An empty string splits into one empty entry, which
		  				 			// fails the length check and yields no transfer.
		  				 			String[] arrOverflows = sOverflows.split(";");
		  
		  				 			if (arrOverflows.length > 0) {
		  				 				
		  				 				for (int x=0;x<arrOverflows.length;x++) {
		  				 					
		  				 					// The loop keeps walking the entries, but once the
		  				 					// requirement reaches zero it creates no more
		  				 					// transfers.
		  				 					if (dQtyReq > 0) {
		  				 						
		  				 						String[] arrTransfer = arrOverflows[x].split(",");
		  				 						
		  				 						if (arrTransfer.length > 2) {
		  				 							
		  				 							transfer = new StructBinReplen();
		  				 							
		  				 							transfer.setStockid(StructBinReplen.getStockid());
		  				 							transfer.setPart(StructBinReplen.getPart());
		  				 							transfer.setToBin(StructBinReplen.getToBin());
		  				 							transfer.setWines(StructBinReplen.getWines());
		  				 							transfer.setUoi(StructBinReplen.getUoi());
		  				 							transfer.setDp(StructBinReplen.getDp());
		  				 							transfer.setDesc(StructBinReplen.getDesc());
		  				 							transfer.setMPN(StructBinReplen.getMPN());
		  				 							transfer.setBinminmaxid(StructBinReplen.getBinminmaxid());
		  				 							transfer.setToBinType(StructBinReplen.getToBinType());
		  				 							if (arrTransfer.length > 3)
		  				 								transfer.setFromBinType(arrTransfer[3]);
		  				 							
		  				 							// Example: 10 required with overflows
		  				 							// "A1,4,L1;B2,12,L2". A1 gives a transfer of 4
		  				 							// (available 4), leaving 6. B2 gives 6 (available
		  				 							// 12), leaving 0. Any later entries are skipped.
		  				 							dQtyAvail = Double.parseDouble(arrTransfer[1]);
		  				 							transfer.setQtyAvail(dQtyAvail);
		  				 							
		  				 							if (dQtyAvail >= dQtyReq) {
		  				 								transfer.setQty(dQtyReq);
		  				 								dQtyTransfer = dQtyReq;
		  				 							}
		  				 							else {
		  				 								transfer.setQty(dQtyAvail);
		  				 								dQtyTransfer = dQtyAvail;
		  				 							}
		  				 							
		  				 							transfer.setLot(arrTransfer[2]);
		  				 							transfer.setFromBin(arrTransfer[0]);
		  				 							BinTransfers.add(transfer);
		  				 							dQtyReq = dQtyReq - dQtyTransfer;
		  				 							bTransfers = true;
		  				 							
		  				 						}
		  				 					}
		  				 				}
		  				 			}
		  
		  						}
		  					}
		  				}
					}
				}
			else {
				// The other companies use the stock record's own bin as the target, with no target
				// bin type. The required quantity is max_stock minus what that bin holds, or all
				// of max_stock when nothing is there. Overflows come from live_flag 3 bins with
				// stock, smallest first, and have only three fields, so the from-bin type stays
				// unset.
				sQueryString ="SELECT s.stockid, s.part, s.bin AS to_bin, '' AS to_bin_type, s.desc1, MAX(s.wines_flag) AS wines, MAX(s.uoi) AS uoi, MAX(s.dp) AS dp, m.max_stock, MAX(s.main_mpn) AS main_mpn, " +
			                	"SUM(sb.qty_remain) AS qty_remain, m.max_stock - COALESCE(SUM(sb.qty_remain), 0) AS qty_required, MAX(m.binminmaxid) AS binminmaxid, ARRAY_TO_STRING(" +
			                	"ARRAY(SELECT stbatch.bin || ',' || qty_remain || ',' || stbatch.lot FROM stbatch " +
			                	"INNER JOIN bins b ON stbatch.bin = b.bin AND stbatch.company = b.company AND stbatch.depot = b.depot " +
			                	"WHERE stockid = s.stockid AND b.live_flag = 3 AND qty_remain > 0 ORDER BY qty_remain ASC), ';') AS overflows " +
			                	"FROM stock s " +
			                	"INNER JOIN binminmax m ON s.stockid = m.stockid " +
			                	"INNER JOIN bins b ON m.binsid = b.binsid " +
			                	"LEFT OUTER JOIN stbatch sb ON s.stockid = sb.stockid AND b.bin = sb.bin " +
			                	"WHERE s.company = " + Common.DBInt(mStockCompany) + " AND s.depot = " + Common.DBStr(mStockDepot) + " AND s.bin = b.bin AND b.live_flag = 0 AND m.replen_batch = "+Common.DBInt(BatchNo)+" AND m.replen_flag = "+ Common.getUsernum() +" GROUP BY s.stockid, s.part, s.bin, s.desc1, m.max_stock ORDER BY s.bin;";	
	
				WebService wse = new WebService();
				String sStatus = wse.checkStatus(mURL, mDSN);
		
				if (sStatus.equals("0"))
				{
					NodeList nl = wse.runSQL(mURL, mDSN, sQueryString);
					bFetched = nl != null;
	
					if (nl != null) {
	
						//  Cycle through the record set and populate a collection of objects
						for(int i = 0; i < nl.getLength(); i++) {
							Node node = nl.item(i);
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								Element e = (Element) node;
								StructBinReplen = new StructBinReplen();
	
								StructBinReplen.setStockid(Integer.parseInt(wse.GetNode(e,"stockid")));  							
								StructBinReplen.setPart(wse.GetNode(e,"part")); 
								StructBinReplen.setToBin(wse.GetNode(e,"to_bin")); 
								StructBinReplen.setWines(Integer.parseInt(wse.GetNode(e,"wines"))); 
								StructBinReplen.setUoi(Integer.parseInt(wse.GetNode(e,"uoi"))); 
								StructBinReplen.setDp(Integer.parseInt(wse.GetNode(e,"dp"))); 
								StructBinReplen.setDesc(wse.GetNode(e,"desc1")); 	
								StructBinReplen.setMPN(wse.GetNode(e,"main_mpn")); 
								StructBinReplen.setBinminmaxid(Integer.parseInt(wse.GetNode(e,"binminmaxid"))); 
								StructBinReplen.setToBinType(wse.GetNode(e,"to_bin_type")); 
							
								dQtyReq = Double.parseDouble(wse.GetNode(e,"qty_required"));
	
								String sOverflows = wse.GetNode(e, "overflows");
					 
					 			String[] arrOverflows = sOverflows.split(";");
			
					 			if (arrOverflows.length > 0) {
					 				
					 				for (int x=0;x<arrOverflows.length;x++) {
					 					
					 					if (dQtyReq > 0) {
					 						
					 						String[] arrTransfer = arrOverflows[x].split(",");
					 						
					 						if (arrTransfer.length > 2) {
					 							
					 							StructBinReplen transfer = new StructBinReplen();
					 							
					 							transfer.setStockid(StructBinReplen.getStockid());
					 							transfer.setPart(StructBinReplen.getPart());
					 							transfer.setToBin(StructBinReplen.getToBin());
					 							transfer.setWines(StructBinReplen.getWines());
					 							transfer.setUoi(StructBinReplen.getUoi());
					 							transfer.setDp(StructBinReplen.getDp());
					 							transfer.setDesc(StructBinReplen.getDesc());
					 							transfer.setMPN(StructBinReplen.getMPN());
					 							transfer.setBinminmaxid(StructBinReplen.getBinminmaxid());
					 							transfer.setToBinType(StructBinReplen.getToBinType());
					 							if (arrTransfer.length > 3)
				 									transfer.setFromBinType(arrTransfer[3]);
					 							
					 							// Takes the smaller of the entry's quantity and the
					 							// amount still required. The entry's full quantity
					 							// is recorded as available whenever it covers the
					 							// requirement.
					 							if (Double.parseDouble(arrTransfer[1]) >= dQtyReq) {
					 								transfer.setQty(dQtyReq);
					 								transfer.setQtyAvail(Double.parseDouble(arrTransfer[1]));
					 							}
					 							else {
					 								transfer.setQty(Double.parseDouble(arrTransfer[1]));
					 								transfer.setQtyAvail(transfer.getQty());
					 							}
					 							
					 							transfer.setLot(arrTransfer[2]);
					 							transfer.setFromBin(arrTransfer[0]);
					 							BinTransfers.add(transfer);
					 							// The requirement is reduced by the quantity
					 							// actually taken, so it never goes below zero.
					 							dQtyReq = dQtyReq - transfer.getQty();
					 							bTransfers = true;
					 							
					 						}
					 					}
					 				}
					 			}
	
							}
						}
					}
				}
	
			}
			
			// The batch is marked for clearing only when the server answered but nothing needs
			// moving. A failed fetch never marks it.
			if (!bTransfers && bFetched)
				ClearBatch = true;
			
			// Sorted on the worker thread, before the adapter sees the list.
			SortBinTransfers();
			
  		runOnUiThread(new Runnable() {
			
					@Override
					public void run() {
					
  			// A new adapter is built on each load around the freshly built list.
  			listAdapter = new StockBinReplenSummaryListItemAdapter(StockBinReplenSummary.this,R.layout.listview_bin_replen_summary_row,BinTransfers, BatchNo);
  			lineList.setEmptyView(StockBinReplenSummary.this.findViewById(R.id.empty_list_item));
  			lineList.setAdapter(listAdapter);
  			progressBar1.setVisibility(View.INVISIBLE);
  			setEnabled(true);
  			
  		}});
  	}
	};
	
  private void SortBinTransfers() {
  	// Case-insensitive comparison, with the secondary key breaking ties. From-bin values come from
  	// String.split and are never null.
  	Collections.sort(this.BinTransfers, new Comparator<StructBinReplen>() {
  		public int compare(StructBinReplen StructBinReplen1, StructBinReplen StructBinReplen2){
  			
  			int iResult = 0;
  			
  			if ( StockBinReplenSummary.this.mOrderByPart ) {
  				
  				iResult = StructBinReplen1.getPart().compareToIgnoreCase(StructBinReplen2.getPart());
  				
  				if (iResult != 0)
  					return iResult;
  				
  				return StructBinReplen1.getFromBin().compareToIgnoreCase(StructBinReplen2.getFromBin());

  				
  			}
  			else {
  				
  				iResult = StructBinReplen1.getFromBin().compareToIgnoreCase(StructBinReplen2.getFromBin());
  				
  				if (iResult != 0)
  					return iResult;
  				
  				return StructBinReplen1.getPart().compareToIgnoreCase(StructBinReplen2.getPart());
  				
  			}
  			
  		}
  		});
  }

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Nothing is read from StockBinTransfer's result; onResume reloads the list instead.
		super.onActivityResult(requestCode, resultCode, data);
	
	}
	
  private void openStockBinTransfer(StructBinReplen StructBinReplen) {

    // Passes connection details, company, depot, user number and the selected transfer object,
    // using request code 1.
    Intent showContent = new Intent(this,StockBinTransfer.class);
    showContent.putExtra("mURL",mURL);
    showContent.putExtra("mDSN",mDSN);
    showContent.putExtra("mCompany", mStockCompany);
    showContent.putExtra("mDepot", mStockDepot);
    showContent.putExtra("mUsernum", Common.getUsernum());

    showContent.putExtra("transfer", StructBinReplen);
    showContent.putExtra("Part", StructBinReplen.getPart());
    
    this.startActivityForResult(showContent, 1);
  }
  
  /**
   * Only sets the result. The caller must still call finish.
   */
  private void getBatch() {
  	Intent i = new Intent();
		i.putExtra("batch", this.BatchNo);
		i.putExtra("clear", this.ClearBatch);
    this.setResult(RESULT_OK, i);
  }
  
}
