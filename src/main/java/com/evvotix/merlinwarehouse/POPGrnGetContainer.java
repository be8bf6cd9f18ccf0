/*
 * Lets a user pick a shipment container, load the purchase orders on it through the web service,
 * lock it, and start a goods-received batch that continues in a line-entry screen or a line-list
 * screen. onResume fills the spinner through GetAllContainers. Choosing a container runs
 * LoadContainer, which releases the previous lock, then calls getContainer and
 * CheckRemainingMethod. The OK button goes through beginReceipt to LoadBatchref, which makes the
 * batch number once and opens the next screen. Background jobs share the single workerThread
 * field, and Pophead, LastID and mBatch carry state between them; back or home offers to complete
 * the batch through Complete.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class POPGrnGetContainer extends Activity {

	private Context mContext;
	
    private String mURL;
    private String mDSN;
    /**
     * Defaults only: LoadWebServiceSettings replaces company and depot when the settings table has
     * a row, and always replaces the user number.
     */
    private Integer mCompany = 1;
    private Integer mUsernum = 1;
    private String mDepot = "01";
	
	private LinearLayout layoutDate;
	LinearLayout layoutShipmentNo;
	LinearLayout layoutContainerNotes;
	private LinearLayout layoutAuditFields;
	
	/**
	 * Filled by getStockCompanyDepot and used as the fallback for the barcode company and depot,
	 * for syslog entries and for the extras passed to the line screens.
	 */
	private int mStockCompany;
	private String mStockDepot;
    
    /**
     * Holds the loaded container, not one order: keyfield is popcontainerid, order is the
     * container code, ref is the shipment, GRNNote is the container notes, and flagLock is
     * positive when any order on the container is locked.
     */
    StructPophead Pophead;
    /**
     * Rebuilt by getContainer with one entry per returned row, holding that row's order keyfield,
     * sales_order and flag_lock.
     */
    private ArrayList<StructPophead> StructPophead;
    /**
     * Spinner items; index 0 is always an empty string, so choosing it leaves Container empty and
     * LoadContainer clears the screen instead of loading.
     */
    private ArrayList<String> Containers;
    
	private Database db;
	
	ProgressBar pBar;
	
	EditText editRef;
    EditText editContainer;
    Spinner spinContainer;
    
    Button btnOk;
    TextView txtBatch;
    TextView txtDate;
    TextView txtShipment;
    TextView txtContainerNotes;
    TextView txtNoPhotos;
    ImageButton imgPhoto;

	/**
	 * Every background job is started through this one reference, and each launcher passes the old
	 * thread to Common.InterruptThread before replacing it.
	 */
	Thread workerThread;
	
	/**
	 * Upper-cased code of the chosen container; empty means no container is selected.
	 */
	private String Container = "";
	/**
	 * Result of the last checkStatus from getContainer or getBatchRef; LoadValues reads it to
	 * choose which error toast to show.
	 */
	private String Status = "";
	/**
	 * Empty until the first receipt starts, then reused for every later container in this session;
	 * a non-empty value makes back or home ask whether to complete the batch.
	 */
	private String mBatch = "";
	private String mRef;
	private String mCurrentDate;
	private String mCurrentTime;
	/**
	 * Only replaced when the status check in CheckRemainingMethod returns "0"; otherwise the value
	 * from the previous check, initially true, decides the outcome.
	 */
	private boolean LinesRemain = true;
	private String mMaxShelfLifeOptions = "";
	private boolean BarcodeMode;
	private boolean SystemLogging;
	boolean mForceSupplierRef = false;
	private String mAuditHeader = "";
	private POPGRNAuditFields GRNAuditFields;
	
    /**
     * Builds the spinner list from the distinct containers of active shipments for this company
     * and depot, sorted by container code.
     */
    private Runnable GetAllContainers = new Runnable(){
    	public void run(){
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				setFieldsEnabled(false);
    				pBar.setVisibility(View.VISIBLE);
    			}
        	}); 
    		WebService ws = new WebService();
    		Status = ws.checkStatus(mURL, mDSN);
    		
    		// A fresh list with a leading blank entry, so a failed status check leaves just the
    		// blank choice.
    		Containers = new ArrayList<String>();
    		Containers.add("");
    		
    		// Only status "0" runs the query; any other status skips straight to the UI update.
    		if(Status.equals("0")){
    			String SQL = "SELECT DISTINCT(popcontainer.container) FROM popcontainer" + 
    		             " LEFT OUTER JOIN popcontainerdet ON popcontainer.popcontainerid = popcontainerdet.popcontainerid" +
    		             " INNER JOIN popshipment on popcontainer.popshipmentid = popshipment.popshipmentid" +
    		             " INNER JOIN popdet ON popcontainerdet.popdetid = popdet.keyfield" +
    		             " INNER JOIN pophead ON popdet.pophead_keyfield = pophead.keyfield" +
    		             " WHERE popcontainer.company = " + Common.DBInt(mCompany) +
    				     " AND popcontainer.depot = " + Common.DBStr(mDepot) + 
    				     " AND popshipment.is_active = 1" + 
    				     " ORDER BY popcontainer.container;";
        		NodeList nl = ws.runSQL(mURL, mDSN, SQL);
                final int length = nl.getLength(); 	

                // Only element nodes in the result are read as rows; other node types are skipped.
                for (int i = 0; i < length; i++) {
                	Node n = nl.item(i);	
					if (n.getNodeType() == Node.ELEMENT_NODE) {
	                    Element elem = (Element) n;
	                    Containers.add(ws.GetNode(elem,"container"));
                	}
            	}
    		}
            runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				// The list always holds the blank entry, so the adapter is replaced on every
    				// run.
    				if(Containers.size() > 0){
    					ArrayAdapter<String> adapter = new ArrayAdapter<String>(POPGrnGetContainer.this,
    	            			android.R.layout.simple_dropdown_item_1line, Containers);
    					adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
    	            	spinContainer.setAdapter(adapter);
    				}
    				pBar.setVisibility(View.INVISIBLE);
    				setFieldsEnabled(true);
    			}
        	}); 
    	}
	};
	
	/**
	 * Loads the container named in Container on workerThread; getContainer and
	 * CheckRemainingMethod both run here, and CheckRemainingMethod posts its own UI updates and
	 * messages.
	 */
	private Runnable LoadContainer = new Runnable(){
    	public void run(){
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				setFieldsEnabled(false);
    		    	pBar.setVisibility(View.VISIBLE);
    			}
        	}); 
    		// LastID holds the container id recorded by the previous load; its lock is set back to
    		// 0 first, so this screen holds at most the container it is about to load.
    		if(LastID != 0){
    			WebService ws = new WebService();
    			String status = ws.checkStatus(mURL, mDSN);
    			if(status.equals("0")){
    				ws.setPOPContainerLockStatus(mURL, mDSN, LastID, 0);
    			}
    			LastID = 0;
    	        LastContainer = "";
    		}
    		// The blank spinner entry skips the lookup and leads to clearScreen below.
    		if(!Container.equals("")){
            	getContainer();
            	CheckRemainingMethod();
            }
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    			pBar.setVisibility(View.INVISIBLE);
    	        setFieldsEnabled(true);
    			if(Container.equals("")){
    				clearScreen();
    	    	}
    			}
        	}); 
    	}
	};
	
	/**
	 * Starts a receipt: gets a batch number if there is none yet, writes an optional syslog entry,
	 * records the container for unlocking later, then opens a line screen on the UI thread.
	 */
	private Runnable LoadBatchref = new Runnable(){
    	public void run(){
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				pBar.setVisibility(View.VISIBLE);
	    			setFieldsEnabled(false);
    			}
        	}); 
    		// The batch number is made only once; a second container reuses the same batch.
    		if(mBatch.equals("")){
    			getBatchRef();	
    			// Still empty means getBatchRef failed, so the receipt stops here with nothing
    			// logged and no screen opened.
    			if(mBatch.equals("")){
    				runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						Toast.makeText(mContext, "Unable to connect to Web Service", Toast.LENGTH_LONG).show();
    						pBar.setVisibility(View.INVISIBLE);
    						setFieldsEnabled(true);
    					}
    				});
    				return;
    			}
            }
            /*Add entry in Syslog*/	
        	if(SystemLogging){
        		// Logged under the stock company and depot with the container code, since
        		// Pophead.getOrder holds the container code.
        		WebService ws = new WebService();
        		String status = ws.checkStatus(mURL, mDSN);
        		if(status.equals("0")){
            		ws.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "POP", 33, Pophead.getOrder(), "Container GRN started via Android");
        		}
        	}
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
	    			pBar.setVisibility(View.INVISIBLE);
	    			setFieldsEnabled(true);
    			}
        	}); 
    		// Saved so that onActivityResult can release this container's lock and log the finish
    		// through UnlockContainer2.
    		LastID = Pophead.getKeyfield();
    		LastContainer = Pophead.getOrder();
    		// The barcode_enabled preference chooses the scan-driven line screen over the list
    		// screen.
    		if(BarcodeMode){
    			runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				openGRNLine();
        			}
            	}); 
    		}else{
    			runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				openGRNLineList();
        			}
            	}); 
    		}
    	}
	};
	
	//Marks the GRN batch as complete
	private Runnable Complete = new Runnable() {
    	// Asks the server to mark mBatch complete, then finishes the activity whether or not the
    	// call was made.
    	public void run() {
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				pBar.setVisibility(View.VISIBLE);
	    			setFieldsEnabled(false);
    			}
        	}); 
    		WebService ws = new WebService();
    		String status = ws.checkStatus(mURL, mDSN);
    		// When the status check fails, only a toast is shown and the batch stays open on the
    		// server.
    		if(status.equals("0")){
    			ws.POPGRNMarkComplete(mURL, mDSN, mBatch);
    		}else{
	    		runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				Toast.makeText(mContext, "Unable to connect to Web Service", Toast.LENGTH_LONG).show();
	    			}
	        	}); 
	    	}
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
	    			pBar.setVisibility(View.INVISIBLE);
	    			setFieldsEnabled(true);
	    			// Finishing leads to onDestroy, which releases the container lock.
	    			finish();
    			}
        	}); 
        }
    };
    
    
	/**
	 * The steps depend on their order: db must exist before LoadWebServiceSettings reads it,
	 * mCompany and mDepot must be set before getStockCompanyDepot, and the stock values must be
	 * set before GetBarcodeSettings uses them as fallbacks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop_grn_get_container);
		Bundle extras = getIntent().getExtras(); 
		
		mContext = this;
		db = new Database(this);
		LoadWebServiceSettings();
		
		getStockCompanyDepot();
		
		Pophead = new StructPophead();
		StructPophead = new ArrayList<StructPophead>();
		Containers = new ArrayList<String>();
		
		layoutAuditFields = (LinearLayout)this.findViewById(R.id.layout_audit);
		GRNAuditFields = new POPGRNAuditFields(this, mCompany, 1);
		GRNAuditFields.AddUserFields(layoutAuditFields);
    	
		// Both strings are taken once when the screen is created and passed to the line screens as
		// grndate (dd/MM/yyyy) and batchdate (yyyy-MM-dd HH:mm:ss), so every container received in
		// this session shares them.
		mCurrentDate = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());
    	mCurrentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		
		pBar = (ProgressBar)findViewById(R.id.progressBar1);
		
		layoutShipmentNo = (LinearLayout)findViewById(R.id.layout_shipment_no);
		layoutContainerNotes = (LinearLayout)findViewById(R.id.layout_container_notes);
		
		txtBatch = (TextView)findViewById(R.id.txt_batch_ref);
    	txtDate = (TextView)findViewById(R.id.txt_batch_date);
    	txtShipment = (TextView)findViewById(R.id.txt_shipment_no);
    	txtContainerNotes = (TextView)findViewById(R.id.txt_container_notes);
    	editContainer = (EditText) findViewById(R.id.edit_container_no);
    	spinContainer = (Spinner) findViewById(R.id.spinner_container);
    	editRef = (EditText) findViewById(R.id.edit_supplier_ref);
		layoutDate = (LinearLayout)findViewById(R.id.layout_date);
		layoutDate.setVisibility(View.GONE);
		
		btnOk = (Button)findViewById(R.id.btn_ok);
		txtNoPhotos = (TextView)findViewById(R.id.txt_no_photos);
		imgPhoto = (ImageButton)findViewById(R.id.image_photo);
		
		txtNoPhotos.setVisibility(View.GONE);
		imgPhoto.setVisibility(View.GONE);
		// Containers are chosen from the spinner; the hidden text field keeps its listener but is
		// not shown.
		editContainer.setVisibility(View.GONE);
		spinContainer.setVisibility(View.VISIBLE);
		
		spinContainer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Upper-cased before lookup, so choosing "abc12" queries container "ABC12".
				Container = parentView.getItemAtPosition(position).toString().toUpperCase();
				GetContainerDetails();
		    }

		    public void onNothingSelected(AdapterView<?> parentView) {
		
		    }

		});

		editContainer.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Accepts the keyboard Done or Next actions, or an Enter or Tab key, as confirming
				// the typed container.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
        	            event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
					Container = v.getText().toString().toUpperCase();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            		// Closes the soft keyboard before the lookup starts.
            		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            		GetContainerDetails();
            		return true;
				}
				return false;
			}
		});
		
		getActionBar().setDisplayHomeAsUpEnabled(true);    
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		BarcodeMode = sharedPref.getBoolean("barcode_enabled", false);
		SystemLogging = sharedPref.getBoolean("system_logging", false);
		mForceSupplierRef = sharedPref.getBoolean("grn_force_supplier_ref", false);
		// Runs on workerThread and fills the barcode company and depot, the shelf-life options and
		// the default bin before any line screen opens.
		GetBarcodeSettings();
		
		// Any non-zero value turns on bin validation, which is passed to the line screens as
		// binValidation.
		int binv = db.getBinvalidation(mStockCompany, mStockDepot);
		if(binv != 0){
			mBinValidation = true;
		}
		
	}
	/**
	 * Runs again each time a line screen returns, so the screen is cleared and the container list
	 * fetched again, while mBatch stays in place and is shown by clearScreen.
	 */
	@Override
    public void onResume(){
    	super.onResume();
    	clearScreen();
		GetAllContainers();
    }
	
	/**
	 * Back goes through the completion prompt, or finishes directly when no batch exists yet.
	 */
	@Override
	public void onBackPressed() {
	    confirmComplete();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_grn_get_order, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button behaves like back; other items go to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:	
			confirmComplete();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Falls back to the login company and depot when the database gives 0 or an empty depot; for
	 * example stockcompany 0 and stockdepot "" with company 1 and depot "01" gives 1 and "01".
	 */
	private void getStockCompanyDepot(){
		HashMap<String,Object>map = db.getStockCompanyDepot(mCompany,mDepot);
		int stockcompany = (Integer) map.get("stockcompany");
		String stockdepot = (String) map.get("stockdepot");
		if(stockcompany != 0){
			mStockCompany = stockcompany;
		}else{
			mStockCompany = mCompany;
		}
		if(!stockdepot.equals("")){
			mStockDepot = stockdepot;
		}else{
			mStockDepot = mDepot;
		}
	}
	

	/**
	 * Resets the container fields and audit fields but keeps mBatch, which stays shown in
	 * txtBatch.
	 */
	private void clearScreen(){
		//Clear all fields
		Pophead = new StructPophead();
    	Container = "";
		editRef.setText("");
    	editContainer.setText("");
    	txtBatch.setText(mBatch);
    	txtShipment.setText("");
    	txtContainerNotes.setText("");
    	layoutShipmentNo.setVisibility(View.INVISIBLE);
    	layoutContainerNotes.setVisibility(View.INVISIBLE);
    	editContainer.setEnabled(true);
    	GRNAuditFields.ResetUserFields(layoutAuditFields);
    	// Moves the spinner back to its blank first entry when the list has items.
    	if(Containers.size() > 0){
    		spinContainer.setSelection(0);
    	}
	}
	
	/**
	 * Column 0 of the settings record is the service URL and column 1 the DSN; the cursor is
	 * closed after reading.
	 */
	private void LoadWebServiceSettings(){
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    	// get settings from database
    	Cursor settingscursor = db.settingsGetRecord();
    	if (settingscursor.moveToFirst()) {
    		mURL = settingscursor.getString(0);
    		mDSN = settingscursor.getString(1);
    		// Company and depot come from Common, and only when a settings row exists.
    		mCompany = Common.getCompany();
    		mDepot = Common.getDepot();
    	}
    	mUsernum = Common.getUsernum();
    	settingscursor.close();
    }

	/**
	 * Both launchers use the same pattern: interrupt the current worker, then start the given
	 * Runnable on a new thread.
	 */
	private void GetAllContainers(){
		Common.InterruptThread(workerThread);
    	workerThread = new Thread(null, GetAllContainers, "GetContainers");
    	workerThread.start();
	}
    
	private void GetContainerDetails(){
		Common.InterruptThread(workerThread);
    	workerThread = new Thread(null, LoadContainer, "Load");
    	workerThread.start();
	}
	
	/**
	 * Runs on a worker thread; Pophead is reset first, so a failed status or an unknown container
	 * leaves keyfield 0, which CheckRemainingMethod reports as not found.
	 */
	private void getContainer(){
		WebService ws = new WebService();
		Status = ws.checkStatus(mURL, mDSN);
		Pophead = new StructPophead();
		StructPophead = new ArrayList<StructPophead>();
		if(Status.equals("0")) {
			String SQL = "SELECT popcontainer.popcontainerid, pophead.keyfield, pophead.sales_order, pophead.flag_lock, popcontainer.notes, popshipment.shipment, popcontainer.container FROM popcontainer" + 
			             " LEFT OUTER JOIN popcontainerdet ON popcontainer.popcontainerid = popcontainerdet.popcontainerid" +
			             " INNER JOIN popshipment on popcontainer.popshipmentid = popshipment.popshipmentid" +
			             " INNER JOIN popdet ON popcontainerdet.popdetid = popdet.keyfield" +
			             " INNER JOIN pophead ON popdet.pophead_keyfield = pophead.keyfield" +
			             " WHERE popcontainer.company = " + Common.DBInt(mCompany) +
					     " AND popcontainer.depot = " + Common.DBStr(mDepot) + 
					     " AND popshipment.is_active = 1" +
					     " AND popcontainer.container = " + Common.DBStr(Container) + ";";
        	NodeList nl = ws.runSQL(mURL, mDSN, SQL);
        	final int length = nl.getLength(); 	
			// The query gives one row per order line on the container, so the container fields are
			// repeated in each row and Pophead keeps the last row's values.
			for (int i = 0; i < length; i++) {
				Node n = nl.item(i);	
				if (n.getNodeType() == Node.ELEMENT_NODE) {
		            Element elem = (Element) n;
		            StructPophead phead = new StructPophead();
		            phead.setKeyfield(new Integer(ws.GetNode(elem,"keyfield")));
		            phead.setOrder(ws.GetNode(elem,"sales_order"));
		            phead.setFlagLock(new Integer(ws.GetNode(elem,"flag_lock")));
		            Pophead.setGRNNote(ws.GetNode(elem,"notes"));
		            Pophead.setOrder(ws.GetNode(elem,"container"));
		            Pophead.setKeyfield(new Integer(ws.GetNode(elem,"popcontainerid")));
		            Pophead.setRef(ws.GetNode(elem,"shipment"));
		            // The lock flag is copied only when positive, so one locked row among unlocked
		            // ones is enough for CheckRemainingMethod to reject the container.
		            if (phead.getFlagLock() > 0){
		            	Pophead.setFlagLock(phead.getFlagLock());
		            }
		            StructPophead.add(phead);
		            // Recorded so the next LoadContainer can release this container's lock.
		            LastID = Pophead.getKeyfield();
				}
        	}
		}
	}
	
	 //Set text fields and set focus on the supplier reference
    private void LoadValues(){
    	// Called on the UI thread from CheckRemainingMethod; a keyfield of 0 means nothing was
    	// loaded, and the message then depends on Status.
    	if(Pophead.getKeyfield() != 0){
    		if(!Container.equals("")){
    			txtShipment.setText(Pophead.getRef());
    			// The shipment and notes rows are shown only when their text is non-empty, and
    			// hidden otherwise.
    			if(!Pophead.getRef().equals("")){
            		layoutShipmentNo.setVisibility(View.VISIBLE);
            	}else{
            		layoutShipmentNo.setVisibility(View.INVISIBLE);
            	}
    			txtContainerNotes.setText(Pophead.getGRNNote());
    			if(!Pophead.getGRNNote().equals("")){
            		layoutContainerNotes.setVisibility(View.VISIBLE);
            	}else{
            		layoutContainerNotes.setVisibility(View.INVISIBLE);
            	}
    			editRef.requestFocus();
    		}else{
    			Toast.makeText(this, "Container not found", Toast.LENGTH_LONG).show();
    			clearScreen();
    		}
    	}else{
    		// Status "54" shows the feature-disabled message and "14" the version message; every
    		// other status shows the connection message.
    		if(Status.equals("54")){
        		Toast.makeText(this, "Feature not enabled", Toast.LENGTH_LONG).show();
        	}else if(Status.equals("14")){
        		Toast.makeText(this, "Version mismatch", Toast.LENGTH_LONG).show();
        	}else{
        		Toast.makeText(this, "Unable to connect to web service", Toast.LENGTH_LONG).show();
        	} 
    	}
    }
    
    /**
     * Called in pairs around each background job: false before the work, true once the UI is
     * updated.
     */
    private void setFieldsEnabled(boolean value){
    	editRef.setEnabled(value);
    	editContainer.setEnabled(value);
    	layoutAuditFields.setEnabled(value);
    	btnOk.setEnabled(value);
    }
    
    /**
     * Button handler. It checks in order that a container is loaded, that a supplier reference is
     * present if the preference requires one, and that the audit fields pass, where a non-empty
     * result is the error text to show.
     */
    public void beginReceipt(View view){
		if(Pophead.getKeyfield()==0){
			Toast.makeText(this, "No container loaded", Toast.LENGTH_LONG).show();
		}else if(mForceSupplierRef && editRef.getText().toString().equals("")){
	    	Toast.makeText(this, "Supplier reference is required", Toast.LENGTH_LONG).show();
	    }else{
        	if(GRNAuditFields.UserFields != null && GRNAuditFields.UserFields.size() > 0){
       			String UserFieldResult = GRNAuditFields.ValidateUserFields(layoutAuditFields);
	       		if(!UserFieldResult.equals("")){
	       			Toast.makeText(this, UserFieldResult, Toast.LENGTH_LONG).show();
	       			return;
	       		}
	       	}
           	//Set the batch reference
			if(Common.InterruptThread(workerThread)){
				// The receipt thread is started only when Common.InterruptThread returns true.
				workerThread = new Thread(null, LoadBatchref, "Load");
				workerThread.start();
			}
		}
	}
	

	
    private void getBatchRef(){
    	WebService ws = new WebService();
        Status = ws.checkStatus(mURL, mDSN);
        if(Status.equals("0")) {
        	//Generate batch number
        	mBatch = ws.SyscontrolIncrementValue(mURL, mDSN, mCompany, mUsernum, mDepot, "POP", 2);
        	// Zero-pads the server counter to eight digits after the PGRN prefix, so "157" becomes
        	// "PGRN00000157"; on a failed status check mBatch stays empty.
        	mBatch = "PGRN" + padLeft(mBatch, 8);
		}
    }
	
	/**
	 * Reads the supplier reference and audit header at launch, so edits made after OK are still
	 * included.
	 */
	private void openGRNLine(){
		mRef = editRef.getText().toString();
		//get user fields
    	mAuditHeader = GRNAuditFields.GetUserFields(layoutAuditFields, "");
		//Launch new activity
		Intent intent = new Intent(this, POPGrnLine.class);
		intent.putExtra("mBatch", mBatch);
    	intent.putExtra("mSuppRef", mRef);
    	intent.putExtra("mKeyfield", Pophead.getKeyfield());
    	intent.putExtra("mPart", "");
    	intent.putExtra("stockcompany", mStockCompany);
    	intent.putExtra("stockdepot", mStockDepot);
    	intent.putExtra("barcodecompany", mBarcodeCompany);
    	intent.putExtra("barcodedepot", mBarcodeDepot);
    	intent.putExtra("binValidation", mBinValidation);
    	intent.putExtra("PO", Pophead.getOrder());
    	// Both screens receive mode 2 and request code 1; onActivityResult acts only on request
    	// code 1.
    	intent.putExtra("mode", 2);
    	intent.putExtra("grndate", mCurrentDate);
    	intent.putExtra("batchdate", mCurrentTime);
    	intent.putExtra("maxshelflifeoptions", mMaxShelfLifeOptions);
    	intent.putExtra("defaultbin", mDefaultBin);
    	intent.putExtra("auditheader", mAuditHeader);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Passes the same extras as openGRNLine, except that mPart is not sent.
	 */
	private void openGRNLineList(){
		mRef = editRef.getText().toString();
		//get user fields
    	mAuditHeader = GRNAuditFields.GetUserFields(layoutAuditFields, "");
		//Launch new activity
		Intent intent = new Intent(this, POPGrnLineList.class);
		intent.putExtra("mBatch", mBatch);
    	intent.putExtra("mSuppRef", mRef);
    	intent.putExtra("mKeyfield", Pophead.getKeyfield());
    	intent.putExtra("stockcompany", mStockCompany);
    	intent.putExtra("stockdepot", mStockDepot);
    	intent.putExtra("barcodecompany", mBarcodeCompany);
    	intent.putExtra("barcodedepot", mBarcodeDepot);
    	intent.putExtra("binValidation", mBinValidation);
    	intent.putExtra("PO", Pophead.getOrder());
    	intent.putExtra("mode", 2);
    	intent.putExtra("grndate", mCurrentDate);
    	intent.putExtra("batchdate", mCurrentTime);
    	intent.putExtra("maxshelflifeoptions", mMaxShelfLifeOptions);
    	intent.putExtra("defaultbin", mDefaultBin);
    	intent.putExtra("auditheader", mAuditHeader);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Only a RESULT_OK with a data Intent from request code 1 greys out the date and starts
	 * releasing the last container's lock.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if(requestCode==1){	
	    	if(resultCode==RESULT_OK && data!=null){
	    		runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				txtDate.setEnabled(false);
	    				txtDate.setTextColor(Color.DKGRAY);
	    			}
	        	});  
				// A LastID of 0 means there is no container to unlock.
				if(LastID != 0){
					if(Common.InterruptThread(workerThread)){
						workerThread = new Thread(null, UnlockContainer2, "unlock");
						workerThread.start();
					}
				}
	    	}
	    }
	}
	/**
	 * Adds zeros on the left until the string is n long: padLeft("42", 8) gives "00000042", and a
	 * string of length n or more is returned unchanged.
	 */
	private String padLeft(String s, int n) {
        StringBuilder Buff = new StringBuilder();
        n=n-s.length();
        while (n > 0) { 
            Buff.append('0'); 
            --n; 
        }
        Buff.append(s);
        return Buff.toString();
	}
	
	/**
	 * Runs on the worker thread after getContainer. It stops when the container is locked or not
	 * found, then asks the server whether lines remain to be received, and locks the container
	 * only when they do.
	 */
	private void CheckRemainingMethod(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pBar.setVisibility(View.VISIBLE);
    			setFieldsEnabled(false);
			}
    	});
		// A locked order on the container blocks it, and the screen is cleared without taking a
		// lock.
		if(Pophead.getFlagLock() > 0){
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(mContext, "One or more orders on this container are locked", Toast.LENGTH_LONG).show();
    				pBar.setVisibility(View.INVISIBLE);
    				clearScreen();
    				setFieldsEnabled(true);
    			}
        	});
			return;
		}
		if(Pophead.getKeyfield() == 0){
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(mContext, "Container not found", Toast.LENGTH_LONG).show();
    				pBar.setVisibility(View.INVISIBLE);
    				clearScreen();
    				setFieldsEnabled(true);
    			}
        	});
			return;
		}
		WebService ws = new WebService();
    	String status = ws.checkStatus(mURL, mDSN);
    	if(status.equals("0")){
    		// The lines-remaining result is taken only after a good status; otherwise a toast is
    		// shown and the previous LinesRemain value is used.
    		LinesRemain = ws.POPGRNContainerLinesRemaining(mURL, mDSN, mCompany, Pophead.getKeyfield());
    	}else{
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(mContext, "Unable to connect to Web Service", Toast.LENGTH_LONG).show();
    			}
        	});
    	}
    	// Setting the lock to 1 keeps the container held while this user enters the receipt;
    	// LoadContainer, UnlockContainer1 and UnlockContainer2 set it back to 0.
    	if(LinesRemain){
    		WebService ws2 = new WebService();
	    	String status2 = ws2.checkStatus(mURL, mDSN);
	    	if(status2.equals("0")){
	    		ws2.setPOPContainerLockStatus(mURL, mDSN, Pophead.getKeyfield(), 1);
	    	}
    	}
    	// With no lines left the screen is cleared and focus goes to the container field;
    	// otherwise the loaded values are shown.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!LinesRemain){
					Toast.makeText(mContext, "No Lines Remaining", Toast.LENGTH_LONG).show();
					clearScreen();
					editContainer.setEnabled(true);
			    	editContainer.requestFocus();
		    	}else{
		    		LoadValues();
		    	}
    			pBar.setVisibility(View.INVISIBLE);
    			setFieldsEnabled(true);
			}
    	});
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
    	//unlock container
		if(Common.InterruptThread(workerThread)){
			// Releases the lock on the container held in Pophead on a new thread, since the
			// activity is already being torn down.
			workerThread = new Thread(null, UnlockContainer1, "unlock");
			workerThread.start();
		}
		// The local database is closed last, after the unlock thread has been started.
		if (db != null){
        	db.closeDB();
        }
	}
	
	private void confirmComplete(){
		//Only prompt for completion if a batch reference has been generated
		if(!mBatch.equals("")){
			// An existing batch must be confirmed: OK runs MarkComplete, which finishes the
			// screen, and Cancel keeps it open.
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			
	    	alert.setTitle("GRN");
	    	alert.setMessage("Are you sure you want to complete this receipt?");
	    	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MarkComplete();
					dialog.cancel();
				}
			});
	        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//Cancel
					dialog.cancel();
				}
			});
			alert.show();
		}else{
			// With no batch there is nothing to complete, so the screen just closes.
			finish();
		}
	}
	
	/**
	 * Starts the Complete job on workerThread after interrupting any running job.
	 */
	private void MarkComplete(){
		Common.InterruptThread(workerThread);
		workerThread = new Thread(null, Complete, "Listen");
		workerThread.start();
	}
	
	private String mBarcodeSettings;
	private int mBarcodeCompany;
	private String mBarcodeDepot;
	private boolean mBinValidation = false;
	/**
	 * Container id whose lock this screen may still hold, set by getContainer and LoadBatchref and
	 * cleared after unlocking.
	 */
	private int LastID = 0;
	/**
	 * Container code used in the finish syslog entry written by UnlockContainer2.
	 */
	private String LastContainer = "";
	private String mDefaultBin = "";
	
	private void GetBarcodeSettings(){
		Common.InterruptThread(workerThread);
    	workerThread = new Thread(null, getBarcodeSettings, "getBarcodeSettings");
    	workerThread.start();
	}
	
	/**
	 * The barcode setting is a comma list of company and depot: "3, 02" gives company 3 and depot
	 * "02", while "0,0" or an empty value falls back to the stock company and depot.
	 */
	private Runnable getBarcodeSettings = new Runnable(){
    	public void run(){
    		WebService ws = new WebService();
    		String status = ws.checkStatus(mURL, mDSN);
    		if(status.equals("0")){
    			mBarcodeSettings = ws.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 22);
    			String[] arrSettings = mBarcodeSettings.split(",");
    			mBarcodeCompany = mStockCompany;
    			mBarcodeDepot = mStockDepot;
    			if(arrSettings.length > 0){
    				if(!arrSettings[0].equals("")){
    					mBarcodeCompany = Integer.valueOf(arrSettings[0]);
    					// A company of 0 in the setting means the stock company is used.
    					if(mBarcodeCompany == 0){
		    				mBarcodeCompany = mStockCompany;
		    			}
    				}
    				if(arrSettings.length > 1){
    					if(!arrSettings[1].equals("")){
    						mBarcodeDepot = arrSettings[1].trim();
    						// The depot is trimmed before the check, so " 0" also falls back to
    						// the stock depot.
    						if(mBarcodeDepot.equals("0")){
    	    					mBarcodeDepot = mStockDepot;
    	    				}
    					}
    				}
    			}
    		}
    		// Shelf-life options and the default bin are fetched with a second status check, so
    		// they load even when the barcode setting call returned nothing useful.
    		WebService ws2 = new WebService();
    		String status2 = ws2.checkStatus(mURL, mDSN);
    		if(status2.equals("0")){
    			mMaxShelfLifeOptions = ws2.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 91);
    			mDefaultBin = ws2.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "POP", 72);	
    		}
    	}
    };
	
	//Unlock container on close
    private Runnable UnlockContainer1 = new Runnable(){
	    // Sends the unlock without checking service status first.
	    public void run(){
	    	WebService ws = new WebService();
	    	ws.setPOPContainerLockStatus(mURL, mDSN, Pophead.getKeyfield(), 0);
	    }
	};
	
	/**
	 * Unlocks the container saved in LastID after a line screen returns; with logging on, it also
	 * writes the finish entry and clears LastID and LastContainer.
	 */
	private Runnable UnlockContainer2 = new Runnable(){
	    public void run(){
	    	WebService ws = new WebService();
	    	ws.setPOPContainerLockStatus(mURL, mDSN, LastID, 0);
	    	if(SystemLogging){
        		ws.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "POP", 33, LastContainer, "Container GRN finished via Android");
        		LastID = 0;
    	        LastContainer = "";
        	}
	    }
	};
}
