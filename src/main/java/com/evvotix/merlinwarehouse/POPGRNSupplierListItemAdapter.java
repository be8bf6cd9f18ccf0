/*
 * Lists order headers as supplier rows showing account, name and postcode. getView reuses the
 * recycled row when one is given; otherwise it inflates resource into a new LinearLayout wrapper,
 * then fills the three text views from the item at that position.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class POPGRNSupplierListItemAdapter extends ArrayAdapter<StructPophead> {

	int resource;

	public POPGRNSupplierListItemAdapter(Context context, int resource,
			List<StructPophead> invoices) {
		super( context, resource, invoices );
		this.resource = resource;

	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/* create a new view of my layout and inflate it in the row */

		StructPophead invoice = getItem(position);

		if (convertView == null) {

			convertView = (LinearLayout) new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater) getContext().getSystemService(inflater);
			li.inflate(resource, (LinearLayout) convertView, true);
		}

		
		//Set the text views
		TextView txtAccount;
        TextView txtName;
        TextView txtPostcode;
			
		txtAccount = (TextView) convertView.findViewById(R.id.txt_account);
		txtName = (TextView) convertView.findViewById(R.id.txt_name);
		txtPostcode = (TextView) convertView.findViewById(R.id.txt_postcode);
		
		// The values come from the header's invoice account fields.
		txtAccount.setText(invoice.getInvAccount());
		txtName.setText(invoice.getInvName());
		txtPostcode.setText(invoice.getInvPostcode());
        
        	LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.layout_order_list_row);

        return convertView;
	}

}
