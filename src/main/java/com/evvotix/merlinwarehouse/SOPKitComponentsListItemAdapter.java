/*
 * Supplies the rows of a kit-component list, showing each component's part, bin, description,
 * total quantity and quantity. The number of decimal places comes from each item's dp value. The
 * current profile's URL and DSN are loaded when the adapter is built but are not used in building
 * rows.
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

public class SOPKitComponentsListItemAdapter extends ArrayAdapter<StructSopdet> {
	
	private Database db;
	private StructProfile Profile;
	private String mURL;
	private String mDSN;
	int resource;
	DecimalFormat df;
	
	public SOPKitComponentsListItemAdapter(Context context, int resource, List<StructSopdet> objects) {
		super(context, resource, objects);
        this.resource = resource;

        db = new Database(getContext());
 		Profile = db.getCurrentProfile();
 		mURL = Profile.getURL();
 		mDSN = Profile.getDSN();
			
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		LinearLayout newView;
		TextView txtTotalQty;
		TextView txtBin;
		TextView txtPart;
		TextView txtQty;
		TextView txtDesc;
        
        StructSopdet item = getItem(position);
 
        // A new row is inflated only when there is no view to reuse; otherwise the recycled
        // LinearLayout is filled again.
        if(convertView==null) {
            newView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, newView, true);
        }
        else {
            newView = (LinearLayout) convertView;
        }
        
        // Set up Variables
        txtTotalQty = (TextView)newView.findViewById(R.id.txt_total_qty);
        txtBin = (TextView)newView.findViewById(R.id.txt_bin);
        txtPart = (TextView)newView.findViewById(R.id.txt_part);
        txtQty = (TextView)newView.findViewById(R.id.txt_qty);
        txtDesc = (TextView)newView.findViewById(R.id.txt_desc1);
        
        
        txtPart.setText(item.getPart());
        txtBin.setText(item.getBin());
        txtDesc.setText(item.getDesc());
        
        // The pattern gets one "0" per decimal place: dp 0 gives "#0" and dp 2 gives "#0.00", so
        // 3.5 prints as "3.50".
        String dpstring = "#0";
		if (item.getDp() > 0) {
			dpstring = "#0.";
			for (int i=0; i<item.getDp();i++) {
				dpstring = dpstring + "0";
			}
		}
		
		// Built again for every row because dp can differ from item to item.
		df = new DecimalFormat(dpstring); 
		
		
        // Both quantities first go through Common.setQty with the item's wines, uoi and dp values,
        // and are then formatted with the row's pattern.
        txtTotalQty.setText(String.valueOf(df.format(Common.setQty(item.getTotalQty(), item.getWines(), item.getUoi(), item.getDp()))));
        txtQty.setText(String.valueOf(df.format(Common.setQty(item.getQty(), item.getWines(), item.getUoi(), item.getDp()))));

        
        	
		return newView;
    }
	
	
}
