/*
 * Renders each StructPackage of a route load as one row showing its package reference, sales order
 * and bin, with the bin shown only when the adapter is built for loading by bin. The delete image
 * and the package layout of every row are both tagged with the row position and share one click
 * listener supplied by the caller, so that listener can read the clicked view's tag to find which
 * item was tapped.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SOPLoadRouteItemAdapter extends ArrayAdapter<StructPackage> {
	
		SOPLoadRouteItemAdapter.Holder rowHolder;	
		SOPLoadRouteItemAdapter.ItemHolder itemHolder;
		int resource;	
		Context mContext;
		View.OnClickListener listener;
		boolean mLoadByBin;
	    Database db;
	

    /**
     * LoadByBin is fixed for the adapter's lifetime and decides bin visibility for every row; a
     * Database is also opened on the given context.
     */
    public SOPLoadRouteItemAdapter(Context context, int resource, List<StructPackage> items, View.OnClickListener listener, boolean LoadByBin) {
        super(context, resource, items);
        this.resource = resource;
        this.mContext = context;
        this.listener = listener;
        mLoadByBin = LoadByBin;
        this.db = new Database(this.mContext);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	StructPackage StructPackage = getItem(position);
        LinearLayout lv;
     
        // Without a recycled view, a fresh LinearLayout wraps the inflated row (attachToRoot is
        // true), so the cast on the recycled path relies on every row having been built here.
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
        
        TextView txtOrder = (TextView) lv.findViewById(R.id.txt_order);
        txtOrder.setText(StructPackage.getSalesOrder());	
     
        TextView txtBin = (TextView) lv.findViewById(R.id.txt_bin);
        txtBin.setText(StructPackage.getBin());
        
        // Visibility is set on both branches because a recycled row still carries the state from
        // its previous use.
        if (mLoadByBin) {
            txtBin.setVisibility(lv.VISIBLE);
        } else {
            txtBin.setVisibility(lv.GONE);
        }
        
        itemHolder = new SOPLoadRouteItemAdapter.ItemHolder();
		itemHolder.img = (ImageView) lv.findViewById(R.id.image_delete);
		// The position is boxed into the tag on every bind, so a recycled row's image points at
		// its new item rather than its old one.
		itemHolder.img.setTag(position);
		itemHolder.img.setOnClickListener(listener);
		// The row's own tag becomes the ItemHolder, while the position lives on the image and
		// layout tags.
		lv.setTag(itemHolder);
	    
        rowHolder = new Holder();
   		rowHolder.layout = (LinearLayout) lv.findViewById(R.id.layout_package);
   		rowHolder.layout.setTag(position);
   		rowHolder.layout.setOnClickListener(listener);
   		
		LinearLayout llrow = (LinearLayout) lv.findViewById(R.id.layout_load_route_row);
		
        return lv;
    }
    
    class Holder {
   		LinearLayout layout;
   	}
    
	class ItemHolder {
		ImageView img;
	}
}
