/*
 * Runs a handheld screen that moves stock of one part from a source bin, lot or pallet to a
 * destination bin. It sends SQL through WebService and reads the XML rows that come back. Input is
 * handled in a fixed order: ValidatePart resolves the part, ValidateFromBin, ValidateFromPallet or
 * ValidateFromLot resolves the source, ValidateToBin resolves the destination, and the OK button
 * checks quantity rules before TransferStock calls the server-side transfer function. Each step
 * runs as a Runnable on the one worker thread held in t and posts its screen changes back with
 * runOnUiThread, while results needed later (stockPart, stock totals, live flags, validated flags)
 * are kept in shared fields. clearScreen resets those fields in cascading levels, and
 * setFieldsEnabled locks the inputs around each call and then restores them.
 */
package com.evvotix.merlinwarehouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads its connection and context from the Intent extras mCompany, mDepot, mURL, mDSN, mUsernum,
 * Part, transfer and FromReturns. The part, replenishment and returns extras are optional, and
 * each one changes how onCreate starts the screen.
 */
public class StockBinTransfer extends Activity {
	
	/**
	 * Company and depot from the launching Intent. getStockCompanyDepot derives the stock company
	 * and depot from them, and the Syscontrol lookups still pass these original values.
	 */
	Integer mCompany;
	String mDepot;
	/**
	 * Web service address and data source, passed to every WebService call. mUser is the user
	 * number sent to Syscontrol lookups, bin validation and the bin list loaders.
	 */
	String mURL;
	String mDSN;
	Integer mUser;
	/**
	 * Part resolved by ValidatePart. Every later query and quantity conversion reads it, and the
	 * listeners treat a stockid of 0 as no part loaded yet.
	 */
	StructStock stockPart;
	/**
	 * Number format built from the part's decimal places, for example dp 3 gives "#0.000". A
	 * replenishment with a default quantity replaces it with a format built from the
	 * replenishment's own decimal places.
	 */
	DecimalFormat df;
	/**
	 * Current worker thread. Each Validate or Transfer wrapper passes it to Common.InterruptThread
	 * and then replaces it, so the screen keeps only one worker reference at a time.
	 */
	Thread t;
	/**
	 * Part code passed in the Intent. When it is non-empty and part confirmation is off, onCreate
	 * validates it at once and ValidatePart uses it instead of the typed text.
	 */
	String mPart;
	/**
	 * Syscontrol value "Stock" 66, refreshed by each source validation. "Y" makes the available
	 * quantity free plus not-picked, and the OK handler uses it to decide whether to ask about
	 * allocations.
	 */
	String mStock66;
	/**
	 * Remaining, free and not-picked quantities from the last validated source. The OK handler
	 * compares remaining with free to detect allocations, and TransferStock logs their difference
	 * as the allocated quantity.
	 */
	Double mTotalStock;
	Double mFreeStock;
	Double mNotPicked;
	/**
	 * True while a worker runs. Key listeners ignore Enter and Tab while it is set, and each
	 * worker clears it when it ends.
	 */
	boolean mLoading = false;
	/**
	 * Syscontrol value "SOP" 134. Any value other than "0" makes the available quantity the total
	 * remaining rather than the free quantity.
	 */
	String mAllocateByPrimeBin = "";
	/**
	 * Re-entry guards, one per field. A listener sets its guard before starting the matching
	 * worker and refuses to start another while it is set; the worker clears it in its finally
	 * block.
	 */
	boolean validatingPart = false;
	boolean validatingBin = false;
	boolean validatingLot = false;
	boolean validatingToBin = false;
	boolean validatingFromPallet = false;
	/**
	 * Preference that prefills a bin field with the first entry of the loaded suggestion list.
	 */
	boolean DefaultBin = false;
	/**
	 * Feature 135 on the stock company. It shows the pallet controls and switches the source
	 * queries and TransferStock to the pallet-aware SQL.
	 */
	boolean StockPalletsActive = false;
	/**
	 * Feature 183 on the stock company. It turns on the live-bin checks in the OK handler, the
	 * binsid check in ValidateToBin, and the prime bin update after a successful transfer.
	 */
	boolean StockUniqueLiveBin = false;
	/**
	 * live_flag of the validated source and destination bins. clearScreen and every rejection
	 * reset them to 0, which the live-bin rules read as not live.
	 */
	private int FromLiveFlag = 0;
	private int ToLiveFlag = 0;
	/**
	 * Replenishment preferences, read only when a replenishment is passed in: confirm the part,
	 * confirm the bins, and default the transfer quantity to the replenishment quantity.
	 */
	boolean mBinReplenConfirmPart = false;
	boolean mBinReplenConfirmBins = false;
	boolean mBinReplenDefaultQty = false;
	/**
	 * A worker sets these true once its field resolves. Focus listeners skip re-validation while
	 * they are true, and typing any key other than Enter or Tab sets them back to false.
	 */
	boolean PartValidated = false;
	boolean FromBinValidated = false;
	boolean LotValidated = false;
	boolean ToBinValidated = false;
	/**
	 * Preference for the stock check box. It is honoured only when Common.getBuildVersion() is at
	 * least 146.
	 */
	boolean mAllowCheckFlag = false;
	boolean mAllowStockEnquiry;
	boolean SystemLogging;
	boolean mUseBarcodeQty;
	/**
	 * Replenishment parcel from the Intent extra "transfer". When it is non-null, the screen
	 * prefills or confirms the part and bins from it, reduces its replen_qty after a transfer, and
	 * finishes.
	 */
	private StructBinReplen mBinReplen;
	/**
	 * Bin names from the binminmax rows for the current part. ValidatePart loads them, and they
	 * appear in a popup when the To Bin label is long-pressed.
	 */
	ArrayList<String> listBinminmax = new ArrayList<String>();
	private boolean HideScanButton = false;
	private boolean mUseFrontCamera = false;
	private boolean mDisableBinsList = false;
	/**
	 * Preference that lets a replenishment exceed the displayed quantity. The OK handler then
	 * checks against the replenishment's own available quantity instead.
	 */
	private boolean mBinReplenAllowOver = false;
	/**
	 * Set by the Prime Bin dialog in ValidateToBin. On success, TransferStock moves stock.bin and
	 * the matching binminmax row to the destination bin.
	 */
	private boolean mMovePrimeBin = false;
	/**
	 * Preference that fills the transfer quantity with 1 when the part's barcode quantity is above
	 * 1.
	 */
	private boolean mDefaultQtyBarcode = false;
	/**
	 * Preference values: "select" asks whether to move a kit by components, "yes" always does, and
	 * any other value never does. The answer is kept in mKitByComponent, which switches
	 * ValidateFromBin and TransferStock to component SQL.
	 */
	String mKitOption = "";
	boolean mKitByComponent = false;
	/**
	 * Company serial from the local database. The value 1290 shows bin types and turns on the
	 * prime bin rules in the OK handler and in ValidateToBin.
	 */
	private int Serial = 0;
	private boolean ShowBinType = false;
	/**
	 * Stock company and depot used in stock queries. The barcode pair starts equal to them, and
	 * Syscontrol "Stock" 22 can override it in ValidatePart.
	 */
	String mStockDepot;
	private int mBarcodeCompany;
	private String mBarcodeDepot;
	private String mBarcodeSettings;
	private int mStockCompany;
	private boolean mAllowNotes = false;
	/**
	 * Intent flag "FromReturns". It retitles the screen, fills the from bin with the prime bin and
	 * the to bin with that bin's first character, and returns RESULT_OK after a successful
	 * transfer.
	 */
	private boolean mFromReturnsGRN = false;
	ProgressBar progressBar1;

    private Database db;
    
	private LinearLayout layoutToBinType;
	
	private TextView txtDescription;
	private TextView txtDuoi;
	private TextView txtLot;
	private TextView txtQtyAvail;
	private TextView txtPackQtyAvail;
	private TextView txtBarQty;
	private TextView txtFromBinType;
	private TextView txtToBinType;
	private TextView txtPackQtyLabel;
	private TextView txtQtyLabel;
	private TextView txtConfirmPart;
	private TextView txtConfirmFromBin;
	private TextView txtConfirmToBin;
	private TextView txtConfirmQtyLabel;
	private TextView txtToBinLabel;
	private TextView txtTitle;

	private EditText editQtyTransfer;
	private EditText editPart;
	private EditText editFromPallet;
	private EditText editToPallet;
	private EditText editLot;
	private EditText editNotes;

	private Button btnOk;
	private Button btnStockEnquiry;
	private Button btnDecrease;     
	private Button btnIncrease;   

	private LinearLayout enquiryButtonLayout;
	private LinearLayout layoutFromBin;
	private LinearLayout layoutToBin;
	private LinearLayout layoutPackQtyAvail;
	private LinearLayout layoutFromLot;
	private LinearLayout layoutFromBinType;
	private LinearLayout layoutFromPallet;
	private LinearLayout layoutToPallet;
    private LinearLayout layoutTransferPallet;
    private LinearLayout layoutCheck;
    private LinearLayout layoutNotes;
	private AutoCompleteTextView editFromBin;
	private AutoCompleteTextView editToBin;
	private CheckBox checkTransferPallet;
	private CheckBox checkCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bin_transfer);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Missing extras fall back: Part defaults to an empty string and FromReturns to false.
			mCompany = extras.getInt("mCompany");
			mDepot = extras.getString("mDepot");
			mURL = extras.getString("mURL");
			mDSN = extras.getString("mDSN");
			mUser = extras.getInt("mUsernum");
			mPart = extras.getString("Part", "");
					
			mBinReplen = extras.getParcelable("transfer");
			mFromReturnsGRN = extras.getBoolean("FromReturns", false);
		}

        // The database must be open before the serial and stock company lookups.
        // getStockCompanyDepot must run before checkFeatures, because the feature flags are looked
        // up for mStockCompany.
        db = new Database(this);
        
        Serial = db.getCompanySerial(mCompany);
        
        getStockCompanyDepot();

        checkFeatures();
        
		editPart = (EditText)findViewById(R.id.edit_part);
		txtDescription = (TextView)findViewById(R.id.txt_desc1);
		txtDuoi = (TextView)findViewById(R.id.txt_duoi);
		txtBarQty = (TextView)findViewById(R.id.txt_pack_qty);
		editToBin = (AutoCompleteTextView)findViewById(R.id.edit_to_bin);	
		editFromBin = (AutoCompleteTextView)findViewById(R.id.edit_from_bin);
		editLot = (EditText)findViewById(R.id.edit_lot);
		txtQtyAvail = (TextView)findViewById(R.id.txt_qty_avail);
		txtPackQtyAvail = (TextView)findViewById(R.id.txt_pack_qty_avail);
		editQtyTransfer = (EditText)findViewById(R.id.edit_qty_transfer);
		txtLot = (TextView)findViewById(R.id.txt_lot_label);
		btnOk = (Button)findViewById(R.id.btn_ok);
		btnDecrease = (Button) findViewById(R.id.btn_decrease);
		btnIncrease = (Button) findViewById(R.id.btn_increase);
		txtPackQtyLabel = (TextView)findViewById(R.id.txt_pack_qty_label);
		txtQtyLabel = (TextView)findViewById(R.id.txt_qty_label);
		txtConfirmQtyLabel = (TextView)findViewById(R.id.txt_qty_transfer_label);
		enquiryButtonLayout = (LinearLayout)findViewById(R.id.layout_enquiry_button);
		btnStockEnquiry = (Button)findViewById(R.id.btn_stock_enquiry);
		layoutFromLot = (LinearLayout)findViewById(R.id.layout_from_lot);
		layoutFromBin = (LinearLayout)findViewById(R.id.layout_from_bin);
		layoutToBin = (LinearLayout)findViewById(R.id.layout_to_bin);
		editFromPallet = (EditText)findViewById(R.id.edit_from_pallet);
		editToPallet = (EditText)findViewById(R.id.edit_to_pallet);
		layoutFromPallet = (LinearLayout)findViewById(R.id.layout_pallet_ref);
		layoutToPallet = (LinearLayout)findViewById(R.id.layout_new_pallet_ref);
        layoutTransferPallet = (LinearLayout)findViewById(R.id.layout_transfer_pallet);
        checkTransferPallet = (CheckBox)findViewById(R.id.check_transfer_pallet);
        layoutCheck = (LinearLayout)findViewById(R.id.layout_check);
		layoutPackQtyAvail = (LinearLayout)findViewById(R.id.layout_pack_qty_avail);
		layoutFromBinType = (LinearLayout)findViewById(R.id.layout_from_bin_type);
        txtFromBinType = (TextView)findViewById(R.id.txt_from_bin_type);
        layoutToBinType = (LinearLayout)findViewById(R.id.layout_to_bin_type);
        txtToBinType = (TextView)findViewById(R.id.txt_to_bin_type);
        txtTitle = (TextView)findViewById(R.id.txt_bin_transfer);
        txtConfirmPart = (TextView)findViewById(R.id.txt_part_confirm);
        txtConfirmFromBin = (TextView)findViewById(R.id.txt_frombin_confirm);
        txtConfirmToBin = (TextView)findViewById(R.id.txt_tobin_confirm);
        txtToBinLabel = (TextView)findViewById(R.id.txt_to_bin_label);
        layoutNotes = (LinearLayout)findViewById(R.id.layout_notes);
        editNotes = (EditText)findViewById(R.id.edit_notes);

        // With pallets active, the new pallet reference row is shown from the start. Otherwise the
        // whole pallet transfer option is removed.
        if (!StockPalletsActive) {
            layoutTransferPallet.setVisibility(View.GONE);
        } else {
        	layoutToPallet.setVisibility(View.VISIBLE);
        }
        
        if (mFromReturnsGRN) {
        	txtTitle.setText("Bin Transfer - Incorrect Pick");
        }
        
        checkCheck = (CheckBox)findViewById(R.id.checkBox_check);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Preferences are read once per creation, so changes made in settings apply the next time
		// the screen opens.
		mUseBarcodeQty = sharedPrefs.getBoolean("use_barcode_qty", false);
        mAllowStockEnquiry = sharedPrefs.getBoolean("transfer_stock_enquiry", false);
        SystemLogging = sharedPrefs.getBoolean("system_logging", false);
        DefaultBin = sharedPrefs.getBoolean("default_bin", false);
        // Both conditions must hold. For example, a build value of 145.9 leaves the check box off
        // even when the preference is on.
        mAllowCheckFlag = sharedPrefs.getBoolean("allow_check_flag_bin_transfer", false) && Common.getBuildVersion() >= 146f;
        mUseFrontCamera = sharedPrefs.getBoolean("front_camera", false);
        mDisableBinsList = sharedPrefs.getBoolean("disable_bin_suggest_bin_transfer", false);
        mBinReplenAllowOver = sharedPrefs.getBoolean("binreplen_allow_over", false);
        mDefaultQtyBarcode = sharedPrefs.getBoolean("bin_transfer_default_qty_1", false);
        mKitOption = sharedPrefs.getString("bin_transfer_kit_options", "");
        mAllowNotes = sharedPrefs.getBoolean("bin_transfer_notes", false);
        
        // Without barcode quantities, the pack quantity label and the plus and minus buttons are
        // removed. The OK handler then converts the entered value with Common.getQty instead of
        // multiplying by the barcode quantity.
        if (!mUseBarcodeQty) {
        	txtBarQty.setVisibility(View.GONE);
        	txtPackQtyLabel.setVisibility(View.GONE);
        	btnDecrease.setVisibility(View.GONE);
    		btnIncrease.setVisibility(View.GONE);
        }

        // The enquiry row appears if either feature is on. The unused one is made INVISIBLE rather
        // than GONE so the other keeps its place, and both stay disabled until a part validates.
        if (!mAllowStockEnquiry && !mAllowCheckFlag) {
        	enquiryButtonLayout.setVisibility(View.GONE);
        } else {
        	enquiryButtonLayout.setVisibility(View.VISIBLE);
        	if (mAllowStockEnquiry) {
        		btnStockEnquiry.setVisibility(View.VISIBLE);
            	btnStockEnquiry.setEnabled(false);
        	} else {
        		btnStockEnquiry.setVisibility(View.INVISIBLE);
        	}
        	if (mAllowCheckFlag) {
        		layoutCheck.setVisibility(View.VISIBLE);
                checkCheck.setEnabled(false);
        	} else {
        		layoutCheck.setVisibility(View.INVISIBLE);
        	}
        }
        
        // Bin type labels appear only for serial 1290, which checkFeatures has already applied.
        if (ShowBinType) {
        	layoutFromBinType.setVisibility(View.VISIBLE);
        	layoutToBinType.setVisibility(View.VISIBLE);
        } else {
        	layoutFromBinType.setVisibility(View.GONE);
        	layoutToBinType.setVisibility(View.GONE);
        }
        
        HideScanButton = sharedPrefs.getBoolean("scan_button_hidden", false);
		Button btnScan = (Button)findViewById(R.id.btn_scan);
		Button btnScanFromBin = (Button)findViewById(R.id.btn_scanFromBin);
		Button btnScanToBin = (Button)findViewById(R.id.btn_scanToBin);
		Button btnScanLot = (Button)findViewById(R.id.btn_scanLot);

		// With the scan buttons hidden, typing and hardware scanners are the only ways to enter
		// values.
		if (HideScanButton) {
			btnScan.setVisibility(View.GONE);
			btnScanFromBin.setVisibility(View.GONE);
			btnScanToBin.setVisibility(View.GONE);
			btnScanLot.setVisibility(View.GONE);

		} else {
			btnScan.setVisibility(View.VISIBLE);
			btnScanFromBin.setVisibility(View.VISIBLE);
			btnScanToBin.setVisibility(View.VISIBLE);
		}
        
        if (this.mBinReplen != null) {
        	mBinReplenConfirmPart = sharedPrefs.getBoolean("binreplen_confirm_part", false);
            mBinReplenConfirmBins = sharedPrefs.getBoolean("binreplen_confirm_bins", false);
            mBinReplenDefaultQty = sharedPrefs.getBoolean("binreplen_default_qty", false);
            
            // Replenishment mode relabels the quantities. When confirmation is on, it shows the
            // expected part and bins beside the inputs, and the operator's scans must match them.
            txtQtyLabel.setText("Transfer Qty");
            txtConfirmQtyLabel.setText("Confirm Qty");
            if (this.mBinReplenConfirmPart) {
            	txtConfirmPart.setText(mBinReplen.getPart());
            	txtConfirmPart.setVisibility(View.VISIBLE);
            }
            
            if (this.mBinReplenConfirmBins) {
            	txtConfirmFromBin.setText(mBinReplen.getFromBin());
            	txtConfirmToBin.setText(mBinReplen.getToBin());
            	
            	txtConfirmFromBin.setVisibility(View.VISIBLE);
            	txtConfirmToBin.setVisibility(View.VISIBLE);
            }
        }
        
        // Notes go to the server only when the build is exactly 176 or above 176.004. Otherwise
        // mAllowNotes is forced false, and TransferStock leaves the notes argument out of every
        // SQL call.
        if (mAllowNotes && (Common.getBuildVersion() == 176f || Common.getBuildVersion() > 176.004)) {
        	mAllowNotes = true;
        	layoutNotes.setVisibility(View.VISIBLE);
        } else {
        	mAllowNotes = false;
        	layoutNotes.setVisibility(View.GONE);
        }
        
		progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
		
		// Placeholder record, so listeners that read stockid before the first validation have an
		// object to query.
		stockPart = new StructStock();
		
		// Request codes route the scan result in onActivityResult: 0 part, 1 from bin, 2 to bin, 3
		// lot. A button whose field is disabled does nothing.
		btnScan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (editPart.isEnabled()) {
					Scan(v, 0);
				}
			}
		});
		
		btnScanFromBin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (editFromBin.isEnabled()) {
					Scan(v, 1);
				}
			}
		});
		
		btnScanToBin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (editToBin.isEnabled()) {
					Scan(v, 2);
				}
			}
		});
		
		btnScanLot.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (editLot.isEnabled()) {
					Scan(v, 3);
				}
			}
		});
		
		// Returning false leaves the long press unconsumed. The popup opens only when ValidatePart
		// found binminmax bins.
		txtToBinLabel.setOnLongClickListener(new OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v) {
		    	if (listBinminmax.size() > 0) {
		    		showMenu(v);
		    	}
		        return false;
		    }
		});
		
		// Only a user change sends a flag. ValidatePart and clearScreen uncheck the box while it
		// is disabled, so those programmatic changes fail the isEnabled test and send nothing.
		checkCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            	if (stockPart.getStockid() != 0 && checkCheck.isEnabled()) {
            		flagStockCheck();
            	}
            }
        });
		
		// Clearing focus after a suggestion is picked fires the focus listener, which validates
		// the picked bin.
		editFromBin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View arg1, int arg2,long arg3) {
				editFromBin.clearFocus();
			}
		});
		
		editToBin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3) {
            	editToBin.clearFocus();
            }
        });
		
		btnStockEnquiry.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openStockEnquiry();
			}
		});
		
		// Handles the soft keyboard Next and Done actions, and hardware events only on key down,
		// so one press starts one validation.
		editPart.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView exampleView, int action, KeyEvent event) {
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					if (action == EditorInfo.IME_ACTION_NEXT || action == EditorInfo.IME_ACTION_DONE) {
						
						// Uppercases the value. If it holds the ASCII 29 group separator used in
						// GS1-128 data, it is replaced with the GTIN that GS128Barcode parses; a
						// parse failure is logged and the raw text is kept.
						exampleView.setText(exampleView.getText().toString().toUpperCase());
						
						if (exampleView.getText().toString().contains(String.valueOf((char)29))) {
							try {
								GS128Barcode bc = new GS128Barcode(exampleView.getText().toString(), (char)29);
					        	exampleView.setText(bc.getGTIN());
							} catch (Exception e) {
                                Common.WriteLog(e, null);
							}
						}
		            	
	                	// Returning false while a validation runs lets the action fall through
	                	// instead of starting a second worker. Returning true after starting one
	                	// consumes the action.
	                	if (validatingPart) {
							   System.out.print("TEST");
							   return false;
						}
						validatingPart = true;
						ValidatePart();
						return true;
					}
				}

				return false;
			}
		});
		
		// Enter or Tab from a hardware keyboard or scanner validates the part. Any other key marks
		// the part as unvalidated, so the next focus loss checks it again.
		editPart.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View exampleView, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && !mLoading) {
						 if (editPart.getText().toString().contains(String.valueOf((char)29))) {
								try {
									String barcode = editPart.getText().toString();
									GS128Barcode bc = new GS128Barcode(barcode, (char)29);
							    	editPart.setText(bc.getGTIN());
								} catch (Exception e) {
                                    Common.WriteLog(e, null);
								}
							}
		            	
		            	if (validatingPart) {
							   System.out.print("TEST");
							   return false;
						}
						validatingPart = true;
						ValidatePart();						
					} else {
						PartValidated = false;
					}
				}
				return false;
			}			 
		});
		
		// Focus loss validates only an unvalidated part, so moving focus after a successful scan
		// does not repeat the lookup.
		editPart.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && !PartValidated) {
					
					if (editPart.getText().toString().contains(String.valueOf((char)29))) {
						try {
							String barcode = editPart.getText().toString();
							GS128Barcode bc = new GS128Barcode(barcode, (char)29);
					    	editPart.setText(bc.getGTIN());
						} catch (Exception e) {
                            Common.WriteLog(e, null);
						}
					}
	            	
	            	if (validatingPart) {
						   System.out.print("TEST");
						   return;
					}
					validatingPart = true;
					ValidatePart();
				}
			}
		});
		
		// Toggling pallet mode wipes the source, destination and quantity with clearScreen(5). It
		// then swaps the from-bin and lot rows for the pallet rows, or back.
		checkTransferPallet.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
	        	clearScreen(5);
	        	if (isChecked) {
	        		layoutFromPallet.setVisibility(View.VISIBLE);
	        		layoutToPallet.setVisibility(View.VISIBLE);
	        		editFromPallet.requestFocus();
	        		layoutFromBin.setVisibility(View.GONE);
	            	layoutFromLot.setVisibility(View.GONE);
	        	} else {
	        		editFromBin.requestFocus();
	        		layoutFromPallet.setVisibility(View.GONE);
	        		layoutFromBin.setVisibility(View.VISIBLE);
	        		layoutFromLot.setVisibility(View.VISIBLE);
	        	}
	        }
	    });
		
	    // From pallet validation runs on Enter or Tab, or on focus loss when the field is not
	    // empty.
	    editFromPallet.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View exampleView, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && !mLoading) {
						if (validatingFromPallet) {
							   System.out.print("validatingPallet");
							   return false;
						}
						validatingFromPallet = true;
						ValidateFromPallet();
					}
				}
				return false;
			}			 
	    });
	    
	    editFromPallet.setOnFocusChangeListener(new OnFocusChangeListener() {
	        public void onFocusChange(View v, boolean hasFocus) {
	        	if (!editFromPallet.getText().toString().equals("") && !hasFocus) {
					if (validatingFromPallet) {
						   System.out.print("validatingPallet");
						   return;
					}
					validatingFromPallet = true;
					ValidateFromPallet();
	            }
	        }
	    });

	    // From bin validation needs a loaded part (stockid not 0), because the query filters
	    // batches by stockid.
	    editFromBin.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View exampleView, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && !mLoading && stockPart.getStockid() != 0) {
						if (validatingBin) {
							   System.out.print("TEST");
							   return false;
						}
						validatingBin = true;
						ValidateFromBin();
					} else {
						FromBinValidated = false;
					}
				}
				return false;
			}			 
	    });
	    
	    editFromBin.setOnFocusChangeListener(new OnFocusChangeListener() {
	        public void onFocusChange(View v, boolean hasFocus) {
	        	if (!FromBinValidated) {
		        	// Empty text is skipped, so tabbing through an empty field does not show an
		        	// invalid bin message.
		        	if (!editFromBin.getText().toString().equals("") && !hasFocus && stockPart.getStockid() != 0) {
		        		if (validatingBin) {
							   System.out.print("TEST");
							   return;
						}
						validatingBin = true;
						ValidateFromBin();
		            }
	        	}
	        }
	    });
	    
	    editLot.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View exampleView, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && !mLoading) {
					 	if (validatingLot) {
							   System.out.print("validatingLot");
							   return false;
						}
					 	// Uppercasing here keeps the field showing the same text that the lot
					 	// query compares.
					 	editLot.setText(editLot.getText().toString().toUpperCase());
					 	validatingLot = true;
					 	ValidateFromLot();
					}  else {
						LotValidated = false;
					}
				}
				
				return false;
			}
	    });

	    editLot.setOnFocusChangeListener(new OnFocusChangeListener() {
	        public void onFocusChange(View v, boolean hasFocus) {
	        	if (!LotValidated) {
	        		if (!editLot.getText().toString().equals("") && !hasFocus) {
		        		if (validatingLot) {
						   System.out.print("validatingLot");
						   return;
		        		}
	        		editLot.setText(editLot.getText().toString().toUpperCase());
		        	validatingLot = true;
		        	ValidateFromLot();
	            	}
	        	}
	        }
	    });
	    
	    // To bin validation has no loaded-part check, because the bin query does not filter by
	    // part.
	    editToBin.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View exampleView, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && !mLoading) {
						if (validatingToBin) {
							   System.out.print("TEST");
							   return false;
						}
						validatingToBin = true;
						ValidateToBin();
					} else {
						ToBinValidated = false;
					}
				}
				
				return false;
			}			 
	    });
	    
	    editToBin.setOnFocusChangeListener(new OnFocusChangeListener() {
	        public void onFocusChange(View v, boolean hasFocus) {
	        	if (!ToBinValidated) {
		        	if (!editToBin.getText().toString().equals("") && !hasFocus) {
		        		if (validatingToBin) {
							   System.out.print("TEST");
							   return;
						}
						validatingToBin = true;
						ValidateToBin();
		            }
	        	}
	        }
	    });            
		
		// Enter or Tab on the quantity moves focus to OK without pressing it. Unlike the other key
		// listeners, this one reacts to both key down and key up.
		editQtyTransfer.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View exampleView, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) && !mLoading) {
					btnOk.requestFocus();             	
				}
				return false;
			}			 
		});
		
		editQtyTransfer.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			// Trims one trailing character when there are more decimals than the part allows. With
			// dp 2, "1.234" becomes "1.23"; with dp 0, "5.1" becomes "5.". The setText fires this
			// watcher again, so a paste with several extra decimals is trimmed one character per
			// pass until it fits.
			public void onTextChanged(CharSequence s, int start, int before, int count){
				String val = s.toString();
				
				// Drop any decimal digit beyond the part's decimal places
				if (val.contains(".") && val.substring(val.indexOf(".") + 1).length() > stockPart.getDp()) {
					editQtyTransfer.setText(val.substring(0, val.length() - 1));
					editQtyTransfer.setSelection(editQtyTransfer.getText().length());
				}
			}
		});
		
		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// OK is disabled at once to block a double tap. Each rejection below re-enables
				// it, and TransferStock re-enables it in its finally block.
				btnOk.setEnabled(false);
				if (editQtyTransfer.getText().toString().equals("")) {
					runOnUiThread(new Runnable() {
			    		public void run() {
			    			Toast.makeText(getBaseContext(), "Quantity required", Toast.LENGTH_LONG).show();
			    		}
			    	});
					editQtyTransfer.requestFocus();
					btnOk.setEnabled(true);
				} else {
					// Example: with barcode quantities on, 3 entered with a barcode quantity of 12
					// gives 36 units. Otherwise Common.getQty converts the entered value using the
					// wines flag, uoi and dp.
					Double intQty = 0.0;
					
					if (mUseBarcodeQty) {
						intQty = Common.ToDouble(editQtyTransfer.getText().toString()) * stockPart.getBarcodeQty();
					} else {
						intQty = Common.getQty(Common.ToDouble(editQtyTransfer.getText().toString()), stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp());
					}
					
					// The checks run in order, and the first match rejects. With live bins, stock
					// leaving a live bin for a non-live bin may go only to the part's prime bin
					// held in stockPart.
					if (StockUniqueLiveBin && FromLiveFlag > 0 && ToLiveFlag == 0 && !editToBin.getText().toString().equals(stockPart.getBin())) {
						runOnUiThread(new Runnable() {
			    		public void run() {
			    			Toast.makeText(getBaseContext(), "Transfers to a live bin must be to the primary bin", Toast.LENGTH_LONG).show();
							btnOk.setEnabled(true);
			    		}
			    	});
						return;
					}
					else if(StockUniqueLiveBin && FromLiveFlag == 0 && ToLiveFlag == 0 && editFromBin.getText().toString().equals(stockPart.getBin())
							&& !intQty.equals(Common.getQty(Common.ToDouble(txtQtyAvail.getText().toString()), stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp()))) {
					runOnUiThread(new Runnable() {
						    		public void run() {
						    			Toast.makeText(getBaseContext(), "Full quantity must be transferred between live bins", Toast.LENGTH_LONG).show();
										btnOk.setEnabled(true);
						    		}
						    	});
					return;
					}
					else if(Serial == 1290 && mBinReplen == null && !stockPart.getBin().equals("TC") && !editToBin.getText().toString().startsWith("TC") && FromLiveFlag == 0 && ToLiveFlag == 0 && editFromBin.getText().toString().equals(stockPart.getBin())
							&& !intQty.equals(Common.getQty(Common.ToDouble(txtQtyAvail.getText().toString()), stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp()))) {
					runOnUiThread(new Runnable() {
						    		public void run() {
						    			Toast.makeText(getBaseContext(), "Full quantity must be transferred from the prime bin", Toast.LENGTH_LONG).show();
										btnOk.setEnabled(true);
						    		}
						    	});
					return;
					} else if (checkTransferPallet.isChecked() && !intQty.equals(Common.getQty(Common.ToDouble(txtQtyAvail.getText().toString()), stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp()))) {
						runOnUiThread(new Runnable() {
				    		public void run() {
				    			Toast.makeText(getBaseContext(), "Transfer quantity must be the full pallet quantity", Toast.LENGTH_LONG).show();
								btnOk.setEnabled(true);
				    		}
				    	});
						return;
					} else if (mBinReplen != null && mBinReplenAllowOver && intQty > mBinReplen.getQtyAvail()) {
						runOnUiThread(new Runnable() {
				    		public void run() {
				    			Toast.makeText(getBaseContext(), "Not enough stock available", Toast.LENGTH_LONG).show();
								btnOk.setEnabled(true);
				    		}
				    	});
						return;
					}  else if ((mBinReplen == null || !mBinReplenAllowOver) && intQty > Common.getQty(Common.ToDouble(txtQtyAvail.getText().toString()), stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp())) {
			        	runOnUiThread(new Runnable() {
			        		public void run() {
			        			Toast.makeText(getBaseContext(), "Not enough stock available", Toast.LENGTH_LONG).show();
								btnOk.setEnabled(true);
			        		}
			        	});	
			        	return;
					}
					
					// When remaining and free stock differ, allocations exist. The transfer then
					// goes ahead directly unless mStock66 is "N", or is "Y" with a non-zero
					// not-picked quantity; in those cases the operator is asked first, and
					// choosing No re-enables OK.
					if (!mTotalStock.equals(mFreeStock))
                    {
                    	if (!mStock66.equals("N") && (!mStock66.equals("Y") || mNotPicked == 0)) {
	                    	TransferStock();
                    	} else {
                    		AlertDialog.Builder alert = new AlertDialog.Builder(StockBinTransfer.this);
                    		alert.setTitle("Allocations");
                    		alert.setMessage("Allocations exist against this bin/lot. Continue?");
                    		alert.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int which) {
		                			dialog.cancel();
		                			TransferStock();
		                		}
		                	});

                    		alert.setNegativeButton("No",new DialogInterface.OnClickListener() {
		                		public void onClick(DialogInterface dialog, int which) {
		                			dialog.cancel();
									btnOk.setEnabled(true);
		                		}
		                	});

                    		alert.show();
                    	}
                    }
                    else
                    {
                    	TransferStock();
                    }
				}
			}
		});
		
		// Minus steps down by 1 and stops at 0.00, so 1.50 gives 0.50 and 0.50 gives 0.00.
		// Locale.US keeps a dot separator, so the decimal watcher and Double.valueOf can still
		// read the value.
		btnDecrease.setOnClickListener(new OnClickListener() {
	 		 public void onClick(View v) {
	 			if (editQtyTransfer.getText().toString().equals("")) {
	 				editQtyTransfer.setText("0.00");
	 			} else {
	 				Double intQty = Double.valueOf(editQtyTransfer.getText().toString()) - 1;		 			
	 			
	 				if (intQty > 0) {
	 					editQtyTransfer.setText(String.format(Locale.US, "%.2f", intQty));
	 				} else {
	 					editQtyTransfer.setText("0.00");
	 				}
	 			}
	        }
	    });
	    
	    // Plus adds 1 and shows two decimals. An empty field is first set to 0.00 without adding.
	    btnIncrease.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	if (editQtyTransfer.getText().toString().equals("")) {
	 				editQtyTransfer.setText("0.00");
	 			} else {
	        		Double intQty = Double.valueOf(editQtyTransfer.getText().toString()) + 1;
	        		editQtyTransfer.setText(String.format(Locale.US, "%.2f", intQty));
	        	}
	        }
	    });
		
		// The full reset leaves only the part field tagged as enabled, so the first
		// setFieldsEnabled(true) restores only that field.
		clearScreen(0);
		
		editPart.requestFocus();
		
		// A part from the Intent is validated at once, unless replenishment part confirmation
		// requires a scan.
		if (!mPart.equals("") && !mBinReplenConfirmPart) {
			ValidatePart();
		}
	}

    /**
     * Close db on destroy
     */
    public void onDestroy() {
        // Closes the local database opened in onCreate.
        super.onDestroy();

        if (db != null) {
            db.closeDB();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up button finishes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Falls back field by field: a stock company of 0 means use mCompany, and an empty stock depot
	 * means use mDepot. Example: company 3 with depot "" and mDepot "D1" gives stock company 3 and
	 * depot "D1".
	 */
	private void getStockCompanyDepot() {
		int stockcompany = 0;
		String stockdepot = "";
		
		HashMap<String, Object> stockdetails = db.getStockCompanyDepot(mCompany, mDepot);
		stockcompany = (int) stockdetails.get("stockcompany");
		stockdepot = (String) stockdetails.get("stockdepot");
		
		if (stockcompany != 0) {
			mStockCompany = stockcompany;
		} else {
			mStockCompany = mCompany;
		}
		
		if (!stockdepot.equals("")) {
			mStockDepot = stockdepot;
		} else {
			mStockDepot = mDepot;
		}
	}
	
	/**
	 * Both features are read for the stock company, so getStockCompanyDepot must run first.
	 */
	private void checkFeatures() {
		StockPalletsActive = db.isFeatureActive(mStockCompany, 135);
		StockUniqueLiveBin = db.isFeatureActive(mStockCompany, 183);
		
		if (Serial == 1290) {
			ShowBinType = true;
		}
	}
	
	/**
	 * The menu items only list the bins. No item listener is set, so choosing one changes nothing.
	 */
	public void showMenu(View v) {

        final PopupMenu menu = new PopupMenu(this, v);
        
        for(int i = 0; i < listBinminmax.size(); i++) {
        	menu.getMenu().add(listBinminmax.get(i));
        }
        
        menu.show();
	    }
	
	/**
	 * Sends a ZXing scan Intent limited to the ZXing package, with the listed formats, and
	 * requests camera id 1 for the front camera. If no activity can handle the Intent, the call
	 * throws and the screen reports a missing scanner.
	 */
	public void Scan(View v, int requestCode) {
		try {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.setPackage("com.google.zxing.client.android");
			intent.putExtra("SCAN_MODE", "PRODUCT_MODE"); 
			intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,QR_CODE");
			if (mUseFrontCamera) {
				intent.putExtra("SCAN_CAMERA_ID", 1);
			}
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Toast.makeText(this, "Barcode scanner not installed",  Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cancelled scans are ignored. Bin and lot results are uppercased and validated at once,
	 * setting the guard flag directly. Any other request code is treated as the part, decoded from
	 * GS1-128 first when it contains the group separator.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		if (resultCode == RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");			
			
			if (requestCode == 1) {
				editFromBin.setText(contents.toUpperCase());
				validatingBin = true;
				ValidateFromBin();
			} else if (requestCode == 2) {
				editToBin.setText(contents.toUpperCase());
				validatingToBin = true;
				ValidateToBin();
			} else if (requestCode == 3) {
				editLot.setText(contents.toUpperCase());
				validatingLot = true;
				ValidateFromLot();
			} else {
				if (contents.contains(String.valueOf((char)29))) {
					try {
						GS128Barcode bc = new GS128Barcode(contents, (char)29);
			        	contents = bc.getGTIN();
					} catch (Exception e) {
                        Common.WriteLog(e, null);
					}
				}
				editPart.setText(contents.toUpperCase());
				validatingPart = true;
				ValidatePart();
			}
		}
	}
	
	private void clearScreen(int level)
	{
	    // Cases fall through on purpose. Level 0 also runs 1, 2 and 3; level 1 runs 1 to 3; level
	    // 2 runs 2 and 3; each stops at the break after level 3. Levels 4 and 5 stand alone: 4
	    // clears only the quantity, and 5 clears pallets, bins, lot, quantity and notes.
	    switch (level) {
	  	//New Part
	    case 0:
	    	editPart.setText("");
			layoutFromLot.setVisibility(View.GONE);
			checkTransferPallet.setChecked(false);
	    	mTotalStock = 0.0;
			mFreeStock = 0.0;
			mBarcodeCompany = 0;
			mBarcodeDepot = "";
			editNotes.setText("");

	    	editFromBin.setEnabled(false);
	    	editLot.setEnabled(false);
	    	editToBin.setEnabled(false); 	
	    	editQtyTransfer.setEnabled(false); 
	    	// Tags record which fields setFieldsEnabled(true) may re-enable. After a reset, only
	    	// the part field qualifies.
	    	editPart.setTag(true);
	    	editFromBin.setTag(false);
	    	editLot.setTag(false);
	    	editToBin.setTag(false);
	    	editQtyTransfer.setTag(false);
	    	PartValidated = false;
	    	checkCheck.setEnabled(false);
	    	checkCheck.setChecked(false);
	    	editNotes.setEnabled(false);
	    	editNotes.setTag(false);
	    //New From Bin
	    case 1:
	    	txtDescription.setText("");
	    	txtDuoi.setText("");
	    	txtBarQty.setText("1.00"); 
	 	    editFromBin.setText("");
	 	    txtFromBinType.setText("");
			FromLiveFlag = 0;
	 	    layoutFromLot.setVisibility(View.GONE);
	 	    FromBinValidated = false;
	     //New Lot
	    case 2:
	    	editLot.setText("");
			editToPallet.setText("");
			LotValidated = false;
			
	     //New To Bin
	    case 3:
	    	txtQtyAvail.setText("");
			txtPackQtyAvail.setText("");
			layoutPackQtyAvail.setVisibility(View.GONE);
			editToBin.setText("");
			txtToBinType.setText("");
			ToLiveFlag = 0;
			ToBinValidated = false;
			editQtyTransfer.setText("");
		    break;
	    //New Quantity
	    case 4:
	        editQtyTransfer.setText(""); 
	        break;
	    //New Pallet
	    case 5:
	    	editFromPallet.setText("");
	    	editToPallet.setText("");
	    	txtQtyAvail.setText("");
			txtPackQtyAvail.setText("");
			layoutPackQtyAvail.setVisibility(View.GONE);
			editFromBin.setText("");
	    	txtFromBinType.setText("");
	    	FromLiveFlag = 0;
			editToBin.setText("");
			txtToBinType.setText("");
			ToLiveFlag = 0;
			editLot.setText("");
			editQtyTransfer.setText("");
			editNotes.setText("");
			LotValidated = false;
			ToBinValidated = false;
			FromBinValidated = false;
			break;
	    }
	}
	
	/**
	 * Disabling saves each field's current enabled state in its tag before turning it off.
	 * Enabling turns back on only the fields whose tag is true. Calls must pair false then true,
	 * and a field a worker's UI update enabled in between stays enabled, because this method never
	 * disables when enabling.
	 */
	private void setFieldsEnabled(boolean enabledFlag) {
		
		if (!enabledFlag) {
 			editPart.setTag(editPart.isEnabled());
 			editPart.setEnabled(enabledFlag);
 			editFromPallet.setTag(editFromPallet.isEnabled());
 			editFromPallet.setEnabled(enabledFlag);
 			editFromBin.setTag(editFromBin.isEnabled());
	 		editFromBin.setEnabled(enabledFlag);
	 		editToPallet.setTag(editToPallet.isEnabled());
 			editToPallet.setEnabled(enabledFlag);
 			editToBin.setTag(editToBin.isEnabled());
	 		editToBin.setEnabled(enabledFlag);
 			editLot.setTag(editLot.isEnabled());
	 		editLot.setEnabled(enabledFlag);
	 		editQtyTransfer.setTag(editQtyTransfer.isEnabled());
	 		editQtyTransfer.setEnabled(enabledFlag);
	 		editNotes.setTag(editNotes.isEnabled());
	 		editNotes.setEnabled(enabledFlag);
	 	} else {
	 		if ((Boolean)editPart.getTag()) {
	 			editPart.setEnabled(enabledFlag);
	 		}
	 		if ((Boolean)editFromPallet.getTag()) {
	 			editFromPallet.setEnabled(enabledFlag);
	 		}
	 		if ((Boolean)editFromBin.getTag()) {
	 			editFromBin.setEnabled(enabledFlag);
	 		}
	 		if ((Boolean)editLot.getTag()) {
	 			editLot.setEnabled(enabledFlag);
	 		}
	 		if ((Boolean)editToPallet.getTag()) {
	 			editToPallet.setEnabled(enabledFlag);
	 		}
	 		if ((Boolean)editToBin.getTag()) {
	 			editToBin.setEnabled(enabledFlag);
	 		}
	 		if ((Boolean)editQtyTransfer.getTag()) {
	 			editQtyTransfer.setEnabled(enabledFlag);
	 		}
	 		if ((Boolean)editNotes.getTag()) {
	 			editNotes.setEnabled(enabledFlag);
	 		}
	 	}
	}
	
	/**
	 * Starts the stock check flag call on the worker thread, replacing any running worker.
	 */
	private void flagStockCheck() {
		Common.InterruptThread(t);
		t = new Thread(null, flagStockCheck, "flagStockCheck");
		t.start();
	}
	
	private Runnable flagStockCheck = new Runnable() {
		// Checks that the service is reachable, then sends 1 when the box is ticked and 0 when it
		// is not, for the current stockid. Connection failures and exceptions are reported by
		// Toast, and the fields are re-enabled.
		public void run() {
		   try {
			   mLoading = true;
			   runOnUiThread(new Runnable() {
		        	public void run() {
		        		setFieldsEnabled(false);
		        		progressBar1.setVisibility(View.VISIBLE);
		        	}
		        });
			   
			   WebService ws = new WebService();
			   String result2 = ws.checkStatus(mURL, mDSN);
				
			   if (result2.equals("0")) {
				   int check = 0;
				   // The check box is read on the worker at send time, so the value sent is the
				   // state after the change that started this call.
				   if (checkCheck.isChecked()) {
					   check = 1;
				   }
				   ws.FlagStockCheck(mURL, mDSN, stockPart.getStockid(), check);
			   } else {
				   runOnUiThread(new Runnable() {
			        	public void run() {
			        		setFieldsEnabled(true);
			        		Toast.makeText(getBaseContext(), "Web Service connection error", Toast.LENGTH_LONG).show();
			        	}
			        });
			   }
			   
			   runOnUiThread(new Runnable() {
		        	public void run() {
		        		progressBar1.setVisibility(View.INVISIBLE);
		        		setFieldsEnabled(true);
		        		
		        	}
		        });
			   
		 	   mLoading = false;
		   } catch (Exception e) {
               Common.WriteLog(e, StockBinTransfer.this.getBaseContext());
			   e.getMessage();

			   runOnUiThread(new Runnable() {
		        	public void run() {
		        		Toast.makeText(getBaseContext(), "Error - Logged to file", Toast.LENGTH_LONG).show();
		        		setFieldsEnabled(true);
		        		progressBar1.setVisibility(View.INVISIBLE);
		        	}
		        });
			   
			   mLoading = false;
		   }
		}
	};
	
	/**
	 * Replaces the worker thread with one that runs the ValidatePart runnable.
	 */
	private void ValidatePart() {
		Common.InterruptThread(t);
		t = new Thread(null, ValidatePart, "ValidatePart");
		t.start();
	}
	
	private Runnable ValidatePart = new Runnable() {
        // Resolves the entered part, loads its bin suggestions, binminmax bins and kit component
        // count, then fills the screen on the UI thread. The finally block clears mLoading and the
        // part guard even when a query throws.
        public void run() {
        	try {
        	   mLoading = true;
        	   runOnUiThread(new Runnable() {
	        		public void run() {
	        			setFieldsEnabled(false);
	        			progressBar1.setVisibility(View.VISIBLE);
	        		}
	       	   });
        	   
        	   // Barcode lookups default to the stock company and depot. For example, a Syscontrol
        	   // value of "5,D2" gives company 5 and depot "D2", "0,0" keeps both defaults, and a
        	   // company that fails to parse is logged and left at the default.
        	   mBarcodeCompany = mStockCompany;
				mBarcodeDepot = mStockDepot;
	           PartValidated = false;
				
				WebService wsSyscontrol = new WebService();
				String resultSyscontrol = wsSyscontrol.checkStatus(mURL, mDSN);
				if (resultSyscontrol.equals("0")) {
					mBarcodeSettings = wsSyscontrol.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "Stock", 22);
					
					try {
						// Barcode lookup settings: "company,depot"; 0 means use the stock company/depot
						String[] params = mBarcodeSettings.split(",");
						
						if (params.length > 0) {
							if (!params[0].equals("")) {
								mBarcodeCompany = Integer.valueOf(params[0]);
								if (mBarcodeCompany == 0) {
									mBarcodeCompany = mStockCompany;
								}
							}
							if (params.length > 1 && !params[1].equals("")) {
								mBarcodeDepot = params[1].trim();
								if (mBarcodeDepot.equals("0")) {
									mBarcodeDepot = mStockDepot;
								}
							}
						}
						
					} catch (Exception e) {
                        Common.WriteLog(e, null);
					}
				}
        	   
				WebService ws = new WebService();
				
				stockPart = new StructStock();
				// Unticks the check box without firing its listener. It is disabled first so the
				// listener's isEnabled test fails, and its previous enabled state is restored
				// afterwards.
				runOnUiThread(new Runnable() {
					public void run() {
						boolean checkEnabled = checkCheck.isEnabled();
						checkCheck.setEnabled(false);
						checkCheck.setChecked(false);
						checkCheck.setEnabled(checkEnabled);
					}
				});
				// Kit mode resets for every new part. Only the kit prompt further down sets it
				// again.
				mKitByComponent = false;
				
				String part = editPart.getText().toString().toUpperCase();
				// The Intent's part replaces the typed text when present and part confirmation is
				// off.
				if (!mPart.equals("") && !mBinReplenConfirmPart) {
					part = mPart;
				}

				// Four lookups joined with UNION ALL; the outer ORDER BY sortorder LIMIT 1 keeps
				// the best match. The sort orders are: 0 exact barcode, 1 part code, 2 main_mpn, 3
				// alt_mpn, and 4 a barcode row whose barcode differs from the text, which
				// Common.GetBarcodeQuery admits. Only the barcode branch gives a real barqty,
				// reading null or 0 as 1. Example: text matching both a barcode and a part code
				// returns the barcode row.
				String sql = "SELECT * FROM ((SELECT stock.part, stock.desc1, stock.stock_type, stock.stockid, stock.flag_kit, stock.wines_flag, stock.dp, stock.uoi, CASE WHEN barcode.quantity IS NULL OR barcode.quantity = 0 THEN 1 ELSE barcode.quantity END AS barqty, stock.duoi, CASE WHEN barcode.barcode = " + Common.DBStr(part) + " THEN 0 ELSE 4 END AS sortorder, stock.bin FROM barcode INNER JOIN stock ON barcode.company = " + mBarcodeCompany + " AND barcode.depot = " + Common.DBStr(mBarcodeDepot) + " AND stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = barcode.part WHERE barcode.barcode = " + Common.DBStr(part) + Common.GetBarcodeQuery(part, Serial) + " ORDER BY stock.part LIMIT 1) UNION ALL (SELECT stock.part, stock.desc1, stock.stock_type, stock.stockid, stock.flag_kit, stock.wines_flag, stock.dp, stock.uoi, 1 AS barqty, stock.duoi," +
						"1 AS sortorder, stock.bin FROM stock WHERE stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.part = " + Common.DBStr(part) + " LIMIT 1) UNION ALL (SELECT stock.part, stock.desc1, stock.stock_type, stock.stockid, stock.flag_kit, stock.wines_flag, stock.dp, stock.uoi, 1 AS barqty, stock.duoi," +
						"2 AS sortorder, stock.bin FROM stock WHERE stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.main_mpn = " + Common.DBStr(part) + " LIMIT 1) UNION ALL (SELECT stock.part, stock.desc1, stock.stock_type, stock.stockid, stock.flag_kit, stock.wines_flag, stock.dp, stock.uoi, 1 AS barqty, stock.duoi," +
						"3 AS sortorder, stock.bin FROM stock WHERE stock.company = " + mStockCompany + " AND stock.depot = " + Common.DBStr(mStockDepot) + " AND stock.alt_mpn = " + Common.DBStr(part) + " LIMIT 1)) x ORDER BY sortorder LIMIT 1";

				
				String result2 = ws.checkStatus(mURL, mDSN);
				
				if (result2.equals("0")) {
					// A null result leaves the screen as it is; only the final runnable below
					// re-enables the fields.
					NodeList result = ws.runSQL(mURL, mDSN, sql);
					
					if (result != null) {
						
						// No row means no barcode, part or MPN matched. The screen below the part
						// is cleared and the part field reopens.
						if (result.getLength() == 0) {
							runOnUiThread(new Runnable() {
					        	public void run() {
					        		clearScreen(1);
					        		editPart.setEnabled(true);
									editPart.setText("");
									editPart.requestFocus();
									btnStockEnquiry.setEnabled(false);
									checkCheck.setEnabled(false);
					        		Toast.makeText(getBaseContext(), "Part not found", Toast.LENGTH_LONG).show();
					        	}
							});
						} else {
							
							int listSize = result.getLength();
									
							for (int i = 0; i < listSize; i++) {
				                 Node node = result.item(i);
				                 int j = 0;
				                 if (node.getNodeType() == Node.ELEMENT_NODE) {
				                     Element element = (Element) node;
				                     
				                     // Only stock types 1 and 2 can be moved between bins. Other
				                     // types reject the part without filling the fresh stockPart,
				                     // so listeners still see no part loaded.
				                     if (!ws.GetNode(element,"stock_type").equals("1") && !ws.GetNode(element,"stock_type").equals("2")) {
				                     	runOnUiThread(new Runnable() {
				 				    		public void run() {
				 				    			
				 				        		editPart.setEnabled(true);
				 								editPart.setText("");
				 								editPart.requestFocus();					        		
				 				        		Toast.makeText(getBaseContext(), "Part is not multibin or traceable", Toast.LENGTH_LONG).show();
				 				        	}
				 				    	});
				                     } else if (mBinReplen != null && mBinReplenConfirmPart && !ws.GetNode(element,"part").equals(mBinReplen.getPart())) {
				                    	 
				                    	 runOnUiThread(new Runnable() {
				 				    		public void run() {
				 				    			
				 				        		editPart.setEnabled(true);
				 								editPart.setText("");
				 								editPart.requestFocus();					        		
				 				        		Toast.makeText(getBaseContext(), "Incorrect part", Toast.LENGTH_LONG).show();
				 				        	}
				 				    	});
				                     } else {
				                    	 stockPart.setPart(ws.GetNode(element,"part"));
					                     stockPart.setDesc1(ws.GetNode(element,"desc1"));
					                     stockPart.setDuoi(ws.GetNode(element,"duoi"));
					                     stockPart.setStockid(Integer.parseInt(ws.GetNode(element,"stockid")));
					                     stockPart.setFlagKit(Integer.parseInt(ws.GetNode(element,"flag_kit")));
					                     stockPart.setWinesFlag(Integer.parseInt(ws.GetNode(element,"wines_flag")));
					                     stockPart.setUoi(Integer.parseInt(ws.GetNode(element,"uoi")));
					                     stockPart.setBarcodeQty(Common.ToDouble(ws.GetNode(element,"barqty")));
					                     
					                     // Default quantity mode sets the barcode quantity to 1,
					                     // so the replenishment quantity entered later is taken as
					                     // units, not packs.
					                     if (mBinReplen != null && mBinReplenDefaultQty) {
					                    	 stockPart.setBarcodeQty(1.0);
					                     }
					                     
					                     stockPart.setStockType(Integer.parseInt(ws.GetNode(element,"stock_type")));
					                     stockPart.setDp(Integer.parseInt(ws.GetNode(element,"dp")));
					                     stockPart.setBin(ws.GetNode(element,"bin"));
				                	
					                     // Builds the display pattern from dp: dp 2 gives "#0.00"
					                     // and dp 0 gives "#0". This df formats every quantity
					                     // shown afterwards.
					                     String dpString = "#0";
					             		 if (stockPart.getDp() > 0) {
					             			dpString = "#0" + ".";
					     				 	for (j = 0; j < stockPart.getDp(); j++) {
					     				 		dpString += "0";
					     				 	} 			
					             		 }
					             		 
					             		df = new DecimalFormat(dpString);
					             		
					             		ArrayList bins = null;
					             		
					             		// Source bin suggestions are loaded with mode 1 for every
					             		// type except 1. Type 1 parts show the lot row once a bin
					             		// is chosen.
					             		if (stockPart.getStockType() != 1) {
					             			bins = ws.LoadBinCombo(mURL, mDSN, mCompany, mDepot, mUser, 1, "", stockPart.getStockid());
					             		}
					             		
					             		//Load bins in minmax
					             		WebService ws2 = new WebService();
					             		String sql2 = "SELECT DISTINCT(b.bin) AS bin FROM binminmax m INNER JOIN bins b ON m.binsid = b.binsid WHERE m.stockid = " + Common.DBInt(stockPart.getStockid()) + " ORDER BY b.bin;";
					             		
					             		// The list is cleared before the query, so a failed query
					             		// leaves it empty rather than holding the previous part's
					             		// bins.
					             		listBinminmax.clear();
					             		
					             		String result2_ = ws2.checkStatus(mURL, mDSN);
										
										if (result2_.equals("0")) {
											NodeList result22 = ws2.runSQL(mURL, mDSN, sql2);
											
											if (result22 != null) {
												int listLength = result22.getLength();
												
												for (j = 0; j < listLength; j++) {
													 Node node2 = result22.item(j);
													 
													 if (node2.getNodeType() == Node.ELEMENT_NODE) {
														 Element element2 = (Element) node2;
														 listBinminmax.add(ws2.GetNode(element2,"bin"));
													 }
												}
											}
										}
					             		
					             		int kitComponent = 0;
					             		// For kits outside replenishment and pallet mode, counts
					             		// the components whose own stock type is not 1 or 2. A
					             		// count above 0 means the kit cannot move by component.
					             		if (mBinReplen == null && !StockPalletsActive && stockPart.getFlagKit() > 0 &&
                                                            (mKitOption.equals("select") || mKitOption.equals("yes"))) {
					             			String sql3 = "SELECT COUNT(*) AS count FROM stkit INNER JOIN stock ON stkit.company = stock.company " +
					             					"AND stkit.depot = stock.depot AND stkit.component = stock.part WHERE stock.stock_type " +
					             					"NOT IN (1, 2) AND stkit.part = " + Common.DBStr(stockPart.getPart()) + " AND stkit.company = " +
					             					mStockCompany + " AND stkit.depot = " + Common.DBStr(mStockDepot);
					             			
					             			WebService ws3 = new WebService();
					             			String result3_ = ws3.checkStatus(mURL, mDSN);
											
											if (result3_.equals("0")) {
												NodeList result3 = ws3.runSQL(mURL, mDSN, sql3);
												
												if (result3 != null) {
													int listLength = result3.getLength();
													
													for (j = 0; j < listLength; j++) {
														 Node node3 = result3.item(j);
														 
														 if (node3.getNodeType() == Node.ELEMENT_NODE) {
															 Element element3 = (Element) node3;
															 kitComponent = Integer.parseInt(ws3.GetNode(element3, "count"));
														 }
													}
												}
											}
					             			
					             		}
					             		
					             		// Set on the worker before the UI update, so a focus
					             		// change arriving in the meantime does not start another
					             		// validation.
					             		PartValidated = true;
					             		
					             		final ArrayList finalBins = bins;
					             		final int finalKitComponent = kitComponent;
				                	
					             		runOnUiThread(new Runnable() {
									    	public void run() {
									    		
									    		// clearScreen(1) wipes the previous source, lot and
									    		// destination. The resolved part code then replaces
									    		// whatever was scanned, such as a barcode or an MPN.
									    		clearScreen(1);
									    		txtDescription.setText(stockPart.getDesc1());
									    		txtDuoi.setText(stockPart.getUoi() + "/" + stockPart.getDuoi());
									    		if (mUseBarcodeQty) {
									    			txtBarQty.setText(df.format(Common.setQty(stockPart.getBarcodeQty(), stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp())));
									    		}
					                            editPart.setText(stockPart.getPart());
					                            
					                            // Replenishment without bin confirmation takes the
					                            // source, lot and destination from the replenishment
					                            // and shows its quantity. Example for packs: a
					                            // replenishment of 25 with a barcode quantity of 12
					                            // shows floor(25/12) = 2 packs.
					                            if (mBinReplen != null && (mBinReplen == null || !mBinReplenConfirmBins)) {
					                            	//Bins are not confirmed, so take bins and lot from the replenishment
			                            			editFromBin.setText(mBinReplen.getFromBin());
			                            			txtFromBinType.setText(mBinReplen.getFromBinType());
			                            			if (stockPart.getStockType() == 1) {
					                            		layoutFromLot.setVisibility(View.VISIBLE);
					                            	}
			                            			editLot.setText(mBinReplen.getLot());
			                            			btnStockEnquiry.setEnabled(true);
			                            			checkCheck.setEnabled(true);
			                            			editToBin.setText(mBinReplen.getToBin());
			                            			txtToBinType.setText(mBinReplen.getToBinType());
					                                editToBin.setEnabled(true);
			                            			txtQtyAvail.setText(df.format(Common.setQty(mBinReplen.getQty(), stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp())));
			                            			if (stockPart.getBarcodeQty() > 1) {
			                            				layoutPackQtyAvail.setVisibility(View.VISIBLE);
					                                	Double packQty = mBinReplen.getQty() / stockPart.getBarcodeQty();
					                                	packQty = Math.floor(packQty);
					                                	DecimalFormat dfs = new DecimalFormat("#0");
					                                	txtPackQtyAvail.setText(dfs.format(packQty));
					                                } else {
			                                    			layoutPackQtyAvail.setVisibility(View.GONE);
			                                    	}
			                            			
			                            			// If the replenishment has no destination, the
			                            			// operator picks a to bin. Otherwise the quantity
			                            			// field opens at once, prefilled with the
			                            			// replenishment quantity in its own dp, or with 1
			                            			// when the barcode default applies.
			                            			if (mBinReplen.getToBin().equals("")) {
			                            				editToBin.setEnabled(true);
			                            				editToBin.requestFocus();
			                            			} else {
			                            				editQtyTransfer.setEnabled(true);
								            			editNotes.setEnabled(true);
								            			editQtyTransfer.requestFocus();
			                            				
			                            				if (mBinReplenDefaultQty) {
			                            					String dpString = "#0";
						                            		 if (mBinReplen.getDp() > 0) {
						                            			 dpString = "#0" + ".";
						                    				 	for (int i = 0; i < mBinReplen.getDp(); i++) {
						                    				 		dpString += "0";
						                    				 	} 			
						                            		 }
						                            		 df = new DecimalFormat(dpString);
		                            						editQtyTransfer.setText(df.format(Common.setQty(mBinReplen.getQty(), mBinReplen.getWines(), mBinReplen.getUoi(), mBinReplen.getDp())));
		                            						editQtyTransfer.setSelection(editQtyTransfer.getText().length());
		                            					} else if (mDefaultQtyBarcode && stockPart.getBarcodeQty() > 1) {
		                            						editQtyTransfer.setText("1");
			                            					editQtyTransfer.setSelection(editQtyTransfer.getText().length());
		                            					}
		                            				}
			                            			
					                            } else {
						                            
						                            // Normal path: optionally prefills the first
						                            // suggested source bin, then attaches the list as an
						                            // auto-complete with a one-character threshold
						                            // unless suggestions are disabled.
						                            if (finalBins != null && finalBins.size() > 0 && DefaultBin) {
						                            	editFromBin.setText((CharSequence)finalBins.get(0));
						                            }
						                            
						                            if (editFromBin != null && !mDisableBinsList) {
						                            	ArrayAdapter<String> adapter = new ArrayAdapter<String>(StockBinTransfer.this, android.R.layout.simple_dropdown_item_1line, finalBins);  
							                            adapter.setNotifyOnChange(true);
							                            //Specify the number of characters the user has to type in order to display the drop down hint.  
							                            editFromBin.setThreshold(1); 
							                            //Set the adapter.  
							                            editFromBin.setAdapter(adapter); 
						                            }
						                            
						                            editFromBin.setEnabled(true);
						                            editFromBin.requestFocus();
						                            btnStockEnquiry.setEnabled(true);
						                            checkCheck.setEnabled(true);
					                            }
					                            
					                            // Kit handling. With components that cannot move,
					                            // the parent is forced and a notice is shown;
					                            // "select" asks Parent or Components; "yes" chooses
					                            // components without asking. The dialogs cannot be
					                            // cancelled, so a choice is always made.
					                            if (mBinReplen == null && !StockPalletsActive && stockPart.getFlagKit() > 0 && 
					                            		(mKitOption.equals("select") || mKitOption.equals("yes"))) {
					                            	if (finalKitComponent > 0) {
					                            		AlertDialog.Builder alert = new AlertDialog.Builder(StockBinTransfer.this);
							                    		alert.setTitle("Kit Transfer");
							                    		alert.setMessage("Kit contains components that are not traceable or multi-bin. Parent part will be transferred.");
							                    		alert.setCancelable(false);
							                    		alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							                    			public void onClick(DialogInterface dialog, int which) {
									                			dialog.cancel();
									                			mKitByComponent = false;
									                		}
									                	});
							                    		alert.show();
					                            	} else if (mKitOption.equals("select")) {
					                            		AlertDialog.Builder alert = new AlertDialog.Builder(StockBinTransfer.this);
							                    		alert.setTitle("Kit Transfer");
							                    		alert.setMessage("Transfer components or parent?");
							                    		alert.setCancelable(false);
							                    		alert.setPositiveButton("Parent",new DialogInterface.OnClickListener() {
							                    			public void onClick(DialogInterface dialog, int which) {
									                			dialog.cancel();
									                			mKitByComponent = false;
									                		}
									                	});
							                    		alert.setNegativeButton("Components",new DialogInterface.OnClickListener() {
							                    			public void onClick(DialogInterface dialog, int which) {
									                			dialog.cancel();
									                			mKitByComponent = true;
									                		}
									                	});
							                    		alert.show();
					                            	} else if (mKitOption.equals("yes")) {
					                            		mKitByComponent = true;
					                            	}
					                            }
					             		  }
								     	});
				                     }
				                     
				                     
				                  }
				                  
								
							}
						}
						
					}			
					
				}
		 	  // Posted after the result runnable, so the fields are re-enabled only after they are
		 	  // filled. In returns mode the prime bin is put in the from bin and validated
		 	  // automatically.
		 	  runOnUiThread(new Runnable() {
		        	public void run() {
		        		setFieldsEnabled(true);
	        			progressBar1.setVisibility(View.INVISIBLE);
		        		
		        		if (mFromReturnsGRN && stockPart.getStockid() != 0) {
		        			editFromBin.setText(stockPart.getBin());
		        			ValidateFromBin();
		        		}
		        	}
		        });
 	   } finally {
 		   // These resets run even on exceptions, so the guard does not block the next scan.
 		   mLoading = false;
 		   validatingPart = false;
 	   }
	}
    };
    
    /**
     * Replaces the worker thread with one that runs the pallet check.
     */
    private void ValidateFromPallet() {
		Common.InterruptThread(t);
		t = new Thread(null, ValidateFromPallet, "ValidateFromPallet");
		t.start();
	}
    
    private Runnable ValidateFromPallet = new Runnable() {
	// Looks up the two Syscontrol values, sums the pallet's batches for the current part, and
	// shows the total as both the available and the transfer quantity.
	public void run() {
		 mLoading = true;
		 try {
			 runOnUiThread(new Runnable() {
		        	public void run() {
		        		setFieldsEnabled(false);
		        		progressBar1.setVisibility(View.VISIBLE);
		        	}
		        });
			 
			 WebService wsresult = new WebService();
			 String result = wsresult.checkStatus(mURL, mDSN);
			 Log.v("MerlinWarehouse", "'" + result + "'");
 	 	     // If the status check fails, a message is shown and mAllocateByPrimeBin keeps its
 	 	     // previous value. A null value becomes empty, so the equals checks below can run.
 	 	     if (result.equals("0")) {
 	 	    	mAllocateByPrimeBin = wsresult.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "SOP", 134);
 	 	     } else {
 	 	    	runOnUiThread(new Runnable() {
 	 	    		public void run() {
 	 	    			setFieldsEnabled(true);
		        		progressBar1.setVisibility(View.INVISIBLE);
 	 	    			Toast.makeText(getBaseContext(), "Connection issue. Please try again", Toast.LENGTH_LONG).show();
 	 	    		}
 	 	    	});
 	 	    	mLoading = false;
 	 	     }
 	 	     
 	 		if (mAllocateByPrimeBin == null) {
			    mAllocateByPrimeBin = "";
			 }
			 
			 WebService wsresult66 = new WebService();
			 String result66 = wsresult66.checkStatus(mURL, mDSN);
 	 	     if (result66.equals("0")) {
 	 	    	mStock66 = wsresult66.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "Stock", 66);
 	 	     } else {
 	 	    	runOnUiThread(new Runnable() {
 	 	    		public void run() {
 	 	    			setFieldsEnabled(true);
		        		progressBar1.setVisibility(View.INVISIBLE);
 	 	    			Toast.makeText(getBaseContext(), "Connection issue. Please try again", Toast.LENGTH_LONG).show();
 	 	    		}
 	 	    	});
 	 	    	mLoading = false;
 	 	     }
 	 	     
 	 		if (mStock66 == null) {
			    mStock66 = "";
			 }
			 
			 WebService ws2 = new WebService();
			 String sql2;
			 
			 // Per batch, free stock is remaining minus allocated when that is positive, else
			 // qty_insp. For example, remaining 10 and allocated 4 gives 6; remaining 5 and
			 // allocated 5 gives qty_insp. On build 145 and from 146, nopick sums qty_pick1 from
			 // sopaloc rows with flag_print_only_pick 0; other builds return 0.
			 if (Common.getBuildVersion() >= 146f || Common.getBuildVersion() == 145f) {
				sql2 = "SELECT SUM(CASE WHEN stbatch.qty_remain - stbatch.qty_aloc > 0 THEN stbatch.qty_remain - stbatch.qty_aloc ELSE stbatch.qty_insp END) AS qty_free, SUM(qty_remain) AS qty_remain, COUNT(*) AS count" +
							" ,SUM(CASE WHEN (SELECT SUM(qty_pick1) FROM sopaloc where flag_print_only_pick = 0 and stbatchid = stbatch.stbatchid) IS NULL THEN 0 ELSE (SELECT SUM(qty_pick1) FROM sopaloc where flag_print_only_pick = 0 and stbatchid = stbatch.stbatchid) END) AS nopick" +
						" FROM stbatch WHERE stbatch.stockid = " + stockPart.getStockid() + " AND stbatch.pallet_ref = " + Common.DBStr(editFromPallet.getText().toString().toUpperCase()) + ";";
			} else {
				sql2 = "SELECT SUM(CASE WHEN stbatch.qty_remain - stbatch.qty_aloc > 0 THEN stbatch.qty_remain - stbatch.qty_aloc ELSE stbatch.qty_insp END) AS qty_free, SUM(qty_remain) AS qty_remain, COUNT(*) AS count,0 as nopick" +
						" FROM stbatch WHERE stbatch.stockid = " + stockPart.getStockid() + " AND stbatch.pallet_ref = " + Common.DBStr(editFromPallet.getText().toString().toUpperCase()) + ";"; 
			}
			
			String result2 = ws2.checkStatus(mURL, mDSN);
			
			if (result2.equals("0")) {
				NodeList result22 = ws2.runSQL(mURL, mDSN, sql2);
				
				// Aggregate queries return a row even with no matching batches, so the count check
				// below is what detects a missing pallet.
				if (result22 == null || result22.getLength() == 0) {
					runOnUiThread(new Runnable() {
			        	public void run() {
			        		clearScreen(5);
							editFromPallet.setEnabled(true);
							editFromPallet.requestFocus();
			    			Toast.makeText(getBaseContext(), "Pallet reference not found", Toast.LENGTH_LONG).show();
			        	}
			    	});
				} else {
					int listLength = result22.getLength();
					
					for (int i = 0; i < listLength; i++) {
						 Node node2 = result22.item(i);
						 
						 if (node2.getNodeType() == Node.ELEMENT_NODE) {
							 Element element2 = (Element) node2;
							 
							 if (Common.ToDouble(ws2.GetNode(element2,"count")) == 0) {
								 runOnUiThread(new Runnable() {
									    	public void run() {
									    		clearScreen(5);
												editFromPallet.setEnabled(true);
												editFromPallet.requestFocus();
									    		Toast.makeText(getBaseContext(), "Pallet reference not found", Toast.LENGTH_LONG).show(); 
									     	}
								     	});
							 } else {
								 
								 Double intQtyFree = 0.0;
								 
								 mTotalStock = Common.ToDouble(ws2.GetNode(element2,"qty_remain"));
								 mFreeStock = Common.ToDouble(ws2.GetNode(element2,"qty_free"));
								 mNotPicked = Common.ToDouble(ws2.GetNode(element2,"nopick"));
						         
								 // Example with remaining 20, free 12 and not-picked 3: SOP 134
								 // "0" shows 12, any other value shows 20, and Stock 66 "Y"
								 // overrides both with 15.
								 if (!mAllocateByPrimeBin.equals("0")) {
									 intQtyFree = mTotalStock;
								 } else {
									 intQtyFree = mFreeStock;
								 }
								 
								 if (mStock66.equals("Y")) {
									 intQtyFree = mFreeStock + mNotPicked;
								 }
								 final Double qty = intQtyFree;
								 runOnUiThread(new Runnable() {
								    	public void run() {
								    		// Both fields get the full pallet quantity, because
								    		// the OK handler accepts only the full pallet.
								    		txtQtyAvail.setText(String.valueOf(df.format(Common.setQty(qty, stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp()))));
								    		editQtyTransfer.setText(String.valueOf(df.format(Common.setQty(qty, stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp()))));
								    		layoutToPallet.setVisibility(View.VISIBLE);
								    		// The new pallet reference defaults to the source
								    		// pallet, so a moved pallet keeps its reference unless
								    		// the operator changes it.
								    		editToPallet.setText(editFromPallet.getText().toString().toUpperCase());
								    		editToPallet.requestFocus();
								    		editToBin.setEnabled(true);
								     	}
							     	});
										
							 }	
						 }
						
					}
				}
			}
			
			// Posted after any result runnable, so the fields re-enable after they are filled.
			runOnUiThread(new Runnable() {
	        	public void run() {
	        		setFieldsEnabled(true);
	        		progressBar1.setVisibility(View.INVISIBLE);
	        	}
	         });
			
		 } finally {
			 mLoading = false;
			 validatingFromPallet = false;
		 }
	}
	};
    
	private void ValidateFromBin() {
		Common.InterruptThread(t);
		t = new Thread(null, ValidateFromBin, "ValidateFromBin");
		t.start();
	}
	
	private Runnable ValidateFromBin = new Runnable() {
        // Resolves the source bin for the current part and reads the free, remaining and
        // not-picked quantities plus pallet, live flag and bin type. It then loads destination
        // suggestions and moves focus to the lot or the to bin.
        public void run() {
        	 mLoading = true;
        	 try {
        		 
        		 runOnUiThread(new Runnable() {
 		        	public void run() {
 		        		setFieldsEnabled(false);
 		        		progressBar1.setVisibility(View.VISIBLE);
 		        	}
 		         });
        		 
        		 // Cleared first, so a rejection leaves the field marked unvalidated for the next
        		 // focus loss.
        		 FromBinValidated = false;
        		 
        		 WebService wsresult = new WebService();
				 String result = wsresult.checkStatus(mURL, mDSN);
				 Log.v("MerlinWarehouse", "'" + result + "'");
     	 	     if (result.equals("0")) {
     	 	    	mAllocateByPrimeBin = wsresult.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "SOP", 134);
     	 	     } else {
     	 	    	runOnUiThread(new Runnable() {
     	 	    		public void run() {
     	 	    			setFieldsEnabled(true);
     		        		progressBar1.setVisibility(View.INVISIBLE);
     	 	    			Toast.makeText(getBaseContext(), "Connection issue. Please try again", Toast.LENGTH_LONG).show();
     	 	    		}
     	 	    	});
     	 	    	 mLoading = false;
     	 	     }
	     	 	     
	     		if (mAllocateByPrimeBin == null) {
				    mAllocateByPrimeBin = "";
				 }
				 
				 WebService wsresult66 = new WebService();
				 String result66 = wsresult66.checkStatus(mURL, mDSN);
	 	 	     if (result66.equals("0")) {
	 	 	    	mStock66 = wsresult66.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "Stock", 66);
	 	 	     } else {
	 	 	    	runOnUiThread(new Runnable() {
	 	 	    		public void run() {
	 	 	    			setFieldsEnabled(true);
	 		        		progressBar1.setVisibility(View.INVISIBLE);
	 	 	    			Toast.makeText(getBaseContext(), "Connection issue. Please try again", Toast.LENGTH_LONG).show();
	 	 	    		}
	 	 	    	});
	 	 	    	mLoading = false;
	 	 	     }
	 	 	     
	 		if (mStock66 == null) {
				mStock66 = "";
			}
        		 
			 WebService ws2 = new WebService();
			 String fromSql = "";
			 
			 //KIT OPTIONS - CHECK IF FROM BIN IS KIT COMPONENT BIN
			 if (mKitByComponent) {
				// Kit by component: for each component, the stock in the bin is divided by its kit
				// quantity and floored, and MIN across components gives the number of kits
				// available. Example: a kit of 2 A and 3 B, with 10 free A and 7 free B, gives 5
				// and 2, so 2 kits. A component with no stock there yields 0 through COALESCE.
				fromSql = "SELECT MIN(k.qty_free) AS qty_free, MIN(k.qty_remain) AS qty_remain, MIN(k.qty_insp) AS qty_insp, " +
						"MAX(k.bin) AS bin, 0 AS nopick, '' AS pallet_ref, MAX(k.live_flag) AS live_flag, MAX(k.bin_type) AS bin_type " +
						"FROM (SELECT sc.stockid, MAX(stbatch.bin) AS bin, COALESCE(MAX(b.live_flag), 0) AS live_flag, " +
						"COALESCE(MAX(t.name), '') AS bin_type, " +
						"FLOOR(COALESCE(SUM(CASE WHEN stbatch.qty_remain - stbatch.qty_aloc > 0 THEN stbatch.qty_remain - stbatch.qty_aloc " +
						"ELSE stbatch.qty_insp END) / MAX(stkit.qty), 0)) AS qty_free, " +
						"FLOOR(COALESCE(SUM(CASE WHEN stbatch.qty_insp > 0 THEN stbatch.qty_insp ELSE qty_remain END) / MAX(stkit.qty), 0)) AS qty_remain, " +
						"FLOOR(COALESCE(SUM(stbatch.qty_insp) / MAX(stkit.qty), 0)) " +
						"AS qty_insp FROM stock sp INNER JOIN (SELECT company, depot, part, component, SUM(qty) AS qty FROM stkit " +
						"GROUP BY company, depot, part, component) stkit ON sp.company = stkit.company AND sp.depot = stkit.depot " +
						"AND sp.part = stkit.part INNER JOIN stock sc ON sc.company = stkit.company AND sc.depot = stkit.depot AND sc.part = stkit.component " +
						"LEFT OUTER JOIN stbatch ON sc.stockid = stbatch.stockid AND flag= 'S' AND (stbatch.bin = " + Common.DBStr(editFromBin.getText().toString().toUpperCase()) + 
						" OR stbatch.bin = (SELECT bin FROM bins WHERE barcode = " + Common.DBStr(editFromBin.getText().toString().toUpperCase()) + 
						" AND company = " + mStockCompany + " AND depot = " + Common.DBStr(mStockDepot) + " LIMIT 1)) LEFT OUTER JOIN bins b ON stbatch.bin = b.bin AND " +
						"stbatch.depot = b.depot AND stbatch.company = b.company LEFT OUTER JOIN bintype t ON b.bintypeid = t.bintypeid " +
						"WHERE sp.stockid = " + stockPart.getStockid() + " " +
						"AND stkit.qty > 0 " +	
						"GROUP BY sc.stockid, stbatch.bin) k";
			 } else {
				 // Single-part query that reads one batch of the part in the bin. Remaining uses
				 // qty_insp when that is positive.
				 if (Common.getBuildVersion() >= 146f || Common.getBuildVersion() == 145f) {
					 fromSql = "SELECT CASE WHEN stbatch.qty_remain - stbatch.qty_aloc > 0 THEN stbatch.qty_remain - stbatch.qty_aloc ELSE stbatch.qty_insp END AS qty_free, " +
								"CASE WHEN qty_insp > 0 THEN qty_insp ELSE qty_remain END AS qty_remain, qty_insp, stbatch.bin" +
								" ,CASE WHEN (SELECT SUM(qty_pick1) FROM sopaloc where flag_print_only_pick = 0 and stbatchid = stbatch.stbatchid) IS NULL THEN 0 ELSE (SELECT SUM(qty_pick1) FROM sopaloc where flag_print_only_pick = 0 and stbatchid = stbatch.stbatchid) END as nopick";
				 } else {
					 fromSql = "SELECT CASE WHEN stbatch.qty_remain - stbatch.qty_aloc > 0 THEN stbatch.qty_remain - stbatch.qty_aloc ELSE stbatch.qty_insp END AS qty_free, " +
								"CASE WHEN qty_insp > 0 THEN qty_insp ELSE qty_remain END AS qty_remain, qty_insp, stbatch.bin,0 as nopick";
				 }
				
				//Check if pallet ref required
				if (StockPalletsActive) {
					fromSql += " , pallet_ref";
				} else {
					fromSql += " , '' AS pallet_ref";
				}
				
				fromSql += " , COALESCE(b.live_flag, 0) AS live_flag, COALESCE(t.name, '') AS bin_type FROM stbatch LEFT OUTER JOIN bins b ON stbatch.bin = b.bin AND stbatch.depot = b.depot AND stbatch.company = b.company LEFT OUTER JOIN bintype t ON b.bintypeid = t.bintypeid WHERE stbatch.stockid = " + stockPart.getStockid() + " " +
					   "AND (stbatch.bin = " + Common.DBStr(editFromBin.getText().toString().toUpperCase());
				
				// From build 156.011 the text may also be a bin barcode. The bin name the query
				// returns then replaces the text on screen.
				if (Common.getBuildVersion() >= 156.011) {
					fromSql += " OR stbatch.bin = (SELECT bin FROM bins WHERE barcode = " + Common.DBStr(editFromBin.getText().toString().toUpperCase()) + " AND company = " + mStockCompany + " AND depot = " + Common.DBStr(mStockDepot) + " LIMIT 1)";
				}
				
				fromSql += " ) LIMIT 1;";
			 }
				
			String result2 = ws2.checkStatus(mURL, mDSN);
			
			if (result2.equals("0")) {
				NodeList result22 = ws2.runSQL(mURL, mDSN, fromSql);
		
				// No batch of the part in that bin means the bin is invalid. clearScreen(2) wipes
				// the lot and everything after it.
				if (result22 == null || result22.getLength() == 0) {
				
					runOnUiThread(new Runnable() {
			        	public void run() {
			        		clearScreen(2);
			        		editFromBin.setText("");
			        		txtFromBinType.setText("");
							FromLiveFlag = 0;
							editFromBin.setEnabled(true);
							editFromBin.requestFocus();
				        	Toast.makeText(getBaseContext(), "Invalid bin", Toast.LENGTH_LONG).show();
				        }
				    });
				
				} else {
				
					int listLength = result22.getLength();
			
					for (int i = 0; i < listLength; i++) {
						Node node2 = result22.item(i);
						
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							
							final String validatedBin = ws2.GetNode(element2,"bin");
							
							// With bin confirmation, the resolved bin must match the
							// replenishment's from bin, except for serial 1290.
							if (mBinReplen != null && mBinReplenConfirmBins && Serial != 1290 && !validatedBin.equals(mBinReplen.getFromBin())) {
								runOnUiThread(new Runnable() {
						        	public void run() {
						        		clearScreen(2);
						        		editFromBin.setText("");
						        		txtFromBinType.setText("");
										FromLiveFlag = 0;
										editFromBin.setEnabled(true);
										editFromBin.requestFocus();
							        	Toast.makeText(getBaseContext(), "Incorrect bin", Toast.LENGTH_LONG).show();
							        }
							    });
							} else {
							
								Double intQtyFree = 0.0;
							
								mTotalStock = Common.ToDouble(ws2.GetNode(element2,"qty_remain"));
								mFreeStock = Common.ToDouble(ws2.GetNode(element2,"qty_free"));
								mNotPicked = Common.ToDouble(ws2.GetNode(element2,"nopick"));
								// Pallet, live flag and bin type are copied into finals for the UI
								// runnable. FromLiveFlag is set only there, on the UI thread.
								final String fromPallet = ws2.GetNode(element2,"pallet_ref");
								final int fromLiveFlag = Integer.parseInt(ws2.GetNode(element2, "live_flag"));
								final String fromBinType = ws2.GetNode(element2,"bin_type");
								
								if (!mAllocateByPrimeBin.equals("0")) {
									intQtyFree = mTotalStock;
								} else {
									intQtyFree = mFreeStock;
								}
								
								if (mStock66.equals("Y")) {
									intQtyFree = mFreeStock + mNotPicked;
								}
							
								final Double qty = intQtyFree;
								FromBinValidated = true;
								
								ArrayList bins = null;
			             		
			             		// Destination suggestions use mode 2 and the validated source bin.
			             		// Type 1 parts get no list.
			             		if (stockPart.getStockType() != 1) {
			             			bins = ws2.LoadBinCombo(mURL, mDSN, mCompany, mDepot, mUser, 2, validatedBin, stockPart.getStockid());
			             		}
			             		
			             		final ArrayList finalBins = bins;
			             		final ArrayList finalBins2 = bins;
								
								runOnUiThread(new Runnable() {
								    	public void run() {
								    		editFromBin.setText(validatedBin);
								    		txtFromBinType.setText(fromBinType);
											FromLiveFlag = fromLiveFlag;
								    		
								    		// Type 1 parts not moved by component go on to lot
								    		// entry, and their quantity is shown only after
								    		// ValidateFromLot. All other cases show the quantity
								    		// now.
								    		if (stockPart.getStockType() == 1 && !mKitByComponent) {
								    			layoutFromLot.setVisibility(View.VISIBLE);
								    			editLot.setEnabled(true);
									    		editLot.requestFocus();
								    		} else {
								    			
									    		txtQtyAvail.setText(String.valueOf(df.format(Common.setQty(qty, stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp()))));
									    		
									    		Double QtyAvail = qty;
									    		
									    		// A replenishment caps the display: 40 available
									    		// with a replenishment of 25 shows 25. A
									    		// replenishment that carries transfer lines always
									    		// shows its own quantity.
									    		if (mBinReplen != null && (mBinReplen.getQty() < qty || !mBinReplen.getTransfers().equals(""))) {
									    			txtQtyAvail.setText(String.valueOf(df.format(Common.setQty(mBinReplen.getQty(), stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp()))));
									    			QtyAvail = mBinReplen.getQty();
		                                    	}
									    		
									    		if (stockPart.getBarcodeQty() > 1) {
			                                	layoutPackQtyAvail.setVisibility(View.VISIBLE);
			                                	Double packQty = QtyAvail / stockPart.getBarcodeQty();
			                                	packQty = Math.floor(packQty);
			                                	DecimalFormat dfs = new DecimalFormat("#0");
			                                	txtPackQtyAvail.setText(dfs.format(packQty));
				                                } else {
			                                    	layoutPackQtyAvail.setVisibility(View.GONE);
									    	}
											// The batch's pallet reference becomes the default
											// destination pallet.
											editToPallet.setText(fromPallet);									    			
											layoutFromLot.setVisibility(View.GONE);
									    	if (finalBins != null && finalBins.size() > 0 && DefaultBin) {
								            	editToBin.setText((CharSequence)finalBins.get(0));
								            }
											
								            if (editToBin != null && !mDisableBinsList) {
								            	ArrayAdapter<String> adapter = new ArrayAdapter<String>(StockBinTransfer.this, android.R.layout.simple_dropdown_item_1line, finalBins2);  
									            adapter.setNotifyOnChange(true);
									            //Specify the number of characters the user has to type in order to display the drop down hint.  
									            editToBin.setThreshold(1); 
									            //Set the adapter.  
									            editToBin.setAdapter(adapter);
								            }
								            editToBin.setEnabled(true);
								            editToBin.requestFocus();
								            
								            // Returns mode takes the first character of the prime
								            // bin as the destination and validates it without
								            // waiting for input.
								            if (mFromReturnsGRN) {
								            	editToBin.setText(stockPart.getBin().substring(0, 1));
			                        			ValidateToBin();
								            }
								        }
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
        	 } finally {
        		 mLoading = false;
        		 validatingBin = false; 
			 }
     }
    };
    
    private void ValidateFromLot() {
		Common.InterruptThread(t);
		t = new Thread(null, ValidateFromLot, "ValidateFromLot");
		t.start();
	}
    
    private Runnable ValidateFromLot = new Runnable() {
        // Checks that the entered lot exists in the validated source bin for the part and shows
        // its available quantity, using the same Syscontrol rules as the bin check.
        public void run() {
        	 try {
        		 mLoading = true;
        		 
        		 runOnUiThread(new Runnable() {
		        	public void run() {
		        		setFieldsEnabled(false);
		        		progressBar1.setVisibility(View.VISIBLE);
		        	}
		         });
        		 
        		 LotValidated = false;
        		 
        		 WebService wsresult = new WebService();
				 String result = wsresult.checkStatus(mURL, mDSN);
				 
	     	 	 if (result.equals("0")) {
	     	 	    	mAllocateByPrimeBin = wsresult.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "SOP", 134);
	     	 	 }
						
				 WebService wsresult66 = new WebService();
				 String result66 = wsresult66.checkStatus(mURL, mDSN);
					    	 	     
	 	 	     if (result66.equals("0")) {
	 	 	    	mStock66 = wsresult66.SyscontrolGetValue(mURL, mDSN, mCompany, mUser, mDepot, "Stock", 66);
	 	 	     }
						    	 	     
				 WebService ws2 = new WebService();
				 String sql2;
				 
				 if (Common.getBuildVersion() >= 146f || Common.getBuildVersion() == 145f) {
						sql2 = "SELECT CASE WHEN stbatch.qty_remain - stbatch.qty_aloc > 0 THEN stbatch.qty_remain - stbatch.qty_aloc ELSE stbatch.qty_insp END AS qty_free, " +
								"CASE WHEN qty_insp > 0 THEN qty_insp ELSE qty_remain END AS qty_remain" +
								" ,CASE WHEN (SELECT SUM(qty_pick1) FROM sopaloc where flag_print_only_pick = 0 and stbatchid = stbatch.stbatchid) IS NULL THEN 0 ELSE (SELECT SUM(qty_pick1) FROM sopaloc where flag_print_only_pick = 0 and stbatchid = stbatch.stbatchid) END as nopick";
					} else {
						sql2 = "SELECT CASE WHEN stbatch.qty_remain - stbatch.qty_aloc > 0 THEN stbatch.qty_remain - stbatch.qty_aloc ELSE stbatch.qty_insp END AS qty_free, " +
						"CASE WHEN qty_insp > 0 THEN qty_insp ELSE qty_remain END AS qty_remain, 0 as nopick";
				 }
				
				 if (StockPalletsActive) {
					sql2 += " , pallet_ref";
				 } else {
					sql2 += " , '' AS pallet_ref";
				 }
				 
				// One batch matching part, bin and lot is enough; LIMIT 1 ignores any others.
				sql2 += " FROM stbatch WHERE stbatch.stockid = " + stockPart.getStockid() + " " +
					  					 "AND stbatch.bin = " + Common.DBStr(editFromBin.getText().toString().toUpperCase()) + " " +
					  					 "AND stbatch.lot = " + Common.DBStr(editLot.getText().toString().toUpperCase()) + " " +
								  		 "LIMIT 1;";
					
					final String sql = sql2;
					
					String resultQuery2 = ws2.checkStatus(mURL, mDSN);
					
					if (resultQuery2.equals("0")) {
						NodeList resultQuery22 = ws2.runSQL(mURL, mDSN, sql);
					
						// An unknown lot clears the destination and quantity with clearScreen(3)
						// and reopens the lot field.
						if (resultQuery22 == null || resultQuery22.getLength() == 0) {
							runOnUiThread(new Runnable() {
					        	public void run() {
					        		
					        		clearScreen(3);
									editLot.setText("");
									editLot.setEnabled(true);
									editLot.requestFocus();
									editToPallet.setText("");
					        		Toast.makeText(getBaseContext(), "Lot not found", Toast.LENGTH_LONG).show(); 
					        	}
					     	});
						} else {
						
							int listLength = resultQuery22.getLength();
					
							for (int i = 0; i < listLength; i++) {
								Node node = resultQuery22.item(i);
							
								if (node.getNodeType() == Node.ELEMENT_NODE) {
									Element element = (Element) node;
									
									Double intQtyFree = 0.0;
								
									mTotalStock = Common.ToDouble(ws2.GetNode(element,"qty_remain"));
									mFreeStock = Common.ToDouble(ws2.GetNode(element,"qty_free"));
									mNotPicked = Common.ToDouble(ws2.GetNode(element,"nopick"));
									final String fromPallet = ws2.GetNode(element,"pallet_ref");
									
									// Same availability rules as the bin check: total remaining
									// unless SOP 134 is "0", replaced by free plus not-picked when
									// Stock 66 is "Y".
									if (!mAllocateByPrimeBin.equals("0")) {
										intQtyFree = mTotalStock;
									} else {
										intQtyFree = mFreeStock;
									}
									
									if (mStock66.equals("Y")) {
										 intQtyFree = mFreeStock + mNotPicked;
									}
								
									final Double qty = intQtyFree;
									LotValidated = true;
									
									runOnUiThread(new Runnable() {
								    	public void run() {
								    		editToBin.setEnabled(true); 
											editToBin.requestFocus();
								    		editToPallet.setText(fromPallet);
								    		Double QtyAvail = qty;
								    		txtQtyAvail.setText(String.valueOf(df.format(Common.setQty(qty, stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp()))));
								    		
								    		// Same replenishment cap as the bin check.
								    		if (mBinReplen != null && (mBinReplen.getQty() < qty || !mBinReplen.getTransfers().equals(""))) {
								    			txtQtyAvail.setText(String.valueOf(df.format(Common.setQty(mBinReplen.getQty(), stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp()))));
								    			QtyAvail = mBinReplen.getQty();
	                                    	}
								    		
									    	if (stockPart.getBarcodeQty() > 1) {
		                                	layoutPackQtyAvail.setVisibility(View.VISIBLE);
		                                	Double packQty = QtyAvail / stockPart.getBarcodeQty();
		                                	packQty = Math.floor(packQty);
		                                	DecimalFormat dfs = new DecimalFormat("#0");
		                                	txtPackQtyAvail.setText(dfs.format(packQty));
			                                } else {
		                                    	layoutPackQtyAvail.setVisibility(View.GONE);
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
        		} finally {
        		  mLoading = false;
        		  validatingLot = false;
        		}
     		}
	   };
    
	    
    private void ValidateToBin() {
		Common.InterruptThread(t);
		t = new Thread(null, ValidateToBin, "ValidateToBin");
		t.start();
	}
	
	private Runnable ValidateToBin = new Runnable() {
	// Validates the destination through the server function fn_validate_bins and applies the
	// live-bin, replenishment and prime bin rules. It then opens the quantity field with any
	// default quantity.
	public void run() {
		 try {
			 mLoading = true;
			 
			 runOnUiThread(new Runnable() {
		        	public void run() {
		        		setFieldsEnabled(false);
		        		progressBar1.setVisibility(View.VISIBLE);
		        	}
		        });
			 
			 ToBinValidated = false;
			 // Reset on every attempt, so only a Yes in the Prime Bin dialog for this bin can set
			 // it.
			 mMovePrimeBin = false;
				
			 WebService ws = new WebService();
			 String result2 = ws.checkStatus(mURL, mDSN);
		 				
			 if (result2.equals("0")) {
				 int i = 1;

	             String sql;

				 // Older builds check only the typed text and return no live flag or binsid.
				 sql = "SELECT " + Common.DBStr(editToBin.getText().toString().toUpperCase()) + " AS bin, '' AS bin_type, " +
						"fn_validate_bins(" + mUser + "," + mStockCompany + "," + Common.DBStr(mStockDepot) + ",0," +
		           		Common.DBStr(editToBin.getText().toString().toUpperCase()) + ");";

				 if (Common.getBuildVersion() >= 156.011) {
					 // From build 156.011, both the text and any bin whose barcode equals it are
					 // candidates, joined to bins for live flag, binsid and type. Ordering by the
					 // function result and taking LIMIT 1 keeps one candidate.
					 sql = "SELECT x.bin, fn_validate_bins(" + mUser + "," + mStockCompany + "," + Common.DBStr(mStockDepot) + ",0, x.bin), " +
							"COALESCE(b.live_flag, 0) AS live_flag, COALESCE(b.binsid, 0) AS binsid, COALESCE(t.name, '') AS bin_type " +
							"FROM (SELECT " + Common.DBStr(editToBin.getText().toString().toUpperCase()) + " AS bin UNION "+
							"(SELECT bin FROM bins WHERE company = " + mStockCompany + " AND depot = " + Common.DBStr(mStockDepot) + " AND barcode = " +
					           		Common.DBStr(editToBin.getText().toString().toUpperCase()) + ")) x LEFT OUTER JOIN bins b ON x.bin = b.bin AND b.company = " +
									mStockCompany + " AND b.depot = " + Common.DBStr(mStockDepot) + " LEFT OUTER JOIN bintype t ON b.bintypeid = t.bintypeid " +
									"ORDER BY fn_validate_bins DESC LIMIT 1;";
				}
			 
	            NodeList result = ws.runSQL(mURL, mDSN, sql);
	            
				if (result != null && result.getLength() != 0) {      	
	            	
	              int listSize = result.getLength();
	              
	              for (i = 0; i < listSize; i ++) {
	                 Node node = result.item(i);
	                 
	                 if (node.getNodeType() == Node.ELEMENT_NODE) {
	                     Element element = (Element) node;
	                     final String bin_type = ws.GetNode(element,"bin_type");
	                     final String fnvalidate_bins = ws.GetNode(element,"fn_validate_bins");
	                     final int toLiveFlag;
	                     final int toBinsid;
	                     
	                     // On older builds the live flag and binsid are 0, so with live bins on,
	                     // every destination fails the binsid check below.
	                     if (Common.getBuildVersion() >= 156.011) {
		                     toLiveFlag = Integer.parseInt(ws.GetNode(element,"live_flag"));
		                     toBinsid = Integer.parseInt(ws.GetNode(element,"binsid"));
	                     } else {
	                    	 toLiveFlag = 0;
	                    	 toBinsid = 0;
	                     }
	                     
	                     // Without live bins, an "N" result rejects the bin. With live bins, the
	                     // test is instead that the bin exists in bins (non-zero binsid), whatever
	                     // the function returned.
	                     if (fnvalidate_bins.equals("N") && !StockUniqueLiveBin) {
				        runOnUiThread(new Runnable() {
				        	public void run() {
				        		
				        		clearScreen(4);
								editToBin.setText("");
								txtToBinType.setText("");
								editToBin.setEnabled(true);
								editToBin.requestFocus();
								ToLiveFlag = 0;
								Toast.makeText(getBaseContext(), "Invalid bin", Toast.LENGTH_LONG).show(); 	
				        	}
				     	});
	                    } else if (StockUniqueLiveBin && toBinsid == 0) {
	    	                	    	 runOnUiThread(new Runnable() {
	    					        	public void run() {
	    					        		
	    					        		clearScreen(4);
									editToBin.setText("");
									txtToBinType.setText("");
									editToBin.setEnabled(true);
									editToBin.requestFocus();
									ToLiveFlag = 0;
	    					        		Toast.makeText(getBaseContext(), "Invalid bin", Toast.LENGTH_LONG).show(); 	
	    					        	}
	    					     	});
	                    } else {
	                    	String toBin2 = ws.GetNode(element,"bin");
	                    	
	                    	// Bin confirmation compares with the replenishment's to bin only when
	                    	// it names one.
	                    	if (mBinReplen != null && mBinReplenConfirmBins && !mBinReplen.getToBin().equals("") && !toBin2.equals(mBinReplen.getToBin())) {
	                    		runOnUiThread(new Runnable() {
	           				    	public void run() {
	           				    		clearScreen(4);
	           							editToBin.setText("");
	           							txtToBinType.setText("");
	           							editToBin.setEnabled(true);
	           							editToBin.requestFocus();
	           							ToLiveFlag = 0;
	           							Toast.makeText(getBaseContext(), "Incorrect bin", Toast.LENGTH_LONG).show();
	           				     	}
	                    		});
	                    	} else {
		                    	// Set before any dialog opens; the No button sets it back to
		                    	// false.
		                    	ToBinValidated = true;
		                    	final String toBin = toBin2;
		                    
		                    	runOnUiThread(new Runnable() {
		           				    	public void run() {
		           				    		
		           				    		// For serial 1290 outside kits and replenishment, a
		           				    		// non-live destination other than the prime bin asks
		           				    		// whether the prime bin should move there. The prompt
		           				    		// is skipped when the prime bin is "TC" or the
		           				    		// destination starts with "TC".
		           				    		if (Serial == 1290 && !mKitByComponent && mBinReplen == null && !stockPart.getBin().equals("TC") && !editToBin.getText().toString().toUpperCase().startsWith("TC") && toLiveFlag == 0
		           				    				&& !editToBin.getText().toString().toUpperCase().equals(stockPart.getBin())) {
			           				 			AlertDialog.Builder alert = new AlertDialog.Builder(StockBinTransfer.this);
			  	                		 		alert.setTitle("Prime Bin");
			  	                		 		
			  	                		 		String message = "Prime bin will be moved from " + stockPart.getBin() + " to " + toBin + ". ";
			  	                		 		
			  	                		 		// When the source is not the prime bin, the message
			  	                		 		// warns that stock left in the old prime bin will
			  	                		 		// also need moving.
			  	                		 		if (!stockPart.getBin().equals(editFromBin.getText().toString())) {
			  	                		 			message += "Any stock remaining in bin " + stockPart.getBin() + " will need to be transferred. ";
			  	                		 		}
			  	                		 		
			  	                		 		message += "Continue?";
				  	                		 	alert.setMessage(message);
				  	                		 	alert.setCancelable(false);
				              		 			// Yes accepts the bin as the no-prompt path does and
				              		 			// sets mMovePrimeBin for TransferStock.
				              		 			alert.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				              		 				public void onClick(DialogInterface dialog,int which) {
				              		 					dialog.cancel();
				              		 					mMovePrimeBin = true;
									           		 					editToBin.setText(toBin);
									           		 					txtToBinType.setText(bin_type);
									           		 					ToLiveFlag = toLiveFlag;
									           				    		editQtyTransfer.setEnabled(true);
									           				    		editNotes.setEnabled(true);
									           				    		editQtyTransfer.requestFocus();
									           				    		
									           				    		if (mBinReplenDefaultQty && mBinReplen != null) {
				                            					String dpString = "#0";
		                                    		 if (mBinReplen.getDp() > 0) {
		                                    			 dpString = "#0" + ".";
		            		        				 	for (int j = 0; j < mBinReplen.getDp(); j++) {
		            		        				 		dpString += "0";
		            		        				 	} 			
		                                    		 }
		                                    		 df = new DecimalFormat(dpString);
                            						editQtyTransfer.setText(df.format(Common.setQty(mBinReplen.getQty(), mBinReplen.getWines(), mBinReplen.getUoi(), mBinReplen.getDp())));
                            						editQtyTransfer.setSelection(editQtyTransfer.getText().length());
                            					} else if (mDefaultQtyBarcode && stockPart.getBarcodeQty() > 1) {
                            						editQtyTransfer.setText("1");
	                            					editQtyTransfer.setSelection(editQtyTransfer.getText().length());
                            					}
				              		 				}
				              		 				
				              		 			});
				              		 			// No rejects the bin, clears the quantity and
				              		 			// reopens the to bin.
				              		 			alert.setNegativeButton("No",new DialogInterface.OnClickListener() {
				              		 				 public void onClick(DialogInterface dialog, int which) {
				              		 					dialog.cancel();
				              		 					mMovePrimeBin = false;
				              		 					clearScreen(4);
								                			editToBin.setText("");
								                			txtToBinType.setText("");
														editToBin.setEnabled(true);
														editToBin.requestFocus();
														ToLiveFlag = 0;
				              		 					ToBinValidated = false;
				              		 				 }
				              		 			});

				              		 			
				              		 			alert.show();
				              		 			
			           				    		} else {
			           				    		// Accepts the resolved bin name, which may differ
			           				    		// from a scanned bin barcode.
			           				    		editToBin.setText(toBin);
	           								    txtToBinType.setText(bin_type);
	           								    ToLiveFlag = toLiveFlag;
	           								    editQtyTransfer.setEnabled(true);
	           								    editNotes.setEnabled(true);
	           								    editQtyTransfer.requestFocus();
	           								    
	           								    // The default quantity uses the replenishment's own
	           								    // uoi, wines flag and dp rather than the part's.
	           								    if (mBinReplenDefaultQty && mBinReplen != null) {
	                            					String dpString = "#0";
                                    		 if (mBinReplen.getDp() > 0) {
                                    			 dpString = "#0" + ".";
        		        				 	for (int j = 0; j < mBinReplen.getDp(); j++) {
        		        				 		dpString += "0";
        		        				 	} 			
                                    		 }
                                    		 df = new DecimalFormat(dpString);
                            					editQtyTransfer.setText(df.format(Common.setQty(mBinReplen.getQty(), mBinReplen.getWines(), mBinReplen.getUoi(), mBinReplen.getDp())));
                            					editQtyTransfer.setSelection(editQtyTransfer.getText().length());
                            				} else if (mDefaultQtyBarcode && stockPart.getBarcodeQty() > 1) {
                            					editQtyTransfer.setText("1");
                            					editQtyTransfer.setSelection(editQtyTransfer.getText().length());
                            				}
			           				    		}
		           				    }	
		                    	});
	                    	}
	                    }
	                }
	              }
				} else {
					runOnUiThread(new Runnable() {
			        	public void run() {
			        		
			        		clearScreen(4);
							editToBin.setText("");
							txtToBinType.setText("");
							editToBin.setEnabled(true);
							editToBin.requestFocus();
							ToLiveFlag = 0;
			        		Toast.makeText(getBaseContext(), "Invalid bin", Toast.LENGTH_LONG).show(); 	
			        	}
			     	});
				}
				
							
		}
		
		runOnUiThread(new Runnable() {
        	public void run() {
        		setFieldsEnabled(true);
        		progressBar1.setVisibility(View.INVISIBLE);
        	}
        });
		 } finally {
			 mLoading = false;
			 validatingToBin = false;
		 }
	}
	};
	
	/**
	 * Replaces the worker thread with one that runs the transfer.
	 */
	private void TransferStock() {
		Common.InterruptThread(t);
		t = new Thread(null, TransferStock, "TransferStock");
		t.start();
	}
	
	private Runnable TransferStock = new Runnable() {
        // Builds one SQL call for the chosen mode and runs it. The returned fn_stockbintransfer
        // value counts as success only when it equals the requested quantity. Success then updates
        // prime bin and replenishment data, logs the move, and resets or finishes the screen.
        public void run() {
        	try {
        		mLoading = true;
        		runOnUiThread(new Runnable() {
		        	public void run() {
		        		setFieldsEnabled(false);
		        		progressBar1.setVisibility(View.VISIBLE);
		        	}
		        });
        		
	        	// Same conversion as the OK handler, repeated because the worker reads the field
	        	// again.
	        	Double intQty = 0.0;
	        	
	        	if (mUseBarcodeQty) {
	 				intQty = Common.ToDouble(editQtyTransfer.getText().toString()) * stockPart.getBarcodeQty();
	 			} else {
	 				intQty = Common.getQty(Common.ToDouble(editQtyTransfer.getText().toString()), stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp());
	 			}
	        	
	        	final Double qty = intQty;
	        	
	        	WebService ws = new WebService();
	        	
	        	String lot = editLot.getText().toString().toUpperCase();
	        	
	        	// Type 2 parts pass the source bin in the lot argument; other types pass the
	        	// entered lot.
	        	if (stockPart.getStockType() == 2) {
	        		lot = editFromBin.getText().toString().toUpperCase();
	        	}
	        	
	        	String sql = "";
	        	
	        	// Pallet mode moves the pallet with fn_stock_pallet_transfer, adding the notes
	        	// argument only when notes are allowed.
	        	if (checkTransferPallet.isChecked()) {
	        		sql = "SELECT fn_stock_pallet_transfer(" + Common.getUsernum() + "," +
	        				Common.DBInt(stockPart.getStockid()) + "," +
	        				Common.DBStr(editFromPallet.getText().toString().toUpperCase()) + "," +
	        				Common.DBStr(editToPallet.getText().toString().toUpperCase()) + "," +
	        				Common.DBStr(editToBin.getText().toString().toUpperCase()) + "," +
	        				qty + "," +
	        				Common.DBInt(mStockCompany) + "," +
	        				Common.DBStr(mStockDepot);
        				if (mAllowNotes) {
		        			sql += "," + Common.DBStr(editNotes.getText().toString());
		        		}
		        		sql += ") AS fn_stockbintransfer; ";
	        	} else if (StockPalletsActive) {
		        	// With pallets active, the transfer carries the destination pallet reference
		        	// after two zero arguments, then the notes.
		        	sql = "SELECT fn_stockbintransfer(" + Common.getUsernum() + "," +
		        			Common.DBInt(stockPart.getStockid()) + "," +
		        			Common.DBStr(editFromBin.getText().toString().toUpperCase()) + "," + 
		        			Common.DBStr(editToBin.getText().toString().toUpperCase()) + "," + 
		        			Common.DBStr(lot) + "," + 
		        			"false," +
		        			qty + "," +
		        			"0,0";
		        	sql += "," + Common.DBStr(editToPallet.getText().toString().toUpperCase());
		        	
		        	if (mAllowNotes) {
	        			sql += "," + Common.DBStr(editNotes.getText().toString());
	        		}
	        		
	        		sql += ");";
	        	} else if (mBinReplen != null && !mBinReplen.getTransfers().equals("")) {
	        		// Transfers are "bin,lot,qty" entries separated by ';'
	        		String[] transfers = mBinReplen.getTransfers().split(";");
	        		// Splits the requested quantity across the replenishment's source lines in
	        		// order and adds the calls into one SELECT, so their sum is compared with qty.
	        		// Example: lines "A1,L1,10;B2,L2,8" with qty 15 move 10 from A1 and 5 from B2.
	        		// Lines without exactly three fields are skipped; if nothing is added, the
	        		// query returns -1, which never matches.
	        		Double qtyRemaining = qty;
	        		boolean firstAdded = true;
	        		sql = "";
	        		
	        		for (int i = 0; i < transfers.length; i++) {
	        			String[] transferLine = transfers[i].split(",");
	        			
	        			if (transferLine.length == 3) {
	        				if (qtyRemaining > 0) {
		        				Double lineQty = Double.parseDouble(transferLine[2]);
		        				
		        				if (firstAdded) {
		        					sql += " SELECT ";
		        				} else {
		        					sql += " + ";
		        				}
		        				
		        				if (lineQty < qtyRemaining) {
		        					sql += " fn_stockbintransfer(" + Common.getUsernum() + "," +
					        			Common.DBInt(stockPart.getStockid()) + "," +
					        			Common.DBStr(transferLine[0]) + "," + 
					        			Common.DBStr(editToBin.getText().toString().toUpperCase()) + "," + 
					        			Common.DBStr(transferLine[1]) + "," + 
					        			"false," +
					        			lineQty + "," +
					        			"0";
		        					if (mAllowNotes) {
					        			// ",0, ''" fills the pallet-reference position with an
					        			// empty string, so the notes sit where they do in the
					        			// pallet variant.
					        			sql += ",0, ''," + Common.DBStr(editNotes.getText().toString());
					        		}
					        		sql += ")";
		        					qtyRemaining = qtyRemaining - lineQty;
		        				} else {
		        					sql += " fn_stockbintransfer(" + Common.getUsernum() + "," +
							        	Common.DBInt(stockPart.getStockid()) + "," +
							        	Common.DBStr(transferLine[0]) + "," + 
							        	Common.DBStr(editToBin.getText().toString().toUpperCase()) + "," + 
							        	Common.DBStr(transferLine[1]) + "," + 
							        	"false," +
							        	qtyRemaining + "," +
							        	"0";
		        					if (mAllowNotes) {
					        			sql += ",0, ''," + Common.DBStr(editNotes.getText().toString());
					        		}
					        		sql += ")";
		        					qtyRemaining = 0.0;
		        				}
		        				
		        				if (firstAdded) {
		        					firstAdded = false;
		        				}
	        				}
	        			}
	        		}
	        		
	        		if (sql.equals("")) {
	        			sql = "SELECT -1 AS fn_stockbintransfer;";
	        		} else {
	        			sql += " AS fn_stockbintransfer;";
	        		}
	        	} else if (mKitByComponent) {
	        		// Kit by component runs one transfer per kit component at qty times its kit
	        		// quantity, and bool_and checks that each call returned the amount asked. If
	        		// all match, the query returns qty; any mismatch returns -1. Example: 2 kits
	        		// with 3 per kit moves 6 of that component.
	        		sql = "SELECT CASE WHEN bool_and(fn_stockbintransfer(" + Common.getUsernum() + ", stock.stockid," +
				    		Common.DBStr(editFromBin.getText().toString().toUpperCase()) + "," + 
				    		Common.DBStr(editToBin.getText().toString().toUpperCase()) + "," + 
				    		Common.DBStr(lot) + "," + 
				    		"true," +
	        				qty + " * k.qty, 0";
	        		if (mAllowNotes) {
		        		sql += ",0, ''," + Common.DBStr(editNotes.getText().toString());
	        		}
	        		sql += ") = " + qty + " * k.qty) THEN " + qty + " ELSE -1 END AS fn_stockbintransfer FROM stkit k INNER JOIN stock ON k.company = stock.company AND k.depot = stock.depot " +
	        			"AND k.component = stock.part WHERE k.part = " + Common.DBStr(stockPart.getPart()) + " AND k.company = " +
	        			Common.DBInt(mStockCompany) + " AND k.depot = " + Common.DBStr(mStockDepot) + " AND k.qty <> 0;";
	        	} else {
		        	// Plain transfer of one part from the source bin to the destination bin.
		        	sql = "SELECT fn_stockbintransfer(" + Common.getUsernum() + "," +
			        		stockPart.getStockid() + "," +
			        		Common.DBStr(editFromBin.getText().toString().toUpperCase()) + "," + 
			        		Common.DBStr(editToBin.getText().toString().toUpperCase()) + "," + 
			        		Common.DBStr(lot) + "," + 
			        		"false," +
			        		qty + "," +
			        		"0";
			        		if (mAllowNotes) {
				        		sql += ",0, ''," + Common.DBStr(editNotes.getText().toString());
			        		}
			        		sql += ");";
	        	}
	        	
	        	// Captured for the log text before the screen is reset.
	        	String fromBin = editFromBin.getText().toString().toUpperCase();
	        	String toBin = editToBin.getText().toString().toUpperCase();
	        	String qtyBanner = editQtyTransfer.getText().toString();
	        	double allocatedQty = 0.0;
	        	
	        	String result = ws.checkStatus(mURL, mDSN);
	        	
	        	if (result.equals("0")) {
	            	NodeList result2 = ws.runSQL(mURL, mDSN, sql);
	        	
	           		// No rows at all means the call failed. No log entry is written in that case.
	           		if (result2 == null || result2.getLength() == 0) {
	           			runOnUiThread(new Runnable() {
	           				public void run() {
	           					Toast.makeText(getBaseContext(), "Transfer failed", Toast.LENGTH_LONG).show();
	           		     	}
	           		    });
	           		} else {
	           			
	           			for (int i = 0; i < result2.getLength(); i++) {
			        		 Node node = result2.item(i);
			        		 
			        		 if (node.getNodeType() == Node.ELEMENT_NODE) {
		                         Element element = (Element) node;
		                         int logAction;
		                         String infoText;
		                         
		                         Double result22 = Common.ToDouble(ws.GetNode(element,"fn_stockbintransfer"));
		                         
				                 // Any result other than qty, including -1, is a failed transfer
				                 // and is logged with action 30; success uses action 29.
				                 if (!result22.equals(qty)) {
				                	 logAction = 30;
				                	 infoText = "Failed bin transfer ";
				                	 runOnUiThread(new Runnable() {
				           				public void run() {
				           					Toast.makeText(getBaseContext(), "Transfer failed", Toast.LENGTH_LONG).show();
				           				}
				           			});
				 	        	} else {
				 	        		
				 	        		// The allocated quantity for the log is remaining minus free,
				 	        		// capped at qty. For example, remaining 20, free 12 and qty 5
				 	        		// logs 5.
				 	        		allocatedQty = mTotalStock - mFreeStock;
				 	        		
				 	        		if (allocatedQty > qty) {
				 	        			allocatedQty = qty;
				 	        		}
				 	        		
				 	        		// After a successful move into a non-live bin, the part's
				 	        		// prime bin becomes the destination when live bins are on and
				 	        		// the source was not live, or when the Prime Bin dialog was
				 	        		// accepted.
				 	        		if (((StockUniqueLiveBin && FromLiveFlag == 0) || mMovePrimeBin) && ToLiveFlag == 0) {
				 	        			
				 	        			String binUpdateSql = "SELECT TRUE; UPDATE stock SET bin = " + Common.DBStr(editToBin.getText().toString().toUpperCase()) + " WHERE stockid = " + stockPart.getStockid() + ";";
				 	        			
				 	        			if (ws.checkStatus(mURL, mDSN).equals("0")) {
					 	        			ws.runSQL(mURL, mDSN, binUpdateSql);
				 	        				
					 	        			// Only the dialog case also moves the binminmax row
					 	        			// from the old prime bin to the destination and writes
					 	        			// Syslog action 40. It runs after stock.bin has been
					 	        			// updated.
					 	        			if (mMovePrimeBin) {
					 	        				String binminmaxSql = "SELECT TRUE; UPDATE binminmax SET binsid = b.binsid FROM bins b WHERE b.company = " + Common.DBInt(mStockCompany) + " AND b.depot = " + Common.DBStr(mStockDepot) +
					 	        					" AND b.bin = " + Common.DBStr(toBin) +
					 	        					" AND binminmaxid = (SELECT binminmaxid FROM binminmax INNER JOIN bins on binminmax.binsid = bins.binsid WHERE stockid = " + Common.DBInt(stockPart.getStockid()) +
					 	        					" AND bins.bin = " + Common.DBStr(stockPart.getBin()) + " LIMIT 1);";
					 	        			
					 	        				ws.runSQL(mURL, mDSN, binminmaxSql);
					 	        			
					 	        				ws.SyslogCreate(mURL, mDSN, mCompany, Common.getUsernum(), mDepot, "Stock", 40, stockPart.getPart(), "Prime bin changed via Android - From " + stockPart.getBin() + " to " + toBin);
					 	        			
					 	        			}
				 	        			}
				 	        		}
				 	        		
				 	        		if (mBinReplen != null) {
				 	        			WebService ws3 = new WebService();
				 	        			
					 	        		// Reduces the replenishment by the moved quantity without
					 	        		// going below 0. For example, replen_qty 30 and qty 12
					 	        		// leaves 18, and qty 40 leaves 0.
					 	        		String replenSql = "SELECT TRUE; UPDATE binminmax SET replen_qty = CASE WHEN replen_qty <= " + qty + " THEN 0 ELSE replen_qty - " + qty + " END";
					 	        		replenSql += " WHERE binminmaxid = " + mBinReplen.getBinminmaxid();
					 	        		 	
					 	        		if (ws3.checkStatus(mURL, mDSN).equals("0")) {
					 	        			ws3.runSQL(mURL, mDSN, replenSql);
					 	        		}
				 	        		}
				 	        		
				 	        		// Success resets the whole screen for the next part and clears
				 	        		// the prime bin choice.
				 	        		runOnUiThread(new Runnable() {
				           				public void run() {
				           					clearScreen(0);
				           					editPart.setEnabled(true);
				       						editPart.requestFocus();
				       						mMovePrimeBin = false;
				           					Toast.makeText(getBaseContext(), "Transfer successful", Toast.LENGTH_LONG).show();
				           				}
				           			});
				 	        		
				 	        		infoText = "Bin transfer ";
				 	        		logAction = 29;
				 	        	}
				                 
				                 // The log goes to the stock company and depot. The allocated
				                 // quantity is appended when it is non-zero.
				                 if (SystemLogging) {
				                	 WebService ws2 = new WebService();
				                	 String resultLog = ws2.checkStatus(mURL, mDSN);
				                	 if (resultLog.equals("0")) {
				                		 if (allocatedQty != 0) {
				                			 infoText += "via Android - From " + fromBin + " to " + toBin + "  Qty: " + qtyBanner + "  (Allocated qty: " + Common.setQty(allocatedQty, stockPart.getWinesFlag(), stockPart.getUoi(), stockPart.getDp()) + ")";
				                		 } else {
				                			 infoText += "via Android - From " + fromBin + " to " + toBin + "  Qty: " + qtyBanner;
				                		 }
				                		 ws2.SyslogCreate(mURL, mDSN, mStockCompany, Common.getUsernum(), mStockDepot, "Stock", logAction, stockPart.getPart(), infoText);
				                	 }
				                 }
				                 
				                 // Replenishment screens finish after the first result row,
				                 // whether the transfer succeeded or failed.
				                 if (mBinReplen != null) {
				                	 finish();
				                 }
				                 
				                 // Returns mode reports RESULT_OK only after a successful
				                 // transfer.
				                 if (logAction == 29 && mFromReturnsGRN) {
				                	 Intent resultIntent = new Intent();
				                	 setResult(Activity.RESULT_OK, resultIntent);
				                	 finish();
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
        } finally {
        	// OK is re-enabled here in every case, including exceptions, to match the disable in
        	// the OK handler.
        	runOnUiThread(new Runnable() {
        		public void run() {
	        		btnOk.setEnabled(true);
        		}
        	});
        	mLoading = false;
        }        
     }
    };
    
    /**
     * Opens StockSearch for the typed part with the connection details, marking the caller as the
     * bin transfer screen.
     */
    private void openStockEnquiry() {
		Intent st = new Intent(this, StockSearch.class);
		st.putExtra("mURL", mURL);
		st.putExtra("mDSN", mDSN);
		st.putExtra("mCompany", mCompany);
		st.putExtra("mDepot", mDepot);
		st.putExtra("mUsernum", mUser);
		st.putExtra("mPart", editPart.getText().toString());
		st.putExtra("transfer", true);
		st.putExtra("source", "Bin Transfer");
		startActivity(st);
	}
    
    /**
     * Adapter over a raw list of bins: items are list elements, and item ids are their positions.
     */
    public class BinsAdapter extends BaseAdapter implements SpinnerAdapter {
        Context c;
        ArrayList bins;
       
        public BinsAdapter(Context c, ArrayList bins) {
        	super();
        	this.c = c;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

    }
}
