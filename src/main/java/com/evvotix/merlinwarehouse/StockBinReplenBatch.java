/*
 * Lets a user pick a bin range, a part range and a stock level, then builds a replenishment batch
 * from them and opens its summary screen. On a worker thread it checks the web service, takes a
 * new batch number from it, and runs one SQL statement that stamps every binminmax row returned by
 * fn_bin_replenishment with that batch, the user number and the transfer quantity. The progress
 * bar and disabled fields cover that run, and each outcome re-enables them on the UI thread. The
 * batch number and a clear flag go back to the calling activity through getBatch before every
 * finish, whether the user leaves with back or home or the summary screen returns data.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class StockBinReplenBatch extends Activity {

	/**
	 * The current batch-creation thread; createBatch starts a new one only when
	 * Common.InterruptThread returns true for this one.
	 */
	Thread workerThread;
	
	private Context mContext;
	
	private Database db;
	
	private Integer mCompany;
	private String mDepot;
	private Integer mStockCompany;
	private String mStockDepot;	// stock site
	private String mURL;
	private String mDSN;
	private int mUsernum;
	/**
	 * Batch number, where 0 means none was created; the worker thread writes it, and binReplen and
	 * getBatch read it.
	 */
	private int mBatch;
	
	private boolean mLoading = false;
	
	private boolean SystemLogging;
	
	/**
	 * Copied from the summary screen's "clear" extra and handed back to the caller unchanged.
	 */
	private boolean ClearBatch = false;
	
	TextView txtTitle;
	EditText editFromBin;
	EditText editFromPart;
	EditText editToBin;
	EditText editToPart;
	EditText editLevel;
	Button btnOk;
	ProgressBar progressBar1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_bin_replen_batch);
		
		Bundle extras = getIntent().getExtras();
		 // Without extras these fields keep their defaults, so mCompany and mStockCompany stay
		 // null.
		 if (extras != null) { 
			 	mCompany = extras.getInt("mCompany");
				mDepot = extras.getString("mDepot");
				mStockCompany = extras.getInt("mStockCompany");
				mStockDepot = extras.getString("mStockDepot");
				mURL = extras.getString("mURL");
				mDSN = extras.getString("mDSN");
				mUsernum = extras.getInt("mUsernum");
	 		}
		
		mContext = this;
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SystemLogging = prefs.getBoolean("system_logging", false);
        
        mBatch = 0;
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		db = new Database(this);

		txtTitle = (TextView) findViewById(R.id.txt_title);
		editFromBin = (EditText) findViewById(R.id.edit_from_bin);
		editFromPart = (EditText) findViewById(R.id.edit_from_part);
		editToBin = (EditText) findViewById(R.id.edit_to_bin);
		editToPart = (EditText) findViewById(R.id.edit_to_part);
		editLevel = (EditText) findViewById(R.id.edit_stock_level);
		btnOk = (Button) findViewById(R.id.btn_ok);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Blank fields get defaults before the batch is built so the SQL always receives
				// full ranges: "0" for the lower bin and part, fifteen Z's for the upper ones, and
				// 100 for the level; the defaults are written into the visible fields.
				if (editFromBin.getText().toString().equals("")){
					editFromBin.setText("0");
				}
				if (editToBin.getText().toString().equals("")){
					editToBin.setText("ZZZZZZZZZZZZZZZ");
				}
				if (editFromPart.getText().toString().equals("")){
					editFromPart.setText("0");
				}
				if (editToPart.getText().toString().equals("")){
					editToPart.setText("ZZZZZZZZZZZZZZZ");
				}
				if (editLevel.getText().toString().equals("")){
					editLevel.setText("100");
				}
				createBatch();
			}
			
		});
		
	}
	
	@Override
	public void onDestroy() {
    	super.onDestroy();
        if (db != null){
        	db.closeDB();
        }
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem menuItem){
	  switch (menuItem.getItemId()) {
	   	case android.R.id.home:
	    	// Home behaves like back: the result is set first so finish returns it.
	    	getBatch();
	    	finish();
	  }
	  return super.onOptionsItemSelected(menuItem);
	 }
	 
		/**
		 * Sets a result holding only the batch number, without the clear flag that getBatch adds.
		 */
		private void setRes(int batch){
			Intent i = new Intent();
			i.putExtra("batch", batch);
			setResult(RESULT_OK, i);
		}
	 
	@Override
	public void onBackPressed() {
	    getBatch();
	    finish();
	}
	
	private void clearScreen(){
		editFromBin.setText("");
		editToBin.setText("");
		editFromPart.setText("");
		editToPart.requestFocus();
		editLevel.setText("");
	}
	
	/**
	 * Used to lock the inputs and the OK button while the worker runs, which also blocks a second
	 * click during creation.
	 */
	private void setFieldsEnabled(boolean status){
		editFromBin.setEnabled(status);
		editToBin.setEnabled(status);
		editFromPart.setEnabled(status);
		editToPart.setEnabled(status);
		editLevel.setEnabled(status);
		btnOk.setEnabled(status);
	}
	
	public void createBatch(){
		if (Common.InterruptThread(workerThread)){
			workerThread = new Thread(null, CreateBatch, "Listen");
			workerThread.start();
		}
	}
	
	private Runnable CreateBatch = new Runnable(){
		public void run(){
			runOnUiThread(new Runnable(){
				public void run(){
					progressBar1.setVisibility(View.VISIBLE);
					setFieldsEnabled(false);
				}
			});
			// Reset first so every failure path leaves mBatch at 0.
			mBatch = 0;
			WebService get = new WebService();
			if (get.checkStatus(mURL, mDSN).equals("0")){
				mBatch = Integer.valueOf(get.SyscontrolIncrementValue(mURL, mDSN, mStockCompany, mUsernum, mStockDepot, "Stock", 82));
				// Only a positive number from the service counts as a created batch.
				if (mBatch > 0){
					// The field text is upper-cased and the level parsed as an integer; only rows
					// whose transfer_qty is above zero are stamped with the batch, user number and
					// quantity.
					String strSQL = "SELECT TRUE; "
							+	"UPDATE binminmax "
							+	"SET replen_batch = " + Common.DBInt(mBatch) + ", "
							+	"replen_flag = " + Common.DBInt(mUsernum) + ", "
							+	"replen_qty = x.transfer_qty "
							+	"FROM "
							+	" (SELECT binminmaxid, transfer_qty "
							+	"FROM fn_bin_replenishment(" + Common.DBInt(mStockCompany) + "," + Common.DBStr(mStockDepot) + ", "
							+	Common.DBInt(mUsernum) + "," 
							+	Common.DBStr(editFromBin.getText().toString().toUpperCase()) + "," + Common.DBStr(editToBin.getText().toString().toUpperCase()) + ","
							+	Common.DBStr(editFromPart.getText().toString().toUpperCase()) + "," + Common.DBStr(editToPart.getText().toString().toUpperCase()) + ","
							+	Common.DBInt(Integer.valueOf(editLevel.getText().toString().toUpperCase())) + ", 0)) x " 
							+	"WHERE binminmax.binminmaxid = x.binminmaxid " 
							+	"AND x.transfer_qty > 0;";
					WebService save_get = new WebService();
					// The service status is checked again just before the update runs.
					if (save_get.checkStatus(mURL, mDSN).equals("0")){
						save_get.runSQL(mURL, mDSN, strSQL);
						runOnUiThread(new Runnable(){
							public void run(){
								progressBar1.setVisibility(View.GONE);
								setFieldsEnabled(true);
							}
						});
						// The summary opens only after the update has been sent and the fields are
						// enabled again.
						binReplen();						
					} else {
						runOnUiThread(new Runnable(){
							public void run(){
								Toast.makeText(mContext, "Unable to connect to web services", Toast.LENGTH_LONG).show();
								progressBar1.setVisibility(View.GONE);
								setFieldsEnabled(true);
							}
						});
					}
				} else {
					runOnUiThread(new Runnable(){
						public void run(){
							Toast.makeText(mContext, "Unable to create batch", Toast.LENGTH_LONG).show();
							progressBar1.setVisibility(View.GONE);
							setFieldsEnabled(true);
						}
					});
				}
			} else {
				runOnUiThread(new Runnable(){
					public void run(){
						Toast.makeText(mContext, "Unable to connect to web services", Toast.LENGTH_LONG).show();
						progressBar1.setVisibility(View.GONE);
						setFieldsEnabled(true);
					}
				});
			}
		}
	};
		
	private void binReplen(){
		Intent activity2Intent = new Intent(this, StockBinReplenSummary.class);
		activity2Intent.putExtra("mURL", mURL);
		activity2Intent.putExtra("mDSN", mDSN);
		activity2Intent.putExtra("mCompany", mCompany);
		activity2Intent.putExtra("mDepot", mDepot);
		activity2Intent.putExtra("mUsernum", mUsernum);
		activity2Intent.putExtra("BatchNo", mBatch);
		activity2Intent.putExtra("StockCompany", mStockCompany);
		activity2Intent.putExtra("StockDepot", mStockDepot);
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(activity2Intent,1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 1 is the request code used when starting the summary activity
		if(requestCode == 1) {
			// When the summary returns no data, this screen stays open and mBatch is unchanged.
			if (null != data) {
				mBatch = data.getIntExtra("batch", 0);
				ClearBatch = data.getBooleanExtra("clear", false);
				getBatch();
				finish();
			}
		}
	}
	
	/**
	 * Packs mBatch and ClearBatch as the OK result; it is called before each finish so the caller
	 * always gets both.
	 */
	private void getBatch(){
		Intent i = new Intent();
		i.putExtra("batch", mBatch);
		i.putExtra("clear", ClearBatch);
		setResult(RESULT_OK, i);
	}
}
