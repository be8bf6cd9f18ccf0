/*
 * Shows the production screen as a fragment, with a header giving the company name and depot, and
 * a button that opens downtime entry in its own activity. The fragment must be created with an
 * arguments bundle, because onCreateView reads it without a check. The host must be MainActivity,
 * because openDowntimeEntry casts the attached context to get the URL and DSN it forwards.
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

public class Production extends Fragment {

    private Database db;
    Context mContext;
    Thread t;
    boolean ShowDowntimeEntry;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The saved context is used by onCreateView and openDowntimeEntry, so both depend on
        // onAttach having run first.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_production, container, false);

        db = new Database(mContext);

        // This defaults to true when the key is absent, so the button is hidden only when the
        // caller passes false explicitly.
        ShowDowntimeEntry = getArguments().getBoolean("ShowDowntimeEntry", true);

        TextView text = (TextView) rootView.findViewById(R.id.info_text);
        text.setText(Common.getCompanyName() + " " + "DEPOT" + " " + Common.getDepot());

        Button indirectEntry = (Button) rootView.findViewById(R.id.btn_indirect_entry);
        if (ShowDowntimeEntry == false)
            indirectEntry.setVisibility(View.GONE);
        indirectEntry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(mContext);
                openDowntimeEntry();
            }
        });

        return rootView;
    }

    /**
     * The new activity gets the connection URL and DSN from the host activity, plus the company
     * and depot currently held in Common, as extras.
     */
    private void openDowntimeEntry(){
        Intent i = new Intent(mContext, ProductionDowntimeEntry.class);
        i.putExtra("mURL", ((MainActivity) mContext).getURL());
        i.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        i.putExtra("mCompany", Common.getCompany());
        i.putExtra("mDepot", Common.getDepot());
        startActivity(i);
    }

    public interface OnProfileChangedListener
    {
        public void onProfileChanged(boolean refresh);
    }
}
