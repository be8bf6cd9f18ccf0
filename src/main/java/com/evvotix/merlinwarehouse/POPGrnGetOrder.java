/*
 * Starts a purchase order goods-received (GRN) receipt. The user types an order number, and a
 * background thread reads the order header through the web service. Enquiries, locked orders and
 * orders with nothing left to receive are rejected; otherwise the order's lock status is set and
 * the supplier address is shown. OK takes a batch reference from a server counter and opens either
 * the barcode line screen or the line list, passing on company, depot, bin, date and audit
 * settings. Photos can be captured, base64-encoded and saved against the batch. Worker threads
 * share fields such as Pophead, Status, mBatch and LockedOrder with the UI thread and post every
 * screen change back through runOnUiThread.
 */
package com.evvotix.merlinwarehouse;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class POPGrnGetOrder extends Activity {
	private Integer mUsernum = 1;
	/**
	 * SalesOrder is the upper-cased order number last submitted, compared against the typed text
	 * so the same order is not reloaded. mBatch stays empty until the first receipt or photo and
	 * is never reset afterwards, so every order received in one visit shares the batch.
	 */
	private String mURL, mDSN, SalesOrder = "", Status = "", mBatch = "", mRef, mBarcodeSettings, mBarcodeDepot;
	TextView txtName, txtAdd1, txtAdd2, txtCity, txtCounty, txtCountry, txtPostcode, txtBatch, txtDate,txtNoPhotos;
	EditText editOrder, editRef;
	Button btnOk;
	ProgressBar pBar;
	ImageButton imgPhoto;
    /**
     * Replaced with a fresh header by clearScreen and at the start of getPophead; a keyfield of 0
     * means no order is loaded.
     */
    StructPophead Pophead;
	/**
	 * LinesRemain keeps its previous value when the remaining-lines query cannot run because the
	 * status check fails.
	 */
	private boolean LinesRemain = true, BarcodeMode, SystemLogging;
	private boolean mBinValidation=false;
	private Database db;
	/**
	 * LockedOrder is the order number this screen has locked and must unlock when another order is
	 * loaded or the screen is destroyed. LastOrder is the order returned by the line screen.
	 * mCurrentDate (dd/MM/yyyy) and mCurrentTime are sent on as grndate and batchdate.
	 */
	private String LastOrder="", LockedOrder="", mCurrentDate, mCurrentTime;
	private Context mContext;
	private LinearLayout layoutAuditFields;
	private POPGRNAuditFields GRNAuditFields;
	private String mAuditHeader = "";
	private int LastKeyfield;

	/**
	 * Both values stay empty until the control-code thread started in onCreate has read them from
	 * the server.
	 */
	private String mMaxShelfLifeOptions = "";
	private String mDefaultBin = "";
	/**
	 * mStockCompany comes from getStockCompanyDepot; mBarcodeCompany comes from the control-code
	 * settings and falls back to it.
	 */
	private int mStockCompany, mBarcodeCompany;

	private String mStockDepot, mDocmanDSN;

	boolean mForceSupplierRef = false;
	private boolean mRequireImage = false;
	/**
	 * AppImages holds the images saved so far and gives the photo count. AppImage is the image
	 * being captured; it is non-null from takePhoto until its save ends, which tells onResume not
	 * to clear the screen when the camera returns.
	 */
	private ArrayList<StructAppImage> AppImages;
	private StructAppImage AppImage;

	private boolean mGRNDocman = false;;
	

	/**
	 * Separates camera results from the line screens, which use request code 1.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 100;
	Uri outputFileUri;

	/**
	 * These defaults are replaced by LoadWebServiceSettings when a settings row exists.
	 */
	private Integer mCompany = 1;
	private String mDepot = "01";

	/**
	 * Filled in parallel by getAllBins, so index i of each list describes the same bin.
	 */
	private ArrayList<String> mBins;
	private ArrayList<String> mBinsBarcodes;

	/**
	 * Most background jobs share workerThread, and a new job first calls Common.InterruptThread on
	 * it. Bin loading uses secondWorkerThread so it can run beside the control-code load started
	 * in onCreate.
	 */
	Thread workerThread, secondWorkerThread;
	Calendar c;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop_grn_get_order);
		getIntent().getExtras();
		mContext=this;		
		
		// The order matters: settings set mCompany and mDepot, getStockCompanyDepot derives the
		// stock location from them, and getFeatures queries by mStockCompany.
		db = new Database(this);
		LoadWebServiceSettings();
		getStockCompanyDepot();

		getFeatures();
		
		mBins = new ArrayList<>();
		Pophead = new StructPophead();
		AppImages = new ArrayList<>();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		BarcodeMode = prefs.getBoolean("barcode_enabled", false);
		SystemLogging = prefs.getBoolean("system_logging", false);
		mForceSupplierRef = prefs.getBoolean("grn_force_supplier_ref", false);

		mGRNDocman = prefs.getBoolean("grn_docman", false);
		
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		txtName = (TextView) findViewById(R.id.txt_supplier_name);
		txtAdd1 = (TextView) findViewById(R.id.txt_supplier_add1);
		txtAdd2 = (TextView) findViewById(R.id.txt_supplier_add2);
		txtCity = (TextView) findViewById(R.id.txt_supplier_city);
		txtCounty = (TextView) findViewById(R.id.txt_supplier_county);
		txtCountry = (TextView) findViewById(R.id.txt_supplier_country);
		txtPostcode = (TextView) findViewById(R.id.txt_supplier_postcode);
		txtBatch = (TextView) findViewById(R.id.txt_batch_ref);
		txtDate = (TextView) findViewById(R.id.txt_batch_date);
		editRef = (EditText) findViewById(R.id.edit_supplier_ref);
		editOrder = (EditText) findViewById(R.id.edit_order_no);
		
		btnOk = (Button) findViewById(R.id.btn_ok);

		//Image
		txtNoPhotos = (TextView) findViewById(R.id.txt_no_photos);
		imgPhoto = (ImageButton) findViewById(R.id.image_photo);
		// Photo controls appear when images are required or when document management is on and a
		// document DSN is configured; both flags are loaded above.
		if (mRequireImage || (mGRNDocman && !mDocmanDSN.equals(""))) {
			txtNoPhotos.setVisibility(View.VISIBLE);
			imgPhoto.setVisibility(View.VISIBLE);
		} else {
			txtNoPhotos.setVisibility(View.GONE);
			imgPhoto.setVisibility(View.GONE);
		}

		layoutAuditFields = (LinearLayout) findViewById(R.id.layout_audit);
		// Audit fields are built for mCompany and added to the audit layout, to be read again when
		// a receipt starts.
		GRNAuditFields = new POPGRNAuditFields(this, mCompany, 1);
		GRNAuditFields.AddUserFields(layoutAuditFields);
		
		// grndate is dd/MM/yyyy, and batchdate adds the time.
		mCurrentDate = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());
		// The date picker later overwrites mCurrentTime with a date alone, dropping the time.
		mCurrentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

		//Show the batch date selection only for supported build versions
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_date);
		// For example, a build version of 160.02 is above 160 but not above 160.036, so the date
		// row is hidden; 160.05 falls in the second range and shows it.
		if ((Common.getBuildVersion()>159.046 && Common.getBuildVersion() <=160)
				|| (Common.getBuildVersion()>160.036 && Common.getBuildVersion() <=161)
				|| (Common.getBuildVersion()>161.03 && Common.getBuildVersion() <=162)
				|| (Common.getBuildVersion()>162.019 && Common.getBuildVersion() <=163)
				|| (Common.getBuildVersion()>163.01)) {
			layout.setVisibility(View.VISIBLE);
		}
		else {
			layout.setVisibility(View.GONE);
		}
		txtDate.setText(mCurrentDate);
		txtDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDate();
			}
		});

		// Accepts only Next, Done, Enter or Tab, and reloads only when the upper-cased text
		// differs from SalesOrder. For example, typing po12 stores PO12, and submitting it again
		// does nothing. Returning false leaves default key handling in place.
		editOrder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB)) {
					if (!SalesOrder.equals(v.getText().toString().toUpperCase())) {
						SalesOrder = v.getText().toString().toUpperCase();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						GetOrderDetails();
						return true;
					}
				}
				return false;
			}
		});

		imgPhoto.setOnClickListener(new View.OnClickListener() {// pushing the photo button to go to the photo capturing activity
			@Override
			public void onClick(View v) {
				// A photo can only be taken once an order is loaded, because the image references
				// include the order number.
				if (Pophead.getKeyfield()>0){
					takePhoto();
				}
			}
		});

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Control codes load on workerThread. The bin list is fetched only when bin validation is
		// set for the stock company and depot.
		GetControlCodeSettings();
		if(db.getBinvalidation(mStockCompany, mStockDepot) != 0) {
			mBinValidation=true;
			GetAllBins();
		}
	}

    @Override
    public void onResume() {
        super.onResume();
		// reset the screen unless a photo is being captured
		if(AppImage == null) {
			clearScreen();
		}
    }

	@Override
	  public void onBackPressed() {
		// Back does not finish the screen directly; confirmComplete decides whether the batch must
		// be marked complete first.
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
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// The Up arrow follows the same completion path as Back.
			confirmComplete();
			
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	 }

	private void getFeatures() {
		//Require Image
		if (db.isFeatureActive(mStockCompany, 479)) {
			mRequireImage = true;
		}
	}

	/**
	 * The file name is the batch plus the number of images saved. For example, batch PGRN00000012
	 * with 2 images gives PGRN000000122.jpg; with no batch yet it is just the count. An existing
	 * file is deleted so the camera writes a fresh one. Creating AppImage here marks a capture in
	 * progress.
	 */
	private void takePhoto() {// creating an intent and add a permission so other application ca access the uri
		String fileName;
		fileName = mBatch + String.valueOf(AppImages.size());
		AppImage = new StructAppImage();
		AppImage.setReference1(mBatch);
		AppImage.setReference2(Pophead.getOrder());
		AppImage.setReference3(editRef.getText().toString());
		// create the output file
		File savedPhoto = new File(getFilesDir(), fileName + ".jpg");
		if (savedPhoto.exists()) {
			savedPhoto.delete();
		}
		outputFileUri = FileProvider.getUriForFile(mContext, "com.evvotix.merlinwarehouse.myfileprovider", savedPhoto);
		// create the intent and then putting the output file into it
		try {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		} catch (Exception e) {
			Toast.makeText(this, "Unable to open camera", Toast.LENGTH_LONG).show();
		}
	}
    
    private void getStockCompanyDepot() {
		// Falls back to the user's own company and depot when no stock location is mapped. For
		// example, company 1, depot 01 mapped to stock company 0 and depot 03 gives mStockCompany
		// 1 and mStockDepot 03.
		HashMap<String, Object> stklocation = db.getStockCompanyDepot(mCompany, mDepot);
		int company=(int) stklocation.get("stockcompany");
		String depot=(String)stklocation.get("stockdepot");
		if(company!=0) {
			mStockCompany=company;
		} else {
			mStockCompany=mCompany;
		}

		if(!depot.equals("")) {
			mStockDepot=depot;
		} else {
			mStockDepot=mDepot;
		}
	}

	/**
	 * mBatch and the image list are kept, so the next order continues the same batch. OK stays
	 * disabled until an order loads.
	 */
	private void clearScreen() {// clear the all variables and edittext for next order
		Pophead = new StructPophead();
		SalesOrder = "";
		txtName.setText("");
		txtAdd1.setText("");
		txtAdd2.setText("");
		txtCity.setText("");
		txtCounty.setText("");
		txtCountry.setText("");
		txtPostcode.setText("");
		editRef.setText("");
		editOrder.setText("");
		txtBatch.setText(mBatch);
		txtNoPhotos.setText(String.valueOf(AppImages.size()));
		GRNAuditFields.ResetUserFields(layoutAuditFields);

		btnOk.setEnabled(false);
		editOrder.setEnabled(true);
		editOrder.requestFocus();
	}
	
	private void LoadWebServiceSettings() {// reading the web service connection details from the settings table
		PreferenceManager.getDefaultSharedPreferences(this);
		// Only the first settings row is read, taking columns 0, 1 and 5. The user number is set
		// even when no row exists.
		Cursor setting = db.settingsGetRecord();
		if (setting.moveToFirst()) {
			mURL = setting.getString(0); // instance/address
			mDSN = setting.getString(1);// dsn
			mDocmanDSN = setting.getString(5);//DocmanDsn
			mCompany = Common.getCompany();
			mDepot = Common.getDepot();
		}
		mUsernum = Common.getUsernum();
		setting.close();
	}

	private void GetOrderDetails() {// load the entered order from the web service
		// An empty order number is ignored; otherwise any earlier load is interrupted before a new
		// one starts.
		if (!SalesOrder.equals("")) {
			Common.InterruptThread(workerThread);
			workerThread = new Thread(null, LoadPophead, "Load");
			workerThread.start();
		}
	}
	
	private void getPophead() {// query the order header through the web service and load it if found
		WebService mWebService = new WebService();
		// Status is kept in a field because LoadValues later chooses its message from it on the UI
		// thread.
		Status = mWebService.checkStatus(mURL, mDSN);
		// Reset before querying so a missing order leaves keyfield 0, which later steps treat as
		// not found.
		Pophead = new StructPophead();
		if (Status.equals("0")) {
			String sql;
			int i;
			Node tempNode;
			// Single quotes in the depot and order number are doubled before being placed in the
			// SQL text. The left join adds the supplier's page-3 note as the GRN note, and LIMIT 1
			// returns at most one header.
			sql = "SELECT pophead.keyfield,pophead.inv_account,pophead.inv_name,pophead.inv_add1,pophead.inv_add2, pophead.inv_city,pophead.inv_county,pophead.inv_country,pophead.inv_postcode,pophead.ref,pophead.sales_order, pophead.flag_lock, pophead.order_type, plnote.note FROM pophead "
					+ "LEFT OUTER JOIN plnote ON pophead.inv_account = plnote.account AND pophead.company = plnote.company AND plnote.pageno = 3 "
					+ "WHERE pophead.company=" + mCompany + " AND pophead.depot='" + mDepot.replace("'", "''") + "' " + "AND pophead.sales_order='" + SalesOrder.replace("'", "''") + "' " + "LIMIT 1;";
			NodeList orders = mWebService.runSQL(mURL, mDSN, sql);
			// Only element nodes are read, so text nodes in the result list are skipped.
			for (i = 0; i < orders.getLength(); i++) {
				tempNode = orders.item(i);
				if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element) tempNode;
					Pophead.setKeyfield(new Integer(mWebService.GetNode(elem, "keyfield")));
					Pophead.setInvAccount(mWebService.GetNode(elem, "inv_account"));
					Pophead.setInvName(mWebService.GetNode(elem, "inv_name"));
					Pophead.setInvAdd1(mWebService.GetNode(elem, "inv_add1"));
					Pophead.setInvAdd2(mWebService.GetNode(elem, "inv_add2"));
					Pophead.setInvCity(mWebService.GetNode(elem, "inv_city"));
					Pophead.setInvCounty(mWebService.GetNode(elem, "inv_county"));
					Pophead.setInvCountry(mWebService.GetNode(elem, "inv_country"));
					Pophead.setInvPostcode(mWebService.GetNode(elem, "inv_postcode"));
					Pophead.setRef(mWebService.GetNode(elem, "ref"));
					Pophead.setOrder(mWebService.GetNode(elem, "sales_order"));
					Pophead.setFlagLock(Common.ToInteger(mWebService.GetNode(elem, "flag_lock")));
					Pophead.setOrderType(mWebService.GetNode(elem, "order_type"));
					Pophead.setGRNNote(mWebService.GetNode(elem, "note"));

				}				
			}
		}
		
	}

	/**
	 * Runs on the UI thread from CheckRemainingMethod after the header and remaining lines are
	 * known. Status 0 with a keyfield fills the address; status 54 or 14 gets its own message; any
	 * other status is treated as a connection failure.
	 */
	private void LoadValues() {// loading the form and its contents of GRN .
		if (Status.equals("0")) {
			if (Pophead.getKeyfield() != 0) {
				LastKeyfield = Pophead.getKeyfield();
				TextView txtSuppName = (TextView) findViewById(R.id.txt_supplier_name);
				TextView txtSuppAdd1 = (TextView) findViewById(R.id.txt_supplier_add1);
				TextView txtSuppAdd2 = (TextView) findViewById(R.id.txt_supplier_add2);
				TextView txtSuppCity = (TextView) findViewById(R.id.txt_supplier_city);
				TextView txtSuppCounty = (TextView) findViewById(R.id.txt_supplier_county);
				TextView txtSuppCountry = (TextView) findViewById(R.id.txt_supplier_country);
				TextView txtSuppPostcode = (TextView) findViewById(R.id.txt_supplier_postcode);
				
				txtSuppName.setText(Pophead.getInvName());
				txtSuppAdd1.setText(Pophead.getInvAdd1());
				txtSuppAdd2.setText(Pophead.getInvAdd2());
				txtSuppCity.setText(Pophead.getInvCity());
				txtSuppCounty.setText(Pophead.getInvCounty());
				txtSuppCountry.setText(Pophead.getInvCountry());
				txtSuppPostcode.setText(Pophead.getInvPostcode());
				editRef.requestFocus();
				// A supplier GRN note is shown in a dialog that must be dismissed with OK before
				// work continues.
				if (!Pophead.getGRNNote().equals("")){
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("GRN Notes");
					builder.setMessage(Pophead.getGRNNote());
					builder.setCancelable(false);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});	
					builder.show();
				}
			} else {
				Toast.makeText(this, "Order not found", Toast.LENGTH_LONG).show();
				clearScreen();
			}
		} else if (Status.equals("54")) {
			Toast.makeText(this, "Feature not enabled", Toast.LENGTH_LONG).show();
		} else if (Status.equals("14")) {
			Toast.makeText(this, "Version mismatch", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Unable to connect to web service", Toast.LENGTH_LONG).show();
		}
	}
	
	private void setFieldsEnabled(boolean enabled) {
		editRef.setEnabled(enabled);
		editOrder.setEnabled(enabled);
		layoutAuditFields.setEnabled(enabled);
		btnOk.setEnabled(enabled);
	}
	
	/**
	 * Called from the layout's OK button. It checks that an order is loaded, the supplier
	 * reference if it is forced, and any audit fields. The batch thread starts only when
	 * Common.InterruptThread reports the previous worker complete.
	 */
	public void beginReceipt(View v) {
		if (Pophead.getKeyfield() == 0) {
			Toast.makeText(this, "No order loaded", Toast.LENGTH_LONG).show();
		} else if (mForceSupplierRef && editRef.getText().toString().equals("")) {
			Toast.makeText(this, "Supplier reference is required", Toast.LENGTH_LONG).show();
		} else {
			if (GRNAuditFields.UserFields!=null && GRNAuditFields.UserFields.size()>0) {
				String uservalidate = GRNAuditFields.ValidateUserFields(layoutAuditFields);
				if(!uservalidate.equals("")) {
					Toast.makeText(this, uservalidate, Toast.LENGTH_LONG).show();
					return;
				}
			}
			Boolean complete = Common.InterruptThread(workerThread);
			if (complete) {
				workerThread = new Thread(null, LoadBatchref, "Load");
				workerThread.start();
			}
		}
	}
	
	/**
	 * Leaves mBatch unchanged when the status check fails, so LoadBatchref can detect the failure
	 * by an empty batch.
	 */
	private void getBatchRef() {
		WebService mWebService = new WebService();
		Status = mWebService.checkStatus(mURL, mDSN);
		if (Status.equals("0")) {
			mBatch = mWebService.SyscontrolIncrementValue(mURL, mDSN, mCompany, mUsernum, mDepot, "POP", 2);// next batch number
			// For example, a counter value of 57 becomes PGRN00000057.
			mBatch = "PGRN"+ padLeft(mBatch,8); //padding with zeros upto 8  digits.
		}
	}
	
	/**
	 * Used in barcode mode. It sends the same extras as the list screen plus an empty mPart.
	 * Request code 1 routes the result to the unlock logic in onActivityResult.
	 */
	private void openGRNLine() {
		mRef = editRef.getText().toString();
		mAuditHeader = GRNAuditFields.GetUserFields(layoutAuditFields, "");
		Intent detailsIntent = new Intent(this, POPGrnLine.class);
		detailsIntent.putExtra("mBatch", mBatch);
		detailsIntent.putExtra("mOrder", SalesOrder);
		detailsIntent.putExtra("mSuppRef", mRef);
		detailsIntent.putExtra("mKeyfield", Pophead.getKeyfield());
		detailsIntent.putExtra("mPart", "");
		detailsIntent.putExtra("stockcompany", mStockCompany);
		detailsIntent.putExtra("stockdepot", mStockDepot);
		detailsIntent.putExtra("barcodecompany", mBarcodeCompany);
		detailsIntent.putExtra("barcodedepot", mBarcodeDepot);
		detailsIntent.putExtra("binValidation", mBinValidation);
		detailsIntent.putExtra("PO", Pophead.getOrder());
		detailsIntent.putExtra("batchdate", mCurrentTime);
		detailsIntent.putExtra("grndate", mCurrentDate);
		detailsIntent.putExtra("maxshelflifeoptions", mMaxShelfLifeOptions);
		detailsIntent.putExtra("defaultbin", mDefaultBin);
		detailsIntent.putExtra("auditheader", mAuditHeader);
		startActivityForResult(detailsIntent, 1);
	}
	
	/**
	 * Used when barcode mode is off; the audit header is read from the fields at the moment the
	 * screen opens.
	 */
	private void openGRNLineList() {
		mRef = editRef.getText().toString();
		mAuditHeader = GRNAuditFields.GetUserFields(layoutAuditFields, "");
		Intent detailsIntent = new Intent(this, POPGrnLineList.class);
		detailsIntent.putExtra("mBatch", mBatch);
		detailsIntent.putExtra("mOrder", SalesOrder);
		detailsIntent.putExtra("mSuppRef", mRef);
		detailsIntent.putExtra("mKeyfield", Pophead.getKeyfield());
		detailsIntent.putExtra("stockcompany", mStockCompany);
		detailsIntent.putExtra("stockdepot", mStockDepot);
		detailsIntent.putExtra("barcodecompany", mBarcodeCompany);
		detailsIntent.putExtra("barcodedepot", mBarcodeDepot);
		detailsIntent.putExtra("binValidation", mBinValidation);
		detailsIntent.putExtra("PO", Pophead.getOrder());
		detailsIntent.putExtra("batchdate", mCurrentTime);
		detailsIntent.putExtra("grndate", mCurrentDate);
		detailsIntent.putExtra("maxshelflifeoptions", mMaxShelfLifeOptions);
		detailsIntent.putExtra("defaultbin", mDefaultBin);
		detailsIntent.putExtra("auditheader", mAuditHeader);
		startActivityForResult(detailsIntent, 1);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera wrote the photo to outputFileUri, so the image is decoded from that file
		// rather than from the returned intent.
		if (requestCode == REQUEST_IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				Uri capturedImage = outputFileUri;
				ContentResolver cr = this.getContentResolver();
				Bitmap bitmap;
				try {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
						bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(cr, capturedImage), new ImageDecoder.OnHeaderDecodedListener() {
							@Override
							public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
								// A software-allocated, mutable bitmap is requested so the decoded
								// image can be compressed directly.
								decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
								decoder.setMutableRequired(true);
							}
						});
					}
					else{
						bitmap = MediaStore.Images.Media.getBitmap(cr, capturedImage);
					}

					//compress bitmap to bytearray and encode it to base 64 string then add to appimage object
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// JPEG quality 25 keeps the upload small. The stored size is the compressed
					// byte count, recorded before base64 encoding enlarges the text.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 25, baos);
					byte[] b = baos.toByteArray();// Base64 encode the byte array
					AppImage.setImageSize(b.length);

					String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
					AppImage.setImageData(encodedImage);
					SavePhoto();

				} catch (Exception e) {
					Toast.makeText(this, "Failed to save image", Toast.LENGTH_LONG).show();
					// Clearing AppImage on failure lets onResume reset the screen again.
					AppImage = null;
				}
			}
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK && data != null) {
				if (data != null) {
					// The line screen returns the finished order number in the order extra.
					LastOrder = data.getStringExtra("order");
				}
				runOnUiThread(new Runnable() { // disable the date option once a receipt has been made
					public void run() {
						txtDate.setEnabled(false);
						txtDate.setTextColor(Color.DKGRAY);
					}
				});
				if (!LastOrder.equals("")) {
					// LockedOrder is cleared before unlocking so onDestroy does not unlock the
					// same order a second time.
					LockedOrder = "";
					Boolean wasComplete = Common.InterruptThread(workerThread);
					if (wasComplete) {
						workerThread = new Thread(null, UnlockOrder2, "unlock");
						workerThread.start();
					}
				}
			}
		}
	}

	/**
	 * The upload runs only when Common.InterruptThread reports the previous worker complete.
	 */
	private void SavePhoto() {
		Boolean complete = Common.InterruptThread(workerThread);
		if (complete) {
			workerThread = new Thread(null, SavePhoto, "Listen");
			workerThread.start();
		}
	}
	
	/**
	 * Run from onDestroy; it unlocks by company and order number, unlike the keyfield-based calls
	 * in CheckRemainingMethod.
	 */
	private Runnable UnlockOrder1 = new Runnable() {
		public void run() {
			WebService mWebService = new WebService();
			mWebService.setPurchaseOrderLockStatus(mURL, mDSN, mCompany, LockedOrder, 0);
		}
	};
	
	/**
	 * Unlocks the order that the line screen finished and, when logging is on, logs the finish.
	 * LastOrder is emptied only inside the logging branch.
	 */
	private Runnable UnlockOrder2 = new Runnable() {
		public void run() {
			WebService mWebService = new WebService();
			mWebService.setPurchaseOrderLockStatus(mURL, mDSN, mCompany, LastOrder, 0);
			if(SystemLogging && !LastOrder.equals("")) {
				mWebService.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "POP", 33, LastOrder, "GRN finished via Android");
				LastOrder = "";
			}

		}
	};

	/**
	 * Runs on workerThread. It locks the form, releases any previous order lock, reads the new
	 * header, then lets CheckRemainingMethod validate, lock and show it. OK is re-enabled only
	 * when a header was found.
	 */
	private Runnable LoadPophead = new Runnable() { // checking initial status name and details of order.
		public void run() {
			runOnUiThread(new Runnable() { // locking the form before calling the server
				public void run() {
					setFieldsEnabled(false);
					pBar.setVisibility(View.VISIBLE);
					btnOk.setEnabled(false);
				}
			});

			if (!LockedOrder.equals("")) {
				WebService mWebService = new WebService();
				mWebService.setPurchaseOrderLockStatus(mURL, mDSN, mCompany, LockedOrder, 0);
			}
			getPophead();
			CheckRemainingMethod();
			runOnUiThread(new Runnable() {
				public void run() {
					pBar.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
					if (Pophead.getKeyfield() != 0) {
						editOrder.setText(editOrder.getText().toString().toUpperCase());
						btnOk.setEnabled(true);
					}
				}
			});

		}
	};

	/**
	 * The batch reference is fetched only once per visit. The second empty check catches a failed
	 * fetch and stops before any log entry or screen change.
	 */
	private Runnable LoadBatchref = new Runnable() { // getting batch reference, logging the start and opening the GRN line screen
		public void run() {
			runOnUiThread(new Runnable() { // locking the form before calling the server
				public void run() {
					pBar.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			if (mBatch.equals("")) {
				getBatchRef();
			}
			if (mBatch.equals("")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext, "Unable to connect to Web Service", Toast.LENGTH_LONG).show();
						pBar.setVisibility(View.INVISIBLE);
						setFieldsEnabled(true);
					}
				});
				return;
			}
			if (SystemLogging) {
				WebService mWebService = new WebService();
				String mStatus = mWebService.checkStatus(mURL, mDSN);
				if (mStatus.equals("0")) {
					// The downtime logoff call is made only for that company serial value, and
					// only when logging is on.
					if (db.getCompanySerial(mStockCompany) == 1290) {
						mWebService.LogoffDowntime(mURL, mDSN,mStockCompany,mStockDepot, Common.getUsernum(),"");
					}		
					mWebService.SyslogCreate(mURL, mDSN,mStockCompany, Common.getUsernum(), mStockDepot, "POP", 33, Pophead.getOrder(),"GRN started via Android");			
				}
			}
			runOnUiThread(new Runnable() {
				public void run() {
					pBar.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
				}
			});
			if (mRequireImage) {

				runOnUiThread(new Runnable() {
					public void run() {
						if (BarcodeMode) {
							openGRNLine();
						} else {
							openGRNLineList();
						}
					}
				});
			}
			else {
				runOnUiThread(new Runnable() {
					public void run() {
						if (BarcodeMode) {
							openGRNLine();
						} else {
							openGRNLineList();
						}
					}
				});
			}
		}
	};

	/**
	 * Creates a batch first when a photo is taken before any receipt, and copies it into the
	 * image's first reference. Images go to the app image store when required, or otherwise to
	 * document management with the supplier account. A non-zero result counts as saved.
	 */
	private Runnable SavePhoto = new Runnable() { // saving the photo through the web service
		private boolean ret;

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					pBar.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});

			WebService mWebService = new WebService();

			if (mBatch.equals("")) { //restricting if user click on photo taking button before creating batch
				getBatchRef();
				AppImage.setReference1(mBatch);
			}

			ret = false;
			String mStatus = mWebService.checkStatus(mURL, mDSN);
			if (mStatus.equals("0")) {
				int result;
				if(mRequireImage)
					result = mWebService.saveAppImage(mURL, mDSN, Common.getCompany(), Common.getDepot(), Common.getUsernum(), 1, AppImage.getReference1(), AppImage.getReference2(), AppImage.getReference3(), AppImage.getImageData(), AppImage.getImageSize());
				else
					result = mWebService.saveGRNImage(mURL, mDSN, mDocmanDSN, Common.getCompany(), Common.getDepot(), AppImage.getReference2(), Pophead.getInvAccount(), AppImage.getReference3(), AppImage.getReference1(), Common.getUsernum(), AppImage.getImageData(), AppImage.getImageSize());

				if (result != 0) {
					AppImages.add(AppImage);
					ret = true;

					runOnUiThread(new Runnable() {
						public void run() {
							txtNoPhotos.setText(String.valueOf(AppImages.size()));
							Toast.makeText(mContext, "Image saved successfully", Toast.LENGTH_LONG).show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "Unable to save image", Toast.LENGTH_LONG).show();
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext, "Unable to connect to Web Service", Toast.LENGTH_LONG).show();
					}
				});
			}

			// Cleared on every outcome, ending the capture so later resumes clear the screen.
			AppImage=null; // deleting
			final boolean savedFinal = ret;

			runOnUiThread(new Runnable() {
				public void run() {
					pBar.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);

					// After a successful save the user may take another photo; No goes straight on
					// to the line screen, since a batch now exists.
					if (savedFinal && Pophead.getKeyfield() != 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("GRN Image");
						builder.setMessage("Add another image?");
						builder.setCancelable(false);
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								takePhoto();
								dialog.cancel();
							}
						});
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (BarcodeMode) {
									openGRNLine();
								} else {
									openGRNLineList();
								}
								dialog.cancel();
							}
						});
						builder.show();
					}
				}
			});
		}
	};

	/**
	 * Pads with zeros up to the given length. For example, "123" with length 8 gives "00000123";
	 * input already 8 or more characters long is returned unchanged.
	 */
	private String padLeft(String inputString, int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length - inputString.length()) {
			sb.append('0');
		}
		sb.append(inputString);
		return sb.toString();
	}
	
	/**
	 * Runs on the worker thread after getPophead. Order type Q and a positive flag_lock are
	 * refused and the screen is cleared. Otherwise the lock status is set to 2 by keyfield and the
	 * order number is recorded for later unlocking. The lock is reset to 0 when no lines remain to
	 * receive.
	 */
	private void CheckRemainingMethod() {// checking the order can be received, locking it and checking remaining lines
		runOnUiThread(new Runnable() {
			public void run() {
				pBar.setVisibility(View.VISIBLE);
				setFieldsEnabled(false);
			}
		});
		if (Pophead.getOrderType().equals("Q")) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mContext, "Receipt of an enquiry is not allowed", Toast.LENGTH_LONG).show();
					pBar.setVisibility(View.INVISIBLE);
					clearScreen();
					setFieldsEnabled(true);

				}
			});
		} else if (Pophead.getFlagLock() > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mContext, "Order is locked", Toast.LENGTH_LONG).show();
					pBar.setVisibility(View.INVISIBLE);
					clearScreen();
					setFieldsEnabled(true);
				}
			});
		} else {
			WebService mWebService = new WebService();
			String mStatus = mWebService.checkStatus(mURL, mDSN);
			if (mStatus.equals("0")) {//lock on the order if no issue prior to it.
				mWebService.setPurchaseOrderLockStatus(mURL, mDSN, Pophead.getKeyfield(), 2);
				LockedOrder = Pophead.getOrder();
			}
			if (Pophead.getKeyfield() == 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext, "Order Not Found", Toast.LENGTH_LONG).show();
						pBar.setVisibility(View.INVISIBLE);
						clearScreen();
						setFieldsEnabled(true);
					}
				});
			} else {
				mWebService = new WebService();
				mStatus = mWebService.checkStatus(mURL, mDSN);
				if (mStatus.equals("0")) {//check whether any lines remain to be received
					// Only a successful status check updates LinesRemain; a failure leaves the
					// previous value and shows a connection message.
					LinesRemain = mWebService.POPGRNLinesRemaining(mURL, mDSN,mCompany, Pophead.getKeyfield());
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext,"Unable to connect to Web Service", Toast.LENGTH_LONG).show();
						}
					});
				}
				if (!LinesRemain) {
					mWebService = new WebService();
					mStatus = mWebService.checkStatus(mURL, mDSN);
					if (mStatus.equals("0")) {
						mWebService.setPurchaseOrderLockStatus(mURL,mDSN, Pophead.getKeyfield(),0);
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// LinesRemain is read inside the UI runnable after the worker has already
						// assigned it.
						if (!LinesRemain) {
							Toast.makeText(mContext,"No Lines Remaining", Toast.LENGTH_LONG).show();
							clearScreen();
							EditText editOrder;
							editOrder = (EditText) findViewById(R.id.edit_order_no);
							editOrder.setEnabled(true);
							editOrder.requestFocus();
						} else {
							LoadValues();
						}
						pBar.setVisibility(View.INVISIBLE);
						setFieldsEnabled(true);
					}
				});
			}
		}
	}

	/**
	 * The lock held by this screen is released on a background thread, because web service calls
	 * are made off the UI thread.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (!LockedOrder.equals("")) {
			Boolean wasComplete = Common.InterruptThread(workerThread);
			if (wasComplete) {
				workerThread = new Thread(null, UnlockOrder1, "unlock");
				workerThread.start();
			}
		}
		if(db!=null) {
			db.closeDB();
		}
	}

	/**
	 * Without a batch nothing was received, so the screen finishes at once. Otherwise completion
	 * is confirmed, with a stronger warning when images are required and none were saved.
	 */
	private void confirmComplete(){
		if (!mBatch.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			if (mRequireImage && AppImages.size() == 0){
				builder.setTitle("GRN - No Images");
				builder.setMessage("No images have been added. Are you sure you want to complete this receipt?");
			}
			else{
				builder.setTitle("GRN");
				builder.setMessage("Are you sure you want to complete this receipt?");
			}
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MarkComplete();
						dialog.cancel();
					}
				});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			builder.show();
		}
		else{
			finish();
		}
	}

	/**
	 * Interrupts any running worker and starts the completion job regardless of what
	 * Common.InterruptThread reports.
	 */
	private void MarkComplete() {
		Common.InterruptThread(workerThread);
		workerThread = new Thread(null, Complete, "Listen");
		workerThread.start();
	}

	/**
	 * Marks the batch complete when the service is reachable, then finishes the screen whether or
	 * not that call was made.
	 */
	private Runnable Complete = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					pBar.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			WebService mWebService = new WebService();
			String mStatus = mWebService.checkStatus(mURL, mDSN);
			if (mStatus.equals("0")) {
				mWebService.POPGRNMarkComplete(mURL, mDSN, mBatch);
			}
			else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext, "Unable to connect to Web Service",Toast.LENGTH_LONG).show();
					}
				});
			}
			runOnUiThread(new Runnable() {
				public void run() {
					pBar.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
					finish();
				}
			});
		}
	};

	private void GetAllBins() {
		// A bin load still running is interrupted before a new one starts.
		if (secondWorkerThread != null && secondWorkerThread.isAlive()) {
			secondWorkerThread.interrupt();
		}
		secondWorkerThread = new Thread(null, getAllBins, "getAllBins");
		secondWorkerThread.start();
	}

	private Runnable getAllBins = new Runnable() {
		public void run() {
			WebService mWebService = new WebService();
			String mStatus = mWebService.checkStatus(mURL, mDSN);
			if (mStatus.equals("0")) {
				// Both lists are cleared before refilling so a reload does not duplicate bins;
				// each pair is split into bin and barcode at the same index.
				if(mBins==null) {mBins=new ArrayList<>();}
				mBins.clear();
				if(mBinsBarcodes==null) {mBinsBarcodes=new ArrayList<>();}
				mBinsBarcodes.clear();
				List<Pair<String,String>> result=mWebService.GetAllBinsWithBarcode(mURL,mDSN, mStockCompany, mStockDepot);
				for (int i = 0; i < result.size(); i++) {
					mBins.add(result.get(i).first);
					mBinsBarcodes.add(result.get(i).second);
				}
			}
		}
	};

	private void GetControlCodeSettings() {
		Common.InterruptThread(workerThread);
		workerThread = new Thread(null, getControlCodeSettings, "getControlCodeSettings");
		workerThread.start();
	}

	/**
	 * Stock setting 22 is read as company,depot. For example, "2, 05" gives barcode company 2 and
	 * depot 05, while 0 in either part falls back to the stock company or depot. The shelf-life
	 * and default-bin values come from a second status check.
	 */
	private Runnable getControlCodeSettings = new Runnable() {
		public void run() {
			WebService mWebService = new WebService();
			String mStatus = mWebService.checkStatus(mURL, mDSN);
			if (mStatus.equals("0")) {
				mBarcodeSettings = mWebService.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 22);
				String[] barcodesettings=mBarcodeSettings.split(",");
				mBarcodeCompany = mStockCompany;
				mBarcodeDepot = mStockDepot;
				if (barcodesettings.length > 0) {
					if (!barcodesettings[0].equals("")) {
						mBarcodeCompany = Integer.valueOf(barcodesettings[0]);
						if (mBarcodeCompany == 0) {
							mBarcodeCompany = mStockCompany;
						}
					}
					if (barcodesettings.length > 1) {
						if (!barcodesettings[1].equals("")) {
							mBarcodeDepot = barcodesettings[1].trim();
							if (mBarcodeDepot.equals("0")) {
								mBarcodeDepot = mStockDepot;
							}
						}
					}
				}
			}

			mWebService = new WebService();
			mStatus = mWebService.checkStatus(mURL, mDSN);
			if (mStatus.equals("0")) {
				mMaxShelfLifeOptions = mWebService.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(),mDepot, "Stock", 91);
				mDefaultBin = mWebService.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "POP", 72);
			}
		}
	};

	/**
	 * Uses the showDialog(int, int) overload below, which builds the date picker directly.
	 */
	public void setDate() {
		showDialog(1,0).show();
	}

	/**
	 * The picker's month is zero-based, so 1 is added. For example, day 5 of month index 2 gives
	 * 05/03/ followed by the year in the label. mCurrentTime becomes yyyy-MM-dd with no time part.
	 */
	DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			month = month + 1;
			String strYear = String.valueOf(year);
			String strMonth = String.valueOf(month);
			String strDay = String.valueOf(day);

			if (month < 10) {
				strMonth = "0" + month;
			}
			if (day < 10) {
				strDay = "0" + day;
			}
			txtDate.setText(strDay + "/" + strMonth + "/" + strYear);
			mCurrentDate = txtDate.getText().toString();
			mCurrentTime = strYear + "-" + strMonth + "-" + strDay;
		}
	};

	/**
	 * Any id other than 1 returns null. The picker always opens on today's date, not on a date
	 * chosen earlier.
	 */
	protected Dialog showDialog(int id, int shift) {
		if (id != 1)
			return null;
		c = Calendar.getInstance();
		return new DatePickerDialog(this, myDateSetListener, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
	}
}
