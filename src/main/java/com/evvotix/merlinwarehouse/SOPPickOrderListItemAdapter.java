/*
 * Renders sales order header rows for a list view. On first use it inflates the row layout into a
 * new LinearLayout, and it reuses convertView after that. It then fills the order number, delivery
 * account, delivery name and due date, and colours the order number from bits of hht_flag.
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

public class SOPPickOrderListItemAdapter extends ArrayAdapter<StructSophead> {     

	int resource;
	
	public SOPPickOrderListItemAdapter(Context _context, int _resource, List<StructSophead> _items) {
		super(_context, _resource, _items);
		this.resource = _resource;
	}

	 @Override 
	 public View getView(int position, View convertView, ViewGroup parent) {
	     LinearLayout OrderListView;
         StructSophead item = getItem(position);


	     // Recycled views are cast back to LinearLayout, so convertView must be a row made by this
	     // adapter.
	     if (convertView == null) {
	    	 
	    	 OrderListView = new LinearLayout(getContext());
	    	 String inflater = Context.LAYOUT_INFLATER_SERVICE;
	    	 LayoutInflater vi;
	    	 vi = (LayoutInflater)getContext().getSystemService(inflater);
	    	 vi.inflate(resource, OrderListView, true);
	     } else {

	    	 OrderListView = (LinearLayout) convertView;
	     }
	     
	     // Find the TextViews in the inflated layout
	     TextView SalesOrderView = (TextView) OrderListView.findViewById(R.id.txt_sales_order);
	     TextView AccountView = (TextView) OrderListView.findViewById(R.id.txt_account);
	     TextView NameView = (TextView) OrderListView.findViewById(R.id.txt_name);
         TextView DueDateView = (TextView) OrderListView.findViewById(R.id.txt_due_date);
	     
	     // Put the data from the items fields in the Views.
	     SalesOrderView.setText(item.getSalesOrder());
	     AccountView.setText(item.getDelAccount());
	     NameView.setText(item.getDelName());
         DueDateView.setText(item.getDueDate());


	     // Bit 4 takes priority over bit 8. For example, a flag of 12 shows red, 8 shows blue, and
	     // 0 shows dark grey.
	     if ((item.getHHTFlag() & 4) == 4) {
             SalesOrderView.setTextColor(Color.RED);
	     } else if ((item.getHHTFlag() & 8) == 8) {
             SalesOrderView.setTextColor(Color.BLUE);
         } else {
             SalesOrderView.setTextColor(Color.DKGRAY);
         }


          LinearLayout d  = (LinearLayout) OrderListView.findViewById(R.id.layout_order_list_row);

	     
	     return OrderListView;
	 }

	 
}
