/*
 * Renders packages for a move screen, showing reference, bin route, bin and sales order on each
 * row. The order column shows only in by-route mode and the route column only when bin routes are
 * on. With bin routes on, a row is dark gray when the package's bin route is empty or equals the
 * current route code and red otherwise.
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

import java.util.List;

public class SOPMovePackagesItemAdapter extends ArrayAdapter<StructPackage> {
	
	
		int resource;	
		Context mContext;
		/**
		 * These three settings are static, so all instances share them and constructing a new
		 * adapter changes how every existing one draws its rows.
		 */
		static boolean mBinRoutes;
		static String mRouteCode = "";
		static boolean mByRoute;
	    Database db;
	

    public SOPMovePackagesItemAdapter(Context context, int resource, List<StructPackage> items, boolean binroutes, String route, boolean byRoute) {
        super(context, resource, items);
        this.resource = resource;
        this.mContext = context;
        mBinRoutes = binroutes;
        mRouteCode = route;
        mByRoute = byRoute;
        this.db = new Database(this.mContext);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	StructPackage StructPackage = getItem(position);
        LinearLayout lv;
     
        if(convertView == null){
        	lv = new LinearLayout(getContext());
        	String inflater = Context.LAYOUT_INFLATER_SERVICE;
        	LayoutInflater vi;
        	vi = (LayoutInflater)getContext().getSystemService(inflater);
        	vi.inflate(resource, lv, true);
        } else {
        	lv = (LinearLayout) convertView;
        }
        
        TextView txtpackage = (TextView) lv.findViewById(R.id.txt_package);
        txtpackage.setText(StructPackage.getReference());
        // A loaded flag of exactly 1 appends an asterisk, so reference "P12" shows as "P12*";
        // other values leave it as is.
        if (StructPackage.getLoaded() == 1) {
        	txtpackage.setText(txtpackage.getText().toString() + "*");
        }
        
        TextView txtRoute = (TextView) lv.findViewById(R.id.txt_route);
        txtRoute.setText(StructPackage.getBinRoute());	
     
        TextView txtBin = (TextView) lv.findViewById(R.id.txt_bin);
        txtBin.setText(StructPackage.getBin());
        
        TextView txtOrder = (TextView) lv.findViewById(R.id.txt_order);
        txtOrder.setText(StructPackage.getSalesOrder());
        
        if (mByRoute) {
            txtOrder.setVisibility(lv.VISIBLE);
        } else {
        	txtOrder.setVisibility(lv.GONE);
        }
        
        if (mBinRoutes) {
        	txtRoute.setVisibility(lv.VISIBLE);
        	// getBinRoute() must not be null since equals is called on it; with route code "R1",
        	// bin routes "" and "R1" give dark gray and "R2" gives red, and all four text views
        	// get the same colour.
        	if (StructPackage.getBinRoute().equals("") || StructPackage.getBinRoute().equals(mRouteCode)) {
        		txtpackage.setTextColor(Color.DKGRAY);
        		txtRoute.setTextColor(Color.DKGRAY);
        		txtBin.setTextColor(Color.DKGRAY);
        		txtOrder.setTextColor(Color.DKGRAY);
        		  		
        	} else {
        		txtpackage.setTextColor(Color.RED);
        		txtRoute.setTextColor(Color.RED);
        		txtBin.setTextColor(Color.RED);
        		txtOrder.setTextColor(Color.RED);
        	}
        }
        else {
        	// Text colours are left as they are in this branch, so a recycled row keeps the
        	// colours from its last bind.
        	txtRoute.setVisibility(lv.GONE);
        }     			

		LinearLayout llrow = (LinearLayout) lv.findViewById(R.id.layout_move_packages_row);
				
        return lv;
    }
    

}
