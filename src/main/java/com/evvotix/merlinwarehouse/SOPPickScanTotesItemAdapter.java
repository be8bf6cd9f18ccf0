/*
 * Lists scanned tote codes with a position number beside each. The row layout is inflated into a
 * fresh LinearLayout on first use, and a recycled row comes back as convertView, is cast to
 * LinearLayout and is refilled.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class SOPPickScanTotesItemAdapter extends ArrayAdapter<String> {

    LinearLayout listview;
    LinearLayout rowLayout;
    int resource;
    Context mContext;
    ArrayList<String> totes;

    public SOPPickScanTotesItemAdapter(Context context, int layoutResource, @NonNull ArrayList<String> objects) {
        super(context, layoutResource, objects);
        resource = layoutResource;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String tote = getItem(position);

        // Only inflate the view once
        if (convertView == null) {

            // The convertView argument is essentially a "ScrapView"
            listview = new LinearLayout(getContext());

            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            // attachToRoot is true, so the wrapper itself becomes the row, which is why
            // convertView can be cast back to LinearLayout.
            vi.inflate(resource, listview, true);

        } else {
            listview = (LinearLayout) convertView;
        }
        TextView txtPos = (listview.findViewById(R.id.txt_position));
        // Positions are shown from 1, so the first tote reads 1.
        txtPos.setText(String.valueOf(position + 1));

        TextView txtTote = (listview.findViewById(R.id.txt_tote));
        txtTote.setText(tote);

        rowLayout = (LinearLayout) listview.findViewById(R.id.layout_sop_pick_scan_totes_row);

        return listview;
    }
}
