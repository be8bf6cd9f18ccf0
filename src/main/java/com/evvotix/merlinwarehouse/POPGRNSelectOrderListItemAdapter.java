/*
 * Lists purchase order headers, each row with its order number, due date and a checkbox. The
 * ticked state lives in CheckStates, keyed by list position, not on the views, so the ticks
 * survive rows being recycled while scrolling. Callers read or change the ticks through isChecked,
 * setChecked and toggle, while taps arrive through onCheckedChanged.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

public class POPGRNSelectOrderListItemAdapter extends ArrayAdapter<StructPophead> implements CompoundButton.OnCheckedChangeListener {

	int resource;
	DecimalFormat df;
    SparseBooleanArray CheckStates;

	View.OnClickListener listener;

    public POPGRNSelectOrderListItemAdapter(Context context, int resource,
                                            List<StructPophead> items) {
        super(context, resource, items);
        this.resource = resource;

        // Every starting position is set to false. Positions added later are never entered, but
        // get with a false default covers them.
        CheckStates = new SparseBooleanArray(items.size());
        for (int i=0; i< items.size(); i++) {
            CheckStates.put(i, false);
        }

    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/* create a new view of my layout and inflate it in the row */

		StructPophead orders = getItem(position);

		// A new row is a LinearLayout with the resource inflated inside it; recycled rows skip
		// this step and only have their contents reset.
		if (convertView == null) {
			convertView = (LinearLayout) new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater) getContext().getSystemService(inflater);
			li.inflate(resource, (LinearLayout) convertView, true);
		}

			
			//Set the text views
			TextView text;
			
			text = (TextView) convertView.findViewById(R.id.txt_purchase_order);
			text.setText(orders.getOrder());

			text = (TextView) convertView.findViewById(R.id.txt_due_date);
			text.setText(orders.getDueDate());

            CheckBox chkOrder = (CheckBox)convertView.findViewById(R.id.checkBox_order);
            // The listener is removed before the stored state is restored, so that setChecked on a
            // recycled view cannot call back into CheckStates.
            chkOrder.setOnCheckedChangeListener(null);
            // The tag is the position that onCheckedChanged uses as its key.
            chkOrder.setTag(position);
            chkOrder.setChecked(CheckStates.get(position, false));
            chkOrder.setOnCheckedChangeListener(this);


            LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.layout_sop_pick_order_row);

		return convertView;
	}

    class Holder {
        LinearLayout layout;
    }

	class ItemHolder {

		TextView txt;

	}

    public boolean isChecked(int position) {
        return CheckStates.get(position, false);
    }

    public void setChecked(int position, boolean isChecked) {
        CheckStates.put(position, isChecked);

    }

    public void toggle(int position) {
        setChecked(position, !isChecked(position));

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Records a tap under the position that getView stored in the box's tag.
        CheckStates.put((Integer) buttonView.getTag(), isChecked);
    }
}
