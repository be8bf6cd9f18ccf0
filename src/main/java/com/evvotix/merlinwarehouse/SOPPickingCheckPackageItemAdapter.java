/*
 * Builds one row view per StructSopdet line for the picking check screen, reusing the recycled
 * LinearLayout when one is passed in. Each call rebuilds a DecimalFormat from the line's decimal
 * places and uses it for the allocated, picked, checked and per-package quantities, all first
 * passed through Common.setQty. Row text colour comes from comparing the checked total with the
 * picked quantity, and the three constructor flags decide whether the allocated quantity, a blank
 * pick quantity and the package detail block are shown.
 */
package com.evvotix.merlinwarehouse;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

/**
 * ByPackage, UseDespQty and AdjQty are fixed at construction and apply to every row.
 */
public class SOPPickingCheckPackageItemAdapter extends ArrayAdapter<StructSopdet> {
 	
	Context mContext;
    int resource;
    boolean UseDespQty, ByPackage, AdjQty;
    DecimalFormat df;
    
    public SOPPickingCheckPackageItemAdapter(Context context, int resource, List<StructSopdet> items, boolean packageFlag, boolean orderQtyFlag, boolean adjQty) {
        super(context, resource, items);
        this.resource = resource;
        mContext = context;
        ByPackage = packageFlag;
        UseDespQty = orderQtyFlag;
        AdjQty = adjQty;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	LinearLayout productView;
        StructSopdet mStructSopdet = getItem(position);
        
        if (convertView == null) {
            productView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, productView, true);
        } else {
            productView = (LinearLayout) convertView;
        }

    	// The pattern gets one zero per decimal place: getDp() of 2 gives "#0.00", so 3.5 shows as
    	// "3.50", while 0 or less leaves "#0".
    	String mFormat = "#0";
    	if (mStructSopdet.getDp() > 0) {
    		mFormat += ".";
		    for (int i = 0; i < mStructSopdet.getDp(); i++) {
		    	mFormat += "0";
		    }		
    	}
    	// The df field is replaced on every call, so it always holds the format of the row being
    	// built and is reused by the package quantity loop below.
    	df = new DecimalFormat(mFormat);
        
        TextView mPart = (TextView)productView.findViewById(R.id.txt_part);
        mPart.setText(mStructSopdet.getPart());

        TextView mAllocQty = (TextView)productView.findViewById(R.id.txt_alloc_qty);
        if (AdjQty) {
        	mAllocQty.setVisibility(View.VISIBLE);
        } else {
        	mAllocQty.setVisibility(View.GONE);	
        }
        mAllocQty.setText(String.valueOf(df.format(Common.setQty(mStructSopdet.getQtyOS(), mStructSopdet.getWines(), mStructSopdet.getUoi(), mStructSopdet.getDp()))));

        TextView mPickQty = (TextView)productView.findViewById(R.id.txt_pick_qty);
        // Is despatch order qty to be used
        if (UseDespQty && mStructSopdet.getTotalQty() == 0) {
        	mPickQty.setText("");
        } else {
        	mPickQty.setText(String.valueOf(df.format(Common.setQty(mStructSopdet.getQtyPick(), mStructSopdet.getWines(), mStructSopdet.getUoi(), mStructSopdet.getDp()))));
        }

        TextView mCheckQty = (TextView)productView.findViewById(R.id.txt_check_qty);
        mCheckQty.setText(String.valueOf(df.format(Common.setQty(mStructSopdet.getTotalQty(), mStructSopdet.getWines(), mStructSopdet.getUoi(), mStructSopdet.getDp()))));

        TextView mDesc = (TextView)productView.findViewById(R.id.txt_desc);
        mDesc.setText(String.valueOf(mStructSopdet.getDesc()));
        
        TextView mPart1 = (TextView)productView.findViewById(R.id.txt_part1);
        
        TextView mPackageRef = (TextView)productView.findViewById(R.id.txt_package_ref);

        TextView mPickQty1 = (TextView)productView.findViewById(R.id.txt_pick_qty1);

        TextView mPackageCheckQty = (TextView)productView.findViewById(R.id.txt_package_check_qty);

        LinearLayout mPackageDetailsLayout = (LinearLayout)productView.findViewById(R.id.layout_package_details);
        // Get the colour orange
        int mOrange  = Color.parseColor("#FFA500");
    	// If picked is greater than ordered then colour row lines red
    	if (mStructSopdet.getTotalQty() > mStructSopdet.getQtyPick() ||
    			(AdjQty && mStructSopdet.getFlagChecked() == 1 && mStructSopdet.getTotalQty() < mStructSopdet.getQtyPick())) {
			mPart.setTextColor(Color.RED);
			mDesc.setTextColor(Color.RED);
			mAllocQty.setTextColor(Color.RED);
			mPickQty.setTextColor(Color.RED);
			mCheckQty.setTextColor(Color.RED);
			mPackageRef.setTextColor(Color.RED);
			mPackageCheckQty.setTextColor(Color.RED);
    	} else if (AdjQty && mStructSopdet.getFlagChecked() == 0) {
    		// Qty not checked yet
			mPart.setTextColor(mOrange);
			mDesc.setTextColor(mOrange);
			mAllocQty.setTextColor(mOrange);
			mPickQty.setTextColor(mOrange);
			mCheckQty.setTextColor(mOrange);
			mPackageRef.setTextColor(mOrange);
			mPackageCheckQty.setTextColor(mOrange);
    	} else {
			mPart.setTextColor(Color.DKGRAY);
			mDesc.setTextColor(Color.DKGRAY);
			mAllocQty.setTextColor(Color.DKGRAY);
			mPickQty.setTextColor(Color.DKGRAY);
			mCheckQty.setTextColor(Color.DKGRAY);
			mPackageRef.setTextColor(Color.DKGRAY);
			mPackageCheckQty.setTextColor(Color.DKGRAY);
    	}
    	
        
        // Get bin
		String mBin = "";
		if (mStructSopdet.getPickBins() != null) {
			Iterator<String> iterator = mStructSopdet.getPickBins().iterator();
		    while(iterator.hasNext()) {
		    	mBin += iterator.next() + "\n";
		    }
		}
        
        if (mBin.equals("")) {
        	// Hide package details if there are no bins
        	mPackageDetailsLayout.setVisibility(View.GONE);
        } else {
        	mPackageDetailsLayout.setVisibility(View.VISIBLE);
        	
        	mPart1.setVisibility(View.INVISIBLE);
        	
        	mPackageRef.setVisibility(View.VISIBLE);
        	mPackageRef.setText(mBin);
        	
        	mPickQty1.setVisibility(View.INVISIBLE);
        	
        	mPackageCheckQty.setVisibility(View.VISIBLE);
        } 
        
        
		
		
		
		// Get package qtys
        String mPackageQtys = "";
		// Build qtys string
		if (mStructSopdet.getPickQtys() != null) {
			// Each package quantity is converted and formatted the same way as the row totals and
			// ends with a newline, lining up with the bin lines above.
			for (Double d : mStructSopdet.getPickQtys()) {
				mPackageQtys += df.format(Common.setQty(d, mStructSopdet.getWines(), mStructSopdet.getUoi(), mStructSopdet.getDp())) + "\n";
			}
		}

        if (mPackageQtys.equals("") || !ByPackage) {
        	// Hide package details if there are no packages
        	mPackageDetailsLayout.setVisibility(View.GONE);
        } else {
        	mPackageDetailsLayout.setVisibility(View.VISIBLE);
        	
        	mPart1.setVisibility(View.INVISIBLE);
        	
        	mPackageRef.setVisibility(View.VISIBLE);
        	mPackageRef.setText(mBin);
        	
        	mPickQty1.setVisibility(View.INVISIBLE);
        	
        	mPackageCheckQty.setVisibility(View.VISIBLE);
        	mPackageCheckQty.setText(mPackageQtys);
        }		
		
		
		
        LinearLayout mRow = (LinearLayout)productView.findViewById(R.id.layout_picking_check_package_row);
        
        return productView;
    }
}
