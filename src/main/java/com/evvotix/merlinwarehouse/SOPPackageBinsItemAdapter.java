/*
 * Lists bins, the adapter's items, beside two parallel lists of quantities and package types
 * matched by position, with the type column shown only when showType is set. The delete image and
 * the row layout of each row are tagged with its position and share the caller's click listener,
 * so the listener reads the tag to find the row.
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

public class SOPPackageBinsItemAdapter extends ArrayAdapter<String> {
	
	SOPPackageBinsItemAdapter.Holder rowHolder;	
	SOPPackageBinsItemAdapter.ItemHolder itemHolder;
	int resource;	
	Context mContext;
	View.OnClickListener listener;
	List<String> PackageTypes;
	List<Integer> Qtys;
	boolean ShowType;	
    
	/**
	 * Only items is managed by the adapter; qtys and packageTypes must hold at least as many
	 * entries in the same order, or get throws IndexOutOfBoundsException in getView.
	 */
	public SOPPackageBinsItemAdapter(Context context, int resource, List<String> items, List<Integer> qtys, List<String> packageTypes, boolean showType, View.OnClickListener listener) {
		super(context, resource, items);
		this.resource = resource;
		this.mContext = context;
		this.listener = listener;
		
		Qtys = qtys;
		PackageTypes = packageTypes;
		ShowType = showType;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	String Bin = getItem(position);
    	// The quantity and type for a row come from the parallel lists at the same index as the
    	// bin.
    	Integer Qty = Qtys.get(position);
    	String PackageType = PackageTypes.get(position);
    	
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
        
        TextView txtPackageType = (TextView) lv.findViewById(R.id.txt_type);
        txtPackageType.setText(PackageType);
        
        if (ShowType) {
        	txtPackageType.setVisibility(lv.VISIBLE);
        } else {
        	txtPackageType.setVisibility(lv.GONE);
        }        
        
        TextView txtbin = (TextView) lv.findViewById(R.id.txt_bin);
        txtbin.setText(Bin);	
     
        TextView txtQty = (TextView) lv.findViewById(R.id.txt_qty);
        // String.valueOf on a null Integer entry shows the text "null".
        txtQty.setText(String.valueOf(Qty));
        
        itemHolder = new SOPPackageBinsItemAdapter.ItemHolder();
		itemHolder.img = (ImageView) lv.findViewById(R.id.image_delete);
		// Tags are reset on every bind so a recycled row reports its new position to the listener.
		itemHolder.img.setTag(position);
		itemHolder.img.setOnClickListener(listener);
		lv.setTag(itemHolder);
	    
       rowHolder = new Holder();
   		rowHolder.layout = (LinearLayout) lv.findViewById(R.id.layout_package_bin);
   		rowHolder.layout.setTag(position);
   		rowHolder.layout.setOnClickListener(listener);
   		
		LinearLayout llrow = (LinearLayout) lv.findViewById(R.id.layout_package_bin_row);
				
        return lv;
    }
    
    class Holder {
   		LinearLayout layout;
   	}
    
	class ItemHolder {
		ImageView img;
	}
}
