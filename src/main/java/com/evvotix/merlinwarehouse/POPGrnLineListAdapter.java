/*
 * Builds one list row per goods-received line. For each row it fills part, description, quantity,
 * MPN or sales order, due date and message fields. The optional columns shown are picked by the
 * "list_grn" preference set, and the mode value decides which order number and due date appear.
 * Row tick states live in CheckStates, keyed by list position, so they survive view recycling. The
 * checkbox listener keeps CheckStates and the Ticked counter in step with user taps.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class POPGrnLineListAdapter extends ArrayAdapter<StructPopdet> implements CompoundButton.OnCheckedChangeListener {
	Context mContext;
	int resource;
	boolean CompleteLines;
	/**
	 * Net count of ticks made by tapping: plus one per check and minus one per uncheck in
	 * onCheckedChanged. setChecked and toggle do not change it.
	 */
	int Ticked;
	int mMode;
	/**
	 * Seeded false for every position at construction; any position never stored also reads as
	 * false through the default in get.
	 */
	SparseBooleanArray CheckStates;
	/**
	 * Rebuilt for each row in getView, because each line carries its own decimal places.
	 */
	DecimalFormat df;
	
	public POPGrnLineListAdapter(Context context, int resource, List<StructPopdet> objects, int mode, boolean completelines) {
		super(context, resource, objects);
		this.resource = resource;
		mContext = context;
		CompleteLines = completelines;
		mMode = mode;
		CheckStates = new SparseBooleanArray(objects.size());
		for(int i=0;i<objects.size();i++){
			CheckStates.put(i, false);
		}
		Ticked = 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StructPopdet listitem = getItem(position);
		
		LinearLayout listitemView;
		// A new row wraps the inflated layout in a fresh LinearLayout (attach is true), so every
		// returned view is that wrapper. This is why a recycled convertView can be cast back to
		// LinearLayout.
		if (convertView == null) {
			// inflate a new row view
			listitemView = new LinearLayout(getContext());
			
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater NewObj = (LayoutInflater)getContext().getSystemService(inflater);
			NewObj.inflate(resource,  listitemView, true);
		} else {
			// reuse the existing row view
			listitemView = (LinearLayout)convertView;
		}

		TextView txtPart = (TextView) listitemView.findViewById(R.id.txt_part);
		TextView txtDesc = (TextView) listitemView.findViewById(R.id.txt_desc);
		TextView txtQtyOrder = (TextView) listitemView.findViewById(R.id.txt_qty_order);
		TextView txtQtyRec = (TextView) listitemView.findViewById(R.id.txt_qty_rec);
		TextView txtQtyOs = (TextView) listitemView.findViewById(R.id.txt_qty_os);
		TextView txtMpn = (TextView) listitemView.findViewById(R.id.txt_mpn);
		TextView txtMessage = (TextView) listitemView.findViewById(R.id.txt_message);
		TextView txtDueDate = (TextView) listitemView.findViewById(R.id.txt_due_date);
		TextView txtDuoi = (TextView) listitemView.findViewById(R.id.txt_duoi);
		TextView txtPo = (TextView) listitemView.findViewById(R.id.txt_po);
		LinearLayout layoutDuoi = (LinearLayout) listitemView.findViewById(R.id.layout_duoi);
		LinearLayout layoutPo = (LinearLayout) listitemView.findViewById(R.id.layout_po);
		
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Read again for every row; the members present ("part", "qty_order", "qty_rec", "qty_os",
		// "mpn") switch those columns on.
		Set<String> GrnLines = SP.getStringSet("list_grn", null);
		boolean showDueDate = SP.getBoolean("grn_show_line_due_date", false);

		// INVISIBLE rather than GONE keeps the column's space, so the remaining columns stay
		// aligned.
		if (GrnLines.contains("part")) {
			txtPart.setText(listitem.getPart());
			txtDesc.setText(listitem.getDesc());
			txtDuoi.setText(listitem.getDUOI());
		} else {
			txtPart.setVisibility(View.INVISIBLE);
			txtDesc.setVisibility(View.INVISIBLE);
		}
		
		// In mode 3, show the order number of the line
		if (mMode == 3) {
			layoutPo.setVisibility(View.VISIBLE);
			txtPo.setText(listitem.getSalesOrder());
		} else {
			layoutPo.setVisibility(View.GONE);
		}
		
		//create number format decimal places
		String pattern="#0";
		// Worked example: DP 2 gives "#0.00", so 3.5 shows as "3.50". DP 0 or less keeps "#0",
		// which shows whole numbers only.
		if (listitem.getDP() > 0) {
			pattern="#0.";
			for(int i=0;i<listitem.getDP();i++) {
				pattern=pattern+"0";
			}
		}
		
		df = new DecimalFormat(pattern);
		
		// A line with an empty part is shown as text only: quantities, MPN, DUOI and due date are
		// removed, but its message is still handled below.
		if (listitem.getPart().equals("")) {
			txtQtyOrder.setVisibility(View.GONE);
			txtQtyRec.setVisibility(View.GONE);
			txtQtyOs.setVisibility(View.GONE);
			txtMpn.setVisibility(View.GONE);
			layoutDuoi.setVisibility(View.GONE);
			txtDueDate.setVisibility(View.GONE);
		} else {
			if (listitem.getDUOI().equals("")) {
				layoutDuoi.setVisibility(View.GONE);
			} else {
				layoutDuoi.setVisibility(View.VISIBLE);
			}
			
			if (GrnLines.contains("qty_order")) {
				txtQtyOrder.setVisibility(View.VISIBLE);
				txtQtyOrder.setText(String.valueOf(df.format(Common.setQty(listitem.getQtyOrder(), listitem.getWinesFlag(), listitem.getUOI(), listitem.getDP()))));
			} else {
				txtQtyOrder.setVisibility(View.INVISIBLE);
			}
			
			if (GrnLines.contains("qty_rec")) {
				txtQtyRec.setVisibility(View.VISIBLE);
				txtQtyRec.setText(String.valueOf(df.format(Common.setQty(listitem.getQtyDesp(), listitem.getWinesFlag(), listitem.getUOI(), listitem.getDP()))));
			
				// Show the quantity received in blue for lines in the current GRN batch
				if (listitem.getGRNCurrentBatch() == 1) {
					txtQtyRec.setTextColor(Color.BLUE);
				} else {
					txtQtyRec.setTextColor(Color.DKGRAY);
				}
			} else {
				txtQtyRec.setVisibility(View.INVISIBLE);
			}
			
			if (GrnLines.contains("qty_os")) {
				txtQtyOs.setVisibility(View.VISIBLE);
				// Outstanding is ordered minus received, converted by Common.setQty. For example,
				// ordered 10 and received 4 shows 6 before conversion.
				txtQtyOs.setText(String.valueOf(df.format(Common.setQty(listitem.getQtyOrder()-listitem.getQtyDesp(), listitem.getWinesFlag(), listitem.getUOI(), listitem.getDP()))));
			} else {
				txtQtyOs.setVisibility(View.INVISIBLE);
			}
			
			// In modes 1 and 2 this column is always shown, whatever the optional column setting.
			if (GrnLines.contains("mpn") || mMode == 1 || mMode == 2) {
				txtMpn.setVisibility(View.VISIBLE);
				
				if(mMode == 1 || mMode == 2) {
					// In modes 1 and 2, show the sales order instead of the MPN.
					txtMpn.setText(listitem.getSalesOrder());
				} else {
					// Otherwise show the line MPN.
					txtMpn.setText(listitem.getMPN());
				}
			} else {
				txtMpn.setVisibility(View.INVISIBLE);
			}
			
			// Show the line due date, except in modes 1 and 2. Dates more than a month
			// ahead are shown in red.
			if (showDueDate) {
				if (mMode == 1 || mMode == 2) {
					txtDueDate.setVisibility(View.GONE);
				} else {
					try {
						// The parsed date falls at midnight, while cal holds the current time plus
						// one month. So a date exactly one calendar month ahead compares earlier
						// and stays grey; only later dates turn red.
						SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
						Date dueDate = format.parse(listitem.getDueDate());
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.MONTH, 1);
		
						if(dueDate.compareTo(cal.getTime()) > 0){
							txtDueDate.setTextColor(Color.RED);
						} else {
							txtDueDate.setTextColor(Color.DKGRAY);
						}
					} catch (Exception ex) {
						// an unparseable date keeps the current colour
					}
					
					txtDueDate.setVisibility(View.VISIBLE);
					txtDueDate.setText(listitem.getDueDate());
				}
			} else {
				txtDueDate.setVisibility(View.GONE);
			}
		}
		
		// Show any message for the line
		if (listitem.getMessage().equals("")) {
			txtMessage.setVisibility(View.GONE);
		} else {
			txtMessage.setVisibility(View.VISIBLE);
			txtMessage.setText(listitem.getMessage());
		}
		
		// Show a checkbox to indicate whether this item has been selected or not
		CheckBox checkbox = (CheckBox) listitemView.findViewById(R.id.checkBox_select);
		// The listener is removed first so that restoring the stored state on a recycled checkbox
		// does not fire onCheckedChanged, which would overwrite CheckStates and shift Ticked. The
		// tag carries this row's position for the listener.
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setTag(position);
		checkbox.setChecked(CheckStates.get(position, false));
		checkbox.setOnCheckedChangeListener(this);
		// Hiding the checkbox leaves its stored state in CheckStates untouched.
		if (CompleteLines) {
			checkbox.setVisibility(View.VISIBLE);
		} else {
			checkbox.setVisibility(View.GONE);
		}
		
		LinearLayout row_layout = (LinearLayout) listitemView.findViewById(R.id.grnline_row_layout);

		return listitemView;
	}
	
	public boolean isChecked(int position) {
		return CheckStates.get(position, false);
	}
	
	/**
	 * This only updates the stored state. A visible checkbox shows the change the next time
	 * getView binds that row.
	 */
	public void setChecked(int position, boolean isChecked) {
		CheckStates.put(position, isChecked);
	}
	
	public void toggle(int position) {
	    setChecked(position, !isChecked(position));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the position set in getView, so the state is stored against the row that was
		// tapped, not against the recycled view.
		CheckStates.put((Integer) buttonView.getTag(), isChecked);
		
		if (isChecked) {
			Ticked++;
		} else {
			Ticked--;
		}
	}
}
