/*
 * Renders StructStockBinReplenBatch items for a list, one row per batch. Each row shows the batch
 * number, followed by the first bin in parentheses when that bin is not empty. A recycled row view
 * is reused, and otherwise the given layout resource is inflated into a new LinearLayout.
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

public class StockBinReplenBatchItemAdapter extends ArrayAdapter<StructStockBinReplenBatch> {

    int resource;
	
	public StockBinReplenBatchItemAdapter(Context context,
			int resource, List<StructStockBinReplenBatch> items) {
		super(context, resource, items);
		this.resource = resource;
	}

    public View getView(int position, View convertView, ViewGroup parent) {

    	LinearLayout newView;

        // Get the data item for this position
    	StructStockBinReplenBatch item = getItem(position);    

        // New rows inflate the resource into a fresh LinearLayout wrapper; recycled views are cast
        // back to LinearLayout because this method creates them that way.
        if (convertView == null) {  
            newView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, newView, true);
        } else {
            newView = (LinearLayout) convertView;
        }

        // Lookup view for data population
        TextView txtBatch = (TextView) newView.findViewById(R.id.txt_batch);
        txtBatch.setText(String.valueOf(item.getBatch()));
        // For example, batch 57 with first bin "A01" shows "57  (A01)", while an empty first bin
        // shows just "57".
        if (!item.getFirstBin().equals("")){
        	txtBatch.setText(txtBatch.getText() + "  (" + item.getFirstBin() + ")");
        }
        
        LinearLayout linBatchRow = (LinearLayout) newView.findViewById(R.id.layout_batch_row);
        return newView;
    }

}
