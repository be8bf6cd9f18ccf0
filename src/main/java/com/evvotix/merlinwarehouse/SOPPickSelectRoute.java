/*
 * Lets the user pick a date and lists the routes for that date that still have lines to pick. It
 * then starts picking for one route or, when the select-all button is shown, for all listed
 * routes. onResume and each date change run LoadList on a worker thread, which fetches routes and
 * the picking password through WebService and hands the results to the UI thread to rebuild the
 * adapter. A tapped route is stored in Route and either goes through DialogRequestPassword or
 * straight to StartPicking, which opens one of three screens with the joined routeheadids.
 */
package com.evvotix.merlinwarehouse;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOPPickSelectRoute extends Activity {
	
	private ListView routeList;
	
	private boolean isProcessing = false;
	private boolean mDiscrepancyChecking = false;
	private boolean mPriorityPicking = false;
	private int mLocationid = 0;
	private boolean mLocationByOrder = false;
	private boolean mLocationPicking = false;
	
	private String mURL;
	private String mDSN;
	private Database db;
	private StructProfile Profile;
	/**
	 * Routes for the current date. The loader replaces the whole list on the UI thread, and it is
	 * indexed by list position for taps and for select-all.
	 */
	private ArrayList<StructRoute> StructRoute = new ArrayList<StructRoute>();
	
	private String mCurrentDate;
	private TextView txtDate;
	private boolean OrderList;
	private SOPSelectRouteListItemAdapter aa;
	/**
	 * An empty string means a tapped route opens without a password prompt.
	 */
	private String mPickingPassword = "";
	private ProgressBar progressBar1;
	/**
	 * Comma-separated routeheadids built by StartPicking and passed on to the next screen.
	 */
	private String SelectedRoutes = "";
	private Button btnSelectAll;
	/**
	 * The route last tapped. After recreation only its routeheadid is restored, which is all
	 * StartPicking(false) reads.
	 */
	private StructRoute Route;
	Calendar calendar;
	private TextView txtLoaded;
	
	
	Thread listThread;
	Thread otherThread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sop_select_route);

		db = new Database(this);
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();
		mDSN = Profile.getDSN();
		
		getFeatures();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Chooses between the order list and the pick list screen when location picking is off.
		OrderList = prefs.getBoolean("select_orders_from_list", false);
		
		//Receive values from calling activity
		Bundle extras = getIntent().getExtras();
		// Each flag keeps its false or 0 default when the caller sends no extras.
		if (extras != null){
			mDiscrepancyChecking = extras.getBoolean("DiscrepancyChecking", false);
			mPriorityPicking = extras.getBoolean("PriorityPicking", false);
			mLocationid = extras.getInt("PickLocation", 0);
			mLocationByOrder = extras.getBoolean("LocationByOrder", false);
			mLocationPicking = extras.getBoolean("LocationPicking", false);
		}
		// Restores the selected route id, so a password dialog that survives recreation can still
		// start picking for the same route.
		if (savedInstanceState != null && savedInstanceState.containsKey("Routeheadid")) {
			Route = new StructRoute();
			Route.setRouteheadid(savedInstanceState.getInt("Routeheadid"));
		}
		
		routeList = (ListView)findViewById(R.id.list_routes);
		progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
		
		ActionBar actionBar = getActionBar();
		// Enabling Up / Back navigation
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		txtLoaded = (TextView)findViewById(R.id.txt_loaded);
		txtLoaded.setVisibility(View.GONE);
		
		txtDate = (TextView)findViewById(R.id.txt_date);
		//Get current date
		String mDateFormat = "dd-MM-yyyy";
		// The same dd-MM-yyyy text is later read back from txtDate and cast to DATE inside the
		// route query.
		mCurrentDate = new SimpleDateFormat(mDateFormat).format(Calendar.getInstance().getTime());
		txtDate.setText(mCurrentDate);
		txtDate.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { setDate(); } });
		
		//Select all routes (only shown for company serial 1429)
		btnSelectAll = (Button)findViewById(R.id.btn_all_routes);
		if (db.getCompanySerial(Common.getCompany()) == 1429) {
			btnSelectAll.setVisibility(View.VISIBLE);
		} else {
			btnSelectAll.setVisibility(View.GONE);
		}
		btnSelectAll.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				// Nothing happens while the list is empty, so this button never builds an empty id
				// list.
				if (StructRoute.size() > 0) {
					//alert dialog to confirm user wants all picks
					AlertDialog.Builder builder = new AlertDialog.Builder(SOPPickSelectRoute.this);
					builder.setTitle("All Routes");
					builder.setMessage("Select all routes for picking?");
					builder.setCancelable(false);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							StartPicking(true);
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					builder.show();
				}
				
			} });
		
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if (db != null) db.closeDB();			
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (Route != null) outState.putInt("Routeheadid", Route.getRouteheadid());
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Routes are reloaded every time the screen comes back to the front, including after a
		// picking screen closes.
		ListThread();
	}
	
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
	
		
	
	/*****************************
	***GET LIST OF SOP ROUTES***
	*****************************/
	private Runnable LoadList = new Runnable() {
		@Override
		public void run() {
			isProcessing = true;
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar1.setVisibility(View.VISIBLE);
				}
			});
			
			final ArrayList<StructRoute> mList = new ArrayList<StructRoute>();
			
			// Returns one row per route head on the chosen date that has at least one order line
			// with a non-zero qty_pick1. MAX collapses the joined rows, taking the linked
			// vehicle's registration when there is one and the route's own registration otherwise.
			String mSQL = "SELECT h.code, MAX(r.name) AS name, h.round_number AS round, h.routeheadid, "
								+ "MAX(CASE WHEN v.registration IS NULL THEN r.registration ELSE v.registration END) AS vehicle "
								+ "FROM routehead h "
								+ "INNER JOIN route r ON h.code = r.code AND h.company = r.company AND h.depot = r.depot "
								+ "INNER JOIN routedet rd ON h.routeheadid = rd.routeheadid "
								+ "INNER JOIN sophead sh ON sh.sopheadid = rd.sopheadid "
								+ "INNER JOIN sopdet sd ON sh.sopheadid = sd.sopheadid "
								+ "LEFT OUTER JOIN vehicle v ON h.vehicleid = v.vehicleid "
								+ "WHERE h.route_date = " + Common.DBStr(txtDate.getText().toString()) + "::DATE "
								+ "AND sd.qty_pick1 <> 0 "
								+ "GROUP BY h.code, h.round_number, h.routeheadid "
								+ "ORDER BY h.code, h.round_number, h.routeheadid;";
			
			WebService ws = new WebService();
			String status = ws.checkStatus(mURL, mDSN);
			// The query and the password lookup run only when checkStatus returns "0". Otherwise
			// mList stays empty, the UI still receives it, and the empty view is shown.
			if (status.equals("0")) {
				NodeList nl = ws.runSQL(mURL, mDSN, mSQL);		
				if (nl != null){		
					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						if(node.getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) node;
							StructRoute mRoute = new StructRoute();
							mRoute.setCode(ws.GetNode(elem, "code"));
							mRoute.setVehicle(ws.GetNode(elem, "vehicle"));
							mRoute.setName(ws.GetNode(elem, "name"));
							// round and routeheadid must come back as integer text, or parseInt
							// throws NumberFormatException on the worker thread.
							mRoute.setRound(Integer.parseInt(ws.GetNode(elem, "round")));
							mRoute.setRouteheadid((Integer.parseInt(ws.GetNode(elem, "routeheadid"))));
							mList.add(mRoute);
						}
					}
				}
				
				//get picking password
				WebService ws1 = new WebService();
				status = ws1.checkStatus(mURL, mDSN);
				if (status.equals("0")) {
					// When this second status check fails, mPickingPassword keeps its previous
					// value.
					mPickingPassword = ws1.SyscontrolGetValue(mURL, mDSN, Common.getCompany(), Common.getUsernum(), Common.getDepot(), "Routing", 40);
				}			
			}

			//load list adapter
			runOnUiThread(new Runnable() {
				public void run() {
					// The list is swapped and the adapter rebuilt only here on the UI thread, so
					// the ListView never sees StructRoute change while the worker is filling
					// mList.
					StructRoute = mList;
					LoadList();
					progressBar1.setVisibility(View.INVISIBLE);
					isProcessing = false;
				}
			});
		}
	};
	
	private void ListThread() {
		// A new load starts only when Common.InterruptThread returns true for the previous
		// listThread.
		if (Common.InterruptThread(listThread)){
			listThread = new Thread(null, LoadList,"Listen");
			listThread.start();
		}
	}
	
	private void LoadList() {
		
		ListView routeListView = (ListView)findViewById(R.id.list_routes);
		//set adapter for the listview of the routes that is populated from the query
		aa = new SOPSelectRouteListItemAdapter(SOPPickSelectRoute.this, R.layout.listview_sop_select_route_row, StructRoute, false);
		routeListView.setEmptyView(findViewById(R.id.empty_list_item));
		routeListView.setAdapter(aa);
	  
		// Register the onClick listener
	  	routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Guards against a tap on a position that the replaced list no longer has.
				if (StructRoute.size() > position) {
					Route = StructRoute.get(position);
					// With a password set, the dialog calls StartPicking(false) itself once the
					// password matches.
					if (!mPickingPassword.equals("")) {
						DialogRequestPassword dialog = DialogRequestPassword.newInstance(mPickingPassword);
						dialog.setCancelable(false);
						dialog.show(getFragmentManager(), "dialog");
					} else {
						StartPicking(false);
					}
					
					
				}
			}
		});
	}
	
	public void setDate() { showDateDialog(1).show(); }

	/**
	 * Only id 1 builds a dialog; any other id returns null, and setDate always passes 1. The
	 * picker opens on today's date, not on the date currently shown.
	 */
	protected Dialog showDateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case 1:
			// Use the current date as the default date in the picker
		    calendar = Calendar.getInstance();
		    int yy = calendar.get(Calendar.YEAR);
		    int mm = calendar.get(Calendar.MONTH);
		    int dd = calendar.get(Calendar.DAY_OF_MONTH);
		    
			dialog = new DatePickerDialog(this, 
		    		myDateSetListener, 
	                        yy, mm, dd);
			break;
		}
		return dialog;
	}
	//This listener is invoked when a date is chosen.
	DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
	public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
	    //Display selected date in TextView, monthOfYear starts from 0, so need to add 1
		int month = monthOfYear + 1;
		String yy = String.valueOf(year);
		String mm = String.valueOf(month);
		String dd = String.valueOf(dayOfMonth);
	    if (month<10) mm = "0"+month;
	    if (dayOfMonth<10) dd = "0"+dayOfMonth;
	    txtDate.setText(dd+"-"+mm+"-"+yy);
	    mCurrentDate = txtDate.getText().toString();
	    //load route list for selected date - previous thread must be killed
	    ListThread();
	}
	};
	
	/**
	 * With AllRoutes, every loaded route is joined in list order, so ids 7, 12 and 15 give
	 * "7,12,15". Otherwise Route must already be set, either by a tap or from restored state.
	 */
	public void StartPicking(boolean AllRoutes) {
		//Open location picking, SOP picking or the order list
		
		//Get string of routeheadids
		SelectedRoutes = "";
		if (AllRoutes) {
			for (int i=0; i < StructRoute.size(); i++) {
				if (i > 0) SelectedRoutes = SelectedRoutes + ",";
				SelectedRoutes = SelectedRoutes + StructRoute.get(i).getRouteheadid();
			}
		} else {
			SelectedRoutes = SelectedRoutes + Route.getRouteheadid();
		}
		
		//Location pickings
		if (mLocationPicking) {
			openSOPPickLocation();
			return;
		}

		if (!OrderList)	{	
			//Pick list
			openPicking();
		} else { 
			//Orders in list
			openOrderList();
		}
	}
	
	/**
	 * Sends ByOrder and FromLoading as false and leaves out PickLocation and LocationByOrder,
	 * which only the other two screens receive.
	 */
	private void openSOPPickLocation() {
		Intent SOPPickLocationIntent = new Intent(this, SOPPickLocation.class);
		SOPPickLocationIntent.putExtra("mURL", mURL);
		SOPPickLocationIntent.putExtra("mDSN", mDSN);
		SOPPickLocationIntent.putExtra("mCompany", Common.getCompany());
		SOPPickLocationIntent.putExtra("mDepot", Common.getDepot());
		SOPPickLocationIntent.putExtra("ByOrder", false);
		SOPPickLocationIntent.putExtra("FromLoading", false);
		SOPPickLocationIntent.putExtra("DiscrepancyChecking", mDiscrepancyChecking);
		SOPPickLocationIntent.putExtra("PriorityPicking", mPriorityPicking);
		SOPPickLocationIntent.putExtra("Routeheadids", SelectedRoutes);
		startActivity(SOPPickLocationIntent);
		
	}
	
	private void openPicking() {
		Intent SOPPickOrderIntent = new Intent(this, SOPPickOrder.class);
		SOPPickOrderIntent.putExtra("mURL", mURL);
		SOPPickOrderIntent.putExtra("mDSN", mDSN);
		SOPPickOrderIntent.putExtra("mCompany", Common.getCompany());
		SOPPickOrderIntent.putExtra("mDepot", Common.getDepot());
		SOPPickOrderIntent.putExtra("ByDelMethod", false);
		SOPPickOrderIntent.putExtra("DiscrepancyChecking", mDiscrepancyChecking);
		SOPPickOrderIntent.putExtra("PriorityPicking", mPriorityPicking);
		SOPPickOrderIntent.putExtra("PickLocation", mLocationid);
		SOPPickOrderIntent.putExtra("LocationByOrder", mLocationByOrder);
		SOPPickOrderIntent.putExtra("Routeheadids", SelectedRoutes);
		startActivity(SOPPickOrderIntent);
	}
	
	/**
	 * Sends the same extras as openPicking; only the target activity differs.
	 */
	private void openOrderList() {
		Intent SOPPickSelectOrdersIntent = new Intent(this, SOPPickSelectOrders.class);
		SOPPickSelectOrdersIntent.putExtra("mURL", mURL);
		SOPPickSelectOrdersIntent.putExtra("mDSN", mDSN);
		SOPPickSelectOrdersIntent.putExtra("mCompany", Common.getCompany());
		SOPPickSelectOrdersIntent.putExtra("mDepot", Common.getDepot());
		SOPPickSelectOrdersIntent.putExtra("ByDelMethod", false);
		SOPPickSelectOrdersIntent.putExtra("DiscrepancyChecking", mDiscrepancyChecking);
		SOPPickSelectOrdersIntent.putExtra("PriorityPicking", mPriorityPicking);
		SOPPickSelectOrdersIntent.putExtra("PickLocation", mLocationid);
		SOPPickSelectOrdersIntent.putExtra("LocationByOrder", mLocationByOrder);
		SOPPickSelectOrdersIntent.putExtra("Routeheadids", SelectedRoutes);
		startActivity(SOPPickSelectOrdersIntent);
	}
	
	/*********************************
	*****FEATURE PERMISSIONS**********
	**********************************/
	private void getFeatures() {
		
	}
	
	/**
	 * Password prompt for a single route. It compares the typed text with the password given to
	 * newInstance and, on a match, calls StartPicking(false) on the host activity, which must
	 * therefore be SOPPickSelectRoute.
	 */
	public static class DialogRequestPassword extends DialogFragment {
		/**
		 * Static, so every instance shares it and the latest newInstance call sets it; the
		 * arguments bundle carries nothing.
		 */
		private static String Password = "";
		EditText editPassword;
		TextView txtMessage;
		Context mContext;
		ProgressBar progressBar1;

		AlertDialog dialog;
		/**
		 * Kept so that onStart can run the same check from its replacement button handler.
		 */
		DialogInterface.OnClickListener okListener;
		
		@Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // Stored for the dialog builder, the inflater and the toast.
            this.mContext = context;
        }
		
		static DialogRequestPassword newInstance (String PW) {
			DialogRequestPassword d = new DialogRequestPassword();
	
			Bundle args = new Bundle();
			d.setArguments(args);
			Password = PW;
			
			return d;
		}
		
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	
			LayoutInflater inflater = LayoutInflater.from(mContext);
	
			//inflate the custom view & get views
			View promptsView = inflater.inflate(R.layout.dialog_password, null);            
			editPassword = (EditText)promptsView.findViewById(R.id.edit_password);
			txtMessage = (TextView)promptsView.findViewById(R.id.txt_message);
			txtMessage.setText("Enter password to start picking");
			
			editPassword.setVisibility(View.VISIBLE);
	
			editPassword.requestFocus();
	
			builder.setTitle("Route Picking");
	
			builder.setPositiveButton("Ok", okListener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Check for password
					if (editPassword.getText().toString().equals(Password)) {
						//Password correct - go to selected route
						((SOPPickSelectRoute) getActivity()).StartPicking(false);
						// The dialog closes only after picking has been started for the selected
						// route.
						dialog.cancel();
					} else {
						//password incorrect - clear text and reset focus in text field
						editPassword.setText("");
						editPassword.requestFocus();
						Toast.makeText(mContext, "Incorrect password", Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
	
			builder.setView(promptsView);
			
			progressBar1 = (ProgressBar)promptsView.findViewById(R.id.progressBar1);
	
			return builder.create();
		}
		
		@Override
		public void onStart() {
			super.onStart();
	
			// Get the AlertDialog
			dialog = (AlertDialog) getDialog();
			//Keep dialog open until the password is accepted
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					okListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
				}
			});
		}
		
		@Override
		public void onPause(){
			super.onPause();
		}
	}

	
}
