package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

// Show lots allocated to a particular bin from the bin search screen
// The search screen passes this screen a list of lot allocations to the bin

public class StockBinEnquiry extends Activity {

    private Integer mCompany;
    private String mDepot;
    private String mURL;
    private String mDSN;
    private int mUsernum;
    private String mBin;

    /**
     * These are the lot allocations passed from the bin search screen. The adapter shows this same
     * list, so click positions index straight into it.
     */
    ArrayList<StructStbatch> BinStbatch;
    StructStbatch Stbatch;

    Thread workerThread;    
    
    ProgressBar progressBar1;

    private boolean mLoading = false;

    private Database db = null;

    private boolean SystemLogging;
    
    private StockBinLotsListItemAdapter binLotsAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();		                        // Contains passed in settings
        Bundle b = intent.getExtras();

        if (b != null) {
            mCompany = b.getInt("mCompany");
            mDepot = b.getString("mDepot");
            mURL = b.getString("mURL");
            mDSN = b.getString("mDSN");
            mUsernum = b.getInt("mUsernum");

            // When opening from the bin search screen, the bin to show and the stock allocations to display are passed in
            mBin = b.getString("bin", "");
            // This is null when the caller put no list under "stbatch".
            BinStbatch = b.getParcelableArrayList("stbatch");
        }

        db = new Database(this);

        // Read preferences (for system logging)
        Context context = StockBinEnquiry.this;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SystemLogging = settings.getBoolean("system_logging", false);

        // Activate screen
        setContentView(R.layout.activity_bin_enquiry);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

        // Bin Code
        TextView bin = (TextView) findViewById(R.id.txt_bin);
        bin.setText(mBin);
        bin.requestFocus();

        // Bin Type
        TextView bin_type = (TextView) findViewById(R.id.txt_bin_type);
        // All lots passed belong to one bin, so the type comes from the first entry. An empty or
        // absent list leaves the type blank.
        if (BinStbatch != null && BinStbatch.size() > 0) {
            bin_type.setText(BinStbatch.get(0).getBinType());
        }

        LoadList();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The database opened in onCreate is closed here, when the screen ends.
        if (db != null) {
            db.closeDB();
        }
    }

    private void LoadList () {

        // Load the list of stock entries based on the list of lot allocations in the BinStbatch object passed by the bin search screen
        binLotsAdapter = new StockBinLotsListItemAdapter(this, R.layout.listview_bin_enquiry_row, BinStbatch);

        ListView listView = (ListView) findViewById(R.id.listView1);
        listView.setEmptyView(findViewById(R.id.empty_list_item));
        listView.setAdapter(binLotsAdapter);

        // Open the stock enquiry screen when clicking on a lot of stock
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen lot is kept in a field so openStockEnquiry can read its product code.
                Stbatch = BinStbatch.get(position);

                openStockEnquiry();

            }
        });

    }

    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent intent ) {

        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Open stock enquiry activity
    private void openStockEnquiry () {

        // Stock enquiry here is StockSearch, given the lot's product in "mPart". Request code 1
        // gets no special handling in onActivityResult.
        Intent intent = new Intent(this, StockSearch.class);
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", mCompany);
        intent.putExtra("mDepot", mDepot);
        intent.putExtra("mUsernum", mUsernum);
        intent.putExtra("mPart", Stbatch.getPart());
        intent.putExtra("source", "Bin Enquiry");
        intent.putExtra("BinEnquiry", true);

        startActivityForResult(intent, 1);
    }
    
    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        return true;
    }

}
