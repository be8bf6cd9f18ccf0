/*
 * Runs a warehouse screen that links stock parts to bins whose codes are a fixed-length prefix
 * plus a fixed-length suffix, and saves each link through a web service. Every lookup and save
 * runs on a background thread that disables the input fields, shows the progress bar, then posts
 * its results back to the UI thread. The lengths and the suffix increment come from a system
 * setting that is loaded once at startup. Entering a prefix lists the bins already assigned under
 * it and proposes the next suffix. Entering a part resolves it by barcode or part code, and OK
 * writes the bin and part pair.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared fields are written by background Runnables and read by UI listeners. The mLoading and
 * validating* flags are the only coordination between them.
 */
public class StockProductBinMaintenance extends Activity {
	
	/**
	 * Holds the latest prefix, suffix, part or save job. Each new job passes the previous one to
	 * Common.InterruptThread before it replaces it.
	 */
	Thread workerThread;
	
	private Database db;
	
	private Integer mCompany;
	private String mDepot;
	private String mURL;
	private String mDSN;
	
	private Spinner spinnerDefaultType;
	private EditText editPrefix;
	private EditText editPart;
	private TextView txtDescription;
	private EditText editSuffix;
	private EditText editSuffixAuto;
	private Spinner spinnerType;
	
	/**
	 * The part most recently resolved by ValidatePart. OK refuses to save unless the part field
	 * still equals this part code.
	 */
	private StructStock stockPart;
	StructProductBin ProductBin;
	private StructProductBin productBin;
	/**
	 * Bins found under the current prefix. It backs the action bar count and the list screen, and
	 * validatePrefix replaces it with a new list before filling it.
	 */
	private ArrayList<StructProductBin> ProductBins;
	
	private Button btnOk;
	private Button btnClear;
	
	/**
	 * Defaults of 4, 4 and 10 are set in onCreate and in getStock38's fallback. Otherwise they
	 * come from the comma-separated Stock 38 setting.
	 */
	private int mPrefixLength;
	private int mSuffixLength;
	private int mIncrement;
	/**
	 * Company and depot used to look up barcodes. They start as the stock company and depot and
	 * may be overridden by the Stock 22 setting.
	 */
	private int mBarcodeCompany;
	private String mBarcodeDepot;
	private String mBarcodeSettings;
	
	/**
	 * True while a background job runs. The key listeners skip validation while it is set, so
	 * Enter cannot start a second job mid-load.
	 */
	boolean mLoading = false;
	
	private DecimalFormat df;
	
	/**
	 * Maps each bin type name to its id. It is static and is cleared and refilled by getStock38,
	 * and saveRecord uses it to turn the spinner text into the id it sends.
	 */
	public static HashMap<String,  Integer> BinTypes = new HashMap<String,  Integer>();
	private String mStock38;
	
	private boolean SystemLogging;
	
	/**
	 * Bin type names in name order, shared by both spinner adapters. It is also handed to the
	 * product bin list screen.
	 */
	private ArrayList<String> list1 = new ArrayList<>(); 
	
	/**
	 * The company and depot whose stock table is searched. They fall back to mCompany and mDepot
	 * when the database maps none.
	 */
	private int mStockCompany;
	private String mStockDepot;	
	
	
	/**
	 * Re-entry guards: a listener sets a flag before it starts a job, and the job's finally block
	 * clears it. A second Enter, focus loss or editor action arriving meanwhile is ignored.
	 */
	private boolean validatingPart = false;
	private boolean validatingSuffix = false;
	private boolean validatingPrefix = false;

	
	ProgressBar progressBar1;
	
	private Integer mUser;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_bin_maintenance);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Without extras, the connection fields and mUser stay null.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");		
			mUser = Common.getUsernum();
		}
		
		db = new Database(this);
			
		// Must follow the Database creation, since it reads the stock company mapping from db.
		getStockCompanyDepot();
		
		mPrefixLength = 4;
		mSuffixLength = 4;
		mIncrement = 10;
		
		editPrefix = (EditText) findViewById(R.id.edit_prefix);
		spinnerDefaultType = (Spinner) findViewById(R.id.spinner_default_type);
		editPart = (EditText) findViewById(R.id.edit_part);
		txtDescription = (TextView) findViewById(R.id.txt_desc1);
		editSuffix = (EditText) findViewById(R.id.edit_suffix);
		editSuffixAuto = (EditText) findViewById(R.id.edit_suffix_auto);
		spinnerType = (Spinner) findViewById(R.id.spinner_type);
		
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnClear = (Button) findViewById(R.id.btn_clear);
		
		SharedPreferences Settings = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	SystemLogging = Settings.getBoolean("system_logging", false);
    	
    	progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);	
    	
    	stockPart = new StructStock();
    	
		// Code 0 also empties the prefix and resets ProductBins, so the action bar count starts at
		// 0.
		clearScreen(0);
		
		// Runs asynchronously. Until it finishes, both spinners have no adapter and the length
		// defaults set above apply.
		GetStock38();
		
		
		editPart.setOnEditorActionListener(new OnEditorActionListener(){
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// A null event is what a soft keyboard action delivers. With a hardware key,
				// acting only on ACTION_DOWN stops the key-up from validating a second time.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					
					if (!v.getText().toString().equals("")) {
						
						if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {						
							
							v.setText(v.getText().toString().toUpperCase());
							
							// A scan holding character 29 is parsed with GS128Barcode and replaced
							// by its GTIN before lookup. If parsing throws, the text stays as
							// typed and the error is logged.
							if (v.getText().toString().contains(String.valueOf((char)29))) {
								
								try {
									
									GS128Barcode barcode = new GS128Barcode(v.getText().toString(),(char)29);
									
									v.setText(barcode.getGTIN());	
									
								} catch (Exception e) {
									Common.WriteLog(e, null);
								}
								
							}
							
							// Returning false while a lookup is in flight lets the action fall
							// through instead of queuing another thread.
							if (validatingPart) return false;
							validatingPart = true;		
							
							ValidatePart(); 
							
							// Consumes the Done or Next action so focus does not move on.
							// ValidatePart itself moves focus to the suffix once the part is
							// found.
							return true;
							
						} else {
							
							return false;
						}
						
					} else {
						
						return false;
					}
					
				} else {
					
					return false;
				} 											
				
			}     	
	    });

		
		editPart.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Hardware Enter or Tab path for scanners that send a key rather than an editor
				// action. It repeats the same uppercase and GTIN steps before validation.
				if(event.getAction() == KeyEvent.ACTION_DOWN) {	
					
					if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB)) {
						
						if (!mLoading && !editPart.getText().toString().equals("")) {
							
							editPart.setText(editPart.getText().toString().toUpperCase());
							
							if (editPart.getText().toString().contains(String.valueOf((char)29))) {

								try {
																											
									GS128Barcode barcode = new GS128Barcode(editPart.getText().toString(),(char)29);
									
									editPart.setText(barcode.getGTIN());
									
								} catch (Exception e) {
									Common.WriteLog(e, null);
								}
								
							}
							
							if (validatingPart) return false;
							validatingPart = true;	
							
							ValidatePart();											
						}							
						
					}
				}

				// Always returns false, so the key still reaches the default handling after
				// validation starts.
				return false;
			}
		});
		
		editPart.setOnFocusChangeListener(new View.OnFocusChangeListener() {

		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		    		
		        // Validates on losing focus, so a part typed and then tapped away from is still
		        // resolved.
		        if (!hasFocus) {		        	
		        	
		        	if (!editPart.getText().toString().equals("")) {
		        		
		        		editPart.setText(editPart.getText().toString().toUpperCase());
		        		
						if (editPart.getText().toString().contains(String.valueOf((char)29))) {

							try {
																										
								GS128Barcode barcode = new GS128Barcode(editPart.getText().toString(),(char)29);
								
								editPart.setText(barcode.getGTIN());
								
							} catch (Exception e) {
								Common.WriteLog(e, null);
							}
							
						}
						
						if (validatingPart) return;
						validatingPart = true;	
						
						ValidatePart();		    		
		    		}
		        }
		    }
		});
		
		
		editPrefix.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {											

					if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB)) {

						// Unlike the focus listener, this path does not check for empty text.
						// ValidatePrefix clears the flag itself when the prefix is empty.
						if (!mLoading) {	
														
							if (validatingPrefix) return false;
							validatingPrefix = true;	
									
							ValidatePrefix();											
						}							
						
					}
				}

				return false;
			}
		});
		
		editPrefix.setOnFocusChangeListener(new View.OnFocusChangeListener() {

		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {		    		
		        if (!editPrefix.getText().toString().equals("") && !hasFocus) {
					
					if (validatingPrefix) return;
					validatingPrefix = true;						
		        	
		        	ValidatePrefix();		    		
		    	}
		    }
		});
		
		
		editSuffix.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {											

					if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_TAB)) {
						
						if (!mLoading) {	
							
							if (validatingSuffix) return false;
							validatingSuffix = true;								
												
							ValidateSuffix();											
						}							
						
					}
				}

				return false;
			}
		});
		
		editSuffix.setOnFocusChangeListener(new View.OnFocusChangeListener() {

		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {		    		
		        if (!editSuffix.getText().toString().equals("") && !hasFocus) {
					
					if (validatingSuffix) return;
					validatingSuffix = true;						
		        	
		        	ValidateSuffix();		    		
		    	}
		    }
		});
		
		
		btnOk.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				
				// Checks run in screen order, and each failure focuses the offending field. Either
				// suffix field satisfies the suffix check.
				if (editPrefix.getText().toString().equals("")) {
					editPrefix.requestFocus();
					Toast.makeText(getBaseContext(), "Prefix required", Toast.LENGTH_LONG).show();
					return;
				}

				if (editSuffix.getText().toString().equals("") && editSuffixAuto.getText().toString().equals("")) {
					editSuffix.requestFocus();
					Toast.makeText(getBaseContext(), "Suffix required", Toast.LENGTH_LONG).show();
					return;
				}
				
				if (editPart.getText().toString().equals("")) {
					editPart.requestFocus();
					Toast.makeText(getBaseContext(), "Part required", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Catches a part edited after validation, or a part whose lookup failed, since
				// stockPart holds only the last successful lookup.
				if (!editPart.getText().toString().equals(stockPart.getPart())) {
					editPart.requestFocus();
					Toast.makeText(getBaseContext(), "Part not validated", Toast.LENGTH_LONG).show();
					return;
				}
				
				if (spinnerType.getSelectedItem() == null) {
					spinnerType.requestFocus();
					Toast.makeText(getBaseContext(), "Bin type required", Toast.LENGTH_LONG).show();
					return;
				}
				
				// A typed suffix takes priority. Otherwise the proposed one is copied into
				// editSuffix, because saveRecord builds the bin from editSuffix only.
				if (editSuffix.getText().toString().equals("")) editSuffix.setText(editSuffixAuto.getText().toString());
				
				SaveRecord();
			}
			
		});
		
		
		btnClear.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {				
				clearScreen(0);
			}
		});
		
	} // end onCreate

	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the bin list and next suffix on every resume, including on return from the list
		// screen. It does nothing while the prefix is empty.
		ValidatePrefix();
	}	
	
	
	@Override
	public void onDestroy(){
	   super.onDestroy();
	   
	   // db is opened in onCreate and closed only here.
	   if (db != null) {
		   db.closeDB();
	   }
	   
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    
	    	case android.R.id.home:
	    		finish();                    
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_stock_product_bin_maintenance, menu);
		return true;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

	    // The action bar item shows the size of ProductBins. invalidateOptionsMenu after each job
	    // re-runs this to refresh the count.
	    MenuItem itemCart = menu.findItem(R.id.menu_products_list);
	    
	    LinearLayout linearProductList = (LinearLayout) itemCart.getActionView();
	    
	    TextView txtCount = (TextView) linearProductList.findViewById(R.id.actionbar_products_textview);
		
		if (ProductBins==null) {
			txtCount.setText("0");			
		} else {
			txtCount.setText(String.valueOf(ProductBins.size()));
		}
		
		
		ImageView img = (ImageView) linearProductList.findViewById(R.id.img_product_bin_list);
		
		img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Tapping the icon opens the list only when at least one bin is loaded.
				if (ProductBins!=null) {
					
					if (ProductBins.size() > 0) {
						
						openProductBinList();	
					}					
				}
			}
		});
	    
	    return true;
	}	
	
	
	private void SaveRecord() {		
		
		// The save goes through workerThread, like the validation jobs.
		Common.InterruptThread(workerThread);
		
		workerThread = new Thread(null, saveRecord, "SaveRecord");
		workerThread.start();
		
	}	
	
	
    /**
     * Expects a name that getStock38 has already loaded into BinTypes.
     */
    public static int getBinTypeId(String binType) { 
    	
    	return BinTypes.get(binType);
    }    

	
	private Runnable saveRecord = new Runnable() {	
		
		@Override
		public void run() {
			
			try {	
				
				mLoading = true;
				
				runOnUiThread(new Runnable() {			
					
				
				    @Override
				    public void run() {
				    	setFieldsEnabled(false);
				    	progressBar1.setVisibility(View.VISIBLE);	
				    }
				});
				
				WebService wsChange;
				
				// For example, prefix "A001" and suffix "0040" give bin "A001" + "0040" =
				// "A001004" + "0"... that is, the eight-character code "A0010040".
				String bin = editPrefix.getText().toString() + editSuffix.getText().toString();	
				String value = spinnerType.getSelectedItem().toString();
				int typeid = BinTypes.get(value);				 				
				
				int rows = 0;
				
				wsChange = new WebService();
				
				// A status of "0" is the only case in which the service is called. Otherwise rows
				// stays 0 and the error toast is shown.
				if (wsChange.checkStatus(mURL, mDSN).equals("0")) {
					rows = wsChange.Binminmax(mURL, mDSN, mCompany, mDepot, bin, stockPart.getStockid(), typeid, 0);			
				}	
				
				// The returned row count is the only success signal. Zero, whether from the
				// service or from a failed status check, shows the error toast.
				if (rows == 0) {
					
					runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), "Error saving record", Toast.LENGTH_LONG).show();									
						}
					});				
					
				} else {
					
					runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), "Record saved", Toast.LENGTH_LONG).show();			
							// Code 1 keeps the prefix and re-runs ValidatePrefix, so the new bin
							// appears in the list and the next suffix moves past it.
							clearScreen(1);
						}
					});				
				}	
				
				runOnUiThread(new Runnable() {					
					
				
				    @Override
				    public void run() {
				    	setFieldsEnabled(true);
				    	progressBar1.setVisibility(View.INVISIBLE);	
				    }
				});
				
				
			} finally {
				
				// Runs even if the save throws, so the menu count refreshes and mLoading is
				// released.
				invalidateOptionsMenu();
	    		mLoading = false;				
			}
		}
		
		
	};
	
	
	private Runnable validatePrefix = new Runnable() {	
		
		@Override
		public void run() {
			
			try {
		
				mLoading = true;

				runOnUiThread(new Runnable() {				
					
					
				    @Override
				    public void run() {
				    	setFieldsEnabled(false);
				    	progressBar1.setVisibility(View.VISIBLE);	
				    }
				});	
				
				// The new list is assigned to ProductBins before rows arrive, so the count reads 0
				// until the UI post below refreshes the menu.
				final ArrayList<StructProductBin> bins = new ArrayList<StructProductBin>();
				ProductBins = bins;	
				
				// A wrong length skips the query entirely: the prefix is cleared and refocused,
				// and no next suffix is computed.
				if (editPrefix.getText().toString().length() != mPrefixLength) {	
					
					runOnUiThread(new Runnable() {
											
						@Override
						public void run() {
							
							Toast.makeText(getBaseContext(), "Prefix length must be " + mPrefixLength, Toast.LENGTH_LONG).show();
							editPrefix.setEnabled(true);
							editPrefix.setText("");	
							editPrefix.requestFocus();
						}
					});	
					

				} else {
					
					WebService wsValidate;
					
					int suffixnum = 0;
					
					// Only bins exactly prefix plus suffix long are matched, e.g. 4 + 4 = 8
					// characters. Longer codes that share the prefix are excluded.
					int suffixlen = mPrefixLength + mSuffixLength;
				
					// Joins bins to their stock and bin type for this company and depot. The
					// suffix is cut out with SUBSTR from position mPrefixLength+1 and used for
					// ordering. Because every matched suffix has the same length, text order
					// equals numeric order for digit suffixes.
					String sql = "SELECT binminmax.binminmaxid,bins.binsid,bins.bin,stock.stockid,stock.part,stock.desc1,bins.bintypeid,bintype.name " +
							",SUBSTR(bins.bin," + (mPrefixLength+1) + ",LENGTH(bins.bin)) AS suffix " + 
							"FROM bins INNER JOIN binminmax USING (binsid) INNER JOIN stock USING (stockid) INNER JOIN bintype ON bins.bintypeid = bintype.bintypeid " + 
							"WHERE bins.company=" + String.valueOf(mCompany) + " AND bins.depot=" + Common.DBStr(mDepot) + " AND LENGTH(bins.bin)=" + suffixlen + " AND bins.bin LIKE " + 
							Common.DBStr(editPrefix.getText().toString() + "%") + " " +
							"ORDER BY SUBSTR(bins.bin," + (mPrefixLength+1) + ",LENGTH(bins.bin));";						   

				    wsValidate = new WebService();

				    if (wsValidate.checkStatus(mURL, mDSN).equals("0")) {
				    
					    NodeList nodes = wsValidate.runSQL(mURL, mDSN, sql);
					    
					    if (nodes!=null) {					    	

					        // Rows arrive in suffix order, so after the loop suffixnum holds the
					        // last, and highest, parsable suffix.
					        for (int i = 0; i < nodes.getLength(); i++ ) {
					            Node nNode = nodes.item(i);
					            
					            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					            	
					            	Element el = (Element) nNode;
					            	
					            	productBin = new StructProductBin();
					            	productBin.setBinMinMaxId(Integer.parseInt(wsValidate.GetNode(el, "binminmaxid")));
					            	productBin.setStockId(Integer.parseInt(wsValidate.GetNode(el, "stockid")));
					            	productBin.setPart(wsValidate.GetNode(el, "part"));
					            	productBin.setDesc1(wsValidate.GetNode(el, "desc1"));  
					            	productBin.setBin(wsValidate.GetNode(el, "bin"));
					            	productBin.setBinTypeId(Integer.parseInt(wsValidate.GetNode(el, "bintypeid")));						            	
					            	productBin.setBinsId(Integer.parseInt(wsValidate.GetNode(el, "binsid")));
					            	productBin.setBinType(wsValidate.GetNode(el, "name"));
					            	bins.add(productBin);	
					            	
					            	// A non-numeric suffix is logged and leaves suffixnum at the
					            	// previous row's value. The bin is still added to the list.
					            	try {
					            		suffixnum = Integer.parseInt(wsValidate.GetNode(el, "suffix"));
					            	} catch (Exception e) {
					            		Common.WriteLog(e, null);  
					            	}
					            }
					        }
				    	}
				    }
				    
				    // For example, with a highest suffix of 0030, 30 + 10 = 40. With no rows, 0 +
				    // 10 = 10.
				    suffixnum += mIncrement;
				    
				    String nextSuffix = String.valueOf(suffixnum);
				    
				    // Left-pads with zeros to mSuffixLength, so 40 becomes "0040" and 10 becomes
				    // "0010" when the length is 4.
				    if (nextSuffix.length() < mSuffixLength) {
				    	
				    	String zeros = "";
				    	
				    	for (int i=0; i<(mSuffixLength - nextSuffix.length()); i++) {
				    		zeros = "0" + zeros;
				    	}
				    	
				    	nextSuffix = zeros + nextSuffix;
				    	
				    } else if (nextSuffix.length() > mSuffixLength) {
				    	
				    	nextSuffix = "";
				    	
				    }				    				
				    
				    final String suffix = nextSuffix;
				    
					runOnUiThread(new Runnable() {					
						
						
					    @Override
					    public void run() {
					    	
							// Existing bins preset both spinners to the first bin's type and send
							// focus to the part field. A new prefix instead asks for a default
							// type first.
							if (ProductBins.size() > 0) {
								
								String defaultType = ProductBins.get(0).getBinType();
								int pos = list1.indexOf(defaultType);
								spinnerDefaultType.setSelection(pos);
								spinnerType.setSelection(pos);
								editPart.setEnabled(true);
								editPart.requestFocus();
								
							} else {
								
								spinnerDefaultType.setEnabled(true);
								spinnerDefaultType.requestFocus();
							}							
								
							editSuffixAuto.setText(suffix);
					    }
					});	     	    
			    }	
			    
				runOnUiThread(new Runnable() {					
					
				
				    @Override
				    public void run() {
				    	setFieldsEnabled(true);
				    	progressBar1.setVisibility(View.INVISIBLE);	
				    }
				});				    
			    
		         
			} finally {
				
				// Clearing validatingPrefix here re-arms the prefix listeners whether the job
				// completed or threw.
				invalidateOptionsMenu();			    
				mLoading = false;
				validatingPrefix = false;					
			}
		}
		
	};	
	
	
	private Runnable validateSuffix = new Runnable() {	
		
		@Override
		public void run() {
			
			try {			
		
				mLoading = true;

				runOnUiThread(new Runnable() {				
					
					
				    @Override
				    public void run() {
				    	setFieldsEnabled(false);
				    	progressBar1.setVisibility(View.VISIBLE);	
				    }
				});	
				
				// Length is the only suffix check. A wrong length clears the field and refocuses
				// it.
				if (editSuffix.getText().length() != mSuffixLength) {
					
					runOnUiThread(new Runnable() {
											
						@Override
						public void run() {
							
							Toast.makeText(getBaseContext(), "Suffix length must be " + mSuffixLength, Toast.LENGTH_LONG).show();
							editSuffix.setEnabled(true);
							editSuffix.setText("");	
							editSuffix.requestFocus();
						}
					});
				}
				
				runOnUiThread(new Runnable() {					
					
				    @Override
				    public void run() {
				    	setFieldsEnabled(true);
				    	progressBar1.setVisibility(View.INVISIBLE);	
				    }
				});
					
			} finally {
				
				// validatingSuffix is cleared here, re-arming the suffix listeners.
				mLoading = false;
				validatingSuffix = false;
			}
		}
		
	};	
	
	
	private Runnable getStock38 = new Runnable() {	
		
		@Override
		public void run() {
		
			mLoading = true;

			runOnUiThread(new Runnable() {				
				
				
			    @Override
			    public void run() {
			    	setFieldsEnabled(false);
			    	progressBar1.setVisibility(View.VISIBLE);	
			    }
			});				
			
			WebService wsStock38;
			
			// Both collections are emptied before refilling, so a failed status check leaves both
			// spinners empty.
			list1.clear();
			BinTypes.clear();

			wsStock38 = new WebService();
			
			if (wsStock38.checkStatus(mURL, mDSN).equals("0")) {
			
		        // Reads the Stock 38 setting, expected as "prefixLength,suffixLength,increment",
		        // e.g. "4,4,10".
		        mStock38 = wsStock38.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "Stock", 38);
				
			}			
			
			// A null value, too few parts or a non-number all land in the catch and restore 4, 4
			// and 10.
			try {
				
				String[] parts = mStock38.split(",");
	        	
				mPrefixLength = Integer.parseInt(parts[0]);
				mSuffixLength = Integer.parseInt(parts[1]);
				mIncrement = Integer.parseInt(parts[2]);
				
			} catch (Exception e) {

				mPrefixLength = 4;
				mSuffixLength = 4;
				mIncrement = 10;
			}
			
			// Caps typing at the configured lengths. The validators still reject entries that are
			// too short.
			editPrefix.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mPrefixLength)});
			editSuffix.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mSuffixLength)});		
			
			WebService wsGetBinTypes;
			
			wsGetBinTypes = new WebService();
			
			if (wsGetBinTypes.checkStatus(mURL, mDSN).equals("0")) {
			
				// DISTINCT ON (name) keeps one id per name, so each name maps to a single BinTypes
				// entry and appears once in list1.
				String sql = "SELECT DISTINCT ON (name) bintypeid, name FROM bintype ORDER BY name;";				   

			    NodeList nodes = wsGetBinTypes.runSQL(mURL, mDSN, sql);
			    
			    if (nodes!=null) {
			    
				    
			        for (int i = 0; i < nodes.getLength(); i++ ) {
			            Node nNode = nodes.item(i);
			            
			            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
			            	
			            	Element el = (Element) nNode;
			            	
			            	BinTypes.put(wsGetBinTypes.GetNode(el, "name"),Integer.parseInt(wsGetBinTypes.GetNode(el, "bintypeid")));   
			            	
			            	list1.add(wsGetBinTypes.GetNode(el, "name"));
			            }
			        }					    
			    }	            
			}
			
			runOnUiThread(new Runnable() {		
				
				
			    @Override
			    public void run() {			    	

					// Both spinners get separate adapters over the same list1. The index found in
					// validatePrefix therefore selects the same name in each.
					ArrayAdapter<String> adapter1 = new ArrayAdapter<String> (getBaseContext(),R.layout.spinner_item,list1);
					adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					spinnerDefaultType.setAdapter(adapter1);
					
					ArrayAdapter<String> adapter2 = new ArrayAdapter<String> (getBaseContext(),R.layout.spinner_item,list1);
					adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					spinnerType.setAdapter(adapter2);	

					setFieldsEnabled(true);
			    	progressBar1.setVisibility(View.INVISIBLE);
			    }
			});        

			// There is no try/finally here, so an exception above would leave mLoading set.
			mLoading = false;

		}			
		
	};			
	
	
    private void ValidatePrefix() {
		
    	// Only a non-empty prefix starts a job. Otherwise the guard flag is released here, since
    	// no job would clear it.
    	if (!editPrefix.getText().toString().equals("")) {
    		
			Common.InterruptThread(workerThread);
			
			workerThread = new Thread(null, validatePrefix, "ValidatePrefix");
			workerThread.start();	
    	
    	} else {
    		validatingPrefix = false;
    	}
		
	}

   	
    private void ValidateSuffix() {
		
    	// Only a non-empty suffix starts validateSuffix.
    	if (!editSuffix.getText().toString().equals("")) {
    		
			Common.InterruptThread(workerThread);
			
			workerThread = new Thread(null, validateSuffix, "ValidateSuffix");
			workerThread.start();		    	
    	}    	
		
	}   	
    
    
    private void getStockCompanyDepot() {
    	
    	// A stock company of 0 or an empty stock depot means no mapping, so the screen's own
    	// company or depot is used.
    	HashMap<String,  Object>  coydep = db.getStockCompanyDepot(mCompany, mDepot);    	
		
		int stockCompany = (Integer) coydep.get("stockcompany");
		String stockDepot = (String) coydep.get("stockdepot");
		
		if (stockCompany!=0) {
			mStockCompany = stockCompany;
		} else {
			mStockCompany = mCompany;
		}
		
		if (!stockDepot.equals("")) {
			mStockDepot = stockDepot;
		} else {
			mStockDepot = mDepot;
		} 		
    	
    }    
    
    
	/**
	 * Code 0 is a full reset back to prefix entry. Any other code keeps the prefix and its type
	 * and reloads the bins under it.
	 */
	private void clearScreen(int code) {
		
		editPart.setText("");
		txtDescription.setText("");
		editSuffix.setText("");
		editSuffixAuto.setText("");
		
		if (code==0) {
			editPrefix.setText("");
			spinnerDefaultType.setSelection(0);
			editPrefix.requestFocus();
			spinnerType.setSelection(0);
			ProductBins = new ArrayList<StructProductBin>();	 
			invalidateOptionsMenu();
			
		} else {
			ValidatePrefix();
		}
	}	
	
	/**
	 * editSuffixAuto and the buttons are never toggled, so OK and Clear stay clickable during a
	 * job.
	 */
	private void setFieldsEnabled(boolean mode){
		
        editPrefix.setEnabled(mode);
        spinnerDefaultType.setEnabled(mode);
        editPart.setEnabled(mode);
        spinnerType.setEnabled(mode);
        editSuffix.setEnabled(mode); 
        
	}	
	
	Thread stockThread;
	
	/**
	 * Uses its own thread field, so a later workerThread job never interrupts the settings load.
	 */
	private void GetStock38() {
			
		stockThread = new Thread(null, getStock38, "GetStock38");
		stockThread.start();
	}	
	
	
	private Runnable ValidatePart = new Runnable() {	
		
		@Override
		public void run() {
		
			try {
				
		        mLoading = true;
		        
		        runOnUiThread(new Runnable() {					
					
				    @Override
				    public void run() {
				    	setFieldsEnabled(false);
				    	progressBar1.setVisibility(View.VISIBLE);	
				    }
				});	
				
				// Barcode lookups default to the stock company and depot, and the Stock 22 setting
				// may override them.
				mBarcodeCompany = mStockCompany;
				mBarcodeDepot = mStockDepot;

				
				WebService wsSettings = new WebService();
				
				if (wsSettings.checkStatus(mURL, mDSN).equals("0")) {
				
					// Expected as "company,depot". A 0 in either position keeps the stock default,
					// e.g. "0,D2" keeps the stock company but searches depot D2.
					mBarcodeSettings = wsSettings.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "Stock", 22);
					
					try {
						
						String[] tokens = mBarcodeSettings.split(",");
						
						if (tokens.length > 0) {
							
							// Empty tokens keep the defaults, and a parse error is logged with
							// whatever values were already set kept.
							if (!tokens[0].equals("")) {
							
								mBarcodeCompany = Integer.valueOf(tokens[0]);
								
								if (mBarcodeCompany == 0) {
									
									mBarcodeCompany = mStockCompany;
								}
							}
							
							if (tokens.length > 1 && !tokens[1].equals("")) {
								
								mBarcodeDepot = tokens[1].trim();					
								
								if (mBarcodeDepot.equals("0")) {							
									
			    					mBarcodeDepot = mStockDepot;			
								}
							}						
						}	
						
					} catch (Exception e) {
						Common.WriteLog(e, null);
					}
					
				}
				
			       
				WebService wsValidate = new WebService();
				
				// The uppercased entry is matched both as a barcode and as a part code.
				String id = editPart.getText().toString().toUpperCase();
				
				// The first branch finds a barcode row, giving sortorder 0 for an exact barcode
				// match and 2 for rows admitted by Common.GetBarcodeQuery's extra conditions. The
				// second finds the part code directly with sortorder 1. The outer ORDER BY and
				// LIMIT 1 keep one row, so an exact barcode beats a part code, which beats other
				// barcode matches.
				String sql = "SELECT * FROM ((SELECT stock.part, stock.desc1, stock.stock_type, stock.stockid, stock.wines_flag, stock.dp, stock.uoi, " +
						"CASE WHEN barcode.quantity IS NULL OR barcode.quantity = 0 THEN 1 ELSE barcode.quantity END AS barqty, stock.duoi, " + 
						"CASE WHEN barcode.barcode = " + Common.DBStr(id) + " THEN 0 ELSE 2 END AS sortorder " +    						
						"FROM barcode INNER JOIN stock ON barcode.company = " + mBarcodeCompany + " AND barcode.depot = " + Common.DBStr(mBarcodeDepot) + " " +
							"AND stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = barcode.part " +
						"WHERE barcode.barcode = " + Common.DBStr(id) +	
						Common.GetBarcodeQuery(id, db.getCompanySerial(mStockCompany)) +    					
						" ORDER BY stock.part LIMIT 1) " +
					"UNION ALL " +
					"(SELECT stock.part, stock.desc1, stock.stock_type, stock.stockid, stock.wines_flag, stock.dp, stock.uoi, 1 AS barqty, stock.duoi," +
					"1 AS sortorder FROM stock " +    						
					"WHERE stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = " + Common.DBStr(id) + " LIMIT 1)" +
					") x ORDER BY sortorder LIMIT 1";
				
				if (wsValidate.checkStatus(mURL, mDSN).equals("0")) {
				
				    NodeList nodes = wsValidate.runSQL(mURL, mDSN, sql);	
				    
				    if (nodes!=null) {
					
					    // An empty result clears the part and its description. stockPart keeps its
					    // previous value, so OK still fails the part check.
					    if (nodes.getLength()==0) {
					    	
	    					runOnUiThread(new Runnable() {
								
								@Override
								public void run() {	
									editPart.setText("");
									txtDescription.setText("");
									editPart.setEnabled(true);
									editPart.requestFocus(); 
					    			Toast.makeText(getBaseContext(), "Part not found", Toast.LENGTH_LONG).show();						
								}
							});	 
					    	
					    	
					    } else {
					    	
				            for (int i = 0; i < nodes.getLength(); i++ ) {
				            	
				                Node nNode = nodes.item(i);
				                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				                	
				                	Element el = (Element) nNode;
				                	
				                	// The field shows the stock part code afterwards, replacing
				                	// any barcode that was scanned. That is what lets OK's
				                	// comparison with stockPart pass.
				                	stockPart = new StructStock();
				                	stockPart.setPart(wsValidate.GetNode(el, "part"));
				                	stockPart.setDesc1(wsValidate.GetNode(el, "desc1"));  				                	
				                	stockPart.setStockid(Integer.valueOf(wsValidate.GetNode(el, "stockid"))); 
				                	
    								runOnUiThread(new Runnable() {
    									
										@Override
										public void run() {
											
	    									txtDescription.setText(stockPart.getDesc1());
			    		    		    	editPart.setText(stockPart.getPart());
	    				    				editSuffix.setEnabled(true);
	    				    				editSuffix.requestFocus();											
										}
    								});				                	    								
				                }
				            }				    	
					    }
				    } 
				} 
				
				runOnUiThread(new Runnable() {					
					
				    @Override
				    public void run() {
				    	setFieldsEnabled(true);
				    	progressBar1.setVisibility(View.INVISIBLE);	
				    }
				});
								
			} finally {

		        // validatingPart is cleared here, re-arming the part listeners.
		        mLoading = false;
				validatingPart = false;
				
			}
		}
		
	};		
	
    /**
     * Part validation does not check for empty text, because every caller has already done so.
     */
    private void ValidatePart() {
		
		Common.InterruptThread(workerThread);
		
		workerThread = new Thread(null, ValidatePart, "ValidatePart");
		workerThread.start();
	}	    	
	
	/**
	 * Returns the list object that validatePrefix most recently assigned.
	 */
	public ArrayList<StructProductBin> getProductBins() {
		
	       return ProductBins;
	}
	
	private void openProductBinList() {
		
		// Passes the connection fields, lengths, current prefix, bin type names and increment to
		// StockProductBinList.
		Intent i = new Intent(this, StockProductBinList.class);
	   	 i.putExtra("mURL", mURL);
	     i.putExtra("mDSN", mDSN);
	     i.putExtra("mCompany", mCompany);
	     i.putExtra("mDepot", mDepot);	     
	     i.putExtra("mPrefixLength", mPrefixLength);
	     i.putExtra("mSuffixLength", mSuffixLength);
	     i.putExtra("mPrefix", editPrefix.getText().toString());
	     i.putStringArrayListExtra("list1", list1);
	     i.putExtra("increment", mIncrement);
	     startActivity(i);		
		
	}    
	
}
