/*
 * Supplies one row per bin stock lot to a ListView, filling in the lot, product code, remaining
 * and allocated quantities and expiry date from each StructStbatch. Both quantities pass through
 * Common.setQty and are formatted with the lot's own number of decimal places, and quarantined
 * lots get an asterisk after the remaining quantity.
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

// Format the list of stock lots in a bin

public class StockBinLotsListItemAdapter extends ArrayAdapter<StructStbatch> {

    int resource;
    private DecimalFormat df;

    public StockBinLotsListItemAdapter ( Context context, int resource, List<StructStbatch> items ) {

        super(context, resource, items);
        // Kept so that getView can inflate the row layout itself, instead of relying on the base
        // adapter's view creation.
        this.resource = resource;
    }

    @Override
    public View getView ( int position, View convertView, ViewGroup parent ) {

        LinearLayout stockLotsView = null;
        StructStbatch item = getItem(position);

        if ( convertView == null ) {

            // A new row is a LinearLayout with the row layout inflated inside it. That is why a
            // recycled convertView can be cast back to LinearLayout below.
            stockLotsView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, stockLotsView, true);

        } else {

            stockLotsView = (LinearLayout) convertView;
        }

        // Decimal format depending on how many decimal places the product has
        String pattern;

        // A new pattern is built for every row because lots can have different decimal places. For
        // example, getDp() of 3 builds #0.000, so 12.5 shows as 12.500, while 0 or less builds #0
        // and shows no fraction.
        if (item.getDp() > 0) {
            pattern = "#0.";
            for (int i = 0; i < item.getDp(); i++){
                pattern += "0";
            }
        } else {
            pattern = "#0";
        }

        df = new DecimalFormat(pattern);

        TextView txtLot = (TextView) stockLotsView.findViewById(R.id.txt_lot);                  // Lot
        TextView txtPart = (TextView) stockLotsView.findViewById(R.id.txt_part);                // Product code
        TextView txtQty = (TextView) stockLotsView.findViewById(R.id.txt_qty);                  // Remaining quantity in the allocation
        TextView txtQtyAlloc = (TextView) stockLotsView.findViewById(R.id.txt_qty_alloc);       // Allocated quantity
        TextView txtExpiry = (TextView) stockLotsView.findViewById(R.id.txt_expiry);            // Expiry date of the allocation

        txtPart.setText(item.getPart());
        txtLot.setText(item.getLot());
        txtQty.setText(String.valueOf(df.format(Common.setQty(item.getQtyRemain(), item.getWinesFlag(), item.getUoi(), item.getDp()))));
        txtQtyAlloc.setText(String.valueOf(df.format(Common.setQty(item.getQtyAlloc(), item.getWinesFlag(), item.getUoi(), item.getDp()))));
        txtExpiry.setText(item.getExpiryDate());

        // If the allocation is quarantined, add a * to the remaining quantity
        if (item.getQuarantine() == 1) {
            // For example, a remaining quantity of 12.00 on a lot with quarantine 1 shows as
            // 12.00*; the allocated quantity is never marked.
            txtQty.setText(txtQty.getText().toString() + "*");
        }

        LinearLayout layout = (LinearLayout) stockLotsView.findViewById(R.id.layout_stock_enquiry_row);

        return stockLotsView;

    }

}
