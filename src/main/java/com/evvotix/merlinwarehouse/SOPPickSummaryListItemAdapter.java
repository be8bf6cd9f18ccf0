/*
 * Renders one row per sales order line in the pick summary list. It colours the row by completion
 * and allocation state, and formats quantities to each line's decimal places through
 * Common.setQty. It also shows or hides optional sections such as the MPN, due date, customer,
 * route, location, sales bin and skip reason, using flags fixed at construction. Because rows are
 * recycled, every optional section has its visibility set on both branches, so a reused view never
 * keeps a previous line's state.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class SOPPickSummaryListItemAdapter extends ArrayAdapter<StructSopdet>
{
	private String mURL, mDSN;
	int resource;
	DecimalFormat df;
	private int mWMSBatch;
	private boolean mShowMPN = false;
	private boolean mShowDueDate = false;
	private boolean mShowForced = false;
	private boolean mShowPartPicked = false;
	private boolean mShowCustomer = false;
	private boolean mShowLocation = false;
	private String maxDueDate = "";
	private boolean mFlagLineComplete = false;
	private boolean mShowRouteName = false;
	private boolean mConsolidated = false;
	/**
	 * Maps a stock id to a sales-bin quantity. It may be null, which simply hides the sales bin
	 * section.
	 */
	private HashMap<Integer, Double> mSalesBinQtys = new HashMap<Integer, Double>();
	private Database db;
	private StructProfile Profile;
	
	public SOPPickSummaryListItemAdapter(Context context, int resource, List<StructSopdet> items, int wmsbatch, boolean showmpn, boolean showduedate, boolean showforced, boolean showpartpicked, boolean showcustomer, String maxduedate, boolean flaglinecomplete, boolean showroutename, HashMap<Integer, Double> salesbinqtys, boolean showlocation, boolean consolidated)
	{
		super(context, resource, items);
		this.resource = resource;
		
		// Builds a Database on the adapter's context and reads the current profile once, when the
		// adapter is constructed.
		db = new Database(getContext());
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();
		
		mWMSBatch = wmsbatch;
		mShowMPN = showmpn;
		mShowDueDate = showduedate;
		mShowForced = showforced;
		mShowPartPicked = showpartpicked;
		mShowCustomer = showcustomer;
		maxDueDate = maxduedate;
		mFlagLineComplete = flaglinecomplete;
		mShowRouteName = showroutename;
		mSalesBinQtys = salesbinqtys;
		mShowLocation = showlocation;
		mConsolidated = consolidated;
	}
	
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		StructSopdet summaryitem = getItem(position);
		TextView txt_order, txt_bin, txt_part, txt_qty, txt_picked, txt_available, txt_desc, txt_mpn, txt_line_message, txt_bin1, txt_picked1, txt_order1, txt_part1, txt_qty1, txt_available1, txt_due_date, txt_flags, txt_account, txt_customer, txt_sales_bin, txt_skip_reason, txt_route, txt_location;
		LinearLayout layout, layout_mpn, layout_message, layout_customer, layout_due_date, layout_route, layout_sales_bin, layout_skip_reason, layout_location;
		
		if (convertView == null)
		{
			layout = new LinearLayout(getContext()); //For single item
			LayoutInflater vi;
		    vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    vi.inflate(resource, layout, true);
		}
		else
		{
			layout = (LinearLayout) convertView;
		}
		
		txt_order = (TextView)layout.findViewById(R.id.txt_order);
		txt_bin = (TextView)layout.findViewById(R.id.txt_bin);
		txt_part = (TextView)layout.findViewById(R.id.txt_part);
		txt_qty = (TextView)layout.findViewById(R.id.txt_qty);
		txt_picked = (TextView)layout.findViewById(R.id.txt_picked);
		txt_available = (TextView)layout.findViewById(R.id.txt_available);
		txt_desc = (TextView)layout.findViewById(R.id.txt_desc1);
		layout_mpn = (LinearLayout)layout.findViewById(R.id.layout_mpn);
		txt_mpn = (TextView)layout.findViewById(R.id.txt_mpn);
		layout_due_date = (LinearLayout)layout.findViewById(R.id.layout_due_date);
		txt_due_date = (TextView)layout.findViewById(R.id.txt_due_date);
		
		txt_bin1 = (TextView)layout.findViewById(R.id.txt_bin1);
		txt_picked1 = (TextView)layout.findViewById(R.id.txt_picked1);
		txt_order1 = (TextView)layout.findViewById(R.id.txt_order1);
		txt_part1 = (TextView)layout.findViewById(R.id.txt_part1);
		txt_qty1 = (TextView)layout.findViewById(R.id.txt_qty1);
		txt_available1 = (TextView)layout.findViewById(R.id.txt_available1);
		layout_message = (LinearLayout)layout.findViewById(R.id.layout_message);
		txt_line_message = (TextView)layout.findViewById(R.id.txt_line_message);
		txt_flags = (TextView)layout.findViewById(R.id.txt_flags);
		txt_account = (TextView)layout.findViewById(R.id.txt_account);
		txt_customer = (TextView)layout.findViewById(R.id.txt_name);
		layout_customer = (LinearLayout)layout.findViewById(R.id.layout_customer);
		layout_route = (LinearLayout)layout.findViewById(R.id.layout_route);
		txt_route = (TextView)layout.findViewById(R.id.txt_route);
		layout_sales_bin = (LinearLayout)layout.findViewById(R.id.layout_sales_bin);
		txt_sales_bin = (TextView)layout.findViewById(R.id.txt_sales_bin);
		layout_location = (LinearLayout)layout.findViewById(R.id.layout_location);
		txt_location = (TextView)layout.findViewById(R.id.txt_location);
		layout_skip_reason = (LinearLayout)layout.findViewById(R.id.layout_skip_reason);
		txt_skip_reason = (TextView)layout.findViewById(R.id.txt_skip_reason);
		// Skip reason text is always blue, whatever colour the rest of the row gets below.
		txt_skip_reason.setTextColor(-16776961);
		
		//Choose color
		int color = 0;
		// The first matching rule wins. With line-complete highlighting on and the line flagged
		// complete, the row is orange even if it is part-picked. Otherwise, a fixed line with qty
		// 5 and picked 3 is blue. Qty 5 and picked 5 with at most one allocation id is grey. Qty 5
		// and picked 5 with two allocation ids is red, as is an unfixed line with qty 5 and picked
		// 3.
		if(mFlagLineComplete && summaryitem.getFlagLineComplete() == 1)
			color = Color.parseColor("#FFA500");
		else if(summaryitem.getFlagFixed() == 1 && !summaryitem.getQty().equals(summaryitem.getTotalQtyPick()))
			color = -16776961;  //Blue
		else if (summaryitem.getQty().equals(summaryitem.getTotalQtyPick()) && summaryitem.getSopalocids().size() <= 1)
			color = -12303292;  //Grey
		else
			color = -65536; //Red
		
		//Set color
		txt_order.setTextColor(color);
		txt_bin.setTextColor(color);
		txt_part.setTextColor(color);
		txt_qty.setTextColor(color);
		txt_picked.setTextColor(color);
		txt_available.setTextColor(color);
		txt_desc.setTextColor(color);
		txt_mpn.setTextColor(color);
		txt_line_message.setTextColor(color);
		txt_due_date.setTextColor(color);
		txt_flags.setTextColor(color);
		txt_account.setTextColor(color);
		txt_customer.setTextColor(color);
		txt_route.setTextColor(color);
		txt_sales_bin.setTextColor(color);
		txt_location.setTextColor(color);
		
		//Bind
		txt_order.setText(summaryitem.getSalesOrder());
		// mConsolidated is fixed for the adapter's life, so the order number never needs to be
		// made visible again on recycled rows.
		if(mConsolidated)
			txt_order.setVisibility(View.GONE);
		txt_part.setText(summaryitem.getPart());
		// For NSU-flagged lines, the bin comes from the order line itself rather than from the
		// allocation.
		if(summaryitem.getFlagNSU() == 1)
			txt_bin.setText(summaryitem.getSopdetBin());
		else
			txt_bin.setText(summaryitem.getBin());
		txt_location.setText(summaryitem.getLocation());
		if(mShowLocation)
			layout_location.setVisibility(View.VISIBLE);
		else
			layout_location.setVisibility(View.GONE);
		
		//Get specific decimal places
		String dp = "";
		// Builds a pattern with exactly dp decimals. For example, dp 2 gives "#0.00", so 1.5 shows
		// as "1.50". Dp 0 or less gives "#0", which rounds to whole numbers.
		if(summaryitem.getDp() > 0)
		{
			dp = "#0.";
			for (int i=0; i < summaryitem.getDp(); i++)
				dp = dp + "0";
		}
		else
			dp = "#0";
			
		df = new DecimalFormat(dp);
	
		//Sales bin
		if(!summaryitem.getQty().equals(summaryitem.getTotalQtyPick()) && mSalesBinQtys != null && mSalesBinQtys.containsKey(summaryitem.getStockid())
			&& mSalesBinQtys.get(summaryitem.getStockid()) > 0 )
		{
			layout_sales_bin.setVisibility(View.VISIBLE);
			txt_sales_bin.setText("SALES Qty: " + df.format(Common.setQty(mSalesBinQtys.get(summaryitem.getStockid()), summaryitem.getWines(), summaryitem.getUoi(), summaryitem.getDp())));
		}
		else
			layout_sales_bin.setVisibility(View.GONE);
		
		//Qty
		txt_qty.setText(String.valueOf(df.format(Common.setQty(summaryitem.getQty(), summaryitem.getWines(), summaryitem.getUoi(), summaryitem.getDp()))));
		txt_picked.setText(String.valueOf(df.format(Common.setQty(summaryitem.getTotalQtyPick(), summaryitem.getWines(), summaryitem.getUoi(), summaryitem.getDp()))));
		//For additional allocation
		String bins = "";
		// Each extra pick bin goes on its own line, with a trailing newline. A null or empty list
		// leaves bins as "", which hides the column.
		if(summaryitem.getPickBins() != null)
		{
			for(String bin: summaryitem.getPickBins())
				bins = bins + bin + "\n";
		}
		
		if(bins.equals(""))
		{
			txt_bin1.setVisibility(View.GONE);
			txt_order1.setVisibility(View.GONE);
			txt_part1.setVisibility(View.GONE);
			txt_available1.setVisibility(View.GONE);
			txt_qty1.setVisibility(View.GONE);
		}
		else
		{
			//Set values
			txt_bin1.setVisibility(View.VISIBLE);
			txt_bin1.setText(bins);
			txt_bin1.setTextColor(-16711936);
			// INVISIBLE keeps these views' space in the layout, unlike GONE, which removes it.
			txt_order1.setVisibility(View.INVISIBLE);
			txt_part1.setVisibility(View.INVISIBLE);
			txt_available1.setVisibility(View.INVISIBLE);
			txt_qty1.setVisibility(View.INVISIBLE);
		}
		
		String qtys = "";
		if(summaryitem.getPickQtys() != null)
		{
			for(Double qtypick: summaryitem.getPickQtys())
				qtys = qtys + df.format(Common.setQty(qtypick, summaryitem.getWines(), summaryitem.getUoi(), summaryitem.getDp())) + "\n";
		}
		
		// This block runs after the bins block and sets the same four shared views. Its result
		// therefore wins: with bins present but no pick quantities, order1, part1, available1 and
		// qty1 end up GONE.
		if(qtys.equals(""))
		{
			txt_picked1.setVisibility(View.GONE);
			txt_order1.setVisibility(View.GONE);
			txt_part1.setVisibility(View.GONE);
			txt_available1.setVisibility(View.GONE);
			txt_qty1.setVisibility(View.GONE);
		}
		else
		{
			//Set values
			txt_picked1.setVisibility(View.VISIBLE);
			txt_picked1.setText(qtys);
			txt_picked1.setTextColor(-16711936);
			txt_order1.setVisibility(View.INVISIBLE);
			txt_part1.setVisibility(View.INVISIBLE);
			txt_available1.setVisibility(View.INVISIBLE);
			txt_qty1.setVisibility(View.INVISIBLE);
		}
	
		txt_desc.setText(summaryitem.getDesc());
		
		if(!summaryitem.getMPN().equals("") && mShowMPN)
		{
			layout_mpn.setVisibility(View.VISIBLE);
			txt_mpn.setText(summaryitem.getMPN());
		}
		else
			layout_mpn.setVisibility(View.GONE);
			
		if(mShowDueDate && !mConsolidated)
		{
			layout_due_date.setVisibility(View.VISIBLE);
			txt_due_date.setText("Due: " + summaryitem.getDateDue());
			// With no maximum due date, the due date keeps the row colour set above.
			if(!maxDueDate.equals(""))
			{
				try
				{
					// Both dates are parsed as dd/MM/yyyy. A due date later than the maximum turns
					// blue, and a parse failure falls back to grey.
					if(new SimpleDateFormat("dd/MM/yyyy").parse(summaryitem.getDateDue()).compareTo(new SimpleDateFormat("dd/MM/yyyy").parse(maxDueDate)) > 0)
						txt_due_date.setTextColor(-16776961);
					else
						txt_due_date.setTextColor(-12303292); //Grey color
				}
				catch(Exception exd)
				{
					txt_due_date.setTextColor(-12303292); //Grey color
				}
			}
		}
		else
			layout_due_date.setVisibility(View.GONE);
		
		if(!summaryitem.getLineMessage().equals("") && !mConsolidated)
		{
			layout_message.setVisibility(View.VISIBLE);
			txt_line_message.setText(summaryitem.getLineMessage());
		}
		else
			layout_message.setVisibility(View.GONE);
		
		if(mShowCustomer && !mConsolidated)
		{
			layout_customer.setVisibility(View.VISIBLE);
			txt_account.setText(summaryitem.getDelAccount());
			txt_customer.setText(summaryitem.getDelName());
		}
		else
			layout_customer.setVisibility(View.GONE);
		
		// The asterisk marks a line with available stock in its prime bin, when
		// getAvailablePrimeBin is 1.
		if(summaryitem.getAvailablePrimeBin() == 1)
			txt_available.setText("*");
		else
			txt_available.setText("");
		
		// Letters are appended in a fixed order. A line that is part-picked, forced negative and
		// NSU shows "PFN".
		String flags = "";
		if(mShowPartPicked && !summaryitem.getTotalQty().equals(summaryitem.getQtyOS()))
			flags = "P";
		// "F" appears only when forced display is on and the line's negative flag is 1. "N" below
		// does not depend on any display setting.
		if(mShowForced && summaryitem.getFlagNegative() == 1)
			flags = flags + "F";
			
		if(summaryitem.getFlagNSU() == 1)
			flags = flags + "N";
			
		txt_flags.setText(flags);
		
		if(mShowRouteName && !summaryitem.getRouteName().equals(""))
		{
			layout_route.setVisibility(View.VISIBLE);
			txt_route.setText(summaryitem.getRouteName());
		}
		else
			layout_route.setVisibility(View.GONE);
		
		//Skip reason
		if(!summaryitem.getSkipReason().equals("") && !summaryitem.getQty().equals(summaryitem.getTotalQtyPick()))
		{
			layout_skip_reason.setVisibility(View.VISIBLE);
			txt_skip_reason.setText("** " + summaryitem.getSkipReason() + " **"); 
		}
		else
			layout_skip_reason.setVisibility(View.GONE);
		
		
		
		return layout;
	}
}
