/*
 * Shows StructSophead orders as rows with delivery account, name, address, due date and delivery,
 * each carrying a checkbox. The checked state lives in a SparseBooleanArray keyed by list position
 * rather than in the views, so recycled rows show the right state. getView restores each checkbox
 * from that array and registers the adapter itself as listener, and onCheckedChanged writes user
 * changes back; isChecked, setChecked and toggle let callers read or change the same stored state.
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

import java.text.DecimalFormat;
import java.util.List;

public class SOPPickingCheckSelectOrderListItemAdapter extends ArrayAdapter<StructSophead> implements CompoundButton.OnCheckedChangeListener {
 	
    /**
     * Keyed by adapter position; positions never stored read as false through the default passed
     * to get.
     */
    SparseBooleanArray CheckStates;
    int resource;
    View.OnClickListener listener;
    DecimalFormat df;
    
    public SOPPickingCheckSelectOrderListItemAdapter(Context context, int resource, List<StructSophead> items) {
        super(context, resource, items);
        this.resource = resource;
        // Create a sparseBooleanArray to track checked items
        CheckStates = new SparseBooleanArray(items.size());
        // Every position present at construction starts unchecked; rows added to the list later
        // rely on the false default instead.
        for (int i=0; i < items.size(); i++) {
        	CheckStates.put(i, false);
        }
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	LinearLayout productView;
    	StructSophead OrderList = getItem(position);
        
        if (convertView == null) {
            productView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, productView, true);
        } else {
            productView = (LinearLayout) convertView;
        }
        
        TextView mSalesOrder = (TextView)productView.findViewById(R.id.txt_sales_order);
        TextView mAccount = (TextView)productView.findViewById(R.id.txt_account);
        TextView mName = (TextView)productView.findViewById(R.id.txt_name);
        TextView mAdd1 = (TextView)productView.findViewById(R.id.txt_add1);
        TextView mAdd2 = (TextView)productView.findViewById(R.id.txt_add2);
        TextView mCity = (TextView)productView.findViewById(R.id.txt_city);
        TextView mCounty = (TextView)productView.findViewById(R.id.txt_county);
        TextView mPostcode = (TextView)productView.findViewById(R.id.txt_postcode);
        TextView mDueDate = (TextView)productView.findViewById(R.id.txt_due_date);
        TextView mDelivery = (TextView)productView.findViewById(R.id.txt_delivery);
        
        // Set values
        mSalesOrder.setText(OrderList.getSalesOrder());
        mAccount.setText(OrderList.getDelAccount());
        mName.setText(OrderList.getDelName());
        mAdd1.setText(OrderList.getDelAdd1());
        mAdd2.setText(OrderList.getDelAdd2());
        mCity.setText(OrderList.getDelCity());
        mCounty.setText(OrderList.getDelCounty());
        mPostcode.setText(OrderList.getDelPostcode());
        mDueDate.setText(OrderList.getDueDate());     
        mDelivery.setText(OrderList.getDelivery());
        
        // Remove blank street address fields
        if (mAdd1.getText().equals("")) {
        	mAdd1.setVisibility(View.GONE);
        } else {
        	mAdd1.setVisibility(View.VISIBLE);
        }
        if (mAdd2.getText().equals("")) {
        	mAdd2.setVisibility(View.GONE);
        } else {
        	mAdd2.setVisibility(View.VISIBLE);
        }
        if (mCity.getText().equals("")) {
        	mCity.setVisibility(View.GONE);
        } else {
        	mCity.setVisibility(View.VISIBLE);
        }
        if (mCounty.getText().equals("")) {
        	mCounty.setVisibility(View.GONE);
        } else {
        	mCounty.setVisibility(View.VISIBLE);
        }
        if (mPostcode.getText().equals("")) {
        	mPostcode.setVisibility(View.GONE);
        } else {
        	mPostcode.setVisibility(View.VISIBLE);
        }
        
        CheckBox mCheckbox = (CheckBox)productView.findViewById(R.id.checkBox_order);
        // Detach the listener before restoring the stored state
        mCheckbox.setOnCheckedChangeListener(null);
        // Tag with the position so this checkbox can be identified when clicked
        mCheckbox.setTag(position);

        // Update the checkbox to reflect its stored state
        mCheckbox.setChecked(CheckStates.get(position, false));

        // Assign the listener
        mCheckbox.setOnCheckedChangeListener(this);
        
        LinearLayout mRow = (LinearLayout)productView.findViewById(R.id.layout_sop_picking_check_order_row);

        return productView;
    }

    // Returns checks status of item at position "position"
    public boolean isChecked(int position) {
            return CheckStates.get(position, false);
    }

    // Sets the item at "position" to the status "isChecked"
    public void setChecked(int position, boolean isChecked) {
        // Changes only the stored state; no notifyDataSetChanged is made here, so a visible
        // checkbox shows the new value when its row is next built by getView.
        CheckStates.put(position, isChecked);
    }

    // Toggle the item at "position"
    public void toggle(int position) {
            setChecked(position, !isChecked(position));
    }

    // When the checkbox is clicked, it is checked (or unchecked)
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the Integer position set in getView, so a click on a recycled checkbox
            // updates the row it now displays, not the one it was first built for.
            CheckStates.put((Integer) buttonView.getTag(), isChecked);
    }
}
