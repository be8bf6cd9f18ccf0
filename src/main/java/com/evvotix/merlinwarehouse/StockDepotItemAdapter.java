/*
 * Renders one row per stock depot record: the company and depot, then the stock company and stock
 * depot they draw from. A recycled row is reused when given; otherwise the resource layout is
 * inflated into a new LinearLayout.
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

public class StockDepotItemAdapter extends ArrayAdapter<StructStockDepot> {

	int resource;

	public StockDepotItemAdapter(Context context, int res, List<StructStockDepot> items) {
		super(context, res, items);
		resource=res;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout item;
		
	    StructStockDepot stockDepot = getItem(position);
	    
	    //Inflate layout	
		if (convertView == null) {
	    	item = new LinearLayout(getContext());
	    	String inflater = Context.LAYOUT_INFLATER_SERVICE;
	    	LayoutInflater vi;
	    	vi = (LayoutInflater) getContext().getSystemService(inflater);
	    	vi.inflate(resource, item, true);
	    } else {
	    	item = (LinearLayout) convertView;
	    }
	    
	    //Get layout textviews
	    TextView company = (TextView) item.findViewById(R.id.txt_company);
	    TextView depot = (TextView) item.findViewById(R.id.txt_depot);
	    TextView stockCompany = (TextView) item.findViewById(R.id.stock_company);
	    TextView stockDepotView = (TextView) item.findViewById(R.id.stock_depot);
	    
	    //Set details from vars
	    company.setText(stockDepot.getCompany());
	    depot.setText(stockDepot.getDepot());
	    // The stock company is passed through String.valueOf because setText given a bare int
	    // treats it as a string resource ID.
	    stockCompany.setText(String.valueOf(stockDepot.getStockCompany()));
	    stockDepotView.setText(stockDepot.getStockDepot());
	    
	    LinearLayout layout = (LinearLayout) item.findViewById(R.id.layout_stockdepot_row);
	    
		return item;
	}
	
}
