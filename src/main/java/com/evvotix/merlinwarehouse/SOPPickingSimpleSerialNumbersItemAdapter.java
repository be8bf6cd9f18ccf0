/*
 * Array adapter that shows one serial-number string per row. In each row, both the delete image
 * and the row layout send their clicks to the listener supplied by the caller. Each of these views
 * carries its row position as a tag, so the listener can tell which entry was tapped.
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

public class SOPPickingSimpleSerialNumbersItemAdapter extends ArrayAdapter<String> {

	Context mContext;
	Holder holder1;
    ItemHolder holder;
	int resource;
    View.OnClickListener listener;
	
	public SOPPickingSimpleSerialNumbersItemAdapter(Context context, int resource, List<String> objects, View.OnClickListener listener) {
		super(context, resource, objects);
		this.resource = resource;
		this.mContext = context;
		this.listener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout pickingItem;
        final String item = getItem(position);
        
        // A new row wraps the inflated layout in an extra LinearLayout; a recycled row is cast
        // back to that wrapper.
        if (convertView == null) {
        	pickingItem = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater factory;
            factory = (LayoutInflater)getContext().getSystemService(inflater);
            factory.inflate(resource, pickingItem, true);
        } else {
        	pickingItem = (LinearLayout)convertView;
        }
        
        TextView txtSerialNumber = (TextView)pickingItem.findViewById(R.id.txt_serial_number);	
        txtSerialNumber.setText(item);
        
        // holder and holder1 are recreated on every call, so the fields only keep the ones from
        // the most recent row.
        holder = new ItemHolder();
        holder.img = (ImageView)pickingItem.findViewById(R.id.image_delete);
        // The position is stored as an Integer tag; recycled rows get their tags and listener set
        // again for their new position.
        holder.img.setTag(Integer.valueOf(position));
     	holder.img.setOnClickListener(listener);
     	pickingItem.setTag(holder);
        
        holder1 = new Holder();
        holder1.layout = (LinearLayout)pickingItem.findViewById(R.id.layout_serial_number);
        holder1.layout.setTag(Integer.valueOf(position));
        holder1.layout.setOnClickListener(listener);

        LinearLayout whLayout = (LinearLayout)pickingItem.findViewById(R.id.layout_serial_number_row);
        
        return pickingItem;
	}
	
	class ItemHolder {
		ImageView img;
	}

	class Holder {
		LinearLayout layout;
	}

}
