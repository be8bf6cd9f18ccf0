/*
 * Array adapter for order detail lines, showing part, description and picked quantity. When a
 * location id above zero is given, lines whose package type equals it are shown in blue and all
 * other lines in dark grey; with zero or less, every line is dark grey. The colours are set on
 * every call, so a recycled row never keeps an earlier row's colour.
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
import java.util.List;

public class SOPRouteListOrderDetailsItemAdapter extends ArrayAdapter<StructSopdet> {

	DecimalFormat df;
	Context mContext;
	Database db;
	int resource;
	/**
	 * Compared with each line's package type; zero or a negative value turns highlighting off.
	 */
	int mLocationid;
	
	public SOPRouteListOrderDetailsItemAdapter(Context context, int resource, List<StructSopdet> items, int Locationid) {
		super(context, resource, items);
		this.resource = resource;
		mContext = context;
		mLocationid = Locationid;

		db = new Database(mContext);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout sopRouteOrderDetailsItem;
		
		final StructSopdet item = getItem(position);
        
        // A new row wraps the inflated layout in a new LinearLayout; a recycled row is cast back
        // to that wrapper.
        if (convertView == null) {
        	sopRouteOrderDetailsItem = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater factory;
            factory = (LayoutInflater)getContext().getSystemService(inflater);
            factory.inflate(resource, sopRouteOrderDetailsItem, true);
        } else {
        	sopRouteOrderDetailsItem = (LinearLayout)convertView;
        }
 
        TextView txtPart = (TextView)sopRouteOrderDetailsItem.findViewById(R.id.txt_part);
        TextView txtDesc = (TextView)sopRouteOrderDetailsItem.findViewById(R.id.txt_desc);
        TextView txtQtyPicked = (TextView)sopRouteOrderDetailsItem.findViewById(R.id.txt_qty_picked);
        
        txtPart.setText(item.getPart());
        txtDesc.setText(item.getDesc());
        // The picked quantity goes through String.valueOf, so it uses its type's default text form
        // with no DecimalFormat applied.
        txtQtyPicked.setText(String.valueOf(item.getQtyPick()));
       
        if (mLocationid > 0) {
	        // For example, with location 7, a line whose package type is 7 is shown in blue and a
	        // line whose type is 3 is shown in dark grey.
	        if (item.getPackageType() == mLocationid) {
	        	txtPart.setTextColor(Color.BLUE);
	        	txtDesc.setTextColor(Color.BLUE);
	        	txtQtyPicked.setTextColor(Color.BLUE);
	        } else {
	        	txtPart.setTextColor(Color.DKGRAY);
	        	txtDesc.setTextColor(Color.DKGRAY);
	        	txtQtyPicked.setTextColor(Color.DKGRAY);
	        }
        } else {
        	txtPart.setTextColor(Color.DKGRAY);
        	txtDesc.setTextColor(Color.DKGRAY);
        	txtQtyPicked.setTextColor(Color.DKGRAY);
        }
        
        LinearLayout whLayout = (LinearLayout)sopRouteOrderDetailsItem.findViewById(R.id.layout_sop_route_order_details_list_row);
        
        return sopRouteOrderDetailsItem;
	}
	
}
