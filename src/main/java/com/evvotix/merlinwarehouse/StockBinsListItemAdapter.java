/*
 * Renders one row per bin min/max record, showing the bin, its type, a status label derived from
 * the live flag, and the minimum and maximum quantities. A recycled row is reused when given;
 * otherwise the resource layout is inflated into a new LinearLayout.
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

public class StockBinsListItemAdapter extends ArrayAdapter<StructBinMinMax> {
	int resource;
	private DecimalFormat decimalFormat;

	  public StockBinsListItemAdapter(Context context, int resource, List<StructBinMinMax> items) {
	    super(context, resource, items);
	    this.resource = resource;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  LinearLayout stockBinView;

		  StructBinMinMax orderItem = getItem(position);

	    // A recycled view comes from this adapter, so it is cast to the LinearLayout built in the
	    // branch above.
	    if (convertView == null) {
	    	stockBinView = new LinearLayout(getContext());
	      String inflater = Context.LAYOUT_INFLATER_SERVICE;
	      LayoutInflater vi;
	      vi = (LayoutInflater) getContext().getSystemService(inflater);
	      vi.inflate(resource, stockBinView, true);
	    } else {
	    	stockBinView = (LinearLayout) convertView;
	    }

	    TextView txtBin = (TextView) stockBinView.findViewById(R.id.txt_bin);
	    TextView txtStatus = (TextView) stockBinView.findViewById(R.id.txt_status);
	    TextView txtMin = (TextView) stockBinView.findViewById(R.id.txt_qty_min);
	    TextView txtMax = (TextView) stockBinView.findViewById(R.id.txt_qty_max);
	    TextView txtBinType = (TextView) stockBinView.findViewById(R.id.txt_type);
	    
	    txtBin.setText(orderItem.getBin());
	    txtBinType.setText(orderItem.getBinType());
	    
	    // Bin status from live flag
	    switch (orderItem.getLiveFlag()) {
	    	case 0:	txtStatus.setText("Available");		break;
	    	case 1:	txtStatus.setText("Quarantine");	break;
	    	case 2:	txtStatus.setText("Bulk");			break;
	    	case 3:	txtStatus.setText("Overflow");		break;
	    	case 4:	txtStatus.setText("Customer");		break;
	    	case 5:	txtStatus.setText("Holding");		break;
	    	case 6:	txtStatus.setText("Marshalling");	break;
	    	default:	txtStatus.setText("");				break;	    
	    }

	    // getMinStock and getMaxStock return objects shown by their toString form, so both must be
	    // non-null for every row.
	    txtMin.setText(orderItem.getMinStock().toString());
	    txtMax.setText(orderItem.getMaxStock().toString());
	    
	    LinearLayout layout = (LinearLayout) stockBinView.findViewById(R.id.layout_stock_bin_row);
	    
	return stockBinView;
	  }
}
