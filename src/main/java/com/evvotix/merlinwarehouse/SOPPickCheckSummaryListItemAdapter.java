/*
 * Binds each StructSopdet line to a list row showing sales order, part, description and three
 * quantities: outstanding total, allocated and picked. Each quantity goes through Common.setQty
 * with the line's wines, uoi and dp values, then is formatted with a pattern built per row. The
 * constructor reads the current profile from the Database once, when the adapter is created.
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

public class SOPPickCheckSummaryListItemAdapter extends ArrayAdapter<StructSopdet> {
    int resource;
    DecimalFormat df;
    private Database db;
    private StructProfile Profile;
    private String mURL;
    private String mDSN;

    public SOPPickCheckSummaryListItemAdapter(Context _context, int _resource, List<StructSopdet> _items) {
        super(_context, _resource, _items);
        resource = _resource;
        db = new Database(getContext());
        Profile = db.getCurrentProfile();
        mURL = Profile.getURL();
        mDSN = Profile.getDSN();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout;

        // Get the current order line
        StructSopdet item = getItem(position);

        //Inflate the view
        if (convertView == null) {
            // New rows inflate the layout inside a fresh LinearLayout, which is why a recycled
            // convertView can be cast back to LinearLayout below.
            layout = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, layout, true);
        } else {
            layout = (LinearLayout) convertView;

        }
        // Get the text boxes from the list item layout
        TextView orderText = layout.findViewById(R.id.txt_order);
        TextView partText = layout.findViewById(R.id.txt_part);
        TextView qtyOsText = layout.findViewById(R.id.txt_qty_os);
        TextView qtyAlocText = layout.findViewById(R.id.txt_qty_aloc);
        TextView pickedText = layout.findViewById(R.id.txt_picked);
        TextView descText = layout.findViewById(R.id.txt_desc1);

        // Assign the appropriate data from the order line above
        orderText.setText((item.getSalesOrder()));
        partText.setText(item.getPart());

        /*Set and format Qty OS */
        String qtyFrmt;
        // The pattern's decimal places follow dp: dp 2 gives "#0.00", so 3.5 shows as "3.50"; dp 0
        // or below gives "#0", showing whole numbers only.
        if (item.getDp() > 0) {
            qtyFrmt = "#0.";
            for (int i = 0; i < item.getDp(); i++) {
                qtyFrmt = qtyFrmt + "0";
            }
        } else {
            qtyFrmt = "#0";
        }
        // df is rebuilt for every row because dp can differ between lines; the same pattern then
        // formats all three quantities of that row.
        df = new DecimalFormat(qtyFrmt);
        // Common.setQty receives the line's wines, uoi and dp along with the raw total before
        // formatting.
        qtyOsText.setText(String.valueOf(df.format(Common.setQty(item.getTotalQty(), item.getWines(), item.getUoi(), item.getDp()))));

        /*Set and format Qty Alocated */
        qtyAlocText.setText(String.valueOf(df.format(Common.setQty(item.getQty(), item.getWines(), item.getUoi(), item.getDp()))));

        /*Set and format Picked */
        pickedText.setText(String.valueOf(df.format(Common.setQty(item.getQtyPick(), item.getWines(), item.getUoi(), item.getDp()))));

        descText.setText(item.getDesc());

        return layout;
    }

}
