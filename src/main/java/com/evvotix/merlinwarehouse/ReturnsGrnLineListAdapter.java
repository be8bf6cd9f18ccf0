/*
 * Builds rows for returns goods-received lines, showing part, description, outstanding quantity,
 * quantity on this receipt, resellable and credit flags, return type and reason. Both quantities
 * pass through Common.setQty with the line's Wines, UOI and DP values, then are formatted to DP
 * decimal places. The two flags come from bits of FlagQuarantine. The type text comes from the
 * action code, with "NSU" put in front when FlagNSU is 1.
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

public class ReturnsGrnLineListAdapter extends ArrayAdapter<StructRetdet> {

    int resource;
    DecimalFormat df;
    Context mContext;

    public ReturnsGrnLineListAdapter(Context context, int resource, List<StructRetdet> objects) {
        super(context, resource, objects);
        this.resource = resource;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        StructRetdet returnsGrnLine = getItem(position);

        LinearLayout newReturnsOrderLine;

        if (convertView == null) {
            newReturnsOrderLine = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater mLayoutInflater = (LayoutInflater)getContext().getSystemService(inflater);
            mLayoutInflater.inflate(resource, newReturnsOrderLine, true);
        } else {
            newReturnsOrderLine = (LinearLayout) convertView;
        }

        TextView part = (TextView) newReturnsOrderLine.findViewById(R.id.txt_part);
        TextView desc = (TextView) newReturnsOrderLine.findViewById(R.id.txt_desc);
        TextView qty = (TextView) newReturnsOrderLine.findViewById(R.id.txt_qty);
        TextView qtyrecd= (TextView) newReturnsOrderLine.findViewById(R.id.txt_qty_rec);
        TextView resellable= (TextView) newReturnsOrderLine.findViewById(R.id.txt_resellable);
        TextView credit= (TextView) newReturnsOrderLine.findViewById(R.id.txt_credit);
        TextView type= (TextView) newReturnsOrderLine.findViewById(R.id.txt_type);
        TextView reason= (TextView) newReturnsOrderLine.findViewById(R.id.txt_reason);

        // The pattern gets one zero per decimal place. DP 0 gives "#0" for whole numbers, and DP 2
        // gives "#0.00", so 3.5 shows as "3.50". A negative DP behaves like 0.
        String ptn = "#0";
        if (returnsGrnLine.getDP() > 0) {
            ptn = ptn + ".";
            for (int i = 0; i < returnsGrnLine.getDP(); i++)
                ptn = ptn + "0";
        }

        // df is rebuilt on every call because each line may carry its own DP, so the field only
        // ever holds the last line's format.
        df = new DecimalFormat(ptn);

        part.setText(returnsGrnLine.getPart());
        qtyrecd.setText(String.valueOf(df.format(Common.setQty(returnsGrnLine.getQtyThisGRN(), returnsGrnLine.getWines(), returnsGrnLine.getUOI(), returnsGrnLine.getDP()))));
        desc.setText(returnsGrnLine.getDesc());
        qty.setText(String.valueOf(df.format(Common.setQty(returnsGrnLine.getQtyOS(), returnsGrnLine.getWines(), returnsGrnLine.getUOI(), returnsGrnLine.getDP()))));

        // Bit value 2 of FlagQuarantine marks a line as not resellable. For example, flag 6 (bits
        // 2 and 4) shows N, while flag 4 shows Y.
        if ((returnsGrnLine.getFlagQuarantine() & 2) == 2)
            resellable.setText("N");
        else
            resellable.setText("Y");

        // The credit column is filled only for action 2, where bit value 4 set shows N and clear
        // shows Y. For example, flag 6 with action 2 shows N, and every other action leaves the
        // column blank.
        if (returnsGrnLine.getAction() != 2)
            credit.setText("");
        else {
            if ((returnsGrnLine.getFlagQuarantine() & 4) == 4)
                credit.setText("N");
            else
                credit.setText("Y");
        }
        // Codes 1 to 5 map to fixed names, and any other code leaves the type empty.
        switch (returnsGrnLine.getAction()) {
            case 1:
                type.setText("Price Credit");

                break;

            case 2:
                type.setText("Credit");
                break;

            case 3:
                type.setText("Exchange");
                break;

            case 4:
                type.setText("Repair");
                break;

            case 5:
                type.setText("Return to Supplier");
                break;

            default:
                type.setText("");
                break;
        }

        // The prefix is applied after the switch, so an unknown action with FlagNSU 1 shows "NSU "
        // followed by nothing.
        if (returnsGrnLine.getFlagNSU() == 1) {
            type.setText("NSU" + " " + type.getText().toString());
        }

        reason.setText(returnsGrnLine.getReason());

        return newReturnsOrderLine;
    }
}
