/*
 * Lets the user choose one or more of a supplier's open purchase orders for goods receipt, lock
 * them on the server and pass them to the receipt-line screen. On resume, a worker thread queries
 * the web service for the supplier's eligible orders and fills a checkable list. Typing or
 * scanning an order number ticks it if it is listed; otherwise a second query explains why it is
 * not. OK copies the ticked rows into SelectedOrders, re-checks their lock flags, sets flag_lock
 * and opens POPGrnLine, and a successful return clears the locks again. Photos are uploaded once
 * per ticked order, and their count is returned as this activity's result.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the state of one receipt session. Most of it arrives as intent extras and is passed on
 * unchanged to POPGrnLine.
 */
public class POPGRNSelectOrders extends Activity {
	private Database db;
	private StructProfile Profile;
	private String mURL;
	private String mDSN;
	private String mDocmanDSN;
	private boolean SystemLogging;
	private ListView orderList;
	private EditText editOrder;
	private Button okButton;
	private POPGRNSelectOrderListItemAdapter orderAdapter;
	private ProgressBar progressBar1;	
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private SimpleDateFormat sdtf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	/**
	 * True while the LoadList thread runs; the refresh menu item does nothing while it is set.
	 */
	private boolean isProcessing = false;
	/**
	 * Set by the find, lock and unlock threads while they run; the Enter/Tab key handler does not
	 * start a new search while it is true.
	 */
	boolean mLoading = false;
	/**
	 * Set by the scanner and camera results so that the onResume that follows does not rebuild the
	 * list and wipe the user's ticks.
	 */
	private boolean mNoRefresh = false;
	/**
	 * Batch reference from the extras; it prefixes photo file names, and when it is empty
	 * confirmComplete skips the missing-image check.
	 */
	private String mBatch = "";
	private String mSuppRef = "";
	private boolean mBinValidation = false;
	private String mBatchDate = "";
	private String mGRNDate = "";
	private String mMaxShelfLifeOptions = "";
	private String mDefaultBin = "";
	private String SupplierAccount = "";
	private String SupplierName = "";
	private int Serial = 0;
	private boolean HideScanButton = false;
	private boolean mUseFrontCamera = false;
  
	private int mCompany = 1;
	private String mDepot = "01";
	private int mUsernum = 0;
	private double mBuildVersion = 0;
	private int mStockCompany;
	private String mStockDepot;
	private int mBarcodeCompany;
	private String mBarcodeDepot;

	/**
	 * Rows backing the adapter, so an adapter position indexes this list directly. The LoadList
	 * thread replaces it with a new list rather than clearing it.
	 */
	private ArrayList<StructPophead> StructPophead = new ArrayList<StructPophead>();
	/**
	 * Ticked rows at the moment OK or the photo button was pressed. The lock thread removes orders
	 * it finds already locked; the unlock and photo-save threads iterate this list.
	 */
	private ArrayList<StructPophead> SelectedOrders = new ArrayList<StructPophead>();
	/**
	 * Adapter positions of the ticked rows; only its emptiness is tested before locking.
	 */
	private ArrayList<Integer> SelectedPopheads = new ArrayList<Integer>();
	/**
	 * Comma-separated, DBStr-quoted order numbers built by LockOrders and passed to POPGrnLine as
	 * the "orders" extra.
	 */
	private String purchaseorders = "";
	/**
	 * Comma-separated keyfields used in SQL IN lists and syslog calls; any order found already
	 * locked has its id replaced by 0.
	 */
	private String popheadids = "";

	private ArrayList<String> SelectedPurchaseOrders = new ArrayList<String>();

	/**
	 * workerThread is shared by the list, find, lock and photo-save jobs, so starting one hands
	 * the previous one to Common.InterruptThread. Unlocking uses its own thread.
	 */
	Thread workerThread, secondWorkerThread;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pop_grn_select_orders);

		// Opened here and closed in onDestroy.
		db = new Database(this);
    mCompany = Common.getCompany();
    mDepot = Common.getDepot();
    mUsernum = Common.getUsernum();
    mBuildVersion = Common.getBuildVersion();

    // Must run after mCompany and mDepot are read, because it falls back to them. Extras read
    // below overwrite the stock company and depot when a bundle is present.
    getStockCompanyDepot();

		// The profile supplies the web service URL and the DSNs used by every query in this
		// screen.
		Profile = db.getCurrentProfile();
    mURL = Profile.getURL();
    mDSN = Profile.getDSN();
    mDocmanDSN = Profile.getDocmanDSN();

    // Get features
    getFeatures();

    // Get settings file
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// These preferences control syslog calls, the scanner camera, docman photo upload and the
		// visibility of the scan button.
		SystemLogging = prefs.getBoolean("system_logging", false);
    mUseFrontCamera = prefs.getBoolean("front_camera", false);
		mGRNDocman = prefs.getBoolean("grn_docman", false);
		HideScanButton = prefs.getBoolean("scan_button_hidden", false);
		Button btnScan = (Button)findViewById(R.id.btn_scan);
		if (HideScanButton) {
			btnScan.setVisibility(View.GONE);
		} else {
			btnScan.setVisibility(View.VISIBLE);
		}

  	// Without extras, the defaults above remain. With extras, getInt returns 0 for a missing stock
  	// or barcode company.
  	Bundle b = getIntent().getExtras();
    if (b != null)
    {
    	mBatch = b.getString("mBatch");
    	mSuppRef = b.getString("mSuppRef");
      mStockCompany = b.getInt("stockcompany");
      mStockDepot = b.getString("stockdepot");
      mBarcodeCompany = b.getInt("barcodecompany");
      mBarcodeDepot = b.getString("barcodedepot");
      mBinValidation = b.getBoolean("binValidation", false);
      mBatchDate = b.getString("batchdate", "");
      mGRNDate = b.getString("grndate", "");
      mMaxShelfLifeOptions = b.getString("maxshelflifeoptions", "");
      mDefaultBin = b.getString("defaultbin", "");
    	SupplierAccount = b.getString("supplier", "");
    	SupplierName = b.getString("suppliername", "");
    	mAuditHeader = b.getString("auditheader", "");
    }
    
    orderList = (ListView) findViewById(R.id.list_pick_orders);
    progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
    editOrder = (EditText) findViewById(R.id.edit_order);
    editOrder.setSelectAllOnFocus(true);
    txtSupplier = (TextView) findViewById(R.id.txt_supplier);
    txtNoPhotos = (TextView) findViewById(R.id.txt_no_photos);
    imgPhoto = (ImageButton) findViewById(R.id.image_photo);
    
    // The photo controls appear when the image feature is active, or when the docman preference is
    // on and a docman DSN is set. For example, with the feature off, the preference on and an
    // empty DSN, they are hidden.
    if (!mRequireImage && (!mGRNDocman || mDocmanDSN.equals(""))) {
      txtNoPhotos.setVisibility(View.GONE);
      imgPhoto.setVisibility(View.GONE);
    } else {
      txtNoPhotos.setVisibility(View.VISIBLE);
      imgPhoto.setVisibility(View.VISIBLE);
      int count = AppImages.size();
      txtNoPhotos.setText(String.valueOf(count));
    }
    
    String supplier = SupplierAccount + "  " + SupplierName;
    txtSupplier.setText(supplier);
    
    getActionBar().setDisplayHomeAsUpEnabled(true);
    
    okButton = (Button) findViewById(R.id.btn_ok);
    
    // Reads the adapter's CheckStates by position, which works because the adapter was built over
    // the current StructPophead list; the adapter exists only after the first list load has
    // finished.
    okButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	SelectedOrders.clear();
      	SelectedPopheads.clear();
				for (int i = 0; i < orderAdapter.CheckStates.size(); i++) {
				  if (orderAdapter.CheckStates.get(i)) {
				  	SelectedOrders.add(StructPophead.get(i));
				  	SelectedPopheads.add(i);
				  }
				}
				// With nothing ticked, the user only gets a toast; otherwise locking starts on a
				// worker thread.
				if (SelectedPopheads.isEmpty()) {
					runOnUiThread(new Runnable() {
		        public void run() {
			        Toast.makeText(getBaseContext(), "No orders selected",Toast.LENGTH_LONG).show();
		        }
		    	}); 
				} else {
		  		// Lock the orders
		  		LockOrders();
				}
      }
    });
    
    // When a key event is attached, only its ACTION_DOWN is handled, so one key press is not
    // processed twice. DONE and NEXT uppercase the text and then search.
    editOrder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	      if ((event != null && (event.getAction() != KeyEvent.ACTION_DOWN))) {
	        return false;
	      }
	      if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
	        v.setText(v.getText().toString().toUpperCase());
	      	SearchOrderList();
	        return true;
	      }
		    return false;
		  }
		});
    
    // Hardware Enter or Tab (for example, from a keyboard-wedge scanner) searches too, but not
    // while a background job has mLoading set.
    editOrder.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
		    if (event.getAction() != KeyEvent.ACTION_DOWN) {
		      return false;
		    }
		    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB)) {
		    	if (!mLoading) {
		    		SearchOrderList();
		    		return true;
		    	}
		    }
		    return false;
      }
    });
    
    // Collects ticked rows the same way as OK, without touching SelectedPopheads, and opens the
    // camera only when at least one order is ticked.
    imgPhoto.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	SelectedOrders.clear();
				for (int i = 0; i < orderAdapter.CheckStates.size(); i++) {
				  if (orderAdapter.CheckStates.get(i)) {
				  	SelectedOrders.add(StructPophead.get(i));
				  }
				}
				if (SelectedOrders.size() > 0) {
				  takePhoto();
				}
      }
    });
  }

	@Override
	public void onDestroy() {
	  super.onDestroy();
		if (db != null) db.closeDB();
	}

	@Override
	public void onResume() {
	  super.onResume();
		// Returning from the scanner or the camera skips the reload. The flag is reset so the next
		// resume refreshes again.
		if (!mNoRefresh) {
			ListThread();
		}
		mNoRefresh = false;
	}

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_select_grn_orders, menu);
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
  		// Ignored while a list load is in progress.
  		case R.id.menu_orders_refresh:
  			if (!isProcessing) {
  				ListThread();
  			}
  			return true;
      // The Up button goes through confirmComplete, which may ask for confirmation before setting
      // the result and finishing.
      case android.R.id.home:
        confirmComplete();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
	}

	private void getFeatures() {
    // Called from onCreate before the extras are read, so the feature check uses the stock company
    // worked out by getStockCompanyDepot.
    Serial = db.getCompanySerial(mCompany);
    if (db.isFeatureActive(mStockCompany, 479)) {
      mRequireImage = true;
    }
	}

	/**
	 * Public with a View parameter so the layout can bind it as a click handler. Request code
	 * 0x0000000a is 10, which onActivityResult handles as a scan.
	 */
	public void Scan(View v) {
		try {
		  //start the scanning activity from the zxing library
		  Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		  intent.setPackage("com.google.zxing.client.android");
		  intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
      intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE");
      // Camera id 1 requests the second camera when the front-camera preference is on.
      if (mUseFrontCamera) intent.putExtra("SCAN_CAMERA_ID", 1);
		  startActivityForResult(intent, 0x0000000a);
		}
		catch(Exception e) {
			Toast.makeText(this, "Barcode scanner not installed",Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Matches the uppercased text exactly against the loaded orders; blank text does nothing.
	 */
	private void SearchOrderList() {
		int found = -1;
		String order = editOrder.getText().toString().toUpperCase();
		if (!order.equals("")) {
			for (int i = 0; i < StructPophead.size(); i++) {
        	if (StructPophead.get(i).getOrder().equals(order)) {
    			found = i;
        		break; 
        	}
        }
			// Hides the soft keyboard whether or not the order is found.
			View view = getCurrentFocus();
			if (view != null) {  
			  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
	  	// A listed order is ticked and scrolled into view; posting the scroll lets the list apply
	  	// the refreshed adapter data first. An unlisted order goes to a server lookup that reports
	  	// why it is missing.
	  	if (found != -1) {
		  	orderAdapter.setChecked(found, true);
		  	orderAdapter.notifyDataSetChanged();
		  	final int i = found;
		    orderList.post(new Runnable() {
		        public void run() {
		        	orderList.smoothScrollToPosition(i);
		        }
		    });
				editOrder.setText("");
				editOrder.requestFocus();
		  } else {
		  	POPGRNFindOrder();
		  }
	  }
  }

	/**
	 * Hands any running worker to Common.InterruptThread, then runs the lookup on workerThread.
	 */
	public void POPGRNFindOrder() {
		Common.InterruptThread(workerThread);
   	workerThread = new Thread(null, POPGRNFindOrder,"POPGRNFindOrder");
   	workerThread.start();
  }
	
	/**
	 * Runs off the UI thread and reports only a message; it never ticks or adds rows.
	 */
	private Runnable POPGRNFindOrder = new Runnable() {
		public void run() {
			mLoading = true;
			runOnUiThread(new Runnable() {
	      public void run() {
	      	editOrder.setEnabled(false);
	      	progressBar1.setVisibility(View.VISIBLE);
	      }
	  	});
	  	String tmpOrder = editOrder.getText().toString().toUpperCase();
		// Uses the same joins and stock-line filters as the list query, but leaves out the
		// supplier, lock, hold and type filters, so the row it returns can show which of them
		// excluded the order.
		String tmpSQL = "SELECT DISTINCT ON (pophead.company, pophead.sales_order) pophead.company, pophead.sales_order, " +
		  								"pophead.keyfield, TO_CHAR(pophead.due_date, 'dd/MM/yyyy') AS due_date, " +
										"pophead.flag_lock, pophead.flag_hold, pophead.order_type, pophead.inv_account " +
										"FROM popdet INNER JOIN pophead ON pophead.keyfield = popdet.pophead_keyfield " +
										"WHERE pophead.company = " + Common.DBInt(mCompany) + " AND pophead.depot = " + Common.DBStr(mDepot) + 
										" AND pophead.sales_order = " + Common.DBStr(tmpOrder) + " AND pophead.flag_delete = 0 " +
										"AND (popdet.flag_delete = 0 or popdet.flag_delete = 2) AND popdet.flag_direct <> 'Y' AND popdet.line_type = 'S' " +
										"ORDER BY pophead.company, pophead.sales_order LIMIT 1;";
			WebService ws = new WebService();
			String tmpStatus = ws.checkStatus(mURL, mDSN);
			// A checkStatus result of "0" is the only value treated as a working connection
			// throughout this class.
			if (tmpStatus.equals("0")) {
				NodeList TempNodes = ws.runSQL(mURL, mDSN, tmpSQL);
	  			String msg = "Order not found";
	  			// With no result nodes, this branch resets the controls, the progress bar and
	  			// mLoading itself and returns early.
	  			if (TempNodes == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), "Order not found",Toast.LENGTH_LONG).show();
							editOrder.setText("");
							editOrder.setEnabled(true);
							editOrder.requestFocus();
		      	    	  	progressBar1.setVisibility(View.INVISIBLE);
							mLoading = false;
						}
					});
	  				return;
	  			}
				for (int i = 0; i < TempNodes.getLength(); i++) {
					Node anode = TempNodes.item(i);
					if (anode.getNodeType() == Node.ELEMENT_NODE) {
						Element tempEl = (Element) anode;
	  					int tmpLock = Integer.parseInt(ws.GetNode(tempEl, "flag_lock"));
	  					String tmpHold = ws.GetNode(tempEl, "flag_hold");
	  					String tmpType = ws.GetNode(tempEl, "order_type");
	  					String tmpInvAccount = ws.GetNode(tempEl, "inv_account");
	  					msg = "Order not found";
	  				  	// Checks run in this order: supplier, enquiry type, lock, hold. An order
	  				  	// that passes all four, such as an unlocked, unheld type O order missing
	  				  	// from a stale list, still reports "Order not found".
	  				  	if (!tmpInvAccount.equals(SupplierAccount)) {
	  				  		msg = "Order is not for this supplier";
	  				  	} else if (tmpType.equals("Q")) {
	  						msg = "Receipt of an enquiry is not allowed";
	  					} else if (tmpLock > 0) { 
	  						msg = "Order is locked";
	  					} else if (!tmpHold.equals("0")) {
							msg = "Order is on hold";
	  					}
					}
				}
				final String message = msg;
				runOnUiThread(new Runnable() {
					public void run() {
						editOrder.setText("");
						editOrder.setEnabled(true);
						editOrder.requestFocus();
						Toast.makeText(getBaseContext(), message,Toast.LENGTH_LONG).show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						editOrder.setEnabled(true);
						editOrder.requestFocus();
						Toast.makeText(getBaseContext(), "Web Service connection error",Toast.LENGTH_LONG).show();
					}
				});
			}
			// Hides the progress bar after both the connection-error path and the message path.
			runOnUiThread(new Runnable() {
      	    	public void run() {
          	    	progressBar1.setVisibility(View.INVISIBLE);
      	    	}
			});
			mLoading = false;
		}
	};

	/**
	 * Starts only when Common.InterruptThread returns true. OK and the order field stay disabled
	 * until the UI update at the end of LoadList.
	 */
	public void ListThread() {
	  if (Common.InterruptThread(workerThread)) {
      okButton.setEnabled(false);
      editOrder.setEnabled(false);
      workerThread = new Thread(null, LoadList,"Listen");
      workerThread.start();
    }
  }

	private Runnable LoadList = new Runnable() {
  	public void run() {
    	isProcessing = true;
    	runOnUiThread(new Runnable() {
	      public void run() {
	        progressBar1.setVisibility(View.VISIBLE);
	      }
	  	});
    	
    	// A new list is built, so the adapter keeps showing the old list until LoadList() swaps
    	// adapters on the UI thread.
    	StructPophead = new ArrayList<StructPophead>();

		// One row per order thanks to DISTINCT ON. Only unlocked, unheld, undeleted type O orders
		// for this supplier, company and depot with at least one stock line (line_type S, not
		// direct, flag_delete 0 or 2) are listed.
		String tmpSQL = "SELECT DISTINCT ON (pophead.company, pophead.sales_order) pophead.company, pophead.sales_order, " +
		  								"pophead.keyfield, TO_CHAR(pophead.due_date, 'dd/MM/yyyy') AS due_date " +
										"FROM popdet INNER JOIN pophead ON pophead.keyfield = popdet.pophead_keyfield " +
										"WHERE pophead.inv_account = " + Common.DBStr(SupplierAccount) + 
										" AND pophead.company = " + Common.DBInt(mCompany) + " AND pophead.depot = " + Common.DBStr(mDepot) + 
										" AND pophead.flag_lock = 0 AND pophead.flag_delete = 0 AND pophead. flag_hold = 0 AND pophead.order_type = 'O' " +
										"AND (popdet.flag_delete = 0 or popdet.flag_delete = 2) AND popdet.flag_direct <> 'Y' AND popdet.line_type = 'S' " +
										"ORDER BY pophead.company, pophead.sales_order";
		Log.d("WHWHWHWH", tmpSQL);
    	
		WebService ws = new WebService();
		String tmpStatus = ws.checkStatus(mURL, mDSN);
		if (tmpStatus.equals("0")) {
			NodeList TempNodes = ws.runSQL(mURL, mDSN, tmpSQL);
		    // On a connection failure or empty response, the list stays empty and the empty view
		    // is shown.
		    if (TempNodes != null) {
    			for (int i = 0; i < TempNodes.getLength(); i++) {
    				Node anode = TempNodes.item(i);
    				if (anode.getNodeType() == Node.ELEMENT_NODE) {
    					Element tempEl = (Element) anode;
    					StructPophead tmpStructPophead = new StructPophead();
    					tmpStructPophead.setKeyfield(Common.ToInteger(ws.GetNode(tempEl, "keyfield")));
    					tmpStructPophead.setOrder(ws.GetNode(tempEl, "sales_order"));
    					tmpStructPophead.setDueDate(ws.GetNode(tempEl, "due_date"));
    					
    	        		StructPophead.add(tmpStructPophead);
    				}
    			}
		    }
		}
  	  	// Runs in every case, so the controls are re-enabled even after a failed load.
  	  	runOnUiThread(new Runnable() {
      	    public void run() {
          	    //UpdateGUI
          	    LoadList();
          	    progressBar1.setVisibility(View.INVISIBLE);
        	    isProcessing = false;
        	    editOrder.setEnabled(true);
        	    editOrder.requestFocus();
        	    okButton.setEnabled(true);
          	}
  	  	});
    }
  };
  
  /**
   * Builds a new adapter each time, so all ticks are reset after every reload.
   */
  private void LoadList() {
	  ListView orderList = (ListView) findViewById(R.id.list_pick_orders);
	  orderAdapter = new POPGRNSelectOrderListItemAdapter(this, R.layout.listview_pop_grn_order_row, StructPophead);
	  View emptyText = findViewById(R.id.empty_list_item);
	  orderList.setEmptyView(emptyText);
	  orderList.setAdapter(orderAdapter);
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode)
    {
	  	// Result from POPGrnLine: OK unlocks the selected orders, and cancel goes through
	  	// confirmComplete.
	  	case 1:
	        // Receiving
			if (resultCode == Activity.RESULT_OK) {
				UnlockOrders();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				confirmComplete();
			}
			break;
		case 10:
	  		//the barcode data is received here
	  		if (resultCode == Activity.RESULT_OK) {
				// Set before onResume runs, so the scanned order is searched against the current
				// list instead of a reload.
				mNoRefresh = true;
	  			String contents = intent.getStringExtra("SCAN_RESULT");

	        editOrder.setText(contents);
	        SearchOrderList();
	  		}
	        break;
      // The camera wrote the photo to outputFileUri, prepared in takePhoto; mNoRefresh keeps the
      // ticks, which SavePhoto relies on through SelectedOrders.
      case REQUEST_IMAGE_CAPTURE:
        mNoRefresh = true;
        if (resultCode == Activity.RESULT_OK) {
          Uri imageUri = outputFileUri;
          ContentResolver cr = getContentResolver();
          Bitmap orgBitmap;
          try {
           	// From API 29, ImageDecoder is used with a software allocator and a mutable result;
           	// older versions use MediaStore.getBitmap.
           	if(Build.VERSION.SDK_INT >= 29){
         		ImageDecoder.Source source = ImageDecoder.createSource(cr, imageUri);
         		orgBitmap = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
				    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
				        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
				        decoder.setMutableRequired(true);
				    }
				});
         	} else {
         	 orgBitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);
         	}
            ByteArrayOutputStream compressStream = new ByteArrayOutputStream();
            // Quality 25 JPEG keeps uploads small. The stored size is the raw byte count before
            // Base64 encoding.
            orgBitmap.compress(Bitmap.CompressFormat.JPEG, 25, compressStream);
            byte[] bytes = compressStream.toByteArray();
            AppImage.setImageSize(bytes.length);
            AppImage.setImageData(Base64.encodeToString(bytes, Base64.DEFAULT));
		  	SavePhoto();
          } catch (Exception e) {
          	Toast.makeText(this, "Failed to save image",Toast.LENGTH_LONG).show();
          	AppImage = null;
          }
        }
        break;
    }
  }

	/**
	 * Uses secondWorkerThread, so unlocking does not cancel a job running on workerThread.
	 */
	private void UnlockOrders() {
		if(secondWorkerThread != null && secondWorkerThread.isAlive()) {
			secondWorkerThread.interrupt();
		}
		secondWorkerThread = new Thread(null, UnlockOrders,"UnlockOrders");
		secondWorkerThread.start();
	}
	
	private Runnable UnlockOrders = new Runnable() {
		public void run() {
	  		mLoading = true;
            runOnUiThread(new Runnable() {
              public void run() {
                progressBar1.setVisibility(View.VISIBLE);
              }
            });
		  	WebService ws = new WebService();
			// Builds one batch with a leading SELECT and one UPDATE per selected order. For
			// keyfields 12 and 15 it yields "SELECT 0 AS tmp;UPDATE pophead SET flag_lock = 0
			// WHERE keyfield = 12;UPDATE pophead SET flag_lock = 0  WHERE keyfield = 15;".
			String query = "SELECT 0 AS tmp;";
			for (int i = 0; i < SelectedOrders.size(); i++) {
				query += "UPDATE pophead SET flag_lock = 0 ";
				query += " WHERE keyfield = " + SelectedOrders.get(i).getKeyfield();
				query += ";";
			}
			
			String tmpStatus = ws.checkStatus(mURL, mDSN);
			if (tmpStatus.equals("0")) {
				ws.runSQL(mURL, mDSN, query);
				// The syslog entry uses popheadids as LockOrders left it, including any 0
				// placeholders.
				if (SystemLogging) {
					ws = new WebService();
					tmpStatus = ws.checkStatus(mURL, mDSN);
					if (tmpStatus.equals("0")) {
						ws.SyslogCreateOrderRange(mURL, mDSN, mCompany, mUsernum, 
							mDepot, "POP", 33, popheadids, "GRN finished via Android");
					}
				} 
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error",Toast.LENGTH_LONG).show();
					}
				});
			}
            runOnUiThread(new Runnable() {
              public void run() {
                progressBar1.setVisibility(View.INVISIBLE);
        		// The result is set and the screen finishes only when Common.getUsernum() returns
        		// 0; otherwise the user stays on this screen.
        		if (Common.getUsernum() == 0) {
                  	getImages();
            		finish();
        		}
              }
            });
            mLoading = false;

		}
	};

	/**
	 * For orders PO1 (keyfield 12) and PO2 (keyfield 15), this builds purchaseorders as DBStr(PO1)
	 * + "," + DBStr(PO2) and popheadids as "12,15", with no trailing comma after the last item.
	 */
	private void LockOrders() {
		purchaseorders = "";
		popheadids = "";
		SelectedPurchaseOrders.clear();
		for (int i = 0; i < SelectedOrders.size(); i++) {
			if (i == SelectedOrders.size() - 1) {
				purchaseorders += Common.DBStr(SelectedOrders.get(i).getOrder());
				popheadids += SelectedOrders.get(i).getKeyfield();
			} else {
				purchaseorders += Common.DBStr(SelectedOrders.get(i).getOrder()) + ",";
				popheadids += SelectedOrders.get(i).getKeyfield() + ",";
			}
			SelectedPurchaseOrders.add(SelectedOrders.get(i).getOrder());
		}
        Common.InterruptThread(workerThread);
        workerThread = new Thread(null, LockOrders,"LockOrders");
        workerThread.start();
	}
	
	private Runnable LockOrders = new Runnable() {
		public void run() {
      		mLoading = true;
      		runOnUiThread(new Runnable() {
      			public void run() {
      				progressBar1.setVisibility(View.VISIBLE);
      			}
      		});
      		
			WebService ws = new WebService();
			// Re-reads the lock flags, because the list may be stale and another user may have
			// locked an order since it was loaded.
			String tmpSQL = "SELECT pophead.flag_lock, pophead.sales_order, pophead.keyfield FROM pophead WHERE " + 
							  "pophead.keyfield IN (" + popheadids + ");";
        
			String tmpStatus = ws.checkStatus(mURL, mDSN);
			if (tmpStatus.equals("0")) {
				NodeList TempNodes = ws.runSQL(mURL, mDSN, tmpSQL);
		    
        int tmpKeyfield;
        String tmpOrder;
        String LockedOrders = "";
			  int tmpLock;
			  int index;
		  	for (int i = 0; i < TempNodes.getLength(); i++) {
			    Node anode = TempNodes.item(i);
			    if (anode.getNodeType() == Node.ELEMENT_NODE) {
				    Element tempEl = (Element) anode;
				    tmpKeyfield = Integer.parseInt((ws.GetNode(tempEl, "keyfield")));
				    tmpOrder = ws.GetNode(tempEl, "sales_order");
				    tmpLock = Integer.parseInt((ws.GetNode(tempEl, "flag_lock")));
				    // An order found locked is dropped from SelectedOrders and
				    // SelectedPurchaseOrders so it is not unlocked or photographed later.
				    if (tmpLock != 0) {
							LockedOrders += tmpOrder + " ";
							// Replace only the whole id in the comma separated list
							String ids = ("," + popheadids + ",").replace("," + tmpKeyfield + ",", ",0,");
							popheadids = ids.substring(1, ids.length() - 1);
					    SelectedPurchaseOrders.remove(tmpOrder);
					    index = -1;
					    for (int j = 0; j < SelectedOrders.size(); j++) {
					    	if (SelectedOrders.get(j).getOrder().equals(tmpOrder)) {
					    		index = j;
					    		break;
					    	}
					    }
					    if (index != -1) {
					    	SelectedOrders.remove(index);
					    }
				    }
			    }
		  	}
			  if (!LockedOrders.equals("")) {
			    final String lockedList = LockedOrders;
			    runOnUiThread(new Runnable() {
			      public void run() {
			        Toast.makeText(getBaseContext(), "Locked orders: " + lockedList,Toast.LENGTH_LONG).show();
			      }
			    });
					}
			
					if (SystemLogging) {
			ws = new WebService();
			tmpStatus = ws.checkStatus(mURL, mDSN);
			if (tmpStatus.equals("0")) {
				// sendDowntimeCode
				if (db.getCompanySerial(mCompany) == 1290) {
					ws.LogoffDowntime(mURL, mDSN, mCompany, mDepot, mUsernum, "");
				}
						
				ws.SyslogCreateOrderRange(mURL, mDSN, mCompany, mUsernum, 
					mDepot, "POP", 33, popheadids, "GRN started via Android");
					}
				} 
				ws = new WebService();
				// The flag_lock = 0 condition means an order locked by someone else after the
				// check above is not taken over.
				String query = "SELECT 0 AS tmp; UPDATE pophead SET flag_lock=1 WHERE keyfield IN (" + popheadids + ") AND flag_lock = 0; SELECT 0 AS tmp;";
				ws.runSQL(mURL, mDSN, query);
				if (mRequireImage) {
					runOnUiThread(new Runnable() {
						public void run() {
							openPOPGRNLine();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							openPOPGRNLine();
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Web Service connection error",Toast.LENGTH_LONG).show();
					}
				});
			}
            // Hidden after both the success and connection-error paths; mLoading is cleared
            // afterwards on this worker thread.
            runOnUiThread(new Runnable() {
              public void run() {
                progressBar1.setVisibility(View.INVISIBLE);
              }
            });
            mLoading = false;

		}
	};
	
    /**
     * A stock company of 0 or an empty stock depot falls back to this screen's own. For example, a
     * lookup returning 0 and "" gives mCompany and mDepot.
     */
    private void getStockCompanyDepot() {
		HashMap<String, Object> stockdetails = db.getStockCompanyDepot(mCompany, mDepot);
    	int tmpCompany = (Integer) stockdetails.get("stockcompany");
      	String tmpDepot = (String) stockdetails.get("stockdepot");
      	if (tmpCompany != 0) mStockCompany = tmpCompany;
      	else mStockCompany = mCompany;
      	if (!tmpDepot.equals("")) mStockDepot = tmpDepot;
      	else mStockDepot = mDepot;
    }

    /**
     * Mode 3 with the "orders" list lets POPGrnLine work across the locked orders, with the
     * single-order fields left blank or 0. Request code 1 brings its result back to the first case
     * of onActivityResult.
     */
    private void openPOPGRNLine() {
    	Intent i = new Intent(this, POPGrnLine.class);
      	i.putExtra("mBatch", mBatch);
      	i.putExtra("mOrder", "");
      	i.putExtra("mSuppRef", mSuppRef);
      	i.putExtra("mKeyfield", 0);
      	i.putExtra("mPart", "");
      	i.putExtra("stockcompany", mStockCompany);
      	i.putExtra("stockdepot", mStockDepot);
      	i.putExtra("barcodecompany", mBarcodeCompany);
      	i.putExtra("barcodedepot", mBarcodeDepot);
      	i.putExtra("binValidation", mBinValidation);
      	i.putExtra("PO", "");
      	i.putExtra("batchdate", mBatchDate);
      	i.putExtra("grndate", mGRNDate);
      	i.putExtra("maxshelflifeoptions", mMaxShelfLifeOptions);
        i.putExtra("defaultbin", mDefaultBin);
        i.putExtra("orders", purchaseorders);
        i.putExtra("mode", 3);
        i.putExtra("auditheader", mAuditHeader);
      	startActivityForResult(i, 1);
	}

	/**
	 * When a batch is set, the image feature is active and no photo was saved, the user must
	 * confirm first. Cancel leaves the screen open; every other path sets the result and finishes.
	 */
	private void confirmComplete() {
		if (!mBatch.equals("")) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			// Check if image is required
			if (mRequireImage && (AppImages.size() == 0)) {
		    	alertDialogBuilder.setTitle("GRN - No Images");
		    	alertDialogBuilder.setMessage("No images have been added. Are you sure you want to complete this receipt?").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog,int id) {
			        	dialog.cancel();
		                getImages();
			   		    finish();
			        }
			      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog,int id) {
			        	dialog.cancel();
			        }
		    	});
		    
		    	alertDialogBuilder.show();
			} else {
			  	getImages();
		        finish();
			}
		} else {
          	getImages();
	        finish();
		}
	}

	//*************************************************************************************************************
	// Variables
	//*************************************************************************************************************
	TextView txtSupplier;
	TextView txtNoPhotos;
	ImageButton imgPhoto;
	/**
	 * Request code for the camera intent, matched in onActivityResult.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 100;
	/**
	 * The photo in progress: created in takePhoto, filled in onActivityResult, added to AppImages
	 * after at least one upload succeeds, and then reset to null.
	 */
	private StructAppImage AppImage;
	/**
	 * Successfully uploaded photos; their count is shown on screen and returned by getImages.
	 */
	private ArrayList<StructAppImage> AppImages = new ArrayList<StructAppImage>();
	private boolean mRequireImage = false;
	private boolean mGRNDocman = false;
	private String mAuditHeader = "";

	Uri outputFileUri;
	
	//*************************************************************************************************************
	// Take photo
	//*************************************************************************************************************
	private void takePhoto() {
		// The file name is the batch plus the current photo count. For example, batch "B7" with
		// two saved photos gives "B72.jpg"; any old file of that name is deleted first.
		String fileName = mBatch + String.valueOf(AppImages.size());
		AppImage = new StructAppImage();
		AppImage.setReference1(mBatch);
		AppImage.setReference2("");
		AppImage.setReference3(mSuppRef); // supp ref
		
        File imageFile = new File(getFilesDir(), fileName + ".jpg");
        
        //delete the old file if it exists
        if (imageFile.exists())
        	imageFile.delete();
        
        // The authority string has to match the FileProvider declared for the app, or
        // getUriForFile throws.
        outputFileUri = FileProvider.getUriForFile(this, "com.evvotix.merlinwarehouse.myfileprovider", imageFile);
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // Grants the camera app access to the content URI it writes to.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        }catch(Exception e) {
        	Toast.makeText(this, "Unable to open camera",Toast.LENGTH_LONG).show();
        }

    }
	
	//*************************************************************************************************************
	// Function to save photo
	//*************************************************************************************************************
	private void SavePhoto() {
		// Uploads only when Common.InterruptThread returns true for the current worker; otherwise
		// the captured image is not sent.
		if (Common.InterruptThread(workerThread)) {
			workerThread = new Thread(null, SavePhoto,"Listen");
			workerThread.start();
		} 
	}
	
	//*************************************************************************************************************
	// Save Thread
	//*************************************************************************************************************
	private Runnable SavePhoto = new Runnable() {
	    public void run() {
	        runOnUiThread(new Runnable() {
	            public void run() {
	                progressBar1.setVisibility(View.VISIBLE);
	            }
	        });
	        WebService ws = new WebService();
	        String tmpStatus = ws.checkStatus(mURL, mDSN);
	        Boolean valid = true;
	        if (tmpStatus.equals("0")) {
				int countSaved = 0;
	            // The same image is uploaded once per selected order. With the image feature
	            // active it goes through saveAppImage with the order as the second reference;
	            // otherwise it goes through saveGRNImage using the docman DSN.
	            for (int i = 0; i < SelectedOrders.size(); i++) {
	            	int result = 0;
	            	if (mRequireImage) {
			            result = ws.saveAppImage(mURL, mDSN, Common.getCompany(), Common.getDepot(), Common.getUsernum(), 
								1, AppImage.getReference1(), SelectedOrders.get(i).getOrder(), 
								AppImage.getReference3(), AppImage.getImageData(), AppImage.getImageSize());
	            	} else {
						result = ws.saveGRNImage(mURL, mDSN, mDocmanDSN, Common.getCompany(), Common.getDepot(), SelectedOrders.get(i).getOrder(),
								SupplierAccount, AppImage.getReference3(), AppImage.getReference1(), Common.getUsernum(),
								AppImage.getImageData(), AppImage.getImageSize());
	            	}
					// A positive result counts as saved. The photo counts as valid if any upload
					// succeeds; for example, 1 of 3 saved still adds it.
					if (result > 0) countSaved++;
	            }
				if (countSaved == 0) {
					valid = false;
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), "Unable to save image",Toast.LENGTH_LONG).show();
			        	    progressBar1.setVisibility(View.INVISIBLE);
			        	}
					}); 
				} 
	        } else {
	        	valid = false;
	        	runOnUiThread(new Runnable() {
					  public void run() {
						  Toast.makeText(getBaseContext(), "Unable to connect to Web Service",Toast.LENGTH_LONG).show();
			        	  progressBar1.setVisibility(View.INVISIBLE);
					  }
			  });	
	        }
            if (valid) {
                //Add to ArrayList
                AppImages.add(AppImage);
                runOnUiThread(new Runnable() {
                    public void run() {
                	    int count = AppImages.size();
                	    txtNoPhotos.setText(String.valueOf(count));
                        Toast.makeText(getBaseContext(), "Image saved successfully",Toast.LENGTH_LONG).show();
        	    	    progressBar1.setVisibility(View.INVISIBLE);
        	        }
                });            	
            }
            // Cleared in every case, so each photo needs a fresh takePhoto.
            AppImage = null;
	    }
	};
	
    /**
     * Reports the number of saved photos under "images"; callers invoke it right before finish().
     */
    private void getImages() {
      Intent i = new Intent();
      i.putExtra("images", AppImages.size());
      setResult(RESULT_OK, i);
    }
}
