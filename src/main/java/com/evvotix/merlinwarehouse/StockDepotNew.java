/*
 * Lets the user create or edit one stock depot setting that maps a source company and depot,
 * either of which may be "ALL", to the stock company and depot it draws from, and saves it through
 * Database. Four spinners are filled from parallel pairs of display lists and record lists, and
 * each spinner's position is turned back into a record by subtracting its placeholder offset. A
 * company choice reloads the matching depot spinner. When an existing setting ID arrives in the
 * intent extras, loadStockDepot preselects all four spinners without firing their listeners, and
 * the menu save and delete actions write or remove the row and close the screen.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class StockDepotNew extends Activity {
	/**
	 * Display rows for spinCompany: index 0 is the blank placeholder, index 1 is "ALL", and
	 * company i sits at position i+2, so list1 and StructCompany stay in step only while
	 * LoadCompanies rebuilds both together.
	 */
	private List<String> list1= new ArrayList<String>();
	private ArrayList<StructCompanyaddress> StructCompany = new ArrayList<StructCompanyaddress>();
	private List<String> list2= new ArrayList<String>();
	private ArrayList<StructDepot> StructDepot = new ArrayList<StructDepot>();
	/**
	 * Display rows for spinStockDepot: only a blank placeholder precedes the depots, so
	 * StructDepotStk index i sits at position i+1, unlike the offset of 2 used for the source
	 * depot.
	 */
	private List<String> list3= new ArrayList<String>();
	private ArrayList<StructDepot> StructDepotStk = new ArrayList<StructDepot>();
	private List<String> list4= new ArrayList<String>();
	private ArrayList<StructCompanyaddress> StructCompanyStk = new ArrayList<StructCompanyaddress>();
	private StructProfile Profile;
	private Database db;
	/**
	 * Only the last declarator gets the initializer, so mStockDepot starts as "01" and the other
	 * strings start as null.
	 */
	private String mURL, mDSN, mCompanyS, mCompanyName, mDepot, mStockCompanyName, mStockDepot = "01";
	/**
	 * Likewise only mStockCompany starts at 1; mStockDepotID and mCompany start at 0, and an
	 * mStockDepotID of 0 means a new setting throughout the class.
	 */
	private int mStockDepotID, mCompany, mStockCompany = 1;
	private Spinner spinCompany, spinDepot, spinStockCompany, spinStockDepot;
	Thread t;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stockdepot_new);  
		db = new Database(this);
		Profile = db.getCurrentProfile();
		mURL = Profile.getURL();		
		mDSN = Profile.getDSN();		
		Bundle extras = getIntent().getExtras();
		if(extras !=null){
			mStockDepotID = extras.getInt("mStockDepotID", 0);
		}
		spinCompany = (Spinner) findViewById(R.id.spin_company);
		spinDepot = (Spinner) findViewById(R.id.spin_depot);
		spinStockCompany = (Spinner) findViewById(R.id.spin_stock_company);
		spinStockDepot = (Spinner) findViewById(R.id.spin_stock_depot);
		spinDepot.setEnabled(false);
		spinStockDepot.setEnabled(false);
		// LoadStockCompanies must run after LoadCompanies, because LoadCompanies also gives
		// spinStockCompany the list1 adapter, which has the "ALL" row and an offset of 2. The
		// stock listener subtracts only 1, so it needs the list4 adapter that LoadStockCompanies
		// puts in its place.
		LoadCompanies();
		LoadStockCompanies();
		loadStockDepot();

		spinCompany.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if(!spinCompany.getSelectedItem().toString().equals("")){
					if(spinCompany.getSelectedItem().toString().equals("ALL")){
						mCompany = 0;
						mCompanyS = "ALL";
					}else{
						// Position minus 2 skips the blank and "ALL" rows, so position 3 maps to
						// StructCompany index 1.
						mCompany = StructCompany.get(spinCompany.getSelectedItemPosition()-2).getCompany();
						mCompanyName = StructCompany.get(spinCompany.getSelectedItemPosition()-2).getName();
						mCompanyS = String.valueOf(mCompany);
					}
					spinDepot.setEnabled(true);
					// Setting a new adapter on spinDepot drops its old selection, so a changed
					// company always forces the depot to be chosen again.
					LoadDepots();
				}else{
					spinDepot.setSelection(0);
					spinDepot.setEnabled(false);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		spinStockCompany.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if(!spinStockCompany.getSelectedItem().toString().equals("")){
					// The stock company list has no "ALL" row, so position 2 maps to
					// StructCompanyStk index 1.
					mStockCompany = StructCompanyStk.get(spinStockCompany.getSelectedItemPosition()-1).getCompany();
					mStockCompanyName = StructCompanyStk.get(spinStockCompany.getSelectedItemPosition()-1).getName();
					
					spinStockDepot.setEnabled(true);
					LoadStockDepots();
				}else{
					spinStockDepot.setSelection(0);
					spinStockDepot.setEnabled(false);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		spinDepot.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if(!spinDepot.getSelectedItem().toString().equals("")){
					if(spinDepot.getSelectedItem().toString().equals("ALL")){
						mDepot = "ALL";
					}else{
						// This only records the depot code in mDepot; stockDepotSave later rereads
						// the spinner positions, so mDepot is not what gets saved.
						mDepot = StructDepot.get(spinDepot.getSelectedItemPosition()-2).getDepot();
					}
				}else{
					spinDepot.setSelection(0);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		spinStockDepot.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if(!spinStockDepot.getSelectedItem().toString().equals("")){
					mStockDepot = StructDepotStk.get(spinStockDepot.getSelectedItemPosition()-1).getDepot();
					
				}else{
					spinStockDepot.setSelection(0);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}	

	@Override
	public void onResume(){
		super.onResume();
		setFieldsEnabled(true);
		// This runs on every resume as well as in onCreate, so an existing setting is reselected
		// again each time the screen returns.
		loadStockDepot();
	} 
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(db !=null){
			db.closeDB();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem item_delete  = menu.findItem(R.id.menu_delete);
	    // A new setting (ID 0) has no row to remove, so delete is shown only when editing.
	    if(mStockDepotID == 0){
	    	item_delete.setVisible(false);
	    }else{
	    	item_delete.setVisible(true);
	    }	    
	    return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_profile_new, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				// Home uses break, not return, so after finish the item is still handed to the
				// superclass.
				break;
			case R.id.menu_save:
				stockDepotSave();
				return true;
			case R.id.menu_delete:
				stockDepotDelete();
				return true;
		}
		 return super.onOptionsItemSelected(item);
	}

	/**
	 * Cursor columns are read as 1 = source company number or "ALL", 2 = source depot or "ALL", 3
	 * = stock company, 4 = stock depot. Every selection is made with listeners detached, so the
	 * listeners do not rebuild the dependent adapters while the depot spinners are being set.
	 */
	private void loadStockDepot(){
		if(mStockDepotID != 0){ 
			Cursor stkCursor = db.stockDepotFind(mStockDepotID);
			if (stkCursor != null) {
				if(stkCursor.getString(1).equals("ALL")){
					setSpinnerSelectionWithoutCallingListener(spinCompany, 1);
				}else{
					for(int i=0; i < StructCompany.size(); i++){
						if(String.valueOf(StructCompany.get(i).getCompany()).equals(stkCursor.getString(1))){
							setSpinnerSelectionWithoutCallingListener(spinCompany, i+2);
						}
					}
				}
				
				for(int i=0; i < StructCompanyStk.size(); i++){
					if(String.valueOf(StructCompanyStk.get(i).getCompany()).equals(stkCursor.getString(3))){
						setSpinnerSelectionWithoutCallingListener(spinStockCompany, i+1);
					}	    			
				}
				// LoadDepots reads mCompany, so the company must be set and the depot list rebuilt
				// before the saved depot code can be matched against StructDepot.
				mCompany = Common.ToInteger(stkCursor.getString(1));
				LoadDepots();
				if(stkCursor.getString(2).equals("ALL")){
					setSpinnerSelectionWithoutCallingListener(spinDepot, 1);
				}else{
					for(int i=0; i < StructDepot.size(); i++){
						if(StructDepot.get(i).getDepot().equals(stkCursor.getString(2))){
							setSpinnerSelectionWithoutCallingListener(spinDepot, i+2);
						}
					}
				}				
				// Same order for the stock side: mStockCompany must be set before LoadStockDepots
				// so StructDepotStk holds that company's depots when column 4 is matched.
				mStockCompany = stkCursor.getInt(3);
				LoadStockDepots();
				for(int i=0; i < StructDepotStk.size(); i++){
					if(StructDepotStk.get(i).getDepot().equals(stkCursor.getString(4))){
						setSpinnerSelectionWithoutCallingListener(spinStockDepot, i+1);
					}
				}
				stkCursor.close();
			}
		}
	}	

	public void stockDepotSave(){
		String stockCompanyS = "", stockDepotS = "";
	   	// Position 0 of each spinner is the blank row, so any unchosen spinner blocks the save.
	   	if(spinCompany.getSelectedItem().toString().equals("") || spinDepot.getSelectedItem().toString().equals("") || spinStockCompany.getSelectedItem().toString().equals("") || spinStockDepot.getSelectedItem().toString().equals("")){
	   		Toast toast = Toast.makeText(this, "Unable to save - incomplete information", Toast.LENGTH_LONG);
	   		toast.show();
	   	}else{
	   		int companyPos = spinCompany.getSelectedItemPosition();
	   		int depotPos = spinDepot.getSelectedItemPosition();
	   		// Position 1 is "ALL" and positions from 2 index StructCompany; position 0 cannot
	   		// reach here because of the blank check, so the strings are never left empty.
	   		if(companyPos == 1){
	   			stockCompanyS = "ALL";
	   		}else{
	   			if(companyPos > 1){
	   				stockCompanyS = String.valueOf(StructCompany.get(companyPos-2).getCompany());
	   			}
	   		}
	   		if(depotPos == 1){
	   			stockDepotS = "ALL";
	   		}else{
	   			if(depotPos > 1){
	   				stockDepotS = StructDepot.get(depotPos-2).getDepot();
	   			}
	   		}
	   		// The existence check gets the current ID along with the company and depot strings, so
	   		// a setting can be saved again with its own values without being reported as a
	   		// duplicate.
	   		if(db.stockDepotExists(stockCompanyS, stockDepotS,mStockDepotID)){
				Toast toast = Toast.makeText(this, "Setting already exists for this company and depot", Toast.LENGTH_LONG);
				toast.show();
			}else{
				// The values that are stored are recomputed from the current spinner positions
				// with the same offsets, not taken from the listener fields.
				if(spinCompany.getSelectedItemPosition() == 1){
	   				mCompanyS = "ALL";
	   			}else{
	   				mCompanyS = String.valueOf(StructCompany.get(spinCompany.getSelectedItemPosition()-2).getCompany());
	   			}
	   			if(spinDepot.getSelectedItemPosition() == 1){
	   				mDepot = "ALL";
	   			}else{
	   				mDepot = StructDepot.get(spinDepot.getSelectedItemPosition()-2).getDepot();
	   			}
	   			mStockCompany = StructCompanyStk.get(spinStockCompany.getSelectedItemPosition()-1).getCompany();
	   			mStockDepot = StructDepotStk.get(spinStockDepot.getSelectedItemPosition()-1).getDepot();
	   			if(mStockDepotID == 0){
					// The first argument is passed as an empty string; the screen closes below
					// whether or not the insert succeeds, so its failure toast appears as the
					// screen closes.
					if(!db.stockDepotInsert("", mDepot, mStockDepot, mCompanyS, mStockCompany)){
						Toast toast = Toast.makeText(this, "Unable to save", Toast.LENGTH_LONG);
						toast.show();
					}
				}else{ 
					db.stockDepotUpdate("", mCompanyS, mDepot, mStockCompany, mStockDepot, mStockDepotID);
				}
				// Reached after any save attempt that passes validation and the duplicate check;
				// the two error branches above leave the screen open for correction.
				this.finish();
			}	 		
	   	}	
	}
	
	public void stockDepotDelete(){
		db.stockDepotDelete(mStockDepotID);
		this.finish();
	}
	
	private void LoadCompanies() {
		list1.clear();
		// The list reference is replaced rather than refilled, so spinner positions stay valid
		// only until the next reload.
		StructCompany = (ArrayList<StructCompanyaddress>)db.getAllCompanies();
        list1.add("");
        list1.add("ALL");
        for( int i=0; i < StructCompany.size(); i++){
        	list1.add(String.valueOf(StructCompany.get(i).getCompany()) + " - " + StructCompany.get(i).getName());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getBaseContext(),
	            R.layout.spinner_item, list1);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinCompany.setAdapter(dataAdapter);
	    
	    dataAdapter = new ArrayAdapter<String>(this.getBaseContext(),
	            R.layout.spinner_item, list1);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinStockCompany.setAdapter(dataAdapter);
	    
	}
	
	private void LoadStockCompanies() {
		list4.clear();
		StructCompanyStk = (ArrayList<StructCompanyaddress>)db.getAllCompanies();
        list4.add("");
        for( int i=0; i < StructCompanyStk.size(); i++){
        	list4.add(String.valueOf(StructCompanyStk.get(i).getCompany()) + " - " + StructCompanyStk.get(i).getName());
        }
        
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getBaseContext(),
	            R.layout.spinner_item, list4);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinStockCompany.setAdapter(dataAdapter);
	}

	private void LoadDepots() {
		list2.clear();
		// With mCompany 0, which the "ALL" choice sets, the database is asked for the depots of
		// company 0.
		StructDepot = (ArrayList<StructDepot>)db.getCompanyDepots(mCompany);
        list2.add("");
        list2.add("ALL");
        for( int i=0; i < StructDepot.size(); i++){
        	list2.add(StructDepot.get(i).getDepot() + " - " + StructDepot.get(i).getName());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getBaseContext(),
	            R.layout.spinner_item, list2);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinDepot.setAdapter(dataAdapter);
	}
	
	private void LoadStockDepots() {
		list3.clear();
		StructDepotStk = (ArrayList<StructDepot>)db.getCompanyDepots(mStockCompany);
        list3.add("");
        for( int i=0; i < StructDepotStk.size(); i++){
        	list3.add(StructDepotStk.get(i).getDepot() + " - " + StructDepotStk.get(i).getName());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getBaseContext(),
	            R.layout.spinner_item, list3);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinStockDepot.setAdapter(dataAdapter);
	}

	/**
	 * Each spinner is looked up again before use; true enables all four, including the two depot
	 * spinners that onCreate disabled, and hides the progress bar.
	 */
	private void setFieldsEnabled(boolean status){
		spinCompany = (Spinner) findViewById(R.id.spin_company);
		spinDepot = (Spinner) findViewById(R.id.spin_depot);
		spinStockCompany = (Spinner) findViewById(R.id.spin_stock_company);
		spinStockDepot = (Spinner) findViewById(R.id.spin_stock_depot);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		spinCompany.setEnabled(status);
		spinDepot.setEnabled(status);
		spinStockCompany.setEnabled(status);
		spinStockDepot.setEnabled(status);
		if(status == true){
			progressBar.setVisibility(View.INVISIBLE);
		}else{
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private void clearScreen() {
        spinCompany = (Spinner) findViewById(R.id.spin_company);
		spinDepot = (Spinner) findViewById(R.id.spin_depot);
		spinStockCompany = (Spinner) findViewById(R.id.spin_stock_company);
		spinStockDepot = (Spinner) findViewById(R.id.spin_stock_depot);
		// Because listeners stay attached, the blank selection on each company spinner disables
		// its depot spinner through the listener's empty branch.
		spinCompany.setSelection(0);
		spinDepot.setSelection(0);
		spinStockCompany.setSelection(0);
		spinStockDepot.setSelection(0);
		spinCompany.requestFocus();
    }

	/**
	 * The listener is detached right away, but the selection and the reattachment run later as
	 * separate tasks posted to the spinner's queue. That way the selection change is handled while
	 * no listener is set, and the original listener is restored afterwards.
	 */
	private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection) {
	    final OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
	    spinner.setOnItemSelectedListener(null);
	    spinner.post(new Runnable() {
	        @Override
	        public void run() {
	            spinner.setSelection(selection);
	            spinner.post(new Runnable() {
	                @Override
	                public void run(){
	                    spinner.setOnItemSelectedListener(listener);
	                }
	            });
	        }
	    });
	}

}
