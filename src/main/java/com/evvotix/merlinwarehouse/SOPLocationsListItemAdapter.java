/*
 * Shows each StructSopdet as a row with its bin plus two numbers: the txt_lines view shows getDp()
 * and the txt_picked view shows getUoi(). A recycled row is reused when given; otherwise the row
 * layout is inflated into a new LinearLayout. The constructor opens a Database and reads the
 * current profile's URL and DSN.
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

public class SOPLocationsListItemAdapter extends ArrayAdapter<StructSopdet> {
        
        int resource;	
        DecimalFormat df;
        private String mURL;
        private String mDSN;
        private StructProfile Profile;
        private Database db;
    

    public SOPLocationsListItemAdapter(Context context, int resource, List<StructSopdet> items) {
        super(context, resource, items);
        this.resource = resource;
        
        // The profile is read once here, so a profile change made later is not seen by an existing
        // adapter.
        db = new Database(getContext());
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	StructSopdet StructSopdet = getItem(position);
    	
        LinearLayout lv;
     
        // A recycled view is cast straight to LinearLayout, which holds because new rows are
        // always built as a LinearLayout below.
        if(convertView == null){
        	lv = new LinearLayout(getContext());
        	String inflater = Context.LAYOUT_INFLATER_SERVICE;
        	LayoutInflater vi;
        	vi = (LayoutInflater)getContext().getSystemService(inflater);
        	vi.inflate(resource, lv, true);
        } else {
        	lv = (LinearLayout) convertView;
        }
        
              
        TextView txtLocation = (TextView) lv.findViewById(R.id.txt_location);
        TextView txtLines = (TextView) lv.findViewById(R.id.txt_lines);
        TextView txtPicked = (TextView) lv.findViewById(R.id.txt_picked);     
        
        txtLocation.setText(StructSopdet.getBin());              
        // Numbers are turned into strings first, because TextView.setText with an int argument
        // looks up a string resource instead of printing the number.
        txtLines.setText(String.valueOf(StructSopdet.getDp()));
        txtPicked.setText(String.valueOf(StructSopdet.getUoi()));        
        
        return lv;		
    }
}
