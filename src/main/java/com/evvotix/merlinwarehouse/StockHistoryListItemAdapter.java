/*
 * Binds each stock history record to one list row: getView reuses a recycled row or inflates the
 * resource layout into a new LinearLayout, then fills the row's text views from the record at that
 * position. The quantity goes through Common.setQty and a pattern built from that record's own
 * decimal places, so rows may differ in precision.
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

public class StockHistoryListItemAdapter extends ArrayAdapter<StructStockHistory> {

    int resource;
    private DecimalFormat df;

    public StockHistoryListItemAdapter(Context context, int resource, List<StructStockHistory> arrayList) {
        super(context,resource, arrayList);

        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout trTimesView;
        StructStockHistory StockHistory =getItem(position);

        if (convertView == null) {
            trTimesView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
            // attachToRoot is true, so the inflated layout becomes a child of the wrapper and
            // findViewById below finds its views.
            li.inflate(resource, trTimesView, true);

        } else {
            // The cast holds because every row this adapter creates is the LinearLayout wrapper
            // made above.
            trTimesView = (LinearLayout) convertView;
        }

        TextView txtBin = (TextView)trTimesView.findViewById(R.id.txt_bin);
        TextView txtLot = (TextView)trTimesView.findViewById(R.id.txt_lot);
        TextView txtTranDate = (TextView)trTimesView.findViewById(R.id.txt_tran_date);
        TextView txtTranTime = (TextView)trTimesView.findViewById(R.id.txt_tran_time);
        TextView txtTranType = (TextView)trTimesView.findViewById(R.id.txt_tran_type);
        TextView txtQty = (TextView)trTimesView.findViewById(R.id.txt_qty);
        TextView txtQuarantine = (TextView)trTimesView.findViewById(R.id.txt_quarantine);
        TextView txtReference = (TextView)trTimesView.findViewById(R.id.txt_reference);

        txtBin.setText(StockHistory.getBin());
        txtLot.setText(StockHistory.getLot());
        txtTranDate.setText(StockHistory.getTranDate());
        txtTranTime.setText(StockHistory.getTranTime());
        txtTranType.setText(StockHistory.getTranType());
        txtReference.setText((StockHistory.getReference()));
        // Both branches set the text because a recycled row keeps its old contents and would
        // otherwise show a stale asterisk.
        if (StockHistory.getFlagQuarantine()==1){
            txtQuarantine.setText("*");
        }else{
            txtQuarantine.setText("");
        }

        //make decimal format based on number of dp
        String format="#0";
        // Example: dp 2 builds "#0.00", so 3.5 shows as 3.50; dp 0 keeps "#0" and shows a whole
        // number.
        if (StockHistory.getDp()>0){
            format="#0.";
            for(int i = 0; i<StockHistory.getDp(); i++){
                format=format+"0";
            }
        }
        df = new DecimalFormat(format);
        txtQty.setText(String.valueOf(String.valueOf(df.format( Common.setQty(StockHistory.getQty(),StockHistory.getWinesFlag(),StockHistory.getUOI(),StockHistory.getDp())))));

        LinearLayout layout = (LinearLayout)trTimesView.findViewById(R.id.layout_stock_history_row);

        return trTimesView;
    }
}
