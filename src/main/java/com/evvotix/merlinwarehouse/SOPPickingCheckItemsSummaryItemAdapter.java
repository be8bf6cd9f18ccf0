/*
 * Shows, for each sales order line, the part, a total quantity, a picked quantity and a
 * description in the check items summary. Both quantities are converted through Common.setQty and
 * formatted to the line's own decimal places. Views are recycled through convertView, and every
 * field is rewritten on each bind.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

public class SOPPickingCheckItemsSummaryItemAdapter  extends ArrayAdapter<StructSopdet>
{
	int resource;
	DecimalFormat df;
	
	private Database db;
	
	public SOPPickingCheckItemsSummaryItemAdapter(Context context, int resource, List<StructSopdet> items)
	{
		super(context, resource, items);
		this.resource = resource;
		
		// A Database is built on the adapter's context when it is constructed. getView never reads
		// it.
		db = new Database(getContext());
		
	
	}
	
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		StructSopdet summaryitem = getItem(position);
		TextView txt_part, txt_checked, txt_picked, txt_desc;
		LinearLayout layout;
		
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
		
		txt_part = (TextView)layout.findViewById(R.id.txt_part);
		txt_checked = (TextView)layout.findViewById(R.id.txt_checked);
		txt_picked = (TextView)layout.findViewById(R.id.txt_picked);
		txt_desc = (TextView)layout.findViewById(R.id.txt_desc);
		
		txt_part.setText(summaryitem.getPart());
		
		//Get specific decimal places
		String dp = "";
		// The pattern gets dp zeros after the point. Dp 3 gives "#0.000", so 2 shows as "2.000".
		// Zero or negative dp gives "#0", a whole number.
		if(summaryitem.getDp() > 0)
		{
			dp = "#0.";
			for (int i=0; i < summaryitem.getDp(); i++)
				dp = dp + "0";
		}
		else
			dp = "#0";
			
		df = new DecimalFormat(dp);
		// The checked column shows getTotalQty, while the picked column below shows getQtyPick.
		// Both go through the same unit conversion and formatter.
		txt_checked.setText(String.valueOf(df.format(Common.setQty(summaryitem.getTotalQty(), summaryitem.getWines(), summaryitem.getUoi(), summaryitem.getDp()))));
		txt_picked.setText(String.valueOf(df.format(Common.setQty(summaryitem.getQtyPick(), summaryitem.getWines(), summaryitem.getUoi(), summaryitem.getDp()))));
		txt_desc.setText(summaryitem.getDesc());
		
		return layout;
	}
}
