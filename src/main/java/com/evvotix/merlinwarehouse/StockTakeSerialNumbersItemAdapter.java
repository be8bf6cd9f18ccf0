/*
 * Shows a list of serial number strings as checkbox rows and tracks which positions are ticked.
 * Check state lives in CheckStates, keyed by position rather than in the row views, so recycled
 * rows show the right state. Each user tick or untick updates that state and the Ticked counter,
 * then asks the owning DialogShowSerialNumbers fragment to refresh its count display.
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

import java.util.List;

public class StockTakeSerialNumbersItemAdapter extends ArrayAdapter<String> implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Holds one entry per position, all false at construction; positions never stored read as
	 * false.
	 */
	SparseBooleanArray CheckStates;
	StockTakeInput.DialogShowSerialNumbers fragment;
	/**
	 * Net count of ticks minus unticks, changed only in onCheckedChanged.
	 */
	int Ticked;
	View.OnClickListener listener;
	LinearLayout listview;
	int resource;
	Context mContext;
	LinearLayout bg;
	
	public StockTakeSerialNumbersItemAdapter(Context context, int textviewResourceId, List<String> objects, View.OnClickListener listener, StockTakeInput.DialogShowSerialNumbers fragment){
		super(context, textviewResourceId, objects);
		resource=textviewResourceId;
    	mContext = context;
    	this.listener = listener;
    	this.fragment = fragment;
    	CheckStates = new SparseBooleanArray(objects.size());
        for (int i = 0; i < objects.size(); i++) {
            CheckStates.put(i, false);
        }
        Ticked = 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	 
		String item = getItem(position);

		if (convertView == null) {
			listview = new LinearLayout(getContext());
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            vi.inflate(resource, listview, true);
		} else {
			listview=(LinearLayout) (convertView);
		}
		
		final TextView num = (TextView)listview.findViewById(R.id.txt_serial_number);	
		num.setText(item);		
		
		final CheckBox cbox = (CheckBox) listview.findViewById(R.id.checkBox_serial);
        // The listener is detached before setChecked so that restoring the saved state on a reused
        // row does not fire onCheckedChanged and shift Ticked; the tag carries the position that
        // the callback writes back to.
        cbox.setOnCheckedChangeListener(null);
        cbox.setTag(position);
        cbox.setChecked(CheckStates.get(position, false));
        cbox.setOnCheckedChangeListener(this);
		
		bg = (LinearLayout) listview.findViewById(R.id.layout_picking_serial_number_row);
		
		return listview;
	}
	
    public boolean isChecked(int position) {
        return CheckStates.get(position, false);
    }
 
    /**
     * Changes only the stored state: Ticked and the fragment's count are left as they are, and a
     * visible checkbox shows the change only when getView runs again.
     */
    public void setChecked(int position, boolean isChecked) {
        CheckStates.put(position, isChecked);
    }
 
    public void toggle(int position) {
        setChecked(position, !isChecked(position));
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The row position comes from the tag set in getView; Ticked moves by one on each call
		// before the fragment is told to refresh.
		CheckStates.put((Integer) buttonView.getTag(), isChecked);
	    if (isChecked) { Ticked++; } else { Ticked--; }

	    // Tell the Fragment to update its count display
		fragment.UpdateSelectedCount();
	}
}
