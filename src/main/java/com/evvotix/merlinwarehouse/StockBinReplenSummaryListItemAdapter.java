/*
 * Adapter that renders each replenishment transfer as a row showing its bins, part, lot,
 * description, outstanding quantity and, where present, its MPN.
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

public class StockBinReplenSummaryListItemAdapter extends ArrayAdapter<StructBinReplen> {

  private StructProfile	Profile;
  private Database db; 
	private String mURL;
	private String mDSN;

	int resource;
	DecimalFormat df;
  private int mBatch;
  
	public StockBinReplenSummaryListItemAdapter(Context context, int resource,List<StructBinReplen> items, int Batch) {
		super(context, resource, items);
		this.resource = resource;
		this.db = new Database(this.getContext());
		this.Profile = db.getCurrentProfile();
    this.mURL = Profile.getURL();
    this.mDSN = Profile.getDSN();
    this.mBatch = Batch;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View revisedConvertView = convertView;
		StructBinReplen item = getItem(position);
		
		LinearLayout newView;
		// A recycled row is reused as it is. Otherwise the layout is inflated into a new
		// LinearLayout wrapper, and that wrapper becomes the row.
		if (revisedConvertView == null) {
			newView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater)getContext().getSystemService(inflater);
			vi.inflate(resource, newView, true);
		} else {
			newView = (LinearLayout) revisedConvertView;
		}

		TextView txtFromBin = (TextView) newView.findViewById(R.id.txt_from_bin);
		TextView txtPart = (TextView) newView.findViewById(R.id.txt_part);
		TextView txtQty = (TextView) newView.findViewById(R.id.txt_qty);
		TextView txtToBin = (TextView) newView.findViewById(R.id.txt_to_bin);
		TextView txtDesc1 = (TextView) newView.findViewById(R.id.txt_desc1);
		TextView txtFromLot = (TextView) newView.findViewById(R.id.txt_from_lot);
		TextView txtMpn = (TextView) newView.findViewById(R.id.txt_mpn);
		LinearLayout llMpn = (LinearLayout) newView.findViewById(R.id.layout_mpn);
		
		txtPart.setText(item.getPart());
		txtFromBin.setText(item.getFromBin());
		txtToBin.setText(item.getToBin());
		txtFromLot.setText(item.getLot());
		
		// Builds the decimal pattern from dp. For example, dp 2 gives "#0.00" and dp 0 gives "#0".
		String decFormat = "#0";

		if (item.getDp() > 0) {
			decFormat = decFormat.concat(".");
			
			for (int i = 0; i < item.getDp(); i++)
				decFormat = decFormat.concat("0");
		}

		df = new DecimalFormat(decFormat);
		// The quantity shown is what remains after subtracting getQtyTransfer, adjusted by
		// Common.setQty using wines, uoi and dp, then formatted.
		txtQty.setText(String.valueOf(df.format(Common.setQty(item.getQty() - item.getQtyTransfer(), item.getWines(), item.getUoi(), item.getDp()))));
		txtDesc1.setText(item.getDesc());
		
		// An empty MPN hides its row. A non-empty one re-shows the row, which matters when a view
		// is recycled. getMPN must not return null.
		if (item.getMPN().equals("")) {
			llMpn.setVisibility(View.GONE);
		}
		else {
			llMpn.setVisibility(View.VISIBLE);
			txtMpn.setText(item.getMPN());
		}
		return newView;
	}

}
