/*
 * Lists order references, one per row, writing each into the txt_ref view. The row layout is
 * inflated into a new LinearLayout on first use, and the list hands that wrapper back as
 * convertView to be cast and refilled.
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

public class SOPPickResumeItemAdapter extends ArrayAdapter<String> {

    LinearLayout listview;
    LinearLayout rowLayout;
    int resource;
    Context mContext;

    public SOPPickResumeItemAdapter(Context context, int layoutResource, List<String> objects) {
        super(context, layoutResource, objects);
        resource = layoutResource;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String order_ref = getItem(position);

        // Only inflate the view once
        if (convertView == null) {

            // The convertView argument is essentially a "ScrapView"
            listview = new LinearLayout(getContext());

            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            // attachToRoot is true, so the layout is placed inside the wrapper and the wrapper is
            // the row the list holds and later recycles.
            vi.inflate(resource, listview, true);

        } else {
            listview = (LinearLayout) convertView;
        }

        TextView Order = (TextView) listview.findViewById(R.id.txt_ref);
        Order.setText(order_ref);

        rowLayout = (LinearLayout) listview.findViewById(R.id.layout_picking_resume_row);

        return listview;
    }
}
