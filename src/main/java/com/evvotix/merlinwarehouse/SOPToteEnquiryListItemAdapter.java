/*
 * Binds each StructSopdet order line to a row showing part, description and three quantities:
 * ordered, picked and skipped. Each quantity goes through Common.setQty with the line's wines, uoi
 * and dp values. It is then formatted to the line's own number of decimal places. The constructor
 * reads the current profile's URL and DSN from Database, and SOPToteEnquiry builds a new adapter
 * on every lookup, so that read happens once per lookup.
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

public class SOPToteEnquiryListItemAdapter extends ArrayAdapter<StructSopdet> {
	int resource;
	DecimalFormat df;
	private Database db;
	private StructProfile Profile;
	private String mURL;
	private String mDSN;

	public SOPToteEnquiryListItemAdapter(Context context, int resource,
			List<StructSopdet> items) {
		super(context, resource, items);
		this.resource = resource;

		// The profile is read once per adapter, not per row.
		db = new Database(getContext());
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ItemLines;
		StructSopdet item = getItem(position);

		if (convertView == null) {
			ItemLines = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					inflater);
			li.inflate(resource, ItemLines, true);
		} else {
			ItemLines = (LinearLayout) convertView;
		}

		TextView txtQtyOrder = (TextView) ItemLines
				.findViewById(R.id.txt_qty_order);
		TextView txtQtyPicked = (TextView) ItemLines
				.findViewById(R.id.txt_qty_picked);
		TextView txtQtySkipped = (TextView) ItemLines
				.findViewById(R.id.txt_qty_skipped);
		TextView txtPart = (TextView) ItemLines.findViewById(R.id.txt_part);
		TextView txtDesc = (TextView) ItemLines.findViewById(R.id.txt_desc1);

		txtPart.setText(item.getPart());
		txtDesc.setText(item.getDesc());

		// dp 2 gives the pattern "#0.00", so 3.5 shows as "3.50"; dp 0 or less keeps "#0", so the
		// number shows with no decimal places.
		String stringFormat = "#0";
		if (item.getDp() > 0) {
			stringFormat = "#0.";
			for (int i = 0; i < item.getDp(); i++) {
				stringFormat += "0";
			}
		}

		// A new formatter is built per row because dp can differ from one line to the next.
		df = new DecimalFormat(stringFormat);
		txtQtyOrder.setText(String.valueOf(df.format(Common.setQty(item.getQty(), item.getWines(), item.getUoi(), item.getDp()))));
		txtQtyPicked.setText(String.valueOf(df.format(Common.setQty(item.getQtyPick(), item.getWines(), item.getUoi(), item.getDp()))));
		// The skipped column shows qtyOS, which SOPToteEnquiry fills from qty_pick1.
		txtQtySkipped.setText(String.valueOf(df.format(Common.setQty(item.getQtyOS(), item.getWines(), item.getUoi(), item.getDp()))));

		return ItemLines;
	}
}
