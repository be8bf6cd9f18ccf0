/*
 * Runs an Android screen that adjusts the quantity of a stock part in one bin, and optionally one
 * lot, by checking each field against a remote database and then posting the change. The part, bin
 * and lot fields are each checked on a background thread through WebService SQL calls. Each check
 * fills shared state (stockPart, Stbatch, the quantity fields and the *Validated flags) and posts
 * UI updates that enable the next field. Part must be checked before bin, because bin checks need
 * a non-zero stock id, and bin before lot. The OK button needs every required flag before
 * AdjustStock calls fn_stockadjustment under a batch reference that is generated once and then
 * reused.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StockAdjustment extends Activity{
	/**
	 * Read from the "system_logging" preference; when true, each successful adjustment also writes
	 * a syslog entry.
	 */
	private boolean 		SystemLogging; 
	private Database 		db;
	private EditText 		editRef;
	private EditText 		editPart;
	private AutoCompleteTextView editBin;
	private Spinner			spinBin;
	/**
	 * Set to true only by the ValidatePart worker once a row is found. Any key other than
	 * Enter/Tab in the part field, and clearScreen(0), reset it, and the OK button refuses to post
	 * while it is false.
	 */
	private boolean			PartValidated;
	/**
	 * Holds the part row from the last successful part lookup. Bin key and focus listeners act
	 * only while its stock id is non-zero, and its dp, uoi and wines flag drive every quantity
	 * conversion.
	 */
	private StructStock 	stockPart;
	private boolean 		BinValidated;
	/**
	 * Raw database quantities from the last bin or lot lookup, before Common.setQty converts them
	 * for display.
	 */
	private Double			mTotalStock;
	private Double			mFreeStock;
	/**
	 * Comma-separated "company,depot" value read from syscontrol; it chooses which company and
	 * depot's barcode table the part lookup searches.
	 */
	private String 			mBarcodeSettings;
	/**
	 * Kept in dd/MM/yyyy form because AdjustStock reorders it into yyyy-MM-dd by fixed character
	 * positions.
	 */
	private String 			mCurrentDate;
	private Integer			mCompany;
	private Integer			mUser;
	private String 			mDepot;
	/**
	 * Adjustment batch reference. It is generated on the first adjustment and is never cleared by
	 * clearScreen, so later adjustments made on this screen reuse it.
	 */
	private String			mBatch = "";

	/**
	 * Company and depot whose stock and stbatch rows are queried; getStockCompanyDepot sets them,
	 * falling back to mCompany/mDepot.
	 */
	private int				mStockCompany;
	private String			mStockDepot;

	private String 			mURL;
	private String 			mDSN;
	
	private EditText 		editLot;
	private LinearLayout 	layoutLot;
	private boolean 		LotValidated;
	
	/**
	 * The stbatch row picked by the last bin or lot check; its id is the batch passed to
	 * fn_stockadjustment, and its bin and lot go into the log note.
	 */
	private StructStbatch 	Stbatch;
	/**
	 * Company serial from the local database; specific values switch screen features on or off.
	 */
	private int				Serial;
	
	/**
	 * Company and depot searched in the barcode table. They are reset at each part lookup to the
	 * stock company and depot and then possibly overridden by mBarcodeSettings.
	 */
	private int 			mBarcodeCompany;
	private String 			mBarcodeDepot;
	
	private EditText 		editQtyAdjust;
	private CheckBox		checkReplaceQty;
	
	private TextView 		txtDate;
	private TextView 		txtBatch;
	private TextView 		txtDescription;
	private TextView		txtQtyHand;
	private TextView		txtQtyAvail;
	/**
	 * When true, the entered quantity counts packs and is multiplied by the part's barcode
	 * quantity, and the pack and +/- controls are shown.
	 */
	private boolean			mUseBarcodeQty;
	private LinearLayout	layoutPackQty;
	private TextView	    txtBarQty;
	

	private Button			btnIncrease;
	private Button			btnDecrease;
	private Button			btnOk;
	private Button			btnStockEnquiry;
	Calendar 				calendar;
	private boolean 		mAllowStockEnquiry;
	private LinearLayout 	enquiryButtonLayout;
	private Spinner 		spinRef;
	private boolean 		ShowBinType;
	private LinearLayout 	layoutBinType;
	private TextView 		txtBinType;
	private DecimalFormat 							df;
	/**
	 * When true and the text bin field is in use, the first bin returned for a part is pre-filled.
	 */
	private boolean 								DefaultBin; 
	/**
	 * Holds the live_flag of the validated bin; clearScreen(1) resets it to 0.
	 */
	private int										FromLiveFlag;
	private int 									ToLiveFlag;

	private String				mPart;
	/**
	 * Chooses between the bin spinner (true) and the free-text bin field with suggestions (false).
	 */
	private boolean				mBinsList;
	/**
	 * Bins returned for the current part. In spinner mode a blank entry is inserted at index 0,
	 * which the spinner listener ignores.
	 */
	private ArrayList<String>	bins = new ArrayList<>();
	private List<String> 									listRef = new ArrayList<>();
	private boolean mDisableBinsList;
	ProgressBar progressBar1;
    /**
     * The single background worker shared by all four actions; each launcher interrupts the
     * previous worker before starting a new one.
     */
    Thread workerThread;
	/**
	 * True while a worker runs. Enter/Tab handlers skip validation while it is set, and the OK
	 * handler refuses to post.
	 */
	boolean mLoading = false;
	/**
	 * Re-entry guards: a listener sets the flag before it starts a worker, and that worker clears
	 * it in its finally block.
	 */
	private boolean validatingPart = false;
    private boolean validatingBin = false;
    private boolean validatingLot = false;
    /**
     * Reason combos loaded by LoadRefs; their texts fill the reference spinner.
     */
    private ArrayList<StructCombo> 				StructCombo = new ArrayList<>();

	
	
	/**
	 * Reads connection details and an optional preset part from the intent, then wires the
	 * listeners. Settings must be loaded before the views are shown or hidden. A preset part is
	 * validated straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_adjustment);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mLoading = false;

		Bundle bundle = getIntent().getExtras();
		mBinsList = false;
		
		if (bundle != null) {
			mCompany = bundle.getInt("mCompany");
			mDepot = bundle.getString("mDepot");
			mURL = bundle.getString("mURL");
			mDSN = bundle.getString("mDSN");
			mUser = bundle.getInt("mUsernum");
			mPart = bundle.getString("Part", "");
		}		
		db = new Database(this);
		// Must run after db is created and before any lookup, because every query uses
		// mStockCompany and mStockDepot.
		getStockCompanyDepot();
		PartValidated = false;
		// checkFeatures depends on Serial, and ShowBinType must be set before the bin-type layout
		// visibility is decided below.
		Serial = db.getCompanySerial(mCompany);
		 checkFeatures();

		txtBatch = (TextView) findViewById(R.id.txt_batch);
		txtDate = (TextView) findViewById(R.id.txt_date_confirm);
		editPart = (EditText) findViewById(R.id.edit_part);
		txtDescription = (TextView) findViewById(R.id.txt_desc1);
		enquiryButtonLayout =  (LinearLayout)findViewById(R.id.layout_enquiry_button);
		btnStockEnquiry = (Button) findViewById(R.id.btn_stock_enquiry);
		layoutPackQty = (LinearLayout)findViewById(R.id.layout_pack_qty);	
		txtBarQty = (TextView) findViewById(R.id.txt_pack_qty);	
		editBin = (AutoCompleteTextView) findViewById(R.id.edit_bin);
		layoutLot = (LinearLayout)findViewById(R.id.layout_lot);
		editLot = (EditText) findViewById(R.id.edit_lot);
		txtQtyHand= (TextView) findViewById(R.id.txt_qty_onhand);
		txtQtyAvail= (TextView) findViewById(R.id.txt_qty_avail);
		editRef = (EditText) findViewById(R.id.edit_ref);
		checkReplaceQty= (CheckBox) findViewById(R.id.checkBox_replace);
		editQtyAdjust= (EditText) findViewById(R.id.edit_qty_adjust);
		btnDecrease= (Button) findViewById(R.id.btn_decrease);
		btnIncrease= (Button) findViewById(R.id.btn_increase);
		btnOk= (Button) findViewById(R.id.btn_ok);
		spinRef = (Spinner) findViewById(R.id.spinner_ref);	
		layoutBinType = (LinearLayout)findViewById(R.id.layout_bin_type);	
		txtBinType = (TextView) findViewById(R.id.txt_bin_type);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		mUseBarcodeQty = settings.getBoolean("use_barcode_qty",false);
		mAllowStockEnquiry = settings.getBoolean("stock_adjustment_stock_enquiry",false);
		SystemLogging = 	settings.getBoolean("system_logging",false);	
		DefaultBin = 	settings.getBoolean("default_bin",false);
		mDisableBinsList = 	settings.getBoolean("disable_bin_suggest_stock_adjust",false);
		mBinsList = 	settings.getBoolean("stock_adjustment_bins_list",false);
		
		mBatch = "";
		txtBatch.setText(mBatch);
		
		// Pack quantity and the +/- step buttons only make sense when quantities are entered in
		// packs.
		if (!mUseBarcodeQty){
			layoutPackQty.setVisibility(View.GONE);
			btnDecrease.setVisibility(View.GONE);
			btnIncrease.setVisibility(View.GONE);
		}
		
		if (!mAllowStockEnquiry){
			enquiryButtonLayout.setVisibility(View.GONE);
		}else{
			enquiryButtonLayout.setVisibility(View.VISIBLE);
		}
		
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		stockPart = new StructStock();
		Stbatch = new StructStbatch();

		
		// For company serial 1053 the free-text reference field is hidden, which leaves only the
		// reference spinner.
		if (Serial == 1053){
			editRef.setVisibility(View.GONE);
		}
		
		LoadRefs();

		// The displayed date starts as today; the date picker can replace it until the first
		// successful adjustment disables it.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		mCurrentDate = dateFormat.format(Calendar.getInstance().getTime());
		txtDate.setText(mCurrentDate);
		
		txtDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDate();
			}  
    	});
		
		spinBin = (Spinner) findViewById(R.id.spinner_bin);	
		
		if (!mBinsList) {
			spinBin.setVisibility(View.GONE);
			editBin.setVisibility(View.VISIBLE);
		}else{
			spinBin.setVisibility(View.VISIBLE);
			editBin.setVisibility(View.GONE);
		}
		
		if (ShowBinType) {
			layoutBinType.setVisibility(View.VISIBLE);
		}else{
			layoutBinType.setVisibility(View.GONE);
		}
		
        // Position 0 is the blank placeholder inserted into bins, so only a real selection copies
        // the bin into editBin and starts bin validation.
        spinBin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view,
                    int i, long l) {
                if (i > 0) {
                	editBin.setText(bins.get(i).toUpperCase());
                	validatingBin = true;
                    ValidateBin();
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });
		
		// Clearing focus after a suggestion is picked fires editBin's focus listener with hasFocus
		// false, which starts bin validation.
		editBin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                editBin.clearFocus();
			}
		});
		
		btnStockEnquiry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openStockEnquiry();
			}
		});
	
		// Handles the soft keyboard's Done/Next actions. A null event (the usual case for IME
		// actions) passes the first check, while key-up events are ignored.
		editPart.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(event!=null && event.getAction()!=KeyEvent.ACTION_DOWN)
				{return false;}
				if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)) {
					v.setText(v.getText().toString().toUpperCase());
					// Input containing character 29 is parsed by GS128Barcode and replaced with
					// its GTIN. On a parse error the raw text is kept and the error is logged.
					if (v.getText().toString().contains(String.valueOf((char)29))){
						try{
							GS128Barcode gsBarcode = new GS128Barcode(v.getText().toString(),(char)29);
							v.setText(gsBarcode.getGTIN());
						}catch(Exception e){
							Common.WriteLog(e, null);
						}
					}
					// Returning false while a check is running lets the default IME action proceed
					// instead of starting a second worker.
					if(validatingPart)
					{
						System.out.print("TEST");
						return false;
					}
					else
					{					
						validatingPart = true;
						ValidatePart();
					}		
				return true;
				}
				return false;
			}
		});
		
				// Hardware Enter/Tab starts part validation unless a worker is loading. Any other
				// key marks the part unvalidated, so edited text must be checked again. Returning
				// false keeps normal key handling.
				editPart.setOnKeyListener(new View.OnKeyListener(){
					@Override
				    public boolean onKey(View v, int keyCode, KeyEvent event) {
				        if(event.getAction()!=KeyEvent.ACTION_DOWN)
				        {return false;}
				        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_TAB) && !mLoading) {
							if (editPart.getText().toString().contains(String.valueOf((char)29))){
								try{
									GS128Barcode gsBarcode = new GS128Barcode(editPart.getText().toString(),(char)29);								
									editPart.setText(gsBarcode.getGTIN());
								}catch(Exception e){
									Common.WriteLog(e, null);
								}
							}
							if(validatingPart)
							{
								System.out.print("TEST");
							}
							else
							{					
								validatingPart = true;
								ValidatePart();
							}		
				        }else{
				        	PartValidated = false;
				        }
				        return false;
					}
				});
				
				// Leaving the part field with an unchecked part also validates it, so tapping
				// elsewhere has the same effect as Enter.
				editPart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
				        if (!PartValidated && !hasFocus) {
							if (editPart.getText().toString().contains(String.valueOf((char)29))){
								try{
									GS128Barcode gsBarcode = new GS128Barcode(editPart.getText().toString(),(char)29);								
									editPart.setText(gsBarcode.getGTIN());
								}catch(Exception e){
									Common.WriteLog(e, null);
								}
							}
							if(validatingPart)
							{
								System.out.print("TEST");
							}
							else
							{					
								validatingPart = true;
								ValidatePart();
							}				        
				        }
					}
				});
				
				editBin.setOnKeyListener(new View.OnKeyListener(){
					@Override
				    public boolean onKey(View v, int keyCode, KeyEvent event) {
				        if(event.getAction()!=KeyEvent.ACTION_DOWN)
				        {return false;}
				        // Bin checks query stbatch by stock id, so they start only once a part has
				        // been found (stock id non-zero).
				        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_TAB) && !mLoading && stockPart.getStockid() != 0) {				        	
							if(validatingBin)
							{
								System.out.print("TEST");
							}
							else
							{					
								validatingBin = true;
								ValidateBin();
							}				        				        
				        }else{
				        	BinValidated = false;
				        }
				        return false;
					}
				});
				
				editBin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
				        // Validates on focus loss only when the bin is unchecked and non-empty, so
				        // leaving an empty field does nothing.
				        if (!BinValidated && !editBin.getText().toString().equals("") && !hasFocus && stockPart.getStockid() != 0) {
							if(validatingBin)
							{
								System.out.print("TEST");
							}
							else
							{					
								validatingBin = true;
								ValidateBin();
							}				        					        
				        }
					}
				});
				
				editLot.setOnKeyListener(new View.OnKeyListener(){
					@Override
				    public boolean onKey(View v, int keyCode, KeyEvent event) {
				        if(event.getAction()!=KeyEvent.ACTION_DOWN)
				        {return false;}
				        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_TAB) && !mLoading) {				         
							if(validatingLot)
							{
								System.out.print("validatingLot");
							}
							else
							{					
								// Upper-cases before the check so the field shows the same text
								// the lot query compares.
								editLot.setText(editLot.getText().toString().toUpperCase());
								validatingLot = true;
								ValidateLot();
							}				        				        
				        }else{
				        	LotValidated = false;
				        }
				        return false;
					}
				});
				
				editLot.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
				        if (!LotValidated && !editLot.getText().toString().equals("") && !hasFocus) {
							if(validatingLot)
							{
								System.out.print("validatingLot");
							}
							else
							{					
								editLot.setText(editLot.getText().toString().toUpperCase());
								validatingLot = true;
								ValidateLot();
							}				        					        
				        }
					}
				});
				
				editRef.setOnKeyListener(new View.OnKeyListener(){
					@Override
				    public boolean onKey(View v, int keyCode, KeyEvent event) {
				        if(event.getAction()!=KeyEvent.ACTION_DOWN)
				        {return false;}
				        // Enter/Tab in the reference field enables the quantity field and moves
				        // focus to it.
				        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_TAB) && !mLoading) {
				        	editQtyAdjust.setEnabled(true);
				        	editQtyAdjust.requestFocus();
				        }
				        return false;
					}
				});
				
				editQtyAdjust.setOnKeyListener(new View.OnKeyListener(){
					@Override
				    public boolean onKey(View v, int keyCode, KeyEvent event) {
				        // Key-up and other non-down events are consumed here; a down Enter/Tab
				        // moves focus to the OK button.
				        if(event.getAction()!=KeyEvent.ACTION_DOWN)
				        {return true;}
				        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_TAB) && !mLoading) {
				        	btnOk.requestFocus();
				        }
				        return false;
					}
				});
				
				// Limits the digits after the point to the part's dp by dropping the final
				// character. For example, with dp 2, "1.234" has 3 decimals and becomes "1.23".
				// The setText re-enters this watcher, which then accepts the value.
				editQtyAdjust.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
					}
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						String qty = s.toString();
						if (qty.contains(".")){
							if (qty.substring(qty.indexOf(".")+1).length()>stockPart.getDp()){
								editQtyAdjust.setText(qty.substring(0,qty.length()-1));
								editQtyAdjust.setSelection(editQtyAdjust.getText().length());
							}
						}
					}
				});
											
				btnOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Disabled at once to block a double submission; every rejection path
						// below re-enables it, and AdjustStock re-enables it in its finally block.
						btnOk.setEnabled(false);
						if(editQtyAdjust.getText().toString().equals("")){ 
				            runOnUiThread(new Runnable() {
				                @Override
				                public void run() {
				                    Toast.makeText(getBaseContext(), "Quantity required", Toast.LENGTH_LONG).show();
				                }
				            });
							editQtyAdjust.requestFocus();
							btnOk.setEnabled(true);
						}else if (mLoading || !PartValidated || !BinValidated || (stockPart.getStockType()==1 && !LotValidated)){
							Toast.makeText(getBaseContext(), "Part, bin and lot must be validated", Toast.LENGTH_LONG).show();
							btnOk.setEnabled(true);
						}else{							
							Double Qty = 0.0;
							
							// Free stock is read back from the displayed text and converted to
							// database units with the same rules that formatted it.
							Double AvailableStock = Common.getQty(Common.ToDouble(txtQtyAvail.getText().toString()),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp());
							
							if (mUseBarcodeQty){
								Qty = Common.ToDouble(editQtyAdjust.getText().toString()) * stockPart.getBarcodeQty();
							}else{
								Qty = Common.getQty(Common.ToDouble(editQtyAdjust.getText().toString()),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp());	
							}
							
							Double TotalStock = Common.getQty(Common.ToDouble(txtQtyHand.getText().toString()),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp());	
							// In replace mode the entered value is the new on-hand total, so the
							// posted quantity is the difference. With 10 on hand and 4 entered,
							// Qty becomes -6.
							if (checkReplaceQty.isChecked()){
								Qty = Qty - TotalStock;
							}
							
							// Rejects adjustments that would leave free stock negative. With 3
							// free and Qty -5 the sum is -2, so the adjustment is refused.
							if (AvailableStock + Qty < 0){
					            runOnUiThread(new Runnable() {
					                @Override
					                public void run() {
					                    Toast.makeText(getBaseContext(), "Cannot take free stock below zero", Toast.LENGTH_LONG).show();
										btnOk.setEnabled(true);
					                }
					            });

							}else{
								AdjustStock();
							}
						}
					}  
		    	});
				
				// Steps the quantity down by one and formats it with two decimals in Locale.US, so
				// the separator is always the "." the decimal watcher looks for. For example,
				// "2.5" becomes "1.50". Non-numeric text resets to "0.00".
				btnDecrease.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(editQtyAdjust.getText().toString().equals("")){
							editQtyAdjust.setText("0.00");
						}else{
							try{
								Double qty = Double.valueOf(editQtyAdjust.getText().toString()) - 1;
							    editQtyAdjust.setText(String.format(Locale.US, "%.2f",qty));
				            }catch(Exception e){
				            	editQtyAdjust.setText("0.00");
				            }
						}
					}  
		    	});

				// Same as decrease but adds one; for example, "2.5" becomes "3.50".
				btnIncrease.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(editQtyAdjust.getText().toString().equals("")){
							editQtyAdjust.setText("0.00");
						}else{
							try{
								Double qty = Double.valueOf(editQtyAdjust.getText().toString()) + 1;
							    editQtyAdjust.setText(String.format(Locale.US, "%.2f", qty));
				            }catch(Exception e){
				            	editQtyAdjust.setText("0.00");
				            }
						}
					}  
		    	});
				
				// Full reset at start-up; it also seeds the Boolean view tags that
				// setFieldsEnabled(true) casts.
				clearScreen(0);
				
				editPart.requestFocus();
				
				// A part passed in by the caller is validated straight away; unlike the listeners,
				// this call does not set validatingPart.
				if (!mPart.equals("")){
					editPart.setText(mPart);
					ValidatePart();
				}
	}
	
	/**
	 * Closes the local database opened in onCreate.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if (db != null) {
	    	db.closeDB();
	    }
	}
	
	/**
	 * The action-bar home button closes the screen.
	 */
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
	
	/**
	 * Looks up the company and depot whose stock this company and depot use. A returned company of
	 * 0 or an empty depot means "use our own". For example, stockcompany 0 gives mStockCompany =
	 * mCompany.
	 */
	private void getStockCompanyDepot(){
		 HashMap<String, Object> results = db.getStockCompanyDepot(mCompany, mDepot);
		 int company = (Integer) results.get("stockcompany");
		 String depot = (String) results.get("stockdepot");
		 if (company != 0){mStockCompany = company;}else{mStockCompany = mCompany;}
		 if (!depot.equals("")){mStockDepot = depot;}else{mStockDepot = mDepot;}
	}
	
	/**
	 * Bin types are shown only when the company serial is 1290.
	 */
	private void checkFeatures(){
	 	if (Serial == 1290){
	 		ShowBinType = true;
	 	}
	}
	
	/**
	 * Builds the reference spinner from combo set 303. A blank first entry is added for every
	 * serial except 1053, 1041 and 1116, which get one only when no combos exist. For example,
	 * serial 1041 with two combos lists just those two. A blank selection makes AdjustStock use
	 * the typed reference as the combo text.
	 */
	private void LoadRefs(){
		String ref = "";
		listRef.clear();
		StructCombo = (ArrayList<StructCombo>) db.getAllCombos(303,Common.getCompany());
		
		if (Serial == 1053 ||
				Serial == 1041  || Serial == 1116
				){
			if (StructCombo.size()==0){
				listRef.add(ref);
			}
		}else{
			listRef.add(ref);
		}

		for (int i=0;i<StructCombo.size();i++)
		{	
			ref = StructCombo.get(i).getComboText();
			listRef.add(ref);
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item, listRef);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinRef.setAdapter(dataAdapter);
		
		if (listRef.size() > 0){
			spinRef.setSelection(0);
		}		
	}
	
	/**
	 * Each case falls through to the next until case 3 breaks. Scope 0 clears everything, 1 clears
	 * from the bin down, 2 clears the lot and the quantities, and 3 clears only quantities,
	 * reference and adjustment. Any other scope returns before ToLiveFlag is reset.
	 */
	private void clearScreen(int scope){
		switch(scope){
		case 0:	
			editPart.setText("");
			layoutLot.setVisibility(View.GONE);
			mTotalStock = 0.0;
			mFreeStock = 0.0;
			mBarcodeCompany = 0;
			mBarcodeDepot = "";
			editBin.setEnabled(false);
			editLot.setEnabled(false);
			// Tags hold "re-enable this field" flags for setFieldsEnabled(true); after a full
			// reset only the part field is marked.
			editPart.setTag(true);
			editBin.setTag(false);
			editLot.setTag(false);
			editRef.setTag(false);
			spinRef.setTag(false);
			PartValidated = false;
			btnStockEnquiry.setEnabled(false);
			bins.clear();
			// Removing the adapter empties the bin spinner so no bin from the previous part can be
			// selected.
			if (spinBin.getVisibility()==View.VISIBLE){
				spinBin.setAdapter(null);
			}
		case 1:
			txtDescription.setText("");
			// One pack is the default pack quantity shown until a part supplies its own.
			txtBarQty.setText("1.00");
			editBin.setText("");
			txtBinType.setText("");
			FromLiveFlag = 0;
			layoutLot.setVisibility(View.GONE);
			BinValidated = false;
			if (spinBin.getVisibility()==View.VISIBLE){
				spinBin.setAdapter(null);
			}
		case 2:
			editLot.setText("");
			layoutLot.setVisibility(View.GONE);
			LotValidated = false;
		case 3:
			txtQtyAvail.setText("");
			txtQtyHand.setText("");
			editRef.setText("");
			if (listRef.size() > 0){
				spinRef.setSelection(0);
			}
			editQtyAdjust.setText("");
			checkReplaceQty.setChecked(false);
			break;
		default:
			return;
		}
		
		ToLiveFlag = 0;
	}
	
	/**
	 * Disabling stores each control's current enabled state in its tag, and enabling restores only
	 * those whose tag is true, so a field that was off before a worker stays off. The worker's
	 * result runnable is posted to the UI thread before its restore runnable, so fields it enables
	 * are still on afterwards, because the restore never disables anything.
	 */
	private void setFieldsEnabled(boolean value){
		if (!value){
			editPart.setTag(editPart.isEnabled());
			editPart.setEnabled(value);
			editBin.setTag(editBin.isEnabled());
			editBin.setEnabled(value);
			editLot.setTag(editLot.isEnabled());
			editLot.setEnabled(value);
			editRef.setTag(editRef.isEnabled());
			editRef.setEnabled(value);
			spinRef.setTag(spinRef.isEnabled());
			spinRef.setEnabled(value);
			editQtyAdjust.setTag(editQtyAdjust.isEnabled());
			editQtyAdjust.setEnabled(value);
		}else{
			if ((Boolean) editPart.getTag()){
				editPart.setEnabled(value);	
			}
			if ((Boolean) editBin.getTag()){
				editBin.setEnabled(value);	
			}
			if ((Boolean) editLot.getTag()){
				editLot.setEnabled(value);	
			}			
			if ((Boolean) editRef.getTag()){
				editRef.setEnabled(value);	
			}
			if ((Boolean) spinRef.getTag()){
				spinRef.setEnabled(value);	
			}			
			if ((Boolean) editQtyAdjust.getTag()){
				editQtyAdjust.setEnabled(value);	
			}			
		}
	}
	
	/**
	 * All four launchers share workerThread: each interrupts whatever worker is running and starts
	 * a new one with the matching Runnable.
	 */
	private void ValidatePart() {  
		Common.InterruptThread(workerThread);
		workerThread = new Thread(null, ValidatePart, "ValidatePart");
		workerThread.start();       
    }
	
	private void ValidateBin() {  
		Common.InterruptThread(workerThread);
		workerThread = new Thread(null, ValidateBin, "ValidateBin");
		workerThread.start();       
    }
	
	private void ValidateLot() {  
		Common.InterruptThread(workerThread);
		workerThread = new Thread(null, ValidateLot, "ValidateLot");
		workerThread.start();       
    }
	
	private void AdjustStock() {  
		Common.InterruptThread(workerThread);
		workerThread = new Thread(null, AdjustStock, "AdjustStock");
		workerThread.start();       
    }	
	
 	/**
 	 * Finds the part by barcode or part number for the stock company and depot. It then loads its
 	 * bins and updates the UI. If the status check fails or the result is null, nothing is shown
 	 * and the fields are simply re-enabled.
 	 */
 	private Runnable ValidatePart = new Runnable() {
		@Override
		public void run() {
			try
	        {
				mLoading = true;
				runOnUiThread(new Runnable() {
				     public void run() {
		  				setFieldsEnabled(false);
						progressBar1.setVisibility(View.VISIBLE);
				     }
				});
		
				// Default barcode search scope; the syscontrol value below may override either
				// part of it.
				mBarcodeCompany = mStockCompany;
				mBarcodeDepot = mStockDepot;
				PartValidated = false;
				Stbatch = new StructStbatch(); 
				WebService ws = new WebService();
				
				String status = ws.checkStatus(mURL,mDSN);
				if (status.equals("0")){
					// A value such as "5, 02" sets barcode company 5 and depot "02" after
					// trimming. An empty part or a 0 keeps the stock default, and a non-numeric
					// company is logged, leaving the defaults in place.
					mBarcodeSettings = ws.SyscontrolGetValue(mURL,mDSN,mCompany, mUser, mDepot, "Stock", 22);
					try{
						String [] barcodeSettings = mBarcodeSettings.split(",");
						if (barcodeSettings.length>0){
							if (!barcodeSettings[0].equals("")){
								mBarcodeCompany = Integer.valueOf(barcodeSettings[0]);
								if (mBarcodeCompany == 0){mBarcodeCompany=mStockCompany;}
							}
							if (barcodeSettings.length>1){
								if (!barcodeSettings[1].equals("")){
									mBarcodeDepot = barcodeSettings[1].trim();
									if (mBarcodeDepot.equals("0")){mBarcodeDepot=mStockDepot;}
								}
							}
						}
					}catch(Exception e){
						Common.WriteLog(e, null);
					}
				}

				ws = new WebService();
				String part = editPart.getText().toString().toUpperCase();
				// The union yields at most one barcode row and one part row. A barcode that equals
				// the input ranks 0, an exact part number ranks 1, and rows reached only through
				// Common.GetBarcodeQuery's extra condition rank 2, so the lowest rank wins. A null
				// or zero barcode quantity counts as 1.
				String query = "SELECT * FROM ((SELECT stock.part, stock.desc1, stock.stock_type, stock.stockid, stock.wines_flag, stock.dp, stock.uoi, CASE WHEN barcode.quantity IS NULL OR barcode.quantity = 0 THEN 1 ELSE barcode.quantity END AS barqty, stock.duoi, CASE WHEN barcode.barcode = " + Common.DBStr(part) + " THEN 0 ELSE 2 END AS sortorder, stock.bin FROM barcode INNER JOIN stock ON barcode.company = " + mBarcodeCompany + " AND barcode.depot = " + Common.DBStr(mBarcodeDepot) + " AND stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = barcode.part WHERE barcode.barcode = " + Common.DBStr(part) + Common.GetBarcodeQuery(part,db.getCompanySerial(mStockCompany)) + " ORDER BY stock.part LIMIT 1) UNION ALL (SELECT stock.part, stock.desc1, stock.stock_type, stock.stockid, stock.wines_flag, stock.dp, stock.uoi, 1 AS barqty, stock.duoi,1 AS sortorder, stock.bin FROM stock WHERE stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = " + Common.DBStr(part) + " LIMIT 1)) x ORDER BY sortorder LIMIT 1";
				
				status = ws.checkStatus(mURL,mDSN);
				if (status.equals("0")){
					NodeList items = ws.runSQL(mURL,mDSN,query);
					if (items != null){
				    	// No match: clears bin and the fields below it, empties the part field and
				    	// keeps focus there.
				    	if (items.getLength() == 0){
							runOnUiThread(new Runnable() {
							     public void run() {
									clearScreen(1);
									editPart.setEnabled(true);
									editPart.setText("");
									editPart.requestFocus();
									btnStockEnquiry.setEnabled(false);
		   				            Toast.makeText(getBaseContext(), "Part not found", Toast.LENGTH_LONG).show();
							     }
							});
				    	}else{
							for (int i = 0; i < items.getLength(); i++) {
							    Node nNode = items.item(i); 
							    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
									Element eElement = (Element) nNode;	
									stockPart = new StructStock();									
									stockPart.setPart(ws.GetNode(eElement, "part")); 
									stockPart.setDesc1(ws.GetNode(eElement,"desc1"));
									stockPart.setStockid(Integer.parseInt(ws.GetNode(eElement,"stockid")));
									stockPart.setWinesFlag(Integer.parseInt(ws.GetNode(eElement,"wines_flag")));
									stockPart.setUoi(Integer.parseInt(ws.GetNode(eElement,"uoi")));
									stockPart.setBarcodeQty(Common.ToDouble(ws.GetNode(eElement, "barqty")));
									stockPart.setStockType(Integer.parseInt(ws.GetNode(eElement,"stock_type")));
									stockPart.setDp(Integer.parseInt(ws.GetNode(eElement,"dp")));								
									stockPart.setBin(ws.GetNode(eElement,"bin"));
									// Builds the display pattern from dp: dp 0 gives "#0" and dp 3
									// gives "#0.000"; df formats every quantity shown afterwards.
									String dp = "#0";
									if (stockPart.getDp() > 0){
										dp = "#0.";
										for (int n=0;n<stockPart.getDp();n++){
											dp = dp + "0";
										}
									}
									df = new DecimalFormat(dp);
									
									bins = ws.LoadStockAdjustBins(mURL,mDSN,mCompany,mDepot,mUser,stockPart.getStockid());
									if (mBinsList) {
										// The blank first entry keeps the spinner from starting on
										// a real bin, because its listener ignores position 0.
										bins.add(0,"");
									}
									
									// Set on the worker thread before the UI update is posted, so
									// OK-button checks see it immediately.
									PartValidated = true;
									final ArrayList<String> bins_copy = bins;
									runOnUiThread(new Runnable() {
									     public void run() {
											// Clears the bin and every field below it from any
											// previous part before the new values are shown.
											clearScreen(1);
											txtDescription.setText(stockPart.getDesc1());	
											if (mUseBarcodeQty){
												txtBarQty.setText(String.valueOf(df.format(Common.setQty(stockPart.getBarcodeQty(),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));	
											}
											editPart.setText(stockPart.getPart());
								     		if (mBinsList) {
									     		if (spinBin!=null) {
													ArrayAdapter<String> adapter = new ArrayAdapter<String>(StockAdjustment.this, android.R.layout.simple_spinner_item, bins_copy);
													adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
													spinBin.setAdapter(adapter);
													spinBin.requestFocus();
									     		}
								     		}else{
								     		 	// In text mode the first bin is pre-filled only when
								     		 	// the default_bin preference is on.
								     		 	if (bins_copy != null && bins_copy.size() > 0 && DefaultBin) {
									     			editBin.setText(bins_copy.get(0));
									     		}
								     			// Suggestions appear after one typed character
								     			// unless the disable_bin_suggest_stock_adjust
								     			// preference is set.
								     			if (editBin != null && !mDisableBinsList){
									     		    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(StockAdjustment.this, android.R.layout.simple_dropdown_item_1line, bins_copy);
									     		    	adapter.setNotifyOnChange(true);
									     		    	editBin.setThreshold(1);
											     		editBin.setAdapter(adapter);
								     		    }
								     		    editBin.setEnabled(true);
								     		    editBin.requestFocus();
								     		}
											btnStockEnquiry.setEnabled(true);
										
									     }
									});
							    }
							}
				    	}
					}
				}
				runOnUiThread(new Runnable() {
				     public void run() {
	  				setFieldsEnabled(true);
					progressBar1.setVisibility(View.INVISIBLE);
				     }
				});
			}
			finally
	        {
				// Runs even if parsing a returned field throws, so the loading flag and re-entry
				// guard are always released.
				mLoading = false;
		        validatingPart = false;
	        }
    	}
    };
    
 	/**
 	 * Finds the stbatch row for the current part at the typed bin and loads its free and on-hand
 	 * quantities. For lot-controlled parts (stock type 1) it instead opens the lot field.
 	 */
 	private Runnable ValidateBin = new Runnable() {
		@Override
		public void run() {
			
			try
	        {
				mLoading = true;
				runOnUiThread(new Runnable() {
				     public void run() {
		  				setFieldsEnabled(false);
						progressBar1.setVisibility(View.VISIBLE);
				     }
				});
				
				BinValidated = false;
				Stbatch = new StructStbatch(); 
				WebService ws = new WebService();
				String query;
				
				// qty_free is remain minus allocated when positive, otherwise qty_insp. qty_remain
				// is qty_insp when positive, otherwise remain. For example, remain 10, allocated 4
				// and insp 0 give free 6 and total 10, while allocated 12 gives free 0.
				query = "SELECT CASE WHEN stbatch.qty_remain - stbatch.qty_aloc > 0 THEN stbatch.qty_remain - stbatch.qty_aloc ELSE stbatch.qty_insp END AS qty_free, CASE WHEN qty_insp > 0 THEN qty_insp ELSE qty_remain END AS qty_remain, qty_insp, stbatch.bin , COALESCE(b.live_flag, 0) AS live_flag, stbatch.cost, stbatch.stbatchid, stbatch.lot, COALESCE(t.name, '') AS bin_type FROM stbatch LEFT OUTER JOIN bins b ON stbatch.bin = b.bin AND stbatch.depot = b.depot AND stbatch.company = b.company LEFT OUTER JOIN bintype t ON b.bintypeid = t.bintypeid WHERE stbatch.stockid = " + stockPart.getStockid() + " AND (stbatch.bin = " + Common.DBStr(editBin.getText().toString().toUpperCase());
				
				// When Common.getBuildVersion() is at least 156.011, the text may also match a
				// bin's barcode in the stock company and depot.
				if (Common.getBuildVersion() >= 156.011) {
					query = query + " OR stbatch.bin = (SELECT bin FROM bins WHERE barcode = " + Common.DBStr(editBin.getText().toString().toUpperCase()) + " AND company = " + mStockCompany + " AND depot = " + Common.DBStr(mStockDepot) + " LIMIT 1)";
				}
				  
				query = query + " ) LIMIT 1;";

				String status = ws.checkStatus(mURL,mDSN);
				if (status.equals("0")){
					NodeList items = ws.runSQL(mURL,mDSN,query);
			    	// No matching batch: clears the lot and quantities, empties the bin and
			    	// refocuses it.
			    	if (items == null || items.getLength() == 0){
						runOnUiThread(new Runnable() {
						     public void run() {
								clearScreen(2);
								editBin.setText("");
								txtBinType.setText("");
								FromLiveFlag = 0;
								editBin.setEnabled(true);
								editBin.requestFocus();
	   				            Toast.makeText(getBaseContext(), "Invalid bin", Toast.LENGTH_LONG).show();
						     }
						});
			    	}else{
						for (int i = 0; i < items.getLength(); i++) {
						    Node nNode = items.item(i); 
						    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
								Element eElement = (Element) nNode;	
								final String bin = ws.GetNode(eElement,"bin");	
								Double cost = 0.0;
								mTotalStock = Common.ToDouble(ws.GetNode(eElement,"qty_remain"));
								mFreeStock = Common.ToDouble(ws.GetNode(eElement,"qty_free"));
								final int liveflag = Integer.parseInt(ws.GetNode(eElement,"live_flag"));	
								final String binType = ws.GetNode(eElement, "bin_type");	
								// Stbatch is filled from the bin row; for lot-controlled parts
								// ValidateLot later replaces it with the row for the chosen lot.
								Stbatch.setStbatchid(Integer.parseInt(ws.GetNode(eElement,"stbatchid")));
								Stbatch.setBin(ws.GetNode(eElement,"bin"));
								Stbatch.setLot(ws.GetNode(eElement,"lot"));
								final Double qty = mFreeStock;
								BinValidated = true;
								final Double totqty = mTotalStock;
								runOnUiThread(new Runnable() {
								     public void run() {
										editBin.setText(bin);
										txtBinType.setText(binType);
										FromLiveFlag = liveflag;
										// clearScreen(2) falls through to scope 3 and blanks the
										// quantity texts, so it must run before the quantities are
										// filled below.
										clearScreen(2);
										if (stockPart.getStockType()==1){
											layoutLot.setVisibility(View.VISIBLE);
											editLot.setEnabled(true);
								        	editLot.requestFocus();
										}else{
											txtQtyAvail.setText(String.valueOf(df.format(Common.setQty(qty,stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
											txtQtyHand.setText(String.valueOf(df.format(Common.setQty(totqty,stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
											layoutLot.setVisibility(View.GONE);
											editRef.setEnabled(true);
											spinRef.setEnabled(true);
								        	editRef.requestFocus();
										}
								     }
								});

						    }
						}
			    	}
				}
				
				runOnUiThread(new Runnable() {
				     public void run() {
	  				setFieldsEnabled(true);
					progressBar1.setVisibility(View.INVISIBLE);
				     }
				});
			}
			finally
	        {
				mLoading = false;
		        validatingBin = false;
	        }
    	}
    };
    
 	/**
 	 * Finds the stbatch row matching part, bin and lot, replaces Stbatch with it and shows its
 	 * quantities. Computed columns follow the same rules as the bin query.
 	 */
 	private Runnable ValidateLot = new Runnable() {
		@Override
		public void run() {
			try
	        {
				mLoading = true;
				runOnUiThread(new Runnable() {
				     public void run() {
		  				setFieldsEnabled(false);
						progressBar1.setVisibility(View.VISIBLE);
				     }
				});
								
				LotValidated = false;
				Stbatch = new StructStbatch(); 
				WebService ws = new WebService();
				
				String query = "SELECT stbatchid, CASE WHEN stbatch.qty_remain - stbatch.qty_aloc > 0 THEN stbatch.qty_remain - stbatch.qty_aloc ELSE stbatch.qty_insp END AS qty_free, CASE WHEN qty_insp > 0 THEN qty_insp ELSE qty_remain END AS qty_remain, stbatch.bin, stbatch.lot FROM stbatch WHERE stbatch.stockid = " + stockPart.getStockid() + " AND stbatch.bin = " + Common.DBStr(editBin.getText().toString().toUpperCase()) + " AND stbatch.lot = " + Common.DBStr(editLot.getText().toString().toUpperCase()) + " LIMIT 1;";
				
				String status = ws.checkStatus(mURL,mDSN);
				if (status.equals("0")){
					NodeList items = ws.runSQL(mURL,mDSN,query);
			    	if (items == null || items.getLength() == 0){
						runOnUiThread(new Runnable() {
						     public void run() {
								// No such lot: clearScreen(3) blanks quantities and reference, and
								// the lot is emptied and refocused, leaving LotValidated false.
								clearScreen(3);	
								editLot.setText("");
								editLot.setEnabled(true);
								editLot.requestFocus();
	   				            Toast.makeText(getBaseContext(), "Lot not found", Toast.LENGTH_LONG).show();
						     }
						});
			    	}else{
						for (int i = 0; i < items.getLength(); i++) {
						    Node nNode = items.item(i); 
						    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
								Element eElement = (Element) nNode;	
								Double cost = 0.0;
								mTotalStock = Common.ToDouble(ws.GetNode(eElement,"qty_remain"));
								mFreeStock = Common.ToDouble(ws.GetNode(eElement,"qty_free"));
								final Double qty = mFreeStock;
								Stbatch.setStbatchid(Integer.parseInt(ws.GetNode(eElement,"stbatchid")));
								Stbatch.setBin(ws.GetNode(eElement,"bin"));
								Stbatch.setLot(ws.GetNode(eElement,"lot"));
								LotValidated = true;
								final Double totqty = mTotalStock;
								runOnUiThread(new Runnable() {
								     public void run() {
										txtQtyAvail.setText(String.valueOf(df.format(Common.setQty(qty,stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
										txtQtyHand.setText(String.valueOf(df.format(Common.setQty(totqty,stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp()))));
										editRef.setEnabled(true);
										spinRef.setEnabled(true);
							        	editRef.requestFocus();
								     }
								});
						    }
						}
			    	}
				}

				runOnUiThread(new Runnable() {
				     public void run() {
	  				setFieldsEnabled(true);
					progressBar1.setVisibility(View.INVISIBLE);
				     }
				});
			}
			finally
	        {
				mLoading = false;
		        validatingLot = false;
	        }
    	}
    };
    
 	/**
 	 * Posts the adjustment for the validated batch. On the first call it also creates the batch
 	 * reference. On success it resets the screen, and in every outcome the OK button is
 	 * re-enabled.
 	 */
 	private Runnable AdjustStock = new Runnable() {
		@Override
		public void run() {
			try
	        {
				mLoading = true;
				runOnUiThread(new Runnable() {
				     public void run() {
		  				setFieldsEnabled(false);
						progressBar1.setVisibility(View.VISIBLE);
				     }
				});
	
				// Recomputed from the on-screen fields with the same rules as the OK handler's
				// free-stock check.
				Double Qty = 0.0;
				String status;
				
				// Pack qty if option is selected
				if (mUseBarcodeQty){
					Qty = Common.ToDouble(editQtyAdjust.getText().toString()) * stockPart.getBarcodeQty();
				}else{
					Qty = Common.getQty(Common.ToDouble(editQtyAdjust.getText().toString()),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp());	
				}
				
				Double TotalStock = Common.getQty(Common.ToDouble(txtQtyHand.getText().toString()),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp());	
				if (checkReplaceQty.isChecked()){
					Qty = Qty - TotalStock;
				}
				
				// Generated once: a syscontrol value of "42" is padded to "00000042" and becomes
				// "STADJ00000042". Values of 8 or more digits are not padded, and an empty result
				// leaves mBatch empty so the next adjustment tries again.
				if (mBatch.equals("")){
					WebService wsbatch = new WebService();
					status = wsbatch.checkStatus(mURL,mDSN);
	 	   			if (status.equals("0")){
		 	            mBatch = wsbatch.SyscontrolIncrementValue(mURL,mDSN,mCompany, Common.getUsernum(), mDepot, "Stock", 5);
		 	            if (!mBatch.equals("")){
		 	            	if (mBatch.length()<8){
		 	            		int size = mBatch.length();
		 	            		for (int i=0;i<8-size;i++){
		 	            			mBatch="0"+mBatch;
		 	            		}
		 	            	}
		 	            	mBatch = "STADJ" + mBatch;
		 		            runOnUiThread(new Runnable() {
		 				     public void run() {
			 					 txtBatch.setText(mBatch);
		 				     }
		 		            });
		 	            } 		 	        
	 	   			}
				}
				
				WebService ws = new WebService();

				// Reorders dd/MM/yyyy into yyyy-MM-dd by position. If the string is too short,
				// substring throws and the raw text is sent unchanged.
				String currentDate;
				try{
					String day = mCurrentDate.substring(0,2);
					String month = mCurrentDate.substring(3,5);
					String year = mCurrentDate.substring(6,10);
					currentDate = year + "-" + month + "-" + day;
				}catch(Exception e){
					currentDate = mCurrentDate;
				}

				// A selected combo is the reason and the typed reference is the reference. With a
				// blank selection, or none, the typed text becomes the reason and the reference is
				// empty.
				String ComboText;
				String ref;
				try{
					ComboText = spinRef.getSelectedItem().toString();
				}catch(Exception e){
					ComboText = "";
				}
				if (ComboText.equals("")){
					ComboText = editRef.getText().toString();
					ref = "";
				}else{
					ref = editRef.getText().toString();
				}

				// Arguments are company, user, stock id, stbatch id, signed quantity, a fixed 0,
				// reason, reference, batch and adjustment date.
				String query = "SELECT fn_stockadjustment(" + Common.getCompany() + "," +Common.getUsernum() + "," +  stockPart.getStockid() + "," +  Stbatch.getStbatchid() + "," + Qty + ", 0 ," + Common.DBStr(ComboText) + ", " +  Common.DBStr(ref) + ", " + Common.DBStr(mBatch) + ", " + Common.DBStr(currentDate) + "::TIMESTAMP WITH TIME ZONE);";
				
				status = ws.checkStatus(mURL,mDSN);
				if (status.equals("0")){
					NodeList items = ws.runSQL(mURL,mDSN,query);
			    	if (items == null || items.getLength() == 0){
						runOnUiThread(new Runnable() {
						     public void run() {
	   				            Toast.makeText(getBaseContext(), "Adjustment failed", Toast.LENGTH_LONG).show();
						     }
						});
			    	}else{
						for (int i = 0; i < items.getLength(); i++) {
						    Node nNode = items.item(i); 
						    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
								Element eElement = (Element) nNode;	
								status = ws.GetNode(eElement, "fn_stockadjustment");
								// The function returns fields joined by "~,~". A first field of
								// "0" means success; otherwise the second field is shown as the
								// error, for example "1~,~msg" shows msg. Results with fewer than
								// two fields show nothing.
								final String[] statusArray = status.split("~,~");
								if (statusArray.length >= 2){
									if (statusArray[0].equals("0")){
										WebService wsLog = new WebService();
										
										if (SystemLogging){												
											status = wsLog.checkStatus(mURL,mDSN);
											if (status.equals("0")){
												// The note records the quantity converted back to
												// display units with Common.setQty.
												Double lineQty = Common.setQty(Common.ToDouble(Qty),stockPart.getWinesFlag(),stockPart.getUoi(),stockPart.getDp());
												String notes = "Stock Adjustment via Android - Bin: " + Stbatch.getBin() + "  Lot: " + Stbatch.getLot() + "  Qty: " + lineQty;
				 	    				wsLog.SyslogCreate(mURL,mDSN,mStockCompany, Common.getUsernum(), mStockDepot, "Stock",38,stockPart.getPart(), notes);										
											}
										}
										
										runOnUiThread(new Runnable() {
										     public void run() {
												// After success the whole screen resets and the date
												// field is disabled. The date can no longer be
												// changed, and later adjustments on this screen
												// share both date and batch.
												clearScreen(0);
												Stbatch = new StructStbatch(); 
												editPart.setEnabled(true);
												editPart.requestFocus();
												txtDate.setEnabled(false);
												txtDate.setTextColor(Color.DKGRAY);
												Toast.makeText(getBaseContext(), "Adjustment successful", Toast.LENGTH_LONG).show();
										     }
										});
										
									}else{
								         final String Msg = statusArray[1];
								         runOnUiThread(new Runnable() {
								             @Override
								             public void run() {
								     	       Toast.makeText(getBaseContext(), Msg, Toast.LENGTH_LONG).show();
								             }
								         });
									}	
								}
						    }
						}
			    	}
				}
				        
			    runOnUiThread(new Runnable() {
				public void run() {
					setFieldsEnabled(true);
					progressBar1.setVisibility(View.INVISIBLE);							
			}
				});
			}
			finally
	        {
				// Re-enables OK on every outcome, including exceptions, because the OK handler
				// disabled it before starting this worker.
				runOnUiThread(new Runnable() {
				     public void run() {
		  				btnOk.setEnabled(true);
				     }
				});
				mLoading = false;
	        }
    	}
    };
 	
 	
	
// DATEPICKER
	
    public void setDate() {
    	// Opens the date picker built by showDialog with id 1, starting at today.
    	showDialog(1,0).show();
    }
    
    /**
     * Only id 1 is handled, returning a date picker initialised to today and wired to
     * myDateSetListener; any other id returns null, and removeDialog is not read.
     */
    protected Dialog showDialog(int id,int removeDialog) {
        switch (id) {
            case 1:
                calendar = Calendar.getInstance();
                 return new DatePickerDialog(this, myDateSetListener, calendar.get(Calendar.YEAR),
                         calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

           }
           return null;
      }

    /**
     * DatePicker months are zero-based, so the month is incremented before padding. Day 5 with
     * month index 2 becomes "05/03/" followed by the year, matching the dd/MM/yyyy form
     * AdjustStock expects.
     */
    DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) { 
               String m;
               String d;
               monthOfYear++;
               m = String.valueOf(monthOfYear);
               d = String.valueOf(dayOfMonth);

               if (monthOfYear < 10) { m = "0"+monthOfYear;	}
               if (dayOfMonth < 10) { d = "0"+dayOfMonth;	}
               
               txtDate.setText(new StringBuilder()
               .append(d).append("/")
               .append(m).append("/")
               .append(year)); 	
               mCurrentDate = txtDate.getText().toString();
        }
   };
   
   //Bin adapter
   public class BinsAdapter extends BaseAdapter implements SpinnerAdapter {
    	/**
    	 * Raw list behind the adapter: count and items come from it, and each item's id is its
    	 * position.
    	 */
    	ArrayList 	bins;
    	Context 	context;

    	public BinsAdapter(Context context, ArrayList bins) {
    		this.context = context;
    		this.bins = bins;
    	}
    	
    	@Override
    	public int getCount() {
    		return bins.size();
    	}
    	
    	@Override
    	public Object getItem(int position) {
    		return bins.get(position);
    	}
    	
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		return null;
        }
    }
   
   /**
    * Opens stock search with the same connection details and the current part text, flagged with
    * transfer true and the source label "Stock Adjustment".
    */
   private void openStockEnquiry(){
		Intent stockEnquiryIntent = new Intent(this, StockSearch.class);
		stockEnquiryIntent.putExtra("mURL", mURL);  
		stockEnquiryIntent.putExtra("mDSN", mDSN);
		stockEnquiryIntent.putExtra("mCompany", mCompany);
		stockEnquiryIntent.putExtra("mDepot", mDepot);
		stockEnquiryIntent.putExtra("mUsernum", mUser);
		stockEnquiryIntent.putExtra("mPart", editPart.getText().toString());
		stockEnquiryIntent.putExtra("transfer", true);
		stockEnquiryIntent.putExtra("source", "Stock Adjustment");
		startActivity(stockEnquiryIntent);
	}
    


}
