/*
 * Builds the list rows for stock-take batches, one row per StructStockTakeBatch. Each row shows
 * the batch number, the first and last bin, and a "*" when the whole batch is counted. A new row
 * inflates the given layout inside a new LinearLayout wrapper. A recycled row reuses its wrapper
 * and only has its text reset.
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

///////////////////////////////////////////////////////////////////////////////////////
//
// BatchItemAdapter Class
//
///////////////////////////////////////////////////////////////////////////////////////

public class BatchItemAdapter extends ArrayAdapter<StructStockTakeBatch> {
	/**
	 * The row layout id, kept so getView can inflate it itself.
	 */
	int resource;
	
	public BatchItemAdapter(Context context, int resource, List<StructStockTakeBatch> items) {
		super(context, resource, items);
		this.resource = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout item;
		
		//get the product to be displayed
		StructStockTakeBatch batch = getItem(position);
		
		//check if the view already exists. If so, no need for inflater.
		if(convertView == null) {
			// attachToRoot is true, so the inflated layout becomes a child of this wrapper and the
			// wrapper is the row. The cast on recycled views relies on every row coming from here.
			item = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater)getContext().getSystemService(inflater);
			li.inflate(resource, item, true);
		} else {
			item = (LinearLayout) convertView;
		}
		 
		TextView txtBatch;
		TextView txtStartBin;
		TextView txtEndBin;
		TextView txtCounted;
		
		txtBatch = (TextView) item.findViewById(R.id.txt_batch);
    	txtCounted = (TextView) item.findViewById(R.id.txt_counted);
		txtStartBin = (TextView) item.findViewById(R.id.txt_start_bin);
		txtEndBin = (TextView) item.findViewById(R.id.txt_end_bin);
	
    	txtBatch.setText(String.valueOf(batch.getBatch()));
    	txtStartBin.setText(batch.getFirstBin());
    	txtEndBin.setText(batch.getLastBin());
    	// Both branches set the text, so a recycled row cannot keep a star from the batch it
    	// showed before.
    	if (batch.isAllCounted()) txtCounted.setText("*"); else txtCounted.setText("");
		
    	LinearLayout layoutBatchRow = (LinearLayout) item.findViewById(R.id.layout_batch_row);
    	
		return item;
	}
    
}
