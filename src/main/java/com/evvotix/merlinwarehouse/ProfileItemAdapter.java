/*
 * Supplies list rows that show only each profile's name. It inflates the given layout resource
 * into a new LinearLayout when no row is offered for reuse, and otherwise rebinds the name text on
 * the recycled row.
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

public class ProfileItemAdapter extends ArrayAdapter<StructProfile> {

    int resource;

    public ProfileItemAdapter(Context context, int resource, List<StructProfile> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        StructProfile prof = getItem(position);
        LinearLayout newProfile;    //Holds one row

        // Every row this adapter hands out is built in this branch, so a recycled convertView can
        // be cast back to LinearLayout.
        if (convertView == null) {
            newProfile = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater mLayoutInflater = (LayoutInflater)getContext().getSystemService(inflater);
            mLayoutInflater.inflate(resource, newProfile, true);
        } else {
            newProfile = (LinearLayout) convertView;
        }

        TextView profileName = (TextView) newProfile.findViewById(R.id.txt_profile_name);

        profileName.setText(prof.getName());

        LinearLayout profileLayout = (LinearLayout) newProfile.findViewById(R.id.profile_row_layout);

        return newProfile;
    }
}
