/*
 * Builds each row of a stock-take list from a StructStock item. A field is shown only if its key
 * is in the "list_stock_take" preference set, or in the default set from the resources when none
 * is stored. Quantities are formatted to the item's number of decimal places. The pallet column
 * depends on the method, and the remaining quantity is shown whenever the mode is 1, even if it is
 * not selected.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StockTakeRemainItemAdapter extends ArrayAdapter<StructStock> {
    Context mContext;
    int resource;
    /**
     * ShowCounted turns the counted column on or off; mMethod 1 shows the pallet reference; mMode
     * 1 forces the remaining quantity to be shown.
     */
    boolean ShowCounted;
    int mMethod, mMode;
    DecimalFormat df;
    
    public StockTakeRemainItemAdapter(Context context, int layoutResource, List<StructStock> objects, boolean showCounted, int method, int mode) {
        super(context, layoutResource, objects);
        resource = layoutResource;
        mContext = context;
        ShowCounted = showCounted;
        mMethod = method;
        mMode = mode;
    }
    

    @SuppressWarnings("unused")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout linearStockTakeRow;
        StructStock sP = getItem(position);

        // A recycled row is reused as it is; a new row is built by inflating the layout into a
        // fresh LinearLayout, which becomes the row's root.
        if (convertView == null) {
        	linearStockTakeRow = new LinearLayout(getContext());

            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;	
            li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, linearStockTakeRow, true);
        } else {
        	linearStockTakeRow = (LinearLayout) convertView;
        }

        TextView textBin = (TextView) linearStockTakeRow.findViewById(R.id.txt_bin);
        TextView textBinPrefix = (TextView) linearStockTakeRow.findViewById(R.id.txt_bin_prefix);
        TextView textPart = (TextView) linearStockTakeRow.findViewById(R.id.txt_part);
        TextView textDesc = (TextView) linearStockTakeRow.findViewById(R.id.txt_desc);
        TextView textRemain = (TextView) linearStockTakeRow.findViewById(R.id.txt_remain);
        TextView textCounted = (TextView) linearStockTakeRow.findViewById(R.id.txt_counted);
        TextView textPallet = (TextView) linearStockTakeRow.findViewById(R.id.txt_pallet);
        TextView textMpn = (TextView) linearStockTakeRow.findViewById(R.id.txt_mpn);
        TextView textLot = (TextView) linearStockTakeRow.findViewById(R.id.txt_lot);
        TextView textExpiry = (TextView) linearStockTakeRow.findViewById(R.id.txt_expiry);
        LinearLayout layoutLot = (LinearLayout) linearStockTakeRow.findViewById(R.id.layout_lot);
        LinearLayout layoutExpiry = (LinearLayout) linearStockTakeRow.findViewById(R.id.layout_expiry);
		
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The preference set is read again for every row, so a changed selection applies to rows
		// drawn afterwards.
		Set<String> list = mSharedPreferences.getStringSet("list_stock_take", null);
		if (list == null) list = new HashSet<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.list_stock_take_remain_values)));
        
        if (list.contains("bin")){
        	textBin.setText(sP.getBin());
        }else{
        	// INVISIBLE keeps the column's space so the columns stay aligned, while GONE removes
        	// optional fields such as the prefix and MPN.
        	textBin.setVisibility(View.INVISIBLE);
        }
        if (list.contains("bin_prefix")){
        	textBinPrefix.setText(sP.getBinPrefix());
        }else{
        	textBinPrefix.setVisibility(View.GONE);
        }
        if (list.contains("part")){
        	textPart.setText(sP.getPart());
        }else{
        	textPart.setVisibility(View.INVISIBLE);
        }
    	if(list.contains("mpn")){
    		textMpn.setText(sP.getMPN());
    	}else{
    		textMpn.setVisibility(View.GONE);
    	}
        if (list.contains("description")){
        	textDesc.setText(sP.getDesc1());
        }else{
        	textDesc.setVisibility(View.INVISIBLE);
        }
        // Lot and expiry lines apply only to items of stock type 1, and expiry also needs its own
        // key.
        if (sP.getStockType()==1 && list.contains("lot")){
        	layoutLot.setVisibility(LinearLayout.VISIBLE);
			textLot.setText("Lot: " + sP.getLot());
        	if(list.contains("expiry")){
        		textExpiry.setText("Exp: " + sP.getDateExpire());
        	}else{
        		layoutExpiry.setVisibility(LinearLayout.GONE);
        	}
        }else{
        	layoutLot.setVisibility(LinearLayout.GONE);
        }
        if (mMethod==1){
        	textPallet.setText(sP.getPalletRef());
        }else{
        	textPallet.setVisibility(View.INVISIBLE);
        }
		// For example, dp 2 gives "#0.00", so 3.5 shows as "3.50"; dp 0 or less gives "#0" for
		// whole numbers.
		String format = "#0.";
		for(int i=0;i<sP.getDp();i++){
			format = format + "0";
		}
		if(sP.getDp()<=0){
			format = "#0";
		}
        df = new DecimalFormat(format);

        if (list.contains("qty") || mMode==1){
			// Quantities go through Common.setQty with the item's wines flag, uoi and dp before
			// they are formatted.
			textRemain.setText(String.valueOf(df.format(Common.setQty(sP.getQty(), sP.getWinesFlag(), sP.getUoi(), sP.getDp()))));
        }else{
        	textRemain.setVisibility(View.INVISIBLE);
        }
        
        if(ShowCounted){
	        // 99999999 marks a quantity that has not been counted yet
	        if(sP.getQtyCounted().doubleValue() == 9.9999999E07){
	        	// A count that has not been made yet shows as an empty cell rather than a number.
	        	textCounted.setText("");
	        }else{
	        	textCounted.setText(String.valueOf(df.format(Common.setQty(sP.getQtyCounted(), sP.getWinesFlag(), sP.getUoi(), sP.getDp()))));
	        }
        }else{
        	textCounted.setVisibility(View.INVISIBLE);
        }
        
        LinearLayout llRemainRow = (LinearLayout) linearStockTakeRow.findViewById(R.id.layout_remain_row);

        
		return linearStockTakeRow;

    }
    
}
