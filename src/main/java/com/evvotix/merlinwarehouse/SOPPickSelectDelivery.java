/*
 * Lets the user tick delivery methods read from the local database, then opens either the picking
 * screen or an order selection screen with the ticked methods. Options from the launching intent,
 * such as discrepancy checking, priority picking and pick location, are kept and passed on
 * unchanged, together with the profile's URL and DSN and the company and depot from Common. The
 * select_orders_from_list preference decides which screen opens. Row positions in the list match
 * indexes in the loaded delivery list, which is how ticked rows map back to deliveries.
 */
package com.evvotix.merlinwarehouse;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SOPPickSelectDelivery extends Activity
{
    private Database db;
    Thread workerThread;

    private String mURL;
    private String mDSN;
    private StructProfile Profile;
    private boolean OrderList;

    private List<String> list1 = new ArrayList<>();
    private ListView delList;

    /**
     * Deliveries loaded from the database; index i matches row i of delList, which selectAll and
     * startPicking rely on.
     */
    private ArrayList<StructDelivery> StructDelivery = new ArrayList<>();
    /**
     * Rebuilt by startPicking from the ticked rows and sent on as a parcelable list extra.
     */
    private ArrayList<StructDelivery> SelectedDelivery = new ArrayList<>();
    private boolean mDiscrepancyChecking = false;
    private boolean mPriorityPicking = false;
    private int mLocationid = 0;
    private boolean mLocationByOrder = false;
    private String mMarshallBin = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sop_pick_select_delivery);

        db = new Database(this);
        // URL and DSN are read once from the current profile here and passed to the next screen.
        Profile = db.getCurrentProfile();
        mURL = Profile.getURL();
        mDSN = Profile.getDSN();

        Bundle extras = getIntent().getExtras();
        // Without extras, every option keeps its field default: false, 0 or an empty bin.
        if(extras != null)
        {
            mDiscrepancyChecking = extras.getBoolean("DiscrepancyChecking", false);
            mPriorityPicking = extras.getBoolean("PriorityPicking", false);
            mLocationid = extras.getInt("PickLocation", 0);
            mLocationByOrder = extras.getBoolean("LocationByOrder", false);
            mMarshallBin = extras.getString("MarshallBin", "");
        }

        // When true, starting opens order selection instead of going straight to picking.
        OrderList = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("select_orders_from_list", false);

        delList = (ListView)findViewById(R.id.list_delivery);

        ActionBar actionBar = getActionBar();
        // Enables the home arrow, which onOptionsItemSelected handles by finishing.
        actionBar.setDisplayHomeAsUpEnabled(true);

        LoadDelivery();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closes the database opened in onCreate.
        if(db != null)
            db.closeDB();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_get_delivery_methods, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void LoadDelivery()
    {
        list1.clear();
        // Get the list of deliveries
        StructDelivery = (ArrayList<StructDelivery>) db.getAllDelivery(mPriorityPicking);
        for(int i = 0; i < StructDelivery.size(); i++)
        {
            list1.add(String.valueOf(StructDelivery.get(i).getName()));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.multiple_choice_list_item, list1);
        delList.setAdapter(adapter);
    }

    public void selectAll(View v)
    {
        // If every row is already ticked, all are cleared; otherwise all are ticked. With 5
        // deliveries and 3 ticked, select is true and all 5 become ticked.
        boolean select = delList.getCheckedItemCount() != StructDelivery.size();
        // Set all to the opposite or current status
        for(int i = 0; i < StructDelivery.size(); i++)
        {
            delList.setItemChecked(i, select);
        }
    }

    public void startPicking(View view)
    {
        // Cleared first so a second press does not keep deliveries from an earlier selection.
        SelectedDelivery.clear();

        for(int i = 0; i < StructDelivery.size(); i++)
        {
            // Get only checked items
            if(delList.isItemChecked(i))
                SelectedDelivery.add(StructDelivery.get(i));
        }

        // Now use selected deliveries to pass in for picking
        if(!OrderList)
        {
            // Any earlier worker is interrupted through Common.InterruptThread before a new thread
            // replaces the field.
            Common.InterruptThread(workerThread);
            workerThread = new Thread(null, goToPicking, "goToPicking");
            workerThread.start();
        }
        else
        {
            Common.InterruptThread(workerThread);
            workerThread = new Thread(null, goToOrderList, "goToOrderList");
            workerThread.start();
        }
    }

    private void openPicking()
    {
        // ByDelMethod is true from this screen, and SelectedDelivery must be filled before this
        // runs.
        Intent intent = new Intent(this, SOPPickOrder.class);
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", Common.getCompany());
        intent.putExtra("mDepot", Common.getDepot());
        intent.putExtra("ByDelMethod", true);
        intent.putParcelableArrayListExtra("SelectedDelivery", SelectedDelivery);
        intent.putExtra("DiscrepancyChecking", mDiscrepancyChecking);
        intent.putExtra("PriorityPicking", mPriorityPicking);
        intent.putExtra("PickLocation", mLocationid);
        intent.putExtra("LocationByOrder", mLocationByOrder);
        intent.putExtra("MarshallBin", mMarshallBin);
        startActivity(intent);
    }

    private void openOrderList()
    {
        // Sends the same extras as openPicking, to SOPPickSelectOrders instead.
        Intent intent = new Intent(this, SOPPickSelectOrders.class);
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", Common.getCompany());
        intent.putExtra("mDepot", Common.getDepot());
        intent.putExtra("ByDelMethod", true);
        intent.putParcelableArrayListExtra("SelectedDelivery", SelectedDelivery);
        intent.putExtra("DiscrepancyChecking", mDiscrepancyChecking);
        intent.putExtra("PriorityPicking", mPriorityPicking);
        intent.putExtra("PickLocation", mLocationid);
        intent.putExtra("LocationByOrder", mLocationByOrder);
        intent.putExtra("MarshallBin", mMarshallBin);
        startActivity(intent);
    }

    /*
    Threads
    */
    private Runnable goToPicking = new Runnable()
    {
        public void run()
        {
            // The worker thread does nothing itself; it hands the launch straight back to the UI
            // thread, where openPicking reads SelectedDelivery and starts the activity.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    openPicking();
                }
            });
        }
    };

    private Runnable goToOrderList = new Runnable()
    {
        public void run()
        {
            // Same hand-back to the UI thread as goToPicking, ending in openOrderList.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    openOrderList();
                }
            });
        }
    };
}
