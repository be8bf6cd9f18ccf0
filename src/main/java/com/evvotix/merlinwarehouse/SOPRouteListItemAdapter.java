/*
 * Array adapter for route-list rows, showing a package's sales order, bin, original sequence and a
 * package count. In load-by-bin mode the count is the number of entries in the loaded list that
 * share the row's order and bin, shown against the order-bin total. Otherwise the row shows the
 * order count and hides the bin.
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

public class SOPRouteListItemAdapter extends ArrayAdapter<StructPackage> {

	/**
	 * Static, so every instance counts against the list given to the most recently built adapter.
	 */
	static List<StructPackage> Loaded;
	DecimalFormat df;
	Context mContext;
	Database db;
	boolean ShowCounted;
	int mMethod, resource;
	boolean mLoadByBin;
	
	public SOPRouteListItemAdapter(Context context, int resource, List<StructPackage> items, List<StructPackage> loaded, boolean LoadByBin) {
		super(context, resource, items);
		this.resource = resource;
		mContext = context;
		Loaded = loaded;
		mLoadByBin = LoadByBin;

		db = new Database(mContext);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout sopRouteItem;
		
		final StructPackage item = getItem(position);
        
        // A new row wraps the inflated layout in a new LinearLayout; a recycled row is cast back
        // to that wrapper.
        if (convertView == null) {
        	sopRouteItem = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater factory;
            factory = (LayoutInflater)getContext().getSystemService(inflater);
            factory.inflate(resource, sopRouteItem, true);
        } else {
        	sopRouteItem = (LinearLayout)convertView;
        }
 
        TextView txtOrder = (TextView)sopRouteItem.findViewById(R.id.txt_order);
        TextView txtBin = (TextView)sopRouteItem.findViewById(R.id.txt_bin);
        TextView txtSequence = (TextView)sopRouteItem.findViewById(R.id.txt_sequence);
        TextView txtPackages = (TextView)sopRouteItem.findViewById(R.id.txt_packages);
        
        if (mLoadByBin) {
        	txtBin.setVisibility(View.VISIBLE);
        	// Scans the whole loaded list for each row; for example, two loaded packages for order
        	// A in bin B1, with an order-bin count of 5, show as 2 / 5.
        	int count = 0;
        	for (int x=0; x<Loaded.size(); x++) {
        		if (Loaded.get(x).getSalesOrder().equals(item.getSalesOrder()) && Loaded.get(x).getBin().equals(item.getBin())) {
        			count++;
        		}
        	}
        	txtPackages.setText(String.valueOf(count) + " / " + String.valueOf(item.getOrderBinCount()));
        } else {
        	// Hiding the bin also collapses its space, and the count falls back to the order's
        	// package count.
        	txtBin.setVisibility(View.GONE);
        	txtPackages.setText(String.valueOf(item.getOrderCount()));
        }

        txtOrder.setText(item.getSalesOrder());
        txtBin.setText(item.getBin());
        txtSequence.setText(String.valueOf(item.getOrigSequence()));
       
        LinearLayout whLayout = (LinearLayout)sopRouteItem.findViewById(R.id.layout_sop_route_list_row);
        
        return sopRouteItem;
	}
	
}
