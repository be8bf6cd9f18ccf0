/*
 * Draws one row per StructSopdet line, either as a pallet row showing only the pallet reference or
 * as a detail row with part, description and quantity. The quantity is formatted with exactly as
 * many decimal places as the line's dp value. Both layouts live in the same row and visibility
 * picks one.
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

public class SOPPackagesItemAdapter extends ArrayAdapter<StructSopdet> {
        
        int resource;	
        DecimalFormat df;     
        int mMethod;
        Context mContext;
        boolean ShowCounted;
    

    public SOPPackagesItemAdapter(Context context, int resource, List<StructSopdet> items) {
        super(context, resource, items);
        this.resource = resource;
        this.mContext = context;        
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	StructSopdet StructSopdet = getItem(position);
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
        
        
        TextView txtPackageRef = (TextView) lv.findViewById(R.id.txt_package_ref);
        TextView txtPart = (TextView) lv.findViewById(R.id.txt_part);
        TextView txtDesc = (TextView) lv.findViewById(R.id.txt_desc);
        TextView txtQty = (TextView) lv.findViewById(R.id.txt_check_qty); 
        LinearLayout llDetails = (LinearLayout) lv.findViewById(R.id.layout_details);        
                      
        
        //Set the number formatting for the qtys
        String strformat = "#0";
        // Builds the pattern from dp: dp 0 gives "#0" and dp 2 gives "#0.00", so a value of 3.5
        // shows as "3.50".
        if (StructSopdet.getDp() > 0) {
            strformat = "#0.";
            for (int i=0 ; i < StructSopdet.getDp() ; i++)
            {
                strformat = strformat + "0";
            }   
        }                 
        // A new DecimalFormat is made for each row because dp can differ between lines; the field
        // keeps only the last row's pattern.
        df = new DecimalFormat(strformat);	           
        
        // The detail layout is used when the pallet reference is empty or a part is present; only
        // a row with a pallet reference and no part becomes a pallet row, and both getters must
        // return non-null.
        if (StructSopdet.getPalletRef().equals("") || !StructSopdet.getPart().equals("")) {
        	txtPackageRef.setVisibility(lv.GONE);
        	llDetails.setVisibility(lv.VISIBLE);
        	txtPart.setText(StructSopdet.getPart());              
            txtDesc.setText(StructSopdet.getDesc());
            // The number shown is whatever Common.setQty returns for the line's qty, wines, uoi
            // and dp, passed through the row's format.
            txtQty.setText(String.valueOf(df.format(Common.setQty(StructSopdet.getQty(), StructSopdet.getWines(), StructSopdet.getUoi(), StructSopdet.getDp())))); 
        }
        else {
        	txtPackageRef.setText(StructSopdet.getPalletRef());
        	txtPackageRef.setVisibility(lv.VISIBLE);
        	// Both branches set both visibilities, since a recycled row may have last been drawn
        	// as the other kind.
        	llDetails.setVisibility(lv.GONE);        	
        }
                        
        LinearLayout llrow = (LinearLayout) lv.findViewById(R.id.layout_sop_packages_row);
                
        return lv;		
    }       
}
