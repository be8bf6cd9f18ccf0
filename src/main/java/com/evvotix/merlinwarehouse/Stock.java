/*
 * Builds the stock menu. When attached, it copies connection and user settings from the host
 * MainActivity and from Common. When its view is created, it reads show/hide flags from the
 * arguments bundle, hides the unwanted buttons, and wires each button to a method that starts a
 * stock activity with those settings passed as intent extras. Two background threads started from
 * onCreateView query the web service: one saves a build version into Common, and the other decides
 * whether recounts are enabled. The recounts thread sets the Recounts flag, which openStockTake
 * forwards, and reveals the recount button on the UI thread.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

// Stock menu screen

public class Stock extends Fragment {

    /**
     * Set to the host activity in _onAttach and used as the context for every intent that the open
     * methods build.
     */
    Context mContext;

    /**
     * Connection and user settings are copied once per attach. Each open method forwards all five
     * as extras, and both worker threads read mURL and mDSN.
     */
    private String mURL;
    private String mDSN;
    private int mCompany;
    private String mDepot;
    private int mUsernum;

    ListView listview1;
    /**
     * Holds only the most recently started worker thread. Each start hands the previous thread to
     * Common.InterruptThread before replacing it.
     */
    Thread workerThread;

    /**
     * Button visibility flags read from the arguments bundle in onCreateView. False hides the
     * matching button with GONE, which also removes the space it would take.
     */
    boolean ShowStockTake;
    boolean ShowStockTakeByPallet;
    boolean ShowBinTransfer;
    boolean ShowStockEnquiry;
    boolean ShowProductBinMaintenance;
    boolean ShowBinReplenishment;
    boolean ShowBinEnquiry;
    boolean ShowStockAdjustment;
    boolean ShowStockTakeRecount;

    private Button btnStockTakeRecount;

    /**
     * Set true only by the recounts thread, when the server value starts with Y, and never set
     * back to false. openStockTake sends whatever value the flag holds at click time, so a click
     * before that thread finishes sends false.
     */
    boolean Recounts = false;

    @Override
    public void onAttach ( Activity activity ) {
        super.onAttach(activity);

        // From API 23 the framework calls onAttach(Context), whose base implementation also calls
        // this overload. The version check therefore keeps _onAttach to one run per attach, while
        // below 23 the platform calls only this overload.
        if (Build.VERSION.SDK_INT < 23) {
            _onAttach(activity);
        }
    }

    @Override
    public void onAttach ( Context context ) {
        super.onAttach(context);

        _onAttach(context);
    }

    /**
     * The context argument is not used: getActivity() is cast to MainActivity, so the fragment
     * must be hosted by MainActivity or the cast throws ClassCastException. The user number comes
     * from Common rather than from the activity.
     */
    private void _onAttach (Context context) {
        mContext = getActivity();
        mURL = ((MainActivity) mContext).getURL();
        mDSN = ((MainActivity) mContext).getDSN();
        mCompany = ((MainActivity) mContext).getCompany();
        mDepot = ((MainActivity) mContext).getDepot();
        mUsernum = Common.getUsernum();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_stock, container, false);

        // Read any parameters
        Bundle b = getArguments();

        // getArguments() must not return null, because b is used without a check. Absent keys take
        // the defaults shown: stock take, bin transfer, stock enquiry, product bin maintenance and
        // bin enquiry appear, while pallet stock take, bin replenishment and adjustment stay
        // hidden and the recounts thread is not started.
        ShowStockTake = b.getBoolean("ShowStockTake", true);
        ShowStockTakeByPallet = b.getBoolean("ShowStockTakeByPallet", false);
        ShowBinTransfer = b.getBoolean("ShowBinTransfer", true);
        ShowStockEnquiry = b.getBoolean("ShowStockEnquiry", true);
        ShowProductBinMaintenance = b.getBoolean("ShowProductBinMaintenance", true);
        ShowBinReplenishment = b.getBoolean("ShowBinReplenishment", false);
        ShowBinEnquiry = b.getBoolean("ShowBinEnquiry", true);
        ShowStockAdjustment = b.getBoolean("ShowStockAdjustment", false);
        ShowStockTakeRecount = b.getBoolean("ShowStockTakeRecount", false);

        // Page Title
        final TextView pageTitle = (TextView) v.findViewById(R.id.info_text);
        // For example, a company name of North and a depot of 01 give the title North DEPOT 01.
        final String company_name = Common.getCompanyName() + " DEPOT " + Common.getDepot();
        pageTitle.setText(company_name);

        // Get WMS build version number
        getBuildVersion();

        // Get the state of the recounts option
        if (ShowStockTakeRecount) {
            // Started after the build-version thread, so the build-version thread is handed to
            // Common.InterruptThread and workerThread then refers to this recounts thread.
            getRecountsEnabled();
        }

        // Stock Take Button
        Button btn_stock = v.findViewById(R.id.btn_stock_take);

        // Hide stock take button if required
        if (!ShowStockTake){
            btn_stock.setVisibility(View.GONE);
        }

        btn_stock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStockTake(0);
            }
        });

        // Stock Take Recount Button
        btnStockTakeRecount = v.findViewById(R.id.btn_stock_take_recount);

        // The visibility is set by the worker thread after the recounts option has been retrieved from the server

        btnStockTakeRecount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same screen as the stock take button but with method 2. Its button
                // becomes visible only through the recounts thread, which runs only when
                // ShowStockTakeRecount is true.
                openStockTake(2);
            }
        });

        // Stock Take By Pallet Button
        btn_stock = v.findViewById(R.id.btn_stock_take_pallet);

        // Hide stock take by pallet button if required
        if (!ShowStockTakeByPallet){
            btn_stock.setVisibility(View.GONE);
        }

        btn_stock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStockTake(1);
            }
        });

        // Bin Transfer Button
        Button btn_transfer = v.findViewById(R.id.btn_bin_transfer);

        // Hide transfer button if required
        if (!ShowBinTransfer){
            btn_transfer.setVisibility(View.GONE);
        }

        btn_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStockBinTransfer();
            }
        });

        // Stock Enquiry Button
        Button btn_enquiry = v.findViewById(R.id.btn_stock_enquiry);

        // Hide enquiry button if required
        if (!ShowStockEnquiry){
            btn_enquiry.setVisibility(View.GONE);
        }

        btn_enquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStockSearch();
            }
        });

        // Product Bin Maintenance Button
        Button btn_product_bins = v.findViewById(R.id.btn_product_bin_maintenance);

        // Hide product bin maintenance button if required
        if (!ShowProductBinMaintenance){
            btn_product_bins.setVisibility(View.GONE);
        }

        btn_product_bins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProductBinMaintenance();
            }
        });

        // Bin Replenishment Button
        Button btn_bin_replenishment = v.findViewById(R.id.btn_bin_replenishment);

        // Hide bin replenishment button if required
        if (!ShowBinReplenishment){
            btn_bin_replenishment.setVisibility(View.GONE);
        }

        btn_bin_replenishment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBinReplenishment();
            }
        });

        // Bin Enquiry Button
        Button btnBinEnquiry = v.findViewById(R.id.btn_bin_enquiry);

        // Hide bin enquiry button if required
        if (!ShowBinEnquiry){
            btnBinEnquiry.setVisibility(View.GONE);
        }

        btnBinEnquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBinSearch();
            }
        });

        // Stock Adjustment Button
        Button btn_stock_adjustment = v.findViewById(R.id.btn_stock_adjustment);

        // Hide adjustment button if required
        if (!ShowStockAdjustment){
            btn_stock_adjustment.setVisibility(View.GONE);
        }

        btn_stock_adjustment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStockAdjustment();
            }
        });

        return v;

    }

    private void getBuildVersion() {
        // Start worker thread to get Build Version
        Common.InterruptThread(workerThread);
        // Runs the Runnable field of the same name off the UI thread, because the web service
        // calls block. The method and the field are separate members that happen to share a name.
        workerThread = new Thread(null, getBuildVersion, "getBuildVersion");
        workerThread.start();

    }

    private Runnable getBuildVersion = new Runnable() {
        @Override
        public void run () {
            WebService ws = new WebService();

            double BuildVersion = 0;                            // Default to 0 if attempt to get version fails

            // Check the connection is good
            String result = ws.checkStatus(mURL, mDSN);
            // A checkStatus result of "0" is the only case treated as a good connection; any other
            // result leaves BuildVersion at 0.
            if (result.equals("0")) {
                String BuildVersion_S = ws.getBuildVersion(mURL, mDSN);
                BuildVersion = Common.ToDouble(BuildVersion_S);
            }

            // Save the build version
            Common.setBuildVersion(BuildVersion);
        }
    };

    private void getRecountsEnabled() {
        // Start worker thread to get whether stock take recounts are enabled
        Common.InterruptThread(workerThread);
        workerThread = new Thread(null, getRecountsEnabled, "getRecountsEnabled");
        workerThread.start();
    }

    private Runnable getRecountsEnabled = new Runnable() {
        @Override
        public void run () {
            WebService ws = new WebService();

            // Check the connection is good
            String result = ws.checkStatus(mURL, mDSN);
            String RecountsEnabled = "";
            if (result.equals("0")) {
                // Reads a Stock system control value for the company, user and depot held in
                // Common, not this fragment's own copies of those settings.
                RecountsEnabled = ws.SyscontrolGetValue(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "Stock", 97);
            }

            // Set the recounts flag
            if (RecountsEnabled.length() > 0 && RecountsEnabled.substring(0, 1).equals("Y")) {
                // Only a non-empty value whose first character is Y enables recounts. For example,
                // Yes gives true, while N or an empty string leaves the flag unchanged; an empty
                // string is also the result when the status check fails.
                Recounts = true;
            }

            // getActivity() returns null once the fragment is detached, which can happen while the
            // network calls run, so the button update is skipped in that case.
            final Activity activity = getActivity();
            if (Recounts && ShowStockTakeRecount && activity != null) {
                // Views may only be changed on the UI thread, so the visibility change is posted
                // there instead of being made on this worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnStockTakeRecount.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    // Open stock take activity
    private void openStockTake(int Method) {

        // Move to the StockTakeSelect activity, passing the database name, user number etc
        Intent intent = new Intent(mContext, StockTakeSelect.class);
        // These extra keys must match the names the target activity reads back from its extras;
        // mCompany and mUsernum are sent as int.
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", mCompany);
        intent.putExtra("mDepot", mDepot);
        intent.putExtra("mUsernum", mUsernum);
        intent.putExtra("method", Method);              // 0=Stock Take, 1=Stock Take By Pallet, 2=Recount
        intent.putExtra("recounts", Recounts);

        startActivity(intent);
    }

    // Open stock bin transfer activity
    private void openStockBinTransfer() {

        // Unlike openStockSearch and openBinSearch, this sends no source extra.
        Intent intent = new Intent(mContext, StockBinTransfer.class);
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", mCompany);
        intent.putExtra("mDepot", mDepot);
        intent.putExtra("mUsernum", mUsernum);

        startActivity(intent);
    }

    // Open stock search activity
    private void openStockSearch () {

        Intent intent = new Intent(mContext, StockSearch.class);
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", mCompany);
        intent.putExtra("mDepot", mDepot);
        intent.putExtra("mUsernum", mUsernum);
        // The bin enquiry screen sends this same key with the value Bin Enquiry, so StockSearch
        // receives a label for the screen that opened it.
        intent.putExtra("source", "Stock Menu");

        startActivity(intent);
    }

    // Open product bin maintenance activity
    private void openProductBinMaintenance() {

        Intent intent = new Intent(mContext, StockProductBinMaintenance.class);
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", mCompany);
        intent.putExtra("mDepot", mDepot);
        intent.putExtra("mUsernum", mUsernum);

        startActivity(intent);
    }

    private void openBinReplenishment() {
        // Open bin replenishments select activity

        Intent intent = new Intent(mContext, StockBinReplenishmentSelect.class);
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", mCompany);
        intent.putExtra("mDepot", mDepot);
        intent.putExtra("mUsernum", mUsernum);

        startActivity(intent);
    }

    private void openBinSearch () {
        // Open bin search activity

        Intent intent = new Intent(mContext, BinSearch.class);
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", mCompany);
        intent.putExtra("mDepot", mDepot);
        intent.putExtra("mUsernum", mUsernum);
        intent.putExtra("source", "Stock Menu");

        startActivity(intent);
    }

    private void openStockAdjustment() {

        // Open stock adjustment activity

        Intent intent = new Intent(mContext, StockAdjustment.class);
        intent.putExtra("mURL", mURL);
        intent.putExtra("mDSN", mDSN);
        intent.putExtra("mCompany", mCompany);
        intent.putExtra("mDepot", mDepot);
        intent.putExtra("mUsernum", mUsernum);

        startActivity(intent);

    }

    public interface OnProfileChangedListener {
        public abstract void onProfileChanged ( boolean fromEditor );
    }

}
