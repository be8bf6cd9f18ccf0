/*
 * Draws each stock lot row with its lot, bin, remaining and allocated quantities and expiry date.
 * Quantities go through Common.setQty and are formatted with the row's number of decimal places,
 * and quarantined rows get an asterisk after the quantity.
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

public class StockLotsListItemAdapter extends ArrayAdapter<StructStbatch> {
	
	int resource;
	
	private DecimalFormat df;

	public StockLotsListItemAdapter(Context context, int _resource, List<StructStbatch> items) {
		super(context, _resource, items);
		resource = _resource;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		LinearLayout todoView;

		StructStbatch item = getItem(position);

		// Reuses a recycled row; otherwise inflates the row layout into a new LinearLayout.
		if (v == null) {
			todoView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater)getContext().getSystemService(inflater);
			li.inflate(resource, todoView, true);
		} else {
			todoView = (LinearLayout) v;
		}
		
		// Builds the pattern from the decimal places: 0 gives "#0", so 12.0 shows as 12, and 3
		// gives "#0.000", so 12.5 shows as 12.500.
		String formatStr = "#0";
		if(item.getDp() > 0) {
			formatStr = "#0.";
			for(int i = 0; i < item.getDp(); i++) {
				formatStr += "0";
			}
		}
		df = new DecimalFormat(formatStr);
		
		TextView txtLot = (TextView) todoView.findViewById(R.id.txt_lot);
		TextView txtBin = (TextView) todoView.findViewById(R.id.txt_bin);
		TextView txtQty = (TextView) todoView.findViewById(R.id.txt_qty);
		TextView txtQtyAlloc = (TextView) todoView.findViewById(R.id.txt_qty_alloc);
		TextView txtExpiry = (TextView) todoView.findViewById(R.id.txt_expiry);

		txtLot.setText(item.getLot());
		txtBin.setText(item.getBin());
		txtQty.setText(String.valueOf(df.format(Common.setQty(item.getQtyRemain(), item.getWinesFlag(), item.getUoi(), item.getDp()))));
		txtQtyAlloc.setText(String.valueOf(df.format(Common.setQty(item.getQtyAlloc(), item.getWinesFlag(), item.getUoi(), item.getDp()))));
		txtExpiry.setText(item.getExpiryDate());
		
		// The asterisk marks rows where the quantity shown is the quarantine quantity.
		if(item.getQuarantine() == 1)   txtQty.setText(txtQty.getText().toString() + "*");
		
		LinearLayout todoRow = (LinearLayout) todoView.findViewById(R.id.layout_stock_enquiry_row);

		return todoView;

	}
}
