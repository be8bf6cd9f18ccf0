/*
 * Builds a sales-order menu screen as a fragment. It inflates a fixed set of buttons and hides
 * each one according to booleans in its arguments bundle, stored app preferences, database lookups
 * and the build version. Each visible button is wired to launch a separate activity. onCreateView
 * reads the argument flags and the loading preference first, then getFeatures refines them from
 * the database, and only after that are visibility and click handlers set, so that order matters.
 * Every open method builds an Intent carrying the same four extras, taken from the host
 * MainActivity and Common, plus mode flags that tell the target screen which variant to run.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Holds no data beyond the flags computed when the view is created. The buttons and their
 * listeners live only in the inflated view, so each call to onCreateView rebuilds visibility from
 * the current arguments, preferences and database state.
 */
public class SOP extends Fragment {
	
	// Misc Variables
	Context mContext; 
	/**
	 * Set to true only by getFeatures when the database reports feature 488 active. The Pick Order
	 * click reads it and, when true, sends the user to location picking with ByOrder true instead
	 * of any order-based screen.
	 */
	boolean mPickByLocationOrder = false;
	/**
	 * First holds the raw loading_by_location preference, then getFeatures overwrites it with the
	 * final decision. That decision also requires at least one location for the current company
	 * and depot, so the preference alone is not enough.
	 */
	boolean mLoadByLocation = false;
	/**
	 * Set to true only by getFeatures when feature 516 is active. It decides whether the Check
	 * Order button opens the order-selection list or the order search screen.
	 */
	boolean mPickingCheckOrderList = false;
	/**
	 * Read from the arguments, but getFeatures can force it to true when batch picking is shown
	 * and the company serial is 1062. The button is still hidden if ShowBatchPicking is false,
	 * because that check runs first.
	 */
	boolean ShowToteEnquiry = false;
	boolean ShowPickByRoute = false;
	boolean ShowPickByRouteLocation = false;
	boolean ShowMovePackages = false;
	boolean ShowCollection = false;
	/**
	 * These flags are filled from the arguments bundle in onCreateView. Picking, PickByLocation
	 * and PriorityPicking default to true when the key is absent, and all the others default to
	 * false.
	 */
	boolean ShowPicking, ShowPickByLocation, ShowPickingCheck, ShowPickingCheckByPackage, ShowPickingCheckByOrder, 
	ShowDiscrepancyChecking, ShowLoading, ShowPriorityPicking, ShowReturnsGRN, ShowBatchPicking;
	Thread t;
	/**
	 * Created in onCreateView from mContext and used for the location counts, feature checks and
	 * company serial lookups that drive button visibility.
	 */
	private Database db; 
	ListView listview1;	
	
    /**
     * The attaching activity becomes the context for the database, preferences and every Intent.
     * The fragment lifecycle calls this before onCreateView, so mContext is set by the time any of
     * those run.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain every button id looked up below, because each result is used
		// without a null check.
		View rootView = inflater.inflate(R.layout.activity_sop, container, false);
		
        db = new Database(mContext);
	    
	    // The fragment must be given an arguments bundle. If getArguments returned null, the first
	    // getBoolean call would throw.
	    Bundle bundle = getArguments();
	    ShowPicking = bundle.getBoolean("ShowPicking", true);
	    ShowPickByLocation = bundle.getBoolean("ShowPickByLocation", true);
	    ShowPickingCheck = bundle.getBoolean("ShowPickingCheck", false);
	    ShowPickingCheckByPackage = bundle.getBoolean("ShowPickingCheckByPackage", false);
	    ShowPickingCheckByOrder = bundle.getBoolean("ShowPickingCheckByOrder", false);
	    ShowLoading = bundle.getBoolean("ShowLoading", false);
	    ShowDiscrepancyChecking = bundle.getBoolean("ShowDiscrepancyChecking", false);
	    ShowPriorityPicking = bundle.getBoolean("ShowPriorityPicking", true);
	    ShowReturnsGRN = bundle.getBoolean("ShowReturnsGRN", false);
	    ShowBatchPicking = bundle.getBoolean("ShowBatchPicking", false);
	    ShowToteEnquiry = bundle.getBoolean("ShowToteEnquiry", false);
	    ShowPickByRoute = bundle.getBoolean("ShowPickByRoute", false);
	    ShowPickByRouteLocation = bundle.getBoolean("ShowPickByRouteLocation", false);
	    ShowMovePackages = bundle.getBoolean("ShowMovePackages", false);
	    ShowCollection = bundle.getBoolean("ShowCollection", false);
	    
	    // Read app settings to work out if we need to enable loading by location
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // This value must be read before getFeatures runs, because getFeatures folds it into its
        // own test and then replaces it.
        mLoadByLocation = prefs.getBoolean("loading_by_location", false);
        
        // Check to see if any app features are in use
        getFeatures();
	    
        // Initialise text 
        TextView infotext = (TextView)rootView.findViewById(R.id.info_text);
        // Produces a header such as NAME DEPOT 2 from the company name and the depot value.
        infotext.setText(Common.getCompanyName() + " DEPOT " + Common.getDepot()); 
        
        // Declare Buttons
        Button PickOrder = (Button)rootView.findViewById(R.id.btn_pick_order);
        if (!ShowPicking) {PickOrder.setVisibility(View.GONE); } // Hide button if necessary
        // Pick by location is hidden when there are no locations, when its flag is off, or when
        // none of three conditions holds: WMS is enabled, the build is at least 172.004, or the
        // build lies between 171.013 and 172.0 inclusive. For example, build 172.002 without WMS
        // fails both version ranges and hides the button, while 171.5 passes the inclusive middle
        // range.
        Button PickLocation = (Button)rootView.findViewById(R.id.btn_pick_location);
        // Hide if not enabled or no locations set up
        if ((db.getLocationCount(Common.getCompany(), Common.getDepot()) == 0)
        		|| !(ShowPickByLocation) || 
        		!((Common.isWMSEnabled()) || (Common.getBuildVersion() >= 172.004) || 
				 ((Common.getBuildVersion() >= 171.013) && (Common.getBuildVersion() <= 172.0))))
        {PickLocation.setVisibility(View.GONE);} 
        // Uses the same location-count and version test as Pick Location, but gated by its own
        // ShowPickByRouteLocation flag. The route-location mode therefore needs the same setup as
        // plain location picking.
        Button PickRouteLocation = (Button)rootView.findViewById(R.id.btn_pick_route_location);
        // Hide if not enabled or no locations set up
        if ((db.getLocationCount(Common.getCompany(), Common.getDepot()) == 0)
        		|| !(ShowPickByRouteLocation) || 
        		!((Common.isWMSEnabled()) || (Common.getBuildVersion() >= 172.004) || 
        			 ((Common.getBuildVersion() >= 171.013) && (Common.getBuildVersion() <= 172.0))))
        {PickRouteLocation.setVisibility(View.GONE);}
        Button PickRoute = (Button)rootView.findViewById(R.id.btn_pick_route);
        if (!ShowPickByRoute) {PickRoute.setVisibility(View.GONE); } // Hide button if necessary
        // Batch picking hides three buttons together. Tote enquiry ends up visible only when both
        // ShowBatchPicking and ShowToteEnquiry are true, since either check alone can hide it.
        Button BatchPicking = (Button)rootView.findViewById(R.id.btn_batch_picking);
        // The batch discrepancy button is hidden both here, when batch picking is off, and below,
        // when discrepancy checking is off. It only shows when both flags are true.
        Button DiscrepancyCheckingBatch = (Button)rootView.findViewById(R.id.btn_discrepancy_checking_batch);
        Button ToteEnquiry = (Button)rootView.findViewById(R.id.btn_tote_enquiry);
        if (!ShowBatchPicking) {
        	BatchPicking.setVisibility(View.GONE); 
        	DiscrepancyCheckingBatch.setVisibility(View.GONE);
        	ToteEnquiry.setVisibility(View.GONE); } 
        if (!ShowToteEnquiry) {ToteEnquiry.setVisibility(View.GONE); }  // Hide button if necessary
        Button PickingCheck = (Button)rootView.findViewById(R.id.btn_pick_check);
        if (!ShowPickingCheck) {PickingCheck.setVisibility(View.GONE); } // Hide button if necessary
        Button PickingCheckPackage = (Button)rootView.findViewById(R.id.btn_pick_check_package);
        if (!ShowPickingCheckByPackage) {PickingCheckPackage.setVisibility(View.GONE); } // Hide button if necessary
        Button PickingCheckOrder = (Button)rootView.findViewById(R.id.btn_pick_check_order);
        if (!ShowPickingCheckByOrder) {PickingCheckOrder.setVisibility(View.GONE); } // Hide button if necessary
        Button MovePackages = (Button)rootView.findViewById(R.id.btn_move_packages);
        if (!ShowMovePackages) {MovePackages.setVisibility(View.GONE); } // Hide button if necessary
        Button Loading = (Button)rootView.findViewById(R.id.btn_loading);
        if (!ShowLoading) {Loading.setVisibility(View.GONE); }  // Hide button if necessary
        Button Collection= (Button)rootView.findViewById(R.id.btn_collection);
        if (!ShowCollection) {Collection.setVisibility(View.GONE); }  // Hide button if necessary
        Button DiscrepancyChecking = (Button)rootView.findViewById(R.id.btn_discrepancy_checking);
        if (!ShowDiscrepancyChecking) {DiscrepancyChecking.setVisibility(View.GONE);
        	DiscrepancyCheckingBatch.setVisibility(View.GONE);} // Hide button if necessary
        Button PriorityPicking = (Button)rootView.findViewById(R.id.btn_priority_picking);
        if (!ShowPriorityPicking) {PriorityPicking.setVisibility(View.GONE); }  // Hide button if necessary
        Button ReturnsGRN = (Button)rootView.findViewById(R.id.btn_returns_grn);
        if (!ShowReturnsGRN) {ReturnsGRN.setVisibility(View.GONE); } // Hide button if necessary
   
    	// Setup button event handlers
        // Pick Order
        PickOrder.setOnClickListener(new View.OnClickListener()
        {
            // The preferences are read on each click rather than once at creation, so a setting
            // changed elsewhere takes effect the next time the button is pressed.
            public void onClick(View v)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                Boolean pickByDelivery = prefs.getBoolean("pick_by_delivery", false);
                Boolean selectFromList = prefs.getBoolean("select_orders_from_list", false);
            	// Open by location if CRM feature 488 set, else open by order
            	if (mPickByLocationOrder) {openSOPPickLocation(true, false);}
            	else 
            	{
            		// The pick_by_delivery preference only matters when select_orders_from_list is
            		// also on. For example, with delivery on and list off, the flow falls through
            		// to openPicking(false, false).
            		if (pickByDelivery && selectFromList) { openSelectDeliveryMethods(false, false); }
            		else if (selectFromList) { openOrderList(false, false); }
            		else { openPicking(false, false); }
            	}
            }
        });        
        
        // Discrepancy Checking
        DiscrepancyChecking.setOnClickListener(new View.OnClickListener()
        {
            // Follows the same preference-based choice of screen as Pick Order, but with the
            // discrepancy flag set to true. It has no location-order branch, so feature 488 does
            // not affect it.
            public void onClick(View v)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                Boolean pickByDelivery = prefs.getBoolean("pick_by_delivery", false);
                Boolean selectFromList = prefs.getBoolean("select_orders_from_list", false);
            	if (pickByDelivery && selectFromList) { openSelectDeliveryMethods(true, false); }
        		else if (selectFromList) { openOrderList(true, false); }
        		else { openPicking(true, false); }
            }
        });
        
        // Priority Picking
        PriorityPicking.setOnClickListener(new View.OnClickListener()
        {
            // Follows the same three-way choice as Discrepancy Checking, but passes
            // PriorityPicking true and DiscrepancyChecking false.
            public void onClick(View v)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                Boolean pickByDelivery = prefs.getBoolean("pick_by_delivery", false);
                Boolean selectFromList = prefs.getBoolean("select_orders_from_list", false);
            	if (pickByDelivery && selectFromList) { openSelectDeliveryMethods(false, true); }
        		else if (selectFromList) { openOrderList(false, true); }
        		else { openPicking(false, true); }
            }
        });
        
        // Pick Location
        PickLocation.setOnClickListener(new View.OnClickListener()
        {
            // The WMS check is repeated at click time even though it also took part in deciding
            // visibility. A button shown because of the build version alone still goes to the
            // non-WMS location screen.
            public void onClick(View v)
            {
            	// Open WMS picking if app is WMS enabled, else old SOP location picking
            	if (Common.isWMSEnabled()) 
            	{openWMSPick();} else { openSOPPickLocation(false, false); }
            }
        });
        
        // Pick By Route
        PickRoute.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// The arguments are discrepancy, priority and location mode in that order. Here
            	// all are false, which gives plain route picking.
            	openSelectRoute(false, false, false);
            }
        });
        
        // Pick By Route By Location
        PickRouteLocation.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Same route selection screen as Pick By Route, with only the LocationPicking flag
            	// set to true.
            	openSelectRoute(false, false, true);
            }
        });
        
        // Batch Picking
        BatchPicking.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	openBatchPicking(false);
            }
        });
        
        // Tote Enquiry
        ToteEnquiry.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// The boolean argument is not placed in the Intent, so its value has no effect on
            	// the launched screen.
            	openToteEnquiry(false);
            }
        });
        
        // Discrepancy Checking Batch 
        DiscrepancyCheckingBatch.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Reuses the batch picking screen and passes DiscrepancyChecking true to switch
            	// its mode.
            	openBatchPicking(true);
            }
        });
        
        // Check Picked Orders
        PickingCheck.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	openPickingCheckSummary();
            }
        });
    	
           // Check Order By Package
        PickingCheckPackage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Package checking always goes to the order search screen with ByPackage true. It
            	// is never routed to the selection list.
            	openPickingCheckOrderSearch(true);
            }
        });
        
        // Check Order
        PickingCheckOrder.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
        		// When feature 516 is active, the selection list is opened with ByPackage false.
        		// Otherwise the search screen is opened in order mode.
        		if (mPickingCheckOrderList) {openPickingCheckSelectOrders(false);} else
        		{openPickingCheckOrderSearch(false);}
            }
        });
        
        // Move Packages
        MovePackages.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	openMovePackagesOrderSearch();
            }
        });
        
        // Loading
        Loading.setOnClickListener(new View.OnClickListener()
        {
            // Uses the mLoadByLocation value after getFeatures has adjusted it. For example, if
            // the preference is on but the depot has zero locations, the flag is false and
            // openSOPLoading runs instead.
            public void onClick(View v)
            {
            	// Open SOP Loading by location if loading by location is enabled, else SOP Loading
            	if (mLoadByLocation) {openSOPPickLocation(false, true);} else {openSOPLoading();}
            }
        });
        
        // Collection
        Collection.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            		openSOPCollection();
            }
        });
        
        //ReturnsGRN
        ReturnsGRN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            		openReturnsGRN();
            }
        });
 
	    return rootView;
	}
	
	/**
	 * A single-method callback that reports whether an update happened through its boolean
	 * argument.
	 */
	public interface OnProfileChangedListener {
        public void onProfileChanged(boolean isUpdated);
    }
	
	/**
	 * Must run after db is created and after mLoadByLocation is read from preferences, and before
	 * any button visibility is set, because it changes flags those steps read. Features 488 and
	 * 516 can only switch their flags on. The loading flag, in contrast, is recomputed both ways.
	 */
	private void getFeatures() {
		// Check for CRM feature 488 (Pick orders by location)
		if (db.isFeatureActive(Common.getCompany(), 488))
			{ mPickByLocationOrder = true; }
		// Loading by location for company serial 1058 or when the app setting is on, only if locations are set up
		if (((db.getCompanySerial(Common.getCompany()) == 1058) || (mLoadByLocation)) && (db.getLocationCount(Common.getCompany(), Common.getDepot()) > 0)) {mLoadByLocation = true;} else {mLoadByLocation = false;}
		// Check for CRM feature 516 (Pick order check by order list)
		if (db.isFeatureActive(Common.getCompany(), 516))
			{ mPickingCheckOrderList = true; }
		// Check for tote enquiry
		if ((ShowBatchPicking) && (db.getCompanySerial(Common.getCompany()) == 1062)) {ShowToteEnquiry = true;}
	}
	
	/**
	 * The calls shown pass true for at most one of the two flags: ByOrder from the Pick Order
	 * feature path, and FromLoading from the Loading button.
	 */
	private void openSOPPickLocation(boolean OrderNo, boolean fromLoading) {
    	Intent selectIntent = new Intent(mContext, SOPPickLocation.class);
    	// Casting the context to MainActivity requires the fragment to be hosted by that activity.
    	// With any other host the cast throws a ClassCastException before the screen opens.
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
        // Extra keys are plain strings, so renaming one here without matching the receiving screen
        // would silently deliver the default value there.
        selectIntent.putExtra("ByOrder", OrderNo);
        selectIntent.putExtra("FromLoading", fromLoading);
    	startActivity(selectIntent);       	
    }
	
	/**
	 * The two booleans go straight into extras of the same names. The callers in this class never
	 * set both to true at once.
	 */
	private void openPicking(boolean DiscrepancyChecking, boolean PriorityPicking) {
    	Intent selectIntent = new Intent(mContext, SOPPickOrder.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
        selectIntent.putExtra("DiscrepancyChecking", DiscrepancyChecking);
        selectIntent.putExtra("PriorityPicking", PriorityPicking);
    	startActivity(selectIntent);       	
    }
	
	private void openBatchPicking(boolean DiscrepancyChecking) {
    	Intent selectIntent = new Intent(mContext, SOPBatchPicking.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
        selectIntent.putExtra("DiscrepancyChecking", DiscrepancyChecking);
    	startActivity(selectIntent);       	
    }
	
	/**
	 * Sends only the four common extras, so the screen opens the same way whatever value is
	 * passed.
	 */
	private void openToteEnquiry(boolean dummy) {
    	Intent selectIntent = new Intent(mContext, SOPToteEnquiry.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
    	startActivity(selectIntent);       	
    }
	
	/**
	 * Reached only when both the delivery and list preferences are on, from Pick Order,
	 * Discrepancy Checking or Priority Picking. It forwards the same two mode flags.
	 */
	private void openSelectDeliveryMethods(boolean DiscrepancyChecking, boolean PriorityPicking) {
    	Intent selectIntent = new Intent(mContext, SOPPickSelectDelivery.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
        selectIntent.putExtra("DiscrepancyChecking", DiscrepancyChecking);
        selectIntent.putExtra("PriorityPicking", PriorityPicking);
    	startActivity(selectIntent);       	
    }
	
	/**
	 * Both route buttons call this with discrepancy and priority off. Only LocationPicking varies,
	 * and it carries the route-by-location choice to the selection screen.
	 */
	private void openSelectRoute(boolean DiscrepancyChecking, boolean PriorityPicking, boolean LocationPicking) {
    	Intent selectIntent = new Intent(mContext, SOPPickSelectRoute.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
        selectIntent.putExtra("DiscrepancyChecking", DiscrepancyChecking);
        selectIntent.putExtra("PriorityPicking", PriorityPicking);
        selectIntent.putExtra("LocationPicking", LocationPicking);
    	startActivity(selectIntent);       	
    }
	
	/**
	 * Reached when the list preference is on but the delivery preference is off. It carries the
	 * mode flags unchanged to the order selection screen.
	 */
	private void openOrderList(boolean DiscrepancyChecking, boolean PriorityPicking) {
    	Intent selectIntent = new Intent(mContext, SOPPickSelectOrders.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
        selectIntent.putExtra("DiscrepancyChecking", DiscrepancyChecking);
        selectIntent.putExtra("PriorityPicking", PriorityPicking);
    	startActivity(selectIntent);       	
    }
	
	/**
	 * Opens the checked-order list with only the common extras and no mode flag.
	 */
	private void openPickingCheckSummary() {
    	Intent selectIntent = new Intent(mContext, SOPPickingCheckOrderList.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
    	startActivity(selectIntent);       
    }
	
	/**
	 * The callers in this class always pass false, so ByPackage here is only ever false.
	 */
	private void openPickingCheckSelectOrders(boolean byPackage) {
    	Intent selectIntent = new Intent(mContext, SOPPickingCheckSelectOrders.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
        selectIntent.putExtra("ByPackage", byPackage);
    	startActivity(selectIntent);       
    }
	
	/**
	 * Serves both the package and order check buttons. The ByPackage extra is the only thing that
	 * tells the target which one was pressed.
	 */
	private void openPickingCheckOrderSearch(boolean byPackage) {
    	Intent selectIntent = new Intent(mContext, SOPPickingCheckOrder.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
        selectIntent.putExtra("ByPackage", byPackage);
    	startActivity(selectIntent);       	
    }
	
	private void openMovePackagesOrderSearch() {
    	Intent selectIntent = new Intent(mContext, SOPMovePackages.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
    	startActivity(selectIntent);       	
    }
	
	/**
	 * Reached only from Pick Location when Common reports WMS enabled.
	 */
	private void openWMSPick() {
    	Intent selectIntent = new Intent(mContext, SOPWMSPick.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
    	startActivity(selectIntent);       	
    }
	
	/**
	 * The fallback loading screen, used whenever getFeatures left mLoadByLocation false.
	 */
	private void openSOPLoading() {
    	Intent selectIntent = new Intent(mContext, SOPLoadingSelect.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
    	startActivity(selectIntent);       	
    }
	
	private void openSOPCollection() {
    	Intent selectIntent = new Intent(mContext, SOPCollectionOrder.class);
    	selectIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    	selectIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
        selectIntent.putExtra("mCompany", Common.getCompany());
        selectIntent.putExtra("mDepot", Common.getDepot());
    	startActivity(selectIntent);       	
    }
	
	private void openReturnsGRN() {
    	// Builds the same four extras as the other launchers, even though the local variable has a
    	// different name.
    	Intent syncIntent = new Intent(mContext, ReturnsGetOrder.class);
    		syncIntent.putExtra("mURL", ((MainActivity) mContext).getURL());
    		syncIntent.putExtra("mDSN", ((MainActivity) mContext).getDSN());
    		syncIntent.putExtra("mCompany", Common.getCompany());
    	    syncIntent.putExtra("mDepot", Common.getDepot());
    		startActivity(syncIntent);
    }
}
