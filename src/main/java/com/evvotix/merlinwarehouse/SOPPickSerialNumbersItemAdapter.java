/*
 * Binds serial numbers to checkbox rows for the serial number dialog on the pick screen and
 * records which rows are ticked. Each row's text colour depends on whether the serial is in the
 * allocations list and on the fixed flag. Tick state lives in a position-keyed SparseBooleanArray
 * rather than in the row views, because list rows are recycled. The adapter listens to every row's
 * checkbox, keeps a running tick count, and calls back to the dialog's UpdatePickCount after each
 * change.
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

public class SOPPickSerialNumbersItemAdapter extends ArrayAdapter<String> implements CompoundButton.OnCheckedChangeListener
{
	Context mContext;
	int resource;
	LinearLayout listview, bg;
	View.OnClickListener listener;
	List<String> allocations;
	SOPPickSuggested.DialogShowSerialNumbers fragment;
	/**
	 * FlagFixed is compared with 1 to lock rows to allocated serials. Ticked goes up or down only
	 * through onCheckedChanged.
	 */
	int FlagFixed, Ticked;
	/**
	 * The key is the list position, not the serial number, so the states only match while the
	 * backing list keeps its order.
	 */
	SparseBooleanArray CheckStates;
	
	public SOPPickSerialNumbersItemAdapter(Context context, int resource, List<String> serialnumbers, List<String> allocations, int flagfixed, View.OnClickListener listener, SOPPickSuggested.DialogShowSerialNumbers frag)
	{
		super(context, resource, serialnumbers);
		this.resource = resource;
		this.mContext = context;
		this.listener = listener;
		this.allocations = allocations;
		this.fragment = frag;
		this.FlagFixed = flagfixed;
		CheckStates = new SparseBooleanArray(serialnumbers.size());
		//initially all are false
		for(int i=0; i< serialnumbers.size();i++) CheckStates.put(i,false);
		Ticked = 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		String serialnumber = getItem(position);
		TextView txt_serialnumber;
		
		if (convertView == null)
		{
			listview = new LinearLayout(getContext());
			LayoutInflater vi;
		    vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    vi.inflate(resource, listview, true);
		}
		else
		{
			listview = (LinearLayout) convertView;
		}
		
		txt_serialnumber = (TextView) listview.findViewById(R.id.txt_serial_number);
		txt_serialnumber.setText(serialnumber);
		if(allocations.contains(serialnumber))
		{
			if(FlagFixed  == 1)
				txt_serialnumber.setTextColor(-16776961); //Blue
			else
				txt_serialnumber.setTextColor(-65536); //Red
		}
		else
		{
			// -12303292 is the opaque dark grey ARGB value (Color.DKGRAY), used for serials that
			// are not allocated.
			txt_serialnumber.setTextColor(-12303292);
		}
		
		CheckBox cbx_serial_no = (CheckBox) listview.findViewById(R.id.checkBox_serial);
		// The listener is removed before setChecked so that restoring a recycled row's state does
		// not fire onCheckedChanged. Otherwise Ticked would drift and the dialog would recount on
		// every scroll.
		cbx_serial_no.setOnCheckedChangeListener(null);
		// The tag carries the row position that onCheckedChanged uses as its CheckStates key.
		cbx_serial_no.setTag(Integer.valueOf(position));
		cbx_serial_no.setChecked(CheckStates.get(position, false));
		cbx_serial_no.setOnCheckedChangeListener(this);
		
		// With FlagFixed 1, only serials in the allocations list can be ticked. Any other value
		// leaves every row enabled.
		if(FlagFixed == 1 && !allocations.contains(serialnumber))
			cbx_serial_no.setEnabled(false);
		else
			cbx_serial_no.setEnabled(true);
		
		bg = (LinearLayout) listview.findViewById(R.id.layout_picking_serial_number_row);
		return listview;
	}
	
	public boolean isChecked(int pos)
	{
		return CheckStates.get(pos, false);
	}
	
	/**
	 * This changes only the stored state. It does not adjust Ticked or notify the dialog, and
	 * visible rows show the change only when they are rebound.
	 */
	public void setChecked(int pos, boolean isChecked)
	{
		CheckStates.put(pos, isChecked);
	}
	
	public void toggle(int pos)
	{
		setChecked(pos, !isChecked(pos));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The tag is the Integer position set in getView, so the cast holds for checkboxes this
		// adapter has bound.
		CheckStates.put((Integer) buttonView.getTag(), isChecked);
		if (isChecked)
			Ticked++;
		else
			Ticked--;
		fragment.UpdatePickCount();
	}
}
