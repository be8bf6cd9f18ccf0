/*
 * Lists the bin minimum/maximum records for one company and depot whose bins start with a prefix,
 * lets the user edit or delete one, and works out the next bin suffix. onCreate reads its settings
 * from the intent extras and starts LoadDetails. The LoadDetails background thread queries the
 * bins through WebService, rebuilds ProductBins and mNextSuffix, then calls ListThread, which
 * builds the adapter on the UI thread. A row click stores the chosen record in the shared
 * ProductBin field and then either opens DialogProductBinAmend or asks to confirm a delete.
 * UpdateRecord and DeleteRecord each send the change on a new thread and then call LoadDetails, so
 * the list reloads after every change.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StockProductBinList extends Activity implements View.OnClickListener {

	private String mURL;												//URL of the Web Service.
	private String mDSN;												//The DSN to use.
	private Integer mCompany;
	private String mDepot;

	private Integer mUser;												//User number of the currently logged in user

	private Context mContext;
	private Database db;
	private boolean SystemLogging;
	/**
	 * True while a delete or a load is running; onClick ignores delete taps while it is set, and
	 * the load's finally block clears it.
	 */
	boolean mLoading = false;

	/**
	 * Bin codes are split into a prefix of mPrefixLength characters and a suffix of mSuffixLength
	 * characters; mNextSuffix is the padded suffix that the last load worked out, and mIncrement
	 * is added to the highest suffix found.
	 */
	private int mPrefixLength;
	private int mSuffixLength;
	private String mPrefix;
	private String mNextSuffix;
	private int mIncrement;
	private TextView txtPrefix;
	/**
	 * Bin type names used as the spinner options in the edit dialog; a record's type is matched by
	 * name against this list.
	 */
	private List<String> list1 = new ArrayList<String>();

	private SparseArray<String> BinTypes = new SparseArray<String>();
	private StructStock stockPart;
	private ArrayList<StructProductBin> ProductBins;
	/**
	 * The record picked by the latest row click or saved by the dialog; the Update and Delete
	 * runnables read it, so it must be set before either one starts.
	 */
	StructProductBin ProductBin;

	public StructProductBin productBin;
	private ProductBinItemAdapter aa;

	ProgressBar progressBar1;
	/**
	 * The current load or delete thread; it is passed to Common.InterruptThread before it is
	 * replaced.
	 */
	Thread t;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_bin_list);
		
		// Show the Up button in the action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
	    Bundle extras = getIntent().getExtras(); 
	    if(extras != null){
	    	mCompany = extras.getInt("mCompany");
	    	mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mUser = Common.getUsernum();
			  
			// Defaults apply when an extra is absent: an empty prefix, lengths of 4 and an
			// increment of 10.
			mPrefix = extras.getString("mPrefix", "");
			mPrefixLength = extras.getInt("mPrefixLength", 4);
			mSuffixLength = extras.getInt("mSuffixLength", 4);
			list1 = extras.getStringArrayList("list1");
			mIncrement = extras.getInt("increment", 10);
	    }

	    
		db = new Database(this);
		txtPrefix=(TextView) findViewById(R.id.txt_prefix);

		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging = mSharedPreferences.getBoolean("system_logging", false);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

		stockPart = new StructStock();
		// The prefix must be in this view before LoadDetails runs, because the query builds its
		// LIKE filter from the view's text.
		txtPrefix.setText(mPrefix);
		LoadDetails();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.closeDB();
		}
	}

	
	@Override
	public void onClick(View v) {
		// Both views carry their row position as a tag, which is used as an index into the current
		// adapter aa.
		switch (v.getId()) {
			case R.id.image_delete:
				// A delete tap during a load is dropped without a message.
				if(!mLoading){
		   	    	Integer pos = (Integer)v.getTag(); 
					ProductBin = aa.getItem(pos);
					
					AlertDialog.Builder mess = new AlertDialog.Builder(this);
		            mess.setTitle("Delete");
		            mess.setMessage("Are you sure you want to delete this record?");
				    mess.setCancelable(false);
				    mess.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				       public void onClick(DialogInterface dialog, int id) {
				    	   // The flag is set before the thread starts, so no second delete can
				    	   // begin until the reload that follows it clears the flag.
				    	   mLoading = true;
							DeleteRecord();
				        	dialog.cancel();
				       }
				    });
				    mess.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		                }
		            });
		            mess.show();
		            mess = null;
		       }
				break;
			case R.id.layout_product_bin:
		   	    Integer pos = (Integer)v.getTag(); 
				ProductBin = aa.getItem(pos);
				// An edit can be opened even while a load is running.
				showAmend();
				
				break;
		}
	 }
	private void showAmend(){
	    // The dialog gets the suffix from the most recent load, which its save uses when the
	    // suffix field is left empty.
	    final DialogFragment newFragment = DialogProductBinAmend.newInstance(ProductBin, mPrefixLength, mSuffixLength, list1, mNextSuffix, mPrefix);
	    newFragment.show(getFragmentManager(), "dialog");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		  case android.R.id.home: 
			  this.finish();
			  return true;
	    }
		return super.onOptionsItemSelected(item);
	}

    /**
     * The static fields are shared by every instance and are refilled from the arguments each time
     * onCreateDialog runs.
     */
    public static class DialogProductBinAmend extends DialogFragment {
		
		static int PrefixLength;
		static int SuffixLength;
		static String NextSuffix;
		static String Prefix;
		static StructProductBin ProductBin;
		static List<String> list1 = new ArrayList<String>();

		Context mContext;
	    AlertDialog dialog;
	    TextView textDesc;
	    Spinner spinnerType;
	    EditText editSuffix;
	    EditText editSuffixAuto;
	    
	    Database db;
	    Thread t;
	    ProgressBar progressBar1;
	    
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mContext = ((Activity) activity);
		}
		
        /**
         * The values go into the arguments Bundle so that a recreated dialog can read them again;
         * listBin must be an ArrayList because it is cast before it is stored.
         */
        static DialogProductBinAmend newInstance(StructProductBin product_bin, int prefixLength, int suffixLength, List<String> listBin, String nextSuffix, String prefix) {
			DialogProductBinAmend f = new DialogProductBinAmend();

			
			Bundle args = new Bundle();
			args.putParcelable("ProductBin", product_bin);
			args.putInt("PrefixLength", prefixLength);
			args.putInt("SuffixLength", suffixLength);
			args.putStringArrayList("list1", (ArrayList<String>) listBin);
			args.putString("NextSuffix", nextSuffix);
			args.putString("Prefix", prefix);
			f.setArguments(args);
			return f;
    	}

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
			//Taken from the arguments, which a dialog restored in a new process still has
			ProductBin = getArguments().getParcelable("ProductBin");
			PrefixLength = getArguments().getInt("PrefixLength");
			SuffixLength = getArguments().getInt("SuffixLength");
			list1 = getArguments().getStringArrayList("list1");
			NextSuffix = getArguments().getString("NextSuffix");
			Prefix = getArguments().getString("Prefix");
	        
	        // mContext is set in onAttach, which runs before onCreateDialog, and must be the
	        // StockProductBinList activity because later casts rely on that.
	        final AlertDialog.Builder mAlert = new AlertDialog.Builder(mContext);
			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences((StockProductBinList)mContext);
	        
	    	LayoutInflater inflater = LayoutInflater.from(mContext);
	    	final View textEntryView = (View) inflater.inflate(R.layout.dialog_product_bin_amend, null);

	        mAlert.setTitle("Edit Record");
		    mAlert.setNegativeButton(
			        "Cancel",
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
		            }
	        });

		    mAlert.setPositiveButton(
		            "OK",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		        			// Saving only updates the record and hands it to the activity; the
		        			// network call and the list reload happen on the activity's threads.
		        			saveRecord();
		        			dialog.cancel();
		                }
		    });
		    mAlert.setView(textEntryView);
		    
            progressBar1 = (ProgressBar) textEntryView.findViewById(R.id.progressBar1);
		    editSuffix = (EditText) textEntryView.findViewById(R.id.edit_suffix);
		    spinnerType = (Spinner) textEntryView.findViewById(R.id.spinner_type);
		    textDesc = (TextView) textEntryView.findViewById(R.id.text_desc1);
		    editSuffixAuto = (EditText) textEntryView.findViewById(R.id.edit_suffix_auto);

		    db = new Database(mContext);
	        
	    
			return mAlert.create();
        }
    	
        
        @Override
        public void onStart() {
            super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point

            dialog = (AlertDialog)getDialog();

            // The spinner and description are filled only for an existing record, which has a
            // non-zero binminmax id.
            if(ProductBin.getBinMinMaxId()!=0){
            	showRecord();
		    }
        }

        
        private void showRecord() {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, list1); 
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
			spinnerType.setAdapter(adapter); 
        	
        	textDesc.setText(ProductBin.getPart() + "   "+ ProductBin.getDesc1());
    		spinnerType.setSelection(list1.indexOf(ProductBin.getBinType()));

        }
    	
        
        private void saveRecord(){
        	// An empty suffix is replaced by the computed next suffix; if that suffix was blanked
        	// because it overflowed, the length check below rejects it.
        	if(editSuffix.getText().toString().equals("")){
        		editSuffix.setText(NextSuffix);
        	}
        	// For example, with SuffixLength 4, "0040" is saved and "40" or "12345" shows the
        	// message and saves nothing.
        	if(editSuffix.getText().toString().length() != SuffixLength){
    			Toast.makeText(mContext, "Unable to save - suffix length must be " + SuffixLength, Toast.LENGTH_LONG).show();
    		}else{
			
    			// The full bin is the prefix plus the suffix, for example "A001" + "0040" gives
    			// "A0010040".
    			ProductBin.setBin(Prefix + editSuffix.getText().toString());
				ProductBin.setBinType(list1.get(spinnerType.getSelectedItemPosition()));
				
				((StockProductBinList)mContext).ProductBin = ProductBin;
				((StockProductBinList)mContext).UpdateRecord();
			}
        }
		
		
		@Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (db != null) { db.closeDB(); }
        }
	}
	
    /**
     * The thread is a local variable and is not stored in t, so a later LoadDetails or
     * DeleteRecord does not interrupt it.
     */
    public void UpdateRecord() {

    	Thread t = new Thread(null, (Runnable) Update, "Listen");
        t.start();

    }
	
    private Runnable Update = new Runnable() { 
	    public void run() {
	    	WebService ws;
			ws = new WebService();
			
			// The type name picked in the dialog is turned into its id before it is sent.
			ProductBin.setBinTypeId(StockProductBinMaintenance.getBinTypeId(ProductBin.getBinType()));
			// The record is sent only when checkStatus returns "0"; the list is reloaded whether
			// or not it was sent.
			if(ws.checkStatus(mURL, mDSN).equals("0")){
				ws.Binminmax(mURL, mDSN, mCompany, mDepot, ProductBin.getBin(), ProductBin.getStockId(), ProductBin.getBinTypeId(), ProductBin.getBinMinMaxId());										
			}
			LoadDetails();
		}
    };

	
    private void DeleteRecord() {

    	Common.InterruptThread(t);
        t = new Thread(null, Delete, "Listen");
        t.start(); // Starts the thread
    }
	
	
    private Runnable Delete = new Runnable() { // Create runnable for
												    // posting
	    public void run() {
	    	WebService ws;
			ws = new WebService();
			
			if(ws.checkStatus(mURL, mDSN).equals("0")){
				ws.BinminmaxDelete(mURL, mDSN, mCompany, mDepot, ProductBin.getBinMinMaxId());										
			}else{
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(StockProductBinList.this, "Unable to connect to Web Service", Toast.LENGTH_LONG).show();
					}
				});
			}
			// The list is reloaded after either branch, and that reload clears mLoading.
			LoadDetails();
		}
    };

	
	private void LoadDetails() {
		Common.InterruptThread(t);
        t = new Thread(null, loadDetails, "LoadDetails");
        t.start();
	}
	
    private Runnable loadDetails = new Runnable() { // Create runnable for posting
	    public void run() {
	        try {
		    	mLoading = true;
		        runOnUiThread(new Runnable() {
                    public void run() {
                    	progressBar1.setVisibility(View.VISIBLE);
                	}
	            });
			    
			    // A new list replaces the old one, and LoadList later builds its adapter from this
			    // reference.
			    ProductBins = new ArrayList<StructProductBin>();

			    /*
				* Load bin minimum/maximum records
				*/
				NodeList nl;
				String sql;
				// This stays 0 when no rows match, so the next suffix is just mIncrement, for
				// example "0010".
				int nextSuffix = 0;
				// Only bins whose total length equals prefix plus suffix length are selected, so
				// every suffix has the same length.
				int l = mPrefixLength + mSuffixLength;
				
				// The suffix is the text after the first mPrefixLength characters; because the
				// suffixes have equal length, sorting them as text matches numeric order when they
				// are all digits, so the last row holds the highest suffix.
				sql = "SELECT binminmax.binminmaxid,bins.binsid,bins.bin,stock.stockid,stock.part,stock.desc1,bins.bintypeid,bintype.name"
						+ " ,SUBSTR(bins.bin," + (mPrefixLength+1)+ ",LENGTH(bins.bin)) AS suffix"
						+ " FROM bins"
						+ " INNER JOIN binminmax USING (binsid)"
						+ " INNER JOIN stock USING (stockid)"
						+ " INNER JOIN bintype ON bins.bintypeid = bintype.bintypeid"
						+ " WHERE bins.company=" + String.valueOf(mCompany) 
						+ " AND bins.depot=" + Common.DBStr(mDepot) 
						+ " AND LENGTH(bins.bin)=" + l
						+ " AND bins.bin LIKE " + Common.DBStr(txtPrefix.getText().toString() + "%") 
						+ " ORDER BY SUBSTR(bins.bin," + (mPrefixLength+1)+ ",LENGTH(bins.bin));";
				WebService ws = new WebService();
				if(ws.checkStatus(mURL, mDSN).equals("0")){
					nl = ws.runSQL(mURL, mDSN, sql); 
					if(nl!=null){
						if(nl.getLength()!=0){
						    for (int i=0; i<nl.getLength(); i++) {
						        Node n = nl.item(i);
						        if (n.getNodeType() == Node.ELEMENT_NODE) {
						            Element el = (Element)n;
						    
						            productBin = new StructProductBin();
						    		// A non-numeric id field throws here; the exception leaves the
						    		// loop, and the finally block still clears mLoading and shows
						    		// whatever rows were added.
						    		productBin.setBinMinMaxId(Integer.parseInt(ws.GetNode(el,"binminmaxid")));
						    		productBin.setStockId(Integer.parseInt(ws.GetNode(el,"stockid")));
						    		productBin.setPart(ws.GetNode(el,"part"));
						    		productBin.setDesc1(ws.GetNode(el,"desc1"));
						    		productBin.setBin(ws.GetNode(el,"bin"));
						    		productBin.setBinTypeId(Integer.parseInt(ws.GetNode(el,"bintypeid")));
						    		productBin.setBinsId(Integer.parseInt(ws.GetNode(el,"binsid")));
						    		productBin.setBinType(ws.GetNode(el,"name"));
						    		ProductBins.add(productBin);
						    		try{
						    			// Each row overwrites the value, so after the loop it
						    			// holds the last row's suffix; a non-numeric suffix is
						    			// logged and the previous value is kept.
						    			nextSuffix = Integer.parseInt(ws.GetNode(el,"suffix"));
						    		}catch(Exception ex){
						    		    Common.WriteLog(ex, null);
						    		}
						    		
						            }
						        }
						}
					}	
				}
				// For example, a highest suffix of 30 with increment 10 gives 40, which is
				// left-padded with zeros to "0040" for a suffix length of 4.
				nextSuffix = nextSuffix + mIncrement;
				int nSuffix = String.valueOf(nextSuffix).length();
				String s = "";
				String sSuffix = String.valueOf(nextSuffix);
				if(nSuffix < mSuffixLength){
					for(int i=0;i<(mSuffixLength-String.valueOf(nextSuffix).length());i++){
						s = "0"+s;
					}
					s = s + String.valueOf(nextSuffix);
				}else{
					// A result longer than the suffix length, such as 9995 + 10 = 10005 for length
					// 4, becomes an empty string.
					if(sSuffix.length()>mSuffixLength) s="";
					else{
						s = sSuffix;
					}
				}
				
				mNextSuffix=s;
	            
	            runOnUiThread(new Runnable() {
                    public void run() {
                    	progressBar1.setVisibility(View.INVISIBLE);
                	}
	            });
	       
	        } finally {
	        	// This runs even when the query fails, so the flag is always cleared and the list
	        	// is always rebuilt.
	        	mLoading = false;
	        	ListThread();
	        }
	    }
    };
    
    
	private void ListThread() {
		Thread t = new Thread(null, LoadList, "Listen");
	    t.start();
	}
    
    
	private Runnable LoadList = new Runnable() { // Create runnable for posting
		public void run() {
	        runOnUiThread(new Runnable() {
                public void run() {
                	progressBar1.setVisibility(View.VISIBLE);
            	}
	        });
	        // ProductBins is null only if no load has reached the point where the list is created.
	        if (ProductBins != null) {
	        	runOnUiThread(new Runnable() {
	        		public void run() {
	        			LoadList();
		        	}
	        	});
	        }
            runOnUiThread(new Runnable() {
                public void run() {
                	progressBar1.setVisibility(View.INVISIBLE);
            	}
	        });
	    }
	};
    
	
	private void LoadList() {

    	// A new adapter is built on each reload; this activity is passed as the
    	// View.OnClickListener that handles row and delete clicks.
    	aa = new ProductBinItemAdapter(this, R.layout.listview_product_bin_row, ProductBins, mSuffixLength, mPrefixLength, this);
    	
    	ListView listView = (ListView) findViewById(R.id.listview_product_bins);
    	listView.setEmptyView(findViewById(R.id.empty_list_item));
    	listView.setAdapter(aa);

	}
	
	public String getURL(){
		return mURL;
	}
	
	public String getDSN(){
		return mDSN;
	}
	
	public int getCompany(){
		return mCompany;
	}

	public String getDepot(){
		return mDepot;
	}
}
