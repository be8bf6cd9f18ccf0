/*
 * Fragment for the general screen that shows the company name and depot from Common and an
 * attendance button. The button is hidden when the "ShowAttendance" argument is false. Otherwise a
 * tap calls openAttendance, which passes the host's URL and DSN plus the company and depot as
 * extras that GeneralAttendance reads in onCreate.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class General extends Fragment {

    Context mContext;
    boolean ShowAttendance = false;
    Thread t;
    private Database db;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        // The attached activity is kept for the Database, the button listener and the casts in
        // openAttendance.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.activity_general, container, false);

        db = new Database(mContext);

        // getArguments must have been set before the view is built; a missing key counts as true,
        // so the button shows.
        ShowAttendance = getArguments().getBoolean("ShowAttendance",true);

        TextView txtInfo = view.findViewById(R.id.info_text);
        txtInfo.setText(Common.getCompanyName() + " DEPOT " + Common.getDepot());

        Button btnAttendance = (Button) view.findViewById(R.id.btn_attendance);
        if (!ShowAttendance)
            btnAttendance.setVisibility(View.GONE);
        btnAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                openAttendance();
            }
        });

        return view;
    }

    private void openAttendance() {
        Intent intent = new Intent(mContext, GeneralAttendance.class);
        // These casts require the host activity to be a MainActivity, and the extra names match
        // the keys GeneralAttendance reads.
        intent.putExtra("mURL", ((MainActivity) mContext).getURL());
        intent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        intent.putExtra("mCompany", Common.getCompany());
        intent.putExtra("mDepot", Common.getDepot());
        startActivity(intent);
    }

    /**
     * Listener to profile changes;
     */
    public interface OnProfileChangedListener {
        void onProfileChanged(boolean profileSet);
    }

}
