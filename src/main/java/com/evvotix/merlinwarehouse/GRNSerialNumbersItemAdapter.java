/*
 * Shows a list of serial-number strings, one row per item, and inflates the row layout into a new
 * LinearLayout only when no recycled view is passed in. On every call, the row's delete image and
 * its serial-number layout both get the row position as their tag and the single click listener
 * given to the constructor. The listener can therefore read the position from the tapped view's
 * tag and the part tapped from its id.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class GRNSerialNumbersItemAdapter extends ArrayAdapter<String> {
    int resource;
    Context mContext;
    View.OnClickListener listener;
    GRNSerialNumbersItemAdapter.ItemHolder holder;
    GRNSerialNumbersItemAdapter.Holder holder1;

    class ItemHolder {
        ImageView img;
    }

    class Holder {
        LinearLayout layout;
    }

    public GRNSerialNumbersItemAdapter(Context _context, int _resource, List<String> _items, View.OnClickListener _listener) {
        super(_context, _resource, _items);
        resource = _resource;
        mContext = _context;
        listener=_listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout mainView;
        String item = getItem(position);

        if (convertView == null) {
            // Each new row is a LinearLayout wrapping the inflated layout, which is why a recycled
            // convertView can be cast back to LinearLayout.
            mainView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resource, mainView, true);
        } else {
            mainView = (LinearLayout) convertView;
        }

        TextView textView = (TextView) mainView.findViewById(R.id.txt_serial_number);
        textView.setText(item);

        // The holders are rebuilt on every call, so a recycled row always gets its tags reset to
        // the position it now shows; the holder fields keep only the row built last.
        holder = new GRNSerialNumbersItemAdapter.ItemHolder();
        holder.img = (ImageView) mainView.findViewById(R.id.image_delete);
        // The position is boxed as an Integer tag, so the third row carries 2 and the listener
        // reads it back with getTag.
        holder.img.setTag(Integer.valueOf(position));
        holder.img.setOnClickListener(listener);
        mainView.setTag(holder);

        holder1 = new GRNSerialNumbersItemAdapter.Holder();
        holder1.layout = mainView.findViewById(R.id.layout_serial_number);
        holder1.layout.setTag(Integer.valueOf(position));
        holder1.layout.setOnClickListener(listener);

        LinearLayout layout = (LinearLayout) mainView.findViewById(R.id.layout_serial_number_row);

        return mainView;
    }

}
