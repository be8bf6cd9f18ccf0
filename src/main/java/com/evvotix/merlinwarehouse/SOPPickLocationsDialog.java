/*
 * Shows, for one sales order or a set of orders, each pick location with its allocation line count
 * and picked count, and can clear bit 8 of the order header's hht_flag. newInstance stores its
 * inputs in static fields, and onCreateDialog builds the view and starts a background thread that
 * runs LoadList. LoadList queries through WebService, fills StructSopdet, and then on the UI
 * thread shows or hides the despatch option and binds the list. Pressing OK with the checkbox
 * ticked may start SetHHTFlag on another thread, which updates the header and can reload the
 * caller's order list. Because the settings are static, the latest newInstance call applies to
 * every instance.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPPickLocationsDialog extends DialogFragment {
	
	/**
	 * The arguments Bundle is left empty, so these statics are the only copy of the settings, and
	 * they are shared by all instances.
	 */
	static String mURL;
	static String mDSN;
	static int Sopheadid;
    static boolean mHoldDespatch;
	static boolean mFromList;  //Whether the dialog was caled from the the sales order list (instead of the details)
    static String mSalesOrders;  //When called from the list the contains the sales orders: -1, 234, 403 etc
    static boolean mFromSummary;  //Whether the dialog was caled from the the sales order delivery summary
    static boolean mAllowDespatchChecked;  //Value of the allow despatch checkbox
	
	Context mContext;
	AlertDialog dialog;
	ProgressBar progressBar1;
	/**
	 * Holds one entry per location row: setBin holds the location name, setDp the line count and
	 * setUoi the picked count. Each load replaces the list, and LoadList() binds it on the UI
	 * thread.
	 */
	ArrayList<StructSopdet> StructSopdet;
	Thread loaderThread;
	LinearLayout layoutDespatch;
	CheckBox checkAllowDespatch;
	TextView txtSalesOrder;
	/**
	 * Holds the sales_order of the last row read, with "+" appended when several orders are
	 * aggregated.
	 */
	String mSalesOrder = "";
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// The runnables cast this context to Activity, and the OK handler casts it to
    	// SOPPickSummary or SOPPickSelectOrders according to the flags, so the host must be of the
    	// matching type.
    	mContext = activity;
    }

    static SOPPickLocationsDialog newInstance(
    		String URL,
    		String DSN,
    		int sopheadid,
    		boolean holddespatch,
    		boolean fromlist,
    		String salesorders,
            boolean fromsummary,
            boolean allowdespatch) {
    	
        SOPPickLocationsDialog frag = new SOPPickLocationsDialog();
        mURL = URL;
        mDSN = DSN;
        Sopheadid = sopheadid;
        mHoldDespatch = holddespatch;
        mFromList = fromlist;
        mSalesOrders = salesorders;
        mFromSummary = fromsummary;
        mAllowDespatchChecked = allowdespatch;
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
 
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.activity_sop_locations, null);
		
		builder.setTitle("");
		builder.setCancelable(false);
		// Add the buttons
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
				dialog.cancel();
				
				// From the summary, the checkbox value is stored on the caller whether or not it
				// is ticked. The other actions below run only when it is ticked.
				if (mFromSummary) { ((SOPPickSummary)mContext).mAllowDespatch = checkAllowDespatch.isChecked(); }  //As we are not setting the HHT flag when called from the summary the value needs to be stored

				if (checkAllowDespatch.isChecked()) {
					
					// When not from the summary, the flag is cleared on a background thread, and
					// that thread reloads the list afterwards. From the summary and the list, the
					// list is reloaded at once.
					if (!mFromSummary) { SetHHTFlag(); } else if (mFromList) { ((SOPPickSelectOrders)mContext).ListThread(); }
				}
			}
		});
		
		// The button labelled Cancel only closes the dialog, with no other effect.
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.setView(view);
		
		progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
		layoutDespatch = (LinearLayout) view.findViewById(R.id.layout_despatch);
		checkAllowDespatch = (CheckBox) view.findViewById(R.id.checkBox_allow_despatch);
        txtSalesOrder = (TextView) view.findViewById(R.id.txt_sales_order);
		
		checkAllowDespatch.setChecked(mAllowDespatchChecked);
		
		// The load starts before the dialog exists; LoadList() later looks up listView1 through
		// the dialog field, which onStart assigns.
		ListThread();
		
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
	
	private SOPLocationsListItemAdapter listAdapter;
	private Runnable LoadList = new Runnable() {
	    @Override
	    public void run() { 
	    	
	    	((Activity) mContext).runOnUiThread(new Runnable() {

                @Override
              	public void run() {
            		progressBar1.setVisibility(View.VISIBLE);
              		
              	}
            });
	    	
	    	WebService ws = new WebService();
	    	String SQL;
	    	SQL = "";
	    	// Returns one row per location with the highest sales_order, the location name or '',
	    	// the number of distinct allocation ids as lines, and the number of allocations with a
	    	// non-zero qty_pick2 as picked.
	    	SQL += "SELECT MAX(sopdet.sales_order) AS sales_order, COALESCE(MAX(location.name), '') as location, COUNT(DISTINCT(sopalocid)) AS lines, SUM(CASE WHEN sopaloc.qty_pick2 <> 0 THEN 1 ELSE 0 END) AS picked ";
            SQL += "FROM sopaloc ";
            SQL += "INNER JOIN sopdet ON sopaloc.sopdetid=sopdet.sopdetid ";
            // Uses sopdet.bin when flag_nsu is 1 or the allocation bin is blank, and the
            // allocation bin otherwise. Matching is also on company and depot, and rows with no
            // bin or location fall into location 0 with name ''.
            SQL += "LEFT OUTER JOIN bins ON CASE WHEN (sopdet.flag_nsu = 1 OR COALESCE(sopaloc.bin, '') = '') THEN sopdet.bin ELSE sopaloc.bin END = bins.bin AND sopaloc.company = bins.company AND sopaloc.depot = bins.depot  ";
            SQL += "LEFT OUTER JOIN location ON bins.locationid = location.locationid ";
			// The list of orders is used only when Sopheadid is 0 and the list is non-empty. For
			// example, Sopheadid 0 with an empty list filters on sopheadid = 0.
			if (Sopheadid == 0 && !mSalesOrders.equals("")) {
	            SQL += "WHERE sopdet.sales_order IN (" + numericList(mSalesOrders) + ") ";
				SQL += "AND sopdet.company = " + Common.DBInt(Common.getCompany());
			} else {
	            SQL += "WHERE sopdet.sopheadid = " + Sopheadid;				
			}
            SQL += " AND sopaloc.flag_delete=0 AND sopdet.flag_direct='N' ";
            // Keeps lines with link 'B' only when flag_kit is 1, lines with link 'C' only when
            // flag_kit is 2, and every line with any other link.
            SQL += "AND ((sopdet.flag_kit = 1 AND sopdet.order_line_link = 'B') OR (sopdet.flag_kit = 2 AND sopdet.order_line_link = 'C') OR sopdet.order_line_link NOT IN ('B','C')) ";
            SQL += "AND (sopaloc.qty_pick1 <> 0 OR sopaloc.qty_pick2 <> 0) ";
	        // With Sopheadid 0, all orders collapse into one group per location; otherwise rows
	        // are grouped per order and location.
	        SQL += "GROUP BY CASE WHEN " + Sopheadid + " = 0 THEN '1' ELSE sopdet.sales_order END, COALESCE(bins.locationid, 0)";
	    	
	    	StructSopdet = new ArrayList<StructSopdet>();
	    	StructSopdet little;
	    	NodeList nodes;
	    	Element e;
	    	Node n;
	    	String Status = "";
	    	int pickLines = 0;
	    	int fullyPickedLines = 0;
	    	
	    	// The query runs only when checkStatus returns "0". Otherwise the list stays empty,
	    	// but the UI update below still runs.
	    	Status = ws.checkStatus(mURL, mDSN);
	    	if (Status.equals("0")) {
	    		
	    		nodes = ws.runSQL(mURL, mDSN, SQL);
	    	
		    	for (int i = 0; i < nodes.getLength(); i++) {
		    		n = nodes.item(i);
			    	// Create a new object for each record
					if(n.getNodeType() == Node.ELEMENT_NODE){
						//Get the current element
						e = (Element)n;
						
						little = new StructSopdet();
						little.setBin(ws.GetNode(e,  "location"));
		                little.setDp(Common.ToInteger(ws.GetNode(e,  "lines")));
		                little.setUoi(Common.ToInteger(ws.GetNode(e,  "picked")));
						
						StructSopdet.add(little);

                        mSalesOrder = ws.GetNode(e, "sales_order");

	                    if (Sopheadid == 0) { mSalesOrder = mSalesOrder + "+"; }  //Several sales orders are aggregated when no single order is given
								                    	
                    	// fullyPickedLines counts location rows with at least one picked
                    	// allocation, not rows where every allocation is picked.
                    	pickLines += 1;
                        if (little.getUoi() > 0) {
							fullyPickedLines += 1;
                        }
		    		}
		    	}
	    	}
			
			// Example: rows with picked counts 2, 0 and 1 give pickLines 3 and fullyPickedLines 2,
			// so the option shows when mHoldDespatch is set. If every row or no row has picks, it
			// stays hidden.
			final boolean showdespatch = mHoldDespatch && pickLines - fullyPickedLines > 0 && fullyPickedLines > 0 && pickLines > 1;
	    	
	    	if (mContext != null) {
		    	((Activity) mContext).runOnUiThread(new Runnable() {

	                @Override
	              	public void run() {
	                	
		            	if (showdespatch) {
		            		
		            		layoutDespatch.setVisibility(View.VISIBLE);
		            		
		            	} else {
		            		
		            		layoutDespatch.setVisibility(View.GONE);
		            		
		            	}
                        txtSalesOrder.setText(mSalesOrder);
	                	
			    		LoadList();
	                	progressBar1.setVisibility(View.INVISIBLE);

	              	}
	            });
	    	}
	    }
	};
	
	private void ListThread() {
		Thread thread =  new Thread(null, LoadList, "Listen");
		thread.start();
	}

	/**
	 * Keeps only the entries that parse as long values, so the IN list holds nothing but numbers.
	 * For example, " 234, abc,403" gives "234, 403", and an input with no valid entries gives
	 * "-1".
	 */
	private static String numericList(String values) {
		StringBuilder sb = new StringBuilder();
		for (String part : values.split(",")) {
			try {
				long value = Long.parseLong(part.trim());
				if (sb.length() > 0) { sb.append(", "); }
				sb.append(value);
			} catch (NumberFormatException ex) {
				// Entries that are not whole numbers are left out of the list
			}
		}
		return sb.length() > 0 ? sb.toString() : "-1";
	}

	
	/**
	 * Must run on the UI thread after onStart, because it reads the dialog field.
	 */
	private void LoadList() {

		listAdapter = new SOPLocationsListItemAdapter(mContext, R.layout.listview_sop_location_row, StructSopdet);
        ListView list = (ListView) dialog.findViewById(R.id.listView1);
        list.setAdapter(listAdapter);
	}
	
	private Runnable SetHHTFlag = new Runnable() {
   	    @Override
    	public void run() { 
	    	
	    	((Activity) mContext).runOnUiThread(new Runnable() {

                @Override
              	public void run() {
            		progressBar1.setVisibility(View.VISIBLE);
              		
              	}
            });
	    	
    		String SQL;
    		SQL = "";
    		SQL += "SELECT 0 AS tmp; ";
    		// Subtracts 8 only when bit 8 is set, so 12 becomes 4 and 4 stays 4. The result nodes
    		// are not read.
    		SQL += "UPDATE sophead SET hht_flag = CASE WHEN (hht_flag & 8) = 8 THEN hht_flag - 8 ELSE hht_flag END WHERE sopheadid = " + Sopheadid + "; ";
    		SQL += "SELECT 0 AS tmp;";
    		
    		String Status = "";
    		
    		WebService ws = new WebService();
    		
    		Status = ws.checkStatus(mURL, mDSN);
    		
	    	// If the status check fails, the update is skipped, but the progress bar is still
	    	// hidden and the list is still reloaded.
	    	if (Status.equals("0")) {
	    		
	    		NodeList nodes = ws.runSQL(mURL, mDSN, SQL); 
	    		
	    	}
	    	
	    	if (mContext != null) {
		    	((Activity) mContext).runOnUiThread(new Runnable() {

	                @Override
	              	public void run() {
		    		
		    			progressBar1.setVisibility(View.INVISIBLE);
		    			if (mFromList) { ((SOPPickSelectOrders)mContext).ListThread(); }  //Reload the order list once the flag update has finished
	                	
	              	}
	            });
	    	}
	    }
	};
	
	private void SetHHTFlag() {
		Thread thread =  new Thread(null, SetHHTFlag, "Listen");
		thread.start();
	}
}
