/*
 * Binds each sales order header to a list row. The row shows the order number coloured by flag
 * bits, the delivery address with blank lines collapsed, optional weight and quantity totals,
 * optional picked/total location counts and a checkbox. Checkbox state is kept in CheckStates,
 * keyed by list position, rather than in the recycled views. getView restores it, onCheckedChanged
 * writes it back, and isChecked, setChecked and toggle use the same map. The one click listener
 * passed in goes on the checkbox, the locations label and the locations layout, and their tags
 * tell it which row or order was hit.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.graphics.Color;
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

public class SOPPickSelectOrderListItemAdapter extends ArrayAdapter<StructSophead> implements CompoundButton.OnCheckedChangeListener{

	int resource;
	boolean ShowWeight;
	boolean ShowLocationDetails;
	/**
	 * Checked state per row position, seeded false for every position at construction; keys are
	 * list indexes, so an entry belongs to whichever order sits at that index.
	 */
	SparseBooleanArray CheckStates;
	ItemHolder itemHolder;
	Holder locationsHolder;
	DecimalFormat df;
	View.OnClickListener listener;
	
	/**
	 * showWeight and showLocationDetails are fixed for the adapter's life, so every row shows or
	 * hides the same optional sections; listen receives clicks from the three tagged views in each
	 * row.
	 */
	public SOPPickSelectOrderListItemAdapter(Context context, int rsrc, List<StructSophead> objects, boolean showWeight, boolean showLocationDetails, View.OnClickListener listen) {
	      super(context, rsrc, objects);
	      resource = rsrc;
	      ShowWeight = showWeight;
	      ShowLocationDetails = showLocationDetails;
	      CheckStates = new SparseBooleanArray(objects.size());
	      for (int i=0; i<objects.size(); i++)
	          CheckStates.put(i, false);
	      listener = listen;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
	      LinearLayout selectRoutesView;
	      final StructSophead order = getItem(position);
	      // A fresh row inflates the layout into a new LinearLayout wrapper; a recycled
	      // convertView is cast back, so it must be a row this adapter returned earlier.
	      if (convertView == null) {
			   selectRoutesView = new LinearLayout(getContext());
			   String inflater = Context.LAYOUT_INFLATER_SERVICE;
			   LayoutInflater vi;
			   vi = (LayoutInflater)getContext().getSystemService(inflater);
			   vi.inflate(resource,  selectRoutesView, true);
		  } else {
			  selectRoutesView = (LinearLayout) convertView;
		  }
		
		  TextView txtSalesOrder = (TextView) selectRoutesView.findViewById(R.id.txt_sales_order);
		  TextView txtAccount = (TextView) selectRoutesView.findViewById(R.id.txt_account);
		  TextView txtName = (TextView) selectRoutesView.findViewById(R.id.txt_name);
		  TextView txtAdd1 = (TextView) selectRoutesView.findViewById(R.id.txt_add1);
		  TextView txtAdd2 = (TextView) selectRoutesView.findViewById(R.id.txt_add2);
		  TextView txtCity = (TextView) selectRoutesView.findViewById(R.id.txt_city);
		  TextView txtCounty = (TextView) selectRoutesView.findViewById(R.id.txt_county);
		  TextView txtPostcode = (TextView) selectRoutesView.findViewById(R.id.txt_postcode);
		  TextView txtDueDate = (TextView) selectRoutesView.findViewById(R.id.txt_due_date);
		  TextView txtDelivery = (TextView) selectRoutesView.findViewById(R.id.txt_delivery);
		  TextView txtWeight = (TextView) selectRoutesView.findViewById(R.id.txt_weight);
		  TextView txtQty = (TextView) selectRoutesView.findViewById(R.id.txt_qty);
		  TextView txtWeightLabel = (TextView) selectRoutesView.findViewById(R.id.txt_weight_label);
		  TextView txtQtyLabel = (TextView) selectRoutesView.findViewById(R.id.txt_qty_label);
		  //Locations
		  LinearLayout layLocations = (LinearLayout) selectRoutesView.findViewById(R.id.layout_locations);
		  TextView txtLocations = (TextView) selectRoutesView.findViewById(R.id.txt_locations);
		  TextView txtAllLocations = (TextView) selectRoutesView.findViewById(R.id.txt_locations_label);
		  
		  //Sales Order, coloured by HHT flag
		  txtSalesOrder.setText(order.getSalesOrder());
		  // Bit 4 is tested before bit 8, so it wins when both are set: a flag of 12 gives red, 8
		  // gives blue, and 0 or 1 gives dark grey.
		  if ((order.getHHTFlag() & 4) == 4)
			  txtSalesOrder.setTextColor(Color.RED);
		  else if ((order.getHHTFlag() & 8) == 8)
			  txtSalesOrder.setTextColor(Color.BLUE);
		  else
			  txtSalesOrder.setTextColor(Color.DKGRAY);
		  //Address
		  txtAccount.setText(order.getDelAccount());
		  txtName.setText(order.getDelName());
		  txtAdd1.setText(order.getDelAdd1());
		  txtAdd2.setText(order.getDelAdd2());
		  txtCity.setText(order.getDelCity());
		  txtCounty.setText(order.getDelCounty());
		  txtPostcode.setText(order.getDelPostcode());
		  //Due Date
		  txtDueDate.setText(order.getDueDate());
		  txtDelivery.setText(order.getDelivery());
		  //Hide address details if blank
		  if (txtAdd1.getText().equals("")) txtAdd1.setVisibility(View.GONE); else txtAdd1.setVisibility(View.VISIBLE);
		  if (txtAdd2.getText().equals("")) txtAdd2.setVisibility(View.GONE); else txtAdd2.setVisibility(View.VISIBLE);
		  if (txtCity.getText().equals("")) txtCity.setVisibility(View.GONE); else txtCity.setVisibility(View.VISIBLE);
		  if (txtCounty.getText().equals("")) txtCounty.setVisibility(View.GONE); else txtCounty.setVisibility(View.VISIBLE);
		  if (txtPostcode.getText().equals("")) txtPostcode.setVisibility(View.GONE); else txtPostcode.setVisibility(View.VISIBLE);
		  //Weight & Qty
		  if(ShowWeight) {
				// "#0.00" always prints two decimals and at least one integer digit: 2.5 becomes
				// "2.50" and 0.456 becomes "0.46".
				df = new DecimalFormat("#0.00");
				txtWeight.setText(df.format(order.getTotalWeight())); 
				txtQty.setText(df.format(order.getTotalQty())); 
		  } else {
				txtWeight.setVisibility(View.GONE); 
				txtQty.setVisibility(View.GONE); 
				txtWeightLabel.setVisibility(View.GONE); 
				txtQtyLabel.setVisibility(View.GONE); 
		  }
		  //Location details
		  if (ShowLocationDetails) {
				layLocations.setVisibility(View.VISIBLE);
				// Picked over total, so 3 picked of 5 locations reads "3/5".
				txtLocations.setText(order.getPickedLocations() + "/" + order.getTotalLocations());
		  } else 
				layLocations.setVisibility(View.GONE);
		  
		 //Checkbox
		  CheckBox checkbox = (CheckBox) selectRoutesView.findViewById(R.id.checkBox_order);
		  // The listener is cleared before the stored state is restored, so setChecked on a
		  // recycled checkbox does not fire onCheckedChanged. The tag is updated first, so later
		  // taps by the user write to this row's position.
		  checkbox.setOnCheckedChangeListener(null);
		  checkbox.setTag(position);
		  checkbox.setChecked(CheckStates.get(position, false));
		  checkbox.setOnCheckedChangeListener(this);
		  checkbox.setOnClickListener(listener);
		  //Locations label
		  itemHolder = new ItemHolder();
		  itemHolder.txt = (TextView) txtAllLocations;
		  // The label and the locations layout carry the order's sopheadid as their tag, while the
		  // checkbox carries the row position, so the shared listener can tell from the view and
		  // its tag which action and which order were meant.
		  itemHolder.txt.setTag(order.getSopheadid());
		  itemHolder.txt.setOnClickListener(listener);
		  selectRoutesView.setTag(itemHolder);
		  //Sales Order locations
		  locationsHolder = new Holder();
		  locationsHolder.layout = (LinearLayout) layLocations;
		  locationsHolder.layout.setTag(order.getSopheadid());
		  locationsHolder.layout.setOnClickListener(listener);
		  //row
		  LinearLayout selectSopPickRow = (LinearLayout)selectRoutesView.findViewById(R.id.layout_sop_pick_order_row);
		  return selectRoutesView;
	}
	
	/**
	 * Positions never stored read as false.
	 */
	public boolean isChecked(int position) {
      return CheckStates.get(position, false);
	   }

	   public void setChecked(int position, boolean isChecked) {
	      CheckStates.put(position, isChecked);

	   }

	   /**
	    * Flips only the stored state; a checkbox already on screen keeps its look until getView
	    * binds that row again.
	    */
	   public void toggle(int position) {
	      setChecked(position, !isChecked(position));

	   }
	   
	   class ItemHolder { TextView txt; }
	   class Holder { LinearLayout layout; }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag set in getView is the row position as an Integer; a checkbox without that tag
		// would fail this cast.
		CheckStates.put((Integer) buttonView.getTag(), isChecked);

	}
}
