/*
 * Shows the stock sitting in one from-bin that still needs putting away, and proposes where each
 * lot should go. On creation a background thread reads the barcode company and depot. Each resume
 * and each search starts another thread that builds one SQL query, runs it through WebService, and
 * splits every lot's quantity across the free space of that part's to-bins. The resulting
 * StructBinReplen lines are sorted by part then to-bin and shown in the list, and tapping a line
 * opens StockBinTransfer for it. mLoading and the progress bar's visibility are shared by both
 * threads and the UI, and they block new loads and taps while work is running.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class POPPutAwaySummary extends Activity {

	private Database db;
	private String mURL;
	private String mDSN;
	private ListView lineList;
	private StockBinReplenSummaryListItemAdapter adapter;
	private ProgressBar progressBar1;
	/**
	 * Set while a load runs; the search box handlers check it so a scan does not start a second
	 * load.
	 */
	boolean mLoading = false;
	private EditText editPart;
	private LinearLayout layoutSearch;
    Thread listThread;
    Thread barcodeSettingsThread;
	private TextView txtBatch;
	private TextView txtTitle;
    /**
     * Passed to the list adapter and returned to the caller as "batch" when leaving via Up.
     */
    private int BatchNo;
	private StructProfile Profile;
	/**
	 * Stock company and depot come from the starting intent; the barcode pair defaults to them and
	 * may be overridden by the settings thread.
	 */
	private int mStockCompany;
	private int mBarcodeCompany;
	private String mBarcodeDepot;
	private String mStockDepot;
	private String mBin;
	/**
	 * Holds the row being parsed; each allocated line copies its part, bin and unit fields from
	 * it.
	 */
	private StructBinReplen StructBinReplen;
	/**
	 * Lines shown in the list; rebuilt from empty on every load.
	 */
	private ArrayList<StructBinReplen> BinTransfers;
	/**
	 * False while a load runs and true once one has finished; returned to the caller as "clear".
	 */
	private boolean ClearBatch = false;
	private String mBarcodeSettings;
	/**
	 * When true, the query matches bins by their first character only, and lines going to the same
	 * to-bin for the same part are merged.
	 */
	private boolean mConsolidateBins = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	db = new Database(this);
    	Profile = db.getCurrentProfile();
    	mURL = Profile.getURL();
    	mDSN = Profile.getDSN();
    	
		// Bin, stock company and stock depot come from the caller; absent keys fall back to an
		// empty string or 0.
		Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	mBin = extras.getString("mBin", "");
        	mStockCompany = extras.getInt("mStockCompany", 0);
        	mStockDepot = extras.getString("mStockDepot", "");
        }

        setContentView(R.layout.activity_bin_replen_summary);
        // Runs on its own thread; its UI updates are posted back to the main thread.
        GetBarcodeSettings();

        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Must run after the extras are read because it tests mBin and mStockCompany.
        getFeatures();
        
        txtBatch = (TextView)findViewById(R.id.txt_batch);
        txtBatch.setText("From Bin: " + mBin);
        txtTitle = (TextView)findViewById(R.id.txt_pick_summary);
        txtTitle.setText("Put Away");
        progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
		editPart = (EditText)findViewById(R.id.edit_part);
		layoutSearch = (LinearLayout)findViewById(R.id.layout_part_search);
		layoutSearch.setVisibility(View.VISIBLE);
        lineList = (ListView)findViewById(R.id.listView_bin_replen_lines);
    	lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {
    			// The progress bar is visible while either thread is loading, so taps are ignored
    			// until the list is complete.
    			if (progressBar1.getVisibility() == View.INVISIBLE){
    				StructBinReplen l = (StructBinReplen) parent.getItemAtPosition(position);
    				openStockBinTransfer(l);
    			}
    		}
    	});
    	
		editPart.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Key-up events arriving through the editor action are ignored so one Enter press
				// does not load twice.
				if (event != null&& (event.getAction() != KeyEvent.ACTION_DOWN)){
					return false;
				} else if (!mLoading && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)){
					v.setText(v.getText().toString().toUpperCase());
					ListThread();
					return true;
				} else {
					return false;
				}
			}
		});
		editPart.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Covers input that sends Enter or Tab as a key rather than as an editor action;
		        // only key-down counts.
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        	if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && !mLoading) {
			        	ListThread();
			        	return true;
		        	} else {
		        		return false;
		        	}
		        } else {
		        	return false;
		        }
		    }
		});
    }

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the search first makes each return to this screen, including back from
		// StockBinTransfer, reload the full unfiltered list.
		editPart.setText("");
		ListThread();
	}
	
	@Override
    public void onDestroy(){
    	super.onDestroy();
    	if (db != null){
			db.closeDB();
    	}
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Sets the result before finish so the caller gets the batch number and clear
            	// flag.
            	getBatch();
            	this.finish();
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

    /**
     * Only the list is disabled; the search box stays editable, and mLoading guards it instead.
     */
    private void setEnabled(boolean enabled){
    	lineList.setEnabled(enabled);
    }
    
    private void getFeatures(){
    	// Consolidation needs feature 423 active for the stock company and a one-character bin,
    	// which the query then compares against the first character of each stock bin.
    	if (db.isFeatureActive(mStockCompany, 423)){
    		if (mBin.length() == 1){
    			mConsolidateBins = true;
    		}
    	}
    }
    
    private void ListThread(){
		// A new load starts only when Common.InterruptThread returns true for the previous thread;
		// otherwise this call does nothing.
		if (Common.InterruptThread(listThread)){
			listThread = new Thread(null, LoadList, "LoadList");
			listThread.start();
		}
	}
	private Runnable LoadList = new Runnable(){
		public void run(){
			mLoading = true;
			
			runOnUiThread(new Runnable(){
				public void run(){
				   	setEnabled(false);
				   	editPart.setText(editPart.getText().toString().toUpperCase());
			    	progressBar1.setVisibility(View.VISIBLE);
				}
			});
			
			// Reset before querying, so a failed status check still leaves an empty list.
			BinTransfers = new ArrayList<StructBinReplen>(); 
			ClearBatch = false;
			boolean filterSearch;
			String searchPart;
			String mSQL;
			String mFilterP;
			// Read here on the background thread and uppercased again, rather than relying on the
			// uppercasing posted to the UI thread above.
			searchPart = editPart.getText().toString().toUpperCase();
			filterSearch = !searchPart.equals("");
			// One row per stock item in the from-bin (or bin group when consolidating) with stock
			// awaiting put-away (qty_insp > 0). from_lots packs that item's lots as "lot,qty,bin"
			// joined by ';'. to_bins packs "bin,free" for bins with live_flag 0 or 3, where free
			// is max_stock less the quantity already held, keeps only positive values, and orders
			// by live_flag so flag 0 bins are tried first.
			mSQL = "SELECT s.stockid, s.part, CASE WHEN " + mConsolidateBins + "::BOOLEAN THEN LEFT(sb.bin, 1) ELSE sb.bin END AS from_bin, s.desc1, "
			+ "MAX(s.wines_flag) AS wines, MAX(s.uoi) AS uoi, MAX(s.dp) AS dp, "
			+ " ARRAY_TO_STRING( ARRAY(SELECT sb1.lot || ',' || sb1.qty_insp || ',' || sb1.bin FROM stbatch sb1 WHERE sb1.stockid = s.stockid "
			+ "AND CASE WHEN " + mConsolidateBins + "::BOOLEAN THEN LEFT(sb1.bin, 1) ELSE sb1.bin END = " + Common.DBStr(mBin) + " "
			+ "AND sb1.qty_insp > 0), ';') AS from_lots, " 
			+ "ARRAY_TO_STRING(  "
			+ " ARRAY(SELECT b.bin || ',' || m.max_stock - COALESCE(x.qty_remain, 0) "
			+ "FROM binminmax m "
			+ "INNER JOIN bins b ON m.binsid = b.binsid "
			+ "LEFT OUTER JOIN (SELECT stockid, bin, SUM(qty_remain) AS qty_remain FROM stbatch GROUP BY stockid, bin) x ON m.stockid = x.stockid AND b.bin = x.bin "
			+ "WHERE m.stockid = s.stockid AND b.live_flag IN  (0, 3) AND m.max_stock - COALESCE(x.qty_remain, 0) > 0 "
			+ "ORDER BY b.live_flag ASC), ';') AS to_bins "
			+ "FROM stbatch sb INNER JOIN stock s ON s.stockid = sb.stockid WHERE sb.company = " + Common.DBInt(mStockCompany) + " "
			+ "AND sb.depot = " + Common.DBStr(mStockDepot) + " AND CASE WHEN " + mConsolidateBins + "::BOOLEAN THEN LEFT(sb.bin, 1) ELSE sb.bin END = " + Common.DBStr(mBin) + " AND sb.qty_insp > 0";
			
			if (filterSearch) {
				// Restricts the rows to stock ids whose barcode, under the barcode company and
				// depot, or whose part number, under the stock company and depot, equals the typed
				// text.
				mFilterP = " AND s.stockid IN "
				+ "(SELECT x.stockid FROM "
				+ "("
				+ "(SELECT stock.stockid "
				+ "FROM barcode INNER JOIN stock "
				+ "ON barcode.company = " + mBarcodeCompany + " AND barcode.depot = " + Common.DBStr(mBarcodeDepot) + " "
				+ "AND stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " "
				+ "AND stock.part = barcode.part "
				+ "WHERE barcode.barcode = " + Common.DBStr(searchPart) + " )"
				+ " UNION ALL "
				+ "(SELECT stock.stockid FROM stock "
				+ "WHERE stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = " + Common.DBStr(searchPart) + " )) x) ";
				mSQL = mSQL + mFilterP;
			}
			// GROUP BY is needed because the MAX aggregates collapse one row per stock batch into
			// one per item.
			mSQL = mSQL + " GROUP BY s.stockid, s.part, CASE WHEN " + mConsolidateBins + "::BOOLEAN THEN LEFT(sb.bin, 1) ELSE sb.bin END, s.desc1 "
					+ "ORDER BY CASE WHEN " + mConsolidateBins + "::BOOLEAN THEN LEFT(sb.bin, 1) ELSE sb.bin END;";

			WebService WebService = new WebService();	
			String mResult = WebService.checkStatus(mURL, mDSN);
			// Only a status of "0" runs the query; any other result leaves BinTransfers empty.
			if (mResult.equals("0")){  
				NodeList nodes = WebService.runSQL(mURL, mDSN, mSQL);  
				if (nodes != null) {
					for (int i=0;i< nodes.getLength();i++) {
					    Node node = nodes.item(i);
					    if (node.getNodeType() == Node.ELEMENT_NODE) {
				            Element e = (Element) node;
				            
				            StructBinReplen = new StructBinReplen();
				            
				            StructBinReplen.setStockid(Integer.parseInt(WebService.GetNode(e, "stockid")));
				            StructBinReplen.setPart(WebService.GetNode(e, "part"));
				            StructBinReplen.setFromBin(WebService.GetNode(e, "from_bin"));
				            StructBinReplen.setWines(Integer.parseInt(WebService.GetNode(e, "wines")));
				            StructBinReplen.setUoi(Integer.parseInt(WebService.GetNode(e, "uoi")));
				            StructBinReplen.setDp(Integer.parseInt(WebService.GetNode(e, "dp")));
				            StructBinReplen.setDesc(WebService.GetNode(e, "desc1"));
				            
				            // Overwrites the typed text with the row's part, so after a filtered
				            // load the box shows the part number of the last row even when a
				            // barcode was scanned.
				            searchPart = WebService.GetNode(e, "part");
				            
				            String[] toBins = WebService.GetNode(e, "to_bins").split(";");
				            String[] fromLots = WebService.GetNode(e, "from_lots").split(";");
				            String[] Fields;
				            
				            Double qtyTo, qtyFrom;
				            
				            Map<String, Double> qtyList = new HashMap<String, Double>();
				            
				            // Free space per to-bin, decreased as lots are allocated so that later
				            // lots of the same item see what earlier ones used. Entries that do
				            // not split into exactly two fields are skipped.
				            for (int k = 0; k < toBins.length; k++){
				            	Fields = toBins[k].split(",");
				            	if (Fields.length == 2){
				            		qtyList.put(Fields[0], Double.parseDouble(Fields[1]));
				            	}
				            }

				            // Spread each lot's quantity over the to-bins' free space; any remainder gets no to-bin
				            if (fromLots.length > 0){
				            	// For lot "L1,10,A1" and to_bins "B2,4;B3,20": B2 gets 4, leaving
				            	// 6, then B3 gets 6 and keeps 14 free, so the lot yields two lines
				            	// and no remainder.
				            	for (int j = 0; j < fromLots.length; j++){
			            			String[] lotFields = fromLots[j].split(",");
			            			// Lots not in lot,qty,bin form are skipped, which also covers
			            			// the empty string produced when from_lots is empty.
			            			if (lotFields.length == 3){
			            				qtyFrom = Double.parseDouble(lotFields[1]);
			            				String fromBin = lotFields[2];
					            		for (int k = 0; k < toBins.length; k++){
				            				if(qtyFrom > 0){
				            					Fields = toBins[k].split(",");
				            					if (Fields.length == 2){
				            						qtyTo = qtyList.get(Fields[0]);
				            						// Bins already filled by earlier lots have zero left
				            						// and are passed over.
				            						if (qtyTo > 0){
				            							StructBinReplen l = new StructBinReplen();
				            							l.setStockid(StructBinReplen.getStockid());
				            					        l.setPart(StructBinReplen.getPart());
				            					        l.setFromBin(StructBinReplen.getFromBin());
				            					        l.setWines(StructBinReplen.getWines());
				            					        l.setUoi(StructBinReplen.getUoi());
				            					        l.setDp(StructBinReplen.getDp());
				            					        l.setDesc(StructBinReplen.getDesc());
				            					        // The line takes the smaller of what the lot still
				            					        // has and what the bin can hold.
				            					        if (qtyFrom >= qtyTo){
				            					        	l.setQty(qtyTo);
					            						} else {
					            							l.setQty(qtyFrom);
					            						}
				            					        l.setLot(lotFields[0]);
				            					        l.setToBin(Fields[0]);
				            					        
				            					        if (mConsolidateBins){
				            					        	boolean matchFound = false;
				            					        	int match = -1;
				            					        	for (int p = 0; p < BinTransfers.size(); p++){
				            					        		// Merging keys on to-bin and part only, so lots from
				            					        		// different bins of the group combine; the loop
				            					        		// keeps the last matching index.
				            					        		if (BinTransfers.get(p).getToBin().equals(l.getToBin()) && BinTransfers.get(p).getPart().equals(l.getPart())){
				            					        			matchFound = true;
				            					        			match = p;
				            					        		}
				            					        	}
				            					        	if (matchFound){
				            					        		BinTransfers.get(match).setQty(BinTransfers.get(match).getQty() + l.getQty());
				            					        		// Transfers records each contributing
				            					        		// "fromBin,lot,qty;" so the merged line still lists
				            					        		// its sources.
				            					        		BinTransfers.get(match).setTransfers(BinTransfers.get(match).getTransfers() + fromBin + "," + l.getLot() + "," + l.getQty() + ";");
				            					        	} else {
				            					        		l.setTransfers(l.getTransfers() + fromBin + "," + l.getLot() + "," + l.getQty() + ";");
				            					        		BinTransfers.add(l);
				            					        	}
				            					        } else {
				            					        	// Unmerged lines carry an empty transfers string;
				            					        	// the single lot and to-bin are on the line itself.
				            					        	l.setTransfers("");
				            					        	BinTransfers.add(l);
				            					        }
				            					        // Both counters drop by the allocated amount before
				            					        // the next to-bin is tried.
				            					        qtyFrom = qtyFrom - l.getQty();
				            					        qtyList.put(Fields[0], qtyTo - l.getQty());
				            						}
				            					}
				            				}
					            		}
					            		// Quantity that no to-bin can take still gets a line, with
					            		// an empty to-bin; when consolidating, these merge per
					            		// part under the empty to-bin.
					            		if (qtyFrom > 0){
					            			
				            				StructBinReplen l = new StructBinReplen();
				            				l.setStockid(StructBinReplen.getStockid());
				            		        l.setPart(StructBinReplen.getPart());
				            		        l.setFromBin(StructBinReplen.getFromBin());
				            		        l.setWines(StructBinReplen.getWines());
				            		        l.setUoi(StructBinReplen.getUoi());
				            		        l.setDp(StructBinReplen.getDp());
				            		        l.setDesc(StructBinReplen.getDesc());
				            		        l.setQty(qtyFrom);
				            		        l.setLot(lotFields[0]);
				            		        l.setToBin("");
				            		        if (mConsolidateBins){
				            		        	boolean matchFound = false;
				            		        	int match = -1;
				            		        	for (int p = 0; p < BinTransfers.size(); p++){
				            		        		if (BinTransfers.get(p).getToBin().equals(l.getToBin()) && BinTransfers.get(p).getPart().equals(l.getPart())){
				            		        			matchFound = true;
				            		        			match = p;
				            		        		}
				            		        	}
				            		        	if (matchFound){
				            		        		BinTransfers.get(match).setQty(BinTransfers.get(match).getQty() + l.getQty());
				            		        		BinTransfers.get(match).setTransfers(BinTransfers.get(match).getTransfers() + fromBin + "," + l.getLot() + "," + l.getQty() + ";");
				            		        	} else {
				            		        		l.setTransfers(l.getTransfers() + fromBin + "," + l.getLot() + "," + l.getQty() + ";");
				            		        		BinTransfers.add(l);
				            		        	}
				            		        } else {
				            		        	l.setTransfers("");
				            		        	BinTransfers.add(l);
				            		        }
					            		}
			            			}
				            	}
				            }				            
				        }
					}
				}
			}
			// Set true after parsing, whether or not the query ran.
			ClearBatch = true;
			// Sorting happens on the background thread before the list is handed to the adapter.
			SortBinTransfers();
			// Copied into finals so the UI runnable can read them.
			final boolean filtered = filterSearch;
			final String part = searchPart;
			runOnUiThread(new Runnable(){ 
				public void run() { 
			    	if (filtered){
			    		editPart.setText(part);
			    	}
					// A new adapter per load binds the freshly built list; mLoading is cleared
					// only here, after the list is visible.
					adapter = new StockBinReplenSummaryListItemAdapter(POPPutAwaySummary.this, R.layout.listview_bin_replen_summary_row, BinTransfers, BatchNo);
			    	lineList.setEmptyView(findViewById(R.id.empty_list_item));
			    	lineList.setAdapter(adapter);
			    	progressBar1.setVisibility(View.INVISIBLE);
			    	setEnabled(true);
			    	mLoading = false;
				} 
			}); 
		} 
	};

	private void SortBinTransfers(){
		
		Collections.sort(BinTransfers, new Comparator<StructBinReplen>() {
			@Override
			public int compare(StructBinReplen en1, StructBinReplen en2) {
	
				// Case-insensitive part first, then to-bin; an empty to-bin sorts before any named
				// one for the same part.
				int ret = en1.getPart().compareToIgnoreCase(en2.getPart());
				if (ret != 0){
					return ret;	
				} else {
					return en1.getToBin().compareToIgnoreCase(en2.getToBin());
				}
			}
	    });
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    private void openStockBinTransfer(StructBinReplen l) {
    	Intent intent;
		intent = new Intent(this, StockBinTransfer.class);
		intent.putExtra("mURL", mURL);
		intent.putExtra("mDSN", mDSN);
		// The company and depot sent are the stock ones, not the barcode ones.
		intent.putExtra("mCompany", mStockCompany);
		intent.putExtra("mDepot", mStockDepot);
		intent.putExtra("mUsernum", Common.getUsernum());
		// The whole line is passed, so StructBinReplen must be storable as an intent extra.
		intent.putExtra("transfer", l);
		intent.putExtra("Part", l.getPart());
    	// Request code 1; onActivityResult does nothing beyond the base call, and onResume reloads
    	// the list instead.
    	startActivityForResult(intent, 1);
    }
    
    private void getBatch(){
    	Intent intent = new Intent();
    	intent.putExtra("batch", BatchNo);
    	intent.putExtra("clear", ClearBatch);
    	setResult(RESULT_OK, intent);
    }

    private void GetBarcodeSettings(){
	  	Common.InterruptThread(barcodeSettingsThread);
		barcodeSettingsThread = new Thread(null, GetBarcodeSettings, "GetBarcodeSettings");
		barcodeSettingsThread.start();
	}
	private Runnable GetBarcodeSettings = new Runnable(){
		public void run(){
		  	mLoading = true;  	
		  	runOnUiThread(new Runnable(){ 
				public void run() { 
					progressBar1.setVisibility(View.VISIBLE); 
				} 
			});
		  	// Defaults are set before the query so that failures leave barcode lookups on the
		  	// stock company and depot.
		  	mBarcodeCompany = mStockCompany;
			mBarcodeDepot = mStockDepot;
			WebService WebService = new WebService();
		    String mResult = WebService.checkStatus(mURL, mDSN);
		    if (mResult.equals("0")){ 
		    	mBarcodeSettings = WebService.SyscontrolGetValue(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "Stock", 22);
				try {
		    		// The setting is read as "company,depot". A blank or 0 in either place keeps
		    		// the stock value, and a null or non-numeric setting is caught, logged and
		    		// leaves the defaults.
		    		String[] values = mBarcodeSettings.split(",");
					if (values.length > 0){
						if (!values[0].equals("")){
							mBarcodeCompany = Integer.valueOf(values[0]);
							if (mBarcodeCompany == 0){
								mBarcodeCompany = mStockCompany;
							}
						}
						if ((values.length > 1) && !values[1].equals("")){
							mBarcodeDepot = values[1].trim();
							if (mBarcodeDepot.equals("0")){
								mBarcodeDepot = mStockDepot;
							}
						}
					}
				} catch (Exception e) {
					Common.WriteLog(e, null);
				}
		    }
			runOnUiThread(new Runnable(){ 
				public void run() { 
					// The spinner and mLoading are left alone while the list thread is still
					// running, so this thread does not end that load's busy state.
					if (listThread == null || !listThread.isAlive()){
						progressBar1.setVisibility(View.INVISIBLE); 
						mLoading = false;
					}
				}
			});
		}
	};
	
	@Override
	public void onBackPressed() {
		// The back key is ignored, so the screen can only be left through the Up button, which
		// also sets the result.
		return;
	}
    
}
