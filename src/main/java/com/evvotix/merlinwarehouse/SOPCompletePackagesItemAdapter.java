/*
 * Supplies the rows of a package list, each with a checkbox, and keeps each row's ticked state in
 * CheckStates keyed by position, because rows are recycled views. Ticking or unticking a box in
 * the list updates CheckStates and the Ticked count, then calls the owning dialog's
 * UpdateSelectAll. setChecked and toggle only change the stored state; they neither adjust Ticked
 * nor call the dialog.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SOPCompletePackagesItemAdapter extends ArrayAdapter<StructPackage> implements CompoundButton.OnCheckedChangeListener {


	Context mContext;
	int resource;
	View.OnClickListener listener;
	LinearLayout bg;
	LinearLayout listview;
	SOPPickSummary.DialogShowPackages fragment;
	SparseBooleanArray CheckStates;
	int Ticked;
	
	
	public SOPCompletePackagesItemAdapter(Context context, int resource, ArrayList<StructPackage> objects, View.OnClickListener listener, SOPPickSummary.DialogShowPackages fragment) {
		super(context, resource, objects);
        this.resource = resource;
        mContext = context;
        this.listener = listener;
        this.fragment = fragment;
        
        // Every position starts unticked, and the map's size is fixed at the list length at
        // construction.
        CheckStates = new SparseBooleanArray(objects.size());
        for (int i = 0; i < objects.size(); i++) { 
        	CheckStates.put(i, false);
        } 
		Ticked = 0;
        
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		TextView txtRef;
		TextView txtSuffix;
        
        StructPackage package1 = getItem(position);
 
        if(convertView==null) {
            listview = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, listview, true);
        }
        else {
        	listview = (LinearLayout) convertView;
        }
        
        txtRef = (TextView)listview.findViewById(R.id.txt_package_ref);
        txtSuffix= (TextView)listview.findViewById(R.id.txt_package_suffix);
        
		txtRef.setText(package1.getReference() + "-");
        // Suffixes count down from the list length; with 4 packages, position 0 shows 4 and
        // position 3 shows 1.
        txtSuffix.setText(String.valueOf(CheckStates.size() - position));
        
        CheckBox cb = (CheckBox) listview.findViewById(R.id.check_complete);
        // The listener is removed before setChecked so that restoring a recycled box's state does
        // not fire onCheckedChanged and change the count.
        cb.setOnCheckedChangeListener(null);
        // The tag carries the row position that onCheckedChanged reads back.
        cb.setTag(position);
        cb.setChecked(CheckStates.get(position, false));
        cb.setOnCheckedChangeListener(this);
        
        bg= (LinearLayout)listview.findViewById(R.id.layout_complete_package_row);

        return listview;
    }
	
	public boolean isChecked(int position) { 
		return CheckStates.get(position, false); 
	} 

	public void setChecked(int position, boolean isChecked) { 
		CheckStates.put(position, isChecked); 
	} 

	public void toggle(int position) { 
		setChecked(position, !isChecked(position)); 
	} 
	
	@Override 
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Ticked goes up or down by one for each change coming from a box in the list.
		int position = (int) buttonView.getTag();
		this.CheckStates.put(position, isChecked); 	
		
		if (isChecked) {
			Ticked ++ ;
		} else {
			Ticked --;
		}
		
		fragment.UpdateSelectAll();
		
	}
	
	
	
}
