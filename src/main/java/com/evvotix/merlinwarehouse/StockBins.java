/*
 * Shows the bin min/max stock levels held for one stock part in a list, and lets the user add,
 * amend or delete them. The fragment takes its rows, the part and the web service URL and DSN from
 * its arguments. Tapping a row opens a popup menu. The add button or the edit item opens the
 * nested DialogMinMaxLevels, with this fragment as target and request code 1. The dialog checks a
 * bin against the server, then hands a new row back through mNewBinminmax and onActivityResult,
 * after which the fragment writes it with a SQL function call and reloads the list. Server calls
 * run on worker threads kept in workerThread, and screen updates return through runOnUi.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StockBins extends Fragment 
{
	private ListView list;
	private StockBinsListItemAdapter binListAdapter;
	private ImageButton btnAddBinminmax;
	
	/**
	 * Rows shown by the list. getBinminmax clears and refills this same object before
	 * notifyDataSetChanged, so the adapter built on it sees the new rows.
	 */
	private ArrayList<StructBinMinMax> PartBinminmax;
	/**
	 * Row last tapped, which the delete item reads. getBinminmax also assigns each parsed row
	 * here, so after a reload it holds the last row read.
	 */
	private StructBinMinMax Binminmax;
	private View rootView;

	private StructStock stockPart;
	private String mURL;
	private String mDSN;
	private int mStockCompany;
	private String mStockDepot;
	
	ProgressBar progressBar1;
	/**
	 * Single slot for the background job: each starter interrupts the thread held here before
	 * replacing it.
	 */
	Thread workerThread;
	/**
	 * Set by the dialog's OK handler in add mode. It is read by onActivityResult and addBinminmax,
	 * and cleared on cancel, before each new add and after the insert.
	 */
	public StructBinMinMax mNewBinminmax; 
	
	private Database db;
	Context mContext;
	/**
	 * False until onCreateView reads the feature flag from the local database.
	 */
	private boolean mUniqueLiveBin = false;
	
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mContext = activity;
    }
    
	public StockBins()
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.fragment_stock_bins, container, false);
		
		// The arguments bundle must hold the bins list, URL, DSN and part. Company falls back to 1
		// and depot to an empty string.
		Bundle bundle = this.getArguments();
		PartBinminmax = bundle.getParcelableArrayList("bins");
		mURL = bundle.getString("URL");
		mDSN = bundle.getString("DSN");
		mStockCompany = bundle.getInt("mStockCompany", 1);
		mStockDepot = bundle.getString("mStockDepot", "");
		
		stockPart = bundle.getParcelable("part");
		final FragmentManager fm = getFragmentManager();
				
		list = (ListView)rootView.findViewById(R.id.listView1);
        
		binListAdapter = new StockBinsListItemAdapter(mContext, R.layout.listview_stock_bin_row, PartBinminmax);

		list.setEmptyView(rootView.findViewById(R.id.empty_list_item));
		
		// Kept final so the anonymous listeners can pass this fragment as the dialog's target.
		final Fragment f = this;
	    
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    	public void onItemClick(AdapterView<?> a, View v, final int i, long id) 
	    	{		    		
	    		// The tapped row is stored before the menu opens, because the delete item reads
	    		// Binminmax rather than the position.
	    		Binminmax = PartBinminmax.get(i);
	    		showMenu(v, i, f, fm);      		
		    }
		});

		list.setAdapter(binListAdapter); 				
		
		progressBar1 = (ProgressBar)rootView.findViewById(R.id.progressBar1);		
		btnAddBinminmax = (ImageButton)rootView.findViewById(R.id.image_add);
		
		btnAddBinminmax.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View view) 
		    { 
		    	// Clears any earlier pending row, so onActivityResult only inserts what this
		    	// dialog produces.
		    	mNewBinminmax = null;

		    	// The new row starts with only the part's stock id; the dialog fills in the bin,
		    	// its ids and the levels.
		    	StructBinMinMax testMinMax = new StructBinMinMax();
		    	testMinMax.setStockid(stockPart.getStockid());
				
		    	boolean liveExists = false;
		    	// When one live bin per part is enforced, any current row with live flag 0 counts
		    	// as live, and the dialog then refuses a second such bin.
		    	if (mUniqueLiveBin)
		    	{
			    	for (int i = 0; i < PartBinminmax.size(); i++) 
			    	{
			    		if (PartBinminmax.get(i).getLiveFlag() == 0)
			    		{
			    			liveExists = true;
			    		}
			    	} 
		    	}
			    // AddNew is true here, so the dialog shows the bin field and requires it to be
			    // validated before OK.
			    DialogMinMaxLevels dialog = DialogMinMaxLevels.newInstance(testMinMax, mURL, mDSN, true, liveExists, mStockCompany, mStockDepot);
				dialog.setTargetFragment(f, 1);
				dialog.setCancelable(false);
				dialog.show(fm, "dialog");
		    }
		});
		
		// Set after the listeners are registered; they only read it when the user taps.
		db = new Database(mContext);
		// feature 183: only one live bin per part
		mUniqueLiveBin = db.isFeatureActive(mStockCompany, 183);

		return rootView;
	}

	/**
	 * Popup menu for row i. The fragment and manager are passed in so the edit dialog can target
	 * this fragment.
	 */
	public void showMenu(View v, final int i, final Fragment f, final FragmentManager fm) 
	{
	    PopupMenu popup = new PopupMenu(mContext, v);
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
	    {		        
	        public boolean onMenuItemClick(MenuItem item) 
	        {     
	        	switch (item.getItemId()) 
	            {
		            case R.id.menu_edit_binminmax:	
		            	// Edit mode passes the list's own row object, so the dialog changes that
		            	// row in place and hides the bin field.
		            	DialogMinMaxLevels dialog = DialogMinMaxLevels.newInstance(PartBinminmax.get(i), mURL, mDSN, false, true, mStockCompany, mStockDepot);
		    			dialog.setTargetFragment(f, 1);
		    			dialog.setCancelable(false);
		    			dialog.show(fm, "dialog");    	
		            	return true;
	
		            case R.id.menu_delete_binminmax:	
		            	// With one live bin per part, the row whose bin equals the part's own bin
		            	// cannot be deleted.
		            	if (mUniqueLiveBin && Binminmax.getBin().equals(stockPart.getBin()))
	    				{
	    					Toast.makeText(mContext, "Cannot delete the primary bin", Toast.LENGTH_LONG).show();
	    				}
	    				else
	    				{
	    					DeleteBinminmax();
	    				}
		            	return true;
		            	
		            default:
		            	return false;
	            }
	        }
	    });

	    popup.inflate(R.menu.activity_stock_bins);
	    popup.show();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Request code 1 is the one given to every DialogMinMaxLevels shown from this fragment.
    	if (requestCode == 1)
    	{
            if(resultCode == Activity.RESULT_OK)
            {
            	// A pending row with a bin comes from add mode and is inserted. Edit mode leaves
            	// mNewBinminmax null and has already changed the row in place, so the list is only
            	// redrawn.
            	if ((mNewBinminmax != null) && !mNewBinminmax.getBin().equals(""))
            	{
	            	AddBinminmax(); 
            	}
            	else
            	{
            		binListAdapter.notifyDataSetChanged();
            	}
            }
            else if (resultCode == Activity.RESULT_CANCELED) 
            {
            	mNewBinminmax = null;
            }
    	}
    }
	
	private void DeleteBinminmax()
	{
		// Each starter interrupts the previous job through Common.InterruptThread and starts a
		// fresh named thread; the older thread is only interrupted, not waited for.
		Common.InterruptThread(workerThread);
		workerThread = new Thread(null, deleteBinminmax, "deleteBinminmax");
		workerThread.start();
	}
	
	private void AddBinminmax()
	{
		Common.InterruptThread(workerThread);
		workerThread = new Thread(null, addBinminmax, "addBinminmax");
		workerThread.start();
	}
	
	private void GetBinminmax()
	{
		Common.InterruptThread(workerThread);
		workerThread = new Thread(null, getBinminmax, "getBinminmax");
		workerThread.start();
	}
	
	// Runs r on the UI thread of the fragment's activity, or not at all once the fragment is detached
	private static void runOnUi(Fragment fragment, Runnable r)
	{
		Activity activity = fragment.getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(r);
		}
	}
	
	private Runnable deleteBinminmax = new Runnable() 
	{
		public void run() 
		{
			runOnUi(StockBins.this, new Runnable() 
			{
	    		   public void run() 
	    		   {
		    	   		progressBar1.setVisibility(View.VISIBLE);
	    		   }
	    	});

			WebService ws = new WebService();	
			
			// Calls the server delete function with the user number, company, depot and the id of
			// the row last tapped. The values are formatted by Common.DBInt and DBStr.
			String sql = "SELECT fn_binminmaxdelete(" +
    					Common.DBInt(Common.getUsernum()) + "," +
    					Common.DBInt(mStockCompany) + "," +
    					Common.DBStr(mStockDepot) + "," +
	    				Common.DBInt(Binminmax.getBinminmaxid()) +
	    				");";
			

			// The delete runs only when checkStatus returns "0". Otherwise it is skipped, but the
			// list is still reloaded.
			if (ws.checkStatus(mURL, mDSN).equals("0"))
			{
				ws.runSQL(mURL, mDSN, sql);
			}

			runOnUi(StockBins.this, new Runnable() 
			{
	    		   public void run() 
	    		   {
	    			   progressBar1.setVisibility(View.INVISIBLE);
	    			   
				       // The reload starts from the UI thread after the spinner is hidden, so the
				       // list shows the server state after the delete.
				       GetBinminmax();			   	       
	    		   }
	    	});
		}
	};
		
	
	private Runnable addBinminmax = new Runnable() 
	{
		public void run() 
		{
			runOnUi(StockBins.this, new Runnable() 
			{
	    		   public void run() 
	    		   {
		    	   		progressBar1.setVisibility(View.VISIBLE);
	    		   }
	    	});

			WebService ws = new WebService();	
				
			// Passes the pending row's id, stock id and bin id, then min and max as plain numbers
			// appended to the SQL text.
			String sql = "SELECT fn_binminmax(" +
					Common.DBInt(Common.getUsernum()) + "," +
					Common.DBInt(mStockCompany) + "," +
					Common.DBStr(mStockDepot) + "," +
        			Common.DBInt(mNewBinminmax.getBinminmaxid()) + "," +  
        			Common.DBInt(mNewBinminmax.getStockid()) + "," +  
        			Common.DBInt(mNewBinminmax.getBinsid()) + "," +  
        			mNewBinminmax.getMinStock() + "," +
        			mNewBinminmax.getMaxStock() +					 
        			");";
			
			if (ws.checkStatus(mURL, mDSN).equals("0"))
			{
				ws.runSQL(mURL, mDSN, sql);
			}
			
			runOnUi(StockBins.this, new Runnable() 
			{
	    		   public void run() 
	    		   {
	    			   progressBar1.setVisibility(View.INVISIBLE);
	    			   
				       GetBinminmax();			   	       
	    		   }
	    	});
			
			// Cleared on the worker thread after the reload is posted. The posted reload does not
			// read it.
			mNewBinminmax = null;
		}
	};
	
	private Runnable getBinminmax = new Runnable() 
	{
		public void run() 
		{
			runOnUi(StockBins.this, new Runnable() 
			{
	    		   public void run() 
	    		   {
		    	   		progressBar1.setVisibility(View.VISIBLE);
	    		   }
	    	});			
			
			WebService ws = new WebService();		
			
			final ArrayList<StructBinMinMax> newBins = new ArrayList<StructBinMinMax>();
			
			// Left joins keep rows whose bin type is missing, and COALESCE turns that into an
			// empty name. Rows come back ordered by bin.
			String sql = "SELECT bins.bin,bins.binsid,COALESCE(bintype.name, '') AS name,binminmax.min_stock,binminmax.max_stock," +
				"binminmax.binminmaxid, bins.live_flag, binminmax.stockid  FROM binminmax " +
				"LEFT OUTER JOIN bins ON binminmax.binsid = bins.binsid  " +
				"LEFT OUTER JOIN bintype ON bins.bintypeid = bintype.bintypeid " +
				"WHERE binminmax.stockid = " +
				stockPart.getStockid() + 
				" ORDER BY bins.bin";
			
			if (ws.checkStatus(mURL, mDSN).equals("0"))
			{
				NodeList nl = ws.runSQL(mURL, mDSN, sql);

				if (nl.getLength() != 0)
				{
					Element e;
					Node n;
					
					for (int i=0; i<nl.getLength();i++) 
					{
						n = nl.item(i);
						
						if (n.getNodeType() == Node.ELEMENT_NODE) 
						{
							e = (Element) n;
							
							// Each row gets a new object, so rows already added to newBins are not
							// changed by later ones.
							Binminmax = new StructBinMinMax();			
							
							Binminmax.setBinminmaxid(Integer.parseInt(ws.GetNode(e,"binminmaxid")));
							Binminmax.setStockid(Integer.parseInt(ws.GetNode(e,"stockid")));
							Binminmax.setBinsid(Integer.parseInt(ws.GetNode(e,"binsid")));
							Binminmax.setBin(ws.GetNode(e,"bin"));
							Binminmax.setMinStock(Common.ToDouble(ws.GetNode(e,"min_stock")));
							Binminmax.setMaxStock(Common.ToDouble(ws.GetNode(e,"max_stock")));
							Binminmax.setLiveFlag(Integer.parseInt(ws.GetNode(e,"live_flag")));
							Binminmax.setBinType(ws.GetNode(e,"name"));
							
							newBins.add(Binminmax);
						}
					}	
				}
			}
			
			// If the status check fails, newBins is empty, so the list is emptied on screen and
			// the empty view appears.
			runOnUi(StockBins.this, new Runnable() 
			{
	    		   public void run() 
	    		   {
			    	   PartBinminmax.clear();
			    	   PartBinminmax.addAll(newBins);
			    	   binListAdapter.notifyDataSetChanged();			    	   
			    	   progressBar1.setVisibility(View.INVISIBLE);
	    		   }
	    	});
		}
	};	
	
	/**
	 * Dialog that adds or amends one bin min/max row. Its inputs sit in static fields set by
	 * newInstance, not in the arguments, so they always belong to the latest newInstance call.
	 */
	public static class DialogMinMaxLevels extends DialogFragment 
	{
		static StructBinMinMax Binminmax;
    	static String mURL;
    	static String mDSN;
    	
    	static int j;
    	static boolean mAddNew;
    	static boolean mLiveExists;
    	
    	static int mStockCompany;
    	static String mStockDepot;
    	
		EditText editMin;
		EditText editMax;
		EditText editBin;
				
		LinearLayout layoutBin;
		LinearLayout layoutBinType;
		TextView txtBinType;
		ProgressBar progressBar1;
		AlertDialog dialog;
		DialogInterface.OnClickListener okListener;
		ImageButton btnScan;
		
		Context mContext;
		Thread workerThread;
		
		Database db;
		
		/**
		 * Defaults only; onCreateDialog overwrites both from the shared preferences.
		 */
		private boolean HideScanButton = true;
		private boolean mUseFrontCamera = false;
		/**
		 * True while a validation is pending. It stops the key listener, the focus listener and OK
		 * from starting a second one.
		 */
		private boolean validatingBin = false;
		/**
		 * Set by the validation thread while it runs. While it is set, Enter or Tab only clears
		 * BinValidated.
		 */
		boolean mLoading = false;
		/**
		 * True only after the server accepted the typed bin. Any other key in the bin field resets
		 * it.
		 */
		private boolean BinValidated = false;
		
        @Override
	    public void onAttach(Context activity) {
	        super.onAttach(activity);
	        mContext = activity;
	    }
		
		/**
		 * Every input goes into static fields, so showing a second dialog replaces the first
		 * dialog's row and flags. The arguments bundle is left empty.
		 */
		static DialogMinMaxLevels newInstance(StructBinMinMax binminmax, String URL, String DSN, boolean AddNew, boolean liveExists, int mStockCompany, String mStockDepot) 
		{
			DialogMinMaxLevels f = new DialogMinMaxLevels();
			Binminmax = binminmax;
			mURL = URL;
			mDSN = DSN;
			mAddNew = AddNew;
			mLiveExists = liveExists;
			DialogMinMaxLevels.mStockCompany = mStockCompany;
			DialogMinMaxLevels.mStockDepot = mStockDepot;
			
			Bundle args = new Bundle();
			f.setArguments(args);

			return f;
		}
	 
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			HideScanButton = sharedPrefs.getBoolean("scan_button_hidden", true);
			mUseFrontCamera = sharedPrefs.getBoolean("front_camera", false);
			
			LayoutInflater inflater = LayoutInflater.from(mContext);
			final View view = inflater.inflate(R.layout.dialog_bin_levels, null);
			
			if (mAddNew)
			{
				builder.setTitle("Add Bin Min/Max");
			}
			else
			{
				builder.setTitle("Amend " + Binminmax.getBin());
			}
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog,int which) 
				{
					dialog.cancel();
				}
			});			
			
			// onStart replaces the OK button's own click handling, so the dialog stays open when a
			// check fails. It calls this listener itself only after the checks pass.
			builder.setPositiveButton("OK", okListener = new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// For example, min 10 and max 5 gives the toast, and nothing is saved or
					// returned.
					if (Common.ToDouble(editMax.getText().toString()) < Common.ToDouble(editMin.getText().toString()))
					{
						Toast.makeText(mContext, "Max stock cannot be lower than min stock ", Toast.LENGTH_LONG).show();
					}					
					else
					{					
						// Add mode: the levels go into the shared row, which is handed to the
						// target fragment, and that fragment inserts it from its onActivityResult.
						if (mAddNew == true)
						{
							Binminmax.setMinStock(Common.ToDouble(editMin.getText().toString()));
							Binminmax.setMaxStock(Common.ToDouble(editMax.getText().toString()));
							
							((StockBins) getTargetFragment()).mNewBinminmax =Binminmax;
							
							// The target's onActivityResult is called directly. The intent passed
							// is the activity's own, which StockBins does not read.
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, ((Activity)mContext).getIntent());
							dialog.cancel();
						}
						else
						{
							// saveRecord starts the server update on a thread and returns at once,
							// so the target redraws the in-memory change before the update
							// finishes.
							saveRecord();
		
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, ((Activity)mContext).getIntent());
							dialog.cancel();
						}
					}
				}
			});

			builder.setView(view);
			
			db = new Database(mContext);
			
			progressBar1 = (ProgressBar)view.findViewById(R.id.progressBar1);		
			editMin = (EditText)view.findViewById(R.id.edit_min_stock);	
			editMax = (EditText)view.findViewById(R.id.edit_max_stock);	
			editBin = (EditText)view.findViewById(R.id.edit_bin);	
			layoutBin = (LinearLayout)view.findViewById(R.id.layout_bin);	
			txtBinType = (TextView)view.findViewById(R.id.txt_bin_type);	
			layoutBinType = (LinearLayout)view.findViewById(R.id.layout_bin_type);	
			btnScan = (ImageButton)view.findViewById(R.id.image_scan);
			
			if (HideScanButton)
			{
				btnScan.setVisibility(View.GONE);
			}
			else
			{
				btnScan.setVisibility(View.VISIBLE);	
			}
			
			// Only add mode shows the bin field. Amending keeps the row's existing bin.
			if (mAddNew)
			{
				layoutBin.setVisibility(View.VISIBLE);
				// bin type is only shown for company serial 1290
				if (db.getCompanySerial(mStockCompany) == 1290)
				{
					layoutBinType.setVisibility(View.VISIBLE);
				}
				else
				{
					layoutBinType.setVisibility(View.GONE);
				}
			}
			else
			{
				layoutBin.setVisibility(View.GONE);
				layoutBinType.setVisibility(View.GONE);
			}
			
			// Enter or Tab starts validation unless one is already pending. Returning false lets
			// every key still reach the field.
			editBin.setOnKeyListener(new View.OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_TAB:
							if (mLoading)
							{
								BinValidated = false;
							}
							else
							{
								if (validatingBin)
									return false;
	
								validatingBin = true;
								
								ValidateBin();
							}
							break;
						default:
							// Any other key means the text changed, so the bin must be validated
							// again.
							BinValidated = false;
							break;
						}
					}
					return false;
				}
			});
			
			editBin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) 
				{
					// Leaving the bin field in add mode validates it, unless it is already
					// validated or a validation is pending.
					if ((hasFocus == false) && mAddNew && (BinValidated == false))
					{
						if (validatingBin)
							return;

						validatingBin = true;
						
						ValidateBin();
					}
				}
			});			
				
			btnScan.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					Scan(v);
				}
			});
			
			return builder.create();
		}
	
		@Override
	    public void onStart() 
		{
	        super.onStart();
	 
	        dialog = (AlertDialog) getDialog();
	        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick(View v)
	        	{
	        		if (Common.ToDouble(editMax.getText().toString()) < Common.ToDouble(editMin.getText().toString()))
	        		{
	        			Toast.makeText(mContext, "Max stock cannot be lower than min stock ", Toast.LENGTH_LONG).show();
	        		}
	        		else if (mAddNew && (validatingBin || !BinValidated || !editBin.getText().toString().toUpperCase().equals(Binminmax.getBin())))
	        		{
	        			Toast.makeText(mContext, "Bin not validated", Toast.LENGTH_LONG).show();
	        			if (!validatingBin)
	        			{
	        				validatingBin = true;
	        				ValidateBin();
	        			}
	        		}
	        		else
	        		{
	        			okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	        		}
	        	}
	        });
	 
	        // Runs on every start, so the fields are refilled from the row each time the dialog
	        // starts.
	        showRecord();			        
	    }	

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (db != null) db.closeDB();
		}
		
		public void Scan(View v)
		{
			try
			{
				// You can choose from this list of formats to scan
				// QR_CODE_MODE, PRODUCT_MODE, ONE_D_MODE, 
				// ITF, DATA_MATRIX, CODABAR

				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.setPackage("com.google.zxing.client.android");
				intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
				intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE");
				if (mUseFrontCamera)
				{
					intent.putExtra("SCAN_CAMERA_ID", 1);
				}
				
				startActivityForResult(intent, 50); 
			}
			catch (Exception e)
			{
				Toast.makeText(mContext, "Barcode scanner not installed", Toast.LENGTH_LONG).show();
			}	
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) 
		{
			// Only the scan result, code 50, is handled. The scanned text is upper-cased and
			// validated at once.
			if (resultCode == Activity.RESULT_OK)
			{
				String contents = intent.getStringExtra("SCAN_RESULT");
				if (requestCode == 50)
				{		
					editBin.setText(contents.toUpperCase());
					validatingBin = true;					
					ValidateBin();								
				}
			}
		}
		
		private void showRecord()
		{
			editBin.setText(Binminmax.getBin());
			txtBinType.setText(Binminmax.getBinType());
			// Add mode leaves the levels empty and focuses the bin. Edit mode shows the current
			// levels and focuses min.
			if (mAddNew)
			{
				editMin.setText("");
				editMax.setText("");
				editBin.requestFocus();
			}
			else
			{
				editMin.setText(Binminmax.getMinStock().toString());
				editMax.setText(Binminmax.getMaxStock().toString());
				editMin.requestFocus();
			}
		}
		
	    private void saveRecord()
	    {
			// Writes into the shared row object, which in edit mode is the fragment's own list
			// row.
			Binminmax.setMinStock(Common.ToDouble(editMin.getText().toString()));
			Binminmax.setMaxStock(Common.ToDouble(editMax.getText().toString()));
	    	
			updateBinminmax();
	    }
	    
	    private void updateBinminmax() 
	    {
	    	Common.InterruptThread(workerThread);
	    	workerThread = new Thread(null, updateBinminmax, "updateBinminmax");
	    	workerThread.start();
		}
	
	    private Runnable updateBinminmax = new Runnable() 
	    {
	    	public void run() 
	    	{
	    		WebService ws = new WebService();

	    		// The update is sent only when checkStatus returns "0". Its result is not shown.
	    		if (ws.checkStatus(mURL, mDSN).equals("0"))
	    		{
	    			ws.updateBinminmax(mURL, mDSN, Binminmax);  
	    		}
	    	}
	    };
	    
		private void ValidateBin()
		{
			Common.InterruptThread(workerThread);
			workerThread = new Thread(null, validateBin, "validateBin");
			workerThread.start();
		}
		
		private Runnable validateBin = new Runnable() 
		{
			public void run() 
			{
				// Set from the worker thread before the fields are disabled, so Enter or Tab
				// cannot start another validation meanwhile.
				mLoading = true;

				runOnUi(DialogMinMaxLevels.this, new Runnable() 
				{
		    		   public void run() 
		    		   {
		    			   editMin.setEnabled(false);
		    			   editMax.setEnabled(false);
		    			   progressBar1.setVisibility(View.VISIBLE);
		    		   }
		    	});

				// Cleared before the lookup, so a failed or skipped lookup leaves the bin
				// unvalidated.
				BinValidated = false;
				
				WebService ws = new WebService();	
				
				int binsid = 0;
				int liveFlag = 0;
				String bin = "";
				int validBin = 0; // 0 = invalid, 1 = second live bin not allowed, 2 = ok
				
				// The field is read from the worker thread. The lookup matches company, depot and
				// the upper-cased bin, and returns at most one row.
				bin = editBin.getText().toString().toUpperCase();				
				
				String sql = "SELECT bins.binsid, " +
						"bins.bin, " +
						"bins.live_flag, " +
						"COALESCE(bintype.name, '') AS bin_type " +
						"FROM bins " +
						"LEFT OUTER JOIN bintype ON bins.bintypeid = bintype.bintypeid " +
						"WHERE bins.company = " + Common.DBInt(mStockCompany) + " " +
						"AND bins.depot = " + Common.DBStr(mStockDepot) + " " +
						"AND bins.bin = " + Common.DBStr(bin) + " " +
						"LIMIT 1";
				
				if (ws.checkStatus(mURL, mDSN).equals("0"))
				{
					NodeList nl = ws.runSQL(mURL, mDSN, sql);
					
					if (nl.getLength() != 0)
					{
						Element e;
						Node n;
						
						for (int i=0; i<nl.getLength();i++) 
						{
							n = nl.item(i);
							
							if (n.getNodeType() == Node.ELEMENT_NODE) 
							{
								e = (Element) n;
								
								binsid = Common.ToInteger(ws.GetNode(e,"binsid"));
								liveFlag = Common.ToInteger(ws.GetNode(e,"live_flag"));
								String binType = ws.GetNode(e,"bin_type");
								
								// A positive binsid means the bin exists. If a live bin already
								// exists and this one has live flag 0, it gets code 1; otherwise
								// it gets code 2, and the bin, id, type and flag are copied into
								// the shared row.
								if (binsid > 0)
								{
									if (mLiveExists && (liveFlag == 0))
									{
										validBin = 1;
									}
									else
									{
										validBin = 2;
										
										BinValidated = true;
										Binminmax.setBin(bin);
										Binminmax.setBinsid(binsid);
										Binminmax.setBinType(binType);
										Binminmax.setLiveFlag(liveFlag);
									}

								}
							}
						}
					}
				}
							
				// Final copies for the UI runnable.
				final int _validBin = validBin;
				final String _bin = bin;
				runOnUi(DialogMinMaxLevels.this, new Runnable() 
				{
		    		   public void run() 
		    		   {
		    				editMin.setEnabled(true);
		    				editMax.setEnabled(true);
		    				progressBar1.setVisibility(View.INVISIBLE);
		    				
							// For example, typing b7 when no such bin exists gives code 0: an
							// Invalid bin toast, then the row and every field reset, including the
							// levels.
							if (_validBin == 2)
							{
								editBin.setText(_bin);
							    txtBinType.setText(Binminmax.getBinType());
								editMin.requestFocus();
							}
							else
							{
								if (_validBin == 1)
								{
									Toast.makeText(mContext, "Only one live bin is allowed", Toast.LENGTH_LONG).show();
								}
								else
								{
									Toast.makeText(mContext, "Invalid bin", Toast.LENGTH_LONG).show();										
								}								
								Binminmax.setBin("");
								Binminmax.setBinsid(0);
								Binminmax.setBinType("");
								Binminmax.setLiveFlag(0);	
								Binminmax.setMinStock(0.0);
								Binminmax.setMaxStock(0.0);
							
								editBin.setText("");
							    txtBinType.setText("");
								editMin.setText("");
								editMax.setText("");
								editBin.requestFocus();
								
								BinValidated = false;
							}
		    		   }
		    	});
				
				// Cleared right after the UI update is posted, so OK and the listeners can start
				// another validation.
				validatingBin = false;
				mLoading = false;
			}
		};
		
		@Override
	    public void onPause() 
		{
	        super.onPause();
		}
	}
}
