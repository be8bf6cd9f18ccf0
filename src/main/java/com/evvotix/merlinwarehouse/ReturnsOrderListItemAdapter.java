/*
 * Supplies list rows for returns order headers, showing the order reference, invoice account,
 * invoice name and raised date exactly as StructRethead returns them. A new LinearLayout with the
 * layout resource inflated into it is made only when the list offers no row to reuse. Otherwise
 * the recycled row is cast back and its four texts are overwritten.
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

public class ReturnsOrderListItemAdapter extends ArrayAdapter<StructRethead> {

    int resource;

    public ReturnsOrderListItemAdapter(Context context, int resource, List<StructRethead> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        StructRethead rethead = getItem(position);

        LinearLayout newReturnsOrder;

        if (convertView == null) {
            newReturnsOrder = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater mLayoutInflater = (LayoutInflater)getContext().getSystemService(inflater);
            mLayoutInflater.inflate(resource, newReturnsOrder, true);
        } else {
            newReturnsOrder = (LinearLayout) convertView;
        }

        TextView returnsOrder= (TextView) newReturnsOrder.findViewById(R.id.txt_returns_order);
        TextView account = (TextView) newReturnsOrder.findViewById(R.id.txt_account);
        TextView name = (TextView) newReturnsOrder.findViewById(R.id.txt_name);
        TextView returnDate = (TextView) newReturnsOrder.findViewById(R.id.txt_return_date);

        // All four texts are set on every bind, so a recycled row never keeps text from the item
        // it showed before.
        returnsOrder.setText(rethead.getReturnsOrder());
        account.setText(rethead.getInvAccount());
        name.setText(rethead.getInvName());
        returnDate.setText(rethead.getDateRaised());

        LinearLayout orderLayout = (LinearLayout) newReturnsOrder.findViewById(R.id.layout_order_list_row);

        return newReturnsOrder;
    }
}
