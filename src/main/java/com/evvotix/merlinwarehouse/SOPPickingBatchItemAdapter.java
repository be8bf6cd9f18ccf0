/*
 * Binds each picking batch to a list row that shows the batch number and its first location.
 * Batches reported as part-picked get an asterisk after the number.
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

public class SOPPickingBatchItemAdapter extends ArrayAdapter<StructSOPPickingBatch>
{
	int resource;
	
	public SOPPickingBatchItemAdapter(Context context, int resource, List<StructSOPPickingBatch> items)
	{
		super(context, resource, items);
		this.resource = resource;
	}
	
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		StructSOPPickingBatch batch = getItem(position);
		TextView txt_batch, txt_first_location;
		LinearLayout layout, layout_batch;
		
		// Recycled rows are reused as they are. New rows inflate the layout into a fresh
		// LinearLayout, so both paths hand findViewById the same view tree.
		if (convertView == null)
		{
			layout = new LinearLayout(getContext()); //For single item
			LayoutInflater vi;
		    vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    vi.inflate(resource, layout, true);
		}
		else
		{
			layout = (LinearLayout) convertView;
		}
		txt_batch = (TextView)layout.findViewById(R.id.txt_batch);
		txt_first_location = (TextView)layout.findViewById(R.id.txt_first_location);
		
		//Mark part-picked batches with an asterisk
		if(batch.isPartPicked())
			txt_batch.setText(String.valueOf(batch.getBatch()) + "*");
		else
			txt_batch.setText(String.valueOf(batch.getBatch()));
		
		txt_first_location.setText(batch.getFirstLocation());
		
		layout_batch = (LinearLayout) layout.findViewById(R.id.layout_sop_picking_batch_row);
		return layout;
	}
}
