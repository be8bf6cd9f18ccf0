/*
 * Binds each StructSOPPickingTote to a row showing its position, tote reference and destination.
 * The destination is the tote's status, with the carrier added only for despatched totes that have
 * one. Rows the list hands back are reused as the LinearLayout wrappers this method creates.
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

public class SOPToteSummaryListItemAdapter extends
		ArrayAdapter<StructSOPPickingTote> {
	int resource;
	Context mContext;

	public SOPToteSummaryListItemAdapter(Context context, int resource,
			List<StructSOPPickingTote> items) {
		super(context, resource, items);
		this.resource = resource;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout PickingToteItems;
		StructSOPPickingTote item = getItem(position);

		// New rows wrap the inflated layout in a LinearLayout, which is what makes the cast of a
		// recycled convertView valid.
		if (convertView == null) {
			PickingToteItems = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					inflater);
			li.inflate(resource, PickingToteItems, true);
		} else {
			PickingToteItems = (LinearLayout) convertView;
		}

		TextView txtPosition = (TextView) PickingToteItems
				.findViewById(R.id.txt_position);
		TextView txtTote = (TextView) PickingToteItems
				.findViewById(R.id.txt_tote);
		TextView txtSendTo = (TextView) PickingToteItems
				.findViewById(R.id.txt_send_to);

		// String.valueOf turns the position into text, so an int position is not read by setText
		// as a resource ID.
		txtPosition.setText(String.valueOf(item.getPosition()));
		txtTote.setText(item.getToteReference());
		
		// The match is case-sensitive and both values must be non-null: status "Despatch" with
		// carrier "Van 2" shows "Despatch - Van 2", while an empty carrier or any other status
		// shows the status alone.
		if (item.getStatus().equals("Despatch") && !item.getCarrier().equals("")) {
			txtSendTo.setText(item.getStatus() + " - " + item.getCarrier());
		} else {
			txtSendTo.setText(item.getStatus());
		}

		LinearLayout layout = (LinearLayout) PickingToteItems
				.findViewById(R.id.layout_sop_pick_tote_summary_row);

		return PickingToteItems;
	}
}
