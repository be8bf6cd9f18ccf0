/*
 * Drives the first step of a goods-received note by finding a supplier, collecting a supplier
 * reference and audit fields, then opening the order-selection screen. onCreate reads local
 * settings, resolves the stock company and depot, and starts a background load of control-code
 * values. Typing an account runs a supplier search on a worker thread through the web service. A
 * single or exact match fills the address fields; otherwise a dialog lists the candidates and
 * feeds the chosen account back through setSupplier. Confirming fetches a batch reference once,
 * passes the supplier, batch and settings to POPGRNSelectOrders, and backing out marks that batch
 * complete.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class POPGrnGetSupplier extends Activity {
	/**
	 * Holds the account in upper case as last searched; the editor listener compares against it so
	 * pressing enter on an unchanged account does not search again.
	 */
	private String				SupplierAccount			= "";
	private String				SupplierName			= "";
	StructPophead				Pophead;
	private Database			db;
	/**
	 * Status keeps the last checkStatus result; every web call in this class treats "0" as the
	 * service being reachable.
	 */
	private String 				mURL, mDSN, Status = "";
	private Integer				mUsernum = 1, mCompany = 1;
	private int					mStockCompany;
	/**
	 * mBatch stays empty until getBatchRef succeeds. clearScreen does not reset it, so one batch
	 * is reused for every receipt started in this activity, and a non-empty value makes back ask
	 * to mark the batch complete.
	 */
	private String 				mDepot = "01", mBatch = "", mStockDepot, mCurrentDate, mBarcodeSettings;
	private Context				mContext;
	private ArrayList<StructPophead> Suppliers;
	private LinearLayout 		layoutAuditFields;
	EditText					editRef, editAccount;
	TextView					txtName, txtAdd1, txtAdd2, txtCity, txtCounty, txtCountry, txtPostcode, txtDate, txtBatch, txtNoPhotos;
	ProgressBar 				pBar;
	Button						btnOk;
	ImageButton					imgPhoto;
	/**
	 * mCurrentTime starts as a full date-time stamp but becomes date-only once the user picks a
	 * date; it is passed on as the batch date.
	 */
	private String				mCurrentTime, mRef, mBarcodeDepot, mDefaultBin = "";
	private boolean				SystemLogging, mBinValidation = false, mRequireImage = false;
	boolean						mForceSupplierRef = false;
	private String				mMaxShelfLifeOptions = "", mAuditHeader = "";
	Calendar 					c;
	private int					mBarcodeCompany;
	Thread 						t, t1;
	private POPGRNAuditFields	GRNAuditFields;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop_grn_get_supplier);
		getIntent().getExtras();

		this.mContext = this;

		// The order of these calls matters: settings set mCompany and mDepot, which
		// getStockCompanyDepot reads, and getFeatures then checks against the resolved
		// mStockCompany.
		db = new Database(this);
		LoadWebServiceSettings();
		getStockCompanyDepot();
		getFeatures();
		Pophead = new StructPophead();
		
		pBar 		= (ProgressBar)	findViewById(R.id.progressBar1);
		txtName 	= (TextView)	findViewById(R.id.txt_supplier_name);
		txtAdd1 	= (TextView)	findViewById(R.id.txt_supplier_add1);
		txtAdd2 	= (TextView)	findViewById(R.id.txt_supplier_add2);
		txtCity 	= (TextView)	findViewById(R.id.txt_supplier_city);
		txtCounty 	= (TextView)	findViewById(R.id.txt_supplier_county);
		txtCountry 	= (TextView)	findViewById(R.id.txt_supplier_country);
		txtPostcode = (TextView)	findViewById(R.id.txt_supplier_postcode);
		txtBatch	= (TextView)	findViewById(R.id.txt_batch_ref);
		txtDate		= (TextView)	findViewById(R.id.txt_batch_date);
		editRef 	= (EditText)	findViewById(R.id.edit_supplier_ref);
		editAccount = (EditText)	findViewById(R.id.edit_account);
		btnOk		= (Button)		findViewById(R.id.btn_ok);
		txtNoPhotos	= (TextView)	findViewById(R.id.txt_no_photos);
		imgPhoto	= (ImageButton)	findViewById(R.id.image_photo);
		
		// The photo counter and photo button appear only when the feature check in getFeatures set
		// mRequireImage.
		if (mRequireImage) {
			txtNoPhotos.setVisibility(View.VISIBLE);
			imgPhoto.setVisibility(View.VISIBLE);
		} else {
			txtNoPhotos.setVisibility(View.GONE);
			imgPhoto.setVisibility(View.GONE);
		}		
		
		layoutAuditFields = (LinearLayout) findViewById(R.id.layout_audit);
		// Audit fields are added to the layout here; ResetUserFields, ValidateUserFields and
		// GetUserFields later work on the same layoutAuditFields container.
		GRNAuditFields = new POPGRNAuditFields(this, mCompany, 1);
		GRNAuditFields.AddUserFields(layoutAuditFields);
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		mCurrentDate = formatter.format(Calendar.getInstance().getTime());
		
		SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mCurrentTime = timeformat.format(Calendar.getInstance().getTime());		
		
		LinearLayout layoutDate = (LinearLayout) findViewById(R.id.layout_date);
		// The date row is visible only when Common.getBuildVersion falls in one of these ranges.
		// When hidden, txtDate still holds today's date, and that date is still sent on as
		// grndate.
		if ((Common.getBuildVersion() > 159.046 && Common.getBuildVersion() <= 160) || (Common.getBuildVersion() > 160.036 && Common.getBuildVersion() <= 161) || (Common.getBuildVersion() > 161.030 && Common.getBuildVersion() <= 162) || (Common.getBuildVersion() > 162.019 && Common.getBuildVersion() <= 163) || (Common.getBuildVersion() > 163.010)) {
			layoutDate.setVisibility(View.VISIBLE);
		} else {
			layoutDate.setVisibility(View.GONE);
		}
		txtDate.setText(mCurrentDate);
		txtDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDate();
			}
		});
		
		editAccount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Searches only on done, next, enter or tab, and only when the upper-cased text
				// differs from SupplierAccount. Returning true consumes the action; false lets the
				// editor handle it normally.
				if ((actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB))
						&& SupplierAccount.equals(v.getText().toString().toUpperCase()) == false) {
					SupplierAccount = v.getText().toString().toUpperCase();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					GetSupplierDetails();
					return true;
				}
				return false;
			}
		});
						
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SystemLogging 			= sharedPref.getBoolean("system_logging", false);
		mForceSupplierRef 		= sharedPref.getBoolean("grn_force_supplier_ref", false);
		// Control-code values load on a background thread, so mBarcodeCompany, mBarcodeDepot,
		// mMaxShelfLifeOptions and mDefaultBin keep their initial values until that thread
		// finishes.
		GetControlCodeSettings();
		
		// Any non-zero bin validation setting for the stock company and depot turns on bin
		// validation for the next screen.
		if (db.getBinvalidation(mStockCompany, mStockDepot) != 0) {
			mBinValidation = true;
		}				
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the activity resumes, including the return from POPGRNSelectOrders, so
		// the screen is ready for the next supplier while the batch reference stays shown.
		clearScreen();
	}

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
		int id = item.getItemId();
		if (id == android.R.id.home) {
			confirmComplete();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}		
	
	private void getFeatures() {
		// The number passed is the feature code checked; a match only switches the photo controls
		// on.
		if (db.isFeatureActive(mStockCompany, 479)) {
			mRequireImage = true;
		}
	}

	private void getStockCompanyDepot() {
		// A stock company of 0 or an empty stock depot from the map falls back to the user's own
		// company or depot. For example, company 0 with depot "02" gives mStockCompany = mCompany
		// and mStockDepot = "02".
		HashMap<String,Object> map = db.getStockCompanyDepot(mCompany, mDepot);
		
		int		company	= 0;
		String 	depot 	= "";

		company				= (Integer) map.get("stockcompany");
		depot				= (String) map.get("stockdepot");
				
		if (company != 0) {
			mStockCompany = company;
		} else {
			mStockCompany = mCompany;
		}
		
		if (!depot.equals("")) {
			mStockDepot = depot;
		} else {
			mStockDepot = mDepot;
		}
	}
	
	private void clearScreen() {
		// Replaces Pophead with an empty record; beginReceipt relies on its empty account to
		// reject a receipt when no supplier is loaded.
		Pophead = new StructPophead();
		SupplierAccount = "";
		SupplierName = "";
		txtName.setText("");
		txtAdd1.setText("");
		txtAdd2.setText("");
		txtCity.setText("");
		txtCounty.setText("");
		txtCountry.setText("");
		txtPostcode.setText("");
		editRef.setText("");
		editAccount.setText("");
		txtBatch.setText(mBatch);
		GRNAuditFields.ResetUserFields(layoutAuditFields);
		// OK stays disabled until a supplier search finishes and setFieldsEnabled turns it back
		// on.
		btnOk.setEnabled(false);
		editAccount.setEnabled(true);
		editAccount.requestFocus();
	}
	
	private void LoadWebServiceSettings() {
		PreferenceManager.getDefaultSharedPreferences(this);

		// mURL, mDSN, company and depot change only when a settings row exists; the user number is
		// read even when no row is found.
		Cursor dbSettings = db.settingsGetRecord();
		if (dbSettings.moveToFirst()) {
			mURL = dbSettings.getString(0);
			mDSN = dbSettings.getString(1);
			mCompany = Common.getCompany();
			mDepot = Common.getDepot();
		}
		mUsernum = Common.getUsernum();
		dbSettings.close();
	}

	/**
	 * Called by the supplier list dialog after a row is picked; it sets the account and runs the
	 * same search as typing it.
	 */
	public void setSupplier(String supplier) {
		SupplierAccount = supplier;
		GetSupplierDetails();
	}
	
	private void GetSupplierDetails() {
		// An empty account starts no search. Otherwise the previous worker in t is passed to
		// Common.InterruptThread before a new one replaces it.
		if (!SupplierAccount.equals("")) {
			Common.InterruptThread(t);
			t = new Thread(null, LoadSuppliers, "Load");
			t.start();
		}
	}
	
	/**
	 * Runs on a worker thread. It disables input and shows progress on the UI thread, rebuilds
	 * Suppliers from the search, then hands control back to LoadValues on the UI thread.
	 */
	private Runnable LoadSuppliers = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setFieldsEnabled(false);
					pBar.setVisibility(View.VISIBLE);
					btnOk.setEnabled(false);			
				}
			});
			
			String sql;
			// Suppliers is recreated before the status check, so an unreachable service leaves it
			// empty and LoadValues reports the supplier as not found.
			Suppliers = new ArrayList<StructPophead>();
			Element xmlElement;
			WebService webService = new WebService();

			Status	= webService.checkStatus(mURL, mDSN);
			
			if (Status.equals("0")) {
				// The ORDER BY puts an exact account match first, which lets LoadValues accept the
				// first row even when the search returns several.
				sql = "SELECT * FROM fn_suppsrch(" + Common.DBInt(Common.getCompany()) + "," + Common.DBInt(Common.getUsernum()) + "," + Common.DBStr(Common.getDepot()) + "," + Common.DBStr(SupplierAccount) + ", 0) ORDER BY CASE WHEN account = " + Common.DBStr(SupplierAccount) + " THEN 0 ELSE 1 END;";

				NodeList nodes = webService.runSQL(mURL, mDSN, sql);
				
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						xmlElement = (Element) node;
		
						StructPophead thissupp = new StructPophead();
						thissupp.setInvAccount(webService.GetNode(xmlElement, "account"));
						thissupp.setInvName(webService.GetNode(xmlElement, "name"));
						thissupp.setInvAdd1(webService.GetNode(xmlElement, "add1"));
						thissupp.setInvAdd2(webService.GetNode(xmlElement, "add2"));
						thissupp.setInvCity(webService.GetNode(xmlElement, "city"));
						thissupp.setInvCounty(webService.GetNode(xmlElement, "county"));
						thissupp.setInvCountry(webService.GetNode(xmlElement, "country"));
						thissupp.setInvPostcode(webService.GetNode(xmlElement, "postcode"));
						Suppliers.add(thissupp);
					}
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pBar.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
					LoadValues();
				}
			});
		}
	};

	private void LoadValues() {
		// With one row, or several whose first row equals the typed account, that supplier is
		// loaded directly. For example, typing "ABC" with rows ABC and ABC2 loads ABC; rows ABC1
		// and ABC2 open the list dialog; no rows shows a toast and clears the screen.
		if (Suppliers != null && Suppliers.size() > 0) {
			if (Suppliers.size() == 1 || (Suppliers.size() > 1 && Suppliers.get(0).getInvAccount().equals(SupplierAccount))) {
				Pophead = Suppliers.get(0);

				// The account is taken from the returned row, so the field shows the stored
				// account rather than the text as typed.
				SupplierAccount = Pophead.getInvAccount();
				SupplierName = Pophead.getInvName();

				editAccount.setText(Pophead.getInvAccount());
				txtName.setText(Pophead.getInvName());
				txtAdd1.setText(Pophead.getInvAdd1());
				txtAdd2.setText(Pophead.getInvAdd2());
				txtCity.setText(Pophead.getInvCity());
				txtCounty.setText(Pophead.getInvCounty());
				txtCountry.setText(Pophead.getInvCountry());
				txtPostcode.setText(Pophead.getInvPostcode());
				editRef.requestFocus();
			} else {
				ShowSupplierList(SupplierAccount);
			}
		} else {
			Toast.makeText(this, "Supplier not found", Toast.LENGTH_LONG).show();
			clearScreen();
		}
	}

	private void ShowSupplierList(String SupplierAccount) {
		// The dialog cannot be cancelled by touching outside it; its Cancel button clears this
		// screen instead.
		DialogShowSupplierList newFragment = DialogShowSupplierList.newInstance(SupplierAccount);
		newFragment.setCancelable(false);
		newFragment.URL = mURL;
		newFragment.DSN = mDSN;
		newFragment.show(getFragmentManager(), "dialog");
	}	
	
	/**
	 * Enabling the fields also enables OK, so after a search OK is active even if no supplier was
	 * loaded; beginReceipt checks that case.
	 */
	private void setFieldsEnabled(boolean setToThis) {
		editRef.setEnabled(setToThis);
		editAccount.setEnabled(setToThis);
		layoutAuditFields.setEnabled(setToThis);
		btnOk.setEnabled(setToThis);
	}	
	
	/**
	 * Checks run in order: a supplier must be loaded, a reference is needed when
	 * grn_force_supplier_ref is set, then any audit fields must validate. The first failure shows
	 * its message and stops.
	 */
	public void beginReceipt(View view) {
		if (Pophead.getInvAccount().equals("")) {
			Toast.makeText(this, "No supplier loaded", Toast.LENGTH_LONG).show();
		} else if (mForceSupplierRef && editRef.getText().toString().equals("")) {
			Toast.makeText(this, "Supplier reference is required", Toast.LENGTH_LONG).show();
		} else {
			if (GRNAuditFields.UserFields != null && GRNAuditFields.UserFields.size() > 0) {
				String message = GRNAuditFields.ValidateUserFields(layoutAuditFields);
				if (!message.equals("")) {
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
			}

			// The batch worker starts only when InterruptThread reports true for the current
			// thread in t.
			if (Common.InterruptThread(t)) {
				t = new Thread(null, LoadBatchref, "Load");
				t.start();
			}
		}
	}

	/**
	 * Runs on a worker thread. It obtains a batch reference if none exists yet, optionally writes
	 * a system log entry, then re-enables the screen and opens order selection only when a batch
	 * reference is now held.
	 */
	private Runnable LoadBatchref = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pBar.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});

			if (mBatch.equals("")) {
				getBatchRef();
			}
			
			// Logging only runs when system_logging is on and the service is reachable; the extra
			// downtime call is made only for the one company serial number tested here.
			if (SystemLogging) {
				WebService webService = new WebService();
				if (webService.checkStatus(mURL, mDSN).equals("0")) {
					int serialno = db.getCompanySerial(mStockCompany);					
                    if (serialno == 1290) {
    					webService.LogoffDowntime(mURL, mDSN, mStockCompany, mStockDepot, Common.getUsernum(), "");
                    }
					webService.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "POP", 33, Pophead.getOrder(), "GRN started via Android");
				}
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pBar.setVisibility(View.INVISIBLE);
					setFieldsEnabled(true);
				}
			});
			// A still-empty mBatch means getBatchRef could not reach the service, so the user sees
			// a connection message instead of moving on.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mBatch.equals("")) {
						Toast.makeText(mContext, "Unable to connect to Web Service", Toast.LENGTH_LONG).show();
					} else {
						openGRNSelectOrders();
					}
			    }
			});			
		}
	};
	
	/**
	 * Leaves mBatch empty when the service status is not "0"; callers treat an empty value as
	 * failure.
	 */
	private void getBatchRef() {
		WebService webService = new WebService();

		Status	= webService.checkStatus(mURL, mDSN);
		
		if (Status.equals("0")) {
			mBatch	= webService.SyscontrolIncrementValue(mURL, mDSN, mCompany, mUsernum, mDepot, "POP", 2);
			// The server counter is zero-padded to eight characters and prefixed. For example, a
			// counter of "123" gives "PGRN00000123".
			mBatch = "PGRN" + padLeft(mBatch, 8);
		}		
	}
	
	private void openGRNSelectOrders() {
		// Reference and audit header are read at the moment of opening, after validation in
		// beginReceipt has passed.
		mRef = editRef.getText().toString();
		
		mAuditHeader = GRNAuditFields.GetUserFields(layoutAuditFields, "");
		
		Intent nextScreen = new Intent(this, POPGRNSelectOrders.class);
		nextScreen.putExtra("mBatch", mBatch);
		nextScreen.putExtra("mSuppRef", mRef);
		nextScreen.putExtra("mKeyfield", Pophead.getKeyfield());
		nextScreen.putExtra("mPart", "");
		nextScreen.putExtra("stockcompany", mStockCompany);
		nextScreen.putExtra("stockdepot", mStockDepot);
		nextScreen.putExtra("barcodecompany", mBarcodeCompany);
		nextScreen.putExtra("barcodedepot", mBarcodeDepot);
		nextScreen.putExtra("binValidation", mBinValidation);	
		nextScreen.putExtra("PO", Pophead.getOrder());
		nextScreen.putExtra("batchdate", mCurrentTime);
		nextScreen.putExtra("grndate", mCurrentDate);
		nextScreen.putExtra("maxshelflifeoptions", mMaxShelfLifeOptions);	
		nextScreen.putExtra("defaultbin", mDefaultBin);
		nextScreen.putExtra("supplier", SupplierAccount);	
		nextScreen.putExtra("suppliername", SupplierName);	
		nextScreen.putExtra("auditheader", mAuditHeader);	

		// Request code 1 is matched in onActivityResult.
		startActivityForResult(nextScreen, 1);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case 1:
			// Only a RESULT_OK return updates the photo count and locks the date, so the GRN date
			// cannot change after a receipt has been made under this batch.
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					// Adds the images reported by the order screen to the count already shown. For
					// example, a shown 2 plus an extra of 3 displays 5; a missing extra adds 0.
					int photos = Common.ToInteger(txtNoPhotos.getText().toString()) + intent.getIntExtra("images", 0);
					txtNoPhotos.setText(String.valueOf(photos));
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						txtDate.setEnabled(false);
						txtDate.setTextColor(Color.DKGRAY);
					}
				});				
			}
			break;
		}
	}
	
	/**
	 * Pads with leading zeros up to n characters; strings already n or longer are returned
	 * unchanged, so "123456789" with n = 8 stays nine characters.
	 */
	private String padLeft(String s, int n) {
		StringBuilder sb = new StringBuilder();
		int p = n - s.length();
		while (p > 0) {
			sb.append('0');
			p--;
		}
		sb.append(s);
		return sb.toString();
	}	
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.closeDB();
		}
		
	}
	
	/**
	 * With no batch reference nothing has been received, so the activity just closes. Otherwise
	 * the user must confirm, and OK marks the batch complete before closing.
	 */
	private void confirmComplete() {
		AlertDialog.Builder builder;
		
		if (!mBatch.equals("")) {
			builder = new AlertDialog.Builder(mContext);
			builder.setTitle("GRN");
			builder.setMessage("Are you sure you want to complete this receipt?");
			builder.setCancelable(false);
			builder.setPositiveButton("OK",	new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					MarkComplete();
					dialog.cancel();
				}
			});
	
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
	
			builder.show();
		} else {
			finish();
		}
	}
	
	private void MarkComplete() {
		Common.InterruptThread(t);
		t = new Thread(null, Complete, "Listen");
		t.start();
	}

	/**
	 * Runs on a worker thread. It marks the batch complete when the service is reachable; if not
	 * it shows a toast, and in both cases it finishes the activity.
	 */
	private Runnable Complete = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pBar.setVisibility(View.VISIBLE);	
					setFieldsEnabled(false);
				}
			});			
			
			WebService webService = new WebService();

			if (webService.checkStatus(mURL, mDSN).equals("0")) {
				webService.POPGRNMarkComplete(mURL, mDSN, mBatch);
			} else {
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
					finish();
				}
			});	
		}
	};		
	
	private void GetControlCodeSettings() {
		Common.InterruptThread(t);
		t = new Thread(null, getControlCodeSettings, "getControlCodeSettings");
		t.start();		
	}

	/**
	 * Runs on a worker thread started from onCreate. Barcode company and depot default to the
	 * stock company and depot, then take any values from the control code, with 0 meaning keep the
	 * default.
	 */
	private Runnable getControlCodeSettings = new Runnable() {
		@Override
		public void run() {
			WebService webService = new WebService();
			String[]	barcodeSettings;

			if (webService.checkStatus(mURL, mDSN).equals("0")) {
				mBarcodeSettings	= webService.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 22);
				// A value such as "3,02" gives barcode company 3 and depot "02"; "0,0" keeps the
				// stock company and depot; an empty string splits to one empty item, so both
				// defaults stay.
				barcodeSettings		= mBarcodeSettings.split(",");
				
				mBarcodeCompany = mStockCompany;
				mBarcodeDepot = mStockDepot;
				
				if(barcodeSettings.length > 0){
					if (barcodeSettings[0].equals("") == false) {
						mBarcodeCompany = Integer.valueOf(barcodeSettings[0]);
						
						if (mBarcodeCompany == 0) // no company specified in control code for default options
							mBarcodeCompany = mStockCompany;
					}

					if (barcodeSettings.length > 1 && barcodeSettings[1].equals("") == false)	{
						mBarcodeDepot	= barcodeSettings[1].trim();	
						if (mBarcodeDepot.equals("0")) {
							mBarcodeDepot = mStockDepot;
						}
					}
				}				
			}

			// Shelf-life options and default bin come from a second status check, so they can load
			// even if the barcode settings were skipped.
			webService = new WebService();
			if (webService.checkStatus(mURL, mDSN).equals("0")) {
				mMaxShelfLifeOptions = webService.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 91);	
				mDefaultBin = webService.SyscontrolGetValue(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "POP", 72);	
			}			
		}
	};
	
	/**
	 * Lists the suppliers that match a search and returns the chosen account to the hosting
	 * POPGrnGetSupplier. URL and DSN must be set by the caller before show, because the loading
	 * thread reads them.
	 */
	public static class DialogShowSupplierList extends DialogFragment {
		Context mContext;
		AlertDialog			dialog;
		StructPophead		Pophead;
		public  String		URL, DSN;
		private POPGRNSupplierListItemAdapter	aa;
		ArrayList<StructPophead> Suppliers = new ArrayList<StructPophead>();
		private static String 	mSupplierAccount = "";
		ProgressBar 			progressBar1;
		Thread 					t;	
		
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			mContext = context;
		}		
		
		/**
		 * The account goes into a static field, not the argument bundle, so every instance
		 * searches for the value passed by the latest newInstance call.
		 */
		static DialogShowSupplierList newInstance(String thisAccount) {
			DialogShowSupplierList f = new DialogShowSupplierList();
			Bundle bdl = new Bundle();
			f.setArguments(bdl);
	
			mSupplierAccount = thisAccount;
			return f;
		}
	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The list loads on a worker thread started here, before the dialog is shown; LoadList
			// reaches the list view through the dialog field that onStart fills in.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
			LayoutInflater inflater = LayoutInflater.from(mContext);
			final View inflaterView = inflater.inflate(R.layout.activity_pop_grn_supplier_list, null);
			
			builder.setTitle("Suppliers");
			
			// Cancel clears the host screen, so the partly typed account is discarded along with
			// the search.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					((POPGrnGetSupplier) mContext).clearScreen();
					dialog.cancel();
				}
			});
			builder.setView(inflaterView);
			
			progressBar1 = (ProgressBar) inflaterView.findViewById(R.id.progressBar1);
			
			ListThread();
	
			return builder.create();
		}
	
		@Override
		public void onStart() {
			super.onStart();
			dialog = (AlertDialog) getDialog();
		}
	
		@Override
		public void onPause() {
			super.onPause();
		}		
		
		private void ListThread() {
			Thread thread = new Thread(null, LoadList, "Listen");
			thread.start();
		}

		/**
		 * Runs the same supplier search as the activity but keeps only account, name and postcode
		 * for each row, then builds the list on the UI thread.
		 */
		private Runnable LoadList = new Runnable() {
			@Override
			public void run() {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar1.setVisibility(View.VISIBLE);
					}
				});
				
				WebService webService = new WebService();
				StructPophead thisRow;
				Element xmlElement;
				// Suppliers is cleared first, so an unreachable service shows an empty list with
				// the empty-list view.
				Suppliers.clear();
				int i;

				String sql = "SELECT * FROM fn_suppsrch(" + Common.DBInt(Common.getCompany()) + "," + Common.DBInt(Common.getUsernum()) + "," + Common.DBStr(Common.getDepot()) + "," + Common.DBStr(mSupplierAccount) + ", 0) ORDER BY CASE WHEN account = " + Common.DBStr(mSupplierAccount) + " THEN 0 ELSE 1 END;";

				if (webService.checkStatus(URL, DSN).equals("0")) {
					NodeList nodes = webService.runSQL(URL, DSN, sql);
									
					for (i = 0; i < nodes.getLength(); i++) {
						Node node = nodes.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							xmlElement = (Element) node;
		
							thisRow = new StructPophead();
							thisRow.setInvAccount(webService.GetNode(xmlElement, "account"));
							thisRow.setInvName(webService.GetNode(xmlElement, "name"));
							thisRow.setInvPostcode(webService.GetNode(xmlElement, "postcode"));
							Suppliers.add(thisRow);
						}
					}
				}

				// The UI update is skipped when mContext is null.
				if (mContext != null) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LoadList();
							progressBar1.setVisibility(View.INVISIBLE);
						}
					});
				}
				
			}
		};

		/**
		 * The adapter wraps the same Suppliers list the worker filled, and the empty view is shown
		 * when that list has no rows.
		 */
		private void LoadList() {
			aa = new POPGRNSupplierListItemAdapter(mContext, R.layout.listview_pop_grn_supplier_row, Suppliers);
			ListView listItems = (ListView) dialog.findViewById(R.id.listView1);
			listItems.setEmptyView(dialog.findViewById(R.id.empty_list_item));
			listItems.setAdapter(aa);
			
			listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The picked account is searched again through setSupplier, so the host loads
					// the full address rather than the shortened list row.
					Pophead = Suppliers.get(position);
					
					((POPGrnGetSupplier) mContext).setSupplier(Pophead.getInvAccount());
					dialog.dismiss();
				}
			});		
		}
	}
	
	public void setDate() {
		showDialog(1, 0).show();
	}

	/**
	 * Only id 1 builds a dialog: a date picker opened on today's date. Any other id returns null,
	 * and setDate calls show on the result.
	 */
	protected Dialog showDialog(int id, int button) {
		switch (id) {
		case 1:
			c = Calendar.getInstance();
			return new DatePickerDialog(this, myDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		default:
			return null;
		}
	}

	DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			String ms, ds, ys;
			month++;
			ms = String.valueOf(month);
			ds = String.valueOf(day);
			ys = String.valueOf(year);
			
			if (month < 10) ms = "0" + month;
			if (day < 10) ds = "0" + day;

			txtDate.setText(ds + "/" + ms + "/" + ys);
			mCurrentDate = txtDate.getText().toString();
			
			// Replaces the date-time stamp from onCreate with a date-only value in year-month-day
			// order; this is what is sent as batchdate.
			mCurrentTime = ys + "-" + ms + "-" + ds;
		}
	};	
}
