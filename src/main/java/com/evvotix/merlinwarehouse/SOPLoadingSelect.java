/*
 * Activity that lists the routes for a chosen date that have packages, with each route's package
 * count and loaded-package count, and opens the loading screen for the tapped route. The date
 * defaults to today and can be changed with a date picker. Each onResume and each date change
 * starts a worker thread that builds a SQL query, sends it through WebService, parses the returned
 * XML rows into StructRoute objects and hands the new list to the UI thread. A location id passed
 * in the intent restricts the counts to packages in that location's bins. Tapping a route may
 * first ask whether to include earlier undelivered orders.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPLoadingSelect extends Activity {
	private SOPSelectRouteListItemAdapter routeAdapter;		
	private ProgressBar progressBar1;
	private StructProfile Profile;
	private ListView routeList;
	private String mURL;
	private String mDSN;
	Thread listThread;
	Thread reloadThread;
	Calendar c;
	/**
	 * Replaced only on the UI thread when a load finishes, and read by the item click handler to
	 * find the tapped route.
	 */
	private ArrayList<StructRoute> StructRoute = new ArrayList<StructRoute>();
	/**
	 * True from the start of a load until its UI-thread update completes.
	 */
	private boolean isProcessing = false;
	private StructRoute Route;
	private String mCurrentDate;
	private TextView txtDate;
	/**
	 * 0 means no location filter; a positive id limits counted packages to bins of that location.
	 */
	private int mLocationid = 0;
	private Database db;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sop_select_route);
		
		// Kept open for the activity's lifetime and closed in onDestroy; the current profile it
		// returns supplies the URL and DSN for every web service call.
		db = new Database(this);
		
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();
		
		getFeatures();
		
		PreferenceManager.getDefaultSharedPreferences(this);
				
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Missing extras or a missing key leave the location id at 0, the unfiltered query.
			mLocationid = extras.getInt("LoadLocation", 0);
		}			
		
		routeList = (ListView) findViewById(R.id.list_routes);			
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

		android.app.ActionBar actionBar = getActionBar();								
		actionBar.setDisplayHomeAsUpEnabled(true);						

		txtDate = (TextView) findViewById(R.id.txt_date);		

		// dd-MM-yyyy is also the format onDateSet writes, and the query sends the text of txtDate
		// cast to DATE, so both must agree.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Calendar c = Calendar.getInstance(); 	
		mCurrentDate = dateFormat.format(c.getTime());  
		txtDate.setText(mCurrentDate);

		txtDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDate();								
			}
		});				
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (db != null) {
			db.closeDB();
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		// Reloads each time the activity comes to the foreground, including the first start, so
		// counts are refetched after returning from another screen.
		ListThread();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{			
		case android.R.id.home:
			SOPLoadingSelect.this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}			
	}
	
	/**
	 * Runs on the worker thread and fills a local list, swapping it in only on the UI thread so
	 * the adapter never sees a half-built list.
	 */
	private Runnable LoadList = new Runnable() {
		public void run() {
			isProcessing = true;
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			final ArrayList<StructRoute> newRoutes = new ArrayList<StructRoute>();

			String strSQL = "";

			// The location branch adds a bins join and a WHERE inside the counting subquery; since
			// routes with a zero count are dropped below, routes with no packages in that location
			// disappear too. In both branches a package counts as loaded when its date_loaded, as
			// a date, is later than the fixed cutoff date.
			if (mLocationid > 0) {
				strSQL = "SELECT h.code, r.name, h.round_number AS round, h.routeheadid, " +
						"CASE WHEN v.registration IS NULL THEN r.registration ELSE v.registration END AS vehicle, COALESCE(x.packages, 0) AS packages, COALESCE(x.loaded_packages, 0) AS loaded_packages " +
						"FROM routehead h LEFT OUTER JOIN vehicle v ON h.vehicleid = v.vehicleid " +
						"INNER JOIN route r ON h.code = r.code AND h.company = r.company " +
						"LEFT OUTER JOIN (" +
						"SELECT d.routeheadid, COUNT(*) AS packages, SUM(CASE WHEN s.date_loaded::DATE > '1899-12-30'::DATE THEN 1 ELSE 0 END) AS loaded_packages " +
						"FROM routedet d " +
						"INNER JOIN soppackagehead s ON d.sales_order = s.sales_order AND d.sales_order_suffix = s.sales_order_suffix AND d.company = s.company " +
						"INNER JOIN bins b ON s.bin = b.bin AND s.company = b.company AND s.depot = b.depot " +
						"WHERE b.locationid = " + mLocationid;
			} else {
				strSQL = "SELECT h.code, r.name, h.round_number AS round, h.routeheadid, " +
						"CASE WHEN v.registration IS NULL THEN r.registration ELSE v.registration END AS vehicle, COALESCE(x.packages, 0) AS packages, COALESCE(x.loaded_packages, 0) AS loaded_packages " +
						"FROM routehead h LEFT OUTER JOIN vehicle v ON h.vehicleid = v.vehicleid " +
						"INNER JOIN route r ON h.code = r.code AND h.company = r.company " +
						"LEFT OUTER JOIN (" +
						"SELECT d.routeheadid, COUNT(*) AS packages, SUM(CASE WHEN s.date_loaded::DATE > '1899-12-30'::DATE THEN 1 ELSE 0 END) AS loaded_packages " +
						"FROM routedet d " +
						"INNER JOIN soppackagehead s ON d.sales_order = s.sales_order AND d.sales_order_suffix = s.sales_order_suffix AND d.company = s.company";
			}

			// Closes the subquery opened by either branch, grouping counts per route head; the
			// outer filter keeps the selected date only, COALESCE turns a route with no subquery
			// row into 0 so it is excluded, and rows sort by code then round.
			strSQL += " GROUP BY d.routeheadid) x ON h.routeheadid = x.routeheadid " +
					"WHERE h.route_date = " + Common.DBStr(txtDate.getText().toString()) + "::DATE " +
					"AND COALESCE(x.packages, 0) > 0 " +
					"ORDER BY h.code, h.round_number;";

			WebService webService = new WebService(); 
			StructRoute myRoute;
			Element eElement;
			Node nNode;
			// Only a status of "0" runs the query; any other status, or a null node list, leaves
			// newRoutes empty and the empty view shows.
			String stat = webService.checkStatus(mURL, mDSN);
			if (stat.equals("0")) {
				NodeList nodelist = webService.runSQL(mURL, mDSN, strSQL); 
				
				if (nodelist != null) {
					for (int i = 0; i < nodelist.getLength(); i++) {
						nNode = nodelist.item(i);

						// Only element nodes are rows; any other node types between them are
						// skipped.
						if (nNode.getNodeType() == Node.ELEMENT_NODE)
						{
							eElement = (Element) nNode;

							myRoute = new StructRoute();
							myRoute.setCode(webService.GetNode(eElement, "code"));
							myRoute.setVehicle(webService.GetNode(eElement, "vehicle"));
							myRoute.setName(webService.GetNode(eElement, "name"));
							// Integer.parseInt throws on an empty or non-numeric field, which
							// would end the worker before the UI-thread update runs.
							myRoute.setRound(Integer.parseInt(webService.GetNode(eElement, "round")));
							myRoute.setRouteheadid(Integer.parseInt(webService.GetNode(eElement, "routeheadid")));
							myRoute.setPackages(Integer.parseInt(webService.GetNode(eElement, "packages")));
							myRoute.setLoadedPackages(Integer.parseInt(webService.GetNode(eElement, "loaded_packages")));

							newRoutes.add(myRoute);
						}
					}
				}
			}				

			// The UI-thread step assigns the list, rebuilds the adapter and then hides the
			// progress bar, in that order.
			runOnUiThread(new Runnable() {
				public void run() {
					StructRoute = newRoutes;
					LoadList();
					progressBar1.setVisibility(View.INVISIBLE);
					isProcessing = false;
				}
			});			
		}
	};
	
	/**
	 * A new thread is started on LoadList only when Common.InterruptThread returns true for the
	 * current one.
	 */
	private void ListThread() {						
		if (Common.InterruptThread(listThread)) {														
			listThread = new Thread(null, LoadList, "Listen");
			listThread.start();
		}
	}
	
	/**
	 * Builds a new adapter over the current list on each call rather than notifying the old one,
	 * and shows the empty view when there are no routes.
	 */
	private void LoadList() {
		ListView lvrouteList = (ListView) findViewById(R.id.list_routes);

		routeAdapter = new SOPSelectRouteListItemAdapter(this, R.layout.listview_sop_select_route_row, StructRoute, true);            
		lvrouteList.setEmptyView(findViewById(R.id.empty_list_item)); 
		lvrouteList.setAdapter(routeAdapter);		
		
		lvrouteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check ignores a tap whose position is past the end of the current
                // list.
                if (StructRoute.size() > position) {                	
                	Route = StructRoute.get(position);
                	CheckEarlierRoutes();                	
            	}
            }
        });  		
	}
	
	DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are zero-based, so the month is incremented; day and month are
			// padded to two digits, so day 9 of picker month 2 becomes "09-03-" followed by the
			// four-digit year.
			monthOfYear++;
			String strYear = String.valueOf(year);
			String strMonth = String.valueOf(monthOfYear);
			String strDay = String.valueOf(dayOfMonth);			

			if (monthOfYear < 10) strMonth = "0" + monthOfYear;
			if (dayOfMonth < 10) strDay = "0" + dayOfMonth;

			txtDate.setText(new StringBuilder()
			.append(strDay).append("-").append(strMonth).append("-")
			.append(strYear));

			mCurrentDate = txtDate.getText().toString();
			// Changing the date reloads the list for that date.
			ListThread();				
		}          
	};

	public void setDate() {
		showDateDialog(1).show();
	}
	
	/**
	 * Only id 1 builds a dialog, preset to today rather than the date currently shown; any other
	 * id returns null.
	 */
	protected Dialog showDateDialog(int dialog) { 
		switch (dialog) { 
		case 1: 
			c = Calendar.getInstance(); 
			int year = c.get(Calendar.YEAR); 
			int month = c.get(Calendar.MONTH); 
			int day = c.get(Calendar.DAY_OF_MONTH); 

			DatePickerDialog datedlg = new DatePickerDialog(this, myDateSetListener, year, month, day); 
			return datedlg; 		
		} 
		return null; 
	} 
	
	/**
	 * The dialog cannot be cancelled, so exactly one of the two LoadRoute calls follows; every
	 * other company goes straight to LoadRoute(false).
	 */
	private void CheckEarlierRoutes() {        
		// Only this company serial is asked whether to include earlier routes
		if (db.getCompanySerial(Common.getCompany()) == 1041) {		    
			AlertDialog.Builder builder = new AlertDialog.Builder(this);      				

			builder.setTitle("Load Orders");        
			builder.setCancelable(false);
			builder.setMessage("Include undelivered orders from earlier routes?");

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {						
					LoadRoute(true);
					dialog.cancel();
				}
			});

			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {         

				@Override
				public void onClick(DialogInterface dialog, int which) {
					LoadRoute(false);
					dialog.cancel();
				}
			});        

			builder.show();
		}
		else {
			LoadRoute(false);
		}	    
	}
	
	/**
	 * Passes connection details, company and depot, the selected route object, the location id and
	 * the earlier-routes choice to SOPLoadRoute; putting Route as an extra requires StructRoute to
	 * be Serializable or Parcelable.
	 */
	private void LoadRoute(boolean includeEarlierRoutes) {		
		Intent sopLoadRoute = new Intent(SOPLoadingSelect.this, SOPLoadRoute.class);
		sopLoadRoute.putExtra("mURL", mURL);
		sopLoadRoute.putExtra("mDSN", mDSN);
		sopLoadRoute.putExtra("mCompany", Common.getCompany());
		sopLoadRoute.putExtra("mDepot", Common.getDepot());
		sopLoadRoute.putExtra("route", Route);
		sopLoadRoute.putExtra("LoadLocation", mLocationid);
		sopLoadRoute.putExtra("IncludeEarlierRoutes", includeEarlierRoutes);
		startActivity(sopLoadRoute);
	}

	private void getFeatures() {
	}		
}
